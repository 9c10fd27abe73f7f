/*
 * Module lifecycle hook plus helpers shared by the ZendeNo integration. restored() loads the
 * bridge and removes Tomcat setenv scripts, while close() only raises the flag that isClosed
 * reports. The bridge is created once, lazily, under the class lock. zendeno.properties names the
 * executable, the installation directory is derived from it, and BridgeImpl is loaded through a
 * URLClassLoader over that installation's jars; any failure installs ErrorBridge and shows an
 * error dialog. The other methods show dialogs, queue background work and read J2EE server
 * settings from the IDE's default file system.
 */
package com.zendeno.integrations.netbeans;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.Repository;
import org.openide.modules.InstalledFileLocator;
import org.openide.modules.ModuleInstall;
import org.openide.util.RequestProcessor;

/**
 * Installation class for the ZendeNo module.
 */
public class ZendeNoModule extends ModuleInstall
{
	private static final String PROPERTIES_FILE_NAME = "zendeno.properties";

	static final long BUILD_ID = -5189672289662559787L;

	private static transient boolean closed = false;
	private static transient Bridge bridge;
	/**
	 * Shared by every runInRequestProcessor call, including SourceFinder.showSource.
	 */
	private static transient RequestProcessor requestProcessor = new RequestProcessor("ZendeNo request processor");

	public static void runInRequestProcessor(Runnable run)
	{
		requestProcessor.post(run);
	}

	/**
	 * Returns the bin directory of the bundled Tomcat, or null when the IDE has no BundledTomcat
	 * setting or its home is not installed.
	 */
	public static File getTomcatBinDir()
	{
		FileObject tomcatSetting = Repository.getDefault().getDefaultFileSystem().findResource("J2EE/BundledTomcat/Setting");
		if (tomcatSetting == null)
			return null;

		// The bundled_home value is resolved by InstalledFileLocator against the IDE's
		// installation directories; locate returns null if nothing is found there.
		String bundledHomePath = tomcatSetting.getAttribute("bundled_home").toString();
		File bundledHome = InstalledFileLocator.getDefault().locate(bundledHomePath, null, false);
		if (bundledHome == null)
			return null;
		return new File(bundledHome, "bin");
	}

	public static Properties getSasProperties(String installRoot)
	{
		FileObject installedServers = Repository.getDefault().getDefaultFileSystem()
				.findResource("J2EE/InstalledServers");
		if (installedServers == null)
		{
			error("J2EE/InstalledServers does not exist.");
			return null;
		}
		FileObject[] servers = installedServers.getChildren();
		Properties sasProps = null;
		for (FileObject server : servers)
		{
			// The first server whose url attribute equals installRoot has all its attributes
			// copied as strings; with no match the result stays null.
			if (server.getAttribute("url").toString().equals(installRoot))
			{
				sasProps = new Properties();
				Enumeration<String> attributes = server.getAttributes();
				while (attributes.hasMoreElements())
				{
					String name = attributes.nextElement();
					sasProps.setProperty(name, server.getAttribute(name).toString());
				}
				break;
			}
		}
		return sasProps;
	}

	public static String getBundledSasHome()
	{
		FileObject platformProps = Repository.getDefault().getDefaultFileSystem()
				.findResource("J2EE/platform.properties");
		if (platformProps == null)
		{
			error("J2EE/platform.properties does not exist.");
			return null;
		}

		Properties sasProps = new Properties();
		try (InputStream in = platformProps.getInputStream())
		{
			sasProps.load(in);
		}
		catch (IOException e)
		{
			error("Error reading J2EE/platform.properties.");
			return null;
		}
		// platform.properties takes precedence; the com.sun.aas.installRoot system property is
		// only the fallback.
		String installRoot = sasProps.getProperty("installRoot");
		if (installRoot == null)
			installRoot = System.getProperty("com.sun.aas.installRoot");
		if (installRoot == null)
		{
			error("No bundeled Sun Application Server could be found.");
			return null;
		}
		return installRoot;
	}

	public static void deleteSetEnvFile()
	{
		// Both the Windows and Unix setenv scripts are removed; File.delete returns false without
		// throwing when a file is absent, and the result is not checked.
		File tomcatBinDir = getTomcatBinDir();
		if (tomcatBinDir != null)
		{
			File setenvFile = new File(tomcatBinDir, "setenv.bat");
			setenvFile.delete();
			setenvFile = new File(tomcatBinDir, "setenv.sh");
			setenvFile.delete();
		}
	}

	// synchronized because we need to make sure the bridge
	// is only loaded once
	public static synchronized void initBridge()
	{
		if (bridge != null)
			return;

		String zendenoExecutablePath = findExecutablePath();
		if (zendenoExecutablePath == null)
		{
			fallBackToErrorBridge();
			return;
		}

		// derive the ZendeNo installation directory from the executable and check that it exists
		File zendenoDist = new File(zendenoExecutablePath).getParentFile().getParentFile();
		if (System.getProperty("os.name").toLowerCase().startsWith("mac"))
			zendenoDist = zendenoDist.getParentFile();
		if (!zendenoDist.exists())
		{
			fallBackToErrorBridge();
			return;
		}

		// it exists - now build the classpath
		List<URL> urls = new ArrayList<URL>();
		try
		{
			urls.add(new File(zendenoDist, "bin/zendeno.jar").toURI().toURL());
			urls.add(new File(zendenoDist, "integrations/ext/netbeans6-bridge.jar").toURI().toURL());
			urls.add(new File(zendenoDist, ".install4j/i4jruntime.jar").toURI().toURL());
			// Every file in lib joins the classpath except jh.jar; listFiles returns null when lib
			// is missing, and then nothing is added.
			File[] libFiles = new File(zendenoDist, "lib").listFiles();
			if (libFiles != null)
			{
				for (File libFile : libFiles)
				{
					if (libFile.getName().equals("jh.jar"))
						continue;
					urls.add(libFile.toURI().toURL());
				}
			}
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
			fallBackToErrorBridge();
			return;
		}
		// The module's loader is the parent, so Bridge resolves to the same interface the module
		// uses and the cast below succeeds; the ZendeNo jars supply only the implementation.
		ClassLoader loader = new URLClassLoader(urls.toArray(new URL[urls.size()]), ZendeNoModule.class.getClassLoader());

		// we now have everything at hand to load the real bridge
		try
		{
			String bridgeClassName = "com.zendeno.integrations.netbeans.bridge.BridgeImpl";
			// newInstance needs a public no-argument constructor; any failure here, including a
			// ClassCastException, falls back to ErrorBridge.
			bridge = (Bridge) loader.loadClass(bridgeClassName).newInstance();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			fallBackToErrorBridge();
		}
	}

	/**
	 * Sets bridge to a non-null value, so initBridge's early return keeps later getBridge calls
	 * from retrying or showing this dialog again.
	 */
	private static void fallBackToErrorBridge()
	{
		message("ZendeNo could not be found.\nPlease open ZendeNo, go to Session->IDE integrations\nand repeat the integration.",
				NotifyDescriptor.ERROR_MESSAGE);
		bridge = new ErrorBridge();
	}

	public static Bridge getBridge()
	{
		// Called on every access, so the bridge loads on first use even if restored() has not run
		// yet.
		initBridge();
		return bridge;
	}

	public static boolean isClosed()
	{
		return closed;
	}

	public void restored()
	{
		initBridge();
		deleteSetEnvFile();
	}

	public static void notify(String message)
	{
		message(message, NotifyDescriptor.INFORMATION_MESSAGE);
	}

	public static void error(String message)
	{
		message(message, NotifyDescriptor.ERROR_MESSAGE);
	}

	public static void message(String message, int type)
	{
		NotifyDescriptor.Message descriptor = new NotifyDescriptor.Message(message, type);
		DialogDisplayer.getDefault().notify(descriptor);
	}

	public void close()
	{
		closed = true;
	}

	/**
	 * First tries netbeans.user for the zendeno.properties file, then netbeans.home
	 */
	private static String findExecutablePath()
	{
		String userDir = System.getProperty("netbeans.user");
		if (userDir != null)
		{
			File zendenoPropsFile = new File(userDir, PROPERTIES_FILE_NAME);
			if (zendenoPropsFile.exists())
				return readExecutablePath(zendenoPropsFile);
		}
		// Because netbeans.user is checked first, a file in the user directory shadows the one in
		// netbeans.home.
		String netbeansHome = System.getProperty("netbeans.home");
		File zendenoPropsFile = new File(netbeansHome, PROPERTIES_FILE_NAME);
		if (zendenoPropsFile.exists())
			return readExecutablePath(zendenoPropsFile);
		return null;
	}

	private static String readExecutablePath(File zendenoPropsFile)
	{
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(zendenoPropsFile))
		{
			props.load(in);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// If the file cannot be read, props stays empty and null is returned, which initBridge
		// treats like a missing properties file.
		return props.getProperty("zendenoExecutable");
	}
}
