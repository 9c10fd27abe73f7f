/*
 * Minimal Project that points the code under test at a folder on disk. It is its own
 * ProjectInformation, and its lookup holds only itself, so the display name is always "Test
 * Project". write creates files and their parent folders, then refreshes the IDE's file system so
 * getProjectDirectory sees them.
 */
package com.zendeno.integrations.netbeans;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.swing.Icon;

import org.netbeans.api.project.Project;
import org.netbeans.api.project.ProjectInformation;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;

/**
 * A project whose directory holds the nbproject files that a test writes.
 */
public class TestProject implements Project, ProjectInformation
{
	public final File dir;

	public TestProject(File dir)
	{
		this.dir = dir;
	}

	/**
	 * Writes text to the file at path in the project directory.
	 */
	public TestProject write(String path, String text) throws IOException
	{
		File file = new File(dir, path);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file))
		{
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
		// Without the refresh, FileObjects cached for the folder might not see the new file.
		FileUtil.refreshFor(dir);
		return this;
	}

	public FileObject getProjectDirectory()
	{
		// FileUtil.toFileObject gives null while the folder does not exist.
		return FileUtil.toFileObject(FileUtil.normalizeFile(dir));
	}

	public Lookup getLookup()
	{
		return Lookups.singleton(this);
	}

	public String getName()
	{
		return dir.getName();
	}

	public String getDisplayName()
	{
		return "Test Project";
	}

	public Icon getIcon()
	{
		return null;
	}

	public Project getProject()
	{
		return this;
	}

	/**
	 * Name, display name and icon never change, so listeners are not kept.
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
	}

	public void removePropertyChangeListener(PropertyChangeListener listener)
	{
	}
}
