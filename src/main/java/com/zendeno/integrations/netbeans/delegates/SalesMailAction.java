package com.zendeno.integrations.netbeans.delegates;

import com.zendeno.integrations.netbeans.ZendeNoModule;

/**
 * Runs the bridge's salesMailAction from the IDE's ZendeNo menu.
 */
public class SalesMailAction extends DelegateSystemAction {

    public SalesMailAction() {
        super(ZendeNoModule.getBridge().salesMailAction());
    }
}
