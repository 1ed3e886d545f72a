package dorriria.api.plugin;

import dorriria.api.IGenConfArgument;

/** A builder that sets up an Eclipse project itself instead of running in IDE mode. */
public interface IEclipseNature {

    void generateEclipseProjectSettings(IGenConfArgument argument) throws BuildPluginException;
}
