/*
 * Fetches HTTP URLs into a file, a UTF-8 string or parsed json-simple values. All three go through
 * open, which accepts only status 200.
 */
package dorriria.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.simple.JSONValue;
import org.json.simple.parser.ParseException;

public class HttpUtil {

    private static InputStream open(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // This call performs the request. Any other code, including 201 or 204, becomes an
        // IOException naming the code, message and URL.
        int code = c.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            c.disconnect();
            throw new IOException("HTTP " + code + " " + c.getResponseMessage() + ": " + url);
        }
        return c.getInputStream();
    }

    /** downloads the url into the file */
    public static void get(String url, File f) throws IOException {
        try (InputStream in = open(url)) {
            // Parent directories are made only after the request succeeds, so a failed request
            // leaves the filesystem untouched; an existing file is replaced.
            f.getParentFile().mkdirs();
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public static String getString(String url) throws IOException {
        try (InputStream in = open(url)) {
            // Reads the whole body into memory and decodes it as UTF-8, whatever charset the
            // server declares.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static Object getJson(String url) throws IOException, ParseException {
        return JSONValue.parseWithException(getString(url));
    }
}
