/*
 * Answers a dialog button by replacing the dialog with a pick list of every app known to the
 * activity. ButtonMappingChoiceListener resolves the chosen row index against the same sorted copy, which
 * is why that list is passed along.
 */
package app.launcher;

import android.content.DialogInterface;

import aura.tv.launcher.AuraActivity;

import java.util.ArrayList;
import java.util.Collections;

/// Closes the current dialog and opens a sorted list of all apps; the pick is handled by
/// [ButtonMappingChoiceListener].
public final class OpenAppClickListener implements DialogInterface.OnClickListener {
  public final AuraActivity activity;
  public final int keyCode;
  public final int scanCode;

  public OpenAppClickListener(AuraActivity activity, int keyCode, int scanCode) {
    this.activity = activity;
    this.keyCode = keyCode;
    this.scanCode = scanCode;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    AuraActivity activity = this.activity;
    dialog.dismiss();
    // Sorting a copy leaves the activity's own allApps order unchanged.
    ArrayList<InstalledApp> sorted = new ArrayList<>(activity.allApps);
    Collections.sort(sorted, new MultiComparator(1));
    String[] labels = new String[sorted.size()];
    for (int i = 0; i < sorted.size(); i++) {
      // Row i shows entry i of the sorted copy, so labels and entries stay aligned by index.
      labels[i] = sorted.get(i).label;
    }
    new ThemedDialogBuilder(activity)
        .setTitle(LauncherHelper.pickLocalized("Открыть приложение", "Open an app"))
        .setItems(
            labels,
            new ButtonMappingChoiceListener(activity, this.keyCode, this.scanCode, sorted, 1))
        .setNegativeButton(android.R.string.cancel, null)
        .show();
  }
}
