/*
 * The 45-second timeout of one provider search, posted on the search screen's handler. Whichever
 * of the timeout and the completion claims the shared flag first reports; the timeout cancels the
 * provider's task and reports it as unanswered.
 */
package app.launcher;

import aura.tv.launcher.AuraSearchActivity;

import java.util.concurrent.atomic.AtomicBoolean;

public final class SearchDelivery implements Runnable {
    public final AuraSearchActivity activity;
    public final AtomicBoolean done;
    public final int requestId;
    public final ComponentEntry entry;
    public final String query;

    public SearchDelivery(AuraSearchActivity activity, AtomicBoolean done, int requestId, ComponentEntry entry, String query) {
        this.activity = activity;
        this.done = done;
        this.requestId = requestId;
        this.entry = entry;
        this.query = query;
    }

    @Override
    public void run() {
        if (!done.compareAndSet(false, true)) return;
        // className holds the provider's package, the key of its running task; after a newer
        // search pass that key holds the newer pass's task, which stays.
        TaskHolder holder = requestId == activity.searchPass ? AuraSearchActivity.runningSearches.remove(entry.className) : null;
        if (holder != null) holder.task.cancel(true);
        new SearchTimeout(activity, requestId, entry, query).run();
    }
}
