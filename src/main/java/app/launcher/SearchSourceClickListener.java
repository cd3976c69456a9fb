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
        final AuraActivity s = this.activity;
        final HashSet<String> set = new HashSet<String>(this.disabledSources);
        i = 0;
        final List t = this.sources;
        while (i < t.size()) {
            final Object s3 = t.get(i);
            if (this.checked[i]) {
                set.remove(s3);
            }
            else {
                set.add((String)s3);
            }
            ++i;
        }
        s.saveStringList("aura_search_off", new ArrayList<String>(set));
        s.rebuildScreen("row:searchsrc");
    }
}
