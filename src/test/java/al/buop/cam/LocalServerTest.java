package al.buop.cam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The second screen: the page and API that MainActivity serves on the LAN. */
@RunWith(RobolectricTestRunner.class)
public class LocalServerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;
    private String key;

    @Before
    public void start() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        key = new Api(app).key();
    }

    @After
    public void stop() {
        main.destroy();
    }

    /** Status code and body of one request to the server. */
    private String[] http(String method, String path, String key, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + LocalServer.port + path).openConnection();
        c.setRequestMethod(method);
        if (key != null) c.setRequestProperty("X-Key", key);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream o = c.getOutputStream()) { o.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        int code = c.getResponseCode();
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String[]{String.valueOf(code), new String(in.readAllBytes(), StandardCharsets.UTF_8)};
        }
    }

    private Object api(String name, JSONArray args) throws Exception {
        return new JSONObject(http("POST", "/api/" + name, key, args.toString())[1]).get("r");
    }

    @Test
    public void pageAndApiNeedTheKey() throws Exception {
        String[] page = http("GET", "/?k=" + key, null, null);
        assertEquals("200", page[0]);
        assertTrue(page[1].contains("window.App"));
        assertEquals("403", http("GET", "/?k=wrong", null, null)[0]);
        assertEquals("403", http("POST", "/api/version", "wrong", "[]")[0]);
        assertEquals("413", http("POST", "/api/save", key, "[\"" + "x".repeat(70_000) + "\"]")[0]);
        assertEquals("404", http("GET", "/other", null, null)[0]);
        assertEquals("1.0", api("version", new JSONArray()));
    }

    @Test
    public void camerasAreMaskedAndTheKeyStaysHidden() throws Exception {
        new Api(app).save("{\"name\":\"Door\",\"user\":\"admin\",\"pass\":\"secret\",\"rtspMain\":\"rtsp://10.0.0.5/main\"}");
        JSONObject cam = new JSONArray((String) api("cams", new JSONArray())).getJSONObject(0);
        assertEquals(Api.KEEP, cam.getString("pass"));
        assertEquals("rtsp://10.0.0.5/main", cam.getString("rtspMain"));
        assertTrue(((String) Start.call(Start.web(main.get()), "cams []")).contains("admin:secret@"));

        assertEquals("", api("setting", new JSONArray().put("key").put("")));
        api("setSetting", new JSONArray().put("key").put("mine"));
        assertEquals(key, new Api(app).key());
    }

    @Test
    public void aUrlTooLongForAQrCodeIsRefused() {
        // 135 bytes: one more than version 6 holds.
        assertThrows(IllegalArgumentException.class, () -> QrGenerator.generateSvg("http://192.168.1.20:8282/?k=" + "k".repeat(107)));
    }
}
