/*
 * Released form of a module in a release directory, laid out per scope as <scope>/<type> or
 * <scope>/<type>.group for each artifact type. It lists artifacts, dependency releases and
 * class-path entries, and delegates to ModuleCDependencies when the compiled part is known.
 */
package dorriria.core;

import dorriria.api.IModuleRelease;
import dorriria.api.common.Scope;
import dorriria.util.CollectionUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

public class ModuleRelease extends Release<Module> implements IModuleRelease {

    private final CPart<Module> cpart;

    public ModuleRelease(File dir, CPart<Module> cpart) {
        super(dir);
        this.cpart = cpart;
    }

    public File getDirectory() {
        return getFile();
    }

    public Collection<File> getArtifacts(Scope scope, String artifactType) {
        File export = new File(getFile(), scope.getName() + "/" + artifactType);
        File exportGroup = new File(getFile(), scope.getName() + "/" + artifactType + ".group");
        Collection<File> r = new ArrayList<File>();
        if (exportGroup.isDirectory()) {
            File[] files = exportGroup.listFiles();
            for (File f : files) {
                if (!"COPYRIGHT.txt".equals(f.getName())) {
                    r.add(f);
                }
            }
            return r;
        }
        if (export.exists()) {
            r.add(export);
        }
        return r;
    }

    public Collection<IModuleRelease> getDependencies(Scope scope) {
        // Without a compiled part, no dependencies are known.
        if (cpart != null) {
            ModuleCDependencies deps = (ModuleCDependencies) cpart.getDependencies();
            return deps.asCollection(scope);
        } else {
            return CollectionUtil.EMPTY_LIST;
        }
    }

    public void buildClassPath(Scope scope, Collection<String> elements) {
        // An API part adds nothing, not even its dependencies' entries.
        if (cpart != null && cpart.part.isApi()) {
            return;
        }
        for (File f : getArtifacts(scope, "java.classes.jar")) {
            elements.add(f.getAbsolutePath());
        }
        // The release's own jars come before those of its dependencies.
        if (cpart != null) {
            ModuleCDependencies mcdeps = (ModuleCDependencies) cpart.getDependencies();
            mcdeps.buildClassPath(scope, elements);
        }
    }

    @Override
    public String toString() {
        return "ModuleRelease: " + cpart;
    }
}
