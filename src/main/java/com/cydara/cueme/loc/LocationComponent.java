/*
 * Bridges Android location services to the IM event bus. Incoming IMEvents are queued, then
 * dispatched by type to turn continuous location reporting on or off, send the last known
 * location, replay provider status, or ask for the fine-location permission. Each location action
 * first checks the runtime permission; if it is missing, the permission is requested and the
 * callback either resumes the action, chosen by request code, or raises an error event.
 * GeoLocationListener owns the LocationManager subscription and turns location and provider
 * callbacks into outgoing events through raiseIMEvent. init or onRestoreState must run first
 * because they set the logger, and setIMHandler must be called before any event is raised.
 */
package com.cydara.cueme.loc;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;

import com.cydara.cueme.im.IIMComponent;
import com.cydara.cueme.im.IM;
import com.cydara.cueme.im.IMEvent;
import com.cydara.cueme.queue.MessageProcessor;
import com.cydara.cueme.queue.MessageQueue;
import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.gui.IRuntimePermissionsResult;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.JSONUtils;
import com.cydara.mmi.util.NumberUtil;
import com.cydara.mmi.util.StringUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationComponent implements IIMComponent, MessageProcessor
{

	/**
	 * Source id stamped on every event this component raises through raiseIMEvent, and returned by
	 * getSourceId.
	 */
	private static final String SOURCE_ID = "x-loc";
	private static final String LOCATION_COMPONENT_LOGGER = "com.cydara.mmi.location";
	
	
	// Events Raised by Location Component
	
	private static final String S_EventCurrentLocation = "currentLocation";
	private static final String S_EventCurrentStatus = "currentStatus";
	private static final String S_EventServiceNotAvailable = "serviceNotAvailable";
	private static final String S_EventProviderEnabled =  "providerEnabled";
	private static final String S_EventProviderDisabled = "providerDisabled";
	private static final String S_EventProviderStatus = "providerStatus";
	private static final String S_EventEnableSuccess = "enableSuccess";
	private static final String S_EventDisableSuccess = "disableSuccess";
	/**
	 * Public, unlike the other event names; raised both when the permission is already held and
	 * after the user grants it.
	 */
	public static final String S_EventPermissionsGranted = "permissionsGranted";
	public static final String S_EventPermissionsDenied  = "permissionsDenied";
	/**
	 * Despite its prefix, this is used as a JSON key in per-permission denial entries, not as an
	 * event name.
	 */
	private static final String s_EventShouldShowRequestPermissionRationale = "shouldShowRequestPermissionRationale";
	
	
	
	/**
	 * Defaults used when no config is set. The interval goes to requestLocationUpdates as the
	 * minimum time between updates in milliseconds, and the distance as the minimum movement in
	 * meters.
	 */
	private static final String DEFAULT_PROVIDER = LocationManager.GPS_PROVIDER;
	private static final int DEFAULT_UPDATE_INTERVAL = 1000; // ms
	private static final float DEFAULT_UPDATE_DISTANCE = 0.01f; // meters 
	
	
	/**
	 * Config parsed from the enableReporting event data. startListening and getProvider read
	 * provider, refreshInterval and refreshDistance from it, and onSaveState persists it; it is
	 * null until set or restored.
	 */
	private JSONObject mLocConfig_;
	
	/**
	 * Set once startListening requests updates. The background handlers leave it set so the
	 * foreground handlers can resume; only the outer stopListening clears it.
	 */
	private boolean mLocListnerEnabled_;
	
	private IM mIMHandler_ = null;
	private Logger mLogger_ = null;
	
	/**
	 * Created with this component as its MessageProcessor; handleEvent only enqueues, and queued
	 * events reach doProcessEvent through processMessage.
	 */
	private MessageQueue  mEventsQueue_ = new MessageQueue(this);
	private GeoLocationListener mLocationListener_;
	

	
	private IApplicationContext mAppContext_;
	
	
	
	public LocationComponent()
	{
				
		// The queue starts at construction, before init supplies the logger, and is stopped in
		// cleanup.
		mEventsQueue_.startRunning();
		
		mLocationListener_ = new GeoLocationListener();
	}
	
	/**
	 * Listener registration is not tracked; the add and remove variants all report success
	 * unconditionally.
	 */
	public boolean addEventListener(String gmlNode, String type)
	{
		return true;
	}

	public void clearStateInfo()
	{
		
	}

	public String getBase()
	{
		return null;
	}

	public String getSourceId()
	{
		return SOURCE_ID;
	}

	/**
	 * Returns at once; the event is handled later through processMessage.
	 */
	public void handleEvent(IMEvent evt)
	{
		mEventsQueue_.addMessageToQueue(evt);
	}

	public void imReady()
	{
		mLogger_.debug("LocationComponent : imReady() : arrived");
		setCuemeReady(true);
		mLogger_.debug("LocationComponent : imReady() : setCuemeReady() raised.");
	}
	
	/**
	 * Only logs the flag; no state is stored.
	 */
	private void setCuemeReady(boolean cuemeReady)
    {
        mLogger_.debug("LocationComponent : setCuemeReady() : isCuemeReady flag=%b", cuemeReady);
    }

    public void init(Hashtable<String, Object> extProperties) throws Exception
    {
        initialize(extProperties);
    }

    /**
     * Shared by init and onRestoreState. mLogger_ is set here, so every other method that logs
     * needs one of them to have run first. extProperties must hold an IApplicationContext under
     * the key appContext.
     */
    private void initialize(Hashtable<String, Object> extProperties) {

        mAppContext_ = (IApplicationContext)extProperties.get("appContext");
        mLogger_ = mAppContext_.getLogger(LOCATION_COMPONENT_LOGGER);
        mLogger_.debug("LocationComponent : initialize :: end");
    }
    
	
	/**
	 * Drops the LocationManager subscription but keeps mLocListnerEnabled_, so
	 * onApplicationForeground can resume reporting.
	 */
	public void onApplicationBackground() throws Exception
	{
		mLogger_.debug("LocationComponent : onApplicationBackground start");
		
		if(mLocationListener_ != null)
			mLocationListener_.stopListening();
		
		mLogger_.debug("LocationComponent : onApplicationBackground end");
		
	}

	public void onApplicationForeground() throws Exception
	{
		mLogger_.debug("LocationComponent : onApplicationForeground start");
		
		// Restarts only if reporting was active; startListening returns early if it is already
		// listening.
		if(mLocListnerEnabled_)
			mLocationListener_.startListening();
		
		mLogger_.debug("LocationComponent : onApplicationForeground end");
	}

	/**
	 * Same handling as onApplicationBackground, for the container lifecycle.
	 */
	public void onContainerBackground() throws Exception
	{
		mLogger_.debug("LocationComponent : onContainerBackground start");
		
		if(mLocationListener_ != null)
			mLocationListener_.stopListening();
	
		mLogger_.debug("LocationComponent : onContainerBackground end");
	}

	public void onContainerForeground() throws Exception
	{
		mLogger_.debug("LocationComponent : onContainerForeground start : mLocListnerEnabled_ = %s",mLocListnerEnabled_);
		
		if(mLocListnerEnabled_)
			mLocationListener_.startListening();
		
		mLogger_.debug("LocationComponent : onContainerForeground end");
		
	}

	/**
	 * Calls initialize itself, so it also sets up the logger without init.
	 */
	public boolean onRestoreState(Hashtable<String, Object> extProperties, JSONObject stateinfo) throws Exception
	{
		initialize(extProperties);
		mLogger_.debug("LocationComponent : onRestoreState start : stateinfo : %s", stateinfo);
		if(JSONUtils.isNotEmpty(stateinfo)) 
		{
			mLocConfig_ = stateinfo.optJSONObject("config");
			
			// onSaveState stores the flag as a boolean, which optString reads back as "true" or
			// "false". A missing key gives an empty string and leaves the flag untouched;
			// Boolean.parseBoolean maps anything but "true" (any case) to false.
			if(!StringUtil.isBlankOrNull(stateinfo.optString("LocUpdateEnabled")))
			{
				mLocListnerEnabled_ = Boolean.parseBoolean(stateinfo.optString("LocUpdateEnabled"));
				
				if(mLocListnerEnabled_)
				{
					// startListening uses the restored mLocConfig_, and falls back to defaults if
					// it is empty.
					mLocationListener_.startListening();
					
				}
			}
		}
		
		mLogger_.debug("LocationComponent : onRestoreState end : mLocConfig_ = %s : mLocListnerEnabled_ = %s",mLocConfig_, mLocListnerEnabled_);
		return true;
	}

	/**
	 * These two keys are what onRestoreState reads back. JSONObject.put with a null value removes
	 * the key, so a null config is simply absent and restores as null.
	 */
	public JSONObject onSaveState() throws Exception
	{
		mLogger_.debug("LocationComponent : onSaveState start");
		
		JSONObject data = new JSONObject();
		
		data.put("config", mLocConfig_);
		data.put("LocUpdateEnabled", mLocListnerEnabled_);
		
		mLogger_.debug("LocationComponent : onSaveState end : %s",data);
		
		return data;
	}

	public boolean removeEventListener(String gmlNode, String type)
	{
		return true;
	}

	public boolean removeEventListeners()
	{
		return true;
	}

	public void setBase(String base)
	{
		
	}

	public void setIMHandler(IM imHandler)
	{		
		mIMHandler_ = imHandler;
	}

	public void unInit() throws Exception
	{
		mLogger_.debug("uninit :: LocationComponent");
		
		cleanup();
	
	}
	
	private void cleanup() throws Exception {

        mLogger_.debug("cleanup :: LocationComponent");
        
        if(mLocationListener_ != null)
		{
        	mLocationListener_.stopListening();
		}
        
        
        mEventsQueue_.stopQueue();

    }
	
	
	/*
     MessageProcessor.processMessage() overridden method.
     
     @param pMessage
     @return int
     */
    public int processMessage(Object pMessage )
    {
    	// Any failure, including a ClassCastException from a message that is not an IMEvent, is
    	// logged and swallowed; the return value is always 0.
    	try
		{
	    	IMEvent event =  (IMEvent)pMessage;
	    
	    	doProcessEvent(event);
		}catch(Exception ex)
		{
			mLogger_.error(ex);
		}
    	return 0;
    }
    
    
    /*
	 Checks for location permission before handling an event.
	 If permission is granted, the event is handled right away.
	 Otherwise permission is requested and the permission callback
	 resumes the requested action once the user has decided.
	 */
    private void doProcessEvent(IMEvent evt) throws Exception
    {
    	mLogger_.debug("LocationComponent doProcessEvent : %s", evt);
    	// An unknown or null type maps to NONE and reaches the default branch.
    	switch(InEventName.get(evt.getTypeStr()))
    	{
    		case enableReporting:
    		{
    			// The event data is expected to be a JSON string. It is parsed into mLocConfig_
    			// only when the permission is already held; otherwise it travels with the
    			// permission request.
    			String locationData = (String)evt.getData();
    			mLogger_.debug("LocationComponent :: enableReporting : Location Data : %s",locationData);
    			
    			String [] requiredRuntimePermissions = new String [] { Manifest.permission.ACCESS_FINE_LOCATION };

    			
    			// Below Android M this is always false, so the action runs directly.
    			if(shouldAskPermission(requiredRuntimePermissions))
    			{
    				mLogger_.error("LocationComponent : doProcessEvent()#enableReporting : requires location permissions : " + requiredRuntimePermissions);
    				
    				// Requesting for permission and let flow continue. 
    				// Once user decided on permission in OS permission dialog, permission callback will get invoked and 
    				// this callback will then perform the requested action. 
    				
    				requestRuntimePermissions(
    							ENABLE_REPORTING_PERMISSION_REQUEST_CODE, 
    							requiredRuntimePermissions,
    							evt.getTarget(),
    							evt.getData()
    						);
    				break;
    			}
    			
    			// Replaces any previous config even if startListening then finds the listener
    			// already started. In that case the new settings take effect only after the next
    			// stop and start.
    			mLocConfig_ = JSONUtils.getJsonObject(locationData,mLogger_);
    			
    			mLocationListener_.startListening();
    			
    			
    			break;
    		}
    		
    		case disableReporting:
    		{
    			mLogger_.debug("LocationComponent :: disableReporting");
    			
    			// Calls the outer stopListening, which also clears the enabled flag and raises
    			// disableSuccess.
    			stopListening();
    			
    			break;
    		}
    		
    		case getCurrentLocation:
    		{
    			mLogger_.debug("LocationComponent :: getCurrentLocation");
    			
    			
    			String [] requiredRuntimePermissions = new String [] { Manifest.permission.ACCESS_FINE_LOCATION };

    			
    			if(shouldAskPermission(requiredRuntimePermissions))
    			{
    				mLogger_.error("LocationComponent : doProcessEvent()#getCurrentLocation : requires location permissions : " + requiredRuntimePermissions);
    				
    				// Requesting for permission and let flow continue. 
    				// Once user decided on permission in OS permission dialog, permission callback will get invoked and 
    				// this callback will then perform the requested action. 
    				
    				requestRuntimePermissions(
    							GET_CURRENT_LOCATION_PERMISSION_REQUEST_CODE, 
    							requiredRuntimePermissions,
    							evt.getTarget(),
    							evt.getData()
    						);
    				break;
    			}
    			
    			// Answers with currentLocation or serviceNotAvailable from GeoLocationListener.
    			mLocationListener_.sendLastLocation();
    			
    			break;
    		}
    		
    		case getCurrentStatus:
    		{
    			mLogger_.debug("LocationComponent :: getCurrentStatus");
    			
    			String [] requiredRuntimePermissions = new String [] { Manifest.permission.ACCESS_FINE_LOCATION };

    			
    			if(shouldAskPermission(requiredRuntimePermissions))
    			{
    				mLogger_.error("LocationComponent : doProcessEvent()#getCurrentStatus : requires location permissions : " + requiredRuntimePermissions);
    				
    				// Requesting for permission and let flow continue. 
    				// Once user decided on permission in OS permission dialog, permission callback will get invoked and 
    				// this callback will then perform the requested action. 
    				
    				requestRuntimePermissions(
    							GET_CURRENT_STATUS_PERMISSION_REQUEST_CODE, 
    							requiredRuntimePermissions,
    							evt.getTarget(),
    							evt.getData()
    						);
    				break;
    			}
    			
    			// Replays the cached status; nothing is queried from LocationManager.
    			mLocationListener_.getCurrentStatus();
    			
    			break;
    		}
    		
    		case requestPermissions:
    		{
    			mLogger_.debug("LocationComponent :: requestPermissions");
    			
    			String [] requiredRuntimePermissions = new String [] { Manifest.permission.ACCESS_FINE_LOCATION };
    			
    			// Asks only when missing; the answer comes as permissionsGranted or
    			// permissionsDenied from the permission callback.
    			if(shouldAskPermission(requiredRuntimePermissions))
    			{
    				requestRuntimePermissions(
    							REQUEST_PERMISSIONS_PERMISSION_REQUEST_CODE, 
    							requiredRuntimePermissions,
    							evt.getTarget(),
    							evt.getData()
    						);
    				break;
    			}
    			
    			// The permission is already held, so the answer is immediate: the same event the
    			// callback raises on a grant.
    			raiseIMEvent(S_EventPermissionsGranted,null,null);
    			
    			break;
    		}
    		
    		default:
			{
				// Events of unknown type are logged and dropped; no event is raised back.
				mLogger_.error("Unknown Event : %s",evt.getTypeStr());
				break;
			}
    	}
    }
    
    
	/**
	 * Unlike the background handlers, this also clears mLocListnerEnabled_. Later foreground
	 * callbacks and saved state will then not restart reporting.
	 */
	private void stopListening()
	{
        mLogger_.debug("LocationComponent :: stopListening");
		
		mLocationListener_.stopListening();
		mLocListnerEnabled_ = false;
		
		raiseIMEvent(S_EventDisableSuccess,null,null);
			
	}
	

	
	/**
	 * Every outgoing event carries SOURCE_ID. mIMHandler_ must have been set through setIMHandler
	 * before the first call.
	 */
	private void raiseIMEvent(String eventName,String target ,Object data)
    { 
		mIMHandler_.addEvent(SOURCE_ID, eventName, target, data);
    }
	
	
	

	/**
	 * Owns the LocationManager subscription and the last reported status. Its methods read the
	 * outer mLocConfig_ and report through the outer raiseIMEvent.
	 */
	class GeoLocationListener implements LocationListener
	{
		private static final String PROVIDER = "provider";
		private static final String UPDATE_INTERVAL = "refreshInterval";
		private static final String UPDATE_DISTANCE = "refreshDistance";
		
		/**
		 * Last status code from onStatusChanged, 0 until one arrives; mProviderStatus_ stays null
		 * until then.
		 */
		private int mStatus_;
		private JSONObject mProviderStatus_  ;

		private LocationManager mLocationManager_ ;
		/**
		 * Guards startListening against registering twice; cleared by stopListening.
		 */
		private boolean mStartedListening_;
		
		GeoLocationListener()
		{
			mStatus_ = 0;
			mProviderStatus_ = null;
			mLocationManager_ = null;
			mStartedListening_ = false;
		}
		public void startListening()
		{
			mLogger_.debug("LocationComponent : startListening() : start : locationConfig = %s",mLocConfig_);
			
			// Returns without applying a changed config.
			if(mStartedListening_)
			{
				mLogger_.debug("LocationComponent : startListening : already started");
				return;
			}
			
			String provider = null;
			int updateInterval = -1;
			float updateDistance = -1;
		
			// Example: config
			// {"provider":"network","refreshInterval":"5000","refreshDistance":"10"} yields
			// provider network, a 5000 ms interval and a 10 m distance. An empty or null config
			// uses all three defaults.
			if(JSONUtils.isNotEmpty(mLocConfig_))
			{
				provider = getProvider();
				updateInterval = NumberUtil.getInt(mLocConfig_.optString(UPDATE_INTERVAL),DEFAULT_UPDATE_INTERVAL);
				updateDistance = NumberUtil.getFloat(mLocConfig_.optString(UPDATE_DISTANCE),DEFAULT_UPDATE_DISTANCE);
			}
			else
			{
				provider = DEFAULT_PROVIDER;
				updateInterval = DEFAULT_UPDATE_INTERVAL;
				updateDistance = DEFAULT_UPDATE_DISTANCE;
			}
			mLogger_.debug("LocationComponent : startListening  : provider = %s, updateInterval = %d, updateDistance = %f",provider,updateInterval, updateDistance);

			try {
				
				// The manager is fetched lazily and reset to null by stopListening.
				if(mLocationManager_  == null)
				{
					mLocationManager_ = getLocationManager();
				}
				
				// A disabled provider raises serviceNotAvailable and leaves both flags unchanged,
				// so a later call can retry.
				if (!mLocationManager_.isProviderEnabled(provider))
				{
					mLogger_
							.error("LocationComponent : startListening()  : location provider is not enabled.");
					raiseIMEvent(S_EventServiceNotAvailable, null,
							"Location provider '" + provider + "' is disabled.");
				}
				else {
					// The flags are set before the UI-thread request runs, so a second
					// startListening in between returns early.
					mStartedListening_ = true;
					mLocListnerEnabled_ = true;

					// Final copies so the Runnable can capture them.
					final String listenProvider = provider;
					final int listenInterval = updateInterval;
					final float listenDistance = updateDistance;

					// requestLocationUpdates without a Looper argument needs a calling thread that
					// has a Looper, which the UI thread has. enableSuccess is raised only after
					// that call returns without error; if it throws, serviceNotAvailable is raised
					// with the exception message.
					Application.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								mLogger_
										.debug("LocationComponent : startListening()  : requesting location updates...");
								mLocationManager_.requestLocationUpdates(listenProvider,
										listenInterval, listenDistance,
										GeoLocationListener.this);
								mLogger_
										.debug("LocationComponent : startListening()  : requesting location updates...done");

								raiseIMEvent(S_EventEnableSuccess, null, null);

							} catch (Exception e) {
								mLogger_
										.error("LocationComponent : startListening()  : requesting location updates...exception %s",
												e);
								mLogger_.error(e);
								raiseIMEvent(S_EventServiceNotAvailable, null,
										e.getMessage());
							}

						}

					});

				}

			} catch (Exception e) {
				// Covers failures before the Runnable is posted, such as a null manager; it only
				// logs and raises no event.
				mLogger_
						.error("LocationComponent : startListening()  : requesting location updates...exception %s",
								e);
				mLogger_.error(e);
			}

			mLogger_.debug("LocationComponent : startListening  end");

		}
		
		public void stopListening()
		{
			mLogger_.debug("LocationComponent : stopListening() :  start");
			
			// Cleared first, so startListening can run again even when no manager was held.
			mStartedListening_ = false;
			
			if(mLocationManager_ != null)
			{
				mLocationManager_.removeUpdates(this);
				// Dropping the manager makes the next start or sendLastLocation fetch a fresh one.
				mLocationManager_ = null;
			}
			
			
			mLogger_.debug("LocationComponent : stopListening() :  end");
		}
		
		
		/**
		 * Does not need updates to be running; it fetches a manager itself if none is held.
		 */
		public void sendLastLocation()
		{
			mLogger_.debug("LocationComponent : sendLastLocation() : start");
			
			if(mLocationManager_ == null)
			{
				mLocationManager_ = getLocationManager();
			}
			
			
			String provider = getProvider();
			if (!mLocationManager_.isProviderEnabled(provider)) {
				mLogger_.error("LocationComponent : sendLastLocation()  : Location provider '" + provider + "' is disabled.");
				raiseIMEvent(S_EventServiceNotAvailable,null,"Location provider '" + provider + "' is disabled.");
			}else {
				// getLastKnownLocation can return null, for example when the provider has no fix
				// yet. That case still answers with currentLocation, but with null data.
				Location location = mLocationManager_.getLastKnownLocation(getProvider());
				
				if(location != null)
				{
	    			JSONObject locationInfo = getLocationInfo(location);
	    			mLogger_.debug("LocationComponent : sendLastLocation()  : available last locationInfo : %s",locationInfo);
	    			raiseIMEvent(S_EventCurrentLocation,null,locationInfo);
	    			
				}
				else
				{
	    			mLogger_.error("LocationComponent : sendLastLocation()  : last locationInfo is not available.");
	    			raiseIMEvent(S_EventCurrentLocation,null,null);
				}
				
    			mLogger_.debug("LocationComponent : sendLastLocation() : end");	
			}
			
		}
		
		
		/**
		 * A null config, or a blank or absent provider key, falls back to GPS.
		 */
		private String getProvider()
		{
			String provider = DEFAULT_PROVIDER;
			if(mLocConfig_ != null && !StringUtil.isBlankOrNull(mLocConfig_.optString(PROVIDER)))
			{
				provider = mLocConfig_.optString(PROVIDER);
			}
			
			return provider;
		}
		
		
		/**
		 * Raises two events from the cache: currentStatus with the int code, and providerStatus
		 * with the JSON detail, which is null before any status change.
		 */
		public void getCurrentStatus()
		{
			raiseIMEvent(S_EventCurrentStatus,null,mStatus_);
			raiseIMEvent(S_EventProviderStatus,null,mProviderStatus_);
		}
		
		@Override
		public void onLocationChanged(Location location)
		{

			// Same JSON shape as sendLastLocation, raised for every update the manager delivers.
			JSONObject locationInfo = getLocationInfo(location);
			mLogger_.debug("LocationComponent : onLocationChanged() : locationInfo=%s",locationInfo);
			raiseIMEvent(S_EventCurrentLocation,null,locationInfo);
		}

		@Override
		public void onProviderDisabled(String provider)
		{
			mLogger_.debug("LocationComponent : onProviderDisabled() : location provider is disabled : %s",provider);
			raiseIMEvent(S_EventProviderDisabled,null,provider);

		}

		@Override
		public void onProviderEnabled(String provider)
		{
			mLogger_.debug("LocationComponent : onProviderEnabled() : location provider is enabled : %s",provider);

			raiseIMEvent(S_EventProviderEnabled,null,provider);
			
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
			
			mLogger_.debug("LocationComponent : onStatusChanged() : begin : location provider=%s  status=%d extra=%s",provider, status, extras);
			// Cached for getCurrentStatus before the JSON is built, so a failure below still
			// updates the code.
			mStatus_ = status;

			JSONObject locationProviderStatusInfo = new JSONObject();

			try
			{

				locationProviderStatusInfo.putOpt("provider", provider);
				locationProviderStatusInfo.putOpt("status", status);

							
				// Status codes other than the three LocationProvider constants get no
				// statusMessage key.
				if (status == LocationProvider.AVAILABLE)
				{
					locationProviderStatusInfo.putOpt("statusMessage", "AVAILABLE");
				}
				else if (status == LocationProvider.OUT_OF_SERVICE)
				{
					locationProviderStatusInfo.putOpt("statusMessage", "OUT_OF_SERVICE");
				}
				else if (status == LocationProvider.TEMPORARILY_UNAVAILABLE)
				{
					locationProviderStatusInfo.putOpt("statusMessage", "TEMPORARILY_UNAVAILABLE");
				}

				// Each extras entry is copied as a string. Bundle.getString returns null for a
				// non-string value and putOpt skips null values, so such keys are left out; for
				// example, an int satellites extra adds no satellites key.
				if (extras != null)
				{
					Set<String> keys = extras.keySet();
					
					Iterator<String> itr = keys.iterator();
					while (itr.hasNext())
					{

						String key = itr.next();
						String value = (String) extras.getString(key);

						locationProviderStatusInfo.putOpt(key, value);
					}
				}
			}
			catch (Exception e)
			{
				mLogger_.error("LocationComponent : onStatusChanged() : constructing locationProviderStatusInfo json exception %s",e);
				mLogger_.error(e);
			}
			
			
			// Replaced even if building failed part way, in which case it holds whatever keys were
			// added before the exception.
			mProviderStatus_ = locationProviderStatusInfo;
			raiseIMEvent(S_EventCurrentStatus,null,mStatus_);
			raiseIMEvent(S_EventProviderStatus,null,mProviderStatus_);
			
			mLogger_.debug("LocationComponent : onStatusChanged() : end :  locationProviderStatusInfo=%s",locationProviderStatusInfo);
		}

		/**
		 * Returns null for a null Location, and a partly filled object if a put throws.
		 */
		private JSONObject getLocationInfo(Location l)
		{
			mLogger_.debug("LocationComponent : getLocationInfo() : begin");
			
			JSONObject locParams = null;
			if (l != null)
			{
				try
				{
					locParams = new JSONObject();
					locParams.put("latitude", l.getLatitude());
					locParams.put("longitude", l.getLongitude());
					locParams.put("altitude", l.getAltitude());
					// Bearing is published under the key course.
					locParams.put("course", l.getBearing());
					locParams.put("speed", l.getSpeed());
					locParams.put("coordinateAccuracy", l.getAccuracy());
					locParams.put("altitudeAccuracy", l.getAccuracy());
					locParams.put("timestamp", l.getTime());

				}
				catch (JSONException e)
				{
					mLogger_.error(e);
				}
			}
			
			mLogger_.debug("LocationComponent : getLocationInfo() : end : location=%s",locParams);
			return locParams;
		}
		
		/**
		 * Looked up from the application context on each call; callers cache the result in
		 * mLocationManager_.
		 */
		private LocationManager getLocationManager() {
			return (LocationManager) Application.getContext().getSystemService(Context.LOCATION_SERVICE);
		}
	}
	
	/**
	 * Constant names must match the incoming event type strings exactly, because get relies on
	 * valueOf.
	 */
	private enum InEventName
	{
		enableReporting, //	enableReporting
		disableReporting, //	disableReporting
		getCurrentLocation, // 	getCurrentLocation
		getCurrentStatus, // 	getCurrentStatus
		requestPermissions,
		NONE;

		/**
		 * Converts input event's type name to corresponding InEvent object which represents input event
		 * */
		public static InEventName get(String name)
		{
			InEventName result;

			try
			{
				// valueOf throws IllegalArgumentException for an unknown name and
				// NullPointerException for null; both become NONE.
				result = valueOf(name);;
			}
			catch(Exception e)
			{
				result = NONE;
			}
			return result;
		}
	}
	
	/**
	 * Holds a fixed code, short message and description. In this class it is used only through the
	 * shared General instances, to build JSON error payloads.
	 */
	static class LocationComponentException extends Exception
	{
		private static final long serialVersionUID = 1L;
		final static String KEY_ERROR_CODE = "errorCode";
		final static String KEY_ERROR_MESSAGE = "errorMessage";
		final static String KEY_ERROR_DESCRIPTION = "errorDescription";
		public final int      errorCode;
		public final String   errorMessage;
		public final String   errorDescription;
		public LocationComponentException(int errorCode, String errorMessage, String errorDescription, Throwable cause) {
			super(errorDescription, cause);

			this.errorCode = errorCode;
			this.errorMessage = errorMessage;
			this.errorDescription = errorDescription;
			
		}

		/**
		 * putOpt skips null values, so a null message or description is omitted. Exceptions are
		 * swallowed and the partial object is returned.
		 */
		public JSONObject toJson()
		{
			JSONObject result = new JSONObject();

			try
			{
				result.putOpt(KEY_ERROR_CODE, this.errorCode);
				result.putOpt(KEY_ERROR_MESSAGE, this.errorMessage);
				result.putOpt(KEY_ERROR_DESCRIPTION, this.errorDescription);
			}
			catch (Exception e)
			{
			}

			return result;
		}
	
		
		/**
		 * 
		 * @param customErrorDescription
		 * @return JSON object containig error code, error message and custom error description
		 */
		public JSONObject toJson (String customErrorDescription)
		{
			JSONObject result = new JSONObject();

			try
			{
				result.putOpt(KEY_ERROR_CODE, 		this.errorCode);
				result.putOpt(KEY_ERROR_MESSAGE, 	this.errorMessage);
				// A null custom description falls back to the stored one, so
				// PERMISSIONS_ERROR.toJson(null) matches toJson().
				result.putOpt(KEY_ERROR_DESCRIPTION, customErrorDescription == null ? this.errorDescription : customErrorDescription);
			}
			catch (Exception e)
			{
			}

			return result;
		}
		
		
		/**
		 * 
		 * @param customErrorDescription
		 * @param requestEventName
		 * @param requestEventData
		 * @return JSON object containig error code, error message, custom error description, request event name, request event data
		 */
		
		public JSONObject toJson (String customErrorDescription, String requestEventName, Object requestEventData)
		{
			// Starts from the base object, then adds a request object with eventName and, if
			// given, eventData. Strings and JSON objects go in as they are and anything else as
			// its string form; nothing is added when requestEventName is null.
			JSONObject result = toJson(customErrorDescription);
			
			try
			{
				if (requestEventName != null)
				{
					JSONObject request = new JSONObject();
					
					request.putOpt("eventName", requestEventName);
					
					if (requestEventData != null)
					{
						if (requestEventData instanceof String)
							request.putOpt("eventData", (String)requestEventData);
						else if (requestEventData instanceof JSONObject)
							request.putOpt("eventData", (JSONObject)requestEventData);
						else
							request.putOpt("eventData", "" + requestEventData);
					}
					
					result.putOpt("request", request);
				}
			}
			catch (Exception e)
			{

			}

			return result;

		}
		

		public String toJsonString()
		{
			return toJson().toString();
		}

		@Override
		public String toString()
		{
			// Example: SDK_ERROR prints LocationComponentException: followed by its JSON, with
			// errorCode 1002, errorMessage sdk_error and errorDescription SDK error.
			return LocationComponentException.class.getSimpleName() +": "+toJsonString();
		}
		
		/**
		 * Shared instances built once. toJson returns a new object on each call, so callers can
		 * add keys without changing the instances.
		 */
		static final class General
		{
			
			public static final LocationComponentException INVALID_EVENT_TARGET  	= componentEx(1000, "invalid_event_target", "Invalid event target");
			public static final LocationComponentException INVALID_EVENT_DATA    	= componentEx(1001, "invalid_event_data", "Invalid event data.");
			public static final LocationComponentException SDK_ERROR			     	= componentEx(1002, "sdk_error", "SDK error.");
			public static final LocationComponentException LOCATION_ERROR        	= componentEx(1003, "location_error", "location error");
			public static final LocationComponentException PERMISSIONS_ERROR     	= componentEx(8888, "permission_error", "User denied requested permissions.");
			public static final LocationComponentException UNKNOWN_ERROR         	= componentEx(9999, "unknown_error", "unknown error.");
		}
		
		private static LocationComponentException componentEx(int errorCode, String errorMessage, String errorDescription) {
			return new LocationComponentException(errorCode, errorMessage, errorDescription, null);
		}	
	}
	
	
	
	// Checks whether any of the given permissions still has to be requested.
    public boolean shouldAskPermission (String [] permissions) 
	{
		// Before Android M, permissions are granted at install time, so nothing is asked.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
			Context context = Application.getContext();
			
            // A null context, or a null or empty array, also yields false.
            if(context != null && permissions != null && permissions.length > 0) 
            {
            	for(int i = 0; i < permissions.length; i++)
                {
                    final String PERM = permissions[i];
                    
                    // Permission: PERMISSION_GRANTED = 0 or PERMISSION_DENIED = -1 
                    int permCode = context.checkSelfPermission(PERM);
                    
                    // Ask for this permission if denied
                    if(permCode != PackageManager.PERMISSION_GRANTED)
                    {
                        // Stops at the first permission not granted; one missing permission is
                        // enough to ask.
                        return true;
                    }
                }
            }
        }
        
        return false;
    }
    
    
    
    
    
	
	// Let event flow continue and resume when permission callback is invoked
    // after user decides on permission dialog. 
	private static int ENABLE_REPORTING_PERMISSION_REQUEST_CODE = 1001;
	/**
	 * The four codes are distinct. They route both the permission callback and the failure branch
	 * back to the action that asked.
	 */
	private static int GET_CURRENT_LOCATION_PERMISSION_REQUEST_CODE = 1002;
	private static int GET_CURRENT_STATUS_PERMISSION_REQUEST_CODE = 1003;
	private static int REQUEST_PERMISSIONS_PERMISSION_REQUEST_CODE = 1004;
	
	
	private void requestRuntimePermissions(
									final int reqCode,
									final String[] permissions,
									final String target,
									final Object  data
							) 
	{
		  try
          {

             // The map is passed to Application.requestPermissions together with the callback,
             // which reads the event data from its contextInfo under the same data key.
             HashMap<String, Object> dataMap = new HashMap<String, Object>();
             
             dataMap.put("target", target);
             // The event data must be a String or null; any other type throws here and is reported
             // through the catch below.
             dataMap.put("data", (String)data);
             
             Application.requestPermissions(
            		 reqCode,
            		 permissions, 
                     dataMap, 
                     new IRuntimePermissionsResult() 
            		 {

							@Override
							public void onRequestPermissionsResult(int requestCode,
																	   String[] permissions,
																	   int[] grantResult,
																	   HashMap<String, Object> contextInfo
                         			) 
							{
								// With null or empty permission or result arrays, the callback
								// raises no event at all.
								if (permissions != null && permissions.length > 0 && grantResult != null && grantResult.length > 0) {

									// Counts as granted only if every result is
									// PERMISSION_GRANTED; a single denial fails the whole request.
									boolean isPermissionGranted = true;

									for (int i = 0; i < permissions.length; i++) {

										final String PERMISSION = permissions[i];
										final int PERMISSION_RESULT = grantResult[i];

										if (PERMISSION_RESULT != PackageManager.PERMISSION_GRANTED) {
											isPermissionGranted = false;
										}

										mLogger_.debug(
												"LocationComponentException : requestRuntimePermissions#onRequestPermissionsResult : permission [%s] : %b",
												PERMISSION, isPermissionGranted);
									}

									// Read for every code but used only to rebuild mLocConfig_ for
									// enableReporting.
									final String DATA = (String) contextInfo.get("data");

									if (isPermissionGranted) {
										// Resume actual task.
										mLogger_.debug(
												"LocationComponentException : activate()#onRequestPermissionsResult() : User granted requested permissions.");

										if (requestCode == ENABLE_REPORTING_PERMISSION_REQUEST_CODE) {
											mLogger_.debug(
													"LocationComponentException : onRequestPermissionsResult() : resuming enable location listener...");

											// Same steps as the direct enableReporting path, using
											// the data saved with the request.
											mLocConfig_ = JSONUtils.getJsonObject(DATA, mLogger_);

											mLocationListener_.startListening();

										} else if (requestCode == GET_CURRENT_LOCATION_PERMISSION_REQUEST_CODE) {
											mLogger_.debug(
													"LocationComponentException : onRequestPermissionsResult() : resuming getCurrentLocation...");

											mLocationListener_.sendLastLocation();

										} else if (requestCode == GET_CURRENT_STATUS_PERMISSION_REQUEST_CODE) {
											mLogger_.debug(
													"LocationComponentException : onRequestPermissionsResult() : resuming getCurrentStatus...");

											mLocationListener_.getCurrentStatus();
										} else if (requestCode == REQUEST_PERMISSIONS_PERMISSION_REQUEST_CODE) {
											LocationComponent.this.raiseIMEvent(S_EventPermissionsGranted, null, null);
										}
									} else {
										// Permission not granted. Fire relative error events 

										mLogger_.error(
												"LocationComponentException : onRequestPermissionsResult() : User denied permission.");

										// toJson gives a fresh copy of the shared error, so adding
										// requiredPermissions does not change PERMISSIONS_ERROR.
										JSONObject permissionErrors = LocationComponentException.General.PERMISSIONS_ERROR.toJson();
										JSONArray permissionsError = new JSONArray();

										if (permissions != null && permissions.length > 0
												&& grantResult != null && grantResult.length > 0) {

											// Example: one denied ACCESS_FINE_LOCATION with
											// rationale true gives an entry with
											// isPermissionGranted false,
											// shouldShowRequestPermissionRationale true and
											// isDoNotAskAgainCheckedByUser false. The final
											// payload has errorCode 8888 plus requiredPermissions
											// holding that entry.
											for (int i = 0; i < grantResult.length; i++) {

												try {

													JSONObject error = new JSONObject();

													final String PERMISSION = permissions[i];

													final boolean IS_PERMISSION_GRANTED = (grantResult[i] == PackageManager.PERMISSION_GRANTED ? true
															: false);


													error.putOpt("permission", PERMISSION);
													error.putOpt("isPermissionGranted", IS_PERMISSION_GRANTED);

													if (!IS_PERMISSION_GRANTED) {
														try {
															// After a denial, false here is taken to mean the
															// user chose not to be asked again, so the two keys
															// always hold opposite values.
															final boolean SHOULD_SHOW_REQUEST_PERMISSION_RATIONALE = Application
																	.getContext()
																	.shouldShowRequestPermissionRationale(
																			PERMISSION);

															error.putOpt(s_EventShouldShowRequestPermissionRationale,
																	SHOULD_SHOW_REQUEST_PERMISSION_RATIONALE);

															error.putOpt("isDoNotAskAgainCheckedByUser",
																	!SHOULD_SHOW_REQUEST_PERMISSION_RATIONALE);

														} catch (Exception e) {

														}
													}

													permissionsError.put(error);

												} catch (Exception e) {

												}
											}
										}

										try {
											permissionErrors.putOpt("requiredPermissions", permissionsError);
										} catch (JSONException e) {

										}

										// The three action codes report a denial as
										// serviceNotAvailable with a null target; only the
										// explicit requestPermissions event gets
										// permissionsDenied.
										if (requestCode == ENABLE_REPORTING_PERMISSION_REQUEST_CODE) {
											// Generate result error event and stop task
											LocationComponent.this.raiseIMEvent(S_EventServiceNotAvailable, null, permissionErrors);

										} else if (requestCode == GET_CURRENT_LOCATION_PERMISSION_REQUEST_CODE) {
											// Generate result error event and stop task
											LocationComponent.this.raiseIMEvent(S_EventServiceNotAvailable, null, permissionErrors);

										} else if (requestCode == GET_CURRENT_STATUS_PERMISSION_REQUEST_CODE) {
											// Generate result error event and stop task
											LocationComponent.this.raiseIMEvent(S_EventServiceNotAvailable, null, permissionErrors);

										} else if (requestCode == REQUEST_PERMISSIONS_PERMISSION_REQUEST_CODE) {
											LocationComponent.this.raiseIMEvent(S_EventPermissionsDenied, null, permissionErrors);
										}

									}
								}
							}
					
         		}, 
         		mLogger_
         );
          
          
          
        }
    	catch(Exception e)
    	{
    		mLogger_.error("LocationComponentException : requestRuntimePermissions() : requesting permission failed : exception : %s",e);
            mLogger_.error(e);
            
            // If the request itself throws, the same split applies, but the event carries the
            // original target and the exception text as errorDescription.
            if(reqCode == ENABLE_REPORTING_PERMISSION_REQUEST_CODE)
            {
            	 raiseIMEvent(S_EventServiceNotAvailable,target,LocationComponentException.General.PERMISSIONS_ERROR.toJson(e.toString()));
            }
            else if(reqCode == GET_CURRENT_LOCATION_PERMISSION_REQUEST_CODE)
            {
            	 raiseIMEvent(S_EventServiceNotAvailable,target,LocationComponentException.General.PERMISSIONS_ERROR.toJson(e.toString()));
            }
            else if(reqCode == GET_CURRENT_STATUS_PERMISSION_REQUEST_CODE)
            {
            	 raiseIMEvent(S_EventServiceNotAvailable,target,LocationComponentException.General.PERMISSIONS_ERROR.toJson(e.toString()));
            }
            else if(reqCode == REQUEST_PERMISSIONS_PERMISSION_REQUEST_CODE)
            {
            	 raiseIMEvent(S_EventPermissionsDenied,target,LocationComponentException.General.PERMISSIONS_ERROR.toJson(e.toString()));
            }
    	}
    }
}
