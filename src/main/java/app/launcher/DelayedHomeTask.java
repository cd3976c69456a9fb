/*
 * Runs one deferred home-screen action, chosen by an integer fixed when the task is built, against
 * a single AuraActivity. Each case reads or changes that activity's fields and preferences, or
 * shows a themed dialog whose listeners carry the result back. Some cases only re-post another
 * instance onto the UI thread, so they can be queued from any thread. Any number without a case
 * opens the microphone-button teaching dialog. The instance holds no state beyond its two final
 * fields, so it can be posted again and again.
 */
package app.launcher;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import aura.tv.launcher.AuraActivity;
import aura.tv.launcher.AuraSearchActivity;
import aura.tv.launcher.HelperWatch;
import aura.tv.launcher.HomeKeyService;
import aura.tv.launcher.MediaWatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;

// Deferred home-screen actions of AuraActivity, picked by the action number.
public final class DelayedHomeTask implements Runnable {
    /**
     * Selects the switch branch in run; 0 to 28 have their own cases and every other value,
     * negatives included, falls to the teaching dialog.
     */
    public final int action;
    /**
     * Every case works on this activity's views, prefs and flags, so the task must only be run
     * while that activity instance is the one being shown or checked through isActive.
     */
    public final AuraActivity activity;

    /**
     * Nothing is validated here; an out-of-range action is accepted and simply reaches the default
     * branch when run.
     */
    public DelayedHomeTask(AuraActivity activity, int action) {
        this.action = action; this.activity = activity;
    }

    @Override public void run() {
        String[] sectionNamesRu = AuraActivity.sectionNamesRu;
        switch (action) {
        // Opens the system settings screen through the activity's own intent starter rather than
        // startActivity directly.
        case 0: activity.startActivitySafely(SettingsIntents.resolveSettingsIntent(activity, "android.settings.SETTINGS")); return;

        case 1:
            // The wizard row is rebuilt only when the activity still reports itself active, so a
            // late run after leaving the screen does nothing.
            if (activity.isActive()) {
                activity.rebuildScreen("row:wizard");
            }
            return;

        case 2:
            // Make our voice service the assistant; without the secure-settings grant this throws and is ignored.
            if (activity.isActive()) {
                try {
                    String ourService = activity.voiceServiceComponent().flattenToString();
                    // The current assistant is saved before either secure key is overwritten, so
                    // it can still be read back after our component takes both slots.
                    activity.rememberPreviousAssistant();
                    Settings.Secure.putString(activity.getContentResolver(), "assistant", ourService);
                    Settings.Secure.putString(activity.getContentResolver(), "voice_interaction_service", ourService);
                } catch (RuntimeException e) { }
                // The assistant row shows the assistant now in place.
                activity.rebuildScreen("row:assistbtn");
            }
            return;

        case 3:
            // Re-posts as action 4 through runOnUiThread; if this already runs on the main thread
            // the inner task runs at once, otherwise it is queued there.
            activity.runOnUiThread(new DelayedHomeTask(activity, 4));
            return;

        case 4:
            if (activity.isActive()) activity.rebuildScreen("row:weathercity");
            return;

        case 5:
            // Scrolls the main scroll view back to the top; actions 7, 22 and 23 do the same.
            activity.scrollView.scrollTo(0, 0);
            return;

        case 6:
            // Marks the last start as good and resets the failure counter to 0 in one apply, so
            // both values change together.
            activity.prefs.edit().putBoolean("aura_ok", true).putInt("aura_fails", 0).apply();
            return;

        case 7:
            activity.scrollView.scrollTo(0, 0);
            return;

        case 8:
            // Re-posts as action 26 onto the UI thread, because that case adds or edits views.
            activity.runOnUiThread(new DelayedHomeTask(activity, 26));
            return;

        case 9:
            // Flags the all-apps page as open and clears the search query before updatePanels, so the
            // panels are redrawn with both values already set.
            activity.allAppsOpen = true;
            activity.searchQuery = "";
            activity.updatePanels();
            View dialogContent = activity.contentFrame.findViewWithTag("back");
            // Focus moves to the view tagged "back" only when the content frame has one; with no
            // match, focus stays where it was.
            if (dialogContent != null) dialogContent.requestFocus();
            return;

        case 10:
            // While any media plays the dim is pushed back through scheduleIdleDim instead of
            // running, so the screen never darkens over playback.
            if (MediaWatcher.isAnyPlaying(activity)) {
                activity.scheduleIdleDim();                             // something is playing: do not dim now
                return;
            }
            if (!activity.isActive()) return;
            Log.i("AURA-DIM", "fadeOut fired, root children=" + activity.leftPanel.getChildCount());
            // The black overlay is created lazily once and then kept in dimOverlay for every
            // later dim.
            if (activity.dimOverlay == null) {
                activity.dimOverlay = new View(activity);
                activity.dimOverlay.setBackgroundColor(Color.BLACK);
            }
            // A view can have only one parent, so the overlay is detached from any other parent
            // before being added full-size to leftPanel; alpha is reset to 0 only on this fresh
            // attach.
            if (activity.dimOverlay.getParent() != activity.leftPanel) {
                if (activity.dimOverlay.getParent() instanceof ViewGroup)
                    ((ViewGroup) activity.dimOverlay.getParent()).removeView(activity.dimOverlay);
                activity.dimOverlay.setAlpha(0f);
                activity.leftPanel.addView(activity.dimOverlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            }
            activity.dimScheduled = true;
            activity.dimOverlay.bringToFront();
            // bringToFront keeps the overlay above any views added since, then it fades to 0.93
            // opacity over 5000 ms, leaving the screen barely visible rather than fully black.
            activity.dimOverlay.animate().alpha(0.93f).setDuration(5000).start();
            return;

        case 11:
            if (!activity.isActive()) return;
            // Nothing happens when both the Home and mic take-over options are off, or when the
            // secure-settings grant is missing.
            if (!activity.prefs.getBoolean("aura_take_home", true)
                    && !activity.prefs.getBoolean("aura_take_mic", true)) return;
            if (activity.checkSelfPermission(android.Manifest.permission.WRITE_SECURE_SETTINGS) != PackageManager.PERMISSION_GRANTED) return;
            if (HelperWatch.shouldRestoreAfterBoot(activity)) {
                long now = SystemClock.elapsedRealtime();
                // Throttles the rebind to once per 8 s through the shared static homeResumeTime;
                // for example with the last stamp at 10000 ms a run at 15000 ms returns, while one
                // at 18000 ms proceeds and stores 18000.
                if (now - HomeKeyService.homeResumeTime < 8000) return;
                HomeKeyService.homeResumeTime = now;
                Log.d("AuraKeys", "helper listed but not running: rebinding");
                activity.disableHomeKeyService();
            }
            return;

        case 12:
            // Runs only on the first tab of a loaded, active screen.
            if (!activity.isActive() || !activity.isLoaded || activity.currentTab != 0) return;
            {
            // The flag is read and cleared before use, so one history change triggers
            // handleDpadPress(1) just once even if this action repeats.
            boolean historyMoved = activity.historyChanged;
            activity.historyChanged = false;
            if (historyMoved || RootTvHelper.generation != activity.recsGeneration)
                activity.scheduleRefresh(1);
            // force the refresh when it never ran or the last one is 45 s old or more
            boolean stale = RootTvHelper.lastRefreshTime == 0
                    || SystemClock.elapsedRealtime() - RootTvHelper.lastRefreshTime >= 45000L;
            // With lastRefreshTime 0 the refresh is forced; otherwise, with the last refresh at
            // 60000 ms, a run at 100000 ms gives 40000 and is not forced, while one at 105000 ms
            // gives 45000 and is.
            RootTvHelper.refreshRootTvChannels(activity, new ResultRouter(activity, 7), stale);
            }
            return;

        case 13:
            // Skipped while a dialog is open, so content is not swapped under it.
            if (activity.isActive() && activity.isLoaded && activity.currentTab == 0 && !activity.allAppsOpen)
                activity.refreshKeepingFocus();
            return;

        case 14:
            activity.enableAccessibilityService();
            return;

        case 15: {
            // The hidden-app set is copied into a new list for the dialog, and the choice comes
            // back through ResultRouter case 10.
            activity.showMultiChoiceDialog(LauncherHelper.pickLocalized("Скрыть приложения", "Hide apps"), new ArrayList<>(activity.getHiddenApps()), new ResultRouter(activity, 10));
            return; }

        case 16: {
            // Works on a sorted copy, so the activity's own allApps order is left alone.
            List<InstalledApp> apps = new ArrayList<>(activity.allApps);
            Collections.sort(apps, new MultiComparator(2));
            // Slot 0 is the "Off" entry, so app i shows at index i + 1; with three apps the array
            // has four entries and the app at index 1 sits at 2.
            String[] choices = new String[apps.size() + 1];
            choices[0] = LauncherHelper.pickLocalized("Выключено", "Off");
            SharedPreferences prefs = activity.getSharedPreferences("launcher_settings", Context.MODE_PRIVATE);
            // The stored value is compared with each entry's package name; with no match or no
            // stored value, selected stays 0 and "Off" is preselected.
            String prev = prefs.getString("open_on_start", "");
            int selected = 0;
            for (int i = 0; i < apps.size(); i++) {
                choices[i + 1] = apps.get(i).label;
                if (apps.get(i).packageName.equals(prev)) selected = i + 1;
            }
            new ThemedDialogBuilder(activity)
                    .setTitle(LauncherHelper.pickLocalized("Открывать при включении ТВ", "Open at power-on"))
                    .setSingleChoiceItems(choices, selected, new ChoiceClickListener(activity, prefs, apps))
                    .setNegativeButton(android.R.string.cancel, null).show();
            return; }

        case 17: {
            new ThemedDialogBuilder(activity)
                    .setTitle(LauncherHelper.pickLocalized("Сбросить оформление?", "Reset appearance?"))
                    .setMessage(LauncherHelper.pickLocalized(
                            "Тема, обои, часы, погода, ярлыки и скрытые приложения вернутся к значениям по умолчанию. "
                            + "Лицензия, демо и история просмотров останутся.",
                            "Theme, wallpaper, clock, weather, shortcuts and hidden apps go back to their defaults. "
                            + "Licence, demo and watch history stay."))
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new ConfirmClickListener(activity, 1)).show();
            return; }

        case 18: {
            // Without a licence only a toast is shown and no thread starts.
            if (!License.isAllowed(activity)) {
                Toast.makeText(activity, LauncherHelper.pickLocalized("Обновления по воздуху включаются лицензией", "Updates over the air come with the licence"), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(activity, LauncherHelper.pickLocalized("Проверяю…", "Checking…"), Toast.LENGTH_SHORT).show();
                // The check runs on a separate thread named aura-update, and its outcome comes
                // back through ResultRouter case 9.
                new Thread(new TaskRunnable(new ResultRouter(activity, 9), activity, 13), "aura-update").start();
            }
            return; }

        case 19: {
            PackageManager pm = activity.getPackageManager();
            // Candidates come in the order queryIntentActivities returns them, and the first that
            // starts wins.
            List<ResolveInfo> homes = pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0);
            boolean started = false;
            for (ResolveInfo home : homes) {
                String hp = home.activityInfo.packageName;
                // Skips this launcher, the system "android" entry, fallback homes and setup or
                // provisioning packages, so only a real vendor home is launched.
                if (hp.equals(activity.getPackageName()) || hp.equals("android")
                        || hp.contains("fallbackhome") || home.activityInfo.name.contains("FallbackHome")
                        || hp.contains("setupwraith") || hp.contains("provision")) continue;
                try {
                    activity.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                            .setComponent(new ComponentName(hp, home.activityInfo.name))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    started = true;
                    break;
                } catch (ActivityNotFoundException | SecurityException ignored) { }
            }
            // The toast appears only when every candidate was filtered out or failed to start.
            if (!started) Toast.makeText(activity, LauncherHelper.pickLocalized(
                    "Родной экран на этом ТВ отключён", "The TV's own home screen is switched off on this TV"), Toast.LENGTH_LONG).show();
            return; }

        case 20: {
            StringBuilder report = new StringBuilder();
            try {
                PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                report.append(LauncherHelper.pickLocalized("Версия", "Version")).append(": ").append(pi.versionName)
                .append(" (").append(pi.versionCode).append(")\n");
            } catch (PackageManager.NameNotFoundException e) { }
            report.append("Android ").append(Build.VERSION.RELEASE).append(" · ")
            .append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n');
            String service;
            // OFF when accessibility is off; otherwise the report tells whether the home-key
            // service itself is running.
            if (!LauncherHelper.isAccessibilityEnabled(activity)) service = LauncherHelper.pickLocalized("ВЫКЛЮЧЕНА", "OFF");
            else if (LauncherHelper.isHomeKeyServiceEnabled(activity)) service = LauncherHelper.pickLocalized("включена и работает", "on and running");
            else service = LauncherHelper.pickLocalized("включена, но НЕ подключена", "on but NOT running");
            report.append(LauncherHelper.pickLocalized("Служба кнопок", "Button helper")).append(": ").append(service).append('\n')
            .append(LauncherHelper.pickLocalized("Доступ к системным настройкам", "Secure settings access")).append(": ")
            .append(activity.checkSelfPermission(android.Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED
                    ? LauncherHelper.pickLocalized("есть", "yes") : LauncherHelper.pickLocalized("нет", "no")).append('\n')
            .append(LauncherHelper.pickLocalized("Кнопка «Домой» → AURA TV", "Home button → AURA TV")).append(": ")
            .append(activity.prefs.getBoolean("aura_take_home", true) ? LauncherHelper.pickLocalized("да", "yes") : LauncherHelper.pickLocalized("нет", "no")).append('\n')
            .append(LauncherHelper.pickLocalized("Кнопка поиска → AURA TV", "Search button → AURA TV")).append(": ")
            .append(activity.prefs.getBoolean("aura_take_mic", true) ? LauncherHelper.pickLocalized("да", "yes") : LauncherHelper.pickLocalized("нет", "no")).append('\n')
            .append(LauncherHelper.pickLocalized("Пульт Mi TV (BUTTON_2)", "Mi TV remote (BUTTON_2)")).append(": ")
            .append(HomeKeyService.isMiTvHomeEnabled(activity) ? LauncherHelper.pickLocalized("да", "yes") : LauncherHelper.pickLocalized("нет", "no")).append('\n');
            // An empty stored value means no remote key was recorded, shown as "nothing yet".
            String lastKey = activity.prefs.getString("aura_last_key", "");
            report.append(LauncherHelper.pickLocalized("Последняя кнопка пульта", "Last remote button")).append(": ")
            .append(lastKey.isEmpty() ? LauncherHelper.pickLocalized("не нажимали", "nothing yet") : lastKey).append('\n');
            Intent homeIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
            // MATCH_DEFAULT_ONLY asks which activity Home resolves to by default; a null result or
            // one without activityInfo is reported as not chosen.
            ResolveInfo current = activity.getPackageManager().resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
            report.append(LauncherHelper.pickLocalized("Система открывает по «Домой»", "The system opens for Home")).append(": ")
            .append(current != null && current.activityInfo != null ? current.activityInfo.packageName : LauncherHelper.pickLocalized("не выбран", "not chosen")).append('\n');
            StringBuilder candidates = new StringBuilder();
            List<ResolveInfo> allHomes = activity.getPackageManager().queryIntentActivities(homeIntent, 0);
            for (ResolveInfo h : allHomes) {
                // Every package that answers Home is listed comma-separated, this launcher
                // included.
                if (candidates.length() > 0) candidates.append(", ");
                candidates.append(h.activityInfo.packageName);
            }
            report.append(LauncherHelper.pickLocalized("Отвечают на «Домой»", "Answer Home")).append(": ").append(candidates).append('\n')
            .append(LauncherHelper.pickLocalized("Построение экрана", "Screen build")).append(": ")
            .append(activity.buildDurationMs < 0 ? LauncherHelper.pickLocalized("ещё не строился", "not built yet") : activity.buildDurationMs + LauncherHelper.pickLocalized(" мс", " ms")).append('\n')
            .append(LauncherHelper.pickLocalized("Приложений в списке", "Apps in the list")).append(": ").append(activity.appCount).append("\n\n")
            .append(LauncherHelper.pickLocalized("Сфотографируйте или продиктуйте это поддержке.",
                    "Send or photograph this to support."));
            new ThemedDialogBuilder(activity)
                    .setTitle(LauncherHelper.pickLocalized("Диагностика", "Diagnostics"))
                    .setMessage(report.toString())
                    .setPositiveButton("OK", null).show();
            return; }

        case 21: {
            // Removes every aura_ preference except aura_enabled.
            SharedPreferences.Editor pcEdit = activity.prefs.edit();
            // All removals are collected on one editor and written by a single apply, so the store
            // changes in one step.
            for (String key : activity.prefs.getAll().keySet())
                if (key.startsWith("aura_") && !key.equals("aura_enabled"))
                    pcEdit.remove(key);
            pcEdit.apply();
            // The screen is rebuilt at once so views drop the removed values.
            activity.rebuildScreen("row:reset");
            return; }

        case 22:
            activity.scrollView.scrollTo(0, 0);
            return;

        case 23:
            activity.scrollView.scrollTo(0, 0);
            return;

        case 24:
            TreeMap<String, String> searchSources = LauncherHelper.getSearchApps(activity);
            HashSet<String> searchOff = LauncherHelper.getSearchOffPackages(activity.prefs);
            List<String> srcKeys = new ArrayList<>(searchSources.keySet());
            // Keys are sorted by their labels through LabelComparator, then names and check marks
            // are filled in that same order.
            Collections.sort(srcKeys, new LabelComparator(searchSources, 0));
            if (srcKeys.isEmpty()) {
                Toast.makeText(activity, LauncherHelper.pickLocalized(
                        "Нет приложений с поиском", "No apps with search"), Toast.LENGTH_LONG).show();
            } else {
                String[] names = new String[srcKeys.size()];
                boolean[] srcChecked = new boolean[srcKeys.size()];
                for (int i = 0; i < srcKeys.size(); ++i) {
                    names[i] = searchSources.get(srcKeys.get(i));
                    // A source starts checked unless its package is in the off set, so new sources
                    // default to on.
                    srcChecked[i] = !searchOff.contains(srcKeys.get(i));
                }
                new ThemedDialogBuilder(activity)
                        .setTitle(LauncherHelper.pickLocalized("Где искать", "Search sources"))
                        .setView(activity.createChoiceListView(names, srcChecked))
                        .setPositiveButton(android.R.string.ok,
                                new SearchSourceClickListener(activity, searchOff, srcKeys, srcChecked))
                        .setNegativeButton(android.R.string.cancel, null).show();
            }
            return;

        case 25:
            // The voice extra is set to true so the search screen can open in voice mode.
            activity.startActivity(new Intent(activity, AuraSearchActivity.class)
                    .putExtra("voice", true));
            return;

        case 26:
            // The header must exist and the first tab must be loaded, otherwise nothing is
            // touched.
            if (activity.isActive() && activity.isLoaded && activity.currentTab == 0
                    && activity.headerLayout != null) {
                String txt = AuraUtil.buildWeatherText(activity);
                // Empty weather text leaves the header as it is, without hiding an existing title.
                if (!txt.isEmpty()) {
                    if (activity.titleView != null) activity.titleView.setText(txt);
                    else {
                        // The title view is made once at size 15 with the theme's primary colour
                        // and is then reused, so later runs only change its text.
                        activity.titleView = activity.makeText(txt, 15, activity.primaryTextColor(), false);
                        activity.headerLayout.addView(activity.titleView, activity.buildLayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0f, 0, 4, 0, 22));
                    }
                }
            }
            return;

        case 27:
            activity.showSection();
            return;

        case 28:
            // With accessibility on and the secure-settings grant present, there is nothing to set
            // up and only a toast is shown.
            if (LauncherHelper.isAccessibilityEnabled(activity)
                    && activity.checkSelfPermission(android.Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(activity, LauncherHelper.pickLocalized(
                        "Кнопки уже настроены", "The buttons are already set up"), Toast.LENGTH_SHORT).show();
            } else {
                // Grants for the button helper, run through the TV's own ADB
                java.util.ArrayList<String> cmds = new java.util.ArrayList<>();
                // Three shell commands: allow auto start, grant WRITE_SECURE_SETTINGS, and allow
                // MediaWatcher as a notification listener under its short component name.
                cmds.add("cmd appops set " + activity.getPackageName() + " APP_AUTO_START allow");
                cmds.add("pm grant " + activity.getPackageName() + " " + android.Manifest.permission.WRITE_SECURE_SETTINGS);
                cmds.add("cmd notification allow_listener "
                        + new ComponentName(activity, MediaWatcher.class).flattenToShortString());
                Toast.makeText(activity, LauncherHelper.pickLocalized(
                        "Подключаюсь к ADB телевизора… Если ТВ спросит, разрешите «Всегда»",
                        "Connecting to the TV's ADB... if it asks, allow \"Always\""), Toast.LENGTH_LONG).show();
                ResultRouter adbResult = new ResultRouter(activity, 8);
                // The commands run on a thread named aura-adb with the application context, which
                // outlives the activity, and the result returns through ResultRouter case 8.
                new Thread(new TaskRunner(cmds, activity.getApplicationContext(),
                        adbResult, 0), "aura-adb").start();
            }
            return;

        default: {
            // Dialog that waits for the remote's microphone button to be pressed.
            AlertDialog[] dialogs = new AlertDialog[1];
            LicenseCodeSaver keyTeach = new LicenseCodeSaver(activity, dialogs, 0);
            // The callback is stored statically before the dialog shows, so a key seen while it is
            // open can reach it.
            LauncherHelper.keyTeachCallback = keyTeach;
            // The message depends on whether accessibility is enabled, because without it no
            // remote keys reach the helper and the last seen key is shown only when it is on.
            dialogs[0] = new ThemedDialogBuilder(activity)
                    .setTitle(LauncherHelper.pickLocalized("Нажмите кнопку микрофона на пульте",
                            "Press the remote's microphone button"))
                    .setMessage(LauncherHelper.isAccessibilityEnabled(activity)
                            ? LauncherHelper.pickLocalized(
                                    "Помощник кнопок включён. Нажмите кнопку микрофона. Последняя кнопка, которую он видел: ",
                                    "The button helper is on. Press the microphone button. The last button it saw: ") + activity.lastKeyDescription()
                            : LauncherHelper.pickLocalized(
                                    "Помощник кнопок на ТВ выключен, поэтому кнопки пульта не видны. Включите его в телефонном приложении: «Главный экран» → «Помощник кнопки «Домой»».",
                                    "The button helper is off, so the remote's buttons are not seen. Switch it on in the phone app."))
                    .setNeutralButton(LauncherHelper.pickLocalized("Сбросить назначенные", "Clear taught buttons"),
                            new ConfirmClickListener(activity, 0))
                    .setNegativeButton(android.R.string.cancel, null)
                    .setOnKeyListener(new KeyDismissListener(keyTeach, 0))
                    .setOnDismissListener(new DialogDismissListener(keyTeach, 0))
                    .show();
            return;
        }
        }
    }
}
