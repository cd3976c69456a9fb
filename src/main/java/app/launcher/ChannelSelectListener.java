/*
 * Builds the ordered list of chosen packages when the multi-choice dialog is confirmed and hands it
 * to callback.saveList. Names that were selected before and are still checked keep their original
 * order at the front. Newly checked items follow in list order.
 */
package app.launcher;

import android.content.DialogInterface;

import aura.tv.launcher.AuraActivity;

import java.util.ArrayList;
import java.util.List;

public final class ChannelSelectListener implements DialogInterface.OnClickListener {
  public final AuraActivity activity;
  public final List selectedNames;
  public final boolean[] checked;
  public final List items;
  public final ResultRouter callback;

  public ChannelSelectListener(
      AuraActivity activity, ArrayList selected, boolean[] checked, ArrayList items, ResultRouter callback) {
    this.activity = activity;
    this.selectedNames = selected;
    this.checked = checked;
    this.items = items;
    this.callback = callback;
  }

  @Override
  public void onClick(DialogInterface d, int which) {
    ArrayList result = new ArrayList();
    for (String name : (List<String>) selectedNames) {
      InstalledApp found = activity.findAppTile(name);
      // A saved name survives only if its tile is still found and its box is still ticked.
      if (found != null && checked[items.indexOf(found)]) {
        result.add(name);
      }
    }
    for (int i = 0; i < items.size(); i++) {
      if (checked[i]) {
        InstalledApp entry = (InstalledApp) items.get(i);
        // The contains check prevents duplicates. With selected [B, A], items [A, B, C] and A and
        // C checked: B is dropped and A kept, then C is appended, giving [A, C].
        if (!result.contains(entry.packageName)) result.add(entry.packageName);
      }
    }
    callback.saveList(result);
  }
}
