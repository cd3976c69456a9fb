/*
 * Scroll callback that shows or hides one companion view depending on the watched view's
 * horizontal offset.
 */
package app.launcher;

import android.view.View;

/// Shows the given view only while the watched view is scrolled horizontally away from its start.
public final class ScrollVisibilityListener implements View.OnScrollChangeListener {
  public final View view;

  public ScrollVisibilityListener(View button) {
    this.view = button;
  }

  @Override
  public final void onScrollChange(
      View scrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
    boolean visible = scrollX > 0;
    this.view.setVisibility(visible ? View.VISIBLE : View.GONE);
  }
}
