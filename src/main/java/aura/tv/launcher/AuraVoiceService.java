/*
 * The launcher as the TV's assistant. Settings name it in the secure keys "assistant" and
 * "voice_interaction_service" (DelayedHomeTask 2, HomeKeyService.restoreVoiceAssistant, the
 * microphone toggle); the system then binds it, and when the user asks for the assistant it opens
 * a session from AuraVoiceSessionService, as res/xml/aura_voice_service.xml says. It needs nothing
 * beyond what VoiceInteractionService does by itself.
 */
package aura.tv.launcher;

import android.service.voice.VoiceInteractionService;

public class AuraVoiceService extends VoiceInteractionService {
}
