/*
 * A dismiss listener paired with one LicenseCodeSaver key-capture request. Both modes clear
 * LauncherHelper.keyTeachCallback only when it still refers to this owner. That way, dismissing an
 * older dialog cannot cancel a newer request, and a closed dialog's key listener stops capturing
 * keys.
 */
package app.launcher;

import android.content.DialogInterface;

import aura.tv.launcher.AuraActivity;

/**
 * Clears the pending key-capture request when its dialog is dismissed.
 */
public final class DialogDismissListener implements DialogInterface.OnDismissListener {
  public final int mode;
  public final LicenseCodeSaver owner;

  public DialogDismissListener(LicenseCodeSaver owner, int d) {
    this.mode = d;
    this.owner = owner;
  }

  @Override public final void onDismiss(DialogInterface d) {
    LicenseCodeSaver lsa = this.owner;
    switch (this.mode) {
      default:
      {
        String[] sectionNamesRu = AuraActivity.sectionNamesRu;
        if (LauncherHelper.keyTeachCallback == lsa) LauncherHelper.keyTeachCallback = null;
        break;
      }
      case 0:
      {
        String[] sectionNamesRu = AuraActivity.sectionNamesRu;
        if (LauncherHelper.keyTeachCallback == lsa) LauncherHelper.keyTeachCallback = null;
        break;
      }
    }
  }
}
