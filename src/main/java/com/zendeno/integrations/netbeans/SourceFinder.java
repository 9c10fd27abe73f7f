/*
 * Finds and opens source elements for class and method names given in JVM form, and classifies
 * Java files as tests, applets or runnable classes. showSource hands the work to the module's
 * request processor. openSourceForClass then builds a JavaSource over every globally registered
 * source and compile path, resolves the class (falling back to a tree search for '$' names), picks
 * a method by name and by a descriptor from getVMSignature, and opens the result on the Swing
 * event thread. The isInstanceOf family runs a compilation task on one file and tests its public
 * top-level classes with Types.isSubtype.
 */
package com.zendeno.integrations.netbeans;

import com.sun.source.tree.ClassTree;
import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.Tree;
import com.sun.source.util.TreePath;
import com.sun.source.util.Trees;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.util.ElementFilter;
import javax.lang.model.util.Elements;
import javax.lang.model.util.Types;
import javax.swing.SwingUtilities;

import org.netbeans.api.java.classpath.ClassPath;
import org.netbeans.api.java.classpath.GlobalPathRegistry;
import org.netbeans.api.java.platform.JavaPlatform;
import org.netbeans.api.java.source.CancellableTask;
import org.netbeans.api.java.source.ClasspathInfo;
import org.netbeans.api.java.source.CompilationController;
import org.netbeans.api.java.source.ElementHandle;
import org.netbeans.api.java.source.JavaSource;
import org.netbeans.api.java.source.SourceUtils;
import org.netbeans.api.java.source.ui.ElementOpen;
import org.netbeans.spi.java.classpath.support.ClassPathSupport;
import org.openide.NotifyDescriptor;
import org.openide.awt.StatusDisplayer;
import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObject;

public class SourceFinder
{
	/**
	 * The JVM names for constructors and static initializers; callers pass these as methodName,
	 * and findMethodElement and isMatchingElement compare against them.
	 */
	private static final String CONSTRUCTOR_NAME = "<init>";
	private static final String STATIC_INIT_NAME = "<clinit>";

	/**
	 * One-letter JVM descriptor codes that typeToVMSignature substitutes for primitive and void
	 * type names.
	 */
	public static final String BOOLEAN_DESCRIPTOR = "Z";
	public static final String CHAR_DESCRIPTOR = "C";
	public static final String BYTE_DESCRIPTOR = "B";
	public static final String SHORT_DESCRIPTOR = "S";
	public static final String INT_DESCRIPTOR = "I";
	public static final String LONG_DESCRIPTOR = "J";
	public static final String FLOAT_DESCRIPTOR = "F";
	public static final String DOUBLE_DESCRIPTOR = "D";
	public static final String VOID_DESCRIPTOR = "V";

	private SourceFinder()
	{
	}

	public static void showSource(String packageName, String className, final String methodName,
						   final String descriptor)
	{
		// A '[' in a JVM class name marks an array type, which has no source file, so the request
		// stops here with a warning.
		if (className.indexOf("[") > -1)
		{
			ZendeNoModule.message("Cannot show source for arrays.", NotifyDescriptor.WARNING_MESSAGE);
			return;
		}
		// An empty package yields the bare name: ("", "Foo") gives Foo, while ("a.b", "C$D") gives
		// a.b.C$D, with the '$' left for resolveClassByName to handle.
		final String fullName = (packageName.length() == 0 ? "" : packageName + ".") + className;
		// Resolving and opening need compiler work, so they run on the module's request processor
		// and not on the caller's thread.
		ZendeNoModule.runInRequestProcessor(new Runnable() {
			public void run()
			{
				openSourceForClass(fullName, methodName, descriptor);
			}
		});
	}

	private static void openSourceForClass(final String className, final String methodName, final String descriptor)
	{
		// This JavaSource has no files of its own; it only supplies classpath context, so any
		// class on the registered paths can be looked up.
		final JavaSource javaSource = createJavaSource();
		try
		{
			javaSource.runUserActionTask(new CancellableTask<CompilationController>() {

				public void cancel()
				{
				}

				public void run(CompilationController controller) throws Exception
				{
					// ELEMENTS_RESOLVED is enough for getTypeElement and the enclosed-element
					// lookups below; resolveClassByName raises the phase further for nested
					// classes.
					controller.toPhase(JavaSource.Phase.ELEMENTS_RESOLVED);
					Element e = null;

					// we first need to check if the class can be resolved
					TypeElement clazz = resolveClassByName(className, controller);
					// A method is looked up only when a non-empty name is given and the class
					// resolved; otherwise, or when no method matches, the class itself is opened.
					if (methodName != null && methodName.length() > 0 && clazz != null)
					{
						e = findMethodElement(clazz, methodName, descriptor, controller.getTypes());
					}
					if (e == null)
					{
						e = clazz;
					}
					if (e != null)
					{
						final Element target = e;
						final String status = "Opening " + target.toString() + " ...";
						// The status text is set on the task thread and compared again after
						// opening, so it is cleared only if nothing else has replaced it in the
						// meantime.
						StatusDisplayer.getDefault().setStatusText(status);
						// ElementOpen.open works with editor UI, so it is dispatched to the event
						// thread; the task thread does not wait for it.
						runInEventDispatchThread(new Runnable() {
							public void run()
							{
								if (!ElementOpen.open(javaSource.getClasspathInfo(), target))
								{
									// A false return from open is reported the same way as a class
									// that could not be resolved.
									reportMissingElement(className);
								}
								if (status.equals(StatusDisplayer.getDefault().getStatusText()))
								{
									StatusDisplayer.getDefault().setStatusText("");
								}
							}
						});
					}
					else
					{
						reportMissingElement(className);
					}
				}
			}, false);
		}
		catch (IOException e)
		{
			// An IOException from starting the task is only printed; the user sees no dialog in
			// that case.
			e.printStackTrace();
		}
	}

	/**
	 * Scans constructors when the name is <init>, otherwise ordinary methods. The first name match
	 * whose descriptor also matches wins. If none does, the last element with the right name is
	 * returned, so an overloaded method still opens somewhere. Null inputs yield null, which makes
	 * the caller open the class instead.
	 */
	private static ExecutableElement findMethodElement(TypeElement clazz, String methodName, String descriptor,
			Types types)
	{
		if (clazz == null || methodName == null || descriptor == null)
		{
			return null;
		}
		List<ExecutableElement> methods;
		if (methodName.equals(CONSTRUCTOR_NAME))
		{
			methods = ElementFilter.constructorsIn(clazz.getEnclosedElements());
		}
		else
		{
			methods = ElementFilter.methodsIn(clazz.getEnclosedElements());
		}
		ExecutableElement element = null;
		for (ExecutableElement method : methods)
		{
			if (isMatchingElement(methodName, method))
			{
				element = method;
				if (hasMatchingSignature(descriptor, method, types))
				{
					break;
				}
			}
		}
		return element;
	}

	private static boolean isMatchingElement(String methodName, ExecutableElement method)
	{
		// Constructors match only <init>, both initializer kinds only <clinit>, and ordinary
		// methods their simple name; any other kind never matches.
		switch (method.getKind())
		{
			case CONSTRUCTOR:
				return methodName.equals(CONSTRUCTOR_NAME);
			case STATIC_INIT:
			case INSTANCE_INIT:
				return methodName.equals(STATIC_INIT_NAME);
			case METHOD:
				return method.getSimpleName().contentEquals(methodName);

		}
		return false;
	}

	private static boolean hasMatchingSignature(String descriptor, ExecutableElement method, Types types)
	{
		// Source types print nested classes as Outer.Inner, which getVMSignature turns into
		// Outer/Inner, so '$' in the incoming descriptor is rewritten to '/' before the string
		// comparison: (Lp/Outer$Inner;)V becomes (Lp/Outer/Inner;)V.
		return getVMSignature(method, types).equals(descriptor.replaceAll("\\$", "/"));
	}

	/**
	 * Builds a JVM-style descriptor from the erased source types. For example, int f(String[] a,
	 * List<T> b) gives ([Ljava/lang/String;Ljava/util/List;)I. Constructors always end in V.
	 */
	public static String getVMSignature(ExecutableElement method, Types types)
	{
		String sig = "(";
		for (VariableElement var : method.getParameters())
		{
			sig += typeToVMSignature(types.erasure(var.asType()).toString());
		}
		if (method.getKind().equals(ElementKind.CONSTRUCTOR))
		{
			sig += ")V";
		}
		else
		{
			sig += ")" + typeToVMSignature(types.erasure(method.getReturnType()).toString());
		}
		return sig;
	}

	public static String typeToVMSignature(String type)
	{
		String res;
		// Dots become slashes first, matching the JVM's internal form: java.lang.String becomes
		// java/lang/String.
		type = type.replaceAll("\\.", "/");
		// The type without its brackets, so a primitive must match it whole: int[] is primitive,
		// integration/Item is not.
		String elementType = type.replace("[]", "");
		// Each branch replaces the keyword inside the full string and keeps any brackets: int[][]
		// becomes I[][].
		if (elementType.equals("boolean"))
		{
			res = type.replaceAll("boolean", BOOLEAN_DESCRIPTOR);
		}
		else if (elementType.equals("char"))
		{
			res = type.replaceAll("char", CHAR_DESCRIPTOR);
		}
		else if (elementType.equals("byte"))
		{
			res = type.replaceAll("byte", BYTE_DESCRIPTOR);
		}
		else if (elementType.equals("short"))
		{
			res = type.replaceAll("short", SHORT_DESCRIPTOR);
		}
		else if (elementType.equals("int"))
		{
			res = type.replaceAll("int", INT_DESCRIPTOR);
		}
		else if (elementType.equals("long"))
		{
			res = type.replaceAll("long", LONG_DESCRIPTOR);
		}
		else if (elementType.equals("float"))
		{
			res = type.replaceAll("float", FLOAT_DESCRIPTOR);
		}
		else if (elementType.equals("double"))
		{
			res = type.replaceAll("double", DOUBLE_DESCRIPTOR);
		}
		else if (elementType.equals("void"))
		{
			res = type.replaceAll("void", VOID_DESCRIPTOR);
		}
		else
		{
			// no primitive - object type found
			int pos = type.indexOf('[');
			// The L...; wrapper must enclose only the name, so brackets are split off and
			// reattached after the semicolon: java/lang/String[] becomes Ljava/lang/String;[].
			if (pos == -1)
			{
				res = "L" + type + ";";
			}
			else
			{
				res = "L" + type.substring(0, pos) + ";" + type.substring(pos);
			}
		}
		// Each trailing [] pair turns into a leading '[': I[][] becomes [[I, and
		// Ljava/lang/String;[] becomes [Ljava/lang/String;.
		while (res.endsWith("[]"))
		{
			res = "[" + res.substring(0, res.length() - 2);
		}
		return res;
	}

	private static JavaSource createJavaSource()
	{
		// The proxy paths merge every source and compile path in the global registry, and these
		// are combined with the default platform's boot libraries.
		ClassPath sourcePath = ClassPathSupport.createProxyClassPath(GlobalPathRegistry.getDefault().getPaths(
				ClassPath.SOURCE).toArray(new ClassPath[0]));
		ClassPath libPaths = ClassPathSupport.createProxyClassPath(GlobalPathRegistry.getDefault().getPaths(
				ClassPath.COMPILE).toArray(new ClassPath[0]));
		ClasspathInfo classpathInfo = ClasspathInfo.create(JavaPlatform.getDefault().getBootstrapLibraries(),
				libPaths, sourcePath);
		return JavaSource.create(classpathInfo, Collections.<FileObject>emptyList());
	}

	public static TypeElement resolveClassByName(String className, CompilationController info)
	{
		if (className == null || info == null)
		{
			return null;
		}
		// getTypeElement expects canonical names with '.' between nesting levels, so p.Outer$Inner
		// is first tried as p.Outer.Inner.
		TypeElement clazz = info.getElements().getTypeElement(className.replace('$', '.'));
		if (clazz == null)
		{
			// Probably a nested class
			try
			{
				// The phase is raised to RESOLVED before the fallback search; an IOException from
				// this is only printed and leaves clazz null.
				info.toPhase(JavaSource.Phase.RESOLVED);

				// Try resolving a parent class
				int innerPos = className.indexOf('$');
				// Only names with a '$' after the first character get the fallback: p.Outer$Inner
				// is cut to p.Outer, which is resolved, and then its source file is searched for
				// the nested class.
				if (innerPos > 0)
				{
					final String innerName = className;
					// className now holds the outer name, so if that also fails the status message
					// at the end reports the outer class.
					className = className.substring(0, innerPos);
					clazz = info.getElements().getTypeElement(className);
					if (clazz != null)
					{
						final FileObject file = SourceUtils.getFile(ElementHandle.create(clazz),
								info.getClasspathInfo());
						// Starts as the outer class, so if the tree search finds nothing the outer
						// class is returned and opened; it also lets the anonymous task pass its
						// result out.
						final OutputParameter<TypeElement> result = new OutputParameter<TypeElement>(clazz);
						try
						{
							JavaSource.forFileObject(file).runUserActionTask(new CancellableTask<CompilationController>() {
								// Marked volatile because cancel() may be called from a thread
								// other than the one running the scan; visitClass checks it on
								// every class node and returns null when it is set.
								volatile boolean cancelled = false;

								public void cancel()
								{
									cancelled = true;
								}

								public void run(CompilationController cc) throws Exception
								{
									cc.toPhase(JavaSource.Phase.RESOLVED);

									// Find the class and nested class
									class Searcher extends JavaPathAwareVisitor
									{
										/**
										 * The scan parameter p is the full '$' name. On a class
										 * whose simple name equals the outer name, the remaining
										 * tokens are checked against class members of top()'s
										 * leaf, and on a match the superclass visit gets the part
										 * from the last '$' on; with no nested part it gets the
										 * full name. Whenever that visit returns a TypeElement or
										 * a TreePath, the matching element is stored in result.
										 * Classes with other names are visited with p unchanged.
										 */
										@Override
										public Object visitClass(ClassTree node, Object p)
										{
											if (cancelled)
											{
												return null;
											}

											StringTokenizer st = new StringTokenizer((String) p, "$");
											// p is the '$'-separated name, and its first token,
											// without the package, must equal the simple name of
											// the visited class.
											String topLevel = st.nextToken();
											topLevel = topLevel.substring(topLevel.lastIndexOf('.') + 1);
											if (node.getSimpleName().toString().equals(topLevel))
											{
												if (st.hasMoreTokens())
												{
													StringBuilder sb = new StringBuilder();
													while (st.hasMoreTokens())
													{
														sb.append('$').append(st.nextToken());
														Tree t = top().getLeaf();
														if (t.getKind() == Tree.Kind.CLASS)
														{
															for (Tree et : ((ClassTree) t).getMembers())
															{
																if (getCurrentPath().getLeaf() == et && Tree.Kind.CLASS == et.getKind())
																{
																	if (node.getSimpleName().toString().equals(
																			st.nextToken()))
																	{
																		Object res = super.visitClass(node, p.toString()
																				.substring(p.toString().lastIndexOf('$')));
																		if (res instanceof TypeElement)
																		{
																			result.setValue((TypeElement) res);
																		}
																		else if (res instanceof TreePath)
																		{
																			// A TreePath is converted through the Trees instance
																			// given to setTrees, which is why setTrees is called
																			// before scan.
																			result.setValue((TypeElement) getTrees().getElement(
																					(TreePath) res));
																		}

																		break;
																	}
																}
															}
														}
													}

													return sb.toString();
												}
												else
												{
													Object res = super.visitClass(node, p.toString());
													if (res instanceof TypeElement)
													{
														result.setValue((TypeElement) res);
													}
													else if (res instanceof TreePath)
													{
														result.setValue((TypeElement) getTrees().getElement(
																(TreePath) res));
													}
													return null;
												}
											}
											else
											{
												return super.visitClass(node, p);
											}
										}
									}

									// The scan starts at the compilation unit of the outer class's
									// file, with the original full name, e.g. p.Outer$Inner, as
									// its parameter.
									Searcher searcher = new Searcher();
									searcher.setTrees(cc.getTrees());
									searcher.scan(cc.getCompilationUnit(), innerName);
								}
							}, false);
						}
						catch (Exception ie)
						{
							// Any failure of the file task is printed, and result keeps the outer
							// class.
							ie.printStackTrace();
						}
						clazz = result.getValue();
					}
				}
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
		if (clazz == null)
		{
			// This method shows failure only in the status bar; openSourceForClass adds its own
			// error dialog.
			StatusDisplayer.getDefault().setStatusText("Could not find class " + className);
		}
		return clazz;
	}

	public static void runInEventDispatchThread(Runnable run)
	{
		// Runs inline when already on the event thread, so the work is done before this returns;
		// otherwise it is queued and this returns at once.
		if (SwingUtilities.isEventDispatchThread())
		{
			run.run();
		}
		else
		{
			SwingUtilities.invokeLater(run);
		}
	}

	private static void reportMissingElement(String className)
	{
		ZendeNoModule.message("Cannot find source element for " + className, NotifyDescriptor.ERROR_MESSAGE);
	}

	public static boolean isJavaFile(FileObject fo)
	{
		// Classification goes by the MIME type the IDE assigns, not by the file extension.
		return "text/x-java".equals(fo.getMIMEType());
	}

	private static final String[] TEST_CASE_CLASSES = new String[] { "junit.framework.TestCase",
			"junit.framework.TestSuite" };

	/**
	 * Any-match mode: one public top-level class extending either junit.framework class is enough.
	 */
	public static boolean isTest(FileObject fo)
	{
		return isJavaFile(fo) && isInstanceOf(fo, TEST_CASE_CLASSES, false);
	}

	private static final String[] APPLET_CLASSES = new String[] { "java.applet.Applet", "javax.swing.JApplet" };

	/**
	 * Same any-match check as isTest, against the AWT and Swing applet base classes.
	 */
	public static boolean isApplet(FileObject fo)
	{
		return isJavaFile(fo) && isInstanceOf(fo, APPLET_CLASSES, false);
	}

	public static boolean isInstanceOf(FileObject fo, String className)
	{
		// With a single name the all flag makes no difference to the result.
		return isInstanceOf(fo, new String[] { className }, true);
	}

	/**
	 * With all true a class must be a subtype of every name that resolves, and with all false of
	 * at least one. Names that do not resolve on the file's classpath are dropped first, and if
	 * none resolve the answer is false. Only public top-level classes are tested, and the first
	 * one that passes ends the search with true.
	 */
	public static boolean isInstanceOf(FileObject fo, final String[] classNames, final boolean all)
	{
		// A one-element array lets the anonymous task write the answer that is read after
		// runUserActionTask returns.
		final boolean[] result = { false };
		JavaSource src = JavaSource.forFileObject(fo);
		if (src == null)
		{
			return false;
		}

		try
		{
			src.runUserActionTask(new CancellableTask<CompilationController>() {
				public void cancel()
				{
				}

				public void run(CompilationController controller) throws Exception
				{
					// toPhase returns the phase actually reached; if resolution stops short, the
					// answer stays false.
					if (controller.toPhase(JavaSource.Phase.ELEMENTS_RESOLVED).compareTo(
							JavaSource.Phase.ELEMENTS_RESOLVED) < 0)
					{
						return;
					}
					Elements elements = controller.getElements();
					Trees trees = controller.getTrees();
					Types types = controller.getTypes();
					Collection<TypeElement> superClasses = new ArrayList<TypeElement>();
					for (String className : classNames)
					{
						TypeElement clazz = elements.getTypeElement(className);
						if (clazz != null)
						{
							superClasses.add(clazz);
						}
					}
					if (superClasses.isEmpty())
					{
						result[0] = false;
						return;
					}
					CompilationUnitTree cu = controller.getCompilationUnit();
					for (Tree t : cu.getTypeDecls())
					{
						if (t.getKind() == Tree.Kind.CLASS)
						{
							TypeElement el = (TypeElement) trees.getElement(TreePath.getPath(cu, t));
							if (el != null && el.getModifiers().contains(Modifier.PUBLIC))
							{
								// The loop overwrites this with each isSubtype result, breaking on
								// the first false in all mode or on the first true in any mode.
								boolean res = all;

								for (TypeElement superClass : superClasses)
								{
									if (superClass == null)
									{
										continue;
									}
									if (all)
									{
										res = types.isSubtype(el.asType(), superClass.asType());
										if (!res)
										{
											break;
										}
									}
									else
									{
										res = types.isSubtype(el.asType(), superClass.asType());
										if (res)
										{
											break;
										}
									}
								}

								// A false result from one public class stands only until a later
								// public class passes.
								result[0] = res;
								if (result[0])
								{
									return;
								}
							}
						}
					}
				}
			}, true);
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		}
		return result[0];
	}

	public static boolean isRunnable(DataObject dataObject)
	{
		// Tests and applets count as runnable; any other file must be Java and have at least one
		// main class according to SourceUtils.
		FileObject fo = dataObject.getPrimaryFile();
		if (isTest(fo) || isApplet(fo))
		{
			return true;
		}
		return isJavaFile(fo) && !SourceUtils.getMainClasses(fo).isEmpty();
	}

	/**
	 * Mutable holder that lets anonymous tasks pass a value out, since the locals they capture
	 * must be final; isSet is true when the held value is non-null.
	 */
	public static class OutputParameter<T>
	{
		private T value;

		public OutputParameter(T value)
		{
			this.value = value;
		}

		public boolean isSet()
		{
			return value != null;
		}

		public void setValue(T value)
		{
			this.value = value;
		}

		public T getValue()
		{
			return value;
		}

		@Override
		public boolean equals(Object obj)
		{
			return value.equals(obj);
		}

		@Override
		public int hashCode()
		{
			return value.hashCode();
		}
	}
}
