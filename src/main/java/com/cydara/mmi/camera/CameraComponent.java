/*
 * Receives IM events, queues them, and dispatches each by type name to one of three operations:
 * listing camera devices, capturing a picture, or recording a video, after first requesting
 * Android runtime permissions when any are missing. Captures run on their own threads. Each one
 * validates its JSON config against the cached device list, takes the camera lock (plus the
 * recorder lock for video), calls the provider, releases the locks and raises result events back
 * to IM under the "x-camera" source id. mCaptureStateInfo_ records the mode and config of a
 * running capture so that going to the background can cancel it and raise an aborted event, and
 * coming back to the foreground can restart it. msaveStateInProgress_ tells a capture thread to
 * keep that state and stay silent instead of reporting a result. The lock fields are shared
 * between the queue thread, capture threads and provider callbacks, and acquiring or releasing
 * them both go through synchronized methods.
 */
package com.cydara.mmi.camera;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.cydara.cueme.im.IIMComponent;
import com.cydara.cueme.im.IM;
import com.cydara.cueme.im.IMEvent;
import com.cydara.cueme.platform.InvalidLockException;
import com.cydara.cueme.platform.audio.AudioRecorder;
import com.cydara.cueme.platform.audio.IRecorderCallback;
import com.cydara.cueme.platform.camera.CameraProvider;
import com.cydara.cueme.platform.camera.ICameraCallback;
import com.cydara.cueme.queue.MessageProcessor;
import com.cydara.cueme.queue.MessageQueue;
import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.gui.IRuntimePermissionsResult;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.JSONUtils;
import com.cydara.mmi.util.StringUtil;

import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The camera and recorder callback methods below are how CameraProvider and AudioRecorder report
 * lock changes back to this component, since it passes itself to both in initialize.
 */
public class CameraComponent implements IIMComponent, MessageProcessor, ICameraCallback, IRecorderCallback {
	// Logger
	private static final String CAMERA_COMPONENT_LOGGER = "com.cydara.mmi.camera";

	// IM class for sending the results
	private IM mIMHandler_ = null;

	// Logger
	private Logger mLogger_ = null;

	// Camera variables
	private CameraProvider mCameraProvider_ = null;
	/**
	 * Token from CameraProvider.acquireLock, passed to every provider call. While it is non-null a
	 * capture or device query holds the camera, and getCameraLock refuses to take a second one.
	 */
	private Object mCameraLock_ = null;

	// Recorder Variables
	private AudioRecorder mAudioRecorder_ = null;
	/**
	 * Taken only for video capture, after the camera lock succeeds, and released together with it
	 * in cameraUnlock.
	 */
	private Object mAudioLock_ = null;

	/**
	 * Returned by getSourceId and used as the source of every event raised through raiseIMEvent.
	 */
	private static final String SOURCE_ID = "x-camera";

	// Events
	private static final String S_EventImageData = "ImageData";
	/**
	 * Carries the recorded file path as its data; video events are always raised with a null
	 * target.
	 */
	private static final String S_EventVideoFile = "VideoFile";
	/**
	 * Raised once for each object entry of the provider's UI event list after a picture capture,
	 * with that entry's "target" and "data" values, either of which may be null.
	 */
	private static final String S_EventUIEvent = "UIEvent";

	/**
	 * On success onPictureCaptureComplete is raised first and ImageData second, both with the
	 * requesting target.
	 */
	private static final String S_EventOnPictureCaptureComplete = "onPictureCaptureComplete";
	private static final String S_EventOnPictureCaptureFail = "onPictureCaptureFail";
	private static final String S_EventOnPictureCaptureAborted = "onPictureCaptureAborted";

	/**
	 * The video complete, fail and aborted events mirror the picture ones.
	 */
	private static final String S_EventOnVideoCaptureComplete = "onVideoCaptureComplete";
	private static final String S_EventOnVideoCaptureFail = "onVideoCaptureFail";
	private static final String S_EventOnVideoCaptureAborted = "onVideoCaptureAborted";

	/**
	 * Its data is a JSONArray of device objects, which is empty when nothing matched or no list
	 * could be read.
	 */
	private static final String S_EventCameraDevices = "cameraDevices";
	private static final String S_EventGetCameraDevicesFail = "getCameraDevicesFail";

	/**
	 * The two values stored under CURRENT_ACTION_MODE; onPauseAction and onResumeAction compare
	 * against them to choose the aborted event or the capture to restart.
	 */
	private static final String CAPTURE_MODE_PICTURE = "picture";
	private static final String CAPTURE_MODE_VIDEO = "video";
	/**
	 * Keys of mCaptureStateInfo_: "mode" holds the capture kind and "configData" holds the parsed
	 * config JSONObject.
	 */
	private static final String CURRENT_ACTION_MODE = "mode";
	private static final String CONFIG_DATA = "configData";

	// Save current Capture Info.
	private JSONObject mCaptureStateInfo_ = null;
	/**
	 * Set by onPauseAction and onSaveState. While it is true, a finishing capture thread keeps
	 * mCaptureStateInfo_ and raises no result events, so a later onResumeAction can restart the
	 * capture. onResumeAction clears it.
	 */
	private boolean msaveStateInProgress_ = false;

	/**
	 * Queue that serializes event handling: handleEvent adds events, and the queue hands each one
	 * to processMessage on its own thread, while captures run on separate threads.
	 */
	private MessageQueue mEventsQueue_ = null;

	public static final String S_EventPermissionsGranted = "permissionsGranted";

	public static final String S_EventPermissionsDenied = "permissionsDenied";

	/**
	 * Key added to each denied permission entry in the permission failure data.
	 */
	private static final String s_EventShouldShowRequestPermissionRationale = "shouldShowRequestPermissionRationale";

	/**
	 * The three request codes (1001, 1002, 1003) are handed to Application.requestPermissions and
	 * compared again in the result callback to pick which operation to resume or fail.
	 */
	private static int PICTURE_CAPTURE_PERMISSION_REQUEST_CODE = 1001;
	private static int GET_CAMERA_DEVICES_PERMISSION_REQUEST_CODE = PICTURE_CAPTURE_PERMISSION_REQUEST_CODE + 1;
	private static int VIDEO_CAPTURE_PERMISSION_REQUEST_CODE = GET_CAMERA_DEVICES_PERMISSION_REQUEST_CODE + 1;

	/**
	 * Device list cache, assigned only in getCameraDevices. After one non-null result it serves
	 * every later listing and config validation without a new provider query.
	 */
	private JSONArray mCameraDevices_ = null;
	private IApplicationContext mAppContext_;

	/**
	 * The queue runs from construction, but processMessage's handlers use the logger and
	 * providers, so init must have run before the first event is handled.
	 */
	public CameraComponent() {
		mEventsQueue_ = new MessageQueue(this);
		mEventsQueue_.startRunning();
	}

	@Override
	public void handleEvent(final IMEvent pEvent) {
		// Returns at once; the event is processed later, in arrival order, by processMessage.
		mEventsQueue_.addMessageToQueue(pEvent);
	}

	@Override
	public boolean addEventListener(String pNodeID, String pEventName) {
		// Listener registration is not tracked; all three listener methods report success.
		return true;
	}

	@Override
	public boolean removeEventListener(String pNodeID, String pEventName) {
		return true;
	}

	@Override
	public boolean removeEventListeners() {
		return true;
	}

	@Override
	public void setIMHandler(IM pIm) {
		mIMHandler_ = pIm;
	}

	/**
	 * Raises an event to IM
	 * 
	 * @param pEventName
	 *            Name of the event.
	 * @param pTarget
	 *            Field Identifier of the event.
	 * @param pData
	 *            Associated data.
	 */
	private void raiseIMEvent(final String pEventName, final String pTarget, final Object pData) {
		// Needs setIMHandler to have been called first; pTarget is null for most failure and video
		// events.
		mIMHandler_.addEvent(getSourceId(), pEventName, pTarget, pData);

	}

	/**
	 * Capture Picture.
	 * 
	 * @param target
	 *            Field Identifier for the result events.
	 * @param cameraConfig
	 *            Camera configuration as JSON text.
	 */
	private void capturePicture(final String target, final String cameraConfig) {
		// Returns as soon as the worker thread starts; the outcome reaches IM only as events.
		mLogger_.debug("CameraComponenet : capturePicture() : begin : config=%s", cameraConfig);
		// Separate thread to be used.
		Thread t = new Thread(new Runnable() {
			// Raises a UIEvent for each object entry. The returned count equals the array length,
			// because the counter advances on every index, and the caller ignores it.
			private int getUIEvents(JSONArray UIEvents) {
				int cnt = 0;
				if (UIEvents != null && UIEvents.length() > 0) {
					int i, len = UIEvents.length();
					for (i = 0; i < len; i++, cnt++) {
						JSONObject uiEvent = UIEvents.optJSONObject(i);
						if (uiEvent != null) {
							String uiTarget = uiEvent.optString("target", null);
							String uiData = uiEvent.optString("data", null);
							raiseIMEvent(S_EventUIEvent, uiTarget, uiData);
						}
					}
				}
				return cnt;
			}

			@Override
			public void run() {
				// If this yields null, isCameraValid skips every check and the null config goes to
				// the provider as is.
				JSONObject config = JSONUtils.getJsonObject(cameraConfig, mLogger_);
				// Check if paramerters are valid or not and Take photo only if
				// parameters are valid.
				if (isCameraValid(config, S_EventOnPictureCaptureFail)) {
					// A picture needs only the camera lock. This failure is raised with a null
					// target, unlike the later failure, which uses the request's target.
					if (!getCameraLock(false)) {
						// Unable to acquire Lock. Return fail response
						// back.
						raiseIMEvent(S_EventOnPictureCaptureFail, null, null);
						return;
					}
					Object imageData = null;
					// The state is recorded before the blocking provider call, so a pause during
					// capture can tell which aborted event to raise and what to restart.
					// capturePicture returns the image data, or null when nothing was captured.
					try {
						mCaptureStateInfo_ = new JSONObject();
						mCaptureStateInfo_.put(CURRENT_ACTION_MODE, CAPTURE_MODE_PICTURE);
						mCaptureStateInfo_.put(CONFIG_DATA, config);
						// Capture Picture.
						imageData = mCameraProvider_.capturePicture(mCameraLock_, config);
					} catch (Exception e) {
						mLogger_.error("CameraComponent: Exception : ", e);
					} finally {
						// Unlocking in finally frees the locks even when the provider throws;
						// cameraUnlock tolerates locks that are already null.
						cameraUnlock();
						mLogger_.debug("CameraComponent : capturePicture :: msaveStateInProgress_ : %s",
								msaveStateInProgress_);
						// When a pause or save happened during the capture, the state is left for
						// onResumeAction and no results are raised.
						if (!msaveStateInProgress_) {
							mCaptureStateInfo_ = null;
							if (mCameraProvider_ != null) {
								// UI events from the provider are raised before the complete or
								// fail event.
								JSONArray UIEvents = mCameraProvider_.getUIEvents();
								getUIEvents(UIEvents);
							}
							if (imageData != null) {
								// Success.
								raiseIMEvent(S_EventOnPictureCaptureComplete, target, null);
								// Return the image data.
								raiseIMEvent(S_EventImageData, target, imageData);
								// Returning here skips the fail event below.
								return;
							}
							// Failed.
							raiseIMEvent(S_EventOnPictureCaptureFail, target, null);
						}
					}
				}
			}
		});
		t.start();
		mLogger_.debug("CameraComponenet : capturePicture ended");
	}

	/**
	 * This method does the validations for the Camera support.
	 * 
	 * @param cameraData
	 *            Camera configuration to validate.
	 * @param failResponseEvent
	 *            Event raised when the configuration is invalid.
	 * @return true if the configuration is valid.
	 */
	private boolean isCameraValid(JSONObject cameraData, String failResponseEvent) {
		// Checks run only when the config names a non-blank cameraId. Each failing check raises
		// failResponseEvent with a null target and a message, then returns false. For example,
		// {"cameraId":"0","flashMode":"torch"} against a device whose "flash" array is
		// ["off","on"] passes the id check but fails the flash check.
		mLogger_.debug("CameraComponent :: isCameraValid start: %s", cameraData);
		if (cameraData == null) {
			// No Validations to be perfromed.
			return true;
		}
		// Verify the Camera Device Id is in the device or not.
		String cameraId = cameraData.optString("cameraId");
		// Without a cameraId the remaining keys are not checked at all.
		if (StringUtil.isNotBlank(cameraId)) {
			// This may query the provider through getCameraDevices, which needs the camera lock.
			// If another capture holds the lock and no list is cached yet, the lookup finds
			// nothing and the config is rejected as an invalid camera id.
			JSONObject cameraDetails = isCameraIdValid(cameraId);
			if (cameraDetails == null) {
				// Invalid Camera device id.
				raiseIMEvent(failResponseEvent, null, "Invalid Camera Id.");
				return false;
			}
			// Quality is compared only when the key is present, and it must equal the device's
			// "quality" string exactly.
			String configQuality = cameraData.optString("quality");
			// Check the Quality Value.
			if (cameraData.has("quality")) {
				String cameraDeviceQuality = cameraDetails.optString("quality");
				if (configQuality != null) {
					if (!StringUtil.equals(configQuality, cameraDeviceQuality)) {
						raiseIMEvent(failResponseEvent, null, "Invalid quality for choosen Camera.");
						return false;
					}
				}
			}
			// The requested width and height must match one entry of the device's "supportedsizes"
			// as a pair. A missing width or height reads as 0, so {"width":640} matches only an
			// entry of 640 by 0.
			JSONObject sizeConfig = cameraData.optJSONObject("pictureSize");
			if (sizeConfig != null) {
				int compWidth = sizeConfig.optInt("width");
				int compHeight = sizeConfig.optInt("height");
				JSONArray sizeDataArray = cameraDetails.optJSONArray("supportedsizes");
				boolean validSize = false;
				if (sizeDataArray != null && sizeDataArray.length() > 0) {
					int i, len = sizeDataArray.length();
					for (i = 0; i < len; i++) {
						JSONObject sizeObj = sizeDataArray.optJSONObject(i);
						if (sizeObj.optInt("width") == compWidth && sizeObj.optInt("height") == compHeight) {
							// got the valid size.
							validSize = true;
							break;
						}
					}
				}
				if (!validSize) {
					raiseIMEvent(failResponseEvent, null, "Invalid Picture Size for choosen Camera.");
					return false;
				}
			}
			String flashMode = cameraData.optString("flashMode");
			if (StringUtil.isNotBlank(flashMode)) {
				// check for valid flash mode.
				JSONArray flashModeArray = cameraDetails.optJSONArray("flash");
				// A device with no "flash" array rejects every non-blank flash mode.
				boolean validFlashMode = false;
				if (flashModeArray != null) {
					int i, len = flashModeArray.length();
					for (i = 0; i < len; i++) {
						if (StringUtil.equals(flashMode, flashModeArray.optString(i))) {
							validFlashMode = true;
							break;
						}
					}
				}
				if (!validFlashMode) {
					raiseIMEvent(failResponseEvent, null, "Invalid Flash Mode for choosen Camera.");
					return false;
				}
			}
		}
		mLogger_.debug("CameraComponent :: isCameraValid end");
		return true;
	}

	/**
	 * This method handles the CameraId validation for the cameranode
	 * 
	 * @param cameraId
	 *            Device id.
	 * @return Returns the valid CameraDevice data if available. Else returns
	 *         null.
	 */
	private JSONObject isCameraIdValid(String cameraId) {
		// Fills the cache without raising events, then returns the first cached device whose
		// "cameraId" string equals the given id, or null if none does.
		mLogger_.debug("CameraComponent :: isCameraIdValid start : id=%s", cameraId);
		JSONObject cameraDetails = null;
		try {
			getCameraDevices(null, false);
			if (mCameraDevices_ != null) {
				for (int i = 0; i < mCameraDevices_.length(); i++) {
					JSONObject camera = mCameraDevices_.getJSONObject(i);
					if (StringUtil.equals(camera.optString("cameraId"), cameraId)) {
						cameraDetails = camera;
						break;
					}
				}
			}
		} catch (JSONException e) {
			mLogger_.error(e);
		}
		mLogger_.debug("CameraComponent :: isCameraIdValid end : %b", cameraDetails);
		return cameraDetails;
	}

	/**
	 * Capture Video
	 *
	 */
	private void captureVideo(final String cameraConfig) {
		// Takes no target, so every video result event has a null target.
		mLogger_.debug("CameraComponenet : captureVideo() : begin : cameraConfig=%s", cameraConfig);
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject config = JSONUtils.getJsonObject(cameraConfig, mLogger_);
				// Check if paramerters are valid or not and record video only
				// if parameters are valid.
				if (isCameraValid(config, S_EventOnVideoCaptureFail)) {

					// Video needs both the camera lock and the recorder lock.
					if (!getCameraLock(true)) {
						// Unable to acquire Lock. Return fail response
						// back.
						raiseIMEvent(S_EventOnVideoCaptureFail, null, null);
						return;
					}
					// Recording the Video.
					String videoFile = null;
					try {
						mCaptureStateInfo_ = new JSONObject();
						mCaptureStateInfo_.put(CURRENT_ACTION_MODE, CAPTURE_MODE_VIDEO);
						mCaptureStateInfo_.put(CONFIG_DATA, config);
						// The provider returns the saved file path, or null when nothing was
						// recorded.
						videoFile = mCameraProvider_.captureVideo(mCameraLock_, config);
						mLogger_.debug("Saved Video as : %s", videoFile);
					} catch (Exception e) {
						mLogger_.error("CameraComponent: Exception : ", e);
					} finally {
						cameraUnlock();
						// Same rule as for pictures: while a pause or save is in progress the
						// state is kept and nothing is reported.
						if (!msaveStateInProgress_) {
							mCaptureStateInfo_ = null;
							if (videoFile != null) {
								// Success.
								raiseIMEvent(S_EventOnVideoCaptureComplete, null, null);
								// Return the Video file.
								raiseIMEvent(S_EventVideoFile, null, videoFile);
							} else {
								// Failed
								raiseIMEvent(S_EventOnVideoCaptureFail, null, "Not recorded");
							}
						}

					}
				}
			}
		});
		t.start();
		mLogger_.debug("CameraComponenet : captureVideo ended");
	}

	/*
	 * Method to get both CameraLock and RecorderLock.
	 */
	private synchronized boolean getCameraLock(boolean getAudioLock) {
		// Synchronized with cameraUnlock so that two threads cannot both see a free lock. If a
		// lock is already held it returns false and changes nothing. The audio lock is tried only
		// after the camera lock succeeds, and any failure releases whatever was obtained, so the
		// component never keeps just one of a requested pair. Example: with audio requested, the
		// camera lock is obtained but the recorder throws, so status is false and cameraUnlock
		// gives the camera lock back.
		mLogger_.debug("CameraComponenet : getCameraLock started");
		// A lock still held belongs to a running capture, so no new lock is acquired.
		if (mCameraLock_ != null) {
			return false;
		}
		// get CameraLock.
		try {
			// A thrown exception is logged and leaves the field null, which counts as failure
			// below.
			mCameraLock_ = mCameraProvider_.acquireLock();
			mLogger_.debug("acquired Camera Lock:: Camera:=%s", mCameraLock_);
		} catch (Exception e) {
			mLogger_.error(e);
		}
		if (mCameraLock_ != null && getAudioLock) {
			// get RecoderLock.
			try {
				mAudioLock_ = mAudioRecorder_.acquireLock();
				mLogger_.debug("acquired Audio Lock:: Audio:=%s", mAudioLock_);
			} catch (Exception e) {
				mLogger_.error(e);
			}
		}
		// Succeeds when the camera lock is held and, if audio was asked for, the audio lock is
		// held as well.
		boolean status = (mCameraLock_ != null && (!getAudioLock || mAudioLock_ != null));
		if (!status) {
			// If flow comes here then unlock both locks.
			mLogger_.debug("Failed to acquire Lock:: Camera:=%s, Audio:%s", mCameraLock_, mAudioLock_);
			cameraUnlock();
		}
		mLogger_.debug("CameraComponenet : getCameraLock ended");
		return status;
	}

	/*
	 * Release both the Locks.
	 */
	private synchronized void cameraUnlock() {
		// Releases the camera lock first, then the audio lock. Each release nulls its field even
		// when the provider throws, so the next getCameraLock is not blocked.
		mLogger_.debug("CameraComponenet : cameraUnlock started");
		// 1. Release the Camera Lock
		releaseCameraLock();
		// 2. Release the Recorder Lock.
		releaseAudioLock();
		mLogger_.debug("CameraComponenet : cameraUnlock ended");
	}

	/*
	 * Method to release the camera Lock.
	 */
	private void releaseCameraLock() {
		// Not synchronized itself; callers reach it through cameraUnlock or directly from a
		// provider callback.
		mLogger_.debug("CameraComponenet : releaseCameraLock started");
		try {
			if (mCameraLock_ != null) {
				mCameraProvider_.releaseLock(mCameraLock_);
			}
		} catch (Exception e) {
			mLogger_.error(e);
		} finally {
			// Cleared in finally so that a failed release still marks the lock as free.
			mCameraLock_ = null;
		}
		mLogger_.debug("CameraComponenet : releaseCameraLock ended");
	}

	/*
	 * Method to release the audio Lock.
	 */
	private void releaseAudioLock() {
		mLogger_.debug("CameraComponenet : releaseAudioLock started");
		try {
			if (mAudioLock_ != null) {
				mAudioRecorder_.releaseLock(mAudioLock_);
			}
		} catch (Exception e) {
			mLogger_.error(e);
		} finally {
			mAudioLock_ = null;
		}
		mLogger_.debug("CameraComponenet : releaseAudioLock ended");
	}

	/**
	 * Cancels the Component
	 * 
	 * @throws Exception
	 */
	@Override
	public void unInit() throws Exception {
		// clear the camera lock information.
		cleanup();
	}

	/**
	 * Release all the resources obtained.
	 * 
	 * @throws Exception
	 */

	private void cleanup() throws Exception {
		// Stops the event queue, so no further events are handled until onRestoreState starts a
		// new one. It also drops the saved capture state and frees both locks.
		mLogger_.debug("cleanup :: CameraComponent");
		mEventsQueue_.stopQueue();
		mCaptureStateInfo_ = null;
		msaveStateInProgress_ = false;
		cameraUnlock();
	}

	/**
	 * Save Cueme Ready Information.
	 * 
	 * @param isReady
	 *            Is Cueme Component has call IMReady() or not.
	 */
	private synchronized void setCuemeReady(final boolean isReady) {
		// Only logs the flag; nothing is stored.
		mLogger_.debug("CameraComponent : setCuemeReady() : isCuemeReady flag=%b", isReady);
	}

	@Override
	public String getBase() {
		return null;
	}

	@Override
	public String getSourceId() {
		return SOURCE_ID;
	}

	@Override
	public void setBase(String base) {

	}

	@Override
	public int processMessage(Object pMessage) {
		try {
			doProcessEvent((IMEvent) pMessage);
		} catch (Exception e) {
			mLogger_.error(e);
		}
		return 0;
	}

	/**
	 * Interface function implementations
	 */
	@Override
	public void imReady() {
		mLogger_.debug("CameraComponent : imReady() : arrived");
		setCuemeReady(true);
		mLogger_.debug("CameraComponent : imReady() : setCuemeReady() raised.");
	}

	private String reAttemptCmd_ = null;
	private String reAttemptCmdData_ = null;

	@Override
	public void init(Hashtable<String, Object> pParam) throws Exception {
		initialize(pParam);
	}

	/**
	 * pParam must map "appContext" to an IApplicationContext. Each call creates fresh providers
	 * with this component as their callback, which includes the call made during restore.
	 */
	private void initialize(Hashtable<String, Object> pParam) throws Exception {
		mAppContext_ = (IApplicationContext) pParam.get("appContext");
		mLogger_ = mAppContext_.getLogger(CAMERA_COMPONENT_LOGGER);
		mCameraProvider_ = new CameraProvider(this,mAppContext_, getSourceId(), mLogger_);
		mAudioRecorder_ = new AudioRecorder(this,mLogger_);
	}

	/**
	 * This method processes the events.
	 * 
	 * @param p_evt
	 *            IMEVent that has to be processed.
	 */
	private void doProcessEvent(final IMEvent p_evt) {
		// Extract the command that was received.
		mLogger_.debug("Camera ProcessEvent : %s", p_evt);
		// Only startPictureCapture uses the target; device and video results go out with a null
		// target.
		final String target = p_evt.getTarget();
		// Type names map to the enum by exact, case-sensitive name. startScreenShot, unknown names
		// and a null name all reach the default branch, which only logs.
		switch (InEventName.get(p_evt.getTypeStr())) {
		case getCameraDevices:
			mLogger_.debug("CameraComponent : doProcessEvent()#getCameraDevices :   getCameraList event : %s",
					(String) p_evt.getData());

			// For device listing the event data is the facing filter, and a null or blank value
			// lists every device.
			String cameraFacing = (String) p_evt.getData();
			// check if we need to ask permissions or not
			String[] permissionsToAskGetCamerasDevices = { Manifest.permission.CAMERA };

			// When a permission is missing the request is handed to the platform and handling
			// stops here; the permission callback restarts the operation with the same target and
			// data once access is granted.
			if (shouldAskPermission(permissionsToAskGetCamerasDevices)) {
				// permisions required.
				mLogger_.error("CameraComponent : doProcessEvent()#startPictureCapture : requires camera permissions : "
						+ permissionsToAskGetCamerasDevices);
				requestRuntimePermissions(GET_CAMERA_DEVICES_PERMISSION_REQUEST_CODE, permissionsToAskGetCamerasDevices,
						p_evt.getTarget(), p_evt.getData());
				break;
			}
			getCameraDevices(cameraFacing, true);

			break;

		case startPictureCapture:
			mLogger_.debug("CameraComponent : doProcessEvent()#startPictureCapture :   capturing photo...");
			String[] permissionsToAskTakePicture = { Manifest.permission.CAMERA };
			// check if we need to ask permissions or not
			if (shouldAskPermission(permissionsToAskTakePicture)) {
				// permisions required.
				mLogger_.error("CameraComponent : doProcessEvent()#startPictureCapture : requires camera permissions : "
						+ permissionsToAskTakePicture);
				requestRuntimePermissions(PICTURE_CAPTURE_PERMISSION_REQUEST_CODE, permissionsToAskTakePicture,
						p_evt.getTarget(), p_evt.getData());
				break;
			}
			// Starts the capture thread and returns; the log line below runs before the capture
			// finishes.
			capturePicture(target, ((String) p_evt.getData()));
			mLogger_.debug("CameraComponent : doProcessEvent()#startPictureCapture() :   capturing photo...done");
			break;
		case startVideoCapture:
			// Video needs both the camera and the microphone permission.
			mLogger_.debug("CameraComponent : doProcessEvent()#startVideoCapture :   capture video...");
			// check for permission.
			String[] permissionsToAskRecordVideo = { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO };
			// check if we need to ask permissions or not
			if (shouldAskPermission(permissionsToAskRecordVideo)) {
				// permisions required.
				mLogger_.error("CameraComponent : doProcessEvent()#startPictureCapture : requires camera permissions : "
						+ permissionsToAskRecordVideo);
				requestRuntimePermissions(VIDEO_CAPTURE_PERMISSION_REQUEST_CODE, permissionsToAskRecordVideo,
						p_evt.getTarget(), p_evt.getData());
				break;
			}
			captureVideo((String) p_evt.getData());
			mLogger_.debug("CameraComponent : doProcessEvent()#startVideoCapture :   capture video...done");
			break;
		default:
			mLogger_.debug("CameraComponent Unknown Event :: %s", p_evt.getTypeStr());
			break;
		}

	}

	/**
	 * Method to get the cameraDevices from the CameraProvider.
	 * 
	 * @param cameraFacing
	 *            If it is null or blank, it returns all the camera devices.
	 *            <br>
	 *            Else only the devices whose "facing" value matches it.
	 * @param raiseResultEvent
	 *            Flag to notify the cueme for the result or not.
	 */
	private void getCameraDevices(String cameraFacing, boolean raiseResultEvent) {
		// Works in two phases: first it fills the cache under the camera lock when needed, then it
		// filters the cache locally. Example: with a cache of
		// [{"cameraId":"0","facing":"back"},{"cameraId":"1","facing":"front"}], a filter of
		// "FRONT" yields only camera 1, because the comparison ignores case, while a blank filter
		// yields the cached array itself.
		mLogger_.debug("CameraComponent : getCameraDevices() : begin : cameraConfig=%s", cameraFacing);
		if (mCameraDevices_ == null) {
			// A held lock means the provider is not queried. The failure is reported only when
			// raiseResultEvent is set; otherwise the caller just finds the cache still null.
			if (!getCameraLock(false)) {
				// Unable to acquire Lock. Return fail response
				// back.
				if (raiseResultEvent) {
					raiseIMEvent(S_EventGetCameraDevicesFail, null, "Cannot retreive camera Details");
				}
				return;
			}
			try {
				// The provider is asked for the unfiltered list, so the one cached copy can serve
				// any facing filter.
				mCameraDevices_ = mCameraProvider_.getCameraDevices(mCameraLock_, null);
			} catch (InvalidLockException e) {
				mLogger_.error(e);
			} finally {
				// The lock is released right after the query so that a capture can take it.
				cameraUnlock();
			}
		}

		try {
			JSONArray cameraDevicesArray = new JSONArray();
			// If the cache is still null, an empty array is raised as a success rather than as a
			// failure.
			if (mCameraDevices_ != null) {
				if (StringUtil.isBlankOrNull(cameraFacing)) {
					// No filters.
					cameraDevicesArray = mCameraDevices_;
				} else {
					for (int i = 0; i < mCameraDevices_.length(); i++) {
						JSONObject camera = mCameraDevices_.getJSONObject(i);
						if (StringUtil.equalsIgnoreCase(cameraFacing, camera.optString("facing"))) {
							cameraDevicesArray.put(camera);
						}
					}
				}
			}
			if (raiseResultEvent)
				raiseIMEvent(S_EventCameraDevices, null, cameraDevicesArray);
		} catch (Exception e) {
			mLogger_.error(e);
			if (raiseResultEvent)
				raiseIMEvent(S_EventGetCameraDevicesFail, null, "Cannot retreive camera Details");
		}
		mLogger_.debug("Camera Component :: getCameraDevices end");

	}

	@Override
	public void recorderLockReacquired(Object audioRecorderLock) {
		mAudioLock_ = audioRecorderLock;
		releaseAudioLock();
	}

	@Override
	public void recorderLockRelinquished() {
	}

	@Override
	public void clearStateInfo() {
	}

	@Override
	public void recordStarted() {
	}

	@Override
	public void recordStopped() {
	}

	@Override
	public void errorInRecording(String error) {
	}

	@Override
	public boolean relinquishRecorderLock() {
		// Always refuses to give up the recorder lock when asked.
		return false;
	}

	@Override
	public void cameraReleased() {
		// The provider reports the camera as released, so both locks are dropped and their fields
		// cleared.
		mLogger_.debug("CameraComponenet : cameraReleased start");
		cameraUnlock();
		mLogger_.debug("CameraComponenet : cameraReleased end");
	}

	@Override
	public void cameraLockRelinquished() {
	}

	@Override
	public void cameraLockReacquired(Object cameraLock) {
		// Same pattern as for the recorder: take the returned camera lock, then release it
		// immediately.
		mCameraLock_ = cameraLock;
		releaseCameraLock();
	}

	@Override
	public boolean relinquishCameraLock() {
		// Always refuses to give up the camera lock when asked.
		return false;
	}

	/**
	 * Going to the background, for either the application or the container, runs onPauseAction on
	 * the current capture state.
	 */
	@Override
	public void onApplicationBackground() throws Exception {
		mLogger_.debug("CameraComp : onApplicationBackground :: start");
		onPauseAction(mCaptureStateInfo_);
		mLogger_.debug("CameraComp : onApplicationBackground :: end");
	}

	@Override
	public void onApplicationForeground() throws Exception {
		mLogger_.debug("CameraComp : onApplicationForeground :: start");
		onResumeAction(mCaptureStateInfo_);
		mLogger_.debug("CameraComp : onApplicationForeground :: end");
	}

	@Override
	public void onContainerBackground() throws Exception {
		mLogger_.debug("CameraComp : onContainerBackground :: start");
		onPauseAction(mCaptureStateInfo_);
		mLogger_.debug("CameraComp : onContainerBackground :: end");
	}

	@Override
	public void onContainerForeground() throws Exception {
		// Application names are compared ignoring case. A container brought forward for another
		// application leaves the paused capture state untouched.
		mLogger_.debug("CameraComp : onContainerForeground :: start");
		// Resume only when this is the current application
		if (Application.getCurrentAppName().equalsIgnoreCase(mIMHandler_.getAppContext())) {
			mLogger_.debug("onResumed called only for current application");
			onResumeAction(mCaptureStateInfo_);
		}
		mLogger_.debug("CameraComp : onContainerForeground :: end");
	}

	/**
	 * Raises the flag before cancelling, so the capture thread sees it when the provider call
	 * returns and keeps the state instead of reporting.
	 */
	private void onPauseAction(JSONObject captureState) throws Exception {
		mLogger_.debug("CameraComp : onPauseAction :: start: %s", captureState);
		msaveStateInProgress_ = true;
		// cancelRecording gets the current lock so the provider's blocking capture call returns.
		// The field is then cleared, so the capture thread's cameraUnlock has no camera lock left
		// to release.
		if (mCameraLock_ != null) {
			mCameraProvider_.cancelRecording(mCameraLock_);
		}
		mCameraLock_ = null;
		releaseAudioLock();
		// With no capture running the state is null and no aborted event is raised; otherwise the
		// mode picks the picture or the video aborted event, with a null target.
		if (captureState != null) {
			// check for the action mode
			String mode = captureState.optString(CURRENT_ACTION_MODE);
			if (StringUtil.equals(CAPTURE_MODE_PICTURE, mode)) {
				// Fire the onPictureCaptureAborted event.
				raiseIMEvent(S_EventOnPictureCaptureAborted, null, null);
			} else if (StringUtil.equals(CAPTURE_MODE_VIDEO, mode)) {
				// Fire the onVideoCaptureAborted event.
				raiseIMEvent(S_EventOnVideoCaptureAborted, null, null);
			}
		}
		mLogger_.debug("CameraComp : onPauseAction :: end");
	}

	/**
	 * Clears the flag and restarts the interrupted capture from its saved config. The config is
	 * stored as a JSONObject, so optString returns its JSON text, which the capture parses again.
	 * A restarted picture reports with a null target.
	 */
	private void onResumeAction(JSONObject captureState) {
		mLogger_.debug("CameraComp : onResumeAction :: start: %s", captureState);
		msaveStateInProgress_ = false;
		if (captureState != null) {
			// check for the action mode
			String mode = captureState.optString(CURRENT_ACTION_MODE);
			if (StringUtil.equals(CAPTURE_MODE_PICTURE, mode)) {
				capturePicture(null, captureState.optString(CONFIG_DATA));
			} else if (StringUtil.equals(CAPTURE_MODE_VIDEO, mode)) {
				captureVideo(captureState.optString(CONFIG_DATA));
			}
		}
		mLogger_.debug("CameraComp : onResumeAction :: end");
	}

	/**
	 * The capture state is copied under "captureState" before cleanup clears it, and the result is
	 * an empty object when no capture is running. The flag is held during cleanup so that a
	 * capture thread that finishes meanwhile raises nothing. The queue stays stopped afterwards.
	 */
	@Override
	public JSONObject onSaveState() throws Exception {
		mLogger_.debug("CameraComp : onSaveState :: start");
		msaveStateInProgress_ = true;
		JSONObject saveStateInfo = new JSONObject();
		if (mCaptureStateInfo_ != null) {
			saveStateInfo.put("captureState", mCaptureStateInfo_);
		}
		cleanup();
		msaveStateInProgress_ = false;
		mLogger_.debug("CameraComp : onSaveState :: end :: %s ", saveStateInfo);
		return saveStateInfo;
	}

	@Override
	public boolean onRestoreState(Hashtable<String, Object> status, JSONObject containerState) throws Exception {
		// status must carry "appContext" just as for init. containerState is only logged, and no
		// saved capture is restarted here.
		initialize(status);
		// onSaveState stopped the queue of this instance; restoring into it starts a new one.
		if (!mEventsQueue_.isRunning()) {
			// A stopped queue cannot be reused, so a new one is started for the restored instance.
			mEventsQueue_ = new MessageQueue(this);
			mEventsQueue_.startRunning();
		}
		mLogger_.debug("CameraComp : onRestoreState :: start %s", containerState);
		mLogger_.debug("CameraComp : onRestoreState :: end");
		return true;
	}

	/**
	 * Runtime permissions exist only from API 23 (M), so on older versions this returns false.
	 * Otherwise it returns true as soon as one permission is not granted. A null context or an
	 * empty or null array also gives false.
	 */
	public boolean shouldAskPermission(String[] permissionsToAsk) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Context context = Application.getContext();
			boolean shouldAsk = false;
			if (context != null && permissionsToAsk != null && permissionsToAsk.length > 0) {
				for (int i = 0; i < permissionsToAsk.length; i++) {
					if (context.checkSelfPermission(permissionsToAsk[i]) != PackageManager.PERMISSION_GRANTED) {
						// permission require check for permissions.
						shouldAsk = true;
						break;
					}
				}
			}
			return shouldAsk;
		}
		return false;
	}

	private void requestRuntimePermissions(final int reqCode, final String[] permissions, String target, Object data) {
		try {
			// The target and data travel through Application in this map and come back in the
			// callback's context argument; the data is read from there and not from this method's
			// parameter.
			final HashMap<String, Object> ctxData = new HashMap<String, Object>();
			ctxData.put("target", target);
			// The data is stored as a string, or null when there is none, and that value is what
			// gets passed on to the resumed operation.
			ctxData.put("data", data == null ? null : "" + data);

			Application.requestPermissions(reqCode, permissions, ctxData, new IRuntimePermissionsResult() {
				@Override
				public void onRequestPermissionsResult(final int rqCode, String[] permissions, int[] grantResults,
						HashMap<String, Object> context) {
					// An empty or missing result array raises neither a success nor a failure.
					// Both arrays are indexed by permission position, and the permission is
					// granted overall only if every entry is granted; the running flag is logged
					// after each one.
					if (permissions != null && permissions.length > 0 && grantResults != null
							&& grantResults.length > 0) {
						boolean granted = true;
						for (int i = 0; i < permissions.length; i++) {
							String requestedPermisision = permissions[i];
							if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
								granted = false;
							}
							mLogger_.debug(
									"CameraComponent : requestRuntimePermissions#onRequestPermissionsResult : permission [%s] : %b",
									requestedPermisision, granted);
						}
						final String eData = (String) context.get("data");
						if (granted) {
							// resume previous operation
							new Thread(new Runnable() {
								// Runs on a new thread after a one-second pause, and the request
								// code decides which operation to resume with the original target
								// and data.
								@Override
								public void run() {
									mLogger_.debug(
											"CameraComponent : activate()#onRequestPermissionsResult() : User granted requested permissions.");
									try {
										Thread.sleep(1000);
									} catch (Exception ex) {
									}

									if (rqCode == PICTURE_CAPTURE_PERMISSION_REQUEST_CODE) {
										mLogger_.debug(
												"CameraComponent : activate()#onRequestPermissionsResult() : resuming picture capture...");
										capturePicture(target, eData);
									} else if (rqCode == GET_CAMERA_DEVICES_PERMISSION_REQUEST_CODE) {
										mLogger_.debug(
												"CameraComponent : activate()#onRequestPermissionsResult() : resuming getDevices...");
										// Here the data is the facing filter, and the result event
										// is raised.
										getCameraDevices(eData, true);
									} else if (rqCode == VIDEO_CAPTURE_PERMISSION_REQUEST_CODE) {
										mLogger_.debug(
												"CameraComponent : activate()#onRequestPermissionsResult() : resuming video capture...");
										captureVideo(eData);
									}

								}
							}).start();
						} else {
							mLogger_.error(
									"CameraComponent : activate()#onRequestPermissionsResult() : User denied permission.");
							// toJson builds a fresh object on each call, so adding to it leaves
							// the shared PERMISSIONS_ERROR constant, code 8888, unchanged.
							JSONObject errorData = CameraComponentException.General.PERMISSIONS_ERROR.toJson();
							JSONArray deniedPermissions = new JSONArray();
							// User denied the permission.
							if (permissions != null && permissions.length > 0 && grantResults != null
									&& grantResults.length > 0) {
								// One entry is added per result, holding the permission name and
								// whether it was granted. On M and later a denied entry also
								// records the rationale flag and its inverse. Example: CAMERA
								// granted and RECORD_AUDIO denied with a rationale flag of false
								// gives a second entry with isDoNotAskAgainCheckedByUser set to
								// true.
								for (int i = 0; i < grantResults.length; i++) {
									try {
										JSONObject permissionObj = new JSONObject();
										String perm = permissions[i];
										boolean isPermissionGranted = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
										permissionObj.putOpt("permission", perm);
										permissionObj.putOpt("isPermissionGranted", isPermissionGranted);
										if (!isPermissionGranted) {
											try {
												if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
													boolean shouldShowReq = Application.getContext()
															.shouldShowRequestPermissionRationale(perm);
													permissionObj.putOpt(s_EventShouldShowRequestPermissionRationale,
															shouldShowReq);
													permissionObj.putOpt("isDoNotAskAgainCheckedByUser", !shouldShowReq);
												}
											} catch (Exception ex) {
											}
										}
										deniedPermissions.put(permissionObj);
									} catch (Exception ex) {
									}
								}
							}
							try {
								errorData.putOpt("requiredPermissions", deniedPermissions);
							} catch (JSONException e) {
							}
							// The failure is raised with the request's target under the event that
							// matches the request code.
							if (rqCode == PICTURE_CAPTURE_PERMISSION_REQUEST_CODE) {
								raiseIMEvent(S_EventOnPictureCaptureFail, target, errorData);
							} else if (rqCode == GET_CAMERA_DEVICES_PERMISSION_REQUEST_CODE) {
								raiseIMEvent(S_EventGetCameraDevicesFail, target, errorData);
							} else if (rqCode == VIDEO_CAPTURE_PERMISSION_REQUEST_CODE) {
								raiseIMEvent(S_EventOnVideoCaptureFail, target, errorData);
							}
						}
					}
				}
			}, mLogger_);
		} catch (Exception ex) {
			// If the request itself throws, the matching fail event is raised at once, with the
			// exception text as the error description.
			mLogger_.error(
					"CameraComponent : requestRuntimePermissions() : requesting permission failed : exception : %s",
					ex);
			mLogger_.error(ex);

			if (reqCode == PICTURE_CAPTURE_PERMISSION_REQUEST_CODE) {
				raiseIMEvent(S_EventOnPictureCaptureFail, target,
						CameraComponentException.General.PERMISSIONS_ERROR.toJson(ex.toString()));
			} else if (reqCode == GET_CAMERA_DEVICES_PERMISSION_REQUEST_CODE) {
				raiseIMEvent(S_EventGetCameraDevicesFail, target,
						CameraComponentException.General.PERMISSIONS_ERROR.toJson(ex.toString()));
			} else if (reqCode == VIDEO_CAPTURE_PERMISSION_REQUEST_CODE) {
				raiseIMEvent(S_EventOnVideoCaptureFail, target,
						CameraComponentException.General.PERMISSIONS_ERROR.toJson(ex.toString()));
			}
		}
	}

	/**
	 * NONE is the fallback that get returns for any name without an exact match.
	 */
	private enum InEventName {
		startPictureCapture, startVideoCapture, startScreenShot, getCameraDevices,

		NONE;

		public static InEventName get(String value) {
			try {
				return valueOf(value);
			} catch (Exception ex) {
			}
			return NONE;
		}
	}

	/**
	 * An exception type that also serves as a template for JSON error payloads; the General
	 * constants fix its code, message and description.
	 */
	static class CameraComponentException extends Exception {
		private static final long serialVersionUID = 1L;

		static final String KEY_ERROR_CODE = "errorCode";
		static final String KEY_ERROR_MESSAGE = "errorMessage";
		static final String KEY_ERROR_DESCRIPTION = "errorDescription";

		public final int errorCode;
		public final String errorMessage;
		public final String errorDescription;

		public CameraComponentException(int errorCode, String errorMessage, String erroDescription, Throwable cause) {
			super(erroDescription, cause);
			this.errorCode = errorCode;
			this.errorMessage = errorMessage;
			this.errorDescription = erroDescription;
		}

		/**
		 * Writes errorCode, errorMessage and errorDescription; putOpt leaves out any key whose
		 * value is null.
		 */
		public JSONObject toJson() {
			JSONObject errObj = new JSONObject();
			try {
				errObj.putOpt(KEY_ERROR_CODE, errorCode);
				errObj.putOpt(KEY_ERROR_MESSAGE, errorMessage);
				errObj.putOpt(KEY_ERROR_DESCRIPTION, errorDescription);
			} catch (Exception ex) {
			}
			return errObj;
		}

		/**
		 * Uses the given description in place of the stored one unless it is null.
		 */
		public JSONObject toJson(String erroDescription) {
			JSONObject errObj = new JSONObject();
			try {
				errObj.putOpt(KEY_ERROR_CODE, errorCode);
				errObj.putOpt(KEY_ERROR_MESSAGE, errorMessage);
				errObj.putOpt(KEY_ERROR_DESCRIPTION, erroDescription == null ? errorDescription : erroDescription);
			} catch (Exception ex) {
			}
			return errObj;
		}

		/**
		 * Adds a "request" object only when an event name is given. String and JSONObject data are
		 * stored as they are, and other data is stored as its string form. For example, ("bad",
		 * "startVideoCapture", 5) yields request
		 * {"eventName":"startVideoCapture","eventData":"5"}.
		 */
		public JSONObject toJson(String erroDescription, String requestEventName, Object requestEventData) {
			JSONObject errObj = toJson(erroDescription);
			if (requestEventName != null) {
				// this error is related to an event..
				try {
					JSONObject eventObj = new JSONObject();
					eventObj.putOpt("eventName", requestEventName);
					if (requestEventData != null) {
						if (requestEventData instanceof String) {
							eventObj.putOpt("eventData", (String) requestEventData);
						} else if (requestEventData instanceof JSONObject) {
							eventObj.putOpt("eventData", (JSONObject) requestEventData);
						} else {
							eventObj.putOpt("eventData", "" + requestEventData);
						}
					}
					errObj.putOpt("request", eventObj);
				} catch (Exception ex) {
				}
			}
			return errObj;
		}

		/**
		 * toString goes through this, so logging the exception prints its JSON form.
		 */
		public String toJsonString() {
			return toJson().toString();
		}

		@Override
		public String toString() {
			return "CameraComponentException: " + toJsonString();
		}

		/**
		 * Builds an exception with no cause, for the shared constants.
		 */
		private static CameraComponentException componentEx(int errorCode, String errorMessage,
				String errorDescription) {
			return new CameraComponentException(errorCode, errorMessage, errorDescription, null);
		}

		/**
		 * Shared error instances with fixed codes: 1000 to 1003 for event and device errors, 8888
		 * for permissions and 9999 for unknown errors.
		 */
		static final class General {

			public final static CameraComponentException INVALID_EVENT_TARGET = CameraComponentException.componentEx(
					1000, "invalid_event_target", "Invalid event target");

			public final static CameraComponentException INVALID_EVENT_DATA = CameraComponentException.componentEx(1001,
					"invalid_event_data", "Invalid event data.");

			public final static CameraComponentException SDK_ERROR = CameraComponentException.componentEx(1002,
					"sdk_error", "SDK error.");

			public final static CameraComponentException CAMERA_ERROR = CameraComponentException.componentEx(1003,
					"camera_error", "camera error");

			public final static CameraComponentException PERMISSIONS_ERROR = CameraComponentException.componentEx(8888,
					"permission_error", "User denied requested permissions.");

			public final static CameraComponentException UNKNOWN_ERROR = CameraComponentException.componentEx(9999,
					"unknown_error", "unknown error.");
		}
	}
}
