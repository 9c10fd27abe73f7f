package com.zendeno.integrations.netbeans.delegates;

import com.zendeno.integrations.netbeans.ZendeNoModule;

/**
 * Runs the bridge's compareSnapshotsAction from the IDE's ZendeNo menu.
 */
public class CompareSnapshotsAction extends DelegateSystemAction {

    public CompareSnapshotsAction() {
        super(ZendeNoModule.getBridge().compareSnapshotsAction());
    }
}
