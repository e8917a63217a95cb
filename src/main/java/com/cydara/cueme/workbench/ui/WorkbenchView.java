/*
 * Hosts the workbench pages in a WebView and tracks the applications launched from them. Service
 * and installer callbacks become guarded JavaScript calls through executeScript and
 * executeJavascript, which queue scripts on the activity's UI thread, while the page calls back
 * through WorkbenchJavaScriptInterface, registered as "workbench". Launched apps live in
 * runningApps, with appOrder as a least-recently-used list that doLaunchApplication uses to
 * enforce applicationLimit. App events arrive through processCuemeContainerEvent and
 * handleCuemeEvent, and an optional splash can stand in for the WebView. The setters must supply
 * the service, storages and handlers, and initialize must create the WebView, before other methods
 * run.
 */
package com.cydara.cueme.workbench.ui;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;
import com.cydara.android.view.ViewHelper;
import com.cydara.cueme.extension.IContainerSplash;
import com.cydara.cueme.workbench.CuemeSettings;
import com.cydara.cueme.workbench.ErrorObject;
import com.cydara.cueme.workbench.PrepackageHandler;
import com.cydara.cueme.workbench.WorkbenchResourceHandler;
import com.cydara.cueme.workbench.felix.Launcher;
import com.cydara.cueme.workbench.helper.ContainerServices;
import com.cydara.cueme.workbench.install.InstallationManager;
import com.cydara.cueme.workbench.install.WorkbenchAppLauncher;
import com.cydara.cueme.workbench.notification2.NotificationStorage;
import com.cydara.cueme.workbench.service.WorkbenchService;
import com.cydara.cueme.workbench.service.WorkbenchSettings;
import com.cydara.cueme.workbench.storage.WorkbenchStorage;
import com.cydara.cueme.workbench.xmlentity.CryptoUtils;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.gui.CuemeActivityDelegate;
import com.cydara.mmi.gui.ICuemeAndriodEventHandler;
import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.log.FileUtils;
import com.cydara.mmi.util.JSONUtils;
import com.cydara.mmi.util.MapUtils;
import com.cydara.mmi.util.PropertyReader;
import com.cydara.mmi.util.StringUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor registers this view with Application as the ICuemeAndriodEventHandler, so native
 * application events reach handleCuemeEvent. The layout holds at most one child at a time: either
 * the WebView or the splash view.
 */
public class WorkbenchView extends LinearLayout implements ICuemeAndriodEventHandler {
	Logger logger = CuemeLogger.getLogger("com.cydara");
	WebView webView = null;
	private FullscreenVideoChromeClient chromeClient;
	private boolean deviceLogin = false;
	/**
	 * Set by showUserMismatchScreen and read back by the page through
	 * getDeregisteredLoggedInUserId. It is null until a mismatch is reported.
	 */
	String mismatchedUser = null;
	/**
	 * Error waiting to be delivered to the page. handleError and workbenchReady send it and then
	 * reset it to null, so each message is delivered once. handleError needs it to be non-null
	 * because it calls toString on it.
	 */
	private JSONObject errorMsg;
	String currentUrl = null;
	WorkbenchResourceHandler wbAppContext = null;
	/**
	 * Number of entries runningApps may hold before doLaunchApplication refuses a launch or pauses
	 * an app. The constructor sets it from properties.
	 */
	private int applicationLimit = 2;
	static String loginPageUrl = "resource://workbench/workbench-login.html";
	private static String applicationsPageUrl = "resource://workbench/applications.html";
	private static String errorPageUrl = "resource://workbench/workbench-error.html";
	public String mAuthenticationUrl_ = null;
	WorkbenchActivity activity = null;
	InstallationManager installHandler = null;
	WorkbenchService service = null;
	private WorkbenchStorage workbenchStorage = null;
	private NotificationStorage notificationStorage = null;
	/**
	 * Maps an application name to its ContainerServices component. A key mapped to null counts as
	 * not running in isApplicationRunning and in bringRunningApplicationForeground.
	 */
	Map runningApps = null;
	/**
	 * Launch order of the running apps. Index 0 is the least recently used app and the end of the
	 * list is the most recent. saveLruAppState pauses index 0, and moveAppToFront moves a name to
	 * the end.
	 */
	List appOrder = null;
	/**
	 * The same object as this, kept for the calls that hand the view to Application as its owner.
	 */
	WorkbenchView self = null;
	private boolean launchFlag = false;
	/**
	 * Set by showSwipeDialog and dismissed by SwipeJavaScriptInterface. It is null until the first
	 * swipe.
	 */
	Dialog swipeDialog = null;

	/**
	 * The bridge object registered on the WebView. Other methods use it to build the app list and
	 * to reset the name of the launch in progress.
	 */
	WorkbenchJavaScriptInterface javascriptInterface;

	/**
	 * When false, reaching applicationLimit fails a launch with ERROR_CODE_124 instead of pausing
	 * the oldest app.
	 */
	private boolean pauseSupported = false;
	/**
	 * Created with this view at construction time. Its plugins are loaded later by
	 * initializeContainerExtensionPlugins during initialize.
	 */
	private ContainerPluginManager pluginManager = new ContainerPluginManager(this);
	/**
	 * True between a successful startSplash and stopShowingSplash. The bridge reads it from its
	 * own thread to decide whether to queue a start or a stop.
	 */
	boolean splashRunning = false;
	boolean splashEnabled = false;
	private static String swipeDialogUrl = "resource://workbench/swipeDialog.html";
	/**
	 * Deep link that arrived while the applications page was not showing. setContainerLaunchData
	 * hands it to the page once and then clears it.
	 */
	private JSONObject pendingDeepLink = null;
	/**
	 * Chosen once in initialize. While it is null, startSplash and stopShowingSplash return at
	 * once.
	 */
	IContainerSplash splashProvider = null;
	/**
	 * Starts true and is set to false by the first startDMServerDelayTracker that schedules a
	 * timer, so the delay tracker runs once per view.
	 */
	boolean monitorLaunchDelay = true;
	/**
	 * Held so that cancelDmServerDelayTracker can cancel the timer. Each schedule creates a new
	 * Timer.
	 */
	private TimerTask dmDelayTask = null;
	private Timer dmDelayTimer = null;
	/**
	 * Delay in milliseconds before DmServerDelayTask fires. Zero or a negative value turns the
	 * tracker off.
	 */
	private long serverDelayLimit = WorkbenchSettings.getServerDelayLimit();
	/**
	 * Incremented by each bridge checkForUpdates call and read through getCheckForUpdatesCounts.
	 * Nothing here resets it.
	 */
	int checkForUpdatesCount = 0;
	/**
	 * Non-null while a snackbar is shown. showSnackbarMessage posts only while it is null, and
	 * hideSnackbarMessage posts only while it is set.
	 */
	Snackbar snackbar = null;
	/**
	 * When true, showSnackbarMessage posts nothing.
	 */
	boolean snackbarSuppressed = false;
	private static String userAgentProperty = "webview.appendUserAgent";
	private PrepackageHandler prepackageHandler;

	/**
	 * Reads the launch limits and the splash flag from properties and registers for native events.
	 * The WebView itself is created later, in initialize.
	 */
	public WorkbenchView(Context context, WorkbenchActivity activity) {

		super(context);
		new PrepackageHandler();

		runningApps = new HashMap();
		appOrder = new ArrayList(); // reorder of app. Like a stack, to
										// start background process and to pick
										// up which workbench to closed based
										// on LRU. 
		this.activity = activity;

		this.splashEnabled = PropertyReader.getBooleanProperty("container.splash.enable", false);
		self = this;
		// From here on, native events are delivered to handleCuemeEvent, which reads runningApps
		// and appOrder; that is why both are created above this call.
		Application.registerEventHandler(self);

		this.pauseSupported = PropertyReader.getBooleanProperty("AppPauseSupported", false);
		// The limit property applies only when workbench.multiple.applications is true. For
		// example, a limit of 3 with that flag unset gives an applicationLimit of 1.
		this.applicationLimit = PropertyReader.getIntegerProperty("multiple.applications.limit", 2);
		if (!PropertyReader.getBooleanProperty("workbench.multiple.applications", Boolean.FALSE)) {
			this.applicationLimit = 1;
		}
	}

	public void setService(WorkbenchService service) {
		logger.debug("WorkbenchView: setService");
		this.service = service;
	}

	public void setWBAppContext(WorkbenchResourceHandler wbAppContext) {
		this.wbAppContext = wbAppContext;
	}

	public void setInstallHandler(InstallationManager installHandler) {
		logger.debug("WorkbenchView: setInstallHandler ");
		this.installHandler = installHandler;
	}

	public void setPreapckageHandler(PrepackageHandler preapckageHandler) {
		// NOOP
	}

	public void setNotificationStorage(NotificationStorage _notificationStorage) {
		notificationStorage = _notificationStorage;
	}

	public void initialize() {

		logger.debug("WorkbenchView: initialize() : begin");
		// The cache clear is queued on the UI thread through the activity, so this method does not
		// wait for it. It runs unless clearCache.onExit is set to false.
		if (WorkbenchSettings.getBooleanSetting("clearCache.onExit", true)) {
			clearWebViewCache(false);
		}
		
		webView = new WebView(Application.getContext());
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setScrollbarFadingEnabled(false);

		if (PropertyReader.getBooleanProperty("disable.workbench.vertical.scrollbar", false)) {
			webView.setVerticalScrollBarEnabled(false);
		}
		if (PropertyReader.getBooleanProperty("disable.workbench.horizontal.scrollbar", false)) {
			webView.setHorizontalScrollBarEnabled(false);
		}

		// The chrome client needs the activity to show fullscreen video. isCustomViewConfigured
		// and onHideCustomView later query this same client.
		this.chromeClient = new FullscreenVideoChromeClient();
		this.chromeClient.setActivity(this.activity.getActivity());
		this.webView.setWebChromeClient(this.chromeClient);

		// The bridge is exposed to page scripts as window.workbench. onPreLogout relies on this
		// name when it falls back to window.workbench.logout().
		javascriptInterface = new WorkbenchJavaScriptInterface(this);
		this.webView.addJavascriptInterface(javascriptInterface, "workbench");

		webView.setClickable(true);
		webView.setWebViewClient(new WorkbenchWebViewClient(this));

		final WebSettings settings = webView.getSettings();

		// The WebView stores neither passwords nor form data.
		settings.setSavePassword(false);
		settings.setSaveFormData(false);

		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);

		settings.setAllowFileAccess(true);
		settings.setAllowFileAccessFromFileURLs(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			settings.setAllowUniversalAccessFromFileURLs(true);
		}
		// Media may start without a user gesture unless
		// workbench.requireUserGestureForMediaPlayback is true. The setter exists from API 17.
		boolean requireUserGestureForMediaPlayback = PropertyReader.getBooleanProperty(
				"workbench.requireUserGestureForMediaPlayback", false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !requireUserGestureForMediaPlayback) {
			settings.setMediaPlaybackRequiresUserGesture(false);
		}

		// Web databases are kept under the app-private "database" directory.
		settings.setDatabaseEnabled(true);
		String databasePath = Application.getContext().getDir("database", Context.MODE_PRIVATE).getPath();
		settings.setDatabasePath(databasePath);

		settings.setDomStorageEnabled(true);

		// The configured webview.appendUserAgent value, trimmed, replaces the built-in token.
		// Either way, the token is appended to the default agent after one space, for example
		// "<default agent> MyAgent/1.0".
		String customAgent = "EVA/3.0.0";
		String customUA = PropertyReader.getProperty(userAgentProperty);
		if (customUA != null && customUA.length() > 0) {
			customAgent = customUA.trim();
		}
		String eva = settings.getUserAgentString() + " " + customAgent;
		settings.setUserAgentString(eva);

		this.webView.requestFocus(View.FOCUS_DOWN);
		// Touches go through FocusOnTouchListener, which receives this view.
		this.webView.setOnTouchListener(new FocusOnTouchListener(this));

		// Splash settings work as follows. startOnContainerLaunch decides whether the splash shows
		// at once. The type picks a built-in provider. className, or customClassName when
		// className is blank, names a provider class to load.
		boolean startSplashOnLaunch = PropertyReader.getBooleanProperty("container.splash.startOnContainerLaunch",
				false);
		String splashType = PropertyReader.getProperty("container.splash.type");
		String splashProviderClassName = PropertyReader.getProperty("container.splash.className");
		if (StringUtil.isBlankOrNull(splashProviderClassName)) {
			splashProviderClassName = PropertyReader.getProperty("container.splash.customClassName");
		}
		boolean loadDefaultSplash = true;

		// Any non-blank class name disables the built-in providers, even when loading the class
		// fails. The catch also sets loadDefaultSplash to false, which leaves splashProvider null
		// and the splash off.
		if (splashProviderClassName == null || splashProviderClassName.trim().length() <= 0) {
			loadDefaultSplash = true;
		} else {
			try {
				logger.debug("WorkbenchView: initialize :: loading custom splash provider class : %s...",
						splashProviderClassName);
				Context ctx = Application.getContext();
				ClassLoader classLoader = ctx.getClassLoader();
				// The class is loaded through the application class loader and created with
				// newInstance, so it needs a public no-argument constructor.
				Class<? extends IContainerSplash> splashProviderClass = (Class<IContainerSplash>) classLoader
						.loadClass(splashProviderClassName);
				if (splashProviderClass != null) {
					logger.debug("WorkbenchView: initialize :: instantiating splash provider...");
					splashProvider = (IContainerSplash) splashProviderClass.newInstance();
					logger.debug("WorkbenchView: initialize :: instantiating splash provider...done");
				}
				logger.debug("WorkbenchView: initialize :: loading custom splash provider class : %s ...done");
				loadDefaultSplash = false;
			} catch (Exception e) {
				logger.error("WorkbenchView: initialize :: loading custom splash provider class...: %s : exception %s",
						e, new Object[] {});
				loadDefaultSplash = false;
			}

		}

		// Type matching ignores case and surrounding spaces. The accepted values are "image",
		// "video", and "webview", "web" or "html"; any other value, or none, leaves no provider.
		if (splashProvider == null && loadDefaultSplash) {
			if (splashType != null && splashType.toLowerCase().trim().equals("image")) {
				splashProvider = new ImageSplash();
			} else if (splashType != null && splashType.toLowerCase().trim().equals("video")) {
				splashProvider = new VideoSplash();
			} else if (splashType != null
					&& (splashType.toLowerCase().trim().equals("webview") || splashType.toLowerCase().trim()
							.equals("web")
					|| splashType.toLowerCase().trim().equals("html"))) {
				splashProvider = new WebviewSplash();
			}
		}

		// The provider is initialised once here with the application context. startSplash and
		// stopShowingSplash later reuse it.
		if (splashProvider != null) {
			logger.debug("WorkbenchView: initialize() : initializing splash provider...");
			Context applicationContext = Application.getContext();
			splashProvider.initializeViewWithContext(applicationContext, logger);
			logger.debug("WorkbenchView: initialize() : initializing splash provider...done");
		}

		// When the splash is shown first, the WebView is not added here; stopShowingSplash adds it
		// when the splash ends. Otherwise the WebView fills this layout now.
		if (splashEnabled && startSplashOnLaunch) {
			logger.debug("WorkbenchView: initialize() : starting splash...");
			Context applicationContext = Application.getContext();
			startSplash();
			logger.debug("WorkbenchView: initialize() : starting splash...done");
		} else {
			logger.debug("WorkbenchView: initialize() : no splash configured, showing workbench page...");
			addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			logger.debug("WorkbenchView: initialize() : no splash configured, showing workbench page...done");
		}

		// Both helpers log and swallow their own exceptions, so initialize completes even when
		// density or plugin setup fails.
		initializeViewDensityHelper();
		initializeContainerExtensionPlugins();

		logger.debug("WorkbenchView: initialize() : end");
	}

	/**
	 * Creates and configures a new WebView the same way as the first part of initialize and stores
	 * it in webView. It neither adds the WebView to this layout nor chooses a splash provider.
	 */
	private void setupWebView() {

		if (WorkbenchSettings.getBooleanSetting("clearCache.onExit", true)) {
			clearWebViewCache(false);
		}

		webView = new WebView(Application.getContext());
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setScrollbarFadingEnabled(false);

		if (PropertyReader.getBooleanProperty("disable.workbench.vertical.scrollbar", false)) {
			webView.setVerticalScrollBarEnabled(false);
		}
		if (PropertyReader.getBooleanProperty("disable.workbench.horizontal.scrollbar", false)) {
			webView.setHorizontalScrollBarEnabled(false);
		}

		this.chromeClient = new FullscreenVideoChromeClient();
		this.chromeClient.setActivity(this.activity.getActivity());
		this.webView.setWebChromeClient(this.chromeClient);

		javascriptInterface = new WorkbenchJavaScriptInterface(this);
		this.webView.addJavascriptInterface(javascriptInterface, "workbench");

		webView.setClickable(true);
		webView.setWebViewClient(new WorkbenchWebViewClient(this));

		final WebSettings settings = webView.getSettings();

		settings.setSavePassword(false);
		settings.setSaveFormData(false);

		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);

		settings.setAllowFileAccess(true);
		settings.setAllowFileAccessFromFileURLs(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			settings.setAllowUniversalAccessFromFileURLs(true);
		}
		boolean requireUserGestureForMediaPlayback = PropertyReader.getBooleanProperty(
				"workbench.requireUserGestureForMediaPlayback", false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !requireUserGestureForMediaPlayback) {
			settings.setMediaPlaybackRequiresUserGesture(false);
		}

		settings.setDatabaseEnabled(true);
		String databasePath = Application.getContext().getDir("database", Context.MODE_PRIVATE).getPath();
		settings.setDatabasePath(databasePath);

		settings.setDomStorageEnabled(true);

		String customAgent = "EVA/3.0.0";
		String customUA = PropertyReader.getProperty(userAgentProperty);
		if (customUA != null && customUA.length() > 0) {
			customAgent = customUA.trim();
		}
		String eva = settings.getUserAgentString() + " " + customAgent;
		settings.setUserAgentString(eva);

		this.webView.requestFocus(View.FOCUS_DOWN);
		this.webView.setOnTouchListener(new FocusOnTouchListener(this));

	}

	public void initializeViewDensityHelper() {
		try {
			logger.error("WorkbenchView: initializeViewDensityHelper() :: setting view density...");
			ViewHelper.setDensityName(this.getContext());
			logger.error("WorkbenchView: initializeViewDensityHelper() :: setting view density...done");
		} catch (Exception e) {
			logger.error("WorkbenchView: initializeViewDensityHelper() :: setting view density...exception %s", e,
					new Object[] {});
			logger.error(e);
		}
	}

	public void initializeContainerExtensionPlugins() {
		try {
			logger.error("WorkbenchView: initializeContainerExtensionPlugins() :: initiating plugin manager...");
			pluginManager.loadContainerPlugins();
			logger.error("WorkbenchView: initializeContainerExtensionPlugins() :: initiating plugin manager...success");
		} catch (Exception e) {
			logger.error("WorkbenchView: initializeContainerExtensionPlugins() :: initiating plugin manager failed %s",
					e, new Object[] {});
			logger.error(e);
		}
	}

	/**
	 * Requires currentUrl to be non-null. showLogin checks for null before calling it.
	 */
	public boolean isLoginPage() {
		return (this.currentUrl.equals(loginPageUrl) || this.currentUrl
				.equals("file:///cueme_resources/workbench/workbench-login.html"));
	}

	public boolean isApplicationPage() {
		return (this.currentUrl.equals(applicationsPageUrl) || this.currentUrl
				.equals("file:///cueme_resources/workbench/applications.html"));

	}

	/**
	 * Skips the reload when the login page is already the current screen.
	 */
	public void showLogin() {

		if (this.currentUrl == null || !isLoginPage()) {
			this.showScreen(loginPageUrl);
		}
	}

	/**
	 * Adds the resource name and type to the reason before sending it to the page's handleError. A
	 * null reason is only logged.
	 */
	public void progressInfoFailedDownload(String pResourceName, String pResourceType, ErrorObject pReason) {
		this.logger.error("WorkbenchView : progressInfoFailedDownload: pResource= %s pReason=%s", pResourceName,
				pReason);
		if (pReason != null) {
			pReason.addValue("resourceName", pResourceName);
			pReason.addValue("resourceType", pResourceType);
			this.setErrorMsg(pReason.toJSONObject());
			this.handleError();
		}
	}

	public void patchInstallationStarted() {
		this.logger.debug("WorkbenchView : patchInstallationStarted : start");
		// An empty argument array produces a call with no arguments, patchInstallationStarted().
		this.executeScript("patchInstallationStarted", new String[0]);
	}

	/**
	 * A null reason is only logged. Otherwise the module name, version and application flag are
	 * added, so the page can tell which module failed.
	 */
	public void unistallFailed(String pModuleName, String pModuleVersion, boolean isApplication, ErrorObject pReason) {
		this.logger.debug("WorkbenchView : uninstallFailed - reason : " + pReason);
		if (pReason != null) {
			pReason.addValue("isApplication", isApplication);
			pReason.addValue("name", pModuleName);
			pReason.addValue("version", pModuleVersion);
			this.setErrorMsg(pReason.toJSONObject());
			this.handleError();
		}
	}

	public synchronized void setErrorMsg(JSONObject errMsg) {
		this.errorMsg = errMsg;
		this.logger.debug("setErrorMsg - errormsg::%s", errMsg);

	}

	public void startDMServerDelayTracker() {

		logger.debug(
				"WorkbenchView : startDMServerDelayTracker() : begin : monitorAppLaunchDelay=%s configuredServerDelayLimit=%s",
				monitorLaunchDelay, serverDelayLimit);

		// monitorLaunchDelay is a way of one time tracking of this timer
		if (monitorLaunchDelay && serverDelayLimit > 0) {

			// Any earlier timer is cancelled first, so at most one DmServerDelayTask is pending.
			cancelDmServerDelayTracker();

			logger.debug("WorkbenchView : startDMServerDelayTracker() : starting timerTask...");
			// Set to false before scheduling, so later calls log and return. For example, with a
			// limit of 30000 the task fires 30 seconds after the first call unless
			// hideSnackbarMessage cancels it first.
			monitorLaunchDelay = false;
			dmDelayTask = new DmServerDelayTask(this);
			dmDelayTimer = new Timer();
			dmDelayTimer.schedule(dmDelayTask, serverDelayLimit);
			logger.debug("WorkbenchView : startDMServerDelayTracker() : starting timerTask...done");
		}

	}

	/**
	 * Timer.cancel drops the pending task. The field is set to null so a second cancel does
	 * nothing.
	 */
	public void cancelDmServerDelayTracker() {
		if (dmDelayTimer != null) {
			logger.debug("WorkbenchView : cancelDmServerDelayTracker() : cancelling timer...");
			dmDelayTimer.cancel();
			dmDelayTimer = null;
			logger.debug("WorkbenchView : cancelDmServerDelayTracker() : cancelling timer...done");
		}
	}

	public int getCheckForUpdatesCounts() {
		return this.checkForUpdatesCount;
	}

	/**
	 * Needs API 23 or later, no suppression, and no snackbar already shown. ShowSnackbarRunnable
	 * builds the snackbar on the UI thread.
	 */
	public void showSnackbarMessage(String message) {
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && !snackbarSuppressed && snackbar == null) {
			Application.runOnUiThread(new ShowSnackbarRunnable(this, message));
		}

	}

	public void hideSnackbarMessage() {

		// The delay tracker is cancelled on every call, even on API levels where no snackbar is
		// ever shown.
		cancelDmServerDelayTracker();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && snackbar != null) {
			Application.runOnUiThread(new HideSnackbarRunnable(this));
		}
	}

	public boolean isApplicationRunning(String pAppName) {
		return (this.runningApps != null) && (this.runningApps.containsKey(pAppName))
				&& (this.runningApps.get(pAppName) != null);
	}

	/**
	 * Returns false and does nothing when the app has no live component. Otherwise Application
	 * shows the app's activity and the app becomes the most recent entry in appOrder.
	 */
	public boolean bringRunningApplicationForeground(String pAppName) {

		boolean isRunning = true;
		if ((this.runningApps != null) && (this.runningApps.containsKey(pAppName))
				&& (this.runningApps.get(pAppName) != null)) {// Launching a
																// running
																// application.
			Application.showAppActivity(pAppName, this, true);
			moveAppToFront(pAppName); // No need to launch if it's already
										// running.Just Bring the
										// foreground.
			logger.debug("WorkbenchJavaScriptInterface : doLaunchApplication() : brining running application to foreground.");
		} else {
			isRunning = false;
		}

		return isRunning;
	}

	/**
	 * The checks run in a fixed order, and each failure throws LaunchApplicationException with its
	 * code: marked for deletion (123), running-app limit (124), online app during an offline login
	 * (125), failed build (127). On success the component goes into runningApps, pending
	 * notifications are sent, and the name is appended to appOrder as the most recent app.
	 */
	public boolean doLaunchApplication(String pAppName, String pLaunchParams) throws LaunchApplicationException {

		logger.debug("WorkbenchJavaScriptInterface : doLaunchApplication() : begin : application : %s ::  launchParams=%s", pAppName, pLaunchParams);

		if (workbenchStorage.isAppMarkedForDeletion(pAppName, this.service.getClientId())) {
			logger.debug("WorkbenchJavaScriptInterface : doLaunchApplication() : The application is marked for delete. Cannot launch app.");
			throw new LaunchApplicationException(ErrorObject.ERROR_CODE_123.intValue());
		}
		// At the limit, the launch is either refused or the least recently used app is paused. For
		// example, with applicationLimit 2, apps A and B running and appOrder [A, B], pausing
		// saves A's state and removes A, which leaves room for the new app.
		if (runningApps.size() >= applicationLimit) {
			if (!pauseSupported) {
				logger.error("WorkbenchJavaScriptInterface : doLaunchApplication() : maximum application limit reached.");
				throw new LaunchApplicationException(ErrorObject.ERROR_CODE_124.intValue());
			}
			if (saveLruAppState() == null) {
				logger.error("WorkbenchJavaScriptInterface : doLaunchApplication() : failed to pause application. : maximum application limit reached.");
				throw new LaunchApplicationException(ErrorObject.ERROR_CODE_124.intValue());
			}
		}

		JSONObject appInfo = workbenchStorage.getAppInfo(pAppName, true);

		// An app with app_type "1" cannot be launched while the service reports an offline login.
		// getApplicationsForUser treats "0" as the offline type.
		if (this.service.isLoggedInOffline() && appInfo.optString("app_type").equalsIgnoreCase("1")) {
			logger.debug("WorkbenchJavaScriptInterface : doLaunchApplication() : The application is online application. Cannot launch app.");
			throw new LaunchApplicationException(ErrorObject.ERROR_CODE_125.intValue());
		}

		logger.debug("WorkbenchJavaScriptInterface : doLaunchApplication() : Inside launchApplication : %s", pAppName);

		try {
			WorkbenchAppLauncher launcher = new WorkbenchAppLauncher();

			// The paused flag comes from storage for the current client id. It is passed to
			// buildApplication together with the launch parameters.
			boolean isPaused = workbenchStorage.isAppPaused(pAppName, this.service.getClientId());

			ContainerServices displayComponent = launcher.buildApplication(appInfo, this.service, workbenchStorage,
					self, pLaunchParams, isPaused);

			// A null component means the app could not be built. The exception carries the restart
			// flag, which the bridge's launchApplication turns into a restart dialog.
			if (displayComponent == null) {

				LaunchApplicationException laException = new LaunchApplicationException(
						ErrorObject.ERROR_CODE_127.intValue(), "Application failed to launch",
						"Application download may not complete. Please restart the application.");
				laException.setApplicationRestartRequired(true);
				throw laException;
			}

			// This removal must come before the put. It clears any stale map and order entry and,
			// through clearAppState, the app's stored state. Running it after the put would remove
			// the new component.
			removeApplication(pAppName, true);

			this.runningApps.put(pAppName, displayComponent);

			// Runs after the put because sendAppNotifications looks the component up in
			// runningApps.
			sendAppNotifications(pAppName);

			this.appOrder.add(pAppName);

			return true;

		} catch (LaunchApplicationException laException) {
			throw laException;
		} catch (Exception e3) {
			logger.debug("WorkbenchJavaScriptInterface : doLaunchApplication() : failed to launch application=%s : exception : %s", pAppName, e3);
			logger.error(e3);
			// Any other failure becomes ERROR_CODE_127, with the exception text in the detail.
			throw new LaunchApplicationException(ErrorObject.ERROR_CODE_127.intValue(), e3.getMessage(), "Failed to launch application " + pAppName
					+ " exception : " + e3.toString());
		}
	}

	/**
	 * Handles failures like unistallFailed but without the log line. A null reason is ignored;
	 * otherwise the name, version and application flag are added before handleError.
	 */
	public void installFailed(String pModuleName, String pModuleVersion, boolean isApplication, ErrorObject pReason) {

		if (pReason != null) {

			pReason.addValue("isApplication", isApplication);
			pReason.addValue("name", pModuleName);
			pReason.addValue("version", pModuleVersion);
			this.setErrorMsg(pReason.toJSONObject());
			this.handleError();
		}

	}

	/**
	 * Opens the "url" from launchInfo with an ACTION_VIEW intent after filling its placeholders.
	 * Each "$key" is replaced by that key's login parameter, then "$AuthToken" by the service's
	 * out-params JSON when there is one. For example, "x?u=$user" with login params {"user":"u1"}
	 * becomes "x?u=u1". A blank url starts nothing.
	 */
	private void launchUrl(JSONObject launchInfo) throws JSONException {
		logger.debug("Starting activity with URL");
		String str = launchInfo.optString("url");

		if (!StringUtil.isBlankOrNull(str)) {
			JSONObject loginParams = this.service.buildLoginParams(true);
			if (JSONUtils.isNotEmpty(launchInfo)) {
				for (Iterator localIterator = loginParams.keys(); localIterator.hasNext();) {
					String str1 = (String) localIterator.next();
					str = str.replace("$" + str1, loginParams.getString(str1));
				}
			}
			// If getOutParams returns null, "$AuthToken" stays in the URL as written.
			if (str.contains("$AuthToken")) {
				JSONObject authTokenInfo = this.service.getOutParams();
				if (authTokenInfo != null) {
					str = str.replace("$AuthToken", authTokenInfo.toString());
				}
			}

			logger.debug("URL : " + str);

			// The action string is Intent.ACTION_VIEW, and the intent is started from the
			// application context.
			Intent loginIntent = new Intent("android.intent.action.VIEW");
			loginIntent.setData(Uri.parse(str));
			Application.getContext().startActivity(loginIntent);
		}
	}

	/**
	 * Builds an intent whose action is the "class" value and adds each data_attributes entry as a
	 * string extra. When login params exist, a value starting with "$" is resolved: "$AuthToken"
	 * becomes the out-params JSON and "$name" becomes that login parameter. An unknown name or a
	 * missing token is kept as written. For example, {"u":"$user","x":"plain"} with login params
	 * {"user":"u1"} gives the extras u=u1 and x=plain.
	 */
	private void handleIntentRequest(JSONObject launchInfo) throws JSONException {
		logger.debug("Starting activity with intent");
		String str = launchInfo.optString("class");
		if (StringUtil.isBlankOrNull(str)) {
			logger.debug("handleIntentRequest: No action specified.");
		} else {
			// The action is fixed here; str is reused below for the attribute values.
			Intent loginIntent = new Intent(str);
			JSONObject dataAttrib = launchInfo.optJSONObject("data_attributes");
			if (JSONUtils.isNotEmpty(dataAttrib)) {
				JSONObject loginParams = this.service.buildLoginParams(true);
				if (JSONUtils.isNotEmpty(loginParams)) {
					for (Iterator localIterator = dataAttrib.keys(); localIterator.hasNext();) {
						String str1 = (String) localIterator.next();
						str = dataAttrib.getString(str1).trim();
						if (str.startsWith("$")) {
							str = str.substring(1);
							if (str.equals("AuthToken")) {
								JSONObject authTokenInfo = this.service.getOutParams();
								if (authTokenInfo != null) {
									str = authTokenInfo.toString();
								} else {
									str = "$" + str;
								}
							} else if (loginParams.has(str)) {
								str = loginParams.getString(str);
							} else {
								str = "$" + str;
							}
						}
						loginIntent.putExtra(str1, str);
					}
				} else {
					// Without login params, "$AuthToken" is the only placeholder resolved. Other
					// values, including other "$" names, are passed unchanged.
					for (Iterator localIterator = dataAttrib.keys(); localIterator.hasNext();) {
						String str1 = (String) localIterator.next();
						str = dataAttrib.getString(str1).trim();
						if (str.equals("$AuthToken")) {
							JSONObject authTokenInfo = this.service.getOutParams();
							if (authTokenInfo != null) {
								str = authTokenInfo.toString();
							}
						}
						loginIntent.putExtra(str1, str);
					}
				}
			}
			// A blank action is logged and starts nothing. Otherwise the intent is started from
			// the application context, even when it has no extras.
			Application.getContext().startActivity(loginIntent);
		}
	}

	/**
	 * The only place currentUrl is assigned. It is set before the load is queued, so isLoginPage
	 * sees the new page at once.
	 */
	final void showScreen(String url) {

		this.currentUrl = url;
		setUrl(this.currentUrl);

		logger.debug("WorkbenchView: ShowScreen : %s", url);

	}

	private void showLoginPage() {
		this.showScreen(loginPageUrl);
	}

	private void showErrorPage() {
		this.showScreen(errorPageUrl);
	}

	/**
	 * Loads the applications page through setUrl, so currentUrl keeps the previous screen. The
	 * isApplicationPage guard therefore compares against the URL of the last showScreen call.
	 */
	private void showApplicationPage() {
		this.logger.debug("WorkbenchView : showApplicationPage");

		if (!isApplicationPage())
			this.setUrl(applicationsPageUrl);

	}

	/**
	 * Requires errorMsg to be set, because toString is called on it. The page's handleError
	 * receives the error JSON, and the field is then cleared so workbenchReady does not send it
	 * again.
	 */
	public void handleError() {
		this.logger.debug("WorkbenchView : handleError");
		this.executeScript("handleError", new String[] { this.errorMsg.toString() });
		this.setErrorMsg(null);

	}

	/**
	 * displayOnCurrentPage matters only on the login page, where the error is shown in place; on
	 * other pages the two-argument form decides. For example, handleConnectionError passes page 2
	 * and true: on the login page the page's handleError runs, and on any other page the error
	 * page loads.
	 */
	public void showErrorMsg(JSONObject error, int pageId, boolean displayOnCurrentPage) {

		hideSnackbarMessage();

		if (displayOnCurrentPage && isLoginPage()) {
			this.setErrorMsg(error);
			this.handleError();
		} else {
			this.showErrorMsg(error, pageId);
		}

	}

	/**
	 * A device login or page id 2 loads the error page. Otherwise, away from the login page, the
	 * login page loads and the error stays in errorMsg, which workbenchReady later passes to the
	 * page's ready call. On the login page, handleError sends the error straight away.
	 */
	public void showErrorMsg(JSONObject error, int pageId) {

		hideSnackbarMessage();
		this.setErrorMsg(error);

		if ((this.deviceLogin) || (pageId == 2)) {
			this.showScreen(errorPageUrl);
		} else {

			if (!isLoginPage()) {

				this.showScreen(loginPageUrl);

			} else {
				this.handleError();
			}
		}
	}

	/**
	 * Each argument becomes a JSON value or a quoted string. The call is wrapped in a check that
	 * the function exists on window, so a page without that function ignores it. For example,
	 * ("updateComplete", "[\"a\"]", "no") yields
	 * javascript:if(window.updateComplete){updateComplete(["a"],"no");}.
	 */
	final void executeScript(String methodName, String... params) {

		this.logger.debug("WorkbenchView : executeScript() : begin: jsmethod=%s", methodName);

		String parameters = "";
		if (params.length > 0) {
			for (int i = 0; i < params.length; i++) {
				String param = params[i];
				// A null argument is written as the literal null. An empty string becomes "" and
				// is still passed, so new String[] { "" } calls the function with one empty-string
				// argument.
				if (param == null) {
					parameters += "null";
				} else {
					parameters += toScriptArgument(param);
				}

				if (i != params.length - 1) {
					parameters += ",";
				}
			}
		}

		String script = "javascript:if(window." + methodName + "){" + methodName + "(" + parameters + ");}";
		this.logger.debug("WorkbenchView : executeScript() : constructed script : %s", script);
		executeJavascript(script);
		this.logger.debug("WorkbenchView : executeScript() : end");
	}

	/**
	 * Text wrapped in braces or brackets is parsed and re-serialised, so it reaches the script as
	 * an object or array. Anything else is quoted, including numbers and text that fails to parse.
	 * For example, "{\"a\":1}" stays an object, while "{a b}" and "42" arrive as strings.
	 */
	private static String toScriptArgument(String param) {
		try {
			if (param.startsWith("{") && param.endsWith("}")) {
				return new JSONObject(param).toString();
			}
			if (param.startsWith("[") && param.endsWith("]")) {
				return new JSONArray(param).toString();
			}
		} catch (JSONException e) {
			// not JSON, passed as a string literal below
		}
		return JSONObject.quote(param);
	}

	/**
	 * Callable from any thread. The script is queued on the activity's UI thread through
	 * EvaluateScriptRunnable.
	 */
	void executeJavascript(String javascript) {
		activity.runOnUiThread(new EvaluateScriptRunnable(this, javascript));
	}

	/**
	 * The result callback is null, so return values are dropped. Exceptions are logged and not
	 * rethrown.
	 */
	private void evaluateScript(String script) {

		try {
			webView.evaluateJavascript(script, null);
		} catch (Exception e) {
			logger.error("WorkbenchView : internal_executeScript_sync() : executing script failed : exception : %s ",
					e, new Object[] {});
		}

	}

	/**
	 * Lets the page run its own pre-logout handler when it defines one. Otherwise the page calls
	 * the bridge's logout directly.
	 */
	public void onPreLogout() {

		logger.debug("WorkbenchView: onPreLogout() : begin : page=%s ", webView.getUrl());

		String script = "javascript:if(nordalia.internal_onPreLogout){nordalia.internal_onPreLogout();}else{window.workbench.logout();}";
		this.executeJavascript(script);

		logger.debug("WorkbenchView: onPreLogout() : end");
	}

	public void onPostLogout() {

		logger.debug("WorkbenchView: onPostLogout() : begin");

		String script = "javascript:if(nordalia.internal_onPostLogout){nordalia.internal_onPostLogout();}";
		this.executeJavascript(script);

		logger.debug("WorkbenchView: onPostLogout() : end");

	}

	/**
	 * The task runs on a new thread so the caller is not blocked. It receives only stateData, not
	 * the name argument.
	 */
	public void onApplicationStateChange(String applicationName, JSONObject stateData) {

		Runnable task = new ApplicationStateChangeTask(this, stateData);
		new Thread(task).start();

	}

	/**
	 * The client info is Base64-encoded without line breaks so it fits inside a single-quoted
	 * script literal. The raw JSON assignment is used only when encoding failed and base64 is
	 * still null.
	 */
	public void setCuemeInfo() {
		logger.debug("WorkbenchView : setCuemeInfo() : begin");

		String cuemeInfoJson = this.service.getClientInfo().toString();

		String base64 = null;
		try {
			base64 = Base64.encodeToString(cuemeInfoJson.getBytes("utf-8"), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e2) {
			logger.error("WorkbenchView : setCuemeInfo() : 'utf-8' charset not found. trying with default. %s", e2,
					new Object[] {});
			try {
				base64 = Base64.encodeToString(cuemeInfoJson.getBytes("utf-8"), Base64.NO_WRAP);
			} catch (Exception e) {
				logger.error("WorkbenchView : setCuemeInfo() : attempt#2 exception. %s", e2, new Object[] {});
			}
		}

		String script = "javascript:nordalia.cuemeInfo=" + cuemeInfoJson + ";";
		if (base64 != null) {
			script = "javascript:nordalia.setCuemeInfoBase64('" + base64 + "');";
		}

		this.executeJavascript(script);

		logger.debug("WorkbenchView : setCuemeInfo() : end");
	}

	/**
	 * Assigns the login parameters to the page as an object literal. If building them throws, the
	 * exception is logged and no script is sent.
	 */
	public void setAuthInfo() {

		logger.debug("WorkbenchView : setAuthInfo() : begin");

		try {
			JSONObject initParams = this.service.buildLoginParams(false);
			String initParamsJson = (initParams != null ? initParams.toString() : "");
			String script = "javascript:nordalia.cuemeAuthInfo=" + initParamsJson + ";";
			this.executeJavascript(script);
		} catch (Exception e) {
			logger.error("WorkbenchView: setAuthInfo() :  exception %s", e, new Object[] {});
		}

		logger.debug("WorkbenchView : setAuthInfo() : end");

	}

	public void setAuthTokenInfo() {
		logger.debug("WorkbenchView: setAuthTokenInfo");

		try {
			JSONObject authToken = this.service.getOutParams();
			String authTokenJson = (authToken != null ? authToken.toString() : "");
			String script = "javascript:nordalia.cuemeAuthTokenInfo=" + authTokenJson + ";";
			this.executeJavascript(script);
		} catch (Exception e) {
			logger.error("WorkbenchView: setAuthTokenInfo() :  exception %s", e, new Object[] {});
		}

	}

	/**
	 * Delivers a stored deep link once. The field is cleared after the script is queued, and an
	 * exception leaves the link stored for a later call. Nothing happens when no link is pending.
	 */
	public void setContainerLaunchData() {
		logger.debug("WorkbenchView : setContainerLaunchData() : begin");
		if (pendingDeepLink != null) {
			try {
				String script = "javascript:nordalia.cuemeContainerLaunchData=" + pendingDeepLink.toString()
						+ ";";
				this.executeJavascript(script);
				pendingDeepLink = null; // handed over once
			} catch (Exception e) {
				logger.error("WorkbenchView: setContainerLaunchData() :  exception %s", e, new Object[] {});
			}
			logger.debug("WorkbenchView : setContainerLaunchData() : end");
		}
	}

	/**
	 * Calls handleDeeplink without the window guard that executeScript adds, passing the JSON
	 * object as a literal.
	 */
	public void handleDeepLinkData(JSONObject deepLinkInfo) {
		logger.debug("WorkbenchView: handleDeepLinkData() : begin");
		if (deepLinkInfo != null) {
			try {
				String script = "javascript:handleDeeplink(" + deepLinkInfo.toString() + ");";
				this.executeJavascript(script);
			} catch (Exception e) {
				logger.error("WorkbenchView: handleDeepLinkData() :  exception %s", e, new Object[] {});
			}
			logger.debug("WorkbenchView: handleDeepLinkData() : end");
		}
	}

	/**
	 * Clearing the bridge's in-progress name lets the same app be launched again at once, without
	 * waiting for the cooldown reset.
	 */
	public void backToLandingPage() {
		this.logger.debug("WorkbenchView : backToLandingPage() : begin");
		this.javascriptInterface.mLaunchAppName_ = null;
		this.executeScript("backToLandingPage", new String[] { "" });
		this.logger.debug("WorkbenchView : backToLandingPage() : end");
	}

	public void updatesAvailable(String updates) {

		logger.debug("WorkbenchView : updatesAvailable() : begin : listOfUpdates=%s", updates);
		this.executeScript("updatesAvailable", new String[] { updates });
		logger.debug("WorkbenchView : updatesAvailable() : end");
	}

	/**
	 * Hiding the snackbar also stops the delay tracker. The app array script is queued before the
	 * noUpdatesAvailable call, so the page's list is refreshed first.
	 */
	public void noUpdatesAvailable() {

		hideSnackbarMessage();
		updateAppArray();
		logger.debug("No updates available");
		this.executeScript("noUpdatesAvailable", new String[] { "" });

	}

	public void startingUpdate() {
		logger.debug("WorkbenchView: startingUpdate()");
		this.executeScript("startingUpdate", new String[] { "" });
	}

	/**
	 * getApplications returns null when the user has no apps, in which case the assignment sets
	 * appArray to null instead of an empty array.
	 */
	public void updateAppArray() {
		logger.debug("WorkbenchView : updateAppArray() : begin");
		String script = "javascript:nordalia.appArray=" + this.javascriptInterface.getApplications() + ";";
		this.executeJavascript(script);
		logger.debug("WorkbenchView : updateAppArray() : end");
	}

	public void containerUpdateInProgress() {
		logger.debug("containerUpdateInProgress called.");
		this.executeScript("containerUpdateInProgress", new String[] { "" });

	}

	/**
	 * There are three outcomes. A workbench restart sends "yes" and returns without refreshing the
	 * list. A framework restart refreshes and restarts all bundles, then refreshes the app array
	 * and sends "no". With neither restart, the app array is refreshed and "no" is sent. A failure
	 * while restarting bundles is logged and still ends with "no".
	 */
	public void updateComplete(String list, boolean felixRestartNeeded, boolean workbenchRestartNeeded) {

		logger.debug("WorkbenchView: updateComplete: felix restart= %s workbenchRestart %s appList=%s",
				felixRestartNeeded, workbenchRestartNeeded, list);

		try {
			
			if (workbenchRestartNeeded) {
				// we dont need to refresh here, since app is going to exit.
				logger.debug("WorkbenchView: updateComplete: workbench restart is required");
				this.executeScript("updateComplete", new String[] { list, "yes" });
				return;
			} else if (felixRestartNeeded) {
				logger.debug("WorkbenchView: updateComplete:: Refresh the bundles.");
				Launcher.refreshAllBundles();
				Launcher.startAllBundles();
			}

		} catch (Exception ex) {

			logger.error("Restarting application failed. %s", ex.getMessage());
		}

		updateAppArray();
		this.executeScript("updateComplete", new String[] { list, "no" });
	}

	/**
	 * Sizes are passed as text, so the page receives the byte count as a quoted string, for
	 * example "2048".
	 */
	public void progressInfoStartingDownload(String pResourceName, String pResourceType, int pTotalBytes) {
		this.logger.debug("WorkbenchView: progressInfoStartingDownload : %s, resource type : %s , total bytes : %d",
				pResourceName, pResourceType, pTotalBytes);
		this.executeScript("progressInfoStartingDownload", new String[] { pResourceName, pResourceType, "" + pTotalBytes });
	}

	public void progressInfoChunkDownloaded(int pBytes) {
		this.logger.debug("WorkbenchView: progressInfoChunkDownloaded : %d", pBytes);
		this.executeScript("progressInfoChunkDownloaded", new String[] { "" + pBytes });
	}

	public void progressInfoFinishedDownload(String pResourceName, String pResourceStatus) {
		this.logger.debug("WorkbenchView: progressInfoFinishedDownload :%s , type:%s ", pResourceName, pResourceStatus);
		this.executeScript("progressInfoFinishedDownload", new String[] { pResourceName, pResourceStatus });
	}

	/**
	 * Nothing here clears this flag once it is set; from then on, every two-argument showErrorMsg
	 * loads the error page.
	 */
	public void setDeviceLogin() {

		this.deviceLogin = true;
	}

	/**
	 * Only error codes 102 and 104 are handled, by showing the error through showErrorMsg with
	 * page 2. A reason without errorCode reads as 0 and returns false, so the caller can handle
	 * it.
	 */
	public boolean handleConnectionError(JSONObject pReason) {
		boolean handled = false;
		this.logger.debug("WorkbenchView: handleConnectionError :: %s", pReason);
		int errorCode = pReason.optInt("errorCode", 0);
		if ((errorCode == ErrorObject.ERROR_CODE_102.intValue())
				|| (errorCode == ErrorObject.ERROR_CODE_104.intValue())) {
			
			this.showErrorMsg(pReason, 2, true);
			handled = true;
		} else {
			logger.debug("handleConnectionError :: return false");
		}

		return handled;
	}

	/**
	 * Unhandled connect failures are only logged; no page is shown.
	 */
	public void connectFailed(JSONObject pReason) {

		if (!this.handleConnectionError(pReason)) {
			logger.debug("WorkbenchView: connnectFailed - reason : %s", pReason);
		}
	}

	/**
	 * Unhandled authentication failures go to showErrorMsg with page 0. That loads the login page,
	 * or shows the error in place on it, unless a device login is active.
	 */
	public void authenticateFailed(JSONObject pReason) {

		if (!this.handleConnectionError(pReason)) {
			logger.debug("WorkbenchView: authenticateFailed - reason : %s", pReason);
			this.showErrorMsg(pReason, 0);
		}
	}

	public void updateXmlFailed(JSONObject refErrorObject) {
		logger.debug("WorkbenchView: updateXmlFailed - reason : %s", refErrorObject);
		this.showErrorMsg(refErrorObject, 0);
	}

	/**
	 * Unhandled registration failures use page 2, which always loads the error page.
	 */
	public void registerDeviceFailed(JSONObject pReason) {

		logger.debug("WorkbenchView: registerDeviceFailed - reason : %s, current page : %s", pReason, this.currentUrl);
		if (!this.handleConnectionError(pReason)) {
			logger.debug("WorkbenchView: registerDeviceFailed - show error page.");
			this.showErrorMsg(pReason, 2);
		}
	}

	/**
	 * A null status calls doOfflineAuthentication with no arguments. Otherwise the status JSON is
	 * passed as an object.
	 */
	public void getOfflineAccessCode(JSONObject status) {
		hideSnackbarMessage();
		if (status != null) {

			this.executeScript("doOfflineAuthentication", new String[] { status.toString() });
		} else {
			this.executeScript("doOfflineAuthentication", new String[0]);
		}
	}

	public void offlineAuthenticationFailed(String pUserName, JSONObject pReason) {
		hideSnackbarMessage();
		this.authenticateFailed(pReason);
	}

	public void offlineAuthenticationSuccess(String pUserName) {
		hideSnackbarMessage();
		this.showApplicationPage(); // After new device and subsequent offline
									// login we will be taking to applications
									// page.
	}

	/**
	 * The configuration is reloaded before the applications page is shown.
	 */
	public void registeredDevice() {
		logger.debug("WorkbenchView :: registered device");
		this.wbAppContext.loadConfig();
		this.showApplicationPage();
	}

	public void setUrl(String url) {
		if (url != null) {
			if (url.startsWith("resource://")) {

				url = url.replace("resource://", "file:///cueme_resources/");
				logger.debug("WorkbenchView : url sarts with resource,hence changing to file : %s", url);
			}
			logger.debug("WorkbenchView: setUrl :: url : %s", url);
			activity.runOnUiThread(new LoadUrlTask(this, url));
		}
	}

	public void displayDialog(String message) {
		activity.runOnUiThread(new MessageDialogTask(this, message));
	}

	public void authenticateWithServer(String userName, String pAuthentication_Url) {
		// The task is posted to the UI thread, and the log line is written without waiting for it.
		activity.runOnUiThread(new AuthenticationUrlTask(this, userName, pAuthentication_Url));
		logger.debug("WorkbenchView :: authenticateWithServer:: Authentication Required : %s", userName);
	}

	/**
	 * Stores the user for the page, then loads the error page. The cause stays in errorMsg until
	 * workbenchReady or handleError sends it.
	 */
	public void showUserMismatchScreen(String userName, JSONObject cause) {
		logger.debug("WorkbenchView: showUserMismatchScreen: Logged in user : %s", userName);
		this.mismatchedUser = userName;
		this.setErrorMsg(cause);
		this.showScreen(errorPageUrl);
	}

	/**
	 * The code and description become an ErrorObject, whose JSON is sent to the page at once.
	 */
	public void appLaunchError(String pAppName, String description, Integer pErrorCode) {

		ErrorObject errorObject = new ErrorObject(pErrorCode);
		errorObject.setReason(description);
		this.setErrorMsg(errorObject.toJSONObject());
		this.handleError();

	}

	/**
	 * Passes any pending error as the argument of the page's ready call, and clears the field in
	 * both cases.
	 */
	public void workbenchReady() {
		logger.debug("WorkbenchView: WorkbenchReady  ");

		if (this.errorMsg != null) {
			this.executeScript("nordaliaReady", new String[] { this.errorMsg.toString() });
		} else {
			this.executeScript("nordaliaReady", new String[0]);
		}

		this.setErrorMsg(null);
	}

	/**
	 * Sends the workbench's own notifications with status "U" to the page when there are any. Each
	 * running app then receives its own through sendAppNotifications. Apps that start later
	 * receive theirs when doLaunchApplication runs.
	 */
	public void sendUnreadNotif() {

		logger.debug("WorkbenchView: getNotifComplete");
		try {

			JSONArray unread = service.getNotifications("WorkbenchApplication", "U", false);
			if (JSONUtils.isNotEmpty(unread)) {
				executeScript("notificationsAvailable", new String[] { unread.toString() });
			}

			if (this.runningApps.isEmpty()) {
				logger.debug("NO apps are active. Notifications will be delivered when app is started.");
			} else {

				for (Iterator localIterator = this.runningApps.keySet().iterator(); localIterator.hasNext();) {
					String app = (String) localIterator.next();
					sendAppNotifications(app);
				}

			}

		} catch (Exception e) {
			logger.error(e);
		}
	}

	/**
	 * The app must be in runningApps. The array is wrapped as {"Notification": [...]} and raised
	 * on the component; a missing component or any other failure is logged.
	 */
	private void sendAppNotifications(String pApp) {
		try {
			JSONArray unreadApp = this.notificationStorage.getNotificationsByAppName(pApp, "U");
			if (JSONUtils.isNotEmpty(unreadApp)) {
				logger.debug("Sending Notif for App : %s", pApp);

				JSONObject notification = new JSONObject();
				notification.put("Notification", unreadApp);
				ContainerServices component = (ContainerServices) this.runningApps.get(pApp);
				component.raiseHandleMessageRequest("Notification", notification);
			}
		} catch (Exception e1) {
			logger.error("ERROR : Send Notif failed for App : %s", e1, new Object[] { pApp });
		}
	}

	/**
	 * The same notification object goes to every running app under the name "TSR". One try
	 * surrounds the whole loop, so an exception from one app ends delivery to the apps after it.
	 */
	public void deliverTSRNotifications(JSONObject notification) {

		try {
			for (Iterator localIterator = this.runningApps.keySet().iterator(); localIterator.hasNext();) {
				String app = (String) localIterator.next();
				logger.debug("Sending TSR Notif for App : %s", app);
				ContainerServices component = (ContainerServices) this.runningApps.get(app);
				component.raiseHandleMessageRequest("TSR", notification);
			}
		} catch (Exception e1) {
			logger.error("ERROR : Send Notif failed for App : %s", e1, new Object[] { notification });
		}

	}

	/**
	 * Returns the live key view of runningApps rather than a copy, so later launches and exits
	 * show through it.
	 */
	public Set getOpenAppsList() {
		return this.runningApps.keySet();
	}

	/**
	 * Stored component state is cleared and notification storage is closed before the map is
	 * emptied and Application is told to clean up.
	 */
	public void cleanup() {
		this.logger.debug("WorkbenchView: cleanUp ");
		this.workbenchStorage.clearAppCompState();
		this.notificationStorage.close();
		this.runningApps.clear();
		Application.cleanUp(this);
	}

	/**
	 * Asks the chrome client whether fullscreen video is currently showing.
	 */
	public boolean isCustomViewConfigured() {
		return this.chromeClient.isCustomViewShowing();
	}

	public void onHideCustomView() {
		this.chromeClient.onHideCustomView();
	}

	/**
	 * The page's auth token is refreshed first, then setOnlineMode receives the flag as a string,
	 * for example "true". Each running app receives {"authToken": ...}. A failure stops the loop
	 * and is logged.
	 */
	public void setOnlineMode(boolean online) {
		logger.debug("WorkbenchView: setOnlineMode: ");

		executeJavascript("javascript:nordalia.cuemeAuthTokenInfo=" + this.service.getOutParams() + ";");
		executeScript("setOnlineMode", new String[] { String.valueOf(online) });

		if (MapUtils.isNotEmpty(this.runningApps)) {

			try {
				JSONObject data = new JSONObject();
				data.put("authToken", this.service.getOutParams());
				for (Iterator localIterator = this.runningApps.values().iterator(); localIterator.hasNext();) {
					ContainerServices displayComponentRef = (ContainerServices) localIterator.next();
					displayComponentRef.raiseHandleMessageRequest("setOnlineMode", data);
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}
	}

	public void setOfflineAccessCodeComplete() {
		logger.debug("WorkbenchView: setOfflineAccessCodeComplete: ");

		executeScript("setOfflineAccessCodeComplete", new String[] { "" });

	}

	public void onResumeOfActivity() {
		logger.debug("WorkbenchView: onActivityResume: ");
		// While a logout is in progress, the page is not told about foreground or background
		// changes.
		if (!isLogoutInProgress()) {
			this.executeScript("onForeground", new String[] { "" });
		}
	}

	public void onPauseOfActivity() {

		logger.debug("WorkbenchView: onPauseOfActivity: ");
		if (!isLogoutInProgress()) {

			this.executeScript("onBackground", new String[] { "" });
		}

	}

	/**
	 * Must be set before doLaunchApplication, getApplicationsForUser or cleanup runs, because they
	 * use it without a null check.
	 */
	public void setWorkbenchStorage(WorkbenchStorage _workbenchStorage) {
		this.workbenchStorage = _workbenchStorage;
	}

	public void showWipeDialog() {
		this.activity.showWipeDialog();
	}

	public void showWorkbench(boolean refresh) {
		logger.debug("WorkbenchView -show workbench called ");

		// Bring container to foreground.
		Intent workbenchIntent = new Intent(Application.getContext(), activity.getActivity().getClass());
		// REORDER_TO_FRONT brings an existing workbench activity forward instead of starting
		// another one. Application is told to ignore the pause before the switch.
		workbenchIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		Application.setIgnorePause(true, this);
		Application.getContext().startActivity(workbenchIntent);

		if (refresh) {
			this.refreshNotifications();
		}
	}

	public boolean isLogoutInProgress() {
		return service.isLogoutInProgress();

	}

	public void logoutWorkbench() {
		this.service.beginLogout();
	}

	/**
	 * Synchronized on this view. The components are copied and runningApps is cleared before any
	 * exit runs, so exit callbacks that touch the map cannot disturb the loop. Each exit has its
	 * own try, so one failure does not stop the rest.
	 */
	public synchronized void exitAllApplications() {
		this.logger.debug("WorkbenchView : exitAppApplications() : Begin");

		Application.setIgnorePause(true, this);
		if ((this.runningApps != null) && (this.runningApps.size() > 0)) {
			this.logger.debug("WorkbenchView : exitAppApplications() : No of apps running : %d", this.runningApps.size());

			Vector components = new Vector();

			for (Iterator it = this.runningApps.values().iterator(); it.hasNext();) {

				ContainerServices component = (ContainerServices) it.next();

				components.add(component);
			}

			this.runningApps.clear();

			for (int i = 0; i < components.size(); i++) {

				String appName = null;
				try {

					appName = ((ContainerServices) components.get(i)).getAppLogName();

					this.logger.debug("-------------------------------------------------------------------");
					this.logger.debug("WorkbenchView : exitAppApplications() :  exiting application : %s ... ",
							appName);
					((ContainerServices) components.get(i)).exitApplication();

					this.logger.debug("WorkbenchView : exitAppApplications() :  exiting application : %s ... done",
							appName);

				} catch (Exception e) {
					this.logger.debug(
							"WorkbenchView : exitAppApplications() :  exiting application : %s ... exception %s",
							appName, e);

				}
			}
		}

		// Runs whether or not any app was running, unless clearCache.onLogout is false.
		if (WorkbenchSettings.getBooleanSetting("clearCache.onLogout", true)) {
			clearWebViewCache(false);
		}

		this.logger.debug("WorkbenchView : exitAppApplications() : End");
	}

	/* Handle events coming from no web sources. i.e Application module. */
	@Override
	public void handleCuemeEvent(JSONObject messageData) {
		logger.debug("WorkbenchView - handleCuemeEvent event=%s", messageData);

		String eventName = messageData.optString("name");
		logger.debug("WorkbenchView - handleCuemeEvent eventName=%s", eventName);

		// Event names are matched ignoring case. An unknown name is only logged.
		if (StringUtil.equalsIgnoreCase(eventName, "appViewsDestroyed")) {
			// exit application.

			String appName = messageData.optString("appName");

			logger.debug("WorkbenchView - handleCuemeEvent all views for app %s are destroyed, so exiting application",
					eventName);

			if (StringUtil.isNotBlank(appName)) {
				// The entry is removed first, and the component is exited only when one was found.
				// removeApplication then drops the app from appOrder and clears its stored state,
				// after which the workbench is shown with refreshed notifications.
				ContainerServices displayComponentRef = (ContainerServices) runningApps.remove(appName);
				if (displayComponentRef != null) {
					displayComponentRef.exitApplication();
				}

				removeApplication(appName, true);
				showWorkbench(true);
			}
		} else if (StringUtil.equalsIgnoreCase(eventName, "allAppViewsDestroyed")) {
			// exit application.

			logger.debug("WorkbenchView - handleCuemeEvent all views for all app are destroyed, so going to show workbench",
					eventName);

			logger.debug("handleCuemeEvent mlogout=" + false);

			// Every component is exited first. The map and the order are cleared only when at
			// least one app was registered, and the workbench is shown at the end in every case.
			for (Iterator localIterator = this.runningApps.values().iterator(); localIterator.hasNext();) {
				ContainerServices displayComponentRef = (ContainerServices) localIterator.next();
				displayComponentRef.exitApplication();
			}

			if (this.runningApps.size() > 0) {
				this.runningApps.clear();
				this.appOrder.clear();
				showWorkbench(false);
			}
			logger.debug("WorkbenchView - handleCuemeEvent all views for all app are destroyed, so going to show workbench.");
			showWorkbench(false);
		} else if (StringUtil.equalsIgnoreCase(eventName, "swipeDetected")) {

			try {
				// The "context" entry must hold the CuemeActivityDelegate object itself. A missing
				// entry throws JSONException, which is logged.
				CuemeActivityDelegate context = (CuemeActivityDelegate) messageData.get("context");
				logger.debug("WorkbenchView - handleCuemeEvent :: Swipe Detected .");
				showSwipeDialog(context);
			} catch (JSONException e) {
				logger.error(e);
			}

		} else if (StringUtil.equalsIgnoreCase(eventName, "appStateChange")) {

			try {

				String appName = messageData.optString("appName");

				String appState = messageData.optString("newState");

				// States apply only to an app with a live component in runningApps. Any other name
				// is ignored without a log.
				if (StringUtil.isNotBlank(appName)) {

					ContainerServices displayComponentRef = (ContainerServices) this.runningApps.get(appName);
					if (displayComponentRef != null) {
						JSONObject cuemeEvent = new JSONObject();
						JSONUtils.addValue(cuemeEvent, "appName", appName, logger);

						// App foreground and background states are passed to the component and
						// also reported through onApplicationStateChange, with state "foreground"
						// or "background".
						if (appState.equalsIgnoreCase("onAppForeground")) {

							displayComponentRef.raiseHandleMessageRequest("onAppForeground", cuemeEvent);

							try {
								logger.debug(
										"WorkbenchView : handleCuemeEvent() :  Notifying workbench about application : %s  foreground state",
										appName);
								JSONObject data = new JSONObject();
								String foregroundState = "foreground";
								data.putOpt("state", foregroundState);
								data.putOpt("applicationName", appName);
								onApplicationStateChange(appName, data);

								logger.debug(
										"WorkbenchView : handleCuemeEvent() :  Notifying workbench about application : %s  foreground state done",
										appName);
							} catch (Exception e4) {
								logger.error(
										"WorkbenchView : handleCuemeEvent() :  Notifying workbench about application : %s  foreground state exception",
										appName, e4);
							}

						} else if (appState.equalsIgnoreCase("onAppBackground")) {

							displayComponentRef.raiseHandleMessageRequest("onAppBackground", cuemeEvent);

							try {
								logger.debug(
										"WorkbenchView : handleCuemeEvent() :  Notifying workbench about application : %s  background state",
										appName);
								JSONObject data = new JSONObject();
								String foregroundState = "background";
								data.putOpt("state", foregroundState);
								data.putOpt("applicationName", appName);
								onApplicationStateChange(appName, data);

								logger.debug(
										"WorkbenchView : handleCuemeEvent() :  Notifying workbench about application : %s  background state done",
										appName);
							} catch (Exception e) {
								logger.error(
										"WorkbenchView : handleCuemeEvent() :  Notifying workbench about application : %s  background state exception",
										appName, e);
							}

						} else if (appState.equalsIgnoreCase("onContainerBackground")) {

							// Clears the clipboard when the container goes to background, if configured.
							try {
								// Off by default. When on, the primary clip is replaced with an
								// empty text clip. Any failure is logged, and the component is
								// still notified afterwards.
								boolean disableCopy = WorkbenchSettings.getBooleanSetting("disable.clipboard.copy.outside.container",
										false);
								logger.debug(
										"WorkbenchView : handleCuemeEvent()#onContainerBackground : "
												+ "container property 'disable.clipboard.copy.outside.container'="
												+ disableCopy);

								if (disableCopy) {
									logger.debug("WorkbenchView : handleCuemeEvent()#onContainerBackground : clearing clipboard data...");
									ClipboardManager clipboardManager = (ClipboardManager) activity.getActivity()
											.getSystemService(Context.CLIPBOARD_SERVICE);
									ClipData clipData = ClipData.newPlainText("text", "");
									clipboardManager.setPrimaryClip(clipData);
									logger.debug("WorkbenchView : handleCuemeEvent()#onContainerBackground : clearing clipboard data...done");
								}
							} catch (Exception ex) {
								logger.debug(
										"WorkbenchView : handleCuemeEvent()#onContainerBackground : clearing clipboard data...exception %s",
										ex);
							}

							displayComponentRef.raiseHandleMessageRequest("onContainerBackground", cuemeEvent);

							// The page hears about container background and foreground only when
							// no logout is in progress.
							if (!isLogoutInProgress()) {
								this.executeScript("onContainerBackground", new String[] { "" });
							}
						} else if (appState.equalsIgnoreCase("onContainerForeground")) {
							displayComponentRef.raiseHandleMessageRequest("onContainerForeground", cuemeEvent);
							if (!isLogoutInProgress()) {
								this.executeScript("onContainerForeground", new String[] { "" });
							}
						} else {
							logger.debug("WorkbenchView - handleCuemeEvent : not a valid state=%s", appState);
						}
					}
				}

			} catch (Exception e) {
				logger.error(e);
			}

		} else {
			logger.debug("WorkbenchView - handleCuemeEvent : not a valid eventName=%s", eventName);

		}

	}

	public void refreshNotifications() {
		logger.debug("WorkbenchView: refreshNotifications");
		// The list is built on the calling thread; only the refresh is queued on the UI thread.
		final String list = this.javascriptInterface.getApplications();

		this.activity.runOnUiThread(new RefreshNotificationsRunnable(this, list));

	}

	public void updateUserId(String pUserId) {
		Application.setUserId(this, pUserId);
	}

	/**
	 * Builds the page's app list for the current client and skips the "WorkbenchApplication"
	 * entry. It returns null when storage has no apps, and an empty array when the only entry is
	 * the workbench itself. Each entry reports offline (app_type "0"), launched (present in
	 * runningApps), paused (present in storage's paused names) and the unread count as a string.
	 */
	public JSONArray getApplicationsForUser() {

		JSONArray appArray = null;

		String userId = this.service.getClientId();
		JSONArray userApps = this.workbenchStorage.getApplications(userId);
		logger.debug("WorkbenchJavaScriptInterface : getApplications :: showing applist data : %s", userApps);
		if (!JSONUtils.isNotEmpty(userApps)) {
			logger.debug("WorkbenchJavaScriptInterface : getApplications :: No applications installed.");
		} else {
			appArray = new JSONArray();

			// Fetched once before the loop, not once per app.
			JSONArray pausedApps = getPausedAppNames();
			for (int i = 0; i < userApps.length(); i++) {
				try {
					JSONObject _app = userApps.getJSONObject(i);
					if (!_app.optString("name").equalsIgnoreCase("WorkbenchApplication")) {
						JSONObject app = new JSONObject();
						String appName = _app.optString("name");
						app.put("APP_NAME", appName);
						app.put("APP_ICON", _app.optString("icon_data"));
						app.put("APP_VERSION", _app.optString("version"));
						app.put("APP_DISPLAYNAME", _app.optString("display_name"));
						app.put("APP_DESCRIPTION", _app.optString("description"));
						app.put("APP_RELEASENOTES", _app.optString("release_notes"));

						app.put("APP_ISOFFLINE", _app.optString("app_type").equalsIgnoreCase("0"));
						app.put("APP_LAUNCHED", this.runningApps.containsKey(appName));
						app.put("IS_PAUSED", arrayContainsApp(appName, pausedApps));

						// The count is left out when notificationStorage is not set. A lookup
						// failure keeps the app in the list without a count.
						try {
							if (this.notificationStorage != null) {
								String unreadNotifications = notificationStorage.getNotificationsByAppName(appName, "U")
										.length() + "";
								app.put("APP_NOTIFICATIONS", unreadNotifications);
							}
						} catch (Exception e) {
							logger.error("WorkbenchJavaScriptInterface : getApplications :: failed to get notification size ", e,
									new Object[] {});
						}

						appArray.put(app);
					}
				} catch (JSONException e) {
					logger.error(e);
				}
			}

			// This text is built only for the log line; the array itself is returned.
			String appArrayJson = null;
			if (JSONUtils.isNotEmpty(appArray)) {
				appArrayJson = appArray.toString();
			}

			logger.debug("WorkbenchJavaScriptInterface : getApplications :: applist returned : %s", appArrayJson);
		}

		return appArray;
	}

	/**
	 * Builds a Dialog with its own WebView using the delegate context, loads the swipe page, and
	 * shows the dialog on that context's UI thread. The dialog is kept in swipeDialog because
	 * SwipeJavaScriptInterface dismisses it after the user picks an app.
	 */
	private void showSwipeDialog(final CuemeActivityDelegate context) {
		logger.debug("WorkbenchJavaScriptInterface : showSwipeDialog :: start");

		swipeDialog = new Dialog(context);
		swipeDialog.requestWindowFeature(1);

		// A local WebView, separate from the workbench's webView field.
		final WebView webView = new WebView(context);
		try {

			webView.getSettings().setJavaScriptEnabled(true);
			// Exposed to the swipe page as cuemeSwipeView.
			webView.addJavascriptInterface(new SwipeJavaScriptInterface(this), "cuemeSwipeView");
			webView.setWebViewClient(new ResourceWebViewClient(this));
			webView.loadUrl(swipeDialogUrl);

			context.runOnUiThread(new ShowWebViewDialogRunnable(this, webView));

			logger.debug("WorkbenchJavaScriptInterface : showSwipeDialog :: end");

		} catch (Exception e) {

		}

	}

	/**
	 * Compares each element as a string, exactly and case-sensitively. A null or empty array gives
	 * false.
	 */
	private static boolean arrayContainsApp(String app, JSONArray arr) {
		boolean contains = false;
		if (JSONUtils.isNotEmpty(arr)) {
			for (int i = 0; i < arr.length(); i++) {
				if (StringUtil.equals(arr.optString(i), app)) {
					contains = true;
					break;
				}
			}
		}
		return contains;
	}

	/**
	 * Queues ClearWebViewCacheRunnable on the UI thread and returns before it runs.
	 */
	public void clearWebViewCache(boolean execute) {
		logger.debug("WorkbnchView : clearWebViewCache() :  Begin");
		activity.runOnUiThread(new ClearWebViewCacheRunnable(this));
	}

	public JSONArray getPausedAppNames() {
		return workbenchStorage.getPausedAppNames(this.service.getClientId());
	}

	/**
	 * Pauses appOrder[0], the least recently used app. Its view stack is added under "x-container"
	 * to the component's own state map, and the result is saved for the client id. On success the
	 * app is removed from runningApps and appOrder while its saved state is kept. Returns the
	 * paused name, or null when saving fails or JSONException is raised. For example, with
	 * appOrder [A, B] it saves A and leaves [B].
	 */
	private String saveLruAppState() {
		logger.debug("WorkbenchView : saveStateForLRUApplicaiton :: start ");
		String appName = null;
		try {
			appName = (String) this.appOrder.get(0);
			logger.debug("appName " + appName);
			ContainerServices displayComponentSvc = (ContainerServices) this.runningApps.get(appName);
			// Application is told which app is being paused while this runs. The finally block
			// resets that to null on every path, including exceptions that escape to
			// doLaunchApplication.
			Application.setPausingAppName(self, appName);
			JSONObject statedata = new JSONObject();
			statedata.put("viewStack", JSONUtils.getJSONArray(Application.getViewStack(appName, self)));
			Map compsState = displayComponentSvc.getComponentsState();
			// A component without state gets an empty map, so the saved object holds at least the
			// x-container entry.
			if (compsState == null) {
				compsState = new HashMap();
			}
			compsState.put("x-container",
					statedata);
			statedata = new JSONObject(compsState);
			logger.debug("statedata " + statedata);
			if (workbenchStorage.saveComponentState(this.service.getClientId(), appName, statedata)) {
				// deleteFromDb is false here; with true, the state just saved would be cleared.
				removeApplication(appName, false);
			} else {
				appName = null;
			}
		} catch (JSONException e) {
			logger.error(e);
			appName = null;
		} finally {
			Application.setPausingAppName(self, null);
		}
		logger.debug("WorkbenchView : saveStateForLRUApplicaiton :: end : %s ", appName);
		return appName;
	}

	/**
	 * Removes the name from runningApps and appOrder; an absent name is accepted and logged. With
	 * deleteFromDb true, the stored state for the current client is cleared as well.
	 */
	private void removeApplication(String app, boolean deleteFromDb) {
		this.runningApps.remove(app);
		if (this.appOrder.contains(app)) {
			this.appOrder.remove(app);
		} else {
			logger.debug("doesn't contains :" + app);
		}
		if (deleteFromDb)
			workbenchStorage.clearAppState(this.service.getClientId(), app);
	}

	/**
	 * Moves the name to the end of appOrder, the most recent position. For example, [A, B, C]
	 * becomes [B, C, A]. A name not in the list is appended.
	 */
	final void moveAppToFront(String appName) {
		logger.debug("WorkbenchView : appReorder");
		this.appOrder.remove(appName);
		this.appOrder.add(appName);
	}

	/**
	 * Dispatches events raised by running apps, or by the page through sendCuemeBroadcast with a
	 * null sender. Only "cuemeBroadcast" is matched ignoring case. The launch and query branches
	 * reply through sender.raiseHandleMessageRequest, so they need a non-null sender.
	 */
	public void processCuemeContainerEvent(ContainerServices sender, JSONObject event) {

		String appName = null;

		String eventName = event.optString("eventName");
		String target = event.optString("target");
		String data = event.optString("data");

		logger.debug("WorkbenchUI : processCuemeContainerEvent : sender=%s eventName=%s target=%s data=%s",
				(sender != null ? sender.getAppType() : ""), eventName, target, data);

		if (StringUtil.equalsIgnoreCase(eventName, "cuemeBroadcast")) {

			if (StringUtil.equalsIgnoreCase(target, "CuemeContainer")) {

				// With the target CuemeContainer, the broadcast goes to the page. If data is JSON
				// with a non-blank cbType, the page receives (cbData, cbType); otherwise it
				// receives the raw data. For example, {"cbType":"t","cbData":"x"} calls
				// onCuemeBroadcast("x","t").
				JSONObject cbData = JSONUtils.getJsonObject(data, logger);
				String cbType = null;
				String cbDataValue = null;
				if (cbData != null) {
					cbType = cbData.optString("cbType", null);
					cbDataValue = cbData.optString("cbData", null);
				}

				if (StringUtil.isNotBlank(cbType)) {
					this.executeScript("onCuemeBroadcast", new String[] { cbDataValue, cbType });
				} else {
					this.executeScript("onCuemeBroadcast", new String[] { data });
				}

			} else {
				// Any other target goes to running apps and never back to the sender. A blank
				// target reaches every app, a named target reaches only that app, and the whole
				// event object is forwarded as onContainerEvent.
				Iterator it = this.runningApps.keySet().iterator();
				while (it.hasNext()) {

					appName = (String) it.next();
					ContainerServices displayComponentRef = (ContainerServices) this.runningApps.get(appName);

					if (displayComponentRef == null) {
						logger.debug("processCuemeContainerEvent:: Containersevice is null for AppName = %s.", appName);
						continue;
					}

					if (displayComponentRef == sender) {
						logger.debug("processCuemeContainerEvent:: Ignoring sender application :  %s", appName);
						continue;
					}

					logger.debug("processCuemeContainerEvent:: AppName = %s  target = %s ", appName, target);

					if (StringUtil.isBlank(target) || StringUtil.equals(target, appName)) {
						logger.debug("processCuemeContainerEvent:: raiseCuemeContainerEvent %s", event);
						displayComponentRef.raiseHandleMessageRequest("onContainerEvent", event);
					}
				}

			}

		} else if (StringUtil.equals(eventName, "launchApplication")) {

			logger.debug("WorkbenchView :  processCuemeContainerEvent()#launchApplication  appName=" + target);

			JSONObject launchData = null;
			boolean launchInBackground = false;
			// Non-JSON data, or JSON without the flag, launches the app in the foreground.
			if (JSONUtils.isJSON(data)) {
				launchData = JSONUtils.getJsonObject(data, logger);
				if (launchData != null) {
					launchInBackground = launchData.optBoolean("launchInBackground", false);
				}

			}

			String applicationName = target;
			// A running app gets a success reply either way. It is brought forward only when
			// launchInBackground is false.
			if (isApplicationRunning(applicationName)) {
				if (!launchInBackground) {

					logger.debug("WorkbenchView :  processCuemeContainerEvent() :  app '" + applicationName
							+ "' is already running. bring it to foreground...");
					bringRunningApplicationForeground(applicationName);

					logger.debug("WorkbenchView :  processCuemeContainerEvent() :  app '" + applicationName
							+ "' is already running. bring it to foreground...done");
				}

				JSONObject rsp = new JSONObject();
				JSONUtils.addValue(rsp, "eventName", "launchApplicationSuccess", logger);
				JSONUtils.addValue(rsp, "target", applicationName, logger);
				JSONUtils.addValue(rsp, "data", "Application is already running.", logger);
				sender.raiseHandleMessageRequest("onContainerEvent", rsp);

			} else {

				try {
					logger.debug("WorkbenchView :  processCuemeContainerEvent() :  launching application : "
							+ applicationName + "...");

					// The success reply goes to the sender before the "launched" state change is
					// reported.
					doLaunchApplication(applicationName, data);

					JSONObject rsp = new JSONObject();
					JSONUtils.addValue(rsp, "eventName", "launchApplicationSuccess", logger);
					JSONUtils.addValue(rsp, "target", applicationName, logger);
					JSONUtils.addValue(rsp, "data", "Application launched successfully.", logger);
					sender.raiseHandleMessageRequest("onContainerEvent", rsp);

					JSONObject appStateData = new JSONObject();
					String foregroundState = "launched";
					appStateData.putOpt("state", foregroundState);
					appStateData.putOpt("applicationName", applicationName);
					onApplicationStateChange(applicationName, appStateData);

					logger.debug("WorkbenchView :  processCuemeContainerEvent() :  launching application : "
							+ applicationName + "...done");

				} catch (LaunchApplicationException e) {
					// The exception's JSON goes back to the sender as the failure data, so the
					// error code reaches the requesting app.
					logger.debug("WorkbenchView :  processCuemeContainerEvent() :  launching application : "
							+ applicationName + "...launchApplicationException : " + e.toString());

					JSONObject rsp = new JSONObject();
					JSONUtils.addValue(rsp, "eventName", "launchApplicationFail", logger);
					JSONUtils.addValue(rsp, "target", applicationName, logger);
					JSONUtils.addValue(rsp, "data", e.toJson(), logger);
					sender.raiseHandleMessageRequest("onContainerEvent", rsp);

				} catch (Exception e) {

					logger.debug("WorkbenchView :  processCuemeContainerEvent() :  launching application : "
							+ applicationName + "...exception : " + e.toString());

					// Other failures are reported with code 127 and the exception text.
					ErrorObject errorObject = new ErrorObject(ErrorObject.ERROR_CODE_127, null, e.toString());

					JSONObject rsp = new JSONObject();
					JSONUtils.addValue(rsp, "eventName", "launchApplicationFail", logger);
					JSONUtils.addValue(rsp, "target", applicationName, logger);
					JSONUtils.addValue(rsp, "data", errorObject.toJSONObject(), logger);
					sender.raiseHandleMessageRequest("onContainerEvent", rsp);
				}
			}
		} else if (StringUtil.equals(eventName, "getActiveApplications")) {

			logger.debug("WorkbenchView : handleCuemeContainerEvent()#getActiveApplications :  sending active applications...");
			// The names come from the keys of runningApps, so this list has no launch order. The
			// bridge's getActiveApplications reads appOrder instead.
			Set apps = getOpenAppsList();
			JSONObject rsp = new JSONObject();
			JSONUtils.addValue(rsp, "eventName", "getActiveApplications", logger);
			JSONUtils.addValue(rsp, "data", new JSONArray(apps), logger);
			sender.raiseHandleMessageRequest("onContainerEvent", rsp);
			logger.debug("WorkbenchView : handleCuemeContainerEvent()#getActiveApplications :  sending active applications...done");

		} else if (StringUtil.equals(eventName, "getAllApplications")) {

			logger.debug("WorkbenchView : handleCuemeContainerEvent()#getAllApplications :  sending application list...");

			// data may be null when the user has no applications.
			JSONArray apps = getApplicationsForUser();
			JSONObject rsp = new JSONObject();
			JSONUtils.addValue(rsp, "eventName", "getAllApplications", logger);
			JSONUtils.addValue(rsp, "data", apps, logger);
			sender.raiseHandleMessageRequest("onContainerEvent", rsp);
			logger.debug("WorkbenchView : handleCuemeContainerEvent()#getAllApplications :  sending application list...done");

		} else if (StringUtil.equals(eventName, "getAppConfiguration")) {

			try {
				logger.debug("WorkbenchView : handleCuemeContainerEvent()#getAppConfiguration :  sending app configuration...");
				// The configuration is for the sender's own app, not the target; the target is
				// only echoed in the reply. The values of the components object are collected into
				// an array and their keys are dropped.
				appName = sender.getAppName();
				JSONObject appInfo = workbenchStorage.getAppInfo(appName, true);
				JSONObject comps = workbenchStorage.getComps(appInfo.optJSONArray("components"));
				JSONArray compsRefArray = new JSONArray();
				Iterator itr = comps.keys();
				while (itr.hasNext()) {
					compsRefArray.put(comps.get(itr.next().toString()));
				}

				JSONObject appConfig = new JSONObject();
				appConfig.putOpt("appInfo", appInfo);
				appConfig.putOpt("components", compsRefArray);

				JSONObject rsp = new JSONObject();
				JSONUtils.addValue(rsp, "eventName", "getAppConfiguration", logger);
				JSONUtils.addValue(rsp, "target", target, logger);
				JSONUtils.addValue(rsp, "data", appConfig, logger);
				sender.raiseHandleMessageRequest("onContainerEvent", rsp);
				logger.debug("WorkbenchView : handleCuemeContainerEvent()#getAppConfiguration :  sending app configuration...done");
			} catch (Exception e) {
				logger.error(
						"WorkbenchView :  handleCuemeContainerEvent()#getAppConfiguration : appName=%s exception %s",
						appName, e);

			}

		} else if (StringUtil.equals(eventName, "getForegroundApplication")) {
			logger.debug("WorkbenchView : handleCuemeContainerEvent()#getForegroundApplication :  sending foreground app...");
			String foregroundAppName = Application.getCurrentAppName();
			if (foregroundAppName == null || foregroundAppName.trim().equals("")) {
				foregroundAppName = appName;
			}

			JSONObject rsp = new JSONObject();
			JSONUtils.addValue(rsp, "eventName", "getForegroundApplication", logger);
			JSONUtils.addValue(rsp, "data", foregroundAppName, logger);
			sender.raiseHandleMessageRequest("onContainerEvent", rsp);
			logger.debug("WorkbenchView : handleCuemeContainerEvent()#getForegroundApplication :  sending application list...done");

		} else if (StringUtil.equals(eventName, "applicationExited")) {

			logger.debug(
					"WorkbenchView : handleCuemeContainerEvent : applicationExited event arrived :  target=" + target
							+ " data=" + data);
			try {

				logger.debug(
						"WorkbenchView : handleCuemeContainerEvent()#applicationExisted event arrived for app=%s, clean app state",
						target);
				// Stored state is kept here, unlike on the appViewsDestroyed path, which clears
				// it. A removal failure is logged, and the state change is still reported.
				removeApplication(target, false);
				logger.debug(
						"WorkbenchView : handleCuemeContainerEvent()#applicationExisted event arrived for app=%s, clean app state done",
						target);

			} catch (Exception e5) {
				logger.error(
						"WorkbenchView : handleCuemeContainerEvent()#applicationExisted event arrived for app=%s, clean app state exception",
						target, e5);
			}

			JSONObject data_ = new JSONObject();
			JSONObject data2 = null;
			// JSON data is forwarded as the state. Anything else is replaced by
			// {"state":"exited","applicationName":target}.
			if (JSONUtils.isJSON(data)) {
				data2 = JSONUtils.getJsonObject(data, logger);
			} else {
				data2 = new JSONObject();
				String state = "exited";
				try {
					data2.putOpt("state", state);
					data2.putOpt("applicationName", target);
				} catch (JSONException e) {
				}
			}

			onApplicationStateChange(target, data2);

		} else if (StringUtil.equals(eventName, "startSplash")) {

			// Splash start and stop requests from apps run on the UI thread through Application's
			// context. They are refused with an error log when the splash is disabled.
			if (!splashEnabled) {
				logger.error("WorkbenchView : handleCuemeContainerEvent()#startSplash : container splash is not enabled.");
			} else {
				Runnable task = new StartSplashRunnable(this);
				Application.getContext().runOnUiThread(task);
			}
		} else if (StringUtil.equals(eventName, "stopSplash")) {

			if (!splashEnabled) {
				logger.error("WorkbenchJavaScriptInterface : stopSplash() : container splash is not enabled.");
			} else {
				Runnable task = new StopSplashRunnable(this);
				Application.getContext().runOnUiThread(task);
			}
		}

	}

	/**
	 * Deletes every entry in the app's data directory, the parent of its cache directory, except
	 * "lib". It then shows a toast asking for a restart.
	 */
	private void clearAppData() {

		File cacheFolder = activity.getActivity().getCacheDir();
		File dataFolder = new File(cacheFolder.getParent());

		if (dataFolder.exists()) {
			String[] children = dataFolder.list();
			for (String child : children) {
				if (!child.equals("lib")) {
					FileUtils.deleteDirectory(new File(dataFolder, child));
				}
			}
		}
		Toast.makeText(
				activity.getActivity().getApplicationContext(),
				"Application data is cleared. Restart the Application",
				Toast.LENGTH_LONG).show();

	}

	/**
	 * With hide true, the first child of the delegate activity's content view becomes invisible;
	 * with false, it becomes visible again. Application's splash status is set first. Both
	 * exceptions and errors are logged rather than thrown.
	 */
	void updateSplashView(boolean hide) {
		try {

			logger.debug(
					"WorkbenchView : updateCuemeApplicationView():  begin : isSplashRunning : " + hide);
			Application.setSplashRunningStatus(hide);
			CuemeActivityDelegate context = Application.getDelegateContext();
			if (context != null) {

				ViewGroup containerView = (ViewGroup) ((ViewGroup) context
						.findViewById(android.R.id.content)).getChildAt(0);
				if (containerView != null && hide) {
					logger.debug("WorkbenchView : updateCuemeApplicationView() : making invisible...");
					containerView.setVisibility(View.INVISIBLE);
					logger.debug("WorkbenchView : updateCuemeApplicationView() : making invisible...done");
				} else {
					logger.debug("WorkbenchView : updateCuemeApplicationView() : making visible...");
					containerView.setVisibility(View.VISIBLE);
					logger.debug("WorkbenchView : updateCuemeApplicationView() : making visible...");
				}

			} else {
				logger.debug("WorkbenchView : updateCuemeApplicationView(): No application running.");
			}
		} catch (Exception ex) {
			logger.error("WorkbenchView : updateCuemeApplicationView() : exception %s", ex, new Object[] {});
			logger.error(ex);
		} catch (Throwable ex) {
			logger.error("WorkbenchView : updateCuemeApplicationView() : Throwable %s", ex, new Object[] {});
			logger.error(ex);
		}
		logger.debug("WorkbenchView : updateCuemeApplicationView(): end");

	}

	/**
	 * Does nothing when there is no provider or a splash is already running. Otherwise the splash
	 * view replaces every child of this layout and is stretched to fill it; for a video splash,
	 * transient audio focus is requested first. splashRunning and the app view's visibility follow
	 * the provider's startSplash result.
	 */
	final void startSplash() {

		logger.debug("WorkbenchView : startShowingSplash() : begin");
		if (splashProvider == null) {
			logger.debug("WorkbenchView : startShowingSplash() : No splash provider configured.");
			return;
		}

		if (splashRunning) {
			logger.debug("WorkbenchView : startShowingSplash() : splash is already playing. Do nothing.");
			return;
		}

		try {
			View splashView = splashProvider.getSplashView();
			if (splashView != null) {
				logger.debug("WorkbenchView : startShowingSplash() : starting splash...");

				this.removeAllViews();
				this.addView(splashView);
				//resize view
				splashView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
				splashView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
				
				//acquire audio focus
				IContainerSplash.SplashType splashType = splashProvider.getType();
				if (splashType == IContainerSplash.SplashType.video) {
					
					logger.error("WorkbenchView : stopShowingSplash()#video : acquiring audio focus...");
					
					try {
						logger.debug("WorkbenchView : acquireTransientAudioFocus() : acquiring audiofocus_gain_transient...");
						Context ctx = Application.getContext().getApplicationContext();
						AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
						// Requested on the music stream without a listener. releaseAudioFocus
						// abandons focus with the same null listener.
						int result = am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
						logger.debug("WorkbenchView : acquireTransientAudioFocus() : acquiring audiofocus_gain_transient...done : result=" + result);
					} catch (Exception ex) {
						logger.error("WorkbenchView : acquireTransientAudioFocus() : acquiring audiofocus_gain_transient...exception %s",
								ex, new Object[] {});
					} catch (Error ex) {
						logger.error("WorkbenchView : acquireTransientAudioFocus() : acquiring audiofocus_gain_transient...error %s",
								ex, new Object[] {});
					}
					
					logger.error("WorkbenchView : stopShowingSplash()#video : acquiring audio focus...done");
				}
				//start splash
				boolean started = splashProvider.startSplash();
				updateSplashView(started);

				splashRunning = started;

				logger.debug("WorkbenchView : startShowingSplash() : starting splash...done"	);
				
			}
		} catch (Exception ex) {
			splashRunning = false;
			logger.error("WorkbenchView : startShowingSplash() : starting splash...exception %s", ex, new Object[] {});
			logger.error(ex);
		} catch (Error ex) {
			splashRunning = false;
			logger.error("WorkbenchView : startShowingSplash() : starting splash...error %s", ex, new Object[] {});
			logger.error(ex);
		}
		logger.debug("WorkbenchView : startShowingSplash() : end");
	}

	/**
	 * Reverses startSplash: the app views are made visible, the WebView replaces the splash view,
	 * and the provider is stopped. For a video splash, audio focus is released in finally.
	 * splashRunning ends false even when stopping threw, because both catches swallow the failure.
	 */
	void stopShowingSplash() {
		logger.debug("WorkbenchView : stopShowingSplash() : begin");
		if (splashProvider == null) {
			logger.debug("WorkbenchView : stopShowingSplash() : No splash provider configured.");
			return;

		}

		if (!splashRunning) {
			logger.debug("WorkbenchView : stopShowingSplash() : Splash is not running.");
			return;
		}

		try {
			logger.debug("WorkbenchView : stopShowingSplash() : stopping splash...");
			updateSplashView(false);
			this.removeAllViews();
			this.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));

			splashProvider.stopSplash();

			logger.debug("WorkbenchView : stopShowingSplash() : stopping splash...done");
		} catch (Exception ex) {
			logger.error("WorkbenchView : stopShowingSplash() : stopping splash...exception %s", ex, new Object[] {});
		} catch (Error ex) {
			logger.error("WorkbenchView : stopShowingSplash() : stopping splash...error %s", ex, new Object[] {});
		} finally {
			//release audio focus
			IContainerSplash.SplashType splashType = splashProvider.getType();
			if (splashType == IContainerSplash.SplashType.video) {				
				logger.error("WorkbenchView : stopShowingSplash()#video : releasing audio focus...");
				releaseAudioFocus();
				logger.error("WorkbenchView : stopShowingSplash()#video : releasing audio focus...done");
				
			}

		}
		splashRunning = false;
		logger.debug("WorkbenchView : stopShowingSplash() : end");

	}
	
	
	/**
	 * Makes the same request as the inline block in startSplash: transient focus on the music
	 * stream with no listener. The result code is only logged.
	 */
	private void acquireAudioFocus() {
		
		try {
			logger.debug("WorkbenchView : acquireTransientAudioFocus() : acquiring audiofocus_gain_transient...");
			Context context = Application.getContext().getApplicationContext();
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			int result = audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
			logger.debug("WorkbenchView : acquireTransientAudioFocus() : acquiring audiofocus_gain_transient...done : result=" + result);
			
		} catch (Exception ex) {
			logger.error("WorkbenchView : acquireTransientAudioFocus() : acquiring audiofocus_gain_transient...exception %s",
						ex, new Object[] {});
		} catch (Error ex) {
			logger.error("WorkbenchView : acquireTransientAudioFocus() : acquiring audiofocus_gain_transient...error %s",
					ex, new Object[] {});
		}
	}
	
 	/**
 	 * abandonAudioFocus is given a null listener to match the null listener used when focus was
 	 * requested.
 	 */
 	final void releaseAudioFocus() {
		try {
			logger.debug("WorkbenchView : releaseTransientAudioFocus() : releasing audioFocus ....");
			Context context = Application.getContext().getApplicationContext();
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			audioManager.abandonAudioFocus(null);
			logger.debug("WorkbenchView : releaseTransientAudioFocus() : releasing audioFocus ....done");

		} catch (Exception ex) {
			logger.error("WorkbenchView : releaseTransientAudioFocus() : releasing audioFocus ....exception %s",
					ex, new Object[] {});
		} catch (Error ex) {
			logger.error("WorkbenchView : releaseTransientAudioFocus() : releasing audioFocus ....error %s",
					ex, new Object[] {});
		}
	}

	/**
	 * Takes the link from the intent's data URI, or from the "deeplink" extra when there is no
	 * URI, and builds its JSON together with all extras. When compareCurrentTopActivity is false
	 * and the applications page is current, the page gets the link at once. Otherwise the link
	 * waits in pendingDeepLink for setContainerLaunchData. An intent without a link is ignored.
	 */
	public void handleDeepLink(Intent intent, boolean compareCurrentTopActivity) {

		logger.debug("WorkbenchView : handleDeepLink() : begin : intent=%s", intent);

		if (intent != null) {
			Uri deepLinkUri = intent.getData();
			String deepLink = null;
			Bundle dataBundle = intent.getExtras();
			if (deepLinkUri != null) {
				deepLink = deepLinkUri.toString();
			}

			if (dataBundle != null && (deepLink == null || deepLink.trim().equals(""))) {
				deepLink = dataBundle.getString("deeplink");
			}

			if (deepLink != null && deepLink.trim().length() > 0) {

				JSONObject deepLinkData = buildDeeplinkJson(deepLink, dataBundle);

				if (!compareCurrentTopActivity && this.isApplicationPage()) {

					logger.debug("WorkbenchView : handleDeepLink() : push it to workbench page.");
					handleDeepLinkData(deepLinkData);

					String currentAppName = Application.getCurrentAppName();
					// The current app is brought back only when all of these hold: it has a live
					// component, the notification data holds no evaInAppDeeplink, and the browser
					// application id is absent or equals, ignoring case, the one id checked below.
					String applicationId = deepLinkData.optString("com.android.browser.application_id", null);

					logger.debug("WorkbenchView : launchAppToForegroundFromOtherApp() : launching current app name "
							+ currentAppName);
					logger.debug("WorkbenchView : launchAppToForegroundFromOtherApp() :  deeplinkInfo=%s",
							deepLinkData);
					// notificationData is JSON text whose "data" member is itself JSON text.
					// optString returns "" for a missing "data", and parseJsonOrNull turns that
					// into null, so a missing layer means there is no in-app link.
					String notificationDataStr = deepLinkData.optString("notificationData", null);
					logger.debug("WorkbenchView : launchAppToForegroundFromOtherApp() :  notificationDataStr=%s",
							notificationDataStr);
					String evaInAppDeeplink = null;
					if (notificationDataStr != null) {
						JSONObject notificationDataJSON = parseJsonOrNull(notificationDataStr);
						logger.debug("WorkbenchView : launchAppToForegroundFromOtherApp() :  notificationData=%s",
								notificationDataJSON);
						if (notificationDataJSON != null) {
							String dataStr = notificationDataJSON.optString("data");
							if (dataStr != null) {
								JSONObject dataJSON = parseJsonOrNull(dataStr);
								logger.debug("WorkbenchView : launchAppToForegroundFromOtherApp() :  dataJSON=%s",
										dataJSON);
								if (dataJSON != null) {
									evaInAppDeeplink = dataJSON.optString("evaInAppDeeplink", null);
								}
							}
						}
					}

					logger.debug(
							"WorkbenchView : launchAppToForegroundFromOtherApp() :  evaInAppDeeplink=%s",
							evaInAppDeeplink);

					if (currentAppName != null && isApplicationRunning(currentAppName) && evaInAppDeeplink == null
							&& (applicationId == null || applicationId.equalsIgnoreCase("com.google.android.gm"))) {
						logger.debug("WorkbenchView : launchAppToForegroundFromOtherApp() : launching current app name androidAppId = "
								+ applicationId);

						Intent launcher = new Intent();

						// CuemeActivityDelegate has to be register in Manifest.
						String name = CuemeActivityDelegate.class.getName();

						// The target activity is CuemeActivityDelegate, named by class.
						// REORDER_TO_FRONT reuses an existing instance, and NO_ANIMATION
						// suppresses the transition.
						launcher.setClassName(this.getContext(), name);

						launcher.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						launcher.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

						logger.debug("WorkbenchView : handleDeepLink() : launching creating new intent for app = "
								+ currentAppName);

						Application.getContext().startActivity(launcher);
					}

				} else {
					logger.debug("WorkbenchView : handleDeepLink() : save it for now to push to workbench page later.");
					this.pendingDeepLink = deepLinkData;
				}
			} else {
				logger.debug("WorkbenchView : handleDeepLink() : THERE IS NO DEEPLINK FOUND IN THE INTENT :  IGNORING.");
			}

		}
		logger.debug("WorkbenchView : handleDeepLink() : end");
	}

	/**
	 * Runs the same checks as the push branch of handleDeepLink on the given link data. When they
	 * pass, it brings CuemeActivityDelegate forward with the same flags.
	 */
	private void launchAppForeground(JSONObject deepLinkData) {
		String currentAppName = Application.getCurrentAppName();
		String applicationId = deepLinkData.optString("com.android.browser.application_id", null);

		logger.debug("WorkbenchView : launchAppToForegroundFromOtherApp() : launching current app name " + currentAppName);
		logger.debug("WorkbenchView : launchAppToForegroundFromOtherApp() :  deeplinkInfo=%s",
				deepLinkData);
		String notificationDataStr = deepLinkData.optString("notificationData", null);
		logger.debug("WorkbenchView : launchAppToForegroundFromOtherApp() :  notificationDataStr=%s",
				notificationDataStr);
		String evaInAppDeeplink = null;
		if (notificationDataStr != null) {
			JSONObject notificationDataJSON = parseJsonOrNull(notificationDataStr);
			logger.debug("WorkbenchView : launchAppToForegroundFromOtherApp() :  notificationData=%s",
					notificationDataJSON);
			if (notificationDataJSON != null) {
				String dataStr = notificationDataJSON.optString("data");
				if (dataStr != null) {
					JSONObject dataJSON = parseJsonOrNull(dataStr);
					logger.debug(
							"WorkbenchView : launchAppToForegroundFromOtherApp() :  dataJSON=%s",
							dataJSON);
					if (dataJSON != null) {
						evaInAppDeeplink = dataJSON.optString("evaInAppDeeplink", null);
					}
				}
			}
		}

		logger.debug(
				"WorkbenchView : launchAppToForegroundFromOtherApp() :  evaInAppDeeplink=%s",
				evaInAppDeeplink);

		if (currentAppName != null && isApplicationRunning(currentAppName) && evaInAppDeeplink == null
				&& (applicationId == null || applicationId.equalsIgnoreCase("com.google.android.gm"))) {
			logger.debug("WorkbenchView : launchAppToForegroundFromOtherApp() : launching current app name androidAppId = "
					+ applicationId);

			Intent launcher = new Intent();

			// CuemeActivityDelegate has to be register in Manifest.
			String name = CuemeActivityDelegate.class.getName();

			launcher.setClassName(this.getContext(), name);

			launcher.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			launcher.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

			logger.debug("WorkbenchView : handleDeepLink() : launching creating new intent for app = "
					+ currentAppName);

			Application.getContext().startActivity(launcher);
		}
	}

	/**
	 * The link is stored under "deepLink", and each extra is then copied under its own key, so an
	 * extra named "deepLink" replaces the link. Null extras are left out because putOpt ignores
	 * null values. A value that JSON rejects is skipped on its own; other failures end the copy
	 * and are logged.
	 */
	private JSONObject buildDeeplinkJson(String deepLink, Bundle dataBundle) {
		logger.debug("WorkbenchView : constructDeeplinkDataJson() : begin : deeplink=%s", deepLink);

		JSONObject deepLinkData = new JSONObject();
		try {
			deepLinkData.putOpt("deepLink", deepLink);
			if (dataBundle != null) {
				Set<String> keys = dataBundle.keySet();
				for (String key : keys) {
					try {
						Object val = dataBundle.get(key);
						deepLinkData.putOpt(key, val);
					} catch (JSONException e) {
						// Json exception
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			logger.error("WorkbenchView : constructDeeplinkDataJson() :  exception %s", e, new Object[] {});
		}

		logger.debug("WorkbenchView : constructDeeplinkDataJson() : end");

		return deepLinkData;

	}

	/**
	 * Counters are keyed by the URL-safe Base64 SHA-256 of the UTF-8 user name plus a suffix, so
	 * the plain name is never a key, and they are stored through setPreferenceInt. For example,
	 * two failed online attempts followed by readOnlineAuthenticationFailedAttempt give 2. A null
	 * name, or any other error, is logged and leaves the count unchanged.
	 */
	public void addOnlineAuthenticationFailedAttempt(String username) {
		try {
			logger.debug("WorkbenchView : addOnlineAuthenticationFailedAttempt() : begin");
			SharedPreferences sp = Application.getContext().getSharedPreferences("workbenchPreferences",
					Context.MODE_PRIVATE);
			String key = CryptoUtils.sha256Base64UrlSafe(username.getBytes("UTF-8"));
			int count = getPreferenceInt(key + "_online_fails", 0);
			count = count + 1;
			setPreferenceInt(key + "_online_fails", count);
			logger.debug("WorkbenchView : addOnlineAuthenticationFailedAttempt() : end");
		} catch (Exception ex) {
			logger.error("WorkbenchView : addOnlineAuthenticationFailedAttempt() : exception %s", ex,
					new Object[] {});
		}
	}

	/**
	 * Returns 0 for a name that was never counted, or when hashing or reading fails.
	 */
	public int readOnlineAuthenticationFailedAttempt(String username) {
		try {
			logger.debug("WorkbenchView : readOnlineAuthenticationFailedAttempt() : begin");
			String key = CryptoUtils.sha256Base64UrlSafe(username.getBytes("UTF-8"));
			int count = getPreferenceInt(key + "_online_fails", 0);
			logger.debug("WorkbenchView : resetOnlineAuthenticationFailedAttempt() : end : attempts=" + count);
			return count;
		} catch (Exception ex) {
			logger.error("WorkbenchView : readOnlineAuthenticationFailedAttempt() : exception %s", ex,
					new Object[] {});
		}
		return 0;
	}

	/**
	 * Sets the online counter back to 0. The offline counter is kept separately.
	 */
	public void resetOnlineAuthenticationFailedAttempt(String username) {
		try {
			logger.debug("WorkbenchView : resetOnlineAuthenticationFailedAttempt() : begin");
			String key = CryptoUtils.sha256Base64UrlSafe(username.getBytes("UTF-8"));
			setPreferenceInt(key + "_online_fails", 0);
			logger.debug("WorkbenchView : resetOnlineAuthenticationFailedAttempt() : end");
		} catch (Exception ex) {
			logger.error("WorkbenchView : resetOnlineAuthenticationFailedAttempt() : exception %s", ex,
					new Object[] {});
		}
	}

	/**
	 * Works like the online counter but under the "_offline_fails" suffix, so the two counts never
	 * mix.
	 */
	public void addOfflineAuthenticationFailedAttempt(String username) {
		try {
			logger.debug("WorkbenchView : addOfflineAuthenticationFailedAttempt() : begin");
			String key = CryptoUtils.sha256Base64UrlSafe(username.getBytes("UTF-8"));
			int count = getPreferenceInt(key + "_offline_fails", 0);
			count = count + 1;
			setPreferenceInt(key + "_offline_fails", count);
			logger.debug("WorkbenchView : addOfflineAuthenticationFailedAttempt() : end");
		} catch (Exception ex) {
			logger.error("WorkbenchView : addOfflineAuthenticationFailedAttempt() : exception %s", ex,
					new Object[] {});
		}
	}

	public int readOfflineAuthenticationFailedAttempt(String username) {
		try {
			logger.debug("WorkbenchView : readOfflineAuthenticationFailedAttempt() : begin");
			String key = CryptoUtils.sha256Base64UrlSafe(username.getBytes("UTF-8"));
			int count = getPreferenceInt(key + "_offline_fails", 0);
			logger.debug("WorkbenchView : readOfflineAuthenticationFailedAttempt() : end : attempts=" + count);
			return count;
		} catch (Exception ex) {
			logger.error("WorkbenchView : readOfflineAuthenticationFailedAttempt() : exception %s", ex,
					new Object[] {});
		}
		return 0;
	}

	public void resetOfflineAuthenticationFailedAttempt(String username) {
		try {
			logger.debug("WorkbenchView : resetOfflineAuthenticationFailedAttempt() : begin");
			String key = CryptoUtils.sha256Base64UrlSafe(username.getBytes("UTF-8"));
			setPreferenceInt(key + "_offline_fails", 0);
			logger.debug("WorkbenchView : resetOfflineAuthenticationFailedAttempt() : end");
		} catch (Exception ex) {
			logger.error("WorkbenchView : resetOfflineAuthenticationFailedAttempt() : exception %s", ex,
					new Object[] {});
		}
	}

	/**
	 * commit writes synchronously. Failures are logged and not reported to the caller.
	 */
	private void setPreferenceInt(String key, int value) {
		try {
			SharedPreferences preferences = Application.getContext().getSharedPreferences("cuemeworkbenchpreferences",
					Context.MODE_PRIVATE);
			preferences.edit().putInt(key, value).commit();
		} catch (Exception ex) {
			logger.error("WorkbenchView : setWorkbenchPreferenceIntValue() : exception %s", ex,
					new Object[] {});
		}
	}

	/**
	 * A missing key reads as 0, and so does any failure.
	 */
	private int getPreferenceInt(String key, int defaultValue) {
		int value = 0;
		try {
			SharedPreferences preferences = Application.getContext().getSharedPreferences("cuemeworkbenchpreferences",
					Context.MODE_PRIVATE);
			value = preferences.getInt(key, 0);
		} catch (Exception ex) {
			logger.error("WorkbenchView : readWorkbenchPreferenceIntValue() : exception %s", ex,
					new Object[] {});
		}
		return value;
	}

	void setPreference(String key, String value) {
		try {
			SharedPreferences preferences = Application.getContext().getSharedPreferences("cuemeworkbenchpreferences",
					Context.MODE_PRIVATE);
			preferences.edit().putString(key, value).commit();
		} catch (Exception ex) {
			logger.error("WorkbenchView : setWorkbenchPreference() : exception %s", ex,
					new Object[] {});
		}
	}

	/**
	 * A missing key or a failure gives null.
	 */
	private String getPreference(String key, String defaultValue) {
		String value = null;
		try {
			SharedPreferences preferences = Application.getContext().getSharedPreferences("cuemeworkbenchpreferences",
					Context.MODE_PRIVATE);
			value = preferences.getString(key, null);
		} catch (Exception ex) {
			logger.error("WorkbenchView : readWorkbenchPreferenceValue() : exception %s", ex,
					new Object[] {});
		}
		return value;
	}

	/**
	 * Reads the JSON text that saveOfflineAuthenticationAuthParams stored under the hashed-name
	 * key. An absent value, unreadable text or a null name gives null.
	 */
	public JSONObject readOfflineAuthenticationAuthParams(String username) {
		JSONObject authParams = null;
		try {
			logger.debug("WorkbenchView : readOfflineAuthenticationAuthParams() : begin");
			String key = CryptoUtils.sha256Base64UrlSafe(username.getBytes("UTF-8"));
			String json = getPreference(key + "_offline_authparams", null);
			logger.debug("WorkbenchView : readOfflineAuthenticationAuthParams() : end");
			authParams = (json != null ? new JSONObject(json) : null);
			return authParams;

		} catch (Exception ex) {
			logger.error("WorkbenchView : readOfflineAuthenticationAuthParams() : exception %s", ex,
					new Object[] {});
		}
		return authParams;
	}

	/**
	 * Returns true once the text is handed to setPreference, which logs its own write failures
	 * without reporting them. A null name or a null authInfo gives false.
	 */
	public boolean saveOfflineAuthenticationAuthParams(String username, JSONObject authInfo) {
		boolean saved = false;
		try {
			logger.debug("WorkbenchView : saveOfflineAuthenticationAuthParams() : begin");
			String key = CryptoUtils.sha256Base64UrlSafe(username.getBytes("UTF-8"));
			String authParamsJson = authInfo.toString();
			setPreference(key + "_offline_authparams", authParamsJson);
			logger.debug("WorkbenchView : saveOfflineAuthenticationAuthParams() : end");
			return (saved = true);
		} catch (Exception ex) {
			logger.error("WorkbenchView : saveOfflineAuthenticationAuthParams() : exception %s", ex,
					new Object[] {});
		}
		return saved;
	}

	/**
	 * Null, blank or unparsable text gives null instead of an exception.
	 */
	private static JSONObject parseJsonOrNull(String str) {
		if (str != null && !str.trim().equals("")) {
			try {
				return new JSONObject(str);
			} catch (JSONException e) {
			}
		}
		return null;
	}

/**
 * JavaScript bridge exposed to the workbench page.
 */
static final class WorkbenchJavaScriptInterface {

	/**
	 * Counts authenticate calls for logging only; it is never reset in this class.
	 */
	int authenticationAttempts = 0;
	/**
	 * Name of the app whose launch is in progress; guards against a second launch of the same app
	 * until it is cleared.
	 */
	public String mLaunchAppName_;
	/**
	 * The owning view. Every bridge call reads or changes its state directly from the WebView's
	 * bridge thread.
	 */
	final WorkbenchView workbench;

	WorkbenchJavaScriptInterface(WorkbenchView workbench) 
	{
		this.workbench = workbench;
	}
	
	/**
	 * Queues the stop only when the splash is enabled and running. The end log is written only
	 * when the splash is enabled.
	 */
	@JavascriptInterface
	public final void stopSplash()
	{
		workbench.logger.debug("WorkbenchJavaScriptInterface : stopSplash() : start");
		boolean isSplashEnabled = workbench.splashEnabled;
		if(!isSplashEnabled)
		{
			workbench.logger.error("WorkbenchJavaScriptInterface : stopSplash() : container splash is not enabled.");
		}
		else {
			if(workbench.splashRunning) 
			{
				// Splash views must be touched on the UI thread; bridge methods are called on a
				// WebView background thread.
				Application.getContext().runOnUiThread(new StopSplashTask(this)); 
			} 
			else
			{
				workbench.logger.debug("WorkbenchJavaScriptInterface: stopSplash() : splash is already stopped..");
			}
			workbench.logger.debug("WorkbenchJavaScriptInterface : stopSplash() : end");
		}
	}
	
	/**
	 * The mirror of stopSplash: queues StartSplashTask only when the splash is enabled and not
	 * already running.
	 */
	@JavascriptInterface
	public final void startSplash()
	{		
		workbench.logger.debug("WorkbenchJavaScriptInterface : startSplash() : start");
		if(!workbench.splashEnabled)
		{
			workbench.logger.error("WorkbenchJavaScriptInterface : startSplash() : container splash is not enabled.");
		} 
		else 
		{
			if(!workbench.splashRunning) 
			{
				Application.getContext().runOnUiThread(new StartSplashTask(this)); 
			} 
			else
			{
				workbench.logger.debug("WorkbenchJavaScriptInterface: startSplash() : splash is already playing.");
			}
			workbench.logger.debug("WorkbenchJavaScriptInterface : startSplash() : end");
		}
	}
	
	/**
	 * Parses data as JSON and dispatches on "type": "intent" goes to handleIntentRequest and "url"
	 * goes to launchUrl, while any other type does nothing. For example,
	 * {"type":"url","url":"x?u=$user"} opens that URL with the placeholder filled. Invalid JSON is
	 * logged.
	 */
	@JavascriptInterface
	public final void propagateCredentials(String data)
	{
		JSONObject json;
		try {
			json = new JSONObject(data);
			workbench.logger.debug("WorkbenchJavaScriptInterface : propagateCredentials : start");
			// A JSON object with no entries stops here, before any type dispatch.
			if(!JSONUtils.isNotEmpty(json))
			{
				workbench.logger.debug("WorkbenchJavaScriptInterface : propagateCredentials : input is empty/blank");
				return;
			} 
			else 
			{
				workbench.logger.debug("WorkbenchJavaScriptInterface : propagateCredentials : input : %s", json);
				String type = json.optString("type");
				if(StringUtil.isBlankOrNull(type))
				{
					workbench.logger.debug("WorkbenchJavaScriptInterface : propagateCredentials : has no type attribute");
					return;
				} 
				else if(type.equals("intent"))
				{
					workbench.handleIntentRequest(json);
				}
				else if(type.equals("url")) 
				{
					workbench.launchUrl(json);
				}
			}
		} catch (Exception e) {
			workbench.logger.error(e);
		}
		workbench.logger.debug("WorkbenchJavaScriptInterface : propagateCredentials : end");
	}
	
	@JavascriptInterface
	public final void checkForUpdates()
	{
		// Pre-increment then assign: the counter goes up by exactly one, for example from 2 to 3.
		workbench.checkForUpdatesCount = ++workbench.checkForUpdatesCount;
		workbench.logger.debug("WorkbenchJavaScriptInterface : checkForUpdates() : begin : checkForUpdatesCounts=%d", workbench.checkForUpdatesCount);
		// The page is told that a check has started before any of the outcomes below.
		workbench.executeScript("checkingForUpdates", "");
		// All updates disabled reports "no updates" at once, without asking the service.
		if(CuemeSettings.WorkbenchSettings.isAllUpdatesDisabled())
		{
			workbench.hideSnackbarMessage();
			workbench.logger.debug("Updates are disabled");
			workbench.executeScript("noUpdatesAvailable", "");
		}
		else if(workbench.service.isPlatformUpdateRequired())
		{
			//schedule a task to download and parse update.xml
			workbench.logger.debug("WorkbenchView : checkForUpdates() : Some updates are pending for client. requires downloading update.xml to check for updates.");

			workbench.service.getUpdates();
		}
		else 
		{
			//nothing has changed since the last update
			workbench.logger.debug("WorkbenchView : checkForUpdates() : Nothing has changed since last update.[UpdateInfo] : Raising no updates available.");
			// noUpdatesAvailable also hides the snackbar and refreshes the page's app list before
			// telling the page.
			workbench.noUpdatesAvailable();
		}
	}
	
	/**
	 * The argument is passed unchanged to service.setLoginPassword.
	 */
	@JavascriptInterface
	public final void setUserAuthParam(String username) {
		workbench.service.setLoginPassword(username);
	}
	@JavascriptInterface
	public final String collectOfflineAccessCode() {
		// Returns the string "true" only when all three conditions hold; JavaScript receives text,
		// not a boolean.
		return Boolean.toString(CuemeSettings.WorkbenchSettings.isOfflineAuthentication() 
				&& CuemeSettings.WorkbenchSettings.isAdditionalPasscodeEnabled() 
				&& workbench.service.needsKeyReset());
	}
	/**
	 * The page is shown startingUpdate before the passcode is handed to the service.
	 */
	@JavascriptInterface
	public final void setOfflineAccessCode(String passcode) {
		workbench.logger.debug("WorkbenchJavaScriptInterface : setOfflineAccessCode");
		workbench.executeScript("startingUpdate", "");
		workbench.service.setOfflineAccessCode(passcode);
	}
	@JavascriptInterface
	public final String validateOfflineAccessCode(String passcode) {
		// Any exception from the service counts as an invalid passcode; otherwise it is valid.
		boolean valid = true;
		try {
			workbench.service.validateOfflinePassword(passcode);
		} catch (Exception e) {
			workbench.logger.error("WorkbenchView : validateOfflineAccessCode() : offline passcode validatiion failed %s", e);
			valid = false;
		}
		return valid ? "true" : "false";
	}
	
	/**
	 * Any exception from the service reads as false.
	 */
	@JavascriptInterface
	public final boolean verifyOfflineAuthParams() {
		boolean result = false;
		workbench.logger.debug("WorkbenchJavaScriptInterface : verifyOfflineAuthParams() : begin");
		try {
			result = workbench.service.validateAdditionalAuthParams();
		} catch (Exception e) {
			workbench.logger.error("WorkbenchJavaScriptInterface : verifyOfflineAuthParams() : exception %s", e);
		}
		
		workbench.logger.debug("WorkbenchJavaScriptInterface : verifyOfflineAuthParams() : end");
		return result;
	}
	
	@JavascriptInterface
	public final void verifyOfflineAccessCode(String passcode)
	{
		workbench.logger.debug("WorkbenchJavaScriptInterface : verifyOfflineAccessCode ");
		workbench.service.verifyOfflineAccessCode(passcode);
	}
	
	@JavascriptInterface
	public final void performUpdates(String updateJsonList) 
	{
		workbench.logger.debug("WorkbenchJavaScriptInterface : performUpdates : %s" ,updateJsonList);
		// startingUpdate goes to the page before the cache and install steps.
		workbench.executeScript("startingUpdate", "");
		
		// Cache clearing happens before installing, so updated components are not served from the
		// old WebView cache.
		boolean clearCache = CuemeSettings.WorkbenchSettings.getBooleanSetting("clearCache.onComponentUpdate", false);
		if(clearCache)
		{
			workbench.logger.debug("WorkbenchJavaScriptInterface : performUpdates() : clearing webview cache...");
			// clearWebViewCache only queues the clear on the UI thread; the install below starts
			// without waiting for it.
			workbench.clearWebViewCache(false);
			workbench.logger.debug("WorkbenchJavaScriptInterface : performUpdates() : clearing webview cache...done");
		}
		// The install runs through InstallationManager for the current client id, with the page's
		// list text unchanged.
		workbench.installHandler.performUpdates(updateJsonList, workbench.service.getClientId());
	}
	
	@JavascriptInterface
	public final void restartPlatform() {
		workbench.logger.debug("WorkbenchJavaScriptInterface : restartPlatform() : begin");
		// Only finishes the activity; any restart depends on what happens after the activity ends.
		workbench.activity.getActivity().finish(); 
		workbench.logger.debug("WorkbenchJavaScriptInterface : restartPlatform() : end");
	}
	
	/**
	 * Builds the same event shape an app would send, with data and target as given. With a target
	 * other than CuemeContainer, the event reaches every running app or only the named one.
	 */
	@JavascriptInterface
	public final void sendCuemeBroadcast(String data, String target) 
	{
		workbench.logger.debug("WorkbenchJavaScriptInterface : sendCuemeBroadcast() : begin");
		JSONObject json = new JSONObject();
		JSONUtils.addValue(json, "eventName", "cuemeBroadcast", workbench.logger);
		JSONUtils.addValue(json, "data", data, workbench.logger);
		JSONUtils.addValue(json, "target", target, workbench.logger);
		// A null first argument sends the event with no source application.
		workbench.processCuemeContainerEvent(null, json);
		workbench.logger.debug("WorkbenchJavaScriptInterface : sendCuemeBroadcast() : end");
	}
	
	@JavascriptInterface
	public final void exit()
	{
		workbench.logger.debug("WorkbenchJavaScriptInterface : exit() : begin");
		// ExitTask runs on the activity's UI thread; this call returns before it runs.
		workbench.activity.runOnUiThread(new ExitTask(this)); 
		workbench.logger.debug("WorkbenchJavaScriptInterface : exit() : end");
	}
	
	@JavascriptInterface 
	public final void showLoginPage()
	{
		// Goes through showScreen, so currentUrl follows the login page.
		workbench.showScreen(WorkbenchView.loginPageUrl);
	}
	
	@JavascriptInterface
	public final void reconnect() 
	{
		workbench.logger.debug("WorkbenchJavaScriptInterface : Reconnect request from user");
		// Runs off the bridge thread so the page call returns at once.
		new Thread(new RefreshTask(this)).start();
	}
	
	@JavascriptInterface
	public final void logout() 
	{
		workbench.logger.debug("WorkbenchJavaScriptInterface : logout request from user");
		// LogoutTask runs on its own thread, so the page call returns at once.
		new Thread(new LogoutTask(this)).start();
	}
	
	@JavascriptInterface
	public final String getCuemeDmUser() 
	{
		// The user id is the service's client id.
		String user =  workbench.service.getClientId();
		workbench.logger.debug("WorkbenchJavaScriptInterface : getCuemeDmUser :: %s", user);
		return user;
	}
	
	@JavascriptInterface
	public final void setAllowedOrientations(String orientations) {
		workbench.activity.setOrientations(orientations);
	}
	
	@JavascriptInterface
	public final void authenticate(String mUserName_,String mPassword_) 
	{
		workbench.logger.debug("WorkbenchJavaScriptInterface : authenticate");
		// Delegates with a null message, so both overloads share one counter and one task path.
		authenticate(mUserName_, mPassword_, null);
	}
	
	@JavascriptInterface
	public final void authenticate(String mUserName_, String mPassword_, String message) 
	{
		// Each overload call counts once; the two-argument form reaches here with a null message.
		authenticationAttempts = ++authenticationAttempts;
		workbench.logger.debug("WorkbenchJavaScriptInterface : authenticate() : authenticationAttemptCount=%d", authenticationAttempts);
		// AuthenticateTask runs on a new thread; the page gets no return value from this call.
		new Thread(new AuthenticateTask(this, message, mUserName_, mPassword_)).start();
	}

	@JavascriptInterface
	public final void launchApplication(final String appName, final String launchParams) 
	{
		workbench.logger.debug("WorkbenchJavaScriptInterface : launchApplication() :  begin : appName=%s, launchParams=%s", appName, launchParams);
		boolean isLaunchApp = false;
		
		// Defaults to true, so the splash is stopped on launch unless the property turns it off.
		boolean isSplashStoppedOnLaunch = PropertyReader.getBooleanProperty("container.splash.stopOnAppLaunch", true);
		
		// The splash stop is queued on the UI thread and does not wait for the launch below.
		if(workbench.splashEnabled && isSplashStoppedOnLaunch && workbench.splashRunning) 
		{
			Application.getContext().runOnUiThread(new LaunchSplashStopTask(this)); 
		}
		
		// launchParams that are not JSON, or JSON without launchInBackground, launch in the
		// foreground.
		JSONObject jsonObject;
		boolean launchInBackground = false;
		if(JSONUtils.isJSON(launchParams)) {
			jsonObject = JSONUtils.getJsonObject(launchParams, workbench.logger);
			if(jsonObject != null) {
				launchInBackground = jsonObject.optBoolean("launchInBackground", false);
			}
		}

		// The same name as the launch in progress is ignored; for example, a double tap launches
		// once.
		if(StringUtil.equals(mLaunchAppName_, appName))
		{
			workbench.logger.debug("WorkbenchJavaScriptInterface : launchApplication() : application=%s is already being launched. Do nothing here.", appName);
		}
		else if(workbench.isApplicationRunning(appName))
		{
			// A running app asked to launch in background is left as it is.
			if(!launchInBackground) {
				workbench.logger.debug("WorkbenchView :  processCuemeContainerEvent() :  application '%s' is already running. bring it to foreground...", appName);
				workbench.bringRunningApplicationForeground(appName);
				workbench.logger.debug("WorkbenchView :  processCuemeContainerEvent() :  application '%s' is already running. bring it to foreground...done", appName);
			}
		}
		else 
		{
			try
			{
				// Set before launching so that repeated calls during the launch are caught by the
				// check above.
				mLaunchAppName_ = appName;
				workbench.logger.debug("WorkbenchView :  processCuemeContainerEvent() :  launching application : %s...", appName);
				isLaunchApp = workbench.doLaunchApplication(appName, launchParams);
				workbench.logger.debug("WorkbenchView :  processCuemeContainerEvent() :  launching application : %s...done", appName);
				
				JSONObject json = new JSONObject();
				// The state callback fires after doLaunchApplication returns without throwing,
				// whatever boolean it returned.
				json.putOpt("state", "launched");
				json.putOpt("applicationName", appName);
				workbench.onApplicationStateChange(appName, json);
				
				workbench.logger.debug("WorkbenchView :  processCuemeContainerEvent() :  launching application : %s raisied workbench.onApplicationStateChange callback with launch status.", appName);
				
			} 
			catch (LaunchApplicationException e) 
			{
				workbench.logger.error("WorkbenchView :  processCuemeContainerEvent() :  launching application : %s...exception %s", appName, e);
				// The error JSON reaches the page through handleError. A failed build also shows
				// the restart dialog.
				workbench.setErrorMsg(e.toJson());
				workbench.handleError();
				
				if(e.isApplicationRestartRequired())
				{
					workbench.logger.error("WorkbenchView :  processCuemeContainerEvent() :  launching application : %s...failed. It is suggested to restart the application and re-try. errorDetails : %s", appName, e);
					workbench.displayDialog("Application download was not complete. Please restart the application.");
				}
			}
			catch (Exception e)
			{
				workbench.logger.error("WorkbenchView :  processCuemeContainerEvent() :  launching application : %s...exception#1 %s", appName, e);
				// Unexpected failures are wrapped with error code 127 so the page gets the same
				// error JSON shape.
				LaunchApplicationException le = new LaunchApplicationException(ErrorObject.ERROR_CODE_127, e.getMessage(), e.toString());
				workbench.setErrorMsg(le.toJson());
				workbench.handleError();
			}
			finally 
			{
				// On success the name is cleared later by the cooldown task; on failure it is
				// cleared now so a retry is allowed.
				if(isLaunchApp)
					new Thread(new LaunchCooldownReset(this)).start();
				else
					mLaunchAppName_ = null;
			}
		}
	}

	@JavascriptInterface
	public final String getDeregisteredLoggedInUserId() 
	{
		// Null until showUserMismatchScreen stores a name.
		return workbench.mismatchedUser;
	}
	
	/**
	 * Test if a user is online/connected to the network.
	 *
	 * @return True if user connected to the network. false otherwise
	 */
	@JavascriptInterface 
	public final String isOnline() 
	{
		// The value is the negation of service.isLoggedInOffline(), returned as the text "true" or
		// "false". Nothing here probes the network.
		workbench.logger.debug("WorkbenchJavaScriptInterface : isOnline :: %s", !workbench.service.isLoggedInOffline());
		return String.valueOf(!workbench.service.isLoggedInOffline());
	}
	
	/**
	 * Deregister user.
	 */
	@JavascriptInterface
	public final void deregister(String op) 
	{
		// Only the exact string "yes" deregisters; anything else, including null, exits the
		// workbench.
		if(StringUtil.equals(op, "yes"))
			workbench.service.deregister();
		else
			exit();
	}

	/**
	 * Gets the applications available for user.
	 *
	 * @return the applications
	 */
	@JavascriptInterface 
	public final String getApplications() 
	{
		JSONArray applications = workbench.getApplicationsForUser();
		String appsAsString = null;
		// An empty list returns null, not "[]".
		if(JSONUtils.isNotEmpty(applications))
			appsAsString = applications.toString();
		return appsAsString;
	}
	
	/**
	 * Gets the active applications.
	 *
	 * @return the active applications
	 */
	@JavascriptInterface 
	public final String getActiveApplications() 
	{
		workbench.logger.debug("WorkbenchView :  getActiveApplications() :  begin");
		String appsAsString = null;
		try {
			// For example, launching A and then B gives ["A","B"]. An empty list returns null.
			if(workbench.appOrder != null) 
			{
				// A snapshot of appOrder at call time, in its current order.
				JSONArray applications = new JSONArray(workbench.appOrder.toArray()); 
				if(JSONUtils.isNotEmpty(applications))
					appsAsString = applications.toString();
				return appsAsString;
			}	
		} catch (JSONException e) {
			workbench.logger.debug("WorkbenchView :  getActiveApplications() :  exception %s ", e);
		}
		workbench.logger.debug("WorkbenchView :  getActiveApplications() :  end");
		return appsAsString;
	}
	
	@JavascriptInterface 
	public final void exitApplication(String appName) 
	{
		workbench.logger.debug("WorkbenchView :  exitApplication() :  begin :  appName=%s", appName);
		// Unknown names and an empty map do nothing; exit failures are logged and not reported to
		// the page.
		if(workbench.runningApps != null && workbench.runningApps.size() > 0) 
		{
			// This method does not update runningApps or appOrder. The appViewsDestroyed and
			// applicationExited handlers remove the app when those events arrive.
			ContainerServices c = (ContainerServices) workbench.runningApps.get(appName);
			if(c != null) 
			{
				try
				{
					workbench.logger.debug("WorkbenchView :  exitApplication() :  exiting application : appName=%s ...", appName);
					c.exitApplication();
					workbench.logger.debug("WorkbenchView :  exitApplication() :  exiting application : appName=%s ...done", appName);
				} 
				catch (Exception e) 
				{
					workbench.logger.debug("WorkbenchView :  exitApplication() :  exiting application : appName=%s ...exception %s", appName, e);
				}
			}
		}
	}
	
	@JavascriptInterface
	public final void exitAllApplications() 
	{
		workbench.logger.debug("WorkbenchView :  exitAllApplications() :  begin ");
		// Delegates to the view's synchronized exitAllApplications. That method also clears the
		// WebView cache unless clearCache.onLogout is false.
		workbench.exitAllApplications();
		workbench.logger.debug("WorkbenchView :  exitApplication() :  end ");
	}
	
	@JavascriptInterface
	public final String getWBNotifications(String clinet_id,boolean includeResponses){
		// Falls back to an empty JSON array when both sources are null or an exception occurs.
		String notifications  = "[]";
		try{
			// includeResponses is passed unchanged to the service.
			JSONArray notificationsforAppOld = workbench.service.getNotifications("WorkbenchApplication", clinet_id,includeResponses);
			JSONArray containerNotifications =  workbench.service.getNonWbNotificationSummary();
			// Workbench notifications come first, followed by the container notifications.
			if(notificationsforAppOld !=null)
				containerNotifications = JSONUtils.addAll(notificationsforAppOld, containerNotifications, workbench.logger);	
			if (containerNotifications!=null)
				notifications = containerNotifications.toString();
		}catch (Exception e) {
			workbench.logger.error(e);
		}
		return notifications;	
	}
	
	@JavascriptInterface 
	public final void updateNotificationStatus(String notificationStatus){
		try{
			workbench.logger.debug("WorkbenchView: updateNotificationStatus : %s", notificationStatus);
			// The status text is passed unchanged to the service for the workbench's own
			// notifications. Failures are only logged.
			workbench.service.updateNotificationStatus("WorkbenchApplication", notificationStatus);	
		}catch (Exception e) {
			workbench.logger.error(e);
			
		}
	}
	
	@JavascriptInterface
	public final void clearData() {
		workbench.logger.debug("clear data begin");
		// clearAppData deletes the files and shows its toast before the finishing thread starts.
		workbench.clearAppData();
		// The activity is finished from a separate thread after the data is cleared.
		new Thread(new DelayedActivityFinish(this)).start();
		
		
	}
	
	
}

/**
 * Bridge for the swipe dialog page; each call acts on the owning workbench and then dismisses the
 * dialog.
 */
public static class SwipeJavaScriptInterface {

	/**
	 * The owning view, whose swipeDialog, javascriptInterface and paused-app list this bridge
	 * uses.
	 */
	private WorkbenchView workbench;
	
	/**
	 * Instantiates a new swipe java script interface.
	 *
	 * @param workbench the owning workbench view
	 */
	SwipeJavaScriptInterface(WorkbenchView workbench) 
	{
		this.workbench = workbench;
	}

	@JavascriptInterface
	public void openApplication(final String appName)
	{
		workbench.logger.debug("openApplication called %s", appName);
		
		JSONArray appNames = workbench.getPausedAppNames();
		// Paused apps are resumed through the workbench launch path; any other app name is shown
		// directly and moved to the front of the order.
		if(workbench.arrayContainsApp(appName, appNames))
		{
			// Runs on this bridge thread through the full checks of the workbench bridge,
			// including the duplicate-launch guard and the running-app limit.
			workbench.javascriptInterface.launchApplication(appName, "");
		}
		else 
		{
			Application.showAppActivity(appName, workbench.self, false);
			workbench.moveAppToFront(appName);
		}
		// Dismissed on both branches, so the dialog closes even when the app was already paused.
		workbench.swipeDialog.dismiss();
	}
}
}
