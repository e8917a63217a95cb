/*
 * Callbacks a signature UI uses on its host: pad clearing and styling, saving, closing, logging,
 * UI-thread execution and raising events.
 */
package com.cydara.mmi.signature.ui;

import com.cydara.mmi.log.Logger;

public interface ISignatureUIDelegate {
	
	public void clearSignature();
	
	public void executeOnUIThread(Runnable task);
	
	public byte[] getImageByteData();
	
	public Logger getLogger(String category);
	
	public void raiseUIEvent(String eventName, Object eventData);
	
	public void saveSignature();
	
	public void setPaintColor(int color);
	
	public void setStrokeWidth(float width);
	
	public void viewClosed();
}
