/*
 * Robolectric tests that drive the launcher's licence check from the outside. Each test sets the
 * licence state by writing the "start" time into License.prefs, or by starting from
 * Tv.freshInstall, and then runs the home activity and its numbered action tasks. It checks the
 * results through toasts, dialogs, the license.txt file and the stored "code" preference. Each
 * network path runs against a local WebStandIn that is started before the home screen and stopped
 * in a finally block, so a failing assertion does not leave it running. The shared helpers
 * expire() and assertStillLocked() set the trial state and check the locked outcome.
 */
package aura.tv.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import app.launcher.ActivityActionTask;
import app.launcher.BackgroundTask;
import app.launcher.DelayedHomeTask;
import app.launcher.License;
import aura.stubs.WebStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** The licence behind its check: the trial, the expired state, and codes and payments the server refuses. */
@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    static final long DAY = 86400000L;
    // Signed by no one: the K1 form with a signature that verifies for no device.
    static final String FOREIGN_KEY = "K1" + "B".repeat(103);
    /**
     * The Robolectric application is shared by every helper here, so License.prefs(app) reads the
     * same store that the activity under test uses.
     */
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Moves the trial start eight days back (8 * DAY = 691,200,000 ms). A fresh install reports 7
     * days left, so this puts the licence past its trial. commit() writes synchronously, so the
     * next getState already sees the new start time.
     */
    void expire() {
        License.prefs(app).edit().putLong("start", System.currentTimeMillis() - 8 * DAY).commit();
    }

    /**
     * Checks that a refused code or payment left the expected state unchanged and stored no code.
     * The test expects 0 on a fresh install and 2 after expire().
     */
    void assertStillLocked(int state) {
        assertEquals(state, License.getState(app));
        assertEquals("", License.prefs(app).getString("code", ""));
    }

    @Test
    public void startWritesTheStateAndTheDeviceIdToLicenseTxt() throws Exception {
        // A fresh install with no cached status message makes the first start compute and write
        // the demo state itself.
        Tv.freshInstall();
        License.statusMessage = null;
        ActivityController<AuraActivity> c = Robolectric.buildActivity(AuraActivity.class).setup();
        Tv.settle();
        File txt = new File(app.getExternalFilesDir(null), "license.txt");
        // The device id takes the form of two groups of five uppercase hex digits, as the regex
        // below requires.
        String device = "device=" + License.deviceId(app);
        assertTrue(device.matches("device=[0-9A-F]{5}-[0-9A-F]{5}"));
        // A new install is in its first day, so license.txt shows the full seven days.
        assertEquals(device + "\nstate=demo, days left 7\n", Files.readString(txt.toPath()));
        expire();
        // Cycles the activity through the full stop and restart path. The file is then expected to
        // be rewritten on start with the state computed after expire().
        c.pause().stop().restart().start().resume();
        Tv.settle();
        assertEquals(device + "\nstate=expired\n", Files.readString(txt.toPath()));
    }

    @Test
    public void enteredCodesAreRefusedWithTheirMessages() throws Exception {
        // Expires before the home starts, so every try below runs against an expired licence.
        expire();
        WebStandIn web = WebStandIn.start();
        try {
            AuraActivity home = Tv.startHome();
            // Each pair is the code that is typed and the toast text expected for it. They cover
            // an unknown code, a well-formed key that verifies for no device, and an empty entry.
            String[][] tries = {{"abcd-1234", "Код не найден"}, {FOREIGN_KEY, "Ключ не подходит к этому устройству"}, {"", "Код слишком короткий"}};
            for (String[] t : tries) {
                // Runs action 3 on the home screen, then feeds the code through Tv.answer.
                // Settling lets any server round trip finish before the toast is read.
                new ActivityActionTask(home, 3).run();
                Tv.answer(t[0]);
                Tv.settle();
                assertEquals(t[1], ShadowToast.getTextOfLatestToast());
                // The state must still be 2 after each refusal. The loop also proves that one
                // refused try does not block the next.
                assertStillLocked(2);
            }
        } finally {
            web.stop();
        }
    }

    @Test
    public void paymentCheckPollAndRevocationCheckFindNothing() throws Exception {
        // Starts from a fresh install, so the expected state throughout this test is 0.
        Tv.freshInstall();
        WebStandIn web = WebStandIn.start();
        try {
            AuraActivity home = Tv.startHome();
            Tv.settle();
            new ActivityActionTask(home, 2).run();
            Tv.settle();
            assertEquals("Оплата пока не найдена", ShadowToast.getTextOfLatestToast());
            assertStillLocked(0);

            // The licence section polls quietly every 5 s while it is open.
            home.currentTab = 2;
            // Puts the home on tab 2, section 6 before the poll runs, because the poll is expected
            // to repeat only while that section is shown.
            home.selectedSection = 6;
            // The poll task is stored in appCache so that hasCallbacks can check for that exact
            // instance being rescheduled.
            home.appCache = new ActivityActionTask(home, 9);
            // Counts the toasts before the poll, because a quiet poll must not add any.
            int toasts = ShadowToast.shownToastCount();
            home.appCache.run();
            Tv.settle();
            assertEquals(toasts, ShadowToast.shownToastCount());
            // The poll must have posted itself again on mainHandler to keep polling.
            assertTrue(home.mainHandler.hasCallbacks(home.appCache));
            assertStillLocked(0);

            // Marks the licence source as "srv" before the background check with action 2 runs.
            License.prefs(app).edit().putString("src", "srv").commit();
            new BackgroundTask(app, 2).run();
            // The background check finds nothing on the server and must leave the source
            // unchanged.
            assertEquals("srv", License.prefs(app).getString("src", ""));
            assertStillLocked(0);

            // With the server stopped, the same action 2 now gets a connection failure and shows
            // the "server unavailable" toast instead of "not found".
            web.stop();
            new ActivityActionTask(home, 2).run();
            Tv.settle();
            assertEquals("Сервер лицензий недоступен", ShadowToast.getTextOfLatestToast());
        } finally {
            web.stop();
        }
    }

    @Test
    public void provisionedCodesAreTriedAtStartAndRefused() throws Exception {
        Tv.freshInstall();
        // Provisions a code from two places before start: config.json in the external files dir
        // and a Settings.Secure entry, which needs WRITE_SECURE_SETTINGS. The first code is
        // unknown and the second is the foreign key.
        Files.writeString(new File(app.getExternalFilesDir(null), "config.json").toPath(), "{\"aura_license_code\": \"ABCD-1234\"}");
        shadowOf(app).grantPermissions("android.permission.WRITE_SECURE_SETTINGS");
        Settings.Secure.putString(app.getContentResolver(), "aura_license_code", FOREIGN_KEY);
        WebStandIn web = WebStandIn.start();
        try {
            Tv.startHome();
            Tv.settle();
            // Both provisioned codes are refused, so the home is expected not to record them as
            // seen, and the state stays 0.
            assertFalse(app.getSharedPreferences("launcher_settings", 0).contains("aura_lic_code_seen"));
            assertStillLocked(0);
        } finally {
            web.stop();
        }
    }

    @Test
    public void expiredTrialClosesTheGatesAndTheLauncherKeepsWorking() throws Exception {
        // Sets up an installed app and one history entry that points at it, then expires the
        // trial. The test checks that app tiles still show while the history does not.
        Tv.addApp("com.example.films", "Films");
        app.getSharedPreferences("launcher_settings", 0).edit().putString("aura_history",
                "[{\"t\":\"Dune\",\"u\":\"#Intent;component=com.example.films/.Main;end\",\"k\":\"com.example.films\"}]").commit();
        expire();
        AuraActivity home = Tv.startHome();
        // Gives the home three seconds of main-looper time, so any delayed first-run work has run
        // before the screen is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Tv.settle();
        assertTrue(Tv.texts(home.getWindow().getDecorView()).contains("Films"));
        assertFalse(Tv.texts(home.getWindow().getDecorView()).contains("Dune"));
        // No update check has been recorded, because over-the-air updates are gated on the
        // licence.
        assertEquals(0, home.prefs.getLong("aura_update_checked", 0));
        // Each of the following calls runs a gated or ungated action with an expired licence. The
        // update action shows a toast, the key-remap dialog still opens, the search screen still
        // starts, and the licence view is reachable.
        new DelayedHomeTask(home, 18).run();
        assertEquals("Updates over the air come with the licence", ShadowToast.getTextOfLatestToast());
        new ActivityActionTask(home, 0).run();
        assertEquals("Remap a button", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        new DelayedHomeTask(home, 25).run();
        assertEquals(AuraSearchActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        new ActivityActionTask(home, 11).run();
        assertTrue(Tv.texts(home.getWindow().getDecorView()).contains("License"));
        home.currentTab = 0;
        // Rebuilds home tab 0 with the expired state, before the trial is restored below.
        home.rebuildScreen(null);

        // The same home in the trial shows the history.
        License.prefs(app).edit().putLong("start", System.currentTimeMillis()).commit();
        // After resetting start to now, only refreshRecommendations is called. This shows that the
        // history row follows the licence state on refresh without a full restart.
        home.refreshRecommendations();
        assertTrue(Tv.texts(home.getWindow().getDecorView()).contains("Dune"));
    }
}
