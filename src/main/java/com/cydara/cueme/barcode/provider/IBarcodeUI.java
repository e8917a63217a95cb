/*
 * Contract for a barcode scanning screen: it is given a delegate, a scanner provider and a barcode
 * View, renders into a Context, and is then driven by pause, resume, destroy, UI-event and
 * key-press calls.
 */
package com.cydara.cueme.barcode.provider;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

public interface IBarcodeUI {

	abstract public void setBarcodeUIDelegate(IBarcodeUIDelegate delegate);

	abstract public View startRender(Context context);

	abstract public void onDestroy();

	abstract public void onPause();
	
	abstract public void onResume();
	
    abstract public void setBarcodeView(View view);
	
	abstract public void setScannerProvider(IBarcodeScannerProvider provider);

	abstract public void handleUIEvent(String event, Object data);
	
	abstract public boolean handleKeyPress(int keyCode,KeyEvent event);

}
