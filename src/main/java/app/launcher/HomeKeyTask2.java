package app.launcher;

import android.content.Intent;

import aura.tv.launcher.AuraActivity;
import aura.tv.launcher.AuraSearchActivity;
import aura.tv.launcher.HomeKeyService;

import java.lang.ref.Reference;

public final class HomeKeyTask2 implements Runnable
{
    public final int mode;
    public final HomeKeyService service;

    public HomeKeyTask2(final HomeKeyService service, final int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            default: {
                final HomeKeyService r = this.service;
                if (!r.getPackageName().equals(r.currentPackage)) {
                    try {
                        r.startActivity(new Intent(r, AuraActivity.class).addFlags(809500672));
                    }
                    catch (RuntimeException ex) {}
                }
                return;
            }
            case 0: {
                final HomeKeyService r2 = this.service;
                r2.setKeyFiltering(r2.keyFilterRequested, true);
                r2.restoreVoiceAssistant();
                r2.handler.postDelayed((Runnable)this, 60000L);
                return;
            }
            case 1: {
                final Reference reference = AuraSearchActivity.activeInstance;
                final AuraSearchActivity auraSearchActivity = (reference == null) ? null : (AuraSearchActivity)reference.get();
                if (auraSearchActivity == null || !auraSearchActivity.restartPending) {
                    final HomeKeyService r3 = this.service;
                    r3.performGlobalAction(1);
                    r3.handler.postDelayed((Runnable)new UiTask(this, 3), 400L);
                }
                return;
            }
        }
    }
}
