/*
 * STAND-IN for the HTTP release repository server that dorriria.repo.http.HttpRepository talks to
 * (the maker's download server cannot be had). It serves a library folder, as DoRelease
 * output-library=... writes one, from 127.0.0.1:
 *   GET <path>?command=list   a JSON array of the names in the folder (folders end in '/')
 *   GET <path>?command=isDir  JSON true or false
 *   GET <path>                the file
 * Start: java stubs/RepoServer.java LIBRARY_FOLDER PORT
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class RepoServer {

    public static void main(String[] args) throws IOException {
        final File root = new File(args[0]).getCanonicalFile();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/", exchange -> {
            try {
                answer(root, exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("Serving " + root + " at http://127.0.0.1:" + args[1] + "/");
    }

    private static void answer(File root, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
        File f = new File(root, path).getCanonicalFile();
        if (!f.equals(root) && !f.getPath().startsWith(root.getPath() + File.separator)) {
            send(exchange, 403, "outside the library: " + path);
            return;
        }
        String query = exchange.getRequestURI().getQuery();
        if ("command=isDir".equals(query)) {
            send(exchange, 200, f.isDirectory() ? "true" : "false");
        } else if ("command=list".equals(query) && f.isDirectory()) {
            String[] names = f.list();
            Arrays.sort(names);
            StringBuilder json = new StringBuilder("[");
            for (String name : names) {
                String listed = new File(f, name).isDirectory() ? name + "/" : name;
                json.append(json.length() > 1 ? "," : "").append('"')
                        .append(listed.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            }
            send(exchange, 200, json.append("]").toString());
        } else if (query == null && f.isFile()) {
            exchange.sendResponseHeaders(200, f.length());
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(f.toPath(), out);
            }
        } else {
            send(exchange, 404, "not in the library: " + path);
        }
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
