/*
 * The recognition service that res/xml/aura_voice_service.xml must name while the launcher is the
 * TV's assistant. It recognises nothing itself: each request goes on to the TV's own recogniser
 * (the first of AuraSearchActivity.recognisers, Google's first, never this one), and that
 * recogniser's answers go back to the caller as they come.
 */
package aura.tv.launcher;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.speech.RecognitionListener;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

public class AuraRecognitionService extends RecognitionService implements RecognitionListener {
    /** The recogniser the current request went on to, or null. */
    public SpeechRecognizer forward;
    /** The caller of the current request. */
    public Callback callback;

    @Override
    public void onStartListening(Intent intent, Callback listener) {
        onCancel(listener);
        callback = listener;
        ArrayList<ComponentName> list = AuraSearchActivity.recognisers(this);
        if (list.isEmpty()) {
            onError(SpeechRecognizer.ERROR_CLIENT);
            return;
        }
        forward = SpeechRecognizer.createSpeechRecognizer(this, list.get(0));
        forward.setRecognitionListener(this);
        forward.startListening(intent);
    }

    @Override
    public void onStopListening(Callback listener) {
        if (forward != null) forward.stopListening();
    }

    @Override
    public void onCancel(Callback listener) {
        if (forward != null) forward.destroy();
        forward = null;
    }

    @Override
    public void onDestroy() {
        onCancel(callback);
        super.onDestroy();
    }

    // The other recogniser's answers, passed on; a caller that has gone away is ignored.
    @Override public void onReadyForSpeech(Bundle params) {
        try { callback.readyForSpeech(params); } catch (RemoteException ignored) {}
    }

    @Override public void onBeginningOfSpeech() {
        try { callback.beginningOfSpeech(); } catch (RemoteException ignored) {}
    }

    @Override public void onRmsChanged(float rmsdB) {
        try { callback.rmsChanged(rmsdB); } catch (RemoteException ignored) {}
    }

    @Override public void onBufferReceived(byte[] buffer) {
        try { callback.bufferReceived(buffer); } catch (RemoteException ignored) {}
    }

    @Override public void onEndOfSpeech() {
        try { callback.endOfSpeech(); } catch (RemoteException ignored) {}
    }

    @Override public void onError(int error) {
        try { callback.error(error); } catch (RemoteException ignored) {}
    }

    @Override public void onResults(Bundle results) {
        try { callback.results(results); } catch (RemoteException ignored) {}
    }

    @Override public void onPartialResults(Bundle partialResults) {
        try { callback.partialResults(partialResults); } catch (RemoteException ignored) {}
    }

    @Override public void onEvent(int eventType, Bundle params) {}
}
