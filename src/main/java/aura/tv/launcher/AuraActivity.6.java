/*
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

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import app.launcher.ActionClickListener;
import app.launcher.ActionRunnable;
import app.launcher.AppEntry2;
import app.launcher.CardState;
import app.DelayedAction;
import app.launcher.FocusBackgroundListener;
import app.launcher.FocusEdgeListener;
import app.launcher.HistoryStore;
import app.launcher.IconDrawable;
import app.launcher.IconViewFactory;
import app.launcher.ItemSelectRunnable;
import app.launcher.LauncherHelper;
import app.launcher.License;
import app.launcher.NetworkWatcher;
import app.launcher.PeriodicTask;
import app.launcher.RootTvHelper;
import app.launcher.RowConfig;
import app.launcher.RowGenerator;
import app.launcher.ScreenStateReceiver;
import app.launcher.ThemeColors;
import app.launcher.ThumbnailLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Aura Launcher home screen for Android TV.
 */
public class AuraActivity extends Activity {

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

    // --- State ---
    public int historyHash;

    public View focusedView;

    /**
     * While true, dispatchTouchEvent consumes every touch, so views under the dim overlay never
     * receive input.
     */
    public boolean dimScheduled;

    public Handler handler;

    public ScreenStateReceiver screenReceiver;

    /**
     * Cleared by onNewIntent; if it was set on a return to the main tab, panels are refreshed and
     * focus moves to the "more" tile.
     */
    public boolean dialogOpen;

    public String selectedTag;

    // --- Views ---
    public LinearLayout appsSection;

    public LinearLayout extraSection;

    public SharedPreferences prefs;

    public LinearLayout headerLayout;

    public ThemeColors theme;

    public FrameLayout contentFrame;

    public ImageView wallpaperView;

    public ScrollView scrollView;

    public EditText searchBox;

    public NetworkWatcher networkWatcher;

    public LinearLayout contentLayout;

    public TextView titleView;

    /**
     * When set, onNewIntent always reloads apps and rebuilds the screen instead of keeping it.
     */
    public boolean isSearchFocused;

    public boolean started;

    public boolean resumed;

    /**
     * Compared with computeAppsHash() in onNewIntent; a mismatch means the installed app list
     * changed since the last build.
     */
    public int appListVersion;

    public long lastQueryTime;

    /**
     * Bound to the main looper, so posted work runs on the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public int currentTab = 0;

    public int settingsTab = 0;

    /**
     * Empty means no active search; onNewIntent resets it on every new intent.
     */
    public String searchQuery = "";

    // --- All apps cache ---
    public final ArrayList allApps = new ArrayList<>();

    public final PeriodicTask periodicTask = new PeriodicTask(this, 2);

    public final ActionRunnable idleAction = new ActionRunnable(this, 10);

    public final DelayedAction delayedAction = new DelayedAction(this, 0);

    public final ActionRunnable refreshAction = new ActionRunnable(this, 11);

    /**
     * Set to RootTvHelper.generation at the end of each refreshRecommendations call.
     */
    public int dragIndex = -1;

    public final HashMap appIconCache = new HashMap<>();
    public final HashMap appLabelCache = new HashMap<>();

    // ==================== TILE / IMAGE BUILDERS ====================

    public final void refreshRecommendations() {
        // Does nothing until the extra section view exists.
        if (extraSection == null) return;
        // The section is rebuilt from scratch on every call, so repeated refreshes never stack
        // duplicate rows.
        extraSection.removeAllViews();
        ExecutorService executor = HistoryStore.executor;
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
                            || u.sourcePackage.contains("youtube");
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
                        applyRoundedClip(poster, 8);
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
                        if (u.displayName != null && !u.displayName.isEmpty()
                            && HistoryStore.isUsableName(u.displayName, u.title)) cardTitle = u.displayName;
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
                        String appLabel = getAppLabel(u.sourcePackage.isEmpty() ? u.packageName : u.sourcePackage);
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
        dragIndex = RootTvHelper.generation;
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

        List<AppEntry2> visible = getVisibleApps();
        ArrayList<View> tiles = new ArrayList<>();
        for (AppEntry2 e : visible) {
            final AppEntry2 captured = e;
            // Each tile is tagged "app:" plus the label, which is the tag focusAppTile searches
            // for.
            tiles.add(buildTile("app:" + captured.label, new IconViewFactory(this, captured), captured.packageName,
                new ItemSelectRunnable(this, e, 0), captured));
        }

        String moreLabel = LauncherHelper.pickLocalized("Ещё", "More");
        // The "more" tile is always appended last, with no AppEntry2. onNewIntent finds it by its
        // "more" tag to restore focus.
        tiles.add(buildTile("more", new RowGenerator(this), moreLabel, new ActionRunnable(this, 9), null));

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

    /** Finds the app entry with the given label; null if not present. */
    public final AppEntry2 findAppTile(String label) {
        // Linear scan with exact label match; with duplicate labels the first entry in allApps
        // wins.
        for (AppEntry2 ae : (ArrayList<AppEntry2>) allApps) if (ae.label.equals(label)) return ae;
        return null;
    }

    /** Focuses the tile of the given app, if present in contentFrame. */
    public final void focusAppTile(String label) {
        // No-op when no tile with that tag is currently in contentFrame.
        View moved = contentFrame.findViewWithTag("app:" + label);
        if (moved != null) moved.requestFocus();
    }

    /**
     * Square image view: the drawable is built from the color key and corner radius, and the same
     * dp size is used for width and height.
     */
    public final ImageView createIconView(int colorKey, int cornerRadiusDp, int sizeDp) {
        ImageView iv = new ImageView(this);
        iv.setImageDrawable(new IconDrawable(colorKey, cornerRadiusDp));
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
        boolean hadDialog = dialogOpen && targetTab == TAB_MAIN;
        dialogOpen = false;
        currentTab = targetTab;
        searchQuery = "";
        /* Fast home: already on Main with no search and unchanged apps → keep the screen */
        if (targetTab == TAB_MAIN && wasMain && !hadQuery && !isSearchFocused
                && computeAppsHash() == appListVersion) {
            // Fast path keeps the existing views; only when a dialog was open are panels refreshed
            // and focus moved to the "more" tile.
            if (hadDialog) {
                updatePanels();
                View firstApp = contentFrame.findViewWithTag("more");
                if (firstApp != null) firstApp.requestFocus();
            }
            // Posted, so it runs after layout work already queued on the scroll view.
            if (scrollView != null) scrollView.post(new ActionRunnable(this, 5));
            return;
        }
        /* Search was active or the app list changed → reload apps before rebuilding */
        if (isSearchFocused || computeAppsHash() != appListVersion) {
            // The flag is cleared before reloading, so the next intent can take the fast path
            // again.
            isSearchFocused = false;
            reloadApps();
        }
        // Every path that does not return early ends with a full rebuild for the chosen tab.
        rebuildScreen(null);
    }

}
