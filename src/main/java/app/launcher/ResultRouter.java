/*
 * Turns background results into UI work for the activity. Each instance stores the activity and an
 * integer mode at construction, and every callback method switches on that mode. The mode chooses
 * which task is built and posted with runOnUiThread, or which preference list is written. A given
 * mode value means different things in different methods, so callers must pick it with the method
 * they will invoke in mind.
 */
package app.launcher;

import aura.tv.launcher.AuraActivity;

import java.util.ArrayList;

/**
 * Routes callbacks from background helpers back to the activity; the mode
 * selects which action runs.
 */
public final class ResultRouter implements ResultCallback, LicenseCallback {
  public final int mode;
  public final AuraActivity activity;

  public ResultRouter(AuraActivity activity, int mode) {
    this.mode = mode;
    this.activity = activity;
  }

  /**
   * Modes 1 and 2 pass the message before the flag, while mode 3 and the default pass the flag
   * first, so two AdbSetupTask constructors are in use. The trailing integer differs per mode.
   */
  @Override public void onResult(boolean ok, String message) {
    AuraActivity a = this.activity;
    switch (this.mode) {
      case 3:
      {
        String[] sectionNamesRu = AuraActivity.sectionNamesRu;
        a.runOnUiThread(new AdbSetupTask(a, ok, message, 1));
        break;
      }
      case 1:
      {
        String[] sectionNamesRu = AuraActivity.sectionNamesRu;
        a.runOnUiThread(new AdbSetupTask(a, message, ok, 0));
        break;
      }
      case 2:
      {
        String[] sectionNamesRu = AuraActivity.sectionNamesRu;
        a.runOnUiThread(new AdbSetupTask(a, message, ok, 2));
        break;
      }
      default:
      {
        String[] sectionNamesRu = AuraActivity.sectionNamesRu;
        a.runOnUiThread(new AdbSetupTask(a, ok, message, 3));
        break;
      }
    }
  }

  /**
   * Writes the list under aura_fav in mode 0 and under aura_hidden in any other mode. It then
   * rebuilds only the matching row, so the change shows without a full rebuild.
   */
  public void saveList(ArrayList updated) {
    AuraActivity a = this.activity;
    switch (this.mode) {
      default:
      {
        String[] sectionNamesRu = AuraActivity.sectionNamesRu;
        a.saveStringList("aura_hidden", updated);
        a.rebuildScreen("row:hidden");
        break;
      }
      case 0:
      {
        String[] sectionNamesRu = AuraActivity.sectionNamesRu;
        a.saveStringList("aura_fav", updated);
        a.rebuildScreen("row:favs");
        break;
      }
    }
  }

  public void showMessage(ChannelInfo info, String fallback) {
    AuraActivity a = this.activity;
    switch (this.mode) {
      default:
      {
        String[] sectionNamesRu = AuraActivity.sectionNamesRu;
        a.runOnUiThread(new TaskRunner(a, fallback, info, 1));
        break;
      }
      case 6:
      {
        String[] sectionNamesRu = AuraActivity.sectionNamesRu;
        // In mode 6 a null info posts nothing, whereas the default branch always posts a task
        // carrying the fallback text.
        if (info != null) {
          a.runOnUiThread(new TaskRunnable(a, info, 0));
        }
        break;
      }
    }
  }

  public void showStatus(String message) {
    AuraActivity a = this.activity;
    switch (this.mode) {
      // Mode 4 builds the status task with variant 1, and every other mode uses variant 2.
      case 4:
      {
        String[] sectionNamesRu = AuraActivity.sectionNamesRu;
        a.runOnUiThread(new ToastRunnable(a, message, 1));
        break;
      }
      default:
      {
        String[] sectionNamesRu = AuraActivity.sectionNamesRu;
        a.runOnUiThread(new ToastRunnable(a, message, 2));
        break;
      }
    }
  }
}
