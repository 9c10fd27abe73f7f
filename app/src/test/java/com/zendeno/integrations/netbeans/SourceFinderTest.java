/*
 * Exercises SourceFinder inside a full IDE module system, against a Java SE project written to the
 * work directory. setUp creates, opens and indexes that project once per JVM, guarded by the
 * static src. Each test then calls SourceFinder and reads the result in one of two ways. It reads
 * the caret line in Main.java's editor, or it reads the messages that Dialogs records into SHOWN.
 * shownLine puts the caret back at the start before each call and then polls, because showing a
 * source finishes asynchronously.
 */
package com.zendeno.integrations.netbeans;

import java.awt.Dialog;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.text.StyledDocument;

import junit.framework.Test;

import org.netbeans.api.java.source.SourceUtils;
import org.netbeans.api.project.ProjectManager;
import org.netbeans.api.project.ui.OpenProjects;
import org.netbeans.junit.NbModuleSuite;
import org.netbeans.junit.NbTestCase;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.cookies.EditorCookie;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.text.NbDocument;

/**
 * Runs SourceFinder in the IDE's module system with the Java modules, on a Java SE project that
 * the test writes and opens.
 */
public class SourceFinderTest extends NbTestCase
{
	/**
	 * The layout of this text fixes the lines that testShowSource expects: the class header is 3,
	 * Main(int) is 8, work(int) is 14, work(String, long[]) is 17, Inner is 20 and run is 22.
	 * Adding or removing a newline shifts every later one.
	 */
	private static final String MAIN = "package p;\n\npublic class Main {\n\n    public Main() {\n    }\n\n"
			+ "    public Main(int size) {\n    }\n\n    public static void main(String[] args) {\n    }\n\n"
			+ "    void work(int n) {\n    }\n\n    void work(String s, long[] values) {\n    }\n\n"
			+ "    static class Inner {\n\n        void run() {\n        }\n    }\n}\n";

	/**
	 * Every read and write synchronizes on the list itself, so Dialogs.notify and shown() may run
	 * on different threads.
	 */
	private static final List<String> SHOWN = new ArrayList<String>();
	/**
	 * Non-null after the first setUp, so the project is created, opened and scanned only once for
	 * all test methods of the run.
	 */
	private static FileObject src;

	public SourceFinderTest(String name)
	{
		super(name);
	}

	public static Test suite()
	{
		return NbModuleSuite.createConfiguration(SourceFinderTest.class).clusters(".*").enableModules(".*").enableClasspathModules(false)
				.honorAutoloadEager(true).gui(true).suite();
	}

	@Override
	protected void setUp() throws Exception
	{
		if (src != null)
			return;
		File dir = new File(getWorkDir(), "project");
		write(dir, "nbproject/project.xml", "<project xmlns='http://www.netbeans.org/ns/project/1'>"
				+ "<type>org.netbeans.modules.java.j2seproject</type><configuration>"
				+ "<data xmlns='http://www.netbeans.org/ns/j2se-project/3'><name>p</name>"
				+ "<source-roots><root id='src.dir'/></source-roots><test-roots/></data></configuration></project>");
		// Finds the jar or folder holding junit.framework.TestCase, so the project can compile
		// UnitTest against it. Backslashes become slashes because a properties file reads a
		// backslash as an escape.
		String junit = new File(junit.framework.TestCase.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		write(dir, "nbproject/project.properties", "src.dir=src\nbuild.dir=build\nbuild.classes.dir=build/classes\n"
				+ "javac.classpath=" + junit.replace("\\", "/") + "\njavac.source=17\njavac.target=17\nplatform.active=default_platform\n");
		write(dir, "src/p/Main.java", MAIN);
		// UnitTest, Applet1 and Plain give testRunnableChecks a JUnit test, an applet and a class
		// with no main method and no runnable supertype.
		write(dir, "src/p/UnitTest.java", "package p;\npublic class UnitTest extends junit.framework.TestCase {}\n");
		write(dir, "src/p/Applet1.java", "package p;\npublic class Applet1 extends java.applet.Applet {}\n");
		write(dir, "src/p/Plain.java", "package p;\npublic class Plain {}\n");
		FileObject projectDir = FileUtil.toFileObject(FileUtil.normalizeFile(dir));
		OpenProjects.getDefault().open(new org.netbeans.api.project.Project[] {
				ProjectManager.getDefault().findProject(projectDir) }, false);
		// get() blocks until the open-projects list has been updated.
		OpenProjects.getDefault().openProjects().get();
		src = projectDir.getFileObject("src");
		// Waits until the Java indexer has parsed the new sources, which SourceFinder needs to
		// resolve classes and members.
		SourceUtils.waitScanFinished();
		// Discards messages shown while the IDE started or the project opened, so each test sees
		// only its own.
		shown();
	}

	private static List<String> shown()
	{
		synchronized (SHOWN)
		{
			// Copying and clearing under one lock means a message added meanwhile is neither lost
			// nor returned twice.
			List<String> texts = new ArrayList<String>(SHOWN);
			SHOWN.clear();
			return texts;
		}
	}

	/**
	 * The IDE's dialog service for this test: records each message instead of showing it.
	 */
	public static class Dialogs extends DialogDisplayer
	{
		public Object notify(NotifyDescriptor descriptor)
		{
			synchronized (SHOWN)
			{
				SHOWN.add(descriptor.getMessageType() + ":" + descriptor.getMessage());
			}
			return NotifyDescriptor.OK_OPTION;
		}

		public Dialog createDialog(DialogDescriptor descriptor)
		{
			// A path that needs a real dialog fails the test instead of blocking on a window.
			throw new UnsupportedOperationException();
		}
	}

	private static void write(File dir, String path, String text) throws Exception
	{
		File file = new File(dir, path);
		file.getParentFile().mkdirs();
		java.nio.file.Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	/**
	 * Shows the source as the profiler does and returns the line where the editor's caret lands.
	 */
	private int shownLine(String className, String method, String descriptor) throws Exception
	{
		// Every line is measured in Main.java, so className must name Main or one of its member
		// classes.
		EditorCookie editor = DataObject.find(src.getFileObject("p/Main.java")).getLookup().lookup(EditorCookie.class);
		int[] line = { -1 };
		SwingUtilities.invokeAndWait(() -> {
			// Resetting the caret stops the poll below from taking the previous call's position as
			// the new result. On the first call no pane is open yet.
			if (editor.getOpenedPanes() != null)
				editor.getOpenedPanes()[0].setCaretPosition(0);
		});
		SourceFinder.showSource("p", className, method, descriptor);
		for (int i = 0; i < 200 && line[0] <= 1; i++)
		{
			Thread.sleep(50);
			SwingUtilities.invokeAndWait(() -> {
				JEditorPane[] panes = editor.getOpenedPanes();
				if (panes != null)
					line[0] = NbDocument.findLineNumber((StyledDocument) panes[0].getDocument(), panes[0].getCaretPosition()) + 1;
			});
		}
		return line[0];
	}

	public void testShowSource() throws Exception
	{
		// Overloads are told apart by JVM descriptors: (Ljava/lang/String;[J)V picks work(String,
		// long[]) at 17, and (I)V picks work(int) at 14.
		assertEquals(17, shownLine("Main", "work", "(Ljava/lang/String;[J)V"));
		assertEquals(14, shownLine("Main", "work", "(I)V"));
		// <init> names a constructor; with (I)V that is Main(int size) at 8, not the no-argument
		// one at 5.
		assertEquals(8, shownLine("Main", "<init>", "(I)V"));
		assertEquals(20, shownLine("Main$Inner", null, null));
		assertEquals(22, shownLine("Main$Inner", "run", "()V"));
		// An unknown method falls back to the class header at 3, and, as the next assertion
		// checks, shows no message.
		assertEquals(3, shownLine("Main", "missing", "()V"));
		assertEquals(Collections.emptyList(), shown());
	}

	public void testShowSourceRefusals() throws Exception
	{
		// An array name is refused at once with a warning, so shown() can be read without waiting.
		SourceFinder.showSource("p", "Main[]", null, null);
		assertEquals(Arrays.asList(NotifyDescriptor.WARNING_MESSAGE + ":Cannot show source for arrays."), shown());
		SourceFinder.showSource("p", "Missing", null, null);
		// A missing class is reported only after an asynchronous lookup, so this waits up to about
		// 5 seconds for the error.
		for (int i = 0; i < 100 && SHOWN.isEmpty(); i++)
			Thread.sleep(50);
		assertEquals(Arrays.asList(NotifyDescriptor.ERROR_MESSAGE + ":Cannot find source element for p.Missing"), shown());
	}

	public void testRunnableChecks() throws Exception
	{
		FileObject main = src.getFileObject("p/Main.java");
		FileObject test = src.getFileObject("p/UnitTest.java");
		FileObject applet = src.getFileObject("p/Applet1.java");
		FileObject plain = src.getFileObject("p/Plain.java");
		assertTrue(SourceFinder.isRunnable(DataObject.find(main)));
		assertTrue(SourceFinder.isTest(test));
		assertTrue(SourceFinder.isRunnable(DataObject.find(test)));
		assertTrue(SourceFinder.isApplet(applet));
		assertTrue(SourceFinder.isRunnable(DataObject.find(applet)));
		assertFalse(SourceFinder.isRunnable(DataObject.find(plain)));
		assertFalse(SourceFinder.isTest(main));
		// Applet1 extends java.applet.Applet, which is a subclass of java.awt.Component, so the
		// check follows the supertype chain.
		assertTrue(SourceFinder.isInstanceOf(applet, "java.awt.Component"));
		assertFalse(SourceFinder.isInstanceOf(plain, new String[] { "java.lang.Object", "java.io.Serializable" }, true));
		assertTrue(SourceFinder.isInstanceOf(plain, new String[] { "java.io.Serializable", "java.lang.Object" }, false));
	}
}
