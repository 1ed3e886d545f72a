/*
 * Pairs an element with a configuration and derives its release, build project, Eclipse project
 * and modification times from that pair. The release is created once in the constructor through
 * newRelease. Build and Eclipse projects are created on demand and kept in public fields.
 * setDependencies must run before lastModificationOfInput, which reads the dependencies. Equality
 * and hashing use only the part key and the configuration, not configurationSelected.
 */
package dorriria.core;

import dorriria.core.conf.ConfSet;
import dorriria.core.util.DorriRiaException;
import dorriria.util.FileUtil;
import dorriria.util.ObjectUtil;

import java.io.File;

/**
 * PartConfiguration = part + configuration.
 */
public abstract class CPart<P extends Element> {

	public final P part;
	public final ConfSet configuration, configurationSelected;
	public final Release<P> release;
	private CDependencies dependencies;
	public BuildProject<P> build;
	public EclipseProject<P> eclipse;

	public BuildProject<P> createBuildProject() {
		return build = newBuildProject();
	}

	public EclipseProject<P> createEclipseProject() {
		return eclipse = part.createEclipseProject(this);
	}

	public Release<P> registerRelease() throws DorriRiaException {
		return release;
	}

	public CPart(P part, ConfSet configuration, ConfSet configurationSelected) {
		this.part = part;
		this.configuration = configuration;
		this.configurationSelected = configurationSelected;
		// newRelease runs from this constructor, before any subclass constructor body, so
		// implementations cannot rely on subclass fields.
		this.release = newRelease();
	}

	public abstract EclipseProject newEclipseProject();

	public abstract BuildProject newBuildProject();

	public abstract Release newRelease();

	public P getPart() {
		return part;
	}

	public CDependencies getDependencies() {
		return dependencies;
	}

	public void setDependencies(CDependencies dependencies) {
		this.dependencies = dependencies;
	}

	public ConfSet getConfiguration() {
		return configuration;
	}

	public ConfSet getConfigurationSelected() {
		return configurationSelected;
	}

	/**
	 * Stays null until first computed; later changes to dependencies or sources are not picked up.
	 */
	private Long lastModificationOfInput = null;

	public long lastModificationOfInput() {
		if (lastModificationOfInput == null) {
			// Takes the newer of the dependency time and, for source parts only, the source time.
			long r = dependencies.lastModified();
			if (part.isSource())
				r = Math.max(r, part.lastModificationOfSource());
			lastModificationOfInput = r;
		}
		return lastModificationOfInput;
	}

	public long lastModification() {
		long r = lastModificationOfInput();
		// The release directory is scanned on every call rather than cached, so new outputs always
		// count.
		r = Math.max(r, FileUtil.deepLastModified(getReleaseDirectory()));
		return r;
	}

	public int hashCode() {
		return part.key.hashCode() + ObjectUtil.hashOf(configuration);
	}

	public boolean equals(Object obj) {
		@SuppressWarnings("rawtypes")
		CPart b = (CPart) obj;
		return part.key.equals(b.part.key) && ObjectUtil.areEqual(configuration, b.configuration);
	}

	public String toString() {
		return part.toString() + " - " + configuration.toString();
	}

	public File getReleaseDirectory() {
		// Each configuration gets its own subdirectory, named from the configuration, under the
		// element's release directory.
		return new File(getPart().getReleaseDirectory(), configuration.asDirectoryName());
	}
}
