package aura.tv.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import app.launcher.ActivityActionTask;
import app.launcher.AuraUtil;
import app.launcher.DelayedHomeTask;
import app.launcher.RootTvHelper;
import app.launcher.SearchSpeechListener;
import app.launcher.TaskRunnable;
import aura.stubs.AdbdStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The jobs that run through the launcher's own ADB client, against the adbd stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdbTest {
    static final String PKG = "aura.tv.launcher";
    static final ComponentName TRAMPOLINE = new ComponentName("com.google.android.katniss",
            "com.google.android.apps.tvsearch.app.launch.trampoline.SearchActivityTrampoline");
    static final String KATNISS_VOICE = "com.google.android.katniss/.search.serviceapi.KatnissVoiceInteractionService";

    final Application app = RuntimeEnvironment.getApplication();
    AdbdStandIn adbd;

    @Before
    public void startAdbd() throws Exception {
        adbd = new AdbdStandIn();
        // what adbd changes reaches the app as the TV's system would pass it on
        adbd.onChange = command -> {
            String[] w = command.split(" ");
            if (command.startsWith("pm grant " + PKG + " ")) shadowOf(app).grantPermissions(w[3]);
            if (w[2].equals(TRAMPOLINE.flattenToString())) app.getPackageManager().setComponentEnabledSetting(TRAMPOLINE,
                    w[1].equals("disable") ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, 0);
        };
        adbd.start();
        RootTvHelper.clearCache();
    }

    @After
    public void stopAdbd() throws Exception {
        adbd.stop();
    }

    /** Runs what the UI thread has, waits for the app's worker threads of that name, then runs what they posted. */
    static void finish(String thread) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals(thread)) t.join(30000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String dialogText() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void buttonSetUpGrantsTheHelperAndTakesTheButtonsOver() throws Exception {
        AuraActivity home = Tv.startHome();
        // Settings, Remote and buttons, "Set up the buttons"
        home.contentFrame.findViewWithTag("pillL").performClick();
        home.contentFrame.findViewWithTag("cat5").performClick();
        View wizard = home.contentFrame.findViewWithTag("row:wizard");
        wizard.requestFocus();
        wizard.performClick();
        finish("aura-adb");
        // past the queued section switch and the wizard row's rebuild 3 s later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(5, home.selectedSection);
        View focused = home.getWindow().getDecorView().findFocus();
        assertEquals("row:wizard", focused.getTag());
        assertTrue(Tv.texts(focused).contains("done"));
        assertTrue(adbd.grants.contains(PKG + " " + Manifest.permission.WRITE_SECURE_SETTINGS));
        assertEquals("allow", adbd.appOps.get(PKG + " APP_AUTO_START"));
        assertTrue(adbd.listeners.contains(PKG + "/" + MediaWatcher.class.getName()));
        assertEquals("Done: the buttons are set up", ShadowToast.getTextOfLatestToast());
        ContentResolver cr = app.getContentResolver();
        assertEquals(home.voiceServiceComponent().flattenToString(), Settings.Secure.getString(cr, "assistant"));
        assertTrue(Settings.Secure.getString(cr, "enabled_accessibility_services").contains(home.homeKeyServiceName()));
        new DelayedHomeTask(home, 28).run();
        assertEquals("The buttons are already set up", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void googleSearchGoesOffAndComesBackWithTheAssistant() throws Exception {
        adbd.root = true;
        Tv.addApp("com.google.android.katniss", "Google");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(TRAMPOLINE);
        ContentResolver cr = app.getContentResolver();
        Settings.Secure.putString(cr, "assistant", KATNISS_VOICE);
        AuraActivity home = Tv.startHome();

        new ActivityActionTask(home, 1).run();
        assertEquals("Turn Google search off", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        finish("aura-adb");
        assertTrue(adbd.disabled.contains(TRAMPOLINE.flattenToString()));
        assertEquals("Google search turned off", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isSearchEnabled());

        // the granted launcher is made the assistant, then search is brought back
        new DelayedHomeTask(home, 2).run();
        assertEquals(home.voiceServiceComponent().flattenToString(), Settings.Secure.getString(cr, "assistant"));
        new ActivityActionTask(home, 1).run();
        assertEquals("Bring Google search back", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        finish("aura-adb");
        assertTrue(adbd.disabled.isEmpty());
        assertEquals("Google search is back on", ShadowToast.getTextOfLatestToast());
        assertTrue(home.isSearchEnabled());
        assertEquals(KATNISS_VOICE, Settings.Secure.getString(cr, "assistant"));
        assertFalse(home.prefs.getBoolean("aura_take_mic", true));
    }

    @Test
    public void rootChannelRowsShowOnTheHomeTabOnlyWhenAdbdIsRoot() throws Exception {
        Tv.addApp("com.example.cinema", "Cinema");
        Tv.freshInstall();
        AuraActivity home = Tv.startHome();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        finish("aura-root-tv");
        List<String> shown = Tv.texts(home.extraSection);
        assertTrue(shown.isEmpty());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        adbd.root = true;
        RootTvHelper.clearCache();
        home.recommendationsRunnable.run();
        finish("aura-root-tv");
        // the home rows are refreshed at most once a second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shown = Tv.texts(home.extraSection);
        assertTrue(shown.toString(), shown.contains("Cinema history"));
        assertTrue(shown.contains("The Long Road"));
        assertTrue(shown.contains("Северный ветер"));
        assertTrue(shown.contains("Cinema · New films"));
        assertTrue(shown.contains("Harbour Lights"));
        // the TV's own watch-next programs make a row of their own
        assertTrue(shown.contains("Watch next"));
        // a channel the TV keeps out of its browse list, and a program with no intent, stay out
        assertFalse(shown.contains("Весёлые машинки"));
        assertFalse(shown.contains("Coming soon"));

        // a TV with no preview programs still has its watch-next row, and the focused card keeps the focus
        String card = "pop:rec:WATCH_NEXT|com.example.cinema|The Long Road";
        View focused = home.extraSection.findViewWithTag(card);
        assertTrue(focused.requestFocus());
        shadowOf(home).setCurrentFocus(focused);   // what the TV's window answers to getCurrentFocus
        adbd.tables.get("content://android.media.tv/preview_program").clear();
        RootTvHelper.clearCache();
        home.recommendationsRunnable.run();
        finish("aura-root-tv");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shown = Tv.texts(home.extraSection);
        assertTrue(shown.toString(), shown.contains("Watch next"));
        assertFalse(shown.contains("Harbour Lights"));
        assertEquals(card, home.getWindow().getDecorView().findFocus().getTag());
    }

    @Test
    public void microphoneSelfGrantAndRecentsDumpGoThroughTheClient() throws Exception {
        AuraSearchActivity search = Robolectric.buildActivity(AuraSearchActivity.class).get();
        Thread heal = new Thread(new TaskRunnable(new SearchSpeechListener(search, new ArrayList()), app, 7), "aura-mic-heal");
        heal.start();
        heal.join(30000);
        assertTrue(adbd.grants.contains(PKG + " " + Manifest.permission.RECORD_AUDIO));
        assertEquals("allow", adbd.appOps.get(PKG + " RECORD_AUDIO"));
        String dump = AuraUtil.runAdbShell(app, "dumpsys activity recents");
        assertTrue(dump.contains("realActivity=org.videolan.vlc/.gui.video.VideoPlayerActivity"));
    }

    @Test
    public void adbFailuresShowTheirAdvice() throws Exception {
        // adbd as the shell user grants, but may not switch Google's component off
        Tv.addApp("com.google.android.katniss", "Google");
        AuraActivity home = Tv.startHome();
        new ActivityActionTask(home, 1).run();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        finish("aura-adb");
        assertEquals("The TV's ADB refused: this needs ADB with root rights", ShadowToast.getTextOfLatestToast());
        assertTrue(adbd.disabled.isEmpty());

        adbd.hung = true;
        new DelayedHomeTask(home, 28).run();
        finish("aura-adb");
        assertTrue(dialogText(), dialogText().startsWith("The TV did not answer."));

        adbd.stop();
        new DelayedHomeTask(home, 28).run();
        finish("aura-adb");
        assertTrue(dialogText(), dialogText().startsWith("Could not reach this TV's ADB."));
    }
}
