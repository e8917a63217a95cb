/*
 * Arbitrates a single process-wide camera lock among callers and runs picture or video capture for
 * whoever holds it. The lock token, its owner, its acquire time and the waiting and relinquished
 * lists are static and guarded by the CameraProvider class monitor, while instance fields hold one
 * capture session. acquireLock may ask the current owner to give up the lock and queues that owner
 * to get it back; releaseLock or cancelRecording hands the lock to the oldest relinquished owner,
 * or else tells waiting callbacks it is free. capturePicture and captureVideo start an activity,
 * then poll until previewClosed clears the running flag, while the activity reports results
 * through the IProviderCallback methods.
 */
package com.cydara.cueme.platform.camera;

import com.cydara.cueme.platform.IResourceAvailableCallback;
import com.cydara.cueme.platform.InvalidLockException;
import com.cydara.cueme.platform.utils.Utils;
import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.gui.CuemeActivity;
import com.cydara.mmi.log.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CameraProvider implements IProviderCallback
{
	/**
	 * Token of the current lock; non-null means some caller owns the camera, and every lock-taking
	 * method checks the caller's token against this object.
	 */
	private static Object sLock_ = null;
	private IApplicationContext mAppContext_ = null;
	private ICameraCallback mCallback_ = null;
	private Logger mLogger_ = null;
	private Object mStoredImage_;
	private String mStoredVideoFile_ = null;
	private boolean mCameraRunning_ = false;
	private Object mPictureCompleteWaitLock_ = new Object();
	private boolean mRecordingCancelled_ = false;
	private String mCompSrcId_ = null;
	/**
	 * Insertion order is kept so getUIEvents emits events in the order they were first raised; a
	 * repeated type overwrites its value but keeps its first position.
	 */
	private HashMap<String, String>mCameraUIEvents = new LinkedHashMap<String, String>(); 
	/**
	 * Callbacks told resourceAvailable when the lock frees with no relinquished owner queued, and
	 * resourceNotAvailable, then dropped, when anyone acquires.
	 */
	private static List<IResourceAvailableCallback> sWaitingProcesses_ = new ArrayList<IResourceAvailableCallback>();
	/**
	 * Owners that gave up the lock on request, in the order they gave it up; the first is handed
	 * the lock back on the next release.
	 */
	private static List<ICameraCallback> sRelinquishedProcesses_ = new ArrayList<ICameraCallback>();
	private static ICameraCallback sCurrentCallback_ = null;
	private static Date sLockAcquiredTime_;
	private CuemeActivity mCurrentActivity_ = null;
	
	public static final String CAMERA_FACING_BACK = "back";
	public static final String CAMERA_FACING_FRONT = "front";
	public static final String FLASH_MODE = "flashMode";
	public static final String FLASH = "flash";
	public static final String HEIGHT = "height";
	public static final String WIDTH = "width";
	public static final String QUALITY = "quality";
	public static final String FACING = "facing";
	public static final String CAMERA_ID = "cameraId";
	public static final String SUPPORTED_SIZES = "supportedsizes";
	public static final String PICTURE_SIZE = "pictureSize";
	public static final String SUPPORTED_FOCUS_MODES = "supportedFocusModes";

	
	public CameraProvider(ICameraCallback cb,IApplicationContext ctx, String compSrcId, Logger logger) 
	{
		mCallback_ = cb;
		mAppContext_ = ctx;
		mLogger_ = logger;
		mCompSrcId_ = compSrcId;
		mLogger_.debug("CameraProvider created.");
	}
	
	/**
	 * Returns a fresh token, or null if the owner refuses relinquishCameraLock or the lock is
	 * still set afterwards, for instance when sLock_ is set with no current callback.
	 */
	public Object acquireLock()
	{
		synchronized (CameraProvider.class)
		{
			Object lock = null;
			if(sLock_!= null && sCurrentCallback_ != null)
			{
				if(!sCurrentCallback_.relinquishCameraLock())
				{
					mLogger_.debug("CameraProvider : Lock is not relinquished, so can't assign to new process.");
					return lock;
				}
				else
				{
					mLogger_.debug("CameraProvider : relinquished the Lock, so assigning to new process.");
					// release() clears the current owner, so keep a reference to it
					ICameraCallback previousOwner = sCurrentCallback_;
					release();
					previousOwner.cameraLockRelinquished();
					// Queued so releaseCamera can later give this owner a new lock through
					// cameraLockReacquired.
					sRelinquishedProcesses_.add(previousOwner);
				}
			}
			
			if(sLock_==null)
			{
				lock = acquireAndAssignLock(mCallback_);
			}
			else 
			{
				mLogger_.debug("CameraProvider : Currently lock is owned by another process, so can be assigned.");
			}
			return lock;
		}
	}
	
	/**
	 * Caller must hold the class monitor. Every other waiter is told resourceNotAvailable and the
	 * list is cleared, so waiters must register again to hear of the next release.
	 */
	private Object acquireAndAssignLock(ICameraCallback caller)
	{
		{
			sLock_ = new Object();
			sLockAcquiredTime_ = new Date();
			sCurrentCallback_ = caller;
			//remove caller from waiting list and relinquished list.
			if(sRelinquishedProcesses_.contains(caller))
			{
				sRelinquishedProcesses_.remove(caller);
			}
			if(sWaitingProcesses_.contains(caller))
			{
				sWaitingProcesses_.remove(caller);
			}
			for(int i=0;i<sWaitingProcesses_.size();i++)
			{
				sWaitingProcesses_.get(i).resourceNotAvailable();
			}
			sWaitingProcesses_.clear();
		}
		return sLock_;
	}
	
	/**
	 * Used to release lock back to provider.
	 */
	public int releaseLock(Object lock) throws InvalidLockException
	{
		mLogger_.debug("CameraProvider :: releaseLock : start");
		// Only the holder of the current token can release; any other token throws instead of
		// touching shared state.
		if(Utils.isMatchingLock(sLock_, lock))
		{
			 return releaseCamera();
		}
		else
		{
			throw new InvalidLockException("Camera Lock is invalid. May not be the owner of the Lock.");
		}
	}
	
	/**
	 * Used to release resources acquired for this process.
	 */
	private int release()
	{
		mLogger_.debug("CameraProvider :: release : start");
		int status = 0;
		try
		{
			mLogger_.debug("CameraProvider :: Lock was held from %s to %s", sLockAcquiredTime_,new Date());
			sLock_ = null;
			sCurrentCallback_ = null;
			sLockAcquiredTime_ = null;
		}
		catch(Exception ex)
		{
			status = -1;
			mLogger_.error(ex);
		}
		mLogger_.debug("CameraProvider :: release : end : status=%d", status);
		return status;
	}
	
	/**
	 * Adds the process to the waiting list.
	 */
	public void registerNotifyCallback(IResourceAvailableCallback callback)
	{
		synchronized (CameraProvider.class)
		{
			if(!sWaitingProcesses_.contains(callback))
			{
				sWaitingProcesses_.add(callback);
			}
		}
	}
	
	/**
	 * Removes the process from the waiting list.
	 */
	public void unRegisterNotifyCallback(IResourceAvailableCallback callback)
	{
		synchronized (CameraProvider.class)
		{
			if(sWaitingProcesses_.contains(callback))
			{
				sWaitingProcesses_.remove(callback);
			}
		}
	}
	
	/**
	 * Blocks the calling thread until the activity closes or an image arrives; returns null if
	 * recording was cancelled or startActivity threw.
	 */
	public Object capturePicture(Object lock, JSONObject cameraConfig) throws InvalidLockException
	{
		if(Utils.isMatchingLock(sLock_, lock))
		{
		  mStoredImage_ = null;
		  try
		  {
			  mRecordingCancelled_ = false;
			  mCameraRunning_ = true;
			  mCameraUIEvents.clear();
			  // The init params pass this provider to the activity, which reports back through
			  // capturedImage and previewClosed.
			  mAppContext_.startActivity(mCompSrcId_, CameraActivity.class, null, getInitParams(cameraConfig));
			  mStoredImage_ = getImage();
		  }
		  catch(Exception ex)
		  {
			mLogger_.error(ex);
		  }
		}
		else
		{
			throw new InvalidLockException("Camera Lock is invalid. May not be the owner of the Lock.");
		}
		return mStoredImage_;
	}
	
	public String captureVideo(Object lock, JSONObject cameraConfig) throws InvalidLockException
	{
		if(Utils.isMatchingLock(sLock_, lock))
		{
			mStoredVideoFile_ = null;
			try
			{
				mRecordingCancelled_ = false;
				mCameraUIEvents.clear();
				mCameraRunning_ = true;
				// Same params as for pictures; results come back through capturedVideoFile.
				HashMap<String, Object> hashMap = getInitParams(cameraConfig);
				mAppContext_.startActivity(mCompSrcId_, VideoRecorderActivity.class, null, hashMap);
				mStoredVideoFile_ = getVideoFile();
			}
			catch(Exception ex)
			{
				mLogger_.error(ex);
			}
		}
		else
		{
			throw new InvalidLockException("Camera Lock is invalid. May not be the owner of the Lock.");
		}
		return mStoredVideoFile_ ;
	}

	private HashMap<String, Object> getInitParams(JSONObject cameraConfig)
	{
		HashMap<String,Object> hashMap = new HashMap<String,Object>();
		hashMap.put("logger", mLogger_);
		hashMap.put("provider", this);
		hashMap.put("cameraConfig", cameraConfig);
		return hashMap;
	}
	
	@Override
	public void previewClosed()
	{
		// notifyAll wakes pollers early, but they loop on mCameraRunning_, which is cleared only
		// after the notify; the 500 ms wait timeout makes them recheck it anyway.
		try
		{
			synchronized (mPictureCompleteWaitLock_) 
			{
				mPictureCompleteWaitLock_.notifyAll();
			}
			mCameraRunning_ = false;
			mCallback_.cameraReleased();
		}
		catch(Exception ex)
		{
			mLogger_.error(ex);
		}
	}
	
	@Override
	public void capturedImage(Object o)
	{
		// A cancelled session discards late results, so capture returns null.
		if(mRecordingCancelled_)
		{
			mStoredImage_ = null;
		}
		else
		{
			mStoredImage_ = o;
		}
	}
	
	@Override
	public void raiseUIEvent(String type,String value){
		if(type == null || value == null){
			return;
		}
		mCameraUIEvents.put(type, value);
	}
	
	/**
	 * Drains the event map: each entry becomes {"target": type, "data": value}, and a second call
	 * returns an empty array until new events are raised.
	 */
	public JSONArray  getUIEvents(){
		JSONArray jsonArray = new JSONArray();
		if(mCameraUIEvents != null && !mCameraUIEvents.isEmpty()){
			Iterator<String> iterator = mCameraUIEvents.keySet().iterator();
			while(iterator.hasNext()){
				String key = iterator.next();
				String value = mCameraUIEvents.get(key);
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.putOpt("target", key);
					jsonObject.putOpt("data", value);
				} catch (Exception e) {
				}
				jsonArray.put(jsonObject);
			}
			
			mCameraUIEvents.clear();
		}
		return jsonArray;
	}
	
	/**
	 * Returns at once if an image is already stored; otherwise waits in 500 ms slices while the
	 * camera runs, then returns whatever was stored, possibly null.
	 */
	public Object getImage()
	{
		Object image = null;
		try 
		{
			if(mStoredImage_==null)
			{
				while(mCameraRunning_)
				{
					synchronized (mPictureCompleteWaitLock_) 
					{
						try 
						{
							mPictureCompleteWaitLock_.wait(500);
						}
						catch(Exception ex){}
					}
				}
			}
			image = mStoredImage_;
		} 
		catch (Exception e) 
		{
			mLogger_.error(e);
		}
		return image;
	}
	
	/**
	 * Same polling as getImage, but for the recorded video file path.
	 */
	public String getVideoFile()
	{
		String vFile = null;
		try 
		{
			if(mStoredVideoFile_==null)
			{
				while(mCameraRunning_)
				{
					synchronized (mPictureCompleteWaitLock_) 
					{
						try 
						{
							mPictureCompleteWaitLock_.wait(500);
						}
						catch(Exception ex){}
					}
				}
			}
			vFile = mStoredVideoFile_;
		} 
		catch (Exception e) 
		{
			mLogger_.error(e);
		}
		return vFile;
	}
	
	@Override
	public void capturedVideoFile(String vFile)
	{
		if(mRecordingCancelled_)
		{
			mStoredVideoFile_ = null;
		}
		else
		{
			mStoredVideoFile_ = vFile;
		}
	}
	
	@Override
	public String getCapturedVideo()
	{
		return mStoredVideoFile_;
	}
	
	@Override
	public void cameraReleased()
	{
		mCallback_.cameraReleased();
	}
	
	public JSONArray getCameraDevices(Object lock, String cameraFacing) throws InvalidLockException
	{
		mLogger_.debug("CameraProvider :: getCameraDevices start: %s", cameraFacing);
		// Checks the token by reference identity here, where releaseLock and the capture methods
		// call Utils.isMatchingLock.
		if(sLock_==lock)
		{
			JSONArray camerasAry = CameraUtils.getCameraDevices(cameraFacing, mLogger_);
			mLogger_.debug("CameraProvider :: getCameraDevices end: %s", camerasAry);
			return camerasAry;
		}
		else
		{
			throw new InvalidLockException("Camera Lock is invalid. May not be the owner of the Lock.");
		}
	}
	
	@Override
	public void setActivity(CuemeActivity activity) 
	{
		mCurrentActivity_ = activity;
	}
	
	public int cancelRecording(Object lock) throws InvalidLockException
	{
		mLogger_.debug("CameraProvider :: cancelRecording : start");
		if(sLock_ == lock)
		{
			// Set before releasing so any result the closing activity still reports is stored as
			// null.
			mRecordingCancelled_ = true;
			return releaseCamera();
		}
		else
		{
			throw new InvalidLockException("Camera Lock is invalid. May not be the owner of the Lock.");
		}
	}
	
	/**
	 * Example: with relinquished [A] and waiting [W], A gets a new token through
	 * cameraLockReacquired, and acquireAndAssignLock tells W resourceNotAvailable and clears the
	 * waiting list.
	 */
	private int releaseCamera()
	{
		mLogger_.debug("CameraProvider :: releaseCamera : start");
		int status = 0;
		// Monitor is the class, shared with acquireLock, so the static lock state changes
		// atomically; release() nulls sLock_ inside this block.
		synchronized (CameraProvider.class) 
		{
			try
			{
				// Finishing the activity ends the capture UI; any exception is ignored so the lock
				// is still released.
				if(mCurrentActivity_ != null)
				{
					mCurrentActivity_.finishActivity();
				}
			}
			catch(Exception ex){}
			status = release();

			mLogger_.debug("CameraProvider :: Lock was held from %s to %s", sLockAcquiredTime_,new Date());
			
			if(sRelinquishedProcesses_ != null && sRelinquishedProcesses_.size() > 0)
			{
				// First relinquished owner wins, so owners get the lock back in the order they
				// gave it up.
				ICameraCallback caller = sRelinquishedProcesses_.remove(0);
				Object lock = acquireAndAssignLock(caller);
				caller.cameraLockReacquired(lock);
			}
			else if(sWaitingProcesses_ != null && sWaitingProcesses_.size() > 0)
			{
				// Waiters are notified but stay registered until an acquire clears them or they
				// unregister.
				for(int i=0;i<sWaitingProcesses_.size();i++)
				{
					sWaitingProcesses_.get(i).resourceAvailable();
				}
			}
		}
		mLogger_.debug("CameraProvider :: releaseCamera : end : " + status);
		return status;
	}
	
}
