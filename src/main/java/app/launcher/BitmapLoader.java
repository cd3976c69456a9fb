/*
 * Two jobs that hand a result over to where it is shown. Kind 1 runs on HistoryStore.workerPool:
 * it downloads a history cover (at most 3 MiB), decodes it sampled down to about the requested
 * width, caches it and hands it to the waiting ImageViews, or cancels their wait on failure. Kind
 * 0 runs on the UI thread after a root TV channel refresh: when the rows changed (value 1) it
 * refreshes the home rows of an active, loaded home tab.
 */
package app.launcher;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import aura.tv.launcher.AuraActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class BitmapLoader implements Runnable {
    /** The cover URL in kind 1, the AuraActivity in kind 0. */
    public final Object target;
    /** The wanted width in pixels in kind 1, the refresh result in kind 0. */
    public final int value;
    public final int kind;

    public BitmapLoader(Object target, int value, int kind) {
        this.target = target;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            AuraActivity activity = (AuraActivity) target;
            if (value == 1 && activity.isActive() && activity.isLoaded && activity.currentTab == 0) {
                activity.scheduleRefresh(1);
            }
            return;
        }
        String url = (String) target;
        Bitmap bitmap = null;
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(8000);
            if (c.getResponseCode() == 200) {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                try (InputStream in = c.getInputStream()) {
                    byte[] buf = new byte[8192];
                    int rd;
                    while ((rd = in.read(buf)) > 0 && bout.size() <= 3 << 20) bout.write(buf, 0, rd);
                }
                byte[] data = bout.toByteArray();
                if (data.length <= 3 << 20) {
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    o.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(data, 0, data.length, o);
                    int sample = 1;
                    while (value > 0 && o.outWidth / sample / 2 >= value) sample *= 2;
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inSampleSize = sample;
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
                }
            }
        } catch (Exception | OutOfMemoryError ignored) {
        } finally {
            if (c != null) c.disconnect();
        }
        if (bitmap == null) {
            HistoryStore.cancelCoverLoad(url);
            return;
        }
        HistoryStore.bitmapCache.put(url, bitmap);
        HistoryStore.deliverCover(url, bitmap);
    }
}
