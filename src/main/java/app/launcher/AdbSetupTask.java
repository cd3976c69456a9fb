/*
 * Runs one of several follow-ups for AuraActivity, with mode choosing which. Modes 0 and 2 show
 * message as a toast and, if showResult is set, rebuild the "row:licstatus" row. Mode 1 either
 * rebuilds and toasts or schedules activity.appCache again. Any other mode reports how the button
 * set-up ended. All fields are fixed at construction, so an instance does the same thing every
 * time it runs, and the two constructors fill the same fields with only the argument order
 * differing.
 */
package app.launcher;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import aura.tv.launcher.AuraActivity;

/**
 * Runnables posted by AuraActivity; {@code mode} selects which one runs.
 */
public final class AdbSetupTask implements Runnable {

    public final int mode;
    public final AuraActivity activity;
    public final String message;
    public final boolean showResult;

    public AdbSetupTask(AuraActivity activity, boolean showResult, String message, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.showResult = showResult;
        this.message = message;
    }

    /**
     * Gives the same object as the other constructor with message and showResult swapped in the
     * argument list. In the default mode, message is the outcome code that run() compares with
     * "no-adb" and "timeout".
     */
    public AdbSetupTask(AuraActivity activity, String outcome, boolean showResult, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.message = outcome;
        this.showResult = showResult;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                // Once the activity is no longer active this branch returns at once, so a late
                // task neither toasts nor rebuilds.
                if (!activity.isActive()) return;
                android.widget.Toast.makeText(activity, message, android.widget.Toast.LENGTH_LONG).show();
                if (showResult) {
                    activity.rebuildScreen("row:licstatus");
                }
                break;
            }
            case 1: {
                // This branch does not check isActive before acting. It rebuilds the row before
                // the toast, the reverse of modes 0 and 2.
                if (showResult) {
                    activity.rebuildScreen("row:licstatus");
                    android.widget.Toast.makeText(activity, message, android.widget.Toast.LENGTH_LONG).show();
                } else {
                    // Run the pending task again a little later while the
                    // activity is still active.
                    if (activity.appCache != null && activity.isActive()) {
                        // Each run of this branch schedules appCache once more, 5000 ms later. The
                        // chain ends as soon as appCache is null or the activity is inactive.
                        activity.mainHandler.postDelayed(activity.appCache, 5000L);
                    }
                }
                break;
            }
            case 2: {
                if (!activity.isActive()) return;
                android.widget.Toast.makeText(activity, message, android.widget.Toast.LENGTH_LONG).show();
                if (showResult) {
                    activity.rebuildScreen("row:licstatus");
                }
                break;
            }
            default: {
                // showResult true is the success path: the activity is told the set-up is done,
                // its rows are reloaded, a toast confirms it, and 3000 ms later DelayedHomeTask
                // mode 1 runs on the main looper.
                if (showResult) {
                    activity.onButtonSetupDone();
                    activity.reloadRows();
                    Toast.makeText(activity, LauncherHelper.pickLocalized(
                            "Готово: кнопки настроены",
                            "Done: the buttons are set up"), Toast.LENGTH_LONG).show();
                    new Handler(Looper.getMainLooper()).postDelayed(
                            new DelayedHomeTask(activity, 1), 3000L);
                } else {
                    // Codes other than "no-adb" and "timeout" reach the dialog unchanged, and the
                    // OK button only closes it.
                    new ThemedDialogBuilder(activity)
                            .setTitle(LauncherHelper.pickLocalized(
                                    "Настройка кнопок (ADB)", "Button set-up (ADB)"))
                            .setMessage(adviceFor(message))
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
                break;
            }
        }
    }

    /** The advice for the ADB client's error codes "no-adb" and "timeout"; other text stays as it is. */
    public static String adviceFor(String text) {
        // Turn the known error codes into advice for the user.
        if ("no-adb".equals(text)) {
            text = LauncherHelper.pickLocalized(
                    "Не удалось подключиться к ADB телевизора. Включите «Отладка по сети» "
                    + "(порт 5555) в «Для разработчиков» и нажмите ещё раз.",
                    "Could not reach this TV's ADB. Turn on \"ADB over network\" "
                    + "(port 5555) under Developer options and try again.");
        } else if ("timeout".equals(text)) {
            text = LauncherHelper.pickLocalized(
                    "ТВ не ответил. Если на экране было окно «Разрешить отладку?», "
                    + "подтвердите «Всегда» и нажмите ещё раз.",
                    "The TV did not answer. If it showed \"Allow debugging?\", "
                    + "confirm with \"Always\" and try again.");
        }
        return text;
    }
}
