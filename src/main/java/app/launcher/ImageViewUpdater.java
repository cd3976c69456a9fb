/*
 * Main-thread delivery step for a downloaded bitmap. BitmapDownloader posts it with the waiter
 * list it removed from imageWaiters, and the weak references let views be collected while a
 * download runs.
 */
package app.launcher;

import android.graphics.Bitmap;
import android.widget.ImageView;

import aura.tv.launcher.AuraSearchActivity;

import java.lang.ref.WeakReference;
import java.util.List;

/// Applies one downloaded bitmap to every still attached ImageView whose tag still matches the URL.
public final class ImageViewUpdater implements Runnable {
  public final List<WeakReference<ImageView>> refs;
  public final String url;
  public final Bitmap shown;
  public final int kind;

  public ImageViewUpdater(
      List<WeakReference<ImageView>> refs, String url, Bitmap shown, int kind) {
    this.kind = kind;
    this.refs = refs;
    this.url = url;
    this.shown = shown;
  }

  @Override
  public final void run() {
    Bitmap shown = this.shown;
    String url = this.url;
    List<WeakReference<ImageView>> refs = this.refs;
    // Both branches apply the same rule, so kind does not change the outcome.
    switch (this.kind) {
      case 0:
        WeakReference<AuraSearchActivity> ref0 = AuraSearchActivity.activeInstance;
        for (WeakReference<ImageView> weak : refs) {
          ImageView iv = weak.get();
          // A null parent means the view is detached, and a different tag means it now shows
          // another URL, so either case is skipped.
          if (iv != null && iv.getParent() != null && url.equals(iv.getTag())) {
            iv.setImageBitmap(shown);
          }
        }
        break;
      default:
        for (WeakReference<ImageView> weak : refs) {
          ImageView iv = weak.get();
          if (iv != null && iv.getParent() != null && url.equals(iv.getTag())) {
            iv.setImageBitmap(shown);
          }
        }
        break;
    }
  }
}
