/*
 * Hosts the whole UI as one WebView page loaded from assets and gives its JavaScript a Bridge
 * object named "Cam", whose methods forward to the same Api methods the local HTTP server uses.
 * onCreate also starts LocalServer and MotionService and sends motion events into the page;
 * onDestroy stops the server and detaches the listener. Slow work such as discovery, probing and
 * update checks runs on new threads, and its results come back to the page as App.* calls made
 * through js().
 */
package al.buop.cam;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All screens live in one offline HTML page (assets/index.html), which talks
 * to the app through the bridge below.
 */
public class MainActivity extends Activity {

    private WebView web;
    private Api api;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        api = new Api(this);

        web = new WebView(this);
        web.setBackgroundColor(Color.parseColor("#0b1220"));
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);     // localStorage
        s.setAllowFileAccess(false);      // page is assets-only
        // Page scripts reach the Bridge methods as Cam.<method>(...).
        web.addJavascriptInterface(new Bridge(), "Cam");
        web.loadUrl("file:///android_asset/index.html");
        setContentView(web);
        web.requestFocus();

        // If the server is already bound, this call does nothing.
        LocalServer.start(this);
        // The listener is called on motion worker threads; js() moves the script call onto the UI
        // thread.
        MotionService.listener = (id, name) -> js("App.onMotion", id, name);
        MotionService.sync(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning to the app → repaint the page.
        web.evaluateJavascript("window.App && App.refresh && App.refresh()", null);
    }

    @Override
    protected void onDestroy() {
        LocalServer.stop();
        MotionService.listener = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Let the page handle back first; finish only if it doesn't.
        web.evaluateJavascript("window.App ? App.back() : false", r -> {
            // The callback gets the script result as JSON text, so only a page that returns true
            // from App.back() keeps the activity; false, null or a missing App finishes it.
            if (!"true".equals(r)) finish();
        });
    }

    /** Safe script evaluation from any thread (JSON args are quoted). */
    private void js(String fn, String... args) {
        // js("App.onProbe", "c1", "{}") builds App.onProbe("c1","{}"); quoting makes every
        // argument a JS string literal, whatever it contains.
        StringBuilder sb = new StringBuilder(fn).append('(');
        for (int i = 0; i < args.length; i++) {
            sb.append(i > 0 ? "," : "").append(JSONObject.quote(args[i]));
        }
        sb.append(')');
        String code = sb.toString();
        // evaluateJavascript must run on the UI thread, and callers here include worker threads.
        runOnUiThread(() -> web.evaluateJavascript(code, null));
    }

    /** The only surface the page can reach. */
    private final class Bridge {
        @JavascriptInterface public String cams() { return api.cams(false); }

        @JavascriptInterface public String save(String json) {
            try {
                // The JSON is parsed only to read the motion flag; a parse failure is ignored and
                // save still receives the raw text.
                JSONObject j = new JSONObject(json);
                // Android 13+ asks permission the moment motion is enabled.
                if (j.optBoolean("motion") && Build.VERSION.SDK_INT >= 33) {
                    // JavascriptInterface methods are called off the UI thread, so the permission
                    // request is posted to it.
                    runOnUiThread(() -> requestPermissions(
                        new String[]{"android.permission.POST_NOTIFICATIONS"}, 1));
                }
            } catch (Exception ignored) {
            }
            return api.save(json);
        }

        @JavascriptInterface public void remove(String id) { api.remove(id); }

        @JavascriptInterface public void order(String json) {
            try { api.store.order(new JSONArray(json)); } catch (Exception ignored) {}
        }

        /** ONVIF discovery with a multicast lock, results via App.onDiscover. */
        @JavascriptInterface public void discover() {
            new Thread(() -> {
                // Holding a multicast lock lets Wi-Fi deliver the multicast replies that discovery
                // waits for; finally releases it even if discovery throws.
                WifiManager wm = (WifiManager) getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
                WifiManager.MulticastLock ml = wm == null ? null
                    : wm.createMulticastLock("onvif");
                if (ml != null) ml.acquire();
                try {
                    js("App.onDiscover", Onvif.discover(4000).toString());
                } finally {
                    if (ml != null) ml.release();
                }
            }).start();
        }

        @JavascriptInterface public void probe(String id, String j) {
            // The caller's id is returned with the result so the page can match the answer to its
            // request.
            new Thread(() -> js("App.onProbe", id, api.probe(j))).start();
        }

        @JavascriptInterface public void live(String cellsJson) { api.live(cellsJson); }

        @JavascriptInterface public String setting(String k, String v) {
            return api.store.setting(k, v);
        }

        @JavascriptInterface public void setSetting(String k, String v) {
            if (!"key".equals(k)) api.store.setSetting(k, v); // the access key is not writable from the page
        }

        @JavascriptInterface public boolean isTv() { return api.isTv(); }

        @JavascriptInterface public int maxGrid() { return api.maxGrid(); }

        @JavascriptInterface public String version() { return api.version(); }

        @JavascriptInterface public String qr() { return api.qr(); }

        @JavascriptInterface public void updateCheck() {
            new Thread(() -> js("App.onUpdate", AppUpdater.check(MainActivity.this))).start();
        }

        @JavascriptInterface public void updateInstall() {
            AppUpdater.install(MainActivity.this);
        }

        @JavascriptInterface public String updateStatus() {
            // Any failure reading the status yields an empty JSON object.
            try { return AppUpdater.status(); } catch (Exception e) { return "{}"; }
        }

        @JavascriptInterface public String login(String code, String url, String tok) {
            // Returns the code unchanged.
            return code;
        }
    }
}
