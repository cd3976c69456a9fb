/*
 * Runnable that removes a URL tag from each ImageView in the list that is still referenced.
 */
package app.launcher;

import android.view.View;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.List;

/// Clears the URL tag from the waiting ImageViews that still carry it.
public final class TagClearer implements Runnable {
  public final int kind;
  public final List<WeakReference<ImageView>> refs;
  public final String url;

  public TagClearer(List<WeakReference<ImageView>> refs, String url, int kind) {
    this.kind = kind;
    this.refs = refs;
    this.url = url;
  }

  @Override
  public final void run() {
    String url = this.url;
    List<WeakReference<ImageView>> refs = this.refs;
    switch (this.kind) {
      case 0:
        for (WeakReference<ImageView> weak : refs) {
          View view = weak.get();
          // Views whose tag has changed to another URL keep it, unlike UiTask kind 0, which clears
          // every tag unconditionally; collected views are skipped.
          if (view != null && url.equals(view.getTag())) {
            view.setTag(null);
          }
        }
        break;
      // Both branches do the same work, so kind does not alter the result.
      default:
        for (WeakReference<ImageView> weak : refs) {
          View view = weak.get();
          if (view != null && url.equals(view.getTag())) {
            view.setTag(null);
          }
        }
        break;
    }
  }
}
