package com.zendeno.integrations.netbeans.delegates;

import com.zendeno.integrations.netbeans.ZendeNoModule;

/**
 * Runs the bridge's licenseAction from the IDE's ZendeNo menu.
 */
public class LicenseAction extends DelegateSystemAction {

    public LicenseAction() {
        super(ZendeNoModule.getBridge().licenseAction());
    }
}
