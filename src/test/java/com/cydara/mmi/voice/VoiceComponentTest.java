/*
 * Drives MMIQuavaLor through a ComponentHarness the way IM would: each test sends events from
 * source x-voice and waits for the component's replies in the order asserted. setUp grants the
 * record permission, writes a JSGF grammar file and builds the harness with a configuration naming
 * CountingRecognizer as the ASR provider; building the harness sets that provider up once. The
 * recognition server, the grammar URI and the static init counter are shared between setUp, the
 * helpers and the tests. tearDown closes the component, stops the server if a test started one,
 * and clears the PathUtils state.
 */
package com.cydara.mmi.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.speech.tts.TextToSpeech;

import com.cydara.cueme.im.ComponentHarness;
import com.cydara.cueme.im.IMEvent;
import com.cydara.cueme.platform.audio.AudioPlayer;
import com.cydara.cueme.platform.audio.IPlayerCallback;
import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.util.PathUtils;
import com.cydara.mmi.voice.remote.client.RemoteRecognizer;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTextToSpeech;

import standin.voice.RecognitionServerStandIn;

/**
 * x-voice jobs, driven as IM drives the component: recognition by the recognition server stand-in
 * from what the device's MediaRecorder recorded (espeak-ng speech), speech by Android's TextToSpeech.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestMediaRecorder.class)
public class VoiceComponentTest {

    private static final String SRC = "x-voice";
    private MMIQuavaLor component;
    private ComponentHarness harness;
    private RecognitionServerStandIn server;
    private String grammar;

    /** A recognizer provider that counts its set-ups. */
    public static class CountingRecognizer extends RemoteRecognizer {
        /**
         * Static so every instance counts into one total; setUp resets it, so
         * providersAreListedAndSetUpOnce sees only the set-ups from its own test.
         */
        static final AtomicInteger inits = new AtomicInteger();

        @Override
        public void init(Hashtable<String, Object> params) {
            // Counted before super.init runs, so a set-up is counted even if super.init throws.
            inits.incrementAndGet();
            super.init(params);
        }
    }

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "answer.gram");
        // The grammar is named answer, and recognitionGivesTheSpokenAnswer expects that name as
        // the result's target, with one of these three phrases as its data.
        Files.write(file.toPath(), "#JSGF V1.0;\ngrammar answer;\npublic <answer> = yes please | no thanks | stop;\n".getBytes());
        // This file URI is what addGrammar sends and what addGrammarDone, removeGrammarDone and
        // the saved state must echo back unchanged.
        grammar = "file://" + file.getPath();
        CountingRecognizer.inits.set(0);
        Hashtable<String, Object> props = new Hashtable<>();
        // addlInfo maps each provider name to its class, and the configuration below picks
        // counting by that name; useRecognizer and getRecognizer work on these same names.
        props.put("addlInfo", new JSONObject().put("configuration", new JSONObject()
                .put("ASRProviders", new JSONObject().put("counting", CountingRecognizer.class.getName()))
                .put("TTSProviders", new JSONObject().put("espeak", "com.cydara.mmi.voice.espeak.ESpeakSynthesizer"))));
        props.put("configuration", new JSONObject().put("ASRProviders", "counting"));
        component = new MMIQuavaLor();
        harness = new ComponentHarness("VoiceApp", component, props);
        PathUtils.initializeUserSandbox("alice");
    }

    @After
    public void tearDown() throws Exception {
        harness.close(component);
        if (server != null) {
            server.stop();
        }
        PathUtils.clearState();
    }

    private IMEvent reply(String type) throws Exception {
        // Waits up to 15 seconds for an x-voice event of this type and returns it; recognition
        // runs through the server, so replies can be slow.
        return harness.expect(SRC, type, 15000);
    }

    private void send(String type, Object data) throws Exception {
        // Sends with a null target; only the type and data are passed on.
        harness.send(SRC, type, null, data);
    }

    private void prepareWithGrammar() throws Exception {
        server = new RecognitionServerStandIn();
        // The component replies ready only after prepare, and addGrammar sent before that fails,
        // as grammarsAreAddedAndRemovedOnceReady shows.
        send("prepare", server.uri());
        reply("ready");
        send("addGrammar", grammar);
        assertEquals(grammar, reply("addGrammarDone").getData());
    }

    /** Recording stops any play first, which reports playAborted. */
    private void startRecognize() throws Exception {
        send("startRecognize", null);
        reply("playAborted");
        reply("recording");
    }

    private ShadowTextToSpeech tts() {
        TextToSpeech last = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow of the most recent TextToSpeech holds the list of texts it was asked to
        // speak.
        return Shadow.extract(last);
    }

    @Test
    public void recognitionGivesTheSpokenAnswer() throws Exception {
        prepareWithGrammar();
        // Speech is set before recording starts so that the recording holds the phrase.
        Speech.toMicrophone("yes please");
        startRecognize();
        send("stopRecognize", null);
        reply("recordingComplete");
        reply("processing");
        reply("processingComplete");
        // voiceResult comes only after processingComplete; its target is the grammar's name and
        // its data is the phrase that matched.
        IMEvent result = reply("voiceResult");
        assertEquals("answer", result.getTarget());
        assertEquals("yes please", result.getData());
        reply("voiceResultsComplete");
    }

    @Test
    public void silenceIsNoInput() throws Exception {
        prepareWithGrammar();
        // With no phrase given the recording is silent, so the component replies noinput and sends
        // no voiceResult.
        Speech.toMicrophone();
        startRecognize();
        send("stopRecognize", null);
        reply("recordingComplete");
        reply("processing");
        reply("processingComplete");
        reply("noinput");
    }

    @Test
    public void grammarsAreAddedAndRemovedOnceReady() throws Exception {
        send("addGrammar", grammar);
        // Before prepare, the reason for the failure is given as the event's data.
        assertEquals("QuavaLor not Initialized", reply("addGrammarFail").getData());
        prepareWithGrammar();
        // A URI with no file behind it fails, and the grammar added earlier stays, so removing it
        // still succeeds.
        send("addGrammar", grammar + ".missing");
        reply("addGrammarFail");
        send("removeGrammar", grammar);
        assertEquals(grammar, reply("removeGrammarDone").getData());
        send("removeAllGrammars", null);
        reply("removeAllGrammarsDone");
    }

    @Test
    public void textIsSpokenToItsEnd() throws Exception {
        send("playText", "Hello there. How are you?");
        reply("playStarted");
        reply("playCompleted");
        // The text is spoken one sentence at a time: two sentences give a list of two.
        assertEquals("[Hello there., How are you?]", tts().getSpokenTextList().toString());
    }

    @Test
    public void textAfterALongSentenceIsSpoken() throws Exception {
        // Sixty words and a full stop; four spoken entries means the first sentence, this sentence
        // as two pieces, then the last one.
        String longSentence = String.join(" ", Collections.nCopies(60, "word")) + ".";
        send("playText", "First one. " + longSentence + " Last one.");
        reply("playStarted");
        reply("playCompleted");
        List<String> spoken = tts().getSpokenTextList();
        assertEquals("Last one.", spoken.get(spoken.size() - 1));
        assertEquals(4, spoken.size());
    }

    @Test
    public void playPausesResumesAndStops() throws Exception {
        send("playText", "First one. Second one. Third one.");
        reply("playStarted");
        send("pausePlay", null);
        reply("playPaused");
        send("resumePlay", null);
        reply("playResumed");
        send("stopSynthesize", null);
        reply("playAborted");
    }

    @Test
    public void playWaitsForThePlayerLock() throws Exception {
        // Holder refuses to give up the lock, so the component's player cannot take it while held
        // is kept.
        AudioPlayer other = new AudioPlayer(new Holder(), null, CuemeLogger.getLogger());
        Object held = other.acquireLock();
        assertNotNull(held);
        send("playText", "Nobody hears this.");
        // No event within 1.5 seconds means playStarted was never sent while the lock was held.
        assertNull(harness.next(1500));
        assertTrue(tts().getSpokenTextList().isEmpty());
        other.releaseLock(held);
    }

    @Test
    public void providersAreListedAndSetUpOnce() throws Exception {
        // One set-up came from building the harness; useRecognizer with counting adds the second,
        // and the failed nosuch request adds none.
        assertEquals(1, CountingRecognizer.inits.get());
        send("getRecognizer", null);
        assertEquals("[\"counting\"]", ((JSONArray) reply("recognizers").getData()).toString());
        send("getSynthesizer", null);
        assertEquals("[\"espeak\"]", ((JSONArray) reply("synthesiers").getData()).toString());
        send("useSynthesizer", "espeak");
        reply("usingSynthesizer");
        send("useRecognizer", "nosuch");
        reply("failToUseRecognizer");
        send("useRecognizer", "counting");
        reply("usingRecognizer");
        assertEquals(2, CountingRecognizer.inits.get());
    }

    @Test
    public void backgroundStopsPlayAndRecording() throws Exception {
        prepareWithGrammar();
        startRecognize();
        // Called directly, as the container would; both the play and the recording are stopped,
        // play first.
        component.onContainerBackground();
        reply("playAborted");
        reply("recordingAborted");
    }

    @Test
    public void restoredComponentTakesEventsAgain() throws Exception {
        prepareWithGrammar();
        JSONObject state = component.onSaveState();
        // The saved state lists the grammar URI that was added.
        assertEquals(grammar, state.getJSONArray("grammars").getString(0));
        Hashtable<String, Object> config = new Hashtable<>();
        config.put("appContext", harness.appContext);
        // Restoring with only appContext prepares again and re-adds the saved grammar by itself,
        // so ready and addGrammarDone arrive with no prepare or addGrammar event sent.
        assertTrue(component.onRestoreState(config, state));
        reply("ready");
        reply("addGrammarDone");
        // An answer to getSynthesizer shows the restored component still takes events.
        send("getSynthesizer", null);
        reply("synthesiers");
    }

    /** Another player that keeps the player lock. */
    static class Holder implements IPlayerCallback {
        /**
         * Returning false keeps the lock when another player asks for it.
         */
        public boolean relinquishPlayerLock() { return false; }
        public void playerLockRelinquished() { }
        public void playerLockReacquired(Object lock) { }
        public void playStarted() { }
        public void playStopped() { }
        public void errorInPlaying(String error) { }
    }
}
