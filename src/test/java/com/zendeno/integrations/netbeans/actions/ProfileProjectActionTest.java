/*
 * Calls ProfileProjectAction.perform on a TestProject whose nbproject files each test writes, and
 * reads the outcome from captured dialogs. When profiling starts, the BridgeImpl from
 * stubs/zendeno reports the session as one information message. That message lists the custom
 * properties in sorted order, the project path and the targets. Where they apply, it adds the
 * file, the runnable flag and bundled server locations. assertSession rebuilds that text. Every
 * other path ends in a single information or error message.
 */
package com.zendeno.integrations.netbeans.actions;

import com.zendeno.integrations.netbeans.TestProject;
import com.zendeno.integrations.netbeans.ZendeNoTestCase;

import java.io.File;
import java.io.OutputStream;
import java.util.Arrays;

import org.netbeans.api.java.classpath.ClassPath;
import org.netbeans.api.java.classpath.GlobalPathRegistry;
import org.netbeans.spi.java.classpath.support.ClassPathSupport;
import org.openide.NotifyDescriptor;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.util.actions.SystemAction;

public class ProfileProjectActionTest extends ZendeNoTestCase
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
		super.setUp();
		configureStandIn(userDir);
		action = SystemAction.get(ProfileProjectAction.class);
		project = new TestProject(new File(getWorkDir(), "project"));
		// Only the folder exists at first, so the project counts as free-form until a test writes
		// project.properties.
		project.dir.mkdirs();
	}

	private void assertMessage(int type, String text)
	{
		assertEquals(Arrays.asList(type + ":" + text), shown());
	}

	/**
	 * Checks the session that the stand-in reports.
	 */
	private void assertSession(String properties, String targets, String more)
	{
		// The session name is the project's display name, "Test Project".
		assertMessage(NotifyDescriptor.INFORMATION_MESSAGE, "ZendeNo session \"Test Project\"\ncustom properties: {"
				+ properties + "}\nproject: " + project.getProjectDirectory().getPath() + "\ntargets: [" + targets + "]" + more);
	}

	private void profileOnServer(String instance) throws Exception
	{
		// Rewriting private.properties on each call keeps successive server sessions from sharing
		// instance values.
		project.write("nbproject/private/private.properties", "j2ee.server.instance=" + instance + "\n");
		action.perform(project);
	}

	private void assertServerSession(String instance, String properties, String more) throws Exception
	{
		profileOnServer(instance);
		assertSession(properties, "run", more);
	}

	public void testNoMainProject()
	{
		action.perform(null);
		assertMessage(NotifyDescriptor.INFORMATION_MESSAGE, "There is no main project.");
	}

	public void testFreeformProject() throws Exception
	{
		// With no project.properties the project is free-form, and with no
		// nbproject/ide-targets.xml it cannot be profiled.
		action.perform(project);
		assertMessage(NotifyDescriptor.INFORMATION_MESSAGE, "To profile a free-form project, please add a target named "
				+ "\"profile-zendeno\" to nbproject/ide-targets.xml.");

		// Once ide-targets.xml exists, the session runs the profile-zendeno target and marks the
		// project free-form.
		project.write("nbproject/ide-targets.xml", "<project/>");
		action.perform(project);
		assertSession("zendeno.freeformProject=true", "profile-zendeno", "");
	}

	public void testPrivatePropertiesUnreadable() throws Exception
	{
		// project.properties exists but private.properties does not, so the action stops at
		// reading it.
		project.write("nbproject/project.properties", "main.class=a.Main\n");
		action.perform(project);
		assertMessage(NotifyDescriptor.INFORMATION_MESSAGE, "The private project properties could not be read.");
	}

	public void testMainClass() throws Exception
	{
		// An empty main.class counts as unset.
		project.write("nbproject/project.properties", "main.class=\n").write("nbproject/private/private.properties", "");
		action.perform(project);
		assertMessage(NotifyDescriptor.INFORMATION_MESSAGE, "No main class has been set for the project.");

		project.write("nbproject/project.properties", "main.class=a.Main\n");
		action.perform(project);
		// The class cannot be found until its source lies on a registered source class path.
		assertMessage(NotifyDescriptor.ERROR_MESSAGE, "Cannot find a.Main");

		project.write("src/a/Main.java", "package a; public class Main {}");
		// Registering src lets the action find a/Main.java; unregistering it in finally keeps
		// later tests from seeing it.
		ClassPath[] sources = { ClassPathSupport.createClassPath(project.getProjectDirectory().getFileObject("src")) };
		GlobalPathRegistry.getDefault().register(ClassPath.SOURCE, sources);
		try
		{
			action.perform(project);
			// a.Main has no main method, so isRunnable reports false, yet the session still
			// starts.
			assertSession("main.class=a.Main", "run", "\nfile: " + project.getProjectDirectory().getPath() + "/src/a/Main.java"
					+ "\nrunnable: false");
		}
		finally
		{
			GlobalPathRegistry.getDefault().unregister(ClassPath.SOURCE, sources);
		}
	}

	public void testTomcatSessions() throws Exception
	{
		project.write("nbproject/project.properties", "");
		// With only home, the Tomcat home is that path; with a base, as in the next case, the base
		// is used instead.
		assertServerSession("tomcat60:home=/opt/tomcat", "zendeno.serverType=tomcat, zendeno.tomcatHome=/opt/tomcat", "");
		assertServerSession("tomcat60:home=/opt/tomcat:base=/srv/base", "zendeno.serverType=tomcat, zendeno.tomcatHome=/srv/base", "");

		// A relative home resolves against netbeans.user, and profiling makes a bin folder under
		// it.
		File relative = new File(userDir, "apache-tomcat");
		relative.mkdir();
		assertServerSession("tomcat60:home=apache-tomcat", "zendeno.serverType=tomcat, zendeno.tomcatHome=" + relative.getPath(), "");
		assertTrue(new File(relative, "bin").isDirectory());

		// $bundled_home leaves tomcatHome unset, so the report adds the bundled bin folder, null
		// here because no BundledTomcat setting exists.
		assertServerSession("tomcat60:home=$bundled_home:base=$bundled_base", "zendeno.serverType=tomcat",
				"\nbundled Tomcat bin: null");

		// An instance with no home part is refused.
		profileOnServer("tomcat60");
		assertMessage(NotifyDescriptor.ERROR_MESSAGE, "Cannot find Tomcat home.");
	}

	public void testSunSessions() throws Exception
	{
		project.write("nbproject/project.properties", "");
		// installRoot gives the bundled Sun server's home, /opt/sun, for an instance URL without a
		// bracketed path.
		try (OutputStream out = FileUtil.createData(FileUtil.getConfigRoot(), "J2EE/platform.properties").getOutputStream())
		{
			out.write("installRoot=/opt/sun\n".getBytes("ISO-8859-1"));
		}
		assertServerSession("deployer:Sun:AppServer::localhost:4848", "zendeno.serverType=sun", "\nbundled Sun server: /opt/sun");

		// The bracketed path becomes sasHome, and the InstalledServers entry whose url matches
		// supplies LOCATION and DOMAIN.
		String instance = "[/opt/sas]deployer:Sun:AppServer::localhost:4849";
		FileObject server = FileUtil.createData(FileUtil.getConfigRoot(), "J2EE/InstalledServers/instance1");
		server.setAttribute("url", instance);
		server.setAttribute("LOCATION", "/opt/sas/domains");
		server.setAttribute("DOMAIN", "domain1");
		assertServerSession(instance, "zendeno.sasDomain=domain1, zendeno.sasDomainDir=/opt/sas/domains, zendeno.sasHome=/opt/sas, "
				+ "zendeno.serverType=sun", "");

		// Any other server type gets the information message and no session.
		profileOnServer("deployer:WebLogic:localhost");
		assertMessage(NotifyDescriptor.INFORMATION_MESSAGE, "Profiling web projects is only possible with Tomcat servers and\n"
				+ "Sun application servers.\n\nFor other application servers, please use the integration wizard in the\n"
				+ "ZendeNo GUI.");
	}
}
