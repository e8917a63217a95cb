/*
 * Callback given the permission names and their matching grant codes, without request code.
 */
package com.cydara.mmi.gui;

public interface ICuemeRuntimePermissionCallback {
	public void onRequestPermissionsResult(String[] permissions, int[] grantResults);
}
