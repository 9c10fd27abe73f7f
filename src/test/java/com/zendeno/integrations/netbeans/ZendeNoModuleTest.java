/*
 * Tests how ZendeNoModule.restored() picks a bridge. It reads zendeno.properties from the user
 * directory before netbeans.home and loads BridgeImpl from the named installation through a
 * URLClassLoader. If any step fails, it falls back to ErrorBridge with exactly one not-found
 * error. Further tests cover removal of Tomcat setenv scripts, server lookups in an empty
 * configuration, and close().
 */
package com.zendeno.integrations.netbeans;

import java.io.File;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Collections;

import org.openide.NotifyDescriptor;
import org.openide.filesystems.FileUtil;

public class ZendeNoModuleTest extends ZendeNoTestCase
{
	public ZendeNoModuleTest(String name)
	{
		super(name);
	}

	private void assertStandInLoaded()
	{
		// restored() fills the static bridge that ZendeNoTestCase.setUp cleared, so getBridge
		// returns the one just loaded.
		new ZendeNoModule().restored();
		Bridge bridge = ZendeNoModule.getBridge();
		assertEquals("com.zendeno.integrations.netbeans.bridge.BridgeImpl", bridge.getClass().getName());
		assertTrue(bridge.getClass().getClassLoader() instanceof URLClassLoader);
		assertEquals(Collections.emptyList(), shown());
	}

	public void testLoadsStandInNamedInUserDir() throws Exception
	{
		configureStandIn(userDir);
		// The netbeans.home file names an installation that does not exist; passing proves the
		// user directory's file is the one read.
		writeZendenoProperties(homeDir, "zendenoExecutable=/nowhere/bin/zendeno");
		assertStandInLoaded();
	}

	public void testLoadsStandInNamedInNetbeansHome() throws Exception
	{
		configureStandIn(homeDir);
		assertStandInLoaded();
	}

	private void assertErrorBridgeAfterOneDialog()
	{
		new ZendeNoModule().restored();
		assertTrue(ZendeNoModule.getBridge() instanceof ErrorBridge);
		assertEquals(Arrays.asList(NOT_FOUND), shown());
	}

	public void testNoPropertiesFile()
	{
		assertErrorBridgeAfterOneDialog();
	}

	public void testUserDirFileWithoutKeyWins() throws Exception
	{
		configureStandIn(homeDir);
		// A user-directory file without the zendenoExecutable key still hides the valid one in
		// netbeans.home.
		writeZendenoProperties(userDir, "other=1");
		assertErrorBridgeAfterOneDialog();
	}

	public void testMissingInstallation() throws Exception
	{
		writeZendenoProperties(userDir, "zendenoExecutable=" + new File(getWorkDir(), "none/bin/zendeno").getPath());
		assertErrorBridgeAfterOneDialog();
	}

	public void testBridgeClassNotLoadable() throws Exception
	{
		// bin exists but no bridge jar does, so the installation path resolves yet the class
		// cannot be loaded.
		new File(getWorkDir(), "empty/bin").mkdirs();
		writeZendenoProperties(userDir, "zendenoExecutable=" + new File(getWorkDir(), "empty/bin/zendeno").getPath());
		assertErrorBridgeAfterOneDialog();
	}

	public void testRestoredRemovesBundledTomcatSetenvScripts() throws Exception
	{
		File bin = new File(homeDir, "tomcat/bin");
		bin.mkdirs();
		for (String name : new String[] { "setenv.sh", "setenv.bat", "catalina.sh" })
			new File(bin, name).createNewFile();
		// Locator resolves bundled_home against netbeans.home, giving homeDir/tomcat, whose bin
		// folder getTomcatBinDir then returns.
		FileUtil.createData(FileUtil.getConfigRoot(), "J2EE/BundledTomcat/Setting").setAttribute("bundled_home", "tomcat");
		new ZendeNoModule().restored();
		// Only the two setenv scripts are deleted; other files in bin stay.
		assertEquals(Arrays.asList("catalina.sh"), Arrays.asList(bin.list()));
		assertEquals(bin, ZendeNoModule.getTomcatBinDir());
	}

	public void testServerLookupFailures() throws Exception
	{
		// setUp removed J2EE, so each lookup gives null and shows one error: three messages in
		// call order.
		assertNull(ZendeNoModule.getSasProperties("[/sas]deployer:Sun:AppServer::localhost:4848"));
		assertNull(ZendeNoModule.getBundledSasHome());
		// An empty platform.properties still gives null, this time with the third, different
		// message.
		FileUtil.createData(FileUtil.getConfigRoot(), "J2EE/platform.properties");
		assertNull(ZendeNoModule.getBundledSasHome());
		String error = NotifyDescriptor.ERROR_MESSAGE + ":";
		assertEquals(Arrays.asList(error + "J2EE/InstalledServers does not exist.",
				error + "J2EE/platform.properties does not exist.", error + "No bundeled Sun Application Server could be found."),
				shown());
	}

	public void testClose()
	{
		new ZendeNoModule().close();
		assertTrue(ZendeNoModule.isClosed());
	}
}
