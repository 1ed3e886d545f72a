/*
 * Runs one task (eclipse_setup by default) on a project found in the workspace, by default the one
 * named like the current directory. main parses and checks the options, echoes those given and
 * calls run. go resolves the project directory to a workspace element, runs the task with the
 * chosen confs, and optionally merges a built component release into another location.
 */
package dorriria;

import dorriria.api.common.ElementType;
import dorriria.core.ComponentRelease;
import dorriria.core.DorriRia;
import dorriria.core.DorriRiaContext;
import dorriria.core.DorriRiaRunner;
import dorriria.core.Element;
import dorriria.core.impl.EKey;
import dorriria.core.impl.Task;
import dorriria.core.util.DorriRiaException;
import dorriria.options.DisplayOrder;
import dorriria.options.OptionsUtil;
import dorriria.util.CollectionUtil;
import dorriria.util.FileUtil;
import dorriria.util.StringUtil;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DoWorkspace extends DorriRiaRunner {
  final Options options;

  /**
   * The empty entry closes the group of shown fields.
   */
  @DisplayOrder({ "task", "confs", "project", "" })
  public static class Options extends DorriRia.Options {
    public Task task = Task.eclipse_setup;
    public String confs = "";
    // Evaluated each time an Options is created, using the canonical name of the working
    // directory.
    public String project = FileUtil.canonicalFile(new File(".")).getName();
    // Honoured only for build_release on a component; otherwise go logs that it is ignored.
    public File mergeReleaseTo = null;
  }

  public static void main(String[] args) throws Exception {
    if (OptionsUtil.isPrintOptions(args)) {
      System.err.println(OptionsUtil.formatOptions(Options.class));
      return;
    }
    System.err.println("Pass argument ? to print out options");

    final Options options = new Options();
    { // parse options
      final Set<String> optionSet = new HashSet<String>();
      List<String> errors;
      errors = OptionsUtil.interpret(options, args, optionSet);
      if (!options.home.exists()) {
        // The canonical path is printed so a relative home is shown in full.
        errors.add("_dorriria directory does not exist: " + FileUtil.canonicalFile(options.home));
      }

      if (errors.size() > 0) {
        for (String e : errors)
          System.err.println(e);
        System.exit(1);
      }

      DoWorkspace doWorkspace = new DoWorkspace(options);
      doWorkspace.formatOptionValues(optionSet);
      doWorkspace.run();
    }
  }

  public DoWorkspace(Options options) {
    super(options);
    this.options = options;
  }

  private void formatOptionValues(final Set<String> set) {
    log("////////////////////////////////////////////////////////////");
    log(OptionsUtil.formatOptionValues(options, new CollectionUtil.Filter<String>() {
      public boolean accept(String f) {
        // Flags appear only when true, home only in debug mode, and any other option only if
        // passed, matched by its dashed name.
        Object v = OptionsUtil.getValue(options, f);
        if ("noSkipping".equals(f) || "verbose".equals(f) || "debug".equals(f)) {
          return v == Boolean.TRUE;
        } else if ("home".equals(f)) {
          return options.debug;
        } else {
          return set.contains(StringUtil.camelCaseToDashed(f));
        }
      }
    }));
    log("////////////////////////////////////////////////////////////");
    log("");
  }

  @Override
  public void go() throws Exception {
    final Task task = options.task;

    // Canonicalised so that the working key built in resolveFirst uses a stable path.
    final File projectDir = FileUtil.canonicalFile(dorriria.getProjectInWorkspace(options.project));

    final Element part = resolveFirst(projectDir);

    go(part, options.confs, task);

    File copyTo = options.mergeReleaseTo;
    if (copyTo != null) {
      if (task == Task.build_release && part.key.type == ElementType.component) {
        log("// Merging release to: " + dorriria.formatAsDisplayPath(copyTo));
        // The cast holds because the check above requires a component.
        final ComponentRelease release = (ComponentRelease) principalRelease.release;
        FileUtil.mergeCopy(release.getFile(), copyTo);
      }
      else {
        // A mismatch is only logged; the run still succeeds.
        log("// IGNORING option merge-release-to - only applies when task==build_release and element is a component");
      }
    }

  }

  private Element resolveFirst(File projectDir) throws DorriRiaException {
    DorriRiaContext.start(dorriria.context);
    try {
      // Builds a working key from the directory with a null element type, leaving it to workspace
      // resolution.
      EKey partKey = EKey.newWorkingKey(null, projectDir);
      Element r = dorriria.resolveWorkspaceElement(partKey);
      // A directory that is not a project ends the program with status 1 instead of returning
      // null.
      if (r == null) {
        log("Not an dorriria project.");
        System.exit(1);
      }
      return r;
    } finally {
      DorriRiaContext.end();
    }
  }
}
