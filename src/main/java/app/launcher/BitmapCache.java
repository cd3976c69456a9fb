/*
 * Keeps a least-recently-used cache whose capacity is counted in bytes by overriding sizeOf, so
 * the size passed to the constructor is a byte budget rather than an entry count. The mode fixed
 * at construction decides whether each value is read as a Bitmap or as a Drawable.
 */
package app.launcher;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.LruCache;

/**
 * LruCache measured in bytes. Modes 0 and 2 hold Drawables, the other
 * modes hold Bitmaps.
 */
public final class BitmapCache extends LruCache {
  public final int mode;

  public BitmapCache(int size, int mode) {
    super(size);
    this.mode = mode;
  }

  /**
   * LruCache calls this for every entry it adds or evicts. The result must stay the same while the
   * entry is cached. Drawables backed by a bitmap report that bitmap's exact byte count.
   */
  @Override public final int sizeOf(Object key, Object value) {
    switch (this.mode) {
      case 1:
      {
        return ((Bitmap) value).getByteCount();
      }
      case 3:
      {
        return ((Bitmap) value).getByteCount();
      }
      default:
      {
        return ((Bitmap) value).getByteCount();
      }
      case 0:
      {
        Drawable d = (Drawable) value;
        if (d instanceof BitmapDrawable) {
          Bitmap b = ((BitmapDrawable) d).getBitmap();
          if (b != null) return b.getByteCount();
        }
        // Estimate as 4 bytes per pixel for drawables without a bitmap
        return Math.max(1, d.getIntrinsicWidth())*Math.max(1, d.getIntrinsicHeight())*4;
      }
      case 2:
      {
        Drawable d = (Drawable) value;
        if (d instanceof BitmapDrawable) {
          Bitmap b = ((BitmapDrawable) d).getBitmap();
          if (b != null) return b.getByteCount();
        }
        // This is the same estimate as mode 0. A drawable with a 100 by 50 intrinsic size counts
        // as 20000 bytes, and a missing (-1) dimension counts as 1.
        return Math.max(1, d.getIntrinsicWidth())*Math.max(1, d.getIntrinsicHeight())*4;
      }
    }
  }
}
