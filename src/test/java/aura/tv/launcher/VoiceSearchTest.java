package aura.tv.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.service.voice.VoiceInteractionSession;
import android.speech.RecognitionListener;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowVoiceInteractionSession;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Voice search and the assistant (issue 7), with Robolectric's recogniser standing in. */
@RunWith(RobolectricTestRunner.class)
public class VoiceSearchTest {
    static final ComponentName KATNISS = new ComponentName("com.google.android.katniss", "com.google.android.katniss.Recognizer");
    static final ComponentName OTHER = new ComponentName("com.example.speech", "com.example.speech.Recognizer");
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void tv() {
        Tv.freshInstall();
        Tv.addApp("com.example.films", "Films Plus");
        for (ComponentName c : new ComponentName[]{OTHER, KATNISS}) {
            shadowOf(app.getPackageManager()).addServiceIfNotPresent(c);
            shadowOf(app.getPackageManager()).addIntentFilterForService(c, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        }
    }

    static AuraSearchActivity listen() {
        Intent voice = new Intent(RuntimeEnvironment.getApplication(), AuraSearchActivity.class).putExtra("voice", true);
        return Robolectric.buildActivity(AuraSearchActivity.class, voice).setup().get();
    }

    static ShadowSpeechRecognizer recogniser() {
        return Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    static Bundle heard(String words) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(words)));
        return b;
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static String status(AuraSearchActivity a) {
        return ((TextView) a.statusView).getText().toString();
    }

    @Test
    public void aSpokenPhraseBecomesTheQuery() {
        AuraSearchActivity a = listen();
        assertEquals(List.of(KATNISS, OTHER), AuraSearchActivity.recognisers(a));
        assertTrue(recogniser().getLastRecognizerIntent().getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false));
        recogniser().triggerOnReadyForSpeech(new Bundle());
        assertEquals("Listening…", a.titleView.getText().toString());
        recogniser().triggerOnRmsChanged(10f);
        assertEquals(1f, a.levels[20], 0f);
        recogniser().triggerOnPartialResults(heard("films"));
        assertEquals("films…", a.titleView.getText().toString());
        recogniser().triggerOnEndOfSpeech();
        idle(1000);
        assertEquals(0f, a.levels[20], 0f);
        recogniser().triggerOnResults(heard("films"));
        idle(400);
        assertEquals("films", a.searchBox.getText().toString());
        assertEquals("«films»", a.titleView.getText().toString());
        assertTrue(Tv.texts(a.sectionRow(0)).contains("Films Plus"));
        // Saying an app's name opens it.
        a.startVoice();
        recogniser().triggerOnResults(heard("Films Plus"));
        idle(1000);
        assertEquals("com.example.films", shadowOf(a).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void timeoutsAndErrorsShowTheirMessages() {
        AuraSearchActivity a = listen();
        recogniser().triggerOnReadyForSpeech(new Bundle());
        idle(6900);
        assertNotNull(a.recognizer);
        idle(100);
        assertEquals("Didn't hear anything", a.titleView.getText().toString());
        assertEquals("Nothing heard. Press the microphone to try again or type the words", status(a));
        assertNull(a.recognizer);
        // The mic button listens again; speech gives 15 s, partial words 6 s.
        ArrayList<View> mic = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(mic, "Microphone", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        mic.get(0).performClick();
        assertEquals("Listening…", a.titleView.getText().toString());
        recogniser().triggerOnReadyForSpeech(new Bundle());
        // The shadow has no trigger for the start of speech: the registered listener hears it.
        Object state = ReflectionHelpers.callInstanceMethod(recogniser(), "getState");
        ((RecognitionListener) ReflectionHelpers.getField(state, "recognitionListener")).onBeginningOfSpeech();
        idle(14900);
        recogniser().triggerOnPartialResults(heard("fi"));
        idle(5900);
        assertEquals("fi…", a.titleView.getText().toString());
        idle(100);
        assertEquals("Didn't hear anything", a.titleView.getText().toString());
        // A network error moves on to the next recogniser; no match then shows its message.
        a.startVoice();
        ShadowSpeechRecognizer first = recogniser();
        first.triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        assertEquals(1, a.recogniserIndex);
        assertNotSame(first, recogniser());
        assertTrue(first.isDestroyed());
        recogniser().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals("Didn't catch that. Type the words or try again", status(a));
        // A recogniser that never answers: the microphone is not responding.
        a.startVoice();
        idle(5000);
        assertTrue(status(a).startsWith("The microphone is not answering."));
        assertNull(a.recognizer);
    }

    @Test
    public void aSecondRequestRestartsListeningAndTheHomeKeyClosesTheScreen() {
        AuraSearchActivity a = listen();
        ShadowSpeechRecognizer first = recogniser();
        a.onNewIntent(new Intent(app, AuraSearchActivity.class).putExtra("voice", true));
        assertTrue(first.isDestroyed());
        ShadowSpeechRecognizer second = recogniser();
        assertNotSame(first, second);
        HomeKeyService keys = Robolectric.buildService(HomeKeyService.class).get();
        idle(2000);
        keys.startVoiceSearch();
        assertTrue(second.isDestroyed());
        assertNotSame(second, recogniser());
        keys.openHome();
        assertTrue(a.isFinishing());
    }

    @Test
    public void asAssistantASessionOpensVoiceSearchAndRestoringGivesTheOldOneBack() {
        String google = "com.google.android.katniss/.search.serviceapi.KatnissVoiceInteractionService";
        Settings.Secure.putString(app.getContentResolver(), "assistant", google);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
        AuraActivity home = Tv.startHome();
        String ours = "aura.tv.launcher/aura.tv.launcher.AuraVoiceService";
        assertEquals(ours, Settings.Secure.getString(app.getContentResolver(), "voice_interaction_service"));
        assertEquals(google, home.prefs.getString("aura_prev_assistant", ""));
        VoiceInteractionSession session = Robolectric.buildService(AuraVoiceSessionService.class).create().get().onNewSession(null);
        ShadowVoiceInteractionSession shown = Shadow.extract(session);
        shown.create();
        session.onShow(null, 0);
        Intent started = shown.getLastAssistantActivityIntent();
        assertEquals(AuraSearchActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("voice", false));
        AuraSearchActivity a = Robolectric.buildActivity(AuraSearchActivity.class, started).setup().get();
        assertNotNull(a.recognizer);
        // Turning off "microphone button: AURA" puts the previous assistant back.
        LinearLayout settings = new LinearLayout(home);
        home.addToggleRow(settings, "aura_take_mic", true, "Mic", "", false, false);
        settings.getChildAt(0).performClick();
        assertEquals(google, Settings.Secure.getString(app.getContentResolver(), "assistant"));
        assertEquals(google, Settings.Secure.getString(app.getContentResolver(), "voice_interaction_service"));
    }
}
