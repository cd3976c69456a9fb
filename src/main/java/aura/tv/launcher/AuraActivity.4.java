package aura.tv.launcher;

import app.launcher.ActionRunnable;
import app.launcher.AuraUtil;
import app.launcher.BackgroundTask;
import app.launcher.BitmapCache;
import app.launcher.BitmapDecodeTask;
import app.launcher.CounterDecrement;
import app.launcher.FocusListener;
import app.launcher.HistoryStore;
import app.launcher.LauncherConfig;
import app.launcher.LauncherHelper;
import app.launcher.License;
import app.launcher.NetworkWatcher;
import app.launcher.PeriodicTask;
import app.launcher.ReleaseInfo;
import app.launcher.ResultRouter;
import app.launcher.ScreenStateReceiver;
import app.launcher.TaskRunnable;
import app.launcher.TaskRunner;
import app.launcher.ThemeColors;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextClock;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

public class AuraActivity extends Activity {
    public static WeakReference activityRef;
    public static final String[] sectionTitles = {"Appearance", "Wallpaper", "Home screen", "Apps", "Voice and search", "Remote and buttons", "License", "About"};
    public static final BitmapCache thumbCache = new BitmapCache(6291456, 0);
    public static final BitmapCache defaultOutline = new BitmapCache(14680064, 1);
    // wallpaper slideshow intervals, in minutes
    public static final int[] intervalOptions = {0, 5, 15, 30, 60, 180, 360};
    public static final String[] accentNamesRu = {"Мята", "Голубой", "Фиолет", "Жёлтый", "Коралл"};
    public static final String[] accentNames = {"Mint", "Blue", "Violet", "Yellow", "Coral"};
    public static final String[] assistantPackages = {"com.google.android.katniss", "com.google.android.googlequicksearchbox"};
    public int historyHash;
    public boolean historyChanged;
    public View focusedView;
    public boolean dimScheduled;
    public Handler uiHandler;
    public NetworkWatcher networkCallback;
    public boolean dialogOpen;
    public boolean isLoaded;
    public SharedPreferences prefs;
    public ThemeColors theme;
    public LauncherConfig config;
    public float density;
    public FrameLayout leftPanel;
    public FrameLayout contentFrame;
    public ImageView wallpaperView;
    public String lastFocusTag;
    public ScrollView scrollView;
    public LinearLayout headerLayout;
    public TextView titleView;
    public boolean isSearchFocused;
    public boolean setupDone;
    public int appListVersion;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public int focusIndex = -1;
    public int currentTab = 0;
    public int pendingAction = 0;
    public String searchQuery = "";
    public final ScreenStateReceiver actionListener = new ScreenStateReceiver(this, 2);
    public final ActionRunnable clockRunnable = new ActionRunnable(this, 10);
    public final PeriodicTask dismissTask = new PeriodicTask(this, 0);
    public final ActionRunnable helperRunnable = new ActionRunnable(this, 11);
    public final ActionRunnable recommendationsRunnable = new ActionRunnable(this, 12);
    public final ActionRunnable keyRepeatRunnable = new ActionRunnable(this, 13);
    public final PeriodicTask minuteRunnable = new PeriodicTask(this, 1);
    public final HashMap appIconCache = new HashMap<>();

    public final TextClock createClock(String fmt) {
        TextClock tv = new TextClock(this);
        tv.setFormat24Hour(fmt);
        tv.setFormat12Hour(fmt);
        return tv;
    }

    public final void fadeOutOverlay() {
        if (!dimScheduled) return;
        dimScheduled = false;
        if (focusedView != null) focusedView.animate().cancel();
        if (focusedView != null) focusedView.animate().alpha(0f).setDuration(250).start();
        scheduleIdleDim();
    }

    public final LinearLayout buildClockView(boolean controlPanel) {
        int maxOptions = LauncherHelper.clampIndex(prefs.getInt("aura_clock_style", 0), 5);
        int optionCount = LauncherHelper.clampIndex(prefs.getInt("aura_clock_size", 1), 3);
        final float sizeScale = new float[]{0.8f, 1.0f, 1.3f}[optionCount];
        String timeFormat = (prefs.getInt("aura_clock", 0) == 1 || (prefs.getInt("aura_clock", 0) == 0 && DateFormat.is24HourFormat(this))) ? "HH" : "h";
        String ampmSuffix = "h".equals(timeFormat) ? " a" : "";
        int size = prefs.getInt("aura_clock_datefmt", 0);
        final String datePattern = size == 0 ? "EEEE, d MMMM" : "dd.MM.yyyy";
        boolean orientation = prefs.getBoolean("aura_clock_date", true);
        TextClock timeView;
        switch (maxOptions) {
            case 1:
                timeView = createClock(timeFormat + ":mm" + ampmSuffix);
                timeView.setTextSize(64.0f * sizeScale);
                timeView.setTypeface(Typeface.create("sans-serif-thin", 0));
                timeView.setLetterSpacing(0.04f);
                break;
            case 2:
                timeView = createClock(timeFormat + ":mm" + ampmSuffix);
                timeView.setTextSize(48.0f * sizeScale);
                timeView.setTypeface(Typeface.create("sans-serif", 1));
                break;
            case 3:
                timeView = createClock(timeFormat + "\nmm");
                timeView.setTextSize(50.0f * sizeScale);
                timeView.setTypeface(Typeface.create("sans-serif-light", 0));
                timeView.setLineSpacing(0.0f, 0.82f);
                break;
            case 4:
                timeView = createClock(timeFormat + ":mm" + ampmSuffix);
                timeView.setTextSize(30.0f * sizeScale);
                timeView.setTypeface(Typeface.create("sans-serif-medium", 0));
                break;
            default:
                timeView = createClock(timeFormat + ":mm" + ampmSuffix);
                timeView.setTextSize(54.0f * sizeScale);
                timeView.setTypeface(Typeface.create("sans-serif-light", 0));
                break;
        }
        timeView.setTextColor(controlPanel ? theme.textPrimary : primaryTextColor());
        timeView.setIncludeFontPadding(false);
        LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(-2, -2);
        if (maxOptions != 3) {
            // fixed width so the layout does not jump while the minutes change
            float fs = timeView.getTextSize();
            timeView.setSingleLine(true);
            timeView.setGravity(8388611);
            timeParams.width = (int) Math.ceil(fs * ("h".equals(timeFormat) ? 4.4f : 3.3f));
        }
        TextClock dateView = createClock(datePattern);
        dateView.setTextColor(controlPanel ? theme.textSecondary : secondaryTextColor());
        if (maxOptions != 4) {
            LinearLayout column = newLinearLayout(true);
            column.addView(timeView, timeParams);
            if (orientation) {
                dateView.setTextSize(14.0f * sizeScale);
                column.addView(dateView, buildLayoutParams(-2, -2, 0.0f, 2, 2, 0, 0));
            }
            return column;
        }
        LinearLayout row = newLinearLayout(false);
        row.setGravity(16);
        row.addView(timeView, timeParams);
        if (orientation) {
            dateView.setTextSize(14.0f * sizeScale);
            row.addView(dateView, buildLayoutParams(-2, -2, 0.0f, 12, 0, 0, 0));
        }
        return row;
    }

    public final Bitmap loadWallpaper(File file, int count) {
        String memKey = file.getPath() + "@" + count + "@" + file.lastModified();
        Bitmap cached = (Bitmap) defaultOutline.get(memKey);
        if (cached != null) return cached;
        // scaled copies are kept on disk as JPEG under the cache dir
        File dir = new File(getCacheDir(), "wall");
        File cachedFile = dir.isDirectory() || dir.mkdirs() ? new File(dir, file.getName() + "." + file.length() + "." + file.lastModified() + "." + count + ".jpg") : null;
        Bitmap bitmap = cachedFile != null ? decodeScaledBitmap(cachedFile, count) : null;
        if (bitmap != null) {
            defaultOutline.put(memKey, bitmap);
            return bitmap;
        }
        bitmap = decodeScaledBitmap(file, count);
        if (bitmap != null) {
            if (cachedFile != null) {
                try (FileOutputStream out = new FileOutputStream(cachedFile)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 92, out);
                } catch (RuntimeException | IOException ignored) {
                }
            }
            defaultOutline.put(memKey, bitmap);
        }
        return bitmap;
    }

    @Override
    public final void onBackPressed() {
        if (dialogOpen) {
            if (dialogOpen) {
                dialogOpen = false;
                updatePanels();
                View moreBtn = contentFrame.findViewWithTag("more");
                if (moreBtn != null) moreBtn.requestFocus();
                if (scrollView != null) scrollView.post(new ActionRunnable(this, 7));
            }
        } else if (currentTab != 0) {
            currentTab = 0;
            rebuildScreen("nav0");
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] keyNames = LauncherHelper.keyNames;
        prefs = getSharedPreferences("launcher_settings", 0);
        // a start that never reached "aura_ok" counts as a failed launch
        boolean fCrashed = prefs.getBoolean("aura_started", false) && !prefs.getBoolean("aura_ok", true);
        prefs.edit().putBoolean("aura_started", true).putBoolean("aura_ok", false).putInt("aura_fails", (fCrashed ? prefs.getInt("aura_fails", 0) + 1 : 0)).commit();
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
                String[] setupKeyNames = LauncherHelper.keyNames;
                SharedPreferences fPrefs = getSharedPreferences("launcher_settings", 0);
                if (fPrefs.getLong("aura_setup_wall_seen", 0) != wallSeen) {
                    fPrefs.edit().putInt("aura_own_wall", newIndex).putBoolean("aura_wallpaper", true).putLong("aura_setup_wall_seen", wallSeen).apply();
                }
            }
        }
        AuraUtil.seedWallpapersAsync(this);
        LauncherHelper.syncConfig(this);
        config = LauncherConfig.load(this);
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
                    License.storeLicenseCode(this, saved);
                }
            }
        } catch (RuntimeException ignored) {
        }
        reloadApps();
        rebuildScreen(null);
    }

    @Override
    public final void onLowMemory() {
        super.onLowMemory();
        defaultOutline.evictAll();
        thumbCache.evictAll();
        HistoryStore.bitmapCache.evictAll();
    }

    @Override
    public final void onPause() {
        isLoaded = false;
        Reference ref = activityRef;
        if (ref != null && ref.get() == this) activityRef = null;
        mainHandler.removeCallbacks(minuteRunnable);
        mainHandler.removeCallbacks(keyRepeatRunnable);
        mainHandler.removeCallbacks(recommendationsRunnable);
        mainHandler.removeCallbacks(dismissTask);
        MediaWatcher.playingCount.updateAndGet(new CounterDecrement());
        getUiHandler().removeCallbacks(clockRunnable);
        if (dimScheduled) {
            dimScheduled = false;
            if (focusedView != null) focusedView.animate().cancel();
            if (focusedView != null) focusedView.setAlpha(0f);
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
            leftPanel.post(new ActionRunnable(this, 6));
            try {
                if (prefs.getBoolean("aura_take_mic", true) && prefs.getBoolean("aura_voice", true) && checkSelfPermission(android.Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED) {
                    savePreviousAssistant();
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
                            AlarmManager alarms = (AlarmManager) getSystemService("alarm");
                            PendingIntent broadcast = PendingIntent.getBroadcast(this, 0,
                                    new Intent(this, HelperWatch.class).setAction("aura.tv.launcher.action.HELPER_WATCH"), 201326592);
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
                                    getPackageManager().setApplicationEnabledSetting(pkg, 3, 0);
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
            ReleaseInfo info = null;
            if (saved != null) {
                getSharedPreferences("aura_updater", 0).edit().remove("pending").apply();
                try {
                    JSONObject o = new JSONObject(saved);
                    info = new ReleaseInfo();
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
            boolean myToggle = prefs.getBoolean("aura_root_recs", true);
            ExecutorService executor = HistoryStore.writeExecutor;
            if (myToggle || getSharedPreferences("launcher_settings", 0).getBoolean("aura_history_on", true)) {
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
                ConnectivityManager fcm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                if (fcm != null) {
                    networkCallback = new NetworkWatcher(this);
                    fcm.registerDefaultNetworkCallback(networkCallback);
                }
            } catch (RuntimeException ignored) {
                networkCallback = null;
            }
        }
        boolean myToggle = prefs.getBoolean("aura_root_recs", true);
        ExecutorService executor = HistoryStore.writeExecutor;
        if (myToggle || getSharedPreferences("launcher_settings", 0).getBoolean("aura_history_on", true)) {
            mainHandler.removeCallbacks(recommendationsRunnable);
            mainHandler.postDelayed(recommendationsRunnable, 1500);
        }
        AuraUtil.refreshWeather(this, new ActionRunnable(this, 8));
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
        String state = License.isLicensed(this) ? "licensed" : (License.getLicenseState(this) == 0 ? "demo, days left " + License.daysLeft(this) : "expired");
        long now = System.currentTimeMillis();
        // report the license state when it changes, or at most once an hour
        if (!state.equals(License.cachedHash) || now - License.cachedTime >= 3600000L) {
            License.cachedHash = state;
            License.cachedTime = now;
            new Thread(new TaskRunnable(this, state, 9), "aura-license").start();
        }
        int curHistory = currentTab == 0 ? HistoryStore.getLauncherPrefs(this).getString("aura_history", "").replaceAll("\"x\":\\d+", "\"x\":0").hashCode() : historyHash;
        if (isSearchFocused || computeAppsHash() != appListVersion) {
            isSearchFocused = false;
            reloadApps();
            rebuildScreen(null);
        } else if (currentTab == 0 && curHistory != historyHash) {
            historyChanged = true;
        }
    }
}
