/*
 * Resolves one element, either at a fixed version or at a branch revision with head pinned to the
 * repository's current revision, then runs either the source-fetch or the release-build task on it
 * and packages the result. main parses and checks the options, echoes the ones in effect and calls
 * run. go drives the work: getFirstKey builds the start key, and resolveFirst picks an initial
 * repository (an explicit URL, the matching workspace project, or the seed directory) and resolves
 * the element. copySource or copyRelease then writes the output. Both read the inherited
 * principalRelease or releases, so they must run after go(part, ...).
 */
package dorriria;

import dorriria.api.common.ElementType;
import dorriria.api.log.ILogger;
import dorriria.api.repo.AbstractSourceRepository;
import dorriria.api.repo.AbstractWorkingCopy;
import dorriria.api.repo.IRepository;
import dorriria.core.CPart;
import dorriria.core.Component;
import dorriria.core.ComponentRelease;
import dorriria.core.DorriRia;
import dorriria.core.DorriRiaContext;
import dorriria.core.DorriRiaRunner;
import dorriria.core.Element;
import dorriria.core.Release;
import dorriria.core.RepositoryContext;
import dorriria.core.RepositoryRef;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.EKey;
import dorriria.core.impl.Task;
import dorriria.core.impl.Version;
import dorriria.core.util.DorriRiaException;
import dorriria.options.DisplayOrder;
import dorriria.options.OptionsUtil;
import dorriria.options.Required;
import dorriria.util.CollectionUtil;
import dorriria.util.FileUtil;
import dorriria.util.StringUtil;
import dorriria.util.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds a release (or a source release) of an dorriria element.
 * <p>
 * needs options
 * <ul>
 * <li>element org and name, with a branch and revision or a version
 * <li>repository url (optional, otherwise the repository is guessed from the workspace)
 * <li>repository type
 * <li>output library (optional, if none then no release-library is built)
 * <li>output directory
 * </ul>
 */

public class DoRelease extends DorriRiaRunner {
  /**
   * Same object handed to the base constructor; kept with this subclass type so release-only
   * fields are reachable.
   */
  final Options options;

  @DisplayOrder({ "org", "name", "branch", "revision", "version", "confs", "", "repositoryUrl", "repositoryType", "", "outputLibrary", "outputDirectory" })
  public static class Options extends DorriRia.Options {
    // Passed unchanged into the start key, so it stays null unless set.
    public ElementType elementType = null;
    @Required
    public String org = null;
    @Required
    public String name = null;
    // Used only when version is empty.
    public String branch = "trunk";
    // A head revision is replaced by the repository's current revision in resolveFirst.
    public String revision = "head";
    // Any non-empty value makes the start key versioned, and branch and revision are then ignored.
    public String version = "";
    public String confs = "";
    // True runs fetch_source and zips a source library; false runs build_release and copies the
    // built releases.
    public boolean source = false;
    // When null, copyRelease skips the library copy.
    public File outputLibrary = null;
    // Relative to the working directory; it is echoed only when it differs from this default.
    public File outputDirectory = new File("releases");

    // Start from a known repository
    public String repositoryUrl = null;
    // Read only together with repositoryUrl.
    public String repositoryType = "svn";

    /**
     * @return true if an explicit version was given
     */
    boolean hasVersion() {
      return !StringUtil.isEmptyString(version);
    }

  }

  public static void main(String[] args) throws Exception {
    // The "?" argument prints the option descriptions and exits without running anything.
    if (OptionsUtil.isPrintOptions(args)) {
      System.err.println(OptionsUtil.formatOptions(Options.class));
      return;
    }
    System.err.println("Pass argument ? to print out options");

    final Options options = new Options();
    { // parse options
      final Set<String> optionsSet = new HashSet<String>();
      List<String> errors;
      // Fills options from args, records the dashed names of the options given in optionsSet, and
      // returns the parse errors.
      errors = OptionsUtil.interpret(options, args, optionsSet);
      // Checked after parsing so that a home given on the command line is the one tested.
      if (!options.home.exists()) {
        errors.add("_dorriria directory does not exist: " + options.home);
      }

      // Every error is printed before the exit, not just the first.
      if (errors.size() > 0) {
        for (String e : errors)
          System.err.println(e);
        System.exit(1);
      }

      DoRelease doRelease = new DoRelease(options);
      // Echoes the effective options before any resolution output.
      doRelease.formatOptionValues(optionsSet);
      doRelease.run();
    }
  }

  public DoRelease(Options options) {
    super(options);
    this.options = options;
  }

  /** which element to start resolving first */
  private EKey getFirstKey() throws DorriRiaException {
    if (options.hasVersion()) {
      return EKey.newVersioned(options.elementType, "dorriria", options.org, options.name, options.version);
    } else {
      return EKey.newRevision(options.elementType, "dorriria", options.org, options.name, options.branch, options.revision);
    }
  }

  /**
   * Logs only the options worth showing, as chosen by the filter below, between two rule lines.
   */
  private void formatOptionValues(final Set<String> set) {
    log("////////////////////////////////////////////////////////////");
    log(OptionsUtil.formatOptionValues(options, new CollectionUtil.Filter<String>() {
      public boolean accept(String f) {
        // A fresh default instance, used only for the outputDirectory comparison.
        Options default_ = new Options();
        Object v = OptionsUtil.getValue(options, f);
        if ("branch".equals(f) || "revision".equals(f)) {
          // Branch and revision are shown whenever no version is set, even if left at their
          // defaults.
          return StringUtil.isEmptyString(options.version);
        } else if ("repositoryType".equals(f)) {
          // The type is shown only if a URL was given, because that is the only time it is used.
          return set.contains("repository-url");
        } else if ("noSkipping".equals(f) || "verbose".equals(f) || "debug".equals(f)) {
          // Flags appear only when switched on.
          return v == Boolean.TRUE;
        } else if ("home".equals(f)) {
          return options.debug;
        } else if ("outputDirectory".equals(f)) {
          // For example, passing the default "releases" hides it, while "out" shows it.
          return !options.outputDirectory.equals(default_.outputDirectory);
        } else {
          // Anything else is shown only if it was passed, matched by its dashed name, e.g.
          // outputLibrary against "output-library".
          return set.contains(StringUtil.camelCaseToDashed(f));
        }
      }
    }));
    log("////////////////////////////////////////////////////////////");
    log("");
  }

  @Override
  public void go() throws Exception {
    final EKey key = getFirstKey();
    Element part = resolveFirst(key);
    // Picks between the two pipelines; each copy step relies on what its task produced.
    if (options.source) {
      go(part, options.confs, Task.fetch_source);
      copySource(part.key);
    } else {
      go(part, options.confs, Task.build_release);
      copyRelease();
    }
  }

  /**
   * resolves a head version to the current revision before resolving the element
   */
  private Element resolveFirst(EKey key) throws Exception {
    // The context is opened for the lookups below and closed in finally, so a failed resolution
    // still ends it.
    DorriRiaContext.start(dorriria.context);
    try {
      // An empty org is filled from the "local" repository's default org; if there is no such
      // repository, the key keeps its empty org.
      if (StringUtil.isEmptyString(key.org)) {
        RepositoryRef repoRef = dorriria.context.lookupRepository("local");
        if (repoRef != null) {
          key = key.withOrg(repoRef.getDefaultOrg());
        }
      }

      final RepositoryContext repoContext = new RepositoryContext(locateInitialSourceRepository(key));

      // For example, trunk/head becomes trunk/<current revision>, so the rest of the run sees one
      // fixed revision.
      Version v = key.version;
      if (v.isHead()) {
        AbstractSourceRepository repo = repoContext.expectSourceRepo(key);
        String revision = DorriRiaUtil.getHeadRevision(repo);
        logger.log("");
        logger.log("head -> " + revision);
        logger.log("");
        v = Version.newRevision(v.getBranch(), revision);
        key = key.withVersion(v);
      }

      // Resolution starts from the repository context built above.
      return dorriria.resolveLibraryPart(repoContext, key);
    } finally {
      DorriRiaContext.end();
    }
  }

  /**
   * Maps a workspace project path to the repository behind its working copy; returns null, with a
   * log line, when the project is not linked to one.
   */
  private IRepository useRepo(ILogger logger, String path) throws DorriRiaException {
    AbstractWorkingCopy rc = dorriria.inferWorkingCopy(dorriria.getProjectInWorkspace(path));
    if (rc != null) {
      IRepository r = rc.getRepository();
      logger.log("... using location [workspace]/" + path + " to locate repository");
      logger.log("Repository: " + r);
      return r;
    } else {
      logger.log("[workspace]/" + path + " exists, but not linked to a repository");
      return null;
    }
  }

  /**
   * @return an initial guess a location to begin resolving. May be null if none of our guesses work.
   */
  private IRepository locateInitialSourceRepository(EKey key) throws Exception {
    // An explicit URL takes priority; no guessing and no sub-logger.
    if (options.repositoryUrl != null) {
      return dorriria.getRepository(options.repositoryType, options.repositoryUrl);
    }

    final ILogger logger = dorriria.logger.newSubLogger("Guess initial repository");
    logger.log("No repository supplied, attempting to guess repository");
    logger.log("");
    // The workspace copy of the element is tried first, using its directory name as the project
    // path.
    final Element workspaceElement = dorriria.resolveWorkspaceElement(key);
    if (workspaceElement != null) { // first choice: use the version in the workspace
      IRepository r = useRepo(logger, workspaceElement.getDirectory().getName());
      if (r != null) {
        return r;
      }
    } else {
      logger.log("... " + key + " not in workspace");
    }

    // secondary choice: use the bootstrap repository
    return useRepo(logger, "_dorriria/seed");

  }

  /**
   * Components name the source release by their own source file name; other elements use their
   * full name and version.
   */
  private String sourceReleaseName() {
    final Element p = principalRelease.part;
    if (p instanceof Component) {
      return ((Component) p).releaseSourceFileName();
    }
    return p.key.fullnameAndVersion();
  }

  void copySource(EKey key) throws Exception {
    String sourceReleaseName = sourceReleaseName();
    // Staging directory, zipped and then deleted at the end of this method.
    File releaseDir = new File(options.outputDirectory, sourceReleaseName);
    log("");
    log("Releasing to library: " + dorriria.formatAsDisplayPath(releaseDir));

    {// templates
      final File library = new File(releaseDir, "_dorriria/library/dorriria"); // TODO use constants
      File seed = new File(releaseDir, "_dorriria/seed");
      library.mkdirs();
      seed.mkdirs();

      // Only elements with a meta directory are copied. Source elements also get their project
      // directory copied into the same subdirectory.
      for (Element e : dorriria.getResolvedLibraryElements()) {
        if (e.hasMetaDirectory()) {
          File releasePartDir = e.key.getSubDirectory(library);
          releasePartDir.mkdirs();

          File builtMeta = e.getMetaDirectory();
          FileUtil.copyToDir(builtMeta, releasePartDir); // release META directory

          if (e.isSource()) {// if its a source part, also copy the source
            File builtSource = e.getProjectDirectory();
            FileUtil.copyToDir(builtSource, releasePartDir); // release source directory
          }
        }
      }

      // Include Seed
      FileUtil.copyToDir(dorriria.getFile("seed/version"), seed);
      // Together with the version file, this gives the packaged library its own seed directory.
      FileUtil.copyToDir(dorriria.getFile("seed/build.xml"), seed);
    }

    // archive the library

    File archive = new File(options.outputDirectory, sourceReleaseName + "-source.zip");
    // For example, a release name "x-1.0" yields <outputDirectory>/x-1.0-source.zip.
    log("Archiving library as: " + dorriria.formatAsDisplayPath(archive));
    ZipUtil.zipDirectoryIncludeName(archive, releaseDir);
    // Only the zip remains afterwards.
    FileUtil.deleteDir(releaseDir);
  }

  /** copies to the given library. */
  private void copyToReleaseLib(File releaseLib, CPart cpart) throws IOException {
    // Layout per element: <library>/<key subdirectory>/release holds the binary, and meta holds
    // the type-named XML plus build-plugin.xml when present.
    final Element builtPart = cpart.part;
    final Release builtRelease = cpart.release;
    // The XML file name is derived from the element type.
    final File builtMeta = new File(builtPart.getMetaDirectory(), DorriRiaUtil.elementType2xmlName(builtPart.getType()));
    final File builtPlugin = new File(builtPart.getMetaDirectory(), "build-plugin.xml");

    final File releasePartDir = builtPart.key.getSubDirectory(releaseLib); // Release Part
    final File releaseReleaseDir = new File(releasePartDir, "release"); // TODO constants
    final File releaseMetaDir = new File(releasePartDir, "meta");

    {// copy the release and its metafiles into the library
      releaseReleaseDir.mkdirs();
      releaseMetaDir.mkdirs();
      {// release binary
        FileUtil.copyToDir(builtRelease.getFile(), releaseReleaseDir);
      }
      {

        FileUtil.copyToDir(builtMeta, releaseMetaDir);// metadir

        // The plugin file is optional; it is copied only when the build produced one.
        if (builtPlugin.exists()) { // if there is a plugin. Copy it over to library
          FileUtil.copyToDir(builtPlugin, releaseMetaDir); // copy over the plugin
        }
      }
    }
  }

  void copyRelease() throws Exception {
    {
      File releaseLib = options.outputLibrary;
      if (releaseLib != null) {
        log("");
        log("Releasing to library: " + dorriria.formatAsDisplayPath(releaseLib));

        // A component copies only its principal release; any other principal element copies every
        // entry in releases.
        if (principalRelease.part instanceof Component) {
          copyToReleaseLib(releaseLib, principalRelease);
        } else { // otherwise copy every release
          for (CPart cpart : releases) {
            copyToReleaseLib(releaseLib, cpart);
          }

        }

      }
    }

    // Only components are copied to the output directory; for other elements the output directory
    // is not touched.
    if (principalRelease.part instanceof Component) { // its a component
      File releaseDir = options.outputDirectory;
      if (releaseDir != null) {
        releaseDir.mkdirs(); // ensures they exist
        // Relies on a component's principal release being a ComponentRelease.
        final ComponentRelease release = (ComponentRelease) principalRelease.release;
        log("");
        log("Copying released component");
        log("    " + dorriria.formatAsDisplayPath(release.getFile()));
        log("  ->" + dorriria.formatAsDisplayPath(releaseDir));
        FileUtil.copyToDir(release.getFile(), releaseDir);
      }
    }

  }

}
