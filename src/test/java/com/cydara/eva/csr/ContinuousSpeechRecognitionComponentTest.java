/*
 * Drives ContinuousSpeechRecognitionComponent through ComponentHarness with xe-csrvoice events.
 * Robolectric's AudioRecord is fed from a scripted microphone source, and the speech SDK is
 * pointed at a local speech service by the csr apiKey, region and host in the harness's addlInfo
 * configuration. Each test builds the component with start, installs a microphone, then sends
 * setup before start, since start with no setup fails with E11050. Speech comes from espeak-ng,
 * resampled to 16 kHz 16-bit mono. The service records its request URLs in requests, which tests
 * inspect for the locale and the silence timeout.
 */
package com.cydara.eva.csr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.cydara.cueme.im.ComponentHarness;
import com.cydara.cueme.im.IMEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Hashtable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import standin.speech.SpeechServiceStandIn;

/**
 * xe-csrvoice jobs, driven as IM drives the component: the speech SDK reaches the speech service
 * stand-in on 127.0.0.1 through the DM setting csr.host; the microphone hears espeak-ng's speech.
 */
@RunWith(RobolectricTestRunner.class)
public class ContinuousSpeechRecognitionComponentTest {

    private static final String SRC = "xe-csrvoice";
    private static final String KEY = "speech-test-key";
    /**
     * recoMode short and version 1.0 are the values setup accepts; the last test shows long and
     * 2.0 being refused.
     */
    private static final String SETUP = "{\"version\":\"1.0\",\"recoMode\":\"short\",\"locale\":\"en-US\"}";
    private SpeechServiceStandIn service;
    private ContinuousSpeechRecognitionComponent component;
    private ComponentHarness harness;

    @Before
    public void setUp() throws Exception {
        service = new SpeechServiceStandIn(KEY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() throws Exception {
        harness.close(component);
        ShadowAudioRecord.clearSource();
        service.stop(1000);
    }

    private void start(String key) throws Exception {
        // The csr block sits under addlInfo.configuration, where the component reads it. host
        // sends the SDK's connection to the local service.
        JSONObject csr = new JSONObject().put("apiKey", key).put("region", "westus").put("host", service.host());
        Hashtable<String, Object> props = new Hashtable<>();
        props.put("addlInfo", new JSONObject().put("configuration", new JSONObject().put("csr", csr)));
        component = new ContinuousSpeechRecognitionComponent();
        harness = new ComponentHarness("SpeechApp", component, props);
    }

    /** The microphone: half a second of silence, the speech, then silence; four times faster than real time. */
    private static void microphone(byte[] speech) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // This is the byte position in the stream. Starting at -16000 yields 16000 zero bytes
            // first, which is 8000 samples, or half a second at 16 kHz and 16 bits.
            private long at = -16000;

            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, at++) {
                    // Past the end of the speech, zeros keep coming for as long as the recognizer
                    // reads, so trailing silence never runs out.
                    buffer[offset + i] = (at >= 0 && at < speech.length) ? speech[(int) at] : 0;
                }
                try {
                    // One real second is 32000 bytes, and sleeping size/128 ms spends 32000/128 =
                    // 250 ms on it, hence four times real time.
                    Thread.sleep(size / 128);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    /** 16 kHz 16-bit mono speech of the text by espeak-ng (22050 Hz, resampled). */
    private static byte[] speak(String text) throws Exception {
        File wav = File.createTempFile("speech", ".wav");
        try {
            assertEquals(0, new ProcessBuilder("espeak-ng", "-v", "en-us", "-w", wav.getPath(), text).start().waitFor());
            ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
            // The first 44 bytes are skipped as the WAV header, and the rest is read as 16-bit
            // little-endian samples at 22050 Hz, so n is the sample count.
            int n = (in.capacity() - 44) / 2;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // This is linear interpolation: output sample i sits at input position i*22050/16000.
            // For example, i=3 gives x=4.134, mixing samples 4 and 5 by 0.134. The long cast keeps
            // n*16000 from overflowing int.
            for (int i = 0; i < (long) n * 16000 / 22050; i++) {
                double x = i * 22050.0 / 16000;
                int j = (int) x;
                short a = in.getShort(44 + 2 * j);
                // Clamping to n-1 stops the last output sample from reading past the final input
                // sample.
                short b = in.getShort(44 + 2 * Math.min(j + 1, n - 1));
                int s = (int) (a + (b - a) * (x - j));
                // The sample is written low byte first, the little-endian order that AudioRecord's
                // 16-bit PCM uses.
                out.write(s & 0xff);
                out.write((s >> 8) & 0xff);
            }
            return out.toByteArray();
        } finally {
            wav.delete();
        }
    }

    private IMEvent reply(String type) throws Exception {
        return harness.expect(SRC, type, 20000);
    }

    private static JSONObject json(IMEvent event) throws Exception {
        // Reply data may be a JSONObject or its string form, so both are accepted.
        return event.getData() instanceof JSONObject ? (JSONObject) event.getData() : new JSONObject((String) event.getData());
    }

    @Test(timeout = 60000)
    public void speechIsHeardAsPartialAndFinalResults() throws Exception {
        start(KEY);
        microphone(speak("hello world"));
        harness.send(SRC, "setup", "s", SETUP);
        reply("setupSuccess");
        harness.send(SRC, "start", null, null);
        reply("startSuccess");
        // The partial results arrive as the words are recognized: the first holds only hello in
        // resultText, and the second the whole phrase in displayText.
        assertEquals("hello", json(reply("partialSpeechResult")).getString("resultText"));
        assertEquals("hello world", json(reply("partialSpeechResult")).getString("displayText"));
        assertEquals("hello world", json(reply("finalSpeechResult")).getString("displayText"));
        assertTrue(service.requests.get(0).contains("language=en-US"));
    }

    @Test(timeout = 60000)
    public void silenceEndsInOneNoMatchSpeechError() throws Exception {
        start(KEY);
        microphone(new byte[0]);
        // This setup carries only startSilenceTimeout and still succeeds. With empty speech, the
        // 1000 ms reaches the service as initialSilenceTimeoutMs, and the silence ends in NoMatch.
        harness.send(SRC, "setup", "s", "{\"startSilenceTimeout\":1000}");
        reply("setupSuccess");
        harness.send(SRC, "start", null, null);
        reply("startSuccess");
        assertEquals("SpeechClientStatus_NoMatch", json(reply("speechError")).getString("platformErrorCode"));
        // Nothing else arriving for 1.5 s shows that exactly one speechError is sent.
        assertNull(harness.next(1500));
        assertTrue(service.requests.get(0).contains("initialSilenceTimeoutMs=1000"));
    }

    @Test(timeout = 60000)
    public void stopEndsTheRecognitionWithNoFurtherEvents() throws Exception {
        start(KEY);
        microphone(speak("hello world how are you today my friend"));
        harness.send(SRC, "setup", "s", SETUP);
        reply("setupSuccess");
        harness.send(SRC, "start", null, null);
        reply("startSuccess");
        // stop follows startSuccess at once, well before the long phrase has been played out, so
        // nothing recognized may follow.
        harness.send(SRC, "stop", null, null);
        assertEquals("xe-csrvoice:stopSuccess:S11100", json(reply("stopSuccess")).getString("successCode"));
        assertNull(harness.next(4000)); // no partial, final or error after the stop
        // A second stop, with nothing running, still answers stopSuccess but with code S11101
        // instead of S11100.
        harness.send(SRC, "stop", null, null);
        assertEquals("xe-csrvoice:stopSuccess:S11101", json(reply("stopSuccess")).getString("successCode"));
    }

    @Test(timeout = 60000)
    public void refusedConnectionGivesOneSpeechError() throws Exception {
        // The service refuses this key, which only shows after start: setup and start still
        // succeed, and the refusal arrives as one speechError.
        start("wrong-key");
        microphone(new byte[0]);
        harness.send(SRC, "setup", "s", SETUP);
        reply("setupSuccess");
        harness.send(SRC, "start", null, null);
        reply("startSuccess");
        JSONObject error = json(reply("speechError"));
        assertEquals("speech_error", error.getString("errorCode"));
        assertEquals("ServiceError", error.getString("platformErrorCode"));
        assertNull(harness.next(2000));
    }

    @Test(timeout = 60000)
    public void setupAndStopFailuresCarryTheirErrorCodes() throws Exception {
        start(KEY);
        // No setup has been sent yet, so stop fails with E11100 and start with E11050. Setup then
        // rejects recoMode long with E11003 and version 2.0 with E11001.
        harness.send(SRC, "stop", null, null);
        assertEquals("xe-csrvoice:stopFail:E11100", json(reply("stopFail")).getString("errorCode"));
        harness.send(SRC, "start", null, null);
        assertEquals("xe-csrvoice:startFail:E11050", json(reply("startFail")).getString("errorCode"));
        harness.send(SRC, "setup", "s", "{\"recoMode\":\"long\"}");
        assertEquals("xe-csrvoice:setupFail:E11003", json(reply("setupFail")).getString("errorCode"));
        harness.send(SRC, "setup", "s", "{\"version\":\"2.0\"}");
        assertEquals("xe-csrvoice:setupFail:E11001", json(reply("setupFail")).getString("errorCode"));
    }
}
