/*
 * Reads and writes whole files as UTF-8 text. Writing creates or truncates the file but does not
 * create missing parent directories.
 */
package dorriria.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class IOUtil {

    public static String fileToString(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    public static void stringToFile(String s, File f) throws IOException {
        Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
    }
}
