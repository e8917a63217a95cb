/*
 * CuemeActivity subclass whose onCreate override ignores the given state map.
 */
package com.cydara.cueme.barcode.support;

import com.cydara.mmi.gui.CuemeActivity;

import java.util.HashMap;

public final class BarcodeActivity extends CuemeActivity {
	@Override
	protected void onCreate(HashMap<String, Object> currentState) {
	}

}
