/*
 * Stand-in for the phrase-spotting engine's audio stream (com.veldenia.speech.snsr, a native SDK
 * that no registry serves): fromAudioDevice reads 16 kHz mono 16-bit PCM from the microphone
 * through android.media.AudioRecord, opened on the first read. See SnsrSession.
 */
package com.veldenia.speech.snsr;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;

public class SnsrStream {

    static final int SAMPLE_RATE = 16000;

    private AudioRecord recorder;

    private SnsrStream() {
    }

    public static SnsrStream fromAudioDevice() {
        return new SnsrStream();
    }

    /** Reads up to buffer.length samples; blocks as the device does. */
    synchronized int read(short[] buffer) throws IOException {
        if (recorder == null) {
            recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, buffer.length * 2 * 4);
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                release();
                throw new IOException("audio device not available");
            }
            recorder.startRecording();
        }
        int read = recorder.read(buffer, 0, buffer.length);
        if (read < 0) {
            throw new IOException("audio device read failed: " + read);
        }
        return read;
    }

    public synchronized void release() {
        if (recorder != null) {
            if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                recorder.stop();
            }
            recorder.release();
            recorder = null;
        }
    }
}
