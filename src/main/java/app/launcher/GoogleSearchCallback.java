/*
 * Receives the outcome of the ADB commands that turn Google's search window off (disable true) or
 * back on, on the "aura-adb" thread, and reports it on the UI thread through TaskRunnable kind 1,
 * which then rebuilds the assistant and Google search rows. Bringing search back also gives the
 * assistant back to the system.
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
            text = AdbSetupTask.adviceFor(message);
        } else if (message.contains("Exception")) {
            // adbd ends the stream normally after a refused command too: pm disable / enable of
            // Google's component prints a SecurityException unless adbd runs as root.
            text = LauncherHelper.pickLocalized("ADB телевизора отказал: нужны права root у ADB",
                    "The TV's ADB refused: this needs ADB with root rights");
        } else if (disable) {
            text = LauncherHelper.pickLocalized("Поиск Google отключён", "Google search turned off");
        } else {
            // AURA stops being the assistant, as the dialog said: the same as switching the
            // microphone button off, which hands the assistant back
            if (activity.prefs.getBoolean("aura_take_mic", true)) {
                new PreferenceToggleListener(activity, "aura_take_mic", true, false, true, null, null).onClick(null);
            }
            text = LauncherHelper.pickLocalized("Поиск Google включён снова", "Google search is back on");
        }
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }
}
