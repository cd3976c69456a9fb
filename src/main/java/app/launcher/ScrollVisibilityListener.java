/*
 * Scroll callback that shows or hides one companion view depending on the watched view's
 * horizontal offset.
 */
package app.launcher;

import android.view.View;

import aura.tv.launcher.AuraSearchActivity;

import java.lang.ref.WeakReference;

/// Shows the given view only while the watched view is scrolled horizontally away from its start.
public final class ScrollVisibilityListener implements View.OnScrollChangeListener {
  public final View view;

  public ScrollVisibilityListener(View button) {
    this.view = button;
  }

  @Override
  public final void onScrollChange(
      View scrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
    WeakReference<AuraSearchActivity> ref = AuraSearchActivity.activeInstance;
    boolean visible = scrollX > 0;
    // 0 is View.VISIBLE and 8 is View.GONE, so at scrollX 0 the view leaves the layout and any
    // positive offset shows it again.
    this.view.setVisibility(visible ? 0 : 8);
  }
}
