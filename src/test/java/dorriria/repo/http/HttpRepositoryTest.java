/*
 * Runs HttpRepository against a throwaway JDK HttpServer on loopback and checks two ways fetchMeta
 * must fail. In the first, the server answers 404 for an element's list command. In the second,
 * the listing names a file that climbs out of the target folder. Both must surface as
 * RepositoryPluginException with a message naming the cause, and the escaping name must leave no
 * file behind in the temporary folder.
 */
package dorriria.repo.http;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dorriria.api.repo.RepositoryPluginException;
import dorriria.core.impl.EKey;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class HttpRepositoryTest {

    @TempDir
    Path tmp;

    @Test
    void missingElementAndEscapingNameFailWithTheRepositorysError() throws Exception {
        // Port 0 lets the system pick a free port, which getAddress reads back for the repository
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only requests under /acme-evil/ get the listing. Every other request gets a 404 with
            // no body (length -1), so the acme/none key fails on its list command.
            boolean evil = exchange.getRequestURI().getPath().startsWith("/acme-evil/");
            byte[] body = "[\"../../escaped\"]".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(evil ? 200 : 404, evil ? body.length : -1);
            if (evil) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        try {
            HttpRepository repo = new HttpRepository("dorriria",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/");
            File meta = tmp.resolve("meta").toFile();
            String missing = assertThrows(RepositoryPluginException.class,
                    () -> repo.fetchMeta(meta, EKey.newVersioned(null, "dorriria", "acme", "none", "1.0")))
                    .getMessage();
            assertTrue(missing.startsWith("Problem requesting command 'list'"), missing);
            assertTrue(missing.contains("404"), missing);

            String escaping = assertThrows(RepositoryPluginException.class,
                    () -> repo.fetchMeta(meta, EKey.newVersioned(null, "dorriria", "acme", "evil", "1.0")))
                    .getMessage();
            assertTrue(escaping.startsWith("Invalid file name '../../escaped' listed by"), escaping);
            assertFalse(tmp.resolve("escaped").toFile().exists());
        } finally {
            // Stopping in finally frees the port even when an assertion above fails.
            server.stop(0);
        }
    }
}
