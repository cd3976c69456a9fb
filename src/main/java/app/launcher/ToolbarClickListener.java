/*
 * Clicks on the launcher header and toolbar, with mode choosing the action: 0 the network icon
 * opens the Wi-Fi settings, 1 the Back tile of the apps page goes back, 2 a click on the header
 * search box opens the soft keyboard, 3 the Voice pill starts voice search.
 */
package app.launcher;

import android.content.Context;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import aura.tv.launcher.AuraActivity;

public final class ToolbarClickListener implements View.OnClickListener {
    public final AuraActivity activity;
    public final int mode;

    public ToolbarClickListener(AuraActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onClick(View v) {
        AuraActivity a = this.activity;
        switch (mode) {
            case 0:
                a.startActivitySafely(SettingsIntents.resolveSettingsIntent(a, Settings.ACTION_WIFI_SETTINGS));
                return;
            case 1:
                a.onBackPressed();
                return;
            case 2: {
                // The box is built with TYPE_NULL so focus alone keeps the keyboard shut; a click
                // switches it to text and opens the keyboard, and FocusHintListener undoes it on blur.
                InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    a.searchBox.setRawInputType(InputType.TYPE_CLASS_TEXT);
                    imm.restartInput(v);
                    imm.showSoftInput(v, 0);
                }
                return;
            }
            default:
                new DelayedHomeTask(a, 25).run();
        }
    }
}
