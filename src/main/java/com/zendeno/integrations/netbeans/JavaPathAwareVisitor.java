package com.zendeno.integrations.netbeans;

import com.sun.source.util.TreePath;
import com.sun.source.util.TreePathScanner;
import com.sun.source.util.Trees;

/**
 * Tree path scanner that knows the Trees of the compilation it scans and the path enclosing the
 * tree being visited.
 */
public class JavaPathAwareVisitor extends TreePathScanner<Object, Object>
{
	private Trees trees;

	public void setTrees(Trees trees)
	{
		this.trees = trees;
	}

	public Trees getTrees()
	{
		return trees;
	}

	/**
	 * The path of the tree enclosing the one being visited: the outer class for a member class,
	 * the compilation unit for a top-level class.
	 */
	public TreePath top()
	{
		return getCurrentPath().getParentPath();
	}
}
