/*
 * Sets up a release library holding two modules, acme-app depending on acme-lib, serves it over
 * HTTP through a repository server process, and runs DoRelease as an external java process from a
 * project folder. The test checks that the output library receives both the dependency's artifact
 * and the module's meta. It then runs the same release again and expects the fetch to be skipped.
 * Server processes go into a list shared with the teardown, so each one is destroyed after the
 * test.
 */
package dorriria;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 7: DoRelease from a release repository served by the stub server. */
public class DoReleaseHttpTest {

    @TempDir
    Path tmp;

    /**
     * Filled by Programs.startRepoServer and emptied of live processes in stopServers, so a server
     * does not outlive the test even when an assertion fails.
     */
    final List<Process> servers = new ArrayList<Process>();

    @AfterEach
    void stopServers() {
        servers.forEach(Process::destroy);
    }

    @Test
    void copiesTheModuleAndItsDependencyIntoTheOutputLibrary() throws Exception {
        File lib = tmp.resolve("lib").toFile();
        Programs.write(lib, "acme-lib/1.0/meta/module.xml", "<dorriria-module/>");
        Programs.write(lib, "acme-lib/1.0/release/_default/main/java.classes.jar", "lib");
        Programs.write(lib, "acme-app/1.0/meta/module.xml", "<dorriria-module><dependencies>"
                + "<dependency source='local' name='lib' version='1.0'/></dependencies></dorriria-module>");
        Programs.write(lib, "acme-app/1.0/release/_default/main/java.classes.jar", "app");
        String url = Programs.startRepoServer(lib, servers);
        File project = tmp.resolve("ws/acme-x").toFile();
        project.mkdirs();
        // Creates ws/_dorriria, a sibling of the project folder acme-x, which sits one level below
        // ws.
        new File(project, "../_dorriria").mkdirs();
        File out = tmp.resolve("out").toFile();

        String[] args = { "repository-type=http", "repository-url=" + url, "org=acme", "name=app", "version=1.0",
                "output-library=" + out };
        Programs.Result r = Programs.run(project, "dorriria.DoRelease", args);
        assertTrue(r.output.contains("- executing fetch artifacts  module    dorriria/acme-lib-1.0"), r.output);
        assertTrue(new File(out, "acme-lib/1.0/release/_default/main/java.classes.jar").isFile(), r.output);
        assertTrue(new File(out, "acme-app/1.0/meta/module.xml").isFile(), r.output);

        // The second run writes into the same output library, so acme-app, already fetched, is
        // reported as skipped rather than executed.
        r = Programs.run(project, "dorriria.DoRelease", args);
        assertTrue(r.output.contains("- skipping  fetch artifacts  module    dorriria/acme-app-1.0"), r.output);
    }
}
