/*
 * Handles a choice from an app's context menu through the launcher activity. Favourite and hide
 * changes are saved as string lists under the "aura_fav" and "aura_hidden" preferences, and the
 * screen is then rebuilt. Opening and launching return without a rebuild.
 */
package app.launcher;

import android.content.DialogInterface;
import android.content.Intent;

import aura.tv.launcher.AuraActivity;

/** app menu click handler: 0 hands the entry to openApp, 1 toggles it in the favourites,
 *  2 hides it and any other index starts the intent built for its package */
public final class AppMenuListener implements DialogInterface.OnClickListener {
    public final AuraActivity activity;
    public final InstalledApp app;
    /**
     * Favourites list supplied by the caller; it is edited in place when a saved favourites list
     * already exists.
     */
    public final java.util.List list;
    public final boolean remove;

    public AppMenuListener(AuraActivity activity, InstalledApp app,
                           java.util.ArrayList list, boolean remove) {
        this.activity = activity;
        this.app = app;
        this.list = list;
        this.remove = remove;
    }

    @Override
    public final void onClick(android.content.DialogInterface d, int which) {
        AuraActivity a = activity;
        final InstalledApp e = app;
        if (which == 0) {
            a.launchApp(e);
            return;
        }
        String hintRebuild = null;
        if (which == 1) {
            // without a saved favourites list, start from the visible apps
            java.util.List lst = a.prefs.contains("aura_fav") ? list : aura.tv.launcher.AuraActivity.packageNames(a.getVisibleApps());
            // Entries are matched by e.packageName. Adding skips a package that is already present, so
            // repeated toggles never duplicate it.
            if (remove) {
                lst.remove(e.packageName);
            } else if (!lst.contains(e.packageName)) {
                lst.add(e.packageName);
            }
            a.saveStringList("aura_fav", lst);
            hintRebuild = "app:" + e.packageName;
        } else if (which != 2) {
            Intent i = SettingsIntents.buildAppDetailsIntent(a, e.packageName);
            if (i != null) {
                a.startActivitySafely(i);
            }
            return;
        } else {
            // Works on a copy, so the loaded hidden list itself is not changed. The package is added
            // even if it is already present, and the rebuild gets a null hint.
            java.util.ArrayList hidden = new java.util.ArrayList(a.getHiddenApps());
            hidden.add(e.packageName);
            a.saveStringList("aura_hidden", hidden);
        }
        // rebuild so the change shows immediately
        a.rebuildScreen(hintRebuild);
    }
}
