/*
 * Background lookup of a YouTube match for a media title. It searches with the query and duration,
 * logs the result and, on a hit, stores a history entry whose intent views the found video in the
 * given package. The key is removed from the watcher's youtubeKeys, under that collection's lock,
 * whether the search finds something, finds nothing or throws.
 */
package app.launcher;

import android.content.Intent;

import aura.tv.launcher.MediaWatcher;

public final class YoutubeLookupTask implements Runnable {
    public final MediaWatcher watcher;
    public final String query;
    public final long duration;
    public final String packageName;
    public final android.content.Context context;
    public final String key;

    public YoutubeLookupTask(MediaWatcher watcher, String query, long duration,
                             String packageName, android.content.Context context,
                             String key) {
        this.watcher = watcher;
        this.query = query;
        this.duration = duration;
        this.packageName = packageName;
        this.context = context;
        this.key = key;
    }

    @Override
    public final void run() {
        MediaWatcher m = watcher;
        final String query = this.query;
        final long duration = this.duration;
        final String packageName = this.packageName;
        final android.content.Context context = this.context;
        final String key = this.key;
        try {
            // On a hit, hit.first is used as the video id in the watch link and hit.second as the
            // value passed to the history update after the query.
            StringPair hit = AuraUtil.searchYoutubeTrailer(query, duration);
            android.util.Log.d("AuraMedia", "youtube lookup " + query + ": "
                    + (hit == null ? "none" : hit.first));
            if (hit != null) {
                Intent i = new Intent(Intent.ACTION_VIEW,
                        android.net.Uri.parse("https://www.youtube.com/watch?v=" + hit.first))
                        .setPackage(packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The intent is stored with the history entry, not started here.
                HistoryStore.updateOnOpen(context, query, hit.second, packageName, i, true, "");
            }
        } finally {
            synchronized (m.youtubeKeys) {
                m.youtubeKeys.remove(key);
            }
        }
    }
}
