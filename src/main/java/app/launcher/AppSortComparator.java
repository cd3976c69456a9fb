/*
 * Orders ApplicationSet entries using usage data looked up from the activity by label. Ties, and
 * any mode other than 0 or 2, fall back to comparing package names while ignoring case.
 */
package app.launcher;

import aura.tv.launcher.AuraActivity;

import java.util.Comparator;

/**
 * Mode 0 sorts by launch count and mode 2 by last launch time, highest
 * first; ties and other modes fall back to a case-insensitive name order.
 */
public final class AppSortComparator implements Comparator {
  public final int mode;
  public final AuraActivity activity;

  public AppSortComparator(AuraActivity activity, int mode) {
    this.activity = activity;
    this.mode = mode;
  }

  @Override public final int compare(Object a, Object b) {
    ApplicationSet ai = (ApplicationSet) a;
    ApplicationSet bi = (ApplicationSet) b;
    AuraActivity m = this.activity;
    int mode = this.mode;
    if (mode == 0) {
      // Subtracting a's count from b's puts higher counts first. With a at 7 and b at 3 the result
      // is -4, so a sorts earlier.
      int count = AuraActivity.launchCount(m, bi.label) - AuraActivity.launchCount(m, ai.label);
      if (count != 0) return count;
    } else if (mode != 2) {
    } else {
      int lastCompare = Long.compare(AuraActivity.lastOpenedTime(m, bi.label), AuraActivity.lastOpenedTime(m, ai.label));
    if (lastCompare != 0) return lastCompare;
    }
    return ai.packageName.compareToIgnoreCase(bi.packageName);
  }
}
