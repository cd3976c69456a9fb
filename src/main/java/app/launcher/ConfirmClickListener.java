/*
 * Runs the confirm action of a reset dialog, chosen by mode. Every branch deletes preferences from
 * the activity's prefs. The appearance reset also clears stored weather data and a stored
 * wallpaper file. Each branch then rebuilds the whole screen or a single row so the defaults show.
 */
package app.launcher;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Toast;

import aura.tv.launcher.AuraActivity;

import java.io.File;

/**
 * Accept action for the reset confirm dialogs: mode 0 clears the mic keys,
 * mode 1 resets the appearance, other modes clear the button map.
 */
public final class ConfirmClickListener implements DialogInterface.OnClickListener {
  public final int mode;
  public final AuraActivity activity;

  public ConfirmClickListener(AuraActivity activity, int op) {
    this.mode = op;
    this.activity = activity;
  }

  @Override public final void onClick(DialogInterface dialog, int which) {
    AuraActivity a = this.activity;
    switch (this.mode) {
      case 1:
      {
        String[] sectionNamesRu = AuraActivity.sectionNamesRu;
        // These keys are removed rather than overwritten, so each setting reverts to whatever
        // default its reader supplies. The aura_fav and aura_hidden lists are cleared as well.
        String[] keys = new String[] {"aura_theme", "aura_focus", "aura_hints", "aura_cols", "aura_sort", "aura_all_apps", "aura_radius", "aura_anim", "aura_clock", "aura_clock_pos", "aura_greeting", "aura_quick", "aura_wallpaper", "aura_clock_style", "aura_screen_margin", "aura_inputs_button", "aura_tile_style", "aura_icon_size", "aura_tile_row", "aura_clock_size", "aura_clock_date", "aura_clock_datefmt", "aura_wall_dim", "aura_own_wall", "aura_wall_slide", "aura_wall_slide_all", "aura_wall_slide_at", "aura_wall_slide_cur", "aura_fav", "aura_hidden"};
        try {
          SharedPreferences.Editor e = a.prefs.edit();
          for (String k : keys) {
            e.remove(k);
          }
          e.apply();
        }
        catch (RuntimeException runtimeException) {
        }
        // Weather location and cached readings are removed from the launcher preferences, while
        // aura_weather_on is set to true rather than removed.
        LauncherHelper.getLauncherPrefs(a).edit().remove("aura_weather_lat").remove("aura_weather_lon").remove("aura_weather_name").remove("aura_weather_temp").remove("aura_weather_symbol").remove("aura_weather_at").putBoolean("aura_weather_on", true).apply();
        try {
          // The wallpaper file lives in app-specific external storage. getExternalFilesDir can
          // return null when that storage is unavailable, hence the null check.
          File bg = a.getExternalFilesDir(null);
          if (bg != null) {
            File wall = new File(bg, "wallpaper.jpg");
            if (wall.isFile()) {
              wall.delete();
            }
          }
        }
        catch (RuntimeException runtimeException2) {
        }
        a.focusIndex = -1;
        // pickLocalized is given Russian and English versions of the message.
        Toast.makeText(a, LauncherHelper.pickLocalized("Оформление сброшено", "Appearance reset"), Toast.LENGTH_SHORT).show();
        a.rebuildScreen("resetlook");
        break;
      }
      case 0:
      {
        // Mode 0 removes only aura_mic_keys and rebuilds its row. The default branch does the same
        // for aura_button_map.
        a.prefs.edit().remove("aura_mic_keys").apply();
        a.rebuildScreen("row:micbtn");
        break;
      }
      default:
      {
        a.prefs.edit().remove("aura_button_map").apply();
        a.rebuildScreen("row:keymap");
        break;
      }
    }
  }
}
