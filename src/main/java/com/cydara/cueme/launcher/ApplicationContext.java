/*
 * Per-application context handed to components. It holds the application's IM handler, its
 * components keyed by source id, the databases and loggers it has handed out, and the log levels
 * set on them. File, crypto, database and workbench calls are forwarded to the ContainerServices
 * given at construction, and that object's identity is the lock that addComponent and
 * getComponentStateInfo require. A launcher creates the context, sets the IM handler, then calls
 * registerDefaultComponents before adding its own components; handleMessage later fans lifecycle
 * commands out to the stored components. getComponentStateInfo and onRestoreState save and reapply
 * component, IM and logger state.
 */
package com.cydara.cueme.launcher;

import com.cydara.cueme.im.IIMComponent;
import com.cydara.cueme.im.IM;
import com.cydara.cueme.workbench.helper.ContainerServices;
import com.cydara.cueme.workbench.helper.DMService;
import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.container.ContainerComponent;
import com.cydara.mmi.db.DBException;
import com.cydara.mmi.db.Database;
import com.cydara.mmi.devicecomponent.DeviceComponent;
import com.cydara.mmi.devicecomponent.telemetry.AdvancedDeviceComponent;
import com.cydara.mmi.dmcomponent.DMComponent;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.notifications.NotificationComponent;
import com.cydara.mmi.util.JSONUtils;
import com.cydara.mmi.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URISyntaxException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationContext implements IApplicationContext {

	/**
	 * Set by registerDefaultComponents; it is a message target in handleMessage and the only lock
	 * object sendCuemeContainerEvent accepts.
	 */
	private ContainerComponent containerComponent;
	private ContainerServices containerServices = null;
	private DMService dmService = null;
	/**
	 * Set through setIMHandler; registerComponent and exitApplication use it, so it is expected to
	 * be set before either runs.
	 */
	private IM		 imHandler			= null;
	/**
	 * Keyed by the category passed to getLogger, not the appName-prefixed logger name; the keys
	 * are saved as the loggers list in getComponentStateInfo.
	 */
	private Map<String, Logger> loggers = new HashMap<String, Logger>();
	/**
	 * Databases handed out by getDataBase, each held once and cleaned up on exit.
	 */
	private List<Database> databases = new ArrayList<Database>();
	private NotificationComponent notificationComponent = null; 
	/**
	 * Components keyed by getSourceId, so a later component with the same source id replaces the
	 * earlier one. Hashtable rejects null keys and values, so a null source id makes put throw,
	 * which addComponent logs.
	 */
	private Hashtable components = new Hashtable();
    /**
     * Keeps exitApplication from running its shutdown twice; startActivity resets it.
     */
    private boolean exiting = false;

	private String appName;
	private Logger logger;

	/**
	 * Last level set per category, with a null or blank category stored under default; saved as
	 * logLevel and reapplied by onRestoreState.
	 */
	private Map<String, Integer> logLevels = new HashMap<String, Integer>();
	

    public ApplicationContext(String appName, ContainerServices containerServices){
		this.appName           = appName;
		this.containerServices = containerServices;
		this.logger            = CuemeLogger.getLogger(this.appName);
		
	}

	private void cleanupDatabases() {
		try {
			if (this.databases != null) {
				for (Database db : this.databases) {
					db.cleanup();
				}
				this.databases.clear();
			}
		}
		catch (Exception e) {
			logger.error(e);
		}
	}

	/**
	 * Gives a built-in component the IM handler and an init map holding this context and the DM
	 * service, registers it with IM, then stores it. Passing containerServices as the lock
	 * satisfies addComponent's check. An exception at any step is only logged, so later steps for
	 * that component are skipped.
	 */
	private void registerComponent(IIMComponent comp, DMService dmService) {
		try {
		    Hashtable params = new Hashtable();
			params.put("appContext", this);
			params.put("serviceProxy", dmService);
			comp.setIMHandler(imHandler);
			comp.init(params);
			imHandler.register(comp);
			addComponent(containerServices, comp);
		}
		catch (Exception e) {
			logger.error(e);
		}
	}

	/**
	 * Calls onApplicationForeground on each stored component; an exception from one is logged and
	 * does not stop the others. Hashtable iteration order is not registration order, so components
	 * are notified in no fixed order.
	 */
	private void dispatchApplicationForeground() {
        logger.debug("ApplicationContext : onApplicationForeground :: start: appName=%s", appName);
		if (this.components != null) {
			for (Object obj : this.components.keySet()) {
				IIMComponent service = (IIMComponent) this.components.get(obj);
				if (service != null) {
					try {
						service.onApplicationForeground();
					}
					catch (Exception e) {
						logger.error(e);
					}
				}
			}
		}
        logger.debug("ApplicationContext : onApplicationForeground :: end: appName=%s", appName);
	}

	/**
	 * Same loop as dispatchApplicationForeground, calling onApplicationBackground.
	 */
	private void dispatchApplicationBackground() {
        logger.debug("ApplicationContext : onApplicationBackground :: start: appName=%s", appName);
		if (this.components != null) {
			for (Object obj : this.components.keySet()) {
				IIMComponent service = (IIMComponent) this.components.get(obj);
				if (service != null) {
					try {
						service.onApplicationBackground();
					}
					catch (Exception e) {
						logger.error(e);
					}
				}
			}
		}
        logger.debug("ApplicationContext : onApplicationBackground :: end: appName=%s", appName);
    }

	/**
	 * Same loop, calling onContainerBackground.
	 */
	private void dispatchContainerBackground() {
        logger.debug("ApplicationContext : onContainerBackground :: start: appName=%s", appName);
		if (this.components != null) {
			for (Object obj : this.components.keySet()) {
				IIMComponent service = (IIMComponent) this.components.get(obj);
				if (service != null) {
					try{
						service.onContainerBackground();
					}
					catch (Exception e) {
						logger.error(e);
					}
				}
			}
		}
        logger.debug("ApplicationContext : onContainerBackground :: end: appName=%s", appName);
	}

	/**
	 * Same loop, calling onContainerForeground.
	 */
	private void dispatchContainerForeground() {
        logger.debug("onApplicationResumed : onContainerForeground :: start: appName=%s", appName);
		if (this.components != null) {
			for (Object obj : this.components.keySet()) {
				IIMComponent service = (IIMComponent) this.components.get(obj);
				if (service != null) {
					try {
						service.onContainerForeground();
					}
					catch (Exception e) {
						logger.error(e);
					}
				}
			}
		}
        logger.debug("ApplicationContext : onContainerForeground :: end: appName=%s", appName);
	}

	
	/**
	 * Stores comp only when lockObj is the very ContainerServices instance given to the
	 * constructor (a reference comparison, not equals); any other object is refused with an error
	 * log.
	 */
	public void addComponent(Object lockObj, IIMComponent comp) {
		if (this.containerServices == lockObj) {
			try {
				String compName = comp.getSourceId();
				this.components.put(compName, comp);
			}
			catch (Exception e) {
				logger.error(e);
			}
		}
		else {
			logger.error("Can't add Component as key object is invalid.");
		}
	}

	
    public synchronized boolean checkDatabaseExist(String dbName)  {
    	return containerServices.checkDatabaseExist(dbName);
    }
	/**
	 * The file and crypto methods here forward to ContainerServices unchanged, using the caller's
	 * logger rather than this context's.
	 */
	public InputStream decrypt(InputStream is, byte[] key, Logger logger) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
		return containerServices.decrypt(is, key, logger);
	}
	
	public boolean deleteFile(String path, Logger logger) throws UnsupportedEncodingException, MalformedURLException, ProtocolException, URISyntaxException, JSONException {
		return containerServices.deleteFile(path, logger);
	}
	
	public InputStream encrypt(InputStream is, byte[] key, Logger logger) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		return containerServices.encrypt(is, key, logger);
	}
	
    public void exitApplication(){
   		logger.trace("ApplicationContext- exitApplication start");
        // Only the first call after construction or after startActivity shuts down; later calls
        // just trace.
        if(!this.exiting){
			logger.debug("Exiting application, %s", appName);
            this.exiting = true;
            try {
    			// Databases are cleaned up before the IM handler exits. If one cleanup throws, the
    			// loop stops, the list is not cleared, and the error is logged.
    			if (this.databases != null) {
    				for (Database db : this.databases) {
    					db.cleanup();
    				}
    				this.databases.clear();
    			}
    		}
    		catch (Exception e) {
    			logger.error(e);
    		}
            
            imHandler.exit();
            // Event payload, e.g. {"state":"exited","applicationName":"Shop"} for appName Shop.
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.putOpt("state", "exited");
                jsonObj.putOpt("applicationName", appName);
            } catch (JSONException e) {
            }
            
            try {
				logger.debug("ApplicationContext : exitApplication()#check1 : raising application exited event...");
				// containerComponent is passed as its own lock. If registerDefaultComponents never
				// ran it is null, the lock check throws, and the stack trace is printed instead of
				// raising the event.
				sendCuemeContainerEvent(this.containerComponent,
						"applicationExited", this.appName,
						jsonObj.toString());
				logger.debug("ApplicationContext : exitApplication()#check1 : raising application exited event...done");
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
   		logger.trace("ApplicationContext- exitApplication end");
    }

   public Map getComponentStateInfo(Object lockObj) throws JSONException{
        logger.debug("ApplicationContext : getComponentStateInfo :: start: appName=%s", appName);
        
	    // Reference check: only the ContainerServices instance given to the constructor may read
	    // state.
	    if(lockObj != this.containerServices){
	        logger.error("ApplicationContext getComponentStateInfo request is invalid lock is not matching.");
	        // sneakyThrow lets this checked Exception escape although the method declares only
	        // JSONException.
	        throw sneakyThrow(new Exception("UnAuthorized access to ApplicationContext"));
	    }
	    
		// Result maps each component's source id to its onSaveState value, plus the keys x-im and
		// x-appctx. A component whose onSaveState throws is left out.
		Map data = new HashMap();
		if (this.components != null) {
			for (Object obj : this.components.keySet()) {
				IIMComponent comp = (IIMComponent) this.components.get(obj);
				if (comp != null) {
					try {
					    data.put(obj, comp.onSaveState());
					}
					catch (Exception e) {
						logger.error(e);
					}
				}
			}
		}
		
		try {
            data.put("x-im", imHandler.onSaveState());
        }
        catch (Exception e) {
            logger.error(e);
        }
		
        JSONObject appCtx = new JSONObject();
        if(!logLevels.isEmpty()){
            // For example, after setLogLevel(null, 3) this is {"default":3}.
            appCtx.put("logLevel", new JSONObject(logLevels));
        }
        
        if(!loggers.isEmpty()){
            // Only category names are saved; onRestoreState recreates the loggers through
            // getLogger.
            appCtx.put("loggers", JSONUtils.getJSONArray(loggers.keySet()));
        }
        
		data.put("x-appctx", appCtx);
		
		logger.debug("ApplicationContext : getComponentStateInfo :: end: appName=%s, data=%s", appName, data);
		
		return data;
	}
	
	/**
	 * Each distinct database, compared with equals, is recorded once so exitApplication cleans it
	 * up once.
	 */
	public synchronized Database getDataBase(String dbName) {
		Database db = containerServices.getDataBase(dbName);
		if (db != null && !this.databases.contains(db)) {
			this.databases.add(db);
		}
		return db;
	}
	
	public synchronized Database getDataBase(String dbName, int openMode) throws DBException {
		Database db = containerServices.getDataBase(dbName, openMode);
		if (db != null && !this.databases.contains(db)) {
			this.databases.add(db);
		}
		return db;
	}
	
	/**
	 * Creates a logger lazily under appName.category; for example, category net in app Shop gives
	 * Shop.net, registered against the container's application log name. Later calls return the
	 * cached instance.
	 */
	public Logger getLogger(String category){
		Logger logger = loggers.get(category);
		if(logger == null){
			String tempCategory = appName + '.' + category;
			CuemeLogger.registerLogger(tempCategory, containerServices.getAppLogName());
			logger = CuemeLogger.getLogger(tempCategory);
			loggers.put(category, logger);
		}
		return logger;
	}
	
	/**
	 * Commands are matched case-insensitively. Returns true when one matches, even if its handling
	 * failed and was logged, and false otherwise. Notification and TSR use notificationComponent,
	 * which is set only by registerDefaultComponents.
	 */
	public boolean handleMessage(Object source, String command, JSONObject data) {
		logger.debug("ApplicationContext : handleMessage ");
		if(command.equalsIgnoreCase("Notification")) {
			// The Notification array is passed on as its JSON text.
			notificationComponent.onNotificationReceived(
					((JSONArray)data.optJSONArray("Notification")).toString());
		}
		else if(command.equalsIgnoreCase("TSR")) {
			notificationComponent.onTsrNotificationReceived(data);
		}
		else if(command.equalsIgnoreCase("setOnlineMode")) {
			try {
				if (components != null) {
					// setOnlineMode re-runs init on the x-html component with cuemeRefresh true
					// and, when present, the new authToken. Nothing happens if no x-html component
					// is stored.
					IIMComponent htmlComp = 
							(IIMComponent)components.get("x-html");
					if (htmlComp != null) {
						Hashtable params = new Hashtable();
						params.put("cuemeRefresh", Boolean.TRUE);
						JSONObject authToken = data.optJSONObject("authToken");
						if (authToken != null) {
							params.put("authToken", authToken);
						}
						
						htmlComp.init(params);
					}
				}
			}
			catch (Exception e) {
				logger.error(e);
			}
		}
		else if(command.equalsIgnoreCase("onAppForeground")) {
			dispatchApplicationForeground();
		}
		else if(command.equalsIgnoreCase("onAppBackground")) {
			dispatchApplicationBackground();
		}
		else if(command.equalsIgnoreCase("onContainerForeground")) {
			dispatchContainerForeground();
		}
		else if(command.equalsIgnoreCase("onContainerBackground")) {
			dispatchContainerBackground();
		}
		else if(command.equalsIgnoreCase("onContainerEvent")) {
			// optString gives an empty string for an absent key, so missing fields reach the
			// container component as empty strings rather than null.
			String eventName = (String) data.optString("eventName");
			String target = (String) data.optString("target");
			String jsonData =(String) data.optString("data");	
			containerComponent.handleCuemeContainerEvent(eventName,target,jsonData);
		} else {
			return false;
		}
		
		return true;
	}
	
	/**
	 * The null check comes first because Hashtable.containsKey throws on a null key.
	 */
	public boolean isComponentInitialized(String componentName) {
	    return componentName != null && 
	            this.components.containsKey(componentName);
	}
	
	public boolean isEncryptedResource(String filePath, Logger logger) throws UnsupportedEncodingException {
		return containerServices.isEncryptedResource(filePath, logger);
	}
	
	public void logoutWorkbench() {
		containerServices.logoutWorkbench();
	}
	
    public void onRestoreState(JSONObject data){
        logger.debug("ApplicationContext : onRestoreState :: start: appName=%s, data=%s", appName, data);
        
        try{
            // Loggers are recreated first so that setLogLevel below finds them; it only changes
            // loggers already in the map.
            JSONArray logCategories = data.optJSONArray("loggers"); 
            if(logCategories != null && logCategories.length() > 0){
                for(int i=0; i<logCategories.length(); i++){
                    getLogger(logCategories.getString(i));
                }
            }
            
            JSONObject logLevelInfo = data.optJSONObject("logLevel");
            if(logLevelInfo != null){
                Iterator<String> itr = logLevelInfo.keys();
                String category = null;
                while(itr.hasNext()){
                    category = itr.next();
                    // The default key that setLogLevel writes for a blank category maps back to a
                    // null category, which sets every logger. JSONObject key order is unspecified,
                    // so default may be applied before or after the named categories.
                    if(StringUtil.equalsIgnoreCase("default", category)){
                        setLogLevel(null, logLevelInfo.getInt(category));
                    }
                    else{
                        setLogLevel(category, logLevelInfo.getInt(category));
                    }
                }
            }
            
            logger.debug("ApplicationContext : onRestoreState :: end: appName=%s", appName);
        }
        catch(JSONException e){
            logger.error(e);
        }
    }
	
	public InputStream readFile(String path, byte[] key, Logger logger) throws IOException, URISyntaxException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
		return containerServices.readFile(path, key, logger);
	}
	
	/**
	 * Registers the five built-in components in a fixed order and keeps the notification and
	 * container components for handleMessage and sendCuemeContainerEvent. Each gets imHandler
	 * through registerComponent, so setIMHandler must come first.
	 */
	protected void registerDefaultComponents(DMService dmService) {
		// Kept for sendAppEvent.
		this.dmService = dmService;
		logger.debug("AppContext :: Registering DMComponent");
		IIMComponent comp = new DMComponent(this);
		registerComponent(comp, dmService);
		
		logger.debug("AppContext :: Registering Notification");
		notificationComponent = new NotificationComponent(this);
		registerComponent(notificationComponent, dmService);
		
		logger.debug("AppContext :: Registering DeviceComponent");
		comp = new DeviceComponent(this);
		registerComponent(comp, dmService);
		
		logger.debug("AppContext :: Registering AdvancedDeviceComponent");
		comp = new AdvancedDeviceComponent(this);
		registerComponent(comp, dmService);
		
		logger.debug("AppContext :: Registering ContainerComponent");
		containerComponent = new ContainerComponent(this);
		registerComponent(containerComponent, dmService);
	}
	
	public boolean saveFile(InputStream is, String path, byte[] key, boolean isPersistent, boolean mandatoryDownload, Logger logger) throws IOException, URISyntaxException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
    		InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		return containerServices.saveFile(is, path, key, isPersistent, mandatoryDownload, logger);
	}
	
	/**
	 * Sends an app event of this app to the DM server.
	 */
	public void sendAppEvent(String eventType, String eventData) {
		dmService.sendAppEvent(appName, eventType, eventData);
	}
	
	/**
	 * Sends a container event message through the container services.
	 * Only the registered container component may call this; any other lock object is rejected.
	 */
	public void sendCuemeContainerEvent(Object lockObj,String eventName, String target, String data) throws Exception{
		
	    if( this.containerComponent == null || this.containerComponent != lockObj){
	        logger.debug("Lock is invalid for sendCuemeContainerEvent. This is an internal api and should not be called by components.");
	        throw new Exception("Lock is invalid for sendCuemeContainerEvent. This is an internal api and should not be called by components.");
	    }

		JSONObject messageJSON = new JSONObject();
		try {
			messageJSON.putOpt("eventName", eventName);
			messageJSON.putOpt("target", target);
			messageJSON.putOpt("data", data);
		} catch (Exception e) {
			logger.error("ApplicationContext : sendCuemeContainerEvent() :  exception "+e.toString());
			logger.error(e);
		}
		containerServices.handleCuemeMessage(ApplicationContext.this, "sendContainerEvent", messageJSON);
	}

	public void setIMHandler(IM i) {
		imHandler = i;
	}
	
	/**
	 * A blank or null category sets every logger created so far; a named category changes only a
	 * logger that getLogger has already created.
	 */
	public synchronized void setLogLevel(String category, int logLevel) {
		logger.debug("ApplicationContext :: setLogLevel :: %s,%d", category, logLevel);
		if(StringUtil.isNotBlank(category)){
			Logger logger = loggers.get(category);
			if(logger != null){
				this.logger.debug("Setting log level %d for category %s", logLevel, category);
				logger.setLogLevel(logLevel);
			}
		}
		else{ //set log level for all loggers of application.
			this.logger.debug("No category is passed, so setting log level %d for all loggers", logLevel);
			for (Logger log : loggers.values()) {
				log.setLogLevel(logLevel);
			}
		}
		
		// The level is recorded even when no logger for the category exists yet, so it is still
		// saved and restored later.
		if(StringUtil.isNotBlank(category)){
			logLevels.put(category, logLevel);
		}
		else{
		    logLevels.put("default", logLevel);
		}
	}
	
	public void showWorkbench() {
		containerServices.showWorkbench();
	}
	
	public void startActivity(String activityId, Class activityClass,
	        HashMap queryParams, HashMap extras) throws InvalidClassException {
	    Application.startActivity(appName, activityId, activityClass, queryParams, extras);
        // Re-arms exitApplication after the activity starts.
        this.exiting = false;
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the original Throwable is thrown as is. The
		// RuntimeException return type only lets callers write throw, which tells the compiler the
		// branch ends.
		throw (T) thrown;
	}
}
