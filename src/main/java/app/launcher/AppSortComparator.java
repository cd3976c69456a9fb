/*
 * Orders InstalledApp entries using usage data looked up from the activity by package. Ties, and
 * any mode other than 0 or 2, fall back to comparing labels while ignoring case.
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
    InstalledApp ai = (InstalledApp) a;
    InstalledApp bi = (InstalledApp) b;
    AuraActivity m = this.activity;
    int mode = this.mode;
    if (mode == 0) {
      // Subtracting a's count from b's puts higher counts first. With a at 7 and b at 3 the result
      // is -4, so a sorts earlier.
      int count = AuraActivity.launchCount(m, bi.packageName) - AuraActivity.launchCount(m, ai.packageName);
      if (count != 0) return count;
    } else if (mode == 2) {
      int lastCompare = Long.compare(AuraActivity.lastOpenedTime(m, bi.packageName), AuraActivity.lastOpenedTime(m, ai.packageName));
    if (lastCompare != 0) return lastCompare;
    }
    return ai.label.compareToIgnoreCase(bi.label);
  }
}
