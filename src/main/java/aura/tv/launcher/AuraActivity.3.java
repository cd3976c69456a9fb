/*
 * Builds the whole TV launcher screen in code, with no layout files: a shared header with search,
 * shortcut pills, a network icon and a clock, above a scrolling body. The body shows the home
 * screen, the apps page or the settings split, chosen by currentTab. rebuildScreen is the central
 * entry point. On every call it reads SharedPreferences, recomputes the theme, keeps the
 * background layer while the wallpaper key is unchanged, and replaces everything inside
 * contentFrame. Many public fields hold views of the latest build and are reassigned on each
 * rebuild; every listener object created here receives this activity. Helpers build carousels that
 * load covers lazily, focusable tiles, option rows that cycle a stored preference, and the
 * filtered, sorted app list.
 */
package aura.tv.launcher;

import app.launcher.ActionClickListener;
import app.launcher.ActionRunnable;
import app.launcher.ActivityActionTask;
import app.launcher.AppEntry2;
import app.launcher.AppSortComparator;
import app.launcher.AuraUtil;
import app.launcher.BitmapCache;
import app.launcher.BitmapDecodeTask;
import app.launcher.FocusAwareFrameLayout;
import app.launcher.FocusBackgroundListener;
import app.launcher.FocusEdgeListener;
import app.launcher.FocusHintListener;
import app.launcher.HistoryStore;
import app.launcher.ItemInfo;
import app.launcher.KeyNavListener;
import app.launcher.LauncherHelper;
import app.launcher.LongClickHandler;
import app.launcher.OptionCycler;
import app.launcher.PeriodicTask;
import app.launcher.RootTvHelper;
import app.launcher.RowConfig;
import app.launcher.RowFocusListener;
import app.launcher.RowFocusRunnable;
import app.launcher.RunnableClickListener;
import app.launcher.ScreenStateReceiver;
import app.launcher.SearchEditorActionListener;
import app.launcher.SearchTextWatcher;
import app.launcher.TaskRunnable;
import app.launcher.TaskRunner;
import app.launcher.ThemeColors;
import app.launcher.ToolbarClickListener;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

/**
 * Лаунчер для ТВ; экраны:
 *  0 ГЛАВНАЯ
 *  1 ПРИЛОЖЕНИЯ
 *  2 НАСТРОЙКИ
 */
public class AuraActivity extends Activity {
    /**
     * English labels for the settings categories, used for any system language other than Russian;
     * a label's position is the index stored in pendingAction and used in the tile tag
     * "cat"+index.
     */
    public static final String[] sectionNames = {"Appearance", "Wallpaper", "Home screen", "Apps", "Voice and search",
            "Remote and buttons", "License", "About"};
    public static final int[] delayOptions = {0, 2, 5, 10, 30};
    /**
     * Static, so a single cache is shared by every instance of the activity for as long as the
     * process lives.
     */
    public static final BitmapCache bitmapCache = new BitmapCache(6291456, 0);
    public static final int[] timerOptions = {0, 5, 15, 30, 60, 180, 360};
    public static final String[] styleNames = {"Classic", "Thin", "Bold", "Two lines", "Compact"};
	public boolean historyChanged=false; public int historyHash=0;
    // 0=ГЛАВНАЯ 1=ПРИЛОЖЕНИЯ 2=НАСТРОЙКИ
    public int currentTab = 0;
    public int pendingAction = 0;   // выбранный раздел настроек
    public int focusIndex = -1;
    // ---- Приложения ----
    public final ArrayList allApps = new ArrayList<AppEntry2>();
    public long lastKeyTime = 0;
    public boolean needsRefresh;
    /**
     * Becomes true after the first rebuildScreen and is not reset in this code, so the fade-in
     * runs once per activity instance.
     */
    public boolean contentShown;
    /**
     * Separate from the lazily created handler returned by getUiHandler; both post to the main
     * looper.
     */
    public final Handler mainHandler = new Handler(android.os.Looper.getMainLooper());
    /**
     * rebuildScreen stores the composed wallpaper key of the last background build here, or null.
     * It compares against this value to decide whether the background layer must be rebuilt.
     */
    public String lastFocusTag;
    public ThemeColors theme;
    public int dragIndex = -1;
    /**
     * Written back into the newly created search box on each rebuild; filterApps lowercases it
     * before matching.
     */
    public String searchQuery = "";            // поиск на «Приложения»
    public boolean isSearchFocused;
    public SharedPreferences prefs;
    // ---- Главная ----
    public FocusAwareFrameLayout adapter;
    public FrameLayout rightPanel;         // фон
    public ScrollView scrollView;
    // ---- Общее ----
    public FrameLayout leftPanel;
    public FrameLayout contentFrame;
    public Handler handler;
    public View lastFocusedView;
    /**
     * Holds the header's network status icon, recreated on each rebuild with its tint chosen from
     * isNetworkAvailable.
     */
    public ImageView wallpaperImage;
    public ScreenStateReceiver screenReceiver;
    public LinearLayout appsSection;
    public LinearLayout extraSection;
    public LinearLayout contentLayout;
    public LinearLayout favoritesRow;
    public LinearLayout sidePanel;
    public ActivityActionTask pendingTask;
    /**
     * Wallpaper image inside rightPanel and always its first child when present; it is kept across
     * rebuilds while the wallpaper part of the key is unchanged.
     */
    public ImageView wallpaperView;
    public EditText searchBox;
    public LinearLayout headerLayout;
    public TextView greetingTitle;
    public int appCount;
    /**
     * -1 until the first rebuildScreen finishes; afterwards, the elapsed real time of the latest
     * build in milliseconds.
     */
    public long buildDurationMs = -1;
    public final TaskRunnable actionListener = new TaskRunnable(this, 2);
    public final ActionRunnable clockRunnable = new ActionRunnable(this, 10);
    public final ActionRunnable keyRepeatRunnable = new ActionRunnable(this, 13);
    public final PeriodicTask minuteRunnable = new PeriodicTask(this, 1);
    public final HashMap appIconCache = new HashMap();
    public final HashMap appLabelCache = new HashMap();
    public final HashMap itemCache = new HashMap();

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
        if (wKey == null ? (lastFocusTag != null) : !wKey.equals(lastFocusTag)) {
            // Те же обои: картинку оставляем, убираем только слои поверх неё.
            String prevW = lastFocusTag;
            // Same wallpaper means the stored key starts with the current wallpaper key plus "|",
            // for example "W|dim=1|light=false" against W. In that case only the overlays above
            // the image are removed, so the picture is not decoded again.
            boolean sameWall = getWallpaperKey() != null && wallpaperView != null
                    && prevW != null && prevW.startsWith(getWallpaperKey() + "|");
            if (!sameWall) { rightPanel.removeAllViews(); wallpaperView = null; }
            else            while (rightPanel.getChildCount() > 1) rightPanel.removeViewAt(rightPanel.getChildCount() - 1);
            // Stored before aura_wallpaper is read, and that preference is not part of the key, so
            // toggling it alone does not make this block run again.
            lastFocusTag = wKey;
            if (prefs.getBoolean("aura_wallpaper", true)) {
                // картинка декодируется в фоне под ширину экрана
                if (wallpaperView == null || wallpaperView.getParent() == null) {
                    wallpaperView = new ImageView(this);
                    wallpaperView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    wallpaperView.setImportantForAccessibility(2);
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
        searchBar.addView(createIconView(2, theme.accent, Gravity.CENTER_VERTICAL));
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
        searchBox.setImeOptions(3);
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
            top.addView(createIconRow("pillI", R.drawable.ic_livetv, LauncherHelper.pickLocalized("Входы", "Inputs"), new ActivityActionTask(this, 10)), buildLayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dpToPx(32), 0f, 0, 0, 0, 0));
        }
        // The pills are tagged "pillI", "pillL" and "pillA", which rebuildScreen can use as focus
        // targets after a rebuild.
        top.addView(createIconRow("pillL", R.drawable.ic_home_settings, LauncherHelper.pickLocalized("Лаунчер", "Launcher"), new ActivityActionTask(this, 11)), buildLayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dpToPx(32), 0f, 14, 0, 0, 0));
        top.addView(createIconRow("pillA", R.drawable.ic_settings, "Android", new ActionRunnable(this, 0)), buildLayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dpToPx(32), 0f, 8, 0, 0, 0));
        // Wi-Fi: значок со статусом (акцент — сеть есть, приглушённый — нет)
        boolean online = isNetworkAvailable();
        // The tint reflects isNetworkAvailable at build time; the view is also kept in
        // wallpaperImage.
        wallpaperImage = new ImageView(this);
        wallpaperImage.setImageResource(R.drawable.ic_wifi);
        wallpaperImage.setColorFilter(online ? theme.accent : theme.textMuted);
        wallpaperImage.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(20), dpToPx(20)));
        ImageView wifi = wallpaperImage;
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
            // code that uses greetingTitle must allow for that.
            greetingTitle = null;
            headerLayout.addView(buildClockView(false), buildLayoutParams(-2, -2, 0f, -3, 0, 0, 0));
            String greetText = AuraUtil.buildWeatherText(this);
            if (!greetText.isEmpty()) {
                greetingTitle = makeText(greetText, 15, primaryTextColor(), false);
                headerLayout.addView(greetingTitle, buildLayoutParams(-2, -2, 0f, 0, 4, 0, 22));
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
            refreshRecommendations();

            content = tab;
            updatePanels();
        } else if (currentTab == 1) {
            // ----- ПРИЛОЖЕНИЯ: сетка -----
            LinearLayout tab = newLinearLayout(true);
            LinearLayout apps = newLinearLayout(true);
            addHeader(LauncherHelper.pickLocalized("Приложения", "Apps"), LauncherHelper.pickLocalized("Всё необходимое — в одной удобной сетке", "Everything you need in one grid"), apps);
            tab.addView(apps);
            tab.addView(buildSettingsPage());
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
            String[] NAMES = "ru".equals(Locale.getDefault().getLanguage()) ? sectionNamesRu : sectionNames;
            for (int idx = 0; idx < NAMES.length; idx++) {
                final String nameFinal = NAMES[idx];
                // Each category tile is tagged "cat"+index, so rebuildScreen("cat3") refocuses the
                // fourth category; the tile at pendingAction is created with the selected
                // background.
                LinearLayout item = createTile("cat"+idx, idx == pendingAction, new RowFocusRunnable(this, idx, left));
                item.setOrientation(LinearLayout.HORIZONTAL);
                item.setGravity(Gravity.CENTER_VERTICAL);
                item.setPadding(dpToPx(12), 0, dpToPx(10), 0);
                TextView label = makeText(nameFinal, 12, theme.text, idx==pendingAction);
                item.addView(label, new LinearLayout.LayoutParams(0, -2, 1f));
                item.addView(createIconView(6, theme.textMuted, Gravity.CENTER_VERTICAL));
                item.setOnFocusChangeListener(new RowFocusListener(this, idx, left));
                item.setOnKeyListener(new KeyNavListener(this, 0));
                left.addView(item, buildLayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(38), 0f, 0,idx==0?0:3,0,0));
            }
            split.addView(left, new LinearLayout.LayoutParams(dpToPx(210), LinearLayout.LayoutParams.WRAP_CONTENT, 0f));
            // Правая часть
            adapter = new FocusAwareFrameLayout(this,this);
            split.addView(adapter, buildLayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f, 12, 0, 0, 0));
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
            applyRoundedClip(poster, 8);
            card.addView(poster, new LinearLayout.LayoutParams(dpToPx(92), dpToPx(128)));
            // The count of cards already added decides eager loading, so with eager at 18, cards 0
            // to 17 load at once and later ones wait in deferred.
            if (carousel.getChildCount() < eager) {
                // первые обложки грузим сразу, остальные — отложенно
                HistoryStore.loadCover(it.packageName, poster, dpToPx(92));
            } else {
                final ItemInfo ie = it; final ImageView pe = poster;
                deferred.add(new TaskRunner(this, ie, pe, 2));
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
        ThemeColors tc = theme;
        int rp = LauncherHelper.clampIndex(prefs.getInt("aura_radius", 1), 3);
        int rr = dpToPx(new float[]{8, 14, 22}[rp]);
        t.setBackground(LauncherHelper.createFocusDrawable(tc, rr, isSelected));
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
        // Hidden apps are matched by label, while the query is matched as a substring of the
        // lowercased package name; an empty query keeps every app that is not hidden. Returns a
        // new list sorted by the comparator chosen with aura_sort (default 0), leaving allApps in
        // its own order.
        HashSet hidden = loadHiddenApps();
        ArrayList out = new ArrayList<AppEntry2>();
        String q = searchQuery.toLowerCase(Locale.getDefault());
        for (AppEntry2 ai : (ArrayList<AppEntry2>) allApps) {
            if (hidden.contains(ai.label)) continue;
            if (!q.isEmpty() && !ai.packageName.toLowerCase(Locale.getDefault()).contains(q)) continue;
            out.add(ai);
        }
        int o = prefs.getInt("aura_sort", 0);
        java.util.Collections.sort(out, new AppSortComparator(this, o));
        return out;
    }

}
