/*
 * Maps input names to inputs and offers lookups in two styles: get methods return null or a given
 * default when a name is absent, while expect methods throw BuildPluginProblem with a message
 * naming what is missing. The expect methods without an input name require the map to hold exactly
 * one input, and their artifact variants then read that input's files.
 */
package dorriria.core.impl;

import dorriria.api.IInput;
import dorriria.api.IInputMap;
import dorriria.api.plugin.BuildPluginProblem;
import dorriria.util.StringUtil;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class InputMap implements IInputMap
{
	private final Map<String, IInput> inputs = new HashMap<String, IInput>(1);
	
	public IInput getInput(String name)
	{
		return inputs.get(name);
	}


	public  IInput expectInput(String name) throws BuildPluginProblem
	{
		IInput r = getInput(name);
		if (r == null)
		{
			throw new BuildPluginProblem("Expected named input '" + name + "'");
		}
		return r;
	}

	/**
	 * With inputs classes and resources the error lists both keys joined by commas, in HashMap
	 * iteration order, which is not fixed.
	 */
	public IInput expectLoneInput() throws BuildPluginProblem
	{
		if (inputs.isEmpty())
		{
			throw new BuildPluginProblem("Expected single input, got no inputs");
		}
		if (inputs.size() > 1)
		{
			throw new BuildPluginProblem("Expected single input, got several inputs: "
					+ StringUtil.join(",", inputs.keySet()));
		}
		return inputs.values().iterator().next();
	}

	public Collection<String> inputKeys()
	{
		return inputs.keySet();
	}
	
	public Collection<File> getArtifacts(String input)
	{
		IInput r = getInput(input);
		if (r == null)
			return null;
		return r.getArtifacts();
	}
	
	public Collection<File> getArtifacts(String input, Collection<File> default_)
	{
		IInput r = getInput(input);
		if (r == null)
			return default_;
		return r.getArtifacts();
	}

	public Collection<File> expectArtifacts(String input) throws BuildPluginProblem
	{
		return expectInput(input).getArtifacts();
	}
	
	public Collection<File> expectArtifacts() throws BuildPluginProblem
	{
		return expectLoneInput().getArtifacts();
	}
	
	public File expectLoneArtifact() throws BuildPluginProblem
	{
		return expectLoneInput().expectLoneArtifact();
	}

	public File expectLoneArtifactForInput(String input) throws BuildPluginProblem
	{
		return expectInput(input).expectLoneArtifact();
	}

	/**
	 * A second put under the same key replaces the earlier input.
	 */
	public void put(String key, IInput value)
	{
		inputs.put(key, value);
	}
}
