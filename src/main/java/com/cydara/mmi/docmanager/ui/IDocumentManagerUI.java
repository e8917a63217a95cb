package com.cydara.mmi.docmanager.ui;

import android.content.Context;
import android.view.View;

/**
 * A document viewer UI of the document manager: it wraps the document web view with its own
 * controls (toolbar) and reports user actions to its delegate.
 */
public interface IDocumentManagerUI {

	/**
	 * Call this before startRender: the web viewer takes its logger from the delegate here.
	 */
	public void setDocumentManagerUIDelegate(IDocumentManagerUIDelegate delegate);

	/** The document web view (wrapped in a layout) that startRender places below the controls. */
	public void setDocumenetManagerWebview(View documentWebview);

	/** Builds and returns the viewer's content view for the activity. */
	public View startRender(Context activityContext);

	/**
	 * The web viewer makes the toolbar invisible but keeps its space.
	 */
	public void hideToolbar();

	public void showToolbar();

	/** Page events of the web view: onPageStarted, setTitle, onPageFinished. */
	public void handleUIEvent(String target, String data);

	/**
	 * The web viewer does nothing here.
	 */
	public void hide();

	public void restore();
}
