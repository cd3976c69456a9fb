/*
 * Restores a named accessibility service in the secure setting enabled_accessibility_services on
 * behalf of a pending broadcast. Mode 0 checks whether a restore is wanted, removes the name from
 * the colon-separated list and posts a mode 1 task on the main looper 1.2 s later. Mode 1 appends
 * the name again, sets accessibility_enabled to 1 and finishes the broadcast. Any other mode does
 * the same append but finishes through HelperWatch.finishResult. Every path, including the early
 * returns and the failures, ends by finishing the PendingResult.
 */
package app.launcher;

import android.provider.Settings;

import aura.tv.launcher.HelperWatch;
import aura.tv.launcher.HomeKeyService;

public final class AccessibilityRebindTask implements Runnable {
    /**
     * 0 runs the check-and-remove step and 1 the re-add step; the first constructor always sets 0.
     */
    public final int mode;
    public final android.content.Context context;
    public final android.content.BroadcastReceiver.PendingResult result;
    public final String name;

    public AccessibilityRebindTask(android.content.Context context,
                                   android.content.BroadcastReceiver.PendingResult result,
                                   String name) {
        this.mode = 0;
        this.context = context;
        this.result = result;
        this.name = name;
    }

    public AccessibilityRebindTask(android.content.Context context, String name,
                                   android.content.BroadcastReceiver.PendingResult result,
                                   int mode) {
        this.mode = mode;
        this.context = context;
        this.name = name;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (mode) {
        case 0: {
            android.content.Context context = this.context;
            final android.content.BroadcastReceiver.PendingResult result = this.result;
            final String name = this.name;
            try {
                if (!HelperWatch.shouldRestoreAfterBoot(context)) {
                    result.finish();
                    return;
                }
                final android.content.SharedPreferences p = LauncherHelper.getLauncherPrefs(context);
                // Nothing is done when both aura_take_home and aura_take_mic are off; each counts
                // as on when unset.
                if (!p.getBoolean("aura_take_home", true) && !p.getBoolean("aura_take_mic", true)) {
                    result.finish();
                    return;
                }
                // Skips the rebind if homeResumeTime was set under 8000 ms ago, e.g. 5000 ms
                // earlier. Otherwise the time is stamped, so another run within the next 8 s is
                // skipped.
                if (android.os.SystemClock.elapsedRealtime() - HomeKeyService.homeResumeTime < 8000L) {
                    result.finish();
                    return;
                }
                HomeKeyService.homeResumeTime = android.os.SystemClock.elapsedRealtime();
                android.util.Log.d("AuraKeys", "helper not bound after the update: rebinding");
                // drop the helper from the enabled services; the delayed task adds it back
                // and finishes the broadcast
                String current = Settings.Secure.getString(context.getContentResolver(),
                        "enabled_accessibility_services");
                StringBuilder kept = new StringBuilder();
                if (current != null) {
                    // Keeps every non-empty entry except the exact name, e.g. "a/.X::h/.H" with
                    // name "h/.H" becomes "a/.X".
                    for (final String s : current.split(":")) {
                        if (!s.isEmpty() && !s.equals(name)) {
                            kept.append(kept.length() > 0 ? ":" : "").append(s);
                        }
                    }
                }
                Settings.Secure.putString(context.getContentResolver(),
                        "enabled_accessibility_services", kept.toString());
                // The broadcast stays unfinished here; the posted mode 1 task finishes it after
                // 1200 ms.
                new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(
                        new AccessibilityRebindTask(context, name, result, 1), 1200L);
            } catch (final RuntimeException e) {
                // a failed settings access still finishes the broadcast
                result.finish();
            }
            return;
        }
        case 1: {
            final android.content.BroadcastReceiver.PendingResult result = this.result;
            try {
                String current = Settings.Secure.getString(context.getContentResolver(),
                        "enabled_accessibility_services");
                // Appends to the current value, or uses the name alone when the setting is null or
                // empty; there is no check for the name already being present.
                String services = current != null && !current.isEmpty() ? current + ":" + name : name;
                Settings.Secure.putString(context.getContentResolver(),
                        "enabled_accessibility_services", services);
                Settings.Secure.putInt(context.getContentResolver(), "accessibility_enabled", 1);
            } catch (final RuntimeException e) {
                // a failed settings access is ignored; the broadcast is finished below
            } finally {
                result.finish();
            }
            return;
        }
        default: {
            final android.content.BroadcastReceiver.PendingResult result = this.result;
            try {
                String current = Settings.Secure.getString(context.getContentResolver(),
                        "enabled_accessibility_services");
                String services = current != null && !current.isEmpty() ? current + ":" + name : name;
                Settings.Secure.putString(context.getContentResolver(),
                        "enabled_accessibility_services", services);
                Settings.Secure.putInt(context.getContentResolver(), "accessibility_enabled", 1);
            } catch (final RuntimeException e) {
                // a failed settings access is ignored; the broadcast is finished below
            } finally {
                // Same steps as mode 1, but the result is finished through HelperWatch instead of
                // directly.
                HelperWatch.finishResult(result);
            }
            return;
        }
        }
    }
}
