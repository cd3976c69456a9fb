/*
 * Tests AuraActivity's home screen through its views, dialogs and key dispatch, checking the
 * intents it starts and what it writes to the launcher_settings, aura_counts and last_opened
 * preferences. Preferences written before the home screen starts set its options, such as tile
 * style, sort order, hidden apps and idle dim. Helpers find an app's tile by its "app:" + package
 * tag, open a tile's menu by long-pressing it, send a key press and tick a row in the latest app
 * choice dialog.
 */
package aura.tv.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.launcher.ActivityActionTask;
import app.launcher.DelayedHomeTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The home tab, the apps page, the app menus, the choice dialogs, idle dim, Back and HOME. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    static final String FILMS = "com.example.films", MUSIC = "com.example.music", NEWS = "com.example.news";

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("launcher_settings", 0);
    }

    static AuraActivity threeApps() {
        Tv.addApp(FILMS, "Films");
        Tv.addApp(MUSIC, "Music");
        Tv.addApp(NEWS, "News");
        return Tv.startHome();
    }

    static View tile(AuraActivity home, String pkg) {
        // Works for both the home tiles and the apps grid, because both tag an app's view the same
        // way.
        return home.contentFrame.findViewWithTag("app:" + pkg);
    }

    /** Long-presses the tile and returns the menu it opens. */
    static AlertDialog menu(View tile) {
        tile.performLongClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void key(AuraActivity home, int code) {
        // at a TV's uptime: LauncherHelper.remapKeyEvent takes an OK press near time 0 for a scan-code echo
        home.dispatchKeyEvent(new KeyEvent(60000, 60000, KeyEvent.ACTION_DOWN, code, 0));
        // The up comes 100 ms after the down, a length the home screen takes as a short press.
        home.dispatchKeyEvent(new KeyEvent(60000, 60100, KeyEvent.ACTION_UP, code, 0));
    }

    /** Ticks row `row` of the latest app choice dialog and presses OK. */
    static void tickAndOk(int row) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The ListView sits two ViewGroups below the dialog's custom frame, each time as the first
        // child. If that layout changes, this lookup breaks.
        ListView list = (ListView) ((ViewGroup) ((ViewGroup) d.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0);
        shadowOf(list).performItemClick(row);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what OK posted, such as the save and the screen rebuild, before the caller reads
        // preferences.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void homeTabShowsTheHeaderTheTilesInTheChosenStyleAndMoreOpensAllApps() {
        // The inputs button setting 1 is why "Inputs" appears among the header texts. Tile style 2
        // gives a vertical layout with the icon above its caption.
        prefs().edit().putInt("aura_inputs_button", 1).putInt("aura_tile_style", 2).commit();
        AuraActivity home = threeApps();
        List<String> shown = Tv.texts(home.contentFrame);
        assertTrue(shown.containsAll(Arrays.asList("AURA", "Voice", "Inputs", "Launcher", "Android", "Your apps", "Films", "Music", "News", "More")));
        // style 2: the icon over its caption
        LinearLayout films = (LinearLayout) tile(home, FILMS);
        assertEquals(LinearLayout.VERTICAL, films.getOrientation());
        assertTrue(films.getChildAt(0) instanceof ImageView);
        assertEquals("Films", ((TextView) films.getChildAt(1)).getText().toString());
        // the network icon follows the connection
        home.networkIcon.clearColorFilter();
        home.networkCallback.onLost(null);
        ShadowLooper.idleMainLooper();
        assertEquals(new PorterDuffColorFilter(home.theme.inactiveColor, PorterDuff.Mode.SRC_IN), home.networkIcon.getColorFilter());

        // More hides the home layout and shows the row of all apps, with Back at its start
        // focused.
        home.contentFrame.findViewWithTag("more").performClick();
        assertEquals(View.GONE, home.contentLayout.getVisibility());
        assertEquals(View.VISIBLE, home.favoritesRow.getVisibility());
        assertTrue(Tv.texts(home.favoritesRow).containsAll(Arrays.asList("Back", "Films", "Music", "News")));
        assertTrue(home.contentFrame.findViewWithTag("back").isFocused());
    }

    @Test
    public void aTileLaunchesItsAppLeanbackFirstAndCountsIt_andAnAppThatCannotOpenRecordsNothing() {
        Tv.addApp(FILMS, "Films");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName web = new ComponentName("com.example.web", "com.example.web.Main");
        // This activity has only the plain launcher category. It is listed because aura_all_apps
        // is true, and it is opened with the launcher category rather than the leanback one.
        pm.addActivityIfNotPresent(web);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(web, f);
        prefs().edit().putBoolean("aura_all_apps", true).commit();
        AuraActivity home = Tv.startHome();

        tile(home, FILMS).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(FILMS, started.getPackage());
        assertTrue(started.hasCategory(Intent.CATEGORY_LEANBACK_LAUNCHER));
        tile(home, "com.example.web").performClick();
        assertTrue(shadowOf(home).getNextStartedActivity().hasCategory(Intent.CATEGORY_LAUNCHER));
        // Each launch adds one to the package's count in aura_counts and stores a timestamp in
        // last_opened.
        assertEquals(1, home.getSharedPreferences("aura_counts", 0).getInt(FILMS, 0));
        assertTrue(home.getSharedPreferences("last_opened", 0).getLong(FILMS, 0) > 0);

        // the app lost its launcher activity after the list was read
        pm.clearIntentFilterForActivity(web);
        // The activity can no longer be resolved, so the launch fails with a toast. The app's
        // count stays at 1 from its earlier successful launch.
        tile(home, "com.example.web").performClick();
        assertEquals("Cannot open", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(1, home.getSharedPreferences("aura_counts", 0).getInt("com.example.web", 0));
    }

    @Test
    public void appsTabShowsTheVisibleAppsFilteredByTheSearchBoxInTheChosenOrder() {
        Tv.addApp("com.example.secrets", "Secrets");
        // This app's own package is never listed, and Secrets is hidden. Both contain an "s", yet
        // neither matches the filter below.
        Tv.addApp(RuntimeEnvironment.getApplication().getPackageName(), "Launchers");
        prefs().edit().putString("aura_hidden", "com.example.secrets").putInt("aura_sort", 0).commit();
        RuntimeEnvironment.getApplication().getSharedPreferences("aura_counts", 0).edit().putInt(NEWS, 5).commit();
        AuraActivity home = threeApps();

        // Typing switches to tab 1. Sort 0 trace for "s": News has 5 launches and comes first,
        // then Films and Music, which have none, follow by name.
        home.searchBox.setText("s");
        assertEquals(1, home.currentTab);
        // most launched first, then by name
        assertEquals(Arrays.asList("News", "Films", "Music"), Tv.texts(home.appsGrid));
        home.searchBox.setText("mu");
        assertEquals(Arrays.asList("Music"), Tv.texts(home.appsGrid));
        home.searchBox.setText("zzz");
        // When no app matches, the grid shows one "Nothing found" entry.
        assertEquals(Arrays.asList("Nothing found"), Tv.texts(home.appsGrid));
    }

    @Test
    public void appMenusOpenAddRemoveHideShowInfoAndKeepUninstallForUserApps() {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName details = new ComponentName("com.android.settings", "com.android.settings.AppDetails");
        pm.addActivityIfNotPresent(details);
        IntentFilter f = new IntentFilter(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataScheme("package");
        pm.addIntentFilterForActivity(details, f);
        Tv.addApp(NEWS, "News");
        // Marked as a system app, News gets a five-item menu with no Uninstall. A user app such as
        // Films has Uninstall as item 5.
        pm.getInternalMutablePackageInfo(NEWS).applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        AuraActivity home = threeApps();

        List<CharSequence> items = Arrays.asList(shadowOf(menu(tile(home, FILMS))).getItems());
        assertEquals("Uninstall", items.get(5).toString());
        // Item 4 opens the app's details screen with a package: URI. The settings activity
        // registered above lets that intent resolve.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        assertEquals(Uri.parse("package:" + FILMS), shadowOf(home).getNextStartedActivity().getData());
        AlertDialog news = menu(tile(home, NEWS));
        assertEquals(5, shadowOf(news).getItems().length);
        // Item 3 hides the app: it is written to aura_hidden and its tile disappears from the home
        // screen.
        shadowOf(news).clickOnItem(3);
        assertEquals(NEWS, prefs().getString("aura_hidden", null));
        assertFalse(Tv.texts(home.contentFrame).contains("News"));

        // the grid's menu, under a search filter that leaves one app
        home.searchBox.setText("mu");
        AlertDialog music = menu(tile(home, MUSIC));
        assertEquals("Remove from Home", shadowOf(music).getItems()[1].toString());
        // In the grid menu, item 1 toggles home membership. Removing Music leaves only Films, and
        // adding it back puts it at the end of aura_fav.
        shadowOf(music).clickOnItem(1);
        assertEquals(FILMS, prefs().getString("aura_fav", null));
        shadowOf(menu(tile(home, MUSIC))).clickOnItem(1);
        assertEquals(FILMS + "," + MUSIC, prefs().getString("aura_fav", null));
        shadowOf(menu(tile(home, MUSIC))).clickOnItem(0);
        assertEquals(MUSIC, shadowOf(home).getNextStartedActivity().getPackage());
    }

    @Test
    public void arrowsMoveAFavouriteAndOkDropsItWithFocusOnIt() {
        prefs().edit().putString("aura_fav", FILMS + "," + MUSIC + "," + NEWS).commit();
        AuraActivity home = threeApps();
        // Item 1 of a home tile's menu starts moving that favourite.
        shadowOf(menu(tile(home, NEWS))).clickOnItem(1);
        assertEquals(NEWS, home.movingPackage);

        // Each left press swaps the moving app with its left neighbour and saves at once. Trace:
        // F,M,N to F,N,M to N,F,M, and the third press changes nothing.
        key(home, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(FILMS + "," + NEWS + "," + MUSIC, prefs().getString("aura_fav", null));
        key(home, KeyEvent.KEYCODE_DPAD_LEFT);
        key(home, KeyEvent.KEYCODE_DPAD_LEFT); // the first column stops it
        assertEquals(NEWS + "," + FILMS + "," + MUSIC, prefs().getString("aura_fav", null));
        // OK ends the move, focuses the moved tile and leaves the new order on screen, with More
        // last.
        key(home, KeyEvent.KEYCODE_DPAD_CENTER);
        assertNull(home.movingPackage);
        assertTrue(tile(home, NEWS).isFocused());
        assertEquals(Arrays.asList("News", "Films", "Music", "More"), Tv.texts(home.appsSection));
    }

    @Test
    public void homeAppsAndHiddenAppsDialogsSaveTheCheckedAppsInOrder() {
        prefs().edit().putString("aura_fav", NEWS + "," + FILMS).commit();
        AuraActivity home = threeApps();

        new ActivityActionTask(home, 5).run();
        // Ticking Music keeps the saved order of News and Films and adds Music at the end, not in
        // the dialog's alphabetical order.
        tickAndOk(1); // rows by name: Films, Music, News
        assertEquals(NEWS + "," + FILMS + "," + MUSIC, prefs().getString("aura_fav", null));
        new DelayedHomeTask(home, 15).run();
        // Row 0 is Films in the hidden-apps dialog, which also lists apps by name.
        tickAndOk(0);
        assertEquals(FILMS, prefs().getString("aura_hidden", null));
        // The screen is rebuilt on the home tab to show that hiding also takes Films off the home
        // row.
        home.currentTab = 0;
        home.rebuildScreen(null);
        assertEquals(Arrays.asList("News", "Music", "More"), Tv.texts(home.appsSection));
    }

    @Test
    public void idleDimFadesAfterTheChosenDelayAndAKeyOrTouchWakesIt() {
        // With setting 1, nothing is dimmed at 119 s and the dim is up by 121 s. The overlay is
        // placed on the left panel.
        prefs().edit().putInt("aura_idle_dim", 1).commit(); // 2 minutes
        AuraActivity home = threeApps();
        ShadowLooper.idleMainLooper(119, TimeUnit.SECONDS);
        assertFalse(home.dimScheduled);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(home.dimScheduled);
        assertEquals(home.leftPanel, home.dimOverlay.getParent());

        // The key that wakes the screen is consumed, and a new 2-minute wait begins from it.
        assertTrue(home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));
        assertFalse(home.dimScheduled);
        ShadowLooper.idleMainLooper(121, TimeUnit.SECONDS);
        assertTrue(home.dimScheduled);
        home.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertFalse(home.dimScheduled);

        // "never": the next key schedules nothing
        prefs().edit().putInt("aura_idle_dim", 0).commit();
        key(home, KeyEvent.KEYCODE_DPAD_RIGHT);
        ShadowLooper.idleMainLooper(60, TimeUnit.MINUTES);
        assertFalse(home.dimScheduled);
    }

    @Test
    public void backClosesMoreOrReturnsHomeAndHomeKeepsOrRebuildsTheScreen() {
        AuraActivity home = threeApps();
        Intent homeKey = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        View screen = home.contentFrame.getChildAt(0);
        // With nothing changed, a HOME intent keeps the same screen view instead of rebuilding it.
        home.onNewIntent(homeKey);
        assertEquals(screen, home.contentFrame.getChildAt(0));

        home.contentFrame.findViewWithTag("more").performClick();
        home.searchBox.setText("mu");
        // The first Back leaves the search tab for tab 0 but leaves More open. The second closes
        // More and puts focus back on the More tile.
        home.onBackPressed();
        assertEquals(0, home.currentTab);
        assertEquals(View.VISIBLE, home.favoritesRow.getVisibility());
        home.onBackPressed();
        assertEquals(View.GONE, home.favoritesRow.getVisibility());
        assertTrue(home.contentFrame.findViewWithTag("more").isFocused());

        screen = home.contentFrame.getChildAt(0);
        Tv.addApp("com.example.games", "Games");
        // The package broadcast marks the screen as stale. The next HOME intent then builds a new
        // view that includes Games.
        home.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.games")));
        ShadowLooper.idleMainLooper();
        home.onNewIntent(homeKey);
        assertTrue(screen != home.contentFrame.getChildAt(0));
        assertTrue(Tv.texts(home.appsSection).contains("Games"));
    }
}
