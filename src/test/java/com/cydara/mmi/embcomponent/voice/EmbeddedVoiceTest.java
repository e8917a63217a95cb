/*
 * Runs the embedded voice recognizer the way IM would, through a ComponentHarness under the app
 * name "VoiceApp". Every event goes out from source SRC, and each reply is awaited by its type
 * with a timeout. A test first sends setup, with a JSON list of sounds and grammars, and waits for
 * setupSuccess. It then queues utterances with Speech.toMicrophone before sending start, so they
 * are there when listening begins. setUp writes the JSGF grammar file that ANSWER's resource URL
 * names, and tearDown closes the harness after each test.
 */
package com.cydara.mmi.embcomponent.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.cydara.cueme.im.ComponentHarness;
import com.cydara.cueme.im.IMEvent;
import com.cydara.cueme.workbench.cuemelauncher.MainActivityDelegate;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.voice.Speech;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToneGenerator;

/** xe-embvoice jobs, driven as IM drives the component; speech from espeak-ng through the microphone. */
@RunWith(RobolectricTestRunner.class)
public class EmbeddedVoiceTest {

    /**
     * Source name used on every event sent and on every reply awaited.
     */
    private static final String SRC = "xe-embvoice";
    private EVAEmbeddedVoiceRecognizerComponent component;
    private ComponentHarness harness;

    @Before
    public void setUp() throws Exception {
        // The recognizer listens on the microphone, so the permission is granted before the
        // component is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The context is set before the component is constructed at the end of setUp.
        Application.setContext(Robolectric.buildActivity(MainActivityDelegate.class).get());
        File grammars = new File(RuntimeEnvironment.getApplication().getFilesDir(), "openstream/resources/grammars");
        grammars.mkdirs();
        // The grammar accepts exactly three phrases: "yes please", "no thanks" and "stop"; every
        // utterance the tests expect to recognise is one of them.
        Files.write(new File(grammars, "answer.gram").toPath(),
                "#JSGF V1.0;\ngrammar answer;\npublic <answer> = yes please | no thanks | stop;\n".getBytes());
        // A new component and harness are made for each test, so no grammar or engine state
        // carries over.
        component = new EVAEmbeddedVoiceRecognizerComponent();
        harness = new ComponentHarness("VoiceApp", component);
    }

    @After
    public void tearDown() throws Exception {
        harness.close(component);
    }

    private IMEvent reply(String type, long timeoutMs) throws Exception {
        // Waits up to timeoutMs for the next event of that type from SRC.
        return harness.expect(SRC, type, timeoutMs);
    }

    /**
     * extra is spliced in just before "grammars", so it must be empty or end with a comma, e.g.
     * "\"defaultGrammar\":\"answer\"," gives
     * {...,"sounds":["beep1"],"defaultGrammar":"answer","grammars":[...]}; grammars is a
     * comma-separated list of grammar objects. Setup is given up to 20 s to succeed.
     */
    private void setup(String extra, String grammars) throws Exception {
        harness.send(SRC, "setup", null, "{\"version\":\"1.0\",\"sounds\":[\"beep1\"]," + extra
                + "\"grammars\":[" + grammars + "]}");
        reply("setupSuccess", 20000);
    }

    /**
     * JSGF grammar with id "answer", loaded from the file written in setUp.
     */
    private static final String ANSWER = "{\"id\":\"answer\",\"type\":\"jsgf\",\"url\":\"resource://grammars/answer.gram\"}";

    /**
     * Asserts that the result's target is the grammar that produced it, then returns resultText
     * from the JSON string in the event data.
     */
    private String heard(String grammar, long timeoutMs) throws Exception {
        IMEvent result = reply("speechResult", timeoutMs);
        assertEquals(grammar, result.getTarget());
        return new JSONObject((String) result.getData()).getString("resultText");
    }

    private String errorCode(IMEvent event) throws Exception {
        // Error codes come back as "source:event:code" strings, compared whole by the tests.
        return new JSONObject((String) event.getData()).getString("errorCode");
    }

    @Test
    public void jsgfGrammarHearsTheAnswer() throws Exception {
        setup("", ANSWER);
        // Queued before start so the phrase is spoken once listening begins.
        Speech.toMicrophone("yes please");
        harness.send(SRC, "start", null, "answer");
        assertEquals("answer", reply("startSuccess", 5000).getTarget());
        assertEquals("yes please", heard("answer", 15000));
    }

    @Test
    public void keywordSpotBeepsAndSwitchesToTheNextGrammar() throws Exception {
        // Keyword grammar "wake": any result plays beep1, and the phrase "okay eva" switches
        // listening to "answer". ANSWER is appended so the switch target exists.
        setup("", "{\"id\":\"wake\",\"type\":\"keyword\",\"triggerPhrases\":[\"okay eva /1e-47/\"],"
                + "\"onResult\":{\"playSound\":{\"*\":\"beep1\"},\"switchTo\":{\"okay eva\":\"answer\"}}}," + ANSWER);
        // Utterances are played in order: the first for the keyword grammar, the second for the
        // grammar switched to.
        Speech.toMicrophone("okay eva", "yes please");
        // Clears tones from earlier tests so get(0) below is this beep.
        ShadowToneGenerator.reset();
        harness.send(SRC, "start", null, "wake");
        reply("startSuccess", 5000);
        assertEquals("okay eva", heard("wake", 15000));
        assertEquals(24, ShadowToneGenerator.getPlayedTones().get(0).type());
        // A second result, targeted at "answer", arrives with no second start, which proves the
        // switch.
        assertEquals("yes please", heard("answer", 15000));
    }

    @Test
    public void startWithoutIdTakesTheDefaultGrammarAndAnUnknownIdFails() throws Exception {
        setup("\"defaultGrammar\":\"answer\",", ANSWER);
        // An unknown grammar id fails, and the failure's target echoes that id.
        harness.send(SRC, "start", null, "nosuch");
        IMEvent fail = reply("startFail", 5000);
        assertEquals("nosuch", fail.getTarget());
        assertEquals("xe-embvoice:startFail:E10050", errorCode(fail));
        // Nothing further arrives after the failure, so no listening was started.
        assertNull(harness.next(500));
        Speech.toMicrophone("stop");
        // An empty id falls back to the defaultGrammar given in setup.
        harness.send(SRC, "start", null, "");
        assertEquals("answer", reply("startSuccess", 5000).getTarget());
        assertEquals("stop", heard("answer", 15000));
    }

    @Test
    public void setupFailsForAnUnknownGrammarType() throws Exception {
        // Sent directly rather than through setup(), which waits for setupSuccess; "lm" is neither
        // "jsgf" nor "keyword".
        harness.send(SRC, "setup", null, "{\"version\":\"1.0\",\"sounds\":[],\"grammars\":[{\"id\":\"g\",\"type\":\"lm\"}]}");
        assertEquals("xe-embvoice:setupFail:E10007", errorCode(reply("setupFail", 20000)));
    }

    @Test
    public void suspendResumeStopAndStartAgain() throws Exception {
        setup("", ANSWER);
        // No phrase is queued, so no speech result interferes while the session is suspended,
        // resumed and stopped.
        Speech.toMicrophone();
        harness.send(SRC, "start", null, "answer");
        reply("startSuccess", 5000);
        harness.send(SRC, "suspend", null, null);
        assertEquals("answer", reply("suspendSuccess", 5000).getTarget());
        harness.send(SRC, "resume", null, null);
        assertEquals("answer", reply("resumeSuccess", 5000).getTarget());
        harness.send(SRC, "stop", null, null);
        assertEquals("answer", reply("stopSuccess", 5000).getTarget());
        // resume after stop fails.
        harness.send(SRC, "resume", null, null);
        reply("resumeFail", 5000);
        Speech.toMicrophone("yes please");
        // A stopped grammar can be started again and still recognises speech.
        harness.send(SRC, "start", null, "answer");
        reply("startSuccess", 5000);
        assertEquals("yes please", heard("answer", 15000));
    }

    @Test
    public void timeoutsEndListeningWithSpeechErrors() throws Exception {
        // noInput is 3 s and tooMuchInput is 1 s; the 3 s limit sits inside the 5 s wait used for
        // speechError below.
        setup("", "{\"id\":\"answer\",\"type\":\"jsgf\",\"url\":\"resource://grammars/answer.gram\","
                + "\"timeoutsInSeconds\":{\"noInput\":3,\"tooMuchInput\":1}}");
        // The empty first utterance is silence and trips the noInput timeout (E10200); the long
        // second one runs past 1 s and trips tooMuchInput (E10201) on the second start.
        Speech.toMicrophone("", "yes please no thanks yes please no thanks yes please");
        harness.send(SRC, "start", null, "answer");
        reply("startSuccess", 5000);
        assertEquals("xe-embvoice:speechError:E10200", errorCode(reply("speechError", 5000)));
        harness.send(SRC, "start", null, "answer");
        reply("startSuccess", 5000);
        assertEquals("xe-embvoice:speechError:E10201", errorCode(reply("speechError", 5000)));
    }

    @Test
    public void engineDeactivatesAndActivatesAgain() throws Exception {
        setup("", ANSWER);
        harness.send(SRC, "deactivateEngine", null, null);
        reply("deactivateEngineSuccess", 5000);
        harness.send(SRC, "activateEngine", null, null);
        // Activation is given 10 s, twice the wait used for most replies.
        reply("activateEngineSuccess", 10000);
        Speech.toMicrophone("yes please");
        harness.send(SRC, "start", null, "answer");
        reply("startSuccess", 5000);
        assertEquals("yes please", heard("answer", 15000));
        harness.send(SRC, "deactivateEngine", null, null);
        reply("deactivateEngineSuccess", 5000);
        // Deleting a model file while the engine is inactive makes the next activateEngine fail
        // with E10399.
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "openstream/resources/model/en-us-ptm/mdef").delete();
        harness.send(SRC, "activateEngine", null, null);
        assertEquals("xe-embvoice:activateEngineFail:E10399", errorCode(reply("activateEngineFail", 10000)));
    }
}
