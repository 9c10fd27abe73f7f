/*
 * Stands in for the real bridge with the same action labels, so the module's menus can still be
 * built; each action returned here only opens an information dialog through ZendeNoModule.message.
 */
package com.zendeno.integrations.netbeans;

import java.awt.event.ActionEvent;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;

import org.netbeans.api.project.Project;
import org.openide.NotifyDescriptor;
import org.openide.loaders.DataObject;

/**
 * Fallback used when the ZendeNo installation cannot be found or loaded. Every action only shows
 * an information message, and starting a profiling session does nothing.
 */
public class ErrorBridge implements Bridge
{

	public Action licenseAction()
	{
		return new UnavailableAction("License");
	}

	public Action supportMailAction()
	{
		return new UnavailableAction("Mail to Support");
	}

	public Action salesMailAction()
	{
		return new UnavailableAction("Mail to Sales");
	}

	public Action webAction()
	{
		return new UnavailableAction("ZendeNo Web Site");
	}

	public Action aboutAction()
	{
		return new UnavailableAction("About ZendeNo");
	}

	public Action generalSettingsAction()
	{
		return new UnavailableAction("General Settings");
	}

	public Action compareSnapshotsAction()
	{
		return new UnavailableAction("Compare Snapshots");
	}

	public Action openSnapshotAction()
	{
		return new UnavailableAction("Open Snapshot");
	}

	/**
	 * Does nothing, so callers get no exception or dialog when profiling is requested.
	 */
	public void startProfiling(DataObject dataObject, String sessionTemplate, Properties serverProps, Project project,
							   Properties sourceFinderContext, String[] mainClasses)
	{
	}

	/**
	 * Returns false, telling callers that no frontend application was initialized.
	 */
	public boolean initFrontendApplication()
	{
		return false;
	}

	/**
	 * Every instance runs the same actionPerformed body; only the display name passed to
	 * AbstractAction differs.
	 */
	private static class UnavailableAction extends AbstractAction
	{
		UnavailableAction(String name)
		{
			super(name);
		}

		public void actionPerformed(ActionEvent e)
		{
			ZendeNoModule
					.message("The selected action is currently not available.", NotifyDescriptor.INFORMATION_MESSAGE);
		}
	}
}
