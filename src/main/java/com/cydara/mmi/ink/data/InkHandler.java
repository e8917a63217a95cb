/*
 * Runs one ink session: it opens the ink shell activity for capture or playback, gathers strokes
 * and recorded audio into the shared InkData, and on capture completion builds the InkML and SMIL
 * text, a thumbnail and the status before telling the container. Playback starts only after the
 * shell reports its canvas ready. The stored InkML and SMIL are parsed back into the storage, then
 * traces are queued on a TracePlayerThread and audio on an InkAudioPlayer with relative delays.
 * Each player's completion callback feeds onTaskComplete. setStorage must come before capture or
 * playback starts, and the cleanup methods null out storage and shell, so later calls need a fresh
 * setStorage.
 */
package com.cydara.mmi.ink.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cydara.cueme.platform.InvalidLockException;
import com.cydara.cueme.platform.audio.AudioEncoding;
import com.cydara.cueme.platform.audio.AudioRecorder;
import com.cydara.cueme.platform.audio.IRecorderCallback;
import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.ink.PriteRia;
import com.cydara.mmi.ink.gui.InkShell;
import com.cydara.mmi.ink.ui.IInkUIDelegate;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.log.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InvalidClassException;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONObject;

/**
 * Handles ink capture, audio recording and ink playback.
 *
 */
public final class InkHandler implements IRecorderCallback {
    /**
     * Current ink data; set by setStorage and nulled by cleanupInkHandler and cancelAndCloseShell,
     * so addTrace, hasInkData, undoLastTrace, getTraceCount and onCanvasReady dereference it and
     * need setStorage to have run first.
     */
    private InkData storage = null;
    
    /**
     * Supplied through setShell; it provides the playback canvas and the screenshot used for the
     * thumbnail, and it is cleaned up, closed and nulled by both cleanup paths.
     */
    private  InkShell shell = null;
    
    /**
     * Container notified of window open and close, capture success or failure, playback completion
     * and UI events; its source id is also used to start the shell activity.
     */
    private PriteRia component = null;
    /**
     * Audio Player thread that is used during playback
     */
    private InkAudioPlayer audioPlayer = null;
    
    /**
     * Play back thread
     */
    private TracePlayerThread tracePlayer = null;
    
    /**
     * Reference time for audio start offsets; only the first setInkStartTime or recordStarted
     * after a reset sets it, and cleanupPlayState clears it.
     */
    private Date inkStartTime = null;
    
    private Class inkUIClass;

    /**
     * Completed ink playback tasks
     */
    private int completedTasks = 0;
    
    /**
     * Total number of ink parts to play
     */
    private int totalTasks = 0; 
    
    /**
     * If in play mode then set true
     */
    private boolean playMode = false;
    
    /**
     * Given by Audio service requester.
     */
    private Object recorderToken = null;

    /**
     * Start time of the current recording.
     */
    private Date recordStartTime;

    /**
     * Fixed to MPEG4 in the constructor and applied to the recorder there; getEncoding only
     * reports it.
     */
    private AudioEncoding encoding = null;
    /**
     * Audio service
     */
    private AudioRecorder recorder = null;

    /**
     * Both completion listeners are created once per handler and both funnel into onTaskComplete,
     * so audio and trace completions share one counter.
     */
    private InkAudioPlayer.PlaybackListener audioListener = new AudioPlayCompleteListener(this);
    
    private TracePlayerThread.TraceCompleteCallback traceListener = new TraceCompleteListener(this);
    
    /**
     * Logger variable
     */
    Logger logger;
    
    private IApplicationContext appContext;
    
    /**
     * Constructor
     */
    public InkHandler(PriteRia component, IApplicationContext context, Class inkUIClass) {
        this.component = component;
        this.appContext = context;
        // The logger has to exist before setInkUIClass runs on the next line, because that setter
        // logs.
        logger = this.appContext.getLogger("com.cydara.cueme.ink.InkHandler");
        setInkUIClass(inkUIClass);
        encoding = AudioEncoding.ENCODING_MPEG4;
        // The recorder gets this handler as its callback, so recordStarted, recordStopped and the
        // lock callbacks below come back here.
        recorder =   new AudioRecorder(this,logger);
        recorder.setEncoding(encoding);
    }

    /**
     * Launch the ink pad.
     */
    private void launchInkShell(byte[] screenShot, boolean playModeFlag, JSONObject configData) {
        logger.debug("Creating Ink Shell : display name : %s", storage.getDisplayMsg());
        logger.debug("InkUtil : getImageOrientation start");
        BitmapFactory.Options imageOptions = InkUtil.decodeImageOptions(screenShot, logger);
        // 7 for portrait images, 6 for landscape images, 0 if the image could not be read
        int imgOrientation;
        // A square image has outHeight equal to outWidth, so it takes the 6 branch; e.g. 600x800
        // (width x height) gives 7, 800x600 gives 6.
        if (imageOptions != null) {
            if (imageOptions.outHeight > imageOptions.outWidth) {
                imgOrientation = 7;
            } else {
                imgOrientation = 6;
            }
        } else {
            imgOrientation = 0;
        }
        logger.debug("InkUtil : getImageOrientation end : %d", imgOrientation);
        
        // Everything the shell activity needs travels in this map through startActivity, including
        // this handler itself under "InkHandler" and the play flag.
        HashMap<String,Object> appState = new HashMap<String, Object>();
        appState.put("InkHandler", this);
        appState.put("logger", logger);
        appState.put("InkUIClass", inkUIClass);
        appState.put("isPlaying", new Boolean(playModeFlag));
        appState.put("imageOrientation", imgOrientation);
        appState.put("displayName", storage.getDisplayMsg());
        // Playback passes null here, so only capture sessions carry "configData".
        if(configData != null) {
        	appState.put("configData", configData);
        }
		try {
			appContext.startActivity(component.getSourceId(), InkShell.class, null, appState);
						
		} catch (InvalidClassException e) {
			// A launch failure is only logged; the caller is not told, and storage stays set.
			logger.error(e);
		}
        
        logger.debug("InkHandler.launchInkshell() : Got shell : %s",
                        (new Date()).getTime());
        
    }

    /**
     * Gets the thumbnail of the ink data.
     */
    private byte[] getThumbnail() {
        // Returns null whenever any step throws, for example with no shell or an undecodable
        // screenshot, and onCaptureComplete stores that null as the thumbnail.
        byte[] thumb = null;
        logger.debug("getting thumbnail..");
        ByteArrayOutputStream os = null;
        try {
            Bitmap screenshot = BitmapFactory.decodeStream(new ByteArrayInputStream(shell.getScreenShot()));
            logger.debug("getThumbnail creating");
            // Scales to a fixed 250x250 whatever the screenshot's aspect ratio, then compresses it
            // as JPEG at quality 100.
            Bitmap thumbBitmap = Bitmap.createScaledBitmap(screenshot, 250, 250, false);
            logger.debug("getThumbnail created");
            os = new ByteArrayOutputStream();
            thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
            thumb = os.toByteArray();
            logger.debug("getThumbnail creation complete.");
        } catch (Exception e) {
            logger.error(e);
        } finally{
        	FileUtils.closeQuitely(os, logger);
        }
        return thumb;
    }

    /**
     * Release the recording token/recorder.
     */
    private void releaseRecordToken() {
        // Does nothing without a token; the token is cleared only after releaseLock succeeds, so a
        // failed release leaves it set for the next call.
        if (recorderToken!= null) {
            try {
            	recorder.releaseLock(recorderToken);
                recorderToken = null;
            } catch (Exception e) {                
                logger.error("InkAudioHandler : releaseLock() free up record token, exception %s",e.toString());
            }
        }
    }

    /**
     * Clears the play back tasks, resets the state.
     */
    private void cleanupPlayState() {
    	logger.debug("cleanupPlayState : start");
    	
    	// Reset so that a restarted playback counts completions from zero again.
    	completedTasks = 0;
    	inkStartTime = null;
    			
    	// The player is dropped rather than reused, because a Java Thread can only be started
    	// once; playInk builds a new one.
    	if (audioPlayer != null) {
    		audioPlayer.stopAll();
            audioPlayer = null;
        }

        // clearTasks empties the queue, clears the canvas and wakes the thread if it is waiting;
        // running set to false ends its loop once its current sleep or draw wait returns.
        if (tracePlayer != null) {
        	tracePlayer.clearTasks();
        	tracePlayer.running = false;
        	tracePlayer.pendingTasks = null;
        	tracePlayer = null;
        }
        logger.debug("cleanupPlayState : end");
    }

    /**
     * Start ink playback
     */
    private void playInk() {    	logger.debug("play ink start");    
        
        // Delays are relative: the trace player sleeps each task's offset before drawing and then
        // waits out its duration, so each offset is measured from the previous task's end, not
        // from time zero.
        long traceOffset;
        long traceDuration;
        long audioOffset;
        long minOffset;     
                
        if (audioPlayer == null) {
        	logger.debug("playInk: mAudioPlayer_ registering");
            audioPlayer = new InkAudioPlayer(logger);
            audioPlayer.setListener(audioListener);
        }

       if (tracePlayer == null) {
    	   logger.debug("playInk: mTracePlayer_ registering");
           // Needs the shell to be set, because the trace player draws on the shell's canvas.
           tracePlayer = new TracePlayerThread(shell.getCanvas(),logger);
           tracePlayer.completionListener = traceListener;
        }

       // Starts high and becomes the earliest start among all audio startTime values and all trace
       // unit values; with no audio and no traces it stays 999999.
       minOffset = 999999;
       
       Vector audioList = storage.getAudioList();       
       for (int i = 0; i < audioList.size(); i ++) {
    	   InkAudio audio = (InkAudio)audioList.get(i);
    	   if (minOffset > audio.startTime) {
    		   minOffset = audio.startTime;
    	   }
       }
        
        // sets the minOffset to the first point the trace occurs.
        Vector traceList = storage.getStrokes();
        for (int i = 0; i < traceList.size(); i++) {
            // A trace's unit holds its time offset and its label its duration, as filled in by
            // InkmlTraceParser from the timeOffset and duration attributes.
            long tempTraceTime =  Long.parseLong(((TraceInfo) traceList.get(i)).unit);
            if (minOffset > tempTraceTime) {
                minOffset = tempTraceTime;
            }
        }        
        
        logger.debug("InkHandler : PlayInk() : minOffset = %s", minOffset);
        
        // Example: minOffset 100, trace A at unit 100 lasting 50, trace B at unit 300 lasting 20;
        // A gets offset 0, prevTaskEndTime becomes 150, and B gets offset 150.
        long prevTaskEndTime = minOffset;
        long prevTaskStartTime = 0;
        
        // Traces are played based on list order.
        for (int i = 0; i < traceList.size(); i++) {
            logger.debug("InkHandler : PlayInk() : traceMinOffset = %s", prevTaskEndTime);
            
            TraceInfo trace = (TraceInfo) (traceList.elementAt(i));
            
            // the time difference
            traceOffset = Long.parseLong(trace.unit) - prevTaskEndTime;            
            
            // the trace duration.
            traceDuration = Long.parseLong(trace.label);
            
            tracePlayer.queueTrace(trace, traceOffset, traceDuration);
            
            // Running total of scheduled trace end times; it only feeds the debug log.
            prevTaskStartTime += traceOffset + traceDuration;
            logger.debug("InkHandler : PlayInk() : traceEndTime = %s", prevTaskStartTime);
            
            // set the reference to the endtime of the current trace.
            prevTaskEndTime = Long.parseLong(trace.unit) + traceDuration;
        }
        
        // minOffset is reused as the end of the previous clip: e.g. clips at 0 lasting 1000 and at
        // 1500 lasting 500, with minOffset 0, get offsets 0 and 500.
        for (int i = 0; i < audioList.size(); i++) {
            logger.debug("InkHandler : PlayInk() : audioOffset = %s", minOffset);            
            InkAudio audio = (InkAudio)audioList.get(i);
            audioOffset = (audio.startTime - minOffset);
            logger.debug("InkHandler : PlayInk() %s",audio);
            minOffset = audio.startTime + audio.duration;
            audioPlayer.enqueueAudio(audio.data, audioOffset, audio.duration);
        }
        

        // onTaskComplete compares the completion count against this value.
        totalTasks = storage.getPartCount();
        
        /*
         * if not alive starts the thread.
         */
        if(!audioPlayer.isAlive()) {
            logger.debug("playInk: mAudioPlayer_ is not alive, so starting");
            audioPlayer.start();
            
        }
        
        if(!tracePlayer.isAlive()) {
            logger.debug("playInk: mTracePlayer_ is not alive, so starting");
            tracePlayer.start();
        }
    }

    public final Date getInkStartTime() {
        return inkStartTime;
    }

    public final void onCaptureComplete(int width,int height) {
        
        try {
            logger.debug("InkStorageObject : onCaptureComplete() : start");
            
            // The early return still runs the finally block, so the handler is cleaned up even
            // when nothing is saved.
            if (storage.getImageData() == null) {
                logger.debug("InkStorageObject : does not have background image, could not save the data.");
                return;
            }
            
            // storage the inkxml stuff
            storage.buildInkml(width,height);
            
            // storage the SMIL stuff.
            storage.buildSmil(width,height);
            
            storage.setThumbnail(getThumbnail());
            
            // changes status to add = "A"
            storage.setStatus("A");
            
            logger.debug("image size : %d", storage.getImageData().length);
            logger.debug("trace No : %d", storage.getStrokeCount());
            logger.debug("audio No : %d", storage.getAudioCount());
            storage.logAudioInfo();
            logger.debug(  "-----------inkXml---------------------------");
            logger.debug(storage.getInkId());
            logger.debug(  "---------------------------------------------");
            logger.debug(  "\n\n-----------SMIL---------------------------");
            logger.debug(storage.getSmil());
            logger.debug(  "---------------------------------------------");
            
            // Any exception before this call leads to inkCreationFailed instead, and either way
            // cleanup leaves storage and shell null.
            component.captureComplete();
            logger.debug("InkHandler : onCaptureComplete() : end");
            
        } catch (Exception e) {
        	logger.error(e);
            component.inkCreationFailed();
        }finally {
            cleanupInkHandler();
        }
    }

    /**
     * Sets the storage object .. Exists only while the ink window is shown.
     */
	public final void setStorage(InkData storage) {
        this.storage = storage;
    }

    public final void addTrace(TraceInfo stroke) {
        storage.addStroke(stroke);
    }

    public final void setShell(InkShell shell) {
        this.shell = shell;
    }

    /** 
     * Notify the ink container when the ink window is shown.
     */
    public final void notifyInkWindowOpen(IInkUIDelegate uiDelegate) {        
        component.onInkWindowOpen(uiDelegate);
    }

    public final void setInkUIClass(Class inkUIClass) {
        this.inkUIClass = inkUIClass;
        logger.debug("New Ink UI Class =%s", this.inkUIClass);
        
    }

    public final void handleAppState(String moduleId) {
        if (null != shell) {
            shell.onAppStateChange(moduleId);
        }
        
        // Either background event ends the whole session; the token release inside
        // cleanupInkHandler then finds no token and does nothing.
        if (moduleId.equals("onAppBackground") || moduleId.equals("onContainerBackground")) {
            releaseRecordToken();
            cleanupInkHandler();
        }
    }

    /**
     * Handles the UI events.
     */
    public final void handleUIEvent(String type, Object params) {
        if (null != shell) {
            shell.handleUIEvent(type,params);
        }        
    }

    public final void setInkStartTime(Date date) {
    	// Later calls are ignored until cleanupPlayState clears the value, so the earliest event
    	// of a session wins.
    	if(inkStartTime == null) {
    		logger.debug("InkHandler :: mInkStartTime_=%s", inkStartTime);
    		inkStartTime = date;
    	}
    }
    
    public final void startCaptureInk(JSONObject params) {
    	logger.debug("InkStorageObject : startCaptureInk : start : inkcanvas ");
    	// With playMode false, onCanvasReady only sets up the canvas and starts no playback.
    	playMode = false;
		launchInkShell(getStorage().getImageData(), false, params);
    }

    public final InkData getStorage() {
        return storage;
    }   
    
    /**
     * Notify ink shell has closed
     */
    public final void notifyInkWindowClose(IInkUIDelegate uiDelegate) {
        component.onInkWindowClose(uiDelegate);
    }

    public final void raiseUIEvent(String eventName, Object args) {
        component.raiseUIEvent(eventName, args);
    }

    public final void startAudioRecord() {
         logger.debug("InkHanlder : startAudioRecord() : start");
        
        try {
         	// If acquireLock throws, recorderToken keeps its previous value; with no token the
         	// recorder is not started.
         	recorderToken = recorder.acquireLock();
        	logger.debug("record token = %s ", recorderToken);
        } catch (Exception e) {
            logger.error("InkHandler : startAudioRecord :  exception ", e, new Object[0]);
        }
        
        if (null != recorderToken) {
            try {
                logger.debug("InkAudioHandler : startAudioRecord : got recorder token");
                 recorder.startRecording(recorderToken, null);
            } catch (Exception e) {
                logger.error("InkHandler : startAudioRecord : starting recorder failed, exception %s",e.toString());
                // A recorder that failed to start gives its token back so the lock is not held.
                releaseRecordToken();
            }
        }
    }

    public final void stopAudioRecord() {
        logger.debug("InkHanlder : stopAudioRecord() : start");
        
        try {
            // The token is kept here; recordStopped uses it to fetch the audio and releases it
            // afterward.
            if (null != recorderToken) {
                recorder.stopRecording(recorderToken, null);
            } else {
                logger.debug("InkHanlder : stopAudioRecord() : mRecorderToken is null, could not stop recorder.");
            }
        } catch (Exception e) {
            logger.error( "InkHanlder : stopAudioRecord :  faile to stop recorder, exception %s", e.toString());
        }
    }

    public final void startPlayback() {
    	logger.debug("play ink inkId  ");
    	// Sets play mode only; actual playback waits for onCanvasReady.
    	playMode = true;
		launchInkShell(getStorage().getImageData(), true, null);
    }

    @Override
    public final void errorInRecording(String errorId) {
		logger.debug("InkHandler : errorInRecording() : error message, %s", errorId);
		releaseRecordToken();
	}

	public final void onCanvasReady() {
        logger.debug("InkStorageObj : onCanvasReady() : start : isplaymode : %s", playMode );
        // Requires both shell and storage; the background image is applied before initialize.
        shell.setImage(storage.getImageData());
        shell.initialize();
        
        if((playMode)){
            String disPlayTitle = null;
            
            if ((disPlayTitle = storage.getDisplayMsg()) != null) {
                shell.setDisplayTitle(disPlayTitle);
            }
            
        	String inkXmlStr = storage.getInkmlText();
            logger.debug("InkStorageObject : onCanvasReady() : starting ink pad in play mode. : mInkMLStr : %s", inkXmlStr );
            
            // Parsing refills the storage strokes from the stored InkML; a parse error is logged
            // and playback proceeds with whatever was added before it.
            if (inkXmlStr != null) {
                try {
                    InkmlTraceParser inkParser = new InkmlTraceParser(storage, logger);
                    inkParser.parse();
                    
                } catch (Exception e) {
                    logger.error("InkStorageObject : parsing inkXml failed, exception %s", e.toString());
                }
            }
            
            String smilStr = storage.getSmil();
            logger.debug("InkStorageObject : onCanvasReady() : starting ink pad in play mode. : SMIL Str : %s", smilStr );
        
            
            // The SMIL parse runs after the InkML parse and fills the audio list that playInk
            // schedules.
            if (smilStr != null) {
                try {
                	 SmilHandler smilHandler = new SmilHandler(true, storage, logger);
                 	 smilHandler.parse();
                } catch (Exception e) {
                    logger.error("InkStorageObject : parsing inkXml failed, exception %s", e.toString());
                }
            }
            logger.debug("total traces available for play : %d",storage.getStrokeCount());
            logger.debug("total audios available for play : %d ",storage.getAudioCount());
                              
            playInk();
        } 
        
        logger.debug("InkStorageObj : onCanvasReady() : end");
    }

    public final void restartPlayback() {
        // Only in play mode: players and counters are reset, and the strokes and audio already in
        // storage are replayed.
        if (playMode) {
        	cleanupPlayState();
        	playInk();
        }
    }

    /**
     * Gets the audio encoding used to record ink.
     */
    public final AudioEncoding getEncoding() {
        return encoding;
    }
    
    public final void cleanupInkHandler() {
        logger.debug("Cleaning up ink handler - start");

        // Order matters: release the recorder, stop the players, close the shell, then drop
        // storage; a second call finds everything null and only logs.
        releaseRecordToken();
        cleanupPlayState();
        
        if (shell != null) {
            shell.cleanup();
            shell.closeShell();
            shell = null;
        }
        
        storage = null;
        logger.debug("Cleaning up ink handler - end");
    }

    public final boolean cancelAndCloseShell() {
        logger.debug("InkHandler : cancelAndCloseShell() : begin");
        // Same teardown as cleanupInkHandler, but it reports whether a shell was actually open and
        // closed.
        boolean isShellClosed = false;
        releaseRecordToken();        
        cleanupPlayState();
        if (shell != null) {
            shell.cleanup();
            shell.closeShell();
            // To return the status of close
            isShellClosed = true;
            shell = null;
        }
        
        storage = null;
        
        logger.debug("InkHandler : cancelAndCloseShell() : isShellClosed="+isShellClosed);
        
        return isShellClosed;
        
    }

    public final void onInkDeleted() {
        logger.debug("InkStorageObject : onInkDeleted() : start");
        logger.debug("InkStorageObject : onInkDeleted() : End");
    }

    /**
     * Called from both the audio and trace player threads, so the count is updated under the handler's lock.
     * Completion is signalled only when the count exactly equals totalTasks.
     */
    public final synchronized void onTaskComplete() {
        logger.debug("A task is complete");
    	completedTasks ++;
    	logger.debug("No of tasks completed : %d , Total tasks : %d", completedTasks, totalTasks);
        // Counts past totalTasks never fire again; the container is told even when the shell is
        // already gone.
        if ( completedTasks == totalTasks) {
            logger.debug("All tasks are complete.");
            if (shell != null) {
                shell.playComplete();
            }
            component.playComplete();
        }
    }

    public final void cancelInk() {
        logger.debug("cancel Ink.");
        // The counter is always reset; the players are only stopped in play mode.
        completedTasks = 0;
        
        if (playMode) {
        	cleanupPlayState();
        }
    }

    /**
     * Check the traces are available.
     */
    public final boolean hasInkData() {
        
        // Reports whether storage holds at least one stroke, without changing it.
        return storage.getStrokeCount() > 0;
    }

    /**
     * Drops the logged traces when the canvas is cleared. The clear runs on the UI thread, after
     * cleanupInkHandler may already have released the storage.
     */
    public final void clear() {
        if (storage != null) {
            storage.getStrokes().clear();
        }
    }

    /**
     * Drops the last logged trace when the user undoes a stroke.
     */
    public final boolean undoLastTrace() {
        // Requires storage to be set; whether a stroke was removed comes from InkData.
        return storage.removeLastStroke();
    }

    /**
     * No of traces in the current ink data.
     *
     * @return
     */
    public final int getTraceCount() {
        return storage.getStrokeCount();
    }

    /**
     * Save the current state of the ink handler.
     */
    public final JSONObject saveState() throws Exception {
        // An empty JSON object is returned when there is no shell; otherwise the shell's own state
        // object replaces it.
        JSONObject state = new JSONObject();
        if (shell != null) {
            state = shell.onSaveState();
        }
        return state;
    }

	public final boolean isPlayMode() {
		return playMode;
	}
	
	@Override
	public final void recordStarted() {
		logger.debug("InkHandler : recordStarted() :  start");
        // The first recording of a session also sets inkStartTime, so audio can be the reference
        // point when no stroke set it earlier.
        recordStartTime = new Date();
        if (inkStartTime == null) {
            inkStartTime = recordStartTime;
        }
        logger.debug("InkHandler : recordStarted() :  end");
	}

	@Override
	public final void recordStopped() {
		logger.debug("InkHandler : recordStopped() : start");
		Date recordStopTime = new Date();
		InkAudio inkAudio =  new InkAudio();
		try {
			// The audio has to be fetched with the token before releaseRecordToken runs below; on
			// InvalidLockException data keeps the InkAudio default.
			inkAudio.data = recorder.getAudio(recorderToken);
		} catch (InvalidLockException e) {
			logger.error(e);
		}
		// Example: recording from 12000 ms to 14500 ms gives a duration of 2500, and with
		// inkStartTime at 10800 the startTime is 1200.
		inkAudio.duration = recordStopTime.getTime() - recordStartTime.getTime();
		// The index is the audio count before this clip is added, so the first clip is named
		// "audio_0.audio".
		inkAudio.name = "audio_" + storage.getAudioList().size()+".audio";
		logger.debug("InkHandler : recordStopped() :  mInkStartTime_=%s", inkStartTime);
		if (inkStartTime == null) {
			inkAudio.startTime = 0;
		} else {
			inkAudio.startTime = recordStartTime.getTime() - inkStartTime.getTime();
		}
		storage.addAudio(inkAudio);
		logger.debug("InkHandler : recordStopped() :  end : %s", inkAudio);
		releaseRecordToken();
        recordStartTime = null;
        logger.debug("InkHandler : recordStopped() :  end");
	}

	@Override
	public final void recorderLockReacquired(Object lock) {
		logger.debug("InkHandler : lockReacquired() : lock:%s", lock);
		
		// A reacquired lock is stored only so that releaseRecordToken can release it straight
		// away; recording is not resumed.
		recorderToken = lock;
		
		logger.debug("InkHandler : lockReacquired() : releasing lock");
		releaseRecordToken();		
	}
	
	@Override
	public final void recorderLockRelinquished() {
		logger.debug("InkHandler : lockRelinquished()");
	}
	
   @Override
   public final boolean relinquishRecorderLock() {
   		logger.debug("InkHandler : relinquishLock() : return false");
   		// Always answers false without any other action.
   		return false;
	}

}
