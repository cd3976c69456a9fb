/*
 * Two self-rescheduling timers for the home screen, each posted again on the main handler only
 * while the activity is active. Kind 0 runs every 2 s while the content is loaded. The other kind
 * runs every minute and refreshes the root TV channels on the first tab. Once a check fails, the
 * timer stops, and something must post it again.
 */
package app.launcher;

import android.os.SystemClock;

import aura.tv.launcher.AuraActivity;

public final class PeriodicTask implements Runnable {
    private final AuraActivity activity;
    private final int kind;

    public PeriodicTask(AuraActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                if (this.activity.isActive() && this.activity.isLoaded) {
                    // Hands the work to the single-thread executor so ticks run one after another,
                    // off the main thread.
                    LauncherHelper.singleThreadExecutor.execute(new BackgroundTask(this.activity.getApplicationContext(), 0));
                    this.activity.mainHandler.postDelayed(this, 2000L);
                    return;
                }
                return;
            default:
                if (this.activity.isActive()) {
                    if (this.activity.currentTab == 0) {
                        AuraActivity auraActivity = this.activity;
                        // Refreshes only when root recommendations or history are on; both default
                        // to on.
                        if (auraActivity.prefs.getBoolean("aura_root_recs", true) || auraActivity.getSharedPreferences("launcher_settings", 0).getBoolean("aura_history_on", true)) {
                            // refresh once a minute, or every five minutes after an error
                            if (!RootTvHelper.refreshing.get() && (RootTvHelper.lastRefreshTime == 0 || SystemClock.elapsedRealtime() - RootTvHelper.lastRefreshTime >= (RootTvHelper.lastErrorTime == 0 ? 60000L : 300000L))) {
                                RootTvHelper.refreshRootTvChannels(auraActivity, new ResultRouter(auraActivity, 7), false);
                            }
                        }
                    }
                    this.activity.mainHandler.postDelayed(this, 60000L);
                    return;
                }
                return;
        }
    }
}
