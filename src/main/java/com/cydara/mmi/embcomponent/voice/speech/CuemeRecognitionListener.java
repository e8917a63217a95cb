package com.cydara.mmi.embcomponent.voice.speech;

/**
 * Callbacks of the embedded recognizer, delivered on the main thread.
 */
public interface CuemeRecognitionListener {

	/**
	 * Begin and end follow changes of the decoder's in-speech flag, one event per change.
	 */
	void onBeginningOfSpeech();

	void onEndOfSpeech();

	/** The hypothesis changed while listening. */
	void onPartialResult(CuemeHypothesis hypothesis);

	/** The final hypothesis after stop(); its hypothesis is null when nothing was recognized. */
	void onResult(CuemeHypothesis hypothesis);

	/**
	 * For example, the recorder failed to start or a read failed, or the decoder threw.
	 */
	void onError(Exception error);

	void onTimeout();
}
