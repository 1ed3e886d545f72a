/*
 * Bundles what a builder is handed: shared build services, logging and properties, plus a scope,
 * input and output directories per type string, and the module project being built.
 */
package dorriria.api;

import dorriria.api.common.Scope;
import dorriria.api.log.ILogger;
import dorriria.api.plugin.IPropertyMap;

import java.io.File;
import java.util.List;

/** 
 * Passed to builders.
 */
public interface IBuilderArgument {
    
    IEBuild getDorriRia();
    
    ILogger getLogger();
    
    IPropertyMap getPropertyMap();

    Scope getScope();

    List<File> getInputDirs(String type);

    File getOutputDir(String type);

    @Deprecated
    File getIntermediateDir(String suffix);

    IModuleBuildProject getModuleBuildProject();
    
    boolean isFirstCall();

    boolean isBuild();
}
