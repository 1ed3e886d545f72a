/*
 * Acts as the central registry for one build session. It holds the canonical workspace
 * directories, the library directory under home, repository providers, builders and assemblers.
 * Elements come either from a workspace project found by directory name, or from the library,
 * where a repository context fetches metadata into a universe subdirectory. Each element is
 * created once and cached in maps keyed by EKey. Repositories are registered in a root
 * DorriRiaContext as references that reach a provider only when first asked for their repository.
 */
package dorriria.core;

import dorriria.api.IEBuild;
import dorriria.api.common.ElementType;
import dorriria.api.log.ISwitch;
import dorriria.api.plugin.AbstractAssembler;
import dorriria.api.repo.AbstractRepositoryProvider;
import dorriria.api.repo.AbstractWorkingCopy;
import dorriria.api.repo.IRepository;
import dorriria.api.repo.RepositoryPluginException;
import dorriria.core.impl.BuilderPrototype;
import dorriria.core.impl.DorriRiaMode;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.EKey;
import dorriria.core.util.DorriRiaException;
import dorriria.repo.http.HttpRepositoryProvider;
import dorriria.util.CollectionUtil;
import dorriria.util.FileUtil;
import dorriria.util.Logger;
import dorriria.xml.Xml;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DorriRia implements IEBuild, ElementResolver {
  public static final Logger ROOT_LOGGER = Logger.newRootLogger();

  /**
   * Object.clone makes a shallow copy, so a clone shares the workspaces and overrideRepositories
   * lists with the original; the DorriRia constructor rewrites the workspaces entries in place.
   */
  public static class Options implements Cloneable {
    public boolean noSkipping = false;
    public boolean verbose = false;
    public boolean debug = false;
    /**
     * Relative to the current directory; the library, credentials and other getFile paths resolve
     * under it.
     */
    public File home = new File("../_dorriria");
    public List<File> workspaces = CollectionUtil.newList(new File(".."));
    public List<String> overrideRepositories = CollectionUtil.EMPTY_LIST;

    @Override
    public Object clone() {
      try {
        return super.clone();
      } catch (CloneNotSupportedException e) {
        // Cannot be reached in practice, because the class implements Cloneable.
        throw new Error(e);
      }
    }
  }

  private final File home;

  public final DorriRiaContext context;
  public final Logger logger;
  public final Logger logger_verbose;
  public final Options options;
  /**
   * When false, inferWorkingCopy returns null, so workspace elements get a null repository.
   */
  private final boolean inferWorkingCopies;

  /**
   * The same list object as options.workspaces, canonicalized by the constructor; its order sets
   * search priority in getProjectInWorkspace and the index shown by formatAsDisplayPath.
   */
  public final List<File> workspaceDirs;
  private final File libraryDir;

  /**
   * EKey -> Element
   */
  private final Map<EKey, Element> libraryParts = new HashMap<EKey, Element>();

  /**
   * EKey -> Element
   */
  private final Map<EKey, Element> workspaceParts = new HashMap<EKey, Element>();
  /**
   * (file) EKey -> (workspace) EKey
   */
  private final Map<EKey, EKey> workspaceMapping = new HashMap<EKey, EKey>();

  /**
   * Filled by the two registerBuilder overloads; a later registration with the same key replaces
   * the earlier one.
   */
  private final Map<EKey, AbstractAssembler> assemblers = new HashMap<EKey, AbstractAssembler>();
  private final Map<EKey, BuilderPrototype> builders = new HashMap<EKey, BuilderPrototype>();
  /**
   * Keyed by repository type; only "http" is preset, and other types are installed and cached on
   * first use by expectProviderPlugin.
   */
  private final Map<String, AbstractRepositoryProvider> providers = new HashMap<String, AbstractRepositoryProvider>();

  public DorriRia(Options options) {
    this(options, Logger.newRootLogger(), true);
  }

  public DorriRia(final Options options, Logger logger, boolean inferWorkingCopies) {
    this.home = options.home;
    this.options = options;
    this.logger = logger;
    // The switch reads options.verbose on every check, so changing the flag later turns verbose
    // output on or off.
    this.logger_verbose = logger.newSubLogger(new ISwitch() {
      public boolean isOn() {
        return DorriRia.this.options.verbose;
      }
    });
    this.inferWorkingCopies = inferWorkingCopies;
    this.workspaceDirs = options.workspaces;
    // Canonical paths make the prefix tests in getPathInWorkspace and formatAsDisplayPath compare
    // like with like; this also changes the caller's Options list.
    for (int i = 0; i < workspaceDirs.size(); ++i) {
      workspaceDirs.set(i, FileUtil.canonicalFile(workspaceDirs.get(i)));
    }
    this.libraryDir = FileUtil.canonicalFile(getFile("library"));
    // The root builtin context, which has no element; all repositories below are registered in it.
    this.context = new DorriRiaContext(this);
    providers.put("http", new HttpRepositoryProvider());
    // Built-in entries go first, then overrides, then the two aliases, which name "maven-public"
    // and "ivy-roundup" and are looked up only when their repository is requested.
    addRepos(builtinRepos);
    addRepos(options.overrideRepositories);
    context.addRepository(newAliasRepositoryRef("ibiblio", "maven-public"));
    context.addRepository(newAliasRepositoryRef("ivyroundup", "ivy-roundup"));
  }

  public File getFile(String name) {
    return new File(home, name);
  }

  private void addRepos(List<String> repos) {
    for (String value : repos) {
      // A limit of 3 keeps any further '|' inside the url; for example "ivy-roundup |ivy  |..."
      // yields the trimmed name "ivy-roundup" and type "ivy".
      String[] name_type_url = value.split("\\|", 3);
      if (name_type_url.length != 3) {
        throw new Error("Expected repos to be specified <name>|<type>|<url");
      }
      final String name = name_type_url[0].trim();
      final String type = name_type_url[1].trim();
      final String url = name_type_url[2].trim();
      context.addRepository(newLazyRepositoryRef(name, type, url));
    }
  }

  /**
   * An instance field initializer runs before the constructor body, so this list is already set
   * when the constructor passes it to addRepos.
   */
  final List<String> builtinRepos = CollectionUtil.newList(
      "public      |http |http://downloads.example:8123/download/0.7/",
      "maven-public|maven|named://maven-public",
      "ivy-roundup |ivy  |named://ivy-roundup");

  /**
   * The provider lookup and repository creation happen on each getRepository call, not at
   * registration; a DorriRiaException is rethrown as an Error.
   */
  private RepositoryRef newLazyRepositoryRef(final String name, final String type, final String uri) {
    return new RepositoryRef(context, name, null) {
      @Override
      public IRepository getRepository() {
        try {
          return DorriRia.this.getRepository(type, uri);
        } catch (DorriRiaException e) {
          throw new Error(e);
        }
      }
    };
  }

  /**
   * The aliased name is resolved in the context each time it is used, so the alias follows
   * whatever is registered under that name.
   */
  private RepositoryRef newAliasRepositoryRef(final String name, final String aliased) {
    return new RepositoryRef(context, name, null) {
      @Override
      public IRepository getRepository() {
        return context.getRepository(aliased).getRepository();
      }
    };
  }

  public Collection<Element> getResolvedLibraryElements() {
    return libraryParts.values();
  }

  public void log(String msg) {
    logger.log(msg);
  }

  /**
   * Returns the remainder after the workspace path, starting with a separator: workspace /w and
   * file /w/p/a give "/p/a". Appending the separator to both keeps /w from matching /w2. The first
   * matching workspace wins, and null means none matched.
   */
  public String getPathInWorkspace(File f) {
    f = FileUtil.canonicalFile(f);
    String fpath = f.getPath();
    for (int i = 0; i < workspaceDirs.size(); ++i) {
      String wpath = workspaceDirs.get(i).getPath();
      if ((fpath + File.separator).startsWith(wpath + File.separator)) {
        return fpath.substring(wpath.length());
      }
    }
    return null;
  }

  /**
   * Workspace labels carry their list index except the first: index 0 gives "[workspace]" and
   * index 1 gives "[workspace1]". A path outside all of them is returned canonical.
   */
  public String formatAsDisplayPath(File f) {
    f = FileUtil.canonicalFile(f);
    String fpath = f.getPath();
    if (fpath.startsWith(libraryDir.getPath())) {
      return "[library]" + fpath.substring(libraryDir.getPath().length());
    }
    for (int i = 0; i < workspaceDirs.size(); ++i) {
      String path = workspaceDirs.get(i).getPath();
      String name = "[workspace" + (i == 0 ? "" : i + "") + "]";
      if ((fpath + File.separator).startsWith(path + File.separator)) {
        return name + fpath.substring(path.length());
      }
    }
    return fpath;
  }

  public boolean isVerbose() {
    return options.verbose;
  }

  public boolean isDebug() {
    return options.debug;
  }

  public File getLibraryDirectory() {
    return libraryDir;
  }

  public File getUniverseDirectory(String universe) {
    return new File(libraryDir, universe);
  }

  public File getCredentialsFile(String path) {
    return getFile("credentials/" + path);
  }

  public void registerBuilder(EKey key, BuilderPrototype builder) {
    builders.put(key, builder);
  }

  /**
   * Stores into the assembler map, which expectAssembler reads.
   */
  public void registerBuilder(EKey key, AbstractAssembler assembler) {
    assemblers.put(key, assembler);
  }

  public void registerRepositoryProvider(String type, AbstractRepositoryProvider plugin) {
    providers.put(type, plugin);
  }

  /**
   * Throws instead of returning null, so callers can use the result directly.
   */
  public BuilderPrototype expectBuilder(EKey key) throws DorriRiaException {
    BuilderPrototype r = builders.get(key);
    if (r == null) {
      throw DorriRiaException.newProblem("Unknown builder: " + key);
    }
    return r;
  }

  public AbstractAssembler expectAssembler(EKey key) throws DorriRiaException {
    AbstractAssembler r = assemblers.get(key);
    if (r == null) {
      throw DorriRiaException.newProblem("Unknown assembler: " + key);
    }
    return r;
  }

  /**
   * The finally clause makes sure DorriRiaContext.end runs even when creating or parsing the
   * element throws, so the started context does not stay active.
   */
  private Element newPart(DorriRiaMode mode, ElementNature nature, File projectDir, EKey key) throws DorriRiaException {
    DorriRiaContext.start(context);
    try {
      return newElement(mode, projectDir, key, nature);
    } finally {
      DorriRiaContext.end();
    }
  }

  /**
   * The element must exist first because the declaration file is found in its meta directory; the
   * file name is derived from the key type.
   */
  private Element newElement(DorriRiaMode mode, File projectDir, EKey key, ElementNature nature) throws DorriRiaException {
    Element r = newElement_(mode, projectDir, key, nature);
    Xml.DorriRiaElement declaration = (Xml.DorriRiaElement) DorriRiaUtil.parseXml(this, new File(r.getMetaDirectory(),
        DorriRiaUtil.elementType2xmlName(key.type)));
    r.initDeclaration(declaration);
    return r;
  }

  /**
   * Only component and module are handled; any other type ends in an Error, and a null type makes
   * the switch throw NullPointerException.
   */
  private Element newElement_(DorriRiaMode mode, File projectDir, EKey key, ElementNature nature) throws DorriRiaException {
    switch (key.type) {
    case component:
      return new Component(mode, projectDir, this, key, nature);
    case module:
      return new Module(mode, projectDir, this, key, nature);
    }
    throw new Error("!");
  }

  /**
   * Returns the working key that newWorkspaceElement recorded for an original key; unmapped keys
   * come back unchanged.
   */
  public EKey remapKey(EKey key) {
    EKey wkey = workspaceMapping.get(key);
    if (wkey != null) {
      return wkey;
    }
    return key;
  }

  /**
   * Searches workspaces in list order and returns the first one with a directory of that name.
   */
  public File getProjectInWorkspace(String projectName) {
    for (File ws : workspaceDirs) {
      File projectDir = new File(ws, projectName);
      if (projectDir.isDirectory()) {
        return projectDir;
      }
    }
    return null;
  }

  /**
   * Creates the element of the workspace project matching the key, or returns
   * null if no such project exists.
   * 
   * @throws DorriRiaException
   */
  public Element newWorkspaceElement(EKey key) throws DorriRiaException {
    String projectName = key.getDefaultWorkspaceName();
    File projectDir = getProjectInWorkspace(projectName);
    if (projectDir != null) {
      EKey wkey = EKey.newWorkingKey(key.type, projectDir);
      // The mapping is recorded before the element is built, so it stays in place even if newPart
      // throws.
      workspaceMapping.put(key, wkey);
      return newPart(DorriRiaMode.workspace, ElementNature.source, projectDir, wkey);
    }
    return null;
  }
  
  public boolean hasWorkspaceElement(EKey key) {
    String projectName = key.getDefaultWorkspaceName();
    File projectDir = getProjectInWorkspace(projectName);
    return projectDir != null && projectDir.exists();
  }

  /**
   * Results are cached by the original key, and only non-null results are stored, so a missing
   * project is searched for again on every call. A found working copy supplies both the repository
   * and the working copy; without one the repository is set to null.
   */
  public Element resolveWorkspaceElement(EKey key) throws DorriRiaException {
    Element r = workspaceParts.get(key);
    if (r == null) {
      r = newWorkspaceElement(key);
      if (r != null) {
        AbstractWorkingCopy wc = inferWorkingCopy(r.getDirectory());
        if (wc != null) {
          r.setRepository(wc.getRepository());
          r.setWorkingCopy(wc);
        } else {
          r.setRepository(null);
        }

        workspaceParts.put(key, r);
      }
    }
    return r;
  }

  public Element resolveLibraryPart(RepositoryContext repoContext, EKey key) throws DorriRiaException {
    // Checked only when assertions are enabled.
    assert !"workspace".equals(key.version.getRevision());
    Element r = libraryParts.get(key);
    if (r == null) {
      String universe = repoContext.getUniverse();

      File universeDir = new File(getLibraryDirectory(), universe);
      File dir4version = key.getSubDirectory(universeDir);
      // Metadata is fetched into universe/subdirectory first, because both the nature and the
      // missing element type are then read from that directory.
      repoContext.fetchMeta(key, dir4version);
      ElementNature nature = repoContext.determineNature(key, dir4version);
      if (key.type == null) {
        ElementType type = DorriRiaUtil.determineElementType(dir4version);
        key = key.withType(type);
      }
      r = newPart(DorriRiaMode.library, nature, dir4version, key);
      r.setRepository(repoContext.repo);
      libraryParts.put(key, r);
    }
    return r;
  }

  /**
   * The first request for a type installs its provider, and later requests reuse the cached one.
   */
  public AbstractRepositoryProvider expectProviderPlugin(String repoType) throws DorriRiaException {
    AbstractRepositoryProvider r = providers.get(repoType);
    if (r == null) {
      r = InstallRepoProvider.install(this, repoType);
      providers.put(repoType, r);
    }
    return r;
  }

  /**
   * Only a .svn subdirectory is recognized; any other directory gives null.
   */
  public String inferRepositoryType(File dir) {
    if (new File(dir, ".svn").isDirectory()) {
      return "svn";
    }
    return null;
  }

  /**
   * Returns null when inference is disabled or no repository type is recognized; plugin failures
   * are rethrown with the display path of the directory.
   */
  public AbstractWorkingCopy inferWorkingCopy(File dir) throws DorriRiaException {
    try {
      if (!inferWorkingCopies) {
        return null;
      }
      String type = inferRepositoryType(dir);
      if (type == null) {
        return null;
      }
      AbstractRepositoryProvider prov = expectProviderPlugin("svn");
      return prov.getWorkingCopy(dir);
    } catch (RepositoryPluginException e) {
      throw DorriRiaException.wrapPluginException("Could not infer source control for dir '" + formatAsDisplayPath(dir)
          + "'", e);
    }
  }

  public IRepository getRepository(String repositoryType, String repositoryUrl) throws DorriRiaException {
    AbstractRepositoryProvider prov = expectProviderPlugin(repositoryType);
    try {
      return prov.getRepository(repositoryUrl);
    } catch (RepositoryPluginException e) {
      throw DorriRiaException.wrapPluginException("Could not creat repository '" + repositoryUrl + "'", e);
    }
  }

  public IRepository getRepository(Xml.Repository repoXml) throws DorriRiaException {
    return getRepository(repoXml.type, repoXml.url);
  }
}
