/*
 * Stand-in for the phrase-spotting engine's session (com.veldenia.speech.snsr, a native SDK that no
 * registry serves). It spots the phrase of its model in the audio it reads by handing the audio on
 * to pocketsphinx keyword search (edu.cmu.pocketsphinx.Decoder, Debian's libpocketsphinx with the
 * pocketsphinx-en-us model under /usr/share/pocketsphinx/model/en-us, or the system property
 * "pocketsphinx.model").
 *
 * Its models are text files of its own (key=value lines): task-type, phrase (words of the
 * dictionary), threshold (pocketsphinx keyword threshold) and optionally license-exp-date
 * (yyyy-MM-dd). A missing or unreadable model, one without a phrase, and one whose licence date has
 * passed fail to load with an IOException, as with the engine.
 *
 * run() reads the stream, keeps "sample-count" and calls "^sample-count" after each block; when the
 * phrase is spotted it sets text, begin-ms, end-ms, confidence-score (the decoder's path score),
 * signal-energy and noise-energy (dB of the audio in and out of speech) and snr, and calls "^result".
 * A handler returning anything but OK ends the run.
 */
package com.veldenia.speech.snsr;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import edu.cmu.pocketsphinx.Config;
import edu.cmu.pocketsphinx.Decoder;
import edu.cmu.pocketsphinx.Hypothesis;

public class SnsrSession {

    public interface Listener {
        SnsrRC onEvent(SnsrSession session, String key);
    }

    private static final String MODEL_DIR = System.getProperty("pocketsphinx.model", "/usr/share/pocketsphinx/model/en-us");

    private final Map<String, Listener> handlers = new HashMap<String, Listener>();
    private final Map<String, Object> values = new HashMap<String, Object>();
    private Properties model;
    private SnsrStream stream;
    private Decoder decoder;
    private File dictionary;

    public SnsrSession() {
    }

    public synchronized void load(String path) throws IOException {
        Properties properties = new Properties();
        InputStream in = open(path);
        try {
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } finally {
            in.close();
        }
        String phrase = properties.getProperty("phrase", "").trim().toLowerCase();
        if (phrase.length() == 0) {
            throw new IOException("not a phrase-spotting model: " + path);
        }
        String expires = properties.getProperty("license-exp-date");
        if (expires != null && !LocalDate.now().isBefore(LocalDate.parse(expires.trim()))) {
            values.put("license-exp-message", "model license expired on " + expires.trim());
            throw new IOException("model license expired on " + expires.trim() + ": " + path);
        }
        release();
        dictionary = phraseDictionary(phrase);
        Config config = Decoder.defaultConfig();
        config.setString("-hmm", MODEL_DIR + "/en-us");
        config.setString("-dict", dictionary.getPath());
        config.setString("-keyphrase", phrase);
        config.setString("-kws_threshold", properties.getProperty("threshold", "1").trim());
        try {
            decoder = new Decoder(config);
        } catch (RuntimeException e) {
            throw new IOException(e.getMessage(), e);
        }
        model = properties;
        values.put("samples-per-second", SnsrStream.SAMPLE_RATE);
    }

    private static InputStream open(String path) throws IOException {
        Context context = Snsr.context();
        if (path.startsWith("assets/") && context != null) {
            return context.getAssets().open(path.substring("assets/".length()));
        }
        return new FileInputStream(path);
    }

    /** A dictionary file of the phrase's words only, from the model's dictionary. */
    private static File phraseDictionary(String phrase) throws IOException {
        Set<String> words = new HashSet<String>(Arrays.asList(phrase.split("\\s+")));
        File file = File.createTempFile("snsr", ".dict");
        file.deleteOnExit();
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(MODEL_DIR + "/cmudict-en-us.dict"), StandardCharsets.UTF_8));
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                String word = line.split("[\\s(]", 2)[0];
                if (words.contains(word)) {
                    writer.write(line);
                    writer.write('\n');
                }
            }
        } finally {
            reader.close();
            writer.close();
        }
        return file;
    }

    public synchronized void require(String key, String value) throws IOException {
        if (model == null || !value.equals(model.getProperty(key))) {
            throw new IOException("model does not have " + key + "=" + value);
        }
    }

    public synchronized void setStream(String key, SnsrStream stream) {
        this.stream = stream;
    }

    public synchronized void setHandler(String key, Listener listener) {
        handlers.put(key, listener);
    }

    public synchronized int getInt(String key) {
        return ((Number) value(key)).intValue();
    }

    public synchronized double getDouble(String key) {
        return ((Number) value(key)).doubleValue();
    }

    public synchronized String getString(String key) {
        return String.valueOf(value(key));
    }

    private Object value(String key) {
        Object value = values.get(key);
        if (value == null) {
            throw new IllegalArgumentException("no value for " + key);
        }
        return value;
    }

    private SnsrRC call(String key) {
        Listener listener;
        synchronized (this) {
            listener = handlers.get(key);
        }
        return listener == null ? SnsrRC.OK : listener.onEvent(this, key);
    }

    public void run() throws IOException {
        if (decoder == null || stream == null) {
            throw new IOException("no model or no audio stream");
        }
        short[] buffer = new short[SnsrStream.SAMPLE_RATE / 10];
        long samples = 0;
        long speechBegin = 0;
        boolean inSpeech = false;
        double[] energy = new double[4]; // sum and count of squares in speech, then out of speech
        decoder.startUtt();
        try {
            while (true) {
                int read = stream.read(buffer);
                decoder.processRaw(buffer, read, false, false);
                boolean speech = decoder.getInSpeech();
                if (speech && !inSpeech) {
                    speechBegin = samples;
                }
                inSpeech = speech;
                for (int i = 0; i < read; i++) {
                    energy[inSpeech ? 0 : 2] += (double) buffer[i] * buffer[i];
                }
                energy[inSpeech ? 1 : 3] += read;
                samples += read;
                synchronized (this) {
                    values.put("sample-count", (double) samples);
                }
                if (call("^sample-count") != SnsrRC.OK) {
                    break;
                }
                Hypothesis hypothesis = decoder.hyp();
                if (hypothesis != null) {
                    double signal = decibels(energy[0], energy[1]);
                    double noise = decibels(energy[2], energy[3]);
                    synchronized (this) {
                        values.put("text", hypothesis.getHypstr().trim());
                        values.put("begin-ms", speechBegin * 1000.0 / SnsrStream.SAMPLE_RATE);
                        values.put("end-ms", samples * 1000.0 / SnsrStream.SAMPLE_RATE);
                        values.put("confidence-score", (double) hypothesis.getBestScore());
                        values.put("signal-energy", signal);
                        values.put("noise-energy", noise);
                        values.put("snr", signal - noise);
                    }
                    if (call("^result") != SnsrRC.OK) {
                        break;
                    }
                    decoder.endUtt();
                    decoder.startUtt();
                }
            }
        } finally {
            decoder.endUtt();
        }
    }

    private static double decibels(double sumOfSquares, double count) {
        return 10 * Math.log10(1 + (count > 0 ? sumOfSquares / count : 0));
    }

    public synchronized void release() {
        if (decoder != null) {
            decoder.delete();
            decoder = null;
        }
        if (dictionary != null) {
            dictionary.delete();
            dictionary = null;
        }
    }
}
