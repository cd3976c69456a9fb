/*
 * Searches YouTube for AuraSearchActivity in two steps that hand off between threads. Mode 0
 * blocks on the network and may sleep, so it must run on a worker thread. It calls the YouTube
 * Data API search when a key is given and builds an AppEntry per video. If that gives nothing it
 * falls back to AuraSearchActivity.searchWithFallback, then posts a mode 1 instance to
 * activity.uiHandler. Mode 1 shows either a result section or a single entry. holder is shared by
 * both steps, and its label carries any error text.
 */
package app.launcher;

import android.content.Intent;

import aura.tv.launcher.AuraSearchActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * YouTube search of AuraSearchActivity: mode 0 fetches results on a worker
 * thread, mode 1 shows them on the UI thread.
 */
public final class YouTubeSearchTask implements Runnable {

    public final int mode;
    public final AuraSearchActivity activity;
    public final int requestId;
    // Mode 0: the API key; mode 1: the query.
    public final String apiKey;
    /**
     * Mode 0: the target package as a String. Mode 1: the result list, which may be null.
     */
    public final Object packageOrResults;
    public final app.launcher.ComponentEntry holder;
    // Mode 0: the query; mode 1: the package.
    public final String query;
    public final Intent launchIntent;

    // mode 0 ctor (runs YouTube fetch on worker thread).
    public YouTubeSearchTask(AuraSearchActivity activity, String apiKey, String query,
                      String pkg, app.launcher.ComponentEntry holder, int requestId,
                      Intent launchIntent) {
        this.mode = 0;
        this.activity = activity;
        this.apiKey = apiKey;
        this.query = query;
        this.packageOrResults = pkg;
        this.holder = holder;
        this.requestId = requestId;
        this.launchIntent = launchIntent;
    }

    // mode 1 ctor (UI thread; consumes list of results).
    public YouTubeSearchTask(AuraSearchActivity activity, int requestId,
                      String query, ArrayList<app.launcher.AppEntry> list,
                      app.launcher.ComponentEntry holder, String pkg,
                      Intent launchIntent) {
        this.mode = 1;
        this.activity = activity;
        this.requestId = requestId;
        this.apiKey = query;
        this.packageOrResults = list;
        this.holder = holder;
        this.query = pkg;
        this.launchIntent = launchIntent;
    }

    @Override
    public void run() {
        AuraSearchActivity activity = this.activity;
        switch (mode) {
            case 0: {
                String query = this.query;
                String key = this.apiKey;
                String pkg = (String) this.packageOrResults;
                app.launcher.ComponentEntry holder = this.holder;
                int rid = this.requestId;
                Intent intent = this.launchIntent;
                java.util.ArrayList<app.launcher.AppEntry> list = null;
                // An empty key skips the API call and leaves list null, which sends the search
                // straight to the fallback below.
                if (!key.isEmpty()) {
                    java.net.HttpURLConnection conn = null;
                    try {
                        // At most eight video results are requested. Query and key are URI-encoded
                        // so that spaces and symbols survive in the query string.
                        String url = "https://www.googleapis.com/youtube/v3/"
                                + "search?part=snippet&type=video&maxResults=8"
                                + "&q=" + android.net.Uri.encode(query)
                                + "&key=" + android.net.Uri.encode(key);
                        conn = (java.net.HttpURLConnection)
                                new java.net.URL(url).openConnection();
                        // A 6 s connect timeout and an 8 s read timeout bound how long the worker
                        // blocks. Going past either throws, which lands in the catch below.
                        conn.setConnectTimeout(6000);
                        conn.setReadTimeout(8000);
                        int code = conn.getResponseCode();
                        if (code == java.net.HttpURLConnection.HTTP_OK) {
                            java.io.ByteArrayOutputStream buf =
                                    new java.io.ByteArrayOutputStream();
                            byte[] data = new byte[8192];
                            java.io.InputStream in = conn.getInputStream();
                            // The whole body is buffered before parsing. The loop stops when read
                            // returns no bytes.
                            for (int n; (n = in.read(data)) > 0; ) {
                                buf.write(data, 0, n);
                            }
                            org.json.JSONObject json =
                                    new org.json.JSONObject(buf.toString("UTF-8"));
                            org.json.JSONArray items = json.optJSONArray("items");
                            if (items != null) {
                                list = new java.util.ArrayList<>();
                                for (int i = 0; i < items.length(); i++) {
                                    org.json.JSONObject it = items.getJSONObject(i);
                                    org.json.JSONObject idObj =
                                            it.optJSONObject("id");
                                    // An item without id.videoId or without a snippet is skipped
                                    // instead of failing the whole list.
                                    String videoId = idObj == null ? ""
                                            : idObj.optString("videoId", "");
                                    org.json.JSONObject sn =
                                            it.optJSONObject("snippet");
                                    if (videoId.isEmpty() || sn == null) continue;
                                    // Titles and channel names go through Html.fromHtml, so
                                    // escaped entities in the API text show as plain characters.
                                    String title = android.text.Html.fromHtml(
                                            sn.optString("title", ""), android.text.Html.FROM_HTML_MODE_LEGACY).toString();
                                    String channel = android.text.Html.fromHtml(
                                            sn.optString("channelTitle", ""), android.text.Html.FROM_HTML_MODE_LEGACY)
                                            .toString();
                                    String thumb = "";
                                    org.json.JSONObject thumbs =
                                            sn.optJSONObject("thumbnails");
                                    if (thumbs != null) {
                                        // Thumbnail sizes are tried from largest to smallest and
                                        // the first one with a non-empty url wins. If none has
                                        // one, thumb stays empty.
                                        for (String q : new String[]{
                                                "maxres", "high", "standard",
                                                "medium", "default"}) {
                                            org.json.JSONObject tq =
                                                    thumbs.optJSONObject(q);
                                            if (tq != null && !tq.optString("url", "")
                                                    .isEmpty()) {
                                                thumb = tq.optString("url");
                                                break;
                                            }
                                        }
                                    }
                                    // setPackage ties the watch intent to pkg, so only that app
                                    // may open the video.
                                    android.content.Intent watch =
                                            new android.content.Intent(
                                                    android.content.Intent.ACTION_VIEW,
                                                    android.net.Uri.parse(
                                                            "https://www.youtube.com/watch?v="
                                                            + videoId))
                                            .setPackage(pkg);
                                    app.launcher.AppEntry ae =
                                            new app.launcher.AppEntry(
                                                    title, channel, watch);
                                    if (!thumb.isEmpty()) {
                                        // Keep the thumbnail URL on the entry.
                                        ae.imageUrl = thumb;
                                    }
                                    list.add(ae);
                                }
                            }
                        } else if (code == java.net.HttpURLConnection.HTTP_FORBIDDEN) {
                            // A 403 or any other status leaves list null and writes a message into
                            // holder.label. Mode 1 passes that label to addDirectResult when no
                            // list arrives.
                            holder.label = LauncherHelper.pickLocalized("лимит YouTube API на сегодня исчерпан или ключ не подходит",
                                    "YouTube API quota used up or the key is rejected");
                        } else {
                            holder.label = LauncherHelper.pickLocalized("YouTube API ответил "
                                            + code, "YouTube API answered " + code);
                        }
                    } catch (Exception e) {
                        // Network glitch etc.
                        list = null;
                        // Any exception, including a parse error after some entries were added,
                        // has just discarded the list, so the fallback below runs.
                        holder.label = LauncherHelper.pickLocalized("нет ответа от YouTube API",
                            "no answer from the YouTube API");
                    } finally {
                        // disconnect runs on every path once a connection was opened, errors
                        // included.
                        if (conn != null) conn.disconnect();
                    }
                }
                if (list == null || list.isEmpty()) {
                    // No API key, API error or no results: fall back to the
                    // activity's own search, retrying once after a short pause.
                    list = AuraSearchActivity.searchWithFallback(query, pkg, holder);
                // Only a null result is retried, once, after a 600 ms pause. An empty list from
                // the fallback is passed on as it is. A retry that succeeds clears holder.label so
                // that an earlier error text is not shown.
                if (list == null) {
                        // An interruption only cuts the pause short; the retry still runs.
                        try { Thread.sleep(600); }
                        catch (InterruptedException ignored) {}
                        list = AuraSearchActivity.searchWithFallback(query, pkg, holder);
                        if (list != null) holder.label = null;
                    }
                }
                // The mode 1 task carries rid so the UI step can tell whether this search is still
                // current.
                activity.uiHandler.post(
                        new YouTubeSearchTask(activity, rid, query, list, holder, pkg, intent));
                break;
            }
            default: {
                int rid = this.requestId;
                String query = this.apiKey;
                String pkg = this.query;
                // If activity.searchPass no longer equals the rid captured for this request, the
                // result is treated as stale and dropped without touching the screen.
                if (rid != activity.searchPass) return;
                // "YouTube" is removed from waitingFor before showWaitingStatus, so the status
                // shows only the sources still pending.
                activity.waitingFor.remove("YouTube");
                activity.showWaitingStatus(query);
                List<app.launcher.AppEntry> list =
                        (List<app.launcher.AppEntry>) this.packageOrResults;
                // A non-empty list becomes its own section. Otherwise a single YouTube entry
                // launching launchIntent is added, with holder.label as its extra text.
                if (list != null && !list.isEmpty()) {
                    activity.addAppSection(holder,
                            list, query);
                } else {
                    activity.addDirectResult(pkg,
                            "YouTube", launchIntent, query, holder.label);
                }
                break;
            }
        }
    }
}
