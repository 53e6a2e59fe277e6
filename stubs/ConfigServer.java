package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the config server. Answers GET /config/query?imei=... (also as a proxy request with
 * the absolute URL) with the JSON of the file named at start, read anew for each request, and
 * prints each request.
 * Run: ConfigServer PORT CONFIG_FILE
 */
public class ConfigServer {

    private final HttpServer server;
    private final Path config;
    private final List<String> requests = new ArrayList<String>();

    public ConfigServer(int port, Path config) throws IOException {
        this.config = config;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The request URIs received so far. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String uri = ex.getRequestURI().toString();
        System.out.println("config: " + ex.getRequestMethod() + " " + uri);
        synchronized (requests) {
            requests.add(uri);
        }
        boolean known = "GET".equals(ex.getRequestMethod())
                && "/config/query".equals(ex.getRequestURI().getPath());
        byte[] body = known ? Files.readAllBytes(config) : "not found".getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", known ? "application/json" : "text/plain");
        ex.sendResponseHeaders(known ? 200 : 404, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        ConfigServer server = new ConfigServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("config server on port " + server.getPort());
    }
}
