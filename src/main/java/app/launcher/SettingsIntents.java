/*
 * Finds an intent that opens system settings, trying several choices in turn. The first choice is
 * the action itself if it resolves to a real activity. Next comes the first installed component
 * from the fallback resource array, then the TV settings main screen. The last resort is the
 * original intent. It also builds an app-details intent, or null when nothing handles it.
 */
package app.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;

import aura.tv.launcher.R;

public abstract class SettingsIntents {
  public static final ComponentName MAIN_SETTINGS =
      new ComponentName("com.android.tv.settings", "com.android.tv.settings.MainSettings");

  public static Intent resolveSettingsIntent(Context ctx, String action) {
    var pm = ctx.getPackageManager();
    Intent intent = new Intent(action);
    ResolveInfo resolved = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
    // A match whose activity name contains "CTSDummy" counts as unresolved, so the fallbacks are
    // tried.
    if (resolved != null && !resolved.activityInfo.name.contains("CTSDummy")) return intent;
    String[] fallbacks = ctx.getResources().getStringArray(R.array.settings_fallback_components);
    Intent fallback = null;
    for (String entry : fallbacks) {
      ComponentName cn = ComponentName.unflattenFromString(entry);
      if (cn != null) {
        try {
          // getPackageInfo throws when the package is absent, so only installed packages are
          // chosen. The array order sets the priority and the first hit wins. Only the package is
          // checked, not the activity.
          pm.getPackageInfo(cn.getPackageName(), 0);
          fallback = new Intent().setComponent(cn);
          break;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
      }
    }
    if (fallback != null) return fallback;
    Intent mainSettings = new Intent().setComponent(MAIN_SETTINGS);
    try {
      pm.getPackageInfo(MAIN_SETTINGS.getPackageName(), 0);
      return mainSettings;
    } catch (PackageManager.NameNotFoundException ignored) {
    }
    // If every check fails, the intent returned may not resolve to any activity.
    return intent;
  }

  public static Intent buildAppDetailsIntent(Context ctx, String pkg) {
    var intent =
        new Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + pkg));
    var resolved =
        ctx.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
    return resolved == null ? null : intent;
  }
}
