package al.buop.cam;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.VideoView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Live grid: each cell plays one camera's RTSP stream through the platform
 * player. The stored URLs already carry the login (Api.save).
 */
public class LiveActivity extends Activity {

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        CamStore store = new CamStore(this);
        // "start" is a JSON array of ids (the page's grid cells) or one id (a motion
        // notification); without it every camera is shown.
        String start = getIntent().getStringExtra("start");
        JSONArray cams = start == null ? store.all() : new JSONArray();
        try {
            JSONArray ids = start == null ? new JSONArray()
                    : start.startsWith("[") ? new JSONArray(start) : new JSONArray().put(start);
            for (int i = 0; i < ids.length(); i++) {
                JSONObject c = store.get(ids.getString(i));
                if (c != null) cams.put(c); // unknown ids are skipped
            }
        } catch (Exception ignored) { }

        int n = Math.min(cams.length(), new Api(this).maxGrid());
        int cols = (int) Math.ceil(Math.sqrt(n));
        LinearLayout grid = new LinearLayout(this);
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setBackgroundColor(Color.BLACK);
        LinearLayout row = null;
        for (int i = 0; i < n; i++) {
            if (i % cols == 0) {
                row = new LinearLayout(this);
                grid.addView(row, new LinearLayout.LayoutParams(-1, 0, 1));
            }
            JSONObject c = cams.optJSONObject(i);
            // Cells sharing the screen take the lighter sub stream, a single camera the main one.
            String url = c.optString(n > 1 ? "rtspSub" : "rtspMain");
            if (url.isEmpty()) url = c.optString("rtspRaw");
            VideoView v = new VideoView(this);
            v.setVideoURI(Uri.parse(url));
            v.start();
            row.addView(v, new LinearLayout.LayoutParams(0, -1, 1));
        }
        setContentView(grid);
    }
}
