/*
 * Serves the app's HTML page and a JSON call endpoint over plain HTTP so another device on the
 * network can use the same Api operations as the on-screen bridge. start() binds the first free
 * port of 8282–8285 and runs an accept loop on a daemon thread, which hands each socket to
 * handle() on its own thread. handle() reads the header block and a Content-Length body, then
 * routes: a GET of the page checks the key from the "k" query parameter, and a POST to /api/<name>
 * checks the X-Key header and dispatches the JSON-array body through call(). Every response closes
 * the connection; stop() closes the listening socket and resets port to 0.
 */
package al.buop.cam;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Small HTTP server so the app's page can be opened from another device on
 * the network with the access key. The @JavascriptInterface bridge serves the
 * TV's own UI; both sit on the same Api methods.
 */
final class LocalServer {

    /**
     * Volatile because other threads read it without the lock; it stays 0 when none of the four
     * ports could be bound.
     */
    static volatile int port; // 0 until bound
    private static ServerSocket server;
    private static Api api;
    private static Context ctx;

    static synchronized void start(Context c) {
        // A second start while bound does nothing, so api and ctx are replaced only on a fresh
        // start.
        if (server != null) return;
        ctx = c.getApplicationContext();
        api = new Api(ctx);
        // The ports are tried in order and the first successful bind wins, with a backlog of 16
        // pending connections.
        for (int p : new int[]{8282, 8283, 8284, 8285}) {
            try {
                ServerSocket ss = new ServerSocket();
                // Address reuse lets a rebind right after stop() succeed while old connections on
                // that port are still in TIME_WAIT.
                ss.setReuseAddress(true);
                ss.bind(new InetSocketAddress(p), 16);
                server = ss;
                port = p;
                break;
            } catch (Exception ignored) {
            }
        }
        if (server == null) return;
        // The loop keeps its own reference, so it goes on watching the socket it started with even
        // after stop() nulls the field or a later start() binds a new one.
        ServerSocket ss = server;
        Thread t = new Thread(() -> {
            // stop() closes the socket, which makes accept() throw; the loop then sees it closed and
            // ends. Each connection is handled on its own thread.
            while (!ss.isClosed()) {
                try {
                    Socket s = ss.accept();
                    new Thread(() -> handle(s)).start();
                } catch (Exception ignored) {
                }
            }
        }, "local-server");
        t.setDaemon(true);
        t.start();
    }

    static synchronized void stop() {
        try {
            if (server != null) server.close();
        } catch (Exception ignored) {
        }
        server = null;
        port = 0;
    }

    private static void handle(Socket s) {
        // Try-with-resources closes the socket on every return and on any exception, and the catch
        // below drops errors without a reply.
        try (s) {
            // A client that stalls for 60 s makes a read throw, which ends this handler silently.
            s.setSoTimeout(60000);
            InputStream in = s.getInputStream();
            String head = readHead(in);
            if (head == null) return;
            // For "POST /api/cams HTTP/1.1", lines[0] splits into method "POST" and target
            // "/api/cams".
            String[] lines = head.split("\r\n");
            String[] first = lines[0].split(" ");
            if (first.length < 2) return;
            String method = first[0], target = first[1];

            int len = 0;
            String headerKey = "";
            // Header names match case-insensitively; 15 and 6 are the lengths of "content-length:"
            // and "x-key:". A later duplicate header overrides an earlier one, and a non-numeric
            // length throws, so the connection closes with no reply.
            for (String l : lines) {
                String low = l.toLowerCase(Locale.US);
                if (low.startsWith("content-length:")) len = Integer.parseInt(l.substring(15).trim());
                if (low.startsWith("x-key:")) headerKey = l.substring(6).trim();
            }
            // The cap is checked before the body buffer is allocated.
            if (len > 64 * 1024) {
                send(s, 413, "text/plain", "Too large");
                return;
            }
            byte[] body = new byte[len];
            int o = 0;
            while (o < len) { // fill the body despite TCP fragmentation
                int r = in.read(body, o, len - o);
                // If the stream ends early, the unread tail of body stays zero bytes.
                if (r < 0) break;
                o += r;
            }

            // For example, "/?k=abc" gives path "/" and qs "k=abc"; without a '?' the query string
            // is "".
            String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
            String qs = target.contains("?") ? target.substring(target.indexOf('?') + 1) : "";

            if ("GET".equals(method) && ("/".equals(path) || "/index.html".equals(path))) {
                if (!ok(param(qs, "k"))) {
                    send(s, 403, "text/html; charset=utf-8", denied());
                    return;
                }
                send(s, 200, "text/html; charset=utf-8", asset("index.html"));
                return;
            }
            if ("POST".equals(method) && path.startsWith("/api/")) {
                if (!ok(headerKey)) {
                    send(s, 403, "application/json", "{\"error\":\"key\"}");
                    return;
                }
                // The body must be a JSON array, and malformed JSON throws, so no reply is sent;
                // an empty body becomes an empty argument list.
                JSONArray args = len > 0 ? new JSONArray(new String(body, StandardCharsets.UTF_8)) : new JSONArray();
                // Stripping the five characters of "/api/" turns "/api/save" into "save"; an
                // unknown name yields null, which is sent as {"r":null}.
                Object r = call(path.substring(5), args);
                send(s, 200, "application/json", new JSONObject().put("r", r == null ? JSONObject.NULL : r).toString());
                return;
            }
            send(s, 404, "text/plain", "Not found");
        } catch (Exception e) {
        }
    }

    private static Object call(String m, JSONArray a) {
        switch (m) {
            case "cams":
                // Passes true where the bridge passes false.
                return api.cams(true);
            case "version":
                return api.version();
            case "isTv":
                return api.isTv();
            case "maxGrid":
                return api.maxGrid();
            case "probe":
                return api.probe(a.optString(1)); // argument 0 (id) is not used remotely
            case "discover":
                return Onvif.discover(4000).toString();
            case "live":
                api.live(a.optString(0));
                return true;
            case "save":
                return api.save(a.optString(0));
            case "remove":
                api.remove(a.optString(0));
                return true;
            case "setting":
                // safeKey turns a read of "key" into a read of the "_" setting, so this route
                // cannot return the access key.
                return api.store.setting(safeKey(a.optString(0)), a.optString(1));
            case "setSetting":
                // The "key" setting is the access token and can't be changed remotely.
                if (!"key".equals(a.optString(0)))
                    api.store.setSetting(safeKey(a.optString(0)), a.optString(1));
                return true;
            case "login":
                return a.optString(0);
            default:
                return null;
        }
    }

    private static String safeKey(String k) {
        return "key".equals(k) ? "_" : k;
    }

    private static boolean ok(String k) {
        // A missing or empty key never passes. MessageDigest.isEqual compares without stopping at
        // the first differing byte.
        if (k == null || k.isEmpty()) return false;
        return MessageDigest.isEqual(
            k.getBytes(StandardCharsets.UTF_8), api.key().getBytes(StandardCharsets.UTF_8));
    }

    private static String param(String qs, String name) {
        // Pairs without '=' or with an empty name are skipped, and the first match is URL-decoded.
        // For example, "a=1&k=x%20y" with name "k" gives "x y"; an absent or undecodable value
        // gives "".
        for (String p : qs.split("&")) {
            int i = p.indexOf('=');
            if (i > 0 && p.substring(0, i).equals(name))
                try { return URLDecoder.decode(p.substring(i + 1), "UTF-8"); } catch (Exception e) { return ""; }
        }
        return "";
    }

    /** Reads until the blank line ending the request headers. */
    private static String readHead(InputStream in) throws Exception {
        // seq tracks progress through "\r\n\r\n": \r moves 0→1 and 2→3, \n moves 1→2 and 3→4, and
        // any other byte resets it. Reading one byte at a time leaves the body unread in the
        // stream. The method returns null at end of stream or past 16384 bytes.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int seq = 0;
        while (true) {
            int c = in.read();
            if (c < 0) return null;
            b.write(c);
            if (b.size() > 16384) return null;
            if (c == '\r' && (seq == 0 || seq == 2)) seq++;
            else if (c == '\n' && (seq == 1 || seq == 3)) seq++;
            else seq = 0;
            if (seq == 4) return b.toString("UTF-8");
        }
    }

    private static byte[] asset(String name) throws Exception {
        // The whole asset is read into memory so its length can go into Content-Length.
        try (InputStream in = ctx.getAssets().open(name)) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
            return b.toByteArray();
        }
    }

    private static String denied() {
        return "<!DOCTYPE html><meta name=viewport content='width=device-width'>"
            + "<body style='background:#0b1220;color:#eef4fb;font:18px system-ui;padding:40px;text-align:center'>"
            + "<h2>buop CAM</h2><p>Please scan the QR code on your TV again.</p></body>";
    }

    private static void send(Socket s, int code, String type, String text) throws Exception {
        send(s, code, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(Socket s, int code, String type, byte[] body) throws Exception {
        OutputStream out = s.getOutputStream();
        // One request per socket matches "Connection: close"; no-store keeps the page and API
        // answers out of caches.
        out.write(("HTTP/1.1 " + code + " OK\r\n"
            + "Content-Type: " + type + "\r\n"
            + "Content-Length: " + body.length + "\r\n"
            + "Cache-Control: no-store\r\n"
            + "X-Frame-Options: DENY\r\n"
            + "Referrer-Policy: no-referrer\r\n"
            + "Connection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.flush();
    }
}
