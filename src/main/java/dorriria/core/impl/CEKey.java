/*
 * Combines an element key with a configuration set for use as a hash key; both equals and hashCode
 * cover both parts, with the set handled through the ObjectUtil helpers.
 */
package dorriria.core.impl;

import dorriria.core.conf.ConfSet;
import dorriria.util.ObjectUtil;

/** Key combining an element key with a configuration set */
public class CEKey
{
	public final EKey ekey;
	public final ConfSet conf;

	public CEKey(EKey ekey, ConfSet conf)
	{
		super();
		this.ekey = ekey;
		this.conf = conf;
	}

	public int hashCode()
	{
		return ekey.hashCode() + ObjectUtil.hashOf(conf);
	}

	public boolean equals(Object obj)
	{
		CEKey b = (CEKey) obj;
		return ekey.equals(b.ekey) && ObjectUtil.areEqual(conf, b.conf);
	}
	
	@Override
	public String toString()
	{
		return ekey+" "+conf;
	}
}
