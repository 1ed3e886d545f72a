package dorriria.core.util;

import dorriria.util.StringUtil;

// Versions hold a sequence of integers separated by '.'s.
// A shorter version is earlier than a longer, like 1.2 < 1.2.0.
// Later versions are bigger, like 1.2 < 1.3.5.
// The '.' always separates integers, even if versions like '1.12`
// are odd; in essence, ignore the period that would allow confusion
// with decimals.
public class VersionNumber implements Comparable<VersionNumber>
{
	/**
	 * The array is kept as given, not copied.
	 */
	private final int value[];

	// Holds leading integers. E.g.: (1) is 1.x while (1, 2) is 1.2.x.
	public VersionNumber(int...value)
	{
		this.value = value;
	}

	public static VersionNumber fromString(String s)
	{
		// String.split drops trailing empty pieces, so "1.2." parses as 1.2; any piece tryParseInt
		// rejects makes the whole result null.
		String[] ss = s.split("\\.");
		int[] is = new int[ss.length];
		// E.g. "." splits into no pieces.
		if (is.length == 0) return null;
		for (int i =0; i < ss.length; i++)
		{
			Integer n = StringUtil.tryParseInt(ss[i]);
			if (n == null) return null;
			is[i] = n;
		}
		return new VersionNumber(is);
	}

	public boolean equals(Object obj)
	{
		if (obj instanceof VersionNumber)
		{
			VersionNumber b = (VersionNumber) obj;
			if (b.value.length != value.length)
				return false;
			for (int i = 0; i < value.length; i++)
			{
				if (b.value[i] != value[i])
					return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Follows equals: the same parts give the same hash, e.g. (1, 2) gives 1*31+2 = 33.
	 */
	public int hashCode()
	{
		int h = 0;
		for (int i = 0; i < value.length; i++)
		{
			h *= 31;
			h += value[i];
		}
		return h;
	}

	/**
	 * Parts compare numerically one by one, so 1.12 > 1.9; if the common parts tie, the shorter is
	 * earlier, so 1.2 < 1.2.0.
	 */
	public int compareTo(VersionNumber b)
	{
		final int la = value.length;
		final int lb = b.value.length;
		int l = Math.min(la, lb);
		for (int i = 0; i < l; i++)
		{
			int va = value[i];
			int vb = b.value[i];
			if (va > vb) return +1;
			if (vb > va) return -1;
		}
		// If this is shorter, then it is earlier.
		// If longer, later.
		return la - lb;
	}

	@Override
	public String toString()
	{
		return StringUtil.join(".", value);
	}
}
