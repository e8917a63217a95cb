/*
 * Runs the signature screen. onCreate reads the launch map, builds the pad and a web view, picks a
 * UI implementation, renders it and registers itself with the LanriNia component. The UI drives
 * the shell through the delegate methods: saveSignature gives the pad's strokes or image bytes to
 * the component with the target and then finishes, and finish reports closeComplete. The web view
 * client blocks file URLs that are not allowed and may serve intercepted resources through a URL
 * handler. loadUrl, loadContent, setPaintColor and setStrokeWidth keep signConfig current, so the
 * saveState output, passed back later as shellConfig, lets onCreate restore the screen.
 */
package com.cydara.mmi.signature.shell;

import android.app.Activity;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.gui.CuemeActivity;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.signature.LanriNia;
import com.cydara.mmi.signature.ui.ISignatureUI;
import com.cydara.mmi.signature.ui.ISignatureUIDelegate;
import com.cydara.mmi.util.FileUrlHandler;
import com.cydara.mmi.util.IURLHandler;
import com.cydara.mmi.util.JSONUtils;
import com.cydara.mmi.util.UrlAgent;
import com.cydara.mmi.util.UrlUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Activity that shows a signature pad beside a web view and hands the result to its
 * LanriNia; signConfig records enough settings for saveState to rebuild the screen.
 */
public class SignShell extends CuemeActivity implements
		ISignatureUIDelegate {

	private LanriNia component = null;
	private SignaturePad signatureCanvas = null;
	/**
	 * Chooses what saveSignature hands over: the pad's image bytes when true, its stroke data when
	 * false.
	 */
	private boolean saveAsImage = false;
	/**
	 * Package-private so LoadUrlTask and LoadDataTask can drive it.
	 */
	WebView browserView = null;
	private ISignatureUI signatureUI = null;
	private IApplicationContext appContext = null;
	private OrientationEventListener orientationListener = null;
	/**
	 * Stays -1 until onCreate reads the display rotation; the orientation listener compares
	 * against it and updates it.
	 */
	int rotation = -1;
	/**
	 * Passed back unchanged to the component with every save and close result.
	 */
	private String target = null;
	/**
	 * Holds saveAsImage, paintColor, strokeWidth and one of signUrl or signContent; each loader
	 * removes the other key, so the last source wins on restore.
	 */
	private JSONObject signConfig = new JSONObject();

	final class ShellWebViewClient extends WebViewClient {
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true tells the web view this URL was handled, so the load does not go
			// ahead; custom-protocol and non-file URLs always return false.
			boolean stopLoading = false;
			if (!FileUrlHandler.isCustomProtocolUrl(url)) {
				if (FileUrlHandler.isFileUrl(url)) {
					if(!UrlUtils.isAllowedFileUrl(url))
					{
						mLogger_.debug("Stopping url %s from loading. Access Denied",url);
						stopLoading = true;
						view.stopLoading();
					}
				}
			}
			return stopLoading;
		}
		

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view,String url) {
			mLogger_.debug("shouldInterceptRequest start : url : %s",url);
			// Query parameters are stripped first so interception and file checks see only the
			// resource path.
			String resUrl = UrlUtils.removeParameters(url, mLogger_);
			mLogger_.debug("shouldInterceptRequest resUrl : %s",resUrl);
			try {
				if (UrlUtils.shouldInterceptRequest(resUrl, appContext, mLogger_)) {
					mLogger_.debug("Intercepting resource request : url : %s",resUrl);
					IURLHandler uh = UrlAgent.getUrlHandler(resUrl, appContext, mLogger_);
					uh.setProcessOutput(false);
					uh.execute();
					InputStream is = uh.getResponseStream();
					// Any 2xx status counts as success, e.g. 204 / 100 == 2; other statuses or a
					// null stream fall through to default loading.
					if (uh.getStatus() / 100 == 2 && is != null) {
						String mimeT = UrlUtils.getMimeTypeByUrl(resUrl);
						WebResourceResponse resp = new WebResourceResponse(mimeT,"utf-8", is);
						return resp;
					}
				} else if (FileUrlHandler.isFileUrl(resUrl)) {
					// check if allowed
					if (!UrlUtils.isAllowedFileUrl(resUrl)) {
						mLogger_.error("unathorized accesss. Resource  will not be loaded-" + resUrl);
						// A disallowed file resource is answered with a one-space HTML body, so
						// its contents never reach the page.
						byte[] bc = " ".getBytes();
						ByteArrayInputStream bis = new ByteArrayInputStream(bc);
						WebResourceResponse resp = new WebResourceResponse("text/html", "utf-8",bis);
						return resp;
					}
				}
			} catch (Exception e) {
				// Any failure while handling the request is logged and the request falls back to
				// default loading.
				mLogger_.error("WorkbenchView :: Warning :: Requested cueme resource not found :: %s",e, resUrl);
			}
			return super.shouldInterceptRequest(view, url);
		}
	}

	/**
	 * The UI closes its view first; viewClosed then finishes the activity.
	 */
	public final void closeShell() {
		if (signatureUI != null) {
			signatureUI.closeView();
		}
		viewClosed();
	}
	public final void loadUrl(String url) {
		if (url != null) {

			// check if resource protocol
			String tmpurl = url;
			if (url.startsWith("resource://")) {
				tmpurl = url.replace("resource://", "file:///cueme_resources/");
				mLogger_.debug("LanriNia : url sarts with resource,hence changing to file : %s",tmpurl);
			}
			signConfig.remove("signContent");
			JSONUtils.addValue(signConfig, "signUrl", url, mLogger_);
			// The load runs on the UI thread, where the web view must be driven.
			runOnUiThread(new LoadUrlTask(this, tmpurl));
		}
	}

	public final void dispatchUIEvent(String uiEvent, Object eventData) {
		signatureUI.handleUIEvent(uiEvent, eventData);
	}

     /**
      * The result has the keys signConfig and signUI, the same shape onCreate reads from the
      * shellConfig launch entry.
      */
     public final JSONObject saveState() throws Exception{
		mLogger_.debug("SignShell : onSaveState : start");
	
		//get sign config data
		JSONObject shellConfig = new JSONObject();
		shellConfig.put("signConfig", signConfig);
		
		//get ui data
		JSONObject uiState = signatureUI.onSaveState();
		shellConfig.put("signUI",uiState);
		
		mLogger_.debug("SignShell : onSaveState : end");
		return shellConfig;
    }

	/**
	 * Unlike loadUrl, this does nothing until the web view exists.
	 */
	public final void loadContent(String content) {
		if (content != null && browserView != null) {
			mLogger_.debug("Signature : Setting content : %s", content);
			signConfig.remove("signUrl");
			JSONUtils.addValue(signConfig, "signContent", content, mLogger_);
			runOnUiThread(new LoadDataTask(this, content));
		}
	}

	protected final void notifySignatureStarted() {
		if (signatureUI != null) {
			signatureUI.signatureStarted();
		}
	}

	public final void notifyAppStateChange(String state) {
		if (signatureUI != null) {
			signatureUI.onAppStateChange(state);
		}
	}

	/**
	 * Also called by the orientation listener whenever the display rotation changes.
	 */
	@Override
	public void clearSignature() {
		signatureCanvas.clear();
	}

	@Override
	public void executeOnUIThread(Runnable task) {
		if (task != null) {
			runOnUiThread(task);
		}
	}

	/**
	 * After the activity finishes, the component gets the close result for target and is
	 * unregistered, and references are dropped.
	 */
	@Override
	public void finish() {

		super.finish();

		if (component != null) {
			component.closeComplete(target);
			component.setSignShell(null);
		}

		// make all references null
		component = null;
		browserView = null;
		appContext = null;
	}

	@Override
	public byte[] getImageByteData() {

		if (signatureCanvas != null) {
			return signatureCanvas.getSignatureImage();
		} else {
			return null;
		}
	}

	@Override
	public Logger getLogger(String category) {

		return component.getLogger(category);
	}

	/**
	 * The web view is built once; later calls return the existing one. JavaScript and zoom are on,
	 * and the wide viewport with overview mode fits pages to the screen width.
	 */
	private WebView initializeWebView(Activity activity) {
		mLogger_.debug("SignShell : initializeWebView() : start");
		if (browserView == null) {
			browserView = new WebView(activity);
			browserView.setWebViewClient(new ShellWebViewClient());
			WebSettings settings = browserView.getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setSupportZoom(true);
			settings.setBuiltInZoomControls(true);
			settings.setUseWideViewPort(true);
			settings.setLoadWithOverviewMode(true);
			browserView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			browserView.setScrollbarFadingEnabled(true);
		}
		mLogger_.debug("SignShell : initializeWebView() : end");
		return browserView;
	}

	/**
	 * Runs four separate try blocks, so a failure in one stage is logged and the later stages
	 * still run.
	 */
	@Override
	public void onCreate(HashMap data) {
		Class<ISignatureUI> sigUIClass = null;
		try {
			this.component = (LanriNia) data.get("component");
			target = (String) data.get("TARGET");
			// From here on, logging goes to the component's signature logger category.
			this.mLogger_ = component.getLogger("com.cydara.mmi.signature");
			this.saveAsImage = (Boolean) data.get("SAVEIMG");
			appContext = (IApplicationContext) data.get("IApplicationContext");
			sigUIClass = (Class<ISignatureUI>) data.get("signUIClass");
			signatureCanvas = new SignaturePad(this.getActivity(),this.mLogger_, this);
			this.browserView = initializeWebView(this.getActivity());
			// Recorded so saveState output carries the SAVEIMG choice.
			signConfig.put("saveAsImage", saveAsImage);
		} catch (Exception e1) {
			mLogger_.error("failed to initialize sign shell", e1);
		}
		
		try {
			final Display defaultDisplay = Application.getContext()
					.getWindowManager().getDefaultDisplay();
			// The starting rotation is stored so the listener reacts only to later changes.
			rotation = defaultDisplay.getRotation();
			orientationListener = new ShellOrientationListener(this,
					getActivity(), SensorManager.SENSOR_DELAY_NORMAL);
			orientationListener.enable();
		} catch (Exception e1) {
			mLogger_.error("failed to initialize mOrientationEventListener_", e1);
		}

		try {

			// A custom UI class is built with its no-argument constructor; if none is given or
			// construction fails, DefaultSignatureUI is used.
			if (sigUIClass != null) {
				try {
					this.signatureUI = sigUIClass.newInstance();
				} catch (Exception es) {
					mLogger_.error(es);
				}
			}

			if (this.signatureUI == null) {
				mLogger_.debug("using default sign ui class");
				this.signatureUI = new DefaultSignatureUI();
			}

			// The delegate and both views must be set before startRender builds the layout from
			// them.
			this.signatureUI.setUIDelegate(this);
			this.signatureUI.setBrowserView(this.browserView);
			this.signatureUI.setSignatureView(this.signatureCanvas);

			View view = signatureUI.startRender(this.getActivity());
			mLogger_.debug("Successfully created default view.");
			setContentView(view);
			saveContainerView(view);
			signatureCanvas.requestFocus();

			// set the current object into the signature component
			this.component.setSignShell(this);

			// the page named by captureSignature is shown below the pad
			loadUrl((String) data.get("URL"));
		} catch (Exception e) {
			mLogger_.error(e);
		}
		
		try {
			//get signature shell configuration data
			JSONObject shellConfig = (JSONObject)data.get("shellConfig");
			mLogger_.debug("SignShell : onCreate : shellConfig %s ",shellConfig);
			if(shellConfig != null)
			{
				// This local signConfig hides the field; restored values reach the field through
				// the setters and loaders they call.
				JSONObject signConfig = shellConfig.getJSONObject("signConfig");
				saveAsImage = signConfig.getBoolean("saveAsImage");
				// Only keys that are present are applied, and a saved signUrl or signContent
				// replaces the page already loaded from URL.
				if(signConfig.has("paintColor"))
				setPaintColor(signConfig.getInt("paintColor"));
				if(signConfig.has("strokeWidth"))
				setStrokeWidth((float)signConfig.getDouble("strokeWidth"));
				if(signConfig.has("signUrl"))
				loadUrl(signConfig.getString("signUrl"));
				if(signConfig.has("signContent"))
				loadContent(signConfig.getString("signContent"));
				
				//restore the ui state
				signatureUI.onRestoreState(shellConfig.optJSONObject("signUI"));
			}
		} catch (Exception e) {
			mLogger_.error(e);
		}
		
		

	}

	/**
	 * Disabling the listener stops rotation events from reaching the shell once it is destroyed.
	 */
	@Override
	protected void onDestroy() {

		mLogger_.debug("SignShell : onDestroy : start");
		super.onDestroy();
		orientationListener.disable();

		mLogger_.debug("Finish called for SignShell.");
	}

	

	/**
	 * When a UI exists it alone decides whether the key is consumed; the default handling runs
	 * only without one.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		mLogger_.debug("SignShell : Key down : %s", keyCode);

		if (signatureUI != null) {
			return signatureUI.handleKeyPress(keyCode, event);
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
	}

	

	@Override
	public void raiseUIEvent(String eventName, Object eventData) {
		this.component.raiseUIEvent(eventName, eventData);
	}

	/**
	 * An empty pad saves nothing, yet the shell still finishes; if saving throws, the error is
	 * logged and the shell stays open.
	 */
	@Override
	public void saveSignature() {
		try {
			if (!signatureCanvas.isEmpty()) {
				if (this.saveAsImage) {
					component.saveAsImageComplete(signatureCanvas.getSignatureImage(),target);
				} else {
					component.saveComplete(signatureCanvas.getSignature(),
							target);
				}
			} else {
				mLogger_.debug("Canvas is Empty. Hence not saving ");
			}
			this.finish();
		} catch (Exception e) {
			mLogger_.error(e);
		}
	}

	/**
	 * Stored in signConfig as well, so a restore reapplies the color.
	 */
	@Override
	public void setPaintColor(int color) {
		signatureCanvas.setColor(color);
		JSONUtils.addValue(signConfig, "paintColor", color, mLogger_);
	}

	@Override
	public void setStrokeWidth(float width) {
		signatureCanvas.setStrokeWidth(width);
		JSONUtils.addValue(signConfig, "strokeWidth", width, mLogger_);
	}
	/**
	 * Finishing here is what sends closeComplete to the component.
	 */
	@Override
	public void viewClosed() {
		this.finish();
	}




}
