/*
 * Stand-in for the ZendeNo profiler's bridge, which is not available here. The profiler is a whole
 * program and is not rebuilt: this class reports what it is asked to do, and asks the module what
 * the profiler would ask it.
 */
package com.zendeno.integrations.netbeans.bridge;

import com.zendeno.integrations.netbeans.Bridge;
import com.zendeno.integrations.netbeans.SourceFinder;
import com.zendeno.integrations.netbeans.ZendeNoModule;
import com.zendeno.integrations.netbeans.actions.ProfileProjectAction;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Properties;
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.Action;

import org.netbeans.api.project.Project;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.loaders.DataObject;

public class BridgeImpl implements Bridge
{
	public boolean initFrontendApplication()
	{
		return true;
	}

	public void startProfiling(DataObject dataObject, String sessionTemplate, Properties serverProps, Project project,
							   Properties sourceFinderContext, String[] mainClasses)
	{
		StringBuilder report = new StringBuilder("ZendeNo session \"" + sessionTemplate + "\"");
		report.append("\ncustom properties: ").append(new TreeMap<Object, Object>(serverProps));
		report.append("\nproject: ").append(project.getProjectDirectory().getPath());
		report.append("\ntargets: ").append(Arrays.toString(mainClasses));
		if (dataObject != null)
			report.append("\nfile: ").append(dataObject.getPrimaryFile().getPath()).append("\nrunnable: ")
					.append(SourceFinder.isRunnable(dataObject));
		String serverType = serverProps.getProperty(ProfileProjectAction.SERVER_TYPE_KEY);
		if (ProfileProjectAction.TOMCAT_SERVER_TYPE.equals(serverType)
				&& serverProps.getProperty(ProfileProjectAction.TOMCAT_HOME_KEY) == null)
			report.append("\nbundled Tomcat bin: ").append(ZendeNoModule.getTomcatBinDir());
		if (ProfileProjectAction.SUN_SERVER_TYPE.equals(serverType)
				&& serverProps.getProperty(ProfileProjectAction.SAS_HOME_KEY) == null)
			report.append("\nbundled Sun server: ").append(ZendeNoModule.getBundledSasHome());
		System.out.println(report.toString().replace('\n', ';'));
		ZendeNoModule.notify(report.toString());
	}

	public Action compareSnapshotsAction()
	{
		return new StandInAction("Compare Snapshots", "ZendeNo would compare two snapshots here.");
	}

	public Action generalSettingsAction()
	{
		return new StandInAction("General Settings", "ZendeNo would show its general settings here.");
	}

	public Action aboutAction()
	{
		return new StandInAction("About ZendeNo", "ZendeNo stand-in: the profiler is not available here.");
	}

	public Action webAction()
	{
		return new StandInAction("ZendeNo Web Site", "ZendeNo would open its web site here.");
	}

	public Action salesMailAction()
	{
		return new StandInAction("Mail to Sales", "ZendeNo would write a mail to its sales team here.");
	}

	public Action supportMailAction()
	{
		return new StandInAction("Mail to Support", "ZendeNo would write a mail to its support team here.");
	}

	public Action licenseAction()
	{
		return new StandInAction("License", "ZendeNo would manage its license here. No license key is accepted here.");
	}

	public Action openSnapshotAction()
	{
		return new AbstractAction("Open Snapshot") {
			public void actionPerformed(ActionEvent e)
			{
				// Stands in for the snapshot view: shows the source of the class or method typed in.
				NotifyDescriptor.InputLine input = new NotifyDescriptor.InputLine(
						"Class (a.b.Outer$Inner), optional method, optional descriptor:", "Open Snapshot");
				if (DialogDisplayer.getDefault().notify(input) != NotifyDescriptor.OK_OPTION)
					return;
				String[] parts = input.getInputText().trim().split("\\s+");
				int dot = parts[0].lastIndexOf('.');
				SourceFinder.showSource(dot < 0 ? "" : parts[0].substring(0, dot), parts[0].substring(dot + 1),
						parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "");
			}
		};
	}

	/**
	 * Shows what the profiler would do for one of its actions.
	 */
	private static class StandInAction extends AbstractAction
	{
		private final String message;

		StandInAction(String name, String message)
		{
			super(name);
			this.message = message;
		}

		public void actionPerformed(ActionEvent e)
		{
			ZendeNoModule.notify(message);
		}
	}
}
