/*
 * Listener for application resume and pause, each returning a boolean.
 */
package com.cydara.mmi.gui;

public interface IDeviceEventsListener {
	boolean onApplicationResumed();
	boolean onApplicationPaused();
}
