/*
 * Serves as the launcher's home activity: it lists launchable TV apps, starts them, and builds the
 * settings rows, buttons, dialogs and text colours drawn from the theme and preferences. loadApps
 * fills allApps from the package manager and clears the per-package caches. Those caches are
 * refilled lazily by lastOpenedTime and launchCount from the "last_opened" and "aura_counts"
 * preference files, and launchApp updates both the files and the caches after each successful
 * launch. Most methods read the prefs and theme fields, so both must be assigned before loadApps,
 * the colour helpers or any row builder runs. Settings writes go back through SharedPreferences or
 * Settings.Secure and then trigger a panel refresh or an idle-dim reschedule.
 *
 * Main launcher activity: it keeps the favourite, hidden and style preferences, builds the app
 * tiles and a settings page from them, and filters every remote key press. Preference helpers such
 * as getFavorites, getHiddenApps and computeAppListHash read the shared prefs, and makeAppTile
 * reads the same prefs to pick a tile layout. updatePanels switches between contentLayout and
 * favoritesRow, and the first time the second panel is shown it fills it with buildAllAppsPage.
 * dispatchKeyEvent first resets or clears the idle dim, then adjusts vertical focus moves. While
 * movingPackage holds a package, arrow keys reorder the aura_fav list and the tiles are rebuilt
 * around the moved entry.
 *
 * Builds the whole TV launcher screen in code, with no layout files: a shared header with search,
 * shortcut pills, a network icon and a clock, above a scrolling body. The body shows the home
 * screen, the apps page or the settings split, chosen by currentTab. rebuildScreen is the central
 * entry point. On every call it reads SharedPreferences, recomputes the theme, keeps the
 * background layer while the wallpaper key is unchanged, and replaces everything inside
 * contentFrame. Many public fields hold views of the latest build and are reassigned on each
 * rebuild; every listener object created here receives this activity. Helpers build carousels that
 * load covers lazily, focusable tiles, option rows that cycle a stored preference, and the
 * filtered, sorted app list.
 *
 * Builds and runs the launcher's home screen activity. On stop it unregisters its receiver and
 * network callback. It marks outside launches for HomeKeyService and shrinks the shared bitmap
 * caches as memory gets tighter. It picks the wallpaper file and a key that changes with it. It
 * chooses which apps to show and lays them out as a grid of tiles in one of several styles. It
 * also builds the wallpaper picker with rounded, cached thumbnails. Every method reads the shared
 * prefs, theme and density, so these must be set before any view is built.
 *
 * Builds and refreshes the TV home screen: a grid of app tiles in appsSection and, in
 * extraSection, channel rows followed by a horizontal strip of wide history tiles.
 * refreshRecommendations and buildAppTiles each empty their container and refill it from shared
 * state (preferences, RootTvHelper.rows, HistoryStore, the visible app list), so either can be
 * called again at any time. Touch and key dispatch restart or cancel the idle dim overlay.
 * onNewIntent compares computeAppsHash with appListVersion to choose between keeping the current
 * screen, reloading apps, or a full rebuild. The search helpers ask the package manager which
 * preferred search packages are installed and enabled.
 */
package aura.tv.launcher;

import app.launcher.DelayedHomeTask;
import app.launcher.ActionClickListener;
import app.launcher.DelayedHomeTask;
import app.launcher.ActivityActionTask;
import app.launcher.InstalledApp;
import app.launcher.AppSortComparator;
import app.launcher.AuraUtil;
import app.launcher.BackgroundTask;
import app.launcher.BitmapCache;
import app.launcher.BitmapDecodeTask;
import app.launcher.CardState;
import app.launcher.ChannelSelectListener;
import app.launcher.CheckedItemListener;
import app.launcher.CounterDecrement;
import app.launcher.FixedSizeFrameLayout;
import app.launcher.FocusAwareFrameLayout;
import app.launcher.FocusBackgroundListener;
import app.launcher.FocusEdgeListener;
import app.launcher.FocusHintListener;
import app.launcher.FocusListener;
import app.launcher.FocusStyleListener;
import app.launcher.HistoryStore;
import app.launcher.IconDrawable;
import app.launcher.IconViewFactory;
import app.launcher.ItemInfo;
import app.launcher.ItemSelectRunnable;
import app.launcher.KeyNavListener;
import app.launcher.LaunchTask;
import app.launcher.LauncherConfig;
import app.launcher.LauncherHelper;
import app.launcher.License;
import app.launcher.LongClickHandler;
import app.launcher.MultiComparator;
import app.launcher.NetworkWatcher;
import app.launcher.OptionCycler;
import app.launcher.PeriodicTask;
import app.launcher.PreferenceToggleListener;
import app.launcher.ChannelInfo;
import app.launcher.ResultRouter;
import app.launcher.RootTvHelper;
import app.launcher.RoundedOutlineProvider;
import app.launcher.RowConfig;
import app.launcher.RowFocusListener;
import app.launcher.RowFocusRunnable;
import app.launcher.RowGenerator;
import app.launcher.RunnableClickListener;
import app.launcher.ScreenStateReceiver;
import app.launcher.SearchEditorActionListener;
import app.launcher.SearchTextWatcher;
import app.launcher.TaskRunnable;
import app.launcher.TaskRunner;
import app.launcher.ThemeClickListener;
import app.launcher.ThemeColors;
import app.launcher.ThemedDialogBuilder;
import app.launcher.ThumbnailLoader;
import app.launcher.ToolbarClickListener;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.LruCache;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.function.IntFunction;

import org.json.JSONObject;

/**
 * Лаунчер для ТВ; экраны:
 *  0 ГЛАВНАЯ
 *  1 ПРИЛОЖЕНИЯ
 *  2 НАСТРОЙКИ
 */
/**
 * Aura Launcher home screen for Android TV.
 */
public class AuraActivity extends Activity {
    // wallpaper slideshow intervals, in minutes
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
     * Holds the current InstalledApp list; loadApps clears and refills it in place, so other holders
     * of this reference see the new contents.
     */
    // ---- Приложения ----
    // --- All apps cache ---
    public final ArrayList allApps = new ArrayList();
    public View dimOverlay;
	/**
	 * onStop unregisters this and tolerates the case where it was never registered.
	 */
    public final ScreenStateReceiver actionListener = new ScreenStateReceiver(this, 2);
    public int appCount;
    /**
     * Compared with computeAppListHash() in onNewIntent; a mismatch means the installed app list
     * changed since the last build.
     */
    public int appListVersion;
    // --- State ---
    public int historyHash;
    /**
     * Cache for computeAppListHash; lastQueryTime 0 means no query has run yet.
     */
    public int appListHash;
    /**
     * When set, onNewIntent always reloads apps and rebuilds the screen instead of keeping it.
     */
    public boolean appsChanged;
    public boolean historyChanged;
    public boolean isLoaded;
    public final DelayedHomeTask idleDimRunnable = new DelayedHomeTask(this, 10);
    public final PeriodicTask dismissTask = new PeriodicTask(this, 0);
    public final DelayedHomeTask helperRunnable = new DelayedHomeTask(this, 11);
    public SharedPreferences prefs;
    public ThemeColors theme;
    /**
     * -1 until the first rebuildScreen finishes; afterwards, the elapsed real time of the latest
     * build in milliseconds.
     */
    public long buildDurationMs = -1L;
    public int focusIndex = -1;
    public int selectedSection = 0;
    public final DelayedHomeTask pendingFocusRunnable = new DelayedHomeTask(this, 12);
    public final DelayedHomeTask refreshRunnable = new DelayedHomeTask(this, 13);
    public final PeriodicTask dismissRunnable = new PeriodicTask(this, 1);

    // Idle-dim delays in minutes
    public static final int[] delayOptions = {0, 2, 5, 10, 30};
    /**
     * Static caches outlive any single activity instance; in loadApps thumbCache stores each app's
     * icon Drawable keyed by package name, so later reloads reuse it instead of calling loadIcon
     * again.
     */
    /**
     * The first constructor argument is 6 * 1024 * 1024 = 6,291,456 here and 14,680,064 for
     * wallpaperCache; both caches are static, so every instance of the activity shares them.
     */
	/**
	 * Sized at 6 MiB; onTrimMemory shrinks it to 3 MiB when memory runs low.
	 */
    public static final BitmapCache thumbCache = new BitmapCache(6 * 1024 * 1024, 0);
    public static final BitmapCache imageCache = new BitmapCache(14 * 1024 * 1024, 1);
    public int suppressKeyUp = 0;
    public LauncherConfig appFilter;
    /**
     * getAppLabel stores label strings here keyed by package name, including an
     * empty string when the lookup fails.
     */
    public final HashMap labelCache = new HashMap();
    public final HashMap launchCountCache = new HashMap();
    /**
     * These three maps are cleared at the start of every loadApps and refilled on demand, so a
     * reload always rereads counts and timestamps from their preference files.
     */
    public final HashMap lastOpenedCache = new HashMap();

    /**
     * Separate from the lazily created handler returned by getUiHandler; both post to the main
     * looper.
     */
    /**
     * Bound to the main looper, so posted work runs on the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public int selectedIndex = -1;
    /**
     * Written back into the newly created search box on each rebuild; filterApps lowercases it
     * before matching.
     */
    /**
     * Empty means no search; rebuildTiles uses this to choose between its two empty-list messages.
     */
    /**
     * Empty means no active search; onNewIntent resets it on every new intent.
     */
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
    /**
     * Wallpaper image inside rightPanel and always its first child when present; it is kept across
     * rebuilds while the wallpaper part of the key is unchanged.
     */
    public ImageView wallpaperView;
    /**
     * Non-null while a favourite is being moved: makeAppTile draws that package's tile highlighted
     * and dispatchKeyEvent routes arrows and OK/Back to the reordering code.
     */
    public String movingPackage;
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
    public static ArrayList packageNames(List apps) {
        ArrayList names = new ArrayList();
        Iterator<InstalledApp> it = apps.iterator();
        while (it.hasNext()) {
            InstalledApp a = it.next();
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
            if (child.isFocusable() && child.getVisibility() == View.VISIBLE) {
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

    /**
     * Titles are plain English strings, unlike the localized text used by buildAllAppsPage.
     */
    public static final String[] sectionTitles = {"Appearance", "Wallpaper", "Home screen", "Apps", "Voice and search", "Remote and buttons", "License", "About"};

    public static WeakReference<AuraActivity> activityRef;

    public long lastQueryTime;

    /**
     * Rebuilds allApps from activities that answer MAIN with the leanback launcher category, plus
     * the regular launcher category when the "aura_all_apps" preference is on.
     */
    public final void loadApps() {
        PackageManager pm = getPackageManager();
        labelCache.clear();
        launchCountCache.clear();
        lastOpenedCache.clear();
        // Keyed by package name in insertion order, so each package appears once in the position
        // it was first found, and leanback results, queried first, win over the regular launcher
        // ones.
        LinkedHashMap byPackage = new LinkedHashMap();
        // Rolling hash over every resolved package, including this launcher, hidden apps and
        // duplicates: each step does current * 31 + name hash, letting int overflow wrap, so any
        // change in the resolved set or its order gives a new value.
        int current = 17;
        String ownPackage = getPackageName();
        ArrayList<String> categories = new ArrayList<>();
        categories.add("android.intent.category.LEANBACK_LAUNCHER");
        if (this.prefs.getBoolean("aura_all_apps", false)) {
            categories.add("android.intent.category.LAUNCHER");
        }
        for (String category : categories) {
            Intent main = new Intent("android.intent.action.MAIN").addCategory(category);
            for (ResolveInfo info : pm.queryIntentActivities(main, 0)) {
                String pkg = info.activityInfo.packageName;
                current = current * 31 + pkg.hashCode();
                // This launcher, packages in appFilter.hiddenApps and packages already added are
                // skipped, but only after they have been mixed into the hash.
                if (pkg.equals(ownPackage) || appFilter.hiddenApps.contains(pkg) || byPackage.containsKey(pkg))
                    continue;
                InstalledApp entry = new InstalledApp();
                entry.packageName = pkg;
                String customLabel = (String) appFilter.appLabels.get(pkg);
                // A custom label from appFilter.appLabels overrides the system label.
                entry.label = customLabel == null ? String.valueOf(info.loadLabel(pm)) : customLabel;
                Drawable icon = (Drawable) thumbCache.get(pkg);
                if (icon == null) {
                    icon = info.loadIcon(pm);
                    if (icon != null) {
                        thumbCache.put(pkg, icon);
                    }
                }
                entry.icon = icon;
                byPackage.put(pkg, entry);
            }
        }
        allApps.clear();
        allApps.addAll(byPackage.values());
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
    public final void launchApp(InstalledApp app) {
        PackageManager pm = getPackageManager();
        Intent intent = pm.getLeanbackLaunchIntentForPackage(app.packageName);
        if (intent == null) {
            intent = pm.getLaunchIntentForPackage(app.packageName);
        }
        if (intent == null) {
            Toast.makeText(this, LauncherHelper.pickLocalized("Не удалось открыть", "Cannot open"), Toast.LENGTH_SHORT).show();
        } else {
            try {
                // Usage is recorded only after startActivity returns without throwing, so a failed
                // launch changes neither the count nor the timestamp.
                startActivity(intent);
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
                Toast.makeText(this, LauncherHelper.pickLocalized("Не удалось открыть", "Cannot open"), Toast.LENGTH_SHORT).show();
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
            InstalledApp app = (InstalledApp) allApps.get(i);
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
        button.setOrientation(LinearLayout.HORIZONTAL);
        button.setGravity(Gravity.CENTER_VERTICAL);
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
        // Runs DelayedHomeTask action 14 on the main looper 1.5 seconds later, whether or not the
        // write succeeded.
        new Handler(Looper.getMainLooper()).postDelayed(new DelayedHomeTask(this, 14), 1500L);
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
        refreshRecommendations();
        lastRefreshTime = SystemClock.elapsedRealtime();
        // Focus is moved only when the old focused view has been detached by the rebuild; if it is
        // still attached, it keeps focus.
        if (currentFocus != null && !currentFocus.isAttachedToWindow()) {
            View tagged = tag == null ? null : leftPanel.findViewWithTag(tag);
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
                    mainHandler.removeCallbacks(refreshRunnable);
                    mainHandler.postDelayed(refreshRunnable, 1000L - elapsed);
                    return;
                }
            }
            refreshKeepingFocus();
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
        Handler handler = getUiHandler();
        DelayedHomeTask runnable = idleDimRunnable;
        handler.removeCallbacks(runnable);
        // The stored index is clamped to the five delayOptions entries; the default index 3 gives
        // 10 minutes, that is 600000 ms, and option 0 disables dimming.
        long delay = delayOptions[LauncherHelper.clampIndex(prefs.getInt("aura_idle_dim", 3), 5)] * 60000L;
        // No timer is posted while MediaWatcher.isMediaPlaying reports true.
        if (delay > 0L && !MediaWatcher.isMediaPlaying(this)) {
            getUiHandler().postDelayed(runnable, delay);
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
            ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            Network active = manager == null ? null : manager.getActiveNetwork();
            NetworkCapabilities caps = (active != null) ? manager.getNetworkCapabilities(active) : null;
            // Returns true only when the active network reports both INTERNET and VALIDATED; no
            // manager, no active network, no capabilities or any exception give false.
            return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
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
            Toast.makeText(this, LauncherHelper.pickLocalized("Недоступно на этом ТВ", "Not available on this TV"), Toast.LENGTH_SHORT).show();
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
                ? this.theme.onAccent
                : this.theme.background;
        // The chevron gets a drawn shape filled with the focus background or the normal
        // background, so its colour follows the card's state.
        GradientDrawable icon = new GradientDrawable();
        icon.setShape(GradientDrawable.OVAL);
        icon.setColor(bg);
        chevron.setBackground(icon);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) chevron.getLayoutParams();
        // The chevron's horizontal gravity switches with focus while staying vertically centred,
        // with 3dp margins on both sides.
        params.gravity = (focused ? Gravity.END : Gravity.START) | Gravity.CENTER_VERTICAL;
        params.setMargins(dpToPx(3.0f), 0, dpToPx(3.0f), 0);
        chevron.setLayoutParams(params);
    }

    /**
     * Every child must be a LinearLayout or the cast fails; the child at index selectedSection gets
     * the highlighted drawable and a styled first TextView, and every other child is reset.
     */
    public final void updateSelectionStyles(LinearLayout appsColumn) {
        int position = 0;
        while (position < appsColumn.getChildCount()) {
            LinearLayout item = (LinearLayout) appsColumn.getChildAt(position);
            // The "aura_radius" index is clamped to three options, so the default 1 gives 14dp
            // corners.
            int cornerIndex = LauncherHelper.clampIndex(prefs.getInt("aura_radius", 1), 3);
            float[] cornerPxOptions = new float[]{8.0f, 14.0f, 22.0f};
            boolean isSelected = position == this.selectedSection;
            item.setBackground(LauncherHelper.createFocusDrawable(this.theme, dpToPx(cornerPxOptions[cornerIndex]), isSelected));
            View label = item.getChildAt(0);
            if (label instanceof TextView) {
                TextView textView = (TextView) label;
                textView.setTypeface(null, position == this.selectedSection ? Typeface.BOLD : Typeface.NORMAL);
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
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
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
        LinkedHashSet entries = new LinkedHashSet();
        String stored = prefs.getString("aura_button_map", "");
        String prefix = String.valueOf(keyCode) + ":" + scanCode;
        for (String entry : stored.split(",")) {
            if (entry.isEmpty())
                continue;
            int index = entry.indexOf('=');
            // Entries with no '=' or with '=' at index 0 are never treated as matches and are kept
            // unchanged; the LinkedHashSet keeps their order and drops exact duplicates.
            if (index <= 0 || !entry.substring(0, index).equals(prefix)) {
                entries.add(entry);
            }
        }
        entries.add(prefix + "=" + action);
        SharedPreferences.Editor edit = prefs.edit();
        StringBuilder sb = new StringBuilder();
        Iterator it = entries.iterator();
        if (it.hasNext()) {
            while (true) {
                sb.append(it.next());
                if (!it.hasNext())
                    break;
                sb.append(",");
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
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        int horizontal = dpToPx(12.0f);
        int vertical = dpToPx(6.0f);
        row.setPadding(horizontal, vertical, horizontal, vertical);
        int insetPx = dpToPx(12.0f);
        row.setBackground(LauncherHelper.createFocusDrawable(theme, insetPx, false));
        LinearLayout labels = newLinearLayout(true);
        TextView primaryText = makeText(primary, 12.0f, theme.primaryText, true);
        labels.addView(primaryText);
        TextView secondaryText = makeText(secondary, 9.0f, theme.secondaryText, false);
        LinearLayout.LayoutParams secondaryParams = buildLayoutParams(-2, -2, 0.0f, 0, 2, 0, 0);
        labels.addView(secondaryText, secondaryParams);
        // Weight 1 with zero width lets the label column take all space left over by any views the
        // caller later adds to the returned row.
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
        row.addView(labels, labelParams);
        LinearLayout.LayoutParams rowParams = buildLayoutParams(-1, -2, 0.0f, 0, 5, 0, 0);
        column.addView(row, rowParams);
        return row;
    }

    /**
     * A settings row whose value is shown at its right end and whose click runs the action.
     */
    public final LinearLayout addActionRow(LinearLayout column, String tag, String title, String subtitle, String value, Runnable action) {
        LinearLayout row = addSettingRow(column, tag, title, subtitle);
        row.addView(makeText(value, 12.0f, theme.accent, true));
        row.setOnClickListener(new RunnableClickListener(action, 0));
        return row;
    }

    /** The heading above a row of the home tab: "Your apps", "Watch next", a channel's name. */
    public final TextView sectionHeader(String title) {
        TextView header = makeText(title, 13.0f, secondaryTextColor(), true);
        header.setPadding(dpToPx(4.0f), 0, 0, dpToPx(6.0f));
        return header;
    }

    /**
     * Fills the right column of the settings tab with one column holding the rows of section
     * selectedSection: 0 Appearance, 1 Wallpaper, 2 Home screen, 3 Apps, 4 Voice and search,
     * 5 Remote and buttons, 6 License, 7 About. Each row is tagged as the listener that changes it
     * rebuilds the screen ("row:" plus its key or name, "themeN", "resetlook"), so the rebuilt row
     * gets the focus back and shows the new value.
     */
    public final void showSection() {
        sectionPane.removeAllViews();
        LinearLayout p = newLinearLayout(true);
        p.setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12));
        // The wallpaper section clears this panel to show its thumbnails on the page itself.
        p.setBackground(LauncherHelper.createRoundedDrawable(LauncherHelper.withAlpha(theme.surface, 200), theme.stroke, dpToPx(20), 1));
        switch (selectedSection) {
            case 0: addAppearanceSection(p); break;
            case 1: addWallpaperSection(p); break;
            case 2: addHomeSection(p); break;
            case 3: addAppsSection(p); break;
            case 4: addVoiceSection(p); break;
            case 5: addRemoteSection(p); break;
            case 6:
                addLicenseSection(p);
                // ActivityActionTask 9 asks for the payment while this section stays open; each
                // failed answer posts it again 5 s later (AdbSetupTask mode 1).
                if (appCache == null) appCache = new ActivityActionTask(this, 9);
                mainHandler.removeCallbacks(appCache);
                mainHandler.postDelayed(appCache, 5000L);
                break;
            default: addAboutSection(p); break;
        }
        sectionPane.addView(p, new FrameLayout.LayoutParams(-1, -2));
    }

    /** Pairs of Russian and English texts, each pair picked by the system language. */
    public static String[] localizedLabels(String... ruEn) {
        String[] out = new String[ruEn.length / 2];
        for (int i = 0; i < out.length; i++) out[i] = LauncherHelper.pickLocalized(ruEn[2 * i], ruEn[2 * i + 1]);
        return out;
    }

    /** A count for a row's value, or "none" for 0. */
    public static String countText(int n) {
        return n == 0 ? LauncherHelper.pickLocalized("нет", "none") : String.valueOf(n);
    }

    /** How many comma-separated entries the preference holds. */
    public final int countEntries(String key) {
        int n = 0;
        for (String s : prefs.getString(key, "").split(",")) if (!s.isEmpty()) n++;
        return n;
    }

    // Theme tiles, accent, corners, margins, clock format, header buttons, and the appearance reset.
    public final void addAppearanceSection(LinearLayout p) {
        LinearLayout themes = newLinearLayout(false);
        int cur = LauncherHelper.clampIndex(prefs.getInt("aura_theme", 0), 3);
        for (int i = 0; i < LauncherHelper.themeNames.length; i++) {
            LinearLayout t = createTile("theme" + i, i == cur, null);
            t.setGravity(Gravity.CENTER);
            t.addView(makeText(LauncherHelper.pickLocalized(LauncherHelper.localizedThemeNames[i], LauncherHelper.themeNames[i]), 12, theme.primaryText, i == cur),
                    new LinearLayout.LayoutParams(-2, -2));
            t.setOnClickListener(new ThemeClickListener(this, i, 1));
            themes.addView(t, buildLayoutParams(0, dpToPx(40), 1, i == 0 ? 0 : 8, 0, 0, 0));
        }
        p.addView(themes, buildLayoutParams(-1, -2, 0, 0, 0, 0, 8));
        String[] accents = new String[accentNames.length];
        for (int i = 0; i < accents.length; i++) accents[i] = LauncherHelper.pickLocalized(accentColorNames[i], accentNames[i]);
        addOptionRow(p, "aura_focus", 0, LauncherHelper.pickLocalized("Акцент", "Accent colour"),
                LauncherHelper.pickLocalized("Цвет фокуса и значков", "The colour of the focus and the icons"), accents, true, 0);
        addOptionRow(p, "aura_radius", 1, LauncherHelper.pickLocalized("Углы", "Corners"),
                LauncherHelper.pickLocalized("Скругление плиток и строк", "How round tiles and rows are"),
                localizedLabels("Малые", "Small", "Средние", "Medium", "Крупные", "Large"), true, 0);
        addOptionRow(p, "aura_screen_margin", 1, LauncherHelper.pickLocalized("Поля экрана", "Screen margins"),
                LauncherHelper.pickLocalized("Отступ от краёв телевизора", "Space left at the TV's edges"),
                localizedLabels("Узкие", "Narrow", "Средние", "Medium", "Широкие", "Wide"), true, 0);
        addOptionRow(p, "aura_clock", 0, LauncherHelper.pickLocalized("Формат часов", "Clock format"),
                LauncherHelper.pickLocalized("Авто — как настроено в Android", "Auto follows Android's setting"),
                localizedLabels("Авто", "Auto", "24 часа", "24 hours", "12 часов", "12 hours"), true, 0);
        addOptionRow(p, "aura_inputs_button", 0, LauncherHelper.pickLocalized("Кнопка «Входы»", "Inputs button"),
                LauncherHelper.pickLocalized("В шапке, рядом с «Лаунчер»", "In the header, beside Launcher"),
                localizedLabels("Если есть входы", "When the TV has inputs", "Всегда", "Always", "Скрыта", "Hidden"), true, 0);
        addToggleRow(p, "aura_hints", false, LauncherHelper.pickLocalized("Подсказки", "Key hints"),
                LauncherHelper.pickLocalized("Строка с кнопками пульта внизу экрана", "A line with the remote's keys at the bottom"), true, false);
        addToggleRow(p, "aura_anim", true, LauncherHelper.pickLocalized("Анимация", "Animation"),
                LauncherHelper.pickLocalized("Плавное появление экрана", "The screen fades in when it opens"), false, false);
        LinearLayout reset = createTile("resetlook", false, new DelayedHomeTask(this, 17));
        reset.setGravity(Gravity.CENTER);
        reset.setPadding(dpToPx(16), 0, dpToPx(16), 0);
        reset.addView(makeText(LauncherHelper.pickLocalized("Сбросить оформление", "Reset appearance"), 12, theme.primaryText, true));
        p.addView(reset, buildLayoutParams(-2, dpToPx(36), 0, 0, 8, 0, 0));
    }

    // Clock, weather, the apps on Home, tiles, watch history, channel rows and the idle dim.
    public final void addHomeSection(LinearLayout p) {
        String[] clockStyles = new String[styleNames.length];
        for (int i = 0; i < clockStyles.length; i++) clockStyles[i] = LauncherHelper.pickLocalized(layoutStylesRu[i], styleNames[i]);
        addOptionRow(p, "aura_clock_style", 0, LauncherHelper.pickLocalized("Вид часов", "Clock style"), "", clockStyles, false, 0);
        addOptionRow(p, "aura_clock_size", 1, LauncherHelper.pickLocalized("Размер часов", "Clock size"), "",
                localizedLabels("Маленькие", "Small", "Средние", "Medium", "Большие", "Large"), false, 0);
        addOptionRow(p, "aura_clock_pos", 0, LauncherHelper.pickLocalized("Часы на экране", "Clock position"), "",
                localizedLabels("Слева", "Left", "По центру", "Centre", "Справа", "Right"), false, 0);
        addToggleRow(p, "aura_clock_date", true, LauncherHelper.pickLocalized("Дата", "Date"),
                LauncherHelper.pickLocalized("Под часами", "Under the clock"), false, false);
        addOptionRow(p, "aura_clock_datefmt", 0, LauncherHelper.pickLocalized("Формат даты", "Date format"), "",
                localizedLabels("День недели, число, месяц", "Weekday, day, month", "ДД.ММ.ГГГГ", "DD.MM.YYYY"), false, 0);
        addToggleRow(p, "aura_weather_on", true, LauncherHelper.pickLocalized("Погода", "Weather"),
                LauncherHelper.pickLocalized("Температура под часами", "The temperature under the clock"), false, false);
        String city = prefs.getString("aura_weather_name", "");
        addActionRow(p, "weathercity", LauncherHelper.pickLocalized("Город для погоды", "City for the weather"), "",
                city.isEmpty() ? LauncherHelper.pickLocalized("не задан", "not set") : city, new ActivityActionTask(this, 4));
        addActionRow(p, "favs", LauncherHelper.pickLocalized("Приложения на главном экране", "Apps on Home"),
                LauncherHelper.pickLocalized("Какие ярлыки показывать", "Which shortcuts the home screen shows"),
                countText(getVisibleApps().size()), new ActivityActionTask(this, 5));
        addOptionRow(p, "aura_tile_style", 0, LauncherHelper.pickLocalized("Вид ярлыков", "Shortcut style"), "",
                localizedLabels("Значок и имя", "Icon and name", "Круги", "Circles", "Значок над именем", "Icon over name", "Только значки", "Icons only"), false, 0);
        addOptionRow(p, "aura_icon_size", 1, LauncherHelper.pickLocalized("Размер значков", "Icon size"), "",
                localizedLabels("Маленькие", "Small", "Средние", "Medium", "Большие", "Large"), false, 0);
        addOptionRow(p, "aura_tile_row", 6, LauncherHelper.pickLocalized("Ярлыков в ряду", "Shortcuts in a row"), "",
                new String[]{"5", "6", "7", "8"}, false, 5);
        addToggleRow(p, "aura_history_on", true, LauncherHelper.pickLocalized("Продолжить просмотр", "Watch next"),
                LauncherHelper.pickLocalized("История и рекомендации на главном экране", "History and recommendations on the home screen"), false, false);
        int histApps = 0;
        for (Object pkg : getLabeledKeyMap().keySet()) if (!HistoryStore.isSourceHidden(this, (String) pkg)) histApps++;
        addActionRow(p, "histapps", LauncherHelper.pickLocalized("Приложения для истории", "Apps for history"), "",
                countText(histApps), new ActivityActionTask(this, 6));
        addActionRow(p, "histclear", LauncherHelper.pickLocalized("Очистить историю", "Clear the history"), "",
                countText(HistoryStore.loadHistory(this).size()), new ActivityActionTask(this, 7));
        addToggleRow(p, "aura_root_recs", true, LauncherHelper.pickLocalized("Каналы рекомендаций", "Recommendation channels"),
                LauncherHelper.pickLocalized("Ряды из каналов приложений", "Rows from the apps' channels"), false, false);
        int channels = 0;
        for (RowConfig row : (List<RowConfig>) RootTvHelper.rows) if (!"WATCH_NEXT".equals(row.title) && RootTvHelper.isChannelEnabled(this, row)) channels++;
        addActionRow(p, "rootchan", LauncherHelper.pickLocalized("Выбрать каналы", "Choose the channels"), "",
                countText(channels), new ActivityActionTask(this, 8));
        addOptionRow(p, "aura_idle_dim", 3, LauncherHelper.pickLocalized("Затемнять без дела", "Dim when idle"), "",
                localizedLabels("Выключено", "Off", "2 минуты", "2 minutes", "5 минут", "5 minutes", "10 минут", "10 minutes", "30 минут", "30 minutes"), false, 0);
    }

    // The apps page: columns, order, which apps, the long-press menu, hidden apps, power-on app.
    public final void addAppsSection(LinearLayout p) {
        addOptionRow(p, "aura_cols", 5, LauncherHelper.pickLocalized("Колонки", "Columns"),
                LauncherHelper.pickLocalized("Приложений в ряду на странице «Приложения»", "Apps in a row on the apps page"),
                new String[]{"3", "4", "5", "6", "7", "8"}, false, 3);
        addOptionRow(p, "aura_sort", 0, LauncherHelper.pickLocalized("Порядок", "Order"), "",
                localizedLabels("Частые", "Most used", "По имени", "By name", "Недавние", "Recently opened"), false, 0);
        addToggleRow(p, "aura_all_apps", false, LauncherHelper.pickLocalized("Все приложения", "All apps"),
                LauncherHelper.pickLocalized("И те, что сделаны не для ТВ", "Also those not made for TV"), false, true);
        addToggleRow(p, "aura_long_ok", true, LauncherHelper.pickLocalized("Меню по долгому OK", "Menu on a long OK"),
                LauncherHelper.pickLocalized("Открыть, переместить, скрыть, удалить", "Open, move, hide, uninstall"), false, false);
        addActionRow(p, "hidden", LauncherHelper.pickLocalized("Скрытые приложения", "Hidden apps"), "",
                countText(getHiddenApps().size()), new DelayedHomeTask(this, 15));
        String onStart = prefs.getString("open_on_start", "");
        addActionRow(p, "onstart", LauncherHelper.pickLocalized("Открывать при включении ТВ", "Open at power-on"), "",
                onStart.isEmpty() ? LauncherHelper.pickLocalized("Выключено", "Off") : getAppLabel(onStart), new DelayedHomeTask(this, 16));
    }

    // The voice button, the mic key, the assistant, Google's search window and the search sources.
    public final void addVoiceSection(LinearLayout p) {
        addToggleRow(p, "aura_voice", true, LauncherHelper.pickLocalized("Голосовой поиск", "Voice search"),
                LauncherHelper.pickLocalized("Кнопка «Голос» рядом с поиском", "The Voice button beside the search box"), true, false);
        addToggleRow(p, "aura_take_mic", true, LauncherHelper.pickLocalized("Кнопка поиска → AURA TV", "Search button → AURA TV"),
                LauncherHelper.pickLocalized("Микрофон пульта открывает голосовой поиск AURA", "The remote's mic opens AURA's voice search"), true, false);
        String assistant = Settings.Secure.getString(getContentResolver(), "assistant");
        ComponentName current = assistant == null || assistant.isEmpty() ? null : ComponentName.unflattenFromString(assistant);
        String assistantName = current == null ? LauncherHelper.pickLocalized("нет", "none")
                : voiceServiceComponent().equals(current) ? "AURA TV"
                : getAppLabel(current.getPackageName()).isEmpty() ? current.getPackageName() : getAppLabel(current.getPackageName());
        addActionRow(p, "assistbtn", LauncherHelper.pickLocalized("Ассистент", "Assistant"),
                LauncherHelper.pickLocalized("Сделать AURA TV ассистентом телевизора", "Make AURA TV the TV's assistant"),
                assistantName, new DelayedHomeTask(this, 2));
        addActionRow(p, "googlesearch", LauncherHelper.pickLocalized("Поиск Google", "Google search"),
                LauncherHelper.pickLocalized("Окно голосового поиска Google", "Google's voice search window"),
                listInstalledSearchApps(false).isEmpty() ? LauncherHelper.pickLocalized("не найден", "not found")
                        : isSearchEnabled() ? LauncherHelper.pickLocalized("включён", "on") : LauncherHelper.pickLocalized("выключен", "off"),
                new ActivityActionTask(this, 1));
        int sources = 0;
        HashSet off = LauncherHelper.getSearchOffPackages(prefs);
        for (Object pkg : LauncherHelper.getSearchApps(this).keySet()) if (!off.contains(pkg)) sources++;
        addActionRow(p, "searchsrc", LauncherHelper.pickLocalized("Где искать", "Search sources"),
                LauncherHelper.pickLocalized("Приложения, которые спрашивает поиск", "The apps the search asks"),
                countText(sources), new DelayedHomeTask(this, 24));
    }

    // The Home key, the TV's own home, the button helper's set-up, the mic key and the button map.
    public final void addRemoteSection(LinearLayout p) {
        addToggleRow(p, "aura_take_home", true, LauncherHelper.pickLocalized("Кнопка «Домой» → AURA TV", "Home button → AURA TV"),
                LauncherHelper.pickLocalized("«Домой» на пульте открывает AURA TV", "The remote's Home opens AURA TV"), false, false);
        addToggleRow(p, "aura_stock_homes_off", false, LauncherHelper.pickLocalized("Отключить родной экран", "Switch the TV's own home off"),
                LauncherHelper.pickLocalized("Чтобы он не открывался вместо AURA TV", "So that it does not open instead of AURA TV"), false, false);
        addActionRow(p, "ownhome", LauncherHelper.pickLocalized("Открыть родной экран ТВ", "Open the TV's own home"), "", "",
                new DelayedHomeTask(this, 19));
        boolean setUp = LauncherHelper.isAccessibilityEnabled(this)
                && checkSelfPermission(android.Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED;
        addActionRow(p, "wizard", LauncherHelper.pickLocalized("Настроить кнопки", "Set up the buttons"),
                LauncherHelper.pickLocalized("Через ADB телевизора", "Through the TV's ADB"),
                setUp ? LauncherHelper.pickLocalized("готово", "done") : LauncherHelper.pickLocalized("не настроены", "not set up"),
                new DelayedHomeTask(this, 28));
        // DelayedHomeTask has no case -1: its default branch teaches the mic button.
        addActionRow(p, "micbtn", LauncherHelper.pickLocalized("Кнопка микрофона", "Microphone button"),
                LauncherHelper.pickLocalized("Научить AURA кнопке микрофона пульта", "Teach AURA the remote's mic button"),
                countText(countEntries("aura_mic_keys")), new DelayedHomeTask(this, -1));
        addActionRow(p, "keymap", LauncherHelper.pickLocalized("Переназначить кнопку", "Remap a button"), "",
                countText(countEntries("aura_button_map")), new ActivityActionTask(this, 0));
    }

    // The licence state with the device ID, code entry and the payment check.
    public final void addLicenseSection(LinearLayout p) {
        String state = License.isLicensed(this) ? LauncherHelper.pickLocalized("активирована", "licensed")
                : License.getState(this) == 0 ? LauncherHelper.pickLocalized("демо, дней осталось: ", "demo, days left: ") + License.daysLeft(this)
                : LauncherHelper.pickLocalized("демо закончилось", "the demo is over");
        addActionRow(p, "licstatus", LauncherHelper.pickLocalized("Лицензия", "License"),
                LauncherHelper.pickLocalized("Код устройства: ", "Device ID: ") + License.deviceId(this), state, new LaunchTask(0));
        addActionRow(p, "lickey", LauncherHelper.pickLocalized("Ввести код", "Enter a code"), "", "", new ActivityActionTask(this, 3));
        addActionRow(p, "licpay", LauncherHelper.pickLocalized("Проверить оплату", "Check the payment"), "", "", new ActivityActionTask(this, 2));
    }

    // The update check with the version in use, diagnostics, and the reset of every setting.
    public final void addAboutSection(LinearLayout p) {
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        addActionRow(p, "update", LauncherHelper.pickLocalized("Обновление", "Update"),
                LauncherHelper.pickLocalized("Проверить новую версию", "Check for a new version"), version, new DelayedHomeTask(this, 18));
        addActionRow(p, "diag", LauncherHelper.pickLocalized("Диагностика", "Diagnostics"), "", "", new DelayedHomeTask(this, 20));
        addActionRow(p, "reset", LauncherHelper.pickLocalized("Сбросить все настройки", "Reset all settings"), "", "", new DelayedHomeTask(this, 21));
    }

    /**
     * The ADB set-up (DelayedHomeTask 28) has just granted WRITE_SECURE_SETTINGS: take the
     * assistant and the Home and microphone buttons over now, as onResume does on a start that
     * has the grant, instead of on the next start.
     */
    public final void onButtonSetupDone() {
        int section = selectedSection;
        if (prefs.getBoolean("aura_take_mic", true) && prefs.getBoolean("aura_voice", true)) new DelayedHomeTask(this, 2).run();
        // Task 2 rebuilt to focus the assistant row, which this section lacks, so the focus fell on
        // the first category and queued its section: that is dropped and the open section kept.
        View cat0 = contentFrame.findViewWithTag("cat0");
        if (cat0 != null) mainHandler.removeCallbacksAndMessages(cat0.getParent());
        selectedSection = section;
        if (!prefs.getBoolean("aura_take_home", true) && !prefs.getBoolean("aura_take_mic", true)) return;
        if (!LauncherHelper.isAccessibilityEnabled(this)) enableAccessibilityService();
        mainHandler.postDelayed(helperRunnable, 12000);
        HelperWatch.scheduleWatch(this);
    }

    /** Rebuilds the settings rows so they show the new grants, focus back on the set-up row. */
    public final void reloadRows() {
        rebuildScreen("row:wizard");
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
            joined.append(it.next());
            hasMore = it.hasNext();
            if (hasMore) {
                joined.append(',');
            }
        }
        String encoded = joined.toString();
        editor.putString(key, encoded).apply();
    }

    /**
     * dpToPx multiplies by this, so it must be set before any layout method runs; left at 0, every
     * size rounds to 0 pixels.
     */
    public float density;
	/**
	 * Holds the rounded wallpaper thumbnails under keys "thumb@" plus the file name; sized at 14
	 * MiB and trimmed to 6 MiB by onTrimMemory.
	 */
    public static final BitmapCache wallpaperCache = new BitmapCache(14 * 1024 * 1024, 1);

    /**
     * Set to SystemClock.elapsedRealtime() on every ACTION_DOWN that reaches dispatchKeyEvent,
     * before any other handling.
     */
    public long lastKeyTime = 0;

    public TextView titleView;

    public int drag_start_pos = -1;

    public int auxState;

    public LinearLayout headerLayout;
    public ScrollView scrollView;
    public EditText searchBox;
    public LinearLayout contentLayout;

    public NetworkWatcher networkCallback;
    /**
     * rebuildScreen stores the composed wallpaper key of the last background build here, or null.
     * It compares against this value to decide whether the background layer must be rebuilt.
     */
    public String wallpaperKey = null;
    // --- Views ---
    public LinearLayout appsSection;
    public LinearLayout favoritesRow;
    public LinearLayout settingsColumn;
    /**
     * Value 2 enables the custom DPAD_UP search inside sectionPane in dispatchKeyEvent.
     */
    // 0=ГЛАВНАЯ 1=ПРИЛОЖЕНИЯ 2=НАСТРОЙКИ
    public int currentTab = 0;

    /**
     * Read by updatePanels: true shows favoritesRow and hides contentLayout, false does the
     * reverse.
     */
    /**
     * Cleared by onNewIntent; if it was set on a return to the main tab, panels are refreshed and
     * focus moves to the "more" tile.
     */
    public boolean allAppsOpen = false;

    // ---- Главная ----
    public FocusAwareFrameLayout sectionPane;

    public final DelayedHomeTask keyRepeatRunnable = new DelayedHomeTask(this, 13);
    public final HashMap itemCache = new HashMap();

    public Handler handler;

    public ActivityActionTask appCache;

    public final boolean isActive() {
        return !isFinishing() && !isDestroyed();
    }

    public boolean uiFlag = false;
    public boolean viewFlag = false;


    /**
     * While true, dispatchKeyEvent consumes every key event, and a key press calls fadeOutOverlay
     * instead of reaching the UI.
     */
    /**
     * While true, dispatchTouchEvent consumes every touch, so views under the dim overlay never
     * receive input.
     */
    public boolean dimScheduled = false;


    /**
     * Splits the comma-separated aura_fav value and keeps the first copy of each package in stored
     * order, so "a,,b,a" gives [a, b]; a missing preference gives an empty list.
     */
    public final ArrayList getFavorites() {
        String stored = prefs.getString("aura_fav", null);
        ArrayList list = new ArrayList<>();
        if (stored != null) {
            for (String pkg : stored.split(",")) {
                if (!pkg.isEmpty() && !list.contains(pkg)) list.add(pkg);
            }
        }
        return list;
    }

    /**
     * Same parsing as getFavorites but into a set, so duplicates collapse and order is lost.
     */
    public final HashSet getHiddenApps() {
        String stored = prefs.getString("aura_hidden", null);
        HashSet set = new HashSet<>();
        if (stored != null) {
            for (String pkg : stored.split(",")) {
                if (!pkg.isEmpty()) set.add(pkg);
            }
        }
        return set;
    }

    /**
     * Returns "" for null or empty input; a failed lookup is cached as "", so it is not retried
     * until labelCache is cleared.
     */
    public final String getAppLabel(String pkg) {
        if (pkg == null || pkg.isEmpty()) return "";
        String cached = (String) labelCache.get(pkg);
        if (cached != null) return cached;
        String label = "";
        try { label = String.valueOf(getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(pkg, 0))); }
        catch (PackageManager.NameNotFoundException | RuntimeException ignored) {}
        labelCache.put(pkg, label);
        return label;
    }



    public final void updatePanels() {
        // Does nothing until both views exist.
        if (contentLayout == null || favoritesRow == null) return;
        // The settings page is built only while the row is empty, so reopening reuses the existing
        // page.
        if (allAppsOpen && favoritesRow.getChildCount() == 0) favoritesRow.addView(buildAllAppsPage());
        contentLayout.setVisibility(allAppsOpen ? View.GONE : View.VISIBLE);
        favoritesRow.setVisibility(allAppsOpen ? View.VISIBLE : View.GONE);
    }

    /**
     * Chooses a layout from aura_tile_style: 1 is a circle with a caption underneath, 0 a
     * horizontal icon-and-caption row, 2 a padded icon over a caption, and any other value an icon
     * alone. The sizes are dp values multiplied by the tile scale, so at scale 1.0 style 1 gives a
     * 64 dp circle around a 34 dp icon. iconFactory receives that unscaled dp size and must return
     * a View.
     */
    public final LinearLayout makeAppTile(String tag, IntFunction iconFactory, String label, Runnable action, InstalledApp entry) {
        int style = LauncherHelper.clampIndex(prefs.getInt("aura_tile_style", 0), 4);
        float scale = LauncherHelper.getIconScale(prefs);
        // The tile of the favourite being moved is drawn highlighted
        boolean dragging = entry != null && entry.packageName.equals(movingPackage);
        LinearLayout tile;
        if (style == 1) {
            tile = newLinearLayout(true);
            tile.setTag(tag); tile.setFocusable(true); tile.setClickable(true);
            tile.setGravity(Gravity.CENTER_HORIZONTAL);
            FrameLayout circle = new FrameLayout(this);
            GradientDrawable bg = new GradientDrawable(); bg.setShape(GradientDrawable.OVAL); bg.setColor(theme.surfaceColor);
            bg.setStroke(dpToPx(dragging ? 3 : 1), dragging ? theme.accentColor : theme.outlineColor);
            circle.setBackground(bg);
            int iconSize = Math.round(34 * scale);
            int circleSize = Math.round(scale * 64);
            circle.addView((View) iconFactory.apply(iconSize), new FrameLayout.LayoutParams(dpToPx(iconSize), dpToPx(iconSize), Gravity.CENTER));
            tile.addView(circle, buildLayoutParams(dpToPx(circleSize), dpToPx(circleSize), 0, 0, 4, 0, 0));
            TextView caption = makeText(label, 11, theme.textColor, false);
            caption.setSingleLine(true); caption.setGravity(Gravity.CENTER); caption.setEllipsize(TextUtils.TruncateAt.END);
            tile.addView(caption, buildLayoutParams(-1, -2, 0, 0, 0, 0, 0));
            tile.setOnFocusChangeListener(new FocusStyleListener(this, bg, 0));
            tile.setOnClickListener(new RunnableClickListener(action, 0));
        } else {
            // makeTile supplies the shared tile background, focus handling and click action for
            // every style except 1, which builds its own oval background and listeners.
            tile = createTile(tag, dragging, action);
            if (style == 0) {
                tile.setOrientation(LinearLayout.HORIZONTAL);
                tile.setGravity(Gravity.CENTER_VERTICAL);
                tile.setPadding(dpToPx(10), 0, dpToPx(8), 0);
                int iconSize = Math.round(scale * 28);
                View icon = (View) iconFactory.apply(iconSize);
                tile.addView(icon, new LinearLayout.LayoutParams(dpToPx(iconSize), dpToPx(iconSize), 0));
                TextView caption = makeText(label, 12, theme.textColor, false);
                caption.setSingleLine(true); caption.setEllipsize(TextUtils.TruncateAt.END);
                tile.addView(caption, buildLayoutParams(0, -2, 1, 8, 0, 0, 0));
            } else if (style != 2) {
                tile.setGravity(Gravity.CENTER);
                int iconSize = Math.round(scale * 34);
                View icon = (View) iconFactory.apply(iconSize);
                tile.addView(icon, new LinearLayout.LayoutParams(dpToPx(iconSize), dpToPx(iconSize), 0));
            } else {
                tile.setGravity(Gravity.CENTER);
                tile.setPadding(dpToPx(6), dpToPx(6), dpToPx(6), dpToPx(6));
                int iconSize = Math.round(scale * 40);
                View icon = (View) iconFactory.apply(iconSize);
                tile.addView(icon, buildLayoutParams(dpToPx(iconSize), dpToPx(iconSize), 0, 0, 0, 0, 6));
                TextView caption = makeText(label, 11, theme.textColor, false);
                caption.setSingleLine(true); caption.setGravity(Gravity.CENTER); caption.setEllipsize(TextUtils.TruncateAt.END);
                tile.addView(caption, buildLayoutParams(-1, -2, 0, 0, 0, 0, 0));
            }
        }
        // Every style gets the edge key listener; long press is added only for real app entries
        // and only when aura_long_ok is not turned off (default true).
        tile.setOnKeyListener(new FocusEdgeListener(0));
        if (entry != null && prefs.getBoolean("aura_long_ok", true)) {
            tile.setLongClickable(true);
            tile.setOnLongClickListener(new LongClickHandler(this, entry, 0));
        }
        return tile;
    }

    public final LinearLayout buildAllAppsPage() {
        LinearLayout page = newLinearLayout(true);
        LinearLayout toolbar = newLinearLayout(false);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout back = createTile("back", false, null);
        back.setOrientation(LinearLayout.HORIZONTAL);
        back.setGravity(Gravity.CENTER_VERTICAL);
        back.setPadding(dpToPx(14), 0, dpToPx(16), 0);
        back.addView(makeText("\u2039", 16, theme.accentColor, true));
        back.addView(makeText(LauncherHelper.pickLocalized("Назад", "Back"), 12, theme.textColor, false),
                buildLayoutParams(-2, -2, 0, 6, 0, 0, 0));
        back.setOnClickListener(new ToolbarClickListener(this, 1));
        toolbar.addView(back, new LinearLayout.LayoutParams(-2, dpToPx(32), 0));
        page.addView(toolbar, buildLayoutParams(-1, -2, 0, 0, 0, 0, 8));
        // appsGrid is set to the new empty column before rebuildTiles runs.
        page.addView(appsGrid = newLinearLayout(true));
        rebuildTiles();
        return page;
    }

    // Hash of the launchable package list, reused for five seconds
    public final int computeAppListHash() {
        long now = SystemClock.elapsedRealtime();
        long last = lastQueryTime;
        if (last != 0L && now - last < 5000L) return appListHash;
        PackageManager pm = getPackageManager();
        boolean showAll = prefs.getBoolean("aura_all_apps", false);
        String[] categories = { "android.intent.category.LEANBACK_LAUNCHER", "android.intent.category.LAUNCHER" };
        int hash = 17;
        for (String category : categories) {
            if (!"android.intent.category.LAUNCHER".equals(category) || showAll) {
                for (ResolveInfo info : pm.queryIntentActivities(new Intent("android.intent.action.MAIN").addCategory(category), 0)) {
                    hash = hash * 31 + info.activityInfo.packageName.hashCode();
                }
            }
        }
        lastQueryTime = now;
        appListHash = hash;
        return hash;
    }

    public final ComponentName voiceServiceComponent() { return new ComponentName(getPackageName(), getPackageName() + ".AuraVoiceService"); }

    public final TextView makeText(String text, float size, int color, boolean bold) {
        TextView tv = new TextView(this); tv.setText(text); tv.setTextSize(size); tv.setTextColor(color);
        tv.setIncludeFontPadding(false); tv.setTypeface(bold ? LauncherHelper.mediumTypeface : LauncherHelper.regularTypeface); return tv;
    }

    public final void addHeader(String title, String subtitle, LinearLayout col) {
        col.addView(makeText(title, 26, primaryTextColor(), false));
        col.addView(makeText(subtitle, 11, secondaryTextColor(), false), buildLayoutParams(-2, -2, 0, 0, 4, 0, 12));
    }



    public final LinearLayout newLinearLayout(boolean vertical) {
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        return l;
    }

    /**
     * The knob is a 38x22 dp frame holding a 16 dp dot; its first look comes from the stored
     * boolean, and PreferenceToggleListener receives the same key, default and views for later
     * changes.
     */
    public final void addToggleRow(LinearLayout col, String key, boolean def, String title, String subtitle, boolean invert, boolean refreshApps) {
        LinearLayout row = addSettingRow(col, key, title, subtitle);
        FrameLayout knob = new FrameLayout(this); View dot = new View(this);
        GradientDrawable g = new GradientDrawable(); g.setShape(GradientDrawable.OVAL); g.setColor(0xFF0B1210);
        dot.setBackground(g); knob.addView(dot, new FrameLayout.LayoutParams(dpToPx(16), dpToPx(16), Gravity.CENTER_VERTICAL));
        row.addView(knob, new LinearLayout.LayoutParams(dpToPx(38), dpToPx(22), 0));
        applyFocusStyle(knob, dot, prefs.getBoolean(key, def));
        row.setOnClickListener(new PreferenceToggleListener(this, key, def, refreshApps, invert, knob, dot));
    }

    public final boolean enableAccessibilityService() {
        try {
            ContentResolver cr = getContentResolver();
            String current = Settings.Secure.getString(cr, "enabled_accessibility_services");
            String component = homeKeyServiceName();
            // Appends the component to the colon-separated list unless the current value already
            // contains it as a substring; an empty or missing list becomes the component alone.
            String next = current != null && !current.isEmpty() ? (current.contains(component) ? current : current + ":" + component) : component;
            Settings.Secure.putString(cr, "enabled_accessibility_services", next);
            Settings.Secure.putInt(cr, "accessibility_enabled", 1); return true;
        } catch (RuntimeException e) { return false; }
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent rawEvent) {
        // Everything below sees the remapped event, not the raw one.
        KeyEvent event = LauncherHelper.remapKeyEvent(rawEvent);
        if (event.getAction() == KeyEvent.ACTION_DOWN) { lastKeyTime = SystemClock.elapsedRealtime(); }
        // While dimmed, the key up that follows the waking press is consumed as well; otherwise
        // each key press restarts the dim timer.
        if (event.getAction() == KeyEvent.ACTION_DOWN || dimScheduled) {
            if (dimScheduled) { if (event.getAction() == KeyEvent.ACTION_DOWN) { fadeOutOverlay(); } return true; }
            scheduleIdleDim();
        }

        // On tab 2 with focus inside sectionPane, UP ignores the framework's focus search. Among
        // focusables in its first child whose bottom is at most 2 px below the focused view's top,
        // it picks the lowest bottom; bottoms within 4 px of each other tie, and the tie goes to
        // the smaller horizontal centre distance. Example: with candidates at bottoms 100 and 102
        // and centre offsets 40 and 10, the second wins. Both key down and key up are consumed
        // even when no target is found.
        if (movingPackage == null && currentTab == 2 && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP && sectionPane != null) {
            View direct = getCurrentFocus(); View current = direct; boolean customList = false;
            while (current != null) { if (current == sectionPane) { customList = true; break; } ViewParent p = current.getParent(); current = p instanceof View ? (View) p : null; }
            if (customList) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    View target = null;
                    if (sectionPane.getChildCount() != 0 && sectionPane.getChildAt(0) instanceof ViewGroup) {
                        ViewGroup group = (ViewGroup) sectionPane.getChildAt(0);
                        ArrayList<View> cands = new ArrayList<>(); collectFocusable(group, cands);
                        Rect source = new Rect(0, 0, direct.getWidth(), direct.getHeight()); group.offsetDescendantRectToMyCoords(direct, source);
                        int bestBottom = Integer.MIN_VALUE; int bestDist = Integer.MAX_VALUE;
                        for (View cand : cands) {
                            if (cand == direct) continue;
                            Rect rect = new Rect(0, 0, cand.getWidth(), cand.getHeight()); group.offsetDescendantRectToMyCoords(cand, rect);
                            if (rect.bottom <= source.top + 2) {
                                int dist = Math.abs((rect.left + rect.right) / 2 - (source.left + source.right) / 2);
                                if (rect.bottom > bestBottom + 4 || (Math.abs(rect.bottom - bestBottom) <= 4 && dist < bestDist)) {
                                    bestBottom = rect.bottom; bestDist = dist; target = cand;
                                }
                            }
                        }
                    }
                    if (target != null) target.requestFocus();
                }
                return true;
            }
        }

        // Blocks vertical moves that have no target or whose target is not strictly lower (DOWN)
        // or higher (UP) on screen than the current focus.
        if (movingPackage == null && event.getAction() == KeyEvent.ACTION_DOWN && (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN)) {
            View current = getCurrentFocus();
            if (current != null) {
                boolean down = event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN;
                View next = current.focusSearch(down ? View.FOCUS_DOWN : View.FOCUS_UP);
                if (next == null) return true;
                int[] fromLoc = new int[2]; int[] toLoc = new int[2];
                current.getLocationOnScreen(fromLoc); next.getLocationOnScreen(toLoc);
                boolean validMove = down ? toLoc[1] > fromLoc[1] : toLoc[1] < fromLoc[1];
                if (!validMove) return true;
            }
        }

        if (movingPackage == null) return super.dispatchKeyEvent(event);

        // A favourite is being moved: arrows move it, OK/Enter/Back drops it
        int key = event.getKeyCode();
        boolean isNav = key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT || key == KeyEvent.KEYCODE_DPAD_DOWN || key == KeyEvent.KEYCODE_DPAD_UP;
        boolean isConfirm = key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_BACK;
        if (!isNav && !isConfirm) return super.dispatchKeyEvent(event);
        // Key up for these keys is consumed so it cannot act on the tile being moved.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return true;

        String tag = movingPackage;
        if (isConfirm) {
            movingPackage = null;
        } else {
            ArrayList pkgs = packageNames(getVisibleApps());
            int idx = pkgs.indexOf(tag);
            // If the moved package is no longer in the list, the move ends quietly.
            if (idx < 0) { movingPackage = null; return true; }

            int count = pkgs.size() + 1;
            // The column count is never below min(count, 8); with 9 packages, count is 10, so cols
            // is at least 8.
            int cols = Math.max(LauncherHelper.clampIndex(prefs.getInt("aura_tile_row", 6) - 5, 4) + 5, Math.min(count, 8));

            int target = -1;
            // Left stops at column 0 and right stops at the last column or the list end; up and
            // down step by cols, so with cols 6, index 7 goes up to 1 and down to 13. Any target
            // outside the list is ignored.
            if (key == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (idx % cols != 0) target = idx - 1;
            } else if (key == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (idx % cols != cols - 1 && idx + 1 < pkgs.size()) target = idx + 1;
            } else if (key == KeyEvent.KEYCODE_DPAD_UP) {
                target = idx - cols;
            } else {
                target = idx + cols;
            }
            if (target < 0 || target >= pkgs.size()) return true;

            // Remove-then-insert shifts the items in between, so moving a in [a, b, c] to index 2
            // gives [b, c, a].
            pkgs.remove(idx); pkgs.add(target, tag);
            saveStringList("aura_fav", pkgs);
        }

        // Also runs after a drop, so the tile loses its highlight and keeps focus.
        buildAppTiles(); focusAppTile(tag); return true;
    }

    /**
     * English labels for the settings categories, used for any system language other than Russian;
     * a label's position is the index stored in selectedSection and used in the tile tag
     * "cat"+index.
     */
    public static final String[] sectionNames = {"Appearance", "Wallpaper", "Home screen", "Apps", "Voice and search",
            "Remote and buttons", "License", "About"};
    /**
     * Static, so a single cache is shared by every instance of the activity for as long as the
     * process lives.
     */
    public static final BitmapCache bitmapCache = new BitmapCache(6291456, 0);
    public static final int[] timerOptions = {0, 5, 15, 30, 60, 180, 360};
    public boolean needsRefresh;
    /**
     * Becomes true after the first rebuildScreen and is not reset in this code, so the fade-in
     * runs once per activity instance.
     */
    public boolean contentShown;
    /**
     * Set to RootTvHelper.generation at the end of each refreshRecommendations call.
     */
    public int recsGeneration = -1;
    public FrameLayout rightPanel;         // фон
    // ---- Общее ----
    public FrameLayout leftPanel;
    public View lastFocusedView;
    /**
     * Holds the header's network status icon, recreated on each rebuild with its tint chosen from
     * isNetworkAvailable.
     */
    public ImageView networkIcon;
    public ScreenStateReceiver screenReceiver;
    public LinearLayout extraSection;
    public LinearLayout sidePanel;
    public ActivityActionTask pendingTask;
    public TextView greetingTitle;
    public final DelayedHomeTask clockRunnable = new DelayedHomeTask(this, 10);
    public final PeriodicTask minuteRunnable = new PeriodicTask(this, 1);
    public final HashMap appLabelCache = new HashMap();

    // ================= Сборка интерфейса =================
    public final void rebuildScreen(String focusTag) {
        // Recomputes the theme, refreshes the background only when its key changed, discards and
        // recreates everything inside contentFrame, then focuses the view tagged focusTag. If
        // focusTag is null or matches nothing, focus goes to the tab body. Timing starts before
        // any work, so buildDurationMs covers the whole build.
        long t0 = android.os.SystemClock.elapsedRealtime();
        theme = LauncherHelper.buildTheme(prefs);

        // Слой фона и слой контента создаём один раз.
        if (rightPanel == null) {
            // The two layers are added to leftPanel once, in this order, so the background sits
            // below the content; leftPanel must already exist before the first call.
            rightPanel = new FrameLayout(this);
            leftPanel.addView(rightPanel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            contentFrame = new FrameLayout(this);
            leftPanel.addView(contentFrame, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }

        // Перестраиваем фон, только когда сменился ключ обоев
        String wallKey = getWallpaperKey();
        // Example: for a wallpaper key W, dim index 1 and a dark theme, the composed key is
        // "W|dim=1|light=false". Changing only the dim or the theme changes the key but keeps the
        // "W|" prefix.
        String wKey = (wallKey == null) ? null
              : wallKey + "|dim=" + LauncherHelper.clampIndex(prefs.getInt("aura_wall_dim", 1), 4) + "|light=" + theme.light;
        // Entered when the composed key differs from the stored one, including a change to or from
        // null; with an equal key the whole block is skipped and the existing layers stay.
        if (wKey == null ? (wallpaperKey != null) : !wKey.equals(wallpaperKey)) {
            // Те же обои: картинку оставляем, убираем только слои поверх неё.
            String prevW = wallpaperKey;
            // Same wallpaper means the stored key starts with the current wallpaper key plus "|",
            // for example "W|dim=1|light=false" against W. In that case only the overlays above
            // the image are removed, so the picture is not decoded again.
            boolean sameWall = getWallpaperKey() != null && wallpaperView != null
                    && prevW != null && prevW.startsWith(getWallpaperKey() + "|");
            if (!sameWall) { rightPanel.removeAllViews(); wallpaperView = null; }
            else            while (rightPanel.getChildCount() > 1) rightPanel.removeViewAt(rightPanel.getChildCount() - 1);
            // Stored before aura_wallpaper is read, and that preference is not part of the key, so
            // toggling it alone does not make this block run again.
            wallpaperKey = wKey;
            if (prefs.getBoolean("aura_wallpaper", true)) {
                // картинка декодируется в фоне под ширину экрана
                if (wallpaperView == null || wallpaperView.getParent() == null) {
                    wallpaperView = new ImageView(this);
                    wallpaperView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    wallpaperView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    rightPanel.addView(wallpaperView, new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    File wf = getWallpaperFile(prefs.getInt("aura_own_wall", 0));
                    // No thread starts when getWallpaperFile returns null, which leaves an empty
                    // image view over the panel background.
                    if (wf != null && wallpaperView != null) {
                        final int tw = getResources().getDisplayMetrics().widthPixels;
                        new Thread(new BitmapDecodeTask(this, wf, tw, false),
                                "wallpaper").start();
                    }
                }
                // Dim values 0, 1 and 2 index the alpha table and 3 adds no overlay. For dim 0 the
                // gradient runs from alpha 200 on the left through 130 to 40 on the right.
                int dim = LauncherHelper.clampIndex(prefs.getInt("aura_wall_dim", 1), 4);
                if (dim != 3) { // 3 = без затемнения
                    int[][] c = {{200, 130, 40}, {245, 190, 90}, {250, 225, 170}};
                    // Light themes are darkened with black; dark themes are tinted with their own
                    // background colour.
                    int overlayTone = theme.light ? 0xFF000000 : theme.background;
                    android.view.View overlay = new android.view.View(this);
                    overlay.setBackground(new android.graphics.drawable.GradientDrawable(
                            android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT,
                            new int[]{LauncherHelper.withAlpha(overlayTone, c[dim][0]), LauncherHelper.withAlpha(overlayTone, c[dim][1]), LauncherHelper.withAlpha(overlayTone, c[dim][2])}));
                    rightPanel.addView(overlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                }
            }
        }

        leftPanel.setBackground(LauncherHelper.createBackgroundDrawable(theme));
        // Everything from the previous build inside contentFrame is dropped here; searchBox,
        // scrollView and the home containers are reassigned below.
        contentFrame.removeAllViews();

        LinearLayout root = newLinearLayout(true);
        FrameLayout.LayoutParams rootLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
        );
        // Side margin in dp picked by aura_screen_margin. With the default of 1, the root gets 36
        // dp left and right, 14 dp at the top and 8 dp at the bottom.
        int[] MARGINS = {20, 36, 52};
        int hMargin = MARGINS[LauncherHelper.clampIndex(prefs.getInt("aura_screen_margin", 1), 3)];
        rootLp.setMargins(dpToPx(hMargin), dpToPx(14), dpToPx(hMargin), dpToPx(8));

        // ---- шапка (единая на всех экранах) ----
        LinearLayout top = newLinearLayout(false);
        top.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout brand = newLinearLayout(false);
        brand.setGravity(Gravity.CENTER_VERTICAL);
        brand.addView(makeText("AURA", 19, primaryTextColor(), true));
        brand.addView(makeText("TV", 8, secondaryTextColor(), true), buildLayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                0f, 4, 0, 0, 6));
        top.addView(brand, buildLayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0f, 0, 0, 24, 0));

        // Поиск — в шапке
        LinearLayout searchBar = newLinearLayout(false);
        searchBar.setGravity(Gravity.CENTER_VERTICAL);
        searchBar.setPadding(dpToPx(12), 0, dpToPx(6), 0);
        searchBar.setBackground(LauncherHelper.createRoundedDrawable(LauncherHelper.withAlpha(theme.surface, 230), theme.stroke, dpToPx(12), 1));
        searchBar.addView(createIconView(2, theme.accent, 16));
        // Recreated on every build and refilled from searchQuery, so typed text survives a rebuild
        // only through that field.
        searchBox = new EditText(this);
        searchBox.setTag("search");
        searchBox.setBackground(null);
        searchBox.setSingleLine(true);
        searchBox.setHint(LauncherHelper.pickLocalized("Поиск приложений и команд", "Search apps and commands"));
        searchBox.setHintTextColor(theme.textMuted);
        searchBox.setTextColor(theme.text);
        searchBox.setTextSize(12);
        searchBox.setText(searchQuery);
        searchBox.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        searchBox.setPadding(dpToPx(8), 0, dpToPx(8), 0);
        // Экранная клавиатура при фокусе не показывается.
        searchBox.setShowSoftInputOnFocus(false);
        // TYPE_NULL tells input methods the field has no editable content type, on top of the
        // keyboard suppression above.
        searchBox.setRawInputType(android.text.InputType.TYPE_NULL);
        searchBox.setOnClickListener(new ToolbarClickListener(this, 2));
        searchBox.setOnFocusChangeListener(new FocusHintListener(this, searchBar, 0));
        searchBox.setOnKeyListener(new KeyNavListener(this, 1));
        searchBox.addTextChangedListener(new SearchTextWatcher(this, 0));
        searchBox.setOnEditorActionListener(new SearchEditorActionListener(this, 0));
        searchBar.addView(searchBox, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        // The voice pill is added only when aura_voice is true (default true); its tag "voice"
        // makes it reachable as a focusTag.
        if (prefs.getBoolean("aura_voice", true)) {
            TextView mic = makeText(LauncherHelper.pickLocalized("Голос", "Voice"), 9, theme.textMuted, false);
            mic.setTag("voice");
            mic.setFocusable(true);
            mic.setClickable(true);
            mic.setGravity(Gravity.CENTER);
            mic.setPadding(dpToPx(8), dpToPx(4), dpToPx(8), dpToPx(4));
            mic.setBackground(LauncherHelper.createFocusDrawable(theme, dpToPx(8), false));
            mic.setOnClickListener(new ToolbarClickListener(this, 3));
            searchBar.addView(mic);
        }
        int searchBarW = dpToPx(330), searchBarH = dpToPx(32);
        // Fixed 330 by 32 dp bar; the zero-width view with weight 1 added next takes the free
        // space and pushes the remaining header items to the right edge.
        top.addView(searchBar, new LinearLayout.LayoutParams(searchBarW, searchBarH, 0f));
        top.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1f));
        // «Входы»: 1 — всегда; 0 — только если есть видимый сквозной вход или тюнер
        boolean showInputs = false;
        // aura_inputs_button: 1 always shows the pill; 0 shows it only if a non-hidden passthrough
        // or tuner input exists; any other value (index 2) never shows it.
        int inputsCfg = LauncherHelper.clampIndex(prefs.getInt("aura_inputs_button", 0), 3);
        if (inputsCfg == 1) {
            showInputs = true;
        } else if (inputsCfg == 0) {
            // Any RuntimeException from the TV input service leaves showInputs false, so no Inputs
            // pill appears.
            try {
                android.media.tv.TvInputManager inm = (android.media.tv.TvInputManager) getSystemService(Context.TV_INPUT_SERVICE);
                if (inm != null) {
                    for (android.media.tv.TvInputInfo in : inm.getTvInputList()) {
                        if (in.isHidden(this)) {
                            continue;
                        }
                        if (in.isPassthroughInput() || in.getType() == android.media.tv.TvInputInfo.TYPE_TUNER) {
                            showInputs = true;
                            break;
                        }
                    }
                }
            } catch (RuntimeException ignored) {
            }
        }
        if (showInputs) {
            top.addView(createIconButton("pillI", R.drawable.ic_livetv, LauncherHelper.pickLocalized("Входы", "Inputs"), new ActivityActionTask(this, 10)), buildLayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dpToPx(32), 0f, 0, 0, 0, 0));
        }
        // The pills are tagged "pillI", "pillL" and "pillA", which rebuildScreen can use as focus
        // targets after a rebuild.
        top.addView(createIconButton("pillL", R.drawable.ic_home_settings, LauncherHelper.pickLocalized("Лаунчер", "Launcher"), new ActivityActionTask(this, 11)), buildLayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dpToPx(32), 0f, 14, 0, 0, 0));
        top.addView(createIconButton("pillA", R.drawable.ic_settings, "Android", new DelayedHomeTask(this, 0)), buildLayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dpToPx(32), 0f, 8, 0, 0, 0));
        // Wi-Fi: значок со статусом (акцент — сеть есть, приглушённый — нет)
        boolean online = isNetworkAvailable();
        // The tint reflects isNetworkAvailable at build time; the view is also kept in
        // networkIcon.
        networkIcon = new ImageView(this);
        networkIcon.setImageResource(R.drawable.ic_wifi);
        networkIcon.setColorFilter(online ? theme.accent : theme.textMuted);
        networkIcon.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(20), dpToPx(20)));
        ImageView wifi = networkIcon;
        wifi.setTag("wifi");
        wifi.setFocusable(true);
        wifi.setClickable(true);
        wifi.setBackground(LauncherHelper.createFocusDrawable(theme, dpToPx(10), false));
        wifi.setPadding(dpToPx(5), dpToPx(5), dpToPx(5), dpToPx(5));
        wifi.setOnClickListener(new ToolbarClickListener(this, 0));
        top.addView(wifi, buildLayoutParams(dpToPx(30), dpToPx(30), 0f, 12, 0, 0, 0));
        // Формат часов: авто · 24 часа · 12 часов
        android.widget.TextClock clock = new android.widget.TextClock(this);
        // aura_clock 1 forces HH:mm in both system modes, so the clock is 24-hour even when
        // Android is set to 12-hour. 2 forces h:mm a in both. Any other value leaves TextClock's
        // defaults.
        int clockFmt = prefs.getInt("aura_clock", 0);
        if (clockFmt == 1) {
            clock.setFormat24Hour("HH:mm");
            clock.setFormat12Hour("HH:mm");
        } else if (clockFmt == 2) {
            clock.setFormat24Hour("h:mm a");
            clock.setFormat12Hour("h:mm a");
        }     // 0 = авто — без формата, как настроено в Android
        clock.setTextSize(17);
        clock.setTextColor(primaryTextColor());
        clock.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        top.addView(clock, buildLayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0f, 14, 0, 0, 0));
        root.addView(top, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(36), 0f));
        // ---- контент (прокручиваемый) ----
        scrollView = new ScrollView(this);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setOverScrollMode(android.view.View.OVER_SCROLL_NEVER);
        scrollView.setClipToPadding(false);
        scrollView.setPadding(dpToPx(8), 0, dpToPx(8), dpToPx(8));

        View content;
        // The body is chosen by currentTab: 0 gives home, 1 gives apps, and any other value gives
        // the settings split.
        if (currentTab == 0) {
            // ----- ГЛАВНАЯ -----
            LinearLayout tab = newLinearLayout(true);
            tab.setClipChildren(false);
            contentLayout = newLinearLayout(true);
            contentLayout.setPadding(0, dpToPx(4), 0, dpToPx(28));
            contentLayout.setClipChildren(false);
            tab.addView(contentLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0f));
            favoritesRow = newLinearLayout(true);
            tab.addView(favoritesRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0f));
            // ---- шапка главной ----
            headerLayout = newLinearLayout(true);
            // Reset to null on each home build. It stays null when the weather text is empty, so
            // code that uses titleView must allow for that.
            titleView = null;
            headerLayout.addView(buildClockView(false), buildLayoutParams(-2, -2, 0f, -3, 0, 0, 0));
            String greetText = AuraUtil.buildWeatherText(this);
            if (!greetText.isEmpty()) {
                titleView = makeText(greetText, 15, primaryTextColor(), false);
                headerLayout.addView(titleView, buildLayoutParams(-2, -2, 0f, 0, 4, 0, 22));
            }
            LinearLayout headerRow = newLinearLayout(false);
            // aura_clock_pos 1 centres the header block, 2 aligns it to the end, and any other
            // value aligns it to the start.
            int hpos = prefs.getInt("aura_clock_pos", 0);
            headerRow.setGravity((hpos == 1 ? Gravity.CENTER_HORIZONTAL : hpos == 2 ? Gravity.END : Gravity.START) | Gravity.CENTER_VERTICAL);
            headerRow.addView(headerLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0f));
            contentLayout.addView(headerRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0f));
            LinearLayout secRow = newLinearLayout(false);
            secRow.setGravity(Gravity.CENTER_VERTICAL);
            secRow.addView(sectionHeader(LauncherHelper.pickLocalized("Ваши приложения", "Your apps")), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            contentLayout.addView(secRow);

            // appsSection and extraSection are assigned before buildAppTiles and
            // refreshRecommendations run, so any use of these fields in those calls sees this
            // build's containers.
            appsSection = newLinearLayout(true);
            appsSection.setClipChildren(false);
            contentLayout.addView(appsSection, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0f));
            buildAppTiles();

            extraSection = newLinearLayout(true);
            extraSection.setClipChildren(false);
            contentLayout.addView(extraSection, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0f));
            // the container that scheduleRefresh and refreshKeepingFocus refresh
            settingsPanel = extraSection;
            refreshRecommendations();

            content = tab;
            updatePanels();
        } else if (currentTab == 1) {
            // ----- ПРИЛОЖЕНИЯ: сетка -----
            LinearLayout tab = newLinearLayout(true);
            LinearLayout apps = newLinearLayout(true);
            addHeader(LauncherHelper.pickLocalized("Приложения", "Apps"), LauncherHelper.pickLocalized("Всё необходимое — в одной удобной сетке", "Everything you need in one grid"), apps);
            tab.addView(apps);
            tab.addView(buildAllAppsPage());
            content = tab;
        } else {
            // ----- НАСТРОЙКИ: боковые категории -----
            LinearLayout tab = newLinearLayout(true);
            addHeader(LauncherHelper.pickLocalized("Настройки", "Settings"), LauncherHelper.pickLocalized("Системные настройки Android открываются кнопкой «Android» вверху", "System settings open with the Android button at the top"), tab);
            LinearLayout split = newLinearLayout(false);
            // Боковая колонка категорий
            LinearLayout left = newLinearLayout(true);
            left.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));
            left.setBackground(LauncherHelper.createRoundedDrawable(LauncherHelper.withAlpha(theme.surface, 200), theme.stroke, dpToPx(20), 1));
            // Подписи разделов — по языку системы
            String[] names = "ru".equals(Locale.getDefault().getLanguage()) ? sectionNamesRu : sectionNames;
            for (int idx = 0; idx < names.length; idx++) {
                // Each category tile is tagged "cat"+index, so rebuildScreen("cat3") refocuses the
                // fourth category; the tile at selectedSection is created with the selected
                // background.
                LinearLayout item = createTile("cat"+idx, idx == selectedSection, new RowFocusRunnable(this, idx, left));
                item.setOrientation(LinearLayout.HORIZONTAL);
                item.setGravity(Gravity.CENTER_VERTICAL);
                item.setPadding(dpToPx(12), 0, dpToPx(10), 0);
                TextView label = makeText(names[idx], 12, theme.text, idx==selectedSection);
                item.addView(label, new LinearLayout.LayoutParams(0, -2, 1f));
                item.addView(createIconView(6, theme.textMuted, 16));
                item.setOnFocusChangeListener(new RowFocusListener(this, idx, left));
                item.setOnKeyListener(new KeyNavListener(this, 0));
                left.addView(item, buildLayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(38), 0f, 0,idx==0?0:3,0,0));
            }
            split.addView(left, new LinearLayout.LayoutParams(dpToPx(210), LinearLayout.LayoutParams.WRAP_CONTENT, 0f));
            // Правая часть
            sectionPane = new FocusAwareFrameLayout(this,this);
            split.addView(sectionPane, buildLayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f, 12, 0, 0, 0));
            tab.addView(split);
            showSection();
            content = tab;
        }
        scrollView.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        root.addView(scrollView, buildLayoutParams(-1, 0, 1f, -8, 10, -8, 0));
        // The hint line below the scroll area appears only when aura_hints is true (default
        // false).
        if (prefs.getBoolean("aura_hints", false)) {
            TextView hint = makeText("← ↑ ↓ →  " + LauncherHelper.pickLocalized("Навигация", "Navigate") + "     OK  " + LauncherHelper.pickLocalized("Выбрать", "Select") + "     ←  " + LauncherHelper.pickLocalized("Назад", "Back"), 9, secondaryTextColor(), false);
            hint.setGravity(Gravity.END);
            root.addView(hint, buildLayoutParams(-1, -2, 0f, 0, 4, 0, 0));
        }

        contentFrame.addView(root, rootLp);

        // Плавное появление контента — только при первой сборке экрана
        // и если включено в настройках.
        if (prefs.getBoolean("aura_anim", true) && !contentShown) {
            root.setAlpha(0f);
            root.animate().alpha(1f).setDuration(140).start();
        }
        // Set even when animations are off, so turning them on later does not cause a fade-in on
        // the next rebuild.
        contentShown = true;

        // The lookup covers only views under contentFrame, so a null tag or one that matches
        // nothing sends focus to the tab body.
        View focusTarget = focusTag == null ? null : contentFrame.findViewWithTag(focusTag);
        (focusTarget != null ? focusTarget : content).requestFocus();
        buildDurationMs = android.os.SystemClock.elapsedRealtime() - t0;
    }

    /**
     * Builds a horizontally scrolling carousel of cards for one RowConfig, skipping hidden items,
     * and returns the scroll view for the caller to attach. Covers for the first cards load at
     * once; the others are queued in a list that every card's focus listener shares.
     */
    public final android.widget.HorizontalScrollView buildRecentRow(final RowConfig r) {
        final HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setClipToPadding(false);
        scroll.setClipChildren(false);
        scroll.setHorizontalFadingEdgeEnabled(true);
        scroll.setFadingEdgeLength(dpToPx(36));
        LinearLayout carousel = newLinearLayout(false);
        carousel.setClipChildren(false);
        carousel.setPadding(0, dpToPx(6), dpToPx(4), dpToPx(8));

        // One list per carousel, given to every card's FocusBackgroundListener; it holds a
        // TaskRunner job for each cover not loaded up front.
        java.util.ArrayList<java.lang.Runnable> deferred = new java.util.ArrayList<java.lang.Runnable>();
        // сколько обложек грузить сразу: видимые на экране, но не меньше 6
        int eager = Math.max(6, (getResources().getDisplayMetrics().widthPixels - dpToPx(96)) / Math.max(1, dpToPx(102)) + 1);
        for (ItemInfo it : (ArrayList<ItemInfo>) r.items) {
            // Items are matched by iconKey|label, the same pair used in the card tag. A hidden
            // item adds no card and does not count toward the eager limit.
            if (RootTvHelper.getHiddenChannels(this).contains(it.iconKey + "|" + it.label)) continue;
            final LinearLayout card = newLinearLayout(true);
            // Tag format is pop:rec:<row key>|<iconKey>|<label>.
            card.setTag("pop:rec:" + r.key + "|" + it.iconKey + "|" + it.label);
            card.setOnKeyListener(new FocusEdgeListener(0));
            card.setPadding(dpToPx(5), dpToPx(5), dpToPx(5), dpToPx(6));
            card.setFocusable(true); card.setClickable(true);
            card.setBackground(LauncherHelper.createFocusDrawable(theme, dpToPx(12), false));
            card.setOnFocusChangeListener(new FocusBackgroundListener(this, deferred, 1));
            ImageView poster = new ImageView(this);
            poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
            poster.setBackgroundColor(theme.surface);
            clipToRoundedOutline(poster, 8);
            card.addView(poster, new LinearLayout.LayoutParams(dpToPx(92), dpToPx(128)));
            // The count of cards already added decides eager loading, so with eager at 18, cards 0
            // to 17 load at once and later ones wait in deferred.
            if (carousel.getChildCount() < eager) {
                // первые обложки грузим сразу, остальные — отложенно
                HistoryStore.loadCover(it.packageName, poster, dpToPx(92));
            } else {
                deferred.add(new TaskRunner(this, it, poster, 2));
            }
            TextView title = makeText(it.label, 11, theme.text, false); title.setLines(2); title.setEllipsize(TextUtils.TruncateAt.END);
            title.setPadding(dpToPx(2), dpToPx(6), dpToPx(2), 0);
            card.addView(title, new LinearLayout.LayoutParams(dpToPx(92), -2));
            // A second line with the source app label is added only when getAppLabel returns a
            // non-empty string.
            String src = getAppLabel(it.iconKey);
            if (!src.isEmpty()) { TextView s = makeText(src, 9, theme.textMuted, false); s.setSingleLine(true); s.setPadding(dpToPx(2), dpToPx(2), dpToPx(2), 0); card.addView(s, new LinearLayout.LayoutParams(dpToPx(92), -2)); }
            card.setOnClickListener(new ActionClickListener(this, it, 1));
            card.setOnLongClickListener(new LongClickHandler(this, it, 2));
            // Cards are 92 dp wide with a 10 dp gap to the right of each.
            LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-2, -2); clp.rightMargin = dpToPx(10);
            carousel.addView(card, clp);
        }
        scroll.addView(carousel);
        return scroll;
    }

    // ================= Вспомогательное UI =================
    public final LinearLayout createTile(String tag, boolean isSelected, Runnable onClick) {
        // Returns a focusable, clickable vertical tile with the given tag. Its corner radius comes
        // from aura_radius: 0, 1 or 2 give 8, 14 or 22 dp, defaulting to 14. A null onClick leaves
        // the tile without a click listener.
        LinearLayout t = newLinearLayout(true);
        t.setTag(tag);
        t.setFocusable(true);
        t.setClickable(true);
        int radiusIndex = LauncherHelper.clampIndex(prefs.getInt("aura_radius", 1), 3);
        int radiusPx = dpToPx(new float[]{8, 14, 22}[radiusIndex]);
        t.setBackground(LauncherHelper.createFocusDrawable(theme, radiusPx, isSelected));
        if (onClick != null) {
            t.setOnClickListener(new RunnableClickListener(onClick, 1));
        }
        return t;
    }

    /**
     * Created on the first call and reused afterwards; like mainHandler, it posts to the main
     * looper.
     */
    public final Handler getUiHandler() {
        if (handler == null) {
            handler = new android.os.Handler(android.os.Looper.getMainLooper());
        }
        return handler;
    }

    // Строка переключателя: название и текущее значение; нажатие переключает вариант.
    public final void addOptionRow(LinearLayout parent, String key, int def, String nameRu, String nameEn, String[] labels, boolean needsRebuild, int base) {
        // The value text is the label at the stored value minus base; for example, base 1 and a
        // stored 3 show labels[2]. OptionCycler receives the same key, default, base, labels and
        // this value view.
        LinearLayout row = addSettingRow(parent, key, nameRu, nameEn);
        TextView val = makeText("", 12, theme.accent, true);
        row.addView(val);
        val.setText(labels[LauncherHelper.clampIndex(prefs.getInt(key, def) - base, labels.length)]);
        // обработчик — на строке: нажатие по строке переключает вариант
        row.setOnClickListener(new OptionCycler(this, key, def, base, labels, needsRebuild, val));
    }

    /** Приложения без скрытых, отфильтрованные по поиску и отсортированные. */
    public final ArrayList filterApps() {
        // Hidden apps are matched by package, while the query is matched as a substring of the
        // lowercased label; an empty query keeps every app that is not hidden. Returns a
        // new list sorted by the comparator chosen with aura_sort (default 0), leaving allApps in
        // its own order.
        HashSet hidden = getHiddenApps();
        ArrayList out = new ArrayList<InstalledApp>();
        String q = searchQuery.toLowerCase(Locale.getDefault());
        for (InstalledApp ai : (ArrayList<InstalledApp>) allApps) {
            if (hidden.contains(ai.packageName)) continue;
            if (!q.isEmpty() && !ai.label.toLowerCase(Locale.getDefault()).contains(q)) continue;
            out.add(ai);
        }
        int sortOrder = prefs.getInt("aura_sort", 0);
        java.util.Collections.sort(out, new AppSortComparator(this, sortOrder));
        return out;
    }

    public static final String[] accentNamesRu = {"Мята", "Голубой", "Фиолет", "Жёлтый", "Коралл"};
    public static final String[] assistantPackages = {"com.google.android.katniss", "com.google.android.googlequicksearchbox"};
    public Handler uiHandler;
    public LauncherConfig config;
    public boolean setupDone;
    public final DelayedHomeTask recommendationsRunnable = new DelayedHomeTask(this, 12);

    public final TextClock createClock(String fmt) {
        TextClock tv = new TextClock(this);
        tv.setFormat24Hour(fmt);
        tv.setFormat12Hour(fmt);
        return tv;
    }

    public final void fadeOutOverlay() {
        if (!dimScheduled) return;
        dimScheduled = false;
        if (dimOverlay != null) dimOverlay.animate().cancel();
        if (dimOverlay != null) dimOverlay.animate().alpha(0f).setDuration(250).start();
        scheduleIdleDim();
    }

    public final LinearLayout buildClockView(boolean controlPanel) {
        int clockStyle = LauncherHelper.clampIndex(prefs.getInt("aura_clock_style", 0), 5);
        int sizeIndex = LauncherHelper.clampIndex(prefs.getInt("aura_clock_size", 1), 3);
        final float sizeScale = new float[]{0.8f, 1.0f, 1.3f}[sizeIndex];
        String timeFormat = (prefs.getInt("aura_clock", 0) == 1 || (prefs.getInt("aura_clock", 0) == 0 && DateFormat.is24HourFormat(this))) ? "HH" : "h";
        String ampmSuffix = "h".equals(timeFormat) ? " a" : "";
        int dateFormat = prefs.getInt("aura_clock_datefmt", 0);
        final String datePattern = dateFormat == 0 ? "EEEE, d MMMM" : "dd.MM.yyyy";
        boolean showDate = prefs.getBoolean("aura_clock_date", true);
        TextClock timeView;
        switch (clockStyle) {
            case 1:
                timeView = createClock(timeFormat + ":mm" + ampmSuffix);
                timeView.setTextSize(64.0f * sizeScale);
                timeView.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));
                timeView.setLetterSpacing(0.04f);
                break;
            case 2:
                timeView = createClock(timeFormat + ":mm" + ampmSuffix);
                timeView.setTextSize(48.0f * sizeScale);
                timeView.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                break;
            case 3:
                timeView = createClock(timeFormat + "\nmm");
                timeView.setTextSize(50.0f * sizeScale);
                timeView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                timeView.setLineSpacing(0.0f, 0.82f);
                break;
            case 4:
                timeView = createClock(timeFormat + ":mm" + ampmSuffix);
                timeView.setTextSize(30.0f * sizeScale);
                timeView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                break;
            default:
                timeView = createClock(timeFormat + ":mm" + ampmSuffix);
                timeView.setTextSize(54.0f * sizeScale);
                timeView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                break;
        }
        timeView.setTextColor(controlPanel ? theme.textPrimary : primaryTextColor());
        timeView.setIncludeFontPadding(false);
        LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(-2, -2);
        if (clockStyle != 3) {
            // fixed width so the layout does not jump while the minutes change
            float fs = timeView.getTextSize();
            timeView.setSingleLine(true);
            timeView.setGravity(Gravity.START);
            timeParams.width = (int) Math.ceil(fs * ("h".equals(timeFormat) ? 4.4f : 3.3f));
        }
        TextClock dateView = createClock(datePattern);
        dateView.setTextColor(controlPanel ? theme.textSecondary : secondaryTextColor());
        if (clockStyle != 4) {
            LinearLayout column = newLinearLayout(true);
            column.addView(timeView, timeParams);
            if (showDate) {
                dateView.setTextSize(14.0f * sizeScale);
                column.addView(dateView, buildLayoutParams(-2, -2, 0.0f, 2, 2, 0, 0));
            }
            return column;
        }
        LinearLayout row = newLinearLayout(false);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(timeView, timeParams);
        if (showDate) {
            dateView.setTextSize(14.0f * sizeScale);
            row.addView(dateView, buildLayoutParams(-2, -2, 0.0f, 12, 0, 0, 0));
        }
        return row;
    }

    public final Bitmap loadWallpaper(File file, int count) {
        String memKey = file.getPath() + "@" + count + "@" + file.lastModified();
        Bitmap cached = (Bitmap) wallpaperCache.get(memKey);
        if (cached != null) return cached;
        // scaled copies are kept on disk as JPEG under the cache dir
        File dir = new File(getCacheDir(), "wall");
        File cachedFile = dir.isDirectory() || dir.mkdirs() ? new File(dir, file.getName() + "." + file.length() + "." + file.lastModified() + "." + count + ".jpg") : null;
        Bitmap bitmap = cachedFile != null ? decodeSampledBitmap(cachedFile, count) : null;
        if (bitmap != null) {
            wallpaperCache.put(memKey, bitmap);
            return bitmap;
        }
        bitmap = decodeSampledBitmap(file, count);
        if (bitmap != null) {
            if (cachedFile != null) {
                try (FileOutputStream out = new FileOutputStream(cachedFile)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 92, out);
                } catch (RuntimeException | IOException ignored) {
                }
            }
            wallpaperCache.put(memKey, bitmap);
        }
        return bitmap;
    }

    @Override
    public final void onBackPressed() {
        // The More panel is shown on the home tab only; from another tab Back returns home first.
        if (allAppsOpen && currentTab == 0) {
            if (allAppsOpen) {
                allAppsOpen = false;
                updatePanels();
                View moreBtn = contentFrame.findViewWithTag("more");
                if (moreBtn != null) moreBtn.requestFocus();
                if (scrollView != null) scrollView.post(new DelayedHomeTask(this, 7));
            }
        } else if (currentTab != 0) {
            currentTab = 0;
            rebuildScreen("nav0");
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("launcher_settings", 0);
        // a start that never reached "aura_ok" counts as a failed launch
        boolean crashed = prefs.getBoolean("aura_started", false) && !prefs.getBoolean("aura_ok", true);
        prefs.edit().putBoolean("aura_started", true).putBoolean("aura_ok", false).putInt("aura_fails", (crashed ? prefs.getInt("aura_fails", 0) + 1 : 0)).commit();
        density = getResources().getDisplayMetrics().density;
        if (AuraUtil.getWallpaperDir(this) != null) {
            ArrayList wallpapers = AuraUtil.getWallpapers(this);
            int newIndex = -1;
            File newFile = null;
            for (int i = 0; i < wallpapers.size(); i++) {
                File f = (File) wallpapers.get(i);
                if (f.getName().startsWith("aura-setup-") && (newFile == null || f.lastModified() >= newFile.lastModified())) {
                    newIndex = i + 1;
                    newFile = f;
                }
            }
            if (newIndex > 0 && newFile != null) {
                long wallSeen = newFile.lastModified();
                SharedPreferences fPrefs = getSharedPreferences("launcher_settings", 0);
                if (fPrefs.getLong("aura_setup_wall_seen", 0) != wallSeen) {
                    fPrefs.edit().putInt("aura_own_wall", newIndex).putBoolean("aura_wallpaper", true).putLong("aura_setup_wall_seen", wallSeen).apply();
                }
            }
        }
        AuraUtil.seedWallpapersAsync(this);
        LauncherHelper.syncConfig(this);
        appFilter = LauncherConfig.load(this);
        if ("aura.tv.launcher.action.SETTINGS".equals(getIntent().getAction())) currentTab = 2;
        getWindow().setBackgroundDrawable(null);
        leftPanel = new FrameLayout(this);
        leftPanel.getViewTreeObserver().addOnGlobalFocusChangeListener(new FocusListener(this));
        setContentView(leftPanel);
        try {
            String cached = License.cachedCode;
            boolean hasPerm;
            try {
                hasPerm = checkSelfPermission(android.Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED;
            } catch (RuntimeException e) {
                hasPerm = false;
            }
            if (hasPerm) {
                String saved = getSharedPreferences("aura_license", 0).getString("code", "");
                String fromAds = Settings.Secure.getString(getContentResolver(), "aura_license_code");
                if (saved.isEmpty()) {
                    if (fromAds != null && fromAds.trim().length() >= 6) {
                        String code = fromAds.trim().toUpperCase(Locale.ROOT);
                        if (!code.startsWith("K1") || License.isValidCode(this, code)) {
                            getSharedPreferences("aura_license", 0).edit().putString("code", code).apply();
                        }
                    }
                } else if ((fromAds == null || fromAds.isEmpty()) && License.isLicensed(this)) {
                    License.saveCodeToSettings(this, saved);
                }
            }
        } catch (RuntimeException ignored) {
        }
        loadApps();
        rebuildScreen(null);
    }

    @Override
    public final void onLowMemory() {
        super.onLowMemory();
        wallpaperCache.evictAll();
        thumbCache.evictAll();
        HistoryStore.bitmapCache.evictAll();
    }

    @Override
    public final void onPause() {
        isLoaded = false;
        Reference ref = activityRef;
        if (ref != null && ref.get() == this) activityRef = null;
        mainHandler.removeCallbacks(minuteRunnable);
        mainHandler.removeCallbacks(refreshRunnable);
        mainHandler.removeCallbacks(recommendationsRunnable);
        mainHandler.removeCallbacks(dismissTask);
        MediaWatcher.playingCount.updateAndGet(new CounterDecrement());
        getUiHandler().removeCallbacks(idleDimRunnable);
        if (dimScheduled) {
            dimScheduled = false;
            if (dimOverlay != null) dimOverlay.animate().cancel();
            if (dimOverlay != null) dimOverlay.setAlpha(0f);
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        isLoaded = true;
        activityRef = new WeakReference(this);
        MediaWatcher.playingCount.incrementAndGet();
        if (!setupDone) {
            setupDone = true;
            leftPanel.post(new DelayedHomeTask(this, 6));
            try {
                if (prefs.getBoolean("aura_take_mic", true) && prefs.getBoolean("aura_voice", true) && checkSelfPermission(android.Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED) {
                    rememberPreviousAssistant();
                    String current = Settings.Secure.getString(getContentResolver(), "voice_interaction_service");
                    String target = voiceServiceComponent().flattenToString().equals(current) ? voiceServiceComponent().flattenToShortString() : voiceServiceComponent().flattenToString();
                    Settings.Secure.putString(getContentResolver(), "assistant", target);
                    Settings.Secure.putString(getContentResolver(), "voice_interaction_service", target);
                }
            } catch (RuntimeException ignored) {
            }
            try {
                if ((prefs.getBoolean("aura_take_home", true) || prefs.getBoolean("aura_take_mic", true)) && checkSelfPermission(android.Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED) {
                    if (!LauncherHelper.isAccessibilityEnabled(this)) enableAccessibilityService();
                    mainHandler.postDelayed(helperRunnable, 12000);
                    if (prefs.getBoolean("aura_take_home", true) || prefs.getBoolean("aura_take_mic", true)) {
                        HelperWatch.scheduleWatch(this);
                    } else {
                        int watchState = HelperWatch.state;
                        try {
                            AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                            PendingIntent broadcast = PendingIntent.getBroadcast(this, 0,
                                    new Intent(this, HelperWatch.class).setAction("aura.tv.launcher.action.HELPER_WATCH"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                            if (alarms != null && broadcast != null) {
                                alarms.cancel(broadcast);
                            }
                        } catch (RuntimeException ignored) {
                        }
                    }
                    if (prefs.getBoolean("aura_take_home", true) && prefs.getBoolean("aura_stock_homes_off", false)) {
                        for (String pkg : HomeKeyService.launcherPackages) {
                            try {
                                if (getPackageManager().getApplicationInfo(pkg, 0).enabled) {
                                    getPackageManager().setApplicationEnabledSetting(pkg, PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
                                }
                            } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
                            }
                        }
                    }
                }
            } catch (RuntimeException ignored) {
            }
        }
        scheduleIdleDim();
        int slideChoice = prefs.getInt("aura_wall_slide", 0);
        int idx = LauncherHelper.clampIndex(slideChoice, intervalOptions.length);
        long intervalMs = intervalOptions[idx] * 60_000L;
        if (intervalMs > 0) {
            ArrayList pool = AuraUtil.getWallpapers(this);
            if (!prefs.getBoolean("aura_wall_slide_all", false)) {
                ArrayList setups = new ArrayList();
                for (Object f : pool) {
                    if (((File) f).getName().startsWith("aura-setup-")) setups.add(f);
                }
                pool = setups;
            }
            if (pool.size() >= 2) {
                long now = SystemClock.elapsedRealtime();
                long lastShow = prefs.getLong("aura_wall_slide_at", 0);
                long jitter = Math.min(2000L, intervalMs / 10);
                if (intervalMs > 0 && (lastShow == 0 || now < lastShow || now - lastShow >= intervalMs - jitter)) {
                    String curName = prefs.getString("aura_wall_slide_cur", "");
                    File next = null;
                    if (!pool.isEmpty()) {
                        // the wallpaper after the current one, or the first if none matches
                        int nextIdx = 0;
                        for (int i = 0; i < pool.size(); i++) {
                            if (((File) pool.get(i)).getName().equals(curName)) {
                                nextIdx = (i + 1) % pool.size();
                                break;
                            }
                        }
                        next = (File) pool.get(nextIdx);
                    }
                    if (next != null) {
                        prefs.edit().putLong("aura_wall_slide_at", now).putString("aura_wall_slide_cur", next.getName()).apply();
                        if (wallpaperView != null) {
                            int imgWidth = getResources().getDisplayMetrics().widthPixels;
                            new Thread(new BitmapDecodeTask(this, next, imgWidth, true), "wallpaper").start();
                        }
                    }
                }
            }
        }
        ResultRouter uiCallback = new ResultRouter(this, 5);
        if (getSharedPreferences("aura_updater", 0).getBoolean("await_allow", false)) {
            getSharedPreferences("aura_updater", 0).edit().putBoolean("await_allow", false).apply();
            String saved = getSharedPreferences("aura_updater", 0).getString("pending", null);
            ChannelInfo info = null;
            if (saved != null) {
                getSharedPreferences("aura_updater", 0).edit().remove("pending").apply();
                try {
                    JSONObject o = new JSONObject(saved);
                    info = new ChannelInfo();
                    info.flags = o.optInt("code");
                    info.title = o.optString("name", "");
                    info.packageName = o.optString("url", "");
                    info.uri = o.optString("sha256", "");
                    info.shortcut = o.optString("notes", "");
                    if (info.packageName.isEmpty()) info = null;
                } catch (Exception ignored) {
                    info = null;
                }
            }
            if (info != null) {
                if (Build.VERSION.SDK_INT >= 26 && !getPackageManager().canRequestPackageInstalls()) {
                    AuraUtil.savePendingUpdate(this, info);
                    uiCallback.showStatus("Обновление ждёт: разрешите в настройках телевизора установку из неизвестных источников для AURA TV и запустите обновление снова");
                } else {
                    uiCallback.showStatus("Разрешение получено, продолжаю обновление…");
                    new Thread(new TaskRunner(uiCallback, this, info, 8), "aura-update").start();
                }
            }
        }
        if (currentTab == 0) {
            boolean rootRecsOn = prefs.getBoolean("aura_root_recs", true);
            ExecutorService executor = HistoryStore.writeExecutor;
            if (rootRecsOn || getSharedPreferences("launcher_settings", 0).getBoolean("aura_history_on", true)) {
                mainHandler.removeCallbacks(recommendationsRunnable);
                mainHandler.postDelayed(recommendationsRunnable, 2500);
            }
        }
        mainHandler.removeCallbacks(dismissTask);
        mainHandler.postDelayed(dismissTask, 2000);
        mainHandler.removeCallbacks(minuteRunnable);
        mainHandler.postDelayed(minuteRunnable, 60_000);
    }

    @Override
    public final void onStart() {
        super.onStart();
        IntentFilter fPkg = new IntentFilter();
        fPkg.addAction("android.intent.action.PACKAGE_ADDED");
        fPkg.addAction("android.intent.action.PACKAGE_REMOVED");
        fPkg.addAction("android.intent.action.PACKAGE_CHANGED");
        fPkg.addAction("android.intent.action.PACKAGE_REPLACED");
        fPkg.addDataScheme("package");
        registerReceiver(actionListener, fPkg);
        if (networkCallback == null) {
            try {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                if (cm != null) {
                    networkCallback = new NetworkWatcher(this);
                    cm.registerDefaultNetworkCallback(networkCallback);
                }
            } catch (RuntimeException ignored) {
                networkCallback = null;
            }
        }
        boolean rootRecsOn = prefs.getBoolean("aura_root_recs", true);
        ExecutorService executor = HistoryStore.writeExecutor;
        if (rootRecsOn || getSharedPreferences("launcher_settings", 0).getBoolean("aura_history_on", true)) {
            mainHandler.removeCallbacks(recommendationsRunnable);
            mainHandler.postDelayed(recommendationsRunnable, 1500);
        }
        AuraUtil.refreshWeather(this, new DelayedHomeTask(this, 8));
        String code = License.cachedCode;
        SharedPreferences lPrefs = getSharedPreferences("aura_license", 0);
        // server-issued licenses are re-checked once a week
        if ("srv".equals(lPrefs.getString("src", "")) && License.isLicensed(this) && System.currentTimeMillis() - lPrefs.getLong("checked", 0) >= 86400000L * 7) {
            lPrefs.edit().putLong("checked", System.currentTimeMillis()).apply();
            new Thread(new BackgroundTask(this, 2), "aura-license").start();
        }
        if (License.isAllowed(this)) {
            long lastCheck = prefs.getLong("aura_update_checked", 0);
            if (System.currentTimeMillis() - lastCheck >= 86400000L) {
                prefs.edit().putLong("aura_update_checked", System.currentTimeMillis()).apply();
                ResultRouter chk = new ResultRouter(this, 6);
                new Thread(new TaskRunnable(chk, this, 13), "aura-update").start();
            }
        }
        String state = License.isLicensed(this) ? "licensed" : (License.getState(this) == 0 ? "demo, days left " + License.daysLeft(this) : "expired");
        long now = System.currentTimeMillis();
        // report the license state when it changes, or at most once an hour
        if (!state.equals(License.statusMessage) || now - License.statusTime >= 3600000L) {
            License.statusMessage = state;
            License.statusTime = now;
            new Thread(new TaskRunnable(this, state, 9), "aura-license").start();
        }
        int curHistory = currentTab == 0 ? HistoryStore.getLauncherPrefs(this).getString("aura_history", "").replaceAll("\"x\":\\d+", "\"x\":0").hashCode() : historyHash;
        if (appsChanged || computeAppListHash() != appListVersion) {
            appsChanged = false;
            loadApps();
            rebuildScreen(null);
        } else if (currentTab == 0 && curHistory != historyHash) {
            historyChanged = true;
        }
    }

	/**
	 * getVisibleApps checks only whether this key exists, so a saved but empty favorites list
	 * still takes precedence over the dock defaults and shows no apps.
	 */
	private static final String KEY_FAVS   = "aura_fav";

	public boolean homeVisible;

    public boolean started;
    public boolean paused;
    public long lastActionTime;
    public boolean dirty;
    public LinearLayout appsGrid;
    public FrameLayout rootFrame;
    public FocusAwareFrameLayout focusFrame;
    public LinearLayout contentColumn;
    public int currentPage = 0;
    public final DelayedHomeTask tickRunnable = new DelayedHomeTask(this, 11);
    public final DelayedHomeTask hideRunnable = new DelayedHomeTask(this, 13);
    public final HashMap viewsByKey = new HashMap<>();

    @Override
    public final void onStop() {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, which is caught so that stopping never fails.
            unregisterReceiver(actionListener);
        } catch (IllegalArgumentException e) {
            // receiver was never registered
        }
        if (networkCallback != null) {
            try {
                ConnectivityManager cm =
                    (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                cm.unregisterNetworkCallback(networkCallback);
            } catch (RuntimeException ignored) {}
            // Clearing the field keeps a later onStop from unregistering the same callback twice.
            networkCallback = null;
        }
        super.onStop();
    }

    @Override
    public final void startActivity(Intent intent, Bundle options) {
        // Marks a short period after such a launch for the home-key service.
        if (HomeKeyService.isExternalIntent(this, intent)) {
            // elapsedRealtime is unaffected by wall-clock changes, so the window is exactly 5 s;
            // for example, a launch at 120000 ms suppresses until 125000 ms.
            HomeKeyService.homeSuppressUntil = SystemClock.elapsedRealtime() + 5000L;
        }
        super.startActivity(intent, options);
    }

    @Override
    public final void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Caches are kept when the UI is merely hidden; under memory pressure they
        // are trimmed, and dropped entirely when memory is critical.
        if (level == TRIM_MEMORY_UI_HIDDEN) return;
        // The trim levels are ordered RUNNING_LOW < RUNNING_CRITICAL < UI_HIDDEN < BACKGROUND and
        // higher, so lighter levels such as RUNNING_MODERATE do nothing. Background levels pass
        // both tests, so they also evict the history cache completely.
        if (level >= TRIM_MEMORY_RUNNING_LOW) {
            wallpaperCache.trimToSize(6 * 1024 * 1024);
            thumbCache.trimToSize(3 * 1024 * 1024);
            boolean critical = level >= TRIM_MEMORY_RUNNING_CRITICAL;
            LruCache<String, Bitmap> cache = HistoryStore.bitmapCache;
            if (critical) cache.evictAll();
            else cache.trimToSize(6 * 1024 * 1024);
        }
    }

    /** Convert dp to pixels. */
    public final int dpToPx(float dp) { return (int) (dp * density + 0.5f); }

/**
 * index is the picker's slot number and is 1-based for the files from AuraUtil.getWallpapers, the
 * same list the picker shows. Slot 0 or any negative index means no own picture.
 */
public final File getWallpaperFile(int index) {
	File pick = null;
	if (index > 0) {
		java.util.ArrayList<File> files = AuraUtil.getWallpapers(this);
			if (index <= files.size()) pick = files.get(index - 1);
	}
	// No own picture chosen (or the index is out of range) - fall back to
	// wallpaper.jpg in the app's external files directory.
	if (pick == null) {
		File externalFilesDir = getExternalFilesDir(null);
		File fallback = externalFilesDir == null
			? null : new File(externalFilesDir, "wallpaper.jpg");
		pick = fallback;
	}
	// Any pick that is not an existing regular file, including a missing fallback, returns null,
	// so callers get either a real file or null.
	return (pick != null && pick.isFile()) ? pick : null;
}

    public final java.util.ArrayList<InstalledApp> getVisibleApps() {
        java.util.ArrayList<String> favs = getFavorites();
        java.util.ArrayList<InstalledApp> result = new java.util.ArrayList<>();
        java.util.HashSet<String> skip = getHiddenApps();
        // Entries that findAppTile resolves to null, or that are in the hidden set, are dropped
        // while the saved order is kept.
        if (prefs.contains(KEY_FAVS)) {
            for (String pkg : favs) {
                InstalledApp e = findAppTile(pkg);
                if (e != null && !skip.contains(pkg)) result.add(e);
            }
        } else {
            for (String pkg : (List<String>) appFilter.dockApps) {
                InstalledApp e = findAppTile(pkg);
                if (e != null && !skip.contains(pkg)) result.add(e);
            }
            // Reached only when no dock app survived. It then shows the first six entries of
            // filterApps() in order, and the hidden set is not applied in this loop.
            if (result.isEmpty()) {
                // The Apps tab's search text does not narrow the home row, so the list is taken
                // with an empty query.
                String query = searchQuery;
                searchQuery = "";
                ArrayList<InstalledApp> sorted = filterApps();
                searchQuery = query;
                for (InstalledApp e : sorted) {
                    // The loop visits every entry but adds only until six are collected.
                    if (result.size() < 6) result.add(e);
                }
            }
        }
        return result;
    }

    // Key of the wallpaper in effect: its path, last change and size. Null when
    // wallpapers are turned off or no file is available.
    public final String getWallpaperKey() {
        if (!prefs.getBoolean("aura_wallpaper", true)) return null;
        File file = getWallpaperFile(prefs.getInt("aura_own_wall", 0));
        // Because the key includes the modification time and size, replacing or editing the file
        // in place changes the key even when the path stays the same.
        return file == null ? null
            : file.getPath() + "@" + file.lastModified() + "@" + file.length();
    }

    public final void rebuildTiles() {
        appsGrid.removeAllViews();
        java.util.ArrayList<InstalledApp> apps = filterApps();
        // Column count is clamped to 3..8, so a stored 10 becomes 8 and a stored 2 becomes 3.
        int cols = Math.max(3, Math.min(8, prefs.getInt("aura_cols", 5)));
        int styleId = LauncherHelper.clampIndex(prefs.getInt("aura_tile_style", 0), 4);
        // Style 1 rows are 88 dp high, style 2 rows 80 dp, and all other styles 48 dp. For
        // example, style 2 at icon scale 1.25 and density 1.5 gives 80 × 1.25 = 100 dp, or 150 px.
        float rowHeightDp = styleId == 1 ? 88 : styleId == 2 ? 80 : 48;
        int h = dpToPx(rowHeightDp * LauncherHelper.getIconScale(prefs));
        // With no apps, only a message is added and no rows exist, which the padding code at the
        // end relies on.
        if (apps.isEmpty()) {
            String message = searchQuery.isEmpty()
                ? LauncherHelper.pickLocalized("Нет приложений", "No apps")
                : LauncherHelper.pickLocalized("Ничего не найдено", "Nothing found");
            appsGrid.addView(makeText(message, 13, theme.mutedTextColor, false));
            return;
        }
        LinearLayout row = null;
        for (int i = 0; i < apps.size(); i++) {
            // A new row starts every cols tiles; rows after the first get an 8 where the first row
            // gets 0, which spaces the rows apart.
            if (i % cols == 0) {
                row = newLinearLayout(false);
                appsGrid.addView(row, buildLayoutParams(-1, h,
                    0, 0, i == 0 ? 0 : 8, 0, 0));
            }
            InstalledApp e = apps.get(i);
            LinearLayout cell;
            int ts = LauncherHelper.clampIndex(prefs.getInt("aura_tile_style", 0), 4);
            float iconScale = LauncherHelper.getIconScale(prefs);
            // Style 1 builds its own focusable box instead of using createTile.
            if (ts == 1) {
                // Circular badge with the name under it.
                LinearLayout box = newLinearLayout(true);
                box.setGravity(Gravity.CENTER);
                box.setFocusable(true);
                box.setClickable(true);
                FrameLayout badge = new FrameLayout(this);
                GradientDrawable oval = new GradientDrawable();
                oval.setShape(GradientDrawable.OVAL);
                oval.setColor(theme.cardColor);
                oval.setStroke(dpToPx(1), theme.strokeColor);
                badge.setBackground(oval);
                int icon = Math.round(34 * iconScale);
                // Sizes are rounded in dp and then converted; at scale 1.25 the icon is
                // round(42.5) = 43 dp and the badge 80 dp.
                int badgePx = Math.round(64 * iconScale);
                ImageView iconView = new ImageView(this);
                iconView.setImageDrawable(e.icon);
                badge.addView(iconView, new FrameLayout.LayoutParams(
                        dpToPx(icon), dpToPx(icon), Gravity.CENTER));
                box.addView(badge, buildLayoutParams(dpToPx(badgePx), dpToPx(badgePx),
                    0, 0, 4, 0, 0));
                TextView lb = makeText(e.label, 11, theme.foregroundColor, false);
                lb.setSingleLine(true);
                lb.setGravity(Gravity.CENTER);
                lb.setEllipsize(android.text.TextUtils.TruncateAt.END);
                box.addView(lb, buildLayoutParams(-1, -2, 0, 0, 0, 0, 0));
                // The listener gets the same oval drawable that the badge shows, so focus changes
                // can restyle the badge while the whole box holds the focus.
                box.setOnFocusChangeListener(new FocusStyleListener(this, oval, 1));
                box.setOnClickListener(new ActionClickListener(this, e, 2));
                cell = box;
            } else {
            // Styles 0 and 2 and every other value start from createTile, keyed by "app:" plus the
            // package name; all values except 0 and 2 get the icon-only layout below.
            cell = createTile("app:" + e.packageName, false, new ItemSelectRunnable(this, e, 1));
            if (ts == 0) {
                // Classic: icon at the side, name beside it.
                cell.setOrientation(LinearLayout.HORIZONTAL);
                cell.setGravity(Gravity.CENTER_VERTICAL);
                cell.setPadding(dpToPx(10), 0, dpToPx(8), 0);
                int icon = Math.round(28 * iconScale);
                ImageView v = new ImageView(this); v.setImageDrawable(e.icon);
                cell.addView(v, new LinearLayout.LayoutParams(
                        dpToPx(icon), dpToPx(icon), 0));
                TextView lb = makeText(e.label, 12, theme.foregroundColor, false);
                lb.setSingleLine(true); lb.setEllipsize(android.text.TextUtils.TruncateAt.END);
                // The label has zero width and weight 1, so it takes whatever width the icon
                // leaves and long names are cut with an ellipsis.
                cell.addView(lb, buildLayoutParams(0, -2, 1, 8, 0, 0, 0));
            } else if (ts == 2) {
                // The icon, the name under it.
                cell.setGravity(Gravity.CENTER);
                cell.setPadding(dpToPx(6), dpToPx(6), dpToPx(6), dpToPx(6));
                int icon = Math.round(40 * iconScale);
                ImageView v = new ImageView(this); v.setImageDrawable(e.icon);
                cell.addView(v, buildLayoutParams(dpToPx(icon), dpToPx(icon),
                    0, 0, 0, 0, 6));
                TextView lb = makeText(e.label, 11, theme.foregroundColor, false);
                lb.setSingleLine(true); lb.setGravity(Gravity.CENTER);
                lb.setEllipsize(android.text.TextUtils.TruncateAt.END);
                cell.addView(lb, buildLayoutParams(-1, -2, 0, 0, 0, 0, 0));
            } else {
                // Icon only.
                cell.setGravity(Gravity.CENTER);
                int icon = Math.round(34 * iconScale);
                ImageView v = new ImageView(this); v.setImageDrawable(e.icon);
                cell.addView(v, new LinearLayout.LayoutParams(
                        dpToPx(icon), dpToPx(icon), 0));
            }
            }
            // Long press is on unless the preference is explicitly false.
            if (prefs.getBoolean("aura_long_ok", true)) {
                cell.setLongClickable(true);
                cell.setOnLongClickListener(new LongClickHandler(this, e, 1));
            }
            // The first column gets no left gap; the others get 8, matching the filler views
            // below.
            int cc = i % cols;
            row.addView(cell, buildLayoutParams(0, -1,
                1, cc == 0 ? 0 : 8, 0, 0, 0));
        }
        // Pad the last row so tiles keep their width instead of stretching.
        int pad = (cols - apps.size() % cols) % cols;
        for (int p = 0; p < pad; p++)
            row.addView(new View(this), buildLayoutParams(0, 1, 1, 8, 0, 0, 0));
    }

	// Wallpaper picker and the wallpaper options.
	public final void addWallpaperSection(LinearLayout p) {
		p.setBackground(null);
		java.util.ArrayList<File> walls =
			AuraUtil.getWallpapers(this);
        // cur is -1 when wallpapers are off, so no slot is highlighted; otherwise the stored slot
        // is highlighted, with 0 meaning the theme's own background.
        int cur = prefs.getBoolean("aura_wallpaper", true)
			? prefs.getInt("aura_own_wall", 0) : -1;
        p.addView(makeText(LauncherHelper.pickLocalized(
			"Выберите картинку: фон страницы меняется сразу, OK оставляет её",
			"Pick a picture: the page behind changes at once, OK keeps it"),
			11, secondaryTextColor(), false),
			buildLayoutParams(-2, -2, 0, 0, 0, 0, 10));

		HorizontalScrollView scroll = new HorizontalScrollView(this);
		scroll.setHorizontalScrollBarEnabled(false);
		scroll.setClipToPadding(false);
		LinearLayout strip = newLinearLayout(false);
		strip.setPadding(dpToPx(4), dpToPx(8), dpToPx(4), dpToPx(8));

		// Slot 0 follows the theme's background; the rest are the wallpaper files.
		for (int i = 0; i <= walls.size(); i++) {
			final int slot = i;
			FrameLayout t = new FrameLayout(this);
			t.setTag("wall:" + i);
			t.setFocusable(true);
			t.setClickable(true);
			GradientDrawable g = LauncherHelper.createRoundedDrawable(theme.cardColor,
				i == cur ? theme.accentColor : theme.strokeColor, dpToPx(12), i == cur ? 3 : 1);
			android.graphics.drawable.StateListDrawable bg =
				new android.graphics.drawable.StateListDrawable();
			// StateListDrawable uses the first state that matches, so the focused look must come
			// before the catch-all empty state, which matches everything. The focus frame
			// therefore hides the current-slot highlight while a slot is focused.
			bg.addState(new int[]{android.R.attr.state_focused},
				LauncherHelper.createRoundedDrawable(theme.cardColor, theme.foregroundColor, dpToPx(12), 3));
			bg.addState(new int[]{}, g);
			t.setBackground(bg);
			ImageView iv = new ImageView(this);
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			if (i > 0) {
				File f = walls.get(i - 1);
				// Rounded thumbnails are cached by file name.
				String k = "thumb@" + f.getName();
				android.graphics.Bitmap tb = (android.graphics.Bitmap) wallpaperCache.get(k);
				if (tb == null) {
					// Prefer the bundled thumbnail asset; decode the file itself
					// only when there is none.
					android.graphics.Bitmap src = null;
					try (InputStream tin = getAssets().open(
							"aura_wallpapers_thumbs/" + f.getName())) {
						BitmapFactory.Options to = new BitmapFactory.Options();
						// RGB_565 uses half the memory of ARGB_8888 and has no alpha, which is
						// enough for an opaque picture.
						to.inPreferredConfig = android.graphics.Bitmap.Config.RGB_565;
						src = BitmapFactory.decodeStream(tin, null, to);
					} catch (IOException | RuntimeException ignored) {
						// no thumbnail asset - fall back to the full wallpaper
					}
					if (src == null) src = decodeSampledBitmap(f, 320);
					if (src != null) {
						int radiusDp = 9;
						// This scales the 9 dp corner radius to the bitmap's own pixels, taking
						// the thumbnail as 144 dp wide. For example, a 320 px wide image gets a
						// radius of 320 × 18 / 288 = 20 px at density 2.
						float r = (float) (src.getWidth() * dpToPx(radiusDp))
							/ dpToPx(144);
						try {
							// ARGB_8888 keeps the corners outside the rounded rectangle
							// transparent.
							tb = android.graphics.Bitmap.createBitmap(src.getWidth(),
								src.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
							android.graphics.Canvas tc = new android.graphics.Canvas(tb);
							android.graphics.Paint tp = new android.graphics.Paint(
								android.graphics.Paint.ANTI_ALIAS_FLAG);
							tp.setShader(new android.graphics.BitmapShader(src,
								android.graphics.Shader.TileMode.CLAMP,
								android.graphics.Shader.TileMode.CLAMP));
							tc.drawRoundRect(new android.graphics.RectF(0, 0,
								src.getWidth(), src.getHeight()), r, r, tp);
						} catch (RuntimeException | OutOfMemoryError e) {
							// Show the unrounded image instead.
							tb = src;
						}
						// Unrounded fallbacks are cached too, so a failed rounding is not tried
						// again until the entry is evicted.
						if (tb != null) wallpaperCache.put(k, tb);
					}
				}
				// Slot 0 never gets a bitmap; it shows only the "Theme's" label added below.
				if (tb != null) iv.setImageBitmap(tb);
			}
			clipToRoundedOutline(iv, 9);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -1);
			lp.setMargins(dpToPx(3), dpToPx(3), dpToPx(3), dpToPx(3));
			t.addView(iv, lp);
			if (i == 0) {
				TextView tx = makeText(LauncherHelper.pickLocalized("Из темы", "Theme's"), 11,
					theme.mutedTextColor, false);
				tx.setGravity(Gravity.CENTER);
				t.addView(tx, new FrameLayout.LayoutParams(-1, -1));
			}
			t.setOnClickListener(new ThemeClickListener(this, slot, 0));
			strip.addView(t, buildLayoutParams(dpToPx(150), dpToPx(86),
				0, i == 0 ? 0 : 10, 0, 0, 0));
		}
		scroll.addView(strip);
		p.addView(scroll, buildLayoutParams(-1, -2, 0, 0, 0, 0, 8));

		addOptionRow(p, "aura_wall_dim", 1,
			LauncherHelper.pickLocalized("Затемнение", "Darkening"),
			LauncherHelper.pickLocalized("Чтобы текст и карточки читались на любой картинке",
				"Keeps text and cards readable on any picture"),
			new String[]{
				LauncherHelper.pickLocalized("Слабое", "Weak"),
				LauncherHelper.pickLocalized("Среднее", "Medium"),
				LauncherHelper.pickLocalized("Сильное", "Strong"),
				LauncherHelper.pickLocalized("Выключено", "Off")
			}, true, 0);
		// The default true must match the defaults read in getWallpaperKey and when computing cur,
		// or an unset preference would show differently here than on the home screen.
		addToggleRow(p, "aura_wallpaper", true,
			LauncherHelper.pickLocalized("Показывать обои", "Show wallpaper"),
			LauncherHelper.pickLocalized("Выключите, чтобы остался чистый фон темы",
				"Turn off for the theme's plain background"), true, false);
		addOptionRow(p, "aura_wall_slide", 0,
			LauncherHelper.pickLocalized("Менять автоматически", "Change by itself"),
			LauncherHelper.pickLocalized("Обои сменяются, пока вы смотрите главный экран",
				"The wallpaper changes while the home screen is shown"),
			new String[]{
				LauncherHelper.pickLocalized("Выключено", "Off"),
				LauncherHelper.pickLocalized("5 минут", "5 minutes"),
				LauncherHelper.pickLocalized("15 минут", "15 minutes"),
				LauncherHelper.pickLocalized("30 минут", "30 minutes"),
				LauncherHelper.pickLocalized("1 час", "1 hour"),
				LauncherHelper.pickLocalized("3 часа", "3 hours"),
				LauncherHelper.pickLocalized("6 часов", "6 hours")
			}, true, 0);
		addToggleRow(p, "aura_wall_slide_all", false,
			LauncherHelper.pickLocalized("Менять все обои", "Change all wallpapers"),
			LauncherHelper.pickLocalized("Выключено — сменяются только ваши картинки; включено — и встроенные тоже",
				"Off: only your own pictures take part; on: the built-in ones too"),
			true, false);
		// walldir may be null, in which case a fixed hint path is shown; otherwise the
		// shared-storage prefix is cut from the path to shorten it.
		File walldir = AuraUtil.getWallpaperDir(this);
		addActionRow(p, "ownwall", LauncherHelper.pickLocalized("Свои картинки", "Your pictures"),
			LauncherHelper.pickLocalized("Положите их в папку: ", "Put them in: ")
				+ (walldir == null ? "Android/data/<app>/files/Wallpapers"
				: walldir.getPath().replace("/storage/emulated/0/", "")), "",
				new LaunchTask(0));
    }

    /**
     * Preference file name; refreshRecommendations opens it with mode 0 (private) to read the
     * history toggle.
     */
    static final String PREFS_NAME = "launcher_settings";

    // --- Tab identifiers ---
    private static final int TAB_MAIN    = 0;

    /**
     * onNewIntent only ever switches between TAB_MAIN and this value.
     */
    private static final int TAB_SETTINGS = 2;

    /** Titles of the settings tabs. */
    public static final String[] SETTINGS_TAB_TITLES = {"Appearance", "Wallpaper", "Home screen", "Apps",
        "Voice and search", "Remote and buttons", "License", "About"};

    /**
     * Both option tables start with a zero-second entry.
     */
    public static final int[] DELAY_SECONDS = {0, 2, 5, 10, 30};
    public static final int[] CLOCK_TICK_SECONDS = {0, 5, 15, 30, 60, 180, 360};

    public static final String[] STYLE_NAMES = {"Classic", "Thin", "Bold", "Two lines", "Compact"};

    // --- Accent colors ---
    public static final String[] ACCENT_NAMES = {
        "Мята",
        "Голубой",
        "Фиолет",
        "Жёлтый",
        "Коралл"
    };

    // --- Universal search ---
    public static final String[] SEARCH_PREFERRED_PACKAGES = {
        "com.google.android.katniss",
        "com.google.android.googlequicksearchbox"
    };

    public String selectedTag;

    public boolean resumed;

    public int settingsTab = 0;

    public final PeriodicTask periodicTask = new PeriodicTask(this, 2);

    public final DelayedHomeTask idleAction = new DelayedHomeTask(this, 10);

    public final DelayedHomeTask delayedAction = new DelayedHomeTask(this, 0);

    public final DelayedHomeTask refreshAction = new DelayedHomeTask(this, 11);

    // ==================== TILE / IMAGE BUILDERS ====================

    public final void refreshRecommendations() {
        // Does nothing until the extra section view exists.
        if (extraSection == null) return;
        // The section is rebuilt from scratch on every call, so repeated refreshes never stack
        // duplicate rows.
        extraSection.removeAllViews();
        ExecutorService executor = HistoryStore.writeExecutor;
        /* Recommendations gated by own toggle AND license */
        if (getSharedPreferences(PREFS_NAME, 0).getBoolean("aura_history_on", true) && License.isAllowed(this)) {
            /* ---- "Watch next" and enabled channels ---- */
            for (RowConfig row : (List<RowConfig>) RootTvHelper.rows) {
                // The watch-next row skips both enabled checks; every other row must be enabled in
                // its own config and as a channel.
                boolean isWatchNext = "WATCH_NEXT".equals(row.title);
                if (!isWatchNext && (!row.enabled || !RootTvHelper.isChannelEnabled(this, row))) {
                    continue;
                }
                // Rows with no visible items get neither a header nor a row, so no empty headings
                // appear.
                if (RootTvHelper.countVisibleItems(this, row) == 0) continue;

                String rowLabel;
                if (isWatchNext) {
                    rowLabel = LauncherHelper.pickLocalized("\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c \u043f\u0440\u043e\u0441\u043c\u043e\u0442\u0440",
                        "Watch next");
                } else {
                    rowLabel = formatSearchHit(row);
                }

                extraSection.addView(sectionHeader(rowLabel),
                    buildLayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                            LinearLayout.LayoutParams.WRAP_CONTENT, 0f, 0, 0, 0, 0));
                // Header is added before its row, so each label sits directly above its content.
                extraSection.addView(buildRecentRow(row));
            }

            /* ---- History as rounded-corner wide tiles ---- */
            String historyJson = HistoryStore.getLauncherPrefs(this).getString("aura_history", "");
            // Every "x" number is replaced with 0 before hashing, so history JSON that differs
            // only in those values gives the same hash: {"x":42,…} and {"x":7,…} both hash as
            // {"x":0,…}.
            historyHash = historyJson.replaceAll("\"x\":\\d+", "\"x\":0").hashCode();

            // Stays null when the license check fails or history is empty, and the history header
            // is then skipped too.
            HorizontalScrollView histRow = null;
            if (License.isAllowed(this)) {
                ArrayList<CardState> hist = (ArrayList<CardState>) HistoryStore.loadHistory(this);
                if (!hist.isEmpty()) {
                    histRow = new HorizontalScrollView(this);
                    histRow.setHorizontalScrollBarEnabled(false);
                    // No clipping on the scroll row or its content, so focus backgrounds can draw
                    // past the row's bounds.
                    histRow.setClipToPadding(false);
                    histRow.setClipChildren(false);
                    histRow.setHorizontalFadingEdgeEnabled(true);
                    histRow.setFadingEdgeLength(dpToPx(36));

                    LinearLayout histLayout = newLinearLayout(false);
                    histLayout.setClipChildren(false);
                    histLayout.setPadding(0, dpToPx(6), dpToPx(4), dpToPx(8));

                    int histIdx = 0;
                    // Shared by every tile's FocusBackgroundListener; loaders for tiles beyond the
                    // first screen wait here instead of running at build time.
                    final ArrayList historyLoaders = new ArrayList<>();
                    /* Tiles visible on the first screen load at once, the rest when focus gets near */
                    int eagerHist = Math.max(4, (getResources().getDisplayMetrics().widthPixels - dpToPx(96))
                        / Math.max(1, dpToPx(180)) + 1);
                    // eagerHist is the first-screen tile count. With 1920 px width and 1 px per
                    // dp: (1920 − 96) / 180 + 1 = 10 + 1 = 11. It never drops below 4, and max(1,
                    // …) keeps the divisor non-zero.
                    for (CardState u : hist) {
                        final CardState state = u;
                        // Position in the strip; compared with eagerHist to decide whether the
                        // thumbnail loads now or later.
                        final int idx = histIdx++;
                        LinearLayout tile = newLinearLayout(true);
                        // Tag carries the package and title after the "pop:hist:" prefix, joined
                        // by "|".
                        tile.setTag("pop:hist:" + u.packageName + "|" + u.title);
                        tile.setOnKeyListener(new FocusEdgeListener(0));
                        tile.setPadding(dpToPx(5), dpToPx(5), dpToPx(5), dpToPx(6));
                        tile.setFocusable(true);
                        tile.setClickable(true);
                        tile.setBackground(LauncherHelper.createFocusDrawable(theme, dpToPx(12), false));
                        tile.setOnFocusChangeListener(new FocusBackgroundListener(this, historyLoaders, 0));

                        FrameLayout poster = new FrameLayout(this);
                        poster.setBackgroundColor(theme.cardColor);
                        final ImageView posterBg = new ImageView(this);
                        posterBg.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        // The backdrop is drawn at 35% opacity, so it reads as a faint layer
                        // behind the fitted icon.
                        posterBg.setAlpha(0.35f);
                        final ImageView iconView = new ImageView(this);
                        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        // An entry counts as this kind when its package or its source package
                        // contains "youtube".
                        final boolean isYouTube = "youtube".equals(u.packageName) || u.packageName.contains("youtube")
                            || u.extra.contains("youtube");
                        // These entries get no backdrop, and their icon is cropped to fill the
                        // poster. All other entries stack the faded backdrop with the fitted icon
                        // above it.
                        if (isYouTube) iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        else poster.addView(posterBg, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                        poster.addView(iconView, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                        clipToRoundedOutline(poster, 8);
                        tile.addView(poster, new LinearLayout.LayoutParams(
                            dpToPx(170), dpToPx(96)));

                        // The loader gets both image views. It runs at once for first-screen
                        // tiles; otherwise it is queued in historyLoaders for the focus listener
                        // to trigger.
                        ThumbnailLoader histLoader = new ThumbnailLoader(this, isYouTube, state, posterBg, iconView);
                        if (idx < eagerHist) histLoader.run();
                        else historyLoaders.add(histLoader);

                        String cardTitle;
                        // displayName is used only when it is non-empty and
                        // HistoryStore.isUsableName accepts it against the title; otherwise the
                        // raw title is used.
                        if (u.name != null && !u.name.isEmpty()
                            && HistoryStore.isUsableName(u.name, u.title)) cardTitle = u.name;
                        else cardTitle = u.title;
                        // Splits at the first newline: "Song\nArtist" gives line1 "Song" and a
                        // trimmed line2 "Artist". With no newline, line1 is the whole title and
                        // line2 is "".
                        int cutIdx = cardTitle.indexOf('\n');
                        String line1 = cutIdx >= 0 ? cardTitle.substring(0, cutIdx) : cardTitle;
                        String line2 = cutIdx >= 0 ? cardTitle.substring(cutIdx + 1).trim() : "";
                        TextView titleText = makeText(line1, 11, theme.textColor, false);
                        // A lone title may wrap to two lines; with a second line the title stays
                        // on one, which keeps tile heights close.
                        if (line2.isEmpty()) titleText.setLines(2); else titleText.setSingleLine(true);
                        titleText.setEllipsize(TextUtils.TruncateAt.END);
                        titleText.setPadding(dpToPx(2), dpToPx(6), dpToPx(2), 0);
                        tile.addView(titleText, new LinearLayout.LayoutParams(
                            dpToPx(170), LinearLayout.LayoutParams.WRAP_CONTENT));
                        if (!line2.isEmpty()) {
                            TextView artistText = makeText(line2, 9, theme.secondaryTextColor, false);
                            artistText.setSingleLine(true);
                            artistText.setEllipsize(TextUtils.TruncateAt.END);
                            artistText.setPadding(dpToPx(2), dpToPx(1), dpToPx(2), 0);
                            tile.addView(artistText, new LinearLayout.LayoutParams(
                                dpToPx(170), LinearLayout.LayoutParams.WRAP_CONTENT));
                        }

                        // Label comes from sourcePackage when that is non-empty, otherwise from
                        // packageName; an empty result adds no label row.
                        String appLabel = getAppLabel(u.extra.isEmpty() ? u.packageName : u.extra);
                        if (!appLabel.isEmpty()) {
                            TextView labelView = makeText(appLabel, 9, theme.secondaryTextColor, false);
                            labelView.setSingleLine(true);
                            labelView.setPadding(dpToPx(2), dpToPx(2), dpToPx(2), 0);
                            tile.addView(labelView, new LinearLayout.LayoutParams(
                                dpToPx(170), LinearLayout.LayoutParams.WRAP_CONTENT));
                        }

                        // The click listener receives the same CardState that the tile and its
                        // loader were built from.
                        tile.setOnClickListener(new ActionClickListener(this, state, 0));

                        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        tp.rightMargin = dpToPx(10);
                        histLayout.addView(tile, tp);
                    }
                    histRow.addView(histLayout);
                }
            }

            /* History label */
            if (histRow != null) {
                // The history header and strip come after all enabled channel rows, and only when
                // at least one history tile was built.
                extraSection.addView(sectionHeader(LauncherHelper.pickLocalized("\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c \u043f\u0440\u043e\u0441\u043c\u043e\u0442\u0440", "Watch next")),
                    buildLayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                            LinearLayout.LayoutParams.WRAP_CONTENT, 0f, 0, 6, 0, 0));
                /* History row */
                extraSection.addView(histRow);
            }
        }

        /* ==== other channels, at most six ==== */
        if (prefs.getBoolean("aura_root_recs", true)) {
            // Second pass: rows switched off in their own config but still enabled as channels. It
            // runs whatever the history toggle and license say.
            int otherRows = 0;
            for (RowConfig row : (List<RowConfig>) RootTvHelper.rows) {
                if ("WATCH_NEXT".equals(row.title)) continue;
                if (row.enabled) continue;   /* enabled ⇒ already rendered above as its own row */
                if (!RootTvHelper.isChannelEnabled(this, row)) continue;
                if (RootTvHelper.countVisibleItems(this, row) == 0) continue;
                // Counter is incremented before the check, so the seventh qualifying row breaks
                // the loop and at most six are added.
                if (++otherRows > 6) break;
                extraSection.addView(sectionHeader(formatSearchHit(row)),
                    buildLayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                            LinearLayout.LayoutParams.WRAP_CONTENT, 0f, 0, 0, 0, 0));
                extraSection.addView(buildRecentRow(row));
            }
        }
        // Records which RootTvHelper generation the extra section was built from.
        recsGeneration = RootTvHelper.generation;
    }

    public final void buildAppTiles() {
        if (appsSection == null) return;
        appsSection.removeAllViews();

        // Tile style sets the base icon size: style 1 gives 88 dp, style 2 gives 80 dp, any other
        // style 48 dp.
        int tileStyle = LauncherHelper.clampIndex(prefs.getInt("aura_tile_style", 0), 4);
        int iconSizeDp;
        switch (tileStyle) {
            case 1: iconSizeDp = 88; break;
            case 2: iconSizeDp = 80; break;
            case 4: iconSizeDp = 48; break;
            default: iconSizeDp = 48; break;
        }
        float scale = LauncherHelper.getIconScale(prefs);
        // Base size times the icon-scale preference, converted to pixels; for example, scale 1.25
        // with style 1 gives 110 dp.
        int iconSizePx = dpToPx(scale * iconSizeDp);

        List<InstalledApp> visible = getVisibleApps();
        ArrayList<View> tiles = new ArrayList<>();
        for (InstalledApp e : visible) {
            final InstalledApp captured = e;
            // Each tile is tagged "app:" plus the package name, which is the tag focusAppTile
            // searches for.
            tiles.add(makeAppTile("app:" + captured.packageName, new IconViewFactory(this, captured), captured.label,
                new ItemSelectRunnable(this, e, 0), captured));
        }

        String moreLabel = LauncherHelper.pickLocalized("Ещё", "More");
        // The "more" tile is always appended last, with no InstalledApp. onNewIntent finds it by its
        // "more" tag to restore focus.
        tiles.add(makeAppTile("more", new RowGenerator(this), moreLabel, new DelayedHomeTask(this, 9), null));

        // If the setting resolves to 6 columns: 10 tiles give max(6, min(10, 8)) = 8 columns, and
        // 3 tiles give max(6, 3) = 6.
        int total = tiles.size();
        /* 5..9 columns from the setting, but never fewer than the tile count up to 8 */
        int columnsPerRow = Math.max(LauncherHelper.clampIndex(prefs.getInt("aura_tile_row", 6) - 5, 4) + 5,
            Math.min(total, 8));

        LinearLayout rowLayout = null;
        int col = 0;
        int rowCount = 0;
        for (View tileView : tiles) {
            tileView.setOnKeyListener(new FocusEdgeListener(0));
            // A new horizontal row starts whenever the column counter wraps to 0; rows after the
            // first get an 8 margin.
            if (col == 0) {
                rowLayout = newLinearLayout(false);
                rowLayout.setClipChildren(false);
                appsSection.addView(rowLayout,
                    buildLayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                            LinearLayout.LayoutParams.WRAP_CONTENT, 0f, 0,
                                            rowCount == 0 ? 0 : 8, 0, 0));
                rowCount++;
            }
            // Width 0 with weight 1 splits the row evenly; height follows the scaled icon size,
            // and every column but the first gets an 8 margin.
            rowLayout.addView(tileView,
                buildLayoutParams(0, iconSizePx, 1f,
                                        col == 0 ? 0 : 8, 0, 0, 0));
            col++;
            if (col == columnsPerRow) col = 0;
        }
        /* pad last row so tiles don't stretch full-width */
        if (rowLayout != null && col != 0) {
            while (col < columnsPerRow) {
                View spacer = new View(this);
                rowLayout.addView(spacer, buildLayoutParams(0, 1, 1f, 8, 0, 0, 0));
                col++;
            }
        }
    }

    /** Finds the app entry with the given package name; null if not present. */
    public final InstalledApp findAppTile(String pkg) {
        // Linear scan with exact package match; with a duplicate package the first entry in allApps
        // wins.
        for (InstalledApp ae : (ArrayList<InstalledApp>) allApps) if (ae.packageName.equals(pkg)) return ae;
        return null;
    }

    /** Focuses the tile of the given app, if present in contentFrame. */
    public final void focusAppTile(String pkg) {
        // No-op when no tile with that tag is currently in contentFrame.
        View moved = contentFrame.findViewWithTag("app:" + pkg);
        if (moved != null) moved.requestFocus();
    }

    /**
     * Square image view: the drawable is built from the icon type and colour, and the same
     * dp size is used for width and height.
     */
    public final ImageView createIconView(int type, int color, int sizeDp) {
        ImageView iv = new ImageView(this);
        iv.setImageDrawable(new IconDrawable(type, color));
        iv.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(sizeDp), dpToPx(sizeDp)));
        return iv;
    }

    // ==================== SEARCH ========================================

    /** Lists the installed search apps; with requireEnabled, only those not disabled. */
    public final ArrayList listInstalledSearchApps(boolean requireEnabled) {
        // Results follow the order of SEARCH_PREFERRED_PACKAGES; packages that are not installed
        // are absent.
        ArrayList out = new ArrayList();
        for (String pkg : SEARCH_PREFERRED_PACKAGES) {
            try {
                // The lookup includes disabled components, so a disabled app still resolves
                // instead of throwing. With requireEnabled, such an app is skipped.
                if (requireEnabled
                    && !getPackageManager().getApplicationInfo(pkg, PackageManager.GET_DISABLED_COMPONENTS).enabled) {
                    continue; /* still found but explicitly hidden */
                }
                // Throws NameNotFoundException for a missing package, so out.add runs only for
                // installed ones.
                getPackageManager().getApplicationInfo(pkg, PackageManager.GET_DISABLED_COMPONENTS);
                out.add(pkg);
            } catch (PackageManager.NameNotFoundException ignored) {
                /* not installed */
            } catch (RuntimeException e) {
                /* ignored */
            }
        }
        return out;
    }

    /** Returns true only if a search provider is installed and enabled. */
    public final boolean isSearchEnabled() {
        // Returns false when no preferred search package is installed and enabled.
        if (listInstalledSearchApps(true).isEmpty()) return false;
        /* Additional check: the specific trampoline component may be disabled */
        try {
            // The first preferred package's search trampoline activity can be disabled on its own;
            // only the two disabled states return false, and default or enabled states fall
            // through to true.
            int state = getPackageManager().getComponentEnabledSetting(
                new ComponentName("com.google.android.katniss",
                    "com.google.android.apps.tvsearch.app.launch.trampoline.SearchActivityTrampoline"));
            if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) return false;
        } catch (RuntimeException ignored) { /* ignore */ }
        return true;
    }

    // ==================== ACTIVITY LIFECYCLE ============================

    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        // While the overlay is dimmed, every touch is consumed and only ACTION_DOWN fades it out,
        // so the first tap wakes the screen without hitting a view.
        if (dimScheduled) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) fadeOutOverlay();
            return true;
        }
        // Each press restarts the idle-dim countdown before normal dispatch.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) scheduleIdleDim();
        return super.dispatchTouchEvent(ev);
    }

    /**
     * The search key is consumed only when a search box exists; otherwise default handling
     * applies.
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        /* The search key moves focus to the search box */
        if (keyCode == KeyEvent.KEYCODE_SEARCH && searchBox != null) {
            searchBox.requestFocus();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent() calls see this one.
        setIntent(intent);
        /* Determine if this is a Settings intent */
        int targetTab = TAB_MAIN;
        // Only the settings action selects the settings tab; any other intent returns to main.
        if ("aura.tv.launcher.action.SETTINGS".equals(intent.getAction())) {
            targetTab = TAB_SETTINGS;
        }
        // Captured before the state below is reset; hadDialog counts only when the target is the
        // main tab.
        boolean wasMain = (currentTab == TAB_MAIN);
        boolean hadQuery = !searchQuery.isEmpty();
        boolean hadDialog = allAppsOpen && targetTab == TAB_MAIN;
        allAppsOpen = false;
        currentTab = targetTab;
        searchQuery = "";
        /* Fast home: already on Main with no search and unchanged apps → keep the screen */
        if (targetTab == TAB_MAIN && wasMain && !hadQuery && !appsChanged
                && computeAppListHash() == appListVersion) {
            // Fast path keeps the existing views; only when a dialog was open are panels refreshed
            // and focus moved to the "more" tile.
            if (hadDialog) {
                updatePanels();
                View moreTile = contentFrame.findViewWithTag("more");
                if (moreTile != null) moreTile.requestFocus();
            }
            // Posted, so it runs after layout work already queued on the scroll view.
            if (scrollView != null) scrollView.post(new DelayedHomeTask(this, 5));
            return;
        }
        /* Search was active or the app list changed → reload apps before rebuilding */
        if (appsChanged || computeAppListHash() != appListVersion) {
            // The flag is cleared before reloading, so the next intent can take the fast path
            // again.
            appsChanged = false;
            loadApps();
        }
        // Every path that does not return early ends with a full rebuild for the chosen tab.
        rebuildScreen(null);
    }
}
