/*
 * Keeps one static stack of contexts whose prefaces go in front of exception messages. Each start
 * must be paired with a later end, and the innermost context wins.
 */
package dorriria.core.util;

import java.util.Stack;

public abstract class ExceptionContext
{
	private static Stack<ExceptionContext> stack = new Stack<ExceptionContext>();

	public static void start(ExceptionContext context)
	{
		stack.push(context);
	}

	public static void end()
	{
		stack.pop();
	}

	public static ExceptionContext get()
	{
		if (stack.size() == 0)
			return null;
		return stack.peek();
	}

	public static ExceptionContext expect()
	{
		if (stack.size() == 0)
			throw new Error();
		return stack.peek();
	}

	public abstract String getExceptionPreface();
}
