package com.zendeno.integrations.netbeans.delegates;

import com.zendeno.integrations.netbeans.ZendeNoModule;

/**
 * Runs the bridge's webAction from the IDE's ZendeNo menu.
 */
public class WebAction extends DelegateSystemAction {

    public WebAction() {
        super(ZendeNoModule.getBridge().webAction());
    }
}
