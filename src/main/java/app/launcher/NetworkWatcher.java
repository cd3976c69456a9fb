/*
 * A connectivity callback that never touches views itself. Each capability change or lost network
 * posts a NetworkRefresh to the activity's UI thread, because ConnectivityManager delivers these
 * callbacks off the main thread.
 */
package app.launcher;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import aura.tv.launcher.AuraActivity;

/**
 * Refreshes the activity's connectivity indicator on the UI thread when the
 * network changes or is lost.
 */
public final class NetworkWatcher extends ConnectivityManager.NetworkCallback {
  public final AuraActivity activity;

  public NetworkWatcher(AuraActivity activity) {
    this.activity = activity;
  }

  @Override public final void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
    NetworkRefresh refresh = new NetworkRefresh(this, 0);
    this.activity.runOnUiThread(refresh);
  }

  /**
   * Mode 1 marks the lost-network path, though NetworkRefresh handles it the same as mode 0.
   */
  @Override public final void onLost(Network network) {
    NetworkRefresh refresh = new NetworkRefresh(this, 1);
    this.activity.runOnUiThread(refresh);
  }
}
