/*
 * Runs one of three background jobs picked by the kind field, and the fields mean different things
 * per kind. Kind 0 reads the recents dump, works out the start intent and the starter, then
 * records the launch, titles and the report. Kind 1 looks up a cover and a name for a title. Other
 * kinds make sure a torrent is running on the local server and look for its exact file. Kinds 0
 * and 1 always remove their request key from the watcher's pending set under that set's lock, so
 * the same key can be queued again.
 */
package app.launcher;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import aura.tv.launcher.AuraActivity;
import aura.tv.launcher.MediaWatcher;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Background work for the watcher and the home screen: kind 0 records how an app was started,
 * kind 1 looks up covers for a title, any other kind opens a torrent card.
 */
public final class MediaLaunchTask implements Runnable {
    /**
     * Kind 0 and kind 1 hold the Context here; other kinds hold the card's Intent.
     */
    private final Object data;
    /**
     * For kinds 0 and 1 a String (the title or the source); for other kinds the CardState being
     * opened.
     */
    private final Object extra;
    /**
     * For other kinds an Intent array whose first slot receives the exact-file intent for the UI
     * runnable to use.
     */
    private final Serializable extras;
    /**
     * 0 records a launch, 1 fetches covers, anything else opens a torrent card.
     */
    private final int kind;
    /**
     * A pending-set key for kinds 0 and 1; for other kinds the Runnable posted to the UI thread at
     * the end.
     */
    private final Object key;
    private final ContextWrapper owner;
    /**
     * For kind 0 the package name, for kind 1 the title, and for other kinds the torrent hash.
     */
    private final String title;

    /**
     * Always builds a kind 1 task: source goes into extra, the package into extras and the request
     * key into key.
     */
    public MediaLaunchTask(MediaWatcher owner, String title, Context context,
                           String source, String packageName, String requestKey) {
        kind = 1;
        this.owner = owner;
        this.title = title;
        data = context;
        extra = source;
        extras = packageName;
        key = requestKey;
    }

    public MediaLaunchTask(ContextWrapper owner, Object data, String title, Object extra,
                           Serializable extras, Object key, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.data = data;
        this.title = title;
        this.extra = extra;
        this.extras = extras;
        this.key = key;
    }

    /**
     * Falls back to the full title when the extracted show name is shorter than two characters, so
     * "" or "A" searches by the whole title.
     */
    private void fetchCovers() {
        MediaWatcher watcher = (MediaWatcher) owner;
        String title = this.title;
        Context context = (Context) data;
        String source = (String) extra;
        String packageName = (String) extras;
        String requestKey = (String) key;
        try {
            String show = HistoryStore.extractShowName(title);
            if (show.length() < 2) {
                show = title;
            }
            // Element 0 is a cover and element 1 a display name; an empty string means nothing was
            // found, and each is saved separately.
            String[] found = AuraUtil.querySuggestionsForPackage(context, source, show);
            Log.d("AuraMedia", "cover from " + source + " for " + title + " (show " + show + "): " + found[0] + " name " + found[1]);
            if (!found[0].isEmpty()) {
                HistoryStore.fillEntryUrl(context, packageName, title, found[0]);
            }
            if (!found[1].isEmpty()) {
                HistoryStore.setEntryName(context, packageName, title, HistoryStore.appendEpisodeInfo(found[1], title));
            }
        } catch (RuntimeException e) {
            // a failed lookup only releases the request
        } finally {
            // Runs even after a failed lookup, so a stuck key never blocks later requests for the
            // same title.
            synchronized (watcher.pendingCovers) {
                watcher.pendingCovers.remove(requestKey);
            }
        }
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                MediaWatcher watcher = (MediaWatcher) this.owner;
                Context context = (Context) this.data;
                String packageName = this.title;
                String title = (String) this.extra;
                String cover = (String) this.extras;
                String requestKey = (String) this.key;
                try {
                    // the recents dump tells which intent started the app and who launched it
                    String recentsDump = AuraUtil.runAdbShell(context, "dumpsys activity recents");
                    Intent startIntent = MediaWatcher.findStartIntent(recentsDump, packageName);
                    String via = MediaWatcher.findStarter(recentsDump, packageName, context.getPackageName());
                    // "@self" means the launcher itself started the app, which is stored as no
                    // starter at all.
                    if ("@self".equals(via)) {
                        via = "";
                    }
                    Log.d("AuraMedia", "started by ".concat(via));
                    // The start intent is dropped only when it exists, names a torrent, and that
                    // torrent is not available for this title; the stored title is then cleared.
                    if (!(startIntent == null || HistoryStore.extractM3uTitle(startIntent) == null || AuraUtil.isTorrentAvailable(startIntent.getData(), title))) {
                        Log.d("AuraMedia", "start intent is another torrent's, ignored");
                        HistoryStore.setEntryName(context, packageName, title, "");
                        startIntent = null;
                    }
                    boolean hasCard = HistoryStore.isCardShown(context, packageName, title);
                    CardState card = HistoryStore.findHistoryEntry(context, packageName, title);
                    // True when a card already exists, or when the found card's saved intent and
                    // the start intent point to the same data URI string.
                    boolean sameLink = hasCard || !(card == null || startIntent == null || HistoryStore.toIntent(card.intentUri) == null || HistoryStore.toIntent(card.intentUri).getData() == null || startIntent.getData() == null || !HistoryStore.toIntent(card.intentUri).getData().toString().equals(startIntent.getData().toString()));
                    // The card's stored starter wins when there is no start intent or the link
                    // matches, and only if that starter is not empty.
                    if (!(card == null || ((hasCard || startIntent == null || sameLink) ? false : true) || card.extra.isEmpty())) {
                        via = card.extra;
                    }
                    boolean torrents = MediaWatcher.isTorrentPlayer(packageName);
                    // Counts as torrent playback when the package is a torrent player, or when
                    // either the start intent or the card's intent carries a hash.
                    if (torrents || ((startIntent != null && AuraUtil.extractHash(startIntent.getData()) != null) || (card != null && HistoryStore.toIntent(card.intentUri) != null && AuraUtil.extractHash(HistoryStore.toIntent(card.intentUri).getData()) != null))) {
                        torrents = true;
                    } else {
                        torrents = false;
                    }
                    Log.d("AuraMedia", "card " + hasCard + " sameLink " + sameLink + " torrents " + torrents + " via " + via);
                    if (startIntent != null) {
                        Log.d("AuraMedia", "start intent " + startIntent.toUri(0));
                        HistoryStore.updateOnOpen(context, title, cover, packageName, startIntent, true, via);
                        String torrentName = HistoryStore.extractM3uTitle(startIntent);
                        // A plain link that differs from the saved one resets the stored title.
                        if (torrentName == null && !sameLink) {
                            HistoryStore.setEntryName(context, packageName, title, "");
                        }
                        if (torrentName != null) {
                            String[] showCover = AuraUtil.querySuggestionsAny(context, torrentName, true);
                            // The name found for the show is preferred, otherwise the torrent name
                            // is used, and both pass through appendEpisodeInfo.
                            HistoryStore.setEntryName(context, packageName, title, HistoryStore.appendEpisodeInfo(showCover[1].isEmpty() ? torrentName : showCover[1], title));
                            Log.d("AuraMedia", "cover for show " + torrentName + ": " + showCover[0] + " name " + showCover[1]);
                            if (!showCover[0].isEmpty()) {
                                // Records the launch a second time, now with the found cover.
                                HistoryStore.updateOnOpen(context, title, showCover[0], packageName, startIntent, true, via);
                            }
                        }
                    } else {
                        if (!via.isEmpty()) {
                            // Without a start intent, a MAIN intent for the package is recorded
                            // only when a starter is known, with false in place of true.
                            HistoryStore.updateOnOpen(context, title, cover, packageName, new Intent("android.intent.action.MAIN").setPackage(packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), false, via);
                        }
                        Log.d("AuraMedia", "no start intent for ".concat(packageName));
                    }
                    // a local stream link names the torrent by its last path segment, otherwise the title is used
                    String streamKey = null;
                    if (startIntent != null && HistoryStore.extractM3uTitle(startIntent) == null && HistoryStore.streamKeyFromUri(startIntent.getData()) != null) {
                        streamKey = startIntent.getData().getLastPathSegment();
                    }
                    if (streamKey == null || streamKey.isEmpty()) {
                        streamKey = title;
                    }
                    // The local server is queried only for torrent playback; a null row skips the
                    // whole server step.
                    ResultRow row = torrents ? AuraUtil.findTorrentStream(streamKey) : null;
                    if (row != null) {
                        String appName = watcher.appNameFor(row.uri);
                        // A non-empty app name from the server that differs from the current
                        // starter replaces it and is saved as the source app.
                        if (!appName.isEmpty() && !appName.equals(via)) {
                            Log.d("AuraMedia", "server names the app " + appName + " (" + row.uri + ")");
                            HistoryStore.setEntryExtra(context, packageName, title, appName);
                            via = appName;
                        }
                        if (!row.posterUri.isEmpty()) {
                            HistoryStore.updateOnOpen(context, title, row.packageName, packageName, new Intent("android.intent.action.VIEW").setDataAndType(Uri.parse(row.posterUri), "video/*").setPackage(packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), true, via);
                            CardState saved = HistoryStore.findHistoryEntry(context, packageName, title);
                            // A display name the card already has beats the server's row title;
                            // null becomes "".
                            String name = (saved == null || saved.name.isEmpty()) ? row.key : saved.name;
                            if (name == null) {
                                name = "";
                            }
                            // Keeps only the first line of the name.
                            int lineEnd = name.indexOf('\n');
                            if (lineEnd >= 0) {
                                name = name.substring(0, lineEnd);
                            }
                            // Strips a case-insensitive "сезон" plus number and everything after
                            // it, so "Show Сезон 2 extra" becomes "Show"; an empty result falls
                            // back to the title.
                            String trim = name.replaceFirst("(?i)\\s*сезон\\s*\\d+.*$", "").trim();
                            HistoryStore.setEntryName(context, packageName, title, HistoryStore.appendEpisodeInfo(trim.isEmpty() ? title : trim, title));
                            Log.d("AuraMedia", "server exact " + row.title + " file " + row.count + " for " + title + " poster " + row.packageName);
                        }
                    }
                    // Reports only with a known starter, reporting on, and either no earlier
                    // report or shouldReportAgain saying yes.
                    if (!via.isEmpty() && HistoryStore.hasHistoryEntry(context, packageName, title) && (!HistoryStore.hasEntryCover(context, packageName, title) || HistoryStore.isNameNonCyrillic(context, packageName, title))) {
                        watcher.reportPlayback(context, title, packageName, via);
                    }
                } catch (Exception exception) {
                    // Any failure, including a missing recents dump, ends the work here, though
                    // the finally block still releases the key.
                    Log.d("AuraMedia", "recents unavailable: " + exception);
                } finally {
                    synchronized (watcher.pendingLaunches) {
                        watcher.pendingLaunches.remove(requestKey);
                    }
                }
                return;
            }
            case 1:
                fetchCovers();
                return;
            default:
                AuraActivity activity = (AuraActivity) this.owner;
                Intent intent = (Intent) this.data;
                Uri uri = intent.getData();
                CardState cardState = (CardState) this.extra;
                String title = cardState.title;
                // Uses the card link's port, or 8090 when the link has none.
                int port = uri.getPort() > 0 ? uri.getPort() : 8090;
                String hash = this.title;
                String response = AuraUtil.postTorrentRequest(port, 2000, "{\"action\":\"get\",\"hash\":\"" + hash + "\"}");
                boolean alive = false;
                if (!response.isEmpty()) {
                    try {
                        JSONObject live = new JSONObject(response);
                        String status = live.optString("stat_string", "");
                        // A reply counts as live if it has a hash or a status, unless the status
                        // contains "closed" or "in db"; "Torrent in db" therefore triggers the add
                        // below.
                        alive = (live.has("hash") || !status.isEmpty()) && !status.contains("closed") && !status.contains("in db");
                        if (alive) {
                            Log.d("AuraMedia", "torrent already active: ".concat(status));
                        }
                    } catch (Exception ignored) {}
                }
                if (!alive) {
                    try {
                        // Builds a magnet link from the hash; save_to_db is false and a null title
                        // is sent as "".
                        AuraUtil.postTorrentRequest(port, 7000, new JSONObject().put("action", "add").put("link", "magnet:?xt=urn:btih:" + hash).put("title", title == null ? "" : title).put("save_to_db", false).toString());
                        Log.d("AuraMedia", "torrent handed to the server: " + hash);
                    } catch (Exception ignored) {}
                }
                if (HistoryStore.extractM3uTitle(intent) != null) {
                    // the server may need a moment before the torrent's files are listed
                    ResultRow resultRow = null;
                    // Tries up to 8 times and sleeps 600 ms after each miss, so it waits at most
                    // about 4.8 s; an interrupt just ends that sleep early.
                    for (int attempt = 0; attempt < 8 && resultRow == null; attempt++) {
                        resultRow = AuraUtil.findTorrentStream(cardState.title);
                        if (resultRow == null) {
                            try {
                                Thread.sleep(600L);
                            } catch (InterruptedException ignored) {}
                        }
                    }
                    String message;
                    if (resultRow != null) {
                        Intent exact = new Intent("android.intent.action.VIEW").setDataAndType(Uri.parse(resultRow.posterUri), "video/*").setPackage(cardState.packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        // The resume position is cast to int and sent under both "startfrom" and
                        // "position"; zero or less sends neither.
                        if (cardState.position > 0) {
                            exact.putExtra("startfrom", (int) cardState.position).putExtra("position", (int) cardState.position);
                        }
                        HistoryStore.updateOnOpen(activity, cardState.title, "", cardState.packageName, exact, true, cardState.extra);
                        ((Intent[]) this.extras)[0] = exact;
                        message = "card opens exact file " + resultRow.count + ": " + cardState.title;
                    } else {
                        message = "card has no exact file, opening the saved link: " + cardState.title;
                    }
                    Log.d("AuraHome", message);
                }
                // Always runs, even when no exact file was found, so the UI can fall back to the
                // saved link.
                activity.runOnUiThread((Runnable) this.key);
                return;
        }
    }
}
