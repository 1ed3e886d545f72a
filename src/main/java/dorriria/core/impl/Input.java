/*
 * Names a collection of artifact files; the name is used only in the error from
 * expectLoneArtifact, which demands exactly one file and otherwise reports the actual count.
 */
package dorriria.core.impl;

import dorriria.api.IInput;
import dorriria.api.plugin.BuildPluginProblem;

import java.io.File;
import java.util.Collection;

public class Input implements IInput
{
	final String key;
	final Collection<File> artifacts;

	public Input(String key, Collection<File> artifacts)
	{
		this.key = key;
		this.artifacts = artifacts;
	}

	public Collection<File> getArtifacts()
	{
		return artifacts;
	}

	@Override
	public File expectLoneArtifact() throws BuildPluginProblem
	{
		if (artifacts.size() != 1)
		{
			throw new BuildPluginProblem("Expected single artifact in input '" + key + "', got  " + artifacts.size());
		}
		return artifacts.iterator().next();
	}
}
