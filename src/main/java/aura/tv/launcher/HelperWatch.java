/*
 * Watchdog of the button helper (HomeKeyService). Its alarm, armed by scheduleWatch from
 * AuraActivity.onResume and again after every check, and the boot broadcast run TaskRunner kind 5
 * on a worker: when the helper is listed in enabled_accessibility_services but not running, it is
 * taken out of the list and put back 1.2 s later (AccessibilityRebindTask mode 2), which makes the
 * system bind it again.
 */
package aura.tv.launcher;

import app.launcher.AccessibilityRebindTask;
import app.launcher.LauncherHelper;
import app.launcher.TaskRunner;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

public class HelperWatch extends BroadcastReceiver {
    public static final String ACTION = "aura.tv.launcher.action.HELPER_WATCH";
    /** Milliseconds between two checks. */
    public static final long INTERVAL = 15 * 60 * 1000L;
    public static final int NONE = 0;
    /** The number of checks run since the process started. */
    public static volatile int state;

    @Override
    public void onReceive(Context context, Intent intent) {
        new Thread(new TaskRunner(null, context.getApplicationContext(), goAsync(), 5), "aura-helper-watch").start();
    }

    /** The helper is listed in the secure setting but the system does not run it. */
    public static boolean shouldRestoreAfterBoot(Context context) {
        return LauncherHelper.isAccessibilityEnabled(context) && !LauncherHelper.isHomeKeyServiceEnabled(context);
    }

    public static void finishResult(BroadcastReceiver.PendingResult result) {
        if (result != null) result.finish();
    }

    public static void ensureHomeKeyEnabled(Context context, BroadcastReceiver.PendingResult result) {
        state++;
        SharedPreferences prefs = LauncherHelper.getLauncherPrefs(context);
        if ((!prefs.getBoolean("aura_take_home", true) && !prefs.getBoolean("aura_take_mic", true))
                || context.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) != PackageManager.PERMISSION_GRANTED
                || !shouldRestoreAfterBoot(context)) {
            finishResult(result);
            return;
        }
        String name = context.getPackageName() + "/" + context.getPackageName() + ".HomeKeyService";
        String current = Settings.Secure.getString(context.getContentResolver(), "enabled_accessibility_services");
        StringBuilder rest = new StringBuilder();
        for (String s : current.split(":")) {
            if (!s.isEmpty() && !s.equals(name)) rest.append(rest.length() > 0 ? ":" : "").append(s);
        }
        Settings.Secure.putString(context.getContentResolver(), "enabled_accessibility_services", rest.toString());
        new Handler(Looper.getMainLooper()).postDelayed(new AccessibilityRebindTask(context, name, result, 2), 1200L);
    }

    public static void scheduleWatch(Context context) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent broadcast = PendingIntent.getBroadcast(context, 0,
                new Intent(context, HelperWatch.class).setAction(ACTION),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (alarms != null) alarms.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + INTERVAL, broadcast);
    }
}
