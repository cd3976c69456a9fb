package aura.tv.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.provider.Settings;

import app.launcher.DelayedHomeTask;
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

/** The update check against the stand-in's manifest, the download and install, and the installer's answer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    final Application app = RuntimeEnvironment.getApplication();

    /** Starts the manual check of the About section and presses Install in the dialog it shows. */
    static void checkAndInstall(AuraActivity home) throws InterruptedException {
        new DelayedHomeTask(home, 18).run();
        Tv.settle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(ShadowToast.getTextOfLatestToast(), d);
        assertEquals("Version available: 1.1", shadowOf(d).getTitle().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Tv.settle();
    }

    /** The broadcast the committed session sends to Updater.Result, or null when no session was committed. */
    Intent committed() {
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(Updater.Result.class.getName())) return i;
        }
        return null;
    }

    @Test
    public void manualCheckFindsTheNewerApkAndInstallsIt() throws Exception {
        Tv.freshInstall();
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        WebStandIn web = WebStandIn.start();
        try {
            AuraActivity home = Tv.startHome();
            checkAndInstall(home);
            assertEquals(1, app.getPackageManager().getPackageInstaller().getAllSessions().size());
            assertArrayEquals(web.apk, Files.readAllBytes(new File(app.getCacheDir(), "update.apk").toPath()));
            // Robolectric's installer sends the broadcast without a status; Android's adds it.
            new Updater.Result().onReceive(app, committed().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
            assertEquals("The update is installed", ShadowToast.getTextOfLatestToast());
        } finally {
            web.stop();
        }
    }

    @Test
    public void manualCheckSaysUpToDateRefusedOrFailed() throws Exception {
        Tv.freshInstall();
        WebStandIn web = WebStandIn.start();
        try {
            AuraActivity home = Tv.startHome();
            web.manifest.put("code", 1);
            new DelayedHomeTask(home, 18).run();
            Tv.settle();
            assertEquals("You have the latest version", ShadowToast.getTextOfLatestToast());
            web.manifest.put("code", 2).put("url", "https://elsewhere.example/aura.apk");
            new DelayedHomeTask(home, 18).run();
            Tv.settle();
            assertEquals("Адрес обновления не с сайта NOVA BOX", ShadowToast.getTextOfLatestToast());
            web.stop();
            new DelayedHomeTask(home, 18).run();
            Tv.settle();
            assertEquals("Сайт обновлений не ответил", ShadowToast.getTextOfLatestToast());
        } finally {
            web.stop();
        }
    }

    @Test
    public void apkWithTheWrongHashIsNotInstalled() throws Exception {
        Tv.freshInstall();
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        WebStandIn web = WebStandIn.start();
        try {
            web.manifest.put("sha256", "00".repeat(32));
            checkAndInstall(Tv.startHome());
            assertEquals("Контрольная сумма не совпала, обновление отменено", ShadowToast.getTextOfLatestToast());
            assertNull(committed());
            assertFalse(new File(app.getCacheDir(), "update.apk").exists());
        } finally {
            web.stop();
        }
    }

    @Test
    public void withoutInstallPermissionTheUpdateWaitsForItAndGoesOnAfterwards() throws Exception {
        Tv.freshInstall();
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        WebStandIn web = WebStandIn.start();
        try {
            ActivityController<AuraActivity> c = Robolectric.buildActivity(AuraActivity.class).setup();
            checkAndInstall(c.get());
            Intent asked = shadowOf(c.get()).getNextStartedActivity();
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, asked.getAction());
            assertEquals("package:aura.tv.launcher", asked.getDataString());
            SharedPreferences updater = app.getSharedPreferences("aura_updater", 0);
            assertTrue(updater.getBoolean("await_allow", false));
            assertTrue(updater.getString("pending", "").contains("novabox.example"));
            assertNull(committed());

            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
            c.pause().resume();
            Tv.settle();
            assertNull(updater.getString("pending", null));
            assertNotNull(committed());
        } finally {
            web.stop();
        }
    }

    @Test
    public void installerAnswersAreActedOn() {
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        new Updater.Result().onReceive(app, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        new Updater.Result().onReceive(app, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "no space"));
        assertEquals("The update was not installed: no space", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dailyCheckRunsOnceADayFromStart() throws Exception {
        Tv.freshInstall();
        WebStandIn web = WebStandIn.start();
        try {
            ActivityController<AuraActivity> c = Robolectric.buildActivity(AuraActivity.class).setup();
            Tv.settle();
            assertEquals("NOVA BOX update available 1.1: Settings > About > Update", ShadowToast.getTextOfLatestToast());
            SharedPreferences prefs = c.get().prefs;
            long checked = prefs.getLong("aura_update_checked", 0);
            int toasts = ShadowToast.shownToastCount();
            c.pause().stop().restart().start().resume();
            Tv.settle();
            assertEquals(toasts, ShadowToast.shownToastCount());
            assertEquals(checked, prefs.getLong("aura_update_checked", 0));
            prefs.edit().putLong("aura_update_checked", checked - 86400000L).commit();
            c.pause().stop().restart().start().resume();
            Tv.settle();
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
        } finally {
            web.stop();
        }
    }
}
