/*
 * Downloads a remote cover image on whichever thread runs it and stores it through
 * HistoryStore.saveCover. It then points matching entries of the aura_history preference at the
 * saved copy instead of the remote URL. A non-200 response, a body over the size cap, an empty
 * saveCover result, any exception or an OutOfMemoryError ends the task silently with history
 * untouched. The connection is disconnected in finally on every path.
 */
package app.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ImageFetchTask implements Runnable {

    public final Context context;
    public final String url;
    public final String key;
    public final String type;

    public ImageFetchTask(Context context, String url, String key, String type) {
        this.context = context;
        this.url = url;
        this.key = key;
        this.type = type;
    }

    @Override
    public final void run() {
        Context appContext = context;
        String imageUrl = url;
        String historyKey = key;
        String historyType = type;
        HttpURLConnection connection = null;
        try {
            // The anchored pattern swaps only a leading proxy prefix for the direct image host,
            // and other URLs pass through unchanged. imageUrl itself is kept as-is because history
            // entries are matched against the original.
            String tmdbUrl = imageUrl.replaceFirst(
                    "^https?://torrs[.]ru/tmdbimg/", "https://image.tmdb.org/");
            connection = (HttpURLConnection) new URL(tmdbUrl).openConnection();
            // A slow server costs at most 5 s to connect plus 8 s per stalled read.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(8000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return;

            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            InputStream input = connection.getInputStream();
            int total = 0;
            int read;
            // The running total is checked before writing, and the whole download is discarded
            // once it passes 3 MiB. With full 8192-byte reads, 384 chunks equal exactly 3,145,728
            // bytes and still pass, and the 385th chunk (3,153,920 bytes) stops the task.
            while ((read = input.read(buffer)) > 0) {
                total += read;
                if (total > 3 * 1024 * 1024) return;
                output.write(buffer, 0, read);
            }
            byte[] data = output.toByteArray();
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            // The saved cover's name is tied to key and type rather than the URL, so refetches for
            // the same item share one key.
            String stableKey = "web|" + historyKey + "|" + historyType;
            String iconUri = HistoryStore.saveCover(appContext, bitmap, stableKey);
            if (iconUri.isEmpty()) return;

            // Locking HistoryStore.class serializes this read-modify-write of aura_history with
            // other code holding the same monitor. Without the lock, two tasks could overwrite
            // each other's updates.
            synchronized (HistoryStore.class) {
                SharedPreferences prefs =
                        HistoryStore.getLauncherPrefs(appContext);
                JSONArray oldHistory =
                        new JSONArray(prefs.getString("aura_history", "[]"));
                // An entry matches when its type is equal ignoring case, its key is exact and its
                // p still holds the original URL. An entry already rewritten is skipped. Only the
                // first match is updated and saved.
                for (int i = 0; i < oldHistory.length(); i++) {
                    JSONObject entry = oldHistory.getJSONObject(i);
                    if (!historyType.equalsIgnoreCase(entry.optString("t"))
                            || !historyKey.equals(entry.optString("k"))
                            || !imageUrl.equals(entry.optString("p"))) continue;
                    entry.put("p", iconUri);
                    HistoryStore.saveHistory(appContext, oldHistory, false);
                    break;
                }
            }
        } catch (Exception ignored) {
            // Fetch errors are non-critical.
        } catch (OutOfMemoryError ignored) {
            // A malformed remote image must not crash the app.
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
