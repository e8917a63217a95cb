/*
 * Implements the biometric UI contract with a public no-argument constructor. Its private fields
 * hold a context, a delegate, a root view group, a web view, a logger, a layout, a title text view
 * and a progress bar, and each starts as null. It is driven only through the four interface
 * methods.
 */
package com.cydara.cueme.device.biometrics.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydara.cueme.device.biometrics.adapter.IDeviceBiometricsUI;
import com.cydara.cueme.device.biometrics.adapter.IDeviceBiometricsUIDelegate;
import com.cydara.mmi.log.Logger;

public class DeviceBiometricsViewerUI implements IDeviceBiometricsUI {
	private Context mContext_ = null;
	private IDeviceBiometricsUIDelegate mDocumentManagerDelegate_ = null;
	private ViewGroup mUIView_ = null;
	private View mDocumentWebview_ = null;
	private Logger mLogger_ = null;
	private RelativeLayout mLayout_ = null;
	private TextView mPageTitle_ = null;
	private ProgressBar mProgressBar_ = null;
	
	public DeviceBiometricsViewerUI() {
	}
	
	public void setDeviceBiometricsUIDelegate(IDeviceBiometricsUIDelegate deviceBiometricsDelegate) {
	}
	
	public View startRender(Context context) {
		return null;
	}
	
	@Override
	public void setDeviceBiometricsWebview(View documentWebview) {
	}

	@Override
	public void handleUIEvent(String eventType, String eventData) {
	}
}
