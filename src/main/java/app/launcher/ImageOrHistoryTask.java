/*
 * Two separate jobs share one Runnable, chosen by which constructor set kind. payload, extra and
 * flag change meaning with it. Kind 0 puts a bitmap into the activity's wallpaper view, optionally
 * fading the old image first. Kind 1 turns compact history JSON with short keys into a readable
 * export written to history.json.
 */
package app.launcher;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ImageView;

import aura.tv.launcher.AuraActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

//A two-in-one background task: with {@link #kind} 0 it shows a loaded wallpaper bitmap
//(optionally fading the previous one out); otherwise it exports the history as readable JSON.
public final class ImageOrHistoryTask implements Runnable {
	public final       int     kind;
	public final Object  payload;
	public final Object  extra;
	public final boolean flag;
	/**
	 * For kind 0: payload is the activity, extra is the bitmap, and flag requests the fade.
	 */
	public ImageOrHistoryTask(AuraActivity a, boolean crossfade, Bitmap b) {
		kind      = 0;
		payload         = a;
		this.flag      = crossfade;
		extra    = b;
	}

	/**
	 * For kind 1: payload is the JSON text, extra is the context, and flag requests cleanup of
	 * stale covers.
	 */
	public ImageOrHistoryTask(Context c, String j, boolean evict) {
		kind   = 1;
		payload   = j;
		extra = c;
		flag = evict;
	}

	@Override public final void run() {
		final boolean trim = flag;
		switch (kind) {
		case 0: { final AuraActivity a = (AuraActivity) payload;
					final ImageView wv = a.wallpaperView;
					if (a.isActive() && wv != null) {
						// Fades to alpha 0 over 180 ms, then runs TaskRunnable kind 3 with the
						// bitmap. Nothing happens when the activity is inactive or has no
						// wallpaper view.
						if (trim)
							wv.animate().alpha(0f).setDuration(180).withEndAction(
									new TaskRunnable(a, (Bitmap) extra, 3)).start();
						else
							wv.setImageBitmap((Bitmap) extra);
					} return; }
		default: { final String j = (String) payload;
					final Context c = (Context) extra;
					try {
							final JSONArray in  = new JSONArray(j);
							final JSONArray out = new JSONArray();
							for (int i = 0; i < in.length(); i++) {
								final JSONObject e  = in.getJSONObject(i);
								// "name" falls back to the title "t" when "n" is missing or empty.
								final String label  = e.optString("n", "");
								final Intent    open = HistoryStore.toIntent(e.optString("u"));
								out.put(new JSONObject().put("title", e.optString("t"))
										.put("name", label.isEmpty() ? e.optString("t") : label)
										.put("app", e.optString("k"))
										.put("opened_from", e.optString("v"))
										.put("cover", e.optString("p"))
										.put("link", open == null ? "" : String.valueOf(open.getData()))
										.put("component", open != null && open.getComponent() != null ? open.getComponent().flattenToString() : "")
										.put("position_ms", e.optLong("x")));
							}
							// Written to a temporary file first, then renamed over history.json.
							File d = c.getExternalFilesDir(null);
							// When there is no external files directory, nothing is written, but
							// the cover cleanup below still runs.
							if (d != null) {
								File tmp = new File(d, "history.json.tmp");
								try (FileOutputStream fos = new FileOutputStream(tmp)) { fos.write(out.toString(2).getBytes("UTF-8")); }
								tmp.renameTo(new File(d, "history.json")); }
							if (trim)
									HistoryStore.deleteStaleCovers(c, in);
						}
					catch (Exception ignored) {}
					return; } } }
}
