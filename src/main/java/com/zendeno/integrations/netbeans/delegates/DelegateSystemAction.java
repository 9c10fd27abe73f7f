/*
 * Adapts a Swing Action into a NetBeans SystemAction: the name and icon are read from the
 * delegate, and each invocation is forwarded to it. Subclasses supply the delegate through the
 * constructor.
 */
package com.zendeno.integrations.netbeans.delegates;

import com.zendeno.integrations.netbeans.ZendeNoModule;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

import org.openide.util.HelpCtx;
import org.openide.util.actions.SystemAction;

/**
 * Delegate system action
 */
public abstract class DelegateSystemAction extends SystemAction {

    private Action delegate;

    public DelegateSystemAction(Action delegate) {
        this.delegate = delegate;
        setIcon((Icon) delegate.getValue(Action.SMALL_ICON));
    }

    public void actionPerformed(ActionEvent event) {
        // Initializes the bridge's frontend before the delegate runs, on every invocation.
        ZendeNoModule.getBridge().initFrontendApplication();
        delegate.actionPerformed(event);
    }

    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    public String getName() {
        return (String) delegate.getValue(Action.NAME);
    }
}
