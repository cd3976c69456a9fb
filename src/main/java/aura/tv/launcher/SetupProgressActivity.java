/*
 * Shows the progress of a set-up driven from the phone. ActivityPoller mode 1 reads
 * setup_status.json from the external files folder every 500 ms into these views, and once the
 * status says done, UiTask opens MainActivity and closes this screen. Back leaves only after an
 * error or a minute without news from the phone.
 */
package aura.tv.launcher;

import app.launcher.ActivityPoller;
import app.launcher.LauncherHelper;
import app.launcher.ThemeColors;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SetupProgressActivity extends Activity {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public TextView titleView, statusView, detailView, messageView;
    /** The track of the progress bar; hiddenView, the fill, is drawn over it once a status came. */
    public View progressBar, hiddenView;
    /** The last status read, to tell when the phone wrote something new. */
    public String statusText;
    /** elapsedRealtime of the last change of the status. */
    public long startTime;
    /** Back is allowed: canExit after a minute without news, exitReady after an error. */
    public boolean canExit, exitReady;
    /** Stops the polling. */
    public boolean paused;

    public int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeColors colors = LauncherHelper.buildTheme(LauncherHelper.getLauncherPrefs(this));
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setBackgroundColor(colors.background);
        column.setPadding(dpToPx(64), dpToPx(48), dpToPx(64), dpToPx(48));
        titleView = addText(column, 26, colors.text);
        statusView = addText(column, 18, colors.accent);
        progressBar = new View(this);
        progressBar.setBackgroundColor(colors.border);
        LinearLayout.LayoutParams track = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(10));
        track.topMargin = dpToPx(16);
        column.addView(progressBar, track);
        hiddenView = new View(this);
        hiddenView.setBackgroundColor(colors.accent);
        hiddenView.setVisibility(View.INVISIBLE);
        column.addView(hiddenView, new LinearLayout.LayoutParams(0, dpToPx(10)));
        detailView = addText(column, 16, colors.text);
        messageView = addText(column, 14, colors.textMuted);
        setContentView(column);
        startTime = SystemClock.elapsedRealtime();
        handler.post(new ActivityPoller(this, 1));
    }

    private TextView addText(LinearLayout column, float size, int color) {
        TextView view = new TextView(this);
        view.setTextSize(size);
        view.setTextColor(color);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dpToPx(16);
        column.addView(view, lp);
        return view;
    }

    @Override
    public void onBackPressed() {
        if (exitReady || canExit) super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        paused = true;
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
