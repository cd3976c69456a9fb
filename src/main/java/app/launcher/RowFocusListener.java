/*
 * Debounces row focus. Gaining focus on a row other than the current selectedSection records it and
 * restyles it at once, then queues DelayedHomeTask mode 27 for 110 ms later, with the row's column
 * as the token that RowFocusRunnable and KeyNavListener clear.
 */
package app.launcher;

import android.os.Handler;
import android.os.SystemClock;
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
    public void onFocusChange(View view, boolean hasFocus) {
        AuraActivity host = activity;
        if (hasFocus) {
            if (host.selectedSection != index) {
                host.selectedSection = index;
                host.updateSelectionStyles(row);
                Handler handler = host.mainHandler;
                // Clearing the pending switch of this column before posting means fast D-pad moves
                // across rows run the action only for the last row; the column is the token, so
                // the activity's own timers on the same handler stay.
                handler.removeCallbacksAndMessages(row);
                handler.postAtTime(new DelayedHomeTask(host, 27), row, SystemClock.uptimeMillis() + 110L);
            }
            return;
        }
    }
}
