/*
 * Pluggable layout for the signature shell: it receives the delegate, web view and pad before
 * startRender returns the root view, then handles key presses, UI events, app state changes,
 * signature start, and state save and restore.
 */
package com.cydara.mmi.signature.ui;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import org.json.JSONObject;

public interface ISignatureUI {

	public boolean handleKeyPress(final int keyCode, final KeyEvent event);

	public void handleUIEvent(String uiEvent, Object eventData);

	public void onAppStateChange(String state);
	
	public JSONObject onSaveState() throws Exception;
	
	public boolean onRestoreState(JSONObject uiState)  throws Exception;

	public void setBrowserView(WebView browserView);

	public void setSignatureView(View view);

	public void setUIDelegate(ISignatureUIDelegate uiDelegate);

	public View startRender(Context context);

	public void closeView();

	public void signatureStarted();
}
