/*
 * Base class that isolates ZendeNoModule from the real IDE for each test. setUp registers the
 * nested Dialogs, Locator and Config through MockServices and points netbeans.user and
 * netbeans.home at fresh folders. It also deletes any J2EE configuration and clears
 * ZendeNoModule's static bridge by reflection, so nothing is loaded yet. configureStandIn builds a
 * fake installation whose integrations/ext holds a bridge jar compiled from stubs/zendeno/src once
 * per JVM.
 */
package com.zendeno.integrations.netbeans;

import java.awt.Dialog;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.netbeans.junit.MockServices;
import org.netbeans.junit.NbTestCase;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.filesystems.Repository;
import org.openide.modules.InstalledFileLocator;

/**
 * Runs each test with the IDE's dialogs captured, a fresh user directory and netbeans.home, an
 * empty J2EE configuration and no bridge loaded yet.
 */
public abstract class ZendeNoTestCase extends NbTestCase
{
	/**
	 * The exact message tests expect when restored() or getBridge finds no bridge, in the
	 * "type:text" form of shown().
	 */
	protected static final String NOT_FOUND = NotifyDescriptor.ERROR_MESSAGE + ":ZendeNo could not be found.\n"
			+ "Please open ZendeNo, go to Session->IDE integrations\nand repeat the integration.";
	/**
	 * Static because MockServices, not the test, creates the Dialogs instance that fills it.
	 */
	private static final List<String> SHOWN = new ArrayList<String>();
	/**
	 * Kept across test instances, so the bridge sources are compiled at most once per JVM.
	 */
	private static File standInJar;

	protected File userDir;
	protected File homeDir;

	public ZendeNoTestCase(String name)
	{
		super(name);
	}

	@Override
	protected void setUp() throws Exception
	{
		// Removes zendeno.properties files and installations left by the previous test method.
		clearWorkDir();
		MockServices.setServices(Dialogs.class, Locator.class, Config.class);
		userDir = new File(getWorkDir(), "user");
		homeDir = new File(getWorkDir(), "netbeans/platform");
		userDir.mkdirs();
		homeDir.mkdirs();
		System.setProperty("netbeans.user", userDir.getPath());
		System.setProperty("netbeans.home", homeDir.getPath());
		// Locator is created by the lookup, not by this code, so its base is handed over through a
		// static field.
		Locator.base = homeDir;
		// The in-memory configuration can outlive a test, so a J2EE folder made by an earlier test
		// is removed.
		FileObject j2ee = FileUtil.getConfigFile("J2EE");
		if (j2ee != null)
			j2ee.delete();
		// bridge is a private static field; setting it to null makes the module load again instead
		// of reusing the last test's bridge.
		Field bridge = ZendeNoModule.class.getDeclaredField("bridge");
		bridge.setAccessible(true);
		bridge.set(null, null);
		SHOWN.clear();
	}

	/**
	 * The messages shown since the last call, each as "type:text".
	 */
	protected static List<String> shown()
	{
		List<String> texts = new ArrayList<String>(SHOWN);
		SHOWN.clear();
		return texts;
	}

	/**
	 * Writes zendeno.properties into dir, pointing at a ZendeNo installation that holds the
	 * stand-in bridge of stubs/zendeno, compiled once per run.
	 */
	protected void configureStandIn(File dir) throws Exception
	{
		File dist = new File(getWorkDir(), "zendeno");
		File jar = new File(dist, "integrations/ext/netbeans6-bridge.jar");
		jar.getParentFile().mkdirs();
		// Files.copy fails if the target exists, so call this at most once per test; clearWorkDir
		// removes the copy before the next test.
		Files.copy(standInJar().toPath(), jar.toPath());
		// Backslashes become slashes because a properties file reads a backslash as an escape.
		writeZendenoProperties(dir, "zendenoExecutable=" + new File(dist, "bin/zendeno").getPath().replace('\\', '/'));
	}

	protected static void writeZendenoProperties(File dir, String text) throws Exception
	{
		// ISO-8859-1 is the encoding Properties.load(InputStream) reads.
		Files.write(new File(dir, "zendeno.properties").toPath(), text.getBytes("ISO-8859-1"));
	}

	private synchronized File standInJar() throws Exception
	{
		if (standInJar != null)
			return standInJar;
		Path classes = Files.createTempDirectory("zendeno-stand-in");
		// Compiles against the test class path, using Surefire's property under Maven and
		// java.class.path otherwise, so the bridge sources can see the module's classes.
		List<String> args = new ArrayList<String>(List.of("-d", classes.toString(), "-cp",
				System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))));
		// The path is relative to the working directory, so tests must run from the module root.
		try (Stream<Path> sources = Files.walk(Paths.get("stubs/zendeno/src")))
		{
			args.addAll(sources.filter(p -> p.toString().endsWith(".java")).map(Path::toString).collect(Collectors.toList()));
		}
		// An exit code of 0 means compilation succeeded; diagnostics go to System.err.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
		File jar = new File(classes.toFile(), "netbeans6-bridge.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar)); Stream<Path> files = Files.walk(classes))
		{
			for (Path file : files.filter(p -> p.toString().endsWith(".class")).collect(Collectors.toList()))
			{
				// Entry names are relative to the class folder and use forward slashes, e.g.
				// com/zendeno/integrations/netbeans/bridge/BridgeImpl.class.
				out.putNextEntry(new JarEntry(classes.relativize(file).toString().replace('\\', '/')));
				Files.copy(file, out);
			}
		}
		return standInJar = jar;
	}

	public static class Dialogs extends DialogDisplayer
	{
		public Object notify(NotifyDescriptor descriptor)
		{
			SHOWN.add(descriptor.getMessageType() + ":" + descriptor.getMessage());
			return NotifyDescriptor.OK_OPTION;
		}

		public Dialog createDialog(DialogDescriptor descriptor)
		{
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * The IDE's configuration, held in memory.
	 */
	public static class Config extends Repository
	{
		public Config()
		{
			super(FileUtil.createMemoryFileSystem());
		}
	}

	/**
	 * Locates the IDE's installed files under netbeans.home.
	 */
	public static class Locator extends InstalledFileLocator
	{
		static File base;

		public File locate(String relativePath, String codeNameBase, boolean localized)
		{
			// Every path resolves under base whether or not the file exists; code name and
			// localization are ignored.
			return new File(base, relativePath);
		}
	}
}
