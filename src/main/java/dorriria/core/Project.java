package dorriria.core;

import dorriria.core.conf.ConfSet;
import dorriria.core.impl.BuildMode;
import dorriria.core.impl.Version;

import java.io.File;

/**
 * A source project part that is configured.
 */
public abstract class Project<P extends Element> {
    /**
     * Holds the part together with both its full and its selected configuration; every getter
     * below reads from it.
     */
    protected final CPart<P> cpart;

    protected Project(CPart<P> cpart) {
        this.cpart = cpart;
    }

    public P getPart() {
        return cpart.part;
    }

    public ConfSet getConfiguration() {
        return cpart.configuration;
    }

    public ConfSet getConfigurationSelected() {
        return cpart.configurationSelected;
    }

    public abstract BuildMode mode();

    public CPart getCPart() {
        return cpart;
    }

    public String getName() {
        return getPart().getName();
    }

    public Version getVersion() {
        return getPart().getVersion();
    }

    /**
     * Finds a file within the project directory.
     */
    public File getProjectFile(String path) {
        return new File(getPart().getProjectDirectory(), path);
    }

    /**
     * Finds a file within the source project directory, which is the
     * project directory.
     */
    public File getSourceFile(String path) {
        // Here the source directory and the project directory are the same, so this resolves
        // exactly like getProjectFile.
        return getProjectFile(path);
    }

    /**
     * Built only means the release directory of the configured part exists; its contents are not
     * checked.
     */
    public boolean isBuilt() {
        return this.cpart.getReleaseDirectory().exists();
    }

    @Override
    public String toString() {
        // Prints the mode code, the part key and the comma-joined configuration, separated by
        // spaces.
        return mode().code + " " + getPart().key + " " + getConfiguration();
    }
}
