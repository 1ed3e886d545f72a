/*
 * Module-specific project helper: it maps scopes and artifact types to source and gen folders,
 * reads the module's build description, configures builder properties and lists checked-in
 * artifacts. build wraps one builder run with the export steps declared by its prototype, copying
 * input folders to export directories or packing them into zip or jar archives.
 * AbstractBuilderArgument is the base of the argument handed to builders; subclasses decide where
 * gen and export directories lie, while its getInputDirs combines the existing src and gen folders
 * for its scope.
 */
package dorriria.core;

import dorriria.api.IBuilderArgument;
import dorriria.api.common.Scope;
import dorriria.api.log.ILogger;
import dorriria.api.plugin.AbstractBuilder;
import dorriria.api.plugin.BuildPluginException;
import dorriria.api.plugin.IPropertyMap;
import dorriria.api.repo.IRepository;
import dorriria.core.conf.ConfSet;
import dorriria.core.impl.BuilderInstance;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.util.DorriRiaException;
import dorriria.util.FileUtil;
import dorriria.util.ZipUtil;
import dorriria.xml.ModuleXml;
import dorriria.xml.Xml;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ModuleProjectHelper extends ProjectHelper {

    private final Module module;

    ModuleProjectHelper(Module module) {
        super(module);
        this.module = module;
    }

    /**
     * Null until first asked; after that the layout stays fixed for this helper's lifetime, even
     * if folders change on disk.
     */
    private Boolean singleFolderLayout = null;

    private boolean isSingleFolderLayout() {
        if (singleFolderLayout == null) {
            // A src_main folder at the project root selects the flat layout.
            singleFolderLayout = new File(module.getProjectDirectory(), "src_main").exists();
        }
        return singleFolderLayout;
    }

    public File getSrcDirectory(Scope scope, String type) {
        return new File(module.getProjectDirectory(), getSrcFolder(false, scope, type));
    }

    public String getSrcFolder(boolean gen, Scope scope, String type) {
        return getSrcFolder(gen ? "gen" : "src", scope, type);
    }

    /**
     * The flat layout ignores type: kind src gives src_<scope>, while the nested layout gives
     * src/<scope>/<type>, with the scope's string form in place of <scope>.
     */
    public String getSrcFolder(String kind, Scope scope, String type) {
        if (isSingleFolderLayout()) {
            return kind + "_" + scope;
        }
        return kind + "/" + scope + "/" + type;
    }

    private Module module() {
        return module;
    }

    @Override
    public ModuleXml.DorririaModuleBuild getBuildXml() throws DorriRiaException {
        // Parsed from module-build.xml in the meta directory on the first call and cached
        // afterwards.
        if (buildXml == null) {
            File f = new File(module().getMetaDirectory(), "module-build.xml");
            buildXml = (ModuleXml.DorririaModuleBuild) DorriRiaUtil.parseXml(module.dorriria, f);
        }
        return buildXml;
    }

    private ModuleXml.DorririaModuleBuild buildXml;

    @Override
    public List<? extends Xml.Builder> getBuildDependencies(ConfSet configuration) throws DorriRiaException {
        // The configuration is not consulted; every configuration gets the builders listed in the
        // build XML.
        return getBuildXml().builders;
    }

    public IPropertyMap configureProperties(Project<Module> project, BuilderInstance builderInstance)
            throws BuildPluginException, DorriRiaException {
        // Starts from the builder's new property map and fills it from the project's configuration
        // and the instance's property list.
        return DorriRiaUtil.configureProperties(builderInstance.getBuilder().newPropertyMap(), project.getConfiguration(),
                builderInstance.propList);
    }

    public Collection<File> getCheckedInArtifacts(CPart cpart, Scope s, String type) {
        ModuleCDependencies mcdeps = (ModuleCDependencies) cpart.getDependencies();
        Collection<ModuleCDependencies.CheckedInDep> deps = mcdeps.getCheckedInsForScope(s).values();
        Collection<File> r = new ArrayList<File>(deps.size());
        for (ModuleCDependencies.CheckedInDep d : deps) {
            // A null type accepts every checked-in artifact of the scope; otherwise the type must
            // match exactly.
            if (type != null && !type.equals(d.type)) {
                continue;
            }
            r.add(d.getFile());
        }
        return r;
    }

    public String getJavaVersion() {
        return module().getJavaVersion();
    }

    static abstract class AbstractBuilderArgument implements IBuilderArgument {

        final Project<Module> project;
        final AbstractBuilder builder;
        final IPropertyMap props;
        final Scope scope;

        AbstractBuilderArgument(Project<Module> project, AbstractBuilder builder, Scope scope, IPropertyMap props) {
            this.project = project;
            this.builder = builder;
            this.props = props;
            this.scope = scope;
        }

        public abstract File getExportDirectory(String artifactType);

        public abstract CPart getCPart();

        protected abstract File getGenDirectory(String artifactType);

        public DorriRia getDorriRia() {
            return project.getPart().dorriria;
        }

        public ILogger getLogger() {
            // A new sub-logger named after the builder's simple class name is made on each call.
            return getDorriRia().logger.newSubLogger(builder.getClass().getSimpleName());
        }

        public IPropertyMap getPropertyMap() {
            return props;
        }

        public Scope getScope() {
            return scope;
        }

        /**
         * The source folder comes first, then the gen folder, each only if it exists on disk; the
         * result may be empty.
         */
        public List<File> getInputDirs(String artifactType) {
            List<File> r = new ArrayList<File>(2);
            ModuleProjectHelper phelper = project.getPart().getProjectHelper();
            File srcDir = project.getProjectFile(phelper.getSrcFolder("src", scope, artifactType));
            if (srcDir.exists()) {
                r.add(srcDir);
            }
            File genDir = getGenDirectory(artifactType);
            if (genDir != null && genDir.exists()) {
                r.add(genDir);
            }
            return r;
        }
    }

    public void build(AbstractBuilderArgument arg, BuilderInstance b) throws IOException, BuildPluginException {
        // Exports flagged beforeBuild run before the builder and all others after it, in prototype
        // order within each group.
        for (ModuleXml.Export e : b.prototype.exports) {
            if (e.beforeBuild) {
                exportArtifacts(arg, e);
            }
        }
        b.build(arg);
        for (ModuleXml.Export e : b.prototype.exports) {
            if (!e.beforeBuild) {
                exportArtifacts(arg, e);
            }
        }
    }

    private void exportArtifacts(AbstractBuilderArgument arg, ModuleXml.Export export) throws IOException {
        ILogger logger = arg.getLogger();
        String type = export.type;
        List<File> sources = arg.getInputDirs(type);
        // Non-archive exports copy each existing input folder into the export directory, filtered
        // by the repository's file filter.
        if (!export.archive) {
            File target = arg.getExportDirectory(type);
            target.mkdirs();
            for (File s : sources) {
                FileUtil.copy(s, target, DorriRiaUtil.getFileFilter(module.getRepository()));
            }
        } else {
            String suffix = export.archiveSuffix;
            if (suffix == null) {
                suffix = "zip";
            }
            // Example: type java.classes with suffix jar becomes java.classes.jar, the name
            // ModuleRelease looks for when building class paths.
            type += "." + suffix;
            Collection<File> checkedIn = getCheckedInArtifacts(arg.getCPart(), arg.scope, type);
            // With checked-in artifacts of that archive type, or a named export, output goes to a
            // <type>.group directory holding an archive named after the module's full name and
            // version plus every matching checked-in file; otherwise the export path itself is the
            // archive file.
            if (checkedIn.size() > 0 || export.named) {
                File target = arg.getExportDirectory(type + ".group");
                target.mkdirs();
                String archiveName = module.key.fullnameAndVersion() + "." + suffix;
                File archive = new File(target, archiveName);
                createArchive(logger, archive, sources);
                for (File c : getCheckedInArtifacts(arg.getCPart(), arg.scope, type)) {
                    logger.log("Copying checked-in: " + module.dorriria.formatAsDisplayPath(c));
                    FileUtil.copyToDir(c, target);
                }
            } else {
                File archive = arg.getExportDirectory(type);
                archive.getParentFile().mkdirs();
                createArchive(logger, archive, sources);
            }
        }
    }

    private void createArchive(ILogger logger, File archive, List<File> sources) throws IOException {
        // No archive is written when there are no input folders. A name ending in .jar selects a
        // jar, and any other name a zip.
        if (sources.size() > 0) {
            logger.log("Creating archive: " + module.dorriria.formatAsDisplayPath(archive));
            IRepository repo = module.getRepository();
            FileFilter filter = DorriRiaUtil.getFileFilter(repo);
            if (archive.getName().endsWith(".jar")) {
                ZipUtil.jarDirectories(archive, sources, filter);
            } else {
                ZipUtil.zipDirectories(archive, sources, filter);
            }
        }
    }
}
