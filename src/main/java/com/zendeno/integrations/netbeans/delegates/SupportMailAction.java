package com.zendeno.integrations.netbeans.delegates;

import com.zendeno.integrations.netbeans.ZendeNoModule;

/**
 * Runs the bridge's supportMailAction from the IDE's ZendeNo menu.
 */
public class SupportMailAction extends DelegateSystemAction {

    public SupportMailAction() {
        super(ZendeNoModule.getBridge().supportMailAction());
    }
}
