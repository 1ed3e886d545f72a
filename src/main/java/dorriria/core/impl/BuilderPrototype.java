package dorriria.core.impl;

import dorriria.api.plugin.AbstractBuilder;
import dorriria.xml.ModuleXml;

import java.util.Collection;
import java.util.List;

/**
 * A concrete prototype for a builder.
 */
public class BuilderPrototype
{
	public BuilderPrototype(EKey key, AbstractBuilder builder, List<ModuleXml.Export> exports)
	{
		super();
		this.key = key;
		this.builder = builder;
	    // The Java builder is matched by class name, and only when no export is declared. The
	    // default export is added to the caller's list in place, so that list must be modifiable.
	    if (exports.size() == 0 && builder.getClass().getName().equals("dorriria.build.java.compile.JavaBuilder" ))
	    {
	       // default export of a jar archive for the Java builder when none is declared
	       ModuleXml.Export e = new ModuleXml.Export();
	       e.type = "java.classes";
	       e.archive = true;
	       e.archiveSuffix = "jar";
	       exports.add(e);
	    }
	    this.exports = exports;
	}
	/** The key */
	public final EKey key;
	/** The instantiated builder */
	public final AbstractBuilder builder;
	/** The things that this module exports */
	public final Collection<ModuleXml.Export> exports;
}
