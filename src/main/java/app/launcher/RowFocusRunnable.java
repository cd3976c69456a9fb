/*
 * Switches the launcher to a row right away, without the debounce used by RowFocusListener. It
 * records the row index, shows the section, restyles the row and moves focus to the sectionPane's
 * first child.
 */
package app.launcher;

import android.view.View;
import android.widget.LinearLayout;

import aura.tv.launcher.AuraActivity;

public final class RowFocusRunnable implements Runnable {
    public final int index;
    public final LinearLayout row;
    public final AuraActivity activity;

    public RowFocusRunnable(AuraActivity activity, int i, LinearLayout linearLayout) {
        this.activity = activity;
        this.index = i;
        this.row = linearLayout;
    }

    @Override
    public void run() {
        AuraActivity host = activity;
        // Drops the debounced DelayedHomeTask of this column, so an earlier switch cannot run
        // after this one.
        host.mainHandler.removeCallbacksAndMessages(row);
        host.selectedSection = index;
        host.showSection();
        host.updateSelectionStyles(row);
        View view = host.sectionPane.getChildAt(0);
        if (view != null) view.requestFocus();
    }
}
