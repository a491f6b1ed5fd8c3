/*
 * Stand-in for the route server, which cannot be had here: a small HTTP server on 127.0.0.1 that
 * answers the app's requests from a catalogue folder. Its port (system property routeserver.port,
 * default 8765) and its catalogue folder (first argument, or system property routeserver.catalogue,
 * default stubs/catalogue) are settings.
 */
package routeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class RouteServer {

    public static final int DEFAULT_PORT = 8765;

    protected final HttpServer server;
    protected final File catalogue;

    public RouteServer(int port, File catalogue) throws IOException {
        this.catalogue = catalogue;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        new RouteHandlers(this).register();
    }

    public static void main(String[] args) throws IOException {
        File catalogue = new File(args.length > 0 ? args[0] : System.getProperty("routeserver.catalogue", "stubs/catalogue"));
        RouteServer routeServer = new RouteServer(Integer.getInteger("routeserver.port", DEFAULT_PORT), catalogue).start();
        System.out.println("Route server on 127.0.0.1:" + routeServer.getPort() + " serving " + catalogue.getAbsolutePath());
    }

    public File getCatalogue() {
        return catalogue;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * Answers the requests whose path starts with the given path.
     */
    public void handle(String path, HttpHandler handler) {
        server.createContext(path, exchange -> {
            try {
                handler.handle(exchange);
            } catch (RuntimeException | IOException e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
    }

    public RouteServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void sendJson(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    public static void notFound(HttpExchange exchange) throws IOException {
        send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The decoded query parameters of the request; a repeated name keeps its last value.
     */
    public static Map<String, String> query(HttpExchange exchange) throws UnsupportedEncodingException {
        Map<String, String> parameters = new LinkedHashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                String name = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                parameters.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return parameters;
    }
}
