/*
 * Puts a given WebView into the workbench view's swipe dialog and shows it as cancelable,
 * including by a touch outside. It then pins the window to the left edge at full height with a
 * clamped width.
 */
package com.cydara.cueme.workbench.ui;

import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

final class ShowWebViewDialogRunnable
		implements
		Runnable {
	
	private WorkbenchView workbenchView;
	private WebView webView;
	
	ShowWebViewDialogRunnable(WorkbenchView wbView, WebView webView) {
		
		this.workbenchView = wbView;
		this.webView = webView;
	}
	
	@Override
	public final void run() {
		
		this.workbenchView.swipeDialog.setContentView(this.webView);
		this.workbenchView.swipeDialog.setCancelable(true);
		this.workbenchView.swipeDialog.setCanceledOnTouchOutside(true);
		this.workbenchView.swipeDialog.show();
		
		// Add Dialog set  Height and width 
		Window window = this.workbenchView.swipeDialog.getWindow();

		window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.MATCH_PARENT);

		WindowManager.LayoutParams wlp = window.getAttributes();

		wlp.gravity = Gravity.LEFT;
		wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
		float pixelDensity = this.workbenchView.getResources().getDisplayMetrics().density;
		int screenwidth = this.workbenchView.getResources().getDisplayMetrics().widthPixels;
		int minwidth =  (int)((350.0F*pixelDensity) + 0.5F);
		int maxwidth =  (int)((450.0F*pixelDensity) + 0.5F);
		// Width is half the screen, clamped to 350–450 dp converted to pixels and rounded; for
		// example, density 2.0 and 1080 px give min 700, max 900 and half 540, so the width
		// becomes 700.
		float windowwidthdouble = (float) (screenwidth-(screenwidth*0.5));

		if(windowwidthdouble < minwidth){
			wlp.width = minwidth;
		} else if(windowwidthdouble > maxwidth){
			wlp.width = maxwidth;    
		} else {
			wlp.width = (int) windowwidthdouble;
		}   
		window.setAttributes(wlp);
		
	}
}
