/*
 * A Runnable with two modes that reposts itself. Mode 0 fades the search screen's voice level
 * bars. Any other mode polls setup_status.json every 500 ms and copies its title, percent, step
 * list and error into the SetupProgressActivity views, stopping once the status reports done.
 */
package app.launcher;

import android.app.Activity;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;

import aura.tv.launcher.AuraSearchActivity;
import aura.tv.launcher.SetupProgressActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ActivityPoller implements Runnable {
    public final int mode;
    public final Activity activity;

    public ActivityPoller(android.app.Activity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                // Let the voice level bars decay until all are flat
                AuraSearchActivity host = (AuraSearchActivity) activity;
                boolean alive = false;
                float[] levels = host.levels;
                for (int i = 0; i < levels.length; i++) {
                    // Each frame scales a bar by 0.82 until it is at or below 0.02, then sets it
                    // to 0. A bar at 0.5 needs 17 frames, about 680 ms at 40 ms per frame, and the
                    // poller stops posting itself once every bar is flat.
                    if (levels[i] > 0.02f) { levels[i] *= 0.82f; alive = true; }
                    else { levels[i] = 0; }
                }
                if (host.micView != null) host.micView.invalidate();
                if (alive) host.uiHandler.postDelayed(this, 40);
                return; }
            default: {
        // Poll the setup status file written during phone-driven setup
        SetupProgressActivity host = (SetupProgressActivity) activity;
        try {
            File f = new File(host.getExternalFilesDir(null), "setup_status.json");
            if (f.exists()) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                try (FileInputStream fis = new FileInputStream(f)) {
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = fis.read(buf)) > 0) bo.write(buf, 0, n);
                }
                JSONObject st = new JSONObject(bo.toString("UTF-8"));
                String stText = st.toString();
                // A change in the status content restarts the 60 s silence timer and takes back
                // any earlier permission to exit.
                if (!stText.equals(host.statusText)) {
                    host.statusText = stText;
                    host.startTime = SystemClock.elapsedRealtime();
                    host.canExit = false;
                }
                host.titleView.setText(st.optString("title", ""));
                int pct = Math.max(0, Math.min(100, st.optInt("percent", 0)));
                host.statusView.setText(pct + "%");
                int width = host.progressBar.getWidth();
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) host.hiddenView.getLayoutParams();
                // The fill view covers the same share of the progress bar as the percent, so a 600
                // px bar at 45 % gives 270 px. The negative top margin draws it over the bar.
                lp.width = width * pct / 100;
                lp.height = host.dpToPx(10);
                lp.topMargin = -host.dpToPx(10);
                host.hiddenView.setLayoutParams(lp);
                host.hiddenView.setVisibility(View.VISIBLE);
                StringBuilder steps = new StringBuilder();
                JSONArray stepList = st.optJSONArray("steps");
                for (int i = 0; stepList != null && i < stepList.length(); i++) {
                    JSONObject s = stepList.getJSONObject(i);
                    int state = s.optInt("s");
                    // A step state of 2 is shown as done, 1 as current, and any other value as
                    // pending.
                    steps.append(state == 2 ? "✓  " : (state == 1 ? "▸  " : "○  "));
                    steps.append(s.optString("t")).append('\n');
                }
                host.detailView.setText(steps.toString().trim());
                String errText = st.optString("error", "");
                // A non-empty error lets the user exit. Otherwise the in-progress message is shown
                // only while the timeout message has not replaced it.
                if (!errText.isEmpty()) {
                    host.exitReady = true;
                    host.messageView.setText("Настройка остановлена: " + errText + ". Нажмите «Назад», чтобы выйти.");
                } else if (!host.canExit) {
                    host.exitReady = false;
                    host.messageView.setText("Идёт настройка с телефона. Ничего нажимать на ТВ не нужно.");
                }
                if (st.optBoolean("done")) {
                    // paused stops the reposting below, and UiTask mode 4 runs 1.5 s later.
                    host.paused = true;
                    host.handler.postDelayed(new UiTask(host, 4), 1500);
                }
            }
        } catch (Exception ignored) {}
        if (!host.paused) {
            // After more than 60 s with no change, no error and no exit already allowed, the user
            // is told they may go back.
            if (!host.canExit && !host.exitReady
                    && SystemClock.elapsedRealtime() - host.startTime > 60000) {
                host.canExit = true;
                host.messageView.setText("Нет ответа от телефона уже минуту. Если установка"
                        + " на телефоне идёт — подождите; иначе нажмите «Назад» и запустите снова.");
            }
            host.handler.postDelayed(this, 500);
        }
                return; }
        }
    }
}
