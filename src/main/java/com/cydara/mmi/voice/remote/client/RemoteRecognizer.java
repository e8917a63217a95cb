/*
 * Connects a local audio recorder to a remote recognition server behind the voice adapter
 * interface. Host calls such as prepare, grammar changes and unprepare are queued on a
 * RecognizerEventThread worker. That worker posts them over HTTP and hands each one back through
 * onWorkerEvent, where the replies become handler events. startRecognize takes the recorder lock
 * and starts recording, and recognize or stopRecognize stops it. The recorder's recordStopped
 * callback then fetches the audio, releases the lock and queues the bytes for recognition unless
 * the stop was an abort. init must run first because it creates the logger, recorder and worker,
 * and registerEventHandler must run before any callback raises an event.
 */
package com.cydara.mmi.voice.remote.client;

import com.cydara.cueme.platform.InvalidLockException;
import com.cydara.cueme.platform.audio.AudioEncoding;
import com.cydara.cueme.platform.audio.AudioRecorder;
import com.cydara.cueme.platform.audio.IRecorderCallback;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.PropertyReader;
import com.cydara.mmi.voice.events.GrammarList;
import com.cydara.mmi.voice.events.RecognitionResult;
import com.cydara.mmi.voice.events.VoiceEvent;
import com.cydara.mmi.voice.adapter.IMMIRecognizer;
import com.cydara.mmi.voice.adapter.IMMIRecognizerEventsHandler;
import com.cydara.mmi.voice.remote.client.worker.RecognizerEventThread;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONObject;

public class RemoteRecognizer implements IRecorderCallback,IMMIRecognizer{
	
	/**
	 * Receives every event raised here; it must be set before any recorder or worker callback
	 * arrives.
	 */
	private IMMIRecognizerEventsHandler	eventHandler	;
	/**
	 * Token from recorder.acquireLock; non-null means this object holds the recorder lock, and it
	 * is passed to every start, stop, getAudio and release call.
	 */
	private Object mRecorderToken =null;
	/**
	 * Set true only by the recordStarted callback, not by startRecognize, so recognize is refused
	 * until the recorder confirms the start.
	 */
	private boolean mRecording =false;
	/**
	 * Set as soon as a non-null prepare URI is queued, before the server has answered.
	 */
	private boolean mPrepared=false;
	private RecognizerEventThread _worker;
	private Logger logger = null;
	/**
	 * Public because the worker reads it to send the encoding parameters with prepare; init
	 * replaces it when the recorder.encoding property is set.
	 */
	public AudioEncoding encoding = AudioEncoding.ENCODING_MICROSOFT_GSM_61;
	private AudioRecorder recorder = null;
	/**
	 * The acquire loop runs for i = 0 and 1, so at most two attempts are made.
	 */
	private static final int DEFAULT_RETRY_COUNT = 1;
	/**
	 * Set by stopRecognize so that recordStopped reports an abort and discards the audio; cleared
	 * by startRecognize and after each stop.
	 */
	private boolean aborted = false;
	
	
	/**
	 * Stores the token on success; any exception is logged and false is returned, leaving the
	 * token unchanged.
	 */
	private boolean acquireRecorderLock() {

		boolean acquired = false;
		try {
			
			mRecorderToken = recorder.acquireLock();
			acquired = true;
		} catch (Exception ex) {
			logger.error(ex);
		}
		return acquired;

	}

	

	public RemoteRecognizer() {

	}

	
	@Override
	public void init(Hashtable<String, Object> params) {
		logger = (Logger) params.get("Logger");
		String encString = PropertyReader.getProperty("recorder.encoding");
		int bits = PropertyReader.getIntegerProperty("recorder.bits", 8);
		int rate = PropertyReader.getIntegerProperty("recorder.rate", 8000);
		int channel = PropertyReader.getIntegerProperty("recorder.channel", 1);
		
		// Without the property the default encoding stays; if the constructor throws, the error is
		// logged and the default is also kept (bits 8, rate 8000, channel 1 are only used here).
		if (encString != null) {
			try {
				encoding = new AudioEncoding(encString, bits, rate, channel);
			} catch (Exception ex) {
				logger.error(ex);
			}
		}
		// The recorder records in the encoding the server is told of at prepare.
		recorder = new AudioRecorder(this, encoding, logger);
		
		// The worker is created after the logger is set, because setParent reads getLogger for the
		// worker's own logging.
		_worker = new RecognizerEventThread();
		_worker.setParent(this);
		_worker.start();
	}
	
	
	public Logger getLogger(){
		return logger;
	}
	
	
	
	@Override
	public boolean isLocal() {
		
		return false;
	}



	@Override
	public void registerEventHandler(IMMIRecognizerEventsHandler eventHandler) {
		this.eventHandler = eventHandler;
		
	}
	
	
	@Override
	public void prepare(String serverURI) {
		
		// A null URI is ignored and the recognizer stays unprepared; queuePrepare also drops
		// everything still queued on the worker.
		if(serverURI != null) {
			_worker.queuePrepare(serverURI);
			mPrepared = true;
		}
	}
	
	
	@Override
	public void unprepare() {
		
		logger.debug("Voice Component : Handling Unprepare Event.");

		// The flags are cleared first so that startRecognize and recognize are refused at once;
		// queueUnprepare then drops any queued grammar changes or audio.
		mPrepared = false;
		mRecording = false;
		
		stopRecognize();
		
		_worker.queueUnprepare();
		
	}
	
	
	@Override
	public void addGrammar(String baseUri, String uri) {
		
		if(!mPrepared) {
			// This is Allowed.
		}
		
		// Grammar changes may be queued while unprepared, but a later prepare clears the worker
		// queue and drops them.
		_worker.queueAddGrammar(baseUri, uri);
	}
	
	
	@Override
	public void startRecognize(JSONObject props){
		
		// Reset so that a stop during this recording counts as complete unless stopRecognize is
		// called.
		aborted = false;
		if(mPrepared && !mRecording) {
			
			// Stops early once a token is held, including one kept from an earlier recording.
			for(int i = 0; i<=DEFAULT_RETRY_COUNT; i++) {
				if(mRecorderToken !=null)
					break;
				acquireRecorderLock();
			}
			
			// Without the lock nothing is recorded and no event is raised.
			if(mRecorderToken ==null)
				return;
				
			// -1 stands for "not started": it stays so if startRecording throws, and then the
			// finally block gives the lock back; any other result keeps the lock until
			// recordStopped or errorInRecording.
			int result = -1;
			try {
				logger.debug("Start Record : props : %s",props);
				result = recorder.startRecording(mRecorderToken,props);
				
				logger.debug("Start Record STatus : %s",result);
				
			}catch(Exception ex) {
				logger.error("Got an exception while doing start record.");
			}finally {
						
				if(mRecorderToken !=null && result == -1) {
					releaseRecorderLock();
				}
				
			}
		} else {
			logger.error("Start Record : Either Voice component uninitialized or it is already recording.");
		}
		
	}

	
	
	@Override
	public void recognize(JSONObject props) {
		logger.debug("RemoteRecognizer :: recognize() : props : %s",props);
		
		// Recognition itself follows from the recordStopped callback, which queues the captured
		// audio.
		if(mPrepared && mRecording) {
			
			stopRecording(props);
			
			
		} else {
			logger.error("Recognize : Either Voice component uninitialized or it is not recording.");
			
		}
	}

	
	
	
	/**
	 * Only asks the recorder to stop; the outcome arrives through recordStopped, and an
	 * InvalidLockException is just logged at debug level.
	 */
	private void stopRecording(JSONObject props) {
		
		logger.debug("RemoteRecognizer :: stopRecording() : props : %s",props);
		int status = -2;
		try {
			
			recorder.stopRecording(this.mRecorderToken, props);
			
			
		}catch(InvalidLockException ex) {
			logger.debug("Stop Record Failed : return=%s exeption : %s",status,ex.getMessage());
		}
	}
	
	
	
	@Override
	public void removeAllGrammars() {
		
		if(!mPrepared) {
			// This is Allowed.
		}
		
		_worker.queueRemoveAllGrammars();
	}
	
	
	
	@Override
	public void removeGrammar(String baseUri, String uri) {
		
		if(!mPrepared) {
			// This is Allowed.
		}
		
		_worker.queueRemoveGrammar(baseUri,uri);
		
	}
	
	
	// Event types: 1001 prepare, 1004 add grammar, 1006 remove grammar,
	// 1007 remove all grammars, 1091 recognition result
	public void onWorkerEvent(VoiceEvent _event) {
		
		// Called on the worker thread after each executed event, so every handler event from here
		// comes from that thread; add and remove batches raise one status per grammar, all with
		// the batch's success flag.
		if(_event.getEventType() ==1004  || _event.getEventType() == 1006) {
			Vector<String> grammars = ((GrammarList)_event).getGrammars();
			
			if (grammars !=null && grammars.size() >0) {
				
				for(int i=0;i< grammars.size();i++) {
					
					String grammar = grammars.elementAt(i);
					
					if(_event.getEventType() ==1004){
						eventHandler.raiseAddGrammarStatusEvent(grammar,_event.isSuccessful());
					} else {
						eventHandler.raiseRemoveGrammarStatusEvent(grammar,_event.isSuccessful());
					}
				}
			}	
		} else if(_event.getEventType() ==1007 ) {
			// Remove-all reports once, with a null grammar.
			eventHandler.raiseRemoveAllGrammarsStatusEvent(null,_event.isSuccessful());
		}
		else {
			
			// Processing complete is raised for every recognition event, successful or not, before
			// the success check.
			if(_event.getEventType() ==1091 ) {
				// Raise Processing Complete Event
				logger.debug("Raise ProcessingComplete Event");
				
				eventHandler.raiseProcessingCompleteEvent();
				
					
				
			} 
			
			// executeEvent marks an event successful only on an HTTP 200 reply; failed events
			// raise nothing more.
			if(!_event.isSuccessful()){
				
				
				logger.debug("Error :: Event is not Successfull : type=%s",_event.getEventType());
						
						return;
					
				
				
			} else {
				// Only prepare and recognition results raise events here; unprepare (1002) and
				// record-started (1008) raise nothing.
				if(_event.getEventType() ==1001 ) {
					
					
					eventHandler.raiseReadyEvent();
					
				} else if(_event.getEventType() ==1091 ) {
				
					RecognitionResult result = (RecognitionResult) _event;
					
					// RESULT_UNKNOWN, RESULT_NONE and any other code fall through without an
					// event.
					switch(result.getRecognitionStatus()) {
						
						case RecognitionResultType.RESULT_HELP:
							 eventHandler.raiseHelpEvent();
							 break;
						case RecognitionResultType.RESULT_MATCH:
							
							
							Hashtable<String,String> params = result.getResults();  
							
							// Each key/value pair is raised in Hashtable enumeration order, which
							// is unspecified; when the results are null, not even the completion
							// event is raised.
							if(params !=null) {
								
								Enumeration<String> keys = params.keys();
								while(keys.hasMoreElements()) {
									String key=keys.nextElement();
									String value = params.get(key);
									
									eventHandler.raiseVoiceResultEvent(key,value);
								}
							
								eventHandler.raiseVoiceResultsCompleteEvent();
							}
							
							break;
						case RecognitionResultType.RESULT_NO_INPUT:
							  eventHandler.raiseNoInputEvent();
							  break;
						case RecognitionResultType.RESULT_NO_MATCH:
							
							 eventHandler.raiseNoMatchEvent();
							 break;
						
							
							
					}	
				}
				
				
			}
		}
		
		
	}
	
	@Override
	public void errorInRecording(String msg) {
		
		logger.debug("ERROR :  errorInRecording. Msg = %s",msg);
		// The lock is released, which also clears mRecording, before the handler hears of the
		// error.
		releaseRecorderLock();
		eventHandler.raiseRecordingErrorEvent(msg);
		
	}
	@Override
	public void recordStarted() {
		
		logger.debug("Voice :: Raise Record Started Event: ");
		mRecording = true;
		eventHandler.raiseRecordingStartedEvent();
		
		
		// Tells the worker to post a record-started request (1008) to the server.
		_worker.queueRecordStarted();
		
		
	}
	@Override
	public void recordStopped() {
		logger.debug("Voice :: Raise Record Stopped Event: ");
		mRecording = false;
		
		byte[] bytes = null;
		
		// On abort the audio is never fetched, so nothing is sent; otherwise getAudio runs before
		// the release below because it needs the token.
		if(aborted) {
			eventHandler.raiseRecordingAbortedEvent();
		}else {
			
			eventHandler.raiseRecordingCompleteEvent();
			try {
				bytes = recorder.getAudio(this.mRecorderToken);
			}catch(InvalidLockException ex) {
				logger.error(ex);
			}
		}
		releaseRecorderLock();
		aborted = false;
		
		// Null bytes, from an abort or a failed getAudio, mean no processing event and no
		// recognition request.
		if(bytes != null) {
			eventHandler.raiseProcessingEvent();
			_worker.queueAudio(bytes);
		}
		
	}
	
	
	
	@Override
	public void unInit() {
		try {
			// The worker loop is told to stop before unprepare stops any recording and queues the
			// unprepare.
			_worker.setRunning(false);
			unprepare();
		}catch(Exception ex) {
			logger.error(ex);
		}
	}
	
	/**
	 * The token and mRecording are cleared only when releaseLock succeeds; on InvalidLockException
	 * the token is kept.
	 */
	private void releaseRecorderLock(){
		if(this.mRecorderToken != null){
			try{
				this.recorder.releaseLock(this.mRecorderToken);
				this.mRecorderToken = null;
				this.mRecording = false;
			} catch ( InvalidLockException ex ){
				logger.error("RemoteRecognizer : releaseLock() free up record token, exception %s",ex.toString());
			}
			
		}
	}
	
	@Override
	public boolean relinquishRecorderLock() {
		logger.debug("RemoteRecognizer : relinquishLock(): return false");
		return false;
	}

	@Override
	public void recorderLockRelinquished() {
		logger.debug("RemoteRecognizer : lockRelinquished()");
		// The lock has been taken away, so the token is forgotten without calling releaseLock.
		this.mRecorderToken = null;
		logger.debug("RemoteRecognizer : lockRelinquished() : mRecorderToken_=%s",this.mRecorderToken);
	}

	@Override
	public void recorderLockReacquired(Object token) {
		logger.debug("RemoteRecognizer : lockReacquired() : lock:%s",token);
		// A returned lock is released at once, so the next startRecognize acquires a fresh one.
		this.mRecorderToken = token;
		logger.debug("RemoteRecognizer : lockReacquired() : releasing lock");
		this.releaseRecorderLock();
	}


	@Override
	public void stopRecognize() {
		// Set before stopping so that recordStopped raises the aborted event and skips the audio.
		aborted = true;
		stopRecording((JSONObject)null);
		
	}
}
