package dorriria.api;

import dorriria.api.plugin.IPropertyMap;

/**
 * Passed to builders with an Eclipse nature.
 */
public interface IGenConfArgument {

    IModuleWorkspaceProject getModuleWorkspaceProject();

    IEBuild getDorriRia();

    IPropertyMap getPropertyMap();
}
