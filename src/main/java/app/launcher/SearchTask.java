/*
 * Asks one app's search-suggestion provider for the query and turns its rows into result entries.
 * It runs on the search pool inside a FutureTask. The provider is the one named in the searchable
 * info of the app's SEARCH activity (entry.component); each row becomes an AppEntry as
 * addAppSection shows it: packageName the title, className the second line, label an http(s) or
 * file image or null, and intent what the row opens, or null for a row that only suggests a query.
 */
package app.launcher;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import aura.tv.launcher.AuraSearchActivity;

import java.util.ArrayList;
import java.util.concurrent.Callable;

public final class SearchTask implements Callable {
    public final AuraSearchActivity activity;
    public final SearchManager searchManager;
    // In a search entry packageName holds the provider's label and className its package.
    public final ComponentEntry entry;
    public final String query;

    public SearchTask(AuraSearchActivity activity, SearchManager searchManager, ComponentEntry entry, String query) {
        this.activity = activity;
        this.searchManager = searchManager;
        this.entry = entry;
        this.query = query;
    }

    /** The provider's rows, at most 12; empty when the app has no suggestion provider. */
    @Override
    public ArrayList<AppEntry> call() {
        ArrayList<AppEntry> list = new ArrayList<>();
        SearchableInfo searchable = searchManager == null ? null : searchManager.getSearchableInfo(entry.component);
        if (searchable == null) return list;
        try (Cursor cursor = searchManager.getSuggestions(searchable, query, 12)) {
            if (cursor == null) return list;
            while (cursor.moveToNext() && list.size() < 12) {
                String title = column(cursor, SearchManager.SUGGEST_COLUMN_TEXT_1);
                if (title == null || title.isEmpty()) continue;
                // The row's own intent data wins over the searchable's default; an id is appended
                // to the data as the framework's search dialog does.
                String data = column(cursor, SearchManager.SUGGEST_COLUMN_INTENT_DATA);
                if (data == null) data = searchable.getSuggestIntentData();
                String id = column(cursor, SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
                if (data != null && id != null) data = data + "/" + Uri.encode(id);
                Intent intent = null;
                if (data != null) {
                    String action = column(cursor, SearchManager.SUGGEST_COLUMN_INTENT_ACTION);
                    if (action == null) action = searchable.getSuggestIntentAction();
                    intent = new Intent(action == null ? Intent.ACTION_VIEW : action, Uri.parse(data))
                            .setPackage(entry.className)
                            .putExtra(SearchManager.QUERY, query)
                            .putExtra(SearchManager.EXTRA_DATA_KEY, column(cursor, SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA));
                }
                AppEntry result = new AppEntry(title, column(cursor, SearchManager.SUGGEST_COLUMN_TEXT_2), intent);
                // The first http(s) or file picture of the card image and the two icons; content
                // and resource URIs of the other app cannot be read here.
                for (String name : new String[]{SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE,
                        SearchManager.SUGGEST_COLUMN_ICON_1, SearchManager.SUGGEST_COLUMN_ICON_2}) {
                    String image = column(cursor, name);
                    if (image != null && (image.startsWith("https://") || image.startsWith("http://") || image.startsWith("file:"))) {
                        result.imageUrl = image;
                        break;
                    }
                }
                list.add(result);
            }
        }
        return list;
    }

    /** The row's text in the named column, or null when the provider has no such column. */
    public static String column(Cursor cursor, String name) {
        int index = cursor.getColumnIndex(name);
        return index < 0 ? null : cursor.getString(index);
    }
}
