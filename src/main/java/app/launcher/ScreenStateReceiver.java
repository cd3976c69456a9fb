/*
 * Routes a broadcast to its owner by mode and ignores what the intent carries. Modes 0 and 1 make
 * the home-key service open home or start voice search when the matching take-over option is on.
 * Any other mode sets appsChanged on the activity.
 */
package app.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import aura.tv.launcher.AuraActivity;
import aura.tv.launcher.HomeKeyService;

public final class ScreenStateReceiver extends BroadcastReceiver
{
    public final int mode;
    /**
     * Must be a HomeKeyService for modes 0 and 1 and an AuraActivity otherwise, or the cast
     * throws.
     */
    public final ContextWrapper owner;

    public ScreenStateReceiver(final ContextWrapper owner, final int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        switch (this.mode) {
            case 0: {
                final HomeKeyService service = (HomeKeyService)this.owner;
                if (service.isTakeHomeEnabled()) {
                    service.openHome();
                }
                return;
            }
            case 1: {
                final HomeKeyService service = (HomeKeyService)this.owner;
                if (service.isTakeMicEnabled()) {
                    service.startVoiceSearch();
                }
                return;
            }
            default: {
                ((AuraActivity)this.owner).appsChanged = true;
                return;
            }
        }
    }
}
