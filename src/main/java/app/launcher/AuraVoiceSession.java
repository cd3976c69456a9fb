/*
 * Voice-interaction session that, when shown, opens AuraSearchActivity with the boolean extra
 * voice=true and then hides itself. On API 26 and later it uses startAssistantActivity. On earlier
 * versions, or if that call throws, it starts the activity directly with FLAG_ACTIVITY_NEW_TASK.
 */
package app.launcher;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.service.voice.VoiceInteractionSession;

import aura.tv.launcher.AuraSearchActivity;

public final class AuraVoiceSession extends VoiceInteractionSession {
    @Override
    public final void onShow(Bundle bundle, int n) {
        super.onShow(bundle, n);
        Intent intent = new Intent(this.getContext(), AuraSearchActivity.class).putExtra("voice", true);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.startAssistantActivity(intent);
            } else {
                this.getContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } catch (RuntimeException e) {
            // Last attempt. If it fails too, the session still hides with nothing launched.
            try {
                this.getContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (RuntimeException ignored) {
            }
        }
        this.hide();
    }

    public AuraVoiceSession(Context context) {
        super(context);
    }
}
