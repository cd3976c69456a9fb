/*
 * Looks up a cover for a link off the main thread and records a MAIN-intent launch for the package
 * only when one is found. When the link itself gives no cover, it tries the extracted show name if
 * that name has at least two characters and differs from the link (case ignored). The request key
 * is always removed from the watcher's pending app-cover set under its lock, even if a lookup
 * throws.
 */
package app.launcher;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import aura.tv.launcher.MediaWatcher;

public final class CoverFetchTask implements Runnable {
    private final MediaWatcher watcher;
    private final Context context;
    private final String link;
    private final String pkg;
    private final String key;

    public CoverFetchTask(MediaWatcher watcher, Context context, String link, String pkg, String key) {
        this.watcher = watcher;
        this.context = context;
        this.link = link;
        this.pkg = pkg;
        this.key = key;
    }

    @Override
    public final void run() {
        try {
            String firstCover = AuraUtil.querySuggestionsAny(context, link, false)[0];
            String show = HistoryStore.extractShowName(link);
            if (firstCover.isEmpty() && show.length() >= 2 && !show.equalsIgnoreCase(link)) {
                firstCover = AuraUtil.querySuggestionsAny(context, show, false)[0];
            }
            Log.d("AuraMedia", "cover for " + link + (show.equalsIgnoreCase(link) ? "" : " (show " + show + ")") + ": " + firstCover);
            if (!firstCover.isEmpty()) {
                HistoryStore.updateOnOpen(context, link, firstCover, pkg, new Intent("android.intent.action.MAIN").setPackage(pkg), false, "");
            }
        } finally {
            synchronized (watcher.pendingAppCovers) {
                watcher.pendingAppCovers.remove(key);
            }
        }
    }
}
