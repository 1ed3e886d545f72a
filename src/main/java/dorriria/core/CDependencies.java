/*
 * Holds the builder modules a configured part depends on, keyed by element key; subclasses supply
 * the newest modification time of the dependencies.
 */
package dorriria.core;

import dorriria.core.impl.EKey;

import java.util.HashMap;
import java.util.Map;

public abstract class CDependencies {

	public final Map<EKey, Module> builders = new HashMap<EKey, Module>();

	public void addBuilder(EKey key, Module part) {
		builders.put(key, part);
	}

	public abstract long lastModified();
}
