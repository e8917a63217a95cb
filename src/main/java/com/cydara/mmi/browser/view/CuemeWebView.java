/*
 * Hosts one Android WebView, either the main window or a child window, and connects its pages to a
 * BrowserViewComponent through a JavaScript bridge named "mmi". loadUrl clears pageLoadingComplete
 * and posts the load to the UI thread. When the page finishes, CuemeWebViewClient injects the
 * component's script, plus a custom script for child windows. The page then calls
 * mmi.scriptLoadComplete, which marks the page ready, sends init data, re-registers the stored DOM
 * listeners, fires call_cueme_ready and replays queued scripts. Scripts requested before that
 * point wait in pendingScripts. A closeable child window also gets a toolbar (close control,
 * title, progress bar) built from a toolbar JSON config.
 */
package com.cydara.mmi.browser.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydara.android.view.ViewHelper;
import com.cydara.cueme.config.BrowserConfiguration;
import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.gui.CuemeActivity;
import com.cydara.mmi.gui.ICuemeStartActivityForResultCallback;
import com.cydara.mmi.gui.IRuntimePermissionsResult;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.CuemeDataUrlHandler;
import com.cydara.mmi.util.CuemeSharedUrlHandler;
import com.cydara.mmi.util.CuemeTempUrlHandler;
import com.cydara.mmi.util.FileUrlHandler;
import com.cydara.mmi.util.HttpAgent;
import com.cydara.mmi.util.IURLHandler;
import com.cydara.mmi.util.JSONUtils;
import com.cydara.mmi.util.PropertyReader;
import com.cydara.mmi.util.ResourceUrlHandler;
import com.cydara.mmi.util.StringUtil;
import com.cydara.mmi.util.UrlAgent;
import com.cydara.mmi.util.UrlHandler;
import com.cydara.mmi.util.UrlUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Browser view wrapping a WebView with CueMe scripting, DOM event routing to
 * the BrowserViewComponent and an optional toolbar for child windows.
 */
public class CuemeWebView {
	// Default view id (main window)
	protected static String defaultViewId = "cueme_default";
	/**
	 * Property whose trimmed, non-empty value replaces the default "EVA/3.0.0" suffix that
	 * initializeWebView appends to the WebView's own user agent string.
	 */
	protected static String userAgentKey = "webview.appendUserAgent";
	protected static String loadFileProtocolKey = "browser.loadResourcesUsingFileProtocol";

	// Error Html Page
	private static String errorPageUrl = "resource://workbench/application-error.html";

	// Web Interface
	private MMIJavaScriptInterface jsInterface;

	/**
	 * defaultViewId marks the main window. Any other id makes this a child window, and that choice
	 * is fixed at construction.
	 */
	private String viewId = null;
	/**
	 * dispose() sets this to null. hasWebView, isScriptReady and the client callbacks test it, so
	 * work requested after disposal is skipped rather than run on a destroyed view.
	 */
	private WebView webView = null;

	// CueME Ready flag
	private boolean cuemeReady = false;
	/**
	 * Guards fireCuemeReady so call_cueme_ready is sent at most once per page. onPageStarted and
	 * resetState clear it for the next page.
	 */
	private boolean cuemeReadyFired = false;
	// List of pendingScripts to be executed
	private ArrayList<String> pendingScripts = new ArrayList<String>();

	/**
	 * Stored DOM listeners keyed by event type followed by node id, for example "click" + "btn1"
	 * gives "clickbtn1". handleDomEvent looks events up with the same concatenation, so any new
	 * code must build keys the same way.
	 */
	private Hashtable<String, BrowserEvent> domListeners = new Hashtable<String, BrowserEvent>();
	// Page loading complete flag
	private boolean pageLoadingComplete = false;
	// Information for the URI
	private String currentPageUrl = "";

	/**
	 * Main-window URL, kept per host. onPageStarted replaces it only when the host changes, and
	 * getViewData reports it as "currentURL" when set.
	 */
	private URL currentUrl = null;

	// Trace Logger
	private Logger logger = null;

	// whether event targets are sent as JSON
	private boolean jsonMode = false;
	/**
	 * Held by onPageFinished while it injects scripts and records the page URL, so one
	 * finished-page pass runs at a time.
	 */
	private final Object pageLock = new Object();
	/**
	 * Receives every event raised here (sendEvent), window open, close and show requests, and the
	 * scxml processing calls.
	 */
	private BrowserViewComponent component = null;
	/**
	 * True for any viewId other than defaultViewId. It gates the toolbar, custom scripts,
	 * interaction disabling and which DOM events are accepted.
	 */
	private boolean childWindow = false;
	/**
	 * Meaningful only for child windows. isInteractionDisabled reports false for the main window
	 * whatever this holds.
	 */
	private boolean interactionDisabled = false;
	private boolean closeable = false;

	/**
	 * Script text downloaded by CustomScriptLoaderTask. injectCustomScript re-injects it into
	 * every finished page of a child window. setCustomScriptUrl clears it before each download.
	 */
	private String customScript = null;
	/**
	 * Toolbar JSON with optional "title", "closeButton" and "progressBar" objects plus padding and
	 * colour keys. If present, the window is made closeable.
	 */
	private JSONObject toolbarConfig = null;

	/**
	 * Built lazily by getWebView to hold toolbarView above webView. It is then reused, so the
	 * layout is assembled only once.
	 */
	private RelativeLayout toolbarLayout = null;
	private ViewGroup toolbarView = null;
	private TextView titleView = null;
	private Button closeButton = null;
	private String pendingTitle = "";
	/**
	 * Set when the configured title text is "$HOST". onPageStarted then shows each page's host as
	 * the title.
	 */
	private boolean useHostAsTitle = false;
	/**
	 * Title length limit. A value of -1 or 0 means no limit. With 10, a 15-character host shows
	 * its first 10 characters followed by "...".
	 */
	private int maxTitleLength = -1;
	/**
	 * Non-null only when the toolbar config holds a "progressBar" object that is not turned off by
	 * "visible": false.
	 */
	private ProgressBar progressBar = null;
	/**
	 * Follows the "indefinite" key, defaulting to true. While true, numeric progress updates are
	 * ignored and the bar only shows or hides.
	 */
	private boolean indeterminateProgress = true;
	/**
	 * Set and cleared by CuemeChromeClient.setFullScreen around a fullscreen custom view, and read
	 * through isFullscreen.
	 */
	private boolean fullscreen = false;

	/**
	 * Used to create views, read display density and start activities for intents and media.
	 */
	private Context context;
	/**
	 * Needed for every runOnUiThread hop. isScriptReady also requires it to be non-null.
	 */
	private CuemeActivity activity;
	private IApplicationContext appContext;

	/**
	 * Shared by both public constructors. It only stores collaborators and creates the WebView, so
	 * each public constructor must call initializeWebView itself afterwards.
	 */
	private CuemeWebView(Context context, BrowserViewComponent component, CuemeActivity activity,
			IApplicationContext app, Logger logger) {
		this.logger = logger;
		this.context = context;
		this.component = component;
		this.activity = activity;
		this.appContext = app;
		// Web Page on which all modules are loaded
		webView = new WebView(this.context);
	}

	/**
	 * Main-window constructor: always uses defaultViewId and never creates a toolbar.
	 */
	public CuemeWebView(Context context, BrowserViewComponent component, CuemeActivity activity,
			IApplicationContext app, Logger logger, boolean jsonMode) {
		this(context, component, activity, app, logger);
		this.jsonMode = jsonMode;
		this.childWindow = false;
		this.viewId = defaultViewId;
		initializeWebView();
	}

	/**
	 *
	 * @param viewId
	 * @param context
	 * @param component
	 * @param activity
	 * @param app
	 * @param logger
	 * @param jsonMode
	 * @param closeable
	 * @param toolbarConfig
	 */
	public CuemeWebView(String viewId, Context context, BrowserViewComponent component, CuemeActivity activity,
			IApplicationContext app, Logger logger, boolean jsonMode, boolean closeable, JSONObject toolbarConfig) {
		this(context, component, activity, app, logger);
		this.jsonMode = jsonMode;
		// A blank or null id falls back to defaultViewId, so this constructor can also produce the
		// main window.
		this.viewId = StringUtil.isBlankOrNull(viewId) ? defaultViewId : viewId;
		// The comparison ignores case, so an id that differs from defaultViewId only in letter
		// case still counts as the main window.
		if (!StringUtil.equalsIgnoreCase(this.viewId, defaultViewId)) {
			this.childWindow = true;
		}
		this.toolbarConfig = toolbarConfig;
		// Any toolbarConfig, even an empty JSON object, forces closeable to true regardless of the
		// flag passed in.
		this.closeable = (toolbarConfig != null) ? true : closeable;
		initializeWebView();

		// Only closeable child windows get a toolbar. If createToolbarView throws, the error is
		// logged and toolbarView stays null.
		if (this.closeable && this.childWindow) {
			try {
				logger.debug("CuemeWebview[%s] : constructor() :  creating toolbar...", this.viewId);
				this.toolbarView = createToolbarView();
				logger.debug("CuemeWebview[%s] : constructor() :  creating toolbar...done", this.viewId);
			} catch (Exception ex) {
				logger.debug("CuemeWebview[%s] : constructor() :  creating toolbar...exception %s", this.viewId);
			}
		}
	}

	protected boolean isChildWindow() {
		return this.childWindow;
	}

	protected String getViewId() {
		return this.viewId;
	}

	protected boolean isJsonMode() {
		return this.jsonMode;
	}

	/**
	 * Returns the view the host should attach. For a closeable child window it is the toolbar
	 * layout wrapping the WebView, built on the first call and reused. Otherwise it is the bare
	 * WebView.
	 */
	public View getWebView() {
		View view = null;

		// if window is closeable, need to create toolbar and add webview to it.
		if (this.isChildWindow() && this.isCloseable()) {
			if (this.toolbarLayout == null) {
				try {
					logger.debug("CuemeWebview[%s] : getWebView() : attaching toolbar along with webview...",
							this.viewId);
					this.toolbarLayout = new RelativeLayout(this.context);
					this.toolbarLayout.setBackgroundColor(Color.WHITE);

					// add menu to view
					RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					rParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					this.toolbarView.setLayoutParams(rParams);
					this.toolbarLayout.addView(this.toolbarView);

					// add webview to view
					rParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.MATCH_PARENT);
					// The BELOW rule needs toolbarView's id, which createToolbarView set with
					// View.generateViewId. Without that id the WebView would not be placed under
					// the toolbar.
					rParams.addRule(RelativeLayout.BELOW, this.toolbarView.getId());
					this.webView.setLayoutParams(rParams);
					this.toolbarLayout.addView(this.webView);

					logger.debug("CuemeWebview[%s] : getWebView() : attaching toolbar along with webview...done",
							this.viewId);
				} catch (Exception ex) {
					logger.debug("CuemeWebview[%s] : getWebView() : attaching toolbar along with webview...exception %s",
							this.viewId);
				}
			}
			view = this.toolbarLayout;
		} else {
			view = this.webView;
		}

		return view;
	}

	/**
	 * Posts through titleView so it can be called from WebViewClient callbacks. Example with
	 * maxTitleLength 5: host "abcdefgh" is shown as "abcde...".
	 */
	private void setTitleHost(final String hostName) {
		if (this.isChildWindow() && this.useHostAsTitle && this.titleView != null) {
			this.titleView.post(new Runnable() {
				public void run() {
					if (CuemeWebView.this.maxTitleLength > 0 && hostName.length() > CuemeWebView.this.maxTitleLength) {
						CuemeWebView.this.titleView
								.setText(hostName.substring(0, CuemeWebView.this.maxTitleLength) + "...");
					} else {
						CuemeWebView.this.titleView.setText(hostName);
					}
				}
			});
		}
	}

	/**
	 * Called with 0 when a page starts loading. It makes the bar visible, and a determinate bar is
	 * also reset to the given value.
	 */
	private void showProgress(final int progress) {
		if (this.isChildWindow() && this.titleView != null && this.progressBar != null) {
			this.titleView.post(new Runnable() {
				public void run() {
					if (CuemeWebView.this.progressBar != null) {
						CuemeWebView.this.progressBar.setVisibility(View.VISIBLE);
						if (!CuemeWebView.this.indeterminateProgress) {
							CuemeWebView.this.progressBar.setProgress(progress);
						}
					}
				}
			});
		}
	}

	/**
	 * INVISIBLE rather than GONE keeps the bar's layout space, so the toolbar height stays the
	 * same while the bar is hidden.
	 */
	private void hideProgress(final int progress) {
		if (this.isChildWindow() && this.titleView != null && this.progressBar != null) {
			this.titleView.post(new Runnable() {
				public void run() {
					if (CuemeWebView.this.progressBar != null) {
						CuemeWebView.this.progressBar.setVisibility(View.INVISIBLE);
						if (!CuemeWebView.this.indeterminateProgress) {
							CuemeWebView.this.progressBar.setProgress(progress);
						}
					}
				}
			});
		}
	}

	/**
	 * Updates only determinate bars. onProgressChanged feeds percents from 0 to 100, matching the
	 * max of 100 set in createProgressBar.
	 */
	private void setProgress(final int progress) {
		if (this.isChildWindow() && this.titleView != null && this.progressBar != null
				&& !this.indeterminateProgress) {
			this.titleView.post(new Runnable() {
				public void run() {
					if (CuemeWebView.this.progressBar != null) {
						CuemeWebView.this.progressBar.setProgress(progress);
					}
				}
			});
		}
	}

	/**
	 * Reads toolbarConfig.progressBar and returns null when it is missing or "visible" is false.
	 * As a side effect it sets indeterminateProgress, which the show, hide and set progress
	 * methods then consult.
	 */
	private ProgressBar createProgressBar() {
		logger.debug("CuemeWebView[%s] : createProgressBar() : begin", this.getViewId());

		JSONObject toolbarConfig = (this.toolbarConfig == null) ? new JSONObject() : this.toolbarConfig;
		JSONObject progressBarConfig = toolbarConfig.optJSONObject("progressBar");

		ProgressBar progressBarView = null;

		if (progressBarConfig == null) {
			logger.debug("CuemeWebView[%s] : createProgressBar() : No progressBar config available. Progressbar is disabled.",
					this.getViewId());
		} else {

			boolean progressBarVisible = progressBarConfig.optBoolean("visible", true);
			if (progressBarVisible) {
				logger.debug("CuemeWebView[%s] : createToolbar() : need to show progressbar...", this.getViewId());
				// The key is spelled "indefinite". It defaults to true, giving an animated bar
				// that ignores numeric progress.
				boolean indeterminate = progressBarConfig.optBoolean("indefinite", true);
				this.indeterminateProgress = indeterminate;

				String progressBarColorStr = progressBarConfig.optString("color", null);
				progressBarConfig.optString("backgroundColor", null);

				logger.debug("CuemeWebView[%s] : createToolbar() : creating progressbar...", this.getViewId());
				progressBarView = new ProgressBar(this.context, null, android.R.attr.progressBarStyleHorizontal);
				progressBarView.setIndeterminate(indeterminate);
				// An indeterminate bar gets a max of 1000 and a determinate one a max of 100. The
				// determinate max matches the 0–100 percents passed to setProgress.
				if (indeterminate) {
					progressBarView.setMax(1000);
				} else {
					progressBarView.setMax(100);
				}
				// Colour strings go through Color.parseColor, and a bad value is silently ignored
				// so the platform tint stays. MULTIPLY blends the colour with the drawable's
				// existing pixels.
				if (progressBarColorStr != null) {
					try {
						if (indeterminate) {
							progressBarView.getIndeterminateDrawable().setColorFilter(
									Color.parseColor(progressBarColorStr), PorterDuff.Mode.MULTIPLY);
						} else {
							progressBarView.getProgressDrawable().setColorFilter(Color.parseColor(progressBarColorStr),
									PorterDuff.Mode.MULTIPLY);
						}
					} catch (Exception ex) {
					}
				}
				if (indeterminate) {
					progressBarView.setProgress(0);
				}
				logger.debug("CuemeWebView[%s] : createToolbar() : creating progressbar...done", this.getViewId());
			}
		}

		return progressBarView;
	}

	/**
	 * Builds an outer RelativeLayout holding a toolbar row (close control plus title) and, below
	 * it, an optional progress bar. It also sets the titleView, useHostAsTitle, maxTitleLength,
	 * indeterminateProgress and progressBar fields. Missing config objects are replaced by empty
	 * ones, so every key falls back to its default.
	 */
	private ViewGroup createToolbarView() throws Exception {
		logger.debug("CuemeWebview[%s] : createToolbarView() : begin", this.getViewId());

		JSONObject toolbarConfig = (this.toolbarConfig == null) ? new JSONObject() : this.toolbarConfig;
		JSONObject titleConfig = toolbarConfig.optJSONObject("title");
		titleConfig = (titleConfig == null) ? new JSONObject() : titleConfig;
		JSONObject closeButtonConfig = toolbarConfig.optJSONObject("closeButton");
		closeButtonConfig = (closeButtonConfig == null) ? new JSONObject() : closeButtonConfig;

		// toolbar config
		String toolbarPaddingLeft = toolbarConfig.optString("padding-left", null);
		String toolbarPaddingTop = toolbarConfig.optString("padding-top", null);
		String toolbarPaddingRight = toolbarConfig.optString("padding-right", null);
		String toolbarPaddingBottom = toolbarConfig.optString("padding-bottom", null);

		String controlsColorStr = toolbarConfig.optString("controlsColor", "#000000");
		String controlsBackgroundColorStr = toolbarConfig.optString("controlsBackgroundColor", "#ffffff");

		// title config
		String titleText = titleConfig.optString("text");
		// Title and close-button colours default to the controlsColor string, not the parsed int.
		// If controlsColor is "bogus", it stays BLACK, and the title's copy of "bogus" also fails
		// to parse and falls back to BLACK.
		String titleColorStr = titleConfig.optString("textColor", controlsColorStr);
		String titleAlign = titleConfig.optString("align", "center");
		String titleBackgroundColorStr = titleConfig.optString("backgroundColor", controlsBackgroundColorStr);
		this.maxTitleLength = titleConfig.optInt("maxLength", -1);
		// A title text of "$HOST" (trimmed, case-insensitive) switches to host titles. Any other
		// text is shown as it is.
		this.useHostAsTitle = (titleText != null && titleText.trim().equalsIgnoreCase("$HOST")) ? true : false;
		String titleFontWeight = titleConfig.optString("font-weight", "normal");
		String titleFontSize = titleConfig.optString("font-size", null);

		// close button config
		String closeButtonText = closeButtonConfig.optString("text", null);
		String closeButtonTextColorStr = closeButtonConfig.optString("textColor", controlsColorStr);
		boolean closeButtonVisible = closeButtonConfig.optBoolean("visible", true);
		// "showIcon" defaults to false, but the check below forces the icon whenever no close text
		// is configured.
		boolean showCloseButtonIconType = closeButtonConfig.optBoolean("showIcon", false);
		String closeButtonAlign = closeButtonConfig.optString("align", "left");
		String closeButtonFontWeight = closeButtonConfig.optString("font-weight", "normal");
		String closeButtonFontSize = closeButtonConfig.optString("font-size", null);

		// if text is not available to show, show always close icon
		if (closeButtonText == null || closeButtonText.trim().equals("")) {
			showCloseButtonIconType = true;
		}

		int controlsColor = Color.BLACK;
		int controlsBackgroundColor = Color.WHITE;
		if (controlsColorStr != null) {
			try {
				controlsColor = Color.parseColor(controlsColorStr);
			} catch (Exception ex) {
			}
		}
		if (controlsBackgroundColorStr != null) {
			try {
				controlsBackgroundColor = Color.parseColor(controlsBackgroundColorStr);
			} catch (Exception ex) {
			}
		}

		// Both the outer layout and the toolbar row use the title's "backgroundColor" when it
		// parses, otherwise controlsBackgroundColor, which itself defaults to white.
		int backgroundColor = controlsBackgroundColor;
		if (titleBackgroundColorStr != null && !titleBackgroundColorStr.trim().equals("")) {
			try {
				backgroundColor = Color.parseColor(titleBackgroundColorStr);
			} catch (Exception ex) {
			}
		}

		int titleColor = controlsColor;
		if (titleColorStr != null && !titleColorStr.trim().equals("")) {
			try {
				titleColor = Color.parseColor(titleColorStr);
			} catch (Exception ex) {
			}
		}

		int closeButtonTextColor = controlsColor;
		if (closeButtonTextColorStr != null && !closeButtonTextColorStr.trim().equals("")) {
			try {
				closeButtonTextColor = Color.parseColor(closeButtonTextColorStr);
			} catch (Exception ex) {
			}
		}

		// Screen density used by toPixels to turn dp values into pixels for margins, paddings and
		// the fixed 24dp heights.
		final float scale = context.getResources().getDisplayMetrics().density;

		// 1. root layout
		RelativeLayout linearLayout = new RelativeLayout(this.context);
		// Generated ids let the RelativeLayout rules (BELOW, ALIGN_BASELINE) refer to these
		// layouts.
		linearLayout.setId(View.generateViewId());
		RelativeLayout.LayoutParams linearParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		linearParams.setMargins(toPixels(0, scale), toPixels(0, scale), toPixels(0, scale), toPixels(0, scale));
		linearLayout.setPadding(toPixels(0, scale), toPixels(0, scale), toPixels(0, scale), toPixels(0, scale));
		linearLayout.setLayoutParams(linearParams);
		linearLayout.setBackgroundColor(backgroundColor);

		// 2. Relative Layout for toolbar
		RelativeLayout relativeLayout = new RelativeLayout(this.context);
		relativeLayout.setId(View.generateViewId());
		relativeLayout.setBackgroundColor(backgroundColor);
		RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		relativeLayout.setLayoutParams(relParams);

		linearLayout.addView(relativeLayout);

		int left = parseSize(toolbarPaddingLeft, 0);
		int top = parseSize(toolbarPaddingTop, 0);
		int right = parseSize(toolbarPaddingRight, 0);
		int bottom = parseSize(toolbarPaddingBottom, 0);
		relativeLayout.setPadding(toPixels(left, scale), toPixels(top, scale), toPixels(right, scale),
				toPixels(bottom, scale));

		// 3. create left/right close button
		if (showCloseButtonIconType) {
			ImageButton imageBtn = new ImageButton(this.context);
			if (!closeButtonVisible) {
				// INVISIBLE keeps the control in the layout, so the title's RIGHT_OF or LEFT_OF
				// rules that point at image_logo still resolve.
				imageBtn.setVisibility(View.INVISIBLE);
			}
			relativeLayout.addView(imageBtn);
			// Both close-control variants use the id image_logo. The title placement rules further
			// down rely on this id whichever variant was built.
			imageBtn.setId(com.cydara.mmi.ink.res.R.id.image_logo);

			String closeImageUrl = "/drawable/bvc-toolbar-close.png";
    		// loadBitmapDrawable returns null on failure, in which case the button shows no image
    		// but still closes the window.
    		BitmapDrawable drawable = loadBitmapDrawable(closeImageUrl, true, this.context);
			Drawable cancelBitmap = drawable;
    		imageBtn.setImageDrawable(cancelBitmap);
			imageBtn.setPadding(0, 0, 0, 0);
			imageBtn.setBackground(null);

			RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			// The icon is 24dp high, with 10dp on the outer side and 16dp toward the title,
			// mirrored when the control is aligned right.
			imageParams.height = toPixels(24, scale);
			if (closeButtonAlign.equalsIgnoreCase("right")) {
				imageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				imageParams.setMargins(toPixels(16, scale), toPixels(0, scale), toPixels(10, scale), toPixels(0, scale));
			} else {
				imageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				imageParams.setMargins(toPixels(10, scale), toPixels(0, scale), toPixels(16, scale), toPixels(0, scale));
			}
			imageParams.addRule(RelativeLayout.CENTER_VERTICAL);
			imageBtn.setLayoutParams(imageParams);

			// Closes this child window through the component, passing its own viewId as both the
			// window and the event target. The main window does nothing here.
			imageBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					logger.debug("CuemeWebView[%s] : closeButton_.onClick() :  clicked.", getViewId());
					if (isChildWindow() && component != null) {
						try {
							logger.debug("CuemeWebView[%s] : closeButton_.onClick() :  closing child window...",
									getViewId());
							component.closeWindow(getViewId(), getViewId());
							logger.debug("CuemeWebView[%s] : closeButton_.onClick() :  closing child window...done",
									getViewId());
						} catch (Exception ex) {
							logger.debug(
									"CuemeWebView[%s] : closeButton_.onClick() :  closing child window...exception",
									getViewId(), ex);
						}
					}
				}
			});
		} else {
			Button BtnLeftRight = new Button(this.context);
			if (!closeButtonVisible) {
				BtnLeftRight.setVisibility(View.INVISIBLE);
			}
			relativeLayout.addView(BtnLeftRight);
			BtnLeftRight.setId(com.cydara.mmi.ink.res.R.id.image_logo);
			// Turning off all caps keeps the configured text's case, since Button defaults to
			// upper-case text on many themes.
			BtnLeftRight.setAllCaps(false);
			BtnLeftRight.setText(closeButtonText);
			BtnLeftRight.setMinHeight(0);
			BtnLeftRight.setMinWidth(0);
			BtnLeftRight.setPadding(0, 0, 0, 0);

			BtnLeftRight.setTextColor(closeButtonTextColor);
			if (closeButtonFontWeight != null && closeButtonFontWeight.trim().equalsIgnoreCase("bold")) {
				BtnLeftRight.setTypeface(null, Typeface.BOLD);
			}
			// Font size defaults to 18 and is applied as sp. parseSize turns "20px" into 20, so
			// the px suffix is accepted but still treated as sp.
			int closeFontSize = 18;
			if (closeButtonFontSize != null && closeButtonFontSize.trim().length() > 0) {
				closeFontSize = parseSize(closeButtonFontSize, closeFontSize);
			}
			BtnLeftRight.setTextSize(TypedValue.COMPLEX_UNIT_SP, closeFontSize);

			BtnLeftRight.setBackgroundDrawable(null);

			RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// The 24dp fixed height applies only at 18 or smaller. Larger fonts leave the height
			// as WRAP_CONTENT so the text is not clipped.
			if (closeFontSize <= 18) {
				closeButtonParams.height = toPixels(24, scale);
			}
			closeButtonParams.addRule(RelativeLayout.ALIGN_BASELINE,
					relativeLayout.getId());
			if (closeButtonAlign.equalsIgnoreCase("right")) {
				closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				closeButtonParams.setMargins(toPixels(5, scale), toPixels(0, scale), toPixels(5, scale),
						toPixels(0, scale));
			} else {
				closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				closeButtonParams.setMargins(toPixels(5, scale), toPixels(0, scale), toPixels(5, scale),
						toPixels(0, scale));
			}
			BtnLeftRight.setGravity(Gravity.CENTER_VERTICAL);
			closeButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
			BtnLeftRight.setLayoutParams(closeButtonParams);

			BtnLeftRight.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					logger.debug("CuemeWebView[%s] : closeButton_.onClick() :  clicked.", getViewId());
					if (isChildWindow() && component != null) {
						try {
							logger.debug("CuemeWebView[%s] : closeButton_.onClick() :  closing child window...",
									getViewId());
							component.closeWindow(getViewId(), getViewId());
							logger.debug("CuemeWebView[%s] : closeButton_.onClick() :  closing child window...done",
									getViewId());
						} catch (Exception ex) {
							logger.debug(
									"CuemeWebView[%s] : closeButton_.onClick() :  closing child window...exception",
									getViewId(), ex);
						}
					}
				}
			});
		}

		// 4. create title
		TextView titleView = new TextView(this.context);
		// Stored so setTitleHost and the progress helpers can post updates. Those helpers do
		// nothing while it is null.
		this.titleView = titleView;
		relativeLayout.addView(titleView);
		titleView.setId(com.cydara.mmi.ink.res.R.id.button_retake);

		// A $HOST title starts empty and is filled by onPageStarted once the first URL's host is
		// known.
		if (this.useHostAsTitle) {
			titleView.setText("");
		} else {
			if (this.maxTitleLength > 0 && titleText.length() > this.maxTitleLength) {
				titleView.setText(titleText);
			} else {
				titleView.setText(titleText);
			}
		}

		if (titleFontWeight != null && titleFontWeight.trim().equalsIgnoreCase("bold")) {
			titleView.setTypeface(null, Typeface.BOLD);
		}
		// Same rule as the close button: default 18sp, parseSize accepts a px suffix, and a 24dp
		// fixed height applies only up to 18.
		int titleFontSizeVal = 18;
		if (titleFontSize != null && titleFontSize.trim().length() > 0) {
			titleFontSizeVal = parseSize(titleFontSize, titleFontSizeVal);
		}
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleFontSizeVal);
		titleView.setMaxLines(1);
		titleView.setTextColor(titleColor);
		titleView.setGravity(Gravity.CENTER_VERTICAL);

		RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		if (titleFontSizeVal <= 18) {
			textParams.height = toPixels(24, scale);
		}

		// Title placement depends on both alignments. With the close control on the left, "left"
		// sits right of the control. With the close control on the right, "right" sits left of it.
		// "center" spans the row with centred gravity. Any other align value leaves the title at
		// full width with no rule.
		if (closeButtonAlign.equalsIgnoreCase("left")) {
			if (titleAlign.equalsIgnoreCase("center")) {
				textParams.addRule(RelativeLayout.ALIGN_BASELINE,
						relativeLayout.getId());
				titleView.setGravity(Gravity.CENTER);
			} else if (titleAlign.equalsIgnoreCase("left")) {
				textParams.addRule(RelativeLayout.RIGHT_OF, com.cydara.mmi.ink.res.R.id.image_logo);
			} else if (titleAlign.equalsIgnoreCase("right")) {
				textParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				textParams.setMargins(toPixels(5, scale), toPixels(0, scale), toPixels(5, scale), toPixels(0, scale));
			}
		} else if (closeButtonAlign.equalsIgnoreCase("right")) {
			if (titleAlign.equalsIgnoreCase("center")) {
				textParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				titleView.setGravity(Gravity.CENTER);
			} else if (titleAlign.equalsIgnoreCase("left")) {
				textParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				textParams.setMargins(toPixels(5, scale), toPixels(0, scale), toPixels(5, scale), toPixels(0, scale));
			} else if (titleAlign.equalsIgnoreCase("right")) {
				textParams.addRule(RelativeLayout.LEFT_OF, com.cydara.mmi.ink.res.R.id.image_logo);
			}
		}
		titleView.setLayoutParams(textParams);

		// 5. create progress
		this.progressBar = createProgressBar();
		if (this.progressBar != null) {
			JSONObject progressBarConfig = toolbarConfig.optJSONObject("progressBar");
			progressBarConfig = (progressBarConfig == null) ? new JSONObject() : progressBarConfig;

			// "trim" defaults to true and gives -7dp top and bottom margins. At density 2.0,
			// toPixels(-7, 2.0) is (int)(-13.5), which is -13 pixels.
			boolean trimProgress = progressBarConfig.optBoolean("trim", true);
			int marginTop = trimProgress ? -7 : 0;
			int marginBottom = trimProgress ? -7 : 0;
			RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			progressParams.addRule(RelativeLayout.BELOW, relativeLayout.getId());
			progressParams.setMargins(toPixels(0, scale), toPixels(marginTop, scale), toPixels(0, scale),
					toPixels(marginBottom, scale));
			this.progressBar.setPadding(toPixels(0, scale), toPixels(0, scale), toPixels(0, scale), toPixels(0, scale));
			this.progressBar.setBackground(new ColorDrawable(Color.TRANSPARENT));
			this.progressBar.setLayoutParams(progressParams);
			linearLayout.addView(this.progressBar);
		}

		logger.debug("CuemeWebview[%s] : createToolbarView() : end", this.getViewId());
		return linearLayout;
	}

	/**
	 * Trims the value, removes a trailing "px" in any case, then parses an int. "12PX" gives 12,
	 * while "12.5", "abc", blank and null give defaultVal. A literal -1 also gives defaultVal,
	 * because -1 is the failure marker.
	 */
	private int parseSize(String size, int defaultVal) {
		if (size != null && !size.trim().equalsIgnoreCase("")) {
			String sizeStr = size.trim();
			int finalSize = -1;
			if (sizeStr.toLowerCase().endsWith("px")) {
				String str = sizeStr.substring(0, sizeStr.length() - 2);
				try {
					finalSize = Integer.parseInt(str);
				} catch (Exception ex) {
				}
			} else {
				try {
					finalSize = Integer.parseInt(sizeStr);
				} catch (Exception ex) {
				}
			}
			return finalSize == -1 ? defaultVal : finalSize;
		}
		return defaultVal;
	}

	/**
	 * Converts dp to pixels by adding 0.5 and truncating: 13dp at density 1.5 is 19.5 + 0.5, which
	 * gives 20. Negative values truncate toward zero, so they round differently.
	 */
	private int toPixels(int size, float scaleFactor) {
		return (int) (size * scaleFactor + 0.5f);
	}

	/**
	 * Returns null after logging if ViewHelper throws. Callers must accept a null drawable.
	 */
	protected BitmapDrawable loadBitmapDrawable(String resourceLoc, boolean isDensityApplied, Context context) {
		BitmapDrawable bimapDrawable = null;

		try {
			logger.debug("CuemeWebview : getBitmapDrawable() : loading resource=" + resourceLoc + "...");
			bimapDrawable = ViewHelper.getBitmapDrawable(resourceLoc, CuemeWebView.class, context, isDensityApplied);
			logger.debug("CuemeWebview : getBitmapDrawable() : loading resource=" + resourceLoc + " done : drawable="
					+ bimapDrawable);
		} catch (Exception e) {
			logger.error("CuemeWebview : getBitmapDrawable() : loading resource=" + resourceLoc + " exception "
					+ e.toString());
			logger.error(e);
		}

		return bimapDrawable;
	}

	/**
	 * Clears only the Java-side map. Listeners already registered in the current page stay there,
	 * but handleDomEvent will no longer route their events unless eventsrc is sendCuemeEvent.
	 */
	public void clearDomListeners() {
		if (this.domListeners != null) {
			synchronized (this.domListeners) {
				this.domListeners.clear();
			}
		}
	}

	/**
	 * Child windows only. Disabling removes the "mmi" bridge, and enabling adds the same
	 * jsInterface back only after a previous disable. The bridge methods also check
	 * isInteractionDisabled themselves, so the flag takes effect at once for calls that still
	 * arrive.
	 */
	protected synchronized void setInteractionDisabled(boolean disable) {
		logger.debug("CuemeWebView[%s] : disableCuemeInteraction() :  Begin : disable=%b", this.getViewId(), disable);
		if (this.isChildWindow()) {
			if (this.webView != null && disable) {
				logger.debug("CuemeWebView[%s] : disableCuemeInteraction() : disabling cueme interaction...",
						this.getViewId());
				this.webView.removeJavascriptInterface("mmi");
				logger.debug("CuemeWebView[%s] : disableCuemeInteraction() : disabling cueme interaction...",
						this.getViewId());
			} else if (this.interactionDisabled && !disable) {
				logger.debug("CuemeWebView[%s] : disableCuemeInteraction() : enabling cueme interaction...",
						this.getViewId());
				if (this.jsInterface != null) {
					this.webView.addJavascriptInterface(this.jsInterface, "mmi");
				}
				logger.debug("CuemeWebView[%s] : disableCuemeInteraction() : enabling cueme interaction...done",
						this.getViewId());
			}
			this.interactionDisabled = disable;
		}
		logger.debug("CuemeWebView[%s] : disableCuemeInteraction() :  End", this.getViewId());
	}

	/**
	 * The main window always reports false, so the main window's bridge and script injection are
	 * never blocked by this flag.
	 */
	public synchronized boolean isInteractionDisabled() {
		return this.isChildWindow() ? this.interactionDisabled : false;
	}

	/**
	 * Child windows only. The previous script is dropped immediately, and a non-blank URL starts
	 * an asynchronous download whose result onScriptLoaded stores and, if the page is ready,
	 * injects. A blank URL just clears the custom script.
	 */
	protected synchronized void setCustomScriptUrl(String customScriptUrl) {
		logger.debug("CuemeWebView[%s] : setCustomScriptUrl() :  Begin", this.getViewId());
		if (!this.isChildWindow()) {
			logger.debug("CuemeWebView[%s] : setCustomScriptUrl() : ***NOT SUPPORTED ON MAIN WINDOW***",
					this.getViewId());
		} else {
			this.customScript = null;
			if (!StringUtil.isBlankOrNull(customScriptUrl)) {
				try {
					logger.debug(
							"CuemeWebView[%s] : setCustomScriptUrl() : scheduling downloading custom scriptUrl=%s...",
							this.getViewId(), customScriptUrl);
					new CustomScriptLoaderTask().execute(customScriptUrl);
					logger.debug(
							"CuemeWebView[%s] : setCustomScriptUrl() : scheduling downloading custom scriptUrl=%s...done",
							this.getViewId(), customScriptUrl);
				} catch (Exception ex) {
					logger.debug(
							"CuemeWebView[%s] : setCustomScriptUrl() : scheduling downloading custom scriptUrl=%s...exception %s",
							this.getViewId(), customScriptUrl, ex);
				}
			}
			logger.debug("CuemeWebView[%s] : setCustomScriptUrl() :  End", this.getViewId());
		}
	}

	/**
	 * Ignored for the main window. Changing it later does not build or remove a toolbar, which
	 * only the constructor creates.
	 */
	protected void setCloseable(boolean closeable) {
		logger.debug("CuemeWebView[%s] : enableCloseable() :  Begin", this.getViewId());
		if (this.isChildWindow()) {
			this.closeable = closeable;
		}
		logger.debug("CuemeWebView[%s] : enableCloseable() :  End", this.getViewId());
	}

	protected boolean isCloseable() {
		return this.isChildWindow() ? this.closeable : false;
	}

	/**
	 * Copies matching events into domListeners without touching the page. Child-flagged events are
	 * taken only by the child window whose viewId matches. Other events are taken only by the main
	 * window. A duplicate key overwrites the earlier entry. The page registration happens at the
	 * next scriptLoadComplete.
	 */
	public void setDomEvents(Hashtable<String, BrowserEvent> domEvents) {
		logger.debug("CuemeWebView[%s] : setDOMEvents() :  begin", this.getViewId());
		if (domEvents != null && !domEvents.isEmpty()) {
			if (this.domListeners == null) {
				this.domListeners = new Hashtable<String, BrowserEvent>();
			}
			synchronized (this.domListeners) {
				Collection<BrowserEvent> domColl = domEvents.values();
				for (BrowserEvent domEvent : domColl) {
					if (domEvent.isChildEvent()) {
						if (this.isChildWindow() && StringUtil.equals(domEvent.getViewId(), this.getViewId())) {
							logger.debug("CuemeWebView[%s] : setDOMEvents() : registering event=%s", this.getViewId(),
									domEvent.toString());
							this.domListeners.put(domEvent.getEventType() + domEvent.getNodeId(), domEvent);
						}
					} else {
						if (!this.isChildWindow()) {
							this.domListeners.put(domEvent.getEventType() + domEvent.getNodeId(), domEvent);
						}
					}
				}
			}
			logger.debug("CuemeWebView[%s] : setDOMEvents() :  end", this.getViewId());
		}
	}

	/**
	 * Attaches the "mmi" bridge, the chrome client, the page client and the download listener,
	 * then configures storage, zoom, file access, cookies, media, cache and user agent. The chrome
	 * client uses the delegate activity when there is one, otherwise the application activity, as
	 * the window that hosts fullscreen video.
	 */
	private void initializeWebView() {
		logger.debug("start : initializeWebview");
		this.jsInterface = new MMIJavaScriptInterface();
		this.webView.addJavascriptInterface(this.jsInterface, "mmi");
		Activity activity = Application.getDelegateContext();
		if (activity == null) {
			activity = Application.getContext();
		}
		this.webView.setWebChromeClient(new CuemeChromeClient(activity));
		this.webView.setWebViewClient(new CuemeWebViewClient());
		this.webView.setDownloadListener(new DownloadHandler());
		final WebSettings wsSettings = this.webView.getSettings();
		wsSettings.setSavePassword(false);
		wsSettings.setJavaScriptEnabled(true);
		final Context activityAppContext = context.getApplicationContext();

		// database
		wsSettings.setDatabaseEnabled(true);
		// HTML5 database files go in an app-private "database" directory and geolocation data in
		// "geodatabase", both created with MODE_PRIVATE.
		wsSettings.setDatabasePath(activityAppContext.getDir("database", Context.MODE_PRIVATE).getPath());

		wsSettings.setDomStorageEnabled(true);
		wsSettings.setGeolocationEnabled(true);
		wsSettings.setGeolocationDatabasePath(activityAppContext.getDir("geodatabase", Context.MODE_PRIVATE).getPath());

		// zoom
		wsSettings.setSupportZoom(true);
		wsSettings.setBuiltInZoomControls(true);
		wsSettings.setDisplayZoomControls(false);

		// fit view port to the width of screen
		wsSettings.setUseWideViewPort(true);
		wsSettings.setLoadWithOverviewMode(true);

		// allow file access
		wsSettings.setAllowFileAccess(true);

		wsSettings.setAllowFileAccessFromFileURLs(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			wsSettings.setAllowUniversalAccessFromFileURLs(true);
		}

		// Cookies
		boolean allowThirdPartyCookie = PropertyReader.getBooleanProperty("browser.allowThirdpartyCookies",
				false);
		// Third-party cookies are enabled only when the property is true (default false) and on
		// API 21 or higher, where setAcceptThirdPartyCookies exists.
		if (allowThirdPartyCookie && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.acceptCookie();
			CookieManager.allowFileSchemeCookies();
			cookieManager.setAcceptThirdPartyCookies(this.webView, true);
		}

		// media playback requires user action
		boolean requireUserAction = PropertyReader.getBooleanProperty("browser.requireUserGestureForMediaPlayback",
				false);
		// Unless the property asks for a user gesture (default false), media may autoplay on API
		// 17 and up.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !requireUserAction) {
			wsSettings.setMediaPlaybackRequiresUserGesture(false);
		}

		// Scroll style
		this.webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		this.webView.setScrollbarFadingEnabled(true);

		// Set cache mode
		wsSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		// The suffix is appended after a space, so the WebView's default user agent string is kept
		// as the prefix.
		String agentSuffix = "EVA/3.0.0";
		String agentSuffixProperty = PropertyReader.getProperty(userAgentKey);
		if (agentSuffixProperty != null && agentSuffixProperty.length() > 0) {
			agentSuffix = agentSuffixProperty.trim();
		}

		String userAgent = wsSettings.getUserAgentString() + " " + agentSuffix;
		wsSettings.setUserAgentString(userAgent);

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		this.webView.setLayoutParams(params);
	}

	/**
	 * Custom url handler.
	 *
	 * @param mediaUrl
	 * @return
	 */
	public boolean shouldOverrideUrl(String mediaUrl) {
		// Consulted by onPageStarted and shouldOverrideUrlLoading. A true result would send the
		// URL to playMedia. This implementation returns false for every URL.
		return false;
	}

	/**
	 * Checks whether the url scheme is a custom url scheme.
	 *
	 * @param url
	 * @return
	 */
	public boolean isCustomUriScheme(String url) {
		// Treats a URL as custom when its scheme is not http, https, file, resource, cuemedata or
		// javascript, compared without case. A missing scheme counts as http. "tel:123" is custom,
		// "page.html" is not, and blank input or a parse error gives false.
		boolean isCustomUrl = false;
		if (url != null && !url.trim().equals("")) {
			try {
				Uri uri = Uri.parse(url);
				// scheme: http, https, tel, file, sms
				String scheme = uri.getScheme();
				if (scheme == null || scheme.trim().equals("")) {
					scheme = "http";
				}
				if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")
						|| scheme.equalsIgnoreCase("file")
						|| scheme.equalsIgnoreCase("resource")
						|| scheme.equalsIgnoreCase("cuemedata")
						|| scheme.equalsIgnoreCase("javascript")) {
					// do nothing
				} else {
					isCustomUrl = true;
					logger.debug("CuemeWebview : isCustomUriScheme() :: Found custom uri scheme : url=" + url);
				}
			} catch (Exception e) {
				logger.error("CuemeWebview : isCustomUriScheme() :: uri parsing exception " + e.toString());
			}
		}
		return isCustomUrl;
	}

	/**
	 * Reset the current state.
	 */
	public void resetState() {
		// Resets readiness and DOM listeners only. pendingScripts and pageLoadingComplete are left
		// as they are.
		this.cuemeReady = false;
		this.cuemeReadyFired = false;
		if (this.domListeners != null) {
			this.domListeners.clear();
		}
	}

	/**
	 * Releases the webview and its javascript interface.
	 */
	public void dispose() {
		logger.debug("CuemeWebView[%s] : dispose() : begin", this.getViewId());
		// Marks the bridge closed before removing it, so bridge calls still arriving are refused
		// by raiseImEvent. The finally block nulls both fields even if destroy throws, so a second
		// call only logs that the view is gone.
		try {
			if (this.webView != null) {
				this.resetState();
				this.pageLoadingComplete = false;
				logger.debug("CuemeWebView[%s] : dispose() : disposing webview...", this.getViewId());
				if (this.jsInterface != null) {
					this.jsInterface.markClosed();
				}
				this.webView.removeJavascriptInterface("mmi");
				this.webView.stopLoading();
				this.webView.destroy();
				logger.debug("CuemeWebView[%s] : dispose() : disposing webview...done", this.getViewId());
			} else {
				logger.debug("CuemeWebView[%s] : dispose() : Webview is already disposed.", this.getViewId());
			}
		} catch (Exception ex) {
			logger.debug("CuemeWebView[%s] : dispose() : exception %s", this.getViewId(), ex);
		} finally {
			this.jsInterface = null;
			this.webView = null;
		}
		logger.debug("CuemeWebView[%s] : dispose() : end", this.getViewId());
	}

	/**
	 * fire cueme ready javascript event.
	 */
	private void fireCuemeReady() {
		logger.debug(
				"CuemeWebView[%s] : cuemeReady() : begin :: firedCuemeReady=%b, mPageLoadingComplete_=%b, mIsCuemeReady_=%b",
				this.getViewId(), this.cuemeReadyFired, this.pageLoadingComplete, this.cuemeReady);
		// Runs only once both sides are ready: setCuemeReady(true) and scriptLoadComplete each
		// call this, and whichever comes second sends call_cueme_ready. cuemeReadyFired keeps it
		// to one call per page.
		if (this.pageLoadingComplete && this.cuemeReady && !this.cuemeReadyFired) {
			try {
				String script = this.buildCuemeCall("call_cueme_ready");
				logger.debug("CuemeWebView[%s] : cuemeReady() : script : %s", this.getViewId(), script);
				runScriptOnUi(script);
				this.cuemeReadyFired = true;
			} catch (Throwable err) {
				logger.error("CuemeWebView[%s] : cuemeReady() : exception calling cuemeReady() : %s", this.getViewId(), new Exception(err));
			}
		}
	}

	/**
	 * Executes script to target view.
	 *
	 * @param src
	 * @param target
	 * @param value
	 * @param secCall
	 */
	public synchronized void executeScript(String src, String target, Object value, boolean secCall) {
		logger.debug("CuemeWebView[%s] : executeScript() : begin ", this.getViewId());
		// Wraps the target in a cueme_executeScript call with the value Base64-encoded. It runs
		// now when the page is ready, otherwise it is queued. secCall only suppresses logging of
		// the script text.
		if (!hasWebView()) {
			logger.error("CuemeWebView[%s] : executeScript() : Failed to execute script: WebView is null.",
					this.getViewId());
		} else if (target == null) {
			logger.error("CuemeWebView[%s] : executeScript() : Failed to execute script: target is null.",
					this.getViewId());
		} else {
			// Normalises the target: "  doIt() " becomes "doIt". Only one trailing "()" is
			// removed.
			target = target.trim();
			if (target.endsWith("()")) {
				target = target.substring(0, target.length() - 2);
			}

			// Argument order is target, Base64 value, source, then the flag true. Script text
			// looks like
			// javascript:cueme_executeScript("doIt","<b64>","src",true);__cueme_dummy(<millis>);
			String finalScript = buildScript("cueme_executeScript", target, value, src, true);

			if (this.isScriptReady()) {
				if (!secCall)
					logger.debug("CuemeWebView[%s] : executeScript()#check : :: finalScript : %s", this.getViewId(),
							finalScript);
				runScriptOnUi(finalScript);
			} else {
				if (!secCall) {
					logger.debug(
							"CuemeWebView[%s] : executeScript() : Webview is not ready for execution : keeping as pending script : %s",
							this.getViewId(), finalScript);
				}
				addPendingScript(finalScript);
			}
			logger.debug("CuemeWebView[%s] : executeScript() : end ", this.getViewId());
		}
	}

	/**
	 * Readiness needs a live activity and WebView and a completed scriptLoadComplete. Until then
	 * every script goes to pendingScripts.
	 */
	private boolean isScriptReady() {
		return this.activity != null && this.webView != null && this.pageLoadingComplete;
	}

	/**
	 *
	 * @param script
	 */
	private synchronized void addPendingScript(String script) {
		// Synchronised on this instance. onPageStarted clears the list and scriptLoadComplete
		// replays it.
		this.pendingScripts.add(script);
	}

	/**
	 *
	 * @param script
	 */
	private void runScriptOnUi(final String script) {

		// evaluateJavascript must run on the UI thread, so the script is posted there. webView is
		// read when the runnable runs, so a view disposed in the meantime only produces a logged
		// exception.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// The leading "javascript:" text parses as a JavaScript statement label, so
					// evaluateJavascript still runs the rest of the script.
					webView.evaluateJavascript(script, null);
				} catch (Exception e) {
					logger.error("internal_executeScript() : executing script failed : exception : " + e.toString());
					logger.error(e);
				}
			}
		});

	}

	/**
	 *
	 * @param script
	 */
	private void runScriptSync(String script) {
		// Calls the WebView directly. Callers must already be on the UI thread, as onPageFinished
		// and the registerDomListener runnable are.
		try {
			this.webView.evaluateJavascript(script, null);
		} catch (Exception ex) {
			logger.error(
					"CuemeWebView[%s] : internal_executeScript_sync() : executing script failed : exception : %s ",
					this.getViewId(), ex);
			logger.error(ex);
		}
	}

	/**
	 * With no arguments this produces javascript:call_cueme_ready();__cueme_dummy(<millis>);
	 */
	private String buildCuemeCall(String methodName) {
		return this.buildScript(methodName, null, null);
	}

	private String buildScript(String methodName, Object param01) {
		return this.buildScript(methodName, param01, null);
	}

	private String buildScript(String methodName, Object param01, Object param02) {
		return this.buildScript(methodName, param01, param02, null);
	}

	private String buildScript(String methodName, Object param01, Object param02, String source) {
		return this.buildScript(methodName, param01, param02, source, false);
	}

	/**
	 * Builds a call of the form javascript:name(args);__cueme_dummy(millis);. Anything from the
	 * first '(' in the name is dropped. A blank name gives just "javascript:". If encoding throws,
	 * the partly built text is returned.
	 */
	private String buildScript(String methodName, Object param01, Object param02, String source, boolean useBase64) {
		if (StringUtil.isBlankOrNull(methodName)) {
			return "javascript:";
		}

		int pos = methodName.indexOf('(');
		if (pos != -1) {
			methodName = methodName.substring(0, pos);
		}

		// append the parameters, source and flags as arguments to methodname
		StringBuffer scriptBuf = new StringBuffer();
		try {
			boolean isJson = false;
			scriptBuf.append("javascript:").append(methodName).append("(");
			// Text that BrowserUtil.isJsonData accepts is inserted raw. Other text is quoted and
			// URL-encoded, so "name 1" becomes "name%201".
			if (param01 != null) {
				String data = BrowserUtil.toText(param01);
				if (BrowserUtil.isJsonData(data)) {
					scriptBuf.append(data);
				} else {
					scriptBuf.append("\"").append(encodeUrl(data)).append("\"");
				}
			} else if (param02 != null || source != null) {
				scriptBuf.append(param01);
			}

			// With useBase64 the second argument is Base64-encoded and then URL-encoded even when
			// it is JSON. The JSON test still runs, so the trailing JSON flag is still added.
			if (param02 != null) {
				String data = BrowserUtil.toText(param02);
				isJson = BrowserUtil.isJsonData(data);
				if (useBase64) {
					data = encodeBase64(data);
					scriptBuf.append(",").append("\"").append(encodeUrl(data)).append("\"");
				} else if (isJson) {
					scriptBuf.append(",").append(data);
				} else {
					scriptBuf.append(",").append("\"").append(encodeUrl(data)).append("\"");
				}
			} else if (source != null) {
				scriptBuf.append(",").append(param02);
			}

			if (source != null) {
				scriptBuf.append(",").append("\"").append(encodeUrl(source)).append("\"");
			}
			// Trailing flags come in a fixed order: true for Base64 first, then true when the
			// second argument was JSON. A Base64 JSON value therefore ends with ,true,true.
			if (useBase64) {
				scriptBuf.append(",").append(true);
			}
			if (isJson) {
				scriptBuf.append(",").append(true);
			} // end of if

			// The extra __cueme_dummy call takes the current time in milliseconds, so two
			// otherwise identical calls still produce different script text.
			scriptBuf.append(")").append(";");
			// adding a dummy function to always execute the javascript
			// sections after a method is called. This will be the last
			// statement in the javascript section.
			scriptBuf.append("__cueme_dummy(").append(new Date().getTime()).append(");");
		} catch (Exception ex) {
			logger.error(
					"CuemeWebView[%s] : createScript() : method=%s, param01=%s, param02=%s, exception %s",
					this.getViewId(), methodName, param01, param02, ex.toString());
			logger.error(ex);
		}
		return scriptBuf.toString();
	}

	/**
	 * Uses the platform default charset and NO_WRAP so the output has no line breaks. Null or an
	 * encoding failure returns the input unchanged.
	 */
	private String encodeBase64(String str) {
		String uEString = str;
		if (str != null) {
			try {
				uEString = Base64.encodeToString(str.getBytes(), Base64.NO_WRAP);
			} catch (Exception ex) {
				logger.error("CuemeWebView[%s] : encodeBase64(): URLEncoder exception : %s", this.getViewId(),
						ex.toString());
				logger.error(ex);
			}
		}
		return uEString;
	}

	/**
	 * Null, or an encoding failure, returns the input unchanged.
	 */
	private String encodeUrl(String str) {
		String uEString = str;
		if (str != null) {
			try {
				uEString = java.net.URLEncoder.encode(str, "UTF-8");
				// URLEncoder writes spaces as "+". Replacing "+" with "%20" is safe, because a
				// literal "+" was already encoded as "%2B", so only spaces change.
				uEString = uEString.replace("+", "%20");
			} catch (Exception ex) {
				logger.error("CuemeWebView[%s] : encodeUrl(): URLEncoder exception : %s", this.getViewId(),
						ex.toString());
				logger.error(ex);
			}
		}
		return uEString;
	}

	/**
	 * Get the HTML of the field with given id
	 *
	 * @param callBackMethod
	 * @param fieldId
	 */
	public void getField(String callBackMethod, String fieldId) {
		// The field value comes back asynchronously through the bridge's getFieldResponse and is
		// raised to the component under the callBackMethod name.
		String script = this.buildScript("cueme_getField", fieldId, null, callBackMethod);
		if (this.isScriptReady()) {
			logger.debug("CuemeWebView : getField() : script : %s", script);
			runScriptOnUi(script);
		} else {
			logger.debug("CuemeWebView : getField() : webview is loading page : pending script : %s", script);
			addPendingScript(script);
		}
	}

	/**
	 * Set field value
	 *
	 * @param callBackMethod
	 * @param fieldId
	 * @param svalue
	 */
	public void setField(String callBackMethod, String fieldId, String svalue) {
		// Argument order is field id, value, callback. Queued like every other call when the page
		// is not ready.
		String script = this.buildScript("cueme_setBrowserField", fieldId, svalue, callBackMethod);
		if (this.isScriptReady()) {
			logger.debug("CuemeWebView : setField() : script : %s", script);
			runScriptOnUi(script);
		} else {
			logger.debug("CuemeWebView : setField() : webview is loading page : pending script : %s", script);
			addPendingScript(script);
		}
	}

	/**
	 * Sends the status as the single argument of _CuemeWindowStatusUpdate, queued until the page
	 * is ready.
	 */
	protected void notifyWindowStatus(String status) {
		String script = this.buildScript("_CuemeWindowStatusUpdate", status);
		if (this.isScriptReady()) {
			logger.debug("CuemeWebView : windowStatusUpdate() : Page Loading Complete: %b : status : %s", this.pageLoadingComplete, status);
			runScriptOnUi(script);
		} else {
			logger.debug("CuemeWebView : windowStatusUpdate() : webview is loading page : pending script : %s", script);
			addPendingScript(script);
		}
	}

	/**
	 * The token object becomes the sole argument, inserted raw when its text is accepted as JSON,
	 * otherwise quoted and URL-encoded.
	 */
	protected void setAuthToken(JSONObject authTokenObj) {
		String script = this.buildScript("cueme_setAuthToken", authTokenObj);
		if (this.isScriptReady()) {
			logger.debug("CuemeWebView : setAuthToken() : Page Loading : %b", this.pageLoadingComplete);
			runScriptOnUi(script);
		} else {
			// the script carries the auth token, so it is not logged
			logger.debug("CuemeWebView : setAuthToken() : webview is loading page : pending script");
			addPendingScript(script);
		}
	}

	/**
	 * Convenience form with no config. It always issues a GET without custom headers.
	 */
	public void loadUrl(String url) {
		try {
			loadUrl(url, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loading the url and executing. The url call can be a post or get based on
	 * the values set in urlConfig.
	 *
	 * @param url
	 * @param urlConfig
	 */
	public void loadUrl(String url, JSONObject urlConfig) {
		// A blank URL, or one that is neither a custom-protocol URL nor valid according to
		// UrlUtils, loads errorPageUrl instead.
		if (StringUtil.isBlank(url) || !(UrlHandler.isCustomProtocolUrl(url) || UrlUtils.isValidUrl(url, this.logger))) {
			logger.error("CuemeWebview[%s] : setUrl() : not a valid url %s, so loaing error page.", this.getViewId(),
					url);
			webView.loadUrl(errorPageUrl);
		} else {

			final String s;
			if (url.startsWith("resource://")
					&& PropertyReader.getBooleanProperty(CuemeWebView.loadFileProtocolKey, true)) {
				s = url.replace("resource://", "file:///cueme_resources/");
				logger.debug("BrowserViewComponent : url sarts with resource,hence changing to file : %s", s);
			} else {
				s = url;
			}

			final boolean isPostRequest = isPostRequest(urlConfig);
			// Cleared before the load is posted, so scripts requested from now on are queued
			// instead of running against the old page.
			this.pageLoadingComplete = false;
			logger.debug("CuemeWebview[%s] : setUrl() : mPageLoadingComplete_=%b", this.getViewId(), this.pageLoadingComplete);

			// The actual load runs on the UI thread. hasWebView is checked again there because
			// dispose may have run since the post.
			this.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (CuemeWebView.this.hasWebView()) {
						try {
							if (isPostRequest) {
								byte[] postData = getPostData(urlConfig);
								// A POST without usable postData still sends an empty body rather
								// than falling back to GET.
								if (postData == null) {
									postData = "".getBytes("UTF-8");
								}
								logger.debug("CuemeWebview[%s] : seturl() : Loading POST url : %s, data.length=%d",
										getViewId(), s, (postData != null) ? postData.length : 0);
								webView.postUrl(s, postData);
							} else {
								// Custom headers are used only for GET. An empty header map is
								// treated the same as none.
								HashMap<String, String> customHeaders = getCustomHeaders(urlConfig);
								if (customHeaders != null && customHeaders.size() > 0) {
									logger.debug(
											"CuemeWebview[%s] : seturl() : Loading url : %s : customHeaders.length=%d",
											getViewId(), s, customHeaders.size());
									webView.loadUrl(s, customHeaders);
								} else {
									logger.debug("CuemeWebview[%s] : seturl() : Loading url : %s", getViewId(), s);
									webView.loadUrl(s);
								}
							}
						} catch (Exception ex) {
							logger.error("CuemeWebview[%s] : setUrl() : exception %s", getViewId(), ex);
						}
					}
				}
			});
		}
	}

	/**
	 * True only when "method" is "post" in any case with surrounding spaces. Null config and other
	 * methods mean GET.
	 */
	private boolean isPostRequest(JSONObject urlConfig) {
		boolean postRequest = false;
		if (urlConfig != null) {
			String method = urlConfig.optString("method", null);
			if (method != null && method.trim().equalsIgnoreCase("POST")) {
				postRequest = true;
			}
		}
		return postRequest;
	}

	/**
	 *
	 * @param urlConfig
	 * @return
	 */
	private HashMap<String, String> getCustomHeaders(JSONObject urlConfig) {
		logger.debug("CuemeWebview[%s] : getCustomHeaders() : begin", this.getViewId());

		HashMap<String, String> customHeadersMap = null;
		if (urlConfig == null) {
			customHeadersMap = null;
		} else {
			try {

				// Every header value is read with optString, so a number such as 5 is sent as "5".
				// A missing object, or an exception while reading, gives null.
				JSONObject jobj = urlConfig.optJSONObject("customHeaders");
				if (jobj != null) {
					customHeadersMap = new HashMap<String, String>();
					Iterator<String> itr = jobj.keys();
					String variableName = null;
					String variableValue = null;
					while (itr.hasNext()) {
						variableName = itr.next();
						variableValue = jobj.optString(variableName);
						customHeadersMap.put(variableName, variableValue);
					}
					logger.debug("CuemeWebview[%s] : getCustomHeaders() : customHeaders = %d found.",
							this.getViewId(), customHeadersMap.size());
					return customHeadersMap;
				}
			} catch (Exception ex) {
				logger.error("CuemeWebview[%s] : getCustomHeaders() : exception %s", this.getViewId(), ex);
			}
			logger.debug("CuemeWebview[%s] : getCustomHeaders() : end", this.getViewId());
			customHeadersMap = null;
		}
		return customHeadersMap;
	}

	/**
	 * Gets the post data for post requests.
	 *
	 * @param urlConfig
	 * @return
	 */
	private byte[] getPostData(JSONObject urlConfig) {
		logger.debug("CuemeWebview[%s] : getPostData() : begin", this.getViewId());

		byte[] postData = null;
		if (urlConfig == null) {
			postData = null;
		} else {

			try {
				// Turns "postData" JSON into a form body. {"a":"1 2","b":"x&y"} becomes
				// a=1+2&b=x%26y in the JSONObject's key order. Non-JSON text is sent as its UTF-8
				// bytes. A missing or blank value returns null.
				if (urlConfig.has("postData")) {
					String pdata = urlConfig.optString("postData", null);

					if (pdata != null && pdata.trim().length() > 0) {
						// url encoding post data, if it is a json
						// object
						if (JSONUtils.isJSON(pdata)) {
							// encode data
							JSONObject postParams = JSONUtils.getJsonObject(pdata, logger);
							if (postParams != null) {
								// create url encoded string
								StringBuffer buff = new StringBuffer();
								Iterator<String> itr = postParams.keys();
								String variableName = null;
								String variableValue = null;
								int count = 0;
								while (itr.hasNext()) {
									// appened to url string
									variableName = itr.next();
									variableValue = postParams.optString(variableName);
									// The '&' separator is added only from the second pair on, so
									// the body neither starts nor ends with '&'.
									if (count > 0) {
										buff.append('&');
									}
									count++;
									buff.append(URLEncoder.encode(variableName, "UTF-8"));
									buff.append('=');
									buff.append(URLEncoder.encode(variableValue, "UTF-8"));
								}
								// set data
								postData = buff.toString().getBytes("UTF-8");
							} else {
								postData = pdata.getBytes("UTF-8");
							}
						} else {
							postData = pdata.getBytes("UTF-8");
						}
					}
				}
			} catch (Exception ex) {
				logger.error("CuemeWebview[%s] : getPostData() :  exception %s ", this.getViewId(), ex);
			}
			logger.debug("CuemeWebview[%s] : getPostData() : end", this.getViewId());
		}
		return postData;
	}

	/**
	 *
	 * @param event
	 */
	private void registerDomListener(final BrowserEvent event) {
		// Runs on the UI thread so runScriptSync can call the WebView directly. If the page is not
		// ready, only a log line is written. The listener is still in domListeners, so
		// scriptLoadComplete registers it in the next page.
		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!isScriptReady()) {
					logger.debug("CuemeWebView[%s] : registerDomEvent() : Failed to register listener : Webview is not ready : mPageLoadingComplete_=%b : event : %s",
							getViewId(), pageLoadingComplete, event);
				} else {
					String script = null;
					try {
						script = buildScript("cueme_registerClickListener", event.getEventType(),
								event.getNodeId());
						logger.debug("CuemeWebView[%s] : registerDomEvent() : Registering event : %s : ", getViewId(), event);
						runScriptSync(script);
					} catch (Exception ex) {
						logger.error("CuemeWebView[%s] : registerDomEvent() : Registering event : script: %s : exception : %s", getViewId(), script, ex);
					}
				}
			}
		});
	}

	/**
	 * Sets cueme ready flag.
	 *
	 * @param isReady_
	 */
	public synchronized void setCuemeReady(boolean isReady_) {
		logger.debug("CuemeWebView[%s] : setCuemeReady() :  begin", this.getViewId());
		this.cuemeReady = isReady_;
		// Only true triggers fireCuemeReady. false just clears the flag, so call_cueme_ready is
		// withheld until it is set true again.
		if (isReady_) {
			logger.debug(
					"CuemeWebView[%s] : setCuemeReady() : SCXML PARSE DONE  : firedCuemeReady=%b  mPageLoadingComplete_=%b ",
					this.getViewId(), this.cuemeReadyFired, this.pageLoadingComplete);
			// fire the cueme ready after scxml completion only if page loading
			// is completed.
			fireCuemeReady();
		} else {
			logger.debug("CuemeWebView[%s] : setCuemeReady() :  DISABLING CUEME_READY FLAG : No cueme statmachine.",
					this.getViewId());
		}
		logger.debug("CuemeWebView[%s] : setCuemeReady() :  end", this.getViewId());
	}

	/**
	 * injects cueme script into the html body
	 */
	private void injectScript() {
		logger.debug("CuemeWebView[%s] : injectScript() : Loading the script", this.getViewId());
		// Skipped for a disabled child window, so that page gets none of the component's script
		// while the bridge is off.
		if (this.isInteractionDisabled()) {
			logger.debug("CuemeWebview[%s] : injectScript() : cueme interaction is disabled/closed.", this.getViewId());
		} else {
			String script = "javascript:" + this.component.getInjectedScript();
			runScriptSync(script);
		}
	}

	/**
	 * Injects custom script into the html body.
	 */
	private void injectCustomScript() {
		// custom script to be injected into page
		if (this.isChildWindow()) {
			// Child windows only. A custom script that has not finished downloading is injected
			// later by onScriptLoaded instead.
			if (this.customScript != null && this.customScript.trim().length() > 0) {
				logger.debug("CuemeWebView[%s] : injectCustomScript() : loading custom script...", this.getViewId());
				String script = "javascript:" + this.customScript;
				runScriptSync(script);
				logger.debug("CuemeWebView[%s] : injectCustomScript() : loading custom script...done",
						this.getViewId());
			} else {
				logger.debug("CuemeWebView[%s] : injectCustomScript() : No custom script to load.", this.getViewId());
			}
		}
	}

	/**
	 *
	 * @param url
	 */
	private void playMedia(final String url) {
		logger.debug("CuemeWebView[%s] : playMedia() : playing media url : %s", this.getViewId(), url);
		Intent tocall = new Intent(Intent.ACTION_VIEW);
		tocall.setDataAndType(Uri.parse(url), "video/*");
		this.context.startActivity(tocall);
	}

	private boolean hasWebView() {
		return this.webView != null;
	}

	/**
	 * Adds dom registerDomListener.
	 *
	 * @param listener
	 * @return
	 */
	public synchronized boolean addEventListener(BrowserEvent listener) {
		logger.debug("CuemeWebView[%s] : addEventListener() :  begin : %s ", this.getViewId(), listener);
		boolean success = false;
		if (listener != null) {
			String key = listener.getEventType() + listener.getNodeId();
			// A new key is stored and registered in the page at once if it is ready. An existing
			// key only replaces the stored event, and nothing is injected again. Returns false
			// only for a null listener.
			if (!this.domListeners.containsKey(key)) {
				this.domListeners.put(key, listener);
				this.registerDomListener(listener);
			} else {
				this.domListeners.put(key, listener);
			}
			success = true;
		}
		logger.debug("CuemeWebView[%s] : addEventListener() :  end", this.getViewId());
		return success;
	}

	/**
	 * removes dom registerDomListener.
	 *
	 * @param nodeId
	 * @param eventName
	 * @return
	 */
	public synchronized boolean removeEventListener(String nodeId, String eventName) {
		logger.debug("CuemeWebView[%s] : removeEventListener() :  begin : ", this.getViewId());
		if (StringUtil.isNotBlank(nodeId) && StringUtil.isNotBlank(eventName)) {
			synchronized (this.domListeners) {
				// Removes only the Java-side entry and sends no script, so the page keeps firing
				// the event but handleDomEvent drops it. Always returns true, even when the key
				// was absent.
				if (this.domListeners.containsKey(eventName + nodeId)) {
					this.domListeners.remove(eventName + nodeId);
					logger.debug(
							"CuemeWebView[%s] : removeEventListener() : Removed event listener : event=%s  elementId=%s : successfully.",
							this.getViewId(), eventName, nodeId);
				}
			}
		}
		logger.debug("CuemeWebView[%s] : removeEventListener() :  end", this.getViewId());
		return true;
	}

	/**
	 * Removes all dom registerDomListener.
	 *
	 * @return
	 */
	public synchronized boolean removeEventListeners() {
		logger.debug("CuemeWebView[%s] : removeEventListeners() :  begin", this.getViewId());
		synchronized (this.domListeners) {
			this.domListeners.clear();
		}
		logger.debug("CuemeWebView[%s] : removeEventListeners() :  end", this.getViewId());
		return true;
	}

	/**
	 * Fire event to the cueme event bus.
	 *
	 * @param eventName
	 * @param eventTarget
	 * @param eventData
	 */
	private void fireEvent(String eventName, String eventTarget, String eventData) {
		// All events go through the component. The fire helpers below pass the window name as the
		// target and the URL as the data.
		this.component.sendEvent(eventName, eventTarget, eventData);
	}

	/**
	 * Fire URL changing event.
	 * @param url
	 * @param source
	 */
	private void fireUrlChanging(String url, String source) {
		this.component.sendEvent("URLChanging", source, url);
	}

	/**
	 * Fire page loading event.
	 * @param url
	 * @param source
	 */
	private void firePageLoading(String url, String source) {
		this.component.sendEvent("pageLoading", source, url);
	}

	/**
	 * Fire Page Failed event.
	 *
	 * @param url
	 * @param source
	 */
	private void firePageFailed(String url, String source) {
		this.component.sendEvent("pageFailed", source, url);
	}

	private void firePageLoaded(String url, String windowName) {
		this.component.sendEvent("pageLoaded", windowName, url);
	}

	/**
	 *
	 * @param title
	 * @param url
	 */
	private void onPageTitleReceived(String title, String url) {
	}

	/**
	 * Injects the initialization data for cueme, built by the component, with
	 * the view id of this window.
	 */
	private void injectInitializeData() throws Exception {
		logger.debug("CuemeWebView[%s] : injectInitializeData() :  begin", this.getViewId());
		// The component builds the shared init data, and this view adds its own viewId, or "" for
		// the main window.
		JSONObject initData = this.component.buildInitData();
		initData.put("viewId", this.isChildWindow() ? this.getViewId() : "");
		// The placeholder strings fill the first and source argument slots. The init data travels
		// Base64-encoded in the second slot, followed by the Base64 flag and, when the data is
		// seen as JSON, the JSON flag.
		String finalScript = this.buildScript("cueme_initializeData", "cueme_internal_dummy", initData, "cueme_internal_dummy", true);
		logger.trace("CuemeWebView[%s] : injectInitializeData() :  finalScript : %s", this.getViewId(), finalScript);
		runScriptOnUi(finalScript);
		logger.debug("CuemeWebView[%s] : injectInitializeData() :  end", this.getViewId());
	}

	/**
	 * Update the target functions mode if from jsonmode to non json mode or
	 * vice versa.
	 */
	protected void setTargetJsonMode(boolean json) {
		// The Java flag changes at once, but the script is posted without checking readiness, so
		// it is not queued while a page is loading.
		this.jsonMode = json;
		String script = this.buildScript("cueme_setTargetJsonMode", "" + json);
		logger.debug("CuemeWebView : setTargetJsonMode() : script : %s", json);
		runScriptOnUi(script);
	}

	/**
	 *
	 * @return
	 * @throws Exception
	 */
	public JSONObject getViewData() throws Exception {
		// "currentURL" is added only when a main-window navigation has recorded one. "curPageUrl"
		// is "" until the first page finishes.
		JSONObject viewData = new JSONObject();
		viewData.put("viewId", this.getViewId());
		viewData.put("curPageUrl", this.currentPageUrl);
		if (this.currentUrl != null) {
			viewData.put("currentURL", this.currentUrl.toString());
		}
		viewData.put("targetJSONMode", this.jsonMode);
		return viewData;
	}

	/******************************************************
	 * Event Handlers
	 ******************************************************/

	/**
	 * Handles DOM events for cueme. The event action name and target are
	 * mapped/routed to the Cueme event bus.
	 *
	 * @param eventName
	 * @param eventsrc
	 * @param target
	 * @param value
	 * @param eventType
	 */
	private void handleDomEvent(String eventName, String eventsrc, String target, String value, String eventType) {
		/**
		 * if the DOM element has a registered listener for the action then send
		 * the event to its target, else if sendCuemeEvent(), derive the target
		 * from the view. else Discard the request.
		 */
		logger.debug("CuemeWebView : handleDOMEvent() : received DOM.EVENT : action=%s target=%s eventSrc=%s",
				eventName, target, eventsrc);
		// Routes an event only when a listener is stored for it or when the page sent it through
		// sendCuemeEvent (eventsrc compared case-insensitively). Everything else is dropped.
		if (this.domListeners.containsKey(eventName + target)
				|| (eventsrc != null && eventsrc.trim().equalsIgnoreCase("sendCuemeEvent"))) {
			String eventTarget_ = null;
			if (this.isChildWindow()) {
				if (this.domListeners.containsKey(eventName + target)) {
					BrowserEvent event = this.domListeners.get(eventName + target);
					if (event != null) {
						eventTarget_ = event.getTarget();
						logger.debug(
								"CuemeWebView : handleDOMEvent() : received DOM.EVENT : action=%s target=%s  go.node=%s : is a registered DOMEvent.",
								eventName, target, eventTarget_);
					}
				}

				if (eventTarget_ == null) {
					logger.debug(
							"CuemeWebView : handleDOMEvent() : received DOM.EVENT : action=%s target=%s  eventSrc=%s : is a sendCuemeEvent.",
							eventName, target, eventsrc);
					// A child window's sendCuemeEvent target carries the viewId: in JSON mode
					// {"viewId":"popup1","target":"ok"}, otherwise "popup1.ok".
					if (this.isJsonMode()) {
						try {
							JSONObject jObj_ = new JSONObject();
							jObj_.putOpt("viewId", this.getViewId());
							jObj_.putOpt("target", target);
							eventTarget_ = jObj_.toString();
						} catch (Exception ex) {
							logger.error("CuemeWebView : handleDOMEvent(): constructing JSON target exception %s", ex,
									new Object[0]);
						}
					} else {
						eventTarget_ = this.getViewId() + "." + target;
					}
				}
			} else {
				// The main window passes the page's target through as it is, even when a listener
				// is registered for it.
				eventTarget_ = target;
			}

			this.fireEvent(eventType, eventTarget_, value);
		}
	}

	/**
	 * Fire the events from JavaScript responses.
	 *
	 * @param eventName
	 * @param target
	 * @param data
	 */
	private void raiseImEvent(String eventName, String target, Object data) {
		// closed is set by dispose through markClosed, so responses arriving after disposal are
		// logged and not sent to the component.
		if (this.jsInterface != null && this.jsInterface.closed) {
			if(this.logger!=null){
				this.logger.error("cuemeWebView : raiseIMEvent() : WebView is closed :  canceling raising event=%s  target=%s  data=%s", eventName, target, data);
			}
		} else {
			this.logger.debug("cuemeWebView[%s] : raiseIMEvent() : raising event=%s  target=%s  data=%s", this.getViewId(), eventName, target, data);
			this.component.sendEvent(eventName, target, data);
		}
	}

	/**
	 *
	 * @param message
	 * @param level
	 */
	private void logConsole(String message, String level) {
		if (message != null) {
			if (level == null) {
				level = "";
			}
			// The level is checked first, then message prefixes. With level null, "JSError: x"
			// goes to error, and an unmatched message goes to debug.
			if (level.equalsIgnoreCase("debug") || message.startsWith("JSDebug") || message.startsWith("jslog")) {
				logger.debug("CONSOLE[d] : " + message);
			} else if (level.equalsIgnoreCase("error") || message.startsWith("JSError") || message.startsWith("jserror")) {
				logger.error("CONSOLE[e] : " + message);
			} else if (level.equalsIgnoreCase("trace") || message.startsWith("JSTrace")) {
				logger.trace("CONSOLE[t] : " + message);
			} else if (level.equalsIgnoreCase("warn") || message.startsWith("JSWarning")) {
				logger.warn("CONSOLE[w] : " + message);
			} else {
				logger.debug("CONSOLE[d] : " + message);
			}
		}
	}

	/**
	 *
	 * @param permissions
	 * @return
	 */
	public boolean hasPermissions(String[] permissions) {
		boolean allPermissionsAvailable = true;
		// Below API 23 permissions are granted at install, so this returns true. It also returns
		// true for a null context or an empty list, and stops at the first denial.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Context context_ = Application.getContext();
			if (context_ != null && permissions != null && permissions.length > 0) {
				for (int i = 0; i < permissions.length; i++) {
					int result_ = context_.checkSelfPermission(permissions[i]);
					if (result_ != PackageManager.PERMISSION_GRANTED) {
						allPermissionsAvailable = false;
						break;
					}
				}
			}
		}

		return allPermissionsAvailable;
	}

	public boolean isFullscreen() {
		return this.fullscreen;
	}

	/**
	 * Tells the page to leave fullscreen. This is queued like other calls when the page is not
	 * ready.
	 */
	public void exitFullScreen() {
		String script = this.buildScript("cueme_internal_closeFullscreen", "");
		if (this.isScriptReady()) {
			logger.debug("CuemeWebView : exitFullScreen() : Page Loading : %b", this.pageLoadingComplete);
			runScriptOnUi(script);
		} else {
			logger.debug("CuemeWebView : exitFullScreen() :" + "script : %s", script);
			addPendingScript(script);
		}
	}

	/**
	 * doInBackground runs on a worker thread. onPostExecute then runs on the UI thread, where
	 * onScriptLoaded may call runScriptSync directly.
	 */
	private class CustomScriptLoaderTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... args) {
			return loadScript(args);
		}

		@Override
		protected void onPostExecute(String result) {
			onScriptLoaded(result);
		}

		/**
		 *
		 * @param args
		 * @return
		 */
		protected String loadScript(String... args) {
			String result_ = null;
			try {
				String customScriptUrl = null;
				if (args != null && args.length > 0) {
					customScriptUrl = args[0];
				}
				if (StringUtil.isBlankOrNull(customScriptUrl)) {
					logger.debug(
							"CuemeWebView[%s] : CustomScriptLoaderTask#doInBackground() :  Invalid scriptUrl=%s",
							getViewId(), customScriptUrl);
				} else {
					// A relative script URL is resolved against the component's base before a URL
					// handler is chosen.
					customScriptUrl = BrowserUtil.getCompleteUrl(component.getBase(), customScriptUrl, logger);
					logger.debug(
							"CuemeWebView[%s] : CustomScriptLoaderTask#doInBackground() :  reading customScript : url=%s",
							getViewId(), customScriptUrl);
					IURLHandler urlHandler = UrlAgent.getUrlHandler(customScriptUrl, 1, appContext,
							logger);
					urlHandler.execute();
					int status = urlHandler.getStatus();
					logger.debug(
							"CuemeWebView[%s] : CustomScriptLoaderTask#doInBackground() :  reading customScript : status=%d",
							getViewId(), status);
					// Any 2xx status counts as success: 204 / 100 is 2. 304 gives 3 and leaves the
					// result null.
					if ((status / 100) == 2) {
						if (urlHandler instanceof HttpAgent) {
							result_ = ((HttpAgent) urlHandler).getResponseAsString();
						} else {
							// Non-HTTP handlers return bytes, which are decoded with the platform
							// default charset.
							byte response_[] = urlHandler.getResponse();
							if (response_ != null) {
								result_ = new String(response_);
							}
						}
					}
				}
			} catch (Exception ex) {
				logger.error(
						"CuemeWebView[%s] : CustomScriptLoaderTask#doInBackground() :  reading customScript : exception=%s",
						getViewId(), ex);
			}
			return result_;
		}

		protected void onScriptLoaded(String script) {
			logger.debug("CuemeWebView[%s] : CustomScriptLoaderTask : onPostExecute() :  Begin", getViewId());
			if (StringUtil.isBlankOrNull(script)) {
				logger.debug(
						"CuemeWebView[%s] : CustomScriptLoaderTask : onPostExecute() :  Failed to read custom script : %s",
						getViewId(), script);
			} else {
				logger.debug(
						"CuemeWebView[%s] : CustomScriptLoaderTask : onPostExecute() :  Successfully read the custom script : script.legnth=%s",
						getViewId(), script.length());
				// Stored for every later page. It is injected now only when the current page is
				// already ready, otherwise the next onPageFinished injects it.
				customScript = script;
				if (isScriptReady()) {
					logger.debug(
							"CuemeWebView[%s] : CustomScriptLoaderTask : onPostExecute() : injecting custom script current page...",
							getViewId());
					injectCustomScript();
					logger.debug(
							"CuemeWebView[%s] : CustomScriptLoaderTask : onPostExecute() : injecting custom script current page...done",
							getViewId());
				}
			}
		}
	}

	final class MMIJavaScriptInterface {
		/**
		 * Set by dispose through markClosed. eventOccured and raiseImEvent refuse work once it is
		 * true.
		 */
		private boolean closed = false;

		private MMIJavaScriptInterface() {
		}

		@JavascriptInterface
		public void markClosed() {
			this.closed = true;
		}

		/**
		 * Only the main window may exit the application. A child window's request is logged and
		 * ignored.
		 */
		@JavascriptInterface
		public void exitApplication() {
			logger.debug("CuemeWebview[%s] : exitApplication() : Begin");
			if (!CuemeWebView.this.isChildWindow()) {
				if (appContext != null) {
					appContext.exitApplication();
				} else {
					logger.error("CuemeWebview[%s] : exitApplication() :  Fail to exit application. mAppContext="
							+ String.valueOf(appContext));
				}
			} else {
				logger.error(
						"CuemeWebview[%s] : exitApplication() :  Child window is not allowed to exit application. This method should be used from main window.");
			}
			logger.debug("CuemeWebview[%s] : exitApplication() : End");
		}

		/**
		 * Function called to close window or close application.
		 */
		@JavascriptInterface
		public void cuemeBack(String source) {
			logger.debug("CuemeWebview[%s] : cuemeBack() : Begin");
			if (isInteractionDisabled()) {
				logger.debug("CuemeWebview[%s] : cuemeBack() : cueme interaction is disabled/closed.", getViewId());
			} else {
				// Honoured only while the current page URL ends with "application-error.html". The
				// main window then exits the app and a child window closes itself.
				if (!currentPageUrl.endsWith("application-error.html")) {
					logger.error(
							"CuemeWebview[%s] : cuemeBack() :  ERROR : Only Error page can Trigger Back Event. CurUrl : %s",
							getViewId(), currentPageUrl);
					return;
				} else {
					// if current window is the main window exit the
					// application, else close the child window.
					if (isChildWindow()) {
						try {
							logger.debug("CuemeWebview[%s] : cuemeBack() : closing self window...", getViewId());
							component.closeWindow(getViewId(), getViewId());
							logger.debug("CuemeWebview[%s] : cuemeBack() : closing self window...done", getViewId());
						} catch (Exception ex) {
							logger.debug(
									"CuemeWebview[%s] : cuemeBack() : closing self window...exception %s", getViewId());
						}
					} else {
						logger.debug("CuemeWebview[%s] : cuemeBack() : Exiting main application...", getViewId());
						appContext.exitApplication();
						logger.debug("CuemeWebview[%s] : cuemeBack() : Exiting main application...done", getViewId());
					}
				}
			}
		}

		/**
		 * Checks the disabled and closed states first, then posts to the UI thread. Only click,
		 * focus, blur and change are routed, each passed on in lower case as the event type. "log"
		 * uses source as the message and value as the level. Other names are ignored.
		 */
		@JavascriptInterface
		public void eventOccured(String eventName, String source, String value, String eventsrc) {
			if (isInteractionDisabled()) {
				logger.debug("CuemeWebview[%s] : eventOccured() : cueme interaction is disabled/closed.", getViewId());
			} else if (this.closed) {
				logger.debug(
						"CuemeWebview[%s] : eventOccured() : cueme mmi javascript interface is closed. event=%s target=%s",
						getViewId(), eventName, source);
			} else {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							logger.debug("eventOccured : %s  src= %s .value: %s . eventsrc :%s", eventName, source, value,
									eventsrc);
							if (eventName.equalsIgnoreCase("click")) {
								handleDomEvent(eventName, eventsrc, source, value, "click");
							} else if (eventName.equalsIgnoreCase("focus")) {
								handleDomEvent(eventName, eventsrc, source, value, "focus");
							} else if (eventName.equalsIgnoreCase("blur")) {
								handleDomEvent(eventName, eventsrc, source, value, "blur");
							} else if (eventName.equalsIgnoreCase("change")) {
								handleDomEvent(eventName, eventsrc, source, value, "change");
							} else if (eventName.equalsIgnoreCase("log")) {
								logConsole(source, value);
							}
						} catch (Exception e) {
							logger.error("Exception BrowserRenderer: eventOccured : ", e, new Object[0]);
						}
					}
				});
			}
		}

		/**
		 * getField() response returned from javascript, raised as an event.
		 *
		 * @param callBack
		 * @param xmlValue
		 */
		@JavascriptInterface
		public void getFieldResponse(String callBack, String xmlValue) {
			// Raised under the fixed event name "getFieldResponse" with the caller's callback name
			// as the target.
			if (isInteractionDisabled()) {
				logger.debug("CuemeWebview[%s] : getFieldResponse() : cueme interaction is disabled/closed.",
						getViewId());
			} else {
				raiseImEvent("getFieldResponse", callBack, xmlValue);
			}
		}

		@JavascriptInterface
		public void onExecuteScriptResponse(String eventName, String eventData) {
			if (isInteractionDisabled()) {
				logger.debug("CuemeWebview[%s] : onExecuteScriptResponse() : cueme interaction is disabled/closed.",
						getViewId());
			} else {
				raiseImEvent("executeResponse", eventName, eventData);
			}
		}

		/**
		 * Called by the injected page script. It is the one place that sets pageLoadingComplete
		 * and so opens isScriptReady. Everything it posts from this bridge thread runs on the UI
		 * thread in posting order: init data, then DOM listener registrations, then
		 * call_cueme_ready, then the replayed pending scripts.
		 */
		@JavascriptInterface
		public void scriptLoadComplete(String curImLoc, String imState) {
			if (isInteractionDisabled()) {
				logger.debug("CuemeWebview[%s] : scriptLoadComplete() : cueme interaction is disabled/closed.",
						getViewId());
			} else {
				logger.debug("CuemeWebview : ScriptLoadComplete() :  begin : imLoc=%s : imState=%s ", curImLoc,
						imState);
				pageLoadingComplete = true;
				logger.debug("BVC:scriptloadcomplete:mPageLoadingComplete_=%b", pageLoadingComplete);
				try {
					// Init data must be posted before the listener and pending scripts below, so
					// those scripts run on an initialised page. A failure is logged and the
					// sequence continues.
					injectInitializeData();
					logger.debug("injectInitializeData() : Success");
				} catch (Throwable throwable) {
					logger.error(throwable);
				}

				// process scxml if window_ is main window else dont process
				// scxml.
				if (!isChildWindow()) {
					// Old BV Loader gives the value "undefined" and so a
					// check had to be kept to avoid such values

					String cookie_curImLoc = null;
					String cookie_curImState = null;
					// Main window only. IM-Loc and IM-State are read from the page's cookies
					// first. The page's own values are used only when a cookie is missing and the
					// value is not "undefined".
					String cookie = CookieManager.getInstance().getCookie(currentPageUrl);

					if (cookie != null) {
						cookie_curImLoc = BrowserUtil.parseHeaderValue(cookie, "IM-Loc");
						cookie_curImState = BrowserUtil.parseHeaderValue(cookie, "IM-State");
					}

					// fall back to the values passed from the page
					if (cookie_curImLoc == null && curImLoc != null
							&& !(curImLoc.equalsIgnoreCase("undefined"))) {
						cookie_curImLoc = curImLoc;
					}
					if (cookie_curImState == null && imState != null && !(imState.equalsIgnoreCase("undefined"))) {
						cookie_curImState = imState;
					}

					// A location starts scxml processing with the optional state. A state without
					// a location goes to processState. With neither, nothing is processed.
					if (cookie_curImLoc != null) {
						logger.debug("CuemeWebview : ScriptLoadComplete() :CurImLoc = %s ", cookie_curImLoc);
						component.processScxml(cookie_curImLoc, cookie_curImState);
					} else if (cookie_curImState != null) {
						component.processState(cookie_curImState);
					}
				}

				// register the DOM event listeners on the loaded page
				logger.debug("MMIJavascriptInterface :scriptLoadComplete: Registering the Listener Events : %d",
						domListeners.size());
				// A new page starts with no listeners, so every stored listener is registered
				// again. Each registration posts its own UI-thread script.
				synchronized (domListeners) {
					Enumeration<String> keys = domListeners.keys();
					while (keys.hasMoreElements()) {
						String key = keys.nextElement();
						BrowserEvent event = domListeners.get(key);
						if (event != null) {
							registerDomListener(event);
						}
					}
				}

				// if cuemeReady() needs to be fired
				fireCuemeReady();

				// execute pending scripts
				if (pendingScripts.size() > 0) {
					// Replayed from a new thread so this bridge call returns at once. Each script
					// is posted to the UI thread in queue order.
					new Thread(() -> {
						try {
							for (int i = 0; i < pendingScripts.size(); i++) {
								final String script = pendingScripts.get(i);
								logger.debug(
										"MMIJavascriptInterface :scriptLoadComplete: executing pending script : %s",
										script);
								runScriptOnUi(script);
							}
						} catch (Exception e) {
							logger.error(e);
						}
						// The list is cleared only after all scripts are posted. A script queued
						// while the loop runs may be cleared without being posted.
						pendingScripts.clear();

					}).start();
				}
				logger.debug("ScriptLoadComplete end");
			}
		}

		/**
		 * Function to open new window/popup.
		 */
		@JavascriptInterface
		public void openWindow(String url, String windowName) {
			logger.debug("CuemeWebView[%s] : openWindow()#javascript : Begin : windowName=%s url=%s", getViewId(),
					windowName, url);
			if (isInteractionDisabled()) {
				logger.debug("CuemeWebview[%s] : openWindow()#javascript : cueme interaction is disabled/closed.",
						getViewId());
			} else {
				// In JSON mode the event target becomes {"viewId":"<name>"}, otherwise the bare
				// window name. Failures are reported back as an openWindowFailed event with this
				// target.
				String eventTarget_ = windowName;
				if (isJsonMode()) {
					try {
						JSONObject jObj_ = new JSONObject();
						jObj_.putOpt("viewId", windowName);
						eventTarget_ = jObj_.toString();
					} catch (Exception ex) {
						logger.error("CuemeWebView : closeWindow()#javascript : constructing JSON target exception %s",
								ex, new Object[0]);
					}
				}
				// Only the main window may open windows. A child window's request is answered with
				// an openWindowFailed event.
				if (isChildWindow()) {
					logger.error(
							"CuemeWebView[%s] : openWindow():#javascript :  Child windows are not allowed to open new window.",
							getViewId());
					component.sendEvent("openWindowFailed", eventTarget_,
							"Child windows are not allowed to open new window. Only main window can open child window.");
				} else {
					try {
						logger.debug("CuemeWebView[%s] : openWindow()#javascript : opening window %s ...", getViewId(),
								windowName);
						component.openWindow(url, windowName, eventTarget_);
						logger.debug("CuemeWebView[%s] : openWindow()#javascript : opening window %s ...done",
								getViewId(), windowName);
					} catch (Exception ex) {
						logger.debug("CuemeWebView[%s] : openWindow()#javascript : opening window %s ...exception %s",
								getViewId(), windowName, ex);
						component.sendEvent("openWindowFailed", eventTarget_, ex.toString());
					}
				}
				logger.debug("CuemeWebView[%s] : openWindow()#javascript : end ", getViewId());
			}
		}

		/**
		 * Function to close window.
		 */
		@JavascriptInterface
		public void closeWindow(String windowName) {
			// Rules: a blank name means this window. A child window may close only itself. The
			// main window may close any window except defaultViewId, matched without case.
			// Exceptions are only logged.
			logger.debug("CuemeWebView[%s] : closeWindow()#javascript : Begin : windowName=%s", getViewId(),
					windowName);
			try {
				if (isInteractionDisabled()) {
					logger.debug("CuemeWebview[%s] : closeWindow()#javascript : cueme interaction is disabled/closed.",
							getViewId());
					return;
				} else {
					if (StringUtil.isBlankOrNull(windowName)) {
						windowName = getViewId();
					}
					String eventTarget_ = windowName;
					if (isJsonMode()) {
						try {
							JSONObject jObj_ = new JSONObject();
							jObj_.putOpt("viewId", windowName);
							eventTarget_ = jObj_.toString();
						} catch (Exception ex) {
							logger.error(
									"CuemeWebView : closeWindow()#javascript : constructing JSON target exception %s",
									ex, new Object[0]);
						}
					}

					if (isChildWindow()) {
						if (StringUtil.isBlankOrNull(windowName)
								|| StringUtil.equalsIgnoreCase(getViewId(), windowName)) {
							// close self window
							logger.debug(
									"CuemeWebView[%s] : closeWindow()#javascript : closing self child window ...",
									getViewId());
							component.closeWindow(getViewId(), eventTarget_);
							logger.debug(
									"CuemeWebView[%s] : closeWindow()#javascript : closing self child window...done",
									getViewId());
						} else {
							logger.debug(
									"CuemeWebView[%s] : closeWindow()#javascript : Child window is not permitted to close another window. Child windows can be closed only from main window.",
									getViewId());
						}
					} else {
						if (StringUtil.isBlankOrNull(windowName)) {
							logger.debug(
									"CuemeWebView[%s] : closeWindow()#javascript : Invalid target window name = %s",
									getViewId(), windowName);
						} else {
							if (StringUtil.equalsIgnoreCase(windowName, CuemeWebView.defaultViewId)) {
								logger.debug(
										"CuemeWebView[%s] : closeWindow()#javascript : Closing main window is not permitted.",
										getViewId());
							} else {
								component.closeWindow(windowName, eventTarget_);
							}
						}
					}
				}
			} catch (Exception ex) {
				logger.debug(
						"CuemeWebView[%s] : closeWindow()#javascript : target=%s :  exception : %s",
						getViewId(), windowName, ex);
			}
			logger.debug("CuemeWebView[%s] : closeWindow()#javascript : end", getViewId());
		}

		/**
		 * Function to show window.
		 */
		@JavascriptInterface
		public void showWindow(String windowName) {
			logger.debug("CuemeWebView[%s] : showWindow()#javascript : begin : windowName=%s", getViewId(),
					windowName);
			if (isInteractionDisabled()) {
				logger.debug("CuemeWebview[%s] : showWindow()#javascript : cueme interaction is disabled/closed.",
						getViewId());
			} else {
				try {
					// A blank name or the string "undefined" shows the main window.
					if (StringUtil.isBlankOrNull(windowName) || StringUtil.equalsIgnoreCase(windowName, "undefined")) {
						logger.debug("CuemeWebView[%s] : showWindow()#javascript : showing main window.", getViewId());
						// show parent window
						windowName = CuemeWebView.defaultViewId;
					}
					component.showWindow(windowName);
				} catch (Exception ex) {
					logger.debug("CuemeWebView[%s] : showWindow()#javascript : exception %s", getViewId(), ex);
				}
				logger.debug("CuemeWebView[%s] : showWindow()#javascript : end", getViewId());
			}
		}

		/**
		 * playSound, hapticFeedback and playSoundWithHapticFeedback do not check
		 * isInteractionDisabled. Errors from the component are logged and not passed back to the
		 * page.
		 */
		@JavascriptInterface
		public void playSound(String type) {
			try {
				logger.debug("CuemeWebView[%s] : playSound()#javascript : playing sound : [%s] ...", getViewId(), type);
				component.playSound(type);
				logger.debug("CuemeWebView[%s] : playSound()#javascript : playing sound...done", getViewId());
			} catch (Exception ex) {
				logger.error("CuemeWebView[%s] : playSound()#javascript : playing sound...exception %s", getViewId(),
						ex);
			}
		}

		@JavascriptInterface
		public void hapticFeedback(String type) {

			try {
				logger.debug("CuemeWebView[%s] : hapticFeedback()#javascript : playing hapticFeedback : [%s] ...",
						getViewId(), type);
				// The WebView is passed as the view that plays the haptic feedback.
				component.playHaptic(webView, type);
				logger.debug("CuemeWebView[%s] : hapticFeedback()#javascript : playing hapticFeedback...done",
						getViewId());
			} catch (Exception ex) {
				logger.error(
						"CuemeWebView[%s] : hapticFeedback()#javascript : playing hapticFeedback...exception %s",
						getViewId(), ex);
			}
		}

		@JavascriptInterface
		public void playSoundWithHapticFeedback(String sound, String haptic) {
			try {
				logger.debug(
						"CuemeWebView[%s] : playSoundWithHapticFeedback()#javascript : playing sound and hapticFeedback : [%s  %s] ...",
						getViewId(), sound, haptic);
				component.playSound(sound);
				component.playHaptic(webView, haptic);
				logger.debug(
						"CuemeWebView[%s] : playSoundWithHapticFeedback()#javascript : playing sound and hapticFeedback...done",
						getViewId());
			} catch (Exception ex) {
				logger.error(
						"CuemeWebView[%s] : playSoundWithHapticFeedback()#javascript : playing sound and hapticFeedback exception %s",
						getViewId(), ex);
			}
		}
	}

	/**
	 * Handles navigation for this view: page start and finish bookkeeping, script injection,
	 * resource interception, URL filtering, load errors and SSL errors.
	 */
	final class CuemeWebViewClient extends WebViewClient {
		public CuemeWebViewClient() {
			super();
		}

		/**
		 * Runs for every navigation, including ones the WebView itself starts. The title update,
		 * the pendingScripts reset and the scxml hand-off all happen here, before any page content
		 * exists.
		 */
		@Override
		public void onPageStarted(WebView view, final String url, Bitmap favicon) {
			logger.debug("View : onPageStarted : %s webView:%s", url, webView);
			if (CuemeWebView.this.webView != null) {
				String urlstr = url;
				// Check for title
				try {
					// The host comes from java.net.URL. A URL it cannot parse, such as a custom
					// scheme, only logs an error and leaves the title as it was.
					if (isChildWindow() && useHostAsTitle) {
						logger.debug("CuemeWebview[%s] : onPageStarted() : updating title...", getViewId());
						URL pageURL = new URL(urlstr);
						String host = pageURL.getHost();
						setTitleHost(host);
						logger.debug("CuemeWebview[%s] : onPageStarted() : updating title...done", getViewId());
					}
				} catch (Exception ex) {
					logger.error("CuemeWebview[%s] : onPageStarted() : updating title...exception %s", getViewId(),
							ex.getMessage());
				}

				// Anything queued for the previous page is discarded, and call_cueme_ready may be
				// sent again for the new page.
				cuemeReadyFired = false;
				logger.debug("View : onPageStarted : Clearing mJavascriptQueue_");
				pendingScripts.clear();
				// In the main window an scxml URL is not shown: loading stops, currentUrl is set,
				// and the URL goes to component.processScxml. A child window ignores such URLs and
				// lets them load.
				if (BrowserUtil.isScxmlUrl(urlstr)) {
					if (isChildWindow()) {
						// don't process scxml for child window
					} else {
						view.stopLoading();

						try {
							currentUrl = new URL(urlstr);

						} catch (Exception pu) {
							logger.error(pu);
						}
						component.processScxml(url, null);
					}
				} else {

					// Custom-protocol pages are served by shouldInterceptRequest. This branch
					// leaves the readiness flag, progress and events untouched.
					if (UrlHandler.isCustomProtocolUrl(url)) {
						// handled in shouldInterceptRequest
						logger.debug("View : onPageStarted : Resource url will  be handled by shouldInterceptRequest");
					}
					else if (shouldOverrideUrl(url)) {
						try {
							view.stopLoading();
							new Thread(new Runnable() {
								public void run() {
									playMedia(url);
								}
							}).start();
						} catch (Exception ex) {
							logger.error(ex);
						} catch (Throwable th) {
							logger.error(th);
						}
					} else {
						// Ordinary pages reset readiness, show the progress bar at 0 and raise
						// pageLoading. The main window also raises URLChanging and tracks its
						// host.
						pageLoadingComplete = false;
						// percent loading
						showProgress(0);
						firePageLoading(url, getViewId());
						if (!isChildWindow()) {
							fireUrlChanging(url, null);
							try {
								logger.debug("BVC:onpagestarted:mPageLoadingComplete_=%b", pageLoadingComplete);
								logger.debug("urlstr = %s", urlstr);
								URL url1 = new URL(urlstr);

								// Checking with the host rather
								// than the complete url

								String host = url1.getHost();
								logger.debug("changing() Host = %s", host);
								// Only a host change replaces currentUrl: two pages on the same
								// host keep the first URL recorded.
								if (currentUrl == null || !currentUrl.getHost().equals(host)) {
									currentUrl = url1;
									logger.debug("new Host URL = %s", currentUrl);
								}
							} catch (MalformedURLException ex) {
								logger.error(ex);
							}
						}
					}
				}
			}
		}

		@Override
		public void onPageFinished(WebView view, final String url) {
			logger.debug("View : onPageFinished :  received : %s webView:%s", url, webView);
			if (CuemeWebView.this.webView != null) {
				logger.debug("View : onPageFinished :  received : %s", url);
				// Progress is set to 100 before hiding, so a determinate bar ends full.
				setProgress(100);
				hideProgress(100);
				// The WebView is checked again inside the lock before any script is injected.
				synchronized (CuemeWebView.this.pageLock) {
					if (CuemeWebView.this.webView != null) {
						// no script injection for scxml or xml pages
						if (!(BrowserUtil.isScxmlUrl(url) || url.endsWith(".xml"))) {

							// The component script goes first, then the custom script.
							// pageLoadingComplete stays false until the page calls the bridge's
							// scriptLoadComplete.
							injectScript();
							injectCustomScript();

							logger.debug("View : onPageFinished :  %s", url);

							try {
								// currentPageUrl changes only for pages that got script injection,
								// so scxml and .xml pages leave the previous value. The .xml test
								// is case-sensitive.
								currentPageUrl = url;
								firePageLoaded(url, getViewId());
								if (!isChildWindow()) {
									onPageTitleReceived(webView.getTitle(), currentPageUrl);
								}
							} catch (Exception e1) {
								logger.error(e1);
							}
						}
					}
				}
			}
		}

		/**
		 * Called on a WebView background thread for every resource. The query string is removed
		 * before the decision. Handled URLs are fetched through UrlAgent. Everything else falls
		 * back to the default network load.
		 */
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			logger.debug("CuemeWebview[%s] : shouldInterceptRequest() :  url= %s", getViewId(), url);

			String resUrl = UrlUtils.removeParameters(url, logger);
			logger.debug("CuemeWebview[%s] : shouldInterceptRequest() : resUrl=%s", getViewId(), resUrl);

			try {
				// UrlUtils decides which URLs this view serves itself. For those, the "resource",
				// "cuemedata", "cuemeshared" and "cuemetemp" checks below block any URL containing
				// "..".
				if (UrlUtils.shouldInterceptRequest(resUrl, appContext, logger)) {
					logger.debug("CuemeWebview[%s] : shouldInterceptRequest() : intercepting resource url : %s",
							getViewId(), resUrl);

					// illegal resource element contains ..
					if (ResourceUrlHandler.isResourceUrl(resUrl)
							&& resUrl.trim().toLowerCase().startsWith("resource://")) {
						// Any ".." in the URL, not only a path segment, is answered with the
						// one-space error page instead of the resource.
						if (resUrl.trim().toLowerCase().contains("..")) {
							logger.error(
									"CuemeWebview[%s] : shouldInterceptRequest() : blocked loading resource:// url : contains [dots dots] : %s",
									getViewId(), resUrl);
							return errorResponse(" ");
						}
					} else if (CuemeDataUrlHandler.isCuemeDataUrl(url)
							&& resUrl.trim().toLowerCase().startsWith("cuemedata://")) {
						if (resUrl.trim().toLowerCase().contains("..")) {
							logger.error(
									"CuemeWebview[%s] : shouldInterceptRequest() : blocked loading cuemedata:// url : contains [dots dots] : %s",
									getViewId(), resUrl);
							return errorResponse(" ");
						}
					} else if (CuemeSharedUrlHandler.isCuemeSharedUrl(url)
							&& resUrl.trim().toLowerCase().startsWith("cuemeshared://")) {
						if (resUrl.trim().toLowerCase().contains("..")) {
							logger.error(
									"CuemeWebview[%s] : shouldInterceptRequest() : blocked loading cuemeshared:// url : contains [dots dots] : %s",
									getViewId(), resUrl);
							return errorResponse(" ");
						}
					} else if (CuemeTempUrlHandler.isCuemeTempUrl(url)
							&& resUrl.trim().toLowerCase().startsWith("cuemetemp://")
							&& resUrl.trim().toLowerCase().contains("..")) {
						logger.error(
								"CuemeWebview[%s] : shouldInterceptRequest() : blocked loading cuemetemp:// url : contains [dots dots] : %s",
								getViewId(), resUrl);
						return errorResponse(" ");
					}

					// setProcessOutput(false) is applied before execute, and the response is read
					// as a stream that is passed straight to the WebView.
					IURLHandler resHandler = UrlAgent.getUrlHandler(resUrl, appContext, logger);
					resHandler.setProcessOutput(false);
					resHandler.execute();
					InputStream is = resHandler.getResponseStream();
					// Only a 2xx status with a stream is served. Any other result falls through to
					// the default handler at the end.
					if ((resHandler.getStatus() / 100) == 2 && is != null) {
						String ext = MimeTypeMap.getFileExtensionFromUrl(resUrl);
						String mime = UrlUtils.getMimeTypeByUrl(resUrl);
						// When no MIME type is known but the extension is "js", text/javascript is
						// used, so the WebView still runs the script.
						if (mime == null && ext != null && ext.equalsIgnoreCase("js")) {
							logger.debug(
									"CuemeWebview[%s] : shouldInterceptRequest() : mimeType=%s ext=%s resUrl=%s : setting 'text/javascript' as mimeType.",
									getViewId(), mime, ext, resUrl);
							mime = "text/javascript";
						}
						return new WebResourceResponse(mime, "utf-8", is);
					}
				} else if (FileUrlHandler.isFileUrl(resUrl)) {
					// A file URL that reaches this branch always gets the one-space error page.
					// The allowed check only changes which message is logged.
					if (!UrlUtils.isAllowedFileUrl(resUrl)) {
						logger.error(
								"CuemeWebview[%s] : shouldInterceptRequest() : blocked loading unathorized file:/// url : %s",
								getViewId(), resUrl);
						return errorResponse(" ");
					}
					logger.error(
							"CuemeWebview[%s] : shouldInterceptRequest() : blocked loading generic file:/// url : %s",
							getViewId(), resUrl);
					return errorResponse(" ");
				}
			} catch (Exception ex) {
				logger.error("CuemeWebview[%s]  :: Requested cueme resource not found :: %s : %s", getViewId(), resUrl, ex);
			}

			// Also reached after an exception is logged, so a failed fetch lets the WebView try
			// the URL itself.
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * return error with the msg.
		 *
		 * @param msg
		 * @return
		 */
		private WebResourceResponse errorResponse(String msg) {
			msg = (msg == null) ? "" : msg;
			// The message bytes use the platform default charset and are served as text/html.
			// Callers pass " ", giving a blank page.
			byte[] data = msg.getBytes();
			InputStream is = new ByteArrayInputStream(data);
			return new WebResourceResponse("text/html", "utf-8", is);
		}

		/**
		 * checking if the custom uri plugins are allowed on this child window.
		 *
		 * @return
		 */
		private boolean isCustomUriAllowed() {
			boolean isAllowed = true;
			if (isChildWindow()) {
				// Child windows may launch custom schemes only when this property is true (default
				// false). The main window always may.
				isAllowed = PropertyReader.getBooleanProperty("browser.allowCustomUriFromChildWindow", false);
			}
			return isAllowed;
		}

		/**
		 * Returning true stops the WebView from loading the URL itself. That covers intents,
		 * custom schemes, media and refused file URLs, whether they were launched or denied. Only
		 * the final branch returns false.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean consumed = true;

			if (url != null && url.trim().startsWith("intent://")) {
				// intents are not allowed from child windows
				if (!isChildWindow()) {
					try {
						logger.debug("CuemeWebview : shouldOverrideUrlLoading() : handling intent url=" + url);
						Intent intent = Intent.parseUri(url.trim(), Intent.URI_INTENT_SCHEME);
						if (intent != null) {
							intent.addCategory(Intent.CATEGORY_BROWSABLE);
							// The component and selector taken from the URL are cleared and
							// BROWSABLE is added, so the system resolves the intent from its
							// action, data and categories.
							intent.setComponent(null);
							intent.setSelector(null);
							logger.debug(
									"CuemeWebview[%s] : shouldOverrideUrlLoading() : launching intentUrl : url=%s",
									getViewId(), url);
							context.startActivity(intent);
							logger.debug("CuemeWebview : shouldOverrideUrlLoading() : launching intentUrl : " + url
									+ "  : Success");
						} else {
							logger.debug(
									"CuemeWebview : shouldOverrideUrlLoading() : Failed to parse intent url=" + url
											+ " intent=" + intent);
						}
					} catch (Exception ex) {
						logger.error(
								"CuemeWebview : shouldOverrideUrlLoading() : Failed to launch intent url=" + url
										+ " : Exception=" + ex.toString());
					}
				} else {
					logger.error(
							"CuemeWebview[%s] : shouldOverrideUrlLoading() : Access Denied, launching intent:// urls are not allowed from child window.",
							getViewId());
				}
			} else if (url != null && isCustomUriScheme(url)) {
				// A custom scheme is opened with a plain ACTION_VIEW intent when allowed.
				// Otherwise it is refused, and in both cases the WebView does not load it.
				if (isCustomUriAllowed()) {
					try {
						logger.debug(
								"CuemeWebview[%s] : shouldOverrideUrlLoading() : launching custom uri scheme url : %s",
								getViewId(), url);
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						context.startActivity(intent);
						logger.debug("CuemeWebview : shouldOverrideUrlLoading() : launching custom uri scheme url : "
								+ url + " : done");
					} catch (Exception ex) {
						logger.error("CuemeWebview : shouldOverrideUrlLoading() : launching custom uri scheme url : "
								+ url + " : exception " + ex.toString());
					}
				} else {
					logger.error("CuemeWebview[%s] : shouldOverrideUrlLoading() :  Access Denied, launching custom uri scheme not allowed from child window", getViewId());
				}
			} else if (shouldOverrideUrl(url)) {
				playMedia(url);
			} else if (FileUrlHandler.isCustomProtocolUrl(url) || !FileUrlHandler.isFileUrl(url)
					|| UrlUtils.isAllowedFileUrl(url)) {
				// set consumed to false
				consumed = false;
			} else {
				// A file URL that is neither custom-protocol nor allowed is stopped and consumed.
				logger.debug("CuemeWebview : Stopping url %s from loading. Access Denied", url);
				view.stopLoading();
			}

			return consumed;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			logger.debug("onReceivedError:: failingUrl: %s , description : %s , errorCode : %d ", failingUrl,
					description, errorCode);

			// Goes through this view's loadUrl, so the error page is loaded like any other page
			// before pageFailed reports the failing URL.
			loadUrl(errorPageUrl);
			firePageFailed(failingUrl, getViewId());

		}

		/**
		 * BrowserConfiguration.onSslError decides: true continues the load despite the error,
		 * false leaves the handler to WebViewClient's default handling.
		 */
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			boolean handled_ = BrowserConfiguration.onSslError(view, handler, error);
			if (handled_) {
				logger.debug("Custom Configurator returned true, so ignoring ssl error.");
				handler.proceed();
			} else {
				logger.debug("Custom Configurator returned false, so default behavior for ssl error.");
				super.onReceivedSslError(view, handler, error);
			}

		}

	}

	/**
	 * Supplies browser-chrome features for the WebView: fullscreen custom views, file choosing,
	 * geolocation prompts, console logging, storage quota and progress forwarding.
	 */
	final class CuemeChromeClient extends WebChromeClient {

		/**
		 * Black wrapper added to the activity's decor view while a custom view is fullscreen, and
		 * removed in onHideCustomView.
		 */
		private FullscreenContainer fullscreenContainer;
		private FrameLayout customView;
		private CustomViewCallback customViewCallback;
		private final FrameLayout.LayoutParams fullscreenParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		private Activity fullscreenActivity = null;
		/**
		 * -1 means no system UI state is saved. setFullScreen(false) restores flags only when a
		 * real value was saved.
		 */
		private int originalUiVisibility = -1;

		CuemeChromeClient(Activity activity) {
			this.fullscreenActivity = activity;
		}

		/**
		 * The new quota is twice the estimated size, so an estimate of 5 MB yields a quota of 10
		 * MB.
		 */
		@Override
		public void onExceededDatabaseQuota(final String pUrl, final String pDatabaseIdentifier,
				final long pCurrentQuota, final long pEstimatedSize, final long pTotalUsedQuota,
				final WebStorage.QuotaUpdater pQuotaUpdater) {
			pQuotaUpdater.updateQuota(pEstimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsHidePrompt() {
			super.onGeolocationPermissionsHidePrompt();
		}

		/**
		 * Progress event of the http request happening in the background.
		 */
		@Override
		public void onProgressChanged(WebView view, int percent) {
			// Percent goes to the toolbar bar (determinate only) and always to the component
			// together with the page URL.
			setProgress(percent);
			// Percent loading
			component.onPageProgress(view.getUrl(), percent);
		}

		@Override
		public void onReceivedIcon(WebView view, Bitmap icon) {
			super.onReceivedIcon(view, icon);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
		}

		/**
		 * Returns true after logging so the message is treated as handled. A null message, or an
		 * exception while logging, returns false.
		 */
		@Override
		public boolean onConsoleMessage(ConsoleMessage cmessage) {
			boolean handled_ = false;
			try {
				if (cmessage != null) {
					if (cmessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
						logger.error("CONSOLE[e] : " + cmessage.message());
					} else if (cmessage.messageLevel() == ConsoleMessage.MessageLevel.WARNING) {
						logger.warn("CONSOLE[w] : " + cmessage.message());
					} else {
						logger.debug("CONSOLE[d] : " + cmessage.message());
					}
					return true;
				}
			} catch (Throwable ex) {
				logger.error("CONSOLE[e] : " + ex.getMessage());
			}

			return handled_;
		}

		/**
		 * Starts the chooser under request code 1000. Every path, including exceptions, hands the
		 * callback exactly one value, with null for no files. Returning true tells the WebView the
		 * request is being handled.
		 */
		@Override
		public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathsCallback,
				final FileChooserParams fileChooserParams) {
			logger.debug("CuemeWebView[%s] : onShowFileChooser() :  begin", getViewId());
			final Intent intent = fileChooserParams.createIntent();
			// With multiple selection on API 18 and up, EXTRA_ALLOW_MULTIPLE asks the picker to
			// allow several files.
			final boolean multiple = (fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) ? true
					: false;
			if (multiple && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
			}

			try {
				Application.startActivityForResult(intent, 1000, new ICuemeStartActivityForResultCallback() {

					@Override
					public void onActivityResult(int requestCode, int resultCode, Intent intent) {
						// A cancelled result, or no result intent, sends null so the page's file
						// input is released.
						if (intent != null && resultCode == Activity.RESULT_OK) {
							Uri[] dataUris = null;

							// multiple selection: try both dataString and
							// clipData.

							if (multiple) {
								logger.debug(
										"CuemeWebView[%s] : onShowFileChooser()#onActivityResult :  result_code=%d",
										getViewId(), resultCode);
								try {
									// A single URI in the data string wins over clip data.
									// Otherwise each clip item becomes one entry, so three picked
									// files give an array of three.
									if (intent.getDataString() != null) {
										dataUris = new Uri[] { Uri.parse(intent.getDataString()) };
										logger.debug(
												"CuemeWebView[%s] : onShowFileChooser()#onActivityResult : dataUrils=%s",
												getViewId(), dataUris);
									} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && intent.getClipData() != null) {
										logger.debug(
												"CuemeWebView[%s] : onShowFileChooser()#onActivityResult : processing intent clipData...",
												getViewId());
										int numSelectedFiles = intent.getClipData().getItemCount();
										dataUris = new Uri[numSelectedFiles];
										for (int i = 0; i < numSelectedFiles; i++) {
											dataUris[i] = intent.getClipData().getItemAt(i).getUri();
										}
										logger.debug(
												"CuemeWebView[%s] : onShowFileChooser()#onActivityResult : processing intent clipData...dataUris=%s",
												getViewId(), dataUris);
									}
								} catch (Exception ex) {
									logger.error(
											"CuemeWebView[%s] : onShowFileChooser()#onActivityResult : processing intent clipData...exception %s",
											getViewId(), ex);
								}
							}

							if (dataUris != null && dataUris.length > 0) {
								logger.debug("CuemeWebView[%s] : onShowFileChooser()#check1 : setting dataUris %s",
										getViewId(), dataUris);
								filePathsCallback.onReceiveValue(dataUris);
							} else {
								// Used when no URIs were collected, including single selection.
								// FileChooserParams.parseResult builds the array from the result
								// intent.
								Uri[] uris = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
								logger.debug("CuemeWebView[%s] : onShowFileChooser()#check2 : setting resultUri %s",
										getViewId(), uris);
								filePathsCallback.onReceiveValue(uris);
							}
						} else {
							logger.error("CuemeWebView[%s] : onShowFileChooser() : No files selected.", getViewId());
							filePathsCallback.onReceiveValue(null);
						}
					}
				});
			} catch (Exception ex) {
				logger.error("CuemeWebView[%s] : onShowFileChooser() : setting resultUri exception %s", getViewId(),
						ex);
				filePathsCallback.onReceiveValue(null);
			} catch (Error err) {
				logger.error("CuemeWebView[%s] : onShowFileChooser() : setting resultUri error %s", getViewId(), err);
				filePathsCallback.onReceiveValue(null);
			}

			return true;
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin,
				final GeolocationPermissions.Callback callback) {
			logger.debug("CuemeWebView[%s] : onGeolocationPermissionsShowPrompt() : begin : origin=%s", getViewId(),
					origin);
			// Fine and coarse location are checked together, so both must be granted before a page
			// gets geolocation.
			String[] permissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION };
			boolean hasPermission = hasPermissions(permissions);
			// Already granted: the origin is allowed with retain false, so the decision is not
			// stored for later prompts.
			if (hasPermission) {
				callback.invoke(origin, true, false);
			} else {
				logger.debug(
						"CuemeWebView[%s] : onGeolocationPermissionsShowPrompt() : Requesting ACCESS_FINE_LOCATION runtime permission",
						getViewId());
				HashMap<String, Object> reqData = new HashMap<String, Object>();
				try {

					// Request code 1032. The answer arrives asynchronously and is passed to the
					// WebView callback. Exceptions or errors while requesting deny the origin.
					Application.requestPermissions(1032, permissions,
							reqData, new IRuntimePermissionsResult() {
								@Override
								public void onRequestPermissionsResult(int requestCode, String[] permissions,
										int[] grantResults, HashMap<String, Object> reqData) {
									boolean proceed = true;
									// Any denied entry in the result denies the origin for this
									// prompt.
									for (int i = 0; i < permissions.length; i++) {
										int grantResult = grantResults[i];
										if (grantResult != PackageManager.PERMISSION_GRANTED) {
											proceed = false;
											logger.error(
													"CuemeWebView[%s] : onGeolocationPermissionsShowPrompt() : user denied ACCESS_FINE_LOCATION permission.",
													getViewId());
										}
									}

									if (proceed) {
										logger.debug(
												"CuemeWebView[%s] : onGeolocationPermissionsShowPrompt() : geolocation granted to origin=%s",
												getViewId(), origin);
										callback.invoke(origin, true, false);
									} else {
										logger.error(
												"CuemeWebView[%s] : onGeolocationPermissionsShowPrompt() : geolocation DENIED to origin=%s",
												getViewId(), origin);
										callback.invoke(origin, false, false);
									}
								}
							}, logger);
				} catch (Exception ex) {
					logger.error("CuemeWebView[%s] : onGeolocationPermissionsShowPrompt() : exception %s", getViewId(),
							ex);
					callback.invoke(origin, false, false);
				} catch (Error err) {
					logger.error("CuemeWebView[%s] : onGeolocationPermissionsShowPrompt() : error %s", getViewId(),
							err);
					callback.invoke(origin, false, false);
				}
			}
		}

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			super.onShowCustomView(view, callback);
			// Only FrameLayout custom views are shown. Others reach only the super call and are
			// not placed on screen here.
			if (view instanceof FrameLayout) {
				customView = (FrameLayout) view;
				customViewCallback = callback;
				logger.debug("onShowCustomView:: %s", view.getClass().getName());

				// The custom view goes into a black FullscreenContainer added to the activity's
				// decor view at full size, above all app content.
				FrameLayout decor = (FrameLayout) fullscreenActivity.getWindow().getDecorView();
				fullscreenContainer = new FullscreenContainer(fullscreenActivity);
				fullscreenContainer.setFitsSystemWindows(true);
				fullscreenContainer.addView(view, fullscreenParams);
				decor.addView(fullscreenContainer, fullscreenParams);
				setFullScreen(true);
				customViewCallback = callback;
			}
		}

		/**
		 *
		 * @param enabled
		 */
		private void setFullScreen(boolean enabled) {
			// Entering saves the prior system UI visibility. Exiting restores it only when one was
			// saved, then clears WebView focus so the keyboard can return after fullscreen video.
			try {
				logger.debug("CuemeWebview : setFullScreen() :  enabled" + enabled);
				if (enabled) {
					logger.debug("CuemeWebview : setFullScreen() :  enabling fullscreen...");
					originalUiVisibility = enterFullscreenFlags(fullscreenActivity);
					fullscreen = true;
					logger.debug("CuemeWebview : setFullScreen() :  enabling fullscreen...done");
				} else {
					if (originalUiVisibility != -1) {
						logger.debug("CuemeWebview : setFullScreen() :  exiting fullscreen...");
						exitFullscreenFlags(originalUiVisibility, fullscreenActivity);
						fullscreen = false;
						logger.debug("CuemeWebview : setFullScreen() :  exiting fullscreen...done");
						// clearing the focus of webview in case of
						// fullscreen video close.
						if (webView instanceof WebView) {
							logger.debug(
									"CuemeWebview : setFullScreen() :  clearing webview focus to gain keyboard.");
							webView.clearFocus();
						}
					}
				}
			} catch (Throwable thr) {
				logger.error("WBWebChromeClient: setFullscreen :: Error setting video fullscreen : %s", thr,
						new Object[0]);
			}
		}

		@Override
		public void onHideCustomView() {
			logger.debug("WBWebChromeClient: onHideCustomView. ");
			// Ignored when no custom view is showing. Otherwise the container is removed, the
			// flags restored, the fields cleared, and the WebView told through onCustomViewHidden.
			if (customView != null) {
				FrameLayout decor = (FrameLayout) fullscreenActivity.getWindow().getDecorView();
				decor.removeView(fullscreenContainer);
				fullscreenContainer.setVisibility(View.GONE);
				setFullScreen(false);
				fullscreenContainer = null;
				customView = null;
				customViewCallback.onCustomViewHidden();
			}
		}

		/**
		 * Returns the decor view's previous visibility flags, or -1 without an activity. It also
		 * keeps the screen on while fullscreen lasts.
		 */
		private int enterFullscreenFlags(Activity activity) {

			if (activity == null) {
				return -1;
			}

			final Window window = activity.getWindow();
			final int visibility = window.getDecorView().getSystemUiVisibility();
			window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			// Hides the status and navigation bars with sticky immersive mode, which lets
			// swiped-in bars hide again, and lays content out as if the bars were absent.
			window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide navigation bar
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
			return visibility;
		}

		/**
		 * Restores the saved visibility flags and lets the screen turn off again. Without an
		 * activity it does nothing.
		 */
		private void exitFullscreenFlags(int visibility, Activity activity) {
			if (activity != null) {
				final Window window = activity.getWindow();
				window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				window.getDecorView().setSystemUiVisibility(visibility);
			}
		}

	}

	/**
	 * Black background behind the fullscreen custom view.
	 */
	final class FullscreenContainer extends FrameLayout {

		public FullscreenContainer(Context context) {
			super(context);
			int black = context.getResources().getColor(android.R.color.black);
			setBackgroundColor(black);
		}

		/**
		 * Returning true consumes every touch that reaches the container, so touches do not fall
		 * through to views underneath.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent evt) {

			// consume all touches while the fullscreen view is shown

			return true;
		}
	}

	/**
	 * Works out a file name and only logs it. No download is started.
	 */
	final class DownloadHandler implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
				long contentLength) {
			// A non-null Content-Disposition is used as the file name as it is, without parsing.
			String filename = contentDisposition;
			if (filename == null) {
				int index = url.lastIndexOf('/');
				if (index == -1) {
					index = url.lastIndexOf('\\');
				}

				if (index == -1) {
					filename = "Unknown";
				} else {
					filename = url.substring(index + 1);
					// For path "/files/data.bin?x=1", the last segment is "data.bin?x=1", the
					// extension from MimeTypeMap is "bin", and the name becomes "data" + ".bin". A
					// URL with no extension yields a trailing ".".
					String extesion = "." + MimeTypeMap.getFileExtensionFromUrl(url);
					logger.debug("File Extesion= %s", extesion);
					int dotindex = filename.lastIndexOf('.');
					if (dotindex == -1) {
						filename = filename.concat(extesion);
					} else {
						filename = filename.substring(0, dotindex) + extesion;
					}
				}
			}

			logger.debug("onDownload Start : %s  filename: %s  mimetype:%s content:%s", url, filename, mimetype,
					contentLength);
		}
	}
}
