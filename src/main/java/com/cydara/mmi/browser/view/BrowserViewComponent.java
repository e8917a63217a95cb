/*
 * Hosts web content for an event-driven app runtime. It feeds incoming IM events through a
 * single-threaded message queue into one dispatcher, which routes each event by type. Events can
 * load pages, read or write page fields, run scripts, open, show and close child windows, swap the
 * surrounding UI view, manage DOM listeners, copy cookies into the JVM-wide HTTP cookie handler,
 * or keep help text. Replies go back through the IM handler under the source tag "x-html". The
 * window table, the foreground window id, the listener table and the target-parsing mode are
 * shared between the queue thread and Runnables posted to the UI thread. init must run first: it
 * sets the application context and logger, then launches the activity and blocks until
 * attachActivity has built the main web view.
 */
package com.cydara.mmi.browser.view;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import com.cydara.cueme.im.IIMComponent;
import com.cydara.cueme.im.IM;
import com.cydara.cueme.im.IMEvent;
import com.cydara.cueme.queue.MessageProcessor;
import com.cydara.cueme.queue.MessageQueue;
import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.browser.ui.IBrowserUI;
import com.cydara.mmi.browser.ui.IBrowserUIDelegate;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.DMUtils;
import com.cydara.mmi.log.FileUtils;
import com.cydara.mmi.util.HttpAgent;
import com.cydara.mmi.util.IURLHandler;
import com.cydara.mmi.util.JSONUtils;
import com.cydara.mmi.util.MapUtils;
import com.cydara.mmi.util.PlatformService;
import com.cydara.mmi.util.PropertyReader;
import com.cydara.mmi.util.StringUtil;
import com.cydara.mmi.util.UrlAgent;

import java.io.InputStream;
import java.net.CookieManager;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the processor for its own message queue and as the delegate that every browser UI it
 * creates or receives is pointed back to, so UI callbacks, queued IM events and activity calls all
 * land on this one object.
 */
public class BrowserViewComponent implements IIMComponent, MessageProcessor, IBrowserUIDelegate {
    /**
     * Cleared by the logoutWorkbench event; once false, doProcessEvent drops every later event,
     * and nothing in this class sets it back to true.
     */
    private boolean active = true;
    private Context context;
    /**
     * Help text keyed by the URL it was fetched from after resolution against baseUrl; the help
     * event joins all values, and onSaveState stores them under "helpData".
     */
    private Hashtable<String, String> helpTexts = new Hashtable<String, String>();
    /**
     * Base against which relative URLs in start, addHelp and removeHelp are resolved; it is saved
     * as "base" and restored from the snapshot.
     */
    private String baseUrl = null;
    /**
     * DOM listener records keyed by the plain concatenation of event type and raw target, e.g.
     * "click" + "_w1.btn" gives "click_w1.btn"; the same table object is handed to child windows
     * through setDomEvents.
     */
    private Hashtable<String, BrowserEvent> listeners = new Hashtable<String, BrowserEvent>();
    /**
     * Open web views keyed by view id: the main view under its own id and each child window under
     * its window name; getWebView maps a null id to CuemeWebView.defaultViewId.
     */
    private Hashtable<String, CuemeWebView> webViews = new Hashtable<String, CuemeWebView>();
    /**
     * Id of the window currently placed in the container; null or blank stands for the main window
     * in showWindow and getWebView, and closing the foreground child resets it to null.
     */
    private String foregroundWindowId = null;
    /**
     * Selects how targets are parsed: JSON objects carrying "viewId"/"target" when true, or the
     * "_view.element" prefix form when false; it is pushed to every web view and reported to pages
     * through buildInitData.
     */
    private boolean jsonTargetMode = false;

    private IM imHandler;
    /**
     * Assigned only at the end of attachActivity, after the main web view and container exist, so
     * a non-null value also means the main view is in webViews.
     */
    private BrowserActivity activity;
    private Logger logger = null;
    private IApplicationContext appContext;
    /**
     * Current UI wrapper around the web views; replaced by useView, defaulted in
     * initializeFromConfig and set to null by exitRenderer.
     */
    private IBrowserUI browserUI;
    /**
     * Lazily loaded contents of the androidmmi.js classpath resource, cached by getInjectedScript
     * and dropped again by cleanup.
     */
    private String injectedScript = null;

    /**
     * Holds exactly one web view at a time; every window switch empties it and adds the new view,
     * so only the foreground window is attached to the view tree.
     */
    private LinearLayout webViewContainer;
    /**
     * Together with authInfo and cuemeInfo, taken from the init config and passed to pages through
     * buildInitData; a refresh request replaces only authToken and pushes it to every open view.
     */
    private JSONObject authToken = null;
    private JSONObject authInfo = null;
    private JSONObject cuemeInfo = null;
    private String appLaunchParams = null;
    /**
     * Snapshot received by onRestoreState and held until imReady rebuilds the saved windows from
     * it; it is cleared afterwards so the replay happens once.
     */
    private JSONObject pendingState = null;
    /**
     * Name of the custom view now in use, compared case-insensitively by useView to skip a switch
     * to the same view.
     */
    private String currentViewName = null;
    private String defaultViewName = null;
    /**
     * View name to UI class, holding only classes that passed validation against IBrowserUI;
     * initializeFromConfig adds a "default" alias when any views are configured.
     */
    private HashMap<String, Class<?>> customViews = new HashMap<String, Class<?>>();
    /**
     * Handshake flag for useView: the side that finishes attaching a new view calls
     * setThreadComplete(true), and useView polls it and resets it to false after a successful
     * switch.
     */
    private boolean switchComplete = false;

    /**
     * Obtained only when the system sound-effects setting is on, so isSoundEffectSupported needs
     * both this and soundSupported.
     */
    AudioManager audioManager = null;
    /**
     * Both flags are filled asynchronously on the UI thread by initializeContext and stay false
     * until that Runnable has run or if it fails.
     */
    private boolean hapticSupported = false;
    private boolean soundSupported = false;

    /**
     * Created with this component as its processor, so every event added in handleEvent comes
     * back, one at a time and in order, through processMessage.
     */
    private MessageQueue messageQueue = new MessageQueue(this);

    /**
     * Because the queue runs from construction, handleEvent can accept events before init has
     * finished; they are processed by the queue's thread, never by the caller.
     */
    public BrowserViewComponent() {
        // start as soon as created
        messageQueue.startRunning();
    }

    /**
     * Event type names must match the incoming type strings exactly, because they are resolved
     * with valueOf, which is case-sensitive.
     */
    private enum EventType {
        start, setOrientation, enableButton, disableButton,
        log, logoutWorkbench,
        getDeviceParam, getDeviceID, getDevicePhoneNumber,
        showWorkbench, removeHelp, addHelp, execute, setFields, setField, getField,
        help, message, UIEvent, getCuemeInfo, openWindow, closeWindow, showWindow,
        useJsonTargetMode, useView, getView, syncWebviewCookies, addHttpCookies, NONE;
        /**
         * Unknown names resolve to NONE, and so does null, since valueOf(null) throws and the
         * exception is swallowed; e.g. "setField" gives setField, while "SetField" gives NONE and
         * ends in the default branch of doProcessEvent.
         */
        public static EventType get(String name) {
            EventType r = NONE;
            try {
                r = valueOf(name);
            } catch (Exception e) {

            }
            return r;
        }
    }

    /**
     * Every outgoing event carries the same source tag that getSourceId returns, so the IM handler
     * can route replies back to this component.
     */
    protected void sendEvent(String type, String target, Object data) {
        imHandler.addEvent("x-html", type, target, data);
    }

    /**
     * The context and web views are built before the activity field is set, so
     * initializeFromConfig, which polls for a non-null activity, stops waiting only once the main
     * web view and its container exist.
     */
    protected void attachActivity(BrowserActivity view, Context pContext) {
        initializeContext(pContext, view);
        this.activity = view;
    }

    /**
     * Builds the main web view with the constructor that takes no view id, puts it in a white
     * container that fills the parent, and hands the container to the current browser UI. The
     * haptic and sound check is posted to the UI thread and is not awaited, so callers may briefly
     * see both flags as false.
     */
    private void initializeContext(Context pContext, final BrowserActivity activity) {
        logger.debug("initialize context start");
        context = pContext;
        CuemeWebView mw = new CuemeWebView(pContext, this, activity, appContext, logger, jsonTargetMode);
        webViews.put(mw.getViewId(), mw);
        
        webViewContainer = new LinearLayout(pContext);
        webViewContainer.setBackgroundColor(Color.WHITE);
        webViewContainer.addView(mw.getWebView(), new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT));

        if (browserUI!=null) {
            browserUI.setBrowserView(webViewContainer);
        }
        
        // check support for haptic-feedback and sound-effects...
        Application.getContext().runOnUiThread(new Runnable() {
            // Runs later on the UI thread; a failure only leaves the haptic and sound flags at
            // their last values and is logged.
            public void run() {
                try {
                    logger.debug("BrowserViewComponent : initializeContext() : checking haptic and sound effect support...");

                    // Settings.System.getInt is called with the default -1, so a setting that is
                    // missing counts as unsupported; only a stored value of exactly 1 turns a flag
                    // on.
                    ContentResolver contentResolver_ = Application.getContext().getContentResolver();

                    // Set whether haptic-feedback is supported...
                    hapticSupported = (android.provider.Settings.System.getInt(
                            contentResolver_, android.provider.Settings.System.HAPTIC_FEEDBACK_ENABLED, -1) == 1);

                    // Set whether sound-effect is supported...
                    soundSupported = (android.provider.Settings.System.getInt(
                            contentResolver_, android.provider.Settings.System.SOUND_EFFECTS_ENABLED, -1) == 1);

                    // Get AudioManager-instance only if sound-effects is supported...
                    if (soundSupported) {
                        // Skipped when sound effects are off, so audioManager stays null and
                        // playSound refuses to play.
                        audioManager = (AudioManager) Application.getContext().getSystemService(Context.AUDIO_SERVICE);
                    }

                    logger.debug("BrowserViewComponent : initializeContext() : checking haptic and sound effect support...done");

                } catch (Exception e_) {

                    logger.error(
                            "BrowserViewComponent : initializeContext() : checking haptic and sound effect support...exception %s",
                            e_);
                    logger.error(e_);
                }
            }
        });

        logger.debug("initialize context end");
    }

    /**
     * Constant source id, also used as the key when the activity is launched in
     * initializeFromConfig.
     */
    public String getSourceId() {
        return "x-html";
    }

    public void setBase(String base) {
        baseUrl = base;
    }

    public String getBase() {
        return baseUrl;
    }

    /**
     * Only enqueues, so callers never block on page work; doProcessEvent later runs on the queue
     * thread in arrival order.
     */
    public void handleEvent(IMEvent evt) {
        messageQueue.addMessageToQueue(evt);
    }

    /**
     * Runs on the queue thread. Any exception escaping a branch is caught in processMessage, so a
     * failing event is logged and the queue goes on with the next one.
     */
    private void doProcessEvent(IMEvent evt) {
        logger.debug("BrowerViewComponent doProcessEvent : %s", evt);
        if (evt != null && active) {
            String target = evt.getTarget();
            Object data = evt.getData();
            EventType eventName = EventType.get(evt.getTypeStr());
            switch (eventName) {
                case getField:
                case setField:
                case execute:
                    logger.debug("Event is %s:", eventName);

                    String viewId = null;
                    // Splits the target into view id and element, e.g. in non-JSON mode "_w1.name"
                    // gives view "_w1" and element "name", "name" gives no view (the main window)
                    // and element "name", and "_w1" alone gives no element, so the event is logged
                    // and dropped.
                    String[] values = parseTarget(target);
                    if (values != null) {
                        viewId = values[0];
                        target = values[1];
                        if (target==null) {
                            logger.error("BrowserViewComponent : doProcessEvent()#%s  Invalid target: %s", evt.getTypeStr(), evt.getTarget());
                            break;
                        }
                    }

                    switch (eventName) {
                        case getField:
                            // The raw target is passed as the reply target so responses reach the
                            // caller unchanged, while the derived element target is used inside
                            // the page.
                            dispatchGetField(evt.getTarget(), viewId, target);
                            break;

                        case setField:
                            // setField expects the event data to be a String; other data types
                            // fail the cast and are reported by processMessage.
                            dispatchSetField(evt.getTarget(), viewId, target, (String) data);
                            break;

                        case execute:
                            // The secure flag of the event is passed to the web view with the
                            // script data.
                            dispatchExecute(evt.getTarget(), viewId, target, data, evt.isSecure());
                            break;

                        default:
                            break;

                    }
                    break;

                case addHelp:
                    logger.debug("EventAddHelp");
                    // Fetches help text at most once per URL, synchronously on the queue thread,
                    // so a slow fetch holds back the events queued after it.
                    String helpUrl = (String) evt.getData();
                    if (helpUrl != null && helpTexts.containsKey(helpUrl) == false) {
                        String url = BrowserUtil.getCompleteUrl(baseUrl, helpUrl, logger);
                        // The handler is picked for the resolved URL; an HttpAgent gives its
                        // response as a string, and any other handler's bytes are decoded with the
                        // platform default charset.
                        IURLHandler agent = UrlAgent.getUrlHandler(url, 1, appContext, logger);
                        agent.execute();
                        String helpTxt = null;
                        if (agent instanceof HttpAgent) {
                            helpTxt = ((HttpAgent) agent).getResponseAsString();
                        }
                        else {
                            byte[] response = agent.getResponse();
                            if (response != null) {
                                helpTxt = new String(response);
                            }
                        }

                        // Failed or empty fetches leave nothing behind, so a later addHelp for the
                        // same URL tries again.
                        if (helpTxt != null) {
                            helpTexts.put(url, helpTxt);
                        }
                    }
                    break;
                case start:
                    logger.debug("EventStart");
                    if (data != null) {
                        // The URL is resolved against baseUrl first; SCXML documents go to the IM
                        // handler to drive the dialog, and anything else loads in the main web
                        // view.
                        String url = BrowserUtil.getCompleteUrl(baseUrl, (String) data, logger);
                        boolean scxml = BrowserUtil.isScxmlUrl(url);
                        if (scxml) {
                            logger.debug("Scxml Start Event");
                            imHandler.processSCXML(url, null);
                        }
                        else {
                            logger.debug("EventStart : Call set url : %s", url);

                            // get default instance of the webView...
                            CuemeWebView webView = getWebView(null);
                            // The main view is null until attachActivity has run, in which case
                            // the start request is logged and lost rather than queued.
                            if (webView != null) {
                                webView.loadUrl(url);

                            } else {

                                // log error message and ignore the event...
                                logger.error(
                                        "BrowserViewComponent : doProcessEvent()#start : Webview/Activity is not created : Failed to start url = %s",
                                        url);
                            }
                        }
                    }
                    break;

                case help:
                    logger.debug("EventHelpMessage");
                    if (browserUI != null) {
                        browserUI.showHelp(BrowserUtil.buildHelpText("I can say:", helpTexts));
                    }
                    break;

                case message:
                    logger.debug("EventMessage");
                    if (data != null) {
                        if (browserUI != null) {
                            browserUI.showMessage((String) data);
                        }
                    }
                    break;

                case removeHelp:
                    logger.debug("EventRemoveHelp");
                    if (data != null) {
                        // Resolves the URL exactly as addHelp stores it, so an entry added by
                        // relative URL can be removed by the same relative URL.
                        String url = BrowserUtil.getCompleteUrl(baseUrl, (String) data, logger);
                        helpTexts.remove(url);
                    }
                    break;
                case showWorkbench:
                    logger.debug("EventShowWorkbench");
                    // Passed on to the IM handler with no target or data.
                    sendEvent("showWorkbench", (String) null, (Object) null);
                    break;

                case getDevicePhoneNumber:
                    logger.debug("EventGetDevicePhoneNumber");
                    // Falls back to the SIM serial number when no phone number is available; the
                    // reply is sent even if both are null.
                    String phoneNum = PlatformService.getDevicePhoneNumber(logger);
                    if (phoneNum == null) {
                        phoneNum = PlatformService.getSimSerialNumber(logger);
                        logger.debug("Phone number is null. Using sim serial number %s", phoneNum);
                    }
                    sendEvent("getDevicePhoneNumberResponse", target, (Object) phoneNum);
                    break;

                case getDeviceID:
                    logger.debug("Event GetDeviceID");
                    // optString returns an empty string when "deviceId" is missing from cuemeInfo,
                    // so the reply is never null here.
                    sendEvent("getDeviceIDResponse", target, (Object) cuemeInfo.optString("deviceId"));
                    break;

                case getDeviceParam:
                    logger.debug("EventGetDeviceParam");
                    if (target != null) {
                        // The target names the property to read; a null target sends no reply at
                        // all.
                        sendEvent("getDeviceParamResponse", target, (Object) PropertyReader.getProperty(target));
                    }
                    break;

                case logoutWorkbench:
                    logger.debug("Handle logout event.");
                    // Cleared before the logout event is sent, so every event still queued behind
                    // this one is ignored.
                    active = false;
                    sendEvent("logoutWorkbench", (String) null, (Object) null);
                    break;

                case log:
                    logger.debug((String) evt.getData());
                    break;

                case disableButton:
                    // The button id comes from the event data; enableButton and setOrientation
                    // likewise pass the data on to the activity unchanged.
                    activity.disableButton((String) data);
                    break;

                case enableButton:
                    activity.enableButton((String) data);
                    break;

                case setOrientation:
                    logger.debug("EventSetOrientation");
                    activity.setOrientation((String) data);
                    break;
                case UIEvent:
                    logger.debug("EventUIEvent");
                    if (browserUI != null) {
                        // Forwards the target as the UI event type and the data as its payload to
                        // the current browser UI.
                        browserUI.handleUIEvent(target, (String) data);
                    }
                    break;

                case openWindow:
                    try {
                        logger.debug("BrowserViewComponent : doProcessEvent()#openWindow : opening window...");

                        // validate the window name, construct, follow rules for child windows...
                        String windowName_ = this.resolveWindowName(target);
                        openWindow(data, windowName_, evt.getTarget());

                        logger.debug("BrowserViewComponent : doProcessEvent()#openWindow : opening window...done");

                    } catch (Exception e_) {

                        logger.debug("BrowserViewComponent : doProcessEvent()#openWindow : opening window...exception %s", e_);

                        // notify the window open error event...
                        sendEvent("openWindowFailed", evt.getTarget(), (Object) e_.toString());
                    }
                    break;

                case showWindow:
                    try {
                        logger.debug("BrowserViewComponent : doProcessEvent()#showWindow : showing window...");

                        // if target is null --- bring default main window to foreground...
                        if (StringUtil.isBlankOrNull(evt.getTarget())) {

                            logger.debug("BrowserViewComponent : doProcessEvent()#showWindow : target is null : showing mainWindow...");

                            this.showWindow(CuemeWebView.defaultViewId);

                            logger.debug("BrowserViewComponent : doProcessEvent()#showWindow : target is null : showing mainWindow...done");

                            // else validate the window name, construct, follow rules for child windows...
                        } else {

                            logger.debug("BrowserViewComponent : doProcessEvent()#showWindow : showing childWindow...");

                            String windowName_ = this.resolveWindowName(target);
                            this.showWindow(windowName_);

                            logger.debug("BrowserViewComponent : doProcessEvent()#showWindow : showing childWindow...done");
                        }

                        logger.debug("BrowserViewComponent : doProcessEvent()#showWindow : showing window...done");

                    } catch (Exception e_) {

                        logger.debug(
                                "BrowserViewComponent : doProcessEvent()#showWindow : showing window : target=%s : exception : %s",
                                e_);
                    }
                    break;

                case closeWindow:
                    try {
                        logger.debug("BrowserViewComponent : doProcessEvent()#closeWindow : showing window...");

                        // validate the window name, construct, follow rules for child windows...
                        String windowName_ = this.resolveWindowName(target);
                        closeWindow(windowName_, evt.getTarget());

                        logger.debug("BrowserViewComponent : doProcessEvent()#closeWindow : showing window...done");

                    } catch (Exception e_) {

                        logger.debug(
                                "BrowserViewComponent : doProcessEvent()#closeWindow : showing window...exception %s",
                                e_);
                    }
                    break;

                case useView:
                    useView((String) evt.getData());
                    break;

                case getView:
                    // JSONObject built from the map only serves to produce the array of view
                    // names, including the "default" alias; a null payload means no custom views
                    // are configured.
                    if (MapUtils.isNotEmpty(customViews)) {
                        JSONObject jsonViews = new JSONObject(customViews);
                        sendEvent("views", null, jsonViews.names());
                    }
                    else {
                        sendEvent("views", (String) null, (Object) null);
                    }
                    break;

                case useJsonTargetMode:
                    // Boolean.valueOf gives true only for "true" in any letter case; null or any
                    // other text switches JSON target mode off.
                    boolean jsonMode = Boolean.valueOf((String) data);
                    setTargetJSONMode(jsonMode);
                    break;
                    
                    
                case syncWebviewCookies:

                    try {
                        
                    	// Synch HTTP cookies handling between Webview and HTTPUrlConnection ... 
                        
                    	String url = (String)evt.getData();
                        
                    	// Copies the web view's cookies for the URL into the JVM-wide java.net
                    	// cookie handler so HttpURLConnection requests share the page session.
                    	// When the web view has no cookies for the URL, neither a success nor a
                    	// fail event is sent.
                    	if (url!=null && url.trim().length() >0) {
                    	
                    		// if default Cookie-handler is not set... Instantiate new CookieManager and set as default...
    	            		if (CookieManager.getDefault()==null) {
    	            			
    	            			logger.debug("BrowserViewComponent : doProcessEvent()#syncWebviewCookies : setting default cookie handler...");
    	            			// Installed once for the whole process and then shared by
    	            			// addHttpCookies and any other HttpURLConnection user.
    	            			CookieManager.setDefault(new CookieManager());
    	            			logger.debug("BrowserViewComponent : doProcessEvent()#syncWebviewCookies : setting default cookie handler...done");
    	            		}                    		
    	            		
    	            		
                            // Define url for which cookies has be synched with HTTP CookieManager...
                            URI uri = URI.create(url);                                
                                
                            // Get cookies string separated by ';'...
                            android.webkit.CookieManager cookieManager_ = android.webkit.CookieManager.getInstance();
                            // The web view returns all cookies for the URL as one "name=value;
                            // name2=value2" string.
                            String cookiesStr = cookieManager_.getCookie(url.trim());
                                
                            // If cookie string is not null/empty... synch all cookies with HTTP CookieManager...
                            if (cookiesStr!=null && cookiesStr.trim().length() >0) {
                                    
                                // Split list of cookies...
                                String[] cookies = cookiesStr.split(";");
                                    
                                // If we have cookies... process all one by one...
                                if (cookies !=null && cookies.length >0) {
                                        
                                	    logger.debug("BrowserViewComponent : doProcessEvent()#syncWebviewCookies : setting cookies...");
                                	
                                        // Splitting "a=1; b=2" on ';' gives "a=1" and " b=2"; each
                                        // piece, leading space included, becomes one Set-Cookie
                                        // value for the URI.
                                        List<String> cookiesList = new ArrayList<String>();
                                        for (int i = 0; i < cookies.length; i++) {
                                
                                            String c_ = cookies[i];
                                            logger.debug("BrowserViewComponent : syncCookies() : cookie=%s", c_);
                                            cookiesList.add(c_);
                                        }
                                
                                        // create "Set-Cookie" headers...
                                        Map<String, List<String>> requestHeaders = new LinkedHashMap<String, List<String>>();                                    
                                        // The list is given as a response-style Set-Cookie header,
                                        // which is how java.net.CookieManager.put learns new
                                        // cookies.
                                        requestHeaders.put("Set-Cookie", cookiesList);
                                
                                        // Add all cookies to the default CookieManager...
                                        CookieManager.getDefault().put(uri, requestHeaders);
                                
                                        // notify cookie synch success...
                                        sendEvent("syncWebviewCookiesSuccess", evt.getTarget(), (Object) "success");
                                         
                                        logger.debug("BrowserViewComponent : doProcessEvent()#syncWebviewCookies : setting cookies...done");                                
                                }                                
                            }                            
                            
                    	} else {
                    		
                            // Notify fail...
                            sendEvent("syncWebviewCookiesFail", evt.getTarget(), (Object) "Invalid url data, empty/null.");                                
                    	}

                    } catch (Exception e_) {

                        logger.error("BrowserViewComponent : doProcessEvent()#syncWebviewCookies : setting cookies...exception " + e_);
                    }
                    break;


                case addHttpCookies:

                    try {
                        
                    	// Add given cookies to the HTTP CookieManager ... 
                        
                    	String configStr = (String)evt.getData();
                        
                    	// Expects JSON such as {"url": "...", "cookies": ["a=1", "b=2"]}; each
                    	// failed check sends addHttpCookiesFail with its reason and breaks out of
                    	// the whole switch.
                    	if (configStr!=null && configStr.trim().length() >0) {
                    		
                    		JSONObject config = JSONUtils.getJsonObject(configStr, logger);
                    		if (config==null) {
                    			
                                // Notify fail...
                                sendEvent("addHttpCookiesFail", evt.getTarget(), (Object) "Invalid JSON data");
                    			
                                // no need for more exec...
                                break;
                    		}
                    		
                    		// optString with a null fallback yields null when "url" is absent, so
                    		// a missing field and a blank one give the same error.
                    		String url = config.optString("url", null);
                    		if (url==null ||url.trim().length() <=0) {
                    			
                                // Notify fail...
                                sendEvent("addHttpCookiesFail", evt.getTarget(), (Object) "Invalid JSON data, 'url' field is missing.");
                    			
                                // no need for more exec...
                                break;                   			
                    		}
                    		
                    		JSONArray cookies = config.optJSONArray("cookies");
                    		// An empty array is rejected as well, so a success reply always means
                    		// at least one cookie was handed to the cookie handler.
                    		if (cookies==null || cookies.length()<=0) {
                    			
                                // Notify fail...
                                sendEvent("addHttpCookiesFail", evt.getTarget(), (Object) "Invalid JSON data, 'cookies' list is missing or empty.");
                    			
                                // no need for more exec...
                                break;                   			                    			
                    		}                    		
                    		
    	            		// Same lazy setup as in syncWebviewCookies, so the two handlers can
    	            		// run in any order.
    	            		if (CookieManager.getDefault()==null) {
    	            			
    	            			logger.debug("BrowserViewComponent : doProcessEvent()#addHttpCookies : setting default cookie handler...done");
    	            			CookieManager.setDefault(new CookieManager());
    	            			logger.debug("BrowserViewComponent : doProcessEvent()#addHttpCookies : setting default cookie handler...done");
    	            		}                    		

                            // Define url for which cookies has be synched with HTTP CookieManager...
                            URI uri = URI.create(url);                    		
                                
                            logger.debug("BrowserViewComponent : doProcessEvent()#addHttpCookies : setting cookies...");
                            
                            List<String> cookiesList = new ArrayList<String>();
                            for (int i = 0, N = cookies.length(); i < N; i++) {
                    
                                // optString turns each array element into its text form, so
                                // numbers or nested values are stored as their string forms.
                                String c_ = cookies.optString(i);
                                logger.debug("BrowserViewComponent : syncCookies() : cookie=%s", c_);
                                cookiesList.add(c_);
                            }                    
                    
                            // create "Set-Cookie" headers...
                            Map<String, List<String>> requestHeaders = new LinkedHashMap<String, List<String>>();                                    
                            requestHeaders.put("Set-Cookie", cookiesList);
                    
                            // Add all cookies to the default CookieManager...
                            CookieManager.getDefault().put(uri, requestHeaders);

                            // notify cookie addition success...
                            sendEvent("addHttpCookiesSuccess", evt.getTarget(), (Object) "success");
                             
                            logger.debug("BrowserViewComponent : doProcessEvent()#addHttpCookies : setting cookies...done");                                
                    		                    		
                    	} else {
                    		
                            // Notify fail...
                            sendEvent("addHttpCookiesFail", evt.getTarget(), (Object) "Invalid data");
                    	}

                    } catch (Exception e_) {

                        logger.error("BrowserViewComponent : doProcessEvent()#addHttpCookies : setting cookies...exception " + e_);
                    }
                    break;

                    
                default:
                    logger.debug("No matching case found for event name= %s", evt.getTypeStr());
                    break;
            }
        }
    }

    public void setIMHandler(IM pIM) {
        imHandler = pIM;
    }

    /**
     * Order matters: the mode is stored, then each web view takes the mode and drops its DOM
     * listeners, and only then are all registered listeners rebuilt so their targets are parsed
     * again under the new mode. An exception stops the loops part way and is only logged.
     */
    private void setTargetJSONMode(boolean value) {

        logger.debug("BrowserViewComponent : setTargetJSONMode() : Begin : value=%s", value);
        try {
            this.jsonTargetMode = value;

            // Notify to all WebViews ...
            for (String key : webViews.keySet()) {

                CuemeWebView webview_ = webViews.get(key);
                if (webview_!=null) {
                    webview_.setTargetJsonMode(value);

                    // remove dom-listeners ......
                    webview_.clearDomListeners();
                }

            }

            // now re-create all browser-listeners with new mode =========================================================================

            if (MapUtils.isNotEmpty(listeners)) {

                for (String key : listeners.keySet()) {

                    BrowserEvent listener = listeners.get(key);

                    // Rebuilding from the raw target can move a listener: "_w1.btn" belongs to
                    // window "_w1" in prefix mode, but in JSON mode it does not start with '{' and
                    // so is bound to the main window with the whole string as its target.
                    listener = createBrowserListener(listener.getTarget(), listener.getEventType());
                    // When rebuilding fails the old record stays in the table, now detached from
                    // any web view.
                    if (listener!=null) {

                        listeners.put(key, listener);
                    }
                }
            }

        } catch (Exception ex) {

            logger.debug("BrowserViewComponent : setTargetJSONMode() : exception %s", ex);
        }

        logger.debug("BrowserViewComponent : setTargetJSONMode() : End");
    }

    // Open window functionality...
    protected void openWindow(Object urlConfigData, String windowName, String eventTarget) throws Exception {
        // Accepts either a JSON config (keys url, scriptToInject, disableCuemeInteraction,
        // showClose, hideOnWindowReady, toolbar; absent keys keep the defaults below) or plain URL
        // text. An existing window of the same name is reused. The real work is posted to the UI
        // thread, so returning normally does not yet mean the window opened.
        logger.debug("BrowserViewComponent : openWindow() : begin : target.window=%s, target.url=%s", windowName,
                urlConfigData);

        // if window name is not valid, default or if url is missing... throw exception for error...
        if (StringUtil.isBlankOrNull(windowName) || windowName.equals(CuemeWebView.defaultViewId)) {
            // The main window's id can never name a child, because closeWindow and getWebView
            // treat that id as the permanent main view.
            throw new Exception("Invalid child window name : " + windowName);
        }

        if (urlConfigData==null) {
            throw new Exception("Invalid startup url for open window : windowName="+windowName+" url="+urlConfigData);
        }

        String startupUrl_ = null;
        String customScriptUrl_ = null;
        boolean disableCuemeInteraction_ = false;
        boolean showCloseButton_ = false;
        boolean hideOnWindowReady_ = false;
        JSONObject toolbarConfig = null;
        JSONObject childWindowConfig_ = null;

        // if we have receive JSON data... read url, script and disable Cueme Interaction
        if (BrowserUtil.isJsonData(urlConfigData)) {

            // Only the keys read below are used from the config, and the whole object is later
            // passed to loadUrl with the URL.
            childWindowConfig_ = new JSONObject(BrowserUtil.toText(urlConfigData));

            startupUrl_ = childWindowConfig_.optString("url", startupUrl_);
            customScriptUrl_ = childWindowConfig_.optString("scriptToInject", customScriptUrl_);
            disableCuemeInteraction_= childWindowConfig_.optBoolean("disableCuemeInteraction",disableCuemeInteraction_);
            showCloseButton_= childWindowConfig_.optBoolean("showClose",showCloseButton_);
            hideOnWindowReady_= childWindowConfig_.optBoolean("hideOnWindowReady", hideOnWindowReady_);
            toolbarConfig = childWindowConfig_.optJSONObject("toolbar");

        } else {

            startupUrl_ = BrowserUtil.toText(urlConfigData);
        }

        // Checked after both forms, so a JSON config without a "url" key is rejected here as well.
        if (startupUrl_==null || startupUrl_.trim().equals("")) {
            throw new Exception("Invalid startup url for open window : windowName="+windowName+" url="+startupUrl_);
        }

        // check if childWebView is already opened, or open new child window...
        CuemeWebView childView = webViews.get(windowName);

        // start it now...
        startChildWindow(childView, windowName, eventTarget, startupUrl_, customScriptUrl_, disableCuemeInteraction_, showCloseButton_, hideOnWindowReady_, toolbarConfig, childWindowConfig_);

        logger.debug("BrowserViewComponent : openWindow() : end ");
    }

    /**
     * Runs on the UI thread because it creates and swaps views. A window already in the foreground
     * only gets opened notifications. Otherwise the new window becomes visible unless
     * hideOnWindowReady is set: the container is swapped, foregroundWindowId is updated, then the
     * hidden, opened and visible notices follow in that order.
     */
    private void startChildWindow(final CuemeWebView childView, final String target, final String eventTarget,
                                  final String startupUrl, final String customScriptUrl, final boolean disableCuemeInteraction, final boolean enableCloseButton,
                                  final boolean hideOnWindowReady, final JSONObject toolbarConfig, final JSONObject childWindowConfig) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    CuemeWebView childView2 = childView;
                    if (childView2 == null) {

                        // create child webview instance
                        logger.error("BrowserViewComponent : startChild() : created new window : %s", target);
                        // The window name is passed as the view id, so the id used as key in
                        // webViews matches the name later given to show and close.
                        childView2 = new CuemeWebView(target, context, BrowserViewComponent.this, activity,
                                appContext, logger, jsonTargetMode, enableCloseButton, toolbarConfig);
                        childView2.setCuemeReady(true);

                    } else {

                        logger.error("BrowserViewComponent : startChild() : child window is already exist : %s", target);
                    }

                    // Applied to new and reused windows alike, so reopening a window updates its
                    // interaction, close button and script settings.
                    childView2.setInteractionDisabled(disableCuemeInteraction);
                    childView2.setCloseable(enableCloseButton);
                    childView2.setCustomScriptUrl(customScriptUrl);
                    // Hands over the shared listener table so the child can install listeners
                    // registered for it before it opened.
                    childView2.setDomEvents(listeners);

                    // load url
                    childView2.loadUrl(startupUrl, childWindowConfig);

                    // add it to the list of opened windows...
                    webViews.put(childView2.getViewId(), childView2);

                    // Foreground is looked up through getWebView, so a null foregroundWindowId
                    // resolves to the main view.
                    String hidingViewId_ = null;

                    // get the parent curretnly in the foreground...
                    CuemeWebView hidingWebView_ = getWebView(foregroundWindowId);

                    // Comparing ids tells a reopen of the visible child apart from a switch away
                    // from another window.
                    String childViewId_ = childView2.getViewId();

                    if (hidingWebView_!=null) {
                        hidingViewId_ = hidingWebView_.getViewId();
                    }

                    // if currently running child is same as new child-window .. just notify for the same..
                    if (hidingViewId_!=null && hidingViewId_.equals(childViewId_)) {

                        logger.debug(
                                "BrowserViewComponent : startChild() : Child window = %s is already running and in foreground.",
                                childViewId_);

                        // notify window opened ...
                        browserUI.onWindowOpened(childViewId_);

                        // notify success to cueme.js
                        sendEvent("windowOpened", eventTarget, (Object) "Success");

                        // if currently running child-window is different from new one...
                    } else {

                        // if hide on load... let it be...
                        boolean visible_ = (hideOnWindowReady ? false : true);

                        // if currently running window is not same as new one.. bring it on top ...
                        if (visible_) {
                            logger.error(
                                    "BrowserViewComponent : startChild() : bringing child window to foreground : %s",
                                    target);

                            // bring new window on top ...
                            replaceContentView(childView2.getWebView());

                            // set new foreground window id with parent...
                            foregroundWindowId = childViewId_;

                            // notify old window is hidden...

                            if (hidingWebView_!=null) {
                                // The UI is told the hidden window's id only for child windows;
                                // null means the main window was hidden.
                                String hiddenViewId_ = null;
                                if ( hidingWebView_.isChildWindow()){
                                    hiddenViewId_ = hidingWebView_.getViewId();
                                }

                                browserUI.onWindowHidden(hiddenViewId_);
                            }
                        } else {
                            logger.error(
                                    "BrowserViewComponent : startChild() : created child window = %s : visible=%b ",
                                    target, visible_);
                        }

                        // notify window opened
                        browserUI.onWindowOpened(childViewId_);

                        // notify success to cueme.js
                        sendEvent("windowOpened", eventTarget, (Object) "Success");

                        // Hidden-on-ready windows get no visible notice; they come forward later
                        // through showWindow.
                        if (visible_) {

                            // notify "window visible"
                            browserUI.onWindowVisible(childViewId_);
                        }

                        logger.error(
                                "BrowserViewComponent : startChild() : started child window sucessfully : %s",
                                target);
                    }

                } catch (Exception ex) {

                    logger.error(
                            "BrowserViewComponent : startChild() : starting child window : %s : exception : %s",
                            target, ex);

                    // notify "couldn't open"
                    sendEvent("openWindowFailed", eventTarget, (Object) ex.toString());
                }
            }
        });
    }

    // replace content views...
    private void replaceContentView(View webView) {

        // remove old contents...
        webViewContainer.removeAllViews();

        // set new view now...
        webViewContainer.addView(webView);
    }

    // Bring window to foreground functions...
    protected void showWindow(String windowName) throws Exception {
        // A blank foreground id is first normalised to the main window's id, so showing the main
        // window when nothing else was shown is a no-op. Asking for the window already in front
        // does nothing and throws nothing; an unknown name throws, and a real switch is posted to
        // the UI thread.
        logger.debug("BrowserViewComponent : showWindow(): begin : windowName = %s", windowName);

        // make sure foreground webview id is having default value...
        if (StringUtil.isBlankOrNull(foregroundWindowId)) {
            foregroundWindowId = CuemeWebView.defaultViewId;
        }

        // if window is already in foreground and no change has done...just return,.... toggle-effect not intended....
        if (StringUtil.equals(windowName, foregroundWindowId)) {

            logger.debug("BrowserViewComponent : showWindow():  windowName = %s is already in foreground.", windowName);

        } else {

            // get latest copy of webview...
            CuemeWebView childView = getWebView(windowName);

            // if cannot bring window to foreground.. throw exception
            if (childView==null) {
                throw new Exception("BrowserViewComponent : showWindow(): There is no open window with name '"
                        + windowName + "'");

            } else {

                // bring the window to foreground...
                bringWindowToForeground(childView, windowName);
            }

            logger.debug("BrowserViewComponent : showWindow: end");
        }
    }

    // utility to show window from UI Thread
    private void bringWindowToForeground(final CuemeWebView childView, final String target) {

        // The previous view is read through the old foregroundWindowId before it is overwritten,
        // which keeps the hide notice aimed at the right window. Both the hidden and visible
        // notices give the UI null for the main window and the id for a child.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    String visibleViewId_ = null;

                    logger.debug("BrowserViewComponent : showWindow() : bringing window %s to foreground...",
                            target);

                    // bring window to foreground...
                    replaceContentView(childView.getWebView());

                    // get old foreground window...
                    CuemeWebView prevoiusView = getWebView(foregroundWindowId);

                    // set new foreground window id with parent...
                    foregroundWindowId = target;

                    // notify old foreground window is hidden

                    if (prevoiusView!=null) {

                        // No hide notice when the same view is shown again, so a window never gets
                        // hide and show for one switch.
                        if (!prevoiusView.getViewId().equals(childView.getViewId())) {
                            prevoiusView.notifyWindowStatus("hideWindow");

                            if (prevoiusView.isChildWindow()) {
                                visibleViewId_ = prevoiusView.getViewId();
                            }
                            browserUI.onWindowHidden(visibleViewId_);
                        }
                    }

                    // current visible window...
                    visibleViewId_ = null;

                    // current visible view...
                    if (childView.isChildWindow()) {
                        visibleViewId_ = childView.getViewId();
                    }

                    // notify current visible window
                    childView.notifyWindowStatus("showWindow");
                    browserUI.onWindowVisible(visibleViewId_);

                    logger.debug("BrowserViewComponent : showWindow() : bringing window %s to foreground...done",
                            target);

                } catch (Exception ex) {

                    // Log error...
                    logger.error(ex);
                }
            }
        });
    }

    /**
     * Closes a child window by name; blank names and the main window's id (in any letter case) are
     * refused. The entry is removed from webViews before any UI work, so a second close of the
     * same name fails at once. A foreground window is replaced by the main view on the UI thread;
     * a background window is disposed on the calling thread.
     */
    protected void closeWindow(String windowName, final String eventTarget) throws Exception {
        logger.debug("BrowserViewComponent : closeWindow() : start : windowName=%s", windowName);

        // if window name is not valid or default.. throw exception for error...
        if (StringUtil.isBlankOrNull(windowName)){
            throw new Exception("BrowserViewComponent : closeWindow() : Invalid window name " + windowName);
        }

        if (StringUtil.equalsIgnoreCase(windowName, CuemeWebView.defaultViewId)) {
            throw new Exception("BrowserViewComponent : closeWindow() : Invalid window name " + windowName
                    + ", Closing main window is not allowed.");
        }

        // remove child window from the list of opened windows...
        final CuemeWebView childView = webViews.remove(windowName);

        // if there is no open window with such name throw exception
        if (childView==null) {
            throw new Exception("BrowserViewComponent : closeWindow() : Closing window " + windowName
                    + " failed. This window must be already closed or does not exist.");
        }

        logger.debug("BrowserViewComponent : closeWindow() : closing window %s ...", windowName);

        // if window is currently open and visible... close it instantly
        if (foregroundWindowId!=null && foregroundWindowId.equals(windowName)) {

            activity.runOnUiThread(new Runnable() {

                public void run() {

                    // get Default/main webview...
                    CuemeWebView mainView = getWebView(null);

                    // bring main view to foreground
                    View view = mainView.getWebView();

                    // bring window to foreground
                    replaceContentView(view);

                    // Null foreground means the main window, the same meaning showWindow and
                    // getWebView give it.
                    foregroundWindowId = null;

                    mainView.notifyWindowStatus("showWindow");
                    browserUI.onWindowVisible(null);

                    browserUI.onWindowClosed(childView.getViewId());
                    sendEvent("windowClosed", eventTarget, (Object) null);

                    // Disposed only after the main view is in the container and the closed notices
                    // have gone out, so the closing view is never disposed while still attached.
                    childView.dispose();

                    logger.debug("BrowserViewComponent : closeWindow() : closing window %s ...done", windowName);
                }
            });

            // if it is not current visible window... close it silently...
        } else {

            // A background window is not in the container, so it can be disposed straight away
            // without a view swap.
            browserUI.onWindowClosed(childView.getViewId());
            sendEvent("windowClosed", eventTarget, (Object) null);

            childView.dispose();

            logger.debug("BrowserViewComponent : closeWindow() : closing window %s ...done", windowName);
        }

        logger.debug("BrowserViewComponent : closeWindow() : end ");
    }

    /**
     * Runs on the queue thread and blocks it while waiting for the switch, so no other event is
     * processed during a view change. "default" is an alias for defaultViewName. A request for the
     * current view (case-insensitive) only repeats usingView. Any exception, including a failed
     * instantiation, ends in failToUseView.
     */
    private void useView(String viewName) {

        try {
	    	logger.debug("BVC: useView Requested=%s, Current=%s", viewName, currentViewName);

            if (MapUtils.isEmpty(customViews)) {
                sendEvent("failToUseView", viewName, (Object) "Custom Views are not configured.");

            }
            else {

                // Example: with defaultViewName "cards", a request for "Default" becomes "cards"
                // before the checks below.
                if (StringUtil.equalsIgnoreCase(viewName, "default") && StringUtil.isNotBlank(defaultViewName)) {
                    viewName = defaultViewName;
                }

                if (StringUtil.isBlankOrNull(viewName)) {

                    // check if valid viewname is given...
                    sendEvent("failToUseView", viewName, (Object) "View id empty/null");

                } else {

                    // new view is requested for view change fro currently active view...
                    if (StringUtil.equalsIgnoreCase(viewName, currentViewName)) {

                        currentViewName = viewName;

                        // just notify the status of currently running view...
                        sendEvent("usingView", viewName, (Object) null);

                    } else {

                        // The class is looked up with the name exactly as given; a name with no
                        // class, or no instance, sends failToUseView.
                        Class<?> newUiClass = customViews.get(viewName);
                        Object view = null;

                        if (newUiClass != null) {
                            // Create new view instance...
                            view = newUiClass.newInstance();
                        }
                        logger.debug("Successfully created view : %s, %s", viewName, view);

                        if (view == null) {
                            sendEvent("failToUseView", viewName, (Object) "View not found.");

                        } else {

                            // Set currently created view...
                            activity.attachBrowserView((IBrowserUI) view, webViewContainer);

                            // Wait for thread to complete
                            int count = 5000;
                            // Polls every 100 ms for at most 5000 rounds, so a switch may wait up
                            // to about 500 seconds before it fails.
                            while (switchComplete == false) {
                                Thread.sleep(100);
                                count = count - 1;
                                if (count == 0) {
                                    logger.debug("Failed to switch , error timeout");
                                    break;
                                }
                            }

                            if (this.switchComplete) {

                                // The old UI is closed only after browserUI points at the new one,
                                // and a failure closing it is logged without undoing the switch.
                                IBrowserUI lastView = browserUI;
                                browserUI = (IBrowserUI) view;
                                currentViewName = viewName;

                                if (lastView != null) {
                                    try {
                                        lastView.closeView();
                                    } catch (Exception e) {
                                        logger.error(e);
                                    }
                                }
                                // Reset so the next switch waits for its own completion signal
                                // instead of seeing this one.
                                setThreadComplete(false);
                                sendEvent("usingView", viewName, (Object) null);
                            } else {
                                sendEvent("failToUseView", viewName, (Object) "Failed to switch view.");
                            }
                        }

                        logger.debug("UseView Parent =%s", browserUI);
                    }
                }
            }

        } catch (Exception e) {

            // Notify view switch failed...
            sendEvent("failToUseView", viewName, (Object) "Failed to switch view");
        }
    }

    /**
     * Called by the side that attaches a new view to end useView's wait; synchronized so the write
     * is made under the component's lock.
     */
    public synchronized void setThreadComplete(boolean switchStatus) {
	    switchComplete = switchStatus;
    }

    public void setDelegate(IBrowserUI view) {
	     // Points the given UI back at this component so its callbacks reach this object.
	     view.setBrowserUIDelegate(this);
    }

    /**
     * A refresh request only replaces the auth token and tells every open web view "cuemeOnline";
     * any other config runs full initialization. Exceptions are logged and not thrown to the
     * caller.
     */
    public void init(Hashtable<String, Object> pConfig) throws Exception {
        try {
            if (DMUtils.isCuemeRefreshRequest(pConfig)) {
                logger.debug("Refresh request receive in BrowserViewComponent");
                authToken = (JSONObject) pConfig.get("authToken");

                if (webViews !=null) {

                    for (CuemeWebView view : webViews.values()) {
                        try {
                            // A failure on one web view is logged and does not stop the update of
                            // the others.
                            view.setAuthToken(authToken);
                            view.notifyWindowStatus("cuemeOnline");
                        } catch (Exception ex) {
                            logger.error(ex);
                        }
                    }
                }
            }
            else {
                appLaunchParams = (String)pConfig.get("appLaunchParams");
                initializeFromConfig(pConfig);
            }

        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * appContext must be set before the logger, since getLogger reads it. The method then picks
     * the UI, registers itself as its delegate, launches the activity with this component as the
     * "component" parameter and blocks until attachActivity sets the activity or the wait times
     * out.
     */
    private void initializeFromConfig(Hashtable<String, Object> pConfig) throws Exception {
        appContext = (IApplicationContext) pConfig.get("appContext");
        logger = getLogger("com.cydara.mmi.browser");

        authToken = (JSONObject) pConfig.get("authToken");
        authInfo = (JSONObject) pConfig.get("authInfo");
        cuemeInfo = (JSONObject) pConfig.get("cuemeInfo");

        JSONObject mViewConfig_ = DMUtils.getCustomViewsConfiguration(pConfig, logger);
        logger.debug("BrowserViewComponent : initialize() : All CustomViews : %s", mViewConfig_);

        customViews = DMUtils.validateCustomViews(mViewConfig_, IBrowserUI.class, logger);
        logger.debug("BrowserViewComponent : initialize() :  Valid CustomViews : %s", customViews);

        if (MapUtils.isNotEmpty(customViews)) {
            defaultViewName = DMUtils.getAppDefaultView(pConfig, mViewConfig_, logger);
            Class<?> viewClass = customViews.get(defaultViewName);
            try {
                // A failure to build the default view is only logged; browserUI stays null and the
                // plain UI below takes over.
                browserUI = (IBrowserUI) viewClass.newInstance();
                currentViewName = defaultViewName;
                // The alias lets getView list "default" and lets useView match it against
                // currentViewName.
                customViews.put("default", viewClass);

            } catch (Exception e) {
                logger.error(
                        "BrowserViewComponent : initialize() : Failed to create view for class %s : exception %s",
                        viewClass, e);
            }
        }

        if (browserUI == null) {
            browserUI = new PlainBrowserUI();
            currentViewName = "default";
            // The plain UI is registered under the alias only when custom views exist, so with
            // none configured useView still answers that custom views are not configured.
            if (MapUtils.isNotEmpty(customViews)) {
                customViews.put("default", PlainBrowserUI.class);
                defaultViewName = "default";
            }
        }

        // Always true at this point, since the plain UI fills any gap above.
        if (browserUI!=null) {
            browserUI.setBrowserUIDelegate(this);
        }

        HashMap<String, Object> addlParams = new HashMap<String, Object>();
        addlParams.put("component", this);

        appContext.startActivity(getSourceId(), BrowserActivity.class, null, addlParams);

        // Wait for activity to be launched and initialized with context
        int count = 5000;
        // Blocks the init caller in 100 ms steps for at most 5000 rounds (about 500 seconds); on
        // timeout the method goes on with activity still null.
        while (activity == null && count > 0) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                // ignore
            }

            count = count - 1;
            if (count == 0) {
                logger.error("BrowserViewComponent : initialize() : Failed to launch Renderer activity, error timeout");
                break;
            }
        }

        // Loads the script now so the first page load can use the cached copy.
        getInjectedScript();
    }

    /**
     * Synchronized so concurrent first callers read the resource only once; a failed read leaves
     * the cache null, so the next call tries again.
     */
    protected synchronized String getInjectedScript() {
        if (injectedScript == null) {
            injectedScript = readResourceFile("androidmmi.js");
        }
        return injectedScript;
    }

    /**
     * Reads from the classpath root; the stream is closed in the finally block even after a
     * failure, and any exception results in null.
     */
    private String readResourceFile(String fn) {
        String data = null;
        InputStream is = null;
        try {
            is = getClass().getResourceAsStream("/" + fn);
            data = FileUtils.readFileStringData(is, logger);
        } catch (Exception e) {
            logger.error(e);
        } finally {
            FileUtils.closeQuitely(is, logger);
        }
        return data;
    }

    // returns true if key-event is disabled or consumed...
    protected boolean raiseKeyPressedEvent(boolean evtDisabled, Integer key) {

        // default return value...
        boolean handled = false;

        // Home, back, search and menu keys are always reported to the IM handler, even when key
        // events are disabled. The browser UI gets the key only when events are enabled. An
        // unhandled back key closes or un-fullscreens the foreground child window. The result is
        // true when events are disabled or the key was used.
        logger.debug("BrowserViewComponent : raiseKeyPressedEvent() : Begin : key=%d  evtDisabled=%b ", key, evtDisabled);

        switch (key.intValue()) {
            case android.view.KeyEvent.KEYCODE_HOME:
                sendEvent("keyPressed", (String) null, (Object) "home");
                break;
            case android.view.KeyEvent.KEYCODE_BACK:
                sendEvent("keyPressed", (String) null, (Object) "back");
                break;
            case android.view.KeyEvent.KEYCODE_SEARCH:
                sendEvent("keyPressed", (String) null, (Object) "search");
                break;
            case android.view.KeyEvent.KEYCODE_MENU:
                sendEvent("keyPressed", (String) null, (Object) "menu");
                break;
            default:
                break;
        }

        // post webview specific events....
        boolean consumedEvent_ = false;

        // forward the key event to BrowserUI...
        if (!evtDisabled && browserUI!=null) {
            consumedEvent_ = browserUI.handleKeyPress(key);
        }

        // Only the back key gets window handling; for any other key the UI's answer alone decides
        // the result.
        boolean backKeyPressed_ = key.intValue() == android.view.KeyEvent.KEYCODE_BACK;

        // if event is not consumed by webpage... and it is back key...
        if (backKeyPressed_  &&  consumedEvent_ == false) {

            // if currently foreground visible webview is a child window...
            CuemeWebView webView_ = getWebView(foregroundWindowId);
            if (webView_!=null && webView_.isChildWindow()) {

                logger.debug("BrowserViewComponent : raiseKeyPressedEvent() : closing child window is fullscreen %s...", webView_.isFullscreen());

                // if currently running child-window is in fullscreen mode...
                if (webView_.isFullscreen()) {

                    // exit from fullscreen mode...
                    webView_.exitFullScreen();

                    // Leaving fullscreen takes priority over closing and runs even when key events
                    // are disabled.
                    logger.debug("BrowserViewComponent : raiseKeyPressedEvent() : child window %s is in fullscreen mode exiting fullscreen mode", foregroundWindowId);

                    // event is consumed...
                    consumedEvent_ = true;

                    // key events are not disabled ...
                } else if (!evtDisabled) {

                    // now we must close the window with "back"
                    try {
                        logger.debug("BrowserViewComponent : raiseKeyPressedEvent() : closing child window %s on back button press...", foregroundWindowId);
                        // The view id also serves as the reply target for windowClosed; closing
                        // the foreground child brings the main window back on the UI thread.
                        closeWindow(webView_.getViewId(), webView_.getViewId());
                        logger.debug("BrowserViewComponent : raiseKeyPressedEvent() : closing child window %s on back button press...done", foregroundWindowId);

                        // event is consumed...
                        consumedEvent_ = true;

                    } catch (Exception e_) {

                        logger.debug("BrowserViewComponent : raiseKeyPressedEvent() : closing child window %s on back button press...exception", foregroundWindowId, e_);
                    }

                } else if (webView_.isCloseable()) {

                    // now we must close the window with "back"
                    try {
                        // With key events disabled, back closes a child only when it was opened
                        // with showClose.
                        logger.debug("BrowserViewComponent : raiseKeyPressedEvent() : closing 'showClose' enabled child window : %s  : on back button press...", foregroundWindowId);
                        closeWindow(webView_.getViewId(), webView_.getViewId());
                        logger.debug("BrowserViewComponent : raiseKeyPressedEvent() : closing 'showClose' enabled child window : %s  : on back button press...done", foregroundWindowId);

                        // event is consumed...
                        consumedEvent_ = true;

                    } catch (Exception e_) {

                        logger.debug("BrowserViewComponent : raiseKeyPressedEvent() : closing 'showClose' enabled child window : %s  : on back button press...exception", foregroundWindowId, e_);
                    }
                }
            }
        }

        logger.debug("BrowserViewComponent : raiseKeyPressedEvent() : End");

        // Example: events enabled and nothing used the key gives false, leaving the caller's
        // default handling in place; disabled events always give true.
        handled = evtDisabled || consumedEvent_ ? true : handled;

        return handled;
    }

    /**
     * Teardown for the component; webview disposal is done separately by exitRenderer.
     */
    public void unInit() throws Exception {
        logger.debug("BrowserViewComponent : unInit() : begin");
        this.cleanup();
        logger.debug("BrowserViewComponent : unInit() : end");
    }

    /**
     * Stops the queue first so no further events are processed, then drops cached data and
     * listener records and finishes the activity. onSaveState calls it too, so saving state also
     * ends the component.
     */
    private void cleanup() {
        logger.debug("BrowserViewComponent : cleanup() :  begin");

        if (messageQueue!=null) {

            // stop message queue processin thread...
            messageQueue.stopQueue();
        }

        // reset all references....
        injectedScript = null;
        authToken = null;
        authInfo = null;
        cuemeInfo = null;

        if (listeners!=null) {
            listeners.clear();
        }

        if (helpTexts!=null) {
            helpTexts.clear();
        }

        if (activity!=null) {
            activity.finishActivity();
        }

        logger.debug("BrowserViewComponent : cleanup() :  end");
    }

    /**
     * UI-to-IM direction: the UI event type becomes the event target and its data the payload.
     */
    public void raiseUIEvent(String str, String data) {
        sendEvent("UIEvent", str, (Object) data);
    }

    /**
     * IM-to-UI direction; ignored while no browser UI is set.
     */
    protected void forwardUIEvent(String type, String data) {
        if (browserUI!=null) {
            browserUI.handleUIEvent(type, data);
        }
    }

    /**
     * Help texts and listeners are cleared on the calling thread, and the web views are disposed
     * on the UI thread. The container is emptied before any view is disposed so no disposed view
     * stays attached. browserUI is cleared in the finally block, so a repeated call finds it null
     * and skips disposal.
     */
    protected void exitRenderer() {

        try {
            logger.debug("BrowserViewComponent : exitRenderer() : begin");

            if (helpTexts!=null) {
                helpTexts.clear();
            }

            if (listeners!=null) {
                listeners.clear();
            }

            if ((activity!=null) && (browserUI!=null)) {

                // If workbench is already exited
                if (Application.getContext() == null) {
                    logger.debug("BrowserViewComponent : exitRenderer() : container workbench is already exited!");
                }

                else {

                    logger.debug("BrowserViewComponent : exitRenderer() : check#1");

                    Application.getContext().runOnUiThread(new Runnable() {
                        public void run() {
                            if (browserUI!=null) {

                                logger.debug("BrowserViewComponent : exitRenderer()#runOnUiThread : begin");

                                try {
                                    if (webViewContainer!=null) {
                                        // remove all views before webviews are disposed
                                        webViewContainer.removeAllViews();
                                    }

                                    logger.error("BrowserViewComponent : exitRenderer() :  disposing webview engines...");

                                    if (webViews!=null && !webViews.isEmpty()) {

                                        for (CuemeWebView webview_: webViews.values()) {
                                            if (webview_ != null) {
                                                webview_.dispose();
                                            }
                                        }

                                        webViews.clear();
                                    }

                                    logger.error("BrowserViewComponent : exitRenderer() :  disposing webview engines...done");

                                    logger.error("BrowserViewComponent : exitRenderer() :  calling closeView()...");

                                    // Notify to close agent view....
                                    try {
                                        // A failure in closeView is caught apart from the rest so
                                        // it cannot stop browserUI from being cleared.
                                        browserUI.closeView();

                                    } catch (Exception e_) {

                                        logger.error("BrowserViewComponent : exitRenderer() :  calling closeView() : exception %s", e_);
                                    }

                                    logger.error("BrowserViewComponent : exitRenderer() :  calling closeView()...done");

                                } catch (Exception e_) {

                                    logger.error("BrowserViewComponent : exitRenderer() :  exception %s", e_);

                                } finally {

                                    browserUI = null;
                                }

                                logger.debug("BrowserViewComponent : exitRenderer()#runOnUiThread : end");

                            } else {

                                logger.debug("BrowserViewComponent : exitRenderer()#runOnUiThread: mParentView is already exited, cannot dispose the webview engines.");
                            }
                        }
                    });
                }

            } else {

                logger.debug("BrowserViewComponent : exitRenderer() : All Webviews are already disposed.");
            }

        } catch (Exception e_) {

            logger.error("BrowserViewComponent : exitRenderer() : exception %s", e_);

        } catch (Throwable th_) {

            logger.error("BrowserViewComponent : exitRenderer() : Throwable %s", th_);
        }
    }

    // returns the webview with the given id, the default instance for null...
    private CuemeWebView getWebView(String viewId) {
        // Null stands for the main window, so callers that keep a null foreground id or parse no
        // view id all reach the main web view.
        if (viewId==null) {
            viewId = CuemeWebView.defaultViewId;
        }
        return webViews.get(viewId);
    }

    /**
     * The UI builds the activity's content for the stored context; null when no UI is set.
     */
    protected View createView() {
        return (browserUI!=null ? browserUI.startRender(context) : null);
    }

    /**
     * Returns {viewId, target} and never null; a null viewId means the main window. JSON mode with
     * '{': {"viewId":"_w1","target":"btn"} gives ["_w1","btn"]. Prefix mode with '_' splits at the
     * first dot: "_w1.a.b" gives ["_w1","a.b"]. Any other text, including a non-JSON string in
     * JSON mode, becomes [null, whole trimmed text].
     */
    protected String[] parseTarget(String target) {
        String[] retValue = new String[2];
        retValue[1] = null;
        retValue[0] = null;

        String s = target.trim();

        if (this.jsonTargetMode && s.startsWith("{")) {
            try {
                JSONObject obj = new JSONObject(s);
                // getString throws on a missing key; the exception is swallowed, so a JSON target
                // with a viewId but no target keeps the viewId and a null target.
                retValue[0] = obj.getString("viewId");
                retValue[1] = obj.getString("target");
            } catch (Exception e) {
                // ignore
            }
        } else if (this.jsonTargetMode == false && s.startsWith("_")) {
            int index = s.indexOf('.');
            if (index ==-1) {
                retValue[0] = s;
            } else {
                retValue[0] = s.substring(0, index);
                retValue[1] = s.substring(index + 1);
            }
        } else {
            retValue[1] = s;
        }
        return retValue;
    }


    // Resolve open/show window name validation and construction...
    protected String resolveWindowName(String target) throws Exception {

        // if target is not valid throw exception...
        if (StringUtil.isBlankOrNull(target)) {
            // Resolves a target to a window name for open, show and close. A blank target is
            // refused before any parsing.
            throw new Exception("Invalid child window name " + target);
        }

        // get window window name, trim it if it start with space char...
        String windowName_ = target.trim();

        // Support to json-target-mode...
        if (this.jsonTargetMode) {

            // for jsonModeTarget, our target is viewId itself...
            if (windowName_.startsWith("{") && windowName_.endsWith("}")) {

                // In JSON mode only the viewId is kept: {"viewId":"_w1","target":"x"} gives "_w1".
                // In prefix mode the whole trimmed text is the name, so "_w1.btn" names a window
                // called "_w1.btn", not "_w1".
                windowName_ = new JSONObject(windowName_).optString("viewId", null);

                if (StringUtil.isBlankOrNull(windowName_)) {
                    throw new Exception("Invalid JSON target, Field 'viewId' is missing.");
                }

            } else {
                throw new Exception(
                        "Invalid target data. Component is set to 'useJsonTargetMode=true'. It allows target in JSON mode only.");
            }

        } else {

            // Now check target has "_"...
            if (!windowName_.startsWith("_")) {
                throw new Exception("Invalid child window name " + windowName_
                        + ". Child window name must start with '_' character in non-JSON target mode. Ex: '_childWindow01'.");
            }
        }

        return windowName_;
    }

    /**
     * Synchronized registration of a DOM listener. Only click, focus, blur and change are
     * accepted, in any letter case, and the reserved targets URLChanging and executeResponse are
     * refused. The key keeps the event type's case, so "Click" and "click" are separate entries. A
     * repeat registration returns false without touching the web views.
     */
    public synchronized boolean addEventListener(String target, String eventType) {
        logger.debug("BrowserViewComponent : addEventListener() : begin : event=%s, target=%s", eventType, target);

        boolean added = false;

        if (StringUtil.isBlankOrNull(eventType)|| !(eventType.equalsIgnoreCase("click")
                || eventType.equalsIgnoreCase("focus")|| eventType.equalsIgnoreCase("blur")
                || eventType.equalsIgnoreCase("change"))) {

            logger.debug("BrowserViewComponent : addEventListener() : Invalid eventType=%s. ", eventType);

        } else if (StringUtil.isBlankOrNull(target)|| target.equals("URLChanging") || target.equals("executeResponse")) {

            logger.debug("BrowserViewComponent : addEventListener() : Invalid target=%s. eventType=%s", target, eventType);

        } else {

            if (listeners == null) {
                listeners = new Hashtable<String, BrowserEvent>();
            }

            // Registered only when no record has this key yet, so a second call for the same pair
            // changes nothing.
            if (!listeners.containsKey(eventType + target)) {
                try {
                    BrowserEvent listener = createBrowserListener(target, eventType);

                    // Null means the target gave no element part, e.g. "_w1" in prefix mode.
                    if (listener==null) {

                        // set added value to false...
                        added = false;

                        logger.debug(
                                "BrowserViewComponent : addEventListener() : Failed to register listener : event=%s : target=%s : Invalid derived target. ",
                                eventType, target);

                    } else {

                        // update listener info for later..
                        listeners.put(eventType + target, listener);

                        // set added value to true, now...
                        added = true;

                        logger.debug("BrowserViewComponent : addEventListener() : Registerd listener for event=%s target=%s successfully.", eventType, target);
                    }

                } catch (Exception ex) {

                    logger.error(
                            "BrowserViewComponent : addEventListener() : Failed to register listener : event=%s : target=%s : exception =%s",
                            eventType, target, ex);
                }
            }
        }

        return added;
    }

    /**
     * Parses the target, builds the listener record and attaches it to the web view it belongs to.
     * A blank element part yields null. A main-window listener keeps the raw target; a child
     * listener carries its view id and element. A child listener is still returned when its window
     * is not open, so it is stored and can reach the window later through the shared table.
     */
    private BrowserEvent createBrowserListener(String target, String eventType) {

        logger.debug("BrowserViewComponent : createBrowserListener() : begin : event=%s, target=%s", eventType, target);

        BrowserEvent listener = null;

        String viewId = null;
        String derivedTarget = null;
        try {
            // Parse target and get target and viewid informaiton ....
            String[] values = parseTarget(target);
            if (values != null) {
                viewId = values[0];
                derivedTarget = values[1];
            }

            // Invalid target names for listeners ...
            if (StringUtil.isBlankOrNull(derivedTarget)) {

                logger.debug(
                        "BrowserViewComponent : createBrowserListener() :  event=%s : target=%s : Invalid derived target. : derivedTarget=%s",
                        eventType, target, derivedTarget);
            }

            // By default the window id is either null or undefined...
            else if (StringUtil.isBlankOrNull(viewId) || StringUtil.equals(viewId, CuemeWebView.defaultViewId)) {

                // create browser listener for Default browser window....
                listener = new BrowserEvent(eventType, target);

                // add dom-listener info for webview...
                CuemeWebView mainWebView = getWebView(null);
                // build java-script code for listeners...
                mainWebView.addEventListener(listener);

            } else {

                // create browser listener for Selective child browser window....
                listener = new BrowserEvent(eventType, target, viewId, derivedTarget);

                // add dom-listener info for webview...
                CuemeWebView childWebview_ = getWebView(viewId);

                // build java-script code for listeners...
                if (childWebview_!=null) {
                    // Skipped for windows not yet open; startChildWindow hands the shared table to
                    // the window when it is created.
                    childWebview_.addEventListener(listener);
                }
            }

        } catch (Exception ex) {

            logger.error(
                    "BrowserViewComponent : createBrowserListener() : event=%s : target=%s : exception =%s",
                    eventType, target, ex);
        }

        logger.debug("BrowserViewComponent : createBrowserListener() : BrowserListener :: %s", listener);

        return listener;
    }


    /**
     * Uses the same target rules as addEventListener but no event-type check. The web view is
     * found through the listener's own view id, null meaning the main one. The table entry is
     * always dropped, even when no web view was found. The result is the web view's answer, or
     * false when nothing was registered.
     */
    public boolean removeEventListener(String target, String eventType) {
        logger.debug("BrowserViewComponent : removeEventListener() : begin : event=%s, target=%s", eventType, target);

        boolean removed = false;
        if (StringUtil.isBlankOrNull(eventType)|| StringUtil.isBlankOrNull(target)
                || target.equals("URLChanging") || target.equals("executeResponse")) {

            // Ignore invalid target/evetType names for listeners ...
            logger.debug(
                    "BrowserViewComponent : removeEventListener() : Invalid eventType or target, null/empty: event=%s, target=%s",
                    eventType, target);
        } else {

            // if listeners object is avialble, remove listener...
            if (listeners!=null && listeners.containsKey(eventType + target)) {

                //get listener...
                BrowserEvent listner_ = listeners.get(eventType + target);
                if (listner_!=null) {

                    // Get wbview by id for this listener ....
                    CuemeWebView webView_ = getWebView(listner_.getViewId());
                    if (webView_!=null) {

                        // remove listener ....
                        removed = webView_.removeEventListener(listner_.getDerivedTarget(), eventType);
                    }
                }

                // remove listener...
                listeners.remove(eventType + target);
            }

            logger.debug("BrowserViewComponent : removeEventListener() : end");
        }

        return removed;
    }

    /**
     * Removes listeners inside every open web view but keeps the component's own table, so
     * setTargetJSONMode can still rebuild them later; always returns true.
     */
    public synchronized boolean removeEventListeners() {

        logger.debug("BrowserViewComponent : removeEventListeners() : begin");

        // remove event listeners from all the webviews....
        for (String viewId : webViews.keySet()) {

            CuemeWebView webView_ = getWebView(viewId);
            if (webView_!=null) {

                // remove all event listeners...
                webView_.removeEventListeners();
            }

        }

        logger.debug("BrowserViewComponent : removeEventListeners() : end");

        return true;
    }


    // forced state release ...
    public void clearStateInfo() {

        // Wipes help texts and the listener table and resets every web view; open windows stay
        // open and keep their place in webViews.
        logger.debug("BrowserViewComponent : clearStateInfo() : begin");

        try {
            // remove help-text info...
            this.helpTexts.clear();

            // reomve all listeners ....
            this.listeners.clear();

            // remove listeners and state info for all webviews....
            for (String viewId : webViews.keySet()) {

                CuemeWebView webView_ = getWebView(viewId);
                if (webView_!=null) {

                    // reset webview....
                    webView_.resetState();
                }
            }

        } catch (Exception e_) {
            logger.error(e_);
        }

        logger.debug("BrowserViewComponent : clearStateInfo() : end");
    }

    /**
     * Called when the IM layer is ready: marks the main view ready and, on the UI thread, replays
     * any saved windows. The main window's entry reuses the existing view; other entries get new
     * child views without toolbar or close button, each swapped in and made foreground in turn, so
     * the last entry read ends up visible.
     */
    public void imReady() {
        logger.debug("BrowserViewComponent : imReady() : arrived");

        if (activity!=null && webViews!=null && webViews.size() >0) {

            CuemeWebView mainWebView = getWebView(null);
            mainWebView.setCuemeReady(true);

            activity.runOnUiThread(new Runnable() {
                public void run() {

                    // check for pendingState with webveiws ...
                    if (pendingState!=null) {

                        try {
                            // pendingState is read and cleared on the UI thread only; a failure
                            // part way leaves the remaining windows unrestored, and the finally
                            // block still clears the snapshot.
                            JSONObject childViews = pendingState.optJSONObject("childViews");
                            if (childViews!=null) {

                                Iterator<String> iter = childViews.keys();
                                while (iter.hasNext()) {

                                    String viewName = iter.next();

                                    JSONObject viewDetails = childViews.getJSONObject(viewName);

                                    CuemeWebView childView = null;

                                    if (viewName.equals(CuemeWebView.defaultViewId)) {

                                        // use main view...
                                        childView = getWebView(null);

                                    } else {

                                        // create child view...
                                        childView = new CuemeWebView(viewName, context,
                                                BrowserViewComponent.this, activity, appContext, logger, jsonTargetMode, false, null);

                                        // Recreated windows are ready at once and share the
                                        // listener table, like windows opened through
                                        // startChildWindow.
                                        childView.setCuemeReady(true);
                                        childView.setDomEvents(listeners);

                                        logger.debug("Bringing the Child Window : %s to the foreground.", viewName);

                                        // bring new window on top ...
                                        replaceContentView(childView.getWebView());

                                        webViews.put(viewName, childView);
                                        // set new foreground window id with parent...
                                        foregroundWindowId = viewName;
                                    }

                                    // Each window takes the JSON mode saved for it, which can
                                    // differ from the component's mode; a missing flag gives
                                    // false.
                                    childView.setTargetJsonMode(viewDetails.optBoolean("targetJSONMode"));
                                    if (viewDetails.has("curPageUrl")) {

                                        childView.loadUrl(viewDetails.optString("curPageUrl"));
                                    }

                                    logger.debug("startChild: webview") ;
                                    // Pauses 100 ms on the UI thread between windows before the
                                    // next one is built.
                                    try {Thread.sleep(100);}catch(Exception e){}
                                }
                            }

                        } catch (Exception e_) {
                            logger.error(e_);

                        } finally {
                            pendingState = null;
                        }
                    }
                }
            });

            logger.debug("BrowserViewComponent : imReady() : setCuemeReady() raised.");

        } else {

            logger.error("BrowserViewComponent : imReady() : Activity/Webview is not available, it looks like activity is already closed.");
        }
    }

    /**
     * Queue callback; catches everything so one failing event cannot stop the queue, and always
     * returns 0.
     */
    public int processMessage(Object pMessage) {
        logger.debug("BrowserViewComponent : processMessage() : begin");

        try {
            doProcessEvent((IMEvent) pMessage);

        } catch (Exception ex) {

            logger.error("BrowserViewComponent : processMessage() : exception  : %s ", ex);
            logger.error(ex);
        }

        logger.debug("BrowserViewComponent : processMessage() : end");

        return 0;
    }

    /**
     * Null until appContext is set by initializeFromConfig.
     */
    public Logger getLogger(String category) {
        return ((appContext!=null) ? appContext.getLogger(category) : null);
    }

    // Dispatch the event  ...
    private void dispatchExecute(String eventTarget, String viewId, String derivedTarget, Object data, boolean isSecure) {
        // A null viewId targets the main window; an unknown or closed view drops the request with
        // no reply, and getField and setField behave the same way.
        CuemeWebView webview = getWebView(viewId);
        if (webview!=null) {
            webview.executeScript(eventTarget, derivedTarget, data, isSecure);
        }
    }

    private void dispatchGetField(String eventTarget, String viewId, String derivedTarget) {
        CuemeWebView webview = getWebView(viewId);
        if (webview!=null) {
            webview.getField(eventTarget, derivedTarget);
        }
    }

    private void dispatchSetField(String eventTarget, String viewId, String derivedTarget, String value) {
        CuemeWebView webview = getWebView(viewId);
        if (webview!=null) {
            webview.setField(eventTarget, derivedTarget, value);
        }
    }

    protected void onPageProgress(String url, int newProgress) {
        // Progress is passed straight to the current UI, which must be set while pages load.
        browserUI.pageLoadProgress(url, newProgress);
    }

    protected void processScxml(String url, String ver) {
        // Page-initiated SCXML loads and state changes go to the IM handler, the same path the
        // start event uses for SCXML URLs.
        imHandler.processSCXML(url, ver);
    }

    protected void processState(String value) {
        imHandler.processState(value);
    }

    /**
     * Builds the data handed to pages at start. org.json's put with a null value removes the key,
     * so a missing token, info or launch parameter is absent from the object rather than present
     * as null.
     */
    protected JSONObject buildInitData() {
        JSONObject initData = new JSONObject();
        try {
            initData.put("authToken", authToken);
            initData.put("authInfo", authInfo);
            initData.put("cuemeInfo", cuemeInfo);
            initData.put("launchParams", appLaunchParams);
            initData.put("isJSONMode", jsonTargetMode);
        } catch (JSONException e) {
            logger.error(e);
        }
        return initData;
    }

    /**
     * Passes the app's move to background on to the activity if one is attached.
     */
    @Override
    public void onApplicationBackground() throws Exception {
        logger.debug("onApplicationBackground :: BrowserViewComponent ");
        if (activity!=null) {
            activity.onApplicationPause();
        }
    }

    /**
     * Counterpart of onApplicationBackground for the app's return to foreground.
     */
    @Override
    public void onApplicationForeground() throws Exception {
        logger.debug("onApplicationForeground :: BrowserViewComponent ");
        if (activity!=null) {
            activity.onApplicationResume();
        }
    }

    // child windows are saved in the snapshot for later restoration...
    public JSONObject onSaveState() throws Exception {
        // Snapshot keys: helpData, childViews (every open view, main included, keyed by id), base,
        // targetJSONMode, currentViewId, appLaunchParams and browserActivity. A null base or
        // foreground id leaves its key out, since put removes keys for null. Because cleanup runs
        // at the end, saving also stops the queue and finishes the activity.
        logger.debug("BrowserViewComponent : onSaveState() : start");
        JSONObject data = new JSONObject();
        if (helpTexts!=null && helpTexts.size() > 0) {
            JSONObject helpData = new JSONObject();
            for (String key : helpTexts.keySet()) {
                helpData.put(key, helpTexts.get(key));
            }
            data.put("helpData", helpData);
        }

        if (webViews!=null && webViews.size() >0) {

            JSONObject childViews = new JSONObject();
            for (String key : webViews.keySet()) {

                // getViewData per view is what imReady later reads back as targetJSONMode and
                // curPageUrl.
                childViews.put(key, webViews.get(key).getViewData());
            }
            data.put("childViews", childViews);
        }

        data.put("base", baseUrl);
        data.put("targetJSONMode",this.jsonTargetMode);
        data.put("currentViewId", foregroundWindowId);

        data.put("appLaunchParams", this.appLaunchParams);
        if (activity!=null) {
            data.put("browserActivity", this.activity.saveState());
        }
        this.cleanup();
        logger.debug("BrowserViewComponent : onSaveState() : end: %s", data);
        return data;
    }

    /**
     * Reinitializes fully (launching the activity and waiting for it) before applying the
     * snapshot, and keeps the snapshot so imReady can rebuild windows. optString turns a missing
     * "base" or "currentViewId" into "", and showWindow treats the blank id as the main window.
     * Always returns true; errors propagate.
     */
    public boolean onRestoreState(Hashtable<String, Object> config, JSONObject stateInfo) throws Exception {
        this.initializeFromConfig(config);
        logger.debug("BrowserViewComponent : onRestoreState() : start: %s", stateInfo);

        this.pendingState = stateInfo;

        baseUrl = stateInfo.optString("base");

        this.foregroundWindowId = stateInfo.optString("currentViewId");
        this.jsonTargetMode = stateInfo.optBoolean("targetJSONMode");

        this.appLaunchParams = stateInfo.optString("appLaunchParams");

        JSONObject helpData = stateInfo.optJSONObject("helpData");
        if (helpData != null) {
            Iterator<?> iter = helpData.keys();
            while (iter.hasNext()) {
                String key = (String)iter.next();
                helpTexts.put(key, helpData.optString(key));
            }
        }
        if (activity!=null) {
            activity.restoreState(stateInfo.optJSONObject("browserActivity"));
        }

        logger.debug("BrowserViewComponent : onRestoreState() : end");

        return true;
    }

    /**
     * Container background and foreground changes are only logged here.
     */
    public void onContainerBackground() throws Exception {
        logger.debug(" BrowserViewComponent : onContainerBackground : inside");
    }

    public void onContainerForeground() throws Exception {
        logger.debug(" BrowserViewComponent : onContainerForeground : inside");
    }

    /**
     * Reflects the system haptic setting read in initializeContext.
     */
    public boolean isHapticFeebbackSupported() {
        return hapticSupported;
    }

    /**
     * Sound needs both the system setting and the AudioManager fetched on the UI thread.
     */
    public boolean isSoundEffectSupported() {

        return (soundSupported && audioManager!=null);
    }

    /**
     * The empty check runs before the support check, so a blank type fails for that reason even
     * when sound is off. "click" and "tap", trimmed and in any letter case, play the key-click
     * effect; e.g. " Tap " plays it, while "beep" throws.
     */
    public void playSound(String type) throws Exception {

        // validate the type...
        if (type==null || type.trim().equals("")) {
            throw new Exception("Invalid sound type null/empty.");
        }

        if (!isSoundEffectSupported()) {
            throw new Exception("SoundEffects is disabled.");
        }

        // click and tap are same types...
        if (type.trim().equalsIgnoreCase("click")|| type.trim().equalsIgnoreCase("tap")) {

            // play sound effect of type click...
            audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);

        } else {
            throw new Exception("Unsupported sound type. " + type);
        }
    }


    /**
     * Checks run in order: type, view, then the system setting. Types are trimmed and matched in
     * any letter case: tap, click and keyboardTap give a keyboard-tap pulse, longTap and longPress
     * a long-press pulse, virtualKey a virtual-key pulse; anything else throws.
     */
    public void playHaptic(View view, String type) throws Exception {

        // validate the type...
        if (type==null || type.trim().equals("")) {
            throw new Exception("Invalid sound type null/empty.");
        }

        if (view==null) {
            throw new Exception("Invalid target view.");
        }

        if (!isHapticFeebbackSupported()) {
            throw new Exception("System Haptic feedback is not enabled.");

        } else {
            // Use the HapticFeedbackConstants class to perform feedback ..

            if (type!=null && (type.trim().equalsIgnoreCase("tap")||type.trim().equalsIgnoreCase("click")||type.trim().equalsIgnoreCase("keyboardTap"))){

                // tap, click or keyboard tap
                view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);

            } else if( type!=null && (type.trim().equalsIgnoreCase("longTap")|| type.trim().equalsIgnoreCase("longPress"))) {

                // long tap / long press
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

            } else if(type!=null && type.trim().equalsIgnoreCase("virtualKey")) {

                // virtual key
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

            } else {
                throw new Exception("Unsupported haptic feedback type.");
            }
        }
    }


}
