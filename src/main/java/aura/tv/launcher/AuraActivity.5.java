/*
 * Builds and runs the launcher's home screen activity. On stop it unregisters its receiver and
 * network callback. It marks outside launches for HomeKeyService and shrinks the shared bitmap
 * caches as memory gets tighter. It picks the wallpaper file and a key that changes with it. It
 * chooses which apps to show and lays them out as a grid of tiles in one of several styles. It
 * also builds the wallpaper picker with rounded, cached thumbnails. Every method reads the shared
 * prefs, theme and density, so these must be set before any view is built.
 */
package aura.tv.launcher;

import app.launcher.ActionClickListener;
import app.launcher.ItemSelectRunnable;
import app.launcher.ThemeClickListener;
import app.launcher.ThemeColors;
import app.launcher.LaunchTask;
import app.launcher.LauncherHelper;
import app.launcher.FocusStyleListener;
import app.launcher.AuraUtil;
import app.launcher.LongClickHandler;
import app.launcher.LauncherConfig;
import app.launcher.ActivityActionTask;
import app.launcher.HistoryStore;
import app.launcher.ScreenStateReceiver;
import app.launcher.FocusAwareFrameLayout;
import app.launcher.BitmapCache;
import app.launcher.NetworkWatcher;
import core.AppEntry;
import app.launcher.ActionRunnable;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AuraActivity extends Activity {
    /**
     * dpToPx multiplies by this, so it must be set before any layout method runs; left at 0, every
     * size rounds to 0 pixels.
     */
    public float density; // dp-to-px scale

    public SharedPreferences prefs;

	/**
	 * getVisibleApps checks only whether this key exists, so a saved but empty favorites list
	 * still takes precedence over the dock defaults and shows no apps.
	 */
	private static final String KEY_FAVS   = "aura_fav";
	public static final int[] delayOptions = { 0, 2, 5, 10, 30 };
	/**
	 * Sized at 6 MiB; onTrimMemory shrinks it to 3 MiB when memory runs low.
	 */
	public static final BitmapCache thumbCache = new BitmapCache(6 * 1024 * 1024, 0);
	/**
	 * Holds the rounded wallpaper thumbnails under keys "thumb@" plus the file name; sized at 14
	 * MiB and trimmed to 6 MiB by onTrimMemory.
	 */
	public static final BitmapCache defaultOutline = new BitmapCache(14 * 1024 * 1024, 1);
    public static final String[] styleNames = { "Classic", "Thin", "Bold", "Two lines", "Compact" };

	public ActivityActionTask appCache;

	public boolean homeVisible;
	/**
	 * onStop unregisters this and tolerates the case where it was never registered.
	 */
	public final ScreenStateReceiver actionListener = new ScreenStateReceiver(this, 2);

    public boolean started;
    public Handler handler;
    public NetworkWatcher networkCallback;
    public boolean paused;
    public long lastActionTime;
    public boolean dirty;
    public ThemeColors theme;
    public LauncherConfig appFilter;
    public LinearLayout bottomColumn;
    public FrameLayout rootFrame;
    public ScrollView scrollView;
    public FocusAwareFrameLayout focusFrame;
    public LinearLayout contentColumn;
    public TextView statusText;
    public int selectedIndex = -1;
    public int currentPage = 0;
    /**
     * Empty means no search; rebuildTiles uses this to choose between its two empty-list messages.
     */
    public String searchQuery = "";
    public final ActionRunnable refreshRunnable = new ActionRunnable(this, 10);
    public final ActionRunnable tickRunnable = new ActionRunnable(this, 11);
    public final ActionRunnable hideRunnable = new ActionRunnable(this, 13);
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
            defaultOutline.trimToSize(6 * 1024 * 1024);
            thumbCache.trimToSize(3 * 1024 * 1024);
            boolean critical = level >= TRIM_MEMORY_RUNNING_CRITICAL;
            LruCache<String, Bitmap> cache = HistoryStore.bitmapCache;
            if (critical) cache.evictAll();
            else cache.trimToSize(6 * 1024 * 1024);
        }
    }

    /** Convert dp to pixels. */
    public final int dpToPx(float dp) { return (int) (dp * density + 0.5f); }

	public static final String[] searchPackages = {
        "com.google.android.katniss",
        "com.google.android.googlequicksearchbox"
    };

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

    public final java.util.ArrayList<AppEntry> getVisibleApps() {
        java.util.ArrayList<String> favs = loadFavorites();
        java.util.ArrayList<AppEntry> result = new java.util.ArrayList<>();
        java.util.HashSet<String> skip = loadHiddenApps();
        // Entries that findAppTile resolves to null, or that are in the hidden set, are dropped
        // while the saved order is kept.
        if (prefs.contains(KEY_FAVS)) {
            for (String pkg : favs) {
                AppEntry e = findAppTile(pkg);
                if (e != null && !skip.contains(pkg)) result.add(e);
            }
        } else {
            for (String pkg : (List<String>) appFilter.dockApps) {
                AppEntry e = findAppTile(pkg);
                if (e != null && !skip.contains(pkg)) result.add(e);
            }
            // Reached only when no dock app survived. It then shows the first six entries of
            // filterApps() in order, and the hidden set is not applied in this loop.
            if (result.isEmpty()) {
                for (AppEntry e : (ArrayList<AppEntry>) filterApps()) {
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
        bottomColumn.removeAllViews();
        java.util.ArrayList<AppEntry> apps = filterApps();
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
            bottomColumn.addView(makeText(message, 13, theme.mutedTextColor, false));
            return;
        }
        LinearLayout row = null;
        for (int i = 0; i < apps.size(); i++) {
            // A new row starts every cols tiles; rows after the first get an 8 where the first row
            // gets 0, which spaces the rows apart.
            if (i % cols == 0) {
                row = newLinearLayout(false);
                bottomColumn.addView(row, buildLayoutParams(-1, h,
                    0, 0, i == 0 ? 0 : 8, 0, 0));
            }
            AppEntry e = apps.get(i);
            LinearLayout cell;
            int ts = LauncherHelper.clampIndex(prefs.getInt("aura_tile_style", 0), 4);
            float iconScale = LauncherHelper.getIconScale(prefs);
            // Style 1 builds its own focusable box instead of using createTile.
            if (ts == 1) {
                // Circular badge with the name under it.
                LinearLayout box = newLinearLayout(true);
                box.setGravity(17);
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
                        dpToPx(icon), dpToPx(icon), 17));
                box.addView(badge, buildLayoutParams(dpToPx(badgePx), dpToPx(badgePx),
                    0, 0, 4, 0, 0));
                TextView lb = makeText(e.label, 11, theme.foregroundColor, false);
                lb.setSingleLine(true);
                lb.setGravity(17);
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
                lb.setSingleLine(true); lb.setGravity(17);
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
				android.graphics.Bitmap tb = (android.graphics.Bitmap) defaultOutline.get(k);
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
					if (src == null) src = decodeScaledBitmap(f, 320);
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
						if (tb != null) defaultOutline.put(k, tb);
					}
				}
				// Slot 0 never gets a bitmap; it shows only the "Theme's" label added below.
				if (tb != null) iv.setImageBitmap(tb);
			}
			applyRoundedClip(iv, 9);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -1);
			lp.setMargins(dpToPx(3), dpToPx(3), dpToPx(3), dpToPx(3));
			t.addView(iv, lp);
			if (i == 0) {
				TextView tx = makeText(LauncherHelper.pickLocalized("Из темы", "Theme's"), 11,
					theme.mutedTextColor, false);
				tx.setGravity(17);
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
}
