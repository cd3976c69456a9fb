/*
 * Robolectric tests for the settings tab of AuraActivity. Each test builds a TV with two apps,
 * opens settings with the Launcher pill, and then moves through the eight category entries "cat0"
 * to "cat7" and the rows in the section pane. Views are found by tag in contentFrame. The helpers
 * focus and click them, read the value text at the right end of a row, and drive the latest
 * AlertDialog, pumping the main looper after each step so that posted rebuilds have happened. The
 * tests check the stored preference, the label shown, and where the focus ends up after the screen
 * is rebuilt.
 */
package aura.tv.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.launcher.AuraUtil;
import app.launcher.LauncherHelper;
import app.launcher.License;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

/** The settings tab: its eight sections, and what each row shows and does. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The home activity under test, set by openSettings; every other helper reads views from it.
     */
    AuraActivity a;

    /** A TV with two apps; the user moves to the Launcher pill and presses OK. */
    private void openSettings() {
        Tv.addApp("com.example.films", "Films");
        Tv.addApp("com.example.music", "Music");
        a = Tv.startHome();
        View pill = view("pillL");
        pill.requestFocus();
        pill.performClick();
        // Runs the tasks posted by the click, so the settings tab is built before the test looks
        // at it.
        idle(0);
    }

    private void idle(long ms) {
        // Advances the main looper's clock by ms and runs every task due by then. With 0 it runs
        // only the tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private View view(String tag) {
        // Looks up views only inside contentFrame, so header pills outside it are not found by
        // tag.
        return a.contentFrame.findViewWithTag(tag);
    }

    private Object focusedTag() {
        // The tag of whatever view holds the window focus, used to check that focus survives a
        // rebuild.
        return a.getWindow().getDecorView().findFocus().getTag();
    }

    /** Focuses the view and presses OK on it. */
    private void click(String tag) {
        view(tag).requestFocus();
        // Looks the view up twice because the helper holds no reference between steps. The click
        // runs with the focus already on it, as a remote's OK press would.
        view(tag).performClick();
        idle(0);
    }

    /** The text at the right end of a row. */
    private String value(String tag) {
        ArrayList<String> texts = Tv.texts(view(tag));
        // The last text in the row is taken as its value, for example "Mint" or "5 minutes".
        return texts.get(texts.size() - 1);
    }

    private static String dialogTitle() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    private static void press(int button) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(button).performClick();
        // Idles the looper so any rebuild the button posts has run before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sectionsFollowTheFocusedCategoryAndTheFocusSurvivesARebuild() {
        openSettings();
        assertEquals(2, a.currentTab);
        // Settings opens on tab 2 with the first category focused and the appearance section,
        // which holds "resetlook", shown.
        assertEquals("cat0", focusedTag());
        assertNotNull(view("resetlook"));
        // moving down the categories switches the section 110 ms after the focus stops
        view("cat3").requestFocus();
        // The section switches 110 ms after the focus stops: at 100 ms the Home and Apps rows are
        // not there yet, and at 110 ms they are.
        idle(100);
        assertNull(view("row:hidden"));
        idle(10);
        assertNotNull(view("row:hidden"));
        // Switching sections must not remove the launcher's own posted dismissTask from
        // mainHandler.
        assertTrue("the launcher's own timers stay", a.mainHandler.hasCallbacks(a.dismissTask));
        // right goes into the section
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // DPAD right moves from the category list into the first row of the new section.
        assertEquals("row:aura_cols", focusedTag());
        // OK on a category opens it at once and moves into it
        view("cat4").performClick();
        // OK on a category opens its section without the 110 ms wait and moves the focus into its
        // first row.
        assertEquals("row:aura_voice", focusedTag());
        click("row:aura_voice");
        // The toggle turns aura_voice off, the focus stays on the rebuilt row, and no Voice pill
        // appears in the header.
        assertFalse(a.prefs.getBoolean("aura_voice", true));
        assertEquals("row:aura_voice", focusedTag());
        assertNull("no Voice pill in the header", view("voice"));
        // The expected first row of each of the eight sections, indexed by category number.
        String[] firstRows = {"theme0", "wall:0", "row:aura_clock_style", "row:aura_cols", "row:aura_voice",
                "row:aura_take_home", "row:licstatus", "row:update"};
        for (int i = 0; i < 8; i++) {
            view("cat" + i).performClick();
            assertNotNull(view(firstRows[i]));
            // Walks up from the focused view until it reaches sectionPane. If the focus is outside
            // the pane, getParent eventually returns a non-View and the cast fails the test.
            View focus = a.getWindow().getDecorView().findFocus();
            while (focus != a.sectionPane) focus = (View) focus.getParent();
        }
    }

    @Test
    public void appearanceOptionsCycleAndTheThemeRedrawsTheScreen() {
        openSettings();
        // Clicking the focus-colour row moves it from option 0 ("Mint") to option 1 ("Blue") and
        // applies that colour to the live theme.
        assertEquals("Mint", value("row:aura_focus"));
        click("row:aura_focus");
        assertEquals(1, a.prefs.getInt("aura_focus", 0));
        assertEquals("Blue", value("row:aura_focus"));
        assertEquals(LauncherHelper.focusColors[1], a.theme.accent);
        assertEquals("row:aura_focus", focusedTag());
        // Theme 2 is a light theme: the tile's name is redrawn with the new primary text colour
        // and the focus stays on it.
        click("theme2");
        assertEquals(2, a.prefs.getInt("aura_theme", 0));
        assertEquals("theme2", focusedTag());
        TextView name = (TextView) ((ViewGroup) view("theme2")).getChildAt(0);
        assertEquals(LauncherHelper.buildTheme(a.prefs).primaryText, name.getCurrentTextColor());
        assertTrue(a.theme.light);
        // Turning hints on adds a hint line containing "Navigate" at the bottom of the screen.
        click("row:aura_hints");
        assertTrue(Tv.texts(a.contentFrame).get(Tv.texts(a.contentFrame).size() - 1).contains("Navigate"));
    }

    @Test
    public void wallpaperThumbnailsPreviewOnFocusAndTheChoiceIsKept() throws Exception {
        // Resets the static wallpaper state so seeding runs again in this process. The seeding
        // runs on the "aura-walls" thread, and the test joins that thread before adding its own
        // picture.
        AuraUtil.wallpapersSeeding = false;   // a fresh process seeds the built-in pictures
        AuraUtil.cachedWallpapers = null;
        openSettings();
        join("aura-walls");
        File own = new File(AuraUtil.getWallpaperDir(a), "my-photo.png");
        try (InputStream in = a.getAssets().open("aura_wallpapers/aura-green.png")) {
            Files.copy(in, own.toPath());
        }
        view("cat1").performClick();
        // Four thumbnails, indexed 0 to 3, so "wall:4" must be absent.
        assertNotNull(view("wall:3"));   // the theme's own, two built-in, and my-photo.png
        assertNull(view("wall:4"));
        // Choosing thumbnail 3 stores index 3. The "wallpaper" thread is then joined so the
        // loading is finished before the previews are checked.
        click("wall:3");
        assertEquals(3, a.prefs.getInt("aura_own_wall", 0));
        assertEquals("wall:3", focusedTag());
        join("wallpaper");
        idle(0);
        view("wall:1").requestFocus();
        // Focusing thumbnail 1 previews it: focusIndex becomes 1 and the view shows the bitmap
        // loaded at half the screen width. assertSame expects loadWallpaper to return the same
        // instance as the one shown.
        assertEquals(1, a.focusIndex);
        int half = a.getResources().getDisplayMetrics().widthPixels / 2;
        assertSame(a.loadWallpaper(a.getWallpaperFile(1), half), ((BitmapDrawable) a.wallpaperView.getDrawable()).getBitmap());
        click("row:aura_wall_slide");
        // Leaving the thumbnails for another row ends the preview (focusIndex -1). The slideshow
        // option 1 reads "5 minutes", and the chosen wallpaper stays at 3.
        assertEquals(-1, a.focusIndex);
        assertEquals(1, a.prefs.getInt("aura_wall_slide", 0));
        assertEquals("5 minutes", value("row:aura_wall_slide"));
        assertEquals(3, a.prefs.getInt("aura_own_wall", 0));
        // Back from a previewed thumbnail brings the chosen wallpaper back on the home tab
        view("wall:1").requestFocus();
        a.onBackPressed();
        assertEquals(-1, a.focusIndex);
        int full = a.getResources().getDisplayMetrics().widthPixels;
        // After Back from a preview, the chosen wallpaper 3 is shown again at full screen width.
        assertSame(a.loadWallpaper(a.getWallpaperFile(3), full), ((BitmapDrawable) a.wallpaperView.getDrawable()).getBitmap());
    }

    private static void join(String thread) throws InterruptedException {
        // Waits for every live thread with this name. If none is running, it returns at once.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (thread.equals(t.getName())) t.join();
    }

    @Test
    public void homeAndAppsTogglesChangeTheHomeScreenAndOpenTheAppDialogs() {
        // Registers a launcher activity directly with the package manager instead of through
        // Tv.addApp. The test expects it on the home screen once "all apps" is turned on.
        ComponentName phone = new ComponentName("com.example.phone", "com.example.phone.Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(phone);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(phone, launcher);
        openSettings();
        view("cat3").performClick();
        click("row:aura_all_apps");
        assertTrue(a.prefs.getBoolean("aura_all_apps", false));
        click("row:hidden");
        assertEquals("Hide apps", dialogTitle());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        view("cat2").performClick();
        // The Apps on Home row is expected to count 3 with the phone app present. Its dialog is
        // only opened and dismissed.
        assertEquals("3", value("row:favs"));
        click("row:favs");
        assertEquals("Apps on Home", dialogTitle());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        a.onBackPressed();
        // Back from settings returns to tab 0, where the phone app's tile is now shown.
        assertEquals(0, a.currentTab);
        assertNotNull(view("app:com.example.phone"));
    }

    @Test
    public void voiceRemoteLicenseAndAboutRowsShowTheirValueAndRunTheirAction() {
        // An app under this package name is installed before settings opens. The Google search row
        // then reads "on", and clicking it asks to turn that search off.
        Tv.addApp("com.google.android.katniss", "Google");
        openSettings();
        view("cat4").performClick();
        assertEquals("none", value("row:assistbtn"));
        click("row:assistbtn");
        // Clicking the assistant row writes the launcher's voice service to Settings.Secure
        // "assistant" and relabels the row, with the focus kept on it.
        assertEquals(a.voiceServiceComponent().flattenToString(), Settings.Secure.getString(a.getContentResolver(), "assistant"));
        assertEquals("AURA TV", value("row:assistbtn"));
        assertEquals("row:assistbtn", focusedTag());
        assertEquals("on", value("row:googlesearch"));
        click("row:googlesearch");
        assertEquals("Turn Google search off", dialogTitle());
        view("cat5").performClick();
        click("row:ownhome");
        // The own-home row only reports by toast that the TV's home screen is already off.
        assertEquals("The TV's own home screen is switched off on this TV", ShadowToast.getTextOfLatestToast());
        click("row:micbtn");
        assertEquals("Press the remote's microphone button", dialogTitle());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        click("row:keymap");
        assertEquals("Remap a button", dialogTitle());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        view("cat6").performClick();
        // The licence section shows the device id on its second text line, and opening it installs
        // the action 9 poll in appCache with a callback pending on mainHandler.
        assertEquals("Device ID: " + License.deviceId(a), Tv.texts(view("row:licstatus")).get(1));
        assertEquals(9, a.appCache.action);
        assertTrue("the payment poll runs while the section is open", a.mainHandler.hasCallbacks(a.appCache));
        click("row:lickey");
        assertEquals("Activation code", dialogTitle());
        view("cat7").performClick();
        // The About section reports the version as "1.0"; the diagnostics dialog lists 3 apps.
        assertEquals("1.0", value("row:update"));
        click("row:diag");
        assertEquals("Diagnostics", dialogTitle());
        assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("Apps in the list: 3"));
    }

    @Test
    public void resetRowsPutTheirGroupBackToTheDefaultsAndTheRowsShowThem() {
        openSettings();
        click("row:aura_focus");
        click("row:aura_radius");
        // After the focus colour and corner radius are changed, the reset removes both keys, the
        // rows show their defaults ("Mint", "Medium"), and the focus stays on "resetlook".
        click("resetlook");
        assertEquals("Reset appearance?", dialogTitle());
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(a.prefs.contains("aura_focus"));
        assertFalse(a.prefs.contains("aura_radius"));
        assertEquals("Mint", value("row:aura_focus"));
        assertEquals("Medium", value("row:aura_radius"));
        assertEquals("resetlook", focusedTag());
        // One mic key and two comma-separated button mappings are stored, so the rows count "1"
        // and "2". apply() is enough because the rows read the same in-memory preferences.
        a.prefs.edit().putString("aura_mic_keys", "0:600").putString("aura_button_map", "23:0=home,4:158=back").apply();
        view("cat5").performClick();
        assertEquals("1", value("row:micbtn"));
        assertEquals("2", value("row:keymap"));
        click("row:micbtn");
        // The neutral button in each dialog clears that group's key, and the row then reads
        // "none".
        press(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(a.prefs.contains("aura_mic_keys"));
        assertEquals("none", value("row:micbtn"));
        assertEquals("row:micbtn", focusedTag());
        click("row:keymap");
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("none", value("row:keymap"));
        a.prefs.edit().putInt("aura_cols", 7).putBoolean("aura_enabled", false).apply();
        view("cat7").performClick();
        // The general reset removes aura_cols but leaves aura_enabled false, so that key is kept
        // through a reset.
        click("row:reset");
        assertFalse(a.prefs.contains("aura_cols"));
        assertFalse(a.prefs.getBoolean("aura_enabled", true));
        assertEquals("row:reset", focusedTag());
    }

    @Test
    public void optionRowsShowAStrayValueAsTheFirstOptionAndWrapAround() {
        openSettings();
        // Stores values that are not among the offered options: 12 tiles per row and 8 columns.
        a.prefs.edit().putInt("aura_tile_row", 12).putInt("aura_cols", 8).apply();
        view("cat2").performClick();
        // The stray 12 is shown as the first option, "5". One click moves it to 6, and the same
        // row view is relabelled in place instead of being rebuilt.
        assertEquals("5", value("row:aura_tile_row"));
        View row = view("row:aura_tile_row");
        click("row:aura_tile_row");
        assertEquals(6, a.prefs.getInt("aura_tile_row", 0));
        assertSame("the label changes in place", row, view("row:aura_tile_row"));
        assertEquals("6", value("row:aura_tile_row"));
        view("cat3").performClick();
        click("row:aura_cols");
        // From the stray 8 columns, the test expects the click to land on 3.
        assertEquals(3, a.prefs.getInt("aura_cols", 0));
        assertEquals("3", value("row:aura_cols"));
    }
}
