/*
 * Stand-in for the broadcasting server, which is not in this repository. It serves only the paths the
 * app calls (shared/api.md is its contract), with in-memory state, on 127.0.0.1: 8080 the API, 8888 HLS,
 * 1935 the stream line. Plain JDK, no dependency. Start: see README ("The stand-in server").
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/** The server: ports, routing, sessions and users. Each area of the API lives in its own class. */
public final class StubServer {
    /** The server this class loader started, if any. */
    public static StubServer running;

    public interface Handler { Reply handle(Req r) throws Exception; }

    final Map<String, Handler> routes = new HashMap<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, User> sessions = new HashMap<>();
    /** Added to the clock, so a run can move time on (e.g. past a ring time). */
    private long clockOffset;

    final Accounts accounts;
    final Media media;
    final Chat chat;
    final Social social;
    final Calls calls;

    private HttpServer api, hls;
    private ServerSocket stream;

    StubServer() {
        accounts = new Accounts(this);
        media = new Media(this);
        chat = new Chat(this);
        social = new Social(this);
        calls = new Calls(this);
    }

    /** Starts on the given address (127.0.0.1) and remembers the server in {@link #running}. */
    public static synchronized StubServer start(String bind) throws IOException {
        StubServer s = new StubServer();
        try {
            s.bind(bind);
        } catch (IOException e) {
            if (s.api != null) s.api.stop(0);
            if (s.hls != null) s.hls.stop(0);
            if (s.stream != null) s.stream.close();
            throw e;
        }
        running = s;
        return s;
    }

    private void bind(String bind) throws IOException {
        StubServer s = this;
        s.api = HttpServer.create(new InetSocketAddress(bind, 8080), 50);
        s.api.createContext("/", ex -> s.serve(ex, false));
        s.api.setExecutor(Executors.newCachedThreadPool());
        s.hls = HttpServer.create(new InetSocketAddress(bind, 8888), 50);
        s.hls.createContext("/", ex -> s.serve(ex, true));
        s.hls.setExecutor(Executors.newCachedThreadPool());
        s.stream = new ServerSocket();
        s.stream.setReuseAddress(true);
        s.stream.bind(new InetSocketAddress(bind, 1935));
        s.api.start();
        s.hls.start();
        Thread t = new Thread(() -> {
            while (!s.stream.isClosed()) {
                try {
                    Socket c = s.stream.accept();
                    new Thread(() -> s.media.stream(c), "stream-line").start();
                } catch (IOException e) { /* closed */ }
            }
        }, "stream-accept");
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        api.stop(0);
        hls.stop(0);
        try { stream.close(); } catch (IOException ignored) { }
        if (running == this) running = null;
    }

    public static void main(String[] args) throws IOException {
        String bind = args.length > 0 ? args[0] : "127.0.0.1";
        start(bind);
        System.out.println("Stand-in server on " + bind + ": API 8080, HLS 8888, stream 1935");
    }

    long now() { synchronized (this) { return System.currentTimeMillis() + clockOffset; } }

    /** Takes a live channel off air by closing its stream connection (a test's "server drops the stream"). */
    public synchronized void dropStream(String channelId) { media.drop(channelId); }

    /** Moves the server's clock on by ms. */
    public synchronized void advance(long ms) { clockOffset += ms; }

    /** Registers a handler for "GET /path" or "POST /path" on the API port. */
    void route(String methodAndPath, Handler h) { routes.put(methodAndPath, h); }

    User user(String name) { return name == null ? null : users.get(name.trim().toLowerCase(Locale.ROOT)); }

    /** The user of that name; 404 when there is none. */
    User known(String name) {
        User u = user(name);
        if (u == null) throw new Fail(404, "No such user");
        return u;
    }

    private void serve(HttpExchange ex, boolean hlsPort) throws IOException {
        Reply reply;
        try {
            Req r = new Req(this, ex);
            synchronized (this) {
                if (hlsPort) {
                    reply = media.hls(r);
                } else {
                    Handler h = routes.get(r.method + " " + r.path);
                    reply = h == null ? Reply.error(404, "Not found") : h.handle(r);
                }
            }
        } catch (Fail f) {
            reply = Reply.error(f.code, f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.error(500, "Server error");
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        byte[] body = reply.body;
        ex.sendResponseHeaders(reply.code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
        ex.close();
    }

    /** A request: method, path, query and form parameters, and the signed-in user (bearer token). */
    public static final class Req {
        final String method, path, token;
        /** The host name the client used, without the port. */
        final String host;
        final Map<String, String> params = new HashMap<>();
        final StubServer server;

        Req(StubServer server, HttpExchange ex) throws IOException {
            this.server = server;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getRawPath();
            parse(ex.getRequestURI().getRawQuery());
            try (InputStream in = ex.getRequestBody()) {
                parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            String h = ex.getRequestHeaders().getFirst("Host");
            host = h == null || h.isEmpty() ? "127.0.0.1" : h.replaceFirst(":\\d+$", "");
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        }

        private void parse(String s) {
            if (s == null || s.isEmpty()) return;
            for (String kv : s.split("&")) {
                int i = kv.indexOf('=');
                String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
                String v = i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8);
                params.put(k, v);
            }
        }

        /** A parameter from the query or the form body, "" when absent. */
        String p(String name) { String v = params.get(name); return v == null ? "" : v.trim(); }
        long num(String name) { try { return Long.parseLong(p(name)); } catch (NumberFormatException e) { return 0; } }
        boolean flag(String name) { return "true".equalsIgnoreCase(p(name)); }

        /** The signed-in user, or null. */
        User user() { return token.isEmpty() ? null : server.sessions.get(token); }

        /** The signed-in user; 401 when there is none. */
        User me() {
            User u = user();
            if (u == null) throw new Fail(401, "Your sign-in ended. Sign in again.");
            return u;
        }
    }

    /** An answer: status, content type and body. */
    public static final class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }

        static Reply json(int code, Object value) {
            return new Reply(code, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
        }
        static Reply ok(Object... kv) { return json(200, Json.obj(kv)); }
        static Reply error(int code, String text) { return json(code, Json.obj("error", text)); }

        /** A one-colour 64x64 PNG: the placeholder for every picture. */
        static Reply png(int rgb) throws IOException {
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return new Reply(200, "image/png", out.toByteArray());
        }
    }

    /** Thrown by a handler to answer {"error": message} with the code. */
    static final class Fail extends RuntimeException {
        final int code;
        Fail(int code, String message) { super(message); this.code = code; }
    }
}
