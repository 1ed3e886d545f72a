/*
 * Runs the workspace build end to end. Each test gets a fresh Workspace in a JUnit temporary
 * directory with its modules added, calls doWorkspace on a subject element with key=value
 * arguments, then checks the printed progress lines and the files written under the workspace. The
 * Workspace is stopped after each test. The tests cover dependency order and skipping, dirtiness
 * from changed sources or interrupted builds, configuration selection, component assembly through
 * an assembler plug-in, and cleaning.
 */
package dorriria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 2, 3, 4 and 10: DoWorkspace building in the workspace. */
public class BuildWorkspaceTest {

    @TempDir
    Path tmp;

    Workspace ws;

    @BeforeEach
    void setUp() throws Exception {
        ws = new Workspace(tmp.toFile());
        ws.addModules();
    }

    @AfterEach
    void tearDown() {
        ws.stop();
    }


    @Test
    void buildsModuleAfterItsDependencyAndKnowsWhatIsDone() throws Exception {
        Programs.Result r = ws.doWorkspace("acme-app", "task=build_release");
        Programs.assertContains(r.output, "- executing fetch artifacts  module    dorriria/dorriria-build.java-1.0",
                "- executing build release    module    dorriria/acme-lib-working",
                "- executing build release    module    dorriria/acme-app-working");
        // Each element's completion line shows its name followed by two spaces and a dash, so
        // comparing their positions shows that the dependency lib finished before app.
        assertTrue(r.output.indexOf("acme-lib-working  -") < r.output.indexOf("acme-app-working  -"));
        File jar = new File(ws.dir, "acme-app/release/_default/main/java.classes.jar");
        try (ZipFile zip = new ZipFile(jar)) {
            assertTrue(zip.getEntry("acme/app/Main.class") != null);
        }

        // A second run with nothing changed has to skip app.
        Programs.assertContains(ws.doWorkspace("acme-app", "task=build_release").output,
                "- skipping  build release    module    dorriria/acme-app-working");

        File source = new File(ws.dir, "acme-lib/src/main/java/acme/lib/Greeter.java");
        // The pause makes the new modification time later than the times the previous build
        // recorded, so lib counts as changed.
        Thread.sleep(20);
        source.setLastModified(System.currentTimeMillis());
        // A dirty dependency makes its dependent dirty too, so both are queued again.
        Programs.assertContains(ws.doWorkspace("acme-app", "task=build_release").output,
                "queued (dirty) build release    module    dorriria/acme-lib-working",
                "queued (dirty) build release    module    dorriria/acme-app-working");

        // An in-progress marker left in lib's build folder for the _default configuration makes
        // lib dirty. App is judged done, but with no-skipping=true it is still executed.
        ws.write("acme-lib/build/_default.inprogress", ""); // an interrupted build
        r = ws.doWorkspace("acme-app", "task=build_release", "no-skipping=true");
        Programs.assertContains(r.output, "queued (dirty) build release    module    dorriria/acme-lib-working",
                "queued DONE    build release    module    dorriria/acme-app-working",
                "- executing build release    module    dorriria/acme-app-working");
    }

    @Test
    void aliasesAndExpressionsSelectWhatIsBuilt() throws Exception {
        Programs.Result r = ws.doWorkspace("acme-app", "task=build_release", "confs=all", "verbose=true",
                "debug=true");
        // With verbose and debug set, the output shows the runtime path and the subject section,
        // and lib is selected for the opt configuration.
        Programs.assertContains(r.output, "dorriria runtime path:", "--- Subject ---", "module    dorriria/acme-lib-working <- opt");
        // With confs=all, app's release lands in debug-fast and lib's in opt.
        assertTrue(new File(ws.dir, "acme-app/release/debug-fast/main/java.classes.jar").isFile(), r.output);
        assertTrue(new File(ws.dir, "acme-lib/release/opt/main/java.classes.jar").isFile(), r.output);

        r = ws.doWorkspace("acme-app", "task=build_release", "confs=fast");
        // For confs=fast, lib is not built, so compiling app fails on the missing package.
        assertFalse(r.output.contains("build release    module    dorriria/acme-lib"), r.output);
        Programs.assertContains(r.output, "package acme.lib does not exist");
    }

    @Test
    void assemblesComponentFromModulesComponentsAndConditions() throws Exception {
        ws.addAssembler();
        // The zipper plug-in module declares a checked-in jar and a dependency on the public api
        // module.
        ws.write("acme-zipper/meta/module.xml", "<dorriria-module><dependencies><checked-in name='x.jar' "
                + "type='java.classes.jar'/><dependency source='public' org='dorriria' name='api' version='1.0'/>"
                + "</dependencies></dorriria-module>");
        // An empty but valid jar is written so the checked-in file can go on a class path.
        new JarOutputStream(new FileOutputStream(ws.write("acme-zipper/checkedin/x.jar", "")), new Manifest()).close();
        // A release given by name and suffix gives docs-working.txt for the working version.
        ws.write("acme-docs/meta/component.xml", "<dorriria-component><release name='docs' suffix='.txt'/>"
                + "</dorriria-component>");
        ws.write("acme-docs/meta/component-assembly.xml", "<dorriria-component-assembly><assembly release='d'>"
                + "<artifact name='d'><assembler source='local' name='zipper'><input name='lib'><module-selection>"
                + "<include source='local' name='lib'/></module-selection></input></assembler></artifact>"
                + "</assembly></dorriria-component-assembly>");
        // The pattern adds a dash and the configuration names when there are any, so confs=debug
        // gives dist-debug.txt and the default gives dist.txt.
        ws.write("acme-dist/meta/component.xml", "<dorriria-component><configuration name='debug'/>"
                + "<release pattern='dist{-|confs}.txt'/></dorriria-component>");
        // Input jars takes app's artifacts without its dependencies. Input extra gets the docs
        // component only under debug, through the docs artifact. The title property is only set
        // under debug.
        ws.write("acme-dist/meta/component-assembly.xml", "<dorriria-component-assembly><assembly release='dist'>"
                + "<artifact name='dist'><assembler source='local' name='zipper'>"
                + "<input name='jars'><module-selection><include source='local' name='app' dependencies='false'/>"
                + "</module-selection></input>"
                + "<input name='extra'><if confs='debug'><then><ref name='docs'/></then></if></input>"
                + "<property key='title' value='DEBUG' confs='debug'/></assembler></artifact>"
                + "<artifact name='docs'><component source='local' name='docs'/></artifact>"
                + "</assembly></dorriria-component-assembly>");

        File merged = tmp.resolve("merged").toFile();
        Programs.Result r = ws.doWorkspace("acme-dist", "task=build_release", "confs=debug",
                "merge-release-to=" + merged);
        Programs.assertContains(r.output, "- executing build release    module    dorriria/acme-zipper-working",
                "- executing build release    component dorriria/acme-docs-working");
        // Docs is built with the zipper plug-in, so zipper has to finish first.
        assertTrue(r.output.indexOf("acme-zipper-working  -") < r.output.indexOf("acme-docs-working  -"));
        // The expected text is the title followed by each input's name and file names, in name
        // order.
        assertEquals("DEBUG extra:docs-working.txt jars:java.classes.jar",
                Programs.read(new File(ws.dir, "acme-dist/release/dist-debug.txt")));
        assertEquals(" lib:java.classes.jar", Programs.read(new File(ws.dir, "acme-docs/release/docs-working.txt")));
        // merge-release-to also copies the release file into the given folder.
        assertTrue(new File(merged, "dist-debug.txt").isFile());

        r = ws.doWorkspace("acme-dist", "task=build_release", "verbose=true");
        // Without debug, the title is empty and only jars shows any files.
        assertEquals(" jars:java.classes.jar", Programs.read(new File(ws.dir, "acme-dist/release/dist.txt")));
        Programs.assertContains(r.output, "    [workspace]/acme-zipper/checkedin/x.jar"); // on the plug-in's class path

        // Two unnamed inputs both take the name anonymous, so the assembly is rejected.
        ws.write("acme-dist/meta/component-assembly.xml", "<dorriria-component-assembly><assembly release='d'>"
                + "<artifact name='d'><assembler source='local' name='zipper'><input><ref name='e'/></input>"
                + "<input><ref name='e'/></input></assembler></artifact><artifact name='e'/>"
                + "</assembly></dorriria-component-assembly>");
        Programs.assertContains(ws.doWorkspace("acme-dist", "task=build_release").output,
                "Multiple inputs must have distinct names: anonymous");
    }

    @Test
    void cleanDeletesBuildAndReleaseThenIsDone() throws Exception {
        ws.doWorkspace("acme-app", "task=build_release");
        Programs.assertContains(ws.doWorkspace("acme-app", "task=build_clean").output,
                "- executing build clean      module    dorriria/acme-lib-working");
        List<String> left = new ArrayList<String>();
        // File.list gives no fixed order, so the names are sorted before comparing.
        Collections.addAll(left, new File(ws.dir, "acme-lib").list());
        Collections.sort(left);
        // Only the meta and src folders may remain.
        assertEquals(List.of("meta", "src"), left);
        assertFalse(new File(ws.dir, "acme-app/release").exists());
        // A clean run after a clean finds app already done.
        Programs.assertContains(ws.doWorkspace("acme-app", "task=build_clean").output,
                "queued DONE    build clean      module    dorriria/acme-app-working");
    }
}
