/*
 * Wraps a list of builder instances; getBuilders returns the same list object that the constructor
 * received.
 */
package dorriria.core.impl;

import java.util.List;

/**
 * An ordered chain of <code>BuilderInstance</code>s.
 */
public class BuilderChain
{
	public BuilderChain(List<BuilderInstance> builders)
	{
		super();
		this.builders = builders;
	}

	final List<BuilderInstance> builders;

	public List<BuilderInstance> getBuilders()
	{
		return builders;
	}
}
