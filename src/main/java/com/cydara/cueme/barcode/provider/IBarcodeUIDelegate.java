/*
 * Receives UI events, and completed scan data with its format, from a barcode UI.
 */
package com.cydara.cueme.barcode.provider;

public interface IBarcodeUIDelegate {

	abstract public void raiseUIEvent(String event, String data);
	
	abstract public void raiseBarcodeScanComplete(String data, String format);
	
	abstract public void setBarcodeUI(IBarcodeUI ui);
}
