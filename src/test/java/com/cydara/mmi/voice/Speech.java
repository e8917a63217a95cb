package com.cydara.mmi.voice;

import android.media.AudioRecord;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Speech for the voice tests: Debian's espeak-ng says the text (16 kHz mono 16-bit, with half a
 * second of silence around it) and the microphone plays one text to each recording in turn:
 * Robolectric's AudioRecord at twice real time, then silence; MediaRecorder through TestMediaRecorder.
 */
public final class Speech {

    private static final int RATE = 16000;

    private Speech() {
    }

    public static short[] say(String text) throws Exception {
        // -s 130 is the speaking speed in words per minute; --stdout writes the WAV to standard
        // output instead of playing it.
        Process espeak = new ProcessBuilder("espeak-ng", "-v", "en-us", "-s", "130", "--stdout", text)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        byte[] wav;
        try (InputStream in = espeak.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            wav = out.toByteArray();
        }
        // The output is read to its end before waiting; waiting first could hang once espeak-ng
        // fills the pipe.
        espeak.waitFor();
        ByteBuffer buffer = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        // This reads the plain 44-byte WAV header: the sample rate is at offset 24 and the samples
        // start at 44.
        int rate = buffer.getInt(24);
        short[] in = new short[(wav.length - 44) / 2];
        buffer.position(44);
        buffer.asShortBuffer().get(in);
        // For example, 22050 input samples at 22050 Hz give 16000 + 16000 = 32000 samples: one
        // second of speech and 0.5 s of silence on each side. The long keeps in.length * RATE from
        // overflowing.
        short[] out = new short[RATE + (int) ((long) in.length * RATE / rate)];
        for (int i = 0; i < out.length - RATE; i++) {
            double x = (double) i * rate / RATE;
            // This is linear interpolation between input samples a and b; b is clamped so the last
            // output sample reads no further than the final input sample.
            int a = (int) x, b = Math.min(a + 1, in.length - 1);
            // Output starts at RATE / 2 (8000 samples, 0.5 s of silence); the last 8000 samples
            // stay zero.
            out[RATE / 2 + i] = (short) Math.round(in[a] + (in[b] - in[a]) * (x - a));
        }
        return out;
    }

    /** The next recordings (AudioRecord, MediaRecorder) hear the texts, one each; later ones silence. */
    public static void toMicrophone(String... texts) throws Exception {
        ArrayDeque<short[]> utterances = new ArrayDeque<>();
        for (String text : texts) {
            utterances.add(say(text));
        }
        synchronized (Speech.class) {
            queue = utterances;
        }
        // The map is weak, so finished AudioRecords are not kept alive. computeIfAbsent gives each
        // AudioRecord one text on its first read and keeps that text for later reads.
        Map<AudioRecord, Microphone> recordings = new WeakHashMap<>();
        ShadowAudioRecord.setSourceProvider(record -> {
            synchronized (recordings) {
                return recordings.computeIfAbsent(record, r -> new Microphone(next()));
            }
        });
    }

    private static ArrayDeque<short[]> queue = new ArrayDeque<>();

    /** What the next recording hears (16 kHz samples), null for silence. */
    static synchronized short[] next() {
        return queue.poll();
    }

    private static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private final short[] speech;
        private int at;

        Microphone(short[] speech) {
            // With no text left, the recording hears only silence.
            this.speech = speech != null ? speech : new short[0];
        }

        @Override
        public synchronized int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            try {
                // This sleeps half the audio's length, so audio plays at twice real time: 1600
                // samples (0.1 s) take 50 ms.
                Thread.sleep(size * 500L / RATE);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            int n = Math.max(0, Math.min(size, speech.length - at));
            System.arraycopy(speech, at, data, offset, n);
            // Once the speech is used up, the rest of each read is zero, and the full size is
            // always reported as read.
            Arrays.fill(data, offset + n, offset + size, (short) 0);
            at += n;
            return size;
        }
    }
}
