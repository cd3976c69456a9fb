/*
 * Carries out one of several jobs on behalf of the launcher's screens, chosen by an integer kind,
 * with the target and payload objects cast to whatever that kind expects. The early kinds act on
 * the home screen: showing an update notice, rebuilding rows, opening an intent and fading in the
 * wallpaper. Kind 4 runs a full search pass, building app rows and starting one background query
 * per search provider. Later kinds handle voice input, cover decoding, licence state, media
 * sessions, channel rows and update checks, and the default case fetches weather. Kinds that build
 * or change views need the main thread, while the network, file and sleep kinds need a worker
 * thread.
 */
package app.launcher;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.session.MediaController;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import aura.tv.launcher.AuraActivity;
import aura.tv.launcher.AuraSearchActivity;
import aura.tv.launcher.MediaWatcher;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * A single runnable type whose behaviour depends on taskKind, so a caller must pair each kind with
 * target and payload objects of the types that branch casts to; a mismatch fails with a
 * ClassCastException when run() executes.
 */
public final class TaskRunnable implements Runnable {
    /**
     * Selects the switch branch in run(); any value not listed there falls through to the weather
     * fetch.
     */
    public final int taskKind;
    /**
     * Usually the object being acted on, but its type differs per kind: an activity, a listener, a
     * file path string in kind 8, a Context in kinds 9, 10 and 12 and in the default case, or a
     * ResultRouter in kind 13.
     */
    public final Object target;
    /**
     * Second argument of the job, such as a query string, a bitmap, an intent array, a cache key
     * or a callback; it may be null only where the branch checks for null.
     */
    public final Object payload;

    /**
     * Takes the arguments in the order target, payload, kind, which is not the order the fields
     * are declared in.
     */
    public TaskRunnable(Object target, Object payload, int taskKind) {
        this.taskKind = taskKind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Declared outside the switch but used only by the weather branch, where it stays empty
        // unless a forecast summary supplies a symbol.
        String weatherSymbol = "";
        // Used only by kind 8; it stays null when decoding fails or throws, and that null is what
        // selects the cancel path.
        Bitmap bitmap = null;
        switch (this.taskKind) {
            case 0:
                AuraActivity auraActivity = (AuraActivity) this.target;
                if (auraActivity.isActive()) {
                    // The payload is the ChannelInfo built by kind 13, and its title is placed
                    // between the two localized fragments.
                    Toast.makeText(auraActivity, LauncherHelper.pickLocalized("Доступно обновление NOVA BOX ", "NOVA BOX update available ") + ((ChannelInfo) this.payload).title + LauncherHelper.pickLocalized(": Настройки → О лаунчере → Обновление", ": Settings > About > Update"), Toast.LENGTH_LONG).show();
                    return;
                }
                return;
            case 1:
                AuraActivity auraActivity2 = (AuraActivity) this.target;
                // Nothing runs if the activity is no longer active, so a late callback neither
                // runs the payload nor rebuilds rows on a finished screen.
                if (auraActivity2.isActive()) {
                    ((Runnable) this.payload).run();
                    // The payload runs first, so both rows are rebuilt from whatever state it just
                    // changed.
                    auraActivity2.rebuildScreen("row:assistbtn");
                    auraActivity2.rebuildScreen("row:googlesearch");
                    return;
                }
                return;
            case 2:
                Activity activity = (AuraActivity) this.target;
                try {
                    // Only the first intent of the array is started; any further elements are
                    // ignored.
                    activity.startActivity(((Intent[]) this.payload)[0]);
                    return;
                } catch (RuntimeException e) {
                    // Start failures such as a missing activity or a security error are caught
                    // here, logged together with the intent's URI form, and then reported to the
                    // user with a short toast.
                    Log.d("NovaHome", "history open failed: " + e + " intent=" + ((Intent[]) this.payload)[0].toUri(0));
                    Toast.makeText(activity, LauncherHelper.pickLocalized("Не удалось открыть", "Cannot open"), Toast.LENGTH_SHORT).show();
                    return;
                }
            case 3:
                AuraActivity auraActivity3 = (AuraActivity) this.target;
                if (auraActivity3.isActive()) {
                    Bitmap bitmap2 = (Bitmap) this.payload;
                    ImageView imageView = auraActivity3.wallpaperView;
                    // If the wallpaper view was never created, the decoded bitmap is simply
                    // dropped.
                    if (imageView != null) {
                        imageView.setImageBitmap(bitmap2);
                        // Fades the view to full opacity over 420 ms from whatever alpha it held
                        // before.
                        auraActivity3.wallpaperView.animate().alpha(1.0f).setDuration(420L).start();
                        return;
                    }
                    return;
                }
                return;
            case 4:
                AuraSearchActivity auraSearchActivity = (AuraSearchActivity) this.target;
                // Once the search pool has been shut down, no search can be scheduled, so the
                // request is ignored before any state is touched.
                if (auraSearchActivity.searchPool.isShutdown()) {
                    return;
                }
                // Every search pass gets a new number, one above the previous one, and it is
                // handed to every later callback so that replies belonging to an older pass can be
                // told apart from those of the current one.
                int requestId = auraSearchActivity.searchPass + 1;
                auraSearchActivity.searchPass = requestId;
                // The map of running provider tasks is static, so it is shared by every search
                // activity instance and not only by this one.
                ConcurrentHashMap concurrentHashMap = AuraSearchActivity.runningSearches;
                Iterator holderIterator = concurrentHashMap.values().iterator();
                // The loop first cancels every unfinished task from the previous pass; only when
                // the iterator runs out does the body below build the new pass and return.
                while (true) {
                    boolean hasNext = holderIterator.hasNext();
                    Handler handler = auraSearchActivity.uiHandler;
                    if (!hasNext) {
                        // After cancelling, the map is emptied and the old result views and
                        // section rows are discarded, so no result from the earlier query stays on
                        // screen.
                        concurrentHashMap.clear();
                        auraSearchActivity.resultsContainer.removeAllViews();
                        auraSearchActivity.sectionRows = null;
                        String query = (String) this.payload;
                        // Queries shorter than two characters get no title and stop at a prompt;
                        // for example "a" shows the prompt while "ab" shows the title and goes on
                        // to search.
                        if (query.length() >= 2) {
                            auraSearchActivity.setTitleText("«" + query + "»");
                        }
                        if (query.length() < 2) {
                            auraSearchActivity.showStatus(LauncherHelper.pickLocalized("Введите хотя бы две буквы", "Type at least two letters"));
                            return;
                        }
                        // Label matching lower-cases in the default locale, so the comparison
                        // ignores case the same way for both the query and each label.
                        PackageManager packageManager = auraSearchActivity.getPackageManager();
                        String lowerCase = query.toLowerCase(Locale.getDefault());
                        long jElapsedRealtime = SystemClock.elapsedRealtime();
                        // The installed activity lists are re-queried at most every 10 seconds
                        if (auraSearchActivity.launcherActivities == null || jElapsedRealtime - auraSearchActivity.lastSearchTime >= 10000) {
                            // Leanback launcher activities come first and ordinary launcher
                            // activities are appended after them, so a package present in both
                            // lists appears twice and has to be de-duplicated below.
                            List<ResolveInfo> arrayListQueryIntentActivities = packageManager.queryIntentActivities(new Intent("android.intent.action.MAIN").addCategory("android.intent.category.LEANBACK_LAUNCHER"), 0);
                            arrayListQueryIntentActivities.addAll(packageManager.queryIntentActivities(new Intent("android.intent.action.MAIN").addCategory("android.intent.category.LAUNCHER"), 0));
                            auraSearchActivity.launcherActivities = arrayListQueryIntentActivities;
                            // The activity lists for SEARCH and MEDIA_PLAY_FROM_SEARCH are
                            // refreshed together with the launcher list, so all three share one
                            // timestamp.
                            auraSearchActivity.searchActivities = packageManager.queryIntentActivities(new Intent("android.intent.action.SEARCH"), 0);
                            auraSearchActivity.players = packageManager.queryIntentActivities(new Intent("android.media.action.MEDIA_PLAY_FROM_SEARCH"), 0);
                            auraSearchActivity.lastSearchTime = jElapsedRealtime;
                        }
                        // This pass builds the Apps section from the cached launcher activities
                        // whose label contains the query as a substring; for example the query
                        // "Tu" becomes "tu" and matches the label "YouTube".
                        Iterator appIterator = auraSearchActivity.launcherActivities.iterator();
                        // Holds packages already shown in the Apps section, so each package yields
                        // at most one row even when it has several launcher activities.
                        ArrayList seenApps = new ArrayList();
                        boolean hasApps = false;
                        while (appIterator.hasNext()) {
                            ResolveInfo resolveInfo = (ResolveInfo) appIterator.next();
                            String appPackage = resolveInfo.activityInfo.packageName;
                            String strAppLabel = auraSearchActivity.appLabel(resolveInfo, packageManager);
                            if (!seenApps.contains(appPackage) && strAppLabel.toLowerCase(Locale.getDefault()).contains(lowerCase)) {
                                // The leanback launch intent is preferred and the regular one is
                                // the fallback; a package with neither is skipped and not marked
                                // as seen.
                                Intent leanbackLaunchIntentForPackage = packageManager.getLeanbackLaunchIntentForPackage(appPackage);
                                if (leanbackLaunchIntentForPackage == null) {
                                    leanbackLaunchIntentForPackage = packageManager.getLaunchIntentForPackage(appPackage);
                                }
                                if (leanbackLaunchIntentForPackage != null) {
                                    seenApps.add(appPackage);
                                    // The section header is created lazily, so an Apps heading
                                    // appears only when at least one app matched.
                                    if (!hasApps) {
                                        String heading = LauncherHelper.pickLocalized("Приложения", "Apps");
                                        TextView textView = new TextView(auraSearchActivity);
                                        textView.setText(heading);
                                        textView.setTextColor(auraSearchActivity.theme.textPrimary);
                                        textView.setTextSize(15.0f);
                                        textView.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
                                        textView.setPadding(auraSearchActivity.dp(8), auraSearchActivity.dp(16), auraSearchActivity.dp(8), auraSearchActivity.dp(6));
                                        auraSearchActivity.sectionRow(0).addView(textView);
                                        hasApps = true;
                                    }
                                    String subtitle = LauncherHelper.pickLocalized("Открыть приложение", "Open the app");
                                    Drawable drawableAppIcon = auraSearchActivity.appIcon(appPackage);
                                    LinearLayout linearLayout = new LinearLayout(auraSearchActivity);
                                    linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                                    linearLayout.setGravity(Gravity.CENTER_VERTICAL);
                                    // Apps without an icon get a row with text only, and no space
                                    // is reserved for the missing icon.
                                    if (drawableAppIcon != null) {
                                        ImageView imageView2 = new ImageView(auraSearchActivity);
                                        imageView2.setImageDrawable(drawableAppIcon);
                                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(auraSearchActivity.dp(40), auraSearchActivity.dp(40));
                                        layoutParams.rightMargin = auraSearchActivity.dp(14);
                                        linearLayout.addView(imageView2, layoutParams);
                                    }
                                    LinearLayout linearLayout2 = new LinearLayout(auraSearchActivity);
                                    linearLayout2.setOrientation(LinearLayout.VERTICAL);
                                    // A width of 0 with weight 1 lets the text column take
                                    // whatever width is left after the icon.
                                    linearLayout.addView(linearLayout2, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                                    linearLayout.setFocusable(true);
                                    linearLayout.setClickable(true);
                                    linearLayout.setPadding(auraSearchActivity.dp(16), auraSearchActivity.dp(10), auraSearchActivity.dp(16), auraSearchActivity.dp(10));
                                    linearLayout.setBackground(LauncherHelper.createFocusDrawable(auraSearchActivity.theme, auraSearchActivity.dp(12), false));
                                    // The focus drawable and listener give each row the highlight
                                    // used for remote-control navigation.
                                    linearLayout.setOnFocusChangeListener(new SearchRowFocusListener(auraSearchActivity, 2));
                                    TextView textView2 = new TextView(auraSearchActivity);
                                    textView2.setText(strAppLabel);
                                    textView2.setTextColor(auraSearchActivity.theme.textPrimary);
                                    textView2.setTextSize(16.0f);
                                    textView2.setSingleLine(true);
                                    linearLayout2.addView(textView2);
                                    // The subtitle is a fixed localized string, so this check
                                    // passes every time and each row has two lines of text.
                                    if (subtitle != null && !subtitle.isEmpty()) {
                                        TextView textView3 = new TextView(auraSearchActivity);
                                        textView3.setText(subtitle);
                                        textView3.setTextColor(auraSearchActivity.theme.textSecondary);
                                        textView3.setTextSize(12.0f);
                                        textView3.setSingleLine(true);
                                        linearLayout2.addView(textView3);
                                    }
                                    // Clicking the row starts the launch intent that was resolved
                                    // above.
                                    linearLayout.setOnClickListener(new ActionClickListener(auraSearchActivity, leanbackLaunchIntentForPackage, 5));
                                    LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    layoutParams2.bottomMargin = auraSearchActivity.dp(6);
                                    auraSearchActivity.sectionRow(0).addView(linearLayout, layoutParams2);
                                }
                            }
                        }
                        // Without a licence the app matches stay on screen, a notice is appended
                        // and the method returns before any provider searches or direct results
                        // are created.
                        if (!License.isAllowed(auraSearchActivity)) {
                            TextView textView4 = new TextView(auraSearchActivity);
                            textView4.setText(LauncherHelper.pickLocalized("Поиск по приложениям и видео включается лицензией (демо закончилось). Купить: Настройки → Лицензия на телевизоре или novabox.example", "Searching through the apps and videos comes with the licence (the demo is over). Buy: Settings > Licence on the TV or novabox.example"));
                            textView4.setTextColor(auraSearchActivity.theme.textSecondary);
                            textView4.setTextSize(15.0f);
                            textView4.setPadding(auraSearchActivity.dp(8), auraSearchActivity.dp(24), auraSearchActivity.dp(8), 0);
                            auraSearchActivity.resultsContainer.addView(textView4);
                            return;
                        }
                        // Collects the apps that offer a SEARCH activity and will be queried in
                        // the background, one entry per package.
                        ArrayList entries = new ArrayList();
                        SearchManager searchManager = (SearchManager) auraSearchActivity.getSystemService("search");
                        ArrayList seenPackages = new ArrayList();
                        // Packages the user switched off for search are read from the launcher
                        // settings and skipped in every provider pass below.
                        HashSet searchOffPackages = LauncherHelper.getSearchOffPackages(auraSearchActivity.getSharedPreferences("launcher_settings", Context.MODE_PRIVATE));
                        for (ResolveInfo resolveInfo3 : (List<ResolveInfo>) auraSearchActivity.searchActivities) {
                            String searchPackage = resolveInfo3.activityInfo.packageName;
                            // A provider is taken only if it is not this launcher, not seen yet,
                            // not switched off, launchable and not on the excluded list.
                            if (!searchPackage.equals(auraSearchActivity.getPackageName()) && !seenPackages.contains(searchPackage) && !searchOffPackages.contains(searchPackage) && (packageManager.getLeanbackLaunchIntentForPackage(searchPackage) != null || packageManager.getLaunchIntentForPackage(searchPackage) != null) && !LauncherHelper.isExcludedPackage(searchPackage)) {
                                seenPackages.add(searchPackage);
                                // A package with one particular prefix is still marked as seen but
                                // gets no entry when the lower-cased query contains a certain
                                // marker, so it cannot come back through the play-from-search pass
                                // either.
                                if (!searchPackage.startsWith("top.rootu.lampa") || !query.toLowerCase(Locale.ROOT).contains("lampa_")) {
                                    entries.add(new ComponentEntry(auraSearchActivity.appLabel(resolveInfo3, packageManager), searchPackage, new ComponentName(searchPackage, resolveInfo3.activityInfo.name)));
                                }
                            }
                        }
                        // The query is URI-encoded once and reused in every YouTube results link.
                        String encodedQuery = Uri.encode(query);
                        ArrayList youtubePackages = LauncherHelper.getYoutubePackages(auraSearchActivity);
                        String apiKey = "";
                        // The API key comes from config.json in the app's external files
                        // directory; a missing directory or file, or any read or parse error,
                        // leaves the key empty and the search continues.
                        try {
                            File externalFilesDir = auraSearchActivity.getExternalFilesDir(null);
                            if (externalFilesDir != null) {
                                File file = new File(externalFilesDir, "config.json");
                                if (file.isFile()) {
                                    apiKey = new JSONObject(LauncherConfig.readFile(file)).optString("youtube_api_key", "").trim();
                                }
                            }
                        } catch (Exception ignored) {
                        }
                        Iterator youtubeIterator = youtubePackages.iterator();
                        boolean hasDirectResults = false;
                        String firstYoutubePackage = null;
                        Intent intent = null;
                        // Each YouTube package gets a results link pinned to that package, and it
                        // counts only if that link resolves to an activity.
                        while (youtubeIterator.hasNext()) {
                            String youtubePackage = (String) youtubeIterator.next();
                            Intent intentPackage = new Intent("android.intent.action.VIEW", Uri.parse("https://www.youtube.com/results?search_query=" + encodedQuery)).setPackage(youtubePackage);
                            if (!seenPackages.contains(youtubePackage) && !searchOffPackages.contains(youtubePackage) && packageManager.resolveActivity(intentPackage, 0) != null) {
                                seenPackages.add(youtubePackage);
                                // The first usable package is kept for the background YouTube
                                // search, and every later package gets an immediate direct result
                                // row.
                                if (firstYoutubePackage == null) {
                                    firstYoutubePackage = youtubePackage;
                                    intent = intentPackage;
                                } else {
                                    youtubePackage.endsWith(".tv");
                                    auraSearchActivity.addDirectResult(youtubePackage, "YouTube", intentPackage, query, "");
                                }
                                hasDirectResults = true;
                            }
                        }
                        // Each player that handles play-from-search gets a copy of this base
                        // intent with its own package set, so the shared base intent itself is
                        // never changed.
                        Intent intentPutExtra = new Intent("android.media.action.MEDIA_PLAY_FROM_SEARCH").putExtra("query", query);
                        Iterator playIterator = auraSearchActivity.players.iterator();
                        while (playIterator.hasNext()) {
                            ResolveInfo resolveInfo4 = (ResolveInfo) playIterator.next();
                            String playPackage = resolveInfo4.activityInfo.packageName;
                            // Uses the same filters as the SEARCH provider pass, and the shared
                            // seen set keeps a package already handled above from being added a
                            // second time.
                            if (!playPackage.equals(auraSearchActivity.getPackageName()) && !seenPackages.contains(playPackage) && !searchOffPackages.contains(playPackage) && (packageManager.getLeanbackLaunchIntentForPackage(playPackage) != null || packageManager.getLaunchIntentForPackage(playPackage) != null) && !LauncherHelper.isExcludedPackage(playPackage)) {
                                seenPackages.add(playPackage);
                                auraSearchActivity.addDirectResult(playPackage, auraSearchActivity.appLabel(resolveInfo4, packageManager), new Intent(intentPutExtra).setPackage(playPackage), query, "");
                                hasDirectResults = true;
                            }
                        }
                        // Because a usable YouTube package sets hasDirectResults, the empty status
                        // appears only when there is no app match, no provider and no player at
                        // all.
                        if (entries.isEmpty() && !hasApps && !hasDirectResults) {
                            auraSearchActivity.showStatus(LauncherHelper.pickLocalized("Ничего не найдено", "Nothing found"));
                        }
                        // The waiting list is reset to the packages of the providers about to be
                        // queried, so the status message names only sources of the current pass.
                        auraSearchActivity.waitingFor.clear();
                        Iterator entryIterator = entries.iterator();
                        while (entryIterator.hasNext()) {
                            auraSearchActivity.waitingFor.add(((ComponentEntry) entryIterator.next()).packageName);
                        }
                        auraSearchActivity.showWaitingStatus(query);
                        Iterator taskIterator = entries.iterator();
                        while (taskIterator.hasNext()) {
                            ComponentEntry componentEntry = (ComponentEntry) taskIterator.next();
                            // Each provider query is wrapped in a FutureTask, so it can be
                            // cancelled from the shared map by a later pass.
                            FutureTask futureTask = new FutureTask(new SearchTask(auraSearchActivity, searchManager, componentEntry, query));
                            TaskHolder taskHolder = new TaskHolder(futureTask);
                            // The holder for this component replaces any earlier one under the
                            // same key, and an earlier task that has not finished is cancelled.
                            TaskHolder previousHolder = (TaskHolder) concurrentHashMap.get(componentEntry.className);
                            concurrentHashMap.put(componentEntry.className, taskHolder);
                            if (previousHolder != null && !previousHolder.task.isDone()) {
                                previousHolder.task.cancel(true);
                            }
                            // This flag is shared by the timeout, the completion and the rejection
                            // path; the rejection path proceeds only if compareAndSet claims it
                            // first.
                            AtomicBoolean atomicBoolean = new AtomicBoolean();
                            SearchDelivery searchDelivery = new SearchDelivery(auraSearchActivity, atomicBoolean, requestId, componentEntry, query);
                            // Delivers a timeout for the provider if it has not answered within 45
                            // seconds.
                            handler.postDelayed(searchDelivery, 45000L);
                            try {
                                auraSearchActivity.searchPool.execute(new SearchCompletion(auraSearchActivity, futureTask, componentEntry, taskHolder, atomicBoolean, searchDelivery, requestId, query));
                            } catch (RejectedExecutionException ignored) {
                                // If the pool refuses the job, the flag is claimed, the pending
                                // timeout is removed and a timeout result is posted at once, so
                                // the provider still leaves the waiting list.
                                if (atomicBoolean.compareAndSet(false, true)) {
                                    handler.removeCallbacks(searchDelivery);
                                    handler.post(new SearchTimeout(auraSearchActivity, requestId, componentEntry, query));
                                }
                            }
                        }
                        // The background YouTube search is scheduled after the provider queries
                        // and is listed in the waiting status under the label "YouTube".
                        if (firstYoutubePackage != null) {
                            // This entry carries no ComponentName, only a label and the package.
                            ComponentEntry componentEntry2 = new ComponentEntry("YouTube", firstYoutubePackage, null);
                            auraSearchActivity.waitingFor.add("YouTube");
                            auraSearchActivity.showWaitingStatus(query);
                            try {
                                auraSearchActivity.searchPool.execute(new YouTubeSearchTask(auraSearchActivity, apiKey, query, firstYoutubePackage, componentEntry2, requestId, intent));
                            } catch (RejectedExecutionException ignored) {
                                // When the pool refuses the job, the result task is posted
                                // directly with the same request number, query, package and
                                // intent.
                                handler.post(new YouTubeResultTask(auraSearchActivity, requestId, query, firstYoutubePackage, intent, componentEntry2));
                            }
                        }
                        return;
                    }
                    // Reached only while holders from the previous pass remain to be cancelled.
                    TaskHolder runningHolder = (TaskHolder) holderIterator.next();
                    if (!runningHolder.task.isDone()) {
                        runningHolder.task.cancel(true);
                    }
                }
            case 5:
                AuraSearchActivity auraSearchActivity2 = (AuraSearchActivity) this.target;
                View view = (View) this.payload;
                int topOffset = -auraSearchActivity2.dp(8);
                int width = view.getWidth();
                // Asks the parents to scroll the view into sight with 8 dp of space above it and
                // 16 dp below; for example a view 100 px tall at density 1 gives the rectangle
                // 0,-8 to width,116. Passing false asks for a smooth scroll rather than an
                // immediate jump.
                view.requestRectangleOnScreen(new Rect(0, topOffset, width, view.getHeight() + auraSearchActivity2.dp(16)), false);
                return;
            case 6:
                // Hands the recognition results bundle to the listener's search activity, with the
                // flag set to true.
                AuraSearchActivity.applyVoiceResults(((SearchSpeechListener) this.target).activity, (Bundle) this.payload, true);
                return;
            case 7:
                // Sleeps for 1.5 seconds, so this kind has to run off the main thread.
                SearchSpeechListener searchSpeechListener = (SearchSpeechListener) this.target;
                Context context = (Context) this.payload;
                try {
                    String packageName = context.getPackageName();
                    StringBuilder command = new StringBuilder();
                    command.append("pm grant ");
                    command.append(packageName);
                    command.append(" android.permission.RECORD_AUDIO; cmd appops set ");
                    command.append(packageName);
                    command.append(" RECORD_AUDIO allow");
                    // Grants the audio permission and app-op to this package through a shell
                    // command; any failure, including an interrupted sleep, is ignored.
                    AuraUtil.runAdbShell(context, command.toString());
                    Thread.sleep(1500L);
                } catch (Exception ignored) {
                }
                // The follow-up task always runs on the UI thread, whether or not the grant
                // worked.
                searchSpeechListener.activity.runOnUiThread(new UiTask(searchSpeechListener, 1));
                return;
            case 8:
                // In this kind the target is the file path and the payload is the cache key.
                String path = (String) this.target;
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // RGB_565 stores 2 bytes per pixel instead of 4, so a 1280x720 cover takes
                    // about 1.8 MB rather than 3.7 MB.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    bitmap = BitmapFactory.decodeFile(path, options);
                } catch (RuntimeException | OutOfMemoryError ignored) {
                }
                String cacheKey = (String) this.payload;
                // A decoded cover is cached first and then delivered to waiting views, while a
                // failure cancels the load for that key so nothing waits on it.
                if (bitmap != null) {
                    HistoryStore.bitmapCache.put(cacheKey, bitmap);
                    HistoryStore.deliverCover(cacheKey, bitmap);
                    return;
                } else {
                    HistoryStore.cancelCoverLoad(cacheKey);
                    return;
                }
            case 9:
                Context licenseContext = (Context) this.target;
                String licenseState = (String) this.payload;
                try {
                    File licenseDir = licenseContext.getExternalFilesDir(null);
                    if (licenseDir != null) {
                        // Each write replaces the whole file with two lines, one for the device id
                        // and one for the state, encoded as UTF-8; any error is ignored, and
                        // without an external directory no file is written.
                        try (FileOutputStream fileOutputStream = new FileOutputStream(new File(licenseDir, "license.txt"))) {
                            fileOutputStream.write(("device=" + License.deviceId(licenseContext) + "\nstate=" + licenseState + "\n").getBytes("UTF-8"));
                        }
                    }
                } catch (Exception ignored) {
                }
                return;
            case 10:
                Context context2 = (Context) this.target;
                // The request identifies the device only by its id; a null reply means the server
                // could not be reached, and the callback is told so.
                String strHttpCall = License.httpCall("https://novabox.example/api/license/status?d=" + License.deviceId(context2), null);
                LicenseCallback licenseCallback = (LicenseCallback) this.payload;
                if (strHttpCall == null) {
                    if (licenseCallback != null) {
                        licenseCallback.onResult(false, "Сервер лицензий недоступен");
                        return;
                    }
                    return;
                } else {
                    try {
                        JSONObject jSONObject = new JSONObject(strHttpCall);
                        String strOptString = jSONObject.optString("token", "");
                        // A licence is accepted only when the reply is active and its token starts
                        // with K1 and passes validation; the prefix check is case-sensitive, so a
                        // token starting with a lower-case k is refused.
                        if (jSONObject.optBoolean("active") && strOptString.startsWith("K1") && License.isValidCode(context2, strOptString)) {
                            // The token is stored upper-cased and marked with the server source
                            // value; apply() writes it asynchronously.
                            License.prefs(context2).edit().putString("code", strOptString.toUpperCase(Locale.ROOT)).putString("src", "srv").apply();
                            if (licenseCallback != null) {
                                licenseCallback.onResult(true, "Оплата найдена, лицензия включена");
                                return;
                            }
                            return;
                        }
                        if (licenseCallback != null) {
                            licenseCallback.onResult(false, "Оплата пока не найдена");
                            return;
                        }
                        return;
                    } catch (Exception ignored) {
                        if (licenseCallback != null) {
                            licenseCallback.onResult(false, "Сервер лицензий ответил непонятно");
                            return;
                        }
                        return;
                    }
                }
            case 11:
                ((MediaWatcher) this.target).checkSession((MediaController) this.payload, false);
                return;
            case 12:
                Context applicationContext = (Context) this.target;
                ResultRouter resultRouter = (ResultRouter) this.payload;
                // 1: rows changed, 2: rows unchanged, 3: rows could not be loaded
                int refreshResult = 2;
                try {
                    ArrayList arrayListLoadRootTvChannels = RootTvHelper.loadRootTvChannels(applicationContext.getApplicationContext());
                    // A null list means the rows could not be loaded, so the previous rows are
                    // kept and result 3 is reported.
                    if (arrayListLoadRootTvChannels == null) {
                        refreshResult = 3;
                    } else {
                        // The timestamp is recorded on every successful load, whether or not the
                        // rows changed.
                        RootTvHelper.lastErrorTime = SystemClock.elapsedRealtime();
                        // Rows are compared by hash only; a differing hash replaces them and
                        // increments the generation counter, so readers can notice the new list.
                        if (RootTvHelper.hashChannels(arrayListLoadRootTvChannels) != RootTvHelper.hashChannels(RootTvHelper.rows)) {
                            RootTvHelper.rows = arrayListLoadRootTvChannels;
                            RootTvHelper.generation++;
                            refreshResult = 1;
                        }
                    }
                } catch (Exception e) {
                    Log.d("NovaBox", "root rows failed: " + e);
                    refreshResult = 3;
                } finally {
                    // The refreshing flag is cleared even after an exception, so a later refresh
                    // is not blocked forever.
                    RootTvHelper.refreshing.set(false);
                }
                // The result code is passed to the router's activity on its UI thread; with no
                // router the refresh happens silently.
                if (resultRouter != null) {
                    Activity activity2 = resultRouter.activity;
                    activity2.runOnUiThread(new BitmapLoader(activity2, refreshResult, 0));
                }
                // A refresh requested while this one was running is run once more here, and the
                // pending flag is cleared first so that request is not repeated.
                if (RootTvHelper.pendingRefresh) {
                    RootTvHelper.pendingRefresh = false;
                    RootTvHelper.refreshRootTvChannels(applicationContext, resultRouter, true);
                    return;
                }
                return;
            case 13:
                ResultRouter resultRouter2 = (ResultRouter) this.target;
                Context context3 = (Context) this.payload;
                try {
                    // Any failure to fetch or parse the manifest, including a missing code or url
                    // field, ends in the message that the update site did not answer.
                    JSONObject manifest = new JSONObject(AuraUtil.fetchUpdateManifest());
                    ChannelInfo channelInfo = new ChannelInfo();
                    // The fields are reused: flags holds the version code, packageName the
                    // download link, uri the lower-cased SHA-256 and shortcut the notes; the title
                    // falls back to the code as text.
                    channelInfo.flags = manifest.getInt("code");
                    channelInfo.title = manifest.optString("name", String.valueOf(channelInfo.flags));
                    channelInfo.packageName = manifest.getString("url");
                    channelInfo.uri = manifest.optString("sha256", "").toLowerCase(Locale.ROOT);
                    channelInfo.shortcut = manifest.optString("notes", "");
                    // Only a download link beginning with the fixed site prefix is accepted; any
                    // other link is reported as an error and no update is offered.
                    if (channelInfo.packageName.startsWith("https://novabox.example/")) {
                        int latestCode = channelInfo.flags;
                        // If the installed version cannot be read it stays 0, so any positive
                        // manifest code counts as newer.
                        int installedCode = 0;
                        try {
                            installedCode = context3.getPackageManager().getPackageInfo(context3.getPackageName(), 0).versionCode;
                        } catch (Exception ignored) {
                        }
                        // For example, a manifest code of 57 against an installed 56 passes the
                        // info on, while an installed 57 or higher passes null, meaning no update.
                        if (latestCode <= installedCode) {
                            channelInfo = null;
                        }
                        resultRouter2.showMessage(channelInfo, null);
                        return;
                    }
                    resultRouter2.showMessage(null, "Адрес обновления не с сайта NOVA BOX");
                    return;
                } catch (Exception ignored) {
                    resultRouter2.showMessage(null, "Сайт обновлений не ответил");
                    return;
                }
            default:
                Context context4 = (Context) this.target;
                Runnable runnable = (Runnable) this.payload;
                try {
                    // Coordinates default to the string "0" when none are stored, and they are
                    // inserted into the request URL unchanged.
                    String lat = LauncherHelper.getLauncherPrefs(context4).getString("aura_weather_lat", "0");
                    String lon = LauncherHelper.getLauncherPrefs(context4).getString("aura_weather_lon", "0");
                    // Only the first timeseries entry of the forecast is used, and a missing
                    // properties, timeseries or data field throws and ends the fetch.
                    JSONObject forecastData = new JSONObject(AuraUtil.httpGet("https://api.met.no/weatherapi/locationforecast/2.0/compact?lat=" + lat + "&lon=" + lon)).getJSONObject("properties").getJSONArray("timeseries").getJSONObject(0).getJSONObject("data");
                    double temperature = forecastData.getJSONObject("instant").getJSONObject("details").getDouble("air_temperature");
                    // The symbol comes from the one-hour summary, or from the six-hour summary if
                    // there is none; when both are missing it stays empty.
                    JSONObject nextHours = forecastData.optJSONObject("next_1_hours");
                    if (nextHours == null) {
                        nextHours = forecastData.optJSONObject("next_6_hours");
                    }
                    if (nextHours != null) {
                        weatherSymbol = nextHours.getJSONObject("summary").optString("symbol_code", "");
                    }
                    // Temperature, symbol and fetch time are saved together, and the fetch time is
                    // wall-clock milliseconds.
                    LauncherHelper.getLauncherPrefs(context4).edit().putFloat("aura_weather_temp", (float) temperature).putString("aura_weather_symbol", weatherSymbol).putLong("aura_weather_at", System.currentTimeMillis()).apply();
                    // The callback runs on this worker thread and only after the values were
                    // saved; after any failure it is not called and the stored values stay as they
                    // were.
                    if (runnable != null) {
                        runnable.run();
                        return;
                    }
                    return;
                } catch (Exception ignored) {
                    return;
                } finally {
                    // Runs after every return above, including the failed ones, so a new weather
                    // fetch can always be started later.
                    AuraUtil.weatherFetching = false;
                }
        }
    }
}
