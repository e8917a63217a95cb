package com.cydara.cueme.platform;

/**
 * An interface to be implemented by classes interested in being notified of the availability
 * of an OS resource (such as audio, video ressources).  The object responsible of releasing the 
 * resource must call the one of the callback's method (i.e resourceAvaiable() or resourceNotAvailable())
 * to notify all register object waiting for resource to be release.  Once received the object 
 * can take over the resource for it's own needs.
 */

public interface IResourceAvailableCallback {

	/**
	 * Called by the holder of the resource once it has released it, so a waiting object can take
	 * it over.
	 */
	void resourceAvailable();
	/**
	 * Called instead when the resource cannot be handed over.
	 */
	void resourceNotAvailable();
}
