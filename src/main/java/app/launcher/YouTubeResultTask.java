/*
 * Adds a single direct YouTube entry to AuraSearchActivity on the UI thread. It uses the same
 * stale-request check and waiting-status update as YouTubeSearchTask mode 1, with holder.label as
 * the entry's extra text.
 */
package app.launcher;

import android.content.Intent;

import aura.tv.launcher.AuraSearchActivity;

/**
 * Shows the direct YouTube result of AuraSearchActivity on the UI thread.
 */
public final class YouTubeResultTask implements Runnable {

    public final AuraSearchActivity activity;
    public final int requestId;
    public final String query;
    public final String title;
    public final Intent launchIntent;
    public final ComponentEntry holder;

    public YouTubeResultTask(AuraSearchActivity activity, int requestId,
                      String query, String title, Intent launchIntent,
                      app.launcher.ComponentEntry holder) {
        this.activity = activity;
        this.requestId = requestId;
        this.query = query;
        this.title = title;
        this.launchIntent = launchIntent;
        this.holder = holder;
    }

    @Override
    public void run() {
        // A requestId that no longer equals activity.searchPass marks the result as stale, so
        // nothing is shown.
        if (requestId != activity.searchPass) return;
        activity.waitingFor.remove("YouTube");
        activity.showWaitingStatus(query);
        activity.addDirectResult(title, "YouTube",
                launchIntent, query, holder.label);
    }
}
