/*
 * Runs as a foreground service that starts one daemon thread for each stored camera with motion on
 * and a non-empty eventsUrl. Each thread subscribes to that camera's event pull point and polls
 * it, calling the static listener and posting a notification when a pull reports motion. sync()
 * starts or stops the service based on the store's anyMotion(). Each start command shows the
 * ongoing notification and then replaces all workers with a fresh set read from the store. A
 * worker keeps running only while running is set and it is still listed in workers, and the
 * service stops itself when no camera qualifies.
 */
package al.buop.cam;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Watches every motion-enabled camera through its ONVIF event pull point and
 * fires a local notification (plus UI callback) on motion. One foreground
 * service hosts all watchers — N camera connections, one notification.
 */
public class MotionService extends Service {

    /** In-process motion callback. */
    interface Listener { void onMotion(String camId, String camName); }
    /**
     * Volatile because the activity sets it on the UI thread and worker threads read it.
     */
    static volatile Listener listener;

    private static final String CH_RUN = "running", CH_ALERT = "motion";

    /** Starts the service if any camera has motion enabled, otherwise stops it. */
    static void sync(Context ctx) {
        Intent i = new Intent(ctx, MotionService.class);
        if (new CamStore(ctx).anyMotion()) {
            // From API 26 a service started this way must call startForeground soon after, which
            // onStartCommand does first.
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i);
            else ctx.startService(i);
        } else {
            ctx.stopService(i);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Channels must exist before notifications are built on API 26+.
        channels();
        Notification n = builder(CH_RUN)
            .setContentTitle("buop CAM")
            .setContentText("Watching for motion")
            .setSmallIcon(android.R.drawable.ic_menu_camera)
            .setOngoing(true)
            .setContentIntent(open(null)).build();
        // From API 29 the foreground service type is passed explicitly.
        if (Build.VERSION.SDK_INT >= 29)
            startForeground(1, n, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else startForeground(1, n);
        // Every start command, including each repeated sync(), rebuilds the workers so that camera
        // changes take effect.
        restart();
        // START_STICKY asks the system to restart the service after killing it; the intent is not
        // read, so a null intent on restart is harmless.
        return START_STICKY;
    }

    private void restart() {
        stopWorkers();
        // running is set again only after the list is cleared, so old threads still leave through
        // the workers.contains check.
        running = true;
        JSONArray cams = new CamStore(this).all();
        for (int i = 0; i < cams.length(); i++) {
            JSONObject cam = cams.optJSONObject(i);
            if (!cam.optBoolean("motion") || cam.optString("eventsUrl").isEmpty()) continue;
            // Each lambda captures its own cam from this iteration.
            Thread t = new Thread(() -> watch(cam), "motion-" + cam.optString("id"));
            t.setDaemon(true);
            workers.add(t);
            t.start();
        }
        // With no qualifying camera the service stops itself, even though sync() started it.
        if (workers.isEmpty()) stopSelf();
    }

    /**
     * CopyOnWriteArrayList because workers call contains() while restart() and stopWorkers() add
     * and clear from another thread.
     */
    private final List<Thread> workers = new CopyOnWriteArrayList<>();
    private volatile boolean running;

    private void watch(JSONObject cam) {
        Onvif o = new Onvif(cam.optString("onvif"), cam.optString("user"), cam.optString("pass"));
        o.eventsUrl = cam.optString("eventsUrl");
        long lastAlert = 0;
        // lastAlert lives outside this loop, so the throttle survives resubscriptions.
        while (running && workers.contains(Thread.currentThread())) { // outer loop: resubscribe after errors/expiry
            String sub = null;
            try {
                sub = o.subscribe();
                // Leaving the inner loop when the subscription expires lets finally unsubscribe
                // and the outer loop subscribe again.
                long until = System.currentTimeMillis() + 8 * 60_000; // renew the subscription every 8 minutes
                while (running && workers.contains(Thread.currentThread()) && System.currentTimeMillis() < until) {
                    if (o.pull(sub)) {
                        // At most one alert per minute per camera.
                        if (System.currentTimeMillis() - lastAlert > 60_000) {
                            lastAlert = System.currentTimeMillis();
                            alert(cam);
                        }
                    }
                }
            } catch (Exception e) {
                sleep(30_000); // camera unreachable: back off, retry
            } finally {
                // Runs after both normal expiry and errors, but only once a subscription id has
                // been obtained.
                if (sub != null) o.unsubscribe(sub);
            }
        }
    }

    private void alert(JSONObject cam) {
        // "Camera" is used when the stored camera has no name.
        String name = cam.optString("name", "Camera");
        Listener l = listener;
        if (l != null) l.onMotion(cam.optString("id"), name);
        Notification n = builder(CH_ALERT)
            .setContentTitle("Motion · " + name)
            .setContentText("Tap to watch live")
            .setSmallIcon(android.R.drawable.ic_menu_camera)
            .setAutoCancel(true)
            .setContentIntent(open(cam.optString("id"))).build();
        NotificationManager nm = getSystemService(NotificationManager.class);
        // The id comes from the camera id's hash, so new motion on a camera replaces that camera's
        // earlier alert instead of stacking another.
        if (nm != null) nm.notify(cam.optString("id").hashCode(), n);
    }

    private PendingIntent open(String camId) {
        // A null camId opens MainActivity for the ongoing notification; otherwise LiveActivity
        // opens with the camera id in the "start" extra.
        Intent i = new Intent(this, camId == null ? MainActivity.class : LiveActivity.class);
        if (camId != null) i.putExtra("start", camId);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A per-camera request code keeps intents with different extras from being merged;
        // FLAG_UPDATE_CURRENT refreshes their extras, and FLAG_IMMUTABLE is required from API 31.
        return PendingIntent.getActivity(this, camId == null ? 0 : camId.hashCode(), i,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Notification.Builder builder(String ch) {
        return Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, ch)
            : new Notification.Builder(this);
    }

    private void channels() {
        // Creating a channel that already exists does not change its importance, so calling this
        // on every start is harmless.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CH_RUN, "Motion watch", NotificationManager.IMPORTANCE_MIN));
        nm.createNotificationChannel(new NotificationChannel(CH_ALERT, "Motion alerts", NotificationManager.IMPORTANCE_HIGH));
    }

    /**
     * Clearing workers ends the loops, even when restart() sets running again at once, and
     * interrupt wakes workers out of a 30 s sleep.
     */
    private void stopWorkers() {
        // Used by both restart() and onDestroy().
        running = false;
        for (Thread t : workers) t.interrupt();
        workers.clear();
    }

    private static void sleep(long ms) {
        // The interrupt is swallowed; the caller re-checks running and workers on its next loop pass.
        try { Thread.sleep(ms); } catch (InterruptedException ignored) {}
    }

    /**
     * Workers are daemon threads, so stopWorkers() is what ends their loops when the service is
     * destroyed.
     */
    @Override public void onDestroy() { stopWorkers(); super.onDestroy(); }
    @Override public IBinder onBind(Intent i) { return null; }
}
