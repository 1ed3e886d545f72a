/*
 * Drives DoWorkspace through a full cycle in one temporary workspace. It sets up acme-app with a
 * local builder plug-in, re-runs the setup to see the queued state, runs eclipse_unsetup, and
 * finally sets up a component. The acme-gen builder's code writes one file per scope recording
 * isBuild and isFirstCall, so the test can see how the builder was called for each scope. Each
 * step inspects the printed task log and the Eclipse files written into the project. The Workspace
 * owns the repository server process and is stopped after the test.
 */
package dorriria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 5: DoWorkspace's default task, eclipse_setup, and eclipse_unsetup. */
public class EclipseSetupTest {

    @TempDir
    Path tmp;

    /**
     * Set by the test body itself; tearDown uses it to stop the server process the Workspace
     * started.
     */
    Workspace ws;

    @AfterEach
    void tearDown() {
        ws.stop();
    }


    @Test
    void setsUpAndRemovesProjectsWithBothKindsOfBuilder() throws Exception {
        ws = new Workspace(tmp.toFile());
        ws.addModules();
        // a builder without an Eclipse nature, run in IDE mode
        ws.write("acme-gen/meta/module.xml", "<dorriria-module><dependencies>"
                + "<dependency source='public' org='dorriria' name='api' version='1.0'/></dependencies></dorriria-module>");
        ws.write("acme-gen/meta/module-build.xml", Workspace.JAVA_BUILDER);
        ws.write("acme-gen/meta/build-plugin.xml",
                "<dorriria-build-plugin><declare-builder class='acme.gen.Gen'/></dorriria-build-plugin>");
        ws.write("acme-gen/src/main/java/acme/gen/Gen.java", "package acme.gen;\n"
                + "import dorriria.api.*; import dorriria.api.plugin.*; import java.io.File;\n"
                + "public class Gen extends AbstractBuilder {\n"
                + "  public void build(IBuilderArgument a) throws BuildPluginException {\n"
                + "    File d = a.getOutputDir(\"java\"); d.mkdirs();\n"
                + "    try { java.nio.file.Files.writeString(new File(d, a.getScope() + \".txt\").toPath(),\n"
                + "        a.isBuild() + \" \" + a.isFirstCall()); }\n"
                + "    catch (java.io.IOException e) { throw new BuildPluginException(\"write\", e); }\n  }\n}\n");
        // acme-app lists the local gen builder before the public Java builder, and the log expects
        // acme-gen to be built as a release before acme-app is set up.
        ws.write("acme-app/meta/module-build.xml", "<dorriria-module-build><builder source='local' name='gen'/>"
                + "<builder source='public' org='dorriria' name='build.java' version='1.0'/></dorriria-module-build>");

        Programs.Result r = ws.doWorkspace("acme-app", "confs=x");
        Programs.assertContains(r.output, "- executing eclipse setup    module    dorriria/acme-lib-working",
                "- executing build release    module    dorriria/acme-gen-working",
                "- executing eclipse setup    module    dorriria/acme-app-working x");
        File app = new File(ws.dir, "acme-app");
        Programs.assertContains(Programs.read(new File(app, ".project")), "<name>acme-app</name>",
                "<name>org.eclipse.jdt.core.javabuilder</name>", "<nature>org.eclipse.jdt.core.javanature</nature>");
        Programs.assertContains(Programs.read(new File(app, ".classpath")), "kind=\"src\" path=\"/acme-lib\"",
                "kind=\"src\" path=\"gen/main/java\"", "kind=\"src\" path=\"src/main/java\"");
        // The configurations chosen through confs=x are stored as a JSON array in .configuration.
        assertEquals("[\"x\"]", Programs.read(new File(app, ".configuration")));
        // The generator writes "<isBuild> <isFirstCall>" into <scope>.txt below gen/<scope>/java:
        // the main scope gets "false true", the test scope "false false".
        assertEquals("false true", Programs.read(new File(app, "gen/main/java/main.txt")));
        assertEquals("false false", Programs.read(new File(app, "gen/test/java/test.txt")));

        // Running again with the same confs prints queued without (dirty); switching to confs=y
        // marks the setup dirty.
        Programs.assertContains(ws.doWorkspace("acme-app", "confs=x").output,
                "queued         eclipse setup    module    dorriria/acme-app-working x");
        Programs.assertContains(ws.doWorkspace("acme-app", "confs=y").output,
                "queued (dirty) eclipse setup    module    dorriria/acme-app-working y");

        ws.doWorkspace("acme-app", "task=eclipse_unsetup");
        // After unsetup, the Eclipse project files and the generated gen folder are all gone.
        for (String gone : new String[] { ".project", ".classpath", "gen" }) {
            assertFalse(new File(app, gone).exists(), gone);
        }

        // The component's assembly selects only the local lib module, so setting it up with
        // confs=debug first sets up acme-lib, then the component, and stores ["debug"].
        ws.write("acme-dist/meta/component.xml", "<dorriria-component/>");
        ws.write("acme-dist/meta/component-assembly.xml", "<dorriria-component-assembly><assembly release='d'>"
                + "<artifact name='d'><module-selection><include source='local' name='lib'/></module-selection>"
                + "</artifact></assembly></dorriria-component-assembly>");
        Programs.assertContains(ws.doWorkspace("acme-dist", "confs=debug").output,
                "- executing eclipse setup    module    dorriria/acme-lib-working",
                "- executing eclipse setup    component dorriria/acme-dist-working debug");
        assertEquals("[\"debug\"]", Programs.read(new File(ws.dir, "acme-dist/.configuration")));
    }
}
