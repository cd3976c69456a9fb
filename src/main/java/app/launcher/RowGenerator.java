/*
 * Builds a row item by passing the theme's glyph colour and the position to createIconView,
 * with 1 as the first argument.
 */
package app.launcher;

import aura.tv.launcher.AuraActivity;

import java.util.function.IntFunction;

public final class RowGenerator implements IntFunction {
    public final AuraActivity activity;

    public RowGenerator(AuraActivity activity) {
        this.activity = activity;
    }

    @Override
    public Object apply(int p) {
        int color = activity.theme.moreGlyphColor;
        return activity.createIconView(1, color, p);
    }
}
