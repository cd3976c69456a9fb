/*
 * Runs one provider search on the search pool. When it finishes before its timeout, it removes the
 * timeout and the running-task entry, and on the UI thread takes the provider off the waiting list
 * and adds its results as a section, unless a newer search pass has started.
 */
package app.launcher;

import aura.tv.launcher.AuraSearchActivity;

import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SearchCompletion implements Runnable {
    public final AuraSearchActivity activity;
    public final FutureTask task;
    public final ComponentEntry entry;
    public final TaskHolder holder;
    public final AtomicBoolean done;
    public final SearchDelivery timeout;
    public final int requestId;
    public final String query;
    /** The provider's results once the task ran; set before this object is posted to the UI thread. */
    public List<AppEntry> results;
    /** False on the pool, true once posted to the UI thread. */
    public boolean onUiThread;

    public SearchCompletion(AuraSearchActivity activity, FutureTask task, ComponentEntry entry, TaskHolder holder,
            AtomicBoolean done, SearchDelivery timeout, int requestId, String query) {
        this.activity = activity;
        this.task = task;
        this.entry = entry;
        this.holder = holder;
        this.done = done;
        this.timeout = timeout;
        this.requestId = requestId;
        this.query = query;
    }

    @Override
    public void run() {
        if (onUiThread) {
            if (requestId != activity.searchPass) return;
            // In a search entry packageName holds the provider's label.
            activity.waitingFor.remove(entry.packageName);
            activity.showWaitingStatus(query);
            if (results != null && !results.isEmpty()) activity.addAppSection(entry, results, query);
            return;
        }
        task.run();
        try {
            results = (List<AppEntry>) task.get();
        } catch (Exception e) {
            results = null;
        }
        // The timeout already reported this provider.
        if (!done.compareAndSet(false, true)) return;
        activity.uiHandler.removeCallbacks(timeout);
        AuraSearchActivity.runningSearches.remove(entry.className, holder);
        onUiThread = true;
        activity.uiHandler.post(this);
    }
}
