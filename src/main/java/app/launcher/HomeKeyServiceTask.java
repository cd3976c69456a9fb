/*
 * Runnable posted by HomeKeyService that picks its action by mode: mode 0 refreshes key filtering
 * and the voice assistant and repeats itself, mode 1 presses Back, and any other mode brings
 * AuraActivity forward.
 */
package app.launcher;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;

import aura.tv.launcher.AuraActivity;
import aura.tv.launcher.AuraSearchActivity;
import aura.tv.launcher.HomeKeyService;

import java.lang.ref.Reference;

public final class HomeKeyServiceTask implements Runnable
{
    /**
     * Values other than 0 and 1 fall through to the default branch.
     */
    public final int mode;
    public final HomeKeyService service;

    public HomeKeyServiceTask(final HomeKeyService service, final int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            default: {
                // Relaunch only when a different package is in the foreground.
                if (!service.getPackageName().equals(service.currentPackage)) {
                    try {
                        // A RuntimeException from startActivity is ignored so the task ends
                        // quietly.
                        service.startActivity(new Intent(service, AuraActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT));
                    }
                    catch (RuntimeException ex) {}
                }
                return;
            }
            case 0: {
                service.setKeyFiltering(service.keyFilterRequested, true);
                service.restoreVoiceAssistant();
                // Reposting this same task makes mode 0 run every 60000 ms.
                service.handler.postDelayed(this, 60000L);
                return;
            }
            case 1: {
                final Reference reference = AuraSearchActivity.activeInstance;
                final AuraSearchActivity auraSearchActivity = (reference == null) ? null : (AuraSearchActivity)reference.get();
                // A cleared reference counts as no search activity, so Back is still sent.
                if (auraSearchActivity == null || !auraSearchActivity.restartPending) {
                    service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
                    // Queues a mode 3 UiTask 400 ms after the Back action.
                    service.handler.postDelayed(new UiTask(this, 3), 400L);
                }
                return;
            }
        }
    }
}
