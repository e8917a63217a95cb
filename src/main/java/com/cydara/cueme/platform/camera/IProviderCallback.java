package com.cydara.cueme.platform.camera;

import com.cydara.mmi.gui.CuemeActivity;

/**
 * Interface which will be implemented by the Providers for intimating relevant events between app and media.<br>
 */

public interface IProviderCallback {

	
	/**
	 * Returns the captured video path.
	 * @return String	video path
	 */
	String getCapturedVideo();

	/**
	 * Called by the media source when the app goes into the background. This gives a chance
	 * for the clients to perform relevant actions like close viewFinders etc.
	 */
	void previewClosed();
	
	/**
	 * intimates the provider about video capture got completed
	 * @param path
	 */
	void capturedVideoFile(String path);
	
	/**
	 * intimates the provider about image capture got completed(relevant for camera)
	 * @param obj
	 */
	void capturedImage(Object obj);

	/**
	 * Sets the corresponding activity to the provider
	 * @param act
	 */
	void setActivity(CuemeActivity act);
	
	/**
	 * Notifies the provider that the media source has released the camera.
	 */
	void cameraReleased();
	
	/**
	 * Forwards a UI event value for the object identified by objectId to the provider.
	 */
	void raiseUIEvent(String objectId, String value);

}
