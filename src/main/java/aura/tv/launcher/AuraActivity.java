/*
 * Serves as the launcher's home activity: it lists launchable TV apps, starts them, and builds the
 * settings rows, buttons, dialogs and text colours drawn from the theme and preferences. loadApps
 * fills allApps from the package manager and clears the per-package caches. Those caches are
 * refilled lazily by lastOpenedTime and launchCount from the "last_opened" and "aura_counts"
 * preference files, and launchApp updates both the files and the caches after each successful
 * launch. Most methods read the prefs and theme fields, so both must be assigned before loadApps,
 * the colour helpers or any row builder runs. Settings writes go back through SharedPreferences or
 * Settings.Secure and then trigger a panel refresh or an idle-dim reschedule.
 */
package aura.tv.launcher;

import app.launcher.ActionRunnable;
import app.launcher.ActivityActionTask;
import app.launcher.AppEntry2;
import app.launcher.BitmapCache;
import app.launcher.ChannelSelectListener;
import app.launcher.CheckedItemListener;
import app.launcher.FixedSizeFrameLayout;
import app.launcher.FocusAwareFrameLayout;
import app.launcher.HistoryStore;
import app.launcher.LauncherConfig;
import app.launcher.LauncherHelper;
import app.launcher.MultiComparator;
import app.launcher.NetworkWatcher;
import app.launcher.PeriodicTask;
import app.launcher.ResultRouter;
import app.launcher.RoundedOutlineProvider;
import app.launcher.RowConfig;
import app.launcher.ScreenStateReceiver;
import app.launcher.ThemeColors;
import app.launcher.ThemedDialogBuilder;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AuraActivity extends Activity {
    public static final int[] intervalOptions = {0, 5, 15, 30, 60, 180, 360};

    /**
     * Builds the component in flattened "package/class" form, the same form the colon-separated
     * enabled_accessibility_services value holds, so disableHomeKeyService can match it by plain
     * string equality.
     */
    public final String homeKeyServiceName() {
        return getPackageName() + "/" + getPackageName() + ".HomeKeyService";
    }

    /**
     * Holds the current AppEntry2 list; loadApps clears and refills it in place, so other holders
     * of this reference see the new contents.
     */
    public final ArrayList allApps = new ArrayList();
    public FocusAwareFrameLayout focusedView;
    public final ScreenStateReceiver actionListener = new ScreenStateReceiver(this, 2);
    public int appCount;
    public int appListVersion;
    public int historyHash;
    public int appListHash;
    public boolean isSearchFocused;
    public boolean historyChanged;
    public boolean isLoaded;
    public final ActionRunnable idleDimRunnable = new ActionRunnable(this, 10);
    public final PeriodicTask dismissTask = new PeriodicTask(this, 0);
    public final ActionRunnable helperRunnable = new ActionRunnable(this, 11);
    public SharedPreferences prefs;
    public ThemeColors theme;
    public long buildDurationMs = -1L;
    public int focusIndex = -1;
    public int pendingAction = 0;
    public final ActionRunnable pendingFocusRunnable = new ActionRunnable(this, 12);
    public final ActionRunnable refreshRunnable = new ActionRunnable(this, 13);
    public final PeriodicTask dismissRunnable = new PeriodicTask(this, 1);

    // Idle-dim delays in minutes
    public static final int[] delayOptions = {0, 2, 5, 10, 30};
    /**
     * Static caches outlive any single activity instance; in loadApps thumbCache stores each app's
     * icon Drawable keyed by package name, so later reloads reuse it instead of calling loadIcon
     * again.
     */
    public static final BitmapCache thumbCache = new BitmapCache(6 * 1024 * 1024, 0);
    public static final BitmapCache imageCache = new BitmapCache(14 * 1024 * 1024, 1);
    public int suppressKeyUp = 0;
    public LauncherConfig appFilter;
    public final HashMap appIconCache = new HashMap();
    public final HashMap launchCountCache = new HashMap();
    /**
     * These three maps are cleared at the start of every loadApps and refilled on demand, so a
     * reload always rereads counts and timestamps from their preference files.
     */
    public final HashMap lastOpenedCache = new HashMap();

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public int selectedIndex = -1;
    public String searchQuery = "";
    public boolean refreshPaused;
    public long lastRefreshTime;
    public String pendingFocusTag;
    public View anchorView;
    public Handler workHandler;
    public ImageView backgroundImage;
    public NetworkWatcher networkWatcher;
    public LinearLayout rowsContainer;
    public LinearLayout settingsPanel;
    public LinearLayout settingsContent;
    public LinearLayout sectionList;
    public LinearLayout detailColumn;
    public float scale;
    public ActivityActionTask actionTask;
    public FrameLayout contentFrame;
    public FrameLayout overlayFrame;
    public FrameLayout rootLayout;
    public ImageView wallpaperView;
    public String currentTag;
    public ScrollView settingsScroll;
    public EditText searchInput;
    public LinearLayout searchResults;
    public TextView statusText;
    public boolean firstStart;
    public boolean dimmed;
    public boolean editing;

    /**
     * Returns the package names in the same order as the given entries.
     */
    public static ArrayList packageNames(ArrayList apps) {
        ArrayList names = new ArrayList();
        Iterator<AppEntry2> it = apps.iterator();
        while (it.hasNext()) {
            AppEntry2 a = it.next();
            names.add(a.packageName);
        }
        return names;
    }

    /**
     * Reads through the cache: the first lookup of a package loads its timestamp from
     * "last_opened" (0 if never opened) and stores it, and a null package is cached as 0 under the
     * null key without touching preferences.
     */
    public static long lastOpenedTime(AuraActivity activity, String pkg) {
        HashMap map = activity.lastOpenedCache;
        Long cached = (Long) map.get(pkg);
        if (cached == null) {
            cached = pkg != null ? activity.getSharedPreferences("last_opened", 0).getLong(pkg, 0L) : 0L;
            map.put(pkg, cached);
        }
        return cached;
    }

    /**
     * Same read-through caching as lastOpenedTime, but over the "aura_counts" file, with 0 for a
     * package never launched.
     */
    public static int launchCount(AuraActivity activity, String pkg) {
        HashMap map = activity.launchCountCache;
        Integer cached = (Integer) map.get(pkg);
        if (cached == null) {
            cached = activity.getSharedPreferences("aura_counts", 0).getInt(pkg, 0);
            map.put(pkg, cached);
        }
        return cached;
    }

    // Collects visible focusable views; descends only into non-focusable groups
    public static void collectFocusable(ViewGroup group, ArrayList list) {
        // Walks children depth-first in child order; a visible focusable child is added and not
        // searched further, while any other ViewGroup is searched, so nested focusables inside a
        // focusable group are never listed.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.isFocusable() && child.getVisibility() == 0) {
                list.add(child);
            } else if (child instanceof ViewGroup) {
                collectFocusable((ViewGroup) child, list);
            }
        }
    }

    /**
     * Decodes twice: the first pass with inJustDecodeBounds only fills outWidth, and the second
     * decodes at the chosen sample size, so a large wallpaper is never loaded at full size.
     */
    public static Bitmap decodeSampledBitmap(File file, int targetWidth) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), options);
            // Integer division picks the sample step, for example a 1920-pixel-wide file with
            // targetWidth 640 gives 3, and a target of 0 or less is treated as 1 so the division
            // cannot fail.
            options.inSampleSize = Math.max(1, options.outWidth / Math.max(1, targetWidth));
            options.inJustDecodeBounds = false;
            // RGB_565 uses two bytes per pixel instead of four and keeps no alpha channel.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            return BitmapFactory.decodeFile(file.getPath(), options);
        } catch (RuntimeException | OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * Each Russian array is index-aligned with the English array that follows it, so the same
     * index picks the matching pair for LauncherHelper.pickLocalized.
     */
    private static final String[] layoutStylesRu = {"Классика", "Тонкие", "Жирные", "В две строки", "Компактные"};

    public static final String[] styleNames = {"Classic", "Thin", "Bold", "Two lines", "Compact"};

    public static final String[] accentColorNames = {"Мята", "Голубой", "Фиолет", "Жёлтый", "Коралл"};

    public static final String[] accentNames = {"Mint", "Blue", "Violet", "Yellow", "Coral"};

    public static final String[] searchPackages = {"com.google.android.katniss", "com.google.android.googlequicksearchbox"};

    public static final String[] sectionNamesRu = {"Оформление", "Обои", "Главный экран", "Приложения", "Голос и поиск", "Пульт и кнопки", "Лицензия", "О лаунчере"};

    public static final String[] sectionTitles = {"Appearance", "Wallpaper", "Home screen", "Apps", "Voice and search", "Remote and buttons", "License", "About"};

    public static WeakReference activityRef;

    public long lastQueryTime;

    /**
     * Rebuilds allApps from activities that answer MAIN with the leanback launcher category, plus
     * the regular launcher category when the "aura_all_apps" preference is on.
     */
    public final void loadApps() {
        PackageManager pm = getPackageManager();
        appIconCache.clear();
        launchCountCache.clear();
        lastOpenedCache.clear();
        ArrayList allApps = this.allApps;
        // Keyed by package name in insertion order, so each package appears once in the position
        // it was first found, and leanback results, queried first, win over the regular launcher
        // ones.
        LinkedHashMap cmp = new LinkedHashMap();
        // Rolling hash over every resolved package, including this launcher, hidden apps and
        // duplicates: each step does current * 31 + name hash, letting int overflow wrap, so any
        // change in the resolved set or its order gives a new value.
        int current = 17;
        String flag = getPackageName();
        ArrayList<String> resolved = new ArrayList<>();
        resolved.add("android.intent.category.LEANBACK_LAUNCHER");
        if (this.prefs.getBoolean("aura_all_apps", false)) {
            resolved.add("android.intent.category.LAUNCHER");
        }
        for (String category : resolved) {
            Intent main = new Intent("android.intent.action.MAIN").addCategory(category);
            for (ResolveInfo info : pm.queryIntentActivities(main, 0)) {
                String str = info.activityInfo.packageName;
                current = current * 31 + str.hashCode();
                // This launcher, packages in appFilter.hiddenApps and packages already added are
                // skipped, but only after they have been mixed into the hash.
                if (str.equals(flag) || appFilter.hiddenApps.contains(str) || cmp.containsKey(str))
                    continue;
                AppEntry2 entry = new AppEntry2();
                entry.packageName = str;
                String nameStr = (String) appFilter.appLabels.get(str);
                // A custom label from appFilter.appLabels overrides the system label.
                entry.label = nameStr == null ? String.valueOf(info.loadLabel(pm)) : nameStr;
                LruCache drawCache = thumbCache;
                Drawable icon = (Drawable) drawCache.get(str);
                if (icon == null) {
                    icon = info.loadIcon(pm);
                    if (icon != null) {
                        drawCache.put(str, icon);
                    }
                }
                entry.icon = icon;
                cmp.put(str, entry);
            }
        }
        allApps.clear();
        allApps.addAll(cmp.values());
        // appListVersion and appListHash are both set to the same hash, and lastQueryTime records
        // when the query ran on the elapsedRealtime clock.
        appListVersion = current;
        lastQueryTime = SystemClock.elapsedRealtime();
        appListHash = current;
        appCount = allApps.size();
    }

    /**
     * Prefers the leanback launch intent and falls back to the regular one; when neither exists a
     * short toast is shown and nothing is recorded.
     */
    public final void launchApp(AppEntry2 app) {
        PackageManager pm = getPackageManager();
        Intent leanback = pm.getLeanbackLaunchIntentForPackage(app.packageName);
        if (leanback == null) {
            leanback = pm.getLaunchIntentForPackage(app.packageName);
        }
        if (leanback == null) {
            Toast.makeText(this, LauncherHelper.pickLocalized("Не удалось открыть", "Cannot open"), 0).show();
        } else {
            try {
                // Usage is recorded only after startActivity returns without throwing, so a failed
                // launch changes neither the count nor the timestamp.
                startActivity(leanback);
                String pkg = app.packageName;
                SharedPreferences lastPrefs = getSharedPreferences("last_opened", 0);
                lastPrefs.edit().putLong(pkg, System.currentTimeMillis()).apply();
                SharedPreferences counts = getSharedPreferences("aura_counts", 0);
                // SharedPreferences.apply updates the in-memory values at once, so the getInt on
                // the next line already returns the incremented count that is copied into the
                // cache.
                counts.edit().putInt(app.packageName, counts.getInt(app.packageName, 0) + 1).apply();
                launchCountCache.put(app.packageName, counts.getInt(app.packageName, 0));
                lastOpenedCache.put(app.packageName, System.currentTimeMillis());
            } catch (ActivityNotFoundException | SecurityException ignored) {
                Toast.makeText(this, LauncherHelper.pickLocalized("Не удалось открыть", "Cannot open"), 0).show();
            }
        }
    }

    /**
     * When the theme follows the wallpaper and a custom wallpaper is active ("aura_wallpaper" on,
     * which is the default, and "aura_own_wall" above 0), the result is white at alpha 0xCC, about
     * 80% opaque, for legibility over the image; otherwise it is the theme's secondary colour.
     */
    public final int secondaryTextColor() {
        int alpha = 0xCC000000;
        int color = 0xFFFFFFFF;
        if (!this.theme.useWallpaper) {
            return this.theme.secondaryText;
        }
        if (this.prefs.getBoolean("aura_wallpaper", true) && this.prefs.getInt("aura_own_wall", 0) > 0) {
            return alpha | (color & 0x00FFFFFF);
        }
        return this.theme.secondaryText;
    }

    /**
     * Uses the same wallpaper test as secondaryTextColor but returns fully opaque white.
     */
    public final int primaryTextColor() {
        if (!this.theme.useWallpaper) {
            return this.theme.primaryText;
        }
        if (this.prefs.getBoolean("aura_wallpaper", true) && this.prefs.getInt("aura_own_wall", 0) > 0) {
            return 0xFFFFFFFF;
        }
        return this.theme.primaryText;
    }

    /**
     * Starts from LauncherHelper.getSearchApps and adds every player from HistoryStore that has a
     * non-empty label, replacing any earlier label for that package; the TreeMap keeps entries
     * sorted by package name.
     */
    public final TreeMap getLabeledKeyMap() {
        TreeMap treeMap = new TreeMap((Map) LauncherHelper.getSearchApps(this));
        Iterator<String> it = HistoryStore.getSeenPlayers(this).iterator();
        while (it.hasNext()) {
            String pkg = it.next();
            String label = getAppLabel(pkg);
            if (!label.isEmpty()) {
                treeMap.put(pkg, label);
            }
        }
        return treeMap;
    }

    /**
     * The stored value is read from the "launcher_settings" file and split on ':'; fewer than
     * three parts means no key has been recorded yet. For example "23:0:x" yields "code 23", while
     * "23:158:x" appends ", scan 158".
     */
    public final String lastKeyDescription() {
        String[] prefKeys = LauncherHelper.intPrefKeys;
        SharedPreferences pref = getSharedPreferences("launcher_settings", 0);
        String code = pref.getString("aura_last_key", "");
        String[] parts = code.split(":");
        if (parts.length < 3) {
            return LauncherHelper.pickLocalized("пока ничего", "nothing yet");
        }
        String res;
        res = LauncherHelper.pickLocalized("код ", "code ") + parts[0];
        if (!parts[1].equals("0")) {
            res = res + LauncherHelper.pickLocalized(", скан ", ", scan ") + parts[1];
        }
        return res;
    }

    /**
     * Margins are given in dp and converted with dpToPx; width and height are passed through
     * unchanged, so -1 and -2 keep their match-parent and wrap-content meanings.
     */
    public final LinearLayout.LayoutParams buildLayoutParams(int width, int height, float weight, int left, int top, int right, int bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height, weight);
        params.setMargins(dpToPx(left), dpToPx(top), dpToPx(right), dpToPx(bottom));
        return params;
    }

    /**
     * Works on a sorted copy of allApps, so the entries array, the checks array and the copy share
     * the same indexes, and the OK listener receives all three together with the target list and
     * the callback.
     */
    public final void showMultiChoiceDialog(String title, ArrayList list, ResultRouter cb) {
        ArrayList allApps = new ArrayList(this.allApps);
        Collections.sort(allApps, new MultiComparator(0));
        int size = allApps.size();
        String[] entries = new String[size];
        boolean[] checks = new boolean[size];
        for (int i = 0; i < size; i++) {
            AppEntry2 app = (AppEntry2) allApps.get(i);
            entries[i] = app.label;
            // An app starts checked when its package name is already in the list.
            checks[i] = list.contains(app.packageName);
        }
        ThemedDialogBuilder builder = new ThemedDialogBuilder(this);
        builder.setTitle(title);
        FixedSizeFrameLayout choice = createChoiceListView(entries, checks);
        builder.setView(choice);
        builder.setPositiveButton(android.R.string.ok, new ChannelSelectListener(this, list, checks, allApps, cb));
        // Cancel has no listener, so dismissing leaves the list unchanged.
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * Builds a horizontal tile with a 16dp icon tinted with the theme's focus colour, followed by
     * size-12 text with a 7dp left margin.
     */
    public final LinearLayout createIconButton(String tag, int iconRes, String text, Runnable action) {
        LinearLayout button = createTile(tag, false, action);
        button.setOrientation(0);
        button.setGravity(16);
        button.setPadding(dpToPx(10.0f), 0, dpToPx(14.0f), 0);
        button.setBackground(LauncherHelper.createFocusDrawable(theme, dpToPx(12.0f), false));
        int accent = theme.focusColor;
        ImageView icon = new ImageView(this);
        icon.setImageResource(iconRes);
        icon.setColorFilter(accent);
        icon.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(16.0f), dpToPx(16.0f)));
        button.addView(icon);
        button.addView(makeText(text, 12.0f, theme.primaryText, false), buildLayoutParams(-2, -2, 0.0f, 7, 0, 0, 0));
        return button;
    }

    // Removes this launcher's home-key service from the enabled accessibility services
    public final void disableHomeKeyService() {
        try {
            String enabled = Settings.Secure.getString(getContentResolver(), "enabled_accessibility_services");
            String own = homeKeyServiceName();
            StringBuilder kept = new StringBuilder();
            if (enabled != null) {
                // Keeps every non-empty entry except this launcher's own service, rejoined with
                // ':'. For example "a/.X:own:b/.Y" becomes "a/.X:b/.Y", and a missing setting is
                // written as an empty string.
                for (String service : enabled.split(":")) {
                    if (!service.isEmpty() && !service.equals(own)) {
                        kept.append(kept.length() > 0 ? ":" : "");
                        kept.append(service);
                    }
                }
            }
            Settings.Secure.putString(getContentResolver(), "enabled_accessibility_services", kept.toString());
        } catch (RuntimeException ignored) {
        }
        // Runs ActionRunnable action 14 on the main looper 1.5 seconds later, whether or not the
        // write succeeded.
        new Handler(Looper.getMainLooper()).postDelayed(new ActionRunnable(this, 14), 1500L);
    }

    // Rebuilds the settings panel and restores focus to the view with the same tag
    public final void refreshKeepingFocus() {
        if (settingsPanel == null) {
            return;
        }
        // Remembers the nearest non-empty String tag on the focused view or any of its ancestors
        // before the panel is rebuilt.
        View currentFocus = getCurrentFocus();
        String tag = null;
        if (currentFocus != null) {
            View view = currentFocus;
            while (view != null) {
                Object viewTag = view.getTag();
                if (viewTag instanceof String && !((String) viewTag).isEmpty()) {
                    tag = (String) viewTag;
                    break;
                }
                view = view.getParent() instanceof View ? (View) view.getParent() : null;
            }
        }
        refreshPanel();
        // Focus is moved only when the old focused view has been detached by the rebuild; if it is
        // still attached, it keeps focus.
        if (currentFocus != null && currentFocus.getParent() == null) {
            View tagged = tag == null ? null : rootLayout.findViewWithTag(tag);
            if (tagged != null) {
                tagged.requestFocus();
            } else {
                // With no tag, or no view now carrying it, focus goes to the first visible
                // focusable view in settingsContent, or in settingsPanel when there is no content
                // column.
                LinearLayout container = settingsContent == null ? settingsPanel : settingsContent;
                ArrayList focusables = new ArrayList();
                collectFocusable(container, focusables);
                View first = focusables.isEmpty() ? null : (View) focusables.get(0);
                if (first != null) {
                    first.requestFocus();
                }
            }
        }
    }

    // Reason 1 refreshes at most once per second; later requests are deferred
    public final void scheduleRefresh(int reason) {
        // Does nothing until the settings panel exists and loading has finished, or while
        // refreshPaused is set.
        if (settingsPanel != null && isLoaded) {
            if (refreshPaused) {
                return;
            }
            if (reason == 1) {
                long elapsed = SystemClock.elapsedRealtime() - lastRefreshTime;
                // Throttles bursts: if the last refresh was 300 ms ago, any pending
                // refreshRunnable is removed and a new one is posted 700 ms later, so several
                // quick requests collapse into a single refresh.
                if (elapsed < 1000L) {
                    Handler handler = this.mainHandler;
                    ActionRunnable runnable = refreshRunnable;
                    handler.removeCallbacks(runnable);
                    handler.postDelayed(runnable, 1000L - elapsed);
                    return;
                }
                refreshKeepingFocus();
            }
        }
    }

    // Stores the current assistant unless it is this launcher's own voice service
    public final void rememberPreviousAssistant() {
        try {
            String current = Settings.Secure.getString(getContentResolver(), "assistant");
            boolean isOwn = false;
            if (current != null && !current.isEmpty()) {
                try {
                    // unflattenFromString may throw or return null on a malformed value; both
                    // cases leave isOwn false.
                    isOwn = voiceServiceComponent().equals(ComponentName.unflattenFromString(current));
                } catch (RuntimeException ignored) {
                }
            }
            // Only a non-empty value that is not this launcher's own voice service is stored under
            // "aura_prev_assistant", so an earlier stored assistant is never overwritten by this
            // launcher's own.
            if (!isOwn && current != null && !current.isEmpty()) {
                prefs.edit().putString("aura_prev_assistant", current).apply();
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Removing the pending runnable first means every call restarts the countdown instead of
     * adding a second timer.
     */
    public final void scheduleIdleDim() {
        Handler handler = idleHandler();
        ActionRunnable runnable = idleDimRunnable;
        handler.removeCallbacks(runnable);
        // The stored index is clamped to the five delayOptions entries; the default index 3 gives
        // 10 minutes, that is 600000 ms, and option 0 disables dimming.
        long delay = delayOptions[LauncherHelper.clampIndex(prefs.getInt("aura_idle_dim", 3), 5)] * 60000L;
        // No timer is posted while MediaWatcher.isMediaPlaying reports true.
        if (delay > 0L && !MediaWatcher.isMediaPlaying(this)) {
            idleHandler().postDelayed(runnable, delay);
        }
    }

    /**
     * Clipping to the outline makes the child content follow the rounded corners as well as the
     * background.
     */
    public final void clipToRoundedOutline(View view, int radiusDp) {
        float radius = dpToPx(radiusDp);
        view.setOutlineProvider(new RoundedOutlineProvider(radius));
        view.setClipToOutline(true);
    }

    public final boolean isNetworkAvailable() {
        try {
            ConnectivityManager manager = (ConnectivityManager) getSystemService("connectivity");
            Network active = manager == null ? null : manager.getActiveNetwork();
            NetworkCapabilities caps = (active != null) ? manager.getNetworkCapabilities(active) : null;
            // Returns true only when the active network reports both capabilities 12 and 16; no
            // manager, no active network, no capabilities or any exception give false.
            return (caps == null || !caps.hasCapability(12) || !caps.hasCapability(16)) ? false : true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Turns a missing activity or a permission refusal into a toast instead of a crash.
     */
    public final void startActivitySafely(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException ignored) {
            Toast.makeText(this, LauncherHelper.pickLocalized("Недоступно на этом ТВ", "Not available on this TV"), 0).show();
        }
    }

    public final void applyFocusStyle(FrameLayout card, View chevron, boolean focused) {
        int radius = dpToPx(11.0f);

        // Unfocused cards get a 45% blend of the background and secondary text colours instead of
        // the focus colour.
        int rowBg = focused
                ? this.theme.focusColor
                : LauncherHelper.blendColors(this.theme.background, this.theme.secondaryText, 0.45f);
        card.setBackground(LauncherHelper.createRoundedDrawable(rowBg, 0, radius, 0));

        int bg = focused
                ? this.theme.focusBackground
                : this.theme.background;
        // The chevron gets a drawn shape filled with the focus background or the normal
        // background, so its colour follows the card's state.
        GradientDrawable icon = new GradientDrawable();
        icon.setShape(1);
        icon.setColor(bg);
        chevron.setBackground(icon);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) chevron.getLayoutParams();
        // The chevron's horizontal gravity switches with focus while staying vertically centred,
        // with 3dp margins on both sides.
        params.gravity = (focused ? 8388613 : 8388611) | 0x10;
        params.setMargins(dpToPx(3.0f), 0, dpToPx(3.0f), 0);
        chevron.setLayoutParams(params);
    }

    /**
     * Every child must be a LinearLayout or the cast fails; the child at index pendingAction gets
     * the highlighted drawable and a styled first TextView, and every other child is reset.
     */
    public final void updateSelectionStyles(LinearLayout appsColumn) {
        int position = 0;
        while (position < appsColumn.getChildCount()) {
            LinearLayout item = (LinearLayout) appsColumn.getChildAt(position);
            ThemeColors t = this.theme;
            // The "aura_radius" index is clamped to three options, so the default 1 gives 14dp
            // corners.
            int corner = LauncherHelper.clampIndex(prefs.getInt("aura_radius", 1), 3);
            float[] cornerPxOptions = new float[]{8.0f, 14.0f, 22.0f};
            boolean isMoving = position == this.pendingAction;
            item.setBackground(LauncherHelper.createFocusDrawable(t, dpToPx(cornerPxOptions[corner]), isMoving));
            View label = item.getChildAt(0);
            if (label instanceof TextView) {
                TextView textView = (TextView) label;
                textView.setTypeface(null, position == this.pendingAction ? 1 : 0);
            }
            position++;
        }
    }

    /**
     * The same checked array seeds the list and is passed to CheckedItemListener; in
     * showMultiChoiceDialog that array also goes to the OK listener, so both listeners share one
     * array.
     */
    public final FixedSizeFrameLayout createChoiceListView(String[] entries, boolean[] checked) {
        ListView list = new ListView(this);
        list.setChoiceMode(2);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, entries);
        list.setAdapter(adapter);
        for (int i = 0; i < checked.length; i++) {
            list.setItemChecked(i, checked[i]);
        }
        list.setOnItemClickListener(new CheckedItemListener(checked, list));
        int listHeightPx = dpToPx(220.0f);
        // The list is wrapped in a FixedSizeFrameLayout sized by 220dp so a long app list scrolls
        // inside the dialog.
        FixedSizeFrameLayout container = new FixedSizeFrameLayout(this, listHeightPx);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
        container.addView(list, params);
        return container;
    }

    /**
     * The map is stored as comma-separated "key:scan=action" entries. Any entry with the same
     * "key:scan" prefix is dropped and the new one appended, so "23:0=home,4:158=back" saved with
     * 23, 0 and "menu" becomes "4:158=back,23:0=menu".
     */
    public final void saveButtonMapping(int keyCode, int scanCode, String action) {
        LinkedHashSet linkedHashSet = new LinkedHashSet();
        String string = prefs.getString("aura_button_map", "");
        String prefix = String.valueOf(keyCode) + ":" + scanCode;
        for (String str : string.split(",")) {
            if (str.isEmpty())
                continue;
            int index = str.indexOf('=');
            // Entries with no '=' or with '=' at index 0 are never treated as matches and are kept
            // unchanged; the LinkedHashSet keeps their order and drops exact duplicates.
            if (index <= 0 || !str.substring(0, index).equals(prefix)) {
                linkedHashSet.add(str);
            }
        }
        linkedHashSet.add(prefix + "=" + action);
        SharedPreferences.Editor edit = prefs.edit();
        StringBuilder sb = new StringBuilder();
        Iterator it = linkedHashSet.iterator();
        if (it.hasNext()) {
            while (true) {
                sb.append((CharSequence) it.next());
                if (!it.hasNext())
                    break;
                sb.append((CharSequence) ",");
            }
        }
        edit.putString("aura_button_map", sb.toString()).apply();
        // The screen is rebuilt with the tag of the key-map row.
        rebuildScreen("row:keymap");
    }

    public final LinearLayout addSettingRow(LinearLayout column, String tag, String primary, String secondary) {
        // The row's tag is "row:" plus the given tag, the form refreshKeepingFocus searches for
        // when restoring focus.
        LinearLayout row = createTile("row:".concat(tag), false, null);
        row.setOrientation(0);
        row.setGravity(16);
        int horizontal = dpToPx(12.0f);
        int vertical = dpToPx(6.0f);
        row.setPadding(horizontal, vertical, horizontal, vertical);
        int insetPx = dpToPx(12.0f);
        row.setBackground(LauncherHelper.createFocusDrawable(theme, insetPx, false));
        LinearLayout labels = newLinearLayout(true);
        TextView primaryText = makeText(primary, 12.0f, theme.primaryText, true);
        labels.addView(primaryText);
        TextView secondaryText = makeText(secondary, 9.0f, theme.secondaryText, false);
        LinearLayout.LayoutParams bottomPadding = buildLayoutParams(-2, -2, 0.0f, 0, 2, 0, 0);
        labels.addView(secondaryText, bottomPadding);
        // Weight 1 with zero width lets the label column take all space left over by any views the
        // caller later adds to the returned row.
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
        row.addView(labels, labelParams);
        LinearLayout.LayoutParams bottomMargin = buildLayoutParams(-1, -2, 0.0f, 0, 5, 0, 0);
        column.addView(row, bottomMargin);
        return row;
    }

    /**
     * The row's subtitle is treated as a package name; the app label is prefixed only when it is
     * non-empty and not already in the title, ignoring case. For example label "Music" with title
     * "Top hits" gives "Music · Top hits".
     */
    public final String formatSearchHit(RowConfig row) {
        String pkg = row.subtitle;
        String appName = getAppLabel(pkg);
        String title = row.title;
        boolean nameAlreadyInTitle = appName.isEmpty() || title.toLowerCase().contains(appName.toLowerCase());
        if (nameAlreadyInTitle) {
            return title;
        }
        return appName + " \u00b7 " + title;
    }

    /**
     * Joins the values with ',' and no escaping, so a value containing a comma cannot be split
     * back out later; an empty list stores an empty string.
     */
    public final void saveStringList(String key, List values) {
        SharedPreferences.Editor editor = this.prefs.edit();
        StringBuilder joined = new StringBuilder();
        Iterator it = values.iterator();
        boolean hasMore = it.hasNext();
        while (hasMore) {
            joined.append((CharSequence) it.next());
            hasMore = it.hasNext();
            if (hasMore) {
                joined.append(',');
            }
        }
        String encoded = joined.toString();
        editor.putString(key, encoded).apply();
    }
}
