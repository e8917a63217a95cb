/*
 * Replaces the file of a stopped 3GPP / AMR-NB recording with the next utterance taken from
 * Speech's shared queue, so AudioRecord and MediaRecorder recordings draw from one sequence; stop
 * writes the boxes, amr turns 16 kHz samples into coded frames.
 */
package com.cydara.mmi.voice;

import android.media.MediaRecorder;

import com.sun.jna.Function;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * The device's MediaRecorder for the voice tests: when a 3GPP / AMR-NB recording stops, its file
 * holds what the microphone heard (Speech), coded as the device codes it: AMR-NB 12.2 kbit/s at
 * 8 kHz by Debian's libopencore-amrnb, in a 3GPP file's ftyp and mdat boxes (no moov index).
 */
@Implements(MediaRecorder.class)
public class TestMediaRecorder extends ShadowMediaRecorder {

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        if (getOutputFormat() == MediaRecorder.OutputFormat.THREE_GPP
                && getAudioEncoder() == MediaRecorder.AudioEncoder.AMR_NB) {
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(getOutputPath()))) {
                // Consumes one queued utterance; null means none is left and becomes silence in
                // amr.
                byte[] frames = amr(Speech.next());
                // The ftyp box size is 4 (size) + 8 (type and brand) + 4 (minor version) + 4
                // (compatible brand) = 20.
                out.writeInt(20);
                out.writeBytes("ftyp3gp4");
                out.writeInt(0);
                out.writeBytes("3gp4");
                // The mdat size counts its own 8 header bytes plus the coded frames.
                out.writeInt(8 + frames.length);
                out.writeBytes("mdat");
                out.write(frames);
            } catch (Exception e) {
                // stop() cannot throw checked exceptions, so I/O or native failures are wrapped.
                throw new IllegalStateException(e);
            }
        }
    }

    private static byte[] amr(short[] speech) {
        if (speech == null) {
            // One second of silence at 16 kHz gives 16000 / 320 = 50 frames.
            speech = new short[16000];
        }
        NativeLibrary amr = NativeLibrary.getInstance("opencore-amrnb");
        Function encode = amr.getFunction("Encoder_Interface_Encode");
        Pointer encoder = amr.getFunction("Encoder_Interface_init").invokePointer(new Object[] { 0 });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        short[] frame = new short[160];
        byte[] coded = new byte[32];
        // Each 320-sample step is 20 ms at 16 kHz; a tail shorter than that is dropped.
        for (int at = 0; at + 320 <= speech.length; at += 320) {
            for (int i = 0; i < 160; i++) {
                // Averaging each pair of samples halves 16 kHz to the 160 samples of an 8 kHz
                // frame.
                frame[i] = (short) ((speech[at + 2 * i] + speech[at + 2 * i + 1]) / 2);
            }
            int n = encode.invokeInt(new Object[] { encoder, 7, frame, coded, 0 });
            // n is the byte count the encoder wrote for this frame.
            out.write(coded, 0, n);
        }
        amr.getFunction("Encoder_Interface_exit").invokeVoid(new Object[] { encoder });
        return out.toByteArray();
    }
}
