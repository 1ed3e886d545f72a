/*
 * Pairs a builder prototype with the property list from its XML builder element and runs the
 * prototype's builder. Both build and the Eclipse-settings call switch the thread's context class
 * loader to the loader of the builder's class for the duration of the call. They restore the
 * previous loader in a finally block, so code in the builder that resolves classes or resources
 * through the context loader sees the builder's loader, and the caller's loader is back in place
 * even when the builder throws.
 */
package dorriria.core.impl;

import dorriria.api.IBuilderArgument;
import dorriria.api.IGenConfArgument;
import dorriria.api.plugin.AbstractBuilder;
import dorriria.api.plugin.BuildPluginException;
import dorriria.api.plugin.IEclipseNature;
import dorriria.xml.Xml;

import java.util.List;

/** An instance of a <code>Builder</code> with properties. */
public class BuilderInstance
{
	public final BuilderPrototype prototype;

	public BuilderInstance(BuilderPrototype prototype, Xml.Builder xml)
	{
		super();
		this.prototype = prototype;
		this.propList = xml.propertiesList;
	}

	/** List of properties that were specified (using &lt;Property&gt;) in the &lt;Builder&gt; */
	public final List<Xml.Property> propList;

	public AbstractBuilder getBuilder()
	{
		return prototype.builder;
	}

	public boolean hasEclipseNature()
	{
		return getBuilder() instanceof IEclipseNature;
	}

	public void build(IBuilderArgument argument) throws BuildPluginException
	{
		Thread t = Thread.currentThread();
		ClassLoader old = t.getContextClassLoader();
		t.setContextClassLoader(getBuilder().getClass().getClassLoader());
		try
		{
			getBuilder().build(argument);
		}
		finally
		{
			t.setContextClassLoader(old);
		}
	}

	/**
	 * Callers should check hasEclipseNature first, because a builder that does not implement
	 * IEclipseNature makes the cast inside throw ClassCastException.
	 */
	public void generateEclipseProjectSettings(IGenConfArgument argument) throws BuildPluginException
	{
		Thread t = Thread.currentThread();
		ClassLoader old = t.getContextClassLoader();
		t.setContextClassLoader(getBuilder().getClass().getClassLoader());
		try
		{
			((IEclipseNature) getBuilder()).generateEclipseProjectSettings(argument);
		}
		finally
		{
			t.setContextClassLoader(old);
		}
	}
}
