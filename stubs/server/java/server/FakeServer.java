// Stand-in for the app's server: a small in-memory replacement on the JDK's HTTP server, for the
// tests and the start. It answers the app's POSTs (form field "args" holding JSON, uploads add a
// multipart "file" part) from the State, serves stored pictures by path whatever the host (the app's
// picture hosts reach it as a proxy) and does the OpenGraph lookup of link posts.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FakeServer {

    /** A small solid JPEG, the bytes of every seeded picture. */
    public static final byte[] SEED_JPEG = Base64.getDecoder().decode("/9j/4AAQSkZJRgABAgAAAQABAAD/2wBDAAgGBgcGBQgHBwcJCQgKDBQNDAsLDBkSEw8UHRofHh0aHBwgJC4nICIsIxwcKDcpLDAxNDQ0Hyc5PTgyPC4zNDL/2wBDAQkJCQwLDBgNDRgyIRwhMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjL/wAARCAAgACADASIAAhEBAxEB/8QAHwAAAQUBAQEBAQEAAAAAAAAAAAECAwQFBgcICQoL/8QAtRAAAgEDAwIEAwUFBAQAAAF9AQIDAAQRBRIhMUEGE1FhByJxFDKBkaEII0KxwRVS0fAkM2JyggkKFhcYGRolJicoKSo0NTY3ODk6Q0RFRkdISUpTVFVWV1hZWmNkZWZnaGlqc3R1dnd4eXqDhIWGh4iJipKTlJWWl5iZmqKjpKWmp6ipqrKztLW2t7i5usLDxMXGx8jJytLT1NXW19jZ2uHi4+Tl5ufo6erx8vP09fb3+Pn6/8QAHwEAAwEBAQEBAQEBAQAAAAAAAAECAwQFBgcICQoL/8QAtREAAgECBAQDBAcFBAQAAQJ3AAECAxEEBSExBhJBUQdhcRMiMoEIFEKRobHBCSMzUvAVYnLRChYkNOEl8RcYGRomJygpKjU2Nzg5OkNERUZHSElKU1RVVldYWVpjZGVmZ2hpanN0dXZ3eHl6goOEhYaHiImKkpOUlZaXmJmaoqOkpaanqKmqsrO0tba3uLm6wsPExcbHyMnK0tPU1dbX2Nna4uPk5ebn6Onq8vP09fb3+Pn6/9oADAMBAAIRAxEAPwCpRRRX0B4YUUUUAFFFFABRRRQB/9k=");

    private final HttpServer http;
    private final Map<String, Handler> routes = new HashMap<>();
    private State state;
    private ExecutorService pool;

    private FakeServer(HttpServer http) {
        this.http = http;
        this.state = State.load();
    }

    /** Starts on 127.0.0.1 at the given port (0 = a free one). */
    public static FakeServer start(int port) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
            FakeServer s = new FakeServer(http);
            SessionEndpoints.register(s);
            UserEndpoints.register(s);
            EventEndpoints.register(s);
            ScreenEndpoints.register(s);
            http.createContext("/", s::serve);
            s.pool = Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "fake-server");
                t.setDaemon(true);
                return t;
            });
            http.setExecutor(s.pool);
            http.start();
            return s;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Reloads the seed, forgetting everything since. */
    public synchronized void reset() {
        state = State.load();
    }

    public synchronized State state() {
        return state;
    }

    /** Registers a POST endpoint at path (e.g. "/users/getUserProfile"). */
    public void route(String path, Handler h) {
        routes.put(path, h);
    }

    public static void main(String[] args) throws Exception {
        FakeServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Server replacement listening at " + s.baseUrl());
        Thread.currentThread().join();
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("POST".equals(ex.getRequestMethod())) {
                Handler h = routes.get(path);
                if (h == null && path.startsWith("/users/flag")) h = routes.get("/users/flag*");
                if (h == null) {
                    send(ex, 404, "text/plain", ("no endpoint " + path).getBytes(StandardCharsets.UTF_8));
                    return;
                }
                send(ex, 200, "application/json; charset=UTF-8", call(h, ex).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/opengraph/")) {
                String raw = ex.getRequestURI().getRawPath().substring("/opengraph/".length());
                JSONObject r = OpenGraph.lookup(URLDecoder.decode(raw, "UTF-8"));
                send(ex, 200, "application/json; charset=UTF-8", r.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                byte[] pic;
                synchronized (this) {
                    pic = state.picture(path);
                }
                if (pic == null) send(ex, 404, "text/plain", ("no picture " + path).getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, "image/jpeg", pic);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject call(Handler h, HttpExchange ex) throws Exception {
        byte[] body = readAll(ex.getRequestBody());
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Map<String, byte[]> parts = new HashMap<>();
        if (type.startsWith("multipart/")) {
            Multipart.parse(body, type, parts);
        } else {
            for (String kv : new String(body, StandardCharsets.UTF_8).split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) parts.put(URLDecoder.decode(kv.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(kv.substring(eq + 1), "UTF-8").getBytes(StandardCharsets.UTF_8));
            }
        }
        byte[] a = parts.get("args");
        String text = a == null ? "" : new String(a, StandardCharsets.UTF_8).trim();
        JSONObject args = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
        JSONObject reply;
        synchronized (this) {
            try {
                reply = h.handle(args, new Request(state, ex.getRequestURI().getPath(), args, parts.get("file")));
                if (reply == null) reply = new JSONObject();
                if (!reply.has("success")) reply.put("success", true);
            } catch (ApiError e) {
                reply = e.toJson();
            } catch (Exception e) {
                e.printStackTrace();
                reply = new ApiError(-1, "server failure: " + e).toJson();
            }
        }
        return reply;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(body);
        }
    }
}
