/*
 * Hosts the workbench screen and runs its lifecycle. onCreate derives a storage key from device
 * identifiers and builds the view, service, installer and storage objects, then wires them to one
 * another. It also registers a receiver for the logout and back-to-workbench broadcasts and may
 * start prepackage extraction on a background thread, before it shows the view and starts the
 * service. Pause and resume go to the view and are tracked in workbenchActive, and hardware keys
 * go to the page's keyPressed script. onDestroy may schedule a relaunch, tears the components down
 * and shuts down the Felix platform even when that teardown fails.
 */
package com.cydara.cueme.workbench.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.cydara.cueme.config.BrowserConfiguration;
import com.cydara.cueme.config.HttpsAdapter;
import com.cydara.cueme.workbench.PrepackageHandler;
import com.cydara.cueme.workbench.cuemelauncher.MainActivity;
import com.cydara.cueme.workbench.cuemelauncher.MainActivityDelegate;
import com.cydara.cueme.workbench.felix.Launcher;
import com.cydara.cueme.workbench.install.InstallationManager;
import com.cydara.cueme.workbench.notification.MessageReceiver;
import com.cydara.cueme.workbench.notification.RegistrationReceiver;
import com.cydara.cueme.workbench.notification2.NotificationStorage;
import com.cydara.cueme.workbench.service.NotificationService;
import com.cydara.cueme.workbench.service.ServiceUtils;
import com.cydara.cueme.workbench.service.WorkbenchService;
import com.cydara.cueme.workbench.service.WorkbenchSettings;
import com.cydara.cueme.workbench.storage.DmHostIdStore;
import com.cydara.cueme.workbench.storage.WorkbenchStorage;
import com.cydara.cueme.workbench.xmlentity.CryptoUtils;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.log.FileUtils;
import com.cydara.mmi.util.PlatformService;
import com.cydara.mmi.util.PropertyReader;
import com.cydara.mmi.util.StringUtil;

public class WorkbenchActivity extends MainActivity {
	
	Logger log = CuemeLogger.getLogger("com.cydara");
	/**
	 * Stays null if building the key in onCreate throws, and in that case it is passed to
	 * WorkbenchService as null.
	 */
	private DmHostIdStore containerStorage = null;
	private InstallationManager installHandler;
	PrepackageHandler packageHandler = null;
	/**
	 * Starts true, is set false by onPause and true again by onResume, and is read through
	 * isWorkbenchActive.
	 */
	private boolean workbenchActive = true;
	/**
	 * The receiver registered in onCreate listens for this action and backToWorkbenchAction only.
	 */
	private final static String logoutAction = "com.cydara.cueme.services.LOGOUT_ACTION";
	private final static String backToWorkbenchAction = "com.cydara.cueme.services.BACKTOWORKBENCH";
	WorkbenchView view;
	WorkbenchService service;
	private WorkbenchReceiver receiver;
	/**
	 * Holds "install" until onCreate replaces it with an absolute path under the app's files
	 * directory. Because it is public and static, each onCreate overwrites it for every reader.
	 */
	public static String sFelixInstall_ = "install";
	
	@Override
	protected void onDestroy() {
		log.debug("WorkbenchActivity : onDestroy()#check1 : begin");
		// The cache is cleared before the try block, so an exception here ends onDestroy before
		// the restart, cleanup and Felix shutdown steps run.
		boolean clearCache = WorkbenchSettings.isClearCacheOnExit();
		log.debug("WorkbenchActivity : onDestroy() : clear cache : " + clearCache);
		
		if(clearCache){
			log.debug("WorkbenchActivity : onDestroy() : clearing webview cache on exit...");
			view.clearWebViewCache(false);
			log.debug("WorkbenchActivity : onDestroy() : clearing webview on exit...done");
		}
			
		try {
			// If installHandler is still null because onCreate did not get this far, the exception
			// is caught below: cleanup is skipped, but the finally block still exits Felix.
			if(installHandler.isWorkbenchRestartRequired()) {
				//doWorkbenchRestart - schedules a relaunch of the application one second from now
				
				log.debug("WorkbenchActivity : onDestroy() : doWorkbenchRestart...");
				try{
					Intent startActivity = new Intent(Application.getContext(),MainActivityDelegate.class);
					startActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// FLAG_CANCEL_CURRENT cancels any pending intent already held under request
					// code 123456, so repeated destroys replace the scheduled restart instead of
					// adding another one.
					PendingIntent restartIntent = PendingIntent.getActivity(Application.getContext(), 123456,
					startActivity, PendingIntent.FLAG_CANCEL_CURRENT);
					android.app.AlarmManager alarmManager = (AlarmManager) Application.getContext().getSystemService(Context.ALARM_SERVICE);
	                // RTC uses wall-clock time and does not wake the device. For example, if
	                // destroy runs at time T ms, the relaunch fires at T+1000 ms or when the
	                // device next wakes. This inner catch keeps a scheduling failure from skipping
	                // cleanup.
	                alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent);
				}catch (Exception e) {
					log.error("WorkbenchActivity : doWorkbenchRestart : Exception ", e);
				}
				
				log.debug("WorkbenchActivity : onDestroy() : doWorkbenchRestart...done");
			}
			
			log.debug("WorkbenchActivity : onDestroy() : cleanup...");
			this.cleanup();
			log.debug("WorkbenchActivity : onDestroy() : cleanup...done");
		} catch(Exception e) {
			log.error("WorkbenchActivity : onDestroy() : cleanup...exception " + e);
		} catch(Throwable th) {
		    log.error("WorkbenchActivity : onDestroy() : cleanup...throwable error : " + th);
		} finally {
				try {
					log.debug("WorkbenchActivity : onDestroy() : shutdown felix bundle service...");
					// This sits in finally, so the bundle platform is shut down even when cleanup
					// throws an Exception or any other Throwable.
					Launcher.exitPlatform();
					log.debug("WorkbenchActivity : onDestroy() : shutdown felix bundle service...done");
				} catch (Exception e) {
					log.error("WorkbenchActivity : onDestroy() : shutdown felix bundle service...exception " + e);
				}	
			}
		log.debug("WorkbenchActivity : onDestroy() : end");
	}
	
	/**
	 * The order matters: the receiver is unregistered first so that no logout or back broadcast
	 * reaches a stopped service, and the shared context is cleared last, after every component has
	 * been stopped.
	 */
	private void cleanup() {
		log.debug("WorkbenchActivity : cleanup() : begin");
		unregisterReceiver(receiver);
		log.debug("WorkbenchActivity : cleanup() : cleanup service...");
		service.stop();
		log.debug("WorkbenchActivity : cleanup() : cleanup workbenchView...");
		view.cleanup();
		log.debug("WorkbenchActivity : cleanup() : cleanup installation...");
		installHandler.resetInstallState();
		log.debug("WorkbenchActivity : cleanup() : cleanup installation...done");
		log.debug("WorkbenchActivity : cleanup() : clear context...");
		Application.clearContext();
		log.debug("WorkbenchActivity : cleanup() : clear context...done");
		log.debug("WorkbenchActivity : cleanup() : end");
	}
	
	@Override
	protected void onPause() {
		// While a logout is in progress the view is left as it is and workbenchActive keeps its
		// value.
		if(view != null && view.isLogoutInProgress()){
			return;
		}
		else{
			log.debug("WorkbenchActivity: OnPause Called");	
			view.onPauseOfActivity();
			workbenchActive = false;
			// A custom view that is showing is hidden when the activity leaves the foreground.
			if(view.isCustomViewConfigured()){
				view.onHideCustomView();
			}
			super.onPause();
		}		
	}

	public boolean isWorkbenchActive() {
		return workbenchActive;
	}
	
	@Override
	protected void onResume() {
		if(view != null && view.isLogoutInProgress()){
			return;
		}
		else {
			log.debug("WorkbenchActivity: onResume called..");
			workbenchActive = true;
			view.onResumeOfActivity();
			super.onResume();
		}
	}

	@Override
	public void onLowMemory() {
		// An Exception object is passed instead of a plain message, so the log records a stack
		// trace for the low-memory event.
		log.error(new Exception("WARNING: Cueme Application does not have enough momory. Low memory"));
		super.onLowMemory();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		log.debug("WorkbenchActivity: onstop called");
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log.debug("WorkbenchActivity: onCreate:: start");
		// The HTTPS setup and the keep-alive property are applied before any component is created
		// that might open connections.
		HttpsAdapter.init(Application.getContext());
		BrowserConfiguration.enableWebViewChromeDebug();
		disableKeepAlive();
		
		try {
			// The device identifier bytes, in the platform default charset, are one input to
			// deriveKey. The other is a seed made of a fixed prefix followed by the device
			// identifier, MAC and IMEI, so the key changes if any of these values change.
			byte[] bytesTocrypt = PlatformService.getCuemeDeviceIdentifier(log).getBytes();
			StringBuffer seed = new StringBuffer("cuestorageseed");
			seed.append(PlatformService.getCuemeDeviceIdentifier(log));
			seed.append(PlatformService.getDeviceMAC(log));
			seed.append(PlatformService.getIMEI(log));
			byte[] encKey = CryptoUtils.deriveKey(seed.toString(), bytesTocrypt, log);
			containerStorage = new DmHostIdStore(encKey, log);
		} catch (Exception e) {
			log.error("WorkbenchActivity : onCreate() : initializing container storage exception : %s", e);
			log.error(e);
		}
		
		// The install directory is created before any component that installs into it is built.
		sFelixInstall_ = getFilesDir()+"/felix/install";
		FileUtils.createDirectory(sFelixInstall_,false);
		
		log.debug("WorkbenchActivity: onCreate :: initiating workbenchView...");		
		view = new WorkbenchView(getApplicationContext(), this);
		log.debug("WorkbenchActivity: onCreate :: initiating workbenchView...done");
	       
		// The launch intent is passed with true. Intents that arrive later go through onDeepLink
		// with false.
		view.handleDeepLink(getIntent(), true);
		
		service = new WorkbenchService(containerStorage);
		log.debug("WorkbenchActivity: onCreate :: initiating service...done");
		
		installHandler = new InstallationManager();
		log.debug("WorkbenchActivity: onCreate :: initiating installation manager...done");

				
		packageHandler = new PrepackageHandler();
		// Records the version of the prepackaged workbench so that ServiceUtils can report it.
		ServiceUtils.setPrepackagedComponentVersion(packageHandler.getWorkbenchVersion());
		log.debug("WorkbenchActivity: onCreate :: initiating preapckage reader...done");

		WorkbenchStorage workbenchStorage = new WorkbenchStorage();
		log.debug("WorkbenchActivity: onCreate :: initiating workbench storage...done");

		NotificationService notificationService = new NotificationService(service);
		// Both receivers are given this notification service through class-level setters, so every
		// new onCreate points them at its own instance.
		MessageReceiver.setService(notificationService);
		RegistrationReceiver.setService(notificationService);
		notificationService.setTokenStore(workbenchStorage);
		
		log.debug("WorkbenchActivity: onCreate :: registerd notification service...done");
		
		// The service, view and installer hold references to one another. All three must be fully
		// wired before the extractor thread and startWorkbench can use them.
		service.setInstallationHandler(installHandler);
		service.setWorkbenchView(view);
		service.setWorkbenchDb(workbenchStorage);
		
		view.setService(service);
		view.setInstallHandler(installHandler);
		view.setWorkbenchStorage(workbenchStorage);
		view.setPreapckageHandler(packageHandler);
		

		installHandler.setWorkbenchView(view);
		installHandler.setStatusReporter(service);
		installHandler.setComponentDatabase(workbenchStorage);
		installHandler.setPrepackageManager(packageHandler);
		
		NotificationStorage notificationStorage = new NotificationStorage();
		service.setNotificationStore(notificationStorage);
		service.setNotificationCenter(notificationService);
		view.setNotificationStorage(notificationStorage);

		// The logout and back-to-workbench commands come from within this app only.
		receiver = new WorkbenchReceiver(this);
		IntentFilter filter = new IntentFilter(logoutAction);
		filter.addAction(backToWorkbenchAction);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);

		// extract prepackaged features in the background
		if(WorkbenchSettings.isExtractPrepackageOnStartup()){
			// The extractor runs alongside setContentView and startWorkbench, which is why all the
			// wiring above must be finished before this point.
			Thread thread = new Thread(new PrepackageExtractorRunnable(WorkbenchActivity.this));
			thread.start();
		}
		
		log.debug("WorkbenchActivity: onCreate :: initiating window...");
		initializeWindow();	
		log.debug("WorkbenchActivity: onCreate :: initiating window...done");	 

		setContentView(view);
		log.debug("WorkbenchActivity: onCreate :: setContentView...done");
		
		startWorkbench();
		log.debug("WorkbenchActivity: onCreate :: startWorkbench...done");
		log.debug("WorkbenchActivity: onCreate :: end");
	}

	private void initializeWindow() {
		log.debug("WorkbenchActivity: onCreate :: initiating workbench view...");
		// The view is initialized before the window flags are set and before setContentView
		// attaches it in onCreate.
		view.initialize();		
		log.debug("WorkbenchActivity: onCreate :: initiating workbench view...done");
		log.debug("WorkbenchActivity: onCreate :: initiating window...");
		
		//hide the notification bar unless it is configured to be visible
		if(!PropertyReader.getBooleanProperty("workbench.notificationbar.visible", false)) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					 WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		//configure the orientation to portrait or landscape if specified
		if(PropertyReader.getBooleanProperty("workbench.orientation.portrait", false)) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
				
		// If both orientation properties are true, landscape wins because it is applied last.
		if(PropertyReader.getBooleanProperty("workbench.orientation.landscape", false)) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		boolean maskScreen = PropertyReader.getBooleanProperty("container.security.maskApplicationScreenOnBackground", false);
        boolean enableScreenshot = PropertyReader.getBooleanProperty("screenshot.enable", true);
	       
		// FLAG_SECURE is set when masking on background is configured or screenshots are disabled.
		// With the defaults (mask false, screenshot true) no flag is set.
		if(maskScreen || !enableScreenshot){
			try{
				log.debug("WorkbenchActivity: initializeWindow() : enabling cuemeActivity secure screen..");
				getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
				log.debug("WorkbenchActivity: initializeWindow() : enabling cuemeActivity secure screen..done");
			}
			catch(Exception e){
				log.debug("WorkbenchActivity: initializeWindow() : enabling cuemeActivity secure screen..exception %s", e);
			}
			catch(Error e){
				log.debug("WorkbenchActivity: initializeWindow() : enabling cuemeActivity secure screen..error %s", e);
			}
			// This has its own try block so that a failure on the activity window above does not
			// stop the flag from reaching the window behind Application.getContext(), and the
			// other way round.
			try{
				log.debug("WorkbenchActivity: initializeWindow() : masking mainActivity secure screen...");
				Application.getContext().getWindow()
				.addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
		        log.debug("WorkbenchActivity: initializeWindow() : masking mainActivity secure screen...done");
			}
			catch(Exception e){
				log.error("WorkbenchActivity: initializeWindow() : masking mainActivity secure screen...exception %s", e);
			}
			catch(Error e){
				log.error("WorkbenchActivity: initializeWindow() : masking mainActivity secure screen...error %s", e);
			}
		}	
	}
	
	private void startWorkbench() {
		log.debug("WorkbenchActivity: startWorkbench :: start");

		// Delete all cookies from the cookiestore
		CookieSyncManager.createInstance(getActivity());
		// Cookies are wiped before the startup cookies are loaded. Reversing the two calls would
		// erase the cookies that were just loaded.
		CookieManager.getInstance().removeAllCookie();

		ServiceUtils.loadStartupCookies();
		
		try {
			log.debug("WorkbenchActivity : startWorkbench() : initializing container login extension...");
			//initialize container login extension
			service.initializeContainerLoginExtension();
			log.debug("WorkbenchActivity : startWorkbench() : initializing container login extension...done");
		} catch (Exception e) {
			// A failure in the login extension is only logged, and the service is still started
			// below.
			log.debug("WorkbenchActivity : startWorkbench() : initializing container login extension...exception %s", e);
		}
		
		try {
			log.debug("WorkbenchActivity : startWorkbench() : starting service...");
			// Any exception from the service start is logged and swallowed, so onCreate still
			// finishes.
			service.start();
			log.debug("WorkbenchActivity : startWorkbench() : starting service...done");
		} catch (Exception e) {
			log.error("WorkbenchActivity : startWorkbench() : starting service...exception %s", e);
			log.error(e);
		}
	
		log.debug("WorkbenchActivity: startWorkbench :: end");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean back = false;
		log.debug("Workbench onKeyDown : %s", keyCode);
		// Back, menu, search and home are all consumed: the page's keyPressed function gets the key
		// name, and true is returned without calling super. So the default back behaviour never
		// runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			view.executeScript("keyPressed", "back");
			back = true;
			if(view.isCustomViewConfigured()){
				view.onHideCustomView();
			} 
		} else if(keyCode == KeyEvent.KEYCODE_MENU){
			view.executeScript("keyPressed", "menu");
			back = true;
		} else if(keyCode == KeyEvent.KEYCODE_SEARCH){
			view.executeScript("keyPressed", "search");
			back = true;
		} else if(keyCode == KeyEvent.KEYCODE_HOME){
			view.executeScript("keyPressed", "home");
			back = true;
		} else {
			// All other keys keep the default handling from the superclass.
			back = super.onKeyDown(keyCode, event);
		}
		return back;
	}
	
	public void setOrientations(String orientation) {
		// The match ignores case. Any value other than portrait, landscape or both leaves the
		// requested orientation unchanged, and both follows the sensor.
		if(StringUtil.equalsIgnoreCase(orientation, "portrait")) {			
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}else if(StringUtil.equalsIgnoreCase(orientation, "landscape")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}else if(StringUtil.equalsIgnoreCase(orientation, "both")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
	}
	
	public void showWipeDialog() {
		Log.e("Cueme", "WorkbenchActivity - showWipeDialog");
		// The dialog is posted to the UI thread, so this method can be called from any thread.
		runOnUiThread(new WipeDialogRunnable(WorkbenchActivity.this));
	}
	
	private static void disableKeepAlive() {
        // Sets the JVM-wide http.keepAlive property to false, so HttpURLConnection in this process
        // stops reusing persistent connections.
        System.setProperty("http.keepAlive", "false");
    }
	
	@Override
	public void onDeepLink(Intent intent) {
		// Passing false marks the intent as a deep link delivered after launch, unlike the one
		// handled in onCreate.
		view.handleDeepLink(intent, false);
	}
}
