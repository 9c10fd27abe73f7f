package com.zendeno.integrations.netbeans;

import java.util.Properties;

import javax.swing.Action;

import org.netbeans.api.project.Project;
import org.openide.loaders.DataObject;

/**
 * Operations the module forwards to ZendeNo. ZendeNoModule loads an implementation through its
 * own class loader, or uses ErrorBridge when that fails.
 */
public interface Bridge
{
	public boolean initFrontendApplication();

	public void startProfiling(DataObject dataObject, String sessionTemplate, Properties serverProps, Project project,
							   Properties sourceFinderContext, String[] mainClasses);

	public Action compareSnapshotsAction();
	public Action generalSettingsAction();
	public Action aboutAction();
	public Action webAction();
	public Action salesMailAction();
	public Action supportMailAction();
	public Action licenseAction();
	public Action openSnapshotAction();
}
