/*
 * STAND-IN support: the small HTTP server that the stand-ins for the operator's servers run on
 * (the JDK's com.sun.net.httpserver), answering JSON from a data file in stubs/data.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

abstract class JsonStandIn {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    final JsonObject data;
    private final HttpServer server;

    JsonStandIn(int port, Path dataFile) throws IOException {
        data = GSON.fromJson(Files.readString(dataFile), JsonObject.class);
        // The wildcard address, so "localhost" reaches it over IPv4 and IPv6 alike.
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, 400, null);
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    abstract void handle(HttpExchange exchange) throws IOException;

    /** A null body answers with the status alone. */
    static void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public void stop() {
        server.stop(0);
    }
}
