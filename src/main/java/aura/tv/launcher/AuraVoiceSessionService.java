/*
 * Makes the sessions of AuraVoiceService: each is an AuraVoiceSession, which opens the search
 * screen listening for a spoken query.
 */
package aura.tv.launcher;

import android.os.Bundle;
import android.service.voice.VoiceInteractionSession;
import android.service.voice.VoiceInteractionSessionService;

import app.launcher.AuraVoiceSession;

public class AuraVoiceSessionService extends VoiceInteractionSessionService {
    @Override
    public VoiceInteractionSession onNewSession(Bundle args) {
        return new AuraVoiceSession(this);
    }
}
