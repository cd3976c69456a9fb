/*
 * Restyles a shared GradientDrawable whenever its view gains or loses focus, using the activity's
 * current theme. When focused, the stroke is 3 units in the foreground colour and the surface is
 * blended 25% toward the accent. When unfocused, it gets a 1-unit border stroke and the plain
 * surface. The drawable is changed in place, so every view sharing it changes together.
 */
package app.launcher;

import android.graphics.drawable.GradientDrawable;
import android.view.View;

import aura.tv.launcher.AuraActivity;

public final class FocusStyleListener implements View.OnFocusChangeListener {
    public final int factoryIndex;
    public final aura.tv.launcher.AuraActivity activity;
    public final android.graphics.drawable.GradientDrawable background;

    @Override
    public final void onFocusChange(View view, boolean focused) {
        // Every factoryIndex value, including unknown ones, leads to the same styling.
        switch (this.factoryIndex) {
            case 0: {
                this.background.setStroke(this.activity.dpToPx(focused ? 3.0f : 1.0f), focused ? this.activity.theme.foreground : this.activity.theme.border);
                this.background.setColor(focused ? LauncherHelper.blendColors(this.activity.theme.surface, this.activity.theme.accent, 0.25f) : this.activity.theme.surface);
                break;
            }
            case 1:
            default: {
                this.background.setStroke(this.activity.dpToPx(focused ? 3.0f : 1.0f), focused ? this.activity.theme.foreground : this.activity.theme.border);
                this.background.setColor(focused ? LauncherHelper.blendColors(this.activity.theme.surface, this.activity.theme.accent, 0.25f) : this.activity.theme.surface);
                break;
            }
        }
    }

    public FocusStyleListener(aura.tv.launcher.AuraActivity auraActivity, GradientDrawable gradientDrawable, int n) {
        this.factoryIndex = n;
        this.activity = auraActivity;
        this.background = gradientDrawable;
    }
}
