/*
 * Loads launcher settings from config.json in the app's external files directory into a holder of
 * final fields. The holder carries dock apps, hidden apps, label overrides, a live TV package, an
 * input action and URI scheme, and input sources. load reads the file through readFile and falls
 * back to an empty JSON object when anything fails. Every field gets a default, so a missing or
 * broken file yields empty lists and strings instead of an error. readStringList cleans up each
 * string array.
 */
package app.launcher;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LauncherConfig {
    public final List<String> dockApps;
    public final List<String> hiddenApps;
    public final Map<String, String> appLabels;
    public final String livePackage;
    public final String inputAction;
    public final String inputUriScheme;
    public final List<String> inputSources;

    public LauncherConfig(List<String> dockApps,
                          List<String> hiddenApps,
                          HashMap<String, String> appLabels,
                          String livePackage,
                          String inputAction,
                          String inputUriScheme,
                          List<String> inputSources) {
        this.dockApps = dockApps;
        this.hiddenApps = hiddenApps;
        this.appLabels = appLabels;
        this.livePackage = livePackage;
        this.inputAction = inputAction;
        this.inputUriScheme = inputUriScheme;
        this.inputSources = inputSources;
    }

    public static LauncherConfig load(Context context) {
        JSONObject cfg = null;
        try {
            // getExternalFilesDir can return null when external storage is unavailable, and then
            // no file is read.
            File dir = context.getExternalFilesDir(null);
            File f = dir == null ? null : new File(dir, "config.json");
            if (f != null && f.isFile()) {
                cfg = new JSONObject(readFile(f));
            }
        } catch (Exception ignored) {
        }
        // Any failure, including a JSON syntax error, leaves cfg null. One malformed file
        // therefore resets every setting to its default at once.
        if (cfg == null) cfg = new JSONObject();

        HashMap<String, String> labels = new HashMap<String, String>();
        JSONObject jlabels = cfg.optJSONObject("app_labels");
        if (jlabels != null) {
            // Each key of app_labels maps to its value as converted by optString, so a number
            // becomes its text form and null-like values become the fallback "".
            Iterator<String> it = jlabels.keys();
            while (it.hasNext()) {
                String key = it.next();
                labels.put(key, jlabels.optString(key, ""));
            }
        }
        List<String> dock = readStringList(cfg, "dock_apps");
        List<String> hidden = readStringList(cfg, "hidden_apps");
        // greeting_name читается, но здесь не используется
        cfg.optString("greeting_name", "");
        // The single strings are trimmed, so a whitespace-only value ends up as "", the same as a
        // missing key.
        return new LauncherConfig(
                dock,
                hidden,
                labels,
                cfg.optString("live_tv_package", "").trim(),
                cfg.optString("input_action", "").trim(),
                cfg.optString("input_uri_scheme", "").trim(),
                readStringList(cfg, "input_sources"));
    }

    /**
     * Returns the immutable Collections.emptyList when the key is absent or not an array, so
     * callers must not add to the result. Otherwise it returns a fresh ArrayList whose elements
     * are trimmed, stringified by optString and stripped of blanks. For example, ["  a ", "", 5]
     * gives ["a", "5"].
     */
    public static List<String> readStringList(JSONObject cfg, String key) {
        JSONArray array = cfg.optJSONArray(key);
        if (array == null) return Collections.emptyList();
        ArrayList<String> out = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            String value = array.optString(i, "").trim();
            if (!value.isEmpty()) out.add(value);
        }
        return out;
    }

    /**
     * Reads the whole file into memory in 8 KB chunks and decodes it as UTF-8. The stream is
     * closed by try-with-resources, and an IOException propagates to load, where it is swallowed.
     */
    public static String readFile(File f) throws IOException {
        try (FileInputStream fis = new FileInputStream(f)) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int n;
            while ((n = fis.read(b)) > 0) baos.write(b, 0, n);
            return baos.toString("UTF-8");
        }
    }
}
