/*
 * Static helpers around the legacy android.hardware.Camera API. They pick a camera index by
 * facing, trying back first and then front, open it wrapped in a CuemeCamera, and describe each
 * camera as JSON with its picture sizes, flash and focus modes and camcorder quality.
 * updateCameraConfig applies picture size, flash, focus and format to an already opened camera,
 * choosing the size through calcPictureSizeAtLeast against either a caller-given size or the real
 * screen size. Screen queries go through the shared Application context. Cameras opened inside
 * getCameraDetails are released before it returns, while those returned by getCamera belong to the
 * caller, who must release them.
 */
package com.cydara.cueme.platform.camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.media.CamcorderProfile;
import android.os.PowerManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.JSONUtils;
import com.cydara.mmi.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraUtils {

	public CameraUtils() {
		
	}
	
	/*
	 * Returns the rear-camera CuemeCamera by default as it can be a single camera in low-end device. 
	 * if rear camera is not available then still return a camera if available (front-camera)
	 * returns null if any of the camera is not available 
	 */
	protected static CuemeCamera getCamera(Logger logger) {

		CuemeCamera cuemeCamera = null;
		// 1. first try the back facing camera
		int cameraId = CameraUtils.getBackCameraId(logger);
		// Camera.open throws a RuntimeException when it cannot connect, for example when another
		// client holds the camera, and nothing here catches it, so it reaches the caller.
		if(cameraId != -1)
			cuemeCamera = new CuemeCamera(cameraId, CameraInfo.CAMERA_FACING_BACK, Camera.open(cameraId));
		else{
			// 2. get the front facing camera
			cameraId = CameraUtils.getFrontCameraId(logger);
			// When neither a back nor a front camera exists, nothing is opened and null is
			// returned.
			if(cameraId != -1)
				cuemeCamera = new CuemeCamera(cameraId, CameraInfo.CAMERA_FACING_FRONT, Camera.open(cameraId));
		}
		
		return cuemeCamera;
	}
	
	/**
	 * The facing is read from CameraInfo rather than passed in, so the wrapper's isRearCamera and
	 * isFrontCamera match the hardware. The same ownership and open-failure rules as the other
	 * overload apply.
	 */
	protected static CuemeCamera getCamera(int cameraId, Logger logger) {

		return new CuemeCamera(cameraId, getCameraFacing(cameraId),  Camera.open(cameraId));
	}
	
	/**
	 * Same back-then-front choice as getCamera(Logger), but only the index is returned and no
	 * camera is opened; -1 means neither facing exists.
	 */
	protected static int getCameraId(Logger logger) {

		int cameraId = -1;
		
		// 1. first try the back facing camera
		cameraId = CameraUtils.getBackCameraId(logger);
		if(cameraId == -1){
			// 2. get the front facing camera
			cameraId = CameraUtils.getFrontCameraId(logger);
		}
		
		return cameraId;
	}
	
	protected static int getBackCameraId(Logger logger) {

		int cameraId = -1;
		cameraId  = CameraUtils.getCameraId(CameraInfo.CAMERA_FACING_BACK, logger);
		return cameraId;
	}

	protected static int getFrontCameraId(Logger logger) {
		
		int cameraId = -1;
		cameraId  = CameraUtils.getCameraId(CameraInfo.CAMERA_FACING_FRONT, logger);
		return cameraId;
	}
	
	/**
	 * One CameraInfo is refilled for every index. The loop never breaks, so when several cameras
	 * share the facing the highest index wins; with back cameras at 0 and 2 the result is 2. It
	 * returns -1 when no camera matches or the device reports zero cameras.
	 */
	private static int getCameraId(int facing, Logger logger) {
		
		CameraInfo cameraInfo = new CameraInfo();

		int cameraId = -1;
		int numberOfCameras = Camera.getNumberOfCameras();
		for (int i = 0; i < numberOfCameras; i++) {
			Camera.getCameraInfo(i, cameraInfo);
			logger.debug("ci facing  " + cameraInfo.facing);
			if (cameraInfo.facing == facing) {
				cameraId  = i;
			}
		}
		
		return cameraId;
	}
	
	private static int getCameraFacing(int cameraId) {
		CameraInfo cameraInfo = new CameraInfo();
		Camera.getCameraInfo(cameraId, cameraInfo);
		return cameraInfo.facing;
	}

	/**
	 * The first profile found in this fixed order wins. QUALITY_HIGH is checked first, so any
	 * camera with a high profile reports it, and the specific resolutions are reached only when it
	 * is missing. The result is a CamcorderProfile quality constant, not a size, and -1 when no
	 * listed profile exists.
	 */
	protected static int getCameraQuality(int cameraId) {

		int quality = -1;

		if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_HIGH)) {
			quality = CamcorderProfile.QUALITY_HIGH;
		} else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_480P)) {
			quality = CamcorderProfile.QUALITY_480P;
		} else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_720P)) {
			quality = CamcorderProfile.QUALITY_720P;
		} else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_1080P)) {
			quality = CamcorderProfile.QUALITY_1080P;
		} else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_CIF)) {
			quality = CamcorderProfile.QUALITY_CIF;
		} else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_LOW)) {
			quality = CamcorderProfile.QUALITY_LOW;
		} else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_QCIF)) {
			quality = CamcorderProfile.QUALITY_QCIF;
		} else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_QVGA)) {
			quality = CamcorderProfile.QUALITY_QVGA;
		}

		return quality;

	}

	public static final Point getSize(final Display display) {
		Point size = new Point();
		display.getSize(size);

		return size;
	}

	/**
	 * "back" or "front" restricts the list to that facing, and any other value lists every camera.
	 * Entries follow camera index order. Each entry comes from getCameraDetails, which has to open
	 * the camera, so a camera busy elsewhere still appears, as an empty or partial object.
	 */
	public static JSONArray getCameraDevices(String facingPara, Logger logger)
	{
		logger.debug("CameraUtils :: getCameraDevices start: %s", facingPara);
		int idx = 0;

		int nbCamera = Camera.getNumberOfCameras();
		int requiredFacing = -1;
		
		if(StringUtil.equals(facingPara, "back"))
			requiredFacing = CameraInfo.CAMERA_FACING_BACK;
		else if(StringUtil.equals(facingPara, "front"))
			requiredFacing = CameraInfo.CAMERA_FACING_FRONT;
		
		JSONObject cameraInfoJsonObject = null;
		
		JSONArray cameraList = new JSONArray();

		if (nbCamera > 0) {
			for (idx = 0; idx < nbCamera; idx++) {
				int facing = getCameraFacing(idx);
				if ( requiredFacing == -1 || requiredFacing == facing) {
					cameraInfoJsonObject = getCameraDetails(idx, facing, logger);
					cameraList.put(cameraInfoJsonObject);
				}
			}
		}
		
		logger.debug("CameraUtils :: getCameraDevices end :%s", cameraList);
		 
		return cameraList;
	}
	
	/**
	 * The camera must be opened to read its Parameters. The inner catches keep one bad size or
	 * field from discarding the rest, and the outer catch covers open or parameter failures, which
	 * leave ret empty or partly filled. Keys written are cameraId, facing, supportedsizes, flash,
	 * quality and supportedFocusModes.
	 */
	private static JSONObject getCameraDetails(int cameraId, int facing, Logger logger) {
		logger.debug("CameraUtils :: getCameraDetails start : %s", cameraId);
		JSONObject ret = new JSONObject();

		Camera camera = null;
		try {
			camera = getCamera(cameraId, logger).getCamera();
			Camera.Parameters params = camera.getParameters();

			JSONArray supportedSizes = new JSONArray();
			for (Camera.Size size : params.getSupportedPictureSizes()) {
				try {
					JSONObject jSize = new JSONObject();
					jSize.put("width", size.width);
					jSize.put("height", size.height);
					supportedSizes.put(jSize);
				} catch (JSONException exception) {
					logger.error(exception);
				}
			}
			
			try {
				ret.put("cameraId", cameraId);
				if (facing == CameraInfo.CAMERA_FACING_FRONT) {
					ret.putOpt("facing", "front");
				} else if (facing == CameraInfo.CAMERA_FACING_BACK) {
					ret.putOpt("facing", "back");
				} else {
					ret.putOpt("facing", "Unknown");
				}

				ret.put("supportedsizes", supportedSizes);
				ret.put("flash", JSONUtils.getJSONArray(params.getSupportedFlashModes()));
				ret.put("quality", getCameraQuality(cameraId));
				ret.put("supportedFocusModes",JSONUtils.getJSONArray(params.getSupportedFocusModes()));
			} catch (JSONException exception) {
				logger.error(exception);
			}

		} catch (Exception e) {
			logger.error(e);
		} finally {
			// Release runs in finally so the camera is freed even when reading parameters threw; a
			// failing release is ignored and ret is still returned.
			try {
				if (camera != null) {
					camera.release();
					camera = null;
				}
			} catch (Exception e) {
				camera = null;
			}
		}
		
		logger.debug("CameraUtils :: getCameraDetails end : %s", ret);
		return ret;
	}

	/**
	 * Parameters are fetched once, changed locally and pushed to the camera by the single
	 * setParameters call at the end. Picture-size, flash and final-apply failures are each logged
	 * separately, so the method itself never throws from those steps.
	 */
	protected static void updateCameraConfig(Camera camera, JSONObject startPictureSize, String flashMode, int requiredPictureFormat, Logger logger,  boolean keepSameResolution, boolean continuousPicture) {

		logger.debug("CameraUtils : updateCameraConfig() :: camera : %s, startpictureSize : %s, flashMode : %s, imageFormat : %s, keepSameResolution : %s", camera, startPictureSize, flashMode, requiredPictureFormat, keepSameResolution);
		Camera.Parameters params = camera.getParameters();
		int preferredWidth = -1;
		int preferredHeight = -1;
		if(startPictureSize != null && startPictureSize.has("width") && startPictureSize.has("height")){
			preferredHeight = startPictureSize.optInt("height");
			preferredWidth = startPictureSize.optInt("width");
			logger.debug("CameraUtils : updateCameraConfig() : preferredWidth=%d, preferredHeight=%d", preferredWidth, preferredHeight);
		}
		Point resolution = null;
		// The caller's size is the target only when keepSameResolution is set and both values are
		// positive; optInt gives 0 for non-numeric values, which falls back to the screen.
		// Example: true with {"width":1280,"height":720} targets 1280x720, while false targets the
		// real screen size.
		if(keepSameResolution && preferredWidth > 0 && preferredHeight > 0)
			resolution =  new Point(preferredWidth, preferredHeight);
		else
			resolution =  CameraUtils.getScreenResolution();
		try {
			// calcPictureSizeAtLeast returns an empty object when no supported size is at least as large
			// as the target; optInt then yields 0 for both dimensions and setPictureSize(0, 0) is
			// attempted, with any failure logged.
			JSONObject jsonObject = CameraUtils.calcPictureSizeAtLeast(camera, resolution, logger);
			logger.debug("CameraUtils : updateCameraConfig() : size: %s", jsonObject);
			int height = jsonObject.optInt("height");
			int width = jsonObject.optInt("width");
			logger.debug("CameraUtils : updateCameraConfig() : width : %s :: height : %s", width, height);
			params.setPictureSize(width, height);
		} catch (Exception e) {
			logger.error(e);
		}
		
		try{
			// A blank or null mode leaves the camera's current flash mode untouched.
			if(StringUtil.isNotBlank(flashMode))
				params.setFlashMode(flashMode);
		} catch (Exception e) {
			logger.error(e);
		}
		 
		// Continuous-picture focus is requested only when the device lists it; the exception
		// here is swallowed quietly.
		List<String> supportedFocusModes = params.getSupportedFocusModes();
		if(continuousPicture && supportedFocusModes != null && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)){
			try{
				logger.debug("CameraUtils : updateCameraConfig() : setting focus_mode to 'continuous_picture ...'");
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				logger.debug("CameraUtils : updateCameraConfig() : setting focus_mode to 'continuous_picture ...done'");
			}catch ( Exception ex){
				//consume the exception
			}
		}
			
		try{
			// The format is set last so that every earlier change goes to the camera in this one
			// setParameters call.
			params.setPictureFormat(requiredPictureFormat);
			camera.setParameters(params);
		} catch (Exception e) {
			logger.error(e);
		}
		
		logger.debug("CameraUtils : updateCameraConfig() end");
	}

	/**
	 * Groups supported heights by width, then takes the largest width not above resolution.x.
	 * Among that width's heights, each one not above resolution.y overwrites the previous result,
	 * and heights are walked largest first, so the smallest fitting height is what remains.
	 * Example: sizes 1920x1080, 1280x960 and 1280x720 with resolution 1300x1000 give widths [1920,
	 * 1280]; 1920 is skipped, then 960 and 720 both fit, and 1280x720 is returned.
	 */
	public static JSONObject calcPictureSize(Camera camera, Point resolution, Logger logger) {
		
		logger.debug("CameraUtils : calcPictureSize() start");
		Camera.Parameters params = camera.getParameters();
		JSONObject retvalue = new JSONObject();

	    HashMap<Integer,List<Integer>> map = new HashMap<Integer,List<Integer>>();
	    for (Camera.Size slist : params.getSupportedPictureSizes()) {
	        try{
	            // A repeated width appends to its existing height list, so an exact duplicate pair
	            // appears twice there.
	            if(map.isEmpty() || !map.containsKey(slist.width)){
	                List<Integer> listheight = new ArrayList<Integer>();
	                listheight.add(slist.height);
	                map.put(slist.width, listheight);
	            }else{
	                List<Integer> listh = map.get(slist.width);
	                listh.add(slist.height);
	                map.put(slist.width, listh);
	            }
	        }catch (Exception e) {
	        	logger.error(e);
	        }
	    }    

	    List<Integer> sortedkeys = new ArrayList<Integer>(map.keySet());
	    Collections.sort(sortedkeys, Collections.reverseOrder());
    
	    logger.debug("ArrayList of width after sorting %s ",sortedkeys);
	    logger.debug("resolution.x = %d", resolution.x);
	    logger.debug("resolution.y = %d", resolution.y);
	    for (Integer listofwidth : sortedkeys) 
	    {
	        if(listofwidth > resolution.x)
	            continue;
	            
	        List<Integer> listofheight = map.get(listofwidth);
	        Collections.sort(listofheight, Collections.reverseOrder());
	        
	        logger.debug("listofheight : %s", listofheight);
	        
	        for(Integer height_tmp: listofheight)
	        {
	            if(height_tmp > resolution.y)
	                continue;

	            //set width and height
	            try {
					retvalue.put("width", listofwidth);
					retvalue.put("height", height_tmp);
				} catch (JSONException e) {
					logger.error(e);
				}
	        }
	        // Only the first width that fits is tried; if none of its heights fit, the loop still
	        // stops and an empty object is returned even when a narrower width would have fitted.
	        break; 
	    }
		logger.debug("CameraUtils : calcPictureSize() : retvalue : %s", retvalue);
	    
		return retvalue;
	}
	
	/**
	 * Mirror of calcPictureSize: widths ascending, taking the smallest width not below
	 * resolution.x. Among its heights, every one not below resolution.y overwrites the result,
	 * walked smallest first, so the largest such height remains. Example: sizes 1280x720,
	 * 1920x1080 and 4000x3000 with a portrait target of 1080x1920 pick width 1280; its only
	 * height, 720, is below 1920, so the result is empty.
	 */
	public static JSONObject calcPictureSizeAtLeast(Camera camera, Point resolution, Logger logger) {
		
		logger.debug("CameraUtils : calcPictureSize() start");
		Camera.Parameters params = camera.getParameters();
		JSONObject retvalue = new JSONObject();

	    HashMap<Integer,List<Integer>> map = new HashMap<Integer,List<Integer>>();
	    for (Camera.Size slist : params.getSupportedPictureSizes()) {
	        try{
	            if(map.isEmpty() || !map.containsKey(slist.width)){
	                List<Integer> listheight = new ArrayList<Integer>();
	                listheight.add(slist.height);
	                map.put(slist.width, listheight);
	            }else{
	                List<Integer> listh = map.get(slist.width);
	                listh.add(slist.height);
	                map.put(slist.width, listh);
	            }
	        }catch (Exception e) {
	        	logger.error(e);
	        }
	    }    

	    List<Integer> sortedkeys = new ArrayList<Integer>(map.keySet());
	    Collections.sort(sortedkeys);
    
	    logger.debug("ArrayList of width after sorting %s ",sortedkeys);
	    logger.debug("resolution.x = %d", resolution.x);
	    logger.debug("resolution.y = %d", resolution.y);
	    for (Integer listofwidth : sortedkeys) 
	    {
	        if(listofwidth < resolution.x)
	            continue;
	            
	        List<Integer> listofheight = map.get(listofwidth);
	        Collections.sort(listofheight);
	        
	        logger.debug("listofheight : %s", listofheight);
	        
	        for(Integer height_tmp: listofheight)
	        {
	            if(height_tmp < resolution.y)
	                continue;

	            //set width and height
	            try {
					retvalue.put("width", listofwidth);
					retvalue.put("height", height_tmp);
				} catch (JSONException e) {
					logger.error(e);
				}
	        }
	        // Stops after the first qualifying width whether or not any of its heights qualified.
	        break; 
	    }
		logger.debug("CameraUtils : calcPictureSize() : retvalue : %s", retvalue);
	    
		return retvalue;
	}
	
	
	/*
	 * returns the default display service associated with the Application's screen
	 */
	protected static Display getDisplayService(){
		WindowManager window = (WindowManager)Application.getContext().getSystemService(Context.WINDOW_SERVICE);
	    Display display = window.getDefaultDisplay();
	    
	    return display;
	}
	
	protected static boolean isScreenOn(){
	
		PowerManager powerManager = (PowerManager)Application.getContext().getSystemService(Context.POWER_SERVICE);
		
		return powerManager.isScreenOn();
	}
	
	/**
	 * The Point built from getWidth and getHeight is overwritten by getRealSize, which reports the
	 * full physical display including system bars, so only the real size is returned.
	 */
	private static Point getScreenResolution() {

		WindowManager windowManager = (WindowManager)Application.getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		Point screenResolution = new Point(display.getWidth(),
				display.getHeight());
		display.getRealSize(screenResolution);

		return screenResolution;
	}
	
	/**
	 * Maps the display rotation and the preview's orientation to an angle. A preview counts as
	 * landscape only when width is strictly greater than height, so a square one takes the
	 * portrait branch. Example: ROTATION_90 with 640x480 gives 0, while 480x640 gives 270. An
	 * unrecognised rotation value gives -1.
	 */
	protected static int getRotateAngle(int previewWidth, int previewHeight, int rotation){
		int reqRotateAngle = 0;
		switch (rotation) {
		case Surface.ROTATION_0: //portrait
			if(previewWidth > previewHeight)
				reqRotateAngle = 0;
			else
				reqRotateAngle = 90;
			break;
		case Surface.ROTATION_90:
			if(previewWidth > previewHeight)
				reqRotateAngle = 0;
			else
				reqRotateAngle = 270;
			break;
		case Surface.ROTATION_180:
			if(previewWidth > previewHeight)
				reqRotateAngle = 180;
			else
				reqRotateAngle = 270;
			break;
		case Surface.ROTATION_270:
			if(previewWidth > previewHeight)
				reqRotateAngle = 180;
			else
				reqRotateAngle = 90;
			break;
		default:
			reqRotateAngle = -1;
			break;
		}
		
		return reqRotateAngle;
	}	
}
