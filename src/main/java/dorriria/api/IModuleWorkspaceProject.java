/*
 * Adds operations that change a workspace project to the module view: ignore patterns, natures and
 * build commands, plus path lookups for project files and artifacts. The parameterless dependency
 * getters and the source path helpers are deprecated.
 */
package dorriria.api;

import dorriria.api.common.Scope;

import java.io.File;
import java.util.Collection;

/**
 * A workspace module.
 */
public interface IModuleWorkspaceProject extends IModuleProject {

	void addIgnores(String... patterns);

    @Deprecated
    Collection<IModuleWorkspaceProject> getWorkspaceDependencies();

    @Deprecated
    Collection<IModuleRelease> getLibraryDependencies();

	@Deprecated
	File getSourceFile(String relpath);

	@Deprecated
	String getSrcPath(boolean gen, Scope scope, String type);

	File getProjectFile(String relpath);

	String getArtifactPath(String kind, Scope scope, String type);

    public void addNature(String id);

    public void addBuildCommand(String id);

}
