/*
 * Orders entries by a mode chosen with type. Modes 0, 1 and 2 all compare InstalledApp labels
 * without regard to case. Any other mode compares ComponentNames and puts packages containing
 * "katniss" first, leaving all other pairs equal.
 */
package app.launcher;

import android.content.ComponentName;

import java.util.Comparator;

public record MultiComparator(int type) implements Comparator {
  @Override
  public int compare(Object a, Object b) {
    return switch (type) {
      case 0 -> {
        var x = (InstalledApp) a;
        var y = (InstalledApp) b;
        yield x.label.compareToIgnoreCase(y.label);
      }
      case 1 -> {
        var x = (InstalledApp) a;
        var y = (InstalledApp) b;
        yield x.label.compareToIgnoreCase(y.label);
      }
      case 2 -> {
        var x = (InstalledApp) a;
        var y = (InstalledApp) b;
        yield x.label.compareToIgnoreCase(y.label);
      }
      default -> {
        var x = (ComponentName) a;
        var y = (ComponentName) b;
        // The negation maps a katniss package to false, which Boolean.compare ranks below true.
        // For example, katniss against another package gives compare(false, true) = -1, so katniss
        // sorts first.
        var launcherKat =
            Boolean.compare(
                !x.getPackageName().contains("katniss"),
                !y.getPackageName().contains("katniss"));
        yield launcherKat;
      }
    };
  }
}
