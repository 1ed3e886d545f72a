package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.api.repo.AbstractWorkingCopy;
import dorriria.api.repo.IRepository;
import dorriria.core.conf.ConfSet;
import dorriria.core.impl.DorriRiaMode;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.EKey;
import dorriria.core.impl.Version;
import dorriria.core.util.DorriRiaException;
import dorriria.util.CollectionUtil;
import dorriria.util.FileUtil;
import dorriria.xml.Xml;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base for workspace and library elements. It holds canonical directories, the local repository,
 * the Eclipse project and one CPart per actual configuration.
 */
public abstract class Element<D extends Xml.DorriRiaElement> {

    private final File dir;

    public final ElementResolver resolver;

    public final DorriRiaMode mode;

    public final DorriRiaContext context;
    /**
     * Repository registered as the "local" repository for this part's organization.
     */
    private IRepository repository = null;
    private AbstractWorkingCopy workingCopy = null;

    public final EKey key;

    private final File metaDir;
    private D declaration;

    private final File buildDir, releaseDir;
    private final File projectDir;

    public final ElementNature nature;

    /**
     * Project helper for this element.
     *
     * null for anything but source parts.
     */
    private ProjectHelper projectHelper;

    /**
     * Eclipse project for this element.
     *
     * null until one has been created.
     */
    private EclipseProject eclipseProject;

    /**
     * Keyed by the configuration after alias expansion, so different selections that expand to the
     * same set share one CPart.
     */
    private Map<ConfSet,CPart> configurations = new HashMap<ConfSet,CPart>();

    /**
     * The last modification date of the source code
     */
    private Long lastModified = null;

    public Element(DorriRiaMode mode, File directory, ElementResolver resolver,
            EKey key, ElementNature nature) throws DorriRiaException
    {

        // Checked only when assertions are enabled.
        assert key.universe != null;

        // All directories are made canonical, so paths derived from them compare consistently.
        this.dir = FileUtil.canonicalFile(directory);
        this.mode = mode;
        this.resolver = resolver;
        this.context = new DorriRiaContext(this, DorriRiaContext.Type.main);
        this.key = key;

        this.metaDir = FileUtil.canonicalFile(getFile("meta"));

        // Library elements keep their project under "project"; other modes use the element
        // directory itself.
        this.projectDir = FileUtil.canonicalFile(getFile(mode == DorriRiaMode.library ? "project" : "."));
        this.buildDir = FileUtil.canonicalFile(getFile("build"));
        this.releaseDir = FileUtil.canonicalFile(getFile("release"));
        this.nature = nature;
        // Binary elements never get a helper, and for them expectProjectHelper throws.
        if(isSource())
            this.projectHelper = newProjectHelper();
    }

    public abstract CPart newCPart(ConfSet configuration, ConfSet configurationSelected);
    public abstract ProjectHelper newProjectHelper() throws DorriRiaException;

    public void initDeclaration(D declaration) throws DorriRiaException {
        this.declaration = declaration;
    }

    public File getDirectory() {
        return dir;
    }

    /**
     * Resolve a file inside the element's directory
     *
     * @param name relative path
     * @return file
     */
    public File getFile(String name) {
        return new File(dir, name);
    }

    public boolean isWorkspace() {
        return mode == DorriRiaMode.workspace;
    }

    /**
     * Repository registered as the "local" repository for this part's organization.
     */
    public IRepository getRepository() {
        return repository;
    }

    public void setRepository(IRepository repository) {
        this.repository = repository;
        // Source parts register the repository in the helper's context as well, so both contexts
        // resolve "local" the same way.
        context.addRepository("local", repository, key.org);
        if(isSource()) {
            getProjectHelper().context.addRepository("local", repository, key.org);
        }
    }

    public AbstractWorkingCopy getWorkingCopy() {
        return workingCopy;
    }

    public void setWorkingCopy(AbstractWorkingCopy workingCopy) {
        this.workingCopy = workingCopy;
    }

    /**
     * Does this part have the meta directory?
     */
    public boolean hasMetaDirectory() {
        return metaDir.exists();
    }

    /**
     * Location of the meta directory. Always set, even if the directory does not exist
     */
    public File getMetaDirectory() {
        return metaDir;
    }

    public abstract ElementType getType();

    public D getDeclaration() {
        return declaration;
    }

    public String getName() {
        return key.fullname();
    }

    public Version getVersion() {
        return key.version;
    }

    @Override
    public String toString() {
        return mode.code + " " + key;
    }

    /**
     * An approximation of the last modification of the part
     */
    public long lastModificationOfSource() {
        // The value is computed once and cached, so later file changes are not seen. Every
        // top-level entry whose name starts with "src" counts, for example "src" and "src-test",
        // along with the meta directory.
        if(lastModified == null) {
            long r = Long.MIN_VALUE;
            File[] fs = getProjectDirectory().listFiles();
            if(fs != null) {
                for(File f:fs) {
                    if(f.getName().startsWith("src")) {
                        r = Math.max(r, FileUtil.deepLastModified(f));
                    }
                }
                r = Math.max(r, FileUtil.deepLastModified(getMetaDirectory()));
            }
            else {
                // The project directory could not be listed, treat the source as most recent
                r = Long.MAX_VALUE;
            }
            lastModified = r;
        }
        return lastModified;
    }

    /**
     * Does this part have a build directory?
     */
    public boolean hasBuildDirectory() {
        return buildDir.exists();
    }

    /**
     * Location of the build directory. Always set, even if the directory does not exist
     */
    public File getBuildDirectory() {
        return buildDir;
    }

    /**
     * Does this part have a release directory?
     */
    public boolean hasReleaseDirectory() {
        return releaseDir.exists();
    }

    public File getReleaseDirectory() {
        return releaseDir;
    }

    /**
     * Does this part have a project directory?
     */
    public boolean hasProjectDirectory() {
        return projectDir.exists();
    }

    /**
     * Location of the project directory.
     *
     * Always set, even if there may not be a project directory.
     *
     * This is 'project' for library-mode elements and the element directory otherwise.
     */
    public File getProjectDirectory() {
        return projectDir;
    }

    public boolean buildIsClean() {
        return ! hasBuildDirectory() && ! hasReleaseDirectory();
    }

    public void buildClean() {
        FileUtil.deleteDir(getBuildDirectory());
        FileUtil.deleteDir(getReleaseDirectory());
    }

    /**
     * @return Return the project helper for the part, may return <code>null</code>
     */
    public ProjectHelper getProjectHelper() {
        return projectHelper;
    }

    /**
     * @return Return the project helper for the part, fails if one is unavailable
     */
    public ProjectHelper expectProjectHelper() throws DorriRiaException {
        ProjectHelper r = getProjectHelper();
        if(r == null) {
            throw DorriRiaException.newProblem("Build context unavailable: " + key);
        }
        return r;
    }

    /**
     * Return the actual configuration for the given configuration
     */
    private ConfSet actualConfiguration(ConfSet configurationSelected) throws DorriRiaException {
        // An empty selection maps to the "[default]" alias, or stays empty if there is none.
        // Otherwise each name that is an alias is replaced by its set, one level only. Example:
        // aliases all={a,b} and selection {all,c} give {a,b,c}.
        Map<String, ConfSet> aliases = getAliases();
        if(configurationSelected.isEmpty()) {
            ConfSet actual = aliases.get("[default]");
            if(actual != null) {
                return actual;
            }
            else {
                return configurationSelected;
            }
        }
        else {
            ConfSet configuration = configurationSelected;
            // With no aliases declared, the selection is returned unchanged.
            if(aliases.size() > 0) {
                ConfSet.Builder b = new ConfSet.Builder();
                for(String c:configurationSelected.asCollection()) {
                    if(aliases.containsKey(c)) {
                        b.addAll(aliases.get(c));
                    }
                    else {
                        b.add(c);
                    }
                }
                configuration = b.build();
            }
            return configuration;
        }
    }

    /**
     * Return the names of the files in the checkedin directory
     */
    public Set<String> listCheckedIn() {
        File dir = getFile("checkedin");
        if( ! dir.isDirectory()) {
            return CollectionUtil.EMPTY_SET;
        }
        String[] fs = dir.list();
        Set<String> r = new HashSet<String>(fs.length);
        for(String f : fs) {
            r.add(f);
        }
        return r;
    }

    /**
     * The first call for a given actual configuration creates the CPart. Later selections that
     * expand to the same set get that same instance.
     */
    public CPart getCPart(ConfSet configurationSelected) throws DorriRiaException {
        ConfSet configuration = actualConfiguration(configurationSelected);
        CPart r = configurations.get(configuration);
        if(r == null) {
            r = newCPart(configuration, configurationSelected);
            configurations.put(configuration, r);
        }
        return r;
    }

    /**
     * Only one Eclipse project exists per element. The first call creates it and stores its
     * configuration. A later call with a different configuration raises an Error, and a failed
     * store is also turned into an Error.
     */
    public EclipseProject createEclipseProject(CPart cpart) {
        if(eclipseProject == null) {
            eclipseProject = cpart.newEclipseProject();
            try {
                eclipseProject.storeConfiguration();
            }
            catch(IOException e) {
                throw new Error("Unable to store configuration", e);
            }
            return eclipseProject;
        }
        if(cpart.getConfiguration().equals(eclipseProject.getConfiguration())) {
            return eclipseProject;
        }
        else {
            throw new Error("Attempted to have eclipse project for '" + key + "'" +
                    "with 2 different configurations: " + "\n" +
                    cpart.getConfiguration() + "\n" + eclipseProject.getConfiguration());
        }
    }

    /**
     * This can only be called once a first configuration of the part was built and its Eclipse
     * project setup
     */
    public EclipseProject expectEclipseProject() {
        if(eclipseProject == null) {
            throw new RuntimeException("No eclipse project for " + key);
        }
        return eclipseProject;
    }

    Map<String, ConfSet> getAliases() throws DorriRiaException {
        Map<String, ConfSet> r = new HashMap<String, ConfSet>();
        // Only configurations that declare aliases are added, keyed by configuration name.
        // initDeclaration must have run first.
        for(Xml.Configuration c:getDeclaration().configurations) {
            if(c.aliases != null) {
                ConfSet confs = DorriRiaUtil.parseConfSet(c.aliases);
                r.put(c.name, confs);
            }
        }
        return r;
    }

    public Collection<String> getConfsNotUsedInName() {
        Collection<String> r = new ArrayList<String>();
        for(Xml.Configuration c:getDeclaration().configurations) {
            // Identity comparison with Boolean.FALSE, so an unset (null) value is not counted.
            if(c.useInName == Boolean.FALSE) {
                r.add(c.name);
            }
        }
        return r;
    }

    public boolean isSource() {
        return nature.isSource();
    }


    /**
     * Add one or many ignore rules to the working copy of this part
     */
    public void addIgnores(List<String> patterns) {
        // Only workspace parts accept ignores. Without a working copy the call does nothing.
        if(! isWorkspace()) {
            throw new Error("Tryed to add a ignores to a non-workspace part: " + this);
        }
        AbstractWorkingCopy wc = getWorkingCopy();
        if(wc == null) {
            // No working copy, nothing to do
            return;
        }
        wc.addIgnores(patterns);
    }

    public void addIgnores(String ... patterns) {
        addIgnores(CollectionUtil.newList(patterns));
    }

    /**
     * Guess the last commit date: the current date for workspace parts, otherwise the
     * timestamp file in the meta directory or the project directory's modification date
     */
    public Date getLastCommitDate() {
        if(isWorkspace()) {
            return new Date();
        }
        else {
            Date r = FileUtil.readTimestampFile(getMetaDirectory());
            if(r == null) {
                r = new Date(getProjectDirectory().lastModified());
            }
            return r;
        }
    }

}
