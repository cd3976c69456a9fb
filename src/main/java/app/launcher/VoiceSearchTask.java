/*
 * Runs one of several voice-input follow-ups for AuraSearchActivity, with mode choosing which.
 * Mode 0 restarts listening from scratch, and mode 1 closes the activity. Mode 2 reports a
 * microphone that did not respond. Any other mode ends a round in which nothing was heard. Every
 * branch that drops the recognizer first destroys it and then nulls activity.recognizer, so no
 * stale instance is left for later code.
 */
package app.launcher;

import android.speech.SpeechRecognizer;

import aura.tv.launcher.AuraSearchActivity;

import java.util.Arrays;

/**
 * Runnables posted by AuraSearchActivity; {@code mode} selects which one runs.
 */
public final class VoiceSearchTask implements Runnable {

    public final int mode;
    public final AuraSearchActivity activity;

    public VoiceSearchTask(AuraSearchActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void run() {
        AuraSearchActivity activity = this.activity;
        switch (mode) {
            case 0: {
                // Drop the old recognizer and start listening again.
                SpeechRecognizer recognizer = activity.recognizer;
                if (recognizer != null) {
                    recognizer.destroy();
                    activity.recognizer = null;
                }
                // listening and retryCount are cleared before startVoice is called, so the new
                // round begins with both at their initial values.
                activity.listening = false;
                activity.retryCount = 0;
                activity.startVoice();
                activity.setTitleText(LauncherHelper.pickLocalized(
                        "Слушаю…", "Listening…"));
                break;
            }
            case 1: {
                activity.finish();
                break;
            }
            case 2: {
                // The microphone did not respond in time.
                if (!activity.isFinishing() && !activity.isDestroyed()
                        && !activity.restartPending) {
                    SpeechRecognizer recognizer = activity.recognizer;
                    if (recognizer != null) {
                        recognizer.destroy();
                        activity.recognizer = null;
                    }
                    activity.showStatus(LauncherHelper.pickLocalized(
                            "Микрофон не отвечает. Проверьте переключатель "
                            + "микрофона на пульте или в настройках "
                            + "телевизора, либо введите слова",
                            "The microphone is not answering. Check the "
                            + "microphone switch on the remote or in the TV "
                            + "settings, or type the words"));
                }
                break;
            }
            default: {
                // Clearing restartPending and removing restartRunnable from uiHandler cancel a
                // queued restart, so it cannot run after this message is shown.
                activity.restartPending = false;
                activity.uiHandler.removeCallbacks(activity.restartRunnable);
                SpeechRecognizer recognizer = activity.recognizer;
                if (recognizer != null) {
                    recognizer.destroy(); activity.recognizer = null;
                }
                // Return the bars to a neutral sleeping state so the next
                // listening round animates from rest.
                Arrays.fill(activity.levels, 0f);
                activity.pushLevel(-2f);
                activity.setTitleText(LauncherHelper.pickLocalized(
                        "Не расслышал", "Didn't hear anything"));
                activity.showStatus(LauncherHelper.pickLocalized(
                        "Ничего не слышно. Нажмите на микрофон и скажите "
                        + "ещё раз или введите слова",
                        "Nothing heard. Press the microphone to try again "
                        + "or type the words"));
                break;
            }
        }
    }
}
