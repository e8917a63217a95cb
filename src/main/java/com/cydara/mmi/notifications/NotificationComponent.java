/*
 * Bridges IM events to notification features: handleEvent puts each incoming event on this
 * component's message queue, and processMessage dispatches by type name to the DM service
 * (notification list, lookup, status update), to Android notification channel management, or to a
 * toast posted to the UI thread. Replies go back through the IM handler under this component's
 * source id, with channel and toast replies addressed to the request's target. A remote
 * notification that arrives before imReady is kept in pendingNotification (one at a time), saved
 * and restored with state, and sent once readiness is set. setIMHandler must come before init or
 * onRestoreState, and one of those must run before events are handled, because they set the
 * logger, DM service and app context. Separate TSR notifications change the application log level
 * and announce a session's start and stop.
 */
package com.cydara.mmi.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.widget.Toast;

import com.cydara.cueme.im.IIMComponent;
import com.cydara.cueme.im.IM;
import com.cydara.cueme.im.IMEvent;
import com.cydara.cueme.launcher.ApplicationContext;
import com.cydara.cueme.queue.MessageProcessor;
import com.cydara.cueme.queue.MessageQueue;
import com.cydara.cueme.workbench.helper.DMService;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.JSONUtils;

import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves both as the IM component, receiving lifecycle calls and events, and as the processor for
 * its own message queue, so events pass through that queue before processMessage handles them.
 */
public class NotificationComponent implements IIMComponent, MessageProcessor {

	private DMService dmService;

	/**
	 * Identifies this component to the IM handler: returned by getSourceId and passed as the
	 * source of every event sent through sendEvent.
	 */
	private static final String sourceId = "x-notification";

	private static final String loggerName = "com.cydara.mmi.notifications";

	private static final String remoteNotificationEvent = "remoteNotification";

	private static final String getNotificationsResponseEvent = "getNotificationsResponse";

	private static final String getNotificationByIdResponseEvent = "getNotificationByIdResponse";

	private static final String tsrStartedEvent = "tsrStarted";

	private static final String tsrCompletedEvent = "tsrCompleted";
	
	/**
	 * Each channel and toast request is answered with one event of its Success or Fail pair below,
	 * addressed to the request's target.
	 */
	private static final String createNotificationChannelSuccessEvent = "createNotificationChannelSuccess";
	
	private static final String createNotificationChannelFailEvent = "createNotificationChannelFail";
	
	private static final String deleteNotificationChannelSuccessEvent = "deleteNotificationChannelSuccess";
	
	private static final String deleteNotificationChannelFailEvent = "deleteNotificationChannelFail";
	
	private static final String getNotificationChannelSuccessEvent = "getNotificationChannelSuccess";
	
	private static final String getNotificationChannelFailEvent = "getNotificationChannelFail";
	
	private static final String getAllNotificationChannelsSuccessEvent = "getAllNotificationChannelsSuccess";
	
	private static final String getAllNotificationChannelsFailEvent = "getAllNotificationChannelsFail";
	
	private static final String showToastSuccessEvent = "showToastSuccess";
	
	private static final String showToastFailEvent = "showToastFail";

	/**
	 * Holds one remote notification payload that arrived while not ready; a newer one replaces it.
	 * It is saved under PendingNotifications and sent by setReady.
	 */
	private String pendingNotification = null;

	/**
	 * Set through imReady and reset by clearStateInfo; while false, onNotificationReceived stores
	 * payloads instead of sending them.
	 */
	private boolean ready = false;

	Logger logger = null;

	/**
	 * Taken from the IM handler in loadServices and passed to every DM service call.
	 */
	private String appContext = null;

	/**
	 * Incoming event type names, matched exactly and case-sensitively against the event's type
	 * string, so each constant's spelling is the name callers must send.
	 */
	enum InEventName {
		getNotifications, 
		getNotificationById, 
		updateNotificationStatus, 
		removeFromNotificationCenter, 
		removeAllFromNotificationCenter,
		createNotificationChannel,
		getAllNotificationChannel,
		getNotificaitonChannel,
		deleteNotificationChannel,
		showToast, 
        NONE;

		/**
		 * valueOf throws for unknown names and for null, so both map to NONE here and fall into
		 * the dispatch switch's default branch.
		 */
		public static InEventName get(String s) {
			InEventName eventName;
			try {
				eventName = InEventName.valueOf(s);
			} catch (Exception e) {
				eventName = InEventName.NONE;
			}
			return eventName;
		}
	};

	private ApplicationContext applicationContext;
	private IM imHandler;
	private MessageQueue messageQueue;

	/**
	 * The queue is started here, before init or onRestoreState has set the logger, dmService and
	 * appContext.
	 */
	public NotificationComponent(ApplicationContext appContext) {
		this.applicationContext = appContext;
		messageQueue = new MessageQueue(this);
		messageQueue.startRunning();
	}
	
	/**
	 * Create notification channel
	 * 
	 * @param context
	 * @param channelId
	 * @param jsonOptions name, description, group, importance, visibility, lightColor, showBadge, vibrate
	 * @return true if the channel was created
	 */
	private boolean createNotificationChannel(Context context, String channelId, JSONObject jsonOptions) {
		logger.debug("NotificationComponent : createNotificationChannel() : begin : channelId="+channelId+"options="+jsonOptions);

		// Channels exist only from API 26; on older versions the method skips to returning false,
		// so create requests there get the fail event.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
			try {
				// A missing name falls back to the channel id, and a missing importance to
				// default; the null fallbacks below leave absent keys as null, which the later
				// checks treat as keeping the platform's default.
				String name = jsonOptions.optString("name",channelId);
				String description = jsonOptions.optString("description");
				String group = jsonOptions.optString("group", null);
				String importance = jsonOptions.optString("importance","default");
				String visibility = jsonOptions.optString("visibility",null);
				String lightColor = jsonOptions.optString("lightColor",null);
				String showBadge = jsonOptions.optString("showBadge",null);
				String vibrate = jsonOptions.optString("vibrate",null);
				
				// Only high and low, in any case, change the importance; any other value, such as
				// urgent, gives IMPORTANCE_DEFAULT.
				int eImportance = new Integer(NotificationManager.IMPORTANCE_DEFAULT);
				if (importance.equalsIgnoreCase("high")) {
					eImportance = new Integer(NotificationManager.IMPORTANCE_HIGH);
				} else if (importance.equalsIgnoreCase("low")) {
					eImportance = new Integer(NotificationManager.IMPORTANCE_LOW);
				}
				NotificationChannel notificationChannel = new NotificationChannel(channelId, name, eImportance);

				// optString without a fallback returns an empty string for a missing key, so the
				// description is set to empty rather than skipped.
				notificationChannel.setDescription(description);
				
				// A blank group is ignored so the channel is not tied to an empty group id.
				if (group!=null && group.trim().length()>0) {
					notificationChannel.setGroup(group);
				}	
				
				// private and secret map to their constants, and any other present value, even an
				// empty one, makes the channel public; an absent key leaves the platform default.
				if (visibility!=null) {
					if (visibility.trim().equalsIgnoreCase("private")) {
						notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
					} else if (visibility.trim().equalsIgnoreCase("secret")) {
						notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
					} else {
						notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
					}
				}
				
				// Only exactly true or false after trimming changes the badge setting; TRUE or yes
				// is ignored.
				if (showBadge!=null) { 
					if (showBadge.trim().equals("true")) {
						notificationChannel.setShowBadge(true);
					} else if (showBadge.trim().equals("false")) {
						notificationChannel.setShowBadge(false);
					}
				}
				
				// Color.parseColor takes forms like #RRGGBB, #AARRGGBB or a color name; a value it
				// rejects throws, which is swallowed so channel creation still goes on without
				// lights.
				if (lightColor!=null) {
					try {
						int lc = Color.parseColor(lightColor); 
						notificationChannel.enableLights(true);
						notificationChannel.setLightColor(lc);
					} catch (Exception e) {
					}
				}
				
				// Vibration is only ever switched on here; false or any other value leaves the
				// default.
				if (vibrate!=null && vibrate.trim().equals("true")) {
					notificationChannel.enableVibration(true);
				}

				NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

				notificationManager.createNotificationChannel(notificationChannel);
				
				// Reaching this line means the channel was registered; any Exception or Error from
				// building or registering it is logged and the method falls through to return
				// false.
				return true;
						
			} catch (Exception e) {
				logger.error("NotificationComponent : createNotificationChannel() : channedlId="+channelId+" exception : "+e.toString());
			} catch (Error e) {
				logger.error("NotificationComponent : createNotificationChannel() : channedlId="+channelId+" error : "+e.toString());
			}
		}
		
		logger.debug("NotificationComponent : createNotificationChannel() : end");

		return false;
	}
	
	/**
	 * Looks the channel up first and deletes it only if it exists, so deleting an unknown id does
	 * nothing and logs no deletion.
	 */
	private boolean deleteNotificationChannel(Context context, String channelId) {
		logger.debug("NotificationComponent : getNotificationChannel() : begin");

		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
			try {
				NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
				android.app.NotificationChannel notificationChannel =  notificationManager.getNotificationChannel(channelId);
				if (notificationChannel!=null) {
					notificationManager.deleteNotificationChannel(channelId);
					logger.debug("NotificationComponent : getNotificationChannel() : deleted channel '%s' successfully.",channelId);
				}
			} catch (Exception e) {
				logger.error("NotificationComponent : getNotificationChannel() : channedlId="+channelId+" exception : "+e.toString());
			} catch (Error e) {
				logger.error("NotificationComponent : getNotificationChannel() : channedlId="+channelId+" error : "+e.toString());
			}
		} 
		
		logger.debug("NotificationComponent : getNotificationChannel() : end");

		return true;
	}
	
	/**
	 * Returns the platform's channel for the id, or null when there is none, on versions below API
	 * 26, or when the lookup throws; callers treat null as not found.
	 */
	private NotificationChannel getNotificationChannel(Context context, String channelId) {
		logger.debug("NotificationComponent : getNotificationChannel() : begin");

		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
			try {
				NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

				return notificationManager.getNotificationChannel(channelId);
			} catch (Exception e) {
				logger.error("NotificationComponent : getNotificationChannel() : channedlId="+channelId+" exception : "+e.toString());
			} catch (Error e) {
				logger.error("NotificationComponent : getNotificationChannel() : channedlId="+channelId+" error : "+e.toString());
			}
		} 
		
		logger.debug("NotificationComponent : getNotificationChannel() : end");

		return null;
	}
	
	/**
	 * Returns a raw list of NotificationChannel, or null below API 26 or on failure; the caller
	 * sends the fail event for null but a success event with an empty array for an empty list.
	 */
	private List getNotificationChannels(Context context) {
		
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
			try {
				logger.debug("NotificationComponent : getNotificationChannel() : reading all channels...");
				NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
		
				List<NotificationChannel> channels = notificationManager.getNotificationChannels();
				logger.debug("NotificationComponent : getNotificationChannel() : reading all channels...done: "+(channels!=null?channels.size():0));
				return channels;
			} catch (Exception e) {
				logger.error("NotificationComponent : getNotificationChannel() : getting all notification channels exception : "+e.toString());
			} catch (Error e) {
				logger.error("NotificationComponent : getNotificationChannel() :  getting all notification channels errors : "+e.toString());
			}
		} 
		
		return null;
	}
	
	/**
	 * Returns null for a null channel or if building the JSON fails. Key names and string values
	 * mirror the options read by createNotificationChannel.
	 */
	private JSONObject channelToJson(NotificationChannel nc) {
		JSONObject nco = null;
		try {
			if (nc!=null) {
				nco = new JSONObject();
				// putOpt skips null values, so a channel without a group or description simply
				// lacks that key.
				nco.putOpt("id", nc.getId());
				nco.putOpt("name", nc.getName());
				nco.putOpt("description",nc.getDescription());
				
				nco.putOpt("group",nc.getGroup());
				
				// importance
				int iImportance = nc.getImportance();
				// Any importance other than HIGH or LOW is reported as default, matching the three
				// values createNotificationChannel parses.
				if (iImportance==NotificationManager.IMPORTANCE_HIGH) {
					nco.putOpt("importance", "high");
				} else if (iImportance==NotificationManager.IMPORTANCE_LOW) {
					nco.putOpt("importance", "low");
				} else {
					nco.putOpt("importance", "default");
				}

				// visibility
				int iVisibility = nc.getLockscreenVisibility();
				// Any lockscreen visibility other than PRIVATE or SECRET is reported as public.
				if (iVisibility==Notification.VISIBILITY_PRIVATE) {
					nco.putOpt("visibility", "private");
				} else if (iVisibility==Notification.VISIBILITY_SECRET) {
					nco.putOpt("visibility", "secret");
				} else {
					nco.putOpt("visibility", "public");
				}

				// lights
				boolean bLights = nc.shouldShowLights();
				if (bLights) {
					try {
						// Integer.toHexString writes the ARGB value as lowercase hex without a
						// leading #, so opaque red 0xFFFF0000 becomes ffff0000.
						nco.putOpt("lightColor", Integer.toHexString(nc.getLightColor()));
					} catch (Exception e) {
					}
				}

				// vibrate
				boolean bVibrate = nc.shouldVibrate();
				if (bVibrate) {
					// vibrate and showBadge are written as JSON booleans;
					// createNotificationChannel reads them with optString, which turns a boolean
					// true into the string true.
					nco.putOpt("vibrate", true);
				} else {
					nco.putOpt("vibrate", false);
				}
				
				// showBadge
				boolean bShowBadge = nc.canShowBadge();
				if (bShowBadge) {
					nco.putOpt("showBadge", true);
				} else {
					nco.putOpt("showBadge", false);
				}
			}
		} catch (Exception e) {
			logger.error("NotificationComponent : getNotificationChannel() : constructing notification channel info exception " + e.toString());
			nco = null;
		}
		
		return nco;
	}
	
	/**
	 * Stops the message queue; called from unInit and at the end of onSaveState, and an exception
	 * while stopping is logged rather than thrown.
	 */
	private void cleanup() {
		logger.debug("cleanup :: NotificationComponent");
		try {
			messageQueue.stopQueue();
		} catch (Exception e) {
			logger.error("Exception in NotificationComponent cleanup call.", e);
		}
	}

	private void processEvent(IMEvent event) {
		logger.debug("NotificationComponent doProcessEvent : %s", event);

		final String target = event.getTarget();
		Object data = event.getData();

		if (event != null) {
			
			try {
				
				switch(InEventName.get(event.getTypeStr())) {
				case getNotifications:
					try {
						logger.debug("getNotifications event raised");
						JSONArray jsonResponse = dmService.getNotifications(
								appContext, (String) data);
						sendEvent(getNotificationsResponseEvent,
								null,
								(jsonResponse != null) ? jsonResponse.toString()
										: null);
					} catch (Exception e) {
						logger.error(e);
					}
					break;
	
				case getNotificationById:

					try {
						logger.debug("getNotificationById event raised");
						JSONArray jsonResponse = dmService.getNotificationsById(
								appContext, (String) data);
						sendEvent(getNotificationByIdResponseEvent,
								null,
								(jsonResponse != null) ? jsonResponse.toString()
										: null);
					} catch (Exception e) {
						logger.error(e);
					}
					break;
				
				case updateNotificationStatus:
					
					try {
						logger.debug("updateNotificationStatus event raised");
						dmService.updateNotificationStatus(appContext, (String)data);
					} catch (Exception e) {
						logger.error(e);
					}
					break;
				case showToast:
					Application.runOnUiThread(new Runnable() {

	                    @Override
	                    public void run() {
	                    	try {
		                        // UI code goes here
	                    		logger.debug("NotificationComponent : doProcessEvent()#showToast : showing toast...");
	                    	    showToast(data);
	                    	    sendEvent(showToastSuccessEvent, target, "success");
	                    		logger.debug("NotificationComponent : doProcessEvent()#showToast : showing toast...done");
	                    	} catch (Exception e) {
	                    		logger.error("NotificationComponent : doProcessEvent()#showToast : showing toast...exception %s", e);
	                    		sendEvent(showToastFailEvent, target, e.getMessage());
	                    	}
	                    }
					});
				break;
			
				default:
					logger.debug("Unknown NotificationComponent event :: %s", event.getTypeStr());
				}
			} catch(Exception e) {
				logger.error(e);
			} catch(NoSuchMethodError e) {
				logger.error(e);
			}

		}
	}
	
	/**
	 * Takes a JSONObject, a string JSONUtils.isJSON accepts, or plain text used as the message;
	 * with JSON, the keys text, duration, align, offset-x and offset-y override the defaults
	 * short, bottom, 0 and 0. Any other data type fails the String cast and throws, which the
	 * caller turns into showToastFail.
	 */
	private void showToast(Object data) {
		logger.error("NotificationComponent : showToastMessage() : begin");

		JSONObject jsonObject = null;
		String message = null;
		if (data instanceof JSONObject) {
			jsonObject = (JSONObject)data;
		} else if (data instanceof String && JSONUtils.isJSON((String)data)) {
			jsonObject = JSONUtils.getJsonObject((String)data, logger);
		} else {
			message = (String)data;
		}
		String duration = "short";
		String align = "bottom";
		int offsetX = 0;
		int offsetY = 0;
		
		if (jsonObject!=null) {
			message = jsonObject.optString("text", null);
			duration = jsonObject.optString("duration", "short");
			align = jsonObject.optString("align", "bottom");
			offsetX = jsonObject.optInt("offset-x", 0);
			offsetY = jsonObject.optInt("offset-y", 0);
		}
		
		// Prefers the delegate context and falls back to the application context when that is
		// null.
		Context context = (Context)Application.getDelegateContext();
		if (context==null) {
			context = Application.getContext();
		}
		int iDuration = Toast.LENGTH_SHORT;
		// Only long, in any case, selects LENGTH_LONG; anything else is short.
		if (duration.equalsIgnoreCase("long")) {
			iDuration = Toast.LENGTH_LONG;
		}
		Toast toast = Toast.makeText(context, message, iDuration);
		// An alignment not listed, including the default bottom, keeps the toast's own gravity, so
		// offset-x and offset-y apply only to the listed alignments.
		if (align.equalsIgnoreCase("center")) {
			toast.setGravity(Gravity.CENTER, offsetX, offsetY);
		} else if (align.equalsIgnoreCase("center") ){
			toast.setGravity(Gravity.CENTER, offsetX, offsetY);
		} else if (align.equalsIgnoreCase("topLeft") ){
			toast.setGravity(Gravity.TOP|Gravity.LEFT, offsetX, offsetY);
		} else if (align.equalsIgnoreCase("topRight") ){
			toast.setGravity(Gravity.TOP|Gravity.RIGHT, offsetX, offsetY);
		} else if (align.equalsIgnoreCase("bottomLeft") ){
			toast.setGravity(Gravity.BOTTOM|Gravity.LEFT, offsetX, offsetY);
		} else if (align.equalsIgnoreCase("bottomRight") ){
			toast.setGravity(Gravity.BOTTOM|Gravity.RIGHT, offsetX, offsetY);
		} 
		toast.show();
		
		logger.error("NotificationComponent : showToastMessage() : end");
	}
	
	/**
	 * Every outgoing event goes through here, so setIMHandler must have been called first.
	 */
	private void sendEvent(String type, String target, Object data) {
		this.imHandler.addEvent(sourceId, type, target, data);
		return;
	}

	/**
	 * Needs imHandler already set, since appContext comes from it, and expects the DM service
	 * under serviceProxy in initData. This is where the logger is first set, so any method that
	 * logs needs init or onRestoreState to have run.
	 */
	private void loadServices(Hashtable initData) {
		logger = applicationContext.getLogger(loggerName);
		dmService = (DMService) initData.get("serviceProxy");
		appContext = imHandler.getAppContext();

	}

	/**
	 * No listener bookkeeping is kept; this and the remove methods report success and do nothing.
	 */
	@Override
	public boolean addEventListener(String arg0, String arg1) {
		return true;
	}

	/**
	 * Clears only readiness; a pending notification is kept and goes out on the next imReady.
	 */
	@Override
	public void clearStateInfo() {
		ready = false;
	}

	@Override
	public String getBase() {
		return null;
	}

	@Override
	public String getSourceId() {
		return sourceId;
	}

	/**
	 * Only queues the event; type dispatch and replies happen in processMessage.
	 */
	@Override
	public void handleEvent(IMEvent event) {
		messageQueue.addMessageToQueue(event);
	}

	/**
	 * Marks readiness and sends any stored remote notification.
	 */
	@Override
	public void imReady() {
		setReady(true);
	}

	@Override
	public void init(Hashtable initData) {
		loadServices(initData);
	}

	@Override
	public void onApplicationBackground() {
		logger.debug("NotificationComponent : onApplicationBackground() :  inside");
	}

	@Override
	public void onApplicationForeground() {
		logger.debug("NotificationComponent : onApplicationForeground() :  inside");
	}

	@Override
	public void onContainerBackground() {
		logger.debug("NotificationComponent : onContainerBackground() : inside");
	}

	@Override
	public void onContainerForeground() {
		logger.debug("NotificationComponent : onContainerForeground(): inside");
	}

	/**
	 * Sends the payload as a remoteNotification event with no target when ready; otherwise stores
	 * it, replacing any earlier unsent payload.
	 */
	public void onNotificationReceived(String data) {

		logger.debug( "Notification component: onNotificationReceived() start");

		if (ready) {

			sendEvent(remoteNotificationEvent, null, data);
		} else {

			this.pendingNotification = data;
		}

		logger.debug("Notification component: onNotificationReceived() end");
	}

	/**
	 * Takes the place of init on restore, so it loads services itself before its first log call.
	 */
	@Override
	public boolean onRestoreState(Hashtable initData, JSONObject savedState)
			throws JSONException {

		loadServices(initData);
		logger.debug("Notification component: onRestoreState() start: %s", savedState);

		// JSONObject.put with a null value removes the key, so when nothing was pending
		// onSaveState writes no key, has() is false here and the field stays null.
		if (savedState != null && savedState.has("PendingNotifications")) {
			pendingNotification = savedState.getString("PendingNotifications");

		}

		logger.debug("Notification component: onRestoreState() end");

		return true;
	}

	/**
	 * Saves the pending payload first and then calls cleanup, which stops the message queue.
	 */
	@Override
	public JSONObject onSaveState() {
		logger.debug("NotificationComponent: onSaveState() start");
		JSONObject savedState = new JSONObject();

		try {

			// put throws JSONException only for a null key or a non-finite number, neither of
			// which can occur with this constant key and a String value.
			savedState.put("PendingNotifications", pendingNotification);

		} catch (JSONException e) {
			// Ignore
		}

		cleanup();
		logger.debug("NotificationComponent: onSaveState()  end: %s", savedState);

		return savedState;
	}

	/**
	 * ready is set before the stored payload is replayed, so onNotificationReceived sends it
	 * instead of storing it again; the field is then cleared.
	 */
	private synchronized void setReady(boolean value) {
		ready = true;

		if (pendingNotification != null) {
			onNotificationReceived(pendingNotification);
			pendingNotification = null;
		}

	}

	@Override
	public void setBase(String arg0) {

	}

	/**
	 * Must be called before init, onRestoreState and any sendEvent.
	 */
	@Override
	public void setIMHandler(IM imHandler) {

		this.imHandler = imHandler;

	}

	@Override
	public void unInit() {
		logger.debug("uninit :: NotificationComponent");
		cleanup();
	}

	@Override
	public boolean removeEventListener(String arg0, String arg1) {
		return true;
	}

	@Override
	public boolean removeEventListeners() {
		return true;
	}

	/**
	 * Queue callback for each event handleEvent queued; it dispatches on the type name and returns
	 * 0 in every case. Any failure, including a message that is not an IMEvent, ends in the outer
	 * Throwable handler and is logged, so it does not reach the queue.
	 */
	@Override
	public int processMessage(Object message) {
		logger.debug("Notification component: processMessage() start");
		try {
			IMEvent event = ((IMEvent) message);

			logger.debug("NotificationComponent doProcessEvent : %s", event);

			// target and data are read up front so the toast Runnable can capture them.
			final String target = event.getTarget();
			Object data = event.getData();

			if (event != null) {
				try {
					switch(InEventName.get(event.getTypeStr())) {
					// data is cast to String and sent with appContext; the reply has no target and
					// carries the array as text, or null when the service returns null. Non-String
					// data throws ClassCastException, which is logged and gets no reply.
					case getNotifications:
						try {
							logger.debug("getNotifications event raised");
							JSONArray jsonResponse = dmService.getNotifications(
									appContext, (String) data);
							sendEvent(getNotificationsResponseEvent,
									null, 
									(jsonResponse != null) ? jsonResponse.toString()
											: null);
						} catch (Exception e) {
							logger.error(e);
						}
						break;
		
					// Same pattern as getNotifications, using the by-id service call and its own
					// response event.
					case getNotificationById:
	
						try {
							logger.debug("getNotificationById event raised");
							JSONArray jsonResponse = dmService.getNotificationsById(
									appContext, (String) data);
							sendEvent(getNotificationByIdResponseEvent,
									null,
									(jsonResponse != null) ? jsonResponse.toString()
											: null);
						} catch (Exception e) {
							logger.error(e);
						}
						break;
					
					// Sends no reply, on success or failure.
					case updateNotificationStatus:
						
						try {
							logger.debug("updateNotificationStatus event raised");
							dmService.updateNotificationStatus(appContext, (String)data);
						} catch (Exception e) {
							logger.error(e);
						}
						break;
					// Channel events name the channel in the target; createNotificationChannel takes
					// its options (see createNotificationChannel) as JSON data. Replies go to the
					// same target and carry the channel as JSON.
					case createNotificationChannel: {
						// Channel requests use the application context, not the delegate context
						// the toast prefers.
						Context context = Application.getContext();
						// Null data becomes {}, giving all defaults, so the channel is named after
						// its id with default importance; a null parse result leads to the fail
						// event.
						JSONObject options = JSONUtils.getJsonObject(data != null ? data.toString() : "{}", logger);
						if (options != null && createNotificationChannel(context, target, options)) {
							// The channel is read back after creation; String.valueOf turns a null
							// conversion into the text null rather than throwing.
							sendEvent(createNotificationChannelSuccessEvent, target, String.valueOf(channelToJson(getNotificationChannel(context, target))));
						} else {
							sendEvent(createNotificationChannelFailEvent, target, "notification channel '" + target + "' not created");
						}
					}
					break;
					case deleteNotificationChannel:
						// The reply carries no data; the target alone names the channel.
						if (deleteNotificationChannel(Application.getContext(), target)) {
							sendEvent(deleteNotificationChannelSuccessEvent, target, null);
						} else {
							sendEvent(deleteNotificationChannelFailEvent, target, null);
						}
						break;
					case getNotificaitonChannel: {
						// A null from either the lookup or the JSON conversion leads to the fail
						// event.
						JSONObject channel = channelToJson(getNotificationChannel(Application.getContext(), target));
						if (channel != null) {
							sendEvent(getNotificationChannelSuccessEvent, target, channel.toString());
						} else {
							sendEvent(getNotificationChannelFailEvent, target, "notification channel '" + target + "' not found");
						}
					}
					break;
					case getAllNotificationChannel: {
						List channels = getNotificationChannels(Application.getContext());
						if (channels != null) {
							JSONArray array = new JSONArray();
							// Each channel becomes one array element; a channel whose conversion
							// fails is added as a JSON null.
							for (Object channel : channels) {
								array.put(channelToJson((NotificationChannel) channel));
							}
							sendEvent(getAllNotificationChannelsSuccessEvent, target, array.toString());
						} else {
							sendEvent(getAllNotificationChannelsFailEvent, target, "notification channels not available");
						}
					}
					break;
					case showToast:
						// A toast must be built and shown on the UI thread, so the work is posted
						// there and the reply is sent from the Runnable, not from this switch.
						Application.runOnUiThread(new Runnable() {

		                    @Override
		                    public void run() {
		                    	try {
			                        // UI code goes here
		                    		logger.debug("NotificationComponent : doProcessEvent()#showToast : showing toast...");
		                    	    showToast(data);
		                    	    sendEvent(showToastSuccessEvent, target, "success");
		                    		logger.debug("NotificationComponent : doProcessEvent()#showToast : showing toast...done");
		                    	} catch (Exception e) {
		                    		logger.error("NotificationComponent : doProcessEvent()#showToast : showing toast...exception %s", e);
		                    		sendEvent(showToastFailEvent, target, e.getMessage());
		                    	}
		                    }
						});
					break;
					
					default:
						logger.debug("Unknown NotificationComponent event :: %s", event.getTypeStr());
					}
				} catch(Exception e) {
					logger.error(e);
				} catch(NoSuchMethodError e) {
					logger.error(e);
				}

			}
		} catch (Throwable e) {
			logger.error(e);
		}

		logger.debug("Notification component: processMessage() end");

		return 0;
	}
	
	/**
	 * Reacts only when data's data field equals tssession=start or tssession=stop in any case; a
	 * missing field reads as an empty string and matches neither. On start the log level is set to
	 * 2 before tsrStarted is sent; on stop tsrCompleted is sent before the level is set to 4. A
	 * null argument throws, and the catch logs it.
	 */
	public void onTsrNotificationReceived(JSONObject data) {

		logger.debug("Notification component: onTsrNotificationReceived() start");

		try{
			
			if (data.optString("data").equalsIgnoreCase("tssession=start")) {
				applicationContext.setLogLevel(null, 2);
				sendEvent(tsrStartedEvent, null, null);
			} else if (data.optString("data").equalsIgnoreCase("tssession=stop")) {
				sendEvent(tsrCompletedEvent, null, null);
				applicationContext.setLogLevel(null, 4);
			}
			
		} catch (Exception e) {
			logger.error("NotificationComponent Handle Event : ", e);
		} 

		logger.debug("Notification component: onTsrNotificationReceived() end");
	}

}
