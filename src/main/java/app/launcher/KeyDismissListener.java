/*
 * A dialog key listener whose mode picks its job. In modes 0 and 1 the target is a
 * LicenseCodeSaver that must still be LauncherHelper.keyTeachCallback. The first qualifying key
 * release clears that field before showDialogs is called, so each request captures at most one
 * key. In other modes the target is treated as an AlertDialog.
 */
package app.launcher;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import aura.tv.launcher.AuraActivity;

/**
 * Key handling for dialogs. Modes 0 and 1 hand a released key (other than
 * back, navigation and confirm keys) to the pending key-capture request;
 * other modes remap key events without a key code and re-dispatch them.
 */
public final class KeyDismissListener implements AlertDialog.OnKeyListener {
  public final int mode;
  public final Object target;

  public KeyDismissListener(Object target, int mode) {
    this.mode = mode;
    this.target = target;
  }

  @Override public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
    switch (this.mode) {
      case 0:
      {
        LicenseCodeSaver lsa = (LicenseCodeSaver) this.target;
        String[] sectionNamesRu = AuraActivity.sectionNamesRu;
        // Returning false for non-release events and the listed keys leaves them to the dialog's
        // normal handling, so focus movement and back still work.
        if (event.getAction() != 1 || keyCode == 4 || keyCode == 23 || keyCode == 19 || keyCode == 20 || keyCode == 21 || keyCode == 22 || keyCode == 66 || LauncherHelper.keyTeachCallback != lsa) return false;
        // The field is cleared before showDialogs so that a further event cannot deliver a second
        // key.
        LauncherHelper.keyTeachCallback = null;
        lsa.showDialogs(keyCode, event.getScanCode());
        break;
      }
      case 1:
      {
        LicenseCodeSaver lsa = (LicenseCodeSaver) this.target;
        String[] sectionNamesRu = AuraActivity.sectionNamesRu;
        if (event.getAction() != 1 || keyCode == 4 || keyCode == 23 || keyCode == 19 || keyCode == 20 || keyCode == 21 || keyCode == 22 || keyCode == 66 || LauncherHelper.keyTeachCallback != lsa) return false;
        LauncherHelper.keyTeachCallback = null;
        lsa.showDialogs(keyCode, event.getScanCode());
        break;
      }
      default:
      {
        // Only events with key code 0 are remapped. Dispatching the replacement and returning true
        // consumes the original, while an unchanged event falls through with false.
        if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
          KeyEvent mapped = LauncherHelper.remapKeyEvent(event);
          if (mapped != event) {
            ((AlertDialog) this.target).dispatchKeyEvent(mapped);
            return true;
          }
        }
        return false;
      }
    }
    return true;
  }
}
