/*
 * Listens to the audio device on a background thread and hands the recognized phrase to a listener
 * as JSON text. start() launches a thread that runs doPhraseSpot, then polls every 100 ms until
 * isRunning() turns true or the thread posts an activation error. doPhraseSpot loads the model,
 * registers this object for the result and sample-count events, and blocks in session.run().
 * onEvent returns STOP on a result or a stop request, and TIMED_OUT when too many samples pass.
 * The volatile flags mRunning and mStopRequested are shared between the calling thread and the
 * recognition thread.
 */
package com.cydara.eva.voice.support;

import com.cydara.mmi.log.Logger;
import com.veldenia.speech.snsr.SnsrRC;
import com.veldenia.speech.snsr.SnsrSession;
import com.veldenia.speech.snsr.SnsrStream;

import java.io.IOException;

import org.json.JSONObject;

public class PhraseSpot implements SnsrSession.Listener {
	private String mModelPath;
	private int mSampleRate;
	private Thread mRecogThread;
	/**
	 * Seconds of audio allowed since the last result, because it is multiplied by
	 * samples-per-second. Zero turns the timeout check off.
	 */
	private double mTimeout;
	/**
	 * Sample count at the last result; the timeout window is measured from this point.
	 */
	private double mSamplesTimeoutBegin;
	/**
	 * Most recent value of the session's sample-count, updated only while a timeout is configured.
	 */
	private double mSamples;
	
	/**
	 * Set by the recognition thread just before session.run(). Cleared when the run ends, when it
	 * fails, or by stop().
	 */
	private volatile boolean 	mRunning = false;
	/**
	 * Set by stop() and cleared by start(); the sample-count handler ends the session while it is set.
	 */
	private volatile boolean 	mStopRequested = false;
	private Logger mLogger_ = null;
	private IPhraseSpotRecogntionListener mListener_ = null;
	/**
	 * Message from an IOException or Error caught on the recognition thread. start() polls it and
	 * rethrows it as an Exception.
	 */
	private String mActivateError_ = null;
	/**
	 * JSON built by the result handler and delivered only after the session and audio are
	 * released.
	 */
	private JSONObject mResult_ = null;
	
	public PhraseSpot(String model,double timeout,IPhraseSpotRecogntionListener listener,Logger logger){
		this.mModelPath = model;
		this.mTimeout = timeout;
		this.mSamplesTimeoutBegin = 0;
		this.mSamples = 0;
		
		this.mLogger_ = logger;
		this.mListener_ = listener;
	}
	
	public void setModelPath(String model){
		this.mModelPath = model;
	}
	
	public void setListener(IPhraseSpotRecogntionListener listener){
		this.mListener_ = listener;
	}
	
	/**
	 * mRunning turns true only after the model has loaded and the handlers are set, so a true
	 * result means the engine is active and not merely that the thread exists.
	 */
	public boolean isRunning(){
		if ( mRecogThread == null || !mRecogThread.isAlive() || !mRunning ){
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * Synchronized with stop(). Returns true if the engine is already running or becomes active in
	 * time. Throws the thread's error message, or a timeout after 20 checks.
	 */
	public synchronized boolean start() throws Exception {
		mLogger_.debug("PhraseSpot : start() : begin");
		if ( !this.isRunning()){
			// Resets shared state before the new thread starts, so an error or sample count left
			// from an earlier run cannot end this wait early or skew the timeout.
			mRunning = false;
			mStopRequested = false;
			mActivateError_ = null;
			mSamplesTimeoutBegin = 0;
			mSamples = 0;
			
			boolean isActivated_ = false;
			
			mLogger_.debug("PhraseSpot : start() : starting reco thread...");
			mRecogThread = new Thread(new Runnable() {
		        @Override
		        public void run() {
		        	try {
		        		mLogger_.debug("PhraseSpot : start()#recoThread : running phraseSpot...");
		        		doPhraseSpot();
		        		mLogger_.debug("PhraseSpot : start()#recoThread : running phraseSpot...Exited!");
		        	}catch ( Exception e ){
		        		mLogger_.error("PhraseSpot : start()#recoThread : running phraseSpot...exception %s",e);
		        	}catch ( Error e ) {
		        		mLogger_.error("PhraseSpot : start()#recoThread : running phraseSpot...error %s",e);
		        	}
		        }
		    });
			mRecogThread.start();
			
			// 20 attempts with a 100 ms sleep each gives roughly the 2 seconds named in the
			// exception below.
			final int MAX_COUNT = 20;
			int attempt = 0;
			mLogger_.debug("PhraseSpot : start() : waiting reco engine activation...");
			while ( attempt < MAX_COUNT ){
				// The error is checked before the running flag, so a model-load failure reports
				// its own message and not the generic timeout.
				if ( mActivateError_ != null ){
					mLogger_.debug("PhraseSpot : start() : waiting reco engine activation...activation error : " + mActivateError_);
					throw new Exception(mActivateError_);
				}
				
				isActivated_=isRunning();
				if ( !isActivated_){
					// Check again and again...
					attempt++;
					mLogger_.trace("OKEVAPhraseDetector : start() : checking attempt#" + attempt);
					try { Thread.sleep(100); }catch (Exception e){mLogger_.error("OKEVAPhraseDetector : start() : thread.sleep exception : " + e.getMessage());};
				}else{
					mLogger_.debug("OKEVAPhraseDetector : start() : okeva recorder activated and running.");
					break;
				}
			}
			mLogger_.debug("OKEVAPhraseDetector : start() : waiting for okeva activation status...done : isActivated=" + isActivated_);
			if ( !isActivated_ ){
				throw new Exception("Failed to activate okeva, Max wait 2 seconds elapsed.");
			}
			mLogger_.debug("OKEVAPhraseDetector : start() : end : isActivated="+isActivated_);
			return isActivated_;
		}else{
			mLogger_.debug("PhraseSpot : start() : reco thread is already running.");
		}
		
		return true;
	}
	/**
	 * Only clears the run flag and requests a stop; the session ends on its next sample-count event, which returns STOP,
	 * so join waits for that.
	 */
	public synchronized void stop(){
		mLogger_.debug("PhraseSpot : stop() : begin");
		// If the thread has already finished, nothing is done and the reference is kept;
		// isRunning() still reports false because the thread is not alive.
		if ( mRecogThread != null && mRecogThread.isAlive() ){
			mLogger_.debug("PhraseSpot : stop() : stopping reco thread...");
			mStopRequested = true;
			mRunning = false;
			try{
				mRecogThread.join();
				// The reference is cleared only after join returns. An interrupted join leaves it
				// set.
				mRecogThread = null;
			}catch ( InterruptedException e ){}
			catch ( Error e ){}
			mLogger_.debug("PhraseSpot : stop() : stopping reco thread...done");
		}
		mLogger_.debug("PhraseSpot : stop() : end");
	}
	
	private SnsrRC doPhraseSpot(){
		mLogger_.debug("PhraseSpot : doPhraseSpot() : begin : modelPath=%s",mModelPath);
		
		// The stream and session are created outside the try block so that both are released even
		// when loading or running fails.
		SnsrStream audio = SnsrStream.fromAudioDevice();
		SnsrSession session = new SnsrSession();
		
		mResult_ = null;
		try {
			mLogger_.trace("PhraseSpot : doPhraseSpot() : loading model=%s...",mModelPath);
			session.load(mModelPath);
			mLogger_.trace("PhraseSpot : doPhraseSpot() : loading model=%s...done",mModelPath);
			session.require( "task-type", "phrasespot" );
			session.setStream("->audio-pcm", audio);
			session.setHandler("^result", this);
			// The rate is read after the model loads. onEvent multiplies the timeout by it to
			// convert seconds into samples.
			mSampleRate = session.getInt( "samples-per-second");
			session.setHandler("^sample-count",this);
			
			
			mLogger_.debug("PhraseSpot : doPhraseSpot() : running...");
			// This is set only once setup has succeeded, because start() treats it as the
			// activation signal.
			mRunning = true;
			session.run();
			mLogger_.debug("PhraseSpot : doPhraseSpot() : running...ended.");
	    } catch (IOException e) {
	    	mRunning = false;
	    	// The message is published for start()'s polling loop, which throws it to the caller.
	    	mActivateError_ = e.getMessage();
        	mLogger_.error("PhraseSpot : doPhraseSpot() : running...exception %s",e);
	    } catch (Error e){
        	mRunning = false;
	    	mActivateError_ = e.getMessage();
        	mLogger_.error("PhraseSpot : doPhraseSpot() : running...error %s",e);
        }
		
		// The flag is cleared before the "stopped" event is dispatched, so isRunning() is already
		// false while cleanup runs.
		mRunning = false;
		onEvent(session,"stopped");
		
		mLogger_.debug("PhraseSpot : doPhraseSpot() : releasing session...");
		session.release();
		mLogger_.debug("PhraseSpot : doPhraseSpot() : releasing session...done");
		mLogger_.debug("PhraseSpot : doPhraseSpot() : releasing audio...");
		audio.release();
		mLogger_.debug("PhraseSpot : doPhraseSpot() : releasing audio...done");
		// The listener runs on the recognition thread, after the session and audio are released,
		// and only when a result was captured.
		if ( mResult_ != null ){
			if ( mListener_ != null ){
				mLogger_.debug("PhraseSpot : doPhraseSpot() : raising result : " + mResult_.toString());
				mListener_.onPhraseSpot(mResult_.toString());
			}
		}
		
		mResult_ = null;
		
		mLogger_.debug("PhraseSpot : doPhraseSpot() : end : session");
		return SnsrRC.OK;
	}
	
	@Override
	public SnsrRC onEvent( SnsrSession s, String key ){
		SnsrRC rc = SnsrRC.OK;
		
		if ( "^sample-count".equals( key ) ){
			// The stop check comes first, so stop() ends the session even when no timeout is
			// configured.
			if ( !mRunning || mStopRequested )
				rc = SnsrRC.STOP;
			else if ( mTimeout == 0 )
				; // No timeout configured.
			else{
				// Check for timeout.
				mSamples = s.getDouble("sample-count");
				// Example: with mTimeout 5 and a rate of 16000, the limit is 80000 samples. A
				// count of 80001 since the last result returns TIMED_OUT.
				double elapsedSamples = mSamples - mSamplesTimeoutBegin;
				
				if (  elapsedSamples > (mTimeout * mSampleRate ) ){
					mLogger_.debug("PhraseSpot : onEvent() :  Phrase spot timed out." );
					rc = SnsrRC.TIMED_OUT;
				}
			}
		}else{
		 if ( "^result".equals( key ) ){
		    	// The timeout window restarts from the latest sample count seen.
		    	mSamplesTimeoutBegin = mSamples;
		    	
		    	JSONObject result = new JSONObject();
		    	// If a getter throws, the fields after it are skipped, but the partial result is
		    	// still stored below.
		    	try {
		    		result.putOpt("beginMs", s.getDouble("begin-ms"));
		    		result.putOpt("endMs", s.getDouble("end-ms"));
		    		result.putOpt("confidenceScore", s.getDouble( "confidence-score"));
		    		result.putOpt("signalEnergy", s.getDouble( "signal-energy"));
		    		result.putOpt("noiseEnergy", s.getDouble( "noise-energy"));
		    		result.putOpt("snr", s.getDouble( "snr"));
		    		result.putOpt("text", s.getString( "text"));
		    	}catch ( Exception e ){
		    		mLogger_.error("PhraseSpot : onEvent()#result : costructing result error " + e.toString());
		    	}
		    	mLogger_.debug("PhraseSpot : onEvent() : " + result.toString());
		    	mResult_ = result;
		    	// STOP ends session.run() after the first result, so each run delivers at most one
		    	// phrase.
		    	rc = SnsrRC.STOP;
		    }else if ( "stopped".equals(key)){
		    	mLogger_.debug("PhraseSpot : onEvent()#stopped : recognizer stopped.");
		    	rc = SnsrRC.OK;
		    }
		    else{
		    	// Unknown keys are logged and answered with OK.
		    	mLogger_.debug("PhraseSpot : onEvent() : Failed to implement handler for: " + key );
		    }
		}
		return rc;
	}
}
