/*
 * init only logs a debug message; the given Context is never used.
 */
package com.cydara.cueme.config;

import android.content.Context;
import android.util.Log;

public class HttpsAdapter {
	public static void init(Context context) {
		Log.d("Cueme", "useAppKeyStore :: setting acceptall certificates is not enbaled.");
	}
}
