/*
 * Turns incoming IM events into calls on a pluggable barcode scanner provider, and turns the
 * provider's results back into IM events under the source id "x-barcode". handleEvent only queues
 * each event; the MessageQueue hands it back to processMessage, which runs doProcessEvent to
 * dispatch by event type. Provider classes come from configuration and are kept in
 * mProviderClasses_. A provider becomes the active mProviderHandler_ only when it calls
 * onInitSuccess on the BarcodeScannerConsumer registered in initializeProvider. init must run
 * before any event is processed, because processing uses mLogger_ and mAppContext_, which only
 * initialize sets.
 */
package com.cydara.mmi.barcode.platform;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.cydara.cueme.barcode.provider.IBarcodeScannerConsumer;
import com.cydara.cueme.barcode.provider.IBarcodeScannerProvider;
import com.cydara.cueme.barcode.provider.IBarcodeUI;
import com.cydara.cueme.barcode.provider.IBarcodeUIDelegate;
import com.cydara.cueme.barcode.provider.zxing.ZXingScannerProvider;
import com.cydara.cueme.barcode.support.BarcodeActivity;
import com.cydara.cueme.im.IIMComponent;
import com.cydara.cueme.im.IM;
import com.cydara.cueme.im.IMEvent;
import com.cydara.cueme.queue.MessageProcessor;
import com.cydara.cueme.queue.MessageQueue;
import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.gui.IRuntimePermissionsResult;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.ApplicationUtil;
import com.cydara.mmi.util.JSONUtils;
import com.cydara.mmi.util.MapUtils;
import com.cydara.mmi.util.StringUtil;

import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BarcodeScannerComponent implements IIMComponent, MessageProcessor {

	/*
	 * Permission specific data.
	 */
	private static final int BARCODE_CAMERA_PERMISSION_REQUEST_CODE = 6001;


	/**
	 * Name under which initialize fetches this component's logger from the application context.
	 */
	public static final String BARCODE_COMPONENT_LOGGER = "com.cydara.mmi.barcode.platform";

	/**
	 * Incoming events
	 */
	private enum InEventName {
		setProvider,
		enable,
		disable,
		scan,
		cancel,
		getProvidersList,
		UIEvent,
		NONE;

		/**
		 * valueOf throws for an unknown name or a null argument, and both cases map to NONE, which
		 * doProcessEvent sends to its default branch. For example, "Scan" becomes NONE and is only
		 * logged.
		 */
		public static InEventName get(String value) {
			InEventName name = null;

			try {
				name = InEventName.valueOf(value);
			} catch(Exception e) {
				name = NONE;
			}

			return name;
		}
	}

	/**
	 * Output events
	 */
	private static final String S_EventBarcode = "barcode";
	/**
	 * Names of the events this component raises. A successful read raises both barcodeData and
	 * barcode, and any failed request raises barcodeScanFail with the request name inside its
	 * error JSON.
	 */
	private static final String S_EventBarcodeData = "barcodeData";
	private static final String S_EventBarcodeScanFail = "barcodeScanFail";
	private static final String S_EventScanComplete = "barcodeScanComplete";
	private static final String S_EventScanAborted = "scanAborted";
	private static final String S_EventSetProviderSuccess = "setProviderSuccess";
	private static final String S_EventGetProviderListResponse = "getProviderListResponse";
	private static final String S_EventUIEvent = "UIEvent";

	/**
	 * Key used for the provider name in configuration JSON, in saved state, and in error JSON.
	 */
	private static final String PROVIDER = "provider";

	private IM mIMHandler_ = null;
	private IApplicationContext mAppContext_ = null;
	private Logger mLogger_ = null;

	/**
	 * Maps provider keys to classes already checked to implement IBarcodeScannerProvider.
	 * initializeConfiguration may add a "default" entry.
	 */
	private HashMap<String, Class<?>> mProviderClasses_ = null;

	/**
	 * The active provider. Only BarcodeScannerConsumer.onInitSuccess assigns it, so it stays null
	 * until some provider reports successful init.
	 */
	private IBarcodeScannerProvider mProviderHandler_ = null;
	/**
	 * Set by the provider through setBarcodeUI. Incoming UIEvent events go to it, and they are
	 * dropped while it is null.
	 */
	private IBarcodeUI mUIHandler_ = null;

	private MessageQueue mEventsQueue_ = null;

	private static final String SOURCE_ID = "x-barcode";

	public BarcodeScannerComponent()
	{
		// The queue starts before init, so an event that arrives before init would be processed
		// without a logger or app context.
		mEventsQueue_ = new MessageQueue(this);
		mEventsQueue_.startRunning();
	}

	@Override
	public void handleEvent(IMEvent evt) {

		// Processing happens later, when the queue calls processMessage, so callers never see
		// processing errors.
		mEventsQueue_.addMessageToQueue(evt);
	}

	private void doProcessEvent (IMEvent evt) throws Exception {
		mLogger_.debug("BarcodeScannerComponent : doProcessEvent : %s", evt);

		InEventName eventName = InEventName.get(evt.getTypeStr());

		// Each branch reports a failure by raising barcodeScanFail, not by throwing. The exception
		// in the signature only covers unexpected errors, which processMessage logs.
		switch (eventName)
		{
			// Target carries the provider key and data carries a JSON config string. A non-String
			// data value fails the cast and is reported through the catch below.
			case setProvider:
				mLogger_.error("BarcodeScannerComponent : doProcessEvent()#setProvider : setting provider...");
				try
				{
					String configData = (String)evt.getData();
					String providerName = (String) evt.getTarget();
					// The returned instance is not stored here. A new provider takes over only
					// when it calls onInitSuccess on its delegate.
					setProvider(providerName, configData);
					// Reports the name of whatever mProviderHandler_ holds at this point. If it is
					// still null, the exception is caught below and reported as a setProvider
					// failure.
					raiseIMEvent(S_EventSetProviderSuccess, mProviderHandler_.getName(), null);
				}
				catch(Exception ex)
				{
					mLogger_.error(ex);
					raiseIMEvent(S_EventBarcodeScanFail, null, constructErrorJson(ex.getMessage(), "setProvider"));
				}

				break;

			case getProvidersList:

				// new JSONObject(map).names() yields a JSONArray of the keys, including any
				// "default" alias. An empty map yields null data.
				if (MapUtils.isNotEmpty(mProviderClasses_)) {
					raiseIMEvent(S_EventGetProviderListResponse, null, new JSONObject(mProviderClasses_).names());
				} else {
					raiseIMEvent(S_EventGetProviderListResponse, null, null);
				}

				break;

			case enable:
				// enable, disable and cancel share one pattern: call the active provider and
				// report its exception text, or report that no provider is set.
				if (mProviderHandler_ != null) {
					try {
						mProviderHandler_.enable();
					} catch (Exception e) {
						mLogger_.error(e);
						raiseIMEvent(S_EventBarcodeScanFail, null, constructErrorJson(e.toString(), "enable"));
					}
				} else {
					raiseIMEvent(S_EventBarcodeScanFail, null, constructErrorJson("There is no barcode provider configured. Use 'setProvider' event to set provider.", "enable"));
				}
				break;

			case disable:

				if (mProviderHandler_ != null) {
					try {
						mProviderHandler_.disable();
					} catch (Exception e) {
						mLogger_.error(e);
						raiseIMEvent(S_EventBarcodeScanFail, null, constructErrorJson(e.toString(), "disable"));
					}
				} else {
					raiseIMEvent(S_EventBarcodeScanFail, null, constructErrorJson("There is no barcode provider configured. Use 'setProvider' event to set provider.", "disable"));
				}

				break;

			case cancel:


				if (mProviderHandler_ != null) {
					try {
						mProviderHandler_.cancelScan();
					} catch (Exception e) {
						mLogger_.error(e);
						raiseIMEvent(S_EventBarcodeScanFail, null, constructErrorJson(e.toString(), "cancel"));
					}
				} else {
					raiseIMEvent(S_EventBarcodeScanFail, null, constructErrorJson("There is no barcode provider configured. Use 'setProvider' event to set provider.", "cancel"));
				}

				break;

			case scan:

				if (mProviderHandler_ == null) {
					raiseIMEvent(S_EventBarcodeScanFail, null, constructErrorJson("There is no barcode provider configured. Use 'setProvider' event to set provider.", "scan"));
					return;
				}

				// Only camera-based providers go through the permission check. Other providers
				// start scanning at once.
				if (mProviderHandler_.isCameraBased()) {

					mLogger_.debug("CameraComponent : doProcessEvent()#startPictureCapture :   capturing photo...");

					String[] permissions = {Manifest.permission.CAMERA};
					// On API 23 and above this is true if CAMERA is not granted. The scan is then
					// deferred: target and data are handed to the permission callback, which
					// replays startScanning after a grant.
					boolean shouldAskPermissions = shouldAskPermission(permissions);
					if (shouldAskPermissions) {

						mLogger_.error("CameraComponent : doProcessEvent()#startPictureCapture : requires camera permissions : " + permissions);

						requestRuntimePermissions(BARCODE_CAMERA_PERMISSION_REQUEST_CODE, permissions, evt.getTarget(), (String) evt.getData());

						return;
					}
				}

                // Uses the event target and its String data as the scan config.
                startScanning(evt.getTarget(), (String) evt.getData());

				break;

			case UIEvent:
				// Forwarded with the raw event data, which is not cast here, unlike the other
				// branches.
				if (mUIHandler_ != null) {
					mUIHandler_.handleUIEvent(evt.getTarget(), evt.getData());
				}

				break;

			default:
				// Reached by NONE, so unknown or null type strings are only logged and produce no
				// event.
				mLogger_.error("Unknown Event : %s", evt.getTypeStr());
		}

	}

	/**
	 * Sets the provider. First initize in an instance of the provider class
	 * with provided data. If success, then replace the current handler with same.
	 * @param providerName
	 * @param configData
	 * @throws Exception
	 */
	private IBarcodeScannerProvider setProvider(String providerName, String configData) throws Exception {

		mLogger_.debug("BarcodeScnnerComponent : setProvider() : start");

		// A blank or null name is rejected before the map is consulted.
		if (StringUtil.isBlankOrNull(providerName)) {
			throw new Exception("Invalid provider name : " + providerName);
		}

		if (MapUtils.isEmpty(mProviderClasses_)) {
			throw new Exception("No barcode providers are configured.");
		}

		// Every key must be present in the validated map, including "default", which exists only
		// when the map was non-empty at startup.
		if (!mProviderClasses_.containsKey(providerName)) {
			throw new Exception("Provider is not available/configured.");
		}

		if (mProviderClasses_.containsKey(providerName)) {
			Class<?> cls = mProviderClasses_.get(providerName);

			// Rejects a key mapped to a null class.
			if (cls != null) {

			} else {
				throw new Exception("Provider clazz is null. " + cls);
			}
		}

		if (mProviderHandler_ != null) {
			// A case-insensitive name match reuses the active instance and only reapplies config.
			// For example, an active provider named "zxing" and a target of "ZXING" give no new
			// instance and no new init.
			if (StringUtil.equalsIgnoreCase(providerName, mProviderHandler_.getName())) {

				mLogger_.debug("BarcodeScannerComponent : setProvider() : config data : %s", configData);
				mProviderHandler_.setConfig(JSONUtils.getJsonObject(configData, mLogger_));
				return mProviderHandler_;
			}
		}

		Class<?> clazz = mProviderClasses_.get(providerName);

		mLogger_.debug("BarcodeScannerComponent : setProvider() : Found provider name=%s  class=%s ", providerName, clazz);
		// newInstance needs an accessible no-arg constructor. Its exceptions propagate to
		// doProcessEvent, which reports them as a setProvider failure.
		IBarcodeScannerProvider providerHandler = (IBarcodeScannerProvider)clazz.newInstance();

        // After this, the previous provider keeps running until the new one calls onInitSuccess.
        // That callback then uninitializes the old one.
        initializeProvider(providerName, providerHandler, configData);

        mLogger_.debug("BarcodeScannerComponent : setProvider : end ");
        return providerHandler;
    }

    private void initializeProvider(String providerName, IBarcodeScannerProvider providerHandler, String configData) throws Exception {

        mLogger_.debug("BarcodeScnnerComponent : initializeProvider() : Begin");

        if (providerHandler == null) {
            throw new Exception("Provider instance is null.");
        }

        // Context handed to the provider's init. Hashtable rejects null values, so this relies on
        // initialize having set mLogger_ and mAppContext_ first.
        Hashtable<String, Object> ptHash = new Hashtable<String, Object>();
        ptHash.put("logger", mLogger_);
        ptHash.put("appContext", mAppContext_);
        ptHash.put("sourceId", getSourceId());

        // Each provider gets its own consumer. All consumers write to the same outer fields, so
        // the last provider to report success becomes active.
        BarcodeScannerConsumer barcodeUIDelegate = new BarcodeScannerConsumer();
        ptHash.put("delegate", barcodeUIDelegate);


        // The listener is registered before init so that onInitSuccess can reach the consumer
        // during or after init.
        providerHandler.registerListener(barcodeUIDelegate);
        providerHandler.init(providerName, ptHash, Application.getContext());
        // Config is applied after init. Startup and restore pass null config data here.
        providerHandler.setConfig(JSONUtils.getJsonObject(configData, mLogger_));

        mLogger_.debug("BarcodeScnnerComponent : initializeProvider() : End");
    }

    private void startScanning(String target, String data) {

        mLogger_.debug("BarcodeScannerComponent :  startScanning() : begin");
        try{

			// There are three routes. A provider with its own view controller scans directly. A
			// provider that has a view gets BarcodeActivity launched with a context map. Any other
			// provider scans directly.
			if (mProviderHandler_.hasOwnViewController()) {
			    // provider has its own view controller.
			    mProviderHandler_.startScan(JSONUtils.getJsonObject(data, mLogger_));
			} else {
			    if (mProviderHandler_.hasView()) {

                    HashMap<String, Object> barcodeActivityContext = new HashMap<String, Object>();
                    barcodeActivityContext.put("logger", mLogger_);
                    barcodeActivityContext.put("appContext", mAppContext_);
                    barcodeActivityContext.put("sourceId", getSourceId());

                    // The scan event's data, parsed into JSON, becomes the activity's config.
                    barcodeActivityContext.put("config", JSONUtils.getJsonObject(data, mLogger_));

                    // start UI Activity
                    mAppContext_.startActivity(getSourceId(), BarcodeActivity.class, null , barcodeActivityContext);
                } else {
                    mProviderHandler_.startScan(JSONUtils.getJsonObject(data, mLogger_));
                }
            }
        }catch(Exception e){
            // Failures are only logged here and no barcodeScanFail is raised. This method can also
            // run on the permission callback's thread instead of the queue.
            mLogger_.error("BarcodeScannerComponent :  startScanning() : exception %s", e, new Object[] {});
        }

        mLogger_.debug("BarcodeScannerComponent :  startScanning() : end");
    }


    private void raiseIMEvent(String eventName, String target, Object data)
	{
		// Every outgoing event is tagged with SOURCE_ID and depends on setIMHandler having
		// supplied the IM.
		mIMHandler_.addEvent(SOURCE_ID, eventName, target, data);
	}

	@Override
	public void setIMHandler(IM pIM) {

		mIMHandler_ = pIM;
	}

    @Override
    public void unInit() throws Exception {
        mLogger_.debug("uninit :: BarcodeScannerComponent");

        // Stops the queue before releasing the active provider.
        mEventsQueue_.stopQueue();

        if (this.mProviderHandler_ != null) {
            this.mProviderHandler_.uninit();
        }
    }

	private synchronized void setCuemeReady (boolean flag) {
		// The flag is only logged and is not stored.
		mLogger_.debug("setCuemeReady() : isCuemeReady flag=%b", flag);
	}

	@Override
	public boolean addEventListener(String nodeId, String eventType) {
		// Listener registration is accepted and not tracked, and the removal methods below behave
		// the same way.
		return true;
	}

	@Override
	public int processMessage(Object pMessage) {
		try
		{
			// Any exception from processing is logged here and never reaches the queue, and the
			// return value is always 0.
			doProcessEvent((IMEvent)pMessage);
		}catch(Exception e)
		{
			mLogger_.error(e);
		}
		return 0;
	}

	@Override
	public void imReady() {

		mLogger_.debug("BarcodeScannerComponent : imReady() : arrived");
		setCuemeReady(true);

		mLogger_.debug("BarcodeScannerComponent : imReady() : setCuemeReady() raised.");
	}

	@Override
	public void init(Hashtable<String, Object> pConfig) throws Exception {

        // A normal start: isRestoring is false, so the startup provider is created and
        // initialized.
        this.initialize(pConfig, false);
	}

    private void initialize(Hashtable<String, Object> pConfig, boolean isRestoring) throws Exception {


        // appContext must be read first because the logger comes from it. A missing appContext
        // makes init throw.
        mAppContext_ = (IApplicationContext)pConfig.get("appContext");
        mLogger_ = mAppContext_.getLogger(BARCODE_COMPONENT_LOGGER);

        initializeConfiguration(pConfig, isRestoring);
    }

    private void initializeConfiguration(Hashtable<String, Object> pConfig, boolean isRestoring) {

        // The raw provider configuration, which is null when absent. It is then reduced to the
        // classes that load and implement the provider interface.
        JSONObject providers = getCustomProviderConfiguration(pConfig);

        mLogger_.debug("Barcode : All CustomProviders : %s", providers);
        mProviderClasses_ = validateCustomProvders(providers, IBarcodeScannerProvider.class);

        mLogger_.debug("Barcode : Valid CustomProviders : %s", mProviderClasses_);

        IBarcodeScannerProvider barcodeScanner = null;
        String defaultProviderName = "default";
        if (MapUtils.isNotEmpty(mProviderClasses_)) {
            // Instantiate the app's default provider.
            String appDefaultProvider = getAppDefaultProvider(pConfig, providers);
            // The key must also have survived validation. Otherwise the ZXing fallback below
            // applies.
            if (mProviderClasses_.containsKey(appDefaultProvider)) {

                Class<?> defaultProviderClass = mProviderClasses_.get(appDefaultProvider);

                if (defaultProviderClass != null) {
                    try {

                        barcodeScanner = (IBarcodeScannerProvider)defaultProviderClass.newInstance();
                        defaultProviderName = appDefaultProvider;
                        // Make sure this default provider is associated with "default" key in map.
                        mProviderClasses_.put("default", defaultProviderClass);
                    } catch (Exception e) {
                        mLogger_.error(e);
                    }
                }
            }
        }

        // Falls back to ZXing. The "default" alias is added only when custom providers exist. With
        // none, the map stays empty and setProvider rejects every name, "default" included.
        if (barcodeScanner == null) {

            mLogger_.error("BarcodeScannerComponent : initializeConfiguration() : Using default barcode scanner provider");
            barcodeScanner = new ZXingScannerProvider();
            if (MapUtils.isNotEmpty(mProviderClasses_)) {
                mProviderClasses_.put("default", ZXingScannerProvider.class);
            }
        }

        // During restore this step is skipped so that onRestoreState can initialize the saved
        // provider instead.
        if (!isRestoring) {

            try {
                mLogger_.debug("BarcodeScannerComponent : initializeConfiguration() : Initializing provider : %s.", defaultProviderName);

                // Initialize the provider
                initializeProvider(defaultProviderName, barcodeScanner, null);
            } catch (Exception e) {
                mLogger_.error(e);
            }
        }
    }

    @Override
	public void onApplicationBackground() throws Exception {
		mLogger_.debug("BarcodeScannerComponent : onApplicationBackground :: start");

		if (mProviderHandler_ != null) {
			// A true result means going to background aborted a scan, which is reported as
			// scanAborted.
			if (mProviderHandler_.onApplicationBackground()) {
				raiseIMEvent(S_EventScanAborted, null, null);
			}
		}

		mLogger_.debug("BarcodeScannerComponent : onApplicationBackground :: end");
	}

	@Override
	public void onApplicationForeground() throws Exception {

		if (mProviderHandler_ != null) {
			mProviderHandler_.onApplicationForeground();
		}
	}

	@Override
	public void onContainerBackground() throws Exception {
		mLogger_.debug("BarcodeScannerComponent : onContainerBackground()");

		if (mProviderHandler_ != null) {
			// Same rule as for the application background: a true result raises scanAborted.
			if (mProviderHandler_.onContainerBackground()) {
				raiseIMEvent(S_EventScanAborted, null, null);
			}
		}
	}

	@Override
	public void onContainerForeground() throws Exception {
		mLogger_.debug("BarcodeScannerComponent : onContainerForeground()");


		if (mProviderHandler_ != null) {
			mProviderHandler_.onContainerForeground();
		}
	}


	@Override
	public JSONObject onSaveState() throws Exception {


		// Empty when no provider is active. Otherwise it holds the provider's own state and its
		// name under "provider".
		JSONObject stateInfo = new JSONObject();

		if (mProviderHandler_ != null) {

			 stateInfo.put("providerConfig", mProviderHandler_.onSaveState());
			 stateInfo.put("provider", mProviderHandler_.getName());
		}

		return stateInfo;
	}

	@Override
	public boolean onRestoreState(Hashtable<String, Object> pConfig,
			JSONObject stateInfo) throws Exception {


        // Reloads configuration without creating the startup provider.
        initialize(pConfig, true);

        // Restore provider
        String name = stateInfo.optString(PROVIDER);

        if (!StringUtil.isBlankOrNull(name)) {

            // If provider is restored, create instance of it.
            try {

                IBarcodeScannerProvider provider = null;
                if (MapUtils.isEmpty(mProviderClasses_)) {
                    // With no validated custom providers, ZXing is created whatever name was
                    // saved.
                    provider = new ZXingScannerProvider();
                } else {
                    Class<?> clazz = mProviderClasses_.get(name);
                    // An unknown saved name gives a null class. The resulting exception is caught
                    // below, logged, and no provider is restored.
                    provider = (IBarcodeScannerProvider)clazz.newInstance();
                }

                initializeProvider(name,provider, null);
            } catch (Exception e) {

                mLogger_.error(e);
            }
        }

        // Whatever provider became active through onInitSuccess receives the saved provider state.
        // optJSONObject gives null when that key is missing.
        if (this.mProviderHandler_ != null) {
            JSONObject providerConfig = stateInfo.optJSONObject("providerConfig");
            this.mProviderHandler_.onRestoreState(pConfig, providerConfig);
        }

		return true;
	}

	private Class<?> getProviderClass(String clazz) {

		mLogger_.debug("BarcodeScannerComponent : getProviderClass() : begin : class=%s", clazz);

		Class<?> cls = null;
		try {
			// Class.forName throws rather than returning null, so the fallback below runs only
			// after it fails.
			cls = Class.forName(clazz);

			if (cls != null) {
				mLogger_.debug("BarcodeScannerComponent : getProviderClass() : provider class loaded successfully from same component bundle. clazz=" + cls);
				return cls;
			}

		} catch (Exception e) {

			mLogger_.error("BarcodeScannerComponent : getProviderClass() : provider class not found in component bundle. Exception %s", e.toString());
		}

		mLogger_.debug("BarcodeScannerComponent : getProviderClass() :  Trying to load from other bundles.", clazz);


		// Second attempt through ApplicationUtil, which returns the class or null.
		cls = ApplicationUtil.getClassFromClassPath("PROVIDER_CLASS", clazz, mLogger_);

		return cls;
	}

	private JSONObject getCustomProviderConfiguration(
			Hashtable<String, Object> pConfig) {
		JSONObject customProviderConf = null;

		try {
			// Reads addlInfo.configuration.provider, an object that maps provider keys to class
			// names. A missing "configuration" or a wrong type is logged and yields null.
			if (pConfig.containsKey("addlInfo")) {
				JSONObject configuration = (JSONObject)pConfig.get("addlInfo");
				mLogger_.debug("addlInfo: %s", configuration);

				customProviderConf = ((JSONObject)configuration.get("configuration")).optJSONObject(PROVIDER);
			}
		} catch (Exception e) {
			mLogger_.error(e);
		}

		mLogger_.debug("DMUtils : getCustomProviderConfiguration(). %s", customProviderConf);

		return customProviderConf;
	}

	/**
	 * Never returns null. Entries whose value is not a String, whose class does not load, or which
	 * do not implement parentCls are logged and skipped. For the last case, asSubclass throws
	 * ClassCastException.
	 */
	private HashMap<String, Class<?>> validateCustomProvders(
			JSONObject providers, Class<?> parentCls) {

		HashMap<String, Class<?>> customProviders = new HashMap<String, Class<?>>();
	    if (JSONUtils.isNotEmpty(providers)) {
            for (String key : JSONUtils.getKeys(providers)) {

                try {
                    // Each value must be a fully qualified class name string.
                    String jsonValue = (String)providers.get(key);
                    Class<?> clazz = getProviderClass(jsonValue);
                    if (clazz != null) {
                        Class<? extends Object> subclazz = clazz.asSubclass(parentCls);

                        if (subclazz != null) {
                            customProviders.put(key, clazz);
                        }
                    }

                } catch (Throwable ex) {
                    mLogger_.error(ex);
                }
            }
	    }

		return customProviders;
	}

	private String getAppDefaultProvider(
			Hashtable<String, Object> pConfig, JSONObject validatedProviders) {
		String provider = null;

		try {

			// Reads the top-level "configuration" entry, not the one under addlInfo.
			if (pConfig.containsKey("configuration")) {
				JSONObject configuration = (JSONObject)pConfig.get("configuration");

				String configuredProvider = configuration.optString(PROVIDER);

				if (StringUtil.isNotBlank(configuredProvider)) {

					if (validatedProviders == null) {
						validatedProviders = getCustomProviderConfiguration(pConfig);
					}

					// Checks against the raw provider JSON, not the validated map. A key whose
					// class failed validation is still returned here, and the caller's containsKey
					// check then rejects it.
					if (StringUtil.isNotBlank(configuredProvider) && validatedProviders != null && validatedProviders.has(configuredProvider)) {

						provider = configuredProvider;
					}
				}
			}
		} catch (Exception e) {
			mLogger_.error(e);
		}

		mLogger_.debug("BarcodeScannerComponent getAppDefaultProvider  : %s", provider);

		return provider;
	}

	@Override
	public boolean removeEventListener(String nodeId, String eventType) {
		return true;
	}

	@Override
	public boolean removeEventListeners() {
		return true;
	}

	@Override
	public String getSourceId() {

		return SOURCE_ID;
	}

	@Override
	public String getBase() {

		// Always null. setBase ignores its argument, and clearStateInfo does nothing.
		return null;
	}

	@Override
	public void setBase(String base) {
		// do nothing.
	}

    @Override
    public void clearStateInfo() {
    }

    /**
     * Error carrying a numeric code, a short machine-readable message and a readable description,
     * with JSON forms used as event data.
     */
    static class BarcodeScannerComponentException extends Exception {

		private static final long serialVersionUID = 1L;

		/*package private*/ static final String KEY_ERROR_CODE = "errorCode";
		/*package private*/ static final String KEY_ERROR_MESSAGE = "errorMessage";
		/*package private*/ static final String KEY_ERROR_DESCRIPTION = "errorDescription";

		public final int errorCode;
	    public final String errorMessage;
	    public final String errorDescription;

		public BarcodeScannerComponentException(int errorCode, String errorMessage, String errorDescription, Throwable cause) {
			super(errorDescription, cause);
			this.errorCode = errorCode;
			this.errorMessage = errorMessage;
			this.errorDescription = errorDescription;
		}

		public JSONObject toJson() {

			// putOpt skips null values, so a null message or description is omitted from the JSON.
			JSONObject json = new JSONObject();

			try {
				json.putOpt(KEY_ERROR_CODE, errorCode);
				json.putOpt(KEY_ERROR_MESSAGE, errorMessage);
				json.putOpt(KEY_ERROR_DESCRIPTION, this.errorDescription);
			} catch (Exception e) { /* ignored */ }

			return json;
		}

		public JSONObject toJson(String errorDescripton) {

			JSONObject json = new JSONObject();

			try {
				json.putOpt(KEY_ERROR_CODE, errorCode);
				json.putOpt(KEY_ERROR_MESSAGE, errorMessage);
				// A non-null argument replaces the stored description in the output only. The
				// instance is unchanged.
				json.putOpt(KEY_ERROR_DESCRIPTION, (errorDescripton == null) ? this.errorDescription : errorDescripton);
			} catch (Exception e) { /* ignored */ }

			return json;
		}

		public JSONObject toJson(String errorDescripton, String req, Object data) {

			// Adds a "request" object with eventName and eventData only when req is non-null.
			// Strings and JSONObjects are kept as they are, and any other data is stored as its
			// string form.
			JSONObject json = toJson(errorDescripton);

			if (req != null) {
				try {
					JSONObject requestObj = new JSONObject();

					requestObj.putOpt("eventName", req);

					if (data != null) {
						if (data instanceof String) {
							requestObj.putOpt("eventData", (String)data);
						} else if (data instanceof JSONObject) {
							requestObj.putOpt("eventData", (JSONObject)data);
						} else {
							requestObj.putOpt("eventData", "" + data);
						}
					}
					json.putOpt("request", requestObj);

				} catch (Exception e) { /* ignored */ }
			}

			return json;
		}

		public String toJsonString() {
			return toJson().toString();
		}

		@Override
		public String toString() {
			return "CameraComponentException: " + toJsonString();
		}

		private static BarcodeScannerComponentException componentEx(int errorCode, String errorMessage, String errorDescription) {
			return new BarcodeScannerComponentException(errorCode, errorMessage, errorDescription, null);
		}

		@SuppressWarnings("unused") // Since we do not use all of the constants here
		/*package private*/ static final class General {
			public static final BarcodeScannerComponentException INVALID_EVENT_TARGET = componentEx(1000, "invalid_event_target", "Invalid event target");
			public static final BarcodeScannerComponentException INVALID_EVENT_DATA = componentEx(1001, "invalid_event_data", "Invalid event data.");
			public static final BarcodeScannerComponentException SDK_ERROR = componentEx(1002, "sdk_error", "SDK error.");
			public static final BarcodeScannerComponentException CAMERA_ERROR = componentEx(1003, "camera_error", "camera error");
			public static final BarcodeScannerComponentException PERMISSIONS_ERROR = componentEx(8888, "permission_error", "User denied requested permissions.");

			public static final BarcodeScannerComponentException UNKNOWN_ERROR = componentEx(9999, "unknown_error", "unknown error.");
		}
	}

    /**
     * info is positional: request, errorCode, vendorErrorCode, vendorErrorMessage. Null entries
     * are dropped by putOpt. For example, constructErrorJson("x", "scan") gives provider,
     * errorMessage "x" and request "scan".
     */
    protected JSONObject constructErrorJson(String errorMessage, Object... info) {
        JSONObject json = new JSONObject();

        try {

            // With no active provider the "provider" key is omitted.
            json.putOpt("provider", mProviderHandler_ != null ? mProviderHandler_.getName() : null);
            json.putOpt("errorMessage", errorMessage);

            if (info != null && info.length > 0) {
                json.putOpt("request", info[0]);

                if (info.length > 1) {
                    json.putOpt("errorCode", info[1]);
                }

                if (info.length > 2) {
                    json.putOpt("vendorErrorCode", info[2]);
                }

                if (info.length > 3) {
                    json.putOpt("vendorErrorMessage", info[3]);
                }
            }

        } catch (Exception e) {
        }

        return json;
    }

    public boolean shouldAskPermission(String[] permissions) {

        boolean isNeeded = false;
        // Below API 23 permissions are granted at install, so this returns false. A null context
        // or an empty array also gives false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Context context = Application.getContext();
            if (context != null && permissions != null && permissions.length > 0) {
                for (int i = 0; i < permissions.length; i++) {
                    // Stops at the first permission not granted, so one missing permission is
                    // enough to return true.
                    if (context.checkSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                        isNeeded = true;
                        break;
                    }
                }
            }
        }
        return isNeeded;
    }

    private void requestRuntimePermissions(final int requestCode, final String[] permissions, final String target, final String data) {

        try {

            // Passes an empty context map.
            Application.requestPermissions(requestCode, permissions, new HashMap<String, Object>() , new IRuntimePermissionsResult() {

                @Override
                public void onRequestPermissionsResult(int requestCode, String[] permissions,
                        int[] grantResults, HashMap<String, Object> contextData) {

                    // Empty or null result arrays are ignored with no event, so the deferred scan
                    // then neither starts nor fails.
                    if (permissions != null && permissions.length > 0 && grantResults != null && grantResults.length > 0) {
                        boolean allGranted = true;
                        for (int i = 0; i < permissions.length; i++) {
                            String p = permissions[i];
                            boolean granted = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
                            // grantResults is indexed by the permission index, which assumes both
                            // arrays have the same length. A single denial makes allGranted false.
                            allGranted &= granted;

                            mLogger_.debug("BarcodeScannerComponent : requestRuntimePermissions#onRequestPermissionsResult : permission [%s] : %b", p, allGranted);
                        }

                        // Read request data from the context.
                        String _data = (String)contextData.get("data");

                        if (allGranted) {

                            // The replayed scan runs on this new thread after a one-second pause,
                            // not through the event queue, using the target and data captured when
                            // the scan was deferred.
                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    // Since the permission is granted by user, lets again invoke scanning.
                                    mLogger_.debug("BarcodeScannerComponent : activate()#onRequestPermissionsResult() : User granted requested permissions.");


                                    // Wait briefly before resuming the scan.
                                    try {
                                        Thread.sleep(1000);
                                    } catch (Exception ex) {
                                        // ignored
                                    }
                                    mLogger_.debug("BarcodeScannerComponent : activate()#onRequestPermissionsResult() : resuming picture capture...");
                                    startScanning(target, data);

                                }
                            }).start();
                        } else {

                            mLogger_.error("BarcodeScannerComponent : activate()#onRequestPermissionsResult() : User denied permission.");

                            // The error JSON is the PERMISSIONS_ERROR fields plus a
                            // requiredPermissions array. Each entry gives the permission and
                            // whether it was granted, and denied ones also carry the rationale
                            // flags.
                            JSONObject errorJson = BarcodeScannerComponentException.General.PERMISSIONS_ERROR.toJson();
                            JSONArray perms = new JSONArray();

                            if (permissions != null && permissions.length > 0  &&
                                    grantResults != null && grantResults.length > 0) {

                                for (int i = 0; i < grantResults.length; i++) {
                                    try {
                                        JSONObject permResultJson = new JSONObject();

                                        String p = permissions[i];
                                        boolean granted = (grantResults[i] == PackageManager.PERMISSION_GRANTED);

                                        permResultJson.putOpt("permission", p);
                                        permResultJson.putOpt("isPermissionGranted", granted);

                                        if (!granted) {
                                            // shouldShowRequestPermissionRationale returns false in following scenarios:
                                            // 1. User has denied the permission, and 'Do not ask again' option is checked.
                                            // 2. A device policy prohibits the permission.
                                            // 3. App is running first time. (before the permission is requested).
                                            try {
                                                // Called on the application context, which must be
                                                // non-null here. Any exception just leaves both
                                                // rationale flags out of the entry.
                                                boolean showNR = Application.getContext().shouldShowRequestPermissionRationale(p);
                                                permResultJson.putOpt("shouldShowRequestPermissionRationale", showNR);

                                                // Note: for some devices, once user had denied the permission in past and now when
                                                // reinvoked, the permission set asked by barcode component, the shouldShowRequestPermissionRationale
                                                // returns false. In that case, the isDoNotAskAgainCheckedByUser may be a false positive value.
                                                permResultJson.putOpt("isDoNotAskAgainCheckedByUser", !showNR);
                                            } catch (Exception ex) {
                                                // eat it.
                                            }
                                        }
                                        perms.put(permResultJson);
                                    } catch (Exception e) {
                                        // ignored.
                                    }
                                }
                            }
                            try {
                                errorJson.putOpt("requiredPermissions", perms);
                            } catch (JSONException e) {
                                // ignored
                            }

                            // The failure event carries the original scan target so that callers
                            // can match it to their request.
                            raiseIMEvent(S_EventBarcodeScanFail, target, errorJson);
                        }
                    }

                }

            }, mLogger_);


        } catch (Exception ce) {

            mLogger_.error("CameraComponent : requestRuntimePermissions() : requesting permission failed : exception : %s", ce, new Object[] {});
            mLogger_.error(ce);
            // If the permission request itself throws, the failure is reported with the exception
            // text as the description.
            raiseIMEvent(S_EventBarcodeScanFail, target, BarcodeScannerComponentException.General.PERMISSIONS_ERROR.toJson(ce.toString()));
        }
    }

    /**
     * One instance per initialized provider. It turns provider callbacks into IM events and
     * switches which provider is active.
     */
    private class BarcodeScannerConsumer implements IBarcodeUIDelegate, IBarcodeScannerConsumer {

		@Override
		public void onInitSuccess(IBarcodeScannerProvider provider) {
		    // A different provider reporting success uninitializes the current one first. The same
		    // instance reporting again is only reassigned. An exception from uninit is logged and
		    // does not stop the switch.
		    if (mProviderHandler_ != null &&  mProviderHandler_ != provider) {
		        String pName = mProviderHandler_.getName();

		        try {
                    mLogger_.debug("BarcodeScannerConsumer : onBarcodeProviderInitSuccess() :  closing previous provider : %s ... ", pName);
                    mProviderHandler_.uninit();
                } catch (Exception e) {
                    mLogger_.error(e);
                }
		    }
		    mProviderHandler_ = provider;
		}

		@Override
		public void onBarcodeData(String provider, JSONObject jsonData) {


		    /* eventBarcodeData is the logical event arased upon barcode scan complete. */
		    String eventBarcodeDataName = S_EventBarcodeData;
		    // Every read raises two events: barcodeData with the full JSON, then barcode with a
		    // plain string.
		    raiseIMEvent(eventBarcodeDataName, null, jsonData);

		    String eventBarcodeName = S_EventBarcode;
		    String barcodeData = null;
			/* Raise barcode event, mainly for backward compatibility.
			 * Pick "message" property from given 'data'.
			 */
			if (jsonData != null) {
                // Uses the "message" property, or the whole JSON text when it is absent. A null
                // jsonData makes barcode carry null.
                barcodeData = jsonData.optString("message", jsonData.toString());
            }
            raiseIMEvent(eventBarcodeName, null, barcodeData);
		}

        @Override
        public void onBarcodeError(String provider, JSONObject errorJson) {
            // Provider errors pass through unchanged as barcodeScanFail with no target.
            raiseIMEvent(S_EventBarcodeScanFail, null, errorJson);
        }

        @Override
		public void setBarcodeUI(IBarcodeUI barcodeUI) {

			// Replaces any earlier UI handler. Incoming UIEvent events go to the latest one.
			mUIHandler_ = barcodeUI;
		}

        @Override
        public void onCustomUIEvent(String provider, String target, String data) {
            // Custom UI events from the provider are re-emitted as UIEvent and the provider
            // argument is dropped.
            raiseUIEvent(target, data);
        }

        @Override
		public void raiseUIEvent(String target, String eventData) {

			raiseIMEvent(S_EventUIEvent, target, eventData);
		}

        @Override
        public void raiseBarcodeScanComplete(String target, String message) {
            // The target and message come from the provider and pass through unchanged.
            raiseIMEvent(S_EventScanComplete, target, message);
        }
	}

}
