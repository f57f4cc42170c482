/*
 * Tests voice input and spoken replies, once through MainActivity's mic and Run buttons with
 * commands really executed, and otherwise on LocalVoiceChat alone, whose listener callbacks are
 * logged in heard. Every test marks on-device recognition as available, adds one voice whose
 * network flag decides whether replies are voiced, and fires the TextToSpeech init callback by
 * hand through engineReady. recognize delivers a result list to the latest recognizer and then
 * idles, so the callbacks it triggers have run before the asserts.
 */
package com.zenvinex.dcode;

import static com.zenvinex.dcode.Screen.find;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import termux.TermuxStandIn;

/** A voice turn from MainActivity's mic button, and the rules LocalVoiceChat rests on. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Ordered log of callbacks; tests compare the whole list, so an extra or missing callback
     * fails them.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void host() {
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
    }

    private static void offlineVoice(boolean networkRequired) {
        // A voice in the default locale; with networkRequired true the chat treats no voice as
        // usable offline.
        ShadowTextToSpeech.addVoice(new Voice("dcode-voice", Locale.getDefault(), Voice.QUALITY_NORMAL,
                Voice.LATENCY_NORMAL, networkRequired, Set.of()));
    }

    private static void engineReady() {
        // Until onInit reports SUCCESS, replies are held back rather than spoken.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        Screen.idle();
    }

    private static void recognize(String... texts) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(texts)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        Screen.idle();
    }

    private static String spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }

    @Test
    public void micTranscriptRunsAndTheReplyIsSpoken() throws Exception {
        offlineVoice(false);
        try (TermuxStandIn termux = TermuxStandIn.install(RuntimeEnvironment.getApplication(), temp.newFolder())) {
            MainActivity activity = Screen.openProject();
            engineReady();
            Screen.click(activity, "Voice");
            // Clicking Voice first asks for RECORD_AUDIO; the test grants it and delivers the
            // result itself.
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
            shadowOf(activity).grantPermissions(Manifest.permission.RECORD_AUDIO);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
            // The transcript lands in the command box unchanged.
            recognize("echo spoken reply");
            assertEquals("echo spoken reply",
                    find(activity.getWindow().getDecorView(), EditText.class, null).getText().toString());

            Screen.click(activity, "Run");
            // The echo runs on other threads, so await keeps idling until its output, trailing
            // newline included, is what was spoken.
            Screen.await(() -> "spoken reply\n".equals(spoken()));
            Screen.idle();
            assertTrue(Screen.texts(activity.getWindow().getDecorView()).contains("The reply has ended."));
            // The reply used the offline voice added at the start.
            assertEquals("dcode-voice", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getCurrentVoice().getName());
        }
    }

    private LocalVoiceChat chat() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        return new LocalVoiceChat(activity, new LocalVoiceChat.Listener() {
            @Override public void onStatus(String status) {
                // Records only a status delivered off the main looper; since heard is compared
                // exactly, statuses must arrive on the UI thread.
                if (Looper.myLooper() != Looper.getMainLooper()) heard.add("status off the UI thread");
            }
            @Override public void onTranscript(String text) { heard.add("transcript " + text); }
            @Override public void onRecognitionError(int speechError) { heard.add("error " + speechError); }
            @Override public void onSpeechCompleted() { heard.add("completed"); }
            @Override public void onAudioLevel(float rmsdB) { }
        });
    }

    @Test
    public void speechWaitsForTheEngineAndLongRepliesAreCut() throws Exception {
        offlineVoice(false);
        LocalVoiceChat chat = chat();
        chat.prepare();
        chat.speak("queued early");
        // Speaking before the engine is ready queues the text.
        assertNull(spoken());
        engineReady();
        assertEquals("queued early", spoken());
        Screen.idle();
        // The queued reply is spoken on init, and its completion reaches the listener once the
        // looper runs.
        assertEquals(List.of("completed"), heard);

        chat.speak("x".repeat(3000));
        // 3000 characters are cut to 2390 plus an ellipsis, 2391 in all.
        assertEquals(2391, spoken().length());
        assertTrue(spoken().endsWith("x…"));
        // An engine error for the second reply, raised on another thread, still ends as one
        // completion posted to the main thread.
        Thread engine = new Thread(() -> shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
                .getUtteranceProgressListener().onError("dcode-reply-2"));
        engine.start();
        engine.join();
        Screen.idle();
        assertEquals(List.of("completed", "completed"), heard);
    }

    @Test
    public void withoutAnOfflineVoiceRepliesCompleteAtOnce() {
        offlineVoice(true);
        LocalVoiceChat chat = chat();
        chat.prepare();
        engineReady();
        chat.speak("no audio");
        // With only a network voice, speak completes at once, without idling, and nothing is
        // voiced.
        assertEquals(List.of("completed"), heard);
        assertNull(spoken());
    }

    @Test
    public void blankResultsAreNoMatchAndCallbacksAfterMuteOrCloseAreIgnored() {
        offlineVoice(false);
        LocalVoiceChat chat = chat();
        chat.prepare();
        engineReady();
        chat.listenOnce();
        recognize("   ");
        chat.listenOnce();
        recognize();
        // Whitespace only and an empty result list both count as no match.
        assertEquals(List.of("error " + SpeechRecognizer.ERROR_NO_MATCH, "error " + SpeechRecognizer.ERROR_NO_MATCH), heard);

        chat.listenOnce();
        // After stopListening the late result is dropped.
        chat.stopListening();
        recognize("too late");
        chat.speak("muted");
        // stopSpeech after speak suppresses the completion, though the text did reach the engine.
        chat.stopSpeech();
        Screen.idle();
        chat.listenOnce();
        chat.close();
        recognize("closed");
        chat.speak("after close");
        Screen.idle();
        assertEquals(2, heard.size());
        // Nothing after close reaches the listener or the engine, so "muted" stays the last spoken
        // text.
        assertEquals("muted", spoken());
    }
}
