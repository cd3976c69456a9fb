/*
 * Implements the speech recogniser callbacks for the search screen by writing directly into the
 * shared fields of the AuraSearchActivity it holds. A session moves from ready, where a 7 s listen
 * timeout is armed, to speech start, where it is widened to 15 s, to partial results (6 s) and
 * final results. Errors go one of three ways: on to the next entry in the recogniser list, through
 * a throttled microphone refresh, or to a status message. restartPending, recogniserIndex,
 * retryCount, listening and the uiHandler callbacks are the shared state that later calls depend
 * on.
 */
package app.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.util.Log;

import aura.tv.launcher.AuraSearchActivity;

import java.util.ArrayList;
import java.util.List;

public final class SearchSpeechListener implements RecognitionListener {
    public final AuraSearchActivity activity;
    /**
     * Ordered list of ComponentName entries; activity.recogniserIndex points into it, and onError
     * advances that index until it reaches size() - 1.
     */
    public final List recognisers;

    public SearchSpeechListener(AuraSearchActivity activity, ArrayList recognisers) {
        this.activity = activity;
        this.recognisers = recognisers;
    }

    /**
     * Clears a leftover status view, but detaches it only if it is still a child of
     * resultsContainer, then records the start time that onResults measures against.
     */
    @Override public void onReadyForSpeech(Bundle params) {
        activity.restartPending = true;
        if (activity.statusView != null) {
            if (activity.statusView.getParent() == activity.resultsContainer) {
                activity.resultsContainer.removeView(activity.statusView);
            }
            activity.statusView = null;
        }
        activity.setTitleText(LauncherHelper.pickLocalized("Слушаю…", "Listening…"));
        activity.startedAt = SystemClock.elapsedRealtime();
        activity.scheduleListenTimeout(7000);
    }

    /**
     * Once speech starts, the 7 s timeout from onReadyForSpeech is replaced by a longer 15 s one.
     */
    @Override public void onBeginningOfSpeech() {
        activity.scheduleListenTimeout(15000);
    }

    @Override public void onRmsChanged(float rmsdB) {
        // Levels are dropped when no recognizer is set, so late callbacks do not move the bars.
        if (activity.recognizer != null) activity.pushLevel(rmsdB);
    }

    @Override public void onEndOfSpeech() {
        if (activity.micView != null) {
            if (activity.statusHolder != null) {
                // Cancels any decay poller already queued so that only one mode-0 ActivityPoller
                // runs at a time; the new one is stored in statusHolder so it can be cancelled
                // next time.
                activity.uiHandler.removeCallbacks(activity.statusHolder);
            }
            activity.uiHandler.postDelayed(activity.statusHolder = new ActivityPoller(activity, 0), 40);
        }
    }

    @Override
    public void onError(int error) {
        // Stops the restart and timeout callbacks first, so that neither fires while the error is
        // being handled.
        activity.restartPending = false;
        activity.uiHandler.removeCallbacks(activity.restartRunnable);
        activity.uiHandler.removeCallbacks(activity.listenTimeout);
        List candidate = recognisers;
        // Connection and client failures move on to the next recogniser while one is left
        if ((error == SpeechRecognizer.ERROR_NETWORK || error == SpeechRecognizer.ERROR_NETWORK_TIMEOUT
                || error == SpeechRecognizer.ERROR_SERVER || error == SpeechRecognizer.ERROR_CLIENT)
                && activity.recogniserIndex + 1 < candidate.size()) {
            activity.recogniserIndex++;
            activity.startVoice();
            return;
        }
        Log.d("AuraSearch", "recogniser error " + error);
        // The increment runs only for no-match or speech-timeout errors. A first miss leaves
        // retryCount at 1 and falls through to the same message at the end, while a second miss
        // also resets the count to 0.
        if ((error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT)
                && ++activity.retryCount >= 2) {
            activity.retryCount = 0;
            activity.showStatus(LauncherHelper.pickLocalized("Не расслышал. Введите слова или попробуйте ещё раз",
                    "Didn't catch that. Type the words or try again"));
            return;
        }
        if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
            // A permission error with recognisers still unused tries the next one before any
            // refresh is attempted.
            if (activity.recogniserIndex + 1 < candidate.size()) {
                activity.recogniserIndex++;
                activity.startVoice();
                return;
            }
            boolean anyLeft = false;
            // Looks for any listed package that is still enabled; a missing package or a lookup
            // failure counts as not enabled.
            for (int i = 0; i < candidate.size(); i++) {
                ComponentName cn = (ComponentName) candidate.get(i);
                try {
                    ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(cn.getPackageName(), 0);
                    if (ai.enabled) {
                        anyLeft = true;
                        break;
                    }
                } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {}
            }
            if (anyLeft) {
                Log.d("AuraSearch", "no recogniser left after a permission error");
            } else {
                // Reached only when every listed package is disabled or missing; the message
                // depends on whether the default recogniser was in use.
                if (activity.useDefaultRecogniser) {
                    Log.d("AuraSearch", "default recogniser refused the microphone");
                    activity.showStatus(LauncherHelper.pickLocalized(
                            "Микрофон не отвечает. Проверьте переключатель микрофона на пульте или в настройках телевизора, либо введите слова",
                            "The microphone is not answering. Check the microphone switch on the remote or in the TV settings, or type the words"));
                } else {
                    Log.d("AuraSearch", "no usable recogniser: all switched off");
                    activity.showStatus(LauncherHelper.pickLocalized(
                            "Голосовой ввод недоступен: приложение распознавания речи на этом ТВ выключено. Включите поиск Google в настройках AURA или введите слова вручную",
                            "Voice input is unavailable: the speech recognition app is switched off on this TV. Turn Google search back on in AURA's settings, or type the words"));
                }
                return;
            }
        }
        // One microphone refresh attempt per session, at most once every two minutes
        if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
            if (!activity.listening) {
                SharedPreferences sp = activity.getSharedPreferences("launcher_settings", Context.MODE_PRIVATE);
                long now = System.currentTimeMillis();
                long healAt = sp.getLong("aura_mic_heal_at", 0);
                // Runs when no time is stored, when the clock has gone back, or when at least
                // 120000 ms have passed. For example, a refresh 90 s ago is skipped, and one 130 s
                // ago lets a new one start.
                if (healAt <= 0 || now < healAt || now - healAt >= 120000) {
                    sp.edit().putLong("aura_mic_heal_at", now).apply();
                    // listening is set before the thread starts, so a further permission error in
                    // this session skips the refresh.
                    activity.listening = true;
                    activity.showStatus(LauncherHelper.pickLocalized(
                            "Обновляю доступ к микрофону…", "Refreshing the microphone access…"));
                    // Queues restartRunnable to run after 12 s while the work on the aura-mic-heal
                    // thread runs.
                    activity.uiHandler.postDelayed(activity.restartRunnable, 12000);
                    Context appCtx = activity.getApplicationContext();
                    new Thread(new TaskRunnable(this, appCtx, 7), "aura-mic-heal").start();
                    return;
                }
            }
        }
        // Reached when a permission error was not handled above, for example when a refresh
        // already ran or ran recently.
        if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
            activity.showStatus(LauncherHelper.pickLocalized(
                    "Микрофон не отвечает. Проверьте переключатель микрофона на пульте "
                            + "или в настройках телевизора, либо введите слова",
                    "The microphone is not answering. Check the microphone switch on the "
                            + "remote or in the TV settings, or type the words"));
            return;
        }
        activity.showStatus(LauncherHelper.pickLocalized("Не расслышал. Введите слова или попробуйте ещё раз",
                "Didn't catch that. Type the words or try again"));
    }

    @Override public void onPartialResults(Bundle partial) {
        // Each partial result pushes the timeout 6 s further out, and the partial bundle is shown
        // as not final.
        activity.scheduleListenTimeout(6000);
        AuraSearchActivity.applyVoiceResults(activity, partial, false);
    }

    @Override public void onResults(Bundle results) {
        activity.restartPending = false;
        activity.uiHandler.removeCallbacks(activity.restartRunnable);
        activity.retryCount = 0;
        activity.uiHandler.removeCallbacks(activity.listenTimeout);
        // Keeps final results from showing sooner than 900 ms after listening began. For example,
        // 300 ms of listening delays them by 600 ms, while 1200 ms gives a delay of 0 and they are
        // applied at once.
        long spoken = SystemClock.elapsedRealtime() - activity.startedAt;
        long delay = Math.max(0, 900 - spoken);
        if (delay > 0) {
            activity.uiHandler.postDelayed(new TaskRunnable(this, results, 6), delay);
        } else {
            AuraSearchActivity.applyVoiceResults(activity, results, true);
        }
    }

    @Override public void onBufferReceived(byte[] buffer) {}
    @Override public void onEvent(int eventType, Bundle params) {}
}
