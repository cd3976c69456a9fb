/*
 * Turns the checked flags from a multi-choice dialog into the saved set of disabled search
 * sources, then rebuilds the search-sources row.
 */
package app.launcher;

import android.content.DialogInterface;

import aura.tv.launcher.AuraActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class SearchSourceClickListener implements DialogInterface.OnClickListener {
    public final AuraActivity activity;
    public final Set disabledSources;
    public final List sources;
    public final boolean[] checked;

    public SearchSourceClickListener(final AuraActivity auraActivity, final HashSet set, final List list, final boolean[] checked) {
        this.activity = auraActivity;
        this.disabledSources = set;
        this.sources = list;
        this.checked = checked;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, int i) {
        // Starts from the previous disabled set, so sources not in the list keep their state.
        // Example: disabled {a}, sources [a, b], checked [true, false] gives {b}.
        final HashSet<String> set = new HashSet<String>(this.disabledSources);
        // The clicked index is ignored. checked must have at least sources.size() entries.
        i = 0;
        while (i < this.sources.size()) {
            final Object source = this.sources.get(i);
            if (this.checked[i]) {
                set.remove(source);
            }
            else {
                set.add((String)source);
            }
            ++i;
        }
        // HashSet order is unspecified, so the order of the saved list may vary.
        this.activity.saveStringList("aura_search_off", new ArrayList<String>(set));
        this.activity.rebuildScreen("row:searchsrc");
    }
}
