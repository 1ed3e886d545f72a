/*
 * Runs both programs as external processes from a bare project folder. It checks the option
 * listing printed for "?" and checks that unknown, invalid or missing options end with exit code 1
 * and a message. As the expected strings show, the listing writes each option as name=<type>
 * followed by /default, or by * for a required one.
 */
package dorriria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 1: the options of both programs, and their errors. */
public class OptionsTest {

    @TempDir
    Path tmp;

    @Test
    void printsOptionsWithDefaults() throws Exception {
        File project = tmp.resolve("acme-app").toFile();
        project.mkdirs();
        // The project option's default is the folder's name, acme-app.
        Programs.Result r = Programs.run(project, "dorriria.DoWorkspace", "?");
        assertEquals(0, r.exitCode);
        assertTrue(r.output.contains("task=<Task>/eclipse_setup"), r.output);
        assertTrue(r.output.contains("project=<String>/acme-app"), r.output);
        assertTrue(r.output.contains("no-skipping=<boolean>/false"), r.output);

        r = Programs.run(project, "dorriria.DoRelease", "?");
        assertEquals(0, r.exitCode);
        assertTrue(r.output.contains("org=<String>*"), r.output);
        assertTrue(r.output.contains("repository-type=<String>/svn"), r.output);
    }

    @Test
    void badOrMissingOptionsExitWithTheirError() throws Exception {
        File project = tmp.resolve("acme-app").toFile();
        project.mkdirs();
        // The misspelled option and the missing _dorriria folder are both reported by the same
        // run.
        Programs.Result r = Programs.run(project, "dorriria.DoWorkspace", "tsak=build_release");
        assertEquals(1, r.exitCode);
        assertTrue(r.output.contains("Invalid configuration property: tsak"), r.output);
        assertTrue(r.output.contains("_dorriria directory does not exist"), r.output);

        // With _dorriria present above the project, the only error left is the unknown task value.
        new File(tmp.toFile(), "_dorriria").mkdirs();
        r = Programs.run(project, "dorriria.DoWorkspace", "task=build_it");
        assertEquals(1, r.exitCode);
        assertTrue(r.output.contains("Expected one of 'eclipse_setup,eclipse_unsetup,build_release"), r.output);

        r = Programs.run(project, "dorriria.DoRelease", "name=app");
        assertEquals(1, r.exitCode);
        assertTrue(r.output.contains("Required field 'org' not set"), r.output);
    }
}
