/*
 * Main launcher activity: it keeps the favourite, hidden and style preferences, builds the app
 * tiles and a settings page from them, and filters every remote key press. Preference helpers such
 * as getFavorites, getHiddenApps and computeAppListHash read the shared prefs, and makeAppTile
 * reads the same prefs to pick a tile layout. updatePanels switches between contentLayout and
 * favoritesRow, and the first time the second panel is shown it fills it with buildSettingsPage.
 * dispatchKeyEvent first resets or clears the idle dim, then adjusts vertical focus moves. While
 * currentTag holds a package, arrow keys reorder the aura_fav list and the tiles are rebuilt
 * around the moved entry.
 */
package aura.tv.launcher;

import app.launcher.FocusEdgeListener;
import app.launcher.ThemeColors;
import app.launcher.LauncherHelper;
import app.launcher.FocusStyleListener;
import app.launcher.RunnableClickListener;
import app.launcher.LongClickHandler;
import app.launcher.ActivityActionTask;
import app.launcher.PreferenceToggleListener;
import app.launcher.FocusAwareFrameLayout;
import app.launcher.BitmapCache;
import app.launcher.NetworkWatcher;
import app.launcher.AppEntry2;
import app.launcher.ActionRunnable;
import app.launcher.ToolbarClickListener;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.function.IntFunction;

public class AuraActivity extends Activity {

    public static WeakReference activityRef;
    public boolean isLoaded = false;
    /**
     * Titles are plain English strings, unlike the localized text used by buildSettingsPage.
     */
    public static final String[] sectionTitles = { "Appearance", "Wallpaper", "Home screen", "Apps", "Voice and search",
            "Remote and buttons", "License", "About" };

    public final ArrayList allApps = new ArrayList();

    public float density;
    public ThemeColors theme;
    public static final int[] delayOptions = { 0, 2, 5, 10, 30 };
    /**
     * The first constructor argument is 6 * 1024 * 1024 = 6,291,456 here and 14,680,064 for
     * defaultOutline; both caches are static, so every instance of the activity shares them.
     */
    public static final BitmapCache thumbCache = new BitmapCache(6 * 1024 * 1024, 0);
    public static final BitmapCache defaultOutline = new BitmapCache(14 * 1024 * 1024, 1);
    /**
     * Despite its name, getAppLabel stores label strings here keyed by package name, including an
     * empty string when the lookup fails.
     */
    public final HashMap appIconCache = new HashMap();
    public boolean historyChanged = false;

    public static final String[] styleNames = { "Classic", "Thin", "Bold", "Two lines", "Compact" };
    public static final String[] accentColorNames = { "Мята", "Голубой", "Фиолет", "Жёлтый", "Коралл" };

    /**
     * Set to SystemClock.elapsedRealtime() on every ACTION_DOWN that reaches dispatchKeyEvent,
     * before any other handling.
     */
    public long lastKeyTime = 0;

    public SharedPreferences prefs;

    public TextView titleView;

    /**
     * Non-null while a favourite is being moved: makeAppTile draws that package's tile highlighted
     * and dispatchKeyEvent routes arrows and OK/Back to the reordering code.
     */
    public String currentTag = null;

    public int drag_start_pos = -1;

    public int auxState;

    public LinearLayout headerLayout;
    public ImageView wallpaperView;
    public ScrollView scrollView;
    public EditText searchBox;
    public LinearLayout contentLayout;

    public NetworkWatcher networkCallback;
    public String lastFocusTag = null;
    public int focusIndex = -1;

    public FrameLayout contentFrame;
    public LinearLayout appsSection;
    public LinearLayout favoritesRow;
    public LinearLayout settingsColumn;
    /**
     * Value 2 enables the custom DPAD_UP search inside adapter in dispatchKeyEvent.
     */
    public int currentTab = 0;

    /**
     * Read by updatePanels: true shows favoritesRow and hides contentLayout, false does the
     * reverse.
     */
    public boolean dialogOpen = false;

    public FocusAwareFrameLayout adapter;

    public final ActionRunnable keyRepeatRunnable = new ActionRunnable(this, 13);
    public final HashMap itemCache = new HashMap();

    public Handler handler;

    public ActivityActionTask appCache;

    public final boolean isActive() {
        return !isFinishing() && !isDestroyed();
    }

    public boolean uiFlag = false;
    public boolean viewFlag = false;

    /**
     * Cache for computeAppListHash; lastQueryTime 0 means no query has run yet.
     */
    public int appListHash = 0;
    public long lastQueryTime = 0;


    /**
     * While true, dispatchKeyEvent consumes every key event, and a key press calls fadeOutOverlay
     * instead of reaching the UI.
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
     * until appIconCache is cleared.
     */
    public final String getAppLabel(String pkg) {
        if (pkg == null || pkg.isEmpty()) return "";
        String cached = (String) appIconCache.get(pkg);
        if (cached != null) return cached;
        String label = "";
        try { label = String.valueOf(getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(pkg, 0))); }
        catch (PackageManager.NameNotFoundException | RuntimeException ignored) {}
        appIconCache.put(pkg, label);
        return label;
    }



    public final void updatePanels() {
        // Does nothing until both views exist.
        if (contentLayout == null || favoritesRow == null) return;
        // The settings page is built only while the row is empty, so reopening reuses the existing
        // page.
        if (dialogOpen && favoritesRow.getChildCount() == 0) favoritesRow.addView(buildSettingsPage());
        contentLayout.setVisibility(dialogOpen ? View.GONE : View.VISIBLE);
        favoritesRow.setVisibility(dialogOpen ? View.VISIBLE : View.GONE);
    }

    /**
     * Chooses a layout from aura_tile_style: 1 is a circle with a caption underneath, 0 a
     * horizontal icon-and-caption row, 2 a padded icon over a caption, and any other value an icon
     * alone. The sizes are dp values multiplied by the tile scale, so at scale 1.0 style 1 gives a
     * 64 dp circle around a 34 dp icon. iconFactory receives that unscaled dp size and must return
     * a View.
     */
    public final LinearLayout makeAppTile(String tag, IntFunction iconFactory, String label, Runnable action, AppEntry2 entry) {
        int style = LauncherHelper.clampIndex(prefs.getInt("aura_tile_style", 0), 4);
        float scale = LauncherHelper.getTileScale(prefs);
        // The tile of the favourite being moved is drawn highlighted
        boolean dragging = entry != null && entry.packageName.equals(currentTag);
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
            tile.addView(circle, lp(dpToPx(circleSize), dpToPx(circleSize), 0, 0, 4, 0, 0));
            TextView caption = makeText(label, 11, theme.textColor, false);
            caption.setSingleLine(true); caption.setGravity(Gravity.CENTER); caption.setEllipsize(TextUtils.TruncateAt.END);
            tile.addView(caption, lp(-1, -2, 0, 0, 0, 0, 0));
            tile.setOnFocusChangeListener(new FocusStyleListener(this, bg, 0));
            tile.setOnClickListener(new RunnableClickListener(action, 0));
        } else {
            // makeTile supplies the shared tile background, focus handling and click action for
            // every style except 1, which builds its own oval background and listeners.
            tile = makeTile(tag, dragging, action);
            if (style == 0) {
                tile.setOrientation(LinearLayout.HORIZONTAL);
                tile.setGravity(Gravity.CENTER_VERTICAL);
                tile.setPadding(dpToPx(10), 0, dpToPx(8), 0);
                int iconSize = Math.round(scale * 28);
                View icon = (View) iconFactory.apply(iconSize);
                tile.addView(icon, new LinearLayout.LayoutParams(dpToPx(iconSize), dpToPx(iconSize), 0));
                TextView caption = makeText(label, 12, theme.textColor, false);
                caption.setSingleLine(true); caption.setEllipsize(TextUtils.TruncateAt.END);
                tile.addView(caption, lp(0, -2, 1, 8, 0, 0, 0));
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
                tile.addView(icon, lp(dpToPx(iconSize), dpToPx(iconSize), 0, 0, 0, 0, 6));
                TextView caption = makeText(label, 11, theme.textColor, false);
                caption.setSingleLine(true); caption.setGravity(Gravity.CENTER); caption.setEllipsize(TextUtils.TruncateAt.END);
                tile.addView(caption, lp(-1, -2, 0, 0, 0, 0, 0));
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

    public final LinearLayout buildSettingsPage() {
        LinearLayout page = newLinearLayout(true);
        LinearLayout toolbar = newLinearLayout(false);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout back = makeTile("back", false, null);
        back.setOrientation(LinearLayout.HORIZONTAL);
        back.setGravity(Gravity.CENTER_VERTICAL);
        back.setPadding(dpToPx(14), 0, dpToPx(16), 0);
        back.addView(makeText("\u2039", 16, theme.accentColor, true));
        back.addView(makeText(LauncherHelper.localize("Назад", "Back"), 12, theme.textColor, false),
                lp(-2, -2, 0, 6, 0, 0, 0));
        back.setOnClickListener(new ToolbarClickListener(this, 1));
        toolbar.addView(back, new LinearLayout.LayoutParams(-2, dpToPx(32), 0));
        page.addView(toolbar, lp(-1, -2, 0, 0, 0, 0, 8));
        // settingsColumn is set to the new empty column before renderSettingsSection runs.
        page.addView(settingsColumn = newLinearLayout(true));
        renderSettingsSection();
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
        col.addView(makeText(subtitle, 11, secondaryTextColor(), false), lp(-2, -2, 0, 0, 4, 0, 12));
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

        // On tab 2 with focus inside adapter, UP ignores the framework's focus search. Among
        // focusables in its first child whose bottom is at most 2 px below the focused view's top,
        // it picks the lowest bottom; bottoms within 4 px of each other tie, and the tie goes to
        // the smaller horizontal centre distance. Example: with candidates at bottoms 100 and 102
        // and centre offsets 40 and 10, the second wins. Both key down and key up are consumed
        // even when no target is found.
        if (currentTag == null && currentTab == 2 && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP && adapter != null) {
            View direct = getCurrentFocus(); View current = direct; boolean customList = false;
            while (current != null) { if (current == adapter) { customList = true; break; } ViewParent p = current.getParent(); current = p instanceof View ? (View) p : null; }
            if (customList) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    View target = null;
                    if (adapter.getChildCount() != 0 && adapter.getChildAt(0) instanceof ViewGroup) {
                        ViewGroup group = (ViewGroup) adapter.getChildAt(0);
                        ArrayList<View> cands = new ArrayList<>(); collectFocusableViews(group, cands);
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
        if (currentTag == null && event.getAction() == KeyEvent.ACTION_DOWN && (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN)) {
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

        if (currentTag == null) return super.dispatchKeyEvent(event);

        // A favourite is being moved: arrows move it, OK/Enter/Back drops it
        int key = event.getKeyCode();
        // Android key codes: 21/22 left/right, 19/20 up/down, 23 DPAD_CENTER, 66 ENTER, 4 BACK.
        boolean isNav = key == 21 || key == 22 || key == 20 || key == 19;
        boolean isConfirm = key == 23 || key == 66 || key == 4;
        if (!isNav && !isConfirm) return super.dispatchKeyEvent(event);
        // Key up for these keys is consumed so it cannot act on the tile being moved.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return true;

        String tag = currentTag;
        if (isConfirm) {
            currentTag = null;
        } else {
            ArrayList pkgs = packageNames(getVisibleApps());
            int idx = pkgs.indexOf(tag);
            // If the moved package is no longer in the list, the move ends quietly.
            if (idx < 0) { currentTag = null; return true; }

            int count = pkgs.size() + 1;
            // The column count is never below min(count, 8); with 9 packages, count is 10, so cols
            // is at least 8.
            int cols = Math.max(LauncherHelper.clampIndex(prefs.getInt("aura_tile_row", 6) - 5, 4) + 5, Math.min(count, 8));

            int target = -1;
            // Left stops at column 0 and right stops at the last column or the list end; up and
            // down step by cols, so with cols 6, index 7 goes up to 1 and down to 13. Any target
            // outside the list is ignored.
            if (key == 21) {
                if (idx % cols != 0) target = idx - 1;
            } else if (key == 22) {
                if (idx % cols != cols - 1 && idx + 1 < pkgs.size()) target = idx + 1;
            } else if (key == 19) {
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

}
