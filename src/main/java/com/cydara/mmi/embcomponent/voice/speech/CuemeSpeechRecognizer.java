package com.cydara.mmi.embcomponent.voice.speech;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import edu.cmu.pocketsphinx.Config;
import edu.cmu.pocketsphinx.Decoder;
import edu.cmu.pocketsphinx.Hypothesis;

/**
 * Listens to the microphone (16 kHz mono PCM from AudioRecord) on a thread of its own and decodes
 * it with one search at a time. The listeners registered when an event is delivered hear of speech
 * begin and end, changed hypotheses, the final result after stop() and errors, on the main thread.
 */
public class CuemeSpeechRecognizer {

	private static final int SAMPLE_RATE = 16000;
	/**
	 * 16000 / 10 = 1600 samples, so each read covers 100 ms of audio.
	 */
	private static final int BUFFER_SAMPLES = SAMPLE_RATE / 10;

	private final Decoder decoder;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<CuemeRecognitionListener> listeners = new ArrayList<CuemeRecognitionListener>();
	/**
	 * Each listening's thread also serves as its session token. Posted events check it on the main
	 * thread, so it is volatile.
	 */
	private volatile Thread recognizerThread;
	private volatile String grammarId;

	CuemeSpeechRecognizer(Config config) throws IOException {
		try {
			decoder = new Decoder(config);
		} catch (RuntimeException e) {
			// Decoder failures are thrown as RuntimeException. Wrapping them here leaves callers
			// of getRecognizer one checked type to handle.
			throw new IOException(e.getMessage(), e);
		}
	}

	public void addListener(CuemeRecognitionListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public void removeListener(CuemeRecognitionListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	/** Registers the search's grammar (JSGF) or keyword list file under the search's id. */
	public void addCuemeSearch(SpeechModuleSearch search) {
		String type = search.getType();
		// Both "keyword" and "KWS" select keyword spotting. Any other type, null included, is read
		// as a JSGF file.
		if ("keyword".equals(type) || "KWS".equals(type)) {
			decoder.setKws(search.getId(), search.getGrammarUrl());
		} else {
			decoder.setJsgfFile(search.getId(), search.getGrammarUrl());
		}
	}

	/** Starts listening with the search; false when already listening. */
	public synchronized boolean startListening(SpeechModuleSearch search) {
		// Only one listening runs at a time. The field is cleared only by stop, cancel or
		// shutdown.
		if (recognizerThread != null) {
			return false;
		}
		// The search must be set before the thread starts the utterance.
		decoder.setSearch(search.getId());
		grammarId = search.getId();
		// The thread keeps its own search id, so its partial results name the search they came
		// from.
		recognizerThread = new RecognizerThread(grammarId);
		recognizerThread.start();
		return true;
	}

	private synchronized boolean stopRecognizerThread() {
		if (recognizerThread == null) {
			return false;
		}
		// The loop checks the interrupt flag between reads. Join therefore waits for at most one
		// 100 ms read, endUtt and the recorder release. After join the decoder is no longer in use
		// by the thread.
		recognizerThread.interrupt();
		try {
			recognizerThread.join();
		} catch (InterruptedException e) {
			// This keeps the caller's interrupt flag, which the catch would otherwise clear.
			Thread.currentThread().interrupt();
		}
		// Clearing the field turns this session's events that are still queued into stale ones, so
		// they are dropped.
		recognizerThread = null;
		return true;
	}

	/** Stops listening and delivers the final result; false when not listening. */
	public boolean stop() {
		synchronized (this) {
			boolean stopped = stopRecognizerThread();
			if (stopped) {
				// The hypothesis is read after join, so the thread's endUtt has run. It is posted
				// with no session, because recognizerThread is already null and a session check
				// would drop it.
				post(null, new CuemeHypothesis(decoder.hyp(), grammarId), true);
			}
			return stopped;
		}
	}

	/** Stops listening without a result; false when not listening. */
	public boolean cancel() {
		// No result is posted, and events of this session still queued are dropped.
		return stopRecognizerThread();
	}

	/** The search of the current or last listening, null before the first. */
	public String getGrammarId() {
		return grammarId;
	}

	public void shutdown() {
		// The thread must have stopped using the decoder before delete.
		cancel();
		decoder.delete();
	}

	/**
	 * Events of a listening (session) are dropped once it has been stopped or cancelled; the final
	 * result (no session) is always delivered.
	 */
	private void post(final Thread session, final CuemeHypothesis hypothesis, final boolean isFinal) {
		mainHandler.post(new Runnable() {
			public void run() {
				if (session != null && session != recognizerThread) {
					return;
				}
				// A copy lets listeners add or remove listeners inside a callback.
				for (CuemeRecognitionListener listener : listenersCopy()) {
					if (isFinal) {
						listener.onResult(hypothesis);
					} else {
						listener.onPartialResult(hypothesis);
					}
				}
			}
		});
	}

	private void postSpeech(final Thread session, final boolean inSpeech) {
		mainHandler.post(new Runnable() {
			public void run() {
				if (session != recognizerThread) {
					return;
				}
				for (CuemeRecognitionListener listener : listenersCopy()) {
					if (inSpeech) {
						listener.onBeginningOfSpeech();
					} else {
						listener.onEndOfSpeech();
					}
				}
			}
		});
	}

	private void postError(final Thread session, final Exception error) {
		mainHandler.post(new Runnable() {
			public void run() {
				if (session != recognizerThread) {
					return;
				}
				for (CuemeRecognitionListener listener : listenersCopy()) {
					listener.onError(error);
				}
			}
		});
	}

	private List<CuemeRecognitionListener> listenersCopy() {
		synchronized (listeners) {
			return new ArrayList<CuemeRecognitionListener>(listeners);
		}
	}

	private final class RecognizerThread extends Thread {

		private final String searchId;

		RecognizerThread(String searchId) {
			super("CuemeSpeechRecognizer");
			this.searchId = searchId;
		}

		@Override
		public void run() {
			AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, BUFFER_SAMPLES * 2 * 4);
			if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
				recorder.release();
				// recognizerThread stays set after this return. A later startListening therefore
				// returns false until stop or cancel.
				postError(this, new IOException("Failed to initialize the recorder. The microphone might be in use."));
				return;
			}
			try {
				decoder.startUtt();
				recorder.startRecording();
				short[] buffer = new short[BUFFER_SAMPLES];
				boolean inSpeech = false;
				String partial = null;
				while (!isInterrupted()) {
					int read = recorder.read(buffer, 0, buffer.length);
					// A negative count is an AudioRecord error code.
					if (read < 0) {
						postError(this, new IOException("Failed to read audio: " + read));
						break;
					}
					if (read > 0) {
						decoder.processRaw(buffer, read, false, false);
						// Only a change of the flag is posted, so begin and end alternate.
						if (decoder.getInSpeech() != inSpeech) {
							inSpeech = !inSpeech;
							postSpeech(this, inSpeech);
						}
						Hypothesis hypothesis = decoder.hyp();
						String text = hypothesis != null ? hypothesis.getHypstr() : null;
						// Only changed, non-null text is posted. A null hypothesis resets partial,
						// so the same text showing up again is posted again.
						if (text != null && !text.equals(partial)) {
							post(this, new CuemeHypothesis(hypothesis, searchId), false);
						}
						partial = text;
					}
				}
				// This is reached after an interrupt or a read error, not after a
				// RuntimeException.
				decoder.endUtt();
			} catch (RuntimeException e) {
				postError(this, e);
			} finally {
				recorder.stop();
				recorder.release();
			}
		}
	}
}
