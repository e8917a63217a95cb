/*
 * Records video from the configured camera into an MP4 file and hands the file path to the
 * provider callback when recording stops. onCreate reads camera settings from the activity
 * parameters and builds the preview, close, shutter and zoom controls. It then opens the camera
 * through CameraUtils and starts the preview. The inner Preview surface re-applies display
 * orientation, zoom listeners and the preview display whenever the surface changes or the device
 * rotates. The shutter toggles between startRecording, which locks the screen orientation and
 * drives a MediaRecorder on the unlocked camera, and stopRecording, which releases the recorder,
 * reports the file and restores orientation. The UI callbacks share mCamera_, mMediaRecorder_,
 * mPreviewing_, mAlreadyRecording_ and the zoom fields.
 */
package com.cydara.cueme.platform.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Toast;
import android.widget.VideoView;
import android.widget.ZoomControls;

import com.cydara.android.view.ViewHelper;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.gui.CuemeActivity;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.log.FileUtils;
import com.cydara.mmi.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class VideoRecorderActivity extends CuemeActivity {
	/**
	 * Set from getActivity() in onCreate; every view below is constructed with it.
	 */
	private Context mContext_ = null;

	private VideoView mVideoView_;

	private Preview mPreview_;

	/**
	 * Non-null only between startRecording and releaseMediaRecorder, which sets it back to null,
	 * so teardown paths can call releaseMediaRecorder repeatedly and only the first call acts.
	 */
	public MediaRecorder mMediaRecorder_;

	/**
	 * Wrapper whose getCamera() may return null after releaseCamera; several callbacks test for
	 * that and reopen the camera through CameraUtils.getCamera.
	 */
	private CuemeCamera mCamera_;

	private ImageButton exitIcon, shutterIcon;

	private ZoomControls mZoomControls_;

	/**
	 * True after startPreview succeeded and before the preview is stopped or the camera released;
	 * surfaceChanged uses it to stop the running preview before reconfiguring.
	 */
	private boolean mPreviewing_;

	/**
	 * Kept within 0..mMaxZoomLevel_ by the zoom listeners; the maximum is read from the camera
	 * parameters in surfaceChanged.
	 */
	private int mCurrentZoomLevel_ = 0;

	private int mMaxZoomLevel_ = 0;

	/**
	 * Chooses which branch the shutter click takes, and whether onPause must restore the idle
	 * icons.
	 */
	private boolean mAlreadyRecording_ = false;

	/**
	 * Absolute path of the latest recording, empty until a recording starts; stopRecording passes
	 * whatever it holds to the provider.
	 */
	private String mCurrFileName_ = "";

	private static final String PROPOSED_VIDEO_DIR_NAME = "proposedFileName";
	/**
	 * Stays null when the config lacks the key; a blank value also makes startRecording fall back
	 * to the external-storage Media directory.
	 */
	private String mRequestedDir_ = null;
	
	private IProviderCallback mCameraProvider_ = null;
	private int mCameraId_ = -1;
	private JSONObject mPictureSize_ = null;
	private String mFlashMode_ = null;
	/**
	 * -1 means no CamcorderProfile; startRecording then sets output format, encoders and size by
	 * hand.
	 */
	private int mQuality_ = -1;

	@Override
	public void onCreate(HashMap<String, Object> activityParams) {
		mLogger_ = (Logger) activityParams.get("logger");
		mCameraProvider_ = (IProviderCallback) activityParams
				.get("provider");
		JSONObject cameraConfig = (JSONObject) activityParams
				.get("cameraConfig");
		mLogger_.debug("CameraActivity :: onCreate : %s", cameraConfig);
		// A missing config becomes an empty object, so every has/opt below takes its default
		// branch instead of failing.
		if (cameraConfig == null) {
			cameraConfig = new JSONObject();
		}
		if (cameraConfig.has("cameraId")) {
			mCameraId_ = cameraConfig.optInt("cameraId");
		} else {
			// Without an explicit id, CameraUtils chooses the camera; the quality default below
			// depends on this id, so the order matters.
			mCameraId_ = CameraUtils.getCameraId(mLogger_);
		}
		mPictureSize_ = cameraConfig.optJSONObject("pictureSize");
		// org.json optString yields an empty string, not null, when the key is absent.
		mFlashMode_ = cameraConfig.optString("flashMode");
		
		if(cameraConfig.has("quality")){
			mQuality_ = cameraConfig.optInt("quality");
		} else {
			mQuality_ = CameraUtils.getCameraQuality(mCameraId_);
		}
		
		if (cameraConfig.has(PROPOSED_VIDEO_DIR_NAME)) {
			mRequestedDir_ = cameraConfig.optString(PROPOSED_VIDEO_DIR_NAME);
		}

		mLogger_.debug(
				"VideoRecorderActivity :: onCreate :: cameraId : %s :: pictureSize : %s :: flash : %s :: quality : %s",
				mCameraId_, mPictureSize_, mFlashMode_, mQuality_);

		Display display = CameraUtils.getDisplayService();

		mContext_ = getActivity();
		RelativeLayout rlLayout = null;

		RelativeLayout completeView = new RelativeLayout(mContext_);

		mPreview_ = new Preview(mContext_);

		// rlLayout stacks the preview surface with the controls added by addControls; completeView
		// shows only this layout.
		rlLayout = new RelativeLayout(mContext_);
		rlLayout.setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		rlLayout.addView(mPreview_);

		RelativeLayout rlLayout1 = new RelativeLayout(mContext_);
		rlLayout1.setBackgroundColor(Color.BLACK);
		rlLayout1.setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		mVideoView_ = new VideoView(mContext_);
		mVideoView_.setBackgroundColor(Color.BLACK);

		Point size = CameraUtils.getSize(display);
		// The video view is sized to the full display size reported by CameraUtils.
		mVideoView_.setLayoutParams(new RelativeLayout.LayoutParams(size.x, size.y));

		rlLayout1.addView(mVideoView_);
		addControls(rlLayout, rlLayout1, completeView);

		completeView.addView(rlLayout);

		mCamera_ = CameraUtils.getCamera(mCameraId_, mLogger_);
		mLogger_.debug("mcamera " + mCamera_);

		// Preview starts only if a camera was obtained; setting mPreviewing_ makes the first
		// surfaceChanged stop it before applying orientation and the preview display.
		if (mCamera_ != null) {
			mLogger_.debug("start privewing ");
			mCamera_.getCamera().startPreview();
			mPreviewing_ = true;
		}

		completeView.setKeepScreenOn(true);
		setContentView(completeView);

		saveContainerView(completeView);

		// Registers this activity with the provider, which later receives previewClosed and
		// capturedVideoFile from here.
		mCameraProvider_.setActivity(this);

		mLogger_.debug("VideoRecorderActivity : onCreate : end");
	}

	/**
	 * Builds a top-right layer holding the close button and a right-centred layer holding shutter
	 * and zoom, and adds both over the preview layout.
	 */
	private void addControls(final RelativeLayout layout,
			final RelativeLayout recordViewlayout, final RelativeLayout mainlayout) {

		mLogger_.debug("VideoRecorderActivity : addControls : start");
		RelativeLayout controlsLayout = new RelativeLayout(mContext_);
		controlsLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		controlsLayout.setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		RelativeLayout exitLayout = new RelativeLayout(getActivity());
		exitLayout.setGravity(Gravity.TOP | Gravity.RIGHT);
		exitLayout.setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		exitIcon = new ImageButton(mContext_);
		setButtonImage(exitIcon, "close.png");
		RelativeLayout.LayoutParams id = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		id.setMargins(0, 0, 20, 0);
		exitIcon.setLayoutParams(id);
		exitIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing releases the camera and notifies the provider only when a camera wrapper
				// exists; finish runs in both cases.
				if (mCamera_ != null) {
					mLogger_.debug("camera relesed");
					mCamera_.releaseCamera();
					mCameraProvider_.previewClosed();
				}
				finish();
			}
		});
		exitLayout.addView(exitIcon);

		addShutterIcon(controlsLayout);
		addZoomControls(controlsLayout);

		layout.addView(exitLayout);
		layout.addView(controlsLayout);

		mLogger_.debug("VideoRecorderActivity : addControls : end");

	}

	/**
	 * The shutter is a toggle driven by mAlreadyRecording_, swapping its image between the start
	 * and stop icons.
	 */
	private void addShutterIcon(final RelativeLayout controlsLayout) {
		mLogger_.debug("VideoRecorderActivity : addShutterIcon : start");
		shutterIcon = new ImageButton(mContext_);
		setButtonImage(shutterIcon, "record_start.png");
		LayoutParams id = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		id.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		id.addRule(RelativeLayout.CENTER_HORIZONTAL);
		id.setMargins(0, 0, 20, 0);
		shutterIcon.setLayoutParams(id);
		shutterIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mAlreadyRecording_) {
					try {
						mLogger_.debug("VideoRecorderActivity : record start pressed.");
						// Icon and flag switch before startRecording, so any failure inside it
						// lands in abortRecording, which clears the flag, restores the icons,
						// frees the recorder and unlocks orientation.
						setButtonImage(shutterIcon, "record_stop.png");
						mAlreadyRecording_ = true;
						// The close button is hidden while recording, so leaving requires stopping
						// first; onKeyDown also swallows the back key.
						exitIcon.setVisibility(View.GONE);
						startRecording();
					} catch (IOException io) {
						mLogger_.error(
								"VideoRecorderActivity : setOnClickListener() : failed to start video recordig : IOException %s",
								io);
						mLogger_.error(io);
						abortRecording();
					} catch (Exception e) {
						mLogger_.error(e);
						mLogger_.error(
								"VideoRecorderActivity : setOnClickListener() : failed to start video recordig : exception %s",
								e);
						abortRecording();
					} catch (Error e) {
						mLogger_.error(e);
						mLogger_.error(
								"VideoRecorderActivity : setOnClickListener() : failed to start video recordig : Error %s",
								e);
						abortRecording();
					}
				} else {
					mLogger_.debug("VideoRecorderActivity : record stop pressed.");
					setButtonImage(shutterIcon, "record_start.png");
					mAlreadyRecording_ = false;
					// stopRecording releases the recorder and reports mCurrFileName_ to the
					// provider before the close button reappears.
					stopRecording();
					exitIcon.setVisibility(View.VISIBLE);
				}
			}
		});
		controlsLayout.addView(shutterIcon);
		mLogger_.debug("VideoRecorderActivity : addShutterIcon : end");
	}

	/**
	 * Only creates and places the control; its listeners are attached, or the control hidden, in
	 * Preview.surfaceChanged once camera parameters are known.
	 */
	private void addZoomControls(final RelativeLayout controlsLayout) {
		mLogger_.debug("VideoRecorderActivity : addZoomControls : start");
		mZoomControls_ = new ZoomControls(mContext_);
		RelativeLayout.LayoutParams zd = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		zd.setMargins(0, 0, 0, 10);
		mZoomControls_.setLayoutParams(zd);
		controlsLayout.addView(mZoomControls_);
		mLogger_.debug("VideoRecorderActivity : addZoomControls : end");
	}

	/**
	 * setBackground exists only from API 16 (Jelly Bean), so older devices use the deprecated
	 * setBackgroundDrawable.
	 */
	private void setButtonImage(ImageButton shutterIcon, String imageName) {
		BitmapDrawable bd = ViewHelper.getBitmapDrawable(imageName, this
				.getClass(), getActivity(), true);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			shutterIcon.setBackgroundDrawable(bd);
		} else {
			shutterIcon.setBackground(bd);
		}
	}

	/**
	 * Registers itself as the holder callback, so the camera follows the surface lifecycle:
	 * configure on create, reconfigure on change, release on destroy.
	 */
	class Preview extends SurfaceView implements SurfaceHolder.Callback {
		private OrientationEventListener mOrientationEventListener_;
		/**
		 * Last rotation handled per orientation class; both start at 0, so an initial reading of
		 * rotation 0 does not trigger a relayout.
		 */
		protected int mLastRotationLandscape = 0;
		protected int mLastRotationPortrait = 0;
		/**
		 * The raw camera fetched in surfaceChanged; the zoom listeners created there use it.
		 */
		public Camera camera = null;

		Preview(Context context) {
			super(context);
			getHolder().addCallback(this);
		}

		@Override
		public void surfaceCreated(final SurfaceHolder holderReference) {
			mLogger_.debug("Videorecoreder surfaceCreated");
			// After a release the wrapper holds no camera, so a recreated surface reopens it.
			if (mCamera_.getCamera() == null) {
				mCamera_ = CameraUtils
						.getCamera(mCameraId_, mLogger_);
			}
			// Re-layout the preview whenever the display rotation changes.
			mOrientationEventListener_ = new OrientationEventListener(VideoRecorderActivity.this.getBaseContext(), SensorManager.SENSOR_DELAY_NORMAL) {
				@Override
				public void onOrientationChanged(int orientation) {
					mLogger_.debug("Videorecoreder onOrientationChanged: %d", orientation);
					Display display = CameraUtils.getDisplayService();
					int currentRotation = display.getRotation();
					Point size = CameraUtils.getSize(display);
					// Rotations 1 and 3 are Surface.ROTATION_90 and ROTATION_270 (landscape), 0
					// and 2 are portrait; moving from 1 to 3 relays out once, and later events
					// still at 3 do nothing.
					if (currentRotation == 1 || currentRotation == 3) {
						if (currentRotation != mLastRotationLandscape) {
							// surfaceChanged never reads its format argument; only the holder and
							// display size matter.
							mPreview_.surfaceChanged(holderReference, 4, size.x, size.y);
							mLastRotationLandscape = currentRotation;
						}
					}
					if (currentRotation == 0 || currentRotation == 2) {
						if (currentRotation != mLastRotationPortrait) {
							mPreview_.surfaceChanged(holderReference, 4, size.x, size.y);
							mLastRotationPortrait = currentRotation;
						}
					}

				}
			};
			mOrientationEventListener_.enable();
			
			// Applies the configured picture size and flash mode to the camera through
			// CameraUtils.
			CameraUtils.updateCameraConfig(mCamera_.getCamera(), mPictureSize_, mFlashMode_, 256, mLogger_, false, false);
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Release the camera once the surface goes away.
			mLogger_.debug("surfaceDestroyed");
			// The orientation listener is disabled first so it cannot call surfaceChanged on a
			// released camera.
			mOrientationEventListener_.disable();
			mCamera_.releaseCamera();
			mPreviewing_ = false;
			mCameraProvider_.previewClosed();
		}

		@Override
		public void surfaceChanged(final SurfaceHolder holder, int format, int w,
				int h) {
			mLogger_.debug("surface changed happening");
			camera = mCamera_.getCamera();
			if (mPreviewing_) {
				mLogger_.debug("preview = true");
				if (camera != null) {
					camera.stopPreview();
				}
				mPreviewing_ = false;
			}

			if (camera == null) {
				mCamera_ = CameraUtils
						.getCamera(mCameraId_, mLogger_);
				camera = mCamera_.getCamera();
			}

			Display display = CameraUtils.getDisplayService();
			int rotation = display.getRotation();
			mLogger_.debug("rotation surfacechanged " + rotation);

			int deg = CameraUtils.getRotateAngle(w, h, rotation);

			// getRotateAngle returns -1 when it has no angle; the current display orientation is
			// then left unchanged.
			if (deg != -1) {
				camera.setDisplayOrientation(deg);
			}

			// This parameters snapshot is captured by both zoom listeners, so non-smooth zoom
			// writes this copy back with only the zoom level changed.
			final Parameters params = camera.getParameters();

			if (params.isZoomSupported()) {
				mMaxZoomLevel_ = params.getMaxZoom();
				mLogger_.debug("Max zoom value :" + mMaxZoomLevel_);
				mZoomControls_.setIsZoomInEnabled(true);
				mZoomControls_.setIsZoomOutEnabled(true);

				mZoomControls_.setOnZoomInClickListener(new OnClickListener() {
					public void onClick(View v) {
						try {
							// With a maximum of 30, clicks at level 29 move to 30; further clicks
							// at 30 change nothing but still log the level.
							if (mCurrentZoomLevel_ < mMaxZoomLevel_) {
								mCurrentZoomLevel_++;
								// Smooth zoom animates towards the target level; otherwise the
								// level is set directly through the parameters.
								if (params.isSmoothZoomSupported()) {
									camera.startSmoothZoom(mCurrentZoomLevel_);
								}

								else {
									params.setZoom(mCurrentZoomLevel_);
									camera.setParameters(params);
								}

							}
							mLogger_.debug("Current zoom level : %d", mCurrentZoomLevel_);
						} catch (Exception e) {
							mLogger_.error(e);
						}
					}
				});
				mZoomControls_.setOnZoomOutClickListener(new OnClickListener() {
					public void onClick(View v) {
						try {
							if (mCurrentZoomLevel_ > 0) {
								mCurrentZoomLevel_--;
								if (params.isSmoothZoomSupported())
									camera.startSmoothZoom(mCurrentZoomLevel_);
								else {
									params.setZoom(mCurrentZoomLevel_);
									camera.setParameters(params);
								}
							}
							mLogger_.debug("Current zoom level : %d", mCurrentZoomLevel_);
						} catch (Exception e) {
							mLogger_.error(e);
						}
					}
				});
			}

			else {
				// Without zoom support the control is hidden and never gets listeners.
				mZoomControls_.setVisibility(View.GONE);
			}

			// On failure mPreviewing_ stays false, so the next surfaceChanged does not try to stop
			// a preview that never started.
			try {
				camera.setPreviewDisplay(holder);
				camera.startPreview();
				mPreviewing_ = true;
			} catch (Exception e) {
				mLogger_.error("exception from preview display ", e);
			}
		}
	}

	@Override
	public void onBackPressed() {
		mLogger_.debug("VideoRecorderActivity onBackPressed start");
		stopRecording();
		finish();
		mLogger_.debug("VideoRecorderActivity onBackPressed end");
	}

	@Override
	protected void onDestroy() {
		mLogger_.debug("VideoRecorderActivity onDestroy");
		stopRecording();
		releaseMediaRecorder();
		mCamera_.releaseCamera();
		mPreviewing_ = false;
		super.onDestroy();
	}

	@Override
	public void onApplicationResume() {
	}

	@Override
	public void onApplicationPause() {
		onDestroy();
	}

	@Override
	protected void onPause() {
		mLogger_.debug("VideoRecorderActivity onPause");
		if (CameraUtils.isScreenOn()) {
			releaseMediaRecorder();
			if (mAlreadyRecording_) {
				mAlreadyRecording_ = false;
				switchIcons();
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
			mCamera_.releaseCamera();
		}
		super.onPause();
	}

	private void switchIcons() {
		setButtonImage(shutterIcon, "record_start.png");
		exitIcon.setVisibility(View.VISIBLE);
	}

	/**
	 * Shared cleanup for a failed start: recorder freed, flag cleared, icons restored, orientation
	 * unlocked.
	 */
	private void abortRecording() {
		releaseMediaRecorder();
		mAlreadyRecording_ = false;
		switchIcons();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	private void releaseMediaRecorder() {
		mLogger_.debug("VideoRecorderActivity releaseMediaRecorder");
		if (mMediaRecorder_ != null) {
			try {
				// MediaRecorder.stop throws a RuntimeException when no valid data was recorded,
				// such as right after start; catching it lets reset and release still run.
				mMediaRecorder_.stop();
			} catch (RuntimeException e) {
				mLogger_.error(e);
			}
			mMediaRecorder_.reset();
			mMediaRecorder_.release();
			mMediaRecorder_ = null;
		}
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private void lockScreenOrientation() {
		mLogger_.debug("VideoRecorderActivity lockScreenOrientation: %d", Build.VERSION.SDK_INT);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {    
			Display display = getWindowManager().getDefaultDisplay();    
			int rotation = display.getRotation();    
			Point point = new Point();
			display.getSize(point);

			int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;    
			// portrait-shaped screen
			if (point.x <= point.y) {        
				// A portrait-shaped screen at ROTATION_90 or ROTATION_180 is locked upside down;
				// ROTATION_0 and ROTATION_270 keep plain portrait.
				if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180) {
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				}
			// landscape-shaped screen
			} else {            
				// A landscape-shaped screen at ROTATION_0 or ROTATION_90 locks to landscape;
				// ROTATION_180 or ROTATION_270 gives reverse landscape.
				if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
					orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				} else {
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				}
			}
			setRequestedOrientation(orientation);    
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		}
	}

	@SuppressLint("NewApi")
	protected void startRecording() throws IOException {
		mLogger_.debug("VideoRecorderActivity startRecording start");
		lockScreenOrientation();
		String path = null;

		// A blank or absent requested directory falls back to a Media directory under external
		// storage, created if missing.
		if (StringUtil.isBlank(mRequestedDir_)) {
			File mediaStorageDir = new File(Environment
					.getExternalStorageDirectory().toString() + "/Media/");
			FileUtils.createDirectory(mediaStorageDir, false);
			path = mediaStorageDir.toString();
		} else {
			path = mRequestedDir_;
		}

		mLogger_.debug("VideoRecorderActivity Path is " + path);

		// Spaces and colons from Date.toString become underscores, so the timestamp yields a
		// single plain file name token.
		String filename = "rec" + new Date().toString().replace(" ", "_").replace(":", "_") + ".mp4";
		mCurrFileName_ = new File(path, filename).getAbsolutePath();

		mLogger_.debug("VideoRecorderActivity mCurrFilename " + mCurrFileName_);
		mMediaRecorder_ = new MediaRecorder();

		if (mCamera_.getCamera() == null) {
			mLogger_.debug("VideoRecorderActivity Camera is not initialized, so initializing the same.");
			mCamera_ = CameraUtils.getCamera(mCameraId_, mLogger_);
		}

		Camera camera = mCamera_.getCamera();
		// The parameters are read here for the preview size used as the video size when no quality
		// profile is set.
		Parameters p = camera.getParameters();
		p.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		p.set("cam_mode", 1);
		mLogger_.debug("VideoRecorderActivity Camera lock");
		camera.lock();

		@SuppressWarnings("deprecation")
		int height = p.getPreviewSize().height;
		@SuppressWarnings("deprecation")
		int width = p.getPreviewSize().width;
		mLogger_.debug("width and height :" + width + " " + height);
		// The camera must be unlocked before MediaRecorder.setCamera so the recorder process can
		// use it.
		camera.unlock();
		mLogger_.debug("VideoRecorderActivity Camera unlock");
		mMediaRecorder_.setCamera(camera);
		mMediaRecorder_.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		mMediaRecorder_.setAudioSource(MediaRecorder.AudioSource.DEFAULT);

		mLogger_.debug("quality profile value "+mQuality_);
		// A quality value selects a CamcorderProfile for this camera, which sets format, encoders
		// and size in one call; -1 configures MPEG-4 at the preview size instead.
		if(mQuality_ != -1){
			mMediaRecorder_.setProfile(CamcorderProfile.get(mCameraId_, mQuality_));
			mLogger_.debug("Quality Profile set :%s",mQuality_);
		} else{
			mMediaRecorder_.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mMediaRecorder_.setVideoEncoder(MediaRecorder.VideoEncoder.MPEG_4_SP);
			mMediaRecorder_.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
			mMediaRecorder_.setVideoSize(width, height);		
		}
		mMediaRecorder_.setOutputFile(mCurrFileName_);
		mMediaRecorder_.setPreviewDisplay(mPreview_.getHolder().getSurface());
		mLogger_.debug("mDisplay.getRotation() " + getRotation());

		// The orientation hint must be set before prepare to take effect.
		rotateVideoView(mMediaRecorder_);

		mMediaRecorder_.prepare();
		mMediaRecorder_.start();
		mLogger_.debug("VideoRecorderActivity MediaRecorder started.");
		mLogger_.debug("VideoRecorderActivity startRecording end");
	}

	/**
	 * Resetting orientation, releasing the recorder and reporting the file share one try, so a
	 * failure there is logged and the camera display orientation below is still restored.
	 */
	protected void stopRecording() {
		mLogger_.debug("VideoRecorderActivity stopRecording() : start");

		try {
			//Reset the orientation to the one specified by the device.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

			releaseMediaRecorder();
			mCameraProvider_.capturedVideoFile(mCurrFileName_);
		} catch (Exception e) {
			mLogger_.error(
					"VideoRecorderActivity : stopRecording() : releasing camera exception %s",
					e);
		} catch (Error e) {
			mLogger_.error(
					"VideoRecorderActivity : stopRecording() : releasing camera error %s",
					e);
		}

		Display display = CameraUtils.getDisplayService();
		int rotation = display.getRotation();
		mLogger_.debug("rotation stoprecording %d", rotation);
		Point size = CameraUtils.getSize(display);

		// After the recorder lets go, the preview orientation is recomputed from the current
		// display size and rotation; -1 from getRotateAngle leaves it unchanged.
		if (mCamera_ != null && mCamera_.getCamera() != null) {
			int angle = CameraUtils.getRotateAngle(size.x, size.y, rotation);
			if (angle != -1) {
				try {
					mLogger_.debug("VideoRecorderActivity : stopRecording() : resetting camera display orientation to %d...", angle);
					mCamera_.getCamera().setDisplayOrientation(angle);
					mLogger_.debug("VideoRecorderActivity : stopRecording() : resetting camera display orientation to %d...done", angle);
				} catch(Exception e){
					mLogger_.error("VideoRecorderActivity : stopRecording() : resetting camera display orientation to %d...exception %s", angle, e);
					mLogger_.error(e);
				} catch(Error errorValue){
					mLogger_.error("VideoRecorderActivity : stopRecording() : resetting camera display orientation to %d...error %s", angle, errorValue);
					mLogger_.error(errorValue);
				}
			}
		}
		mLogger_.debug("VideoRecorderActivity stopRecording() : end");
	}

	@Override
	protected boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back button is disabled here; the close button is used to leave
		// this activity.
		mLogger_.debug("VideoRecorderActivity : onkeyDown started");
		// Only the back key is consumed, with a toast; every other key returns false.
		boolean consumedEvent = false;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK){
			Toast.makeText(Application.getContext(), "back button is disabled !! Use close button to go back", Toast.LENGTH_LONG).show();
			consumedEvent = true;
		}

		return consumedEvent;
	}

	@SuppressLint("NewApi")
	private void rotateVideoView(MediaRecorder mediaRecorder) {
		Display display =  CameraUtils.getDisplayService();
		Point p = CameraUtils.getSize(display);
		boolean isWidthMore = false;
		int rotation = display.getRotation();
		mLogger_.debug("rotateVideoView :: rotation : %d", rotation);

		if (p.x > p.y) {
			isWidthMore = true;
		} 
		boolean useFrontInterface = mCamera_.isRearCamera();

		switch (rotation) {
		case Surface.ROTATION_0:
			if(useFrontInterface){
				setOrientationHint(mediaRecorder, isWidthMore, 0, 90);
			} else {
				setOrientationHint(mediaRecorder, isWidthMore, 0, 270);
			}	        		
			break;
		case Surface.ROTATION_90:
			if(useFrontInterface){
				setOrientationHint(mediaRecorder, isWidthMore, 0, 270);
			} else {
				// At ROTATION_90 with isRearCamera false the hint is 0 regardless of screen shape;
				// ROTATION_270 likewise always gives 180.
				mediaRecorder.setOrientationHint(0);				
			}	        		
			break;
		case Surface.ROTATION_180:
			if(useFrontInterface){
				setOrientationHint(mediaRecorder, isWidthMore, 180, 270);
			} else {
				setOrientationHint(mediaRecorder, isWidthMore, 180, 90);				
			} 	        		
			break;
		case Surface.ROTATION_270:
			if(useFrontInterface){
				setOrientationHint(mediaRecorder, isWidthMore, 180, 90);
			} else {
				mediaRecorder.setOrientationHint(180);				
			} 	        		
			break;
		}
	}

	/**
	 * A landscape-shaped screen (width greater than height) takes the first angle, any other the
	 * second; equal sides count as portrait-shaped.
	 */
	private void setOrientationHint(MediaRecorder mediaRecorder,
			boolean isWidthMore, int orientationHintWidth,
			int orientationHintHeight) {
		mLogger_.debug("VideoRecorderActivity setOrientationHint:%b, %d, %d", isWidthMore, orientationHintWidth, orientationHintHeight);
		if(isWidthMore){
			mediaRecorder.setOrientationHint(orientationHintWidth);
		} else {
			mediaRecorder.setOrientationHint(orientationHintHeight);
		} 	
	}

	/**
	 * Current display rotation from CameraUtils; used only for the log line in startRecording.
	 */
	private int getRotation(){
		Display display =  CameraUtils.getDisplayService();
		return display.getRotation();
	}
}
