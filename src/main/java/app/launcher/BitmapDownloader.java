/*
 * Background fetch step of the image pipeline: it fills AuraSearchActivity.bitmapCache and hands
 * the bitmap to the ImageViews registered in imageWaiters for the URL. The update is posted to
 * mainHandler because views are touched only on the main thread.
 */
package app.launcher;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import aura.tv.launcher.AuraSearchActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

/// Downloads one image from a URL off the UI thread. Only a 200 response of at most 2 MB is
/// accepted (checked against the Content-Length and again while reading). The bytes are decoded
/// with the largest power-of-two sample size that keeps the image at least twice the requested
/// size, cached, and handed to the ImageViews waiting for the URL; on failure
/// [AuraSearchActivity#deliverImage] is called with the URL.
public final class BitmapDownloader implements Runnable {
  public final int reqWidth;
  public final int reqHeight;
  public final String url;

  public BitmapDownloader(int reqWidth, int reqHeight, String url) {
    this.url = url;
    this.reqWidth = reqWidth;
    this.reqHeight = reqHeight;
  }

  @Override
  public final void run() {
    String url = this.url;
    int reqW = this.reqWidth;
    int reqH = this.reqHeight;
    HttpURLConnection c = null;
    Bitmap shown = null;
    try {
      c = (HttpURLConnection) new URL(url).openConnection();
      // Four-second connect and read limits keep a stalled server from holding the worker thread
      // without end.
      c.setConnectTimeout(4000);
      c.setReadTimeout(4000);
      c.setInstanceFollowRedirects(true);
      // 2 << 20 is 2,097,152 bytes. An unknown length reports -1 and passes this check, so the
      // read loop below enforces the cap as well.
      if (c.getResponseCode() == 200 && c.getContentLength() <= (2 << 20)) {
        InputStream in = c.getInputStream();
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] tmp = new byte[8192];
        int total = 0;
        int rd;
        while ((rd = in.read(tmp)) > 0) {
          // The chunk that crosses the limit is not written, and total stays above the limit,
          // which skips decoding.
          if ((total += rd) > 2 << 20) {
            break;
          }
          bout.write(tmp, 0, rd);
        }
        if (total <= 2 << 20) {
          byte[] data = bout.toByteArray();
          BitmapFactory.Options o = new BitmapFactory.Options();
          o.inJustDecodeBounds = true;
          BitmapFactory.decodeByteArray(data, 0, data.length, o);
          int sample = 1;
          // Example: a 4000x3000 image requested at 500x400 passes once (2000>=1000, 1500>=800)
          // and stops at sample 2 (750<800), so it decodes to 2000x1500. Undecodable data leaves
          // outWidth at -1 and sample at 1.
          while (o.outWidth / sample / 2 >= reqW * 2 && o.outHeight / sample / 2 >= reqH * 2) {
            sample *= 2;
          }
          BitmapFactory.Options opts = new BitmapFactory.Options();
          opts.inSampleSize = sample;
          // RGB_565 uses two bytes per pixel and drops alpha.
          opts.inPreferredConfig = Bitmap.Config.RGB_565;
          shown = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        }
      }
    } catch (Exception | OutOfMemoryError e) {
    }
    finally {
      if (c != null) {
        c.disconnect();
      }
    }
    if (shown == null) {
      AuraSearchActivity.deliverImage(url);
    } else {
      AuraSearchActivity.bitmapCache.put(url, shown);
      List<WeakReference<ImageView>> waiters;
      HashMap<String, List<WeakReference<ImageView>>> map = AuraSearchActivity.imageWaiters;
      // Removing the waiters under the map's lock means only this run takes the list stored for
      // that URL.
      synchronized (map) {
        waiters = map.remove(url);
      }
      if (waiters != null) {
        AuraSearchActivity.mainHandler.post(new ImageViewUpdater(waiters, url, shown, 0));
      }
    }
  }
}
