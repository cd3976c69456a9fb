/*
 * Click handler that steps an integer preference to the next entry of a fixed option list. It then
 * either rebuilds that preference's row or just updates a label. Stored values are offsets from
 * base, so option i is saved as base + i.
 */
package app.launcher;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import aura.tv.launcher.AuraActivity;

public final class OptionCycler implements View.OnClickListener {
  public final boolean refresh;
  public final int defaultValue;
  public final String prefKey;
  public final AuraActivity activity;
  public final String[] options;
  public final TextView label;
  public final int base;

  public OptionCycler(AuraActivity activity, String prefKey, int defaultValue, int base, String[] options, boolean refresh, TextView label) {
    this.activity = activity;
    this.prefKey = prefKey;
    this.defaultValue = defaultValue;
    this.base = base;
    this.options = options;
    this.refresh = refresh;
    this.label = label;
  }

  @Override public final void onClick(View v) {
    AuraActivity a = this.activity;
    SharedPreferences prefs = a.prefs;
    String key = this.prefKey;
    int def = this.defaultValue;
    int base = this.base;
    String[] options = this.options;
    int cur = prefs.getInt(key, def);
    // Adding one and taking the remainder wraps around. With three options, index 2 becomes 0, so
    // the cycle restarts at the first option.
    int idx = (LauncherHelper.clampIndex(cur - base, options.length) + 1)%options.length;
    prefs.edit().putInt(key, base + idx).apply();
    // When refresh is set, the row named "row:" plus the key is rebuilt and the label is left
    // untouched.
    if (this.refresh) {
      a.rebuildScreen("row:"+key);
    }
    else {
      this.label.setText(options[idx]);
    }
  }
}
