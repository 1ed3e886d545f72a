/*
 * Wraps a reader with one-character pushback, tracks line and column, and can record the
 * characters read as a string. Callers read or match characters, call startString right after
 * reading a token's first character, then call getString to collect the interned token.
 */
package dorriria.core.util;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;

/** A reader that:
 * <ul>
 * <li>Maintains line / col information.</li>
 * <li>Pushes back a character at a time more easily.</li>
 * <li>Peek inspection.</li>
 * <li>If a character is matched, consumes it.</li>
 * </ul>
 */
public class SmartReader
{
	PushbackReader reader = null;

	public SmartReader(Reader r)
	{
		this.reader = new PushbackReader(r);
	}

	int lastread = -1;
	int col      = 0;
	int line     = 0;

	public int col()
	{
		return col;
	}

	public int line()
	{
		return line;
	}

	public void unread() throws IOException
	{
		unread(lastread);
	}

	public void unread(int c) throws IOException
	{
		if (c == -1)
			return;
		reader.unread(c);
		if (c == '\n')
			col = -1;
		else
			col--;
		if (accumulator != null)
			accumulator.setLength(accumulator.length() - 1);
	}

	public boolean match(char c) throws IOException
	{
		if (peek() == c)
		{
			read();
			return true;
		}
		return false;
	}

	public int peek() throws IOException
	{
		int peeked = reader.read();
		if (peeked != -1)
			reader.unread((char)peeked);
		return peeked;
	}

	public int read() throws IOException
	{
		lastread = reader.read();
		if (lastread == -1)
			return -1;
		if (accumulator != null)
			accumulator.append((char)lastread);
		if (lastread != '\n' && lastread != '\r')
			col++;
		if (lastread == '\n')
		{
			if (col != -1)
				line++;
			col = 0;
		}
		return lastread;
	}

	StringBuilder accumulator = null;

	public void startString()
	{
		accumulator = new StringBuilder();
		accumulator.append((char)lastread);
	}

	public String getString() throws IOException
	{
		String ret = accumulator.toString().intern();
		accumulator = null;
		return ret;
	}
}
