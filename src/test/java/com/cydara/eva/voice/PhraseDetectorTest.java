/*
 * Drives OKEVAPhraseDetectorComponent through ComponentHarness with x-okeva events while
 * Speech.toMicrophone plays phrases into the microphone. After activate is acknowledged, the
 * spoken wake phrase is reported as a trigger whose JSON text is the phrase. The second test shows
 * that sending the container to the background and back to the foreground reactivates detection
 * without a new request.
 */
package com.cydara.eva.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.cydara.cueme.im.ComponentHarness;
import com.cydara.cueme.im.IMEvent;
import com.cydara.mmi.voice.Speech;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** x-okeva jobs, driven as IM drives the component; speech from espeak-ng through the microphone. */
@RunWith(RobolectricTestRunner.class)
public class PhraseDetectorTest {

    private static final String SRC = "x-okeva";
    private OKEVAPhraseDetectorComponent component;
    private ComponentHarness harness;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        component = new OKEVAPhraseDetectorComponent();
        harness = new ComponentHarness("VoiceApp", component);
    }

    @After
    public void tearDown() throws Exception {
        harness.close(component);
    }

    private IMEvent reply(String type, long timeoutMs) throws Exception {
        return harness.expect(SRC, type, timeoutMs);
    }

    @Test
    public void wakePhraseTriggersOnce() throws Exception {
        Speech.toMicrophone("okay eva");
        harness.send(SRC, "activate", "wake", null);
        reply("activateSuccess", 5000);
        JSONObject trigger = new JSONObject((String) reply("trigger", 15000).getData());
        assertEquals("okay eva", trigger.getString("text"));
        // A second of quiet after the trigger shows that the phrase, said once, fires once.
        assertNull(harness.next(1000));
        harness.send(SRC, "deactivate", "wake", null);
        reply("deactivateSuccess", 5000);
    }

    @Test
    public void foregroundActivatesAgain() throws Exception {
        // Two phrases are queued, an empty one before okay eva.
        Speech.toMicrophone("", "okay eva");
        harness.send(SRC, "activate", "wake", null);
        reply("activateSuccess", 5000);
        component.onContainerBackground();
        component.onContainerForeground();
        // The return to the foreground brings a fresh activateSuccess with no target, since no
        // request asked for it, and the detector then hears okay eva.
        assertNull(reply("activateSuccess", 5000).getTarget());
        assertEquals("okay eva", new JSONObject((String) reply("trigger", 15000).getData()).getString("text"));
    }
}
