/*
 * Marks work on a file as unfinished using an empty sibling file with ".inprogress" added to its
 * name. Call create before the work and remove once it succeeds.
 */
package dorriria.core.util;

import dorriria.util.IOUtil;

import java.io.File;
import java.io.IOException;

/** Keeps track of work units that might be in progress versus
 * in a completed state. */
public class WorkMarker
{
	private final File file;
	private final File marker;

	public WorkMarker(File f)
	{
		this.file = f;
		this.marker = new File(f.getParent(), f.getName() + ".inprogress");
	}

	public boolean isComplete()
	{
		// A file that still has a leftover marker counts as unfinished even though it exists.
		return file.exists() && !marker.exists();
	}
	
	public boolean isInProgress()
	{
		return marker.exists();
	}
	
	public void create()
	{
		try
		{
			marker.getAbsoluteFile().getParentFile().mkdirs();
			IOUtil.stringToFile("", marker);			
		}
		catch (IOException e)
		{
			throw new Error("Could not create work marker: " + marker + "\n " + e.getMessage());
		}
	}
	
	public void remove()
	{
		// File.delete also returns false when no marker exists, so that case raises the Error too.
		if (!marker.delete())
			throw new Error("Could not delete work marker: " + marker);
	}

}
