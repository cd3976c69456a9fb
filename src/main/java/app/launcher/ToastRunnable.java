/*
 * Runnable that shows a toast on the activity, with kind choosing the text and the conditions;
 * kind 1 shows the message even when the activity is not active.
 */
package app.launcher;

import android.widget.Toast;

import aura.tv.launcher.AuraActivity;

/// Shows a toast. Kind 0 reports the weather city lookup and refreshes the weather row; kinds 0
/// and 2 only show while the activity is active.
public final class ToastRunnable implements Runnable {
  public final int kind;
  public final AuraActivity activity;
  public final String message;

  public ToastRunnable(AuraActivity activity, String message, int kind) {
    this.kind = kind;
    this.activity = activity;
    this.message = message;
  }

  @Override
  public final void run() {
    AuraActivity activity = this.activity;
    String message = this.message;
    switch (this.kind) {
      case 0:
        // If the activity is no longer active, nothing happens at all, including the weather
        // refresh below.
        if (!activity.isActive()) {
          return;
        }
        // A null message means the lookup found no city.
        if (message == null) {
          Toast.makeText(
                  activity,
                  LauncherHelper.pickLocalized(
                      "Город не найден",
                      "City not found"),
                  Toast.LENGTH_LONG)
              .show();
        } else {
          Toast.makeText(
                  activity,
                  LauncherHelper.pickLocalized("Город: ",
                      "City: ")
                      + message,
                  Toast.LENGTH_SHORT)
              .show();
          // Once a city is found, the weather is refreshed and the weather-city row is rebuilt so
          // the new name shows; the refresh is given a DelayedHomeTask of kind 3.
          AuraUtil.refreshWeather(activity, new DelayedHomeTask(activity, 3));
          activity.rebuildScreen("row:weathercity");
        }
        break;
      case 1:
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        break;
      default:
        if (!activity.isActive()) {
          return;
        }
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        break;
    }
  }
}
