/*
 * Turns a directory into a path string meant for display.
 */
package dorriria.core.util;

import java.io.File;

public interface PathJanitor
{
	String formatAsDisplayPath(File dir);
}
