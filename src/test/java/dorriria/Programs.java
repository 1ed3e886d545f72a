/*
 * Helpers shared by the tests. They start a program or the repository server as a child java
 * process that uses this JVM's launcher, write and read UTF-8 files, run commands that must
 * succeed, and assert several substrings at once. Output is captured with stderr merged into
 * stdout, so assertions see both streams in one string.
 */
package dorriria;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs a program of this build the way a user does: a java command started inside a folder. */
public class Programs {

    /**
     * Exit code and combined stdout/stderr text of a finished program run.
     */
    public static class Result {
        public final int exitCode;
        public final String output;

        Result(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }
    }

    /**
     * Uses the running JVM's java launcher and class path, so the program sees the same compiled
     * classes as the tests; args follow the main class in the given order.
     */
    public static Result run(File dir, String mainClass, String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        // Closing stdin gives the program end of input at once, so a read from standard input
        // cannot block the test.
        p.getOutputStream().close();
        // All output is read before waitFor; waiting first could stall a child that fills the pipe
        // buffer.
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Result(p.waitFor(), output);
    }

    /** writes a file below root, making its folders */
    public static File write(File root, String path, String content) throws IOException {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** starts the stub repository server (stubs/RepoServer.java) on the library; returns its url */
    public static String startRepoServer(File library, List<Process> started) throws Exception {
        // Binds to port 0 to get a free port, then releases it so the server process can bind it.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/RepoServer.java", library.getPath(), "" + port).redirectErrorStream(true).start();
        // Recorded before the startup check, so the caller's list holds the process for
        // destruction even if the check throws.
        started.add(p);
        // Blocks until the server prints its first line; end of stream, or a line not starting
        // with "Serving", counts as a failed start.
        String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        if (line == null || !line.startsWith("Serving")) {
            throw new IllegalStateException("stub server did not start: " + line);
        }
        return "http://127.0.0.1:" + port + "/";
    }

    public static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** runs a command in dir; @return what it printed */
    public static String exec(File dir, String... command) throws Exception {
        Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A nonzero exit throws with the command and its output, so callers only ever receive the
        // output of successful commands.
        if (p.waitFor() != 0) {
            throw new IllegalStateException(String.join(" ", command) + " failed:\n" + output);
        }
        return output;
    }

    public static void assertContains(String text, String... parts) {
        for (String part : parts) {
            org.junit.jupiter.api.Assertions.assertTrue(text.contains(part), part + " in:\n" + text);
        }
    }
}
