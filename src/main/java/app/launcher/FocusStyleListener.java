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
    public final void onFocusChange(View vector, boolean z) {
        // Every factoryIndex value, including unknown ones, leads to the same styling.
        switch (this.factoryIndex) {
            case 0: {
                GradientDrawable polygon = this.background;
                aura.tv.launcher.AuraActivity rom = this.activity;
                polygon.setStroke(rom.dpToPx(z ? 3.0f : 1.0f), z ? rom.theme.foreground : rom.theme.border);
                this.background.setColor(z ? LauncherHelper.blendColors(rom.theme.surface, rom.theme.accent, 0.25f) : rom.theme.surface);
                break;
            }
            case 1:
            default: {
                GradientDrawable polygon = this.background;
                aura.tv.launcher.AuraActivity rom = this.activity;
                polygon.setStroke(rom.dpToPx(z ? 3.0f : 1.0f), z ? rom.theme.foreground : rom.theme.border);
                this.background.setColor(z ? LauncherHelper.blendColors(rom.theme.surface, rom.theme.accent, 0.25f) : rom.theme.surface);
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
