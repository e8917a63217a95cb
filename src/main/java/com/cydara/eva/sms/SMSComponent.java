/*
 * Bridges host events to Android SMS sending: handleEvent queues each event, and processMessage
 * dispatches it by its type name to sending a single text, sending a multipart text, or opening a
 * compose screen. Before sending, the SEND_SMS runtime permission is checked; when it is missing,
 * the target and raw data are kept and the send resumes from the permission callback. Every sent
 * message or part carries broadcast pending intents whose extras come back to two receivers, which
 * turn result codes into success or failure events through the IM handler. init or onRestoreState
 * must run first, since they set the logger and register the receivers; container background and
 * foreground unregister and re-register them. Failures reach the client as JSON built from the
 * nested exception class's preset error constants.
 */
package com.cydara.eva.sms;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;

import com.cydara.cueme.im.IIMComponent;
import com.cydara.cueme.im.IM;
import com.cydara.cueme.im.IMEvent;
import com.cydara.cueme.queue.MessageProcessor;
import com.cydara.cueme.queue.MessageQueue;
import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.gui.IRuntimePermissionsResult;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.log.FileUtils;
import com.cydara.mmi.util.JSONUtils;
import com.cydara.mmi.util.PropertyReader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves as both the IM component and the processor of its own queue, so events
 * handed in through handleEvent come back to processMessage on this same object.
 */
public class SMSComponent implements IIMComponent, MessageProcessor
{
	/******************************************************************************************
	/* Events
	/******************************************************************************************/
	//INPUT EVENTS FROM GUI
	private enum InEventName {
		send,
		sendMultipart,			
		compose,
		/**
		 * receive has no branch in doProcessEvent, so, like NONE, it ends in the default branch
		 * and is only logged.
		 */
		receive,
		NONE;

		/**
		 * Maps the event type string onto a constant by exact, case-sensitive name, and any
		 * failure of valueOf, including a null or unknown name, yields NONE. For example "send"
		 * gives send, while "Send" or "sms" gives NONE, which doProcessEvent sends to its default
		 * branch.
		 */
		public static InEventName get(String name) {
			InEventName result;
			try {
				result = valueOf(name);
			} catch(Exception e) {
				result = NONE;
			}

			return result;
		}
	};
	
	
	//OUTGOING EVENTS TO GUI
		private static final String S_EventSendSmsSuccess="sendSuccess";					//event that is fired when the sms is sent.
		private static final String S_EventSendSmsFail="sendFail";                   		//event that fires when sending the sms failed.
		private static final String S_EventSendMultipartSmsSuccess = "sendMultipartSuccess"; //event that is fired when the multipart sms is sent.
		private static final String S_EventSendMultipartSmsFail = "sendMultipartFail";//event that fires when operation to send Multipart message failed.
		private static final String S_EventComposeSmsSuccess = "composeSuccess";			//event that is fired when a sms is composed successfully.
		private static final String S_EventComposeSmsFail = "composeFail";	//event that fires when the sms compose process failed.
		/**
		 * Raised by the delivery receiver for both single and multipart messages; a multipart
		 * delivery is told apart by the multipart flag and part index in its payload.
		 */
		private static final String S_EventSmsDelivered = "smsDelivered";	//event that fires when sms delivered success.
		/**
		 * These two actions link the pending intents built in sendSms and sendMultipartSms to the
		 * IntentFilters in registerRecievers; if one string changes without the other, the result
		 * broadcasts no longer reach the receivers.
		 */
		private static final String SMS_SENT_PENDING_INTENT_ACTION = "cueme.android.sms.intent.SENT"; //Constant action for sms pending intent sent action.
		private static final String SMS_DELIVERED_PENDING_INTENT_ACTION = "cueme.android.sms.intent.DELIVERED"; //Constant action for sms pending intent sms delivered action.
	/******************************************************************************************
	/* Code
	/******************************************************************************************/

	// Names-----------------------------------------------------------------------------------
	private static final String SOURCE_ID = "xe-sms";
	/**
	 * Name handed to the application context's getLogger in initialize.
	 */
	private static final String SMS_COMPONENT_LOGGER = "com.cydara.eva.sms";
	
	//Environment Members---------------------------------------------------------------------
	private IApplicationContext mAppContext_;
	/**
	 * Null until setIMHandler is called; raiseIMEvent dereferences it, so the handler must be set
	 * before any event is processed or any result broadcast arrives.
	 */
	private IM mIMHandler_ = null;
	/**
	 * Null until initialize runs, and nearly every method logs through it, so init or
	 * onRestoreState must come before imReady, the lifecycle callbacks, queued events or receiver
	 * callbacks.
	 */
	private Logger 					mLogger_ = null;
	
	//Data Members---------------------------------------------------------------------------
	private boolean isReceiversRegistered_ = false;
	/**
	 * These request codes tell the permission callback which send to resume (1001 resumes sendSms,
	 * 1002 sendMultipartSms) and which failure event to raise when permission is denied.
	 */
	private static int SEND_SMS_PERMISSION_REQUEST_CODE = 1001;
	private static int SEND_SMS_MULTIPART_PERMISSION_REQUEST_CODE = 1002;
	// Each sent/delivered PendingIntent takes its own request code, so Android keeps the extras of each.
	private static final AtomicInteger sPendingIntentRequestCode_ = new AtomicInteger();
	
	//Property keys for the file provider configuration.
	private static String FILE_PROVIDER_AUTHORITY = "file.provider.authority";
	/**
	 * Property key naming a folder, relative to the app's files directory, that
	 * getFileProviderFolder and clearFileProviderFolder resolve through PropertyReader.
	 */
	private static String FILE_PROVIDER_AUTHORITY_PATH = "file.provider.authority.path";
	
	public SMSComponent()
	{
		// The queue field is already built when this body runs, because field initializers execute
		// before the constructor body wherever they appear in the class. Starting it here lets
		// handleEvent enqueue at once, although processing an event still needs the logger that
		// init sets.
		mEventsQueue_.startRunning();
	}

	/**
	 * Accepts every registration without recording it; outgoing events are addressed by the target
	 * carried in each incoming event instead.
	 */
	@Override
	public boolean addEventListener(String nodeId, String eventType) {
		return true;
	}

	@Override
	public void clearStateInfo() {
	}

	@Override
	public String getBase() {
		return null;
	}

	@Override
	public String getSourceId() {
		return SOURCE_ID;
	}

	@Override
	public void handleEvent(IMEvent evt) {
		// Only enqueues; the queue later hands the event back to processMessage, so results reach
		// the caller as IM events, not as return values.
		mEventsQueue_.addMessageToQueue(evt);
	}

	@Override
	public void imReady()
	{
		mLogger_.debug("SMSComponent : imReady() : arrived");
		setCuemeReady(true);
		mLogger_.debug("SMSComponent : imReady() : setCuemeReady() raised.");
	}

	private void setCuemeReady(boolean isReady)
	{
		mLogger_.debug("SMSComponent : setCuemeReady() : isCuemeReady flag=%b", isReady);
	}

	@Override
	public void init(Hashtable<String, Object> pConfig) throws Exception
	{
		// Same routine as onRestoreState, so both entry points leave the component with a logger
		// and registered receivers.
		initialize(pConfig);
	}
	
	private void registerRecievers()
	{
		// The flag makes repeated calls from initialize, onContainerForeground and each send a
		// no-op after the first registration.
		if(!isReceiversRegistered_)
		{
			mLogger_.debug("SMSComponent : registerRecievers() : registering...");
			/* Register sms pending intent receivers */
			registerAppReceiver(mSmsSentReceiver, new IntentFilter(SMS_SENT_PENDING_INTENT_ACTION));
			registerAppReceiver(mSmsDeliveredReceiver, new IntentFilter(SMS_DELIVERED_PENDING_INTENT_ACTION));
			isReceiversRegistered_ = true;
			mLogger_.debug("SMSComponent : registerRecievers() : registering...done");
		} else
		{
			mLogger_.debug("SMSComponent : registerRecievers() : already registered.");
		}
	}
	
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		// Android 13 (TIRAMISU) and later accept an export flag; RECEIVER_NOT_EXPORTED limits
		// these receivers to broadcasts from this app, which fits because the pending intents are
		// sent on the app's behalf and addressed to its own package. Older versions use the
		// two-argument overload.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			Application.getContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			Application.getContext().registerReceiver(receiver, filter);
	}
	
	private void unregisterRecievers()
	{
		// Skipping when the flag is clear matters because unregisterReceiver throws
		// IllegalArgumentException for a receiver that is not registered.
		if(isReceiversRegistered_)
		{
			mLogger_.debug("SMSComponent : unregisterRecievers() : unregistering...");
			/* Unregister sms pending intents recievers */
			Application.getContext().unregisterReceiver(mSmsSentReceiver);
			Application.getContext().unregisterReceiver(mSmsDeliveredReceiver);
			isReceiversRegistered_ = false;
			mLogger_.debug("SMSComponent : unregisterRecievers() : unregistering...done");
		}else
		{
			mLogger_.debug("SMSComponent : unregisterRecievers() : already unregistered.");
		}
	}
	
	private void initialize(Hashtable<String, Object> pConfig)
	{
		//Take reference to cueme data store.
		mAppContext_ 	 = (IApplicationContext)pConfig.get("appContext");
		mLogger_         = mAppContext_.getLogger(SMS_COMPONENT_LOGGER);
		// Registering at init lets sent and delivery results arrive even before the first
		// container foreground call.
		registerRecievers();
		mLogger_.debug("SMSComponent : initialize :: end");
	}

	
	@Override
	public void onApplicationBackground() throws Exception
	{
		mLogger_.debug("SMSComponent : onApplicationBackground start");
		
		mLogger_.debug("SMSComponent : onApplicationBackground end");
	}

	@Override
	public void onApplicationForeground() throws Exception
	{
		mLogger_.debug("SMSComponent : onApplicationForeground start");
		
		mLogger_.debug("SMSComponent : onApplicationForeground end");
	}

	@Override
	public void onContainerBackground() throws Exception
	{
		mLogger_.debug("SMSComponent : onContainerBackground start");
		// While unregistered, result broadcasts for earlier sends are not received; a new send
		// re-registers, since sendSms and sendMultipartSms call registerRecievers.
		unregisterRecievers();
		mLogger_.debug("SMSComponent : onContainerBackground end");
	}

	@Override
	public void onContainerForeground() throws Exception
	{
		mLogger_.debug("SMSComponent : onContainerForeground start ");
		registerRecievers();
		mLogger_.debug("SMSComponent : onContainerForeground end");
	}

	@Override
	public boolean onRestoreState(Hashtable<String, Object> pConfig, JSONObject stateInfo) throws Exception {
		// Restoring reruns the full initialize; the registration flag keeps the receivers from
		// being registered a second time, and stateInfo is only logged.
		initialize(pConfig);
		mLogger_.debug("SMSComponent : onRestoreState start : stateinfo : %s", stateInfo);
		return true;
	}

	@Override
	public JSONObject onSaveState() throws Exception {
		mLogger_.debug("SMSComponent : onSaveState start");
		// Returning null saves no state, which matches onRestoreState not reading stateInfo.
		return null;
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
	public void setBase(String base) {
	}

	@Override
	public void setIMHandler(IM pIM) {
		// The handler that raiseIMEvent sends every outgoing event through.
		mIMHandler_ = pIM;
	}

	@Override
	public void unInit() throws Exception {
		mLogger_.debug("uninit :: SMSComponent");
		cleanup();
	}

	private void cleanup() throws Exception {
		mLogger_.debug("cleanup :: SMSComponent");
		// Cleanup consists of stopping the queue started in the constructor.
		mEventsQueue_.stopQueue();
	}
	
	//MessageQueue Data.
	private MessageQueue mEventsQueue_ = new MessageQueue(this);
	
	@Override
	public int processMessage(Object pMessage) {
		try {
			// Any exception from doProcessEvent, including a ClassCastException when the message
			// is not an IMEvent, is logged and swallowed, and 0 comes back for good and bad events
			// alike.
			doProcessEvent((IMEvent)pMessage);
		} catch(Exception ex) {
			mLogger_.error(ex);
		}
		return 0;
	}
	
	/********************************Event Process Implementation *******************************************/
	private void doProcessEvent(IMEvent event) throws Exception {
		mLogger_.debug("SMSComponent doProcessEvent : %s", event);
		// Type names are matched exactly against the InEventName constants; anything unmatched
		// becomes NONE and reaches the default branch.
		InEventName eventName = InEventName.get(event.getTypeStr());
		switch(eventName) {
		
		/* In case we have to send the sms */
		case send:
		{
			try
			{
				// Event data must be a String holding JSON; any other type throws
				// ClassCastException here, which the catch below turns into a sendFail event for
				// the same target.
				String data = (String)event.getData();
				String target = event.getTarget();
				mLogger_.debug("SMSComponent :: enableReporting : Location Data : %s", data);
				String[] requiredRuntimePermissions = new String[]{android.Manifest.permission.SEND_SMS};
				// When SEND_SMS is missing, nothing is sent now: the target and raw data go to
				// requestRuntimePermissions, and sendSms runs later from the permission callback
				// under request code 1001.
				if(shouldAskPermission(requiredRuntimePermissions))
				{
					mLogger_.error("SMSComponent : doProcessEvent()#sendSms : requires SEND_SMS permissions : " + requiredRuntimePermissions);
					requestRuntimePermissions(SEND_SMS_PERMISSION_REQUEST_CODE, requiredRuntimePermissions, event.getTarget(),  event.getData());
				} else
				{
					mLogger_.debug("SMSComponent : doProcessEvent()#send : sending sms...");
					// sendSms throws on a null config, and the catch below reports that as
					// sendFail.
					JSONObject config = JSONUtils.getJsonObject(data, mLogger_);
					// No success event is raised here; sendSuccess comes later from
					// mSmsSentReceiver, once a result code for the sent intent arrives.
					sendSms(target, config);
					mLogger_.debug("SMSComponent : doProcessEvent()#send : sending sms...done");
				}
			} catch(Exception e)
			{
				//log error to the logger.
				mLogger_.error("SMSComponent : doProcessEvent()#send : sending sms...exception %s", e);
				//Raise exception up to GUI
				raiseIMEvent(S_EventSendSmsFail, event.getTarget(), e.getMessage());
			} catch(Error e)
			{
				//log error to the logger.
				mLogger_.error("SMSComponent : doProcessEvent()#send : sending sms...error %s", e);
				// Catching Error as well as Exception means even a linkage or similar error
				// reaches the client as sendFail and does not escape processMessage.
				raiseIMEvent(S_EventSendSmsFail, event.getTarget(), e.getMessage());
			}
		}
		break;
		
		/* In case we have to send the multipart sms */
		case sendMultipart:
		{
			try
			{
				String data = (String)event.getData();
				String target = event.getTarget();
				mLogger_.debug("SMSComponent :: enableReporting : Location Data : %s", data);
				String[] requiredRuntimePermissions = new String[]{android.Manifest.permission.SEND_SMS};
				if(shouldAskPermission(requiredRuntimePermissions))
				{
					mLogger_.error("SMSComponent : doProcessEvent()#sendMultipart : requires SEND_SMS permissions : " + requiredRuntimePermissions);
					// Request code 1002 makes the permission callback resume sendMultipartSms and
					// report denial as sendMultipartFail.
					requestRuntimePermissions(SEND_SMS_MULTIPART_PERMISSION_REQUEST_CODE, requiredRuntimePermissions, event.getTarget(), event.getData());
				} else
				{
					mLogger_.debug("SMSComponent : doProcessEvent()#sendMultipart : sending multipart sms...");
					JSONObject config = JSONUtils.getJsonObject(data, mLogger_);
					// Per-part success or failure events arrive later from mSmsSentReceiver, not
					// from here.
					sendMultipartSms(target, config);
					mLogger_.debug("SMSComponent : doProcessEvent()#sendMultipart : sending multipart sms...done");
				}
			} catch(Exception e)
			{
				//log error to the logger.
				mLogger_.error("SMSComponent : doProcessEvent()#sendMultipart : sending multipart sms...exception %s", e);
				//Raise exception up to GUI
				raiseIMEvent(S_EventSendMultipartSmsFail, event.getTarget(), e.getMessage());
			} catch(Error e)
			{
				//log error to the logger.
				mLogger_.error("SMSComponent : doProcessEvent()#sendMultipart : sending multipart sms...error %s", e);
				raiseIMEvent(S_EventSendMultipartSmsFail, event.getTarget(), e.getMessage());
			}
		}
		break;
		
		/* In case we have to compose the sms */
		case compose:
		{
			try
			{
				String data = (String)event.getData();
				String target = event.getTarget();
				JSONObject config = JSONUtils.getJsonObject(data, mLogger_);
				mLogger_.debug("SMSComponent : doProcessEvent()#compose : composing sms...");
				sendSmsIntent(target, config);
				mLogger_.debug("SMSComponent : doProcessEvent()#compose : composing sms...done");
				// composeSuccess is raised as soon as sendSmsIntent returns, meaning a compose
				// screen was launched; whether the user actually sends the message is not
				// observed.
				raiseIMEvent(S_EventComposeSmsSuccess, event.getTarget(), "success");
			} catch(Exception e)
			{
				//log error to the logger.
				mLogger_.error("SMSComponent : doProcessEvent()#compose : composing sms...exception %s", e);
				//Raise exception up to GUI
				raiseIMEvent(S_EventComposeSmsFail, event.getTarget(), e.getMessage());
			} catch(Error e)
			{
				//log error to the logger.
				mLogger_.error("SMSComponent : doProcessEvent()#compose : composing sms...error %s", e);
				//Raise exception up to GUI
				raiseIMEvent(S_EventComposeSmsFail, event.getTarget(), e.getMessage());
			}
		}
		break;
		default:
			// receive, NONE and unknown names all land here; no event is raised back, so the
			// caller gets no reply for them.
			mLogger_.error("SMSComponent : doProcessEvent()#unknown : Unknown Event name : %s", event.getTypeStr());
		}
	}
	
	/*
	 * Method to initiate and send the sms.
	 */
	private void sendSms(String target, JSONObject config) throws Exception
	{
		mLogger_.debug("SMSComponent : sendSms() : begin");
		if(config == null)
		{
			throw new Exception("Invalid data, empty/null.");
		}
		
		// With a null fallback, optString returns null for a missing "to", so both missing and
		// blank numbers are rejected; for example "to":"  " trims to length 0 and throws.
		String to = config.optString("to", null);
		if(to == null || to.trim().length() <= 0)
		{
			throw new Exception("Invalid data, sms 'to' phone number is missing.");
		}
		
		// The one-argument optString returns an empty string for a missing "message", so the blank
		// check covers absence as well.
		String message = config.optString("message");
		if(message == null || message.trim().length() <= 0)
		{
			throw new Exception("Invalid data, sms 'message' is empty/null.");
		}
		
		// Registering again makes sure the result receivers exist even if a container background
		// call unregistered them.
		registerRecievers();
		
		SmsManager smsManager = SmsManager.getDefault();
		
		//We are making simple text message and sending this to the sms manager.
		Intent sentReceiverIntent = new Intent(SMS_SENT_PENDING_INTENT_ACTION);
		// setPackage makes the broadcast explicit to this app, so it matches the not-exported
		// receiver registered for the same action.
		sentReceiverIntent.setPackage(Application.getContext().getPackageName());
		//event target information.
		sentReceiverIntent.putExtra("eventTarget", target);
		//message information.
		sentReceiverIntent.putExtra("message", message);
		
		// A fresh request code from the shared counter keeps this PendingIntent distinct from
		// earlier ones; intent matching ignores extras, so with a repeated code
		// FLAG_UPDATE_CURRENT would overwrite the target and message of a send still waiting for
		// its result. FLAG_IMMUTABLE meets the requirement of Android 12 and later for an explicit
		// mutability flag.
		PendingIntent sentPI = PendingIntent.getBroadcast(Application.getContext(), sPendingIntentRequestCode_.incrementAndGet(), sentReceiverIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		//Pending intent for the sms delivered report.
		Intent deliveredRecieverIntent = new Intent(SMS_DELIVERED_PENDING_INTENT_ACTION);
		deliveredRecieverIntent.setPackage(Application.getContext().getPackageName());
		//event target information.
		deliveredRecieverIntent.putExtra("eventTarget", target);
		//message information.
		deliveredRecieverIntent.putExtra("message", message);
		
		// Takes the next code, so one send uses two consecutive codes: a counter at 0 gives 1 to
		// the sent intent and 2 to the delivered one, and the next send starts at 3.
		PendingIntent deliveredPI = PendingIntent.getBroadcast(Application.getContext(), sPendingIntentRequestCode_.incrementAndGet(), deliveredRecieverIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			
		//send text message
		smsManager.sendTextMessage(to, null, message, sentPI, deliveredPI);
		mLogger_.debug("SMSComponent : sendSms() : end");
	}
	
	/*
	 * Method to initiate and send the multipart sms
	 */
	private void sendMultipartSms(String target, JSONObject config) throws Exception
	{
		mLogger_.debug("SMSComponent : sendMultipartSms() : begin");
		if(config == null)
		{
			throw new Exception("Invalid data, empty/null.");
		}
		
		String to = config.optString("to", null);
		if(to == null || to.trim().length() <= 0)
		{
			throw new Exception("Invalid data, sms 'to' phone number is missing.");
		}
		
		JSONArray messages = config.optJSONArray("messages");
		// An empty array is rejected; non-string entries such as numbers are turned into their
		// string form by optString below.
		if(messages == null || messages.length() <= 0)
		{
			throw new Exception("Invalid data, sms multipart 'messages' is empty/null.");
		}
		
		registerRecievers();
		
		//initializing multipart array list and pending intent array lists.
		ArrayList<String> multipartMessages = new ArrayList<String>();
		ArrayList<PendingIntent> sentPendingIntetns = new ArrayList<PendingIntent>();
		ArrayList<PendingIntent> deliveredPendingIntetns = new ArrayList<PendingIntent>();
		
		// Each entry becomes one part and gets its own sent and delivered PendingIntent carrying
		// its index, so the three lists stay parallel. For ["Hello ", "world"] four new codes are
		// taken in order: sent 0, delivered 0, sent 1, delivered 1.
		for(int i=0; i < messages.length(); i++)
		{
			String msg = messages.optString(i);
			if(msg != null)
			{
				multipartMessages.add(msg);
				
				//multipart information.
				Intent sentReceiverIntent = new Intent(SMS_SENT_PENDING_INTENT_ACTION);
				sentReceiverIntent.setPackage(Application.getContext().getPackageName());
				//event target information.
				sentReceiverIntent.putExtra("eventTarget", target);
				//multipart flag
				sentReceiverIntent.putExtra("multipart", true);
				//multipart index
				sentReceiverIntent.putExtra("multipartIndex", i);
				//message information.
				sentReceiverIntent.putExtra("message", msg);
				//Pending intent for sent multipart sms.
				PendingIntent sentPI = PendingIntent.getBroadcast(Application.getContext(), sPendingIntentRequestCode_.incrementAndGet(), sentReceiverIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				sentPendingIntetns.add(sentPI);

				//Intent for the delivered report of this part.
				Intent deliveredRecieverIntent = new Intent(SMS_DELIVERED_PENDING_INTENT_ACTION);
				deliveredRecieverIntent.setPackage(Application.getContext().getPackageName());
				//event target information.
				deliveredRecieverIntent.putExtra("eventTarget", target);
				//multipart flag
				deliveredRecieverIntent.putExtra("multipart", true);
				//multipart index
				deliveredRecieverIntent.putExtra("multipartIndex", i);
				//message information.
				deliveredRecieverIntent.putExtra("message", msg);
				//Pending intent for delivered multipart sms.
				PendingIntent deliveredPI = PendingIntent.getBroadcast(Application.getContext(), sPendingIntentRequestCode_.incrementAndGet(), deliveredRecieverIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				deliveredPendingIntetns.add(deliveredPI);
			}
		}
		
		SmsManager smsManager = SmsManager.getDefault();
		
		// The entries are passed as the message's parts exactly as given, without divideMessage;
		// each part's sent intent comes back separately, so an n-part send yields n sent
		// callbacks.
		smsManager.sendMultipartTextMessage(to, null, multipartMessages, sentPendingIntetns, deliveredPendingIntetns);
		
		mLogger_.debug("SMSComponent : sendMultipartSms() : end");
	}
	
	/*
	 * Method to initiate sending sms through intent.
	 */
	private void sendSmsIntent(String target, JSONObject config) throws Exception
	{
		mLogger_.debug("SMSComponent : sendSmsIntent() : begin");
		if(config == null) //here we getting data
		{
			throw new Exception("Invalid data, empty/null.");
		}

		//Here we getting phone number.
		String to = config.optString("to", null);
		if(to == null || to.trim().length() <= 0)//checking of phone number
		{
			throw new Exception("Invalid data, sms 'to' phone number is missing.");
		}

		//Here we are getting message.
		String message = config.optString("message");
		if(message == null || message.trim().length() <= 0) //checking of message
		{
			throw new Exception("Invalid data, sms 'message' is empty/null.");
		}

		//creating exception global object to throw from local context
		Exception error = null;
		//var which hold state of perform operation
		boolean resolved = false;
		//Context used to start the compose activity
		Activity context = Application.getDelegateContext();
		// Prefers the delegate activity and falls back to Application.getContext(), which this
		// assignment shows is also an Activity, so startActivity needs no new-task flag in the
		// first attempt.
		if(context == null) {
			context = Application.getContext();
		}
		//Getting intent package manager
		PackageManager pm = context.getPackageManager();
		//First attempt we made through android.intent.action.SENDTO implementation.
		try {
			//Creating intent with filters.
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + to));
			// The smsto: URI carries the recipient and the sms_body extra carries the text, which
			// together let a messaging app prefill both fields.
			intent.putExtra("sms_body", message);
			//If we found actual resolver
			if(intent.resolveActivity(pm) != null) {
				//yes we found it!!!
				mLogger_.debug("SMSComponent : sendSmsIntent()#1 :  composing sms...");
				// Started only after resolveActivity found a handler, so a device without a
				// matching app skips straight to the second attempt.
				context.startActivity(intent);
				resolved = true;
				mLogger_.debug("SMSComponent : sendSmsIntent()#1 :  composing sms...done");
			} else { //Otherwise switch to the next implementation
				mLogger_.debug("SMSComponent : sendSmsIntent()#1 :  composing sms...no resolver for ACTION_SEND intent");
			}
		} catch(Exception e) {
			//Write into logger message about exception
			mLogger_.error("SMSComponent : sendSmsIntent()#1 :  composing sms...exception %s", e);
			resolved = false;
			//exception into variable
			error = e;
		}

		// Runs when the first intent found no handler or threw.
		if(!resolved) {
			try {
				mLogger_.debug("SMSComponent : sendSmsIntent()#2 :  composing sms...");
				//Creating other type intent
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The second attempt targets the MMS/SMS MIME type with the number and text as
				// extras; it has no resolve check, so a missing handler surfaces as an exception
				// from startActivity and is caught below.
				intent.setDataAndType(Uri.parse("sms:"), "vnd.android-dir/mms-sms");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				intent.putExtra("address", to);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Application.getContext().startActivity(intent);
				resolved = true;
				mLogger_.debug("SMSComponent : sendSmsIntent()#2 :  composing sms...done");
			} catch(Exception e) {
				//Save error
				error = e;
				//Write about error into logger
				mLogger_.error("SMSComponent : sendSmsIntent()#2 :  composing sms...exception %s", e);
			}
		}

		// With resolved still false, the exception from the latest failed attempt is rethrown, and
		// doProcessEvent turns it into composeFail.
		if(!resolved) {
			if(error == null) {
				error = new Exception("Failed to compose sms, no intent resolver found.");
			}

			throw error;
		}
	}
	
	/**
	 * Returns the last path segment: "/data/files/share/" loses its trailing slash and yields
	 * "share", "a/b.txt" yields "b.txt", a path without '/' comes back unchanged, and a null or
	 * blank path gives null.
	 */
	private static String getFileName(String path)
	{
		String fileName = null;
		if(path == null || path.trim().length() <= 0)
			return fileName;
		if(path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		int lIdx = path.lastIndexOf('/');
		if(lIdx != -1)
			fileName = path.substring(lIdx+1);
		else
			fileName = path;
		return fileName;
	}
	
	/*
	 * Returns the file provider folder inside the app files dir, creating it if needed.
	 */
	private File getFileProviderFolder()
	{
		try
		{
			// Resolves the configured folder under the app's files directory, creating it when
			// absent; a blank or missing property, or any exception while reading or creating,
			// gives null.
			String authorizedFileProviderPath = PropertyReader.getProperty(FILE_PROVIDER_AUTHORITY_PATH);
			mLogger_.debug("SMSComponent : getFileProviderFolder() : FOLDER : %s", authorizedFileProviderPath);
			if(authorizedFileProviderPath != null && authorizedFileProviderPath.trim().length() > 0)
			{
				Context context = Application.getContext();
				File file = new File(context.getFilesDir(), authorizedFileProviderPath);
				if(!file.exists())
				{
					mLogger_.debug("SMSComponent : getFileProviderFolder() : creating file provider path folder...");
					file.mkdirs();
					mLogger_.debug("SMSComponent : getFileProviderFolder() : creating file provider path folder...done");
				}
				return file;
			}
		} catch(Exception e)
		{
			mLogger_.debug("SMSComponent : getFileProviderFolder() : creating file provider path folder...exception %s", e);
		}
		return null;
	}
	
	/*
	 * Deletes the content of the file provider folder, or creates the folder if it is missing.
	 */
	private void clearFileProviderFolder()
	{
		mLogger_.debug("SMSComponent : clearFileProviderFolder() : begin");
		try
		{
			// Empties the folder but keeps it: a missing folder is created, while an existing one
			// has each child file or directory removed.
			String authorizedFileProviderPath = PropertyReader.getProperty(FILE_PROVIDER_AUTHORITY_PATH);
			mLogger_.debug("SMSComponent : clearFileProviderFolder() : " + FILE_PROVIDER_AUTHORITY_PATH + " = " + authorizedFileProviderPath);
			if(authorizedFileProviderPath != null && authorizedFileProviderPath.trim().length() > 0)
			{
				Context context = Application.getContext();
				File dir = new File(context.getFilesDir(), authorizedFileProviderPath);
				if(!dir.exists())
				{
					mLogger_.debug("SMSComponent : clearFileProviderFolder() : creating file provider path folder...");
					dir.mkdirs();
					mLogger_.debug("SMSComponent : clearFileProviderFolder() : creating file provider path folder...done");
				} else
				{
					mLogger_.debug("SMSComponent : clearFileProviderFolder() : clearing file provider folder content...");
					// listFiles returns null when the directory cannot be read, so the null check
					// covers that case as well as an empty folder.
					File[] file = dir.listFiles();
					if(file != null && file.length > 0)
					{
						for(int i = 0; i < file.length; i++)
						{
							// A failure on one entry is logged and the loop goes on with the rest,
							// so one locked file does not stop the clearing.
							try
							{
								mLogger_.debug("SMSComponent : clearFileProviderFolder() :  deleting file : %s", file[i]);
								if(file[i].isDirectory())
									FileUtils.deleteDirectory(file[i]);
								else
									FileUtils.deleteFile(file[i]);
								mLogger_.debug("SMSComponent : clearFileProviderFolder() :  deleting file : %s", file[i]);
							} catch(Exception e)
							{
								mLogger_.debug("SMSComponent : clearFileProviderFolder() :  deleting file : %s : exception %s", file[i], e);
							}
						}
					}
					mLogger_.debug("SMSComponent : clearFileProviderFolder() : clearing file provider folder content...done");
				}
			}
		} catch(Exception e)
		{
			mLogger_.error("SMSComponent : clearFileProviderFolder() : exception %s", e);
			mLogger_.error(e);
		}
		mLogger_.debug("SMSComponent : clearFileProviderFolder() : end");
	}
		
	/****************************** Util Routines ******************************/
	
	private void raiseIMEvent(String event, String fieldId, Object data)
	{
		// SOURCE_ID marks the event as coming from this component; mIMHandler_ must have been set
		// through setIMHandler before this call.
		mIMHandler_.addEvent(SOURCE_ID, event, fieldId, data);
	}
	
	/****************************************************************************************
	/* Runtime Pemission handling for Android >= 6.0
	/****************************************************************************************/
	public boolean shouldAskPermission(String[] permissions)
	{
	    // Below Android 6.0 permissions are granted at install time, so false is returned; from
	    // 6.0 on, true comes back as soon as any listed permission is not granted. A null context
	    // or a null or empty array also gives false, so the send then goes ahead without asking.
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
	    {
	    	Context context = Application.getContext();
	    	if(context != null 
	    		&& permissions != null 
	    		&& permissions.length > 0)
	    	{
			    for(int i=0;i<permissions.length;i++)
			    {
			    	int permissionResult = context.checkSelfPermission(permissions[i]);
			        if(permissionResult != PackageManager.PERMISSION_GRANTED)
			        	return true;
			    }
	    	}
	    }
	    return false;
	}

	private void requestRuntimePermissions(int reqCode, String[] permissions, String target, Object data)
	{
		try
		{
			//Request target and data, used to resume the request once the permissions are granted.
			HashMap<String, Object> contextData = new HashMap<String, Object>();
			contextData.put("target", target);
			// data is cast to String, matching how doProcessEvent reads event data; the callback
			// below uses this method's target and data parameters directly, so contextData is only
			// what Application.requestPermissions receives.
			contextData.put("data", (String)data);
			
			Application.requestPermissions(reqCode, permissions, contextData, new IRuntimePermissionsResult() {
				@Override
				public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult, HashMap<String,Object> contextData) 				 
				{
					// A result with no permissions or no grant results raises no event, so the
					// caller then hears nothing back.
					if(permissions != null
					&& permissions.length > 0
					&& grantResult != null
					&& grantResult.length > 0)
				    {
						// success stays true only if every grant result equals PERMISSION_GRANTED;
						// results of [GRANTED, DENIED] leave it false.
						boolean success = true;
				        for (int i = 0; i < permissions.length; i++)
				        {
				        	String permission = permissions[i];
				        	int grant = grantResult[i];
				        	if(grant != PackageManager.PERMISSION_GRANTED)
				        		success = false;
				        	mLogger_.debug("SMSComponentException : requestRuntimePermissions#onRequestPermissionsResult : permission [%s] : %b", permission, success);
				        }
				        
				        if(success)
				        {
				        	mLogger_.debug("SMSComponentException : activate()#onRequestPermissionsResult() : User granted requested permissions.");
				        	// The request code picks the operation to resume, and the data string
				        	// is parsed again here because only the raw string was kept.
				        	if(requestCode == SEND_SMS_PERMISSION_REQUEST_CODE)
				        	{
				        		JSONObject config = JSONUtils.getJsonObject((String)data, mLogger_);
					        	try
					        	{
					        		mLogger_.debug("SMSComponentException : onRequestPermissionsResult() : resuming sending sms...");
									sendSms(target, config);
									mLogger_.debug("SMSComponentException : onRequestPermissionsResult() : resuming sending sms...done");
								} catch (Exception e) 
								{
									mLogger_.debug("SMSComponentException : onRequestPermissionsResult() : resuming sending sms...exception %s", e);
									// A failure in the resumed send is reported with the same fail
									// event the direct path uses.
									raiseIMEvent(S_EventSendSmsFail, target, e.getMessage());
								}catch(Error e) 
								{
									mLogger_.debug("SMSComponentException : onRequestPermissionsResult() : resuming sending sms...error %s", e);
									raiseIMEvent(S_EventSendSmsFail, target, e.getMessage());
								}
				        	} else if(requestCode == SEND_SMS_MULTIPART_PERMISSION_REQUEST_CODE)
				        	{
				        		JSONObject config = JSONUtils.getJsonObject((String)data, mLogger_);
					        	try
					        	{
					        		mLogger_.debug("SMSComponentException : onRequestPermissionsResult() : resuming sending sms multipart...");
					        		sendMultipartSms(target, config);
									mLogger_.debug("SMSComponentException : onRequestPermissionsResult() : resuming sending sms multipart...done");
								} catch (Exception e) 
								{
									mLogger_.debug("SMSComponentException : onRequestPermissionsResult() : resuming sending sms multipart...exception %s", e);
									raiseIMEvent(S_EventSendMultipartSmsFail, target, e.getMessage());
								}catch(Error e) 
								{
									mLogger_.debug("SMSComponentException : onRequestPermissionsResult() : resuming sending sms multipart...error %s", e);
									raiseIMEvent(S_EventSendMultipartSmsFail, target, e.getMessage());
								}
				        	}
				        } else
				        {
							mLogger_.error("SMSComponentException : onRequestPermissionsResult() : User denied permission.");
				        	//Report which permissions are denied.
				        	JSONObject error = SMSComponentException.General.PERMISSIONS_ERROR.toJson();
				        	JSONArray entries = new JSONArray();
				        	if(permissions != null
							&& permissions.length > 0
							&& grantResult != null
							&& grantResult.length > 0)
						    {
						        // Builds one entry per grant result; an entry that fails to build
						        // is left out without stopping the loop.
						        for (int i = 0; i < grantResult.length; i++)
						        {
						        	try
						        	{
							        	JSONObject entry = new JSONObject();
							        	String name = permissions[i];
							        	boolean isGranted = grantResult[i] == PackageManager.PERMISSION_GRANTED;
							        	entry.putOpt("permission", name);
							        	entry.putOpt("isPermissionGranted", isGranted);
							        	if(!isGranted)
							        	{
							        		try
											{
							            		//If the following returns false for a denied permission, the user has checked "Do not ask again".
												boolean shouldShowRequestPermissionRationale = Application.getContext().shouldShowRequestPermissionRationale(name);
												// For a denied SEND_SMS whose rationale check
												// returns false, the entry reads permission
												// SEND_SMS, isPermissionGranted false,
												// shouldShowRequestPermissionRationale false,
												// isDoNotAskAgainCheckedByUser true.
												entry.putOpt("shouldShowRequestPermissionRationale", shouldShowRequestPermissionRationale);
												entry.putOpt("isDoNotAskAgainCheckedByUser", !shouldShowRequestPermissionRationale);
											}catch(Exception e){}
							        	}
							        	entries.put(entry);
						        	} catch (Exception e) { }
						        }
						    }
					        try
							{
								error.putOpt("requiredPermissions", entries);
							} catch (JSONException e) { }
					        // The request code chooses between sendFail and sendMultipartFail; the
					        // payload is the permission error JSON with the requiredPermissions
					        // array.
					        if(requestCode == SEND_SMS_PERMISSION_REQUEST_CODE)
					        {
								//Raise exception up to GUI
					        	raiseIMEvent(S_EventSendSmsFail, target, error);
					        } else if(requestCode == SEND_SMS_MULTIPART_PERMISSION_REQUEST_CODE)
					        {
					        	//Raise exception up to GUI
					        	raiseIMEvent(S_EventSendMultipartSmsFail, target, error);
					        }
				        }
				    }
				}
			}, mLogger_);
		} catch(Exception e)
		{
			// If the request itself throws, the failure is reported at once through
			// toJson(description), with the exception text replacing the preset description.
			mLogger_.error("SMSComponentException : requestRuntimePermissions() : requesting permission failed : exception : %s", e);
			mLogger_.error(e);
			//Report the failure to the caller.
			if(reqCode == SEND_SMS_PERMISSION_REQUEST_CODE)
				raiseIMEvent(S_EventSendSmsFail, target, SMSComponentException.General.PERMISSIONS_ERROR.toJson(e.toString()));
			else if(reqCode == SEND_SMS_MULTIPART_PERMISSION_REQUEST_CODE)
				raiseIMEvent(S_EventSendMultipartSmsFail, target, SMSComponentException.General.PERMISSIONS_ERROR.toJson(e.toString()));
			
		}
	}
	
	
	/**
	 * Holds an error code, a short error name and a description, and renders them as JSON for
	 * failure events; the nested General and SendError classes hold preset instances built through
	 * componentEx.
	 */
	static class SMSComponentException extends Exception {
		
		static final String KEY_ERROR_CODE = "errorCode";
		static final String KEY_ERROR_MESSAGE = "errorMessage";
		static final String KEY_ERROR_DESCRIPTION = "errorDescription";
		
		private static final long serialVersionUID = 1L;
		
		public final int errorCode;
		public final String errorMessage;
		public final String errorDescription;
		
		public SMSComponentException(int code, String error, String errorDescription, Throwable rootCause)
		{
			// The description doubles as the exception message, so getMessage returns the same
			// text that goes under errorDescription.
			super(errorDescription, rootCause);
			errorCode = code;
			this.errorMessage = error;
			this.errorDescription = errorDescription;
		}
		
		/**
		 * putOpt skips null values, so a null errorMessage or errorDescription leaves its key out
		 * of the JSON.
		 */
		public JSONObject toJson() {
			JSONObject error = new JSONObject();
			try {
				error.putOpt(KEY_ERROR_CODE, errorCode);
				error.putOpt(KEY_ERROR_MESSAGE, errorMessage);
				error.putOpt(KEY_ERROR_DESCRIPTION, errorDescription);
			} catch (Exception e) {

			}
			return error;
		}

		/**
		 * Creates JSON object from Error obj.
		 * With error description customization support.
		 * @param description message to describe error
		 * @return error creates JSON object with errorCode, errorMessage
		 * and errorDescription keys.
		 */
		public JSONObject toJson(String description)
		{
			JSONObject error = new JSONObject();
			try
			{
				error.putOpt(KEY_ERROR_CODE, errorCode);
				error.putOpt(KEY_ERROR_MESSAGE, errorMessage);
				// A null description falls back to the preset one;
				// PERMISSIONS_ERROR.toJson("boom") gives errorCode 8888, errorMessage
				// permission_error and errorDescription boom.
				error.putOpt(KEY_ERROR_DESCRIPTION, description == null ? errorDescription : description);
			} catch (Exception e)
			{}
			return error;
		}

		/**
		 * Creates JSON object from Error obj.
		 * With error description customization support.
		 * @param description message to describe error
		 * @param requestEvent initial request event name that triggers here.
		 * @param requestData initial request event data that comes from upper layer
		 * @return error creates JSON object with errorCode, errorMessage
		 * and errorDescription keys.
		 */
		public JSONObject toJson(String description, String requestEvent, Object requestData)
		{
			// eventData keeps a JSONObject as nested JSON and a String as it is, and turns
			// anything else into its string form, so Integer 5 becomes "5"; when requestEvent is
			// null no request key is added, even if requestData is set.
			JSONObject error = toJson(description);

			try
			{
				if(requestEvent != null)
				{
					JSONObject request = new JSONObject();
					request.putOpt("eventName", requestEvent);
					if(requestData != null) {
						if(requestData instanceof String) {
							request.putOpt("eventData", (String)requestData);
						} else if(requestData instanceof JSONObject) {
							request.putOpt("eventData", (JSONObject)requestData);
						} else {
							request.putOpt("eventData", ""+requestData);
						}
					}
					error.putOpt("request", request);
				}
			} catch (Exception e)
			{

			}
			return error;
		}
		
		public String toJsonString() {
			return toJson().toString();
		}
		
		@Override
		public String toString() {
			// toString embeds the JSON form, so logging an instance shows code, name and
			// description together.
			return "SMSComponentException: " + toJsonString();
		}
		
		/**
		 * Presets carry no root cause, so they can be built once as static constants and shared.
		 */
		private static SMSComponentException componentEx(int code, String error, String description) {
			return new SMSComponentException(code, error, description, null);
		}
		
		/**
		 * Codes in the 1000s cover general problems, 8888 a denied permission and 9999 an unknown
		 * result; the sent receiver uses UNKNOWN_ERROR for any result code it does not match.
		 */
		static final class General {

			public static final SMSComponentException INVALID_EVENT_TARGET = componentEx(1000, "invalid_event_target", "Invalid event target");
			public static final SMSComponentException INVALID_EVENT_DATA = componentEx(1001, "invalid_event_data", "Invalid event data.");
			public static final SMSComponentException SDK_ERROR = componentEx(1002, "sdk_error", "SDK error.");

			public static final SMSComponentException SMS_SEND_ERROR_GENERIC = componentEx(1004, "GENERIC_FAILURE", "Generic error");
			public static final SMSComponentException SMS_SEND_ERROR_NO_SERVICE = componentEx(1005, "NO_SERVICE", "No service");
			public static final SMSComponentException SMS_SEND_ERROR_NULL_PDU = componentEx(1006, "NULL_PDU", "Null PDU");
			public static final SMSComponentException SMS_SEND_ERROR_RADIO_OFF = componentEx(1007, "RADIO_OFF", "Radio Off");
			
			public static final SMSComponentException PERMISSIONS_ERROR = componentEx(8888, "permission_error", "User denied requested permissions.");
			public static final SMSComponentException UNKNOWN_ERROR = componentEx(9999, "unknown_error", "unknown error.");
		}
		
		/**
		 * Codes in the 4000s that the two receivers attach to failure events for specific
		 * SmsManager and activity result codes.
		 */
		static final class SendError {

			public static final SMSComponentException SMS_SEND_ERROR_GENERIC = componentEx(4001, "GENERIC_FAILURE", "Generic error");
			public static final SMSComponentException SMS_SEND_ERROR_NO_SERVICE = componentEx(4002, "NO_SERVICE", "No service");
			public static final SMSComponentException SMS_SEND_ERROR_NULL_PDU = componentEx(4003, "NULL_PDU", "Null PDU");
			public static final SMSComponentException SMS_SEND_ERROR_RADIO_OFF = componentEx(4004, "RADIO_OFF", "Radio Off");
			public static final SMSComponentException SMS_SEND_CANCELED = componentEx(4004, "CANCELED", "Canceled");
		}
	
	}
	
	/**
	 * Runs once per fired sent PendingIntent, so a single send yields one call and an n-part send
	 * n calls, each raising its own event.
	 */
	BroadcastReceiver mSmsSentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	mLogger_.debug("SMSComponent :  onSMSSentReceiver() : begin");
        	// Extras come from the intents built in sendSms and sendMultipartSms; absent ones fall
        	// back to null, false and -1, so a broadcast without extras still raises an event,
        	// addressed to a null target.
        	Bundle resultData = intent != null ? intent.getExtras() : null;
        	String eventTarget = resultData != null ? resultData.getString("eventTarget", null) : null;
        	boolean isMultipart = resultData != null ? resultData.getBoolean("multipart", false) : false;
        	int multipartIndex = resultData != null ? resultData.getInt("multipartIndex", -1) : -1;
        	String message = resultData != null ? resultData.getString("message", null) : null;
        	
        	if(resultData != null)
        	{
	        	// Every extra is logged, which shows exactly what target, flag, index and text
	        	// came back with this result.
	        	Set<String> keys = resultData.keySet();
				Iterator<String> itr = keys.iterator();
	        	while(itr.hasNext())
	        	{
	        		String key = itr.next();
	        		Object value = resultData.get(key);
	        		mLogger_.debug("extra[%s] :: %s", key, value);
	        	}
        	}
        	
        	JSONObject data = new JSONObject();
        	try {
        		// The multipart payload adds the flag and part index: part 1 of ["Hello ",
        		// "world"] gives multipart true, multipartIndex 1, message "world", while a single
        		// send carries only the message.
        		if(isMultipart) {
        			data.put("multipart", isMultipart);
        			data.put("multipartIndex", multipartIndex);
        			data.put("message", message);
        		} else {
        			data.put("message", message);
        		}
        	} catch(Exception e) {}
        	
	        // The result code is the one set when the sent PendingIntent fires: Activity.RESULT_OK
	        // on success, or one of the SmsManager RESULT_ERROR codes matched below.
	        switch (getResultCode())
	        {
                // Only this branch sends the data payload. Failure branches send the error JSON
                // of an SMSComponentException instead.
                case Activity.RESULT_OK:
                {
                	if(isMultipart)
                	{
                		raiseIMEvent(S_EventSendMultipartSmsSuccess, eventTarget, data);
                	} else
                	{
                		raiseIMEvent(S_EventSendSmsSuccess, eventTarget, data);
                	}
                }
                break;
            // Each error code maps to its SendError preset, with the event name chosen by the
            // multipart flag; the payload is the error JSON and does not include the message text.
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
            {
            	if(isMultipart)
            	{
            		raiseIMEvent(S_EventSendMultipartSmsFail, eventTarget, SMSComponentException.SendError.SMS_SEND_ERROR_GENERIC.toJson());
            	} else
            	{
            		raiseIMEvent(S_EventSendSmsFail, eventTarget, SMSComponentException.SendError.SMS_SEND_ERROR_GENERIC.toJson());
            	}
            }
                break;
            case SmsManager.RESULT_ERROR_RADIO_OFF:
            {
            	if(isMultipart)
            	{
            		raiseIMEvent(S_EventSendMultipartSmsFail, eventTarget, SMSComponentException.SendError.SMS_SEND_ERROR_RADIO_OFF.toJson());
            	} else
            	{
            		raiseIMEvent(S_EventSendSmsFail, eventTarget, SMSComponentException.SendError.SMS_SEND_ERROR_RADIO_OFF.toJson());
            	}
            }
                break;
            case SmsManager.RESULT_ERROR_NULL_PDU:
            {
            	if(isMultipart)
            	{
            		raiseIMEvent(S_EventSendMultipartSmsFail, eventTarget, SMSComponentException.SendError.SMS_SEND_ERROR_NULL_PDU.toJson());
            	} else
            	{
            		raiseIMEvent(S_EventSendSmsFail, eventTarget, SMSComponentException.SendError.SMS_SEND_ERROR_NULL_PDU.toJson());
            	}
            }
                break;
            case SmsManager.RESULT_ERROR_NO_SERVICE:
            {
            	if(isMultipart)
            	{
            		raiseIMEvent(S_EventSendMultipartSmsFail, eventTarget, SMSComponentException.SendError.SMS_SEND_ERROR_NO_SERVICE.toJson());
            	} else
            	{
            		raiseIMEvent(S_EventSendSmsFail, eventTarget, SMSComponentException.SendError.SMS_SEND_ERROR_NO_SERVICE.toJson());
            	}
            }
                break;
            // Any other result code is reported with UNKNOWN_ERROR, so a failure is still
            // signalled even for codes not listed above.
            default:
            {
            	if(isMultipart)
            	{
            		raiseIMEvent(S_EventSendMultipartSmsFail, eventTarget, SMSComponentException.General.UNKNOWN_ERROR.toJson());
            	} else
            	{
            		raiseIMEvent(S_EventSendSmsFail, eventTarget, SMSComponentException.General.UNKNOWN_ERROR.toJson());
            	}
            }
        	}
	        
	        mLogger_.debug("SMSComponent :  onSMSSentReceiver() : end");
        }
    };
    
    
    /**
     * Handles delivery reports for messages and parts, whenever the network returns one for the
     * delivered PendingIntent.
     */
    BroadcastReceiver mSmsDeliveredReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	mLogger_.debug("SMSComponent :  onSMSDeliveryReceiver() : begin");
        	//Here we are getting event target from pending intent.
        	Bundle resultData = intent != null ? intent.getExtras() : null;
        	// Same extras and fallbacks as in the sent receiver, since both intents of a send are
        	// filled the same way.
        	String eventTarget = resultData != null ? resultData.getString("eventTarget", null) : null;
        	boolean isMultipart = resultData != null ? resultData.getBoolean("multipart", false) : false;
        	int multipartIndex = resultData != null ? resultData.getInt("multipartIndex", -1) : -1;
        	String message = resultData != null ? resultData.getString("message", null) : null;
        	
        	JSONObject data = new JSONObject();
        	try {
        		if(isMultipart) {
        			data.put("multipart", isMultipart);
        			data.put("multipartIndex", multipartIndex);
        			data.put("message", message);
        		} else {
        			data.put("message", message);
        		}
        	} catch(Exception e) {}
        	
	        //Here we catching the result of the sms delivery.
        	switch (getResultCode())
	        {
                // smsDelivered is raised for both single and multipart messages; the payload's
                // multipart flag and index tell them apart.
                case Activity.RESULT_OK:
                {
                	raiseIMEvent(S_EventSmsDelivered, eventTarget, data);
                }
                break;
                // RESULT_CANCELED is reported as a send failure carrying SMS_SEND_CANCELED; any
                // other result code raises no event.
                case Activity.RESULT_CANCELED:
                {
                	if(isMultipart)
                	{
                		raiseIMEvent(S_EventSendMultipartSmsFail, eventTarget, SMSComponentException.SendError.SMS_SEND_CANCELED.toJson());
                	} else
                	{
                		raiseIMEvent(S_EventSendSmsFail, eventTarget, SMSComponentException.SendError.SMS_SEND_CANCELED.toJson());
                	}
                }
                break;
        	}
        	
	        mLogger_.debug("SMSComponent :  onSMSDeliveryReceiver() : end");
        }
    };

}
