package al.buop.cam;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LiveActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Api api = new Api(app);

    private List<String> live(String cells) {
        api.live(cells);
        return Start.cells(Robolectric.buildActivity(LiveActivity.class, shadowOf(app).getNextStartedActivity()).setup().get());
    }

    @Test
    public void gridPlaysSubStreamsAndOneCameraItsMainStream() throws Exception {
        api.store.save(new JSONObject("{\"id\":\"a\",\"rtspMain\":\"rtsp://a/main\",\"rtspSub\":\"rtsp://a/sub\"}"));
        api.store.save(new JSONObject("{\"id\":\"b\",\"rtspMain\":\"rtsp://b/main\",\"rtspSub\":\"rtsp://b/sub\"}"));
        api.store.save(new JSONObject("{\"id\":\"raw\",\"rtspRaw\":\"rtsp://raw/stream\"}"));
        assertEquals(List.of("rtsp://a/sub", "rtsp://b/sub"), live("[\"a\",\"gone\",\"b\"]"));
        assertEquals(List.of("rtsp://b/main"), live("b"));
        assertEquals(List.of("rtsp://raw/stream"), live("raw"));
        assertEquals(List.of("rtsp://a/sub", "rtsp://b/sub", "rtsp://raw/stream"), live(null));
    }
}
