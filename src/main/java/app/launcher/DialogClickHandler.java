/*
 * Carries out a dialog's positive action, with the meaning of obj set by type. Type 0 reads a city
 * name from an EditText and looks it up on a background thread, with the result routed through
 * ResultRouter mode 7. Type 1 submits a code from an EditText to License.activate through
 * ResultRouter mode 2. Any other type treats obj as an ItemInfo and hides that program for good:
 * it adds the program's key to the hidden set, saves the set and rebuilds the screen.
 */
package app.launcher;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import aura.tv.launcher.AuraActivity;

public record DialogClickHandler(AuraActivity activity, Object obj, int type)
    implements DialogInterface.OnClickListener {
  @Override
  public void onClick(DialogInterface dialog, int which) {

            switch (type) {
              case 0:
                {
                  String city = ((EditText) obj).getText().toString().trim();
                  // A blank or whitespace-only entry does nothing: no toast and no lookup thread.
                  if (!city.isEmpty()) {
                    Toast.makeText(
                            activity,
                                LauncherHelper.pickLocalized(
                                    "Ищу город…",
                                    "Looking for the city…"),
                            Toast.LENGTH_SHORT)
                        .show();
                    var r =
                        new ResultRouter(activity, 7);
                    // The lookup runs off the UI thread and gets the application context, not the
                    // activity.
                    new Thread(
                            new TaskRunner(city, activity.getApplicationContext(), r, 9),
                            "aura-weather-city")
                        .start();
                  }
                  break;
                }
              case 1:
                {
                  // Unlike the city, the code is passed on untrimmed.
                  String code = ((EditText) obj).getText().toString();
                  Toast.makeText(
                          activity,
                              LauncherHelper.pickLocalized(
                                  "Проверяю код…",
                                  "Checking the code…"),
                          Toast.LENGTH_SHORT)
                      .show();
                  var r = new ResultRouter(activity, 2);
                  License.activate(r, activity, code);
                  break;
                }
              default:
                {
                  // This is the cached set from RootTvHelper, so the add below also changes the
                  // cache. The next read sees a different stored string and parses it again.
                  var hidden = RootTvHelper.getHiddenChannels(activity);
                  var item = (ItemInfo) obj;
                  // The key format iconKey|label matches the one countVisibleItems checks against.
                  hidden.add(item.iconKey + "|" + item.label);
                  activity.getSharedPreferences("launcher_settings", Context.MODE_PRIVATE)
                      .edit()
                      .putString("aura_root_hidden", String.join(RootTvHelper.DELIMITER, hidden))
                      .apply();
                  // Rebuilding makes the newly hidden item drop out of the rows at once.
                  activity.rebuildScreen(null);
                }
            }
  }
}
