/*
 * Updates the app in place from a fixed site. install checks the unknown-sources permission, then
 * a background thread fetches version.json, requires the APK URL to lie under SITE and a size
 * within MAX_APK, streams the file into a PackageInstaller session while hashing it, and commits
 * only when the SHA-256 matches. Progress lives in static volatile fields that the thread writes
 * and status() reads; the final result goes to UpdateReceiver. check compares versionCode values
 * without downloading anything.
 */
package al.buop.cam;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Updates the app from the website via a PackageInstaller session.
 *
 * Only the update site is allowed as a source, with size limit and SHA-256
 * checksum. The installation confirmation stays in the system; the result is
 * delivered to UpdateReceiver through an explicit PendingIntent.
 */
final class AppUpdater {

    private static final String SITE = "https://updates.example/";
    private static final String VERSION_URL = SITE + "version.json";
    /**
     * 60 MiB, i.e. 62,914,560 bytes, checked against the announced size and again while streaming.
     */
    private static final long MAX_APK = 60L * 1024 * 1024;
    /**
     * Mutability lets the installer add its status extras to the result intent.
     */
    private static final int FLAG_MUTABLE = 1 << 25; // PendingIntent.FLAG_MUTABLE, API 31

    // Progress of the background update, read by status().
    private static volatile String phase = "idle", message = "";
    /**
     * 0 to 100; stays 0 when version.json gives no size.
     */
    private static volatile int percent;

    static void report(String p, String m) { phase = p; message = m; }

    static String status() throws Exception {
        return new JSONObject()
                .put("phase", phase).put("message", message).put("percent", percent)
                .toString();
    }

    /** Compares this device's version with version.json on the website. */
    static String check(Context ctx) {
        // An update is available only when the remote versionCode exceeds the installed one; a
        // missing versionCode counts as 0, and any failure gives {"ok":false}.
        try {
            JSONObject remote = remoteVersion();
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            return new JSONObject()
                    .put("ok", true)
                    .put("current", pi.versionName)
                    .put("latest", remote.optString("versionName"))
                    .put("available", remote.optInt("versionCode") > pi.versionCode)
                    .toString();
        } catch (Exception e) {
            return "{\"ok\":false}";
        }
    }

    static synchronized void install(Context ctx) {
        // Because phase becomes "loading" inside this synchronized method before the thread
        // starts, a repeated tap cannot start a second download.
        if ("loading".equals(phase)) return;
        // On API 26 and later the settings page for this package is opened and nothing is
        // downloaded; the user taps Update again after granting.
        if (Build.VERSION.SDK_INT >= 26 && !ctx.getPackageManager().canRequestPackageInstalls()) {
            report("permission", "Allow \u201cbuop CAM\u201d to install unknown apps, go back and tap Update again.");
            try {
                ctx.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + ctx.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception e) {
                report("permission", "Open the device settings, allow \u201cbuop CAM\u201d under \u201cInstall unknown apps\u201d and try again.");
            }
            return;
        }
        percent = 0;
        report("loading", "Downloading update\u2026");
        new Thread(() -> {
            // Every failure, including a checksum mismatch, ends in the same generic error phase.
            try { downloadAndCommit(ctx); }
            catch (Exception e) { report("error", "Update failed. Check internet connection and storage."); }
        }).start();
    }

    private static void downloadAndCommit(Context ctx) throws Exception {
        JSONObject v = remoteVersion();
        String url = v.getString("url");
        // Lower-cased to match the lower-case hex built from the digest.
        String sha = v.getString("sha256").toLowerCase(Locale.ROOT);
        // -1 when absent: no upfront size check and no percentage, but the streaming limit still
        // applies.
        long size = v.optLong("size", -1);
        if (!url.startsWith(SITE) || size > MAX_APK) throw new SecurityException("Quelle nicht erlaubt");

        PackageInstaller inst = ctx.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams p =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        p.setAppPackageName(ctx.getPackageName());
        int sid = inst.createSession(p);
        // If anything fails before commit, finally abandons the session, discarding the partial
        // APK.
        boolean committed = false;
        try (PackageInstaller.Session s = inst.openSession(sid)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            HttpURLConnection c = open(url);
            long total = 0;
            try (InputStream in = c.getInputStream();
                 OutputStream out = s.openWrite("update.apk", 0, -1)) {
                byte[] buf = new byte[65536];
                for (int n; (n = in.read(buf)) >= 0; ) {
                    total += n;
                    // Caps the actual bytes, whatever size version.json claimed.
                    if (total > MAX_APK) throw new SecurityException("Datei zu groß");
                    md.update(buf, 0, n);
                    out.write(buf, 0, n);
                    // For example 15 MiB received of 60 MiB gives 25.
                    if (size > 0) percent = (int) Math.min(100, total * 100 / size);
                }
                s.fsync(out);
            } finally { c.disconnect(); }
            StringBuilder hex = new StringBuilder();
            // b & 0xff keeps negative bytes as two hex digits.
            for (byte b : md.digest()) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            if (!hex.toString().equals(sha)) throw new SecurityException("Prüfsumme falsch");

            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= 31 ? FLAG_MUTABLE : 0);
            // The session id as request code gives each session its own PendingIntent.
            PendingIntent pi = PendingIntent.getBroadcast(ctx, sid,
                    new Intent(ctx, UpdateReceiver.class), flags);
            // Set before commit, since the system's confirmation dialog appears after this call.
            report("confirm", "Please confirm the installation, then open buop CAM again.");
            s.commit(pi.getIntentSender());
            committed = true;
        } finally {
            if (!committed) inst.abandonSession(sid);
        }
    }

    private static JSONObject remoteVersion() throws Exception {
        HttpURLConnection c = open(VERSION_URL);
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Stops once 65536 bytes are buffered, so at most 65536 + 4095 bytes are read.
            for (int n; (n = in.read(buf)) >= 0 && o.size() < 65536; ) o.write(buf, 0, n);
            return new JSONObject(new String(o.toByteArray(), StandardCharsets.UTF_8));
        } finally { c.disconnect(); }
    }

    private static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so a 3xx answer fails the 200 check below.
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(10_000);
        c.setReadTimeout(30_000);
        c.setUseCaches(false);
        if (c.getResponseCode() != 200) { c.disconnect(); throw new IllegalStateException("Webseite antwortet nicht"); }
        return c;
    }

    private AppUpdater() { }
}
