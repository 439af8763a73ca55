package al.buop.cam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The start: Robolectric is the Android host here and runs only under JUnit, so this class plays
 * the device for the real app. It brings up MainActivity and prints the LAN page address; then,
 * until "q" or the end of input, it idles the main looper, brings up what the app starts, prints
 * what reaches the person (screens, notifications, scripts sent to the page) and runs the typed
 * lines a page script would: "name [JSON array of arguments]" calls that method of the Cam bridge;
 * "tap" opens the newest notification.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] a) {
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    /** The page's WebView of a set-up MainActivity. */
    static WebView web(MainActivity main) {
        return (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Calls the Cam bridge as the page's script would: "name [JSON array of arguments]". */
    static Object call(WebView web, String line) throws Exception {
        Object cam = shadowOf(web).getJavascriptInterface("Cam");
        String name = line.trim().split("\\s+", 2)[0];
        JSONArray args = new JSONArray(line.trim().length() > name.length() ? line.trim().substring(name.length()) : "[]");
        for (Method m : cam.getClass().getDeclaredMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length()) continue;
            Object[] v = new Object[args.length()];
            for (int i = 0; i < v.length; i++) v[i] = args.getString(i);
            m.setAccessible(true);
            return m.invoke(cam, v);
        }
        throw new NoSuchMethodException(name + " with " + args.length() + " argument(s)");
    }

    /** The stream each cell of a LiveActivity plays, row by row. */
    static List<String> cells(LiveActivity live) {
        List<String> uris = new ArrayList<>();
        ViewGroup grid = (ViewGroup) ((ViewGroup) live.findViewById(android.R.id.content)).getChildAt(0);
        for (int r = 0; r < grid.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) grid.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++)
                uris.add(shadowOf((VideoView) row.getChildAt(c)).getVideoURIString());
        }
        return uris;
    }

    private static Intent result;

    /**
     * Plays the package installer: Robolectric hands the session result to UpdateReceiver at once
     * and without a status; on a later pass, once that has arrived, the installer reports success.
     * True when it did.
     */
    static boolean installer(Application app) {
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (i.getComponent() == null || i.hasExtra(PackageInstaller.EXTRA_STATUS)
                    || !i.getComponent().getClassName().equals(UpdateReceiver.class.getName())) continue;
            if (i != result) {
                result = i;
                return false;
            }
            shadowOf(app).clearBroadcastIntents();
            app.sendBroadcast(new Intent(app, UpdateReceiver.class)
                    .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
            return true;
        }
        return false;
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        WebView web = web(main.get());
        System.out.println("buop CAM " + new Api(app).version() + " is running. Page from another device: http://127.0.0.1:"
                + LocalServer.port + "/?k=" + new Api(app).key());
        System.out.println("Type a bridge call (e.g. cams [], discover [], live [\"\"]), tap, or q.");

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread in = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(System.in))) {
                for (String l; (l = r.readLine()) != null; ) lines.add(l);
            } catch (Exception ignored) { }
            lines.add("q");
        });
        in.setDaemon(true);
        in.start();

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Set<Notification> shown = Collections.newSetFromMap(new IdentityHashMap<>());
        Notification newest = null;
        ServiceController<MotionService> motion = null;
        String script = null;
        while (true) {
            String l = lines.poll(100, TimeUnit.MILLISECONDS);
            if ("q".equals(l)) break;
            if ("tap".equals(l)) {
                if (newest != null) newest.contentIntent.send();
            } else if (l != null && !l.isBlank()) {
                new Thread(() -> {
                    try {
                        System.out.println("= " + call(web, l));
                    } catch (Exception e) {
                        System.out.println("! " + (e.getCause() != null ? e.getCause() : e));
                    }
                }).start();
            }
            shadowOf(Looper.getMainLooper()).idle();

            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(LiveActivity.class.getName())) {
                    System.out.println("[live] " + i.getStringExtra("start") + " plays "
                            + cells(Robolectric.buildActivity(LiveActivity.class, i).setup().get()));
                } else {
                    System.out.println("[screen] " + (i.getAction() != null ? i.getAction() + " " + i.getData()
                            : i.getComponent().getShortClassName()));
                    // The person at the device allows installs from this app.
                    if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(i.getAction())) {
                        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
                        System.out.println("[screen] allowed; type updateInstall [] again");
                    }
                }
            }
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                if (motion == null) motion = Robolectric.buildService(MotionService.class, i).create();
                motion.withIntent(i).startCommand(0, 1);
                System.out.println("[service] motion watch started");
                if (shadowOf(motion.get()).isStoppedBySelf()) { motion.destroy(); motion = null; }
            }
            if (shadowOf(app).getNextStoppedService() != null && motion != null) {
                motion.destroy();
                motion = null;
                System.out.println("[service] motion watch stopped");
            }
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                if (!shown.add(n)) continue;
                newest = n;
                System.out.println("[notification] " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
            if (installer(app)) System.out.println("[installer] update installed");
            String s = shadowOf(web).getLastEvaluatedJavascript();
            if (s != null && !s.equals(script)) System.out.println("[page] " + (script = s));
        }
        main.pause().stop().destroy();
        if (motion != null) motion.destroy();
    }
}
