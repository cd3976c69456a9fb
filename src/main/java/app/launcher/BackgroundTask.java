/*
 * Runs one of three background jobs chosen by mode: syncing the launcher config, seeding bundled
 * wallpapers, or asking the server for license status and clearing the stored license when it is
 * reported revoked.
 */
package app.launcher;

import android.content.Context;
import android.provider.Settings;

import org.json.JSONObject;

public final class BackgroundTask implements Runnable {
    public final int mode;
    public final Context context;

    public BackgroundTask(Context context, int mode) {
        this.mode = mode;
        this.context = context;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                LauncherHelper.syncConfig(this.context);
                return;
            case 1:
                try {
                    AuraUtil.seedBundledWallpapers(this.context);
                    return;
                } finally {
                    synchronized (AuraUtil.wallpapersLock) {
                        AuraUtil.wallpapersSeeding = false;
                    }
                }
            default:
                Context context = this.context;
                // The query carries the device identifier; a null response skips the check and
                // leaves the stored license in place.
                String resp = License.httpCall("https://license.example/api/license/status?d=" + License.deviceId(context), null);
                if (resp != null) {
                    Exception e;
                    try {
                        // Drop the stored license when the server reports it as revoked.
                        if (new JSONObject(resp).optBoolean("revoked")) {
                            // Removes the code and src entries from the license preferences; apply
                            // defers only the disk write.
                            License.prefs(context).edit().remove("code").remove("src").apply();
                            boolean can = false;
                            try {
                                // The secure setting is cleared only when WRITE_SECURE_SETTINGS is
                                // granted (result 0); a RuntimeException from the check counts as
                                // not granted.
                                if (context.checkSelfPermission("android.permission.WRITE_SECURE_SETTINGS") == 0) {
                                    can = true;
                                }
                            } catch (RuntimeException unused) {
                            }
                            if (can) {
                                try {
                                    Settings.Secure.putString(context.getContentResolver(), "aura_license_code", "");
                                } catch (RuntimeException unused2) {
                                    e = unused2;
                                }
                            }
                        }
                        return;
                    } catch (Exception e2) {
                        // Errors while checking the status are ignored.
                        e = e2;
                    }
                }
                return;
        }
    }
}
