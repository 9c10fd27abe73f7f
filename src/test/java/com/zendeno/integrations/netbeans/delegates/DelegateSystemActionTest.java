/*
 * Checks that a delegate action takes its name and behaviour from the bridge's matching Action.
 * With no ZendeNo configured, the action keeps a name but only reports that it is unavailable.
 */
package com.zendeno.integrations.netbeans.delegates;

import com.zendeno.integrations.netbeans.ZendeNoTestCase;

import java.util.Arrays;

import org.openide.NotifyDescriptor;
import org.openide.util.actions.SystemAction;

public class DelegateSystemActionTest extends ZendeNoTestCase
{
	public DelegateSystemActionTest(String name)
	{
		super(name);
	}

	public void testRunsTheBridgesAction() throws Exception
	{
		configureStandIn(userDir);
		SystemAction action = SystemAction.get(LicenseAction.class);
		// The name comes from the bridge's Action, "License" in the compiled BridgeImpl.
		assertEquals("License", action.getName());
		action.actionPerformed(null);
		assertEquals(Arrays.asList(NotifyDescriptor.INFORMATION_MESSAGE
				+ ":ZendeNo would manage its license here. No license key is accepted here."), shown());
	}

	public void testUnavailableWithErrorBridge()
	{
		SystemAction action = SystemAction.get(AboutAction.class);
		assertEquals("About ZendeNo", action.getName());
		action.actionPerformed(null);
		// Loading the bridge shows the not-found error first; the action then reports itself
		// unavailable.
		assertEquals(Arrays.asList(NOT_FOUND, NotifyDescriptor.INFORMATION_MESSAGE
				+ ":The selected action is currently not available."), shown());
	}
}
