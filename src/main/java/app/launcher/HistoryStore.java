package app.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class HistoryStore {

    public static final ExecutorService writeExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory(3));
    public static volatile boolean writePending;

    public static final BitmapCache bitmapCache =
            new BitmapCache(12 * 1024 * 1024, 4);
    public static final ExecutorService workerPool = Executors.newFixedThreadPool(3);
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final HashMap<String, List<WeakReference<ImageView>>> pendingCovers =
            new HashMap<String, List<WeakReference<ImageView>>>();

    public static void addSeenPlayer(Context context, String packageName) {
        LinkedHashSet<String> seen = getSeenPlayers(context);
        if (seen.add(packageName)) {
            SharedPreferences.Editor editor = context.getSharedPreferences("launcher_settings", 0).edit();
            StringBuilder joined = new StringBuilder();
            Iterator<String> it = seen.iterator();
            while (it.hasNext()) {
                joined.append(it.next());
                if (it.hasNext()) joined.append(",");
            }
            editor.putString("aura_players_seen", joined.toString()).apply();
        }
    }

    public static LinkedHashSet<String> getSeenPlayers(Context context) {
        LinkedHashSet<String> seen = new LinkedHashSet<String>();
        for (String s : getLauncherPrefs(context).getString("aura_players_seen", "").split(",")) {
            if (!s.isEmpty()) seen.add(s);
        }
        return seen;
    }

    public static void migrateHistory(Context context) {
        // Version 2 -> 3: entries pointing at the same local stream are merged into the
        // better one; the other title is kept as an alias.
        try {
            SharedPreferences prefs = getLauncherPrefs(context);
            int ver = prefs.getInt("aura_hist_ver", 0);
            if (ver == 2) {
                JSONArray hist = new JSONArray(getLauncherPrefs(context)
                        .getString("aura_history", "[]"));
                LinkedHashMap<String, JSONObject> best = new LinkedHashMap<String, JSONObject>();
                List<JSONObject> kept = new ArrayList<JSONObject>();
                for (int i = 0; i < hist.length(); i++) {
                    JSONObject e = hist.getJSONObject(i);
                    Intent entryIntent = toIntent(e.optString("u"));
                    String ck = entryIntent == null ? null : streamKeyFromUri(entryIntent.getData());
                    if (ck == null) {
                        kept.add(e);
                        continue;
                    }
                    String key = e.optString("k") + "|" + ck;
                    JSONObject exist = best.get(key);
                    if (exist == null) {
                        best.put(key, e);
                        kept.add(e);
                        continue;
                    }
                    JSONObject w = scoreEntry(e) > scoreEntry(exist) ? e : exist;
                    JSONObject l = (w == e) ? exist : e;
                    JSONArray al = w.optJSONArray("al") == null ? new JSONArray() : w.optJSONArray("al");
                    al.put(l.optString("t"));
                    w.put("al", al);
                    if (w.optLong("x") == 0 && l.optLong("x") > 0) {
                        w.put("x", l.optLong("x"));
                    }
                    if (w == e) {
                        kept.set(kept.indexOf(exist), e);
                        best.put(key, e);
                    }
                }
                JSONArray nh = new JSONArray();
                for (JSONObject o : kept) nh.put(o);
                getLauncherPrefs(context).edit()
                        .putInt("aura_hist_ver", 3)
                        .apply();
                saveHistory(context, nh, false);
            }
        } catch (Exception ignored) {
        }
        try {
            if (!writePending) {
                String base = getLauncherPrefs(context).getString("aura_history", "[]");
                writePending = true;
                try {
                    final Context appCtx = context.getApplicationContext();
                    writeExecutor.execute(new ImageOrHistoryTask(appCtx, base, false));
                } catch (Exception ignored) { }
            }
        } catch (Exception ignored) { }

        // Versions below 2: stored extras are reset and the old name map is dropped.
        try {
            if (getLauncherPrefs(context).getInt("aura_hist_ver", 0) < 2) {
                JSONArray hist = new JSONArray(getLauncherPrefs(context).getString("aura_history", "[]"));
                for (int i = 0; i < hist.length(); i++) {
                    JSONObject e = hist.getJSONObject(i);
                    e.put("v", "");
                }
                getLauncherPrefs(context).edit()
                        .putString("aura_history", hist.toString())
                        .remove("aura_history_names")
                        .putInt("aura_hist_ver", 2)
                        .apply();
            }
        } catch (Exception ignored) {
        }
    }

    public static boolean isUsableName(String n, String title) {
        if (n == null || n.isEmpty()) return false;
        if (n.indexOf('\n') >= 0) return true;
        if (n.equalsIgnoreCase(title)) return false;
        boolean nCyr = containsCyrillic(n);
        boolean tCyr = containsCyrillic(title);
        if (nCyr && !tCyr) return true;
        if (!nCyr && tCyr) return false;
        return true;
    }

    public static boolean containsCyrillic(String s) {
        if (s == null) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'а' && c <= 'я') || (c >= 'А' && c <= 'Я') || c == 'ё' || c == 'Ё') return true;
        }
        return false;
    }

    public static void fillEntryUrl(Context context, String key, String matchTitle,
                                    String url) {
        if (url == null || !(url.startsWith("https://") || url.startsWith("http://"))) return;
        final String k = key;
        final String t = matchTitle;
        synchronized (HistoryStore.class) {
            try {
                JSONArray hist = new JSONArray(getLauncherPrefs(context)
                        .getString("aura_history", "[]"));
                for (int i = 0; i < hist.length(); i++) {
                    JSONObject e = hist.getJSONObject(i);
                    if (!(t.equalsIgnoreCase(e.optString("t")) || matchesAlias(e, t))
                            || !k.equals(e.optString("k"))) continue;
                    if (!e.optString("p").isEmpty()) return;
                    e.put("p", url);
                    String name = e.optString("t");
                    saveHistory(context, hist, false);
                    scheduleUrlSync(context, k, name, url);
                    return;
                }
            } catch (Exception ignored) {
            }
        }
    }

    public static void setResumePosition(Context context, String key,
                                         String matchTitle, long positionMs, long durationMs) {
        synchronized (HistoryStore.class) {
            try {
                if (durationMs > 0 && positionMs > durationMs - 60000L) positionMs = 0L;
                if (positionMs < 15000L) positionMs = 0L;
                JSONArray hist = new JSONArray(getLauncherPrefs(context)
                        .getString("aura_history", "[]"));
                for (int i = 0; i < hist.length(); i++) {
                    JSONObject e = hist.getJSONObject(i);
                    if (!(matchTitle.equalsIgnoreCase(e.optString("t"))
                            || matchesAlias(e, matchTitle))) continue;
                    if (!key.equals(e.optString("k"))) continue;
                    if (e.optLong("x") == positionMs) return;
                    e.put("x", positionMs);
                    saveHistory(context, hist, false);
                    return;
                }
            } catch (Exception ignored) {
            }
        }
    }

    public static void setEntryName(Context context, String key, String matchTitle,
                                    String name) {
        if (name == null) return;
        synchronized (HistoryStore.class) {
            try {
                JSONArray hist = new JSONArray(getLauncherPrefs(context)
                        .getString("aura_history", "[]"));
                for (int i = 0; i < hist.length(); i++) {
                    JSONObject e = hist.getJSONObject(i);
                    if (!(matchTitle.equalsIgnoreCase(e.optString("t"))
                            || matchesAlias(e, matchTitle))) continue;
                    if (!key.equals(e.optString("k"))) continue;
                    if (name.equals(e.optString("n"))) return;
                    e.put("n", name);
                    saveHistory(context, hist, false);
                    return;
                }
            } catch (Exception ignored) {
            }
        }
    }

    public static void setEntryExtra(Context context, String key, String matchTitle,
                                     String extra) {
        if (extra.isEmpty()) return;
        synchronized (HistoryStore.class) {
            try {
                JSONArray hist = new JSONArray(getLauncherPrefs(context)
                        .getString("aura_history", "[]"));
                for (int i = 0; i < hist.length(); i++) {
                    JSONObject e = hist.getJSONObject(i);
                    if (!(matchTitle.equalsIgnoreCase(e.optString("t"))
                            || matchesAlias(e, matchTitle))) continue;
                    if (!key.equals(e.optString("k"))) continue;
                    if (extra.equals(e.optString("v"))) return;
                    e.put("v", extra);
                    saveHistory(context, hist, false);
                    return;
                }
            } catch (Exception ignored) {
            }
        }
    }

    public static String extractM3uTitle(Intent intent) {
        try {
            Uri d = intent.getData();
            if (d == null) return null;
            String h = d.getHost();
            if (h == null || (!h.equals("localhost") && !h.equals("127.0.0.1")))
                return null;
            String last = d.getLastPathSegment();
            if (last == null) return null;
            String lower = last.toLowerCase();
            if (!lower.endsWith(".m3u")) return null;
            String base = last.substring(0, last.length() - 4);
            base = base.replaceAll("\\[[^\\]]*\\]", " ");
            base = base.replace('.', ' ').replace('_', ' ').replace('+', ' ');
            base = base.replaceFirst("(?i)\\s*сезон\\s*\\d+.*$", "").trim();
            base = base.replaceFirst("(?i)\\s*[(\\[]?\\b((19|20)\\d\\d|\\d{3,4}p|web[- ]?dl\\w*|bdrip|hdrip|dvdrip|bluray|s\\d\\d).*$", "").trim();
            base = base.replaceAll("[ \\-]+$", "");
            return base.length() >= 2 ? base : null;
        } catch (Exception ignored) { return null; }
    }

    public static String extractShowName(String raw) {
        String cleaned = normalizeTitle(raw).replaceAll("\\[[^\\]]*\\]", " ");
        cleaned = cleaned.replaceFirst("(?i)\\s*\\b(?:S\\d{1,2}(?:E\\d{1,3})?|\\d{1,2}x\\d{1,3})\\b.*$", "");
        cleaned = cleaned.replaceFirst("(?i)\\s*\\b(?:\\d{3,4}p|WEB[- ]?DL\\w*|WEB[- ]?Rip\\w*|BDRip|BDRemux|HDRip|DVDRip|BluRay|UHD|HEVC|x26[45]|H\\.?26[45]|AVC|AAC\\w*|AC3|DTS\\w*|ATMOS|HDR\\w*|\\d{1,2}bit)\\b.*$", "");
        return cleaned.replaceAll("\\s+", " ").trim().replaceAll("[ .\\-_]+$", "");
    }

    public static String streamKeyFromUri(Uri d) {
        try {
            if (d == null || d.getHost() == null) return null;
            String h = d.getHost();
            if (!h.equals("localhost") && !h.equals("127.0.0.1")) return null;
            String p = d.getPath();
            String arg = d.getQueryParameter("link");
            if (p != null && p.startsWith("/stream/") && arg != null)
                return arg + "|" + d.getQueryParameter("index");
        } catch (RuntimeException ignored) {
        }
        return null;
    }

    public static void updateOnOpen(Context context, String title,
                                    String cachedPoster, String packageName, Intent intent,
                                    boolean isOptimized, String source) {
        String titleResolved = title;
        String streamKey = (intent == null) ? null : streamKeyFromUri(intent.getData());
        if (streamKey != null) {
            for (CardState entry : loadHistory(context)) {
                Intent e = toIntent(entry.intentUri);
                if (entry.packageName.equals(packageName) && e != null
                        && streamKey.equals(streamKeyFromUri(e.getData()))
                        && !entry.title.equalsIgnoreCase(titleResolved)) {
                    final String matchTitle = entry.title;
                    final String keepTitle = titleResolved;
                    synchronized (HistoryStore.class) {
                        try {
                            JSONArray hist = new JSONArray(getLauncherPrefs(context)
                                    .getString("aura_history", "[]"));
                            for (int i = 0; i < hist.length(); i++) {
                                JSONObject o = hist.getJSONObject(i);
                                if (matchTitle.equalsIgnoreCase(o.optString("t"))
                                        && packageName.equals(o.optString("k"))) {
                                    if (matchesAlias(o, keepTitle)) break;
                                    JSONArray al = o.optJSONArray("al");
                                    if (al == null) al = new JSONArray();
                                    al.put(keepTitle);
                                    o.put("al", al);
                                    saveHistory(context, hist, false);
                                    break;
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    synchronized (HistoryStore.class) {
                        try {
                            JSONArray hist = new JSONArray(getLauncherPrefs(context)
                                    .getString("aura_history", "[]"));
                            JSONArray nh = new JSONArray();
                            for (int i = 0; i < hist.length(); i++) {
                                JSONObject o = hist.getJSONObject(i);
                                if (!(titleResolved.equalsIgnoreCase(o.optString("t"))
                                        && packageName.equals(o.optString("k"))))
                                    nh.put(o);
                            }
                            saveHistory(context, nh, false);
                        } catch (Exception ignored) {
                        }
                    }
                    titleResolved = entry.title;
                    break;
                }
            }
        }
        CardState existing = findHistoryEntry(context, packageName, titleResolved);
        if (existing != null && toIntent(existing.intentUri) != null) {
            recordHistory(context, existing.title, existing.subtitle,
                    cachedPoster.isEmpty() ? existing.cover : cachedPoster,
                    !isOptimized ? toIntent(existing.intentUri) : intent,
                    packageName,
                    source.isEmpty() ? existing.extra : source);
        } else {
            recordHistory(context, titleResolved, "",
                    cachedPoster, intent, packageName, source);
        }
    }

    // The new entry goes first; data of a matching older entry is carried over. At most 20 entries are kept.
    public static synchronized void recordHistory(Context context, String title,
                                                  String subtitle, String cover,
                                                  Intent intent, String packageName, String extra) {
        if (intent == null || title == null || title.isEmpty()
                || isSourceHidden(context, packageName)) return;
        try {
            Intent stored = new Intent(intent);
            stored.removeExtra("aura_cols");
            String intentUri = intentToJson(stored);
            JSONArray nh = new JSONArray();
            JSONObject newEntry = new JSONObject()
                    .put("t", title).put("s", subtitle == null ? "" : subtitle)
                    .put("p", cover == null ? "" : cover).put("u", intentUri)
                    .put("k", packageName == null ? "" : packageName)
                    .put("v", extra == null ? "" : extra);
            nh.put(newEntry);
            JSONArray old = new JSONArray(getLauncherPrefs(context)
                    .getString("aura_history", "[]"));
            for (int i = 0; i < old.length() && nh.length() < 20; i++) {
                JSONObject e = old.getJSONObject(i);
                boolean isDup = (title.equalsIgnoreCase(e.optString("t"))
                        || matchesAlias(e, title))
                        && (packageName == null ? "" : packageName).equals(e.optString("k"));
                if (isDup) {
                    if (e.has("al")) newEntry.put("al", e.getJSONArray("al"));
                    if (!title.equalsIgnoreCase(e.optString("t"))) newEntry.put("t", e.optString("t"));
                    if (e.optLong("x") > 0) newEntry.put("x", e.optLong("x"));
                    String eName = e.optString("n", "");
                    if (!eName.isEmpty() && isUsableName(eName, e.optString("t")))
                        newEntry.put("n", eName);
                    if (!e.optString("v").isEmpty() && (extra == null || extra.isEmpty()))
                        newEntry.put("v", e.optString("v"));
                if (!e.optString("p").isEmpty() && (cover == null || cover.isEmpty()))
                        newEntry.put("p", e.optString("p"));
                    continue;
                }
                nh.put(e);
            }
            saveHistory(context, nh, true);
            scheduleUrlSync(context, packageName == null ? "" : packageName, title,
                    newEntry.optString("p"));
        } catch (Exception ignored) {
        }
    }

    public static volatile HashSet hiddenSet;
    public static volatile String hiddenCacheKey;
    public static synchronized boolean isSourceHidden(Context context, String packageName) {
        if (packageName == null || packageName.isEmpty()) return false;
        String raw = getLauncherPrefs(context).getString("aura_history_off", null);
        if (hiddenCacheKey == null || !Objects.equals(hiddenCacheKey, raw)) {
            HashSet hs = new HashSet();
            if (raw != null) {
                for (String s : raw.split(",")) if (!s.isEmpty()) hs.add(s);
            }
            hiddenSet = hs;
            hiddenCacheKey = raw;
        }
        if (raw == null) return isBlockedApp(packageName);
        return hiddenSet.contains(packageName);
    }

    public static boolean isBlockedApp(String pkg) {
        if (pkg == null) return false;
        return pkg.startsWith("com.google.android.youtube")
                || pkg.equals("ru.vk.store.tv")
                || pkg.equals("com.android.vending")
                || pkg.startsWith("ru.rustore")
                || pkg.equals("rustore.search");
    }

    public static volatile String cacheSignature;
    public static volatile ArrayList<CardState> cachedList;

    // The parsed list is cached until the stored history or the hidden-source setting changes.
    public static synchronized List<CardState> loadHistory(Context context) {
        migrateHistory(context);
        String raw = getLauncherPrefs(context)
                .getString("aura_history", "[]");
        String sig = raw + "\u0001" + String.valueOf(context.getSharedPreferences("launcher_settings", 0)
                .getString("aura_history_off", ""));
        String cs = cacheSignature;
        List<CardState> existing = cachedList;
        if (cs != null && cs.equals(sig)) return existing;
        ArrayList<CardState> list = new ArrayList<CardState>();
        try {
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                CardState state = new CardState();
                state.title = o.optString("t");
                state.subtitle = o.optString("s");
                state.cover = o.optString("p");
                state.intentUri = o.optString("u");
                state.packageName = o.optString("k");
                state.extra = o.optString("v");
                state.position = o.optLong("x");
                state.name = o.optString("n", "");
                if (state.packageName.isEmpty()) {
                    Intent pi = toIntent(state.intentUri);
                    if (pi != null) {
                        state.packageName = pi.getComponent() != null ? pi.getComponent().getPackageName()
                                : (pi.getPackage() == null ? "" : pi.getPackage());
                    }
                }
                if (state.title.isEmpty() || state.intentUri.isEmpty()) continue;
                if (isSourceHidden(context, state.packageName)) continue;
                list.add(state);
            }
        } catch (Exception ignored) {
        }
        cacheSignature = sig;
        cachedList = list;
        return list;
    }

    public static boolean hasHistoryEntry(Context context, String key, String matchTitle) {
        try {
            JSONArray hist = new JSONArray(getLauncherPrefs(context)
                    .getString("aura_history", "[]"));
            for (int i = 0; i < hist.length(); i++) {
                JSONObject e = hist.getJSONObject(i);
                if ((matchTitle.equalsIgnoreCase(e.optString("t"))
                        || matchesAlias(e, matchTitle))
                        && key.equals(e.optString("k"))) return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    public static boolean hasEntryCover(Context context, String key, String matchTitle) {
        try {
            JSONArray hist = new JSONArray(getLauncherPrefs(context)
                    .getString("aura_history", "[]"));
            for (int i = 0; i < hist.length(); i++) {
                JSONObject e = hist.getJSONObject(i);
                if ((matchTitle.equalsIgnoreCase(e.optString("t"))
                        || matchesAlias(e, matchTitle))
                        && key.equals(e.optString("k"))) return !e.optString("p").isEmpty();
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    // True when the first line of the stored name has no Cyrillic letters.
    public static boolean isNameNonCyrillic(Context context, String key, String matchTitle) {
        try {
            JSONArray hist = new JSONArray(getLauncherPrefs(context)
                    .getString("aura_history", "[]"));
            for (int i = 0; i < hist.length(); i++) {
                JSONObject e = hist.getJSONObject(i);
                if ((matchTitle.equalsIgnoreCase(e.optString("t"))
                        || matchesAlias(e, matchTitle))
                        && key.equals(e.optString("k"))) {
                    String name = e.optString("n");
                    int nl = name.indexOf('\n');
                    String firstLine = nl >= 0 ? name.substring(0, nl) : name;
                    return !Pattern.compile("[А-Яа-яЁё]").matcher(firstLine).find();
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    public static CardState findHistoryEntry(Context context, String key,
                                             String matchTitle) {
        if (key == null) return null;
        try {
            JSONArray hist = new JSONArray(getLauncherPrefs(context)
                    .getString("aura_history", "[]"));
            for (int i = 0; i < hist.length(); i++) {
                JSONObject e = hist.getJSONObject(i);
                if ((matchTitle.equalsIgnoreCase(e.optString("t"))
                        || matchesAlias(e, matchTitle))
                        && key.equals(e.optString("k"))) {
                    CardState st = new CardState();
                    st.title = e.optString("t");
                    st.subtitle = e.optString("s");
                    st.cover = e.optString("p");
                    st.intentUri = e.optString("u");
                    st.packageName = e.optString("k");
                    st.extra = e.optString("v");
                    st.position = e.optLong("x");
                    st.name = e.optString("n", "");
                    return st;
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    public static boolean matchesAlias(JSONObject entry, String matchTitle) {
        JSONArray al = entry.optJSONArray("al");
        if (al == null) return false;
        for (int j = 0; j < al.length(); j++) {
            if (matchTitle.equalsIgnoreCase(al.optString(j))) return true;
        }
        return false;
    }

    public static int scoreEntry(JSONObject entry) {
        int sc = 0;
        String p = entry.optString("p");
        if (p.startsWith("file:") || p.startsWith("http")) sc += 4;
        if (!entry.optString("v").isEmpty()) sc += 2;
        if (entry.optString("t").matches(".*[А-яЁё].*")) sc++;
        return sc;
    }

    public static void scheduleUrlSync(Context context, String k, String t, String p) {
        if (p == null || !(p.startsWith("https://") || p.startsWith("http://"))) return;
        Context appCtx = context.getApplicationContext();
        workerPool.execute(new ImageFetchTask(appCtx, p, k, t));
    }

    public static void deliverCover(String url, Bitmap f) {
        List list;
        synchronized (pendingCovers) { list = pendingCovers.remove(url); }
        if (list == null) return;
        mainHandler.post(new ImageViewUpdater(list, url, f, 1));
    }

    public static void cancelCoverLoad(final String url) {
        List list;
        synchronized (pendingCovers) {
            list = pendingCovers.remove(url);
        }
        if (list == null) return;
        mainHandler.post(new TagClearer(list, url, 1));
    }

    // 1: first request for this url, 0: joined a pending load, -1: too many pending loads.
    public static int registerCoverView(String url, ImageView view) {
        synchronized (pendingCovers) {
            List list = pendingCovers.get(url);
            if (list == null) {
                if (pendingCovers.size() >= 128) return -1;
                list = new ArrayList();
                list.add(new WeakReference(view));
                pendingCovers.put(url, list);
                return 1;
            }
            list.add(new WeakReference(view));
        }
        return 0;
    }

    public static String appendEpisodeInfo(String src, String raw) {
        try {
            Matcher sm = Pattern.compile("(?i)s\\s*(\\d{1,2})\\s*e\\s*(\\d{1,3})").matcher(raw);
            if (sm.find()) {
                int s = Integer.parseInt(sm.group(1));
                int e = Integer.parseInt(sm.group(2));
                src += "\n" + s + " сезон, " + e + " серия";
            }
        } catch (RuntimeException ignored) {
        }
        return src;
    }


    public static String normalizeTitle(String t) {
        if (t == null) return "";
        t = t.trim();
        t = t.replaceFirst("^([\\[][^\\]]*[\\]]\\s*)+", "");
        if (t.indexOf(' ') < 0 && t.indexOf('.') > 0) t = t.replace('.', ' ');
        int slash = t.indexOf(" / ");
        if (slash > 0) t = t.substring(0, slash);
        t = t.replaceFirst("\\s*[(\\[]?\\b(19|20)\\d\\d\\b.*$", "").trim();
        t = t.replaceAll("[ .\\-_]+$", "");
        return t;
    }

    public static String normalizeForMatch(String s) {
        if (s == null) return "";
        return s.toLowerCase(Locale.ROOT).replace('ё', 'е')
                .replaceAll("[^\\p{L}\\p{N}]+", "");
    }

    public static CardState findOpenedEntry(Context context, String title, String packageName) {
        try {
            JSONArray opened = new JSONArray(getLauncherPrefs(context)
                    .getString("aura_opened", "[]"));
            for (int i = 0; i < opened.length(); i++) {
                JSONObject o = opened.getJSONObject(i);
                if (!packageName.equals(o.optString("k"))) continue;
                String stored = normalizeForMatch(o.optString("t"));
                String wanted = normalizeForMatch(title);
                if (!stored.isEmpty() && (stored.equals(wanted) || stored.contains(wanted)
                        || wanted.contains(stored))) {
                    CardState st = new CardState();
                    st.title = o.optString("t");
                    st.subtitle = o.optString("s");
                    st.cover = o.optString("p");
                    st.intentUri = o.optString("u");
                    st.packageName = packageName;
                    return st;
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    public static boolean isCardShown(Context context, String pkg, String title) {
        SharedPreferences p = getLauncherPrefs(context);
        return pkg.equals(p.getString("aura_card_pkg", ""))
                && title.equalsIgnoreCase(p.getString("aura_card_title", ""));
    }

    public static String intentToJson(Intent intent) {
        try {
            JSONObject json = new JSONObject();
            if (intent.getAction() != null) json.put("a", intent.getAction());
            if (intent.getData() != null)
                json.put("d", intent.getData().toString());
            if (intent.getType() != null) json.put("t", intent.getType());
            if (intent.getPackage() != null) json.put("p", intent.getPackage());
            if (intent.getComponent() != null)
                json.put("c", intent.getComponent().flattenToString());
            JSONObject extrasJson = new JSONObject();
            if (intent.getExtras() != null) {
                for (String key : intent.getExtras().keySet()) {
                    if ("aura_cols".equals(key)) continue;
                    Object value = intent.getExtras().get(key);
                    if (value instanceof String) {
                        extrasJson.put(key, value);
                    }
                }
            }
            json.put("e", extrasJson);
            return json.toString();
        } catch (Exception e) {
            return intent.toUri(Intent.URI_INTENT_SCHEME);
        }
    }

    public static Intent toIntent(String uri) {
        try {
            if (uri.startsWith("{")) {
                JSONObject json = new JSONObject(uri);
                Intent intent = new Intent(json.has("a") ? json.getString("a") : null);
                if (json.has("d") && json.has("t")) {
                    intent.setDataAndType(Uri.parse(json.getString("d")), json.getString("t"));
                } else if (json.has("d")) {
                    intent.setData(Uri.parse(json.getString("d")));
                } else if (json.has("t")) {
                    intent.setType(json.getString("t"));
                }
                if (json.has("p")) intent.setPackage(json.getString("p"));
                if (json.has("c"))
                    intent.setComponent(ComponentName.unflattenFromString(json.getString("c")));
                JSONObject extrasJson = json.optJSONObject("e");
                if (extrasJson != null) {
                    Iterator<String> keys = extrasJson.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        intent.putExtra(key, extrasJson.getString(key));
                    }
                }
                return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            return Intent.parseUri(uri, Intent.URI_INTENT_SCHEME)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } catch (Exception e) {
            return null;
        }
    }

    public static void loadCover(String url, ImageView view, int size) {
        if (url == null) return;
        boolean isFile = url.startsWith("file:");
        LruCache<String, Bitmap> memCache = bitmapCache;
        if (isFile) {
            final String path = url.substring(5);
            Bitmap entry = memCache.get(url);
            if (entry != null) {
                view.setTag(url);
                view.setImageBitmap(entry);
        return;
            }
            if (url.equals(view.getTag())) return;
            view.setTag(url);
            int registration = registerCoverView(url, view);
            if (registration == 0) return;
            if (registration < 0) { view.setTag(null); return; }
            workerPool.execute(new TaskRunnable(path, url, 8));
            return;
        }
        if (!url.startsWith("https://") && !url.startsWith("http://")) return;
        String ckey = url.replaceFirst("^https?://torrs[.]ru/tmdbimg/", "https://image.tmdb.org/");
        Bitmap entry = memCache.get(ckey);
        if (entry != null) {
            view.setTag(ckey);
            view.setImageBitmap(entry);
            return;
        }
        if (ckey.equals(view.getTag())) return;
        view.setTag(ckey);
        int registration = registerCoverView(ckey, view);
        if (registration == 0) return;
        if (registration < 0) { view.setTag(null); return; }
        workerPool.execute(new BitmapLoader(ckey, size, 1));
    }

    public static String saveCover(Context context, Bitmap bitmap, String cacheKey) {
        if (bitmap == null || bitmap.getWidth() < 2) return "";
        try {
            int maxW = 320;
            if (bitmap.getWidth() > maxW) {
                int nh = Math.max(1, bitmap.getHeight() * maxW / bitmap.getWidth());
                bitmap = Bitmap.createScaledBitmap(bitmap, maxW, nh, true);
            }
            File dir = new File(context.getFilesDir(), "covers");
            if (!dir.isDirectory() && !dir.mkdirs()) return "";
            File f = new File(dir, Integer.toHexString(cacheKey.hashCode()) + ".jpg");
            try (FileOutputStream out = new FileOutputStream(f)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 82, out);
            }
            return "file:" + f.getAbsolutePath();
        } catch (Exception | OutOfMemoryError ignored) {
            return "";
        }
    }

    public static SharedPreferences getLauncherPrefs(Context context) {
        return context.getSharedPreferences("launcher_settings", 0);
    }

    public static void deleteStaleCovers(Context ctx, JSONArray hist) {
        try {
            java.util.HashSet<String> used = new java.util.HashSet<String>();
            for (int i = 0; i < hist.length(); i++)
                used.add(hist.getJSONObject(i).optString("p"));
            java.io.File dir = new java.io.File(ctx.getFilesDir(), "covers");
            java.io.File[] files = dir.listFiles();
            if (files == null) return;
            for (java.io.File f : files)
                 if (!used.contains("file:" + f.getAbsolutePath())
                        && System.currentTimeMillis() - f.lastModified() > 60000) f.delete();
        } catch (Exception ignored) {  }
    }

    public static void saveHistory(Context ctx, JSONArray hist, boolean cleanCovers) {
        String data = hist.toString();
        getLauncherPrefs(ctx).edit().putString("aura_history", data).apply();
        writePending = true;
        Context appCtx = ctx.getApplicationContext();
        writeExecutor.execute(new ImageOrHistoryTask(appCtx, data, cleanCovers));
    }


}
