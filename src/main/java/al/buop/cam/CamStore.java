package al.buop.cam;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The single source of truth: a JSON list of cameras plus setup settings in
 * private preferences.
 */
final class CamStore {

    private final SharedPreferences prefs;

    CamStore(Context c) {
        // Settings share this file under "set_" keys, so setting("rev", ...) reads the time of the
        // last list change.
        prefs = c.getSharedPreferences("cams", Context.MODE_PRIVATE);
    }

    synchronized JSONArray all() {
        // Parsed anew on each call, so callers may change the result freely. An unreadable list
        // reads as empty.
        try { return new JSONArray(prefs.getString("list", "[]")); }
        catch (Exception e) { return new JSONArray(); }
    }

    JSONObject get(String id) {
        synchronized (this) {
            // The returned object is a fresh copy. Changes reach storage only through save().
            JSONArray a = all();
            for (int i = 0; i < a.length(); i++)
                if (id.equals(a.optJSONObject(i).optString("id"))) return a.optJSONObject(i);
            return null;
        }
    }

    /** Insert or update; returns the id (created if missing). synchronized with
     *  all/delete/order, otherwise a save overwrites a concurrent delete. */
    synchronized String save(JSONObject cam) throws Exception {
        JSONArray a = all();
        JSONArray out = new JSONArray();
        String id = cam.optString("id");
        // A new id is "c" plus the current milliseconds in base 36.
        if (id.isEmpty()) { id = "c" + Long.toString(System.currentTimeMillis(), 36); cam.put("id", id); }
        boolean replaced = false;
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            // An existing camera keeps its position. A new one goes to the end.
            if (id.equals(o.optString("id"))) { out.put(cam); replaced = true; }
            else out.put(o);
        }
        if (!replaced) out.put(cam);
        // Written synchronously with commit(), not apply().
        prefs.edit().putString("list", out.toString())
                .putString("set_rev", Long.toString(System.currentTimeMillis())).commit();
        return id;
    }

    synchronized void delete(String id) {
        JSONArray a = all();
        JSONArray out = new JSONArray();
        for (int i = 0; i < a.length(); i++)
            if (!id.equals(a.optJSONObject(i).optString("id"))) out.put(a.optJSONObject(i));
        // An unknown id leaves the list as is but still bumps set_rev.
        prefs.edit().putString("list", out.toString())
                .putString("set_rev", Long.toString(System.currentTimeMillis())).commit();
    }

    synchronized void order(JSONArray ids) throws Exception {
        JSONArray a = all(), out = new JSONArray();
        // Ids are placed in the given order. Ids without a camera are skipped.
        for (int i = 0; i < ids.length(); i++)
            for (int j = 0; j < a.length(); j++)
                if (ids.getString(i).equals(a.getJSONObject(j).optString("id")))
                    out.put(a.getJSONObject(j));
        // Cameras missing from ids are appended at the end in their previous order.
        for (int i = 0; i < a.length(); i++) {
            boolean found = false;
            // Identity comparison works because out holds the very objects taken from a.
            for (int j = 0; j < out.length(); j++) if (out.getJSONObject(j) == a.getJSONObject(i)) found = true;
            if (!found) out.put(a.getJSONObject(i));
        }
        prefs.edit().putString("list", out.toString())
                .putString("set_rev", Long.toString(System.currentTimeMillis())).commit();
    }

    // ---- setup settings -----------------------------------------------------

    String setting(String key, String def) {
        return prefs.getString("set_" + key, def);
    }

    void setSetting(String key, String val) {
        // apply() writes to disk later, but setting() sees the value at once.
        prefs.edit().putString("set_" + key, val).apply();
    }

    /** True if at least one camera has motion detection enabled and an events URL. */
    boolean anyMotion() {
        JSONArray a = all();
        for (int i = 0; i < a.length(); i++) {
            JSONObject c = a.optJSONObject(i);
            if (c.optBoolean("motion") && !c.optString("eventsUrl").isEmpty()) return true;
        }
        return false;
    }
}
