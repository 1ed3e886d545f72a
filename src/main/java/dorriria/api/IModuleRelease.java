/*
 * A released module exposes artifact files by scope and type, and its own released dependencies.
 */
package dorriria.api;

import dorriria.api.common.Scope;

import java.io.File;
import java.util.Collection;

public interface IModuleRelease {
    
    Collection<File> getArtifacts(Scope scope, String type);

    Collection<IModuleRelease> getDependencies(Scope scope);

}
