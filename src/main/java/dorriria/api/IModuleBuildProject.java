/*
 * Extends the generic module view with the version and release data used while building; the
 * string version and dependency accessors are deprecated.
 */
package dorriria.api;

import dorriria.api.common.IVersion;
import dorriria.api.common.Scope;

import java.util.Collection;

public interface IModuleBuildProject extends IModuleProject {

    IVersion getVersion();
    
    @Deprecated
    String getVersionString();

    IModuleRelease getModuleRelease();
    
    @Deprecated
    Collection<IModuleRelease> getDependencies(Scope scope);
}
