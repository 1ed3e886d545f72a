/*
 * Runs a module's build for one configured part. buildRun creates the release directory, then
 * gives each builder in the part's configured chain a MAIN-scope argument whose generated,
 * intermediate and export paths point under this project's directories. buildEnd copies the plugin
 * descriptor into the release directory when the module has one. Dependency queries read the
 * ModuleCDependencies set on the part during plan configuration. Checked-in artifacts, the Java
 * version and source directories come from the module's project helper.
 */
package dorriria.core;

import dorriria.api.IModuleBuildProject;
import dorriria.api.IModuleRelease;
import dorriria.api.IModuleWorkspaceProject;
import dorriria.api.common.Scope;
import dorriria.api.plugin.IPropertyMap;
import dorriria.core.impl.BuilderChain;
import dorriria.core.impl.BuilderInstance;
import dorriria.util.CollectionUtil;
import dorriria.util.FileUtil;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ModuleBuildProject extends BuildProject<Module> implements IModuleBuildProject {

    /**
     * Artifacts contributed by builders, keyed by type; a second contribution for the same type
     * replaces the first.
     */
    private final Map<String, Collection<File>> artifacts = new HashMap<String, Collection<File>>();

    private final Module module;

    private final ModuleProjectHelper helper;

    public ModuleBuildProject(CPart<Module> cpart) {
        super(cpart);
        this.module = cpart.getPart();
        this.helper = module.getProjectHelper();
    }

    public Collection<File> getCheckedInArtifacts(Scope s) {
        // Uses "java.classes.jar" as the default artifact type.
        return getCheckedInArtifacts(s, "java.classes.jar");
    }

    public Collection<File> getCheckedInArtifacts(Scope s, String type) {
        return helper.getCheckedInArtifacts(this.cpart, s, type);
    }

    public String getJavaVersion() {
        return helper.getJavaVersion();
    }

    public boolean isWorkspace() {
        return getPart().isWorkspace();
    }

    public String getVersionString() {
        return getVersion() + "";
    }

    public File getSrcDirectory(Scope scope, String type) {
        return helper.getSrcDirectory(scope, type);
    }

    public File getGenDirectory(Scope s, String artifactType) {
        // For scope s and type "java.classes.jar", the path is the intermediate directory, then
        // gen, then s's name, then java.classes.jar.
        return new File(getIntermediateDirectory(), "gen/" + s.getName() + "/" + artifactType);
    }

    public File getIntermediateDirectory(String uniquePath) {
        return new File(getIntermediateDirectory(), "int/" + uniquePath);
    }

    @Override
    public long releaseLastModified() {
        return FileUtil.deepLastModified(this.cpart.getReleaseDirectory());
    }

    @Override
    public ModuleCPart getCPart() {
        return (ModuleCPart) super.getCPart();
    }

    public void contributeArtifacts(String type, Collection<File> artifacts) {
        this.artifacts.put(type, artifacts);
    }

    @Override
    public void buildRun() throws Exception {
        // Created before any builder runs, so the export directories under it can be written.
        getModuleRelease().getFile().mkdirs();
        ModuleProjectHelper helper = this.module.getProjectHelper();

        BuilderChain chain = getCPart().configureAndParameterizeBuilderChain();
        // Builders run in chain order, each with properties configured for it by the helper.
        for (BuilderInstance b : chain.getBuilders()) {
            IPropertyMap props = helper.configureProperties(this, b);
            ModuleProjectHelper.AbstractBuilderArgument arg = new ModuleProjectHelper.AbstractBuilderArgument(this,
                    b.getBuilder(), Scope.MAIN, props) {
                // Both flags are always true here, so each builder sees a single full build call.
                public boolean isBuild() {
                    return true;
                }

                public boolean isFirstCall() {
                    return true;
                }

                @Override
                protected File getGenDirectory(String artifactType) {
                    return ModuleBuildProject.this.getGenDirectory(this.scope, artifactType);
                }

                @Override
                public File getExportDirectory(String artifactType) {
                    // Exports go under the release directory created at the start of buildRun, in
                    // a MAIN-scope subfolder named by artifact type.
                    return new File(ModuleBuildProject.this.getModuleRelease().getFile(), Scope.MAIN.getName() + "/"
                            + artifactType);
                }

                @Override
                public CPart getCPart() {
                    return ModuleBuildProject.this.cpart;
                }

                public File getIntermediateDir(String uniquePath) {
                    return ModuleBuildProject.this.getIntermediateDirectory(uniquePath);
                }

                public File getOutputDir(String artifactType) {
                    // The output directory and the generated directory are the same path.
                    return this.getGenDirectory(artifactType);
                }

                public IModuleBuildProject getModuleBuildProject() {
                    return ModuleBuildProject.this;
                }
            };
            helper.build(arg, b);
        }
    }

    @Override
    protected void buildEnd() throws Exception {
        super.buildEnd();
        // pluginFile is set only when the module has build-plugin.xml, so only plugin modules ship
        // their descriptor in the release directory.
        if (module.pluginFile != null) {
            FileUtil.copyToDirIfNewer(module.pluginFile, getPart().getReleaseDirectory());
        }
    }

    public ModuleRelease getModuleRelease() {
        return (ModuleRelease) this.cpart.release;
    }

    public Collection<IModuleRelease> getDependencies(Scope scope) {
        ModuleCDependencies deps = (ModuleCDependencies) this.cpart.getDependencies();
        return deps.asCollection(scope);
    }

    public Collection<IModuleRelease> getReleasedDependencies(Scope scope) {
        // All dependencies of the scope count as released, and no workspace dependencies are ever
        // reported.
        return getDependencies(scope);
    }

    public Collection<IModuleWorkspaceProject> getWorkspaceDependencies(Scope scope) {
        return CollectionUtil.EMPTY_LIST;
    }

}
