package com.zendeno.integrations.netbeans.delegates;

import com.zendeno.integrations.netbeans.ZendeNoModule;

/**
 * Runs the bridge's aboutAction from the IDE's ZendeNo menu.
 */
public class AboutAction extends DelegateSystemAction {

    public AboutAction() {
        super(ZendeNoModule.getBridge().aboutAction());
    }
}
