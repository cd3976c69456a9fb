/*
 * Handles a click in one of two list dialogs, and the constructor used decides which: an app's
 * action menu, or the picker for the app to open at startup. In both cases it acts on the shared
 * activity, writes preferences and rebuilds the screen so the change shows. The target and items
 * fields hold different types in each mode, and the mode decides how they are cast.
 */
package app.launcher;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import aura.tv.launcher.AuraActivity;

import java.util.ArrayList;
import java.util.List;

public final class ChoiceClickListener implements DialogInterface.OnClickListener {
    /**
     * 0 selects the app action menu and 1 the startup picker. Any value other than 1 runs the
     * action-menu branch.
     */
    public final int mode;
    public final AuraActivity activity;
    /**
     * In mode 0 this is the app the menu is about. In mode 1 it is the preferences to edit.
     */
    public final Object target;
    /**
     * In mode 0 this holds Integer action codes, one per menu position. In mode 1 it holds the
     * apps listed from position 1 on.
     */
    public final List items;

    public ChoiceClickListener(final AuraActivity auraActivity, final SharedPreferences sharedPreferences, final List list) {
        this.mode = 1;
        this.activity = auraActivity;
        this.target = sharedPreferences;
        this.items = list;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        switch (this.mode) {
            default: {
                final InstalledApp app = (InstalledApp)this.target;
                // пункты меню отображаются на коды действий через список
                final int action = (Integer)this.items.get(n);
                if (action == 0) {
                    activity.launchApp(app);
                    return;
                }
                // Action 1 enters move mode: it stores the package in movingPackage, rebuilds the
                // tiles, then focuses this app's tile so the arrow keys act on it.
                if (action == 1) {
                    activity.movingPackage = app.packageName;
                    Toast.makeText(activity, LauncherHelper.pickLocalized("Стрелки двигают ярлык, OK или Назад — готово", "Arrows move the shortcut, OK or Back to finish"), Toast.LENGTH_LONG).show();
                    activity.buildAppTiles();
                    activity.focusAppTile(app.packageName);
                    return;
                }
                if (action == 2) {
                    // Action 2 saves the currently visible packages without this one as the
                    // favourites list. The rest keep their relative order from the returned list.
                    final ArrayList packageNames = AuraActivity.packageNames(activity.getVisibleApps());
                    packageNames.remove(app.packageName);
                    activity.saveStringList("aura_fav", packageNames);
                    activity.rebuildScreen(null);
                    return;
                }
                if (action == 3) {
                    // Action 3 appends to a new copy of the hidden list before saving it.
                    final ArrayList<String> list = new ArrayList<String>(activity.getHiddenApps());
                    list.add(app.packageName);
                    activity.saveStringList("aura_hidden", list);
                    activity.rebuildScreen(null);
                    return;
                }
                if (action == 4) {
                    // Action 4 opens the system details screen for the package. A null intent
                    // means nothing is opened.
                    final Intent buildAppDetailsIntent = SettingsIntents.buildAppDetailsIntent(activity, app.packageName);
                    if (buildAppDetailsIntent != null) {
                        activity.startActivitySafely(buildAppDetailsIntent);
                    }
                    return;
                }
                // Any other code asks the system to uninstall the package. A RuntimeException,
                // such as no activity handling the request, shows a short "not available" toast
                // instead.
                try {
                    activity.startActivity(new Intent("android.intent.action.DELETE", Uri.parse("package:" + app.packageName)));
                }
                catch (RuntimeException ex) {
                    Toast.makeText(activity, LauncherHelper.pickLocalized("Недоступно на этом ТВ", "Not available on this TV"), Toast.LENGTH_SHORT).show();
                }
                return;
            }
            case 1: {
                // Position 0 clears the startup app. Position n stores items[n-1], so picking
                // position 3 saves the third listed app.
                dialogInterface.dismiss();
                final SharedPreferences prefs = (SharedPreferences)this.target;
                if (n == 0) {
                    prefs.edit().remove("open_on_start").apply();
                }
                else {
                    // Before a startup app is saved, the system boot_count (or -1 if it can't be
                    // read) is written synchronously with commit to the "boot" preferences.
                    activity.getSharedPreferences("boot", Context.MODE_PRIVATE).edit().putInt("live_tv_boot", Settings.Global.getInt(activity.getContentResolver(), "boot_count", -1)).commit();
                    prefs.edit().putString("open_on_start", ((InstalledApp)this.items.get(n - 1)).packageName).apply();
                }
                activity.rebuildScreen("row:onstart");
            }
        }
    }

    /**
     * Action-menu constructor. The list must hold Integer codes, one per menu position, or the
     * cast in onClick fails.
     */
    public ChoiceClickListener(final AuraActivity auraActivity, final ArrayList list, final InstalledApp installedApp) {
        this.mode = 0;
        this.activity = auraActivity;
        this.items = list;
        this.target = installedApp;
    }
}
