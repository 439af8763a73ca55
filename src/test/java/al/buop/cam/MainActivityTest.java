package al.buop.cam;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.webkit.WebView;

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

/** The TV page's bridge calls and the activity's talk with the page. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;
    private WebView web;

    @Before
    public void start() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        web = Start.web(main.get());
    }

    @After
    public void stop() {
        main.destroy();
    }

    @Test
    public void orderAndSettings() throws Exception {
        Api api = new Api(app);
        for (String id : new String[]{"a", "b", "c"}) api.store.save(new JSONObject().put("id", id));
        Start.call(web, "order " + new JSONArray().put("[\"c\",\"a\"]"));
        JSONArray cams = new JSONArray((String) Start.call(web, "cams []"));
        assertEquals("c a b", cams.getJSONObject(0).get("id") + " " + cams.getJSONObject(1).get("id") + " "
                + cams.getJSONObject(2).get("id"));

        Start.call(web, "setSetting [\"cells\",\"[\\\"a\\\"]\"]");
        assertEquals("[\"a\"]", Start.call(web, "setting [\"cells\",\"[]\"]"));
        String key = api.key();
        Start.call(web, "setSetting [\"key\",\"mine\"]");
        assertEquals(key, api.key());
    }

    @Test
    public void deviceFactsLoginAndNavigation() throws Exception {
        assertEquals("1.0", Start.call(web, "version []"));
        assertEquals(8, Start.call(web, "maxGrid []"));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        assertEquals(true, Start.call(web, "isTv []"));
        assertEquals(20, Start.call(web, "maxGrid []"));
        assertEquals("code", Start.call(web, "login [\"code\",\"https://x\",\"t\"]"));

        assertEquals("window.App && App.refresh && App.refresh()", shadowOf(web).getLastEvaluatedJavascript());
        main.get().onBackPressed();
        assertEquals("window.App ? App.back() : false", shadowOf(web).getLastEvaluatedJavascript());
    }
}
