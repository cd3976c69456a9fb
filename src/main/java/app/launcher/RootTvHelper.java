package app.launcher;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

public abstract class RootTvHelper {

  public static final AtomicBoolean refreshing = new AtomicBoolean();
  public static volatile long lastRefreshTime;
  public static volatile long lastErrorTime;
  public static volatile int generation;
  public static volatile boolean pendingRefresh;
  public static volatile List rows = Collections.emptyList();

  // Cached parsed prefs, parsed again only when the stored string changes.
  public static volatile String lastChannelsPref;
  public static volatile LinkedHashSet enabledChannelKeys;
  public static volatile String lastHiddenPref;
  public static volatile LinkedHashSet hiddenKeys;
  public static final String DELIMITER = String.valueOf('\u0001');

  /**
   * Returns the value of {@code key} in a {@code Row: N key=value, ...} line, "" for NULL, or
   * null if the key is absent.
   */
  public static String extractField(String line, String key) {
    int pos = line.indexOf(" " + key + "=");
    if (pos < 0) return null;
    int start = key.length() + pos + 2;
    int end = line.indexOf(", ", start);
    String value = (end < 0 ? line.substring(start) : line.substring(start, end)).trim();
    return "NULL".equals(value) ? "" : value;
  }

  /**
   * Cached access to the hidden root TV programs. The stored preference string is parsed again
   * only when it changes.
   */
  public static Set getHiddenChannels(Context ctx) {
    String hp = LauncherHelper.getLauncherPrefs(ctx).getString("aura_root_hidden", "");
    if (lastHiddenPref == null || !Objects.equals(lastHiddenPref, hp)) {
      var s = new LinkedHashSet();
      for (String id : hp.split(Pattern.quote(DELIMITER))) {
        if (!id.isEmpty()) s.add(id);
      }
      hiddenKeys = s;
      lastHiddenPref = hp;
    }
    return hiddenKeys;
  }

  public static void clearCache() {
    rows = Collections.emptyList();
    lastRefreshTime = 0;
    lastErrorTime = 0;
    generation++;
    if (refreshing.get()) pendingRefresh = true;
  }

  public static void refreshRootTvChannels(Context ctx, ResultRouter r, boolean force) {
    long now = SystemClock.elapsedRealtime();
    boolean firstLaunch = rows.isEmpty() && lastErrorTime == 0 && lastRefreshTime == 0;
    if (!force && !firstLaunch && lastRefreshTime != 0) {
      long minDelay = lastErrorTime != 0 ? 300000 : 60000;
      if (now - lastRefreshTime < minDelay) return;
    }
    if (!refreshing.compareAndSet(false, true)) {
      if (force) pendingRefresh = true;
      return;
    }
    lastRefreshTime = now;
    new Thread(new TaskRunnable(ctx, r, 12), "aura-root-tv").start();
  }

  public static boolean isChannelEnabled(Context ctx, RowConfig row) {
    if ("WATCH_NEXT".equals(row.title)) return true;
    String cp = LauncherHelper.getLauncherPrefs(ctx).getString("aura_root_channels", null);
    if (lastChannelsPref == null || !Objects.equals(lastChannelsPref, cp)) {
      var s = new LinkedHashSet();
      if (cp != null) {
        for (String key : cp.split(Pattern.quote(DELIMITER))) {
          if (!key.isEmpty()) s.add(key);
        }
      }
      enabledChannelKeys = s;
      lastChannelsPref = cp;
    }
    return cp == null ? row.visible : enabledChannelKeys.contains(row.key);
  }

  public static int hashChannels(List rows) {
    int h = 7;
    for (var r : (List<RowConfig>) rows) {
      h = 31 * (31 * h + r.title.hashCode()) + r.key.hashCode();
      for (var item : (ArrayList<ItemInfo>) r.items) {
        h = 31 * (31 * (31 * h + item.label.hashCode()) + item.packageName.hashCode())
            + item.className.hashCode();
      }
    }
    return h;
  }

  public static int countVisibleItems(Context ctx, RowConfig row) {
    Set hidden = getHiddenChannels(ctx);
    int count = 0;
    for (var item : (ArrayList<ItemInfo>) row.items) {
      if (!hidden.contains(item.iconKey + "|" + item.label)) count++;
    }
    return count;
  }

  public static ArrayList loadRootTvChannels(Context ctx)
      throws IOException,
          InvalidKeyException,
          NoSuchAlgorithmException,
          SignatureException,
          InvalidKeySpecException {
    String out =
        AuraUtil.runAdbShell(
            ctx,
            "id; "
                + "content query --uri content://android.media.tv/channel"
                + " --projection _id:package_name:display_name:browsable"
                + "; "
                + "content query --uri content://android.media.tv/preview_program"
                + " --projection _id:package_name:channel_id:title:poster_art_uri:intent_uri"
                + "; "
                + "content query --uri content://android.media.tv/watch_next_program"
                + " --projection _id:package_name:title:poster_art_uri:intent_uri:last_engagement_time_utc_millis");
    Log.d("AuraTv", "su: " + out.length() + " bytes");

    String[] byIdParts = out.split("(?m)^uid=0.*$");
    if (byIdParts.length < 2) return null;
    String dataSection = byIdParts[1];

    // Split the output that follows the "id" line into single lines
    ArrayList<String> rawLines = new ArrayList<>();
    for (String line : dataSection.split("\n")) {
      rawLines.add(line);
    }
    // Find section boundaries: channels start at the first "Row: ", preview programs at the
    // first row with a channel_id field (or where watch next starts, when there are none),
    // watch next at the first row with an engagement time
    int s0 = 0;
    while (s0 < rawLines.size() && !rawLines.get(s0).startsWith("Row: ")) s0++;
    int s1 = s0;
    while (s1 < rawLines.size()) {
      String l = rawLines.get(s1);
      if (l.startsWith("Row: ") && (extractField(l, "channel_id") != null
          || extractField(l, "last_engagement_time_utc_millis") != null)) break;
      s1++;
    }
    int s2 = s1;
    while (s2 < rawLines.size()) {
      String l = rawLines.get(s2);
      if (l.startsWith("Row: ")
          && extractField(l, "last_engagement_time_utc_millis") != null) break;
      s2++;
    }
    int[] starts = {s0, s1, s2};
    String[] sectionTexts = new String[3];
    for (int s = 0; s < 3; s++) {
      int end = s + 1 < starts.length ? starts[s + 1] : rawLines.size();
      sectionTexts[s] =
          String.join("\n", rawLines.subList(starts[s], Math.max(starts[s], end)));
    }
    String[] projections = {
      "_id:package_name:display_name:browsable",
      "_id:package_name:channel_id:title:poster_art_uri:intent_uri",
      "_id:package_name:title:poster_art_uri:intent_uri:last_engagement_time_utc_millis"
    };
    ArrayList chRows = parseRows(sectionTexts[0], projections[0].split(":"));
    ArrayList pgRows = parseRows(sectionTexts[1], projections[1].split(":"));
    ArrayList wnRows = parseRows(sectionTexts[2], projections[2].split(":"));

    Log.d(
        "AuraTv",
        "root rows: channels="
            + chRows.size()
            + " programs="
            + pgRows.size()
            + " watchNext="
            + wnRows.size());

    var result = new ArrayList();
    var chMap = new LinkedHashMap<String, RowConfig>();
    for (var ch : (ArrayList<Map<String, String>>) chRows) {
      var row = new RowConfig();
      row.title = "";
      row.subtitle = "";
      row.key = "";
      row.visible = true;
      row.items = new ArrayList<>();
      row.title = ch.get("display_name");
      row.subtitle = ch.get("package_name");
      row.key = row.subtitle + "|" + row.title;
      row.visible = !"0".equals(ch.get("browsable"));
      String title = row.title.toLowerCase();
      row.enabled =
          title.endsWith("история")
              || title.endsWith("history")
              || title.contains("продолжить");
      chMap.put(ch.get("_id"), row);
    }

    var hiddenSrc = new HashMap<String, Boolean>();
    for (var pg : (ArrayList<Map<String, String>>) pgRows) {
      String pkg = pg.get("package_name");
      if (!hiddenSrc.containsKey(pkg)) {
        hiddenSrc.put(pkg, HistoryStore.isSourceHidden(ctx, pkg));
      }
    }

    for (var pg : (ArrayList<Map<String, String>>) pgRows) {
      var row = chMap.get(pg.get("channel_id"));
      if (row == null) continue;
      if (row.items.size() >= 16) continue;
      if (Boolean.TRUE.equals(hiddenSrc.get(pg.get("package_name")))) continue;
      var item = new ItemInfo();
      item.label = "";
      item.packageName = "";
      item.className = "";
      item.iconKey = "";
      item.label = pg.get("title");
      item.packageName = pg.get("poster_art_uri");
      item.className = pg.get("intent_uri");
      item.iconKey = pg.get("package_name"); // source package of the program
      if (item.label.isEmpty() || item.className.isEmpty()) continue;
      if (Boolean.TRUE.equals(hiddenSrc.get(item.iconKey))) continue;
      row.items.add(item);
    }
    for (var row : chMap.values()) {
      if (row.items.isEmpty() || row.title.isEmpty()) continue;
      Log.d(
          "AuraTv",
          "row " + row.title + ": " + row.items.size() + " items, first "
              + ((ItemInfo) row.items.get(0)).label);
      result.add(row);
    }
    // The TV's own watch-next programs make one more row, which the home tab shows as "Watch next".
    var watchNext = new RowConfig();
    watchNext.title = "WATCH_NEXT";
    watchNext.subtitle = "";
    watchNext.key = "WATCH_NEXT";
    watchNext.visible = true;
    watchNext.items = new ArrayList<>();
    for (var wn : (ArrayList<Map<String, String>>) wnRows) {
      var item = new ItemInfo();
      item.label = wn.get("title");
      item.packageName = wn.get("poster_art_uri");
      item.className = wn.get("intent_uri");
      item.iconKey = wn.get("package_name");
      if (item.label.isEmpty() || item.className.isEmpty() || HistoryStore.isSourceHidden(ctx, item.iconKey)) continue;
      if (watchNext.items.size() < 16) watchNext.items.add(item);
    }
    if (!watchNext.items.isEmpty()) result.add(watchNext);
    return result;
  }

  /**
   * Parse Android content provider output in {@code Row: N key=value, key2=value2} format. Multi-line
   * fields are handled by merging continuation lines into the preceding row.
   */
  public static ArrayList parseRows(String text, String[] keys) {
    // Merge continuation lines back into their row
    ArrayList<String> rawRows = new ArrayList<>();
    for (String line : text.split("\n")) {
      if (line.startsWith("Row: ")) {
        rawRows.add(line);
      } else if (!rawRows.isEmpty() && !line.startsWith("No result")) {
        rawRows.set(rawRows.size() - 1, rawRows.get(rawRows.size() - 1) + " " + line);
      }
    }
    var items = new ArrayList();
    for (String line : rawRows) {
      int from = line.indexOf(' ', 5);
      if (from < 0) continue;
      var positions = new int[keys.length];
      boolean valid = true;
      for (int index = 0; index < keys.length; index++) {
        String tag = (index == 0 ? " " : ", ") + keys[index] + "=";
        int pos = line.indexOf(tag, from);
        if (pos < 0) { valid = false; break; }
        positions[index] = pos;
        from = pos + 1;
      }
      if (!valid) continue;
      var row = new LinkedHashMap();
      for (int index = 0; index < keys.length; index++) {
        int start = positions[index] + (index == 0 ? 1 : 2) + keys[index].length() + 1;
        int end = index + 1 < keys.length ? positions[index + 1] : line.length();
        String value = line.substring(start, Math.max(start, end)).trim();
        row.put(keys[index], "NULL".equals(value) ? "" : value);
      }
      items.add(row);
    }
    return items;
  }
}
