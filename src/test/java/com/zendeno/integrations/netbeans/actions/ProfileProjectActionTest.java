package com.zendeno.integrations.netbeans.actions;

import static org.junit.Assert.assertEquals;

import com.zendeno.integrations.netbeans.Dialogs;
import com.zendeno.integrations.netbeans.TestProject;

import java.util.Arrays;

import org.netbeans.junit.MockServices;
import org.netbeans.junit.NbTestCase;
import org.openide.NotifyDescriptor;
import org.openide.util.actions.SystemAction;

public class ProfileProjectActionTest extends NbTestCase
{
	private ProfileProjectAction action;
	private TestProject project;

	public ProfileProjectActionTest(String name)
	{
		super(name);
	}

	@Override
	protected void setUp() throws Exception
	{
		clearWorkDir();
		MockServices.setServices(Dialogs.class);
		Dialogs.take();
		action = SystemAction.get(ProfileProjectAction.class);
		project = new TestProject(getWorkDir());
	}

	private void assertMessage(int type, String text)
	{
		assertEquals(Arrays.asList(type + ":" + text), Dialogs.take());
	}

	public void testNoMainProject()
	{
		action.perform(null);
		assertMessage(NotifyDescriptor.INFORMATION_MESSAGE, "There is no main project.");
	}

	public void testFreeformProjectWithoutIdeTargets()
	{
		action.perform(project);
		assertMessage(NotifyDescriptor.INFORMATION_MESSAGE, "To profile a free-form project, please add a target named "
				+ "\"profile-zendeno\" to nbproject/ide-targets.xml.");
	}

	public void testPrivatePropertiesUnreadable() throws Exception
	{
		project.write("nbproject/project.properties", "main.class=a.Main\n");
		action.perform(project);
		assertMessage(NotifyDescriptor.INFORMATION_MESSAGE, "The private project properties could not be read.");
	}

	public void testMainClassMessages() throws Exception
	{
		project.write("nbproject/project.properties", "main.class=\n").write("nbproject/private/private.properties", "");
		action.perform(project);
		assertMessage(NotifyDescriptor.INFORMATION_MESSAGE, "No main class has been set for the project.");

		project.write("nbproject/project.properties", "main.class=a.Missing\n");
		action.perform(project);
		assertMessage(NotifyDescriptor.ERROR_MESSAGE, "Cannot find a.Missing");
	}

	public void testServerMessages() throws Exception
	{
		project.write("nbproject/project.properties", "").write("nbproject/private/private.properties",
				"j2ee.server.instance=deployer:WebLogic:localhost\n");
		action.perform(project);
		assertMessage(NotifyDescriptor.INFORMATION_MESSAGE, "Profiling web projects is only possible with Tomcat servers and\n"
				+ "Sun application servers.\n\nFor other application servers, please use the integration wizard in the\n"
				+ "ZendeNo GUI.");

		project.write("nbproject/private/private.properties", "j2ee.server.instance=tomcat60\n");
		action.perform(project);
		assertMessage(NotifyDescriptor.ERROR_MESSAGE, "Cannot find Tomcat home.");
	}
}
