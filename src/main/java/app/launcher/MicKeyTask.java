/*
 * Completes the teaching of a remote key as a microphone key for AuraActivity. The constructor
 * used fixes the mode. With keyCode before the dialog array, mode 0 saves the key pair into the
 * "aura_mic_keys" preference. With the dialog array first, mode 1 asks what the key should do.
 * dialogs is a holder shared with the caller, so both modes dismiss whatever dialog sits at index
 * 0 when the task runs.
 */
package app.launcher;

import android.app.AlertDialog;
import android.widget.Toast;

import aura.tv.launcher.AuraActivity;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Runnables posted by AuraActivity when a mic key was caught; {@code mode}
 * selects which one runs.
 */
public final class MicKeyTask implements Runnable {

    public final int mode;
    public final AuraActivity activity;
    public final int keyCode;
    public final int scanCode;
    public final AlertDialog[] dialogs;

    public MicKeyTask(AuraActivity activity, int keyCode, int scanCode, AlertDialog[] dialog) {
        this.mode = 0;
        this.activity = activity;
        this.keyCode = keyCode;
        this.scanCode = scanCode;
        this.dialogs = dialog;
    }

    public MicKeyTask(AuraActivity activity, AlertDialog[] dialog, int keyCode, int scanCode) {
        this.mode = 1;
        this.activity = activity;
        this.dialogs = dialog;
        this.keyCode = keyCode;
        this.scanCode = scanCode;
    }

    @Override
    public void run() {
        AlertDialog[] dialog = this.dialogs;
        switch (mode) {
            case 0: {
                // Stored keys are a comma-separated list of "keyCode:scanCode" entries. Splitting
                // an empty preference gives one empty string, which the isEmpty check drops.
                // LinkedHashSet keeps the stored order and ignores repeats, so teaching the same
                // key twice leaves the list unchanged.
                Set<String> micKeys = new LinkedHashSet<>();
                for (String s : activity.prefs.getString(
                        "aura_mic_keys", "").split(",")) {
                    if (!s.isEmpty()) micKeys.add(s);
                }
                int code = keyCode;
                micKeys.add(code + ":" + scanCode);
                // Example: stored "24:115" plus a new key 25 with scan code 114 gives
                // "24:115,25:114". The hasNext check puts commas only between entries.
                StringBuilder csv = new StringBuilder();
                for (Iterator<String> it = micKeys.iterator(); it.hasNext();) {
                    csv.append(it.next());
                    if (it.hasNext()) csv.append(',');
                }
                activity.prefs.edit().putString(
                        "aura_mic_keys", csv.toString()).apply();
                if (dialog[0] != null)
                    dialog[0].dismiss();
                Toast.makeText(activity, LauncherHelper.pickLocalized(
                        "Кнопка назначена (код ",
                        "Button taught (code ") + code + ")",
                        Toast.LENGTH_LONG).show();
                // Refresh the mic button row.
                activity.rebuildScreen("row:micbtn");
                break;
            }
            default: {
                if (dialog[0] != null)
                    dialog[0].dismiss();
                String[] labels = {
                    LauncherHelper.pickLocalized("Открыть AURA (главный экран)", "Open AURA (Home)"),
                    LauncherHelper.pickLocalized("Голосовой поиск", "Voice search"),
                    LauncherHelper.pickLocalized("Кнопка Back", "Back button"),
                    LauncherHelper.pickLocalized("Игнорировать кнопку", "Do nothing"),
                };
                // These values run parallel to the labels above: picking item i stands for
                // choiceValues[i], which ButtonMappingChoiceListener receives together with both key
                // codes.
                String[] choiceValues = {
                    "home", "voice", "back", "none",
                };
                // Cancel closes the dialog without storing any choice.
                new ThemedDialogBuilder(activity)
                        .setTitle(LauncherHelper.pickLocalized(
                                "Что делает эта кнопка?",
                                "What does this button do?"))
                        .setItems(labels, new ButtonMappingChoiceListener(
                                activity, keyCode, scanCode, choiceValues, 0))
                        .setPositiveButton(LauncherHelper.pickLocalized(
                                "Открыть приложение…", "Open an app…"),
                                new OpenAppClickListener(activity, keyCode, scanCode))
                        .setNegativeButton(android.R.string.cancel, null).show();
                break;
            }
        }
    }
}
