package com.zendeno.integrations.netbeans.delegates;

import com.zendeno.integrations.netbeans.ZendeNoModule;

/**
 * Runs the bridge's generalSettingsAction from the IDE's ZendeNo menu.
 */
public class GeneralSettingsAction extends DelegateSystemAction {

    public GeneralSettingsAction() {
        super(ZendeNoModule.getBridge().generalSettingsAction());
    }
}
