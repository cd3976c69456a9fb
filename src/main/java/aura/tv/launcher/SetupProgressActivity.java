/*
 * Shows the progress of a set-up driven from the phone, read from setup_status.json.
 * SKELETON: only the members its callers use, so the build compiles; the setup issue fills it in.
 */
package aura.tv.launcher;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

public class SetupProgressActivity extends Activity {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public TextView titleView, statusView, detailView, messageView;
    public View progressBar, hiddenView;
    public String statusText;
    public long startTime;
    public boolean canExit, exitReady, paused;

    public int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }
}
