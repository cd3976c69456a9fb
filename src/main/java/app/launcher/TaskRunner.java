/*
 * Each instance carries a task kind and three untyped arguments, and run() casts them according to
 * that kind. The work covers running shell commands, showing update prompts and installing
 * updates, loading cover images, activating licenses, re-checking media sessions and the home-key
 * watch, and geocoding a city for weather. Cover decoding runs off the UI thread and then posts a
 * second instance of kind 4 through runOnUiThread to set the image. Callers must supply the types
 * the chosen case casts to, in the swapped constructor order, or run() throws ClassCastException.
 */
package app.launcher;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.session.MediaController;
import android.os.Build;
import android.widget.ImageView;
import android.widget.Toast;

import aura.tv.launcher.AuraActivity;
import aura.tv.launcher.AuraSearchActivity;
import aura.tv.launcher.HelperWatch;
import aura.tv.launcher.MediaWatcher;
import aura.tv.launcher.Updater;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

// Runs one of several background or UI tasks, selected by taskKind, on its three stored arguments.
public final class TaskRunner implements Runnable {
    /**
     * Selects the branch in run(). The license constructor always sets 6, kinds 0 to 8 have their
     * own cases, and any other value falls through to the city lookup.
     */
    public final int taskKind;
    public final Object firstArg;
    public final Object secondArg;
    public final Object thirdArg;

    // Checks the entered license code and reports the outcome to the callback.
    public TaskRunner(LicenseCallback callback, Context context, String code) {
        // Places the code in firstArg, the callback in secondArg and the context in thirdArg,
        // which are the slots case 6 reads.
        this.taskKind = 6;
        firstArg = code;
        secondArg = callback;
        thirdArg = context;
    }

    // Note the argument order: the second parameter becomes thirdArg, the third becomes secondArg.
    public TaskRunner(Object first, Object third, Object second, int kind) {
        this.taskKind = kind;
        firstArg = first;
        thirdArg = third;
        secondArg = second;
    }

    @Override
    public void run() {
        Object arg1 = firstArg;
        Object arg2 = secondArg;
        Object arg3 = thirdArg;
        switch (taskKind) {
            case 0:
                List<String> commands = (List<String>) arg1;
                Context appCtx = (Context) arg3;
                ResultCallback callback = (ResultCallback) arg2;
                StringBuilder log = new StringBuilder();
                try {
                    for (String command : commands) {
                        // Each command's output is trimmed, and a command that prints nothing adds
                        // only its "$ command" line to the log.
                        String output = AuraUtil.runAdbShell(appCtx, command).trim();
                        log.append("$ ").append(command).append('\n');
                        if (!output.isEmpty()) {
                            log.append(output).append('\n');
                        }
                    }
                    // Reached only if every command ran without throwing; trimming drops the
                    // trailing newline from the log.
                    callback.onResult(true, log.toString().trim());
                } catch (ConnectException e) {
                    // A refused connection is reported as the fixed token no-adb and a timeout as
                    // timeout, so callers can tell them apart from other failures. Those other
                    // failures pass their message through String.valueOf, so a null message
                    // arrives as the text null.
                    callback.onResult(false, "no-adb");
                } catch (SocketTimeoutException e) {
                    callback.onResult(false, "timeout");
                } catch (Exception e) {
                    callback.onResult(false, String.valueOf(e.getMessage()));
                }
                return;
            case 1:
                AuraActivity activity = (AuraActivity) arg1;
                // An error string in thirdArg takes precedence. Otherwise a ChannelInfo in
                // secondArg means a newer version exists, and both being null means the app is up
                // to date.
                String error = (String) arg3;
                Toast toast;
                if (error != null) {
                    toast = Toast.makeText(activity, error, Toast.LENGTH_LONG);
                } else if (arg2 != null) {
                    ChannelInfo info = (ChannelInfo) arg2;
                    // The title appends info.title to a localized prefix, and info.shortcut is the
                    // message unless it is empty, in which case a generic install question is
                    // shown.
                    new ThemedDialogBuilder(activity)
                            .setTitle(LauncherHelper.pickLocalized("Доступна версия ", "Version available: ") + info.title)
                            .setMessage(info.shortcut.isEmpty()
                                    ? LauncherHelper.pickLocalized("Установить обновление?", "Install the update?") : info.shortcut)
                            .setPositiveButton(LauncherHelper.pickLocalized("Установить", "Install"), new InstallPermissionListener(activity, info, 0))
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();
                    // Returns early because the dialog replaces the toast, so the shared show()
                    // below runs only for the error and latest-version branches.
                    return;
                } else {
                    toast = Toast.makeText(activity,
                            LauncherHelper.pickLocalized("У вас последняя версия", "You have the latest version"), Toast.LENGTH_LONG);
                }
                toast.show();
                return;
            case 2:
                AuraActivity loader = (AuraActivity) arg1;
                ItemInfo item = (ItemInfo) arg3;
                ImageView coverView = (ImageView) arg2;
                // The target height is 92 dp converted to pixels for this display, passed to
                // HistoryStore.loadCover with the item's package name and the view.
                int coverHeight = loader.dpToPx(92.0F);
                HistoryStore.loadCover(item.packageName, coverView, coverHeight);
                return;
            case 3:
                AuraSearchActivity searchLoader = (AuraSearchActivity) arg1;
                File coverFile = (File) arg3;
                Bitmap cover = null;
                try {
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    // The first pass reads only the dimensions, so the sample size can be chosen
                    // without allocating pixels.
                    bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(coverFile.getPath(), bounds);
                    // Sample down so the decoded cover is roughly 160 px wide.
                    bounds.inSampleSize = Math.max(1, bounds.outWidth / 160);
                    // With the sample size set (a width of 1000 gives 1000 / 160 = 6, and widths
                    // under 320 give 1), the second pass decodes real pixels in RGB_565 at two
                    // bytes per pixel. The decoder rounds a sample size down to a power of two, so
                    // 6 acts as 4.
                    bounds.inJustDecodeBounds = false;
                    bounds.inPreferredConfig = Bitmap.Config.RGB_565;
                    cover = BitmapFactory.decodeFile(coverFile.getPath(), bounds);
                } catch (RuntimeException | OutOfMemoryError ignored) {
                }
                // Decode failures, including out-of-memory, leave cover null and nothing is
                // posted. A decoded bitmap goes to the UI thread as kind 4, with the bitmap in
                // secondArg and the view in thirdArg.
                if (cover != null) {
                    searchLoader.runOnUiThread(new TaskRunner(searchLoader, (ImageView) arg2, cover, 4));
                }
                return;
            case 4:
                AuraSearchActivity searchTarget = (AuraSearchActivity) arg1;
                // By the time the posted task runs the activity may be gone, so the image is set
                // only if it is neither finishing nor destroyed.
                if (!searchTarget.isFinishing() && !searchTarget.isDestroyed()) {
                    ((ImageView) arg3).setImageBitmap((Bitmap) arg2);
                }
                return;
            case 5:
                Context ctx = (Context) arg3;
                BroadcastReceiver.PendingResult pending = (BroadcastReceiver.PendingResult) arg2;
                try {
                    // If ensureHomeKeyEnabled throws, the pending broadcast result is finished
                    // here instead; the next watch is scheduled in both cases.
                    HelperWatch.ensureHomeKeyEnabled(ctx, pending);
                } catch (RuntimeException ignored) {
                    HelperWatch.finishResult(pending);
                }
                HelperWatch.scheduleWatch(ctx);
                return;
            case 6:
                String code = (String) arg1;
                Context client = (Context) arg3;
                LicenseCallback licenseCallback = (LicenseCallback) arg2;
                boolean ok = false;
                String message;
                // A code shorter than six characters is rejected without any network or validity
                // check.
                if (code.length() < 6) {
                    message = "Код слишком короткий";
                } else if (!code.startsWith("K1")) {
                    String body = null;
                    try {
                        body = new JSONObject().put("code", code).put("device", License.deviceId(client)).toString();
                    } catch (Exception e) {
                        // handled below
                    }
                    // body is null only when building the JSON threw.
                    if (body == null) {
                        message = "Ошибка";
                    } else {
                        String responseText = License.httpCall("https://launcher.example/api/license/activate", body);
                        // A null reply from httpCall is treated as the server being unreachable.
                        if (responseText == null) {
                            message = "Сервер лицензий недоступен, попробуйте позже";
                        } else {
                            try {
                                JSONObject response = new JSONObject(responseText);
                                if (response.optBoolean("ok")) {
                                    String serverToken = response.optString("token", "");
                                    // The returned token is accepted only if it is itself a K1
                                    // code that License.isValidCode accepts for this device. It is
                                    // stored upper-cased, with src set to srv, in both the prefs
                                    // and the settings.
                                    if (serverToken.startsWith("K1") && License.isValidCode(client, serverToken)) {
                                        License.prefs(client).edit().putString("code", serverToken.toUpperCase(Locale.ROOT)).putString("src", "srv").apply();
                                        License.saveCodeToSettings(client, serverToken.toUpperCase(Locale.ROOT));
                                        ok = true;
                                        message = "Лицензия включена";
                                    } else {
                                        message = "Сервер не подтвердил лицензию для этого устройства";
                                    }
                                } else {
                                    // When ok is false, the server's error text is shown, falling
                                    // back to a default message if it has none.
                                    message = response.optString("error", "Код не подошёл");
                                }
                            } catch (Exception e) {
                                message = "Сервер лицензий ответил непонятно";
                            }
                        }
                    }
                } else if (License.isValidCode(client, code)) {
                    // A locally valid K1 code is stored as entered, without upper-casing and
                    // without the src entry.
                    License.prefs(client).edit().putString("code", code).apply();
                    License.saveCodeToSettings(client, code);
                    ok = true;
                    message = "Лицензия включена";
                } else {
                    message = "Ключ не подходит к этому устройству";
                }
                // Every branch of case 6 reaches this line, so the callback is called exactly
                // once, on this background thread.
                licenseCallback.onResult(ok, message);
                return;
            case 7:
                MediaWatcher watcher = (MediaWatcher) arg1;
                // Drops the entry keyed by thirdArg from the watcher's scheduledChecks, then
                // re-checks the controller in secondArg, passing true.
                watcher.scheduledChecks.remove((String) arg3);
                watcher.checkSession((MediaController) arg2, true);
                return;
            case 8:
                ResultRouter airEntry = (ResultRouter) arg1;
                Context appContext = (Context) arg3;
                // download.packageName serves as the URL to fetch, and download.uri holds the
                // expected digest.
                ChannelInfo download = (ChannelInfo) arg2;
                String status;
                try {
                    airEntry.showStatus("Скачиваю…");
                    // Each run writes to the same update.apk in the cache directory, replacing any
                    // earlier file.
                    File outFile = new File(appContext.getCacheDir(), "update.apk");
                    MessageDigest md = MessageDigest.getInstance("SHA-256");
                    HttpURLConnection connection = (HttpURLConnection) new URL(download.packageName).openConnection();
                    // The limits are 10 s to connect and 30 s per read. A timeout throws and lands
                    // in the catch below.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(30000);
                    long copiedBytes = 0;
                    // Any status other than 200 skips the download and reports the file as
                    // unavailable.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        boolean oversized = false;
                        try (InputStream in = connection.getInputStream();
                             FileOutputStream out = new FileOutputStream(outFile)) {
                            byte[] buffer = new byte[16384];
                            int read;
                            // Each chunk is written and hashed together, so the digest covers
                            // exactly the bytes saved to disk.
                            while ((read = in.read(buffer)) > 0) {
                                out.write(buffer, 0, read);
                                md.update(buffer, 0, read);
                                copiedBytes += read;
                                // 40L << 20 is 40 MiB, or 41,943,040 bytes. The check runs after a
                                // chunk is written, so the file can end up to one 16 KiB buffer
                                // over the limit before the loop breaks.
                                if (copiedBytes > 40L << 20) {
                                    oversized = true;
                                    break;
                                }
                            }
                        }
                        if (oversized) {
                            status = "Файл слишком большой";
                        } else {
                            StringBuilder sb = new StringBuilder();
                            // The digest is hex-encoded in lowercase, two characters per byte,
                            // giving 64 characters for SHA-256, and the comparison with
                            // download.uri is case-sensitive.
                            for (byte b : md.digest()) sb.append(String.format("%02x", b));
                            // When download.uri is empty, the comparison is skipped and the file
                            // goes straight to install.
                            if (!download.uri.isEmpty() && !sb.toString().equals(download.uri)) {   // uri is the expected hash
                                outFile.delete();                                    // never install a file we can't verify
                                status = "Контрольная сумма не совпала, обновление отменено";
                            } else {
                                airEntry.showStatus("Устанавливаю…");
                                PackageInstaller packageInstaller = appContext.getPackageManager().getPackageInstaller();
                                PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                                        PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                                // With the app package name set to the launcher's own, the
                                // installer rejects an APK for any other package.
                                params.setAppPackageName(appContext.getPackageName());
                                int sessionId = packageInstaller.createSession(params);
                                try (PackageInstaller.Session session = packageInstaller.openSession(sessionId)) {
                                    try (InputStream apkIn = new FileInputStream(outFile)) {
                                        // The session is given the exact file length up front, and
                                        // fsync flushes the written data before the stream closes.
                                        try (OutputStream sessionOut = session.openWrite("aura", 0, outFile.length())) {
                                            byte[] buffer2 = new byte[16384];
                                            int read2;
                                            while ((read2 = apkIn.read(buffer2)) > 0) sessionOut.write(buffer2, 0, read2);
                                            session.fsync(sessionOut);
                                        }
                                    }
                                    Intent intent = new Intent(appContext, Updater.Result.class).setPackage(appContext.getPackageName());
                                    // The session id doubles as the request code, so each install
                                    // gets its own PendingIntent. From API 31, FLAG_MUTABLE lets
                                    // the installer add its result extras to the broadcast for
                                    // Updater.Result.
                                    PendingIntent result = PendingIntent.getBroadcast(appContext, sessionId, intent,
                                            PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0));
                                    session.commit(result.getIntentSender());
                                }
                                // commit returns at once, so this status only means the session
                                // was handed off; the outcome arrives later through the broadcast.
                                status = "Подтвердите установку на экране";
                            }
                        }
                    } else {
                        status = "Файл обновления недоступен";
                    }
                } catch (Exception e) {
                    // Any exception, whether from network, file or installer steps, becomes a
                    // status that carries its message.
                    status = "Не удалось установить: " + e.getMessage();
                }
                // The final status is shown on every path through case 8.
                airEntry.showStatus(status);
                return;
            default:
                // Unlike the other cases, this one reads the fields directly: the city in
                // firstArg, the context in thirdArg and an optional ResultRouter in secondArg.
                String city = (String) firstArg;
                Context context = (Context) thirdArg;
                String display = null;
                try {
                    // The city is URL-encoded, only the top match is requested, and names come
                    // back in Russian or else English.
                    String url = "https://nominatim.openstreetmap.org/search?format=json&limit=1&accept-language=ru,en&q="
                            + URLEncoder.encode(city, "UTF-8");
                    JSONArray arr = new JSONArray(AuraUtil.httpGet(url));
                    if (arr.length() > 0) {
                        JSONObject hit = arr.getJSONObject(0);
                        // display_name falls back to the query itself. For example, "Vilnius,
                        // Lithuania" becomes "Vilnius".
                        String full = hit.optString("display_name", city);
                        // Keep just the first piece so the panel shows "Вильнюс", not the whole address.
                        display = full.contains(",") ? full.substring(0, full.indexOf(',')).trim() : full;
                        // Saves the new coordinates and name, removes the cached temperature and
                        // symbol, and resets aura_weather_at to 0.
                        LauncherHelper.getLauncherPrefs(context).edit()
                                .putString("aura_weather_lat", hit.getString("lat"))
                                .putString("aura_weather_lon", hit.getString("lon"))
                                .putString("aura_weather_name", display)
                                .remove("aura_weather_temp")
                                .remove("aura_weather_symbol")
                                .putLong("aura_weather_at", 0L)
                                .apply();
                    }
                } catch (Exception ignored) {
                    // City not found or offline: the name stays null.
                }
                ResultRouter ar = (ResultRouter) secondArg;
                // display is passed as it is, which is null when no match was found or the lookup
                // failed. A null router means no feedback is shown.
                if (ar != null) ar.activity.runOnUiThread(new ToastRunnable(ar.activity, display, 0));
                return;
        }
    }
}
