/*
 * Handles clicks on AuraSearchActivity's buttons, with mode choosing the action. Mode 0 goes back
 * to the launcher's own home screen and finishes the search activity. Mode 1 opens the soft
 * keyboard for the search box. Any other mode resets the title and status and starts voice input
 * again.
 */
package app.launcher;

import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import aura.tv.launcher.AuraSearchActivity;

/**
 * Click listeners of AuraSearchActivity; {@code mode} selects which one runs.
 */
public final class SearchButtonListener implements View.OnClickListener {

    public final int mode;
    public final AuraSearchActivity activity;

    public SearchButtonListener(AuraSearchActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        AuraSearchActivity activity = this.activity;
        switch (mode) {
            case 0: {
                // Go back to AURA's home screen, clearing everything above it.
                try {
                    // The home intent is limited to this app's package. A RuntimeException from
                    // startActivity is swallowed so that finish() below still runs.
                    activity.startActivity(new Intent(Intent.ACTION_MAIN)
                            .addCategory(Intent.CATEGORY_HOME)
                            .setPackage(activity.getPackageName())
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (RuntimeException ignored) {}
                activity.finish();
                break;
            }
            case 1: {
                // Show the system keyboard for typing into the search field.
                InputMethodManager imm = (InputMethodManager)
                        activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    // The raw input type is set before restartInput so that the input method
                    // reconnects in text mode, and showSoftInput then opens it for the clicked
                    // view. If there is no InputMethodManager, the click does nothing.
                    activity.searchBox.setRawInputType(InputType.TYPE_CLASS_TEXT);
                    imm.restartInput(v);
                    imm.showSoftInput(v, 0);
                }
                break;
            }
            default: {
                // Listen again.
                activity.setTitleText(LauncherHelper.pickLocalized(
                        "Слушаю…", "Listening…"));
                activity.showStatus(LauncherHelper.pickLocalized(
                        "Скажите название или команду",
                        "Say a name or a command"));
                // The title and status are set before startVoice, so the prompt is on screen
                // before recognition begins.
                activity.startVoice();
                break;
            }
        }
    }
}
