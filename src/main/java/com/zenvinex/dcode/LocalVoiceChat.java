/*
 * Coordinates voice chat turns using only on-device recognition and a text-to-speech voice that
 * needs no network. listenOnce starts a one-shot recognizer and reports a trimmed transcript or an
 * error code, and speak plays a reply. prepare must run before any audio is possible; text passed
 * to speak before the engine finishes initializing waits in pendingSpeech until then. Each
 * recognizer run is wrapped in a RecognitionTurn and each utterance gets a fresh id, so callbacks
 * from stopped or replaced work are ignored. close shuts down both engines and turns every later
 * call and callback into a no-op.
 */
package com.zenvinex.dcode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

/** On-device speech coordinator for voice chat. It uses only on-device recognition and offline voices. */
public final class LocalVoiceChat implements AutoCloseable {
    /**
     * Receives plain status text, the final transcript, SpeechRecognizer error codes, completion
     * of each reply (spoken or not), and microphone level.
     */
    public interface Listener {
        void onStatus(String status);
        void onTranscript(String text);
        void onRecognitionError(int speechError);
        void onSpeechCompleted();
        /**
         * Receives the raw rmsdB value from RecognitionListener.onRmsChanged, unscaled.
         */
        void onAudioLevel(float rmsdB);
    }

    private final Activity activity;
    private final Listener listener;
    private TextToSpeech tts;
    /**
     * Set true whenever the init callback runs, even on failure, so speak stops queueing and takes
     * the no-voice path instead.
     */
    private boolean ttsReady;
    /**
     * Volatile because isCurrentUtterance reads it on text-to-speech callback threads.
     */
    private volatile boolean closed;
    /**
     * Holds only the latest text; a second speak before readiness replaces the first.
     */
    private String pendingSpeech;
    private volatile boolean speaking;
    /**
     * Id of the only utterance whose callbacks still count; null when nothing is playing or it was
     * stopped.
     */
    private volatile String activeUtteranceId;
    /**
     * Also bumped by stopSpeech and close, so every id built from it is new.
     */
    private long speechGeneration;
    /**
     * Null when no recognizer is live; compared by identity to filter stale callbacks.
     */
    private RecognitionTurn activeTurn;
    private Voice offlineVoice;

    public LocalVoiceChat(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * The SDK check short-circuits first, so the on-device query is made only on API 31 and later.
     */
    public static boolean isOfflineRecognitionAvailable(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && SpeechRecognizer.isOnDeviceRecognitionAvailable(context);
    }

    /**
     * Runs once: later calls return while an engine exists, and after close it does nothing;
     * initialization completes asynchronously in the callback below.
     */
    public void prepare() {
        if (tts != null || closed) return;
        tts = new TextToSpeech(activity, status -> {
            // close nulls tts, so a callback that arrives after shutdown is dropped here.
            if (closed || tts == null) return;
            if (status != TextToSpeech.SUCCESS) {
                ttsReady = true;
                listener.onStatus("Offline speech output could not be initialized. Replies will stay on screen.");
                completePendingWithoutAudio();
                return;
            }
            ttsReady = true;
            // Progress callbacks arrive off the UI thread; onStart and onError post explicitly and
            // all but onStart post through finishSpeechTurn.
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String id) {
                    activity.runOnUiThread(() -> {
                        if (closed || !isCurrentUtterance(id)) return;
                        speaking = true;
                        listener.onStatus("Speaking with the installed offline voice. Microphone is off.");
                    });
                }
                @Override public void onDone(String id) { finishSpeechTurn(id); }
                @Override public void onError(String id) {
                    // Only the current utterance reports the failure; finishSpeechTurn then
                    // applies the same check before completing.
                    activity.runOnUiThread(() -> {
                        if (isCurrentUtterance(id)) {
                            listener.onStatus("Offline speech output failed. The reply remains available as text.");
                        }
                    });
                    finishSpeechTurn(id);
                }
                @Override public void onStop(String id, boolean interrupted) { finishSpeechTurn(id); }
            });
            // Picks the first offline voice in the engine's set whose language matches the default
            // locale, else any offline voice; voices that need a network connection are never
            // chosen.
            Set<Voice> voices = tts.getVoices();
            if (voices != null) {
                String language = Locale.getDefault().getLanguage();
                for (Voice voice : voices) {
                    if (!voice.isNetworkConnectionRequired()
                            && voice.getLocale() != null
                            && voice.getLocale().getLanguage().equalsIgnoreCase(language)) {
                        offlineVoice = voice;
                        break;
                    }
                }
                if (offlineVoice == null) {
                    for (Voice voice : voices) {
                        if (!voice.isNetworkConnectionRequired()) { offlineVoice = voice; break; }
                    }
                }
            }
            // A voice the engine refuses to select is treated as no voice at all.
            if (offlineVoice != null && tts.setVoice(offlineVoice) != TextToSpeech.SUCCESS) offlineVoice = null;
            if (offlineVoice != null) {
                listener.onStatus("Offline voice output is ready.");
                // Replays text queued before readiness, now on the normal speak path.
                if (pendingSpeech != null) { String queued = pendingSpeech; pendingSpeech = null; speak(queued); }
            } else {
                listener.onStatus("No offline voice is installed. Replies will stay on screen; no network voice is used.");
                completePendingWithoutAudio();
            }
        });
    }

    /**
     * Any earlier turn is cancelled and destroyed before a new recognizer is created, so at most
     * one is alive.
     */
    public void listenOnce() {
        if (closed) return;
        // Checked separately from availability so older devices get their own message.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            listener.onStatus("On-device speech recognition requires Android 12 or later.");
            return;
        }
        if (!isOfflineRecognitionAvailable(activity)) {
            listener.onStatus("On-device speech recognition is unavailable on this device.");
            return;
        }
        stopRecognizer();
        try {
            SpeechRecognizer recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(activity);
            RecognitionTurn turn = new RecognitionTurn(recognizer);
            activeTurn = turn;
            recognizer.setRecognitionListener(new RecognitionListener() {
                @Override public void onReadyForSpeech(Bundle params) {
                    if (isCurrentTurn(turn)) listener.onStatus("Listening now \u00b7 on-device \u00b7 tap Mute to pause.");
                }
                @Override public void onBeginningOfSpeech() { }
                @Override public void onRmsChanged(float rmsdB) {
                    if (isCurrentTurn(turn)) listener.onAudioLevel(rmsdB);
                }
                @Override public void onBufferReceived(byte[] buffer) { }
                @Override public void onEndOfSpeech() {
                    if (isCurrentTurn(turn)) listener.onStatus("Finishing on-device transcription\u2026 Microphone is off.");
                }
                @Override public void onError(int error) {
                    // Release the recognizer before notifying the listener.
                    if (!finishRecognitionTurn(turn, false)) return;
                    // closed is rechecked because finishRecognitionTurn does not look at it.
                    if (!closed) listener.onRecognitionError(error);
                }
                @Override public void onResults(Bundle results) {
                    // Only the top hypothesis is used; a missing or empty result list, or
                    // whitespace-only text, is reported as ERROR_NO_MATCH.
                    String transcript = "";
                    ArrayList<String> recognitions = results == null
                            ? null : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    if (recognitions != null && !recognitions.isEmpty()) transcript = recognitions.get(0);
                    if (!finishRecognitionTurn(turn, false) || closed) return;
                    transcript = transcript.trim();
                    if (transcript.isEmpty()) listener.onRecognitionError(SpeechRecognizer.ERROR_NO_MATCH);
                    else listener.onTranscript(transcript);
                }
                @Override public void onPartialResults(Bundle partialResults) { }
                @Override public void onEvent(int eventType, Bundle params) { }
            });
            // Asks for free-form dictation in the device locale with offline preference and no
            // partial results, so onPartialResults stays empty.
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
            intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
            recognizer.startListening(intent);
            listener.onStatus("Starting on-device recognizer\u2026");
        } catch (Throwable t) {
            stopRecognizer();
            String message = t.getMessage();
            listener.onStatus("Could not start the on-device recognizer"
                    + (message == null || message.trim().isEmpty() ? "." : ": " + message));
        }
    }

    /**
     * Null or blank text is ignored without any callback.
     */
    public void speak(String text) {
        if (closed || text == null || text.trim().isEmpty()) return;
        if (!ttsReady) { pendingSpeech = text; listener.onStatus("Preparing offline voice\u2026"); return; }
        // With no usable voice, completion is reported at once so the caller's turn flow continues
        // as if speech ended.
        if (offlineVoice == null || tts == null) {
            pendingSpeech = null;
            activeUtteranceId = null;
            speaking = false;
            listener.onStatus("No offline voice is installed. Reply is available as text only; no network voice is used.");
            listener.onSpeechCompleted();
            return;
        }
        // Replies longer than 2400 characters are cut: a 3000-character reply is spoken as its
        // first 2390 characters plus an ellipsis, 2391 in all.
        String spoken = text.length() > 2400 ? text.substring(0, 2390) + "…" : text;
        // Ids run dcode-reply-1, dcode-reply-2 and so on.
        String id = "dcode-reply-" + (++speechGeneration);
        activeUtteranceId = id;
        // QUEUE_FLUSH stops the previous utterance; its stop callback is ignored because
        // activeUtteranceId already names the new id. A synchronous ERROR completes the turn here
        // unless a callback already did.
        if (tts.speak(spoken, TextToSpeech.QUEUE_FLUSH, null, id) == TextToSpeech.ERROR
                && isCurrentUtterance(id)) {
            activeUtteranceId = null;
            speaking = false;
            listener.onStatus("Offline speech output failed. The reply remains available as text.");
            listener.onSpeechCompleted();
        }
    }

    /**
     * True only from onStart until completion, so it stays false while an utterance waits to
     * start.
     */
    public boolean isSpeaking() { return speaking; }

    public void stopListening() { stopRecognizer(); }

    /**
     * Clearing the id before tts.stop makes the resulting onStop callback stale, so a stopped
     * reply does not trigger onSpeechCompleted.
     */
    public void stopSpeech() {
        pendingSpeech = null;
        activeUtteranceId = null;
        ++speechGeneration;
        speaking = false;
        if (tts != null) {
            try { tts.stop(); }
            catch (Throwable ignored) { }
        }
    }

    private boolean isCurrentTurn(RecognitionTurn turn) {
        return !closed && activeTurn == turn && !turn.finished;
    }

    /**
     * Returns true exactly once per turn. Cancel is requested only by stopRecognizer; result and
     * error paths already ended recognition and just destroy the recognizer.
     */
    private boolean finishRecognitionTurn(RecognitionTurn turn, boolean cancel) {
        if (activeTurn != turn || turn.finished) return false;
        turn.finished = true;
        activeTurn = null;
        if (cancel) {
            try { turn.recognizer.cancel(); }
            catch (Throwable ignored) { }
        }
        try { turn.recognizer.destroy(); }
        catch (Throwable ignored) { }
        return true;
    }

    private boolean isCurrentUtterance(String id) {
        return !closed && id != null && id.equals(activeUtteranceId);
    }

    /**
     * Posted to the UI thread so state changes and listener calls happen there.
     */
    private void finishSpeechTurn(String id) {
        activity.runOnUiThread(() -> {
            // `QUEUE_FLUSH` reports an older utterance as stopped when a newer reply begins.
            // Only the latest utterance may clear the speaking state.
            if (!isCurrentUtterance(id)) return;
            activeUtteranceId = null;
            speaking = false;
            listener.onSpeechCompleted();
        });
    }

    /**
     * Completion is reported only if text was actually waiting to be spoken.
     */
    private void completePendingWithoutAudio() {
        if (pendingSpeech == null) return;
        pendingSpeech = null;
        if (!closed) listener.onSpeechCompleted();
    }

    private void stopRecognizer() {
        RecognitionTurn turn = activeTurn;
        // Detach and destroy the recognizer in one state change so that queued callbacks
        // from the old turn are ignored.
        if (turn != null) finishRecognitionTurn(turn, true);
    }

    /**
     * Idempotent; closed is set first so callbacks racing with teardown see it and return.
     */
    @Override public void close() {
        if (closed) return;
        closed = true;
        stopRecognizer();
        pendingSpeech = null;
        activeUtteranceId = null;
        ++speechGeneration;
        if (tts != null) {
            try { tts.stop(); } catch (Throwable ignored) { }
            try { tts.shutdown(); } catch (Throwable ignored) { }
            tts = null;
        }
        ttsReady = false;
        speaking = false;
        offlineVoice = null;
    }

    /**
     * Pairs a recognizer with its finished flag; the object itself serves as the token checked by
     * isCurrentTurn.
     */
    private static final class RecognitionTurn {
        final SpeechRecognizer recognizer;
        boolean finished;

        RecognitionTurn(SpeechRecognizer recognizer) { this.recognizer = recognizer; }
    }
}
