/*
 * Loads a file through AuraActivity.loadWallpaper at the given size, then passes the bitmap and
 * the rounded flag to ImageOrHistoryTask on the UI thread.
 */
package app.launcher;

import android.graphics.Bitmap;

import aura.tv.launcher.AuraActivity;

import java.io.File;

public final class BitmapDecodeTask implements Runnable {
  public final AuraActivity activity;
  public final File file;
  public final int size;
  public final boolean rounded;

  public BitmapDecodeTask(AuraActivity activity, File file, int size, boolean rounded) {
    this.activity = activity;
    this.file = file;
    this.size = size;
    this.rounded = rounded;
  }

  @Override
  public final void run() {
    AuraActivity activity = this.activity;
    Bitmap bm = activity.loadWallpaper(this.file, this.size);
    // A null result ends the task without posting anything.
    if (bm != null) {
      activity.runOnUiThread(new ImageOrHistoryTask(activity, this.rounded, bm));
    }
  }
}
