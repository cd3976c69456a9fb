/*
 * Handles a click on a wallpaper or theme choice: saves the chosen value to the activity's
 * preferences and rebuilds the screen with a tag naming the choice.
 */
package app.launcher;

import android.view.View;

import aura.tv.launcher.AuraActivity;

public final class ThemeClickListener implements View.OnClickListener {
    public final int mode;
    public final AuraActivity activity;
    public final int value;

    public ThemeClickListener(AuraActivity activity, int value, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final void onClick(View v) {
        switch (this.mode) {
            case 0:
                AuraActivity activity = this.activity;
                activity.prefs.edit().putInt("aura_own_wall", this.value).putBoolean("aura_wallpaper", true).apply();
                // Reset to -1 before the rebuild; the saved values are already readable then,
                // since apply defers only the disk write.
                activity.focusIndex = -1;
                activity.rebuildScreen("wall:" + this.value);
                return;
            default:
                AuraActivity activity2 = this.activity;
                activity2.prefs.edit().putInt("aura_theme", this.value).apply();
                activity2.rebuildScreen("theme" + this.value);
                return;
        }
    }
}
