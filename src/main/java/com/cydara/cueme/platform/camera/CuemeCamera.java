/*
 * Pairs an opened legacy Camera with its index and facing, so callers can test front or rear and
 * release it in one step.
 */
package com.cydara.cueme.platform.camera;

import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;

public class CuemeCamera{

	private int mCameraId_ = 0;
	private int mFacing_ = 0;
	private Camera mCamera_ = null;
	
	public CuemeCamera(int cameraId, int facing, Camera camera){
		mCameraId_ = cameraId;
		mFacing_ = facing;
		mCamera_ = camera;
	}
	
	public int getCameraId(){
		return mCameraId_;
	}
	
	public int getFacing(){
		return mFacing_;
	}
	
	public Camera getCamera(){
	
		return mCamera_;
	}
	
	public boolean isRearCamera(){
		return mFacing_ == CameraInfo.CAMERA_FACING_BACK;
	}
	
	public boolean isFrontCamera(){
		return mFacing_ == CameraInfo.CAMERA_FACING_FRONT;
	}

	/**
	 * Preview is stopped before release; clearing the field makes repeated calls no-ops.
	 */
	public void releaseCamera(){
		if(mCamera_ != null){
			
			stopPreview();
			mCamera_.release();
			mCamera_ = null;
		}
	}

	/**
	 * Every exception is ignored, including the one raised once releaseCamera has cleared the
	 * camera.
	 */
	public void stopPreview(){
		try{
			mCamera_.stopPreview();
		}catch (Exception e) {
		}
	}
}
