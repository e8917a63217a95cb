/*
 * Callback receiving permission results with the request code and context data given.
 */
package com.cydara.mmi.gui;

import java.util.HashMap;

public interface IRuntimePermissionsResult {
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, 
										   int[] grantResults,
										   HashMap<String, Object> contextData);
}
