/*
 * Debounces row focus. Gaining focus on a row other than the current pendingAction records it and
 * restyles it at once, then queues DelayedHomeTask mode 27 for 110 ms later.
 */
package app.launcher;

import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import aura.tv.launcher.AuraActivity;

public final class RowFocusListener implements View.OnFocusChangeListener {
    public final AuraActivity activity;
    public final int index;
    public final LinearLayout row;

    public RowFocusListener(AuraActivity activity, int i, LinearLayout linearLayout) {
        this.activity = activity;
        this.index = i;
        this.row = linearLayout;
    }

    @Override
    public void onFocusChange(View view, boolean z) {
        AuraActivity host = activity;
        if (z) {
            if (host.pendingAction != index) {
                host.pendingAction = index;
                host.updateSelectionStyles(row);
                Handler handler = host.mainHandler;
                // Clearing all pending messages before posting means fast D-pad moves across rows
                // run the action only for the last row.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new DelayedHomeTask(host, 27), 110L);
            }
            return;
        }
        String[] sectionNamesRu = AuraActivity.sectionNamesRu;
    }
}
