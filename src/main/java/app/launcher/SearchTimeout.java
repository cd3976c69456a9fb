/*
 * The UI step for a search provider that gave no answer in time or could not be queried: unless a
 * newer search pass has started, the provider leaves the waiting list and the waiting line is
 * shown again.
 */
package app.launcher;

import aura.tv.launcher.AuraSearchActivity;

public final class SearchTimeout implements Runnable {
    public final AuraSearchActivity activity;
    public final int requestId;
    public final ComponentEntry entry;
    public final String query;

    public SearchTimeout(AuraSearchActivity activity, int requestId, ComponentEntry entry, String query) {
        this.activity = activity;
        this.requestId = requestId;
        this.entry = entry;
        this.query = query;
    }

    @Override
    public void run() {
        if (requestId != activity.searchPass) return;
        // In a search entry packageName holds the provider's label.
        activity.waitingFor.remove(entry.packageName);
        activity.showWaitingStatus(query);
    }
}
