package com.cydara.mmi.docmanager.ui;

import com.cydara.mmi.log.Logger;

/**
 * The owner of a document viewer UI (the document manager component): takes the UI's events and
 * its close request.
 */
public interface IDocumentManagerUIDelegate {

	public void raiseUIEvent(String target, String data);

	/**
	 * The web viewer asks for its logger once, when the delegate is set.
	 */
	public Logger getLogger(String tag);

	public void registerDocumentManagerUI(IDocumentManagerUI uiHandler);

	/**
	 * The UI passes itself, so the owner knows which viewer to close.
	 */
	public void closeDocument(IDocumentManagerUI uiHandler);
}
