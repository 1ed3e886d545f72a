/*
 * Builds the project's checked exception, putting the preface of the innermost active
 * ExceptionContext in front of each message, and finds the first foreign cause in a chain of
 * wrapped plugin and project exceptions.
 */
package dorriria.core.util;

import dorriria.api.plugin.BuildPluginException;
import dorriria.api.repo.RepositoryPluginException;

public class DorriRiaException extends Exception 
{
	public DorriRiaException(String msg)
	{
		super(msg);
	}

	public DorriRiaException(String msg, Throwable t)
	{
		super(msg, t);
	}

	public static DorriRiaException wrapPluginException(String msg, RepositoryPluginException e)
	{
		// The plugin's own message is added on a new line, and the plugin exception is kept as the
		// cause.
		return newProblem(msg + "\n" + e.getMessage(), e);
	}
	
	public static DorriRiaException newProblem(String msg)
	{
		return newProblem(msg, null);
	}
	
	public static DorriRiaException newProblem(String msg, Throwable cause)
	{
		ExceptionContext context = ExceptionContext.get();
		// No active context means no preface
		String preface = context == null ? "" : context.getExceptionPreface();
		return new DorriRiaException(preface + msg, cause);
	}

	public static Throwable getUnknownCause(Throwable t)
	{
		while (t != null)
		{
			if (!(t instanceof DorriRiaException)
			        && !(t instanceof RepositoryPluginException)
			        && !(t instanceof BuildPluginException))
				return t;
			t = t.getCause();
		}
		return null;
	}
}
