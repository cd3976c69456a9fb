package app.launcher;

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
    public final int mode;
    public final AuraActivity activity;
    public final Object target;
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
                final AuraActivity s = this.activity;
                final AppEntry2 obj = (AppEntry2)this.target;
                // пункты меню отображаются на коды действий через список
                final int action = (Integer)this.items.get(n);
                if (action == 0) {
                    s.launchApp(obj);
                    return;
                }
                if (action == 1) {
                    s.currentTag = obj.packageName;
                    Toast.makeText(s, LauncherHelper.pickLocalized("Стрелки двигают ярлык, OK или Назад — готово", "Arrows move the shortcut, OK or Back to finish"), 1).show();
                    s.buildAppTiles();
                    s.focusAppTile(obj.packageName);
                    return;
                }
                if (action == 2) {
                    final ArrayList packageNames = AuraActivity.packageNames((List<AppEntry2>)s.getVisibleApps());
                    packageNames.remove(obj.packageName);
                    s.saveStringList("aura_fav", packageNames);
                    s.rebuildScreen(null);
                    return;
                }
                if (action == 3) {
                    final ArrayList<String> list = new ArrayList<String>(s.getHiddenApps());
                    list.add(obj.packageName);
                    s.saveStringList("aura_hidden", list);
                    s.rebuildScreen(null);
                    return;
                }
                if (action == 4) {
                    final Intent buildAppDetailsIntent = SettingsIntents.buildAppDetailsIntent(s, obj.packageName);
                    if (buildAppDetailsIntent != null) {
                        s.startActivitySafely(buildAppDetailsIntent);
                    }
                    return;
                }
                try {
                    s.startActivity(new Intent("android.intent.action.DELETE", Uri.parse("package:" + obj.packageName)));
                }
                catch (RuntimeException ex) {
                    Toast.makeText(s, LauncherHelper.pickLocalized("Недоступно на этом ТВ", "Not available on this TV"), 0).show();
                }
                return;
            }
            case 1: {
                final AuraActivity s2 = this.activity;
                dialogInterface.dismiss();
                final SharedPreferences obj2 = (SharedPreferences)this.target;
                if (n == 0) {
                    obj2.edit().remove("open_on_start").apply();
                }
                else {
                    s2.getSharedPreferences("boot", 0).edit().putInt("live_tv_boot", Settings.Global.getInt(s2.getContentResolver(), "boot_count", -1)).commit();
                    obj2.edit().putString("open_on_start", ((AppEntry2)this.items.get(n - 1)).packageName).apply();
                }
                s2.rebuildScreen("row:onstart");
            }
        }
    }

    public ChoiceClickListener(final AuraActivity auraActivity, final ArrayList list, final AppEntry2 appEntry2) {
        this.mode = 0;
        this.activity = auraActivity;
        this.items = list;
        this.target = appEntry2;
    }
}
