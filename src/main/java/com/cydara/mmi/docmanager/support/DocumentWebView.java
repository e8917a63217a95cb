package com.cydara.mmi.docmanager.support;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.cydara.cueme.config.BrowserConfiguration;
import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.docmanager.DocumentManagerComponent;
import com.cydara.mmi.docmanager.ui.IDocumentManagerUI;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.gui.IRuntimePermissionsResult;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.CuemeDataUrlHandler;
import com.cydara.mmi.log.FileUtils;
import com.cydara.mmi.util.IURLHandler;
import com.cydara.mmi.util.PropertyReader;
import com.cydara.mmi.util.StringUtil;
import com.cydara.mmi.util.UrlAgent;
import com.cydara.mmi.util.UrlUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The <code>DocumentWebView</code> creates/controls the Android's WebView used in the
 * Document Manager Component UIs. It is a dynamically created webview with its properties set in the code.<p>
 * 
 * The DocumentWebView is a helper class for document manager and controlled by an owner
 * implementing <code>IDocumentManagerUI</code>, which enables the owner to get UI events raised by the DocumentWebView.
 * 
 */
public class DocumentWebView {

	public static final String DOCUMENT_WEBVIEW_GENERAL = "document";
	public static final String DOCUMENT_WEBVIEW_WEB = "document_web";

	/**
	 * Property key read in initializeWebView; a non-empty value replaces the built-in user agent
	 * suffix.
	 */
	protected static String WEBVIEW_APPEND_USERAGENT_PROPERTY = "webview.appendUserAgent";

	/**
	 * Routes the WebView's navigation, resource and page lifecycle callbacks back into the
	 * enclosing DocumentWebView, sharing its flags and owner references.
	 */
	final class DocumentWebviewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true cancels the WebView's own navigation; false lets it load the URL.
			boolean handled = false;
			mLogger_.debug("DocumentWebView :  shouldOverrideUrlLoading() : url : " + url);
			// Command URLs are consumed as events and never loaded, whatever the navigation
			// setting.
			if (isDocumentManagerCustomEventUrl(url)) {
				// document manager custom event url, raise it as a ui event
				handled = handleDocumentManagerCustomEventUrl(url);
			} else if (mPageNavigationEnabled_ == false) {
				// page navigation is not enabled, so navigating away from the document is blocked
				
				// if urlChanged - true, if the url is changed when user navigating the page inside the webview, 
				// if false then ignore the url.
				// mDocumentUrl_ - Acknowledge the url that has passed from server(open document url), if url does not 
				// matched to the url that has been displaying in address bar - ignore.
				if (urlChanged || (mDocumentUrl_ != null && !(mDocumentUrl_.equalsIgnoreCase(url)))) {
					mLogger_.error("DocumentWebView :  shouldOverrideUrlLoading() : urlChanged && !mPageNavigationEnabled_ : ignoring navigating to new url " + url);
					handled = true;
				}
			}

			return handled;
		}

		/**
		 * override the shouldInterceptrequest so that application resources could be served
		 * through the application's url handlers.
		 * */
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

			// WebView calls this on a background thread for each resource request, including the
			// page's subresources.
			mLogger_.debug("DocumentWebView :  shouldInterceptRequest() : url : %s", url);
			boolean handled_ = false;
			if (isDocumentManagerCustomEventUrl(url)) {
				mLogger_.debug("DocumentWebView :  shouldInterceptRequest() : handling custom event url...");
				handled_ = handleDocumentManagerCustomEventUrl(url);
				mLogger_.debug("DocumentWebView :  shouldInterceptRequest() : handling custom event url...done: handled=" + handled_);

				if (handled_) {
					// A handled command URL gets an empty text/html response with a null body, so
					// nothing is fetched for it.
					return new WebResourceResponse("text/html", "utf-8", null);
				}
			}

			String resUrl = url.trim();
			int paramIdx = resUrl.indexOf('?');
			if (paramIdx != -1) {
				resUrl = resUrl.substring(0, paramIdx);
				mLogger_.debug("DocumentWebView :  shouldInterceptRequest() : Stripped query params : url : %s", resUrl);
			}

			try {
				if (resUrl.trim().startsWith("file://cueme_data/")) {
					// convert all file://cueme_data/ to cuemedata://
					resUrl = resUrl.replace("file://cueme_data/", "cuemedata://");
					mLogger_.debug("DocumentWebView :  shouldInterceptRequest() : Intercepting cuemedata url resUrl=%s", resUrl);

				}

				if (UrlUtils.shouldInterceptRequest(resUrl, mAppContext_, mLogger_)) {
					mLogger_.debug("DocumentWebView :  shouldInterceptRequest() : Intercepting resource request : url : %s", resUrl);
					// When UrlUtils accepts the URL, an IURLHandler from UrlAgent executes the
					// request and its response stream becomes the WebView response, with the MIME
					// type taken from the URL.
					IURLHandler resHandler = UrlAgent.getUrlHandler(resUrl, mAppContext_, mLogger_);
					resHandler.setProcessOutput(false);
					resHandler.execute();
					InputStream is = resHandler.getResponseStream();
					// A null stream falls through to the default loading below, as does any
					// exception.
					if (is != null) {
						String mimeType = UrlUtils.getMimeTypeByUrl(resUrl);
						return new WebResourceResponse(mimeType, "utf-8", is);
					}
				}
			} catch (Exception e) {
				mLogger_.error("DocumentWebView :  shouldInterceptRequest() : Warning :: Requested cueme resource not found :: %s", e, resUrl);
			}

			// The base implementation returns null, which lets the WebView load the original URL,
			// query included, on its own.
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

			// A new page has no injected script yet; the flag is set again only when the script
			// calls scriptLoadComplete through the bridge.
			mThinclientJsIntected_ = false;
			// notify ui handler
			if (mComponentUI_ != null) {
				// Reports the value of mCurrentUrl_, which onPageFinished last set.
				mComponentUI_.handleUIEvent("onPageStarted", mCurrentUrl_);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			mLogger_.error("DocumentWebview : onPageFinished() :  begin : url=" + url);
			// Records the URL the WebView actually ended on, which can differ from the requested
			// one after redirects.
			mCurrentUrl_ = mWebView_.getUrl();

			String pageTitle = view.getTitle();
			// Pages without a title fall back to their URL.
			if (pageTitle == null) {
				pageTitle = mCurrentUrl_;
			}

			// Titles longer than 15 characters are cut to 15 plus an ellipsis, e.g. "Quarterly
			// Report Summary" becomes "Quarterly Repor...".
			if (pageTitle != null && pageTitle.length() > 15) {
				pageTitle = pageTitle.substring(0, 15) + "...";
			}

			// initial display name
			if (mDisplayName_ != null && mDisplayName_.trim().length() > 0) {
				// A non-blank display name given to the constructor always replaces the page
				// title.
				pageTitle = mDisplayName_;
			}

			mComponentUI_.handleUIEvent("setTitle", pageTitle);
			mComponentUI_.handleUIEvent("onPageFinished", mCurrentUrl_);

			// From here on touches reach the page and executeScript accepts scripts.
			mPageLoaded_ = true;
			mLogger_.error("DocumentWebView : onPageFinished()#Webview :  loading url complete : " + mCurrentUrl_);

			// Skips injection when the bridge has already reported a loaded script for this page.
			if (!mThinclientJsIntected_) {
				String thinClientJs;
				try {
					// The script text is read once from the classpath and cached by getCuemeJs.
					thinClientJs = getCuemeJs(); 
					mLogger_.error("DocumentWebView : onPageFinished()#Webview :  injecting thinclient js...");
					// This callback runs on the UI thread, so the synchronous loadUrl path is used
					// directly.
					injectScript(thinClientJs);
					mLogger_.error("DocumentWebView : onPageFinished()#Webview :  injecting thinclient js...done");
				} catch (Exception e) {
					mLogger_.error("DocumentWebView : onPageFinished()#Webview :  injecting thinclient js...exception : " + e.toString());
				}
			}

			mLogger_.error("DocumentWebview : onPageFinished() :  end : url=" + url);

		}
		
		/**
		 * <p>
		 * We handle the <code>WebViewClient</code> callback that gets notified for Android Webview so that we can handle any unhandled SSL
		 * errors that can happen while communicating with server over https. 
		 * The decision is delegated to <code>BrowserConfiguration</code>.
		 */
		@Override
		public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error){
			mLogger_.error("DocumentWebView :  onReceivedSslError() : begin : %s", error);
				// BrowserConfiguration decides per error; true continues the connection through
				// handler.proceed, otherwise the base class handles it, which cancels the load by
				// default.
				if (BrowserConfiguration.onSslError(view, handler, error)){
					mLogger_.debug("DocumentWebView :  onReceivedSslError() : Custom Configurator returned true, so ignoring ssl error.");
					handler.proceed();
				}else{
					mLogger_.debug("DocumentWebView :  onReceivedSslError() : Custom Configurator returned false, so default behavior for ssl error.");
					super.onReceivedSslError(view, handler, error);
				}
			mLogger_.error("DocumentWebView :  onReceivedSslError() : end");
		}

		private boolean isDocumentManagerCustomEventUrl(String url) {
			boolean isCustomEventUrl_ = false;
			if (url != null && url.trim().toLowerCase().startsWith("https://cuemedocmanager/")) {
				isCustomEventUrl_ = true;
			}
			mLogger_.debug("DocumentWebView :  isDocumentManagerCustomEventUrl() : result=" + isCustomEventUrl_);
			return isCustomEventUrl_;
		}

		private boolean handleDocumentManagerCustomEventUrl(String url) {

			String command = null, data = null;
			mLogger_.debug("DocumentWebView :  handleDocumentManagerCustomEventUrl() : begin : url=" + url);
			boolean handled_ = false;
			if (isDocumentManagerCustomEventUrl(url)) {
				String s = url.trim();

				// The prefix is 24 characters long, so the command starts right after its final
				// slash.
				int beginIndex = "https://cuemedocmanager/".length();
				int endIndex = s.indexOf(";");
				command = s.substring(beginIndex, endIndex);
				if (command.endsWith("/")) {
					command = command.substring(0, command.length() - 1);
				}

				try {
					data = s.substring(s.indexOf(";") + 1);
					data = URLDecoder.decode(data, "UTF-8");
					mLogger_.debug("DocumentWebView :  handleDocumentManagerCustomEventUrl() : raising 'uievent' : target=" + command + " data=" + data);
					mComponent_.raiseUIEvent(command, data);
					mLogger_.debug("DocumentWebView :  handleDocumentManagerCustomEventUrl() : raising 'uievent' : target=" + command + " data=" + data + "..done");

				} catch (Exception e) {
					mLogger_.error("DocumentWebView :  handleDocumentManagerCustomEventUrl() : raising 'uievent' : target=" + command + " " + "exception : " + e.toString());
				}
				// Reports the URL as handled even when raising the event failed, so it is still
				// kept from loading.
				handled_ = true;
			}
			mLogger_.debug("DocumentWebView :  handleDocumentManagerCustomEventUrl() : end");
			return handled_;
		}

	}

	/**
	 * Chrome client that grows web database quotas and resolves geolocation prompts against
	 * Android runtime permissions.
	 */
	@SuppressWarnings("unused")
	final class MMIWebChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String pUrl, String pDatabaseIdentifier, long pCurrentQuota, long pEstimatedSize, long pTotalUsedQuota, WebStorage.QuotaUpdater pQuotaUpdater) {
			// Grants twice the size the page estimates it needs, e.g. 10 MB for an estimated 5 MB.
			pQuotaUpdater.updateQuota(2 * pEstimatedSize);
		}

		@Override
		public void onGeolocationPermissionsHidePrompt() {
			super.onGeolocationPermissionsHidePrompt();
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			mLogger_.debug("DocumentWebView : onGeolocationPermissionsShowPrompt() : begin : origin=%s", origin);
			String[] permissions = new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION };
			boolean isLocationPermissionGranted = isRuntimePermissionsGranted(permissions);
			if (isLocationPermissionGranted) {
				callback.invoke(origin, true, false);
			} else {
				mLogger_.debug("DocumentWebView : onGeolocationPermissionsShowPrompt() : Requesting ACCESS_FINE_LOCATION runtime permission");
				HashMap<String, Object> contextData = new HashMap<String, Object>();
				try {
					// The request code comes back in the result callback; contextData is sent
					// empty.
					Application.requestPermissions(1032, permissions, contextData, new IRuntimePermissionsResult() {
						@Override
						public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, HashMap<String, Object> resultData) {
							// The origin is allowed only if every requested permission came back
							// granted; a single denial denies it.
							boolean hasAllPermissions = true;
							for (int i = 0; i < permissions.length; i++) {
								int grant = grantResults[i];
								if (grant != PackageManager.PERMISSION_GRANTED) {
									hasAllPermissions = false;
									mLogger_.error("DocumentWebView : onGeolocationPermissionsShowPrompt() : user denied ACCESS_FINE_LOCATION permission.");
								}
							}
							if (hasAllPermissions) {
								mLogger_.debug("DocumentWebView : onGeolocationPermissionsShowPrompt() : geolocation granted to origin=%s", origin);
								callback.invoke(origin, true, false);
							} else {
								mLogger_.error("DocumentWebView : onGeolocationPermissionsShowPrompt() : geolocation DENIED to origin=%s", origin);
								callback.invoke(origin, false, false);
							}
						}
					}, mLogger_);
				} catch (Exception e) {
					// Failures while requesting deny the origin, so the WebView callback is still
					// answered.
					mLogger_.error("DocumentWebView : onGeolocationPermissionsShowPrompt() : exception %s", e);
					callback.invoke(origin, false, false);
				} catch (Error e) {
					mLogger_.error("DocumentWebView : onGeolocationPermissionsShowPrompt() : error %s", e);
					callback.invoke(origin, false, false);
				}
			}
		}
	}

	/**
	 * ---------------------------------------------------------------------------------------------------------------------<p>
	 * JavaScript Interface is used to communicate between Java and JavaScript interface.<p>
	 * The object instance of <code>MMIJavaScriptInterface</code> is available in the JavaScript code as <code>mmi</code> bridge object<p>
	 * ---------------------------------------------------------------------------------------------------------------------<p>
	 */
	final class MMIJavaScriptInterface {

		private MMIJavaScriptInterface() {
		}

		/**
		 * Bridge methods run on a WebView background thread, not the UI thread, which is why those
		 * that call back into the page go through internal_executeScript_async.
		 */
		@JavascriptInterface
		public void onExecuteScriptResponse(String target, String data) {
			mLogger_.debug("DocumentWebView :  onExecuteResponse(): begin :  target=" + target + " result=" + data);
			// Forwards a script result as an executeResponse event, with target and data passed on
			// unchanged.
			mComponent_.raiseEvent("executeResponse", target, data);
		}

		@JavascriptInterface
		public void onConsoleLog(String msg) {
			mLogger_.debug("DocumentWebView : onConsoleLog() : [CONSOLE LOG] : " + msg);
		}

		@JavascriptInterface
		public void scriptLoadComplete() {
			mLogger_.debug("DocumentWebView : scriptLoadComplete() : begin :  thinclient js injected successfully");
			mThinclientJsIntected_ = true;
			cuemeReady();
			if (isPDF==false){
				mComponent_.raiseEvent("showSuccess", mDocumentUrl_, null);
			}
			mLogger_.debug("DocumentWebView : scriptLoadComplete() : end");

		}

		@JavascriptInterface
		public void eventOccured(String eventName, String target, String data, String eventsrc) {
			mLogger_.debug("DocumentWebView : eventOccured() : begin  :  eventName=%s target=%s  data=%s ", eventName, target, data);
			if (eventName == null) {
			} else if (eventName != null && eventName.trim().equalsIgnoreCase("documentViewer")) {
				String cmd = target;
				if (cmd == null) {
					cmd = "";
				}
				// The viewer page is ready, so it is told which document to open.
				if ("documentViewerInitialized".equalsIgnoreCase(cmd.trim())) {
					// Initialize the viewers
					try {
						boolean isSavedDocument = false;
						if (mDocumentUrl_ != null && (mDocumentUrl_.trim().toLowerCase().startsWith("cuemedata://")
								|| mDocumentUrl_.trim().toLowerCase().startsWith("resource://")
								|| mDocumentUrl_.trim().toLowerCase().startsWith("resource://") 
								|| mDocumentUrl_.trim().toLowerCase().startsWith("file:")
								)) {
							isSavedDocument = true;
						}
						isSavedDocument_ = isSavedDocument;
						mLogger_.debug("DocumentWebView : eventOccured()#documentViewer :  documentViewerInitialized : loading pdf document now..");
						// Builds e.g. javascript:loadCuemeDocument("u","u","u","true","pdf","pdf")
						// for a document URL u, passing the URL three times and the saved flag as
						// a string.
						StringBuffer script = new StringBuffer();
						script.append("javascript:").append("loadCuemeDocument(");
						script.append("\"").append(mDocumentUrl_).append("\",");
						script.append("\"").append(mDocumentUrl_).append("\",");
						script.append("\"").append(mDocumentUrl_).append("\",");
						script.append("\"").append(isSavedDocument_).append("\",");
						script.append("\"").append("pdf").append("\",");
						script.append("\"").append("pdf").append("\"");
						script.append(")");
						mLogger_.debug("DocumentWebView : eventOccured()#documentViewer :  documentViewerInitialized : loading pdf document now : finalScript : " + script.toString());
						// Posted to the UI thread because this runs on the bridge thread.
						internal_executeScript_async(script.toString());
						mDocumentViewerInitialized_ = true;
						// PDFs report showSuccess here, once the viewer has been asked to load the
						// document, instead of in scriptLoadComplete.
						if (isPDF){
							mComponent_.raiseEvent("showSuccess", mDocumentUrl_, null);
							}
					} catch (Exception e) {
						mLogger_.error("DocumentWebView : eventOccured()#documentViewer :  documentViewerInitialized : loading pdf document now : exception : " + e.toString());
					}

				} else if ("closeDocument".equals(cmd.trim())) {
					mLogger_.debug("DocumentWebView : eventOccured()#documentViewer :  closeDocument : closing document viewer...");
					mComponent_.closeDocument(mComponentUI_);
					mLogger_.debug("DocumentWebView : eventOccured()#documentViewer :  closeDocument : closing document viewer...done");
				}
				else if ("saveDocument".equals(cmd.trim())) {
					mLogger_.debug("DocumentWebView : eventOccured()#documentViewer :  saveDocument : saving document...");
		            // Saving runs on a new thread so the bridge thread is not held during the
		            // download; the outcome arrives as saveSuccess or saveFail events.
		            new Thread(new Runnable(){
						@Override public void run() {
							try{
								mLogger_.debug("DocumentWebView : eventOccured()#documentViewer :  saving document...");
								// Downloads mDocumentUrl_ with the stored metadata; only
								// onSaveComplete reports success, while errors, cancellation and
								// thrown exceptions or errors all raise saveFail.
								mDownloadManager_.downloadAndSave(mDocumentUrl_, mDocumentMetaData_, true, new DownloadManager.IDocumentDownloadListener() {
									
									@Override public void onDownloadError(int statucCode, String errorMessage) {
										mComponent_.raiseEvent("saveFail", mDocumentUrl_, errorMessage);
									}
									
									@Override public void onDownloadComplete(int statusCode, InputStream is, DownloadManager.Download document) {
										// will not be used here
									}
									
									@Override public void onDownloadCancel(String errorMessage) {
										mComponent_.raiseEvent("saveFail", mDocumentUrl_, errorMessage);
									}
	
									@Override public void onSaveComplete(String downloadUrl, JSONObject savedDocment) {
										mComponent_.raiseEvent("saveSuccess", downloadUrl, savedDocment);
									}
								});
								mLogger_.debug("DocumentManagerPdfViewerUI : toolbar()#saveButton :  saving document...done");
							}catch(Exception e){
								mLogger_.error("DocumentManagerPdfViewerUI : toolbar()#saveButton :  saving document...exception %s", e);
								mComponent_.raiseEvent("saveFail", mDocumentUrl_, e.getMessage());
							}catch(Error e){
								mLogger_.error("DocumentManagerPdfViewerUI : toolbar()#saveButton :  saving document...error %s", e);
								mComponent_.raiseEvent("saveFail", mDocumentUrl_, e.getMessage());
							}
						}
		            }).start();
				}

			} else if (eventName.equalsIgnoreCase("log")) {
				mLogger_.debug("CONSOLE LOG : " + target);
			} else {
				// propagate as a ui event
				mLogger_.debug("DocumentWebView : eventOccured()#%s :  raising as uievent : %s : %s ", eventName, target, data);
				// target becomes the event name and data its payload; eventName itself is not
				// passed on.
				mComponent_.raiseUIEvent(target, data);
				mLogger_.debug("DocumentWebView : eventOccured() : raising as uievent...done");

			}
		}
	}

	/**
	 * Receives the UI and component events raised by the page, the bridge and save operations.
	 */
	private DocumentManagerComponent mComponent_ = null;
	/**
	 * Owner told about page start, page finish and title changes.
	 */
	private IDocumentManagerUI mComponentUI_ = null;

	private DownloadManager mDownloadManager_ = null;
	private Logger mLogger_ = null;
	private IApplicationContext mAppContext_ = null;
	/**
	 * Created in initializeWebView on the calling thread; setUrl posts loads through it, so setUrl
	 * needs initializeWebView to have run first.
	 */
	private Handler uiHandler = null;

	private String mDisplayName_ = null;

	private WebView mWebView_ = null;

	/**
	 * Static, so every DocumentWebView instance reads and writes the same last-finished URL.
	 */
	private static String mCurrentUrl_ = "";

	/**
	 * Set by the first touch-down on a loaded page; after that, while navigation is disabled,
	 * every navigation other than command URLs is blocked.
	 */
	private boolean urlChanged = false;
	/**
	 * False while a load is pending; it holds back touches and executeScript until onPageFinished
	 * sets it.
	 */
	private boolean mPageLoaded_ = false;
	/**
	 * When true, shouldOverrideUrlLoading lets links navigate freely.
	 */
	private boolean mPageNavigationEnabled_ = false;
	private boolean mPageLoadingComplete_ = false;

	/**
	 * Instance exposed to page scripts as mmi; initializeWebView replaces it and dispose clears
	 * it.
	 */
	private MMIJavaScriptInterface mMMIJavaScriptInterface_ = new MMIJavaScriptInterface();
	/**
	 * Cached script text; stays null until a read succeeds.
	 */
	private String mCuemeJsFile_ = null;

	/**
	 * Document to show; for PDFs it is handed to the viewer page instead of being loaded directly.
	 */
	private String mDocumentUrl_ = null;
	private String mDocumentMimeType_ = null;
	/**
	 * Reset on each page start and set by the bridge once the injected script reports it has
	 * loaded.
	 */
	private boolean mThinclientJsIntected_ = false;
	private boolean mDocumentViewerInitialized_ = false;
	/**
	 * Chooses between loading the bundled PDF viewer and loading the document URL directly, and
	 * allows universal file access only for the viewer.
	 */
	private boolean isPDF = false;
	/**
	 * Passed to the download manager when the document is saved.
	 */
	private JSONObject mDocumentMetaData_ = null;
	/**
	 * Only recorded here; hide and unHide do not change the view's visibility.
	 */
	private boolean isHidden_ = false;
	/**
	 * Set when the PDF viewer initializes, from the document URL's scheme.
	 */
	private boolean isSavedDocument_ = false;

	
	/**
	 * Creates a controller for one document; neither constructor builds the WebView, which happens
	 * in initializeWebView, and isPdf_ selects the viewer path.
	 */
	public DocumentWebView(String url, String displayName, String mimeType, boolean isPdf_, JSONObject metaData, DocumentManagerComponent component, IDocumentManagerUI componentUI, 
			DownloadManager downloadManager, Context context, IApplicationContext appContext, Logger logger, boolean enablePageNavigation) {
		this(component, componentUI, downloadManager, context, appContext, logger, enablePageNavigation);
		mDisplayName_ = displayName;
		 this.mDocumentUrl_ = url;
		 mDocumentMimeType_ = mimeType;
		 isPDF = isPdf_;
		 this.mDocumentMetaData_ = metaData;
		
	}
	
		
	/**
	 * Stores the collaborators that the callbacks, bridge and save operations use later.
	 */
	public DocumentWebView(DocumentManagerComponent component, IDocumentManagerUI componentUIHandler, DownloadManager downloadManager, Context context, IApplicationContext appContext
			, Logger logger, boolean enablePageNavigation) {
		
		this.mComponent_ = component;
		this.mAppContext_ = appContext;
		this.mLogger_ = logger;
		this.mPageNavigationEnabled_ = enablePageNavigation;
		this.mComponentUI_ = componentUIHandler;
		this.mDownloadManager_ = downloadManager;
	}
	
	/**
	 * Gets the name of the DocumentWebView.
	 * @return String
	 */
	public String getName(){
		// Fixed name used in log messages.
		return "DocumentWebView";
	}
	
	/**
	 * Gets the Android WebView instance owned by the Document Web View.
	 * @return View
	 */
	public View getWebView(){
		// Null until initializeWebView runs, and null again after dispose completes.
		mLogger_.debug("DocumentWebView[%s] : getWebView() : returning webview.", getName());
		return this.mWebView_;
	}
	
	/**
	 * Get the current document url 
	 * @return String
	 */
	public String getDocumentUrl(){
		return mDocumentUrl_;
	}
	
	public JSONObject getDocumentMetaData(){
		return mDocumentMetaData_;
	}
	
	public boolean isSavedDocument(){
		// Reflects the last documentViewerInitialized event; false before one arrives.
		return this.isSavedDocument_;
	}
	
	public void hide(){
		this.isHidden_ = true;
	}

	public void unHide(){
		this.isHidden_ = false;
	}
	
	public boolean isHidden(){
		return this.isHidden_;
	}

	/**
	 * Detaches the webview from its current parent and wraps it in a new full size layout.
	 * @return View
	 */
	public View getWebviewWrapperLayout() {
		
		// A View can have only one parent, so the webview is removed from its current parent
		// first; without this, addView would throw IllegalStateException.
		View webview = getWebView();
		if(webview != null){
			ViewGroup parent = (ViewGroup) webview.getParent();
			if (parent != null) {
				parent.removeView(webview);
			}
		}
		LinearLayout webviewLayout = new LinearLayout(Application.getContext());
		webviewLayout.addView(getWebView(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		webviewLayout.setBackgroundColor(Color.WHITE);
		return webviewLayout;
	}
	

	/**
	 * Builds and configures the WebView once; later calls only log. It must run on a thread with a
	 * Looper, normally the UI thread, because the Handler created here posts to that thread's
	 * queue. After configuration it starts loading either the PDF viewer page or mDocumentUrl_.
	 */
	@SuppressWarnings("deprecation") @SuppressLint("JavascriptInterface") public void initializeWebView(Context context) {
		mLogger_.debug("DocumentWebView[%s] : initializeWebView() : begin", getName());

		if (mWebView_ == null) {
			uiHandler = new Handler();
			mWebView_ = new WebView(context);

			mWebView_.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			mMMIJavaScriptInterface_ = new MMIJavaScriptInterface();
			// Page scripts call the bridge's @JavascriptInterface methods through the global
			// object mmi.
			mWebView_.addJavascriptInterface(mMMIJavaScriptInterface_, "mmi");

			mWebView_.setWebViewClient(new DocumentWebviewClient()); // delegate back the page handling to this objects
			mWebView_.setWebChromeClient(new WebChromeClient());

			WebSettings webSettings = mWebView_.getSettings();
			webSettings.setSavePassword(false);
			// JavaScript must stay on, since the injected script, the bridge and every
			// executeScript call rely on it.
			webSettings.setJavaScriptEnabled(true);
			webSettings.setDomStorageEnabled(true); // Enable Local Storage like HTML5 sessionStorage

			webSettings.setSupportZoom(true);
			webSettings.setBuiltInZoomControls(true); // to show Zoom
			webSettings.setUseWideViewPort(true);// Enable Wide View Port in settings
			webSettings.setLoadWithOverviewMode(true);// Enable Overview mode in webview
			webSettings.setPluginState(PluginState.ON);

			
			boolean allowFileURLs = true;
			webSettings.setAllowFileAccess(allowFileURLs);
			// Third-party and file-scheme cookies are enabled only when
			// browser.allowThirdpartyCookies is true and the device runs Lollipop or later.
			boolean allowThirdPartyCookies = PropertyReader.getBooleanProperty("browser.allowThirdpartyCookies", false);
			if (allowThirdPartyCookies == true){
				// enable third party cookies, including file scheme cookies
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						CookieManager cookieManager = CookieManager.getInstance();
		                cookieManager.acceptCookie();
		                CookieManager.allowFileSchemeCookies();
		                cookieManager.setAcceptThirdPartyCookies(mWebView_, true);
					}
			}
			mWebView_.setScrollBarStyle(android.view.View.SCROLLBARS_OUTSIDE_OVERLAY);
			mWebView_.setScrollbarFadingEnabled(true);

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				// only the bundled PDF viewer page reads its document from another origin
				webSettings.setAllowUniversalAccessFromFileURLs(allowFileURLs && isPDF);
			}

			// Every load bypasses the HTTP cache.
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			
			boolean requiresUserGestureForMediaPlayback_ = PropertyReader.getBooleanProperty("browser.requireUserGestureForMediaPlayback", false);
			// Unless browser.requireUserGestureForMediaPlayback is true, media may start without a
			// user gesture on API 17 and later.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			if (requiresUserGestureForMediaPlayback_ == false){
				webSettings.setMediaPlaybackRequiresUserGesture(false);
			} }
			
			// append custom user agent property
			String userAgentSuffix = "EVA/3.0.0";
			// For example, with the property set to " MyApp/1 " the user agent becomes the default
			// string, a space, then "MyApp/1"; an empty or missing value keeps the built-in
			// suffix.
			String customUserAgentSuffix = PropertyReader.getProperty(WEBVIEW_APPEND_USERAGENT_PROPERTY);
			if (customUserAgentSuffix != null && customUserAgentSuffix.length() > 0){
				userAgentSuffix = customUserAgentSuffix.trim();
			}
			
			String userAgent = webSettings.getUserAgentString() + " " + userAgentSuffix;
			webSettings.setUserAgentString(userAgent);
			

			// touches are consumed until the page has loaded
			mWebView_.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					// Returning true swallows the touch, so the page cannot be scrolled or tapped
					// before onPageFinished.
					if (mPageLoaded_ == false)
						return true;
					
					// Only a touch-down on this WebView counts as the interaction that sets
					// urlChanged.
					if ((v.getId() == mWebView_.getId()) && (event.getAction() == MotionEvent.ACTION_DOWN)) {
						urlChanged = true;
						System.out.println("Url has changed : : : ");
					}
					return false;
				}
			});

			// keep a flag so that that we know that we have already inteected the thinclient js
			// in any page this webview is currently loading and loaded previuosly,
			// only in case of initialization, set the flag as false
			this.mThinclientJsIntected_ = false;
			
			
			// PDF documents are shown in the bundled pdf viewer page
			
			if (isPDF){
				try{
				String viewurl = "resource://pdfviewer/viewer.html";
				mLogger_.debug("DocumentWebView[%s] : initializeWebView() : setting " + viewurl + "...", getName());
				setUrl(viewurl );
				mLogger_.debug("DocumentWebView[%s] : initializeWebView() : setting " + viewurl + "...done", getName());
				
				}catch(Exception e){
					mLogger_.error("DocumentWebView[%s] : initializeWebView() : setting " + "resource://pdfviewer/viewer.html" + "...exception %s", getName(), e);
				}
				
			} else {
				
				// With no document URL nothing is loaded yet; setUrl can be called later.
				if (mDocumentUrl_ != null) {
					try {
						mLogger_.debug("DocumentWebView[%s] : initializeWebView() : setting url %s", getName(), mDocumentUrl_);
						setUrl(mDocumentUrl_);
						mLogger_.debug("DocumentWebView[%s] : initializeWebView() : setting url %s...", getName(), mDocumentUrl_);
					} catch (Exception e) {
						mLogger_.error("DocumentWebView[%s] : initializeWebView() : setting url %s...exception %s", getName(), mDocumentUrl_, e);
					}
				}
			}

		}

		

		mLogger_.debug("DocumentWebView[%s] : initializeWebView() : end", getName());
	}

	
	public void setUrl(String url) throws Exception {
		mLogger_.debug("DocumentWebView[%s] : setUrl() : begin  url=%s", getName(), url);

		String loadUrl = url;
		if (url.startsWith("resource://")) {
			loadUrl = url.replace("resource://", "file://cueme_resources/");
			mLogger_.debug("BrowserViewComponent : url sarts with resource,hence changing to file : %s", loadUrl);
		} else if (CuemeDataUrlHandler.isCuemeDataUrl(url)) {
			loadUrl = url.replace("cuemedata://", "file://cueme_data/");
			mLogger_.debug("BrowserViewComponent : url sarts with resource,hence changing to file : %s", loadUrl);
		}

		try {
			final String s = loadUrl;
			uiHandler.post(new Runnable() {
				
				@Override
				public void run() {
					if (s.startsWith("file:") || s.startsWith("http")) {
						mWebView_.loadUrl(s);
					} else {
						mWebView_.loadUrl("file:///" + s);
					}
					// Clearing the flag after loadUrl holds back touches and executeScript until
					// the new page finishes.
					mPageLoaded_ = false;
				}
			});

		} catch (Exception e) {
			mLogger_.error("DocumentWebView : setUrl() : exception " + e.toString());
			mLogger_.error(e);
			throw e;
		}

		mLogger_.debug("DocumentWebView[%s] : setUrl() : end ", getName());

	}
	
	
	/**
	 * Hands the current page to the Android print framework on the UI thread and reports through
	 * the listener; throws before KitKat, where WebView print adapters do not exist. The listener
	 * only sees the job state right after print returns.
	 */
	public void print(final String name, final IDocumentPrintListener iDocumentPrintListener) throws Exception{
		mLogger_.debug("DocumentWebView : print() : begin");
		
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT){
			throw new Exception("Printing is not supported.");
		}
		
		 Application.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PrintManager printManager = (PrintManager) Application.getContext().getSystemService(Context.PRINT_SERVICE);
				
				PrintDocumentAdapter printAdapter = null;
			    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
			    	printAdapter = mWebView_.createPrintDocumentAdapter(name);
			    }else{
			    	printAdapter = mWebView_.createPrintDocumentAdapter();
			    }
	
				String jobName = name;
				PrintAttributes.Builder builder = new PrintAttributes.Builder();
				// Requests ISO A5 paper in the attributes given to the print job.
				builder.setMediaSize(PrintAttributes.MediaSize.ISO_A5);
				PrintJob printJob = printManager.print(jobName, printAdapter,builder.build());
				// print gives no job where the device has no print service
				if(printJob == null || printJob.isFailed()){
					iDocumentPrintListener.onPrintError(name, "Failed");
				}
				
				else if(printJob.isCancelled()){
					iDocumentPrintListener.onPrintError(name, "Canceled");
				}
				
				else if(printJob.isQueued()){
					// Queued, started and completed jobs count as success; a job in none of the
					// checked states gets no callback at all.
					iDocumentPrintListener.onPrintSuccess(name);
				}
				
				else if(printJob.isStarted()){
					iDocumentPrintListener.onPrintSuccess(name);
				}
				
				else if(printJob.isCompleted()){
					iDocumentPrintListener.onPrintSuccess(name);
				}
				
			}
		});
				mLogger_.debug("DocumentWebView : print() : end");	
	}
	
	/**
	 * print passes its name argument to these methods as documentUrl.
	 */
	public interface IDocumentPrintListener{
		void onPrintSuccess(String documentUrl);
		void onPrintError(String documentUrl, String errorMsg);
	}
	
	/**
	 * Receives JPEG bytes from screenshot, or the message of the exception or error that stopped
	 * it.
	 */
	public interface IDocumentScreenshotListener{
		void onScreenshotSuccess(byte[] data);
		void onScreenshotError( String errorMsg);
	}
	
	/**
	 * Captures the WebView, or the activity's content view when the WebView is absent, as a JPEG
	 * at quality 100 and hands the bytes to the listener on the UI thread; exceptions and errors
	 * are reported through onScreenshotError.
	 */
	public void screenshot(final IDocumentScreenshotListener screenshotListener){
		mLogger_.debug("DocumentWebView : screenshot() : begin");	
		Application.runOnUiThread(new Runnable() {
			@Override public void run() {
				try{
						View v1 = mWebView_;
						if (v1 == null){
							mLogger_.debug("DocumentManagerPdfViewerUI :  screenshot() : mDocumentWebview_ is null, reading activity contentView.");
							v1 = Application.getDelegateContext().findViewById(android.R.id.content);
						}
						if (v1 != null){								
							mLogger_.debug("DocumentWebView : screenshot() : capturing screenshot...");
							// The drawing cache is turned on just for the copy made by
							// createBitmap and turned off again afterwards.
							v1.setDrawingCacheEnabled(true);
							Bitmap bm = Bitmap.createBitmap(v1.getDrawingCache());
							v1.setDrawingCacheEnabled(false);
							
							ByteArrayOutputStream stream = new ByteArrayOutputStream();
							
							// JPEG quality, scale 1 - 100
							int compressQuality = 100; 
							bm.compress(Bitmap.CompressFormat.JPEG, compressQuality, stream);
							byte[] screenshotData = stream.toByteArray();
							
							FileUtils.closeQuitely(stream, mLogger_);
							
							mLogger_.debug("DocumentWebView : screenshot() : capturing screenshot...done");
							screenshotListener.onScreenshotSuccess(screenshotData);
						}else{
							screenshotListener.onScreenshotError("Unable to get view element");
						}
					
				}catch(Exception e){
					mLogger_.error("DocumentWebView : doScreenshot : getScreenShot() : Failed to capturing screenshot : exception %s", e);
					screenshotListener.onScreenshotError(e.getMessage());
				} catch (Error e) {
					//catch out of memory exception
					screenshotListener.onScreenshotError(e.getMessage());
				}	
			
				}
			});
		mLogger_.debug("DocumentWebView : print() : end");	
		
	}
	
	/**
	 * Calls cueme_executeScript in the page with the target name, data and event target, after
	 * stripping a trailing "()" from the target. It throws when the WebView is missing, the target
	 * is null or a page load is pending. For example, target "refresh()", data "a b" and
	 * eventTarget "btn" give
	 * javascript:cueme_executeScript("refresh","a%20b","btn");__cueme_dummy(<now in ms>);
	 */
	public synchronized void executeScript(String eventTarget, final String derivedTarget, Object data) throws Exception {
		mLogger_.debug("DocumentWebView[%s] : executeScript() : begin ", getName());
		System.out.println("DocumentWebView : executeScript() : target=" + eventTarget);
		System.out.println("DocumentWebView : executeScript() : data=" + data);

		if (mWebView_ == null) {
			mLogger_.error("DocumentWebView : executeScript() : Failed to execute script: WebView is null.");
			throw new Exception("Webview is null");
		}

		if (derivedTarget == null) {
			mLogger_.error("DocumentWebView : executeScript() : Failed to execute script: target is null.");
			throw new Exception("Failed to execute script: target is null.");
		}

		String s = derivedTarget.trim();

		if (s.endsWith("()")) {
			s = s.substring(0, s.length() - 2);
		}
		String finalScript = createScript("cueme_executeScript", s, data, eventTarget);
		System.out.println("DocumentWebView : executeScript() : finalScript : " + finalScript);

		if (isReadyForScriptExecution() == false) {
			mLogger_.error("DocumentWebView : executeScript() : Failed to execute script: Webview is not ready for script execution, page is being loaded.");
			throw new Exception("Webview is not ready for script execution, page is being loaded.");
		}

		// Posted to the UI thread, so the method returns before the script runs and cannot report
		// script errors.
		internal_executeScript_async(finalScript);

		mLogger_.debug("DocumentWebView[%s] : executeScript() : end ", getName());
	}

	/**
	 * Tears the WebView down on the UI thread by removing the mmi bridge, stopping the load and
	 * destroying the view, then clears the references even if a step throws. The call returns
	 * before teardown runs; a call after teardown only logs.
	 */
	public void dispose() {
		mLogger_.debug("CuemeWebView[%s] : dispose() : begin", getName());
		try {
			if (mWebView_ != null) {

				Application.runOnUiThread(new Runnable() {

					@SuppressLint("NewApi")
					@Override
					public void run() {
						try {
							mPageLoadingComplete_ = false;
							mLogger_.debug("DocumentWebView[%s] : dispose() : disposing webview...", getName());
							mWebView_.removeJavascriptInterface("mmi");
							mWebView_.stopLoading();
							mWebView_.destroy();
							mLogger_.debug("DocumentWebView[%s] : dispose() : disposing webview...done", getName());
						} catch (Exception e) {
							mLogger_.error("DocumentWebView[%s] : dispose() : disposing webview...exception %s", getName(), e);
						} catch (Error e) {
							mLogger_.error("DocumentWebView[%s] : dispose() : disposing webview...exception %s", getName(), e);
						} finally {
							mMMIJavaScriptInterface_ = null;
							mWebView_ = null;
						}
					}
				});
			} else {
				mLogger_.debug("DocumentWebView[%s] : dispose() : Webview is already disposed." , getName());
			}

		} catch (Exception e) {
			mLogger_.error("DocumentWebView[%s] : dispose() : exception %s", getName(), e);
		}

		mLogger_.debug("DocumentWebView[%s] : dispose() : end", getName());
	}

	/**
	 * Builds javascript:method(p1,p2,"target");__cueme_dummy(ms); after dropping any argument list
	 * from the method name. JSON objects and JSON-looking strings go in raw, other values are
	 * URL-encoded inside double quotes, and byte arrays become Base64 first. A null argument
	 * followed by a later one is written as a bare null to keep positions, e.g. (null, null, "t")
	 * gives m(null,null,"t"); a blank method name yields just javascript:.
	 */
	private String createScript(String cuemeJsMethodName, Object param01, Object param02, String eventTarget) {
		String s = "javascript:";
		if (StringUtil.isBlankOrNull(cuemeJsMethodName)) {
			s = "javascript:";
		} else {

			int idx = cuemeJsMethodName.indexOf('('); // strip any argument list from the method name
			if (idx != -1) {
				cuemeJsMethodName = cuemeJsMethodName.substring(0, idx);
			}

			StringBuffer script = new StringBuffer();

			try {

				script.append("javascript:").append(cuemeJsMethodName).append("(");

				if (param01 != null) {
					String sData = getStringData(param01);
					if (isJson(sData)) {
						script.append(sData);
					} else {
						script.append("\"").append(encodeUrl(sData)).append("\"");
					}
				} else if (param02 != null || eventTarget != null) {
					script.append(param01);
				}

				if (param02 != null) {
					String sData = getStringData(param02);
					if (isJson(sData)) {
						script.append(",").append(sData);
					} else {
						script.append(",").append("\"").append(encodeUrl(sData)).append("\"");
					}
				} else if (eventTarget != null) {
					script.append(",").append(param02);
				}

				if (eventTarget != null) {
					script.append(",").append("\"").append(encodeUrl(eventTarget)).append("\"");
				}

				script.append(")").append(";");

				// Appends a call carrying the current time in milliseconds, so two otherwise
				// identical scripts still produce different URLs.
				script.append("__cueme_dummy(").append(new Date().getTime()).append(");");

			} catch (Exception e) {
				mLogger_.error("DocumentWebView : createScript() : method=%s, param01=%s, param02=%s, exception %s", cuemeJsMethodName, param01, param02, e.toString());
				mLogger_.error(e);
			}
			s = script.toString();
		}

		return s;
	}

	/**
	 * URLEncoder writes spaces as '+', which are replaced with %20; a literal plus is already %2B,
	 * so only spaces change, e.g. "a b&c" becomes "a%20b%26c". On failure the input comes back
	 * unchanged, and null stays null.
	 */
	private String encodeUrl(String data) {

		if (data != null) {
			try {
				data = URLEncoder.encode(data, "UTF-8");
				data = data.replace("+", "%20");
			} catch (Exception e) {
				mLogger_.error("DocumentWebView : encodeUrl(): URLEncoder exception : %s", e.toString());
				mLogger_.error(e);
			}
		}
		return data;
	}

	/**
	 * Ready only when a WebView exists and its last load has finished.
	 */
	private boolean isReadyForScriptExecution() {
		if (mWebView_ == null || !mPageLoaded_) {
			return false;
		}
		return true;
	}

	/**
	 * Synchronized lazy load; a failed read leaves the cache null, so the next call reads again.
	 */
	private synchronized String getCuemeJs() {
		if (mCuemeJsFile_ == null) {
			mCuemeJsFile_ = getFileData("docmgr-androidmmi.js");
		}
		return mCuemeJsFile_;
	}

	/**
	 * Reads a resource from the classpath root; returns null when reading fails.
	 */
	private String getFileData(String fileName) {
		String data = null;
		InputStream is = null;
		try {
			is = this.getClass().getResourceAsStream("/" + fileName);
			data = FileUtils.readFileStringData(is, mLogger_);
		} catch (Exception e) {
			mLogger_.error("DocumentWebView : getFileData() : failed to read file=" + fileName + ". exception " + e.toString());
			mLogger_.error(e);
		} finally {
			FileUtils.closeQuitely(is, mLogger_);
		}

		return data;
	}

	private void injectScript(String script) {
		mLogger_.debug("DocumentWebView : injectScript() : injecting thinclient script...");
		String finalScript = "javascript:" + script;

		internal_executeScript_sync(finalScript);
		mLogger_.debug("DocumentWebView : injectScript() : injecting thinclient script...done");
	}

	/**
	 * Calls loadUrl on the current thread, so it is used from the UI thread, as onPageFinished
	 * does; failures are only logged.
	 */
	private void internal_executeScript_sync(String script) {
		try {
			mWebView_.loadUrl(script);
		} catch (Exception e) {
			mLogger_.error("DocumentWebView : internal_executeScript_sync() : executing script failed : exception : %s ", e);
			mLogger_.error(e);
		}
	}

	/**
	 * Posts the javascript: URL to the UI thread through Application's context, so it can be
	 * called from bridge and worker threads.
	 */
	private void internal_executeScript_async(final String script) {
		 Application.getContext().runOnUiThread(new Runnable() {
              @Override
              public void run() {
                      try {
                              mWebView_.loadUrl(script);
                      } catch (Exception e) {
                              mLogger_.error("DocumentWebView : internal_executeScript() : executing script failed : exception : " + e.toString());
                              mLogger_.error(e);
                      }
              }
      });
	}

	/**
	 * Invokes call_cueme_ready in the page asynchronously; scriptLoadComplete calls it once the
	 * injected script reports it has loaded.
	 */
	private void cuemeReady() {
		mLogger_.debug("DocumentWebView : cuemeReady() : begin");

		try {
			String script = "javascript:call_cueme_ready()";
			mLogger_.debug("DocumentWebView : cuemeReady() : script : %s", script);

			internal_executeScript_async(script);
		} catch (Throwable e) {
			mLogger_.error("DocumentWebView : cuemeReady() : exception calling cuemeReady() : %s", new Exception(e));
		}

		mLogger_.debug("DocumentWebView : documentReady() : end");
	}

	/**
	 * Treats JSONObject, JSONArray, and text wrapped in {} or [] as JSON without parsing it, e.g.
	 * "{a}" counts while "[1,2" and " {}" with a leading space do not.
	 */
	private static boolean isJson(Object data) {
		boolean isJson_ = false;
		if (data != null) {
			if (data instanceof JSONObject || data instanceof JSONArray) {
				isJson_ = true;
			} else {
				String sData = null;
				if (data instanceof String) {
					sData = (String) data;
				} else {
					sData = data.toString();
				}

				isJson_ = ((sData.startsWith("{")) && (sData.endsWith("}")) || ((sData.startsWith("[")) && (sData.endsWith("]"))));
			}
		}

		return isJson_;
	}

	/**
	 * Byte arrays become single-line Base64 (NO_WRAP), strings pass through, other objects use
	 * toString, and null stays null.
	 */
	private static String getStringData(Object data) {
		String sData = null;
		if (data == null) {
			sData = null;
		} else if (data instanceof byte[]) {
			sData = Base64.encodeToString((byte[]) data, Base64.NO_WRAP);
		} else if (data instanceof String) {
			sData = (String) data;
		} else {
			sData = data.toString();
		}

		return sData;
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	public boolean isRuntimePermissionsGranted(String[] permissions) {

		// Before Android 6.0 permissions are granted at install time, so true is returned;
		// otherwise true only if every listed permission is granted, with a null context or a null
		// or empty array also giving true.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
			return true;
		} else {
			Context context = Application.getContext();
			if (context != null && permissions != null && permissions.length > 0) {
				for (int i = 0; i < permissions.length; i++) {
					int permissionResult = context.checkSelfPermission(permissions[i]);
					if (permissionResult != PackageManager.PERMISSION_GRANTED) {
						return false;
					}
				}
			} else {
				return true;
			}
		}
		return true;
	}
	
}
