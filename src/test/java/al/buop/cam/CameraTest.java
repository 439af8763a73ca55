package al.buop.cam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Cameras found, probed, saved and watched for motion, against stubs/OnvifCamera.java. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    private static final String DOOR = "{\"host\":\"127.0.0.1\",\"port\":18001,\"user\":\"admin\",\"pass\":\"secret\"}";
    private static Process cameras;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void cameras() throws Exception {
        cameras = Device.stub("stubs/OnvifCamera.java", "admin", "secret", "18001=Door", "18002=Back Yard");
    }

    @AfterClass
    public static void stop() {
        cameras.destroy();
    }

    @Test
    public void discoverFindsBothCameras() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        WebView web = Start.web(main.get());
        Start.call(web, "discover []");
        Device.until(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).startsWith("App.onDiscover("));
        String js = shadowOf(web).getLastEvaluatedJavascript();
        JSONArray found = new JSONArray((String) new JSONTokener(js.substring(15, js.length() - 1)).nextValue());
        Set<String> names = new HashSet<>();
        for (int i = 0; i < found.length(); i++) names.add(found.getJSONObject(i).getString("name"));
        assertEquals(Set.of("Door", "Back Yard"), names);
        JSONObject door = found.getJSONObject(found.getJSONObject(0).getString("name").equals("Door") ? 0 : 1);
        assertEquals("http://127.0.0.1:18001/onvif/device_service", door.getString("xaddr"));
        assertEquals(18001, door.getInt("port"));
        main.destroy();
    }

    @Test
    public void probeGivesStreamsOrAReadableError() throws Exception {
        Api api = new Api(app);
        JSONObject ok = new JSONObject(api.probe(DOOR));
        assertTrue(ok.getBoolean("ok"));
        assertEquals("rtsp://127.0.0.1:554/18001/main", ok.getString("rtspMain"));
        assertEquals("rtsp://127.0.0.1:554/18001/sub", ok.getString("rtspSub"));
        assertEquals("http://127.0.0.1:18001/onvif/events", ok.getString("eventsUrl"));
        assertEquals("http://127.0.0.1:18001/onvif/device_service", ok.getString("onvif"));
        assertEquals("Door", ok.getString("name"));

        JSONObject wrong = new JSONObject(api.probe(DOOR.replace("secret", "guess")));
        assertFalse(wrong.getBoolean("ok"));
        assertEquals("Wrong user name or password", wrong.getString("error"));
        assertEquals("Camera not reachable", new JSONObject(api.probe(DOOR.replace("18001", "18009"))).getString("error"));
        // The marker stands for the stored camera's password.
        String id = api.save(new JSONObject(DOOR).put("id", "door").toString());
        assertTrue(new JSONObject(api.probe(new JSONObject(DOOR).put("id", id).put("pass", Api.KEEP).toString())).getBoolean("ok"));
    }

    @Test
    public void saveAddsTheLoginAndKeepsThePassword() throws Exception {
        Api api = new Api(app);
        String id = api.save("{\"name\":\"Door\",\"user\":\"admin\",\"pass\":\"se cr@t\","
                + "\"rtspMain\":\"rtsp://127.0.0.1:554/18001/main\",\"rtspSub\":\"rtsp://127.0.0.1:554/18001/sub\"}");
        assertEquals("rtsp://admin:se%20cr%40t@127.0.0.1:554/18001/main", api.store.get(id).getString("rtspMain"));
        // The LAN page sends the masked camera back unchanged.
        JSONObject masked = new JSONArray(api.cams(true)).getJSONObject(0);
        assertEquals(Api.KEEP, masked.getString("pass"));
        assertEquals("rtsp://127.0.0.1:554/18001/sub", masked.getString("rtspSub"));
        assertEquals(id, api.save(masked.toString()));
        assertEquals("se cr@t", api.store.get(id).getString("pass"));
        assertEquals("rtsp://admin:se%20cr%40t@127.0.0.1:554/18001/sub", api.store.get(id).getString("rtspSub"));
        assertEquals("", api.save("not json"));
    }

    @Test
    public void motionNotifiesAndOpensTheCamera() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        WebView web = Start.web(main.get());
        JSONObject cam = new JSONObject(new Api(app).probe(DOOR)).put("user", "admin").put("pass", "secret").put("motion", true);
        String id = (String) Start.call(web, "save " + new JSONArray().put(cam.toString()));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(MotionService.class.getName(), start.getComponent().getClassName());
        ServiceController<MotionService> service = Robolectric.buildService(MotionService.class, start).create().startCommand(0, 1);

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Device.until(() -> {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18001/motion").openConnection();
            c.getResponseCode();
            return shadowOf(nm).getNotification(id.hashCode()) != null;
        });
        Notification n = shadowOf(nm).getNotification(id.hashCode());
        assertEquals("Motion \u00b7 Door", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("App.onMotion(\"" + id + "\",\"Door\")", shadowOf(web).getLastEvaluatedJavascript());
        n.contentIntent.send();
        Intent live = shadowOf(app).getNextStartedActivity();
        assertEquals(LiveActivity.class.getName(), live.getComponent().getClassName());
        assertEquals(id, live.getStringExtra("start"));

        // An edit starts the watch again, and the old watcher ends.
        service.startCommand(0, 2);
        Device.until(() -> Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("motion-" + id)).count() == 1);

        // Without a motion camera left the watch stops.
        Start.call(web, "remove " + new JSONArray().put(id));
        assertEquals(MotionService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        main.destroy();
    }
}
