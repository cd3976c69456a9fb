/*
 * Runs on the UI thread after NetworkWatcher posts it, tinting the activity's networkIcon with
 * the theme's active colour when the network is available and its inactive colour otherwise. Mode
 * 0 comes from capability changes and mode 1 from a lost network, but both branches do identical
 * work.
 */
package app.launcher;

import android.graphics.PorterDuff;

import aura.tv.launcher.AuraActivity;

/**
 * Re-tints the activity's status icon to match the current connectivity.
 */
public final class NetworkRefresh implements Runnable {
  public final NetworkWatcher callback;
  public final int mode;

  public NetworkRefresh(NetworkWatcher callback, int op) {
    this.mode = op;
    this.callback = callback;
  }

  @Override public final void run() {
    NetworkWatcher callback = this.callback;
    AuraActivity activity = callback.activity;
    int op = this.mode;
    switch (op) {
      case 0:
      {
        String[] sectionNamesRu = AuraActivity.sectionNamesRu;
        // When the activity is not active or the view is null, the callback changes nothing.
        // SRC_IN keeps the image's alpha shape and replaces its colour with the tint.
        if (activity.isActive() && activity.networkIcon != null) {
          activity.networkIcon.setColorFilter(activity.isNetworkAvailable() ? activity.theme.activeColor : activity.theme.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        break;
      }
      default:
      {
        String[] sectionNamesRu = AuraActivity.sectionNamesRu;
        if (activity.isActive() && activity.networkIcon != null) {
          activity.networkIcon.setColorFilter(activity.isNetworkAvailable() ? activity.theme.activeColor : activity.theme.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        break;
      }
    }
  }
}
