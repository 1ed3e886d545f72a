/*
 * Creates Subversion repositories with svnadmin and svn, imports workspace projects into them, and
 * checks the printed log and the files produced. DoRelease runs from the acme-x folder, and
 * DoWorkspace runs from a checked-out project. Every DoRelease run points the public repository at
 * the Workspace's HTTP server and passes org=acme. The tests cover a component released at head,
 * on a branch and from a tag, and a source release zipped with meta, sources and seed. They also
 * cover a project whose upstream dependency lives in a second repository and must be pinned to a
 * revision before release. Revision numbers such as r4 follow from the order of commits within
 * each test.
 */
package dorriria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 6, 8 and 9: elements in Subversion repositories, through the stand-in svn provider. */
public class SvnJobsTest {

    @TempDir
    Path tmp;

    Workspace ws;
    String repo;
    File releaser;

    @BeforeEach
    void setUp() throws Exception {
        ws = new Workspace(tmp.toFile());
        repo = "file://" + tmp.resolve("repo");
        Programs.exec(tmp.toFile(), "svnadmin", "create", "repo");
        // acme-x is the folder DoRelease runs in; its releases and src output land below it.
        releaser = new File(ws.dir, "acme-x");
        releaser.mkdirs();
        // These seed files are later expected inside the source zip under _dorriria/seed.
        ws.write("_dorriria/seed/version", "0.7");
        ws.write("_dorriria/seed/build.xml", "<project/>");
    }

    @AfterEach
    void tearDown() {
        ws.stop();
    }

    /** imports the workspace project into the repository as the element's folder, and removes it */
    private void importProject(String project, String url, String folder) throws Exception {
        // The project lands at <url>/<project>/<folder>, for example repo/acme-app/trunk; removing
        // the working copy means later steps reach the project only through the repository.
        Programs.exec(ws.dir, "svn", "import", "-q", "-m", "add", project, url + "/" + project + "/" + folder);
        Programs.exec(ws.dir, "rm", "-rf", project);
    }

    private void addDistribution() throws Exception {
        ws.addModules();
        ws.addAssembler();
        // lib, app and zipper are committed as r1, r2 and r3 in that order, which makes the dist
        // import r4.
        for (String project : new String[] { "acme-lib", "acme-app", "acme-zipper" }) {
            importProject(project, repo, "trunk");
        }
        ws.write("acme-dist/meta/component.xml", "<dorriria-component><release name='dist'/></dorriria-component>");
        // Only acme-app's jar (dependencies='false') is fed to the zipper assembler, under the
        // input name jars.
        ws.write("acme-dist/meta/component-assembly.xml", "<dorriria-component-assembly><assembly release='d'>"
                + "<artifact name='d'><assembler source='local' name='zipper'><input name='jars'><module-selection>"
                + "<include source='local' name='app' dependencies='false'/></module-selection></input></assembler>"
                + "</artifact></assembly></dorriria-component-assembly>");
        importProject("acme-dist", repo, "trunk"); // r4
    }

    private Programs.Result doRelease(String... args) throws Exception {
        // The caller's arguments are appended after these defaults.
        List<String> all = new ArrayList<String>(List.of("override-repositories=public|http|" + ws.publicUrl,
                "org=acme"));
        Collections.addAll(all, args);
        return Programs.run(releaser, "dorriria.DoRelease", all.toArray(new String[0]));
    }


    @Test
    void releasesComponentAtHeadOnBranchAndByVersion() throws Exception {
        addDistribution();
        File out = tmp.resolve("out").toFile();
        // No revision is given, so head resolves to 4 and the local modules are fetched at rev_4.
        Programs.Result r = doRelease("name=dist", "repository-url=" + repo, "output-library=" + out);
        Programs.assertContains(r.output, "*using repository provider 'svn'", "head -> 4",
                "dorriria/acme-app-rev_4 -> fetching source", "- executing build release    component dorriria/acme-dist-rev_4");
        // The lister writes the title property, empty here, and then " key:file" for each
        // artifact, so the single app jar yields " jars:java.classes.jar".
        assertEquals(" jars:java.classes.jar", Programs.read(new File(releaser, "releases/dist-rev_4")));
        assertTrue(new File(out, "acme-dist/trunk/4/release/dist-rev_4").isFile(), r.output);
        assertTrue(new File(out, "acme-dist/trunk/4/meta/component.xml").isFile(), r.output);

        // Copying trunk to branches/b1 is commit r5; releasing with branch=b1 and revision=5
        // resolves the local modules from rev_head to rev_5.
        Programs.exec(ws.dir, "svn", "copy", "-q", "--parents", "-m", "branch", repo + "/acme-dist/trunk",
                repo + "/acme-dist/branches/b1"); // r5
        r = doRelease("name=dist", "repository-url=" + repo, "branch=b1", "revision=5");
        Programs.assertContains(r.output, "resolve: module    dorriria/acme-app-rev_head -> rev_5");
        assertTrue(new File(releaser, "releases/dist-branch_b1-rev_5").isFile(), r.output);

        // a tag pins its local modules to a revision
        ws.write("acme-dist/meta/component.xml", "<dorriria-component><release name='dist'/></dorriria-component>");
        ws.write("acme-dist/meta/component-assembly.xml", "<dorriria-component-assembly><assembly release='d'>"
                + "<artifact name='d'><assembler source='local' name='zipper' revision='4'><input name='jars'>"
                + "<module-selection><include source='local' name='app' revision='4'/></module-selection></input>"
                + "</assembler></artifact></assembly></dorriria-component-assembly>");
        importProject("acme-dist", repo, "tags/1.0");
        r = doRelease("name=dist", "repository-url=" + repo, "version=1.0");
        Programs.assertContains(r.output, "resolve: module    dorriria/acme-lib-rev_head -> rev_4");
        assertFalse(r.output.contains("\nhead -> "), r.output);
        // This selection drops dependencies='false', so acme-lib's jar is listed as well, giving
        // two entries.
        assertEquals(" jars:java.classes.jar jars:java.classes.jar",
                Programs.read(new File(releaser, "releases/dist-1.0")));
    }

    @Test
    void sourceReleaseHoldsMetaSourcesAndSeed() throws Exception {
        addDistribution();
        // source=true with output-directory=src writes dist-rev_4-source.zip below the releaser,
        // with every entry rooted at dist-rev_4/.
        Programs.Result r = doRelease("name=dist", "repository-url=" + repo, "revision=4", "source=true",
                "output-directory=src");
        List<String> entries = new ArrayList<String>();
        try (ZipFile zip = new ZipFile(new File(releaser, "src/dist-rev_4-source.zip"))) {
            zip.stream().forEach(e -> entries.add(e.getName()));
        }
        for (String e : new String[] { "dist-rev_4/_dorriria/seed/version", "dist-rev_4/_dorriria/seed/build.xml",
                "dist-rev_4/_dorriria/library/dorriria/acme-dist/trunk/4/meta/component-assembly.xml",
                "dist-rev_4/_dorriria/library/dorriria/acme-app/trunk/4/project/src/main/java/acme/app/Main.java",
                "dist-rev_4/_dorriria/library/dorriria/dorriria-build.java/1.0/meta/build-plugin.xml" }) {
            assertTrue(entries.contains(e), e + " in " + entries + "\n" + r.output);
        }
        // No entry lies under a release or build folder, and no unzipped dist-rev_4 folder is left
        // under src.
        assertFalse(entries.stream().anyMatch(e -> e.contains("/release/") || e.contains("/build/")), "" + entries);
        assertFalse(new File(releaser, "src/dist-rev_4").exists());
    }

    @Test
    void workspaceCheckoutFixesUpstreamRevisions() throws Exception {
        // A second repository, up, holds acme-core; acme-svc in repo declares it as the upstream
        // repository and depends on core without a revision.
        String upstream = "file://" + tmp.resolve("up");
        Programs.exec(tmp.toFile(), "svnadmin", "create", "up");
        ws.write("acme-core/meta/module.xml", "<dorriria-module/>");
        ws.write("acme-core/meta/module-build.xml", Workspace.JAVA_BUILDER);
        ws.write("acme-core/src/main/java/acme/core/Core.java", "package acme.core; public class Core {}");
        importProject("acme-core", upstream, "trunk"); // up r1
        ws.write("acme-svc/meta/module.xml", "<dorriria-module><repository name='upstream' type='svn' url='"
                + upstream + "' org='acme'/><dependencies><dependency source='upstream' name='core'/></dependencies>"
                + "</dorriria-module>");
        ws.write("acme-svc/meta/module-build.xml", Workspace.JAVA_BUILDER);
        ws.write("acme-svc/src/main/java/acme/svc/Svc.java", "package acme.svc; class Svc { acme.core.Core c; }");
        importProject("acme-svc", repo, "trunk");
        // Checking acme-svc out again gives a working copy in which module.revisions can later be
        // added and committed.
        Programs.exec(ws.dir, "svn", "checkout", "-q", repo + "/acme-svc/trunk", "acme-svc");
        File svc = new File(ws.dir, "acme-svc");

        // fetch_source resolves core's head to revision 1, fetches its source into the library
        // under trunk/1, and records "1" in meta/module.revisions.
        Programs.Result r = ws.doWorkspace("acme-svc", "task=fetch_source");
        Programs.assertContains(r.output, "resolve: module    dorriria/acme-core-rev_head -> rev_1",
                "dorriria/acme-core-rev_1 -> fetching source");
        assertTrue(new File(ws.dir, "_dorriria/library/dorriria/acme-core/trunk/1/project/src/main/java/acme/core/Core.java")
                .isFile(), r.output);
        assertTrue(Programs.read(new File(svc, "meta/module.revisions")).contains("\"1\""));

        // a release needs the upstream revision fixed in the element's meta
        r = doRelease("name=svc");
        Programs.assertContains(r.output, "... using location [workspace]/acme-svc to locate repository",
                "Upstream dependency not fixed to a revision");
        Programs.exec(svc, "svn", "add", "-q", "meta/module.revisions");
        Programs.exec(svc, "svn", "commit", "-q", "-m", "fix upstream");
        Programs.exec(ws.dir, "svn", "copy", "-q", "-m", "r2", upstream + "/acme-core/trunk", upstream + "/copy");
        r = doRelease("name=svc");
        Programs.assertContains(r.output, "resolve: module    dorriria/acme-core-rev_head -> rev_1",
                "- executing build release    module    dorriria/acme-svc-rev_");

        // the workspace moves to the upstream head, and ignores what it builds
        r = ws.doWorkspace("acme-svc", "task=build_release");
        Programs.assertContains(r.output, "resolve: module    dorriria/acme-core-rev_head -> rev_2");
        assertEquals("build\nrelease", Programs.exec(svc, "svn", "propget", "svn:ignore", ".").trim());
    }
}
