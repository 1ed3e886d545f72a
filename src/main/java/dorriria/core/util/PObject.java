/*
 * Maps keys to values and falls back to an ordered list of prototype objects, searched
 * depth-first, when a key is missing here. While cache() returns true, a value found in a
 * prototype is copied into the local map. After that, later prototype changes for that key are not
 * seen.
 */
package dorriria.core.util;

import java.util.HashMap;
import java.util.Map;

/** An associative data structure allowing an object to take on prototype behavior */
public class PObject<K, V>
{
	private PObject<K, V> prototypes[] = new PObject[0];
	
	final Map<K, V> values = new HashMap<K, V>();
	
	protected boolean cache() { return true; }

	public void addPrototypes(PObject<K, V>[] ps)
	{
		PObject<K, V>[] old = prototypes;
		prototypes = new PObject[prototypes.length + ps.length];
		System.arraycopy(old, 0, prototypes, 0, old.length);
		System.arraycopy(ps, 0, prototypes, old.length, ps.length);	
	}
	
	public K reverseLookup(V lookup)
	{
		for (K k : values.keySet())
		{
			V v = values.get(k);
			// Matches by identity, not equals, so an equal but distinct value is not found.
			if (v == lookup)
				return k;
		}
		return reverseLookupPrevious(lookup);
	}
	
	public K reverseLookupPrevious(V lookup)
	{
		for (PObject<K, V> p : prototypes)
		{
			K r = p.reverseLookup(lookup);
			if (r != null)
			{
				// Never overwrites a key this object already maps to some other value.
				if (cache() && !values.containsKey(r))
					values.put(r, lookup); // cache result
				return r;
			}
		}
		return null;
	}
	
	public V get(K key)
	{
		V r = getOur(key);
		// A key stored with a null value counts as missing and falls through to the prototypes.
		if (r != null)
			return r;
		return getPrevious(key);
	}

	public V getOur(K key)
	{
		return values.get(key);
	}

	public V getPrevious(K key)
	{
		for (PObject<K, V> p : prototypes)
		{
			V r = p.get(key);
			if (r != null)
			{
				if (cache())
					values.put(key, r); // cache result
				return r;
			}
		}
		return null;
	}
	
	public void put(K key, V value)
	{
		values.put(key, value);
	}

	private void format(String prepend, StringBuilder sb)
	{
		sb.append(prepend + values + "\n");
		String prepend2 = "  " + prepend;
		for (PObject p : prototypes)
		{
			p.format(prepend2, sb);
		}
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		format("", sb);
		return sb.toString();
	}

}
