/*
 * Static helpers shared by the launcher: theme colours and drawables, key-event remapping,
 * accessibility checks, preference parsing, and lookups of apps that can handle search. Several
 * lookups cache their result in volatile static fields stamped with SystemClock.elapsedRealtime
 * and reuse it for ten seconds. Cached results are handed out only as copies, so callers cannot
 * alter the cache. syncConfig copies an external config.json into the "launcher_settings"
 * preferences, skips the work when a size-plus-hash signature is unchanged, and then passes the
 * same file to applyLicense. remapKeyEvent and isMicKey keep small static tables: one is guarded
 * by a lock, the other is rebuilt only when its source string changes.
 */
package app.launcher;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class LauncherHelper {
    /**
     * Package-name-to-label map filled by getSearchApps. It counts as fresh for ten seconds after
     * appLabelsTime.
     */
    public static volatile TreeMap cachedAppLabels;
    public static volatile long appLabelsTime;
    /**
     * Package list from getYoutubePackages, reused while less than ten seconds have passed since
     * youtubePackagesTime.
     */
    public static volatile ArrayList cachedYoutubePackages;
    public static volatile long youtubePackagesTime;
    public static volatile LicenseCodeSaver keyTeachCallback;
    /**
     * The aura_mic_keys string that isMicKey parsed last; micKeyPairs is rebuilt only when the
     * stored string differs from this one.
     */
    public static volatile String micKeysSpec;
    public static volatile String buttonMapSpec;
    /**
     * Keys that syncConfig copies from config.json. A value is copied only when it is a JSON
     * Integer, a JSON Boolean, or a non-empty string under 80 characters, according to the list it
     * is in.
     */
    public static final String[] intPrefKeys;
    public static final String[] boolPrefKeys;
    public static final String[] weatherPrefKeys;
    /**
     * elapsedRealtime of the last syncConfig pass, used to run that method at most about once per
     * second.
     */
    public static volatile long lastConfigCheck;
    public static final ExecutorService singleThreadExecutor;
    public static final String[] localizedThemeNames;
    public static final String[] themeNames;
    public static final int[] focusColors;
    public static final Typeface regularTypeface;
    public static final Typeface mediumTypeface;
    /**
     * Last event times per action slot, guarded by locking this array. Row 0 holds genuine
     * key-code-23 events; row 1 holds scan-code-353 events that remapKeyEvent rewrote to key code
     * 23. Column 0 is any action other than 1; column 1 is action 1.
     */
    public static final long[][] pressTimes;
    /**
     * Parsed {keyCode, scanCode} pairs from aura_mic_keys. The whole array is replaced at once, so
     * a reader never sees a half-built table.
     */
    public static volatile int[][] micKeyPairs;
    public static volatile int[][] buttonMapKeys;
    public static volatile String[] buttonMapTargets;

    /**
     * Replaces the top byte of color with alpha and keeps the low 24 RGB bits. alpha is not
     * masked, so it must be in 0..255. Example: withAlpha(0xFF123456, 120) gives 0x78123456.
     */
    public static int withAlpha(int color, int alpha) {
        return alpha << 24 | 16777215 & color;
    }

    /**
     * Reads the JSON in the given file and passes its aura_license_code to License.activate. A
     * code is skipped when it is empty, when it has 200 or more characters, or when it equals the
     * stored aura_lic_code_seen ignoring case. Any failure, including unreadable or malformed
     * JSON, is swallowed.
     */
    public static void applyLicense(Context context, SharedPreferences sp, File dataDir) {
        try {
            JSONObject cfg = new JSONObject(LauncherConfig.readFile(dataDir));
            String code = cfg.optString("aura_license_code", "");
            if (code.isEmpty() || code.length() >= 200 || code.equalsIgnoreCase(sp.getString("aura_lic_code_seen", ""))) return;
            Context ac = context.getApplicationContext();
            License.activate(new LicenseCodeSaver(sp, code, 2), ac, code);
        } catch (Exception unused) {}
    }

    /**
     * Light themes get the plain background colour. Dark themes layer a radial glow over it,
     * centred 92% across and 5% down, with a 900-pixel radius, fading from the glow colour at
     * alpha 220 to fully transparent.
     */
    public static Drawable createBackgroundDrawable(ThemeColors colors) {
        GradientDrawable base = new GradientDrawable();
        base.setColor(colors.background);
        GradientDrawable rg = new GradientDrawable();
        rg.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        rg.setGradientCenter(0.92f, 0.05f);
        rg.setGradientRadius(900.0f);
        if (colors.light) {
            return base;
        }
        rg.setColors(new int[]{withAlpha(colors.glow, 220), withAlpha(colors.glow, 0)});
        return new LayerDrawable(new Drawable[]{base, rg});
    }

    /**
     * The focused state is added first because a StateListDrawable uses the first entry whose
     * state set matches, and the empty state set added second matches every state. Focused means
     * surface tinted 16% (light) or 14% (dark) toward accent, with an accent stroke of width 3.
     * Otherwise it is a 10% tint with a translucent accent stroke when elevate is set, or plain
     * surface with a border stroke of width 1.
     */
    public static StateListDrawable createFocusDrawable(ThemeColors colors, float corner, boolean elevate) {
        StateListDrawable sld = new StateListDrawable();
        sld.addState(new int[]{android.R.attr.state_focused}, createRoundedDrawable(blendColors(colors.surface, colors.accent, colors.light ? 0.16f : 0.14f), colors.accent, corner, 3));
        if (elevate) {
            sld.addState(new int[0], createRoundedDrawable(blendColors(colors.surface, colors.accent, 0.1f), withAlpha(colors.accent, 120), corner, 2));
        } else {
            sld.addState(new int[0], createRoundedDrawable(colors.surface, colors.border, corner, 1));
        }
        return sld;
    }

    /**
     * Any index outside [0, length) falls back to 0; for example clampIndex(5, 3) and
     * clampIndex(-1, 3) both return 0. The result is a valid array index only when length is
     * positive.
     */
    public static int clampIndex(int idx, int length) {
        if (idx >= 0 && idx < length) {
            return idx;
        }
        return 0;
    }

    /**
     * Reconciles two sources of one button: genuine key-code-23 events and key-code-0 events with
     * scan code 353. A scan-353 event is rewritten to key code 23, unless a real 23 in the same
     * action slot came within 150 ms. A real 23 arriving within 150 ms of such a rewrite is itself
     * changed to key code 0. Example: scan 353 down at t=1000 becomes 23 and records 1000; a real
     * 23 down at t=1040 is then turned into key code 0, so only one press is seen.
     */
    public static KeyEvent remapKeyEvent(KeyEvent ev) {
        if (ev == null) {
            return ev;
        }
        // Slot 1 for action 1 and slot 0 for every other action, so down and up events are matched
        // separately.
        int slot = ev.getAction() != KeyEvent.ACTION_UP ? 0 : 1;
        if (ev.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
            synchronized (LauncherHelper.pressTimes) {
                // The time is recorded before the comparison, so a later scan-353 event can see
                // this press.
                LauncherHelper.pressTimes[0][slot] = ev.getEventTime();
                if (Math.abs(ev.getEventTime() - LauncherHelper.pressTimes[1][slot]) < 150) {
                    return LauncherHelper.copyKeyEvent(KeyEvent.KEYCODE_UNKNOWN, ev);
                }
                return ev;
            }
        } else if (ev.getKeyCode() != KeyEvent.KEYCODE_UNKNOWN) {
            return ev;
        } else {
            // Only key-code-0 events with scan code 353 are remapped; every other key passes
            // through unchanged.
            if (ev.getScanCode() != 353) {
                return ev;
            }
            synchronized (LauncherHelper.pressTimes) {
                if (Math.abs(ev.getEventTime() - LauncherHelper.pressTimes[0][slot]) < 150) {
                    return ev;
                }
                // Recorded only when the event is actually rewritten, so a following real
                // key-code-23 event can be suppressed.
                LauncherHelper.pressTimes[1][slot] = ev.getEventTime();
                return LauncherHelper.copyKeyEvent(KeyEvent.KEYCODE_DPAD_CENTER, ev);
            }
        }
    }

    /**
     * Returns true only when this package's HomeKeyService is among the enabled accessibility
     * services. Each service id is parsed and flattened again, so a short ".HomeKeyService" id
     * compares equal to the full "package/package.HomeKeyService" string. If the id is missing or
     * cannot be parsed, the component is rebuilt from the service's ResolveInfo. Any
     * RuntimeException gives false.
     */
    public static boolean isHomeKeyServiceEnabled(Context context) {
        try {
            AccessibilityManager am = (AccessibilityManager) context.getSystemService("accessibility");
            if (am == null || !am.isEnabled()) {
                return false;
            }
            String id = context.getPackageName() + "/" + context.getPackageName() + ".HomeKeyService";
            for (AccessibilityServiceInfo service : am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)) {
                String svcId = service.getId();
                ComponentName cn = svcId != null ? ComponentName.unflattenFromString(svcId) : null;
                if (cn == null && service.getResolveInfo() != null && service.getResolveInfo().serviceInfo != null) {
                    cn = new ComponentName(service.getResolveInfo().serviceInfo.packageName, service.getResolveInfo().serviceInfo.name);
                }
                if (cn != null && cn.flattenToString().equals(id)) {
                    return true;
                }
            }
            return false;
        } catch (RuntimeException unused) {
            return false;
        }
    }

    /**
     * A looser check than isHomeKeyServiceEnabled. It is true if any service of this package
     * appears in the secure enabled-services setting, found by substring match on "package/". A
     * null setting or a RuntimeException gives false.
     */
    public static boolean isAccessibilityEnabled(Context context) {
        try {
            String enabled = Settings.Secure.getString(context.getContentResolver(), "enabled_accessibility_services");
            return enabled != null && enabled.contains(context.getPackageName() + "/");
        } catch (RuntimeException unused) {
            return false;
        }
    }

    /**
     * A missing preference defaults to 1, which gives scale 1.0. A stored 0 gives 0.85 and 2 gives
     * 1.18. Out-of-range values clamp to index 0 and so also give 0.85.
     */
    public static float getIconScale(SharedPreferences sp) {
        int iconSize = clampIndex(sp.getInt("aura_icon_size", 1), 3);
        if (iconSize == 0) {
            return 0.85f;
        }
        if (iconSize != 2) {
            return 1.0f;
        }
        return 1.18f;
    }

    /**
     * Key codes 219, 231 and 84 always count as mic keys. Otherwise aura_mic_keys is read as
     * comma-separated "keyCode:scanCode" pairs. A pair with scan code 0 matches on key code; any
     * other pair matches on scan code alone. Example: "0:600,188:0" matches scan code 600 from any
     * key, or key code 188. Entries without exactly one colon, or with non-numeric parts, are
     * dropped silently.
     */
    public static boolean isMicKey(SharedPreferences sp, KeyEvent ev) {
        int kc = ev.getKeyCode();
        if (kc == KeyEvent.KEYCODE_ASSIST || kc == KeyEvent.KEYCODE_VOICE_ASSIST || kc == KeyEvent.KEYCODE_SEARCH) return true;
        String s = sp.getString("aura_mic_keys", null);
        // Objects.equals handles null, so the table is reparsed only when the stored string really
        // changes, including a change to or from null.
        if (!Objects.equals(s, LauncherHelper.micKeysSpec)) {
            LauncherHelper.micKeysSpec = s;
            if (s != null && !s.isEmpty()) {
                ArrayList<int[]> l = new ArrayList<>();
                for (String p : s.split(",")) {
                    String[] a = p.split(":");
                    if (a.length == 2) {
                        try {
                            l.add(new int[]{Integer.parseInt(a[0]), Integer.parseInt(a[1])});
                        } catch (NumberFormatException unused) {}
                    }
                }
                LauncherHelper.micKeyPairs = l.toArray(new int[0][]);
            } else {
                LauncherHelper.micKeyPairs = new int[0][];
            }
        }
        for (int[] p : LauncherHelper.micKeyPairs) {
            if (p[1] != 0 ? ev.getScanCode() == p[1] : kc == p[0]) return true;
        }
        return false;
    }

    /**
     * Packages never offered as search targets: a few exact names plus everything under the
     * "com.mitv." prefix.
     */
    public static boolean isExcludedPackage(String packageName) {
        return packageName.equals("com.mitv.videoplayer") || packageName.equals("com.xiaomi.mitv.mediaexplorer") || packageName.startsWith("com.mitv.") || packageName.equals("com.android.tv") || packageName.equals("com.google.android.videos");
    }

    /**
     * Mixes each channel linearly, weighting top by alpha and base by 1 - alpha, and truncates
     * toward zero. The result is always opaque because the input alpha bytes are ignored and
     * 0xFF000000 is ORed in. Example: base 0x000000, top 0xFF0000 and alpha 0.25 give red 255*0.25
     * = 63.75, truncated to 63, so 0xFF3F0000.
     */
    public static int blendColors(int base, int top, float alpha) {
        float inv = 1.0f - alpha;
        return (int) ((top & 255) * alpha + (base & 255) * inv) | -16777216 | (int) (((top >> 16) & 255) * alpha + ((base >> 16) & 255) * inv) << 16 | (int) (((top >> 8) & 255) * alpha + ((base >> 8) & 255) * inv) << 8;
    }

    /**
     * The aura_theme index is clamped to 0..2, and 0 is both the default and the fallback. All
     * three themes take their focus colour from focusColors at aura_focus, using the first colour
     * when that index is out of range. Only theme 2 passes true as the last constructor argument.
     */
    public static ThemeColors buildTheme(SharedPreferences sp) {
        int focus = sp.getInt("aura_focus", 0);
        int[] palette = LauncherHelper.focusColors;
        int themeId = clampIndex(sp.getInt("aura_theme", 0), 3);
        if (themeId == 1) {
            return new ThemeColors(-15789804, -14999512, -15065822, -14012875, -1249293, -7696231, palette[clampIndex(focus, palette.length)], -16113896, false);
        }
        if (themeId == 2) {
            return new ThemeColors(-1446414, -1, -1, -2893085, -15722464, -10787211, palette[clampIndex(focus, palette.length)], -16113896, true);
        }
        return new ThemeColors(-16315628, -14411182, -15590876, -14800328, -854278, -7891802, palette[clampIndex(focus, palette.length)], -16375782, false);
    }

    public static SharedPreferences getLauncherPrefs(Context context) {
        return context.getSharedPreferences("launcher_settings", 0);
    }

    /**
     * A missing aura_search_off preference means the default set, which holds only
     * com.android.vending. A stored empty string means an empty set. Empty entries from doubled
     * commas are dropped.
     */
    public static HashSet getSearchOffPackages(SharedPreferences sp) {
        HashSet<String> out = new HashSet<>();
        String stored = sp.getString("aura_search_off", null);
        if (stored == null) {
            out.add("com.android.vending");
        } else {
            for (String p : stored.split(",")) {
                if (!p.isEmpty()) {
                    out.add(p);
                }
            }
        }
        return out;
    }

    /**
     * Collects apps that resolve the search or media-play-from-search intents, keyed and sorted by
     * package name with their labels, then adds installed YouTube packages. Results are reused for
     * ten seconds. Callers always get their own map, and the cache keeps a separate copy of each
     * fresh result.
     */
    public static TreeMap getSearchApps(Context context) {
        PackageManager pm;
        String pkg;
        long now = SystemClock.elapsedRealtime();
        TreeMap<String, String> cached = LauncherHelper.cachedAppLabels;
        if (cached == null || now - LauncherHelper.appLabelsTime >= 10000) {
            pm = context.getPackageManager();
            TreeMap<String, String> result = new TreeMap<>();
            ArrayList<Intent> probes = new ArrayList<>();
            probes.add(new Intent("android.intent.action.SEARCH"));
            probes.add(new Intent("android.media.action.MEDIA_PLAY_FROM_SEARCH"));
            Iterator it = probes.iterator();
            while (true) {
                // Reached once both intent probes have been consumed.
                if (!it.hasNext()) {
                    // YouTube packages skip the launch-intent check used below. A package that is
                    // not installed throws from getApplicationInfo and is left out.
                    for (String yt : (ArrayList<String>) getYoutubePackages(context)) {
                        try {
                            result.put(yt, String.valueOf(pm.getApplicationInfo(yt, 0).loadLabel(pm)));
                        } catch (Exception unused) {
                        }
                    }
                    LauncherHelper.cachedAppLabels = new TreeMap<>(result);
                    LauncherHelper.appLabelsTime = now;
                    return result;
                }
                for (ResolveInfo ri2 : pm.queryIntentActivities((Intent) it.next(), 0)) {
                    pkg = ri2.activityInfo.packageName;
                    // A resolver is kept only if it is not this launcher, has a leanback or
                    // regular launch intent, and is not excluded. A package matched by both
                    // intents is just written twice with the same label.
                    if (!pkg.equals(context.getPackageName()) && (pm.getLeanbackLaunchIntentForPackage(pkg) != null || pm.getLaunchIntentForPackage(pkg) != null) && !isExcludedPackage(pkg)) {
                        result.put(pkg, String.valueOf(ri2.activityInfo.applicationInfo.loadLabel(pm)));
                    }
                }
            }
        } else {
            return new TreeMap<>(cached);
        }
    }

    /**
     * Stroke colour 0 means no outline. strokeWidthDp is passed straight to setStroke without
     * conversion.
     */
    public static GradientDrawable createRoundedDrawable(int fillColor, int strokeColor, float radius, int strokeWidthDp) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(fillColor);
        gd.setCornerRadius(radius);
        if (strokeColor != 0) {
            gd.setStroke(strokeWidthDp, strokeColor);
        }
        return gd;
    }

    public static void syncConfig(Context context) {
        long now = SystemClock.elapsedRealtime();
        // Runs at most once per second of elapsedRealtime, and again whenever the clock reads
        // earlier than the last check.
        if (now < lastConfigCheck || now - lastConfigCheck >= 1000) {
            lastConfigCheck = now;
            File dir = context.getExternalFilesDir(null);
            // Without external storage there is nothing to sync. lastConfigCheck is already
            // updated, so the next attempt waits a second.
            if (dir == null) {
                return;
            }
            File f = new File(dir, "config.json");
            SharedPreferences sp = context.getSharedPreferences("launcher_settings", 0);
            String sig;
            // The signature is the file length, a colon, and a short hash, for example "1024:"
            // followed by 16 hex digits. A missing file gives an empty signature.
            if (f.isFile()) {
                StringBuilder sb = new StringBuilder();
                sb.append(f.length());
                sb.append(":");
                String hash;
                try (FileInputStream fis = new FileInputStream(f)) {
                    MessageDigest md = MessageDigest.getInstance("SHA-256");
                    byte[] buf = new byte[8192];
                    while (true) {
                        int n = fis.read(buf);
                        if (n <= 0) {
                            break;
                        }
                        md.update(buf, 0, n);
                    }
                    byte[] h = md.digest();
                    StringBuilder sbHash = new StringBuilder();
                    // Only the first 8 digest bytes are kept, giving 16 hex characters.
                    for (int i = 0; i < 8; i++) {
                        sbHash.append(String.format("%02x", h[i]));
                    }
                    hash = sbHash.toString();
                } catch (Exception e) {
                    // If hashing fails, the modification time stands in for the hash, so a changed
                    // file still normally yields a new signature.
                    hash = "time" + f.lastModified();
                }
                sb.append(hash);
                sig = sb.toString();
            } else {
                sig = "";
            }
            // An unchanged signature means the preferences already match the file, but the license
            // step still runs while the file exists.
            if (sig.equals(sp.getString("aura_overlay_sig", ""))) {
                if (!sig.isEmpty()) {
                    applyLicense(context, sp, f);
                }
                return;
            }
            // The new signature is stored even when the file is absent or too large, so an
            // unchanged oversize file is not examined again every second.
            SharedPreferences.Editor ed = sp.edit().putString("aura_overlay_sig", sig);
            // Only files of at most 262144 bytes (256 KiB) are parsed.
            if (!sig.isEmpty() && f.length() <= 262144) {
                try (FileInputStream in = new FileInputStream(f)) {
                    int total = (int) f.length();
                    byte[] data = new byte[total];
                    int read = 0;
                    while (read < total) {
                        int r = in.read(data, read, total - read);
                        // Stops at an early end of file; the string below is built only from the
                        // bytes actually read.
                        if (r <= 0) {
                            break;
                        }
                        read += r;
                    }
                    JSONObject o = new JSONObject(new String(data, 0, read, StandardCharsets.UTF_8));
                    if (o.has("aura_ui")) {
                        Object v = o.opt("aura_ui");
                        // aura_ui is copied into a different key, aura_enabled, and only when it
                        // is a JSON boolean.
                        if (v instanceof Boolean) {
                            ed.putBoolean("aura_enabled", (Boolean) v);
                        }
                    }
                    for (String k : LauncherHelper.intPrefKeys) {
                        Object v2 = o.opt(k);
                        // org.json yields Integer only for whole numbers that fit in an int, so
                        // fractions and larger numbers are ignored.
                        if (v2 instanceof Integer) {
                            ed.putInt(k, (Integer) v2);
                        }
                    }
                    for (String k2 : LauncherHelper.boolPrefKeys) {
                        Object v3 = o.opt(k2);
                        if (v3 instanceof Boolean) {
                            ed.putBoolean(k2, (Boolean) v3);
                        }
                    }
                    for (String k3 : LauncherHelper.weatherPrefKeys) {
                        String v4 = o.optString(k3, "");
                        // Setting any weather location field also removes aura_weather_temp and
                        // sets aura_weather_at to 0.
                        if (!v4.isEmpty() && v4.length() < 80) {
                            ed.putString(k3, v4).remove("aura_weather_temp").putLong("aura_weather_at", 0);
                        }
                    }
                    for (String k4 : new String[]{"aura_fav", "aura_hidden"}) {
                        JSONArray arr = o.optJSONArray(k4);
                        if (arr != null) {
                            StringBuilder joined = new StringBuilder();
                            // At most the first 128 array items are considered and invalid ones
                            // are dropped. An array with no valid item still overwrites the
                            // preference with an empty string.
                            for (int i2 = 0; i2 < arr.length() && i2 < 128; i2++) {
                                String item = arr.optString(i2, "");
                                // Accept only well-formed package names: dot-separated segments
                                // that start with a letter or '_' and may contain digits after that.
                                boolean valid = false;
                                // Examples: "com.app_1" passes, while "1app", "a.1b", "com..x" and
                                // "com." fail.
                                if (item != null && !item.isEmpty() && item.length() <= 255) {
                                    boolean segmentStart = true;
                                    valid = true;
                                    for (int j = 0; j < item.length(); j++) {
                                        char ch = item.charAt(j);
                                        if (ch == '.') {
                                            if (segmentStart) {
                                                valid = false;
                                                break;
                                            }
                                            segmentStart = true;
                                        } else {
                                            if ((ch < 'a' || ch > 'z') && (ch < 'A' || ch > 'Z') && ch != '_'
                                                    && (segmentStart || ch < '0' || ch > '9')) {
                                                valid = false;
                                                break;
                                            }
                                            segmentStart = false;
                                        }
                                    }
                                    // A trailing dot leaves segmentStart true, which rejects the
                                    // name.
                                    valid = valid && !segmentStart;
                                }
                                if (valid) {
                                    joined.append(joined.length() == 0 ? "" : ",");
                                    joined.append(item);
                                }
                            }
                            ed.putString(k4, joined.toString());
                        }
                    }
                } catch (IOException | JSONException | RuntimeException e) {
                    // Dropping the signature makes the next pass retry this file. Keys already put
                    // before the failure are still written by apply below.
                    ed.remove("aura_overlay_sig");
                }
            }
            // apply writes to disk asynchronously but updates sp in memory at once, so the license
            // check below sees the new values.
            ed.apply();
            if (!sig.isEmpty()) {
                LauncherHelper.applyLicense(context, sp, f);
            }
            return;
        }
    }

    /**
     * Returns ru only when the default locale's language is "ru"; otherwise it returns en.
     */
    public static String pickLocalized(String ru, String en) {
        return !"ru".equals(Locale.getDefault().getLanguage()) ? en : ru;
    }

    /**
     * Copies every field of ev except the key code: times, action, repeat count, meta state,
     * device, scan code, flags and source.
     */
    public static KeyEvent copyKeyEvent(int keyCode, KeyEvent ev) {
        return new KeyEvent(ev.getDownTime(), ev.getEventTime(), ev.getAction(), keyCode, ev.getRepeatCount(),
                ev.getMetaState(), ev.getDeviceId(), ev.getScanCode(), ev.getFlags(), ev.getSource());
    }

    /**
     * The two fixed YouTube package names always come first, even if they are not installed. Any
     * handler of a YouTube search link whose package starts with the TV app's name is then
     * appended once. The list is cached for ten seconds, and callers always get their own copy.
     */
    public static ArrayList getYoutubePackages(Context context) {
        long now = SystemClock.elapsedRealtime();
        ArrayList<String> cached = LauncherHelper.cachedYoutubePackages;
        if (cached != null && now - LauncherHelper.youtubePackagesTime < 10000) {
            return new ArrayList<>(cached);
        }
        PackageManager pm = context.getPackageManager();
        ArrayList<String> result = new ArrayList<>();
        result.add("com.google.android.youtube.tv");
        result.add("com.google.android.youtube");
        for (ResolveInfo ri : pm.queryIntentActivities(new Intent("android.intent.action.VIEW",
                Uri.parse("https://www.youtube.com/results?search_query=a")), 0)) {
            String pkg = ri.activityInfo.packageName;
            if (pkg.startsWith("com.google.android.youtube.tv") && !result.contains(pkg)) {
                result.add(pkg);
            }
        }
        LauncherHelper.cachedYoutubePackages = new ArrayList<>(result);
        LauncherHelper.youtubePackagesTime = now;
        return result;
    }

    static {
        localizedThemeNames = new String[]{"Орбита", "Графит", "Светлая"};
        themeNames = new String[]{"Orbit", "Graphite", "Light"};
        singleThreadExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory(2));
        focusColors = new int[]{-8589120, -10243073, -5661697, -14249, -38015};
        regularTypeface = Typeface.create("sans-serif", 0);
        mediumTypeface = Typeface.create("sans-serif-medium", 0);
        // Starts zeroed; remapKeyEvent fills it in as key events arrive.
        pressTimes = new long[2][2];
        LauncherHelper.micKeyPairs = new int[0][];
        intPrefKeys = new String[]{"aura_theme", "aura_focus", "aura_cols", "aura_sort", "aura_radius", "aura_clock", "aura_clock_pos", "aura_clock_style", "aura_clock_size", "aura_clock_datefmt", "aura_tile_style", "aura_icon_size", "aura_tile_row", "aura_screen_margin", "aura_inputs_button", "aura_wall_dim", "aura_own_wall", "aura_idle_dim"};
        boolPrefKeys = new String[]{"aura_hints", "aura_all_apps", "aura_anim", "aura_greeting", "aura_quick", "aura_wallpaper", "aura_voice", "aura_long_ok", "aura_clock_date", "aura_history_on", "aura_root_recs", "aura_take_home", "aura_take_mic", "aura_weather_on", "aura_stock_homes_off"};
        weatherPrefKeys = new String[]{"aura_weather_lat", "aura_weather_lon", "aura_weather_name"};
        // Lets the first syncConfig call pass its one-second throttle, because elapsedRealtime is
        // never negative, so now - (-1001) is at least 1001.
        LauncherHelper.lastConfigCheck = -1001;
        LauncherHelper.buttonMapKeys = new int[0][];
        LauncherHelper.buttonMapTargets = new String[0];
    }
}
