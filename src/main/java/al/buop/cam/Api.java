/*
 * Bridges the web UI to camera storage, ONVIF probing, activity launch and the LAN second-screen
 * link, returning JSON or plain strings and turning failures into empty or {"ok":false} results
 * instead of exceptions. Passwords leave only as the KEEP marker and RTSP URLs lose their
 * credentials, and save and probe swap KEEP back for the stored password of the same id. Every
 * change to the camera set is followed by MotionService.sync. The access key is created lazily and
 * persisted, and qr combines it with lanIp and LocalServer.port.
 */
package al.buop.cam;

import android.content.Context;
import android.content.Intent;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.SecureRandom;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every backend call of the UI, as a transport-neutral method returning a JSON
 * string (or void for actions). Errors are reported inside the returned JSON
 * instead of being thrown.
 */
final class Api {

    /**
     * Marker sent in place of a non-empty password; when it comes back, the stored password of the
     * camera with the same id is used, or "" if the id is missing or unknown.
     */
    static final String KEEP = "__keep__";
    private final Context ctx;
    final CamStore store;

    Api(Context c) {
        ctx = c.getApplicationContext();
        store = new CamStore(ctx);
    }

    // ---- camera set ---------------------------------------------------------

    String cams(boolean masked) {
        JSONArray a = store.all();
        // Unmasked output is the stored list as is, passwords and credentialed URLs included.
        if (!masked) return a.toString();
        JSONArray out = new JSONArray();
        for (int i = 0; i < a.length(); i++) {
            try {
                JSONObject o = new JSONObject(a.getJSONObject(i).toString());
                // An empty password stays empty, so the page can tell "none set" from "set but
                // hidden".
                o.put("pass", o.optString("pass").isEmpty() ? "" : KEEP);
                for (String k : new String[]{"rtspMain", "rtspSub", "rtspRaw"})
                    if (o.has(k)) o.put(k, strip(o.optString(k)));
                out.put(o);
            } catch (Exception ignore) { }
        }
        return out.toString();
    }

    String save(String json) {
        try {
            JSONObject c = new JSONObject(json);
            JSONObject prev = c.optString("id").isEmpty() ? null : store.get(c.optString("id"));
            if (KEEP.equals(c.optString("pass")))
                c.put("pass", prev == null ? "" : prev.optString("pass"));
            // Only URLs without '@' get the camera's user and pass embedded; URLs that already
            // carry a login are stored as given, and rtspRaw is not touched.
            for (String u : new String[]{"rtspMain", "rtspSub"}) {
                String url = c.optString(u);
                if (!url.isEmpty() && !url.contains("@")) {
                    c.put(u, Onvif.withLogin(url, c.optString("user"), c.optString("pass")));
                }
            }
            // The store assigns an id when none is given; any failure above returns "" instead,
            // which callers can treat as not saved.
            String id = store.save(c);
            MotionService.sync(ctx);
            return id;
        } catch (Exception e) { return ""; }
    }

    void remove(String id) {
        store.delete(id);
        MotionService.sync(ctx);
    }

    /** Probe endpoint + credentials. */
    String probe(String json) {
        JSONObject out = new JSONObject();
        try {
            JSONObject p = new JSONObject(json);
            String pass = p.optString("pass");
            if (KEEP.equals(pass)) {
                JSONObject prev = p.optString("id").isEmpty() ? null : store.get(p.optString("id"));
                pass = prev == null ? "" : prev.optString("pass");
            }
            String xaddr = p.optString("xaddr");
            if (xaddr.isEmpty())
                xaddr = "http://" + p.getString("host") + ":"
                        + p.optInt("port", 80) + "/onvif/device_service";
            out = new Onvif(xaddr, p.optString("user"), pass).probe();
            out.put("ok", true);
            // Endpoint only, never user:pass, goes back to the page.
            for (String u : new String[]{"rtspMain", "rtspSub"})
                out.put(u, strip(out.optString(u)));
        } catch (Exception e) {
            try {
                out.put("ok", false);
                out.put("error", e.getMessage() == null ? "Camera not reachable" : e.getMessage());
            } catch (Exception ignore) { }
        }
        return out.toString();
    }

    // ---- navigation / platform ---------------------------------------------

    void live(String cellsJson) {
        // NEW_TASK is needed because ctx is the application context; CLEAR_TOP brings an existing
        // LiveActivity forward.
        Intent it = new Intent(ctx, LiveActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (cellsJson != null && !cellsJson.isEmpty()) it.putExtra("start", cellsJson);
        ctx.startActivity(it);
    }

    boolean isTv() {
        return ctx.getPackageManager().hasSystemFeature(
                android.content.pm.PackageManager.FEATURE_LEANBACK);
    }

    /**
     * Largest grid offered: 20 cells on leanback devices, 8 otherwise.
     */
    int maxGrid() { return isTv() ? 20 : 8; }

    String version() {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Exception e) { return ""; }
    }

    // ---- second-screen access key ------------------------------------------

    /** Secret for the LAN access URL, created once and then reused. */
    synchronized String key() {
        // Any stored value shorter than 16 characters, including the empty default, is replaced;
        // synchronized so two first calls cannot store different keys.
        String k = store.setting("key", "");
        if (k.length() < 16) {
            // No look-alike characters.
            SecureRandom r = new SecureRandom();
            StringBuilder sb = new StringBuilder();
            // 32 symbols, so 20 draws give 32^20 = 2^100 possible keys.
            String alpha = "abcdefghijkmnpqrstuvwxyz23456789";
            for (int i = 0; i < 20; i++) sb.append(alpha.charAt(r.nextInt(alpha.length())));
            k = sb.toString();
            store.setSetting("key", k);
        }
        return k;
    }

    /** QR code (SVG) for the LAN access URL, or {"ok":false} while not yet available. */
    String qr() {
        try {
            String ip = lanIp();
            JSONObject r = new JSONObject();
            // Unavailable until a LAN address exists and the local server reports a port.
            if (ip == null || LocalServer.port == 0)
                return r.put("ok", false).toString();
            String url = "http://" + ip + ":" + LocalServer.port + "/?k=" + key();
            return r.put("ok", true).put("url", url).put("svg", QrGenerator.generateSvg(url)).toString();
        } catch (Exception e) { return "{\"ok\":false}"; }
    }

    /** The device's LAN address, or null. Wi-Fi/Ethernet preferred over other interfaces. */
    static String lanIp() {
        // The first site-local IPv4 address on a wlan* or eth* interface wins at once; otherwise
        // the first one seen on any other up, non-loopback interface; any exception gives null.
        String fallback = null;
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (!(a instanceof Inet4Address) || !a.isSiteLocalAddress()) continue;
                    String name = ni.getName();
                    if (name.startsWith("wlan") || name.startsWith("eth"))
                        return a.getHostAddress();
                    if (fallback == null) fallback = a.getHostAddress();
                }
            }
            return fallback;
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * Removes everything between "://" and the first '@'; a URL without a scheme, or with '@'
     * before "://", is returned unchanged.
     */
    static String strip(String url) {
        int s = url.indexOf("://"), at = url.indexOf('@');
        return (s > 0 && at > s) ? url.substring(0, s + 3) + url.substring(at + 1) : url;
    }

}
