// Stand-in for the app's API server (stubs/): the real one cannot be had. A small JDK-only HTTP
// server on 127.0.0.1 that answers LumiApi's endpoints from in-memory state seeded by seed.json.
// Tests and the app's start run it on a free port and point the default shared preference
// "api_url" at baseUrl().
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ApiServer {

    /** Answers one request; throws ApiServer.Failure to answer with an error status. */
    public interface Handler {
        void handle(Call call) throws IOException;
    }

    public static final class Failure extends RuntimeException {
        final int status;

        public Failure(int status, String error) {
            super(error);
            this.status = status;
        }
    }

    private static final class Route {
        final String method;
        final Pattern path;
        final boolean authorised;
        final Handler handler;

        Route(String method, String path, boolean authorised, Handler handler) {
            this.method = method;
            this.path = Pattern.compile(path);
            this.authorised = authorised;
            this.handler = handler;
        }
    }

    public final Store store;
    private final HttpServer http;
    private final List<Route> routes = new ArrayList<>();
    /** "METHOD path" -> the error status its next request gets (see refuseNext). */
    private final Map<String, Integer> refusals = new java.util.concurrent.ConcurrentHashMap<>();
    /** When set, every answer carries "Cache-Control: no-cache", as a server that forbids caching sends. */
    public volatile boolean forbidCaching;

    private ApiServer(Store store) throws IOException {
        this.store = store;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::dispatch);
        Accounts.register(this);
        People.register(this);
        Interests.register(this);
        Stories.register(this);
        Images.register(this);
    }

    /** Starts a server on a free port of 127.0.0.1, seeded from seed.json. */
    public static ApiServer start() throws IOException {
        ApiServer server = new ApiServer(Store.seeded());
        server.http.start();
        return server;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Answers the next request of this method and exact path with this error status, once (error paths). */
    public void refuseNext(String method, String path, int status) {
        refusals.put(method + " " + path, status);
    }

    /** Adds an endpoint; pathRegex must match the whole path, its groups reach the handler. */
    public void route(String method, String pathRegex, boolean authorised, Handler handler) {
        routes.add(new Route(method, pathRegex, authorised, handler));
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            if (forbidCaching) exchange.getResponseHeaders().set("Cache-Control", "no-cache");
            Integer refused = refusals.remove(exchange.getRequestMethod() + " " + path);
            if (refused != null) throw new Failure(refused, "refused");
            boolean pathKnown = false;
            for (Route route : routes) {
                Matcher matcher = route.path.matcher(path);
                if (!matcher.matches()) continue;
                pathKnown = true;
                if (!route.method.equals(exchange.getRequestMethod())) continue;
                synchronized (store) {
                    Call call = new Call(exchange, matcher);
                    if (route.authorised) call.user = store.userForToken(bearerToken(exchange));
                    route.handler.handle(call);
                }
                return;
            }
            throw new Failure(pathKnown ? 405 : 404, "no_such_endpoint");
        } catch (Failure f) {
            send(exchange, f.status, Json.write(Json.object("error", f.getMessage())).getBytes(StandardCharsets.UTF_8), "application/json");
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, Json.write(Json.object("error", String.valueOf(e))).getBytes(StandardCharsets.UTF_8), "application/json");
        } finally {
            exchange.close();
        }
    }

    private static String bearerToken(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) throw new Failure(401, "not_authorised");
        return header.substring("Bearer ".length()).trim();
    }

    static void send(HttpExchange exchange, int status, byte[] body, String contentType) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** One request as a handler sees it. */
    public static final class Call {
        public final HttpExchange exchange;
        private final Matcher path;
        /** The signed-in user's record, for authorised routes. */
        public Map<String, Object> user;
        private byte[] body;

        Call(HttpExchange exchange, Matcher path) {
            this.exchange = exchange;
            this.path = path;
        }

        /** A group of the route's path pattern, URL-decoded. */
        public String pathPart(int group) {
            return decode(path.group(group));
        }

        /** This server's address as the client reached it (from the Host header), for URLs it hands out. */
        public String base() {
            String host = exchange.getRequestHeaders().getFirst("Host");
            return host != null ? "http://" + host : "http://127.0.0.1:" + exchange.getLocalAddress().getPort();
        }

        public Map<String, String> query() {
            return decodeForm(exchange.getRequestURI().getRawQuery());
        }

        public byte[] bodyBytes() throws IOException {
            if (body == null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = exchange.getRequestBody()) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                }
                body = out.toByteArray();
            }
            return body;
        }

        public Map<String, Object> json() throws IOException {
            try {
                return Json.parseObject(new String(bodyBytes(), StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                throw new Failure(400, "bad_json");
            }
        }

        public Map<String, String> form() throws IOException {
            return decodeForm(new String(bodyBytes(), StandardCharsets.UTF_8));
        }

        public void reply(Object json) throws IOException {
            send(exchange, 200, Json.write(json).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }

        public void reply(byte[] bytes, String contentType) throws IOException {
            send(exchange, 200, bytes, contentType);
        }

        private static Map<String, String> decodeForm(String raw) {
            Map<String, String> values = new HashMap<>();
            if (raw == null || raw.isEmpty()) return values;
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq < 0) values.put(decode(pair), "");
                else values.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
            return values;
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
