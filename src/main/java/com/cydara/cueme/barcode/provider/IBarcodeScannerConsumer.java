package com.cydara.cueme.barcode.provider;

import org.json.JSONObject;

/**
 * Callback target of a scanner provider. The Motorola provider passes its provider name as
 * flowName and builds data and error as JSON objects.
 */
public interface IBarcodeScannerConsumer {

	/**
	 * Handles initialization success
	 */
	abstract public void onInitSuccess(IBarcodeScannerProvider scanner);
	
	/**
	 * Handles barcode data
	 * @param flowName
	 * @param data
	 */
	abstract public void onBarcodeData(String flowName, JSONObject data);

	/**
	 * Handles barcode error
	 * @param flowName
	 * @param error
	 */
	abstract public void onBarcodeError(String flowName, JSONObject error);
	
	/**
	 * Custom UI internal events that needs to be handled by the consumer.
	 * @param id
	 * @param event
	 * @param data 
	 */
	abstract public void onCustomUIEvent(String id, String event, String data);
}
