package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the district's API server, which can't be had here: a small HTTP server on
 * 127.0.0.1 and a free port that answers the app's API calls from its own data (stubs/host/data/
 * api.json, copied into memory so that writes are seen by later reads). Point the app at it with
 * the setting ApiBaseUrl = baseUrl().
 */
public class ApiServer implements AutoCloseable {
    /** One endpoint: computes the answer from the request and the data. */
    public interface Handler {
        Object handle(Request request) throws IOException;
    }

    /** What a handler sees of a request. */
    public static class Request {
        public final HttpExchange exchange;
        public final Matcher path;
        public final String body;

        Request(HttpExchange exchange, Matcher path, String body) {
            this.exchange = exchange;
            this.path = path;
            this.body = body;
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }
    }

    /** An answer with a status other than 200. */
    public static class Status {
        public final int code;
        public final Object body;

        public Status(int code, Object body) {
            this.code = code;
            this.body = body;
        }
    }

    private static class Route {
        final String method;
        final Pattern path;
        final Handler handler;

        Route(String method, String path, Handler handler) {
            this.method = method;
            this.path = Pattern.compile(path);
            this.handler = handler;
        }
    }

    private final HttpServer server;
    private final List<Route> routes = new ArrayList<>();
    private final JsonObject data;

    private ApiServer() throws IOException {
        try (InputStream in = ApiServer.class.getResourceAsStream("/stubs/api.json")) {
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/", this::serve);
        routes();
        server.start();
    }

    public static ApiServer start() throws IOException {
        return new ApiServer();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    /** The server's data; a test may change it to set up a case. */
    public JsonObject data() {
        return data;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void route(String method, String path, Handler handler) {
        routes.add(new Route(method, path, handler));
    }

    private void routes() {
        // The required-update check: the app's build (header APP_BUILD) against the minimum build.
        route("GET", "/api/deprecated", request -> {
            int build = Integer.parseInt(request.header("APP_BUILD"));
            JsonObject answer = new JsonObject();
            answer.addProperty("deprecated", build < data.get("minimumBuild").getAsInt());
            return answer;
        });
        // Forgets a device's push token.
        route("DELETE", "/api/devices/([^/]+)", request -> {
            data.getAsJsonArray("deviceTokens").remove(new Gson().toJsonTree(request.path.group(1)));
            return new JsonObject();
        });
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Object answer = new Status(404, error("no such endpoint"));
            for (Route route : routes) {
                Matcher matcher = route.path.matcher(path);
                if (route.method.equals(exchange.getRequestMethod()) && matcher.matches()) {
                    synchronized (data) {
                        answer = route.handler.handle(new Request(exchange, matcher, body));
                    }
                    break;
                }
            }
            int code = 200;
            if (answer instanceof Status) {
                code = ((Status) answer).code;
                answer = ((Status) answer).body;
            }
            byte[] bytes = (answer instanceof JsonElement ? answer.toString() : new Gson().toJson(answer))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (RuntimeException e) {
            byte[] bytes = error(String.valueOf(e)).toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(400, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } finally {
            exchange.close();
        }
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }
}
