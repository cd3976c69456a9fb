package aura.tv.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.Arrays;

/** Phone-driven setup progress, the helper watchdog and the rebind after an update. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    private static final String HELPER = "aura.tv.launcher/aura.tv.launcher.HomeKeyService";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowLooper main = shadowOf(Looper.getMainLooper());

    @Before
    public void freshProcess() {
        HomeKeyService.homeResumeTime = 0;
    }

    private void status(String json) throws Exception {
        File dir = app.getExternalFilesDir(null);
        dir.mkdirs();
        try (FileWriter w = new FileWriter(new File(dir, "setup_status.json"))) {
            w.write(json);
        }
    }

    private String secure(String key) {
        return Settings.Secure.getString(app.getContentResolver(), key);
    }

    @Test
    public void setupProgressFollowsTheStatusFileAndOpensTheLauncherWhenDone() throws Exception {
        status("{\"title\":\"Setting up\",\"percent\":40,\"steps\":[{\"s\":1,\"t\":\"Wi-Fi\"},{\"s\":0,\"t\":\"Apps\"}]}");
        SetupProgressActivity screen = Robolectric.buildActivity(SetupProgressActivity.class).setup().get();
        assertEquals(Arrays.asList("Setting up", "40%", "▸  Wi-Fi\n○  Apps",
                "Идёт настройка с телефона. Ничего нажимать на ТВ не нужно."), Tv.texts(screen.getWindow().getDecorView()));

        status("{\"title\":\"Setting up\",\"percent\":80,\"steps\":[{\"s\":2,\"t\":\"Wi-Fi\"},{\"s\":1,\"t\":\"Apps\"}]}");
        main.idleFor(Duration.ofMillis(500));
        assertEquals("80%", screen.statusView.getText().toString());
        assertEquals("✓  Wi-Fi\n▸  Apps", screen.detailView.getText().toString());
        assertEquals(screen.progressBar.getWidth() * 80 / 100, screen.hiddenView.getLayoutParams().width);
        screen.onBackPressed();
        assertFalse(screen.isFinishing());

        status("{\"title\":\"Ready\",\"percent\":100,\"done\":true}");
        main.idleFor(Duration.ofMillis(500));
        assertEquals("Ready", screen.titleView.getText().toString());
        main.idleFor(Duration.ofMillis(1500));
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backLeavesAfterAnErrorOrAMinuteWithoutNews() throws Exception {
        SetupProgressActivity silent = Robolectric.buildActivity(SetupProgressActivity.class).setup().get();
        main.idleFor(Duration.ofSeconds(59));
        silent.onBackPressed();
        assertFalse(silent.isFinishing());
        main.idleFor(Duration.ofSeconds(2));
        assertTrue(silent.messageView.getText().toString().startsWith("Нет ответа от телефона уже минуту."));
        silent.onBackPressed();
        assertTrue(silent.isFinishing());

        status("{\"title\":\"Setting up\",\"percent\":10,\"error\":\"no Wi-Fi\"}");
        SetupProgressActivity failed = Robolectric.buildActivity(SetupProgressActivity.class).setup().get();
        assertEquals("Настройка остановлена: no Wi-Fi. Нажмите «Назад», чтобы выйти.", failed.messageView.getText().toString());
        failed.onBackPressed();
        assertTrue(failed.isFinishing());
    }

    @Test
    public void homeArmsTheWatchdogWhoseAlarmRebindsAListedHelperThatIsNotRunning() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
        Tv.startHome();
        assertEquals(HELPER, secure("enabled_accessibility_services"));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(HelperWatch.ACTION, shadowOf(alarm.operation).getSavedIntent().getAction());
        // 12 s after resume DelayedHomeTask 11 takes the helper out, and puts it back 1.5 s later.
        main.idleFor(Duration.ofSeconds(12));
        assertEquals("", secure("enabled_accessibility_services"));
        main.idleFor(Duration.ofMillis(1500));
        assertEquals(HELPER, secure("enabled_accessibility_services"));

        Settings.Secure.putInt(app.getContentResolver(), "accessibility_enabled", 0);
        assertEquals("", fireWatch(alarms));
        main.idleFor(Duration.ofMillis(1200));
        assertEquals(HELPER, secure("enabled_accessibility_services"));
        assertEquals("1", secure("accessibility_enabled"));

        Settings.Secure.putString(app.getContentResolver(), "enabled_accessibility_services", "com.other/.Reader");
        assertEquals("com.other/.Reader", fireWatch(alarms));
        main.idleFor(Duration.ofMillis(1200));
        assertEquals("com.other/.Reader", secure("enabled_accessibility_services"));
    }

    /** Fires the armed watch alarm and waits for the check to arm the next one 15 min on. */
    private String fireWatch(ShadowAlarmManager alarms) throws Exception {
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        main.idle();
        for (int i = 0; i < 500 && alarms.getScheduledAlarms().isEmpty(); i++) Thread.sleep(10);
        assertEquals(SystemClock.elapsedRealtime() + HelperWatch.INTERVAL, alarms.peekNextScheduledAlarm().triggerAtTime);
        return secure("enabled_accessibility_services");
    }

    @Test
    public void afterAnUpdateTheHelperIsTakenOutAndPutBack() {
        Settings.Secure.putString(app.getContentResolver(), "enabled_accessibility_services", "com.other/.Reader:" + HELPER);
        main.idleFor(Duration.ofSeconds(10));
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        main.idle();
        assertEquals("com.other/.Reader", secure("enabled_accessibility_services"));
        main.idleFor(Duration.ofMillis(1200));
        assertEquals("com.other/.Reader:" + HELPER, secure("enabled_accessibility_services"));
        assertEquals("1", secure("accessibility_enabled"));
    }
}
