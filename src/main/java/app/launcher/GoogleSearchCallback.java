/*
 * Receives the outcome of the ADB commands that turn Google's search window off (disable true) or
 * back on, on the "aura-adb" thread, and reports it on the UI thread through TaskRunnable kind 1,
 * which then rebuilds the assistant and Google search rows.
 */
package app.launcher;

import android.widget.Toast;

import aura.tv.launcher.AuraActivity;

public final class GoogleSearchCallback implements ResultCallback, Runnable {
    public final AuraActivity activity;
    public final boolean disable;
    public volatile boolean ok;
    /** The command log, or the error code "no-adb" / "timeout" / an exception message. */
    public volatile String message;

    public GoogleSearchCallback(AuraActivity activity, boolean disable) {
        this.activity = activity;
        this.disable = disable;
    }

    @Override
    public void onResult(boolean ok, String message) {
        this.ok = ok;
        this.message = message;
        activity.runOnUiThread(new TaskRunnable(activity, this, 1));
    }

    @Override
    public void run() {
        String text;
        if (!ok) {
            text = LauncherHelper.pickLocalized("Не получилось: ", "Failed: ") + message;
        } else if (disable) {
            text = LauncherHelper.pickLocalized("Поиск Google отключён", "Google search turned off");
        } else {
            text = LauncherHelper.pickLocalized("Поиск Google включён снова", "Google search is back on");
        }
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }
}
