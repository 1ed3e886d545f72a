/*
 * Queries are keyed by a scope and often by an artifact type string. Dependencies are split into
 * workspace projects and released modules. The scope-only artifact lookup is deprecated next to
 * its typed overload.
 */
package dorriria.api;

import dorriria.api.common.Scope;

import java.io.File;
import java.util.Collection;

/** 
 * A generic interface regarding a module release or module workspace.
 */
public interface IModuleProject {
    
    String getName();

    boolean isWorkspace();

    @Deprecated
    Collection<File> getCheckedInArtifacts(Scope scope);

    Collection<File> getCheckedInArtifacts(Scope scope, String type);

    String getJavaVersion();

    File getSrcDirectory(Scope scope, String type);

    Collection<? extends IModuleProject> getWorkspaceDependencies(Scope scope);

    Collection<IModuleRelease> getReleasedDependencies(Scope scope);

}
