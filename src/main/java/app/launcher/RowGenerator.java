/*
 * Builds a row item by passing the activity's current tile size and the position to
 * createIconView, with 1 as the first argument.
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
        int size = activity.theme.tileSize;
        return activity.createIconView(1, size, p);
    }
}
