package com.cydara.mmi.embcomponent.voice.speech;

import java.io.File;
import java.io.IOException;

import edu.cmu.pocketsphinx.Config;
import edu.cmu.pocketsphinx.Decoder;

/**
 * Builds a CuemeSpeechRecognizer: the decoder's acoustic model, dictionary and other options.
 */
public class CuemeSpeechRecognizerSetup {

	private final Config config;

	private CuemeSpeechRecognizerSetup(Config config) {
		this.config = config;
	}

	public static CuemeSpeechRecognizerSetup defaultSetup() {
		return new CuemeSpeechRecognizerSetup(Decoder.defaultConfig());
	}

	public CuemeSpeechRecognizerSetup setAcousticModel(File model) {
		// "-hmm" takes the path of the acoustic model.
		config.setString("-hmm", model.getPath());
		return this;
	}

	public CuemeSpeechRecognizerSetup setDictionary(File dictionary) {
		// "-dict" takes the path of the pronunciation dictionary.
		config.setString("-dict", dictionary.getPath());
		return this;
	}

	/**
	 * The key goes to the decoder as it is, so it must be a decoder option name.
	 */
	public CuemeSpeechRecognizerSetup setBoolean(String key, boolean value) {
		config.setBoolean(key, value);
		return this;
	}

	/** A recognizer with a decoder of this setup; IOException when the decoder cannot be made. */
	public CuemeSpeechRecognizer getRecognizer() throws IOException {
		// All settings must be made before this call. Each call builds a new decoder from this
		// config.
		return new CuemeSpeechRecognizer(config);
	}
}
