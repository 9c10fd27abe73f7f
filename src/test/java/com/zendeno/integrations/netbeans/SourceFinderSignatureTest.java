/*
 * Checks, with the JDK compiler and no IDE, how SourceFinder turns Java type names and compiled
 * method elements into JVM descriptors.
 */
package com.zendeno.integrations.netbeans;

import static org.junit.Assert.assertEquals;

import com.sun.source.util.JavacTask;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.util.ElementFilter;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

import org.junit.Test;

public class SourceFinderSignatureTest
{
	@Test
	public void typesBecomeDescriptors()
	{
		assertEquals("Z", SourceFinder.typeToVMSignature("boolean"));
		// Each array dimension adds a leading [ and int maps to I, so int[][] becomes [[I.
		assertEquals("[[I", SourceFinder.typeToVMSignature("int[][]"));
		assertEquals("Ljava/lang/String;", SourceFinder.typeToVMSignature("java.lang.String"));
		// Dots become slashes even for the nested name, with no $, so a.Outer.In[] gives
		// [La/Outer/In;.
		assertEquals("[La/Outer/In;", SourceFinder.typeToVMSignature("a.Outer.In[]"));
	}

	@Test
	public void methodsAndConstructorsGetTheirDescriptors() throws Exception
	{
		// The varargs Object... appears as [Ljava/lang/Object;. The type variable E, bounded by
		// Comparable<E>, erases to Ljava/lang/Comparable;, and List<E> erases to Ljava/util/List;.
		String source = "package a; public class T { public T(String s, long[] l) {}"
				+ " public int[][] f(String[] a, long b, Object... d) { return null; }"
				+ " <E extends Comparable<E>> java.util.List<E> g(java.util.Map<String, E> m, E e) { return null; } }";
		JavaFileObject file = new SimpleJavaFileObject(URI.create("string:///a/T.java"), JavaFileObject.Kind.SOURCE) {
			@Override
			public CharSequence getCharContent(boolean ignoreEncodingErrors)
			{
				return source;
			}
		};
		JavacTask task = (JavacTask) ToolProvider.getSystemJavaCompiler().getTask(null, null, null, null, null,
				Collections.singletonList(file));
		// analyze() attributes the source so the elements carry resolved types, without writing
		// class files.
		task.analyze();
		TypeElement type = task.getElements().getTypeElement("a.T");
		List<String> signatures = new ArrayList<String>();
		// The constructor comes first and the methods follow in declaration order, matching the
		// expected string below.
		for (ExecutableElement method : ElementFilter.constructorsIn(type.getEnclosedElements()))
			signatures.add(SourceFinder.getVMSignature(method, task.getTypes()));
		for (ExecutableElement method : ElementFilter.methodsIn(type.getEnclosedElements()))
			signatures.add(SourceFinder.getVMSignature(method, task.getTypes()));
		assertEquals("[(Ljava/lang/String;[J)V, ([Ljava/lang/String;J[Ljava/lang/Object;)[[I,"
				+ " (Ljava/util/Map;Ljava/lang/Comparable;)Ljava/util/List;]",
				signatures.toString());
	}
}
