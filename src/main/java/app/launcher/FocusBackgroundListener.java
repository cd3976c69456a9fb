/*
 * Focus callback for a view: it redraws the background with LauncherHelper.createFocusDrawable from
 * the activity theme, a 12 dp size converted to pixels and the focus state.
 */
package app.launcher;

import android.view.View;

import aura.tv.launcher.AuraActivity;

import java.util.ArrayList;
import java.util.List;

/// Redraws the themed focus background and, when focus is gained, runs the pending tasks once and
/// clears them.
public final class FocusBackgroundListener implements View.OnFocusChangeListener {
  /**
   * This is the caller's own list, not a copy, so tasks added to it later still run on the next
   * focus gain.
   */
  public final List<Runnable> listeners;
  public final AuraActivity activity;
  public final int kind;

  public FocusBackgroundListener(AuraActivity activity, ArrayList<Runnable> cullTasks, int kind) {
    this.kind = kind;
    this.activity = activity;
    this.listeners = cullTasks;
  }

  @Override
  public final void onFocusChange(View view, boolean focused) {
    switch (this.kind) {
      case 0:
        view.setBackground(
            LauncherHelper.createFocusDrawable(
                activity.theme, activity.dpToPx(12.0f), focused));
        // Tasks run only when focus is gained, and the list is cleared afterwards so each task
        // runs once; losing focus only redraws the background.
        if (focused && !this.listeners.isEmpty()) {
          for (Runnable task : this.listeners) {
            task.run();
          }
          this.listeners.clear();
        }
        break;
      default:
        // Same steps as kind 0.
        view.setBackground(
            LauncherHelper.createFocusDrawable(
                activity.theme, activity.dpToPx(12.0f), focused));
        if (focused && !this.listeners.isEmpty()) {
          for (Runnable task : this.listeners) {
            task.run();
          }
          this.listeners.clear();
        }
        break;
    }
  }
}
