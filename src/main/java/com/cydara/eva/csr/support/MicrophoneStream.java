/*
 * Feeds live microphone audio to the Speech SDK as a pull stream. The constructor declares a 16
 * kHz, 16-bit mono PCM format and at once starts an AudioRecord with matching settings, so capture
 * runs from construction until close(). The SDK pulls bytes through read(). close() stops and
 * releases the recorder and clears the field, after which read() returns 0 to end the stream.
 */
package com.cydara.eva.csr.support;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.microsoft.cognitiveservices.speech.audio.AudioStreamFormat;
import com.microsoft.cognitiveservices.speech.audio.PullAudioInputStreamCallback;
import com.cydara.mmi.log.Logger;

// Allow to open input stream to the microphone.
public class MicrophoneStream extends PullAudioInputStreamCallback {

    private Logger mLogger_ = null;
    /**
     * Shared by the SDK format and the AudioRecord settings, which must agree or the samples would
     * be misread. At 16 bits mono this is 32,000 bytes per second.
     */
    private static final int SAMPLE_RATE = 16000;
    private AudioRecord recorder;
    private final AudioStreamFormat format;

    public MicrophoneStream(final Logger logger)
    {
        mLogger_ = logger;
        // 16 kHz, 16 bit, mono PCM
        format = AudioStreamFormat.getWaveFormatPCM(SAMPLE_RATE, (short)16, (short)1);
        initialize();
    }

    public AudioStreamFormat getFormat() {
        return format;
    }

    @Override
    public int read(byte[] buffer) {
        // Returns bytes read, which may be fewer than buffer.length. A negative AudioRecord error
        // code passes through unchanged. Once close() has run, 0 ends the stream.
        AudioRecord recorder = this.recorder;
        // The field is read once into a local, so a close() that clears it after this check cannot
        // cause a NullPointerException on the read below.
        if (recorder == null)
        {
            return 0;
        }
        long ret = recorder.read(buffer, 0, buffer.length);
        return (int)ret;
    }

    @Override
    public void close()
    {
        mLogger_.debug("MicrophoneSteam : close() : begin");
        if (recorder != null)
        {
            try
            {
                recorder.stop();
            }
            catch(Exception e)
            {
                mLogger_.error("MicrophoneSteam : close() :  stopping recorder exception %s", e, new Object[0]);
            }
            catch(Error err)
            {
                mLogger_.error("MicrophoneSteam : close() :  stopping recorder error %s", err, new Object[0]);
            }
            finally
            {
                try
                {
                    // Release sits in finally so it runs even when stop() throws. Errors are
                    // caught as well as exceptions, so close() does not throw on recorder
                    // failures.
                    recorder.release();
                }
                catch(Exception e)
                {
                    mLogger_.error("MicrophoneSteam : close() : releasing recorder exception %s", e, new Object[0]);
                }
                catch(Error err)
                {
                    mLogger_.error("MicrophoneSteam : close() : releasing recorder error %s", err, new Object[0]);
                }

                // Clearing the field makes a second close() a no-op and makes read() return 0.
                recorder = null;
            }
        }
        mLogger_.debug("MicrophoneSteam : close() : end");
    }

    private void initialize() {
       mLogger_.debug("MicrophoneSteam : initialize() : begin");

        AudioFormat audioFormat = new AudioFormat.Builder()
                .setSampleRate(SAMPLE_RATE)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                .build();

        // Failures in either builder are not caught here and propagate out of the constructor.
        recorder = new AudioRecord.Builder()
                .setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
                .setAudioFormat(audioFormat)
                .build();

        try
        {
            // A failed start is only logged. The recorder stays assigned, so read() still calls it
            // and passes back whatever AudioRecord returns.
            recorder.startRecording();
        }
        catch(Exception e)
        {
            mLogger_.error("MicrophoneSteam : initialize() : starting recorder exception %s", e, new Object[0]);
        }
        catch(Error err)
        {
            mLogger_.error("MicrophoneSteam : initialize() : starting recorder error %s", err, new Object[0]);
        }

        mLogger_.debug("MicrophoneSteam : initialize() : end");
    }
}
