package com.zendeno.integrations.netbeans.delegates;

import com.zendeno.integrations.netbeans.ZendeNoModule;

/**
 * Runs the bridge's openSnapshotAction from the IDE's ZendeNo menu.
 */
public class OpenSnapshotAction extends DelegateSystemAction {

    public OpenSnapshotAction() {
        super(ZendeNoModule.getBridge().openSnapshotAction());
    }
}
