package com.cydara.cueme.platform.audio;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Build;

import com.cydara.cueme.platform.IResourceAvailableCallback;
import com.cydara.cueme.platform.InvalidLockException;
import com.cydara.cueme.platform.utils.Utils;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.gui.IRuntimePermissionsResult;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.log.FileUtils;
import com.cydara.mmi.util.PathUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Audio recorder whose recorder and lock are shared (static) across all instances and processes.
 * 
 * It supports locking mechanism for all the APIs so that any process that try to invoke them
 * 	does not mess with other existing process that hold a lock
 * 
 */
public final class AudioRecorder
{
	/*
	 * this is to avoid the concurrent access of these methods by multiple processes/threads at a time
	 * */
	private static Object sLock_ = null;
	/**
	 * Callbacks that asked to hear when the lock frees up; the list is cleared whenever a new
	 * owner is assigned, so each waiter must register again.
	 */
	private static List<IResourceAvailableCallback> sWaitingProcesses_ = new ArrayList<IResourceAvailableCallback>();
	private static Date sLockAcquiredTime_;
	
	/**
	 * Former owners that gave up the lock on request; the oldest one gets the lock back first when
	 * the current owner releases it.
	 */
	private static List<IRecorderCallback> sRelinquishedProcesses_ = new ArrayList<IRecorderCallback>();
	/**
	 * Non-null only while sLock_ is held; acquireLock asks this callback to give up the lock.
	 */
	private static IRecorderCallback sCurrentCallback_ = null;
    /**
     * A single recorder shared by every instance; whichever instance last called startRecording
     * owns it, and release() frees it.
     */
    private static Recorder sRecorder_ = null;
    
	private IRecorderCallback mCallback_ = null;
	private AudioEncoding mAudioEncoding_ = null;
    private Logger mLogger_ = null;
    
    
    public AudioRecorder(IRecorderCallback callback, AudioEncoding encoding, Logger logger)
    {
    	mCallback_ = callback;
    	mAudioEncoding_ = encoding;
    	mLogger_ = logger;
    	mLogger_.debug("AudioRecorder created.");
    }
    
    
    public AudioRecorder(IRecorderCallback callback, Logger logger)
    {
    	this(callback, new AudioEncoding(), logger);
    }
    
    
    public void setEncoding(AudioEncoding encoding)
    {
    	mAudioEncoding_ = encoding;
    }
    
    
    /**
     * Synchronized on the class, so callers on different AudioRecorder objects are serialized
     * against each other. Returns null when another owner refuses to relinquish.
     */
    public Object acquireLock()
    {
    	synchronized (AudioRecorder.class)
    	{
		/*
		 * We'll not serve the request if Lock is not available
		 * */
    	if (sLock_ != null && sCurrentCallback_ != null)
    	{
    		// The current owner may refuse; if it does, it keeps the lock and the new request
    		// fails at once rather than being queued.
    		if (sCurrentCallback_.relinquishRecorderLock() == false)
        	{
        		mLogger_.debug("Lock is not relinquished, so can't assign to new process.");
    			return null;
        	}
        	else
        	{
        		mLogger_.debug("relinquished the Lock, so assigning to new process.");
        		
        		// Keep a reference to the old owner before release() clears sCurrentCallback_.
        		IRecorderCallback prevCallback = sCurrentCallback_;
        		
        		// This also releases the shared recorder, so any recording the previous owner had
        		// in progress is dropped.
        		release();
        		
        		/*
        		 * Tell the previous owner that its lock was released, so the lock can be assigned to the current process
        		 * */
        		prevCallback.recorderLockRelinquished();
        		
        		/*
        		 * After this, store that process so that we can get lock back once this new process completes the tasks
        		 * */
        		sRelinquishedProcesses_.add(prevCallback);
        	}
    	}
		
    	if (sLock_ == null)
    	{
    		return acquireAndAssignLock(mCallback_);
    	}
    	else
        {
    		// Reached when the lock is held but no owner callback is recorded, so nothing can be
    		// asked to give it up.
    		mLogger_.debug("Currently lock is owned by another process, so can be assigned.");
        	return null;
        }
    	}
    }
    
    
    /**
     * Creates a new lock token, which invalidates every older token. The new owner is removed from
     * both queues so it is not later notified or reassigned on its own behalf.
     */
    private Object acquireAndAssignLock(IRecorderCallback callback)
    {
    	sLock_ = new Object();
    	
    	// log acquiring time
    	sLockAcquiredTime_ = new Date();
    	
    	// we keep track of the callback, so that we can inform user of revoke/revocation
    	sCurrentCallback_ = callback;
    	
    	if (sRelinquishedProcesses_.contains(callback))
    	{
    		sRelinquishedProcesses_.remove(callback);
    	}
    	
    	if (sWaitingProcesses_.contains(callback))
    	{
    		sWaitingProcesses_.remove(callback);
    	}
    	
		/* 
		 * Tell all unsuccessful process(i.e. waiting for lock) that Lock is acquired and not available 
		 * */
		for(int i=0 ; i<sWaitingProcesses_.size() ; i++)
		{
			// Each waiter is told the lock is taken before the list is cleared below.
			sWaitingProcesses_.get(i).resourceNotAvailable();
		}
		
		/*
		 * we need to tell every process that whether they want to be notified again in future when lock is available
		 * So, every process will again register with notification and that's why clearing up list here
		 * */
        sWaitingProcesses_.clear();
        
        return sLock_;
    }
    
    
    public int startRecording(Object lock, JSONObject beepConfig) throws InvalidLockException
    {
    	mLogger_.debug("AudioRecorder :: startRecording : start : beepConfig : %s", beepConfig);
    	// Every public operation checks the token against the current lock, so a token held by an
    	// owner who was made to relinquish stops working.
    	if (Utils.isMatchingLock(sLock_, lock) == false)
    	{
    		throw new InvalidLockException("Recorder Lock is invalid. May not be the owner of the Lock.");
    	}
    	mLogger_.debug("AudioRecorder :: startRecording : matching lock.");

    	if (sRecorder_ != null)
    	{
    		// A recorder left by an earlier start is released, and its temp file deleted, before a
    		// new one is made.
    		sRecorder_.release();
    	}
    	
    	sRecorder_ = new Recorder();
    	
        int status = sRecorder_.startRecording(beepConfig);
        mLogger_.debug("AudioRecorder :: startRecording : end : status=%d", status);
        return status;
    }
    
    
    public int stopRecording(Object lock, JSONObject beepConfig) throws InvalidLockException
    {
    	mLogger_.debug("AudioRecorder :: stopRecording : start : beepConfig : %s", beepConfig);
    	if (Utils.isMatchingLock(sLock_, lock) == false)
    	{
    		throw new InvalidLockException("Recorder Lock is invalid. May not be the owner of the Lock.");
    	}
    	
    	// -1 means there was no recorder to stop.
    	int status = -1;
    	if (sRecorder_ != null)
    	{
    		status = sRecorder_.stopRecording(beepConfig);
    	}
    	
    	mLogger_.debug("AudioRecorder :: stopRecording : end : status=%d", status);
    	return status;
    }
    
    
    public int cancelRecording(Object lock) throws InvalidLockException
    {
    	mLogger_.debug("AudioRecorder :: cancelRecording : start");
    	if (Utils.isMatchingLock(sLock_, lock) == false)
    	{
    		throw new InvalidLockException("Recorder Lock is invalid. May not be the owner of the Lock.");
    	}
    	
        int status = -1;
    	if (sRecorder_ != null)
    	{
    		status = sRecorder_.cancelRecording();
    	}
    	
    	mLogger_.debug("AudioRecorder :: cancelRecording : end : status=%d", status);
    	return status;
    }
    
    
    public int releaseLock(Object lock) throws InvalidLockException
    {
    	mLogger_.debug("AudioRecorder :: releaseLock : start");
    	int status = 0;
    	// Synchronizes on the class, the same monitor used by acquireLock and the callback
    	// registration methods.
    	synchronized (AudioRecorder.class)
    	{
    		if (Utils.isMatchingLock(sLock_, lock) == false)
    		{
    			throw new InvalidLockException("Recorder Lock is invalid. May not be the owner of the Lock.");
    		}
    		status = release();
			
			mLogger_.debug("AudioRecorder :: Lock was held from %s to %s", sLockAcquiredTime_, new Date());

    		/*
    		 * Serve the relinquished processes first, then the waiting list
    		 * */
			if (sRelinquishedProcesses_ != null && sRelinquishedProcesses_.size() > 0)
			{
				// FIFO order: the owner that relinquished earliest gets the lock back first, and
				// the waiting list is not notified in this case.
				IRecorderCallback relinquishedCallback = sRelinquishedProcesses_.remove(0);

				// The lock is handed straight to the relinquished owner, so waiters are not
				// offered it.
				relinquishedCallback.recorderLockReacquired(acquireAndAssignLock(relinquishedCallback));
			}
			/* 
			 * Now if lock is released and someone else is waiting for lock, 
			 * 		so we need to inform each process
			 * */
			else if (sWaitingProcesses_ != null && sWaitingProcesses_.size() > 0)
			{
				for(int i=0 ; i<sWaitingProcesses_.size() ; i++)
				{
					// Waiters are only told the lock is available; none is assigned it, and the
					// list is kept so they are notified again next time.
					sWaitingProcesses_.get(i).resourceAvailable();
				}
			}
    	}
    	
    	mLogger_.debug("AudioRecorder :: releaseLock : end : status=%d", status);
    	return status;
    }
    
    
    /**
     * Clears ownership and frees the recorder, including its recorded data. Returns 0, or -1 if
     * anything throws.
     */
    private int release()
    {
    	mLogger_.debug("AudioRecorder :: release : start");
    	int status = -1;
    	try
    	{
    		mLogger_.debug("AudioRecorder :: Lock was held from %s to %s", sLockAcquiredTime_, new Date());
    		
            // no waiting so release
    		sLock_ = null;
            sCurrentCallback_ = null;
			sLockAcquiredTime_ = null;
			
            if (sRecorder_ != null)
            {
            	sRecorder_.release();
            }
            status = 0;
    	}
    	catch (Exception e)
    	{
    		mLogger_.error(e);
    	}
    	mLogger_.debug("AudioRecorder :: release : end : status=%d", status);
    	return status;
    }
    
    
    public byte[] getAudio(Object lock) throws InvalidLockException
    {
    	if (Utils.isMatchingLock(sLock_, lock) == false)
    	{
    		throw new InvalidLockException("Recorder Lock is invalid. May not be the owner of the Lock.");
    	}
    	
    	byte[] audio = null;
    	if (sRecorder_ != null)
    	{
    		audio = sRecorder_.getAudio();
    	}
    	return audio;
    }
    
    
    /**
     * A duplicate registration is ignored, so each callback is notified once per event.
     */
    public void registerNotifyCallback(IResourceAvailableCallback callback)
    {
    	synchronized (AudioRecorder.class)
    	{
		// make sure we are registering only one process's call back only once
		if (!sWaitingProcesses_.contains(callback))
		{
			sWaitingProcesses_.add(callback);
		}
    	}
    }
    
    
    public void unRegisterNotifyCallback(IResourceAvailableCallback callback)
    {
    	synchronized (AudioRecorder.class)
    	{
		// make sure we are unregistering only one process's call-back only once
		if (sWaitingProcesses_.contains(callback))
		{
			sWaitingProcesses_.remove(callback);
		}
    	}
    }


	/********************************************************
	 * Recorder
	 ********************************************************/
    private final class Recorder
    {        
        /**
         * Non-null only between a successful start and releaseRecorder().
         */
        private MediaRecorder mRecorder_ = null;
        private byte[] mRecordedData_ = null;
		private File mCurFile_ = null;

		private String reAttemptCmd_ = null;
		private JSONObject reAttemptData_ = null;

		/**********************************************************************************************/
		// Request code for the runtime RECORD_AUDIO permission request
		private int AUDIO_PERMISSION_REQUEST_CODE = 10001; // 10001 : Custom value
		/**********************************************************************************************/
        
        
		public int startRecording(JSONObject beepConfig)
		{
	        mLogger_.debug("Recorder :: startRecording : start :: beepConfig : %s", beepConfig);

	        // List of permissions to request
	        String[] listRequestedRuntimePermissions = new String[]{Manifest.permission.RECORD_AUDIO};
			// Determine whether to request the permissions at runtime (android version?? / has permission??)
			boolean needRequestRecordAudioFlag = shouldAskPermission(listRequestedRuntimePermissions);

			int status = -1;
			// Without the permission, the method returns 0 after asking for it; recording is
			// started later by handlePermissionsResult only if the user grants it.
			if (needRequestRecordAudioFlag)
			{
				// Ask the user for the authorization
				mLogger_.error("Recorder : startRecording() : requires RECORD_AUDIO permissions : " + listRequestedRuntimePermissions);
				try
				{
					requestRuntimePermissions(AUDIO_PERMISSION_REQUEST_CODE, listRequestedRuntimePermissions, beepConfig);
					return 0; // exit now
				}
				catch (Exception e)
				{
					mLogger_.error("Recorder : startRecording() : requesting permission failed : exception : %s", e);
					mLogger_.error(e);
					// No Authorization (Kiss goodbye CallBack...)
					if (mCallback_ != null)
					{
						mCallback_.errorInRecording("NO_RECORD_AUDIO_PERMISSION_GRANTED");
					}
					return -1; // exit now
				}
			}

			// Prepare the recorder for being used
			try
			{
				mLogger_.debug("Recorder :: startRecording : matching lock.");
				// Discards any earlier recorder, temp file and recorded data, so getAudio()
				// returns null until the next stop.
				release();

				// make a beep signal before the recording starts
				TonePlayer.playBeep(beepConfig, mLogger_);

				// (to be sure the "audio" folder has been created)
				String folderPath = PathUtils.getUserBasePath() + File.separator + "audio";
				FileUtils.createDirectory(folderPath, false);
				File folder_audio = new File(folderPath);
				// Each recording goes to its own uniquely named temp file under the user's audio
				// folder; the file extension comes from the encoding.
				mCurFile_ = File.createTempFile("cueme", "." + mAudioEncoding_.getExtention(), folder_audio);
				mCurFile_.deleteOnExit();

				mLogger_.debug("Recorder :: Audio File : %s", mCurFile_.getAbsolutePath());

				mLogger_.debug("Recorder :: startRecording : preparing ");
				mRecorder_ = new MediaRecorder();

				// MediaRecorder requires this order: source, then format, then encoder and output
				// file, then prepare() and start().
				mRecorder_.setAudioSource(MediaRecorder.AudioSource.MIC);
				mRecorder_.setOutputFormat(mAudioEncoding_.getOutputFormat());
				mRecorder_.setAudioEncoder(mAudioEncoding_.getEncodingFormat());
				mRecorder_.setOutputFile(mCurFile_.getAbsolutePath());

				mRecorder_.prepare();
				mRecorder_.start();

				mLogger_.debug("Recorder :: startRecording : Recording is now started %d ", mAudioEncoding_.getOutputFormat());
				if (mCallback_ != null)
				{
					mCallback_.recordStarted();
				}
				status = 0;
			}
			catch (Exception e)
			{
				mLogger_.error(e);
				if (mCallback_ != null)
				{
					mCallback_.errorInRecording(e.getMessage());
				}
			}

	        mLogger_.debug("Recorder :: startRecording : end : status=%d", status);
			return status;
		}
		
		
		public int stopRecording(JSONObject beepConfig) throws InvalidLockException
		{
	        mLogger_.debug("Recorder :: stopRecording : start : beepConfig : %s", beepConfig);
	        
	        try
	        {
	            // The recorder must be stopped and released before the file is read, or the file
	            // may not be complete.
	            releaseRecorder();

	    		//make a beep signal after the recording is completed
		        TonePlayer.playBeep(beepConfig, mLogger_);

    			mLogger_.debug("Recorder :: Reading Audio File : %s", mCurFile_.getAbsolutePath());
	    		// The audio is kept in memory and the file is deleted at once; getAudio() returns
	    		// this buffer.
	    		mRecordedData_ = FileUtils.readFileData(mCurFile_, mLogger_);

	        	deleteAudioFile();
		        
		        if (mRecordedData_ != null)
		        {
		        	mLogger_.debug("Recorder :: Audio Stream : %d", mRecordedData_.length);
		        }
		        
				if (mCallback_ != null)
				{
					mCallback_.recordStopped();
				}
				
				mLogger_.debug("Recorder :: stopRecording : end : status=%d", 0);
				return 0;
	        }
	        catch(Exception e)
	        {
	        	mLogger_.error(e);
	        	
				if (mCallback_ != null)
				{
					mCallback_.errorInRecording(e.getMessage());
				}
				
				mLogger_.debug("Recorder :: stopRecording : end : status=%d", -1);
				return -1;
	        }
		}
		
		
		public int cancelRecording() throws InvalidLockException
		{
			mLogger_.debug("Recorder :: cancelRecording");
			// Cancel also discards any data already recorded.
			return release();
		}
		
		
		public int release()
		{
	        mLogger_.debug("Recorder :: release : start");
			int status = -1;
			try
			{
		        releaseRecorder();
		        deleteAudioFile();
				mRecordedData_ = null;
		        status = 0;
			}
	        catch(Exception e)
	        {
	        	mLogger_.error(e);
	        }
	        
	        mLogger_.debug("Recorder :: release : end : status=%d", status);
	        return status;
		}
		
		
		private void releaseRecorder()
		{
            if (mRecorder_ != null)
            {
            	mLogger_.debug("Recorder :: stopping and releasing Recorder.");

	           	// Stop the recorder if there is a record process in progress
	       		try
	           	{
	           		// stop() throws when nothing was recorded or recording never started. Both
	           		// errors are swallowed so that release() always runs.
	           		mRecorder_.stop();
	       		}
	           	catch (Throwable e)
	           	{
	           		mLogger_.error("Failed to stop Media Recoder.");
	           	}

                // Release the recorder resource now
	       		try
	           	{
	           		mRecorder_.release();
	       		}
	           	catch (Throwable e)
	           	{
	           		mLogger_.error("Failed to release Media Recoder.");
	           	}

            	// Set to null even when stop or release failed, so a broken recorder is never
            	// reused.
            	mRecorder_ = null;
            }
		}
		
		
		private void deleteAudioFile()
		{
			if (mCurFile_ != null)
			{
				mLogger_.debug("Recorder :: Reading Audio File : %s", mCurFile_.getAbsolutePath());
				FileUtils.deleteFile(mCurFile_);
				mCurFile_ = null;
			}
		}

		public byte[] getAudio()
		{
			return mRecordedData_;
		}


		/**
		 * Test whether the permissions can be requested at runtime
		 *
		 * @param psListPermissions permissions to check
		 * @return true if permission has to be requested at runtime
		 */
		public boolean shouldAskPermission(String[] psListPermissions)
		{
			Context psContext = Application.getContext();

			// Before API 23 (M), permissions are granted at install time and nothing is asked at
			// runtime.
			boolean boolCheckPermission = ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M));
			if (!boolCheckPermission)
			{
				return false;
			}

			// With no context, or an empty list, the method reports that no request is needed.
			if (psContext != null && psListPermissions != null && psListPermissions.length > 0)
			{
				for (int i = 0; i < psListPermissions.length; i++)
				{
					if (psContext.checkSelfPermission(psListPermissions[i])
							!= PackageManager.PERMISSION_GRANTED)
					{
						return true;
					}
				}
			}
			return false;
		}


		/**********************************************************************************************/

		/**
		 * Request the user to grant us the permission to record audio
		 *  => runtime request
		 */
		private void requestRuntimePermissions(final int pnPermissionRequestCode, String[] psListRequestedPermission, final JSONObject beepConfig) throws Exception
		{
			mLogger_.debug("AudioRecorder : requestRecordAudioPermission() : begin");

			// Runtime permissions exist from API 23 on
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				try
				{
					HashMap<String, Object> mapSpecificData = new HashMap<>();
					mapSpecificData.put("beepConfig", beepConfig);

					mLogger_.debug("AudioRecorder : requestRecordAudioPermission() :  runtime permission handler is available");
					Application.requestPermissions( AUDIO_PERMISSION_REQUEST_CODE,
							new String[] {Manifest.permission.RECORD_AUDIO},
							mapSpecificData,
							new IRuntimePermissionsResult()
									{
										@Override
										public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult,
																			   HashMap<String, Object> contextData)
										{
											// beepConfig travels through contextData because the
											// result arrives asynchronously, after the calling
											// method has returned.
											JSONObject beepConfig = (JSONObject)contextData.get("beepConfig");
											handlePermissionsResult(permissions, grantResult, beepConfig);
										}
									},
							mLogger_);
				}
				catch (Exception e)
				{
					throw e;
				}
				catch (Error e)
				{
					// Errors are wrapped so the caller's catch(Exception) reports
					// NO_RECORD_AUDIO_PERMISSION_GRANTED instead of letting the Error propagate.
					throw new Exception(e);
				}
			}

			mLogger_.debug("AudioRecorder : requestRecordAudioPermission() : end");
		}

		public void handlePermissionsResult(String[] permissions, int[] grantResult, JSONObject beepConfig)
		{
			mLogger_.debug("AudioRecorder : handlePermissionsResult() : begin");

			// Only the first permission and result are examined; only one permission is requested.
			if (permissions != null && permissions.length > 0 && grantResult != null && grantResult.length > 0)
			{
				String strPermission = permissions[0];
				int intPermissonResult = grantResult[0];
				if (strPermission != null && strPermission.equalsIgnoreCase(Manifest.permission.RECORD_AUDIO)
						&& intPermissonResult == PackageManager.PERMISSION_GRANTED)
				{
					mLogger_.error("AudioRecorder : handlePermissionsResult() : User granted RECORD_AUDIO permission");
					// Starting again here checks the permission again, so the result is not
					// assumed.
					startRecording(beepConfig);
				}
				else
				{
					// Permission has been refused by user!! => CallBack => Game Over...
					mLogger_.error("AudioRecorder : handlePermissionsResult() : User denied RECORD_AUDIO permission.");
					if (mCallback_ != null)
					{
						mCallback_.errorInRecording("NO_RECORD_AUDIO_PERMISSION_GRANTED");
					}
				}
			}

			mLogger_.debug("AudioRecorder : handlePermissionsResult() : end");
		}

		/**********************************************************************************************/
    }
}
