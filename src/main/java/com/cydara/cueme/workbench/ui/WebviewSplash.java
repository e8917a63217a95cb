package com.cydara.cueme.workbench.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.cydara.cueme.extension.IContainerSplash;
import com.cydara.cueme.workbench.WorkbenchResourceHandler;
import com.cydara.cueme.workbench.service.WorkbenchSettings;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.PathUtils;
import com.cydara.mmi.util.PropertyReader;

import java.io.File;

//Splash screen that shows an html page in a web view
public final class WebviewSplash implements IContainerSplash {
	
	private static String USER_AGENT_PROPERTY_KEY = "webview.appendUserAgent" ;
	private static String SPLASH_URL = "resource://workbench/splash.html";
	
	private Context context = null;
	Logger logger = null;
	private ViewGroup container = null;
	private boolean started = false;
	
	WebView webView = null;
	private FullscreenVideoChromeClient chromeClient = null;
	/**
	 * SplashWebViewClient passes this to UrlUtils and UrlAgent when it decides on and serves
	 * intercepted requests.
	 */
	WorkbenchResourceHandler config = null;
	
	
	public void initializeViewWithContext(Context applicationContext, Logger workbenchLogger) {
		this.context = applicationContext;
		logger = workbenchLogger;
		// Created here, so this method must have run before the web view client sees its first
		// request.
		config = new WorkbenchResourceHandler( null, null, logger);
	}
	
	public SplashType getType() {
		return SplashType.webview;
	}

	private void initializeWebView() {
		// The web view is built once and reused across getSplashView calls, keeping its settings
		// and loaded page.
		if (webView != null ) {
		    return;
		}
		
		logger.debug("CuemeWebviewSplash : initializeWebview() : begin");
		try {
			WorkbenchSettings.getBooleanSetting("clearCache.onExit", true);
			
			webView = new WebView(Application.getContext());
			webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			webView.setScrollbarFadingEnabled(false);
			//set the behaviour of scrollbars
			if( PropertyReader.getBooleanProperty("disable.workbench.vertical.scrollbar", false)  == true ) {
				webView.setVerticalScrollBarEnabled(false);
			}

			if( PropertyReader.getBooleanProperty("disable.workbench.horizontal.scrollbar", false) == true ) {
				webView.setHorizontalScrollBarEnabled(false);
			}

			chromeClient = new FullscreenVideoChromeClient();
			chromeClient.setActivity(Application.getContext());
					
			webView.setWebChromeClient(chromeClient);
			webView.setWebViewClient(new SplashWebViewClient(this));
			WebSettings s = webView.getSettings();
			s.setSavePassword(false);
			s.setSaveFormData(false);
	
			//allow java scripts
			s.setJavaScriptEnabled(true);
			//disable zoom controls
			s.setSupportZoom(false);
			s.setBuiltInZoomControls(false);
			s.setDisplayZoomControls(false);
			s.setUseWideViewPort(true);
			s.setLoadWithOverviewMode(true);
			s.setAllowFileAccess(true);
			s.setAllowFileAccessFromFileURLs(true);
			// Universal access from file URLs is set only on API 16 and up.
			if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				s.setAllowUniversalAccessFromFileURLs(true) ;
			}
	
			boolean requireUserGesture = PropertyReader.getBooleanProperty("workbench.requireUserGestureForMediaPlayback", false) ;
	
			//Disable require a user gesture for playback video
			if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 && requireUserGesture == false) {
				s.setMediaPlaybackRequiresUserGesture(false);
			}
			
			s.setDatabaseEnabled(true);
			s.setDatabasePath(Application.getContext().getDir("database", 0).getPath());
			s.setDomStorageEnabled(true);
	
			String userAgent = PropertyReader.getProperty(USER_AGENT_PROPERTY_KEY);
	
			// A missing or empty property falls back to the fixed token, otherwise the trimmed
			// value is used; e.g. " Foo/1 " yields "<default agent> Foo/1".
			if(userAgent == null || userAgent.length() <= 0 ) {
				userAgent = "EVA/3.0.0";
			} else {
				userAgent = userAgent.trim();
			}
	
			String dfltUAgent = s.getUserAgentString() + " " + userAgent;
			s.setUserAgentString(dfltUAgent);
			webView.requestFocus(View.FOCUS_DOWN);
		
			webView.setOnTouchListener(new SplashTouchFocusListener(this));
		} catch( Exception ex) {
			 // Any failure is logged and swallowed, leaving whatever settings were applied so far
			 // in place.
			 logger.debug("CuemeWebviewSplash : initializeWebview() : exception %s", ex);
			 logger.error(ex);
		}
		logger.debug("CuemeWebviewSplash : initializeWebview() : end");
	}

	public final View getSplashView() {

		logger.debug("CuemeWebviewSplash : getSplashView() : begin");
		
		if( webView  == null) {
			initializeWebView();
		}

		// Clearing the old container detaches the reused web view, since a view with a parent
		// cannot be added to the new layout.
		if(container != null) {
			container.removeAllViews();
		}
		
		container = new RelativeLayout(this.context);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
		params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		container.setLayoutParams(params);
		
		
		//set the container background color
		try {
			// A blank or missing value gives white; e.g. "#FF0000" sets red on both views, while a
			// value Color.parseColor rejects throws and is only logged, leaving both colours
			// unset.
			String currentBackground  = PropertyReader.getProperty("container.splash.backgroundColor");
			if ( currentBackground != null && currentBackground.trim().length() > 0 ) {
				logger.debug("CuemeImageSplash: getSplashView() : setting background color=" + currentBackground + "...");
				
				int color = Color.parseColor(currentBackground);
				container.setBackgroundColor(color);
				webView.setBackgroundColor(color);
			
				logger.debug("CuemeImageSplash: getSplashView() : setting background color=" + currentBackground + "...done");
			} else {
				container.setBackgroundColor(Color.WHITE);
				webView.setBackgroundColor(Color.WHITE);
			}
		} catch( Exception ex) {
			logger.debug("CuemeImageSplash: getSplashView() : setting background color...exception : " + ex.getMessage());
		}
		
		container.addView(webView);

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) webView.getLayoutParams();
		lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
		lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;

		logger.debug("CuemeWebviewSplash : getSplashView() : end");

		return container;
	}

	public final boolean startSplash() {
		logger.debug("CuemeWebviewSplash : startSplash() : begin");

		if (started) {
			//do nothing, because splash is already started.
			return started;
		}

		String url = SPLASH_URL;

		//load the splash page
		this.setUrl(url);
		// started is set once the load is posted, before the page has loaded, because the load
		// itself runs later on the UI thread.
		this.started = true;

		logger.debug("CuemeWebviewSplash : startSplash() : end");

		return started;
	}

	public final boolean stopSplash() {

		logger.debug("CuemeWebviewSplash : stopSplash() : begin");

		// Only a started splash with a container is detached; started is cleared in every case,
		// true is always returned, and the web view itself is kept for reuse.
		if(container != null &&  this.started == true  ) {
			try{
				container.removeAllViews();
			} catch(Exception ex) {
				logger.error("CuemeImageSplash : stopSplash(): disposing image layout exception %s ", ex) ;
			} finally {
				container  = null;
			}
		}

		this.started = false;

		logger.debug("CuemeWebviewSplash : stopSplash() : end");

		return true;
	}

	private void setUrl(String url) {

		logger.debug("CuemeWebviewSplash : setUrl() : begin : url=%s", url);

		if (url != null) {
			if (url.startsWith("resource://")) {
				url = url.replace("resource://", "file:///cueme_resources/");
				logger.debug("CuemeWebviewSplash : setUrl() : url sarts with resource,hence changing to file : %s", url);
			}
			logger.debug("CuemeWebviewSplash : setUrl() : url : %s", url);

			// Posted rather than called directly so the web view is touched on the UI thread; a
			// null url posts nothing.
			Application.getContext().runOnUiThread(new WebviewLoadUrlTask(this, url));
		}

		logger.debug("CuemeWebviewSplash : setUrl() : end");
	}

	private void loadResourceUrl(String url) {

		logger.debug("CuemeWebviewSplash : setUrl() : begin : url=%s", url);

		if (url != null) {

			if (url.startsWith("resource://")) {
				url = url.replace("resource://", PathUtils.getResourcePath() + File.separator);
				if (!url.startsWith("file://")) {
                    if(url.trim().startsWith("/")==true) {
						url = "file:/" + url;
					}else {
						url = "file://" + url;
					}
				}
				logger.debug("CuemeWebviewSplash : setUrl() : url sarts with resource,hence changing to file : %s", url);
			}
			logger.debug("CuemeWebviewSplash : setUrl() : url=%s", url);

			Application.getContext().runOnUiThread(new WebviewLoadFileUrlTask(this, url));
		}

		logger.debug("CuemeWebviewSplash : setUrl() : end");
	}
}
