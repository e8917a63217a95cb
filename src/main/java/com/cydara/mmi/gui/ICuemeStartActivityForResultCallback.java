/*
 * Callback taking a request code, result code and result intent.
 */
package com.cydara.mmi.gui;

import android.content.Intent;

public interface ICuemeStartActivityForResultCallback {
	void onActivityResult(int requestCode, int resultCode, Intent data);
}
