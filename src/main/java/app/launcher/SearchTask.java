/*
 * Asks one app's search-suggestion provider for the query and turns its rows into result entries.
 * SKELETON: the search issue fills it in.
 */
package app.launcher;

import android.app.SearchManager;

import aura.tv.launcher.AuraSearchActivity;

import java.util.ArrayList;
import java.util.concurrent.Callable;

public final class SearchTask implements Callable {
    public final AuraSearchActivity activity;
    public final SearchManager searchManager;
    public final ComponentEntry entry;
    public final String query;

    public SearchTask(AuraSearchActivity activity, SearchManager searchManager, ComponentEntry entry, String query) {
        this.activity = activity;
        this.searchManager = searchManager;
        this.entry = entry;
        this.query = query;
    }

    @Override
    public ArrayList<AppEntry> call() {
        return null;
    }
}
