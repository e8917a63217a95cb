package com.cydara.cueme.platform.camera;

/**
 * This interface just informs that Media relinquished and re-acquired the camera lock(E.g. When the app goes into background or in foreground). 
 * Provider can choose to perform some actions on these events. ex. on background the provider may return null in getElements() or close the viewfinder etc. 
 */
public interface ICameraCallback {

	/*
	 * This method is called by the media source when the app goes into the background. This gives a chance 
	 * for the clients to relinquish the camera lock so that other apps can use the camera service
	 */
	boolean relinquishCameraLock();
	
	/*
	 * This will be called by the media source when the media source releases the camera. 
	 * This will be called in both app backgrounding and normal case(End capture session) 
	 */
	void cameraReleased();
	
	/*
	 * This will be called by the media source whenever the camera is re-acquired after it has been released
	 */
	void cameraLockReacquired(Object newObj);
	
	/*
	 * This will be called when some other app is using the camera lock 
	 */
	void cameraLockRelinquished();
}
