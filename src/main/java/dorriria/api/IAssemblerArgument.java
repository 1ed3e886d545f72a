/*
 * Bundles, as getters, what an assembler is handed: shared build services, logging, properties,
 * inputs, an output directory and data identifying the component being assembled, including its
 * release file name.
 */
package dorriria.api;

import dorriria.api.common.IElementKey;
import dorriria.api.log.ILogger;
import dorriria.api.plugin.IPropertyMap;

import java.io.File;
import java.util.Date;

/**
 * Passed to assemblers.
 */
public interface IAssemblerArgument {

    IEBuild getDorriRia();

    ILogger getLogger();

    IPropertyMap getPropertyMap();

    IInputMap getInputMap();

    File getOutputDirectory();

    @Deprecated
    String getVersionString();

    Date getLastCommitDate();

    IElementKey getComponentKey();

    String getReleaseFileName();
}
