/*
 * Serves two roles chosen by how it is constructed. With an activity target and an AlertDialog
 * array payload, it receives a captured key from the dialog key listener and posts a MicKeyTask to
 * the UI thread. As a ResultCallback with a SharedPreferences target and a String payload, it
 * records the code. The casts require the target and payload to match the role in use.
 */
package app.launcher;

import android.app.AlertDialog;
import android.content.SharedPreferences;

import aura.tv.launcher.AuraActivity;

import java.io.Serializable;

/**
 * Passes a captured key to the activity, or, as a result callback, stores
 * the license code once it has been accepted.
 */
public final class LicenseCodeSaver implements ResultCallback, LicenseCallback {
  public final int mode;
  public final Object target;
  public final Serializable payload;

  public LicenseCodeSaver(Object target, Serializable payload, int op) {
    this.mode = op;
    this.target = target;
    this.payload = payload;
  }

  /**
   * Mode 0 and the other modes differ only in the argument order passed to MicKeyTask, which
   * selects different constructors. KeyDismissListener supplies the key code and the scan code.
   */
  public void showDialogs(int viewCode, int map) {
    Serializable ps = this.payload;
    Object dState = this.target;
    switch (this.mode) {
      case 0:
      {
        AuraActivity auraActivity = (AuraActivity) dState;
        String[] sectionNamesRu = AuraActivity.sectionNamesRu;
        AuraActivity a = auraActivity;
        a.runOnUiThread(new MicKeyTask(a, viewCode, map, (AlertDialog[]) ps));
        break;
      }
      default:
      {
        AuraActivity auraActivity = (AuraActivity) dState;
        String[] sectionNamesRu = AuraActivity.sectionNamesRu;
        AuraActivity a = auraActivity;
        a.runOnUiThread(new MicKeyTask(a, (AlertDialog[]) ps, viewCode, map));
        break;
      }
    }
  }

  @Override public void onResult(boolean ok, String message) {
    // Only a successful result saves the payload under aura_lic_code_seen. A failed result leaves
    // the stored value unchanged.
    if (ok) ((SharedPreferences)this.target).edit().putString("aura_lic_code_seen", (String)this.payload).apply();
  }
}
