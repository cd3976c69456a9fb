/*
 * Tests HomeKeyService under Robolectric by binding it through the accessibility client interface
 * to a fake system connection, then feeding it key events, window-state events and broadcasts.
 * Each test checks which activities the service starts, which global actions it performs, what it
 * saves in the launcher_settings preferences and whether it asks for key filtering. The reset
 * method clears static fields in the service, LauncherHelper, AuraActivity and AuraSearchActivity
 * and advances the main looper's clock by 20 s, so every test starts from the same settled state.
 * A test must call connect() before using svc, and started() drains the started-activity queue so
 * each assertion sees only what the last step launched.
 */
package aura.tv.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.IAccessibilityServiceClient;
import android.accessibilityservice.IAccessibilityServiceConnection;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import app.launcher.ActivityActionTask;
import app.launcher.InstalledApp;
import app.launcher.DelayedHomeTask;
import app.launcher.LauncherHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HomeKeyServiceTest {
    static final String VOICE = "com.google.android.katniss";
    static final int FILTER = AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS;

    /** The system's side of the accessibility binding: it keeps the service's info. */
    static class Connection extends IAccessibilityServiceConnection.Default {
        /**
         * Starts with no flags, so the FILTER bit reads 0 until the service writes new info
         * through setServiceInfo.
         */
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        /**
         * How many of the next getServiceInfo calls answer null. Because of the post-decrement, a
         * value of 2 gives two nulls and the third call returns info.
         */
        int nullAnswers;

        @Override public AccessibilityServiceInfo getServiceInfo() {
            return nullAnswers-- > 0 ? null : info;
        }

        /**
         * Replaces the whole info object, so the tests read conn.info.flags to see the flags the
         * service last asked for.
         */
        @Override public void setServiceInfo(AccessibilityServiceInfo i) {
            info = i;
        }
    }

    Application app;
    Connection conn = new Connection();
    ServiceController<HomeKeyService> controller;
    HomeKeyService svc;

    @Before
    public void reset() {
        // The static fields below are read by the service and the activities. Clearing them means
        // no test starts with a leftover teach callback, home suppression window, home activity or
        // running search.
        app = RuntimeEnvironment.getApplication();
        LauncherHelper.keyTeachCallback = null;
        HomeKeyService.homeSuppressUntil = 0;
        AuraActivity.activityRef = null;
        AuraSearchActivity.activeInstance = null;
        AuraSearchActivity.lastVoiceStart = 0;
        // The TV has been on a while, as the debounce and the assistant's 10 s rule expect.
        idle(20000);
    }

    /** Binds the service as the system does when it is switched on: onBind, then init. */
    void connect() throws Exception {
        // The service is only created here. It is not connected until the client's init below is
        // called.
        controller = Robolectric.buildService(HomeKeyService.class).create();
        IAccessibilityServiceClient client = IAccessibilityServiceClient.Stub.asInterface(
                controller.get().onBind(new Intent("android.accessibilityservice.AccessibilityService")));
        // Passes the fake connection with connection id 7 and a fresh token, which is how the
        // system hands the service its connection.
        client.init(conn, 7, new Binder());
        // Runs what init posted to the main looper. The service only sees its connection after
        // that message runs, so svc is read afterwards.
        idle(0);
        svc = controller.get();
        // Discards anything the service launched while connecting, so the first assertion in a
        // test sees only the launch its own step caused.
        started();
    }

    static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs every task that comes due, which
        // also moves SystemClock forward. The debounce and retry timings in the tests rely on
        // this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The last activity started since the previous call, or null. */
    Intent started() {
        // Keeps only the last intent in the queue and drops the earlier ones, so two launches from
        // one step show up as the later one.
        Intent last = null;
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) last = i;
        return last;
    }

    String startedClass() {
        Intent i = started();
        // Returns null when nothing was started, so tests can pass it straight to assertEquals or
        // assertNull.
        return i == null ? null : i.getComponent().getClassName();
    }

    void assertVoiceSearch() {
        Intent i = started();
        assertEquals(AuraSearchActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getBooleanExtra("voice", false));
    }

    /** Down and up of one key, as the remote sends them; returns whether the down was consumed. */
    boolean press(int code, int scan) {
        long t = SystemClock.uptimeMillis();
        // Device id -1 and the given scan code, with the same timestamp for down and up. Only the
        // down's result is returned, and the up's result is ignored.
        boolean down = svc.onKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0, 0, -1, scan));
        svc.onKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, code, 0, 0, -1, scan));
        return down;
    }

    void window(String pkg, String cls) {
        // The same event type the system sends when a window comes to the front; the service
        // decides what to do from the package and class name alone.
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName(pkg);
        e.setClassName(cls);
        svc.onAccessibilityEvent(e);
    }

    SharedPreferences prefs() {
        // The same preferences file the service reads its switches, button map and last key from.
        return app.getSharedPreferences("launcher_settings", 0);
    }

    AuraActivity homeWithTwoApps() {
        Tv.addApp("com.example.films", "Films");
        Tv.addApp("com.example.music", "Music");
        // The system lists the enabled helper, so the dialogs show the last key it saw.
        Settings.Secure.putString(app.getContentResolver(), "enabled_accessibility_services",
                app.getPackageName() + "/.HomeKeyService");
        return Tv.startHome();
    }

    @Test
    public void homeKeysAndTheStockHomeOpenTheLauncherExceptRightAfterItStartedAnApp() throws Exception {
        AuraActivity home = homeWithTwoApps();
        connect();
        // Scan 102 comes with KEYCODE_HOME here. The press is consumed and the launcher's own
        // activity is started.
        assertTrue(press(KeyEvent.KEYCODE_HOME, 102));
        assertEquals(AuraActivity.class.getName(), startedClass());
        assertTrue(press(KeyEvent.KEYCODE_BUTTON_2, 0));
        assertEquals(AuraActivity.class.getName(), startedClass());
        // A stock home window coming to the front counts like a home press and brings the launcher
        // back.
        window("com.google.android.tvlauncher", "com.google.android.tvlauncher.MainActivity");
        assertEquals(AuraActivity.class.getName(), startedClass());
        // The launcher opens Films; the stock home flashing up meanwhile is left alone for 5 s.
        home.launchApp((InstalledApp) home.allApps.get(0));
        assertEquals("com.example.films", started().getComponent().getPackageName());
        // Right after the launcher opened Films, the same stock home window starts nothing.
        window("com.google.android.tvlauncher", "com.google.android.tvlauncher.MainActivity");
        assertNull(started());
        idle(5000);
        // Five seconds later the suppression is over, yet this settings screen of the stock home
        // starts nothing, while the other home activity below does.
        window("com.google.android.tvlauncher", "com.google.android.tvlauncher.settings.SettingsActivity");
        assertNull(started());
        window("com.google.android.leanbacklauncher", "com.google.android.leanbacklauncher.HomeActivity");
        assertEquals(AuraActivity.class.getName(), startedClass());
    }

    @Test
    public void micKeysOpenVoiceSearchOnceInOneAndAHalfSeconds() throws Exception {
        connect();
        // Trace of the debounce: the launch at t=0 opens search, the press at t=1000 is consumed
        // without a launch, and the press at t=1500 launches again. The window is counted from the
        // last launch, not from the ignored press.
        assertTrue(press(KeyEvent.KEYCODE_VOICE_ASSIST, 0));
        assertVoiceSearch();
        idle(1000);
        assertTrue(press(KeyEvent.KEYCODE_ASSIST, 0));
        assertNull(started());
        idle(500);
        assertTrue(press(KeyEvent.KEYCODE_SEARCH, 217));
        assertVoiceSearch();
    }

    @Test
    public void tclBroadcastsOpenHomeAndVoiceUntilTheServiceStops() throws Exception {
        connect();
        // The broadcast's receiver runs on the main looper, so idle(0) is needed before checking
        // what it started.
        app.sendBroadcast(new Intent("tcl.sys.intent.action.ENTER_HOME"));
        idle(0);
        assertEquals(AuraActivity.class.getName(), startedClass());
        // Asked again 300 ms later unless the launcher's window is in front by then.
        idle(300);
        assertEquals(AuraActivity.class.getName(), startedClass());
        // This time the launcher's window comes to the front before the 300 ms retry is due.
        app.sendBroadcast(new Intent("tcl.sys.intent.action.ENTER_HOME"));
        window(app.getPackageName(), AuraActivity.class.getName());
        idle(300);
        assertEquals(AuraActivity.class.getName(), startedClass());
        app.sendBroadcast(new Intent("com.tcl.framework.custom.longpress.voice"));
        idle(0);
        assertVoiceSearch();
        // After destroy, and after the pending retries have been given 2 s and drained, neither
        // broadcast starts anything.
        controller.destroy();
        idle(2000);
        started();
        app.sendBroadcast(new Intent("tcl.sys.intent.action.ENTER_HOME"));
        app.sendBroadcast(new Intent("com.tcl.framework.custom.longpress.voice"));
        idle(0);
        assertNull(started());
    }

    @Test
    public void takeoversSwitchedOffLetKeysWindowsAndBroadcastsPass() throws Exception {
        // With both switches off, every trigger in this test passes through: keys are not consumed
        // and no window or broadcast starts anything.
        prefs().edit().putBoolean("aura_take_home", false).putBoolean("aura_voice", false).commit();
        connect();
        assertFalse(press(KeyEvent.KEYCODE_HOME, 102));
        assertFalse(press(KeyEvent.KEYCODE_VOICE_ASSIST, 0));
        window("com.google.android.tvlauncher", "com.google.android.tvlauncher.MainActivity");
        window(VOICE, VOICE + ".search.SearchActivity");
        app.sendBroadcast(new Intent("tcl.sys.intent.action.ENTER_HOME"));
        app.sendBroadcast(new Intent("com.tcl.framework.custom.longpress.voice"));
        idle(0);
        assertNull(started());
    }

    @Test
    public void assistantWindowGivesWayToTheLaunchersVoiceSearch() throws Exception {
        // Without this permission the service could not write the secure settings read back below.
        shadowOf(app).grantPermissions("android.permission.WRITE_SECURE_SETTINGS");
        connect();
        ContentResolver cr = app.getContentResolver();
        String ours = "aura.tv.launcher/aura.tv.launcher.AuraVoiceService";
        // Connecting alone has already made this app's voice service the voice interaction
        // service.
        assertEquals(ours, Settings.Secure.getString(cr, "voice_interaction_service"));
        // Another package takes the setting back, as happens before the assistant window appears.
        Settings.Secure.putString(cr, "voice_interaction_service", VOICE + "/.Gsa");
        // The assistant's search window triggers three things: one launch of the launcher's voice
        // search, both settings pointing at this app again, and one BACK to close that window.
        window(VOICE, VOICE + ".search.SearchActivity");
        assertVoiceSearch();
        assertEquals(ours, Settings.Secure.getString(cr, "assistant"));
        assertEquals(ours, Settings.Secure.getString(cr, "voice_interaction_service"));
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(svc).getGlobalActionsPerformed());
        // Again 2 s later (our own search just began): only closed, no second search.
        idle(2000);
        window(VOICE, VOICE + ".search.SearchActivity");
        assertNull(started());
        assertEquals(2, shadowOf(svc).getGlobalActionsPerformed().size());
        // Its setup screens, and any window within 10 s of the launcher's own recogniser, stay.
        idle(5000);
        // Ignored because it is a setup screen. The search window after it is ignored because
        // lastVoiceStart has just been set, so both leave the BACK count at 2.
        window(VOICE, VOICE + ".setup.SetupActivity");
        AuraSearchActivity.lastVoiceStart = SystemClock.elapsedRealtime();
        window(VOICE, VOICE + ".search.SearchActivity");
        assertNull(started());
        assertEquals(2, shadowOf(svc).getGlobalActionsPerformed().size());
    }

    @Test
    public void taughtKeyDoesTheActionOrOpensTheAppChosenForIt() throws Exception {
        AuraActivity home = homeWithTwoApps();
        connect();
        new ActivityActionTask(home, 0).run();
        // Keycode 183 with scan 398. While the teaching dialog is open the press is consumed and
        // saved as "code:scan:…", and the dialog asks what the button does.
        assertTrue(press(KeyEvent.KEYCODE_PROG_RED, 398));
        assertTrue(prefs().getString("aura_last_key", "").startsWith("183:398:"));
        AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("What does this button do?", shadowOf(choose).getTitle());
        shadowOf(choose).clickOnItem(1);
        // Choosing row 1 stores the entry "183:398=voice". Entries take the form
        // "code:scan=action".
        assertEquals("183:398=voice", prefs().getString("aura_button_map", null));
        assertTrue(press(KeyEvent.KEYCODE_PROG_RED, 398));
        assertVoiceSearch();

        new ActivityActionTask(home, 0).run();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .endsWith("The last button it saw: code 183, scan 398"));
        // Keycode 184 with scan 0 becomes the last key. The positive button then opens a list of
        // apps, where row 1 is Music.
        assertTrue(press(KeyEvent.KEYCODE_PROG_GREEN, 0));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        AlertDialog apps = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Open an app", shadowOf(apps).getTitle());
        assertEquals("Music", shadowOf(apps).getItems()[1]);
        shadowOf(apps).clickOnItem(1);
        // The new entry is added after the existing one, joined by a comma.
        assertEquals("183:398=voice,184:0=app:com.example.music", prefs().getString("aura_button_map", null));
        started();
        assertTrue(press(KeyEvent.KEYCODE_PROG_GREEN, 0));
        assertEquals("com.example.music", started().getComponent().getPackageName());
        // Keycode 185 has no entry, so its down is not consumed.
        assertFalse(press(KeyEvent.KEYCODE_PROG_BLUE, 0));
    }

    @Test
    public void buttonMapRules() throws Exception {
        // The map holds a malformed entry ("junk") and an entry with a non-numeric code
        // ("x:1=home"). Connecting still works, and the well-formed entries below still apply.
        prefs().edit().putString("aura_button_map", "0:400=back,186:0=none,junk,x:1=home,187:0=app:gone,186:0=home").commit();
        connect();
        // A nonzero scan code matches whatever key code comes with it.
        assertTrue(press(KeyEvent.KEYCODE_F1, 400));
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(svc).getGlobalActionsPerformed());
        // The first entry wins; a missing app is swallowed; only the down is consumed.
        long t = SystemClock.uptimeMillis();
        // Keycode 186 appears twice in the map. "none" comes first and applies, so nothing
        // happens, the down is consumed and the up is not.
        assertTrue(svc.onKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, 186, 0, 0, -1, 0)));
        assertFalse(svc.onKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, 186, 0, 0, -1, 0)));
        // The package in "app:gone" is not installed. The press is still consumed and starts
        // nothing.
        assertTrue(press(187, 0));
        assertNull(started());
        // A gamepad's keys pass untouched.
        KeyEvent pad = new KeyEvent(t, t, KeyEvent.ACTION_DOWN, 186, 0, 0, -1, 0);
        // The same keycode that is consumed from the remote is left alone when it comes from a
        // gamepad.
        pad.setSource(InputDevice.SOURCE_GAMEPAD);
        assertFalse(svc.onKeyEvent(pad));
    }

    @Test
    public void teachingDialogTakesKeysUntilClearedOrClosed() throws Exception {
        prefs().edit().putString("aura_button_map", "186:0=home").commit();
        AuraActivity home = homeWithTwoApps();
        connect();
        new ActivityActionTask(home, 0).run();
        AlertDialog teach = ShadowAlertDialog.getLatestAlertDialog();
        // Navigation keys are only recorded; the dialog itself handles them.
        assertFalse(press(KeyEvent.KEYCODE_DPAD_DOWN, 108));
        assertTrue(prefs().getString("aura_last_key", "").startsWith("20:108:"));
        // A key that reaches the dialog itself is taken there.
        long t = SystemClock.uptimeMillis();
        // Keycode 185 is sent straight to the dialog instead of through the service. It opens the
        // action list, where row 3 stores "none" after the existing entry.
        teach.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_PROG_YELLOW, 0));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals("186:0=home,185:0=none", prefs().getString("aura_button_map", null));
        new ActivityActionTask(home, 0).run();
        teach = ShadowAlertDialog.getLatestAlertDialog();
        // The neutral button clears the map and the teach callback, so keycode 186 afterwards is
        // neither consumed nor starts anything.
        teach.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle(0);
        assertNull(prefs().getString("aura_button_map", null));
        assertNull(LauncherHelper.keyTeachCallback);
        assertFalse(press(186, 0));
        assertNull(started());
    }

    @Test
    public void taughtMicKeyIsSavedAndOpensVoiceSearch() throws Exception {
        AuraActivity home = homeWithTwoApps();
        connect();
        // Runs the task that opens the microphone-teaching dialog, whose title is asserted below.
        new DelayedHomeTask(home, 29).run();
        AlertDialog teach = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Press the remote's microphone button", shadowOf(teach).getTitle());
        // Keycode 0 with scan 582. Teaching stores it as "0:582", closes the dialog, shows a toast
        // and starts nothing. Only the next press opens voice search.
        assertTrue(press(0, 582));
        assertEquals("0:582", prefs().getString("aura_mic_keys", null));
        assertFalse(teach.isShowing());
        assertEquals("Button taught (code 0)", ShadowToast.getTextOfLatestToast());
        assertNull(started());
        assertTrue(press(0, 582));
        assertVoiceSearch();
    }

    @Test
    public void keyFilteringFollowsTheFrontWindowAndIsRetried() throws Exception {
        connect();
        // Filtering is off until a reason appears. Here the launcher's own window in front is
        // enough.
        assertEquals(0, conn.info.flags & FILTER);
        window(app.getPackageName(), AuraActivity.class.getName());
        assertEquals(FILTER, conn.info.flags & FILTER);
        // The minutely keep-alive puts back what the system dropped.
        conn.info.flags = 0;
        idle(60000);
        assertEquals(FILTER, conn.info.flags & FILTER);
        window("com.example.films", "com.example.films.Main");
        assertEquals(0, conn.info.flags & FILTER);
        // A button map needs the keys everywhere.
        prefs().edit().putString("aura_button_map", "186:0=home").commit();
        window("com.example.music", "com.example.music.Main");
        assertEquals(FILTER, conn.info.flags & FILTER);
        // The system has no info for two asks: tried again 500 ms apart until it lands.
        conn.nullAnswers = 2;
        prefs().edit().remove("aura_button_map").commit();
        window("com.example.films", "com.example.films.Main");
        assertEquals(FILTER, conn.info.flags & FILTER);
        idle(500);
        assertEquals(FILTER, conn.info.flags & FILTER);
        idle(500);
        assertEquals(0, conn.info.flags & FILTER);
        assertFalse(svc.keyFiltering);
    }
}
