/*
 * Turns incoming IM events into Android intents: opening URLs and apps, adding contacts, showing,
 * setting and dismissing alarms, composing email and SMS, printing, opening settings, opening and
 * closing an in-app browser tab, sharing links and files, probing which apps handle URLs, and
 * asking for an in-app review. handleEvent only puts each event on a MessageQueue; the queue later
 * calls processMessage, which hands the event to doProcessEvent. doProcessEvent switches on the
 * event's type name, calls a private helper, and reports the outcome back to the IM handler as
 * success or fail events under the source id "x-launchapp". setIMHandler and init must both run
 * before any event arrives, because the IM handler, the logger, the application context and the
 * queue are only assigned there. A folder under the app's files directory, named by a
 * configuration property, holds the copies of files that are shared through a FileProvider; it is
 * emptied on init and unInit.
 */
package com.cydara.mmi.launchapp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.AlarmClock;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.util.TypedValue;

import androidx.browser.customtabs.CuemeCustomTabsIntent;
import androidx.core.content.FileProvider;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.cydara.cueme.im.IIMComponent;
import com.cydara.cueme.im.IM;
import com.cydara.cueme.im.IMEvent;
import com.cydara.cueme.queue.MessageProcessor;
import com.cydara.cueme.queue.MessageQueue;
import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.gui.ICuemeStartActivityForResultCallback;
import com.cydara.mmi.launchapp.support.CuemeCustomTabManager;
import com.cydara.mmi.launchapp.support.LaunchAppPrintHelper;
import com.cydara.mmi.launchapp.support.PrintPdfAdapter;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.log.FileUtils;
import com.cydara.mmi.util.HttpAgent;
import com.cydara.mmi.util.IURLHandler;
import com.cydara.mmi.util.JSONUtils;
import com.cydara.mmi.util.PropertyReader;
import com.cydara.mmi.util.StringUtil;
import com.cydara.mmi.util.UrlAgent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as both the IM component and the MessageProcessor for its own queue, so the queue created
 * in init calls back into processMessage on this instance.
 */
public class LaunchAppComponent implements IIMComponent, MessageProcessor {
	/**
	 * Names of the events raised back to the IM handler; most actions have a Success/Fail pair,
	 * and every one is raised with SOURCE_ID as its source.
	 */
	private static final String S_EventAddContactSuccess = "addContactSuccess";
	private static final String S_EventAddContactFail = "addContactFail";
	private static final String S_EventSetAlarmSuccess = "setAlarmSuccess";
	private static final String S_EventSetAlarmFail = "setAlarmFail";
	private static final String S_EventShowAlarmSuccess = "showAlarmSuccess";
	private static final String S_EventShowAlarmFail = "showAlarmFail";
	private static final String S_EventDeleteAlarmSuccess = "deleteAlarmSuccess";
	private static final String S_EventDeleteAlarmFail = "deleteAlarmFail";
	private static final String S_EventDidLaunchSuccess = "didLaunchSuccess";
	private static final String S_EventDidLaunchFail = "didLaunchFail";
	private static final String S_EventEmailSuccess = "emailSuccess";
	private static final String S_EventEmailFail = "emailFail";
	private static final String S_EventPrintSuccess = "printSuccess";
	private static final String S_EventPrintFail = "printFail";
	private static final String S_EventOpenAppSettingsSuccess = "openAppSettingsSuccess";
	private static final String S_EventOpenAppSettingsFail = "openAppSettingsFail";
	private static final String S_EventOpenDeviceSettingsSuccess = "openDeviceSettingsSuccess";
	private static final String S_EventOpenDeviceSettingsFail = "openDeviceSettingsFail";
	private static final String S_EventOpenBrowserSuccess = "openBrowserSuccess";
	private static final String S_EventOpenBrowserFail = "openBrowserFail";
	/**
	 * Raised from the browser activity-result callbacks once the tab activity returns, not when
	 * the open request is made.
	 */
	private static final String S_EventBrowserClosed = "browserClosed";
	private static final String S_EventCloseBrowserSuccess = "closeBrowserSuccess";
	private static final String S_EventCloseBrowserFail = "closeBrowserFail";
	/**
	 * Carries the JSONArray built by getLaunchSupport as its payload; the matching error event
	 * carries only the exception message.
	 */
	private static final String S_EventGetLaunchSupportResponse = "getLaunchSupportResponse";
	private static final String S_EventGetLaunchSupportError = "getLaunchSupportError";
	private static final String S_EventRequestReview = "requestReview";
	private static final String S_EventRequestReviewSuccess = "requestReviewSuccess";
	private static final String S_EventRequestReviewFail = "requestReviewFail";
	private static final String S_EventSmsSuccess = "smsSuccess";
	private static final String S_EventSmsFail = "smsFail";
	private static final String S_EventShareSuccess = "shareSuccess";
	private static final String S_EventShareFail = "shareFail";

	/**
	 * Returned by getSourceId and passed as the source of every event this component raises.
	 */
	private static String SOURCE_ID = "x-launchapp";

	private IM mIMHandler_;
	private Logger mLogger_ = null;
	private IApplicationContext mAppContext_;
	private MessageQueue mEventsQueue_;

	/**
	 * Configuration property keys read through PropertyReader: the first gives the FileProvider
	 * authority passed to getUriForFile, the second gives the name of the staging folder under
	 * getFilesDir().
	 */
	private static String FILE_PROVIDER_AUTHORITY = "file.provider.authority";
	private static String FILE_PROVIDER_AUTHORITY_PATH = "file.provider.authority.path";

	/**
	 * Request codes passed to Application.startActivityForResult; only the two settings callbacks
	 * compare the code they receive against their own.
	 */
	private static int RC_OPEN_APP_SETTINGS = 1001;
	private static int RC_OPEN_BROWSER = 3001;
	private static int RC_CLOSE_BROWSER = 3002;

	private static int RC_OPEN_DEVICE_SETTINGS = 2001;
	private static int RC_RATE_APP = 2002;

	/**
	 * Scale modes sent as the numeric "scale" field of a print request and handed to
	 * LaunchAppPrintHelper unchanged; any other number leaves the helper at its default mode.
	 */
	private static final int PRINT_SCALE_NONE = 0;
	private static final int PRINT_SCALE_FIT = 1;
	private static final int PRINT_SCALE_FILL = 2;

	private static final String LAUNCH_COMPONENT_LOGGER = "com.cydara.mmi.launchapp";


	/**
	 * Exact, case-sensitive MIME matches: sendEmail uses the list to decide when an image may be
	 * turned into a PDF, and printFile uses it to classify content, so "IMAGE/PNG" or "image/jpg"
	 * do not count as images.
	 */
	static List<String> imageContentType = new ArrayList<String>();

	static {
		imageContentType.add("image/png");
		imageContentType.add("image/gif");
		imageContentType.add("image/jpeg");
		imageContentType.add("image/bmp");
	}


	/**
	 * Constant names must equal the incoming event type strings exactly, because get maps them
	 * with valueOf; NONE is the fallback that sends the event to the switch's default branch.
	 */
	private static enum InEventName {
		launch,
		addContact,
		showAlarm,
		setAlarm,
		deleteAlarm,
		snoozeAlarm,
		email,
		print,
		sms,
		openAppSettings,
		openDeviceSettings,
		openBrowser,
		closeBrowser,
		getLaunchSupport,
		share,
		requestReview,
		NONE;

		/**
		 * valueOf throws for an unknown name and also for null; both land in the catch, so
		 * "Launch" (wrong case) or a null type yields NONE instead of an exception.
		 */
		public static InEventName get(String  str) {
			try {
				return  InEventName.valueOf(str);
			} catch(Exception ex) {
				return InEventName.NONE;
			}
		}
	}


	/**
	 * Created lazily by the first openBrowser call with the activity current at that time, then
	 * reused for every later tab.
	 */
	private CuemeCustomTabManager mCustomTabManager_ = null;



	@Override
	public String getBase() {
		return null;
	}

	@Override
	public String getSourceId() {
		return SOURCE_ID;
	}

	@Override
	public void setBase(String pBase) {
	}

	/**
	 * Listener bookkeeping is not kept; each call reports true and events still arrive through
	 * handleEvent regardless of registrations.
	 */
	@Override
	public boolean addEventListener(String pEventId, String pEventName) {
		return true;
	}

	@Override
	public boolean removeEventListener(String pEventId, String pEventName) {
		return true;
	}

	@Override
	public boolean removeEventListeners() {
		return true;
	}

	@Override
	public void handleEvent(final IMEvent evt) {

	    // Only enqueues the event; the work happens later when the queue calls processMessage, so
	    // the IM caller is not blocked by intent building, file copies or downloads. The queue
	    // exists only after init.
	    mEventsQueue_.addMessageToQueue(evt);
	}

	@Override
	public void clearStateInfo() {
	}

	/**
	 * Uses the component's source id so every outgoing event is tagged consistently; eventData may
	 * be a String, JSONObject or JSONArray.
	 */
	private void raiseIMEvent(String eventName, String targetName, Object eventData) {
		mIMHandler_.addEvent(getSourceId(), eventName, targetName, eventData);
	}

	/**
	 * Handles one queued event: each case builds and starts its intent, and catches its own
	 * exceptions to turn them into the matching fail event, so one bad request does not stop later
	 * events. Several cases return early after raising a fail event for missing data.
	 */
	public void doProcessEvent(IMEvent evt) {
		mLogger_.debug( "LaunchAppComponent : handleEvent() :  begin");
		mLogger_.debug( "LaunchAppComponent : handleEvent() :  eventName=" + evt.getTypeStr() + " data=" + evt.getData());

		if (evt != null){
			String eventName = evt.getTypeStr();
			String targetName = evt.getTarget();


			// The event type string is mapped to InEventName; unknown names become NONE and fall
			// to default.
			switch(InEventName.get(eventName)) {

				case launch : {
					try {
						mLogger_.debug( "LaunchAppComponent : handleEvent()#launch : launching...");
						boolean success;

						// Data whose text is wrapped in braces or brackets goes to the JSON path,
						// anything else is taken as a bare URL; a bracketed array string makes the
						// JSONObject constructor throw and ends in didLaunchFail.
						if(isJson(evt.getData())) {
							JSONObject json = new JSONObject((String) evt.getData());
							success =  launchAppJson(json, Application.getContext());
						} else {
							success =  launchApp((String) evt.getData(), Application.getContext());
						}

						if(success) {
							// Both outcome events use the original event data as their target
							// rather than evt.getTarget(); the success payload is the text "true".
							mIMHandler_.addEvent(getSourceId(), S_EventDidLaunchSuccess, (String) evt.getData(), success +"");
						} else {
							mIMHandler_.addEvent(getSourceId(), S_EventDidLaunchFail, (String) evt.getData(), "Failed to launch url.");
						}

						mLogger_.debug( "LaunchAppComponent : handleEvent()#launch :  launching...done : success=" + success);

					} catch (Exception e) {
						mLogger_.error( "LaunchAppComponent : handleEvent()#launch :  exception : " + e.toString());
						mLogger_.error(e);
						mIMHandler_.addEvent(getSourceId(), S_EventDidLaunchFail, (String) evt.getData(), e.toString());
					}

					break;
				}

				case share: {
					try {
						// Validate json data...
						mLogger_.debug( "LaunchAppComponent : handleEvent()#share : launching...");

						// Data that does not look like JSON, or that JSONUtils cannot parse,
						// leaves data1 null and ends in a shareFail event before any intent is
						// built.
						JSONObject data1 = null;
						if(isJson(evt.getData())) {
							data1 = JSONUtils.getJsonObject((String) evt.getData(), mLogger_);
						}

						if(data1 == null) {
							raiseIMEvent(S_EventShareFail, targetName, "Invalid data json, empty/null.");
							return;
						}

						String type = data1.optString("type");

						if(type == null || type.trim().length() <= 0) {
							raiseIMEvent(S_EventShareFail, targetName, "Invalid data json, empty/null.");
							return;
						}

						// The type is compared trimmed and case-insensitively: "link" shares a URL
						// as text, while the image and file synonyms all go through shareFiles,
						// which copies the files and shares content URIs.
						if(type != null && type.trim().equalsIgnoreCase("link")) {
							shareLink(data1);
						} else if(type != null && (type.trim().equalsIgnoreCase("image") || type.trim().equalsIgnoreCase("images") || type.trim().equalsIgnoreCase("photos") || type.trim().equalsIgnoreCase("pictures"))) {
							shareFiles(data1);
						} else if(type != null && (type.trim().equalsIgnoreCase("file") || type.trim().equalsIgnoreCase("files")  || type.trim().equalsIgnoreCase("document") ||  type.trim().equalsIgnoreCase("documents"))) {
							shareFiles(data1);
						}

						mIMHandler_.addEvent(getSourceId(), S_EventShareSuccess, (String) evt.getData(), false +"");

						mLogger_.debug( "LaunchAppComponent : handleEvent()#share :  launching...done : success=" + false);
					} catch (Exception e) {
						mLogger_.error( "LaunchAppComponent : handleEvent()#share :  exception : " + e.toString());
						mLogger_.error(e);
						mIMHandler_.addEvent(getSourceId(), S_EventShareFail, (String) evt.getData(), e.toString());
					}
					break;
				}

				// Every key of the JSON object becomes a string extra on ACTION_INSERT_OR_EDIT, so
				// the keys must be the contacts app's insert extra names, such as name or phone;
				// non-string values are turned into text by optString.
				case  addContact: {
					try {
						mLogger_.debug( "LaunchAppComponent : handleEvent()#addContact : adding contact...");

						Intent i = new Intent(Intent.ACTION_INSERT_OR_EDIT);
						i.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);

						// Parsing happens after the intent is created but before anything starts,
						// so malformed JSON throws into the catch and raises addContactFail with
						// the parser message.
						JSONObject json = new JSONObject((String) evt.getData());

						Iterator<String> keys = json.keys();
						while(keys.hasNext()) {
							String key = keys.next();
							String value = json.optString(key, "");

							i.putExtra(key, value);
						}

						mLogger_.debug( "LaunchAppComponent : launchAppJson()#addContact :  starting activity...");
						// Application.getContext() returns an Activity in this code, which is why
						// the intent needs no new-task flag when started from it.
						Application.getContext().startActivity(i);
						mLogger_.debug( "LaunchAppComponent : launchAppJson():  starting activity...done");

						mLogger_.debug( "LaunchAppComponent : handleEvent()#addContact : adding contact...");

						break;
					} catch (Exception e) {
						mLogger_.error( "LaunchAppComponent : handleEvent()#addContact : adding contact...exception "+e);
						mLogger_.error(e);
						mIMHandler_.addEvent(getSourceId(),S_EventAddContactFail, evt.getTarget(),e.toString());
						break;
					}
				}

				// Missing or unparseable data becomes an empty object, so the alarm list opens
				// unfiltered; a non-blank title switches the search to label mode with the title
				// as the label.
				case showAlarm: {
					try {
						JSONObject data1 = JSONUtils.getJsonObject((String) evt.getData(), mLogger_);

						if(data1 == null) {
							data1 = new JSONObject();
						}

						Intent i = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
						String title = data1.optString("title");

						if(!StringUtil.isBlankOrNull(title)) {
							i.putExtra(AlarmClock.EXTRA_ALARM_SEARCH_MODE, AlarmClock.ALARM_SEARCH_MODE_LABEL);
							i.putExtra(AlarmClock.EXTRA_MESSAGE, title);
						}

						mLogger_.debug( "LaunchAppComponent : launchAppJson()#showAlarm :  starting activity...");
						Application.getContext().startActivity(i);
						mLogger_.debug( "LaunchAppComponent : launchAppJson():  starting activity...done");
						mLogger_.debug( "LaunchAppComponent : handleEvent()#showAlarm : adding alarm...");

						mIMHandler_.addEvent(getSourceId(), S_EventShowAlarmSuccess, evt.getTarget(), "success");
						break;
					} catch (Exception e) {
						mLogger_.error( "LaunchAppComponent : handleEvent()#setAlarm : adding alarm...exception "+e);
						mLogger_.error(e);
						mIMHandler_.addEvent(getSourceId(),S_EventShowAlarmFail, evt.getTarget(),e.toString());
						break;
					}
				}

				// Same label lookup as showAlarm but with ACTION_DISMISS_ALARM; with no title the
				// clock app receives no search mode and decides itself which alarm to dismiss.
				case deleteAlarm: {
					try {
						JSONObject data1 = JSONUtils.getJsonObject((String) evt.getData(), mLogger_);
						if(data1 == null) {
							data1 = new JSONObject();
						}

						Intent i = new Intent(AlarmClock.ACTION_DISMISS_ALARM);

						String title = data1.optString("title");

						if(!StringUtil.isBlankOrNull(title)) {
							i.putExtra(AlarmClock.EXTRA_ALARM_SEARCH_MODE, AlarmClock.ALARM_SEARCH_MODE_LABEL);
							i.putExtra(AlarmClock.EXTRA_MESSAGE, title);
						}

						mLogger_.debug( "LaunchAppComponent : launchAppJson()#deleteAlarm :  starting activity...");
						Application.getContext().startActivity(i);
						mLogger_.debug( "LaunchAppComponent : launchAppJson():  starting activity...done");
						mLogger_.debug( "LaunchAppComponent : handleEvent()#deleteAlarm : adding alarm...");

						mIMHandler_.addEvent(getSourceId(), S_EventDeleteAlarmSuccess, evt.getTarget(), "success");
						break;
					} catch (Exception e) {
						mLogger_.error( "LaunchAppComponent : handleEvent()#deleteAlarm : adding alarm...exception "+e);
						mLogger_.error(e);
						mIMHandler_.addEvent(getSourceId(),S_EventDeleteAlarmFail, evt.getTarget(),e.toString());
						break;
					}
				}

				// Missing fields fall back to optInt's 0, so an empty request sets an alarm for
				// hour 0, minute 0; hour and minute are passed through without range checks.
				case  setAlarm: {
					try {
						mLogger_.debug( "LaunchAppComponent : handleEvent()#setAlarm : adding alarm...");

						Intent i = new Intent(AlarmClock.ACTION_SET_ALARM);

						JSONObject json = new JSONObject((String) evt.getData());

						String message = json.optString("title");
						int hour = json.optInt("hour");
						int minutes = json.optInt("minute");
						String sAm_Pm = json.optString("am_pm", "am");
						// Only "pm", after trimming and lower-casing, sets EXTRA_IS_PM; "am", "PM
						// " and any other text give false and true respectively as follows:
						// {"hour":7,"am_pm":"PM "} yields hour 7 with IS_PM true, while "p.m."
						// yields false.
						boolean am_pm = ( sAm_Pm==null? false : sAm_Pm.trim().toLowerCase().equals("pm"));
						boolean skipUi = json.optBoolean("skip_ui", false);
						boolean vibrate = json.optBoolean("vibrate", true);
						String  ringtone = json.optString("ringtone", null);
						boolean silent = json.optBoolean("silent", false);
						boolean ignoreRingtoneErrors = json.optBoolean("ignoreRingtoneErrors", false);

						i.putExtra(AlarmClock.EXTRA_MESSAGE, message);
						i.putExtra(AlarmClock.EXTRA_HOUR, hour);
						i.putExtra(AlarmClock.EXTRA_MINUTES, minutes);
						i.putExtra(AlarmClock.EXTRA_IS_PM, am_pm);
						i.putExtra(AlarmClock.EXTRA_SKIP_UI, skipUi);

						// Day names map to Calendar constants and unknown names are skipped:
						// ["monday"," Friday ","funday"] becomes [2, 6]. Leaving the array out or
						// empty sets no EXTRA_DAYS, so the alarm does not repeat.
						JSONArray daysArray = json.optJSONArray("repeatOn");
						if(daysArray!=null && daysArray.length()>0) {
							ArrayList<Integer> days = new ArrayList<Integer>();

							for(int x=0; x<daysArray.length(); x++) {
								String s = daysArray.optString(x);

								if(s!=null && s.trim().toUpperCase().equals("SUNDAY")) {
									days.add(Calendar.SUNDAY);
								} else if(s!=null && s.trim().toUpperCase().equals("MONDAY")) {
									days.add(Calendar.MONDAY);
								} else if(s!=null && s.trim().toUpperCase().equals("TUESDAY")) {
									days.add(Calendar.TUESDAY);
								} else if(s!=null && s.trim().toUpperCase().equals("WEDNESDAY")) {
									days.add(Calendar.WEDNESDAY);
								} else if(s!=null && s.trim().toUpperCase().equals("THURSDAY")) {
									days.add(Calendar.THURSDAY);
								} else if(s!=null && s.trim().toUpperCase().equals("FRIDAY")) {
									days.add(Calendar.FRIDAY);
								} else if(s!=null && s.trim().toUpperCase().equals("SATURDAY")) {
									days.add(Calendar.SATURDAY);
								}
							}

							i.putExtra(AlarmClock.EXTRA_DAYS, days);
						}

						// Vibration is turned off only when vibrate is false and silent is true;
						// with the defaults (vibrate true, silent false) the extra is true, and
						// vibrate false with silent false still gives true.
						i.putExtra(AlarmClock.EXTRA_VIBRATE, (vibrate || !silent));

						// The delegate activity is preferred and is used only as the context for
						// building the FileProvider URI below.
						Activity act = Application.getDelegateContext();
						if(act==null) {
							act  = Application.getContext();
						}

						if(ringtone!=null && ringtone!=null && ringtone.trim().length()>0 && ringtone.trim().toLowerCase().startsWith("cuemedata://")) {
							// No need to read as image, just save the file onto application folder, use provider to attach file...
							// Read file....
							InputStream is = mAppContext_.readFile(ringtone.trim(), null, mLogger_);


							mLogger_.debug("ObveRix : setAlarm() :  saving onto content provider folder...");
							File folder = getFileProviderFolder();
							String fileName = getFileName(ringtone);
							// resolveInFolder rejects a name that would land outside the staging
							// folder, so a ringtone path ending in a parent-directory segment
							// makes the whole request fail.
							File file = resolveInFolder(folder, fileName);
							FileUtils.writeToFile(is, file, mLogger_);
							mLogger_.debug("ObveRix : setAlarm() :  saving onto content provider folder...done");

							String  authority = PropertyReader.getProperty(FILE_PROVIDER_AUTHORITY);

							// Without an authority no URI can be built; ignoreRingtoneErrors
							// decides whether the alarm is still set without a ringtone or the
							// request fails with setAlarmFail.
							if(authority==null || authority.trim().length()<=0)	 {
								mLogger_.error( "LaunchAppComponent : doProcessEvent() : Failed to perform email attachment as 'file.provider.authority' property is missing in CuemeConfigurator properties.");

								if(!ignoreRingtoneErrors) {
									throw new Exception("Failed to perform email attachment as 'file.provider.authority' property is missing in CuemeConfigurator properties.");
								}
							} else {
								mLogger_.debug( "LaunchAppComponent : setAlarm() : attaching file : %s ...", file.getName());

								Uri contentUri = FileProvider.getUriForFile(act,authority, file);
								i.putExtra(AlarmClock.EXTRA_RINGTONE, contentUri.toString());

								mLogger_.debug( "LaunchAppComponent : setAlarm() : attaching file : %s ...done", file.getName());
							}
						} else if(ringtone!=null && ringtone!=null && ringtone.trim().toLowerCase().startsWith("content://")) {
							i.putExtra(AlarmClock.EXTRA_RINGTONE, ringtone);
						}

						mLogger_.debug( "LaunchAppComponent : launchAppJson()#setAlarm :  starting activity...");

						Application.getContext().startActivity(i);

						mLogger_.debug( "LaunchAppComponent : launchAppJson():  starting activity...done");
						mLogger_.debug( "LaunchAppComponent : handleEvent()#setAlarm : adding alarm...");


						mIMHandler_.addEvent(getSourceId(), S_EventSetAlarmSuccess, evt.getTarget(), "success");
						break;
					} catch (Exception e) {
						mLogger_.error( "LaunchAppComponent : handleEvent()#setAlarm : adding alarm...exception "+e);
						mLogger_.error(e);
						mIMHandler_.addEvent(getSourceId(),S_EventSetAlarmFail, evt.getTarget(),e.toString());
						break;
					}
				}

				// Data may arrive as a JSONObject or a String; any other type leaves emailJson
				// null and raises emailFail. Malformed text throws into the catch instead.
				case email: {
					try {
						mLogger_.debug( "LaunchAppComponent : handleEvent()#email : opening email...");

						JSONObject emailJson = null;
						if(evt.getData() instanceof JSONObject) {
							emailJson = (JSONObject) evt.getData();
						} else if(evt.getData() instanceof  String) {
							emailJson = new JSONObject((String) evt.getData());
						}

						if(emailJson==null) {
							mLogger_.debug( "LaunchAppComponent : handleEvent()#email : Invalid email input json.");
							raiseIMEvent(S_EventEmailFail, targetName, "Invalid email json data.");
							return;
						}

						boolean success = sendEmail(emailJson);
						if(!success) {
							raiseIMEvent(S_EventEmailFail, targetName, "Invalid email data null/emptry.");
						}

						mLogger_.debug( "LaunchAppComponent : handleEvent()#email : opening email....done : sucess="+ success);
						break;
					} catch (Exception ex) {
						mLogger_.error( "LaunchAppComponent : handleEvent()#email : opening email...exception %s", ex);
						mLogger_.error( ex );
						raiseIMEvent(S_EventEmailFail, targetName,ex.getMessage());
						break;
					}
				}

				// The event target is passed through to sendSmsIntent, and success or failure is
				// reported here with that same target.
				case sms: {
					try {
						mLogger_.debug( "LaunchAppComponent : handleEvent()#sms : composing sms...");

						JSONObject smsJson = null;
						if(evt.getData() instanceof JSONObject) {
							smsJson = (JSONObject) evt.getData();
						} else if(evt.getData() instanceof  String) {
							smsJson = new JSONObject((String) evt.getData());
						}

						if(smsJson==null) {
							mLogger_.debug( "LaunchAppComponent : handleEvent()#email : Invalid sms input json.");
							raiseIMEvent(S_EventSmsFail, targetName, "Invalid sms json data.");
							return;
						}

						boolean success = sendSmsIntent(targetName, smsJson);
						if(success) {
							raiseIMEvent(S_EventSmsSuccess, targetName, "Success");
						} else {
							raiseIMEvent(S_EventSmsFail, targetName, "Failed to compose sms.");
						}

						mLogger_.debug( "LaunchAppComponent : handleEvent()#sms : composing sms....done : sucess="+ success);
						break;
					} catch (Exception ex) {
						mLogger_.error( "LaunchAppComponent : handleEvent()#sms : composing sms...exception %s", ex);
						mLogger_.error( ex );
						raiseIMEvent(S_EventSmsFail, targetName,ex.getMessage());
						break;
					}
				}

				// printFile either returns true or throws, so the thrown message is what normally
				// reaches printFail.
				case print: {
					try {
						mLogger_.debug( "LaunchAppComponent : handleEvent()#print : printing file...");

						JSONObject printJson = null;
						if(evt.getData() instanceof JSONObject) {
							printJson = (JSONObject) evt.getData();
						} else if(evt.getData() instanceof  String) {
							printJson = new JSONObject((String) evt.getData());
						}

						if(printJson==null) {
							mLogger_.debug( "LaunchAppComponent : handleEvent()#print : Invalid print json data.");
							raiseIMEvent(S_EventPrintFail, targetName, "Invalid print json data.");
							return;
						}

						boolean success = printFile(printJson);
						if(!success) {
							raiseIMEvent(S_EventPrintFail, targetName, "Failed to print file.");
						}

						mLogger_.debug( "LaunchAppComponent : handleEvent()#print : pening email....done : sucess="+ success);
						break;
					} catch (Exception ex) {
						mLogger_.error( "LaunchAppComponent : handleEvent()#print : opening email...exception %s", ex);
						mLogger_.error( ex );
						raiseIMEvent(S_EventPrintFail, targetName,ex.getMessage());
						break;
					}
				}

				// Opens this app's own details page through a package: URI; the callback fires
				// only when the settings screen returns, so openAppSettingsSuccess is raised after
				// the user comes back, not when the screen opens.
				case openAppSettings: {
					try {
						mLogger_.debug( "LaunchAppComponent : handleEvent()#openAppSettings : showAppSettings...");

						Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						i.setData(Uri.fromParts("package", Application.getContext().getApplicationContext().getPackageName(), null));

						Application.startActivityForResult(i, RC_OPEN_APP_SETTINGS, new ICuemeStartActivityForResultCallback() {
							@Override
							public void onActivityResult(int requestCode, int resultCode, Intent data) {
								if(RC_OPEN_APP_SETTINGS==requestCode) {
									mLogger_.debug( "LaunchAppComponent : openAppSettings()#onActivityResult : requestCode=%d resultCode=%d intent=%s", requestCode, resultCode, data);
									// The result intent is flattened to {"data": uri, "extras":
									// {...}}; an extra that JSONObject rejects is skipped on its
									// own, and a null result intent gives an empty object.
									JSONObject dataJson = new JSONObject();
									if(data!=null) {
										try {
											dataJson.putOpt("data", data.getData());
											Bundle extras = data.getExtras();
											if(extras!=null) {
												JSONObject extrasJson = new JSONObject();
												for(String key : extras.keySet()) {
													try {
														extrasJson.put(key, extras.get(key));
													} catch (Exception jex) {}
												}
												dataJson.putOpt("extras", extrasJson);
											}
										} catch (Exception iex) {}
									}

									raiseIMEvent(S_EventOpenAppSettingsSuccess, targetName, dataJson);
								}
							}
						});
						break;
					} catch (Exception ex) {
						mLogger_.error( "LaunchAppComponent : handleEvent()#openAppSettings : opening app settings...exception %s", ex);
						mLogger_.error( ex );
						// The fail payload is the shared SHOW_APP_SETTINGS_ERROR record with the
						// exception message as its description, e.g. errorCode 1005 and
						// errorMessage "settings_error".
						raiseIMEvent(S_EventOpenAppSettingsFail, targetName,LaunchAppComponentException.General.SHOW_APP_SETTINGS_ERROR.toJson(ex.getMessage()));
						break;
					}
				}

				// Expected data is {"android":{"action":..., "extras":{...}}}; every part is
				// optional and the action defaults to Settings.ACTION_SETTINGS, so blank data
				// opens the main settings screen.
				// {"android":{"action":"android.settings.WIFI_SETTINGS"}} opens the Wi-Fi page
				// instead.
				case openDeviceSettings: {
					try {
						mLogger_.debug( "LaunchAppComponent : handleEvent()#openDeviceSettings : showDeviceSettings ...");

						// A non-String payload makes this cast throw, which ends in
						// openDeviceSettingsFail.
						String eventData = (String) evt.getData();
						JSONObject dataJson = null;

						if(!StringUtil.isBlankOrNull(eventData)) {
							dataJson = JSONUtils.getJsonObject(eventData, mLogger_);
						}

						String action = Settings.ACTION_SETTINGS;
						Bundle extras = null;

						if(dataJson!=null) {
							JSONObject androidJson  = dataJson.optJSONObject("android");

							if(androidJson!=null) {
								action = androidJson.optString("action", Settings.ACTION_SETTINGS);
								JSONObject extJson = androidJson.optJSONObject("extras");

								// All extras are added as strings, so settings screens that expect
								// numeric or boolean extras receive text.
								if(extJson!=null) {
									extras = new Bundle();
									Iterator<String> keys = extJson.keys();
									while(keys.hasNext()) {
										try {
											String key = keys.next();
											extras.putString(key, extJson.optString(key, ""));
										} catch (Exception inex) {}
									}
								}
							}
						}

						mLogger_.debug( "LaunchAppComponent : handleEvent()#openDeviceSettings : action=%s", action);
						Intent i = new Intent(action);

						if(extras!=null) {
							i.putExtras(extras);
						}

						Application.startActivityForResult(i, RC_OPEN_DEVICE_SETTINGS, new ICuemeStartActivityForResultCallback() {
							@Override
							public void onActivityResult(int requestCode, int resultCode, Intent data) {
								if(RC_OPEN_DEVICE_SETTINGS==requestCode) {
									mLogger_.debug( "LaunchAppComponent : openDeviceSettings()#onActivityResult : requestCode=%d resultCode=%d intent=%s", requestCode, resultCode, data);
									JSONObject dataJson = new JSONObject();
									if(data!=null) {
										try {
											dataJson.putOpt("data", data.getData());
											Bundle extras = data.getExtras();
											if(extras!=null) {
												JSONObject extrasJson = new JSONObject();
												for(String key : extras.keySet()) {
													try {
														extrasJson.put(key, extras.get(key));
													} catch (Exception jex) {}
												}
												dataJson.putOpt("extras", extrasJson);
											}
										} catch (Exception iex) {}
									}

									raiseIMEvent(S_EventOpenDeviceSettingsSuccess, targetName, dataJson);
								}
							}
						});

						break;
					} catch (Exception ex) {
						mLogger_.error( "LaunchAppComponent : handleEvent()#openDeviceSettings : opening email...exception %s", ex);
						mLogger_.error( ex );
						raiseIMEvent(S_EventOpenDeviceSettingsFail, targetName,LaunchAppComponentException.General.SHOW_DEVICE_SETTINGS_ERROR.toJson(ex.getMessage()));
						break;
					}}

				// openBrowser raises the success event itself, so this case only reports failures.
				// Error is caught as well as Exception because processMessage catches only
				// Exception; a missing browser-tab class would otherwise escape the queue
				// callback.
				case openBrowser: {
					try {
						mLogger_.debug( "LaunchAppComponent : handleEvent()#openBrowser : opening browser...");

						JSONObject browserJson = null;
						if(evt.getData() instanceof JSONObject) {
							browserJson = (JSONObject) evt.getData();
						} else if(evt.getData() instanceof  String) {
							browserJson = JSONUtils.getJsonObject((String) evt.getData(), mLogger_);
						}

						if(browserJson==null) {
							mLogger_.debug( "LaunchAppComponent : handleEvent()#openBrowser : Invalid browser json data.");
							raiseIMEvent(S_EventOpenBrowserFail, targetName, "Invalid browser json data.");
							return;
						}

						boolean success = openBrowser(targetName, browserJson);
						if(!success) {
							raiseIMEvent(S_EventOpenBrowserFail, targetName, "Failed to open browser.");
						}

						mLogger_.debug( "LaunchAppComponent : handleEvent()#openBrowser : open browser....done : sucess="+ success);
						break;
					} catch (Exception ex) {
						mLogger_.error( "LaunchAppComponent : handleEvent()#openBrowser : open browser...exception %s", ex);
						raiseIMEvent(S_EventOpenBrowserFail, targetName,ex.getMessage());
						break;
					} catch (Error ex) {
						mLogger_.error( "LaunchAppComponent : handleEvent()#openBrowser : open browser...error %s", ex);
						raiseIMEvent(S_EventOpenBrowserFail, targetName, ex.getMessage());
						break;
					}
				}

				// closeBrowser only asks the tab activity to close; closeBrowserSuccess comes
				// later from its result callback, and exceptions here are only logged, with no
				// event raised.
				case closeBrowser: {
					try {
						mLogger_.error( "LaunchAppComponent : handleEvent()#closeBrowser : closing browser...");
						boolean success = closeBrowser(targetName);

						mLogger_.error( "LaunchAppComponent : handleEvent()#closeBrowser : closing browser...done : "+ success);

						if(!success) {
							raiseIMEvent(S_EventCloseBrowserFail, targetName, "Failed to close browser.");
						}

						mLogger_.error( "LaunchAppComponent : handleEvent()#closeBrowser : closing browser...done");
						break;
					} catch (Exception ex) {
						mLogger_.error( "LaunchAppComponent : handleEvent()#closeBrowser : closing browser...exception %s", ex);
						break;
					} catch (Error ex) {
						mLogger_.error( "LaunchAppComponent : handleEvent()#closeBrowser : closing browser...error %s", ex);
						break;
					}
				}

				// Data is a JSON array of {"url": ...} objects; the response event carries one
				// result object for each object entry.
				case getLaunchSupport: {
					try {
						mLogger_.error( "LaunchAppComponent : handleEvent()#getLaunchSupport : closing browser...");
						JSONArray res = getLaunchSupport(targetName, (String) evt.getData());

						mLogger_.error( "LaunchAppComponent : handleEvent()#getLaunchSupport : closing browser...done : "+ res);
						raiseIMEvent(S_EventGetLaunchSupportResponse, targetName, res);

						break;
					} catch (Exception ex) {
						mLogger_.error( "LaunchAppComponent : handleEvent()#getLaunchSupport : closing browser...exception %s", ex);
						raiseIMEvent(S_EventGetLaunchSupportError, targetName, ex.getMessage());
						break;
					} catch (Error ex) {
						mLogger_.error( "LaunchAppComponent : handleEvent()#getLaunchSupport : closing browser...error %s", ex);
						raiseIMEvent(S_EventGetLaunchSupportError, targetName, ex.getMessage());
						break;
					}
				}

				// Missing or unparseable data becomes an empty object; rateApp reports its outcome
				// asynchronously through the review task listeners.
				case requestReview: {
					try {
						mLogger_.error( "LaunchAppComponent : handleEvent()#requestReview : requesting rating app...");

						JSONObject data1 = JSONUtils.getJsonObject((String) evt.getData(), mLogger_);

						if(data1 == null) {
							data1 = new JSONObject();
						}

						rateApp(targetName, data1);
						break;
					} catch (Exception ex) {
						mLogger_.error( "LaunchAppComponent : handleEvent()#getLaunchSupport : closing browser...exception %s", ex);
						raiseIMEvent(S_EventRequestReviewFail, targetName, ex.getMessage());
						break;
					} catch (Error ex) {
						mLogger_.error( "LaunchAppComponent : handleEvent()#getLaunchSupport : closing browser...error %s", ex);
						raiseIMEvent(S_EventRequestReviewFail, targetName, ex.getMessage());
						break;
					}
				}

				// Reached for NONE and for enum values that have no case, such as snoozeAlarm; the
				// event is only logged and nothing is raised.
				default : {
					mLogger_.error( "LaunchAppComponent : handleEvent()#unhandledEvent : event=%s", evt.getTypeStr());
				}
		}
	}
}

	@Override
	public void setIMHandler(IM pIMHandler) {
		this.mIMHandler_ = pIMHandler;
	}

	/**
	 * pConfig must contain an IApplicationContext under "appContext". The logger is taken before
	 * the queue starts because every processed event logs through it, and the staging folder is
	 * emptied so files from a previous session are not shared again.
	 */
	@Override
	public void init(Hashtable<String, Object> pConfig) throws Exception {
		mAppContext_ = (IApplicationContext) pConfig.get("appContext");
		mLogger_ = mAppContext_.getLogger(LAUNCH_COMPONENT_LOGGER);
		mLogger_.debug("LaunchAppComponent : init() : begin");

		mEventsQueue_ = new MessageQueue(this);
		mEventsQueue_.startRunning();

		clearFileProviderFolder();

		mLogger_.debug("LaunchAppComponent : init() : end");
	}

	/**
	 * The queue stops before the folder is cleared; content URIs handed to other apps earlier then
	 * point at files that no longer exist.
	 */
	@Override
	public void unInit() throws Exception {
		mLogger_.debug("LaunchAppComponent : unInit() : begin");
		mEventsQueue_.stopQueue();

		clearFileProviderFolder();
		mLogger_.debug("LaunchAppComponent : unInit() : end");
	}

	/**
	 * Returns <filesDir>/<configured folder name>, creating it when missing, e.g. a property value
	 * "shared" gives files/shared. A blank property or any exception gives null, and callers then
	 * resolve file names without a parent folder.
	 */
	private File getFileProviderFolder() {
		try {
			String folderName = PropertyReader.getProperty(FILE_PROVIDER_AUTHORITY_PATH);
			mLogger_.debug("LaunchAppComponent : getFileProviderFolder() : FOLDER : %s", folderName);

			if(folderName!=null && folderName.trim().length()>0) {
				Context appContext = Application.getContext();
				File folderFile = new File(appContext.getFilesDir(), folderName);
				if(!folderFile.exists()) {
					mLogger_.debug("LaunchAppComponent : getFileProviderFolder() : creating file provider path folder...");
					folderFile.mkdirs();
					mLogger_.debug("LaunchAppComponent : getFileProviderFolder() : creating file provider path folder...done");
				}

				return folderFile;
			}
		} catch (Exception ex) {
			mLogger_.debug("LaunchAppComponent : getFileProviderFolder() : creating file provider path folder...exception %s", ex);
		}

		return null;
	}

	/**
	 * Creates the folder when it is missing, otherwise deletes each direct child, removing
	 * subdirectories with FileUtils.deleteDirectory; a failure on one entry is logged and the loop
	 * goes on with the rest.
	 */
	private void clearFileProviderFolder() {
		mLogger_.debug("LaunchAppComponent : clearFileProviderFolder() : begin");
		try {
			String folderName = PropertyReader.getProperty(FILE_PROVIDER_AUTHORITY_PATH);
			mLogger_.debug("LaunchAppComponent : clearFileProviderFolder() : " + FILE_PROVIDER_AUTHORITY_PATH + " = " + folderName);

			if(folderName!=null && folderName.trim().length()>0) {
				Context appContext = Application.getContext();
				File folderFile = new File(appContext.getFilesDir(), folderName);
				if(!folderFile.exists()) {
					mLogger_.debug("LaunchAppComponent : clearFileProviderFolder() : creating file provider path folder...");
					folderFile.mkdirs();
					mLogger_.debug("LaunchAppComponent : clearFileProviderFolder() : creating file provider path folder...done");
				} else {
					mLogger_.debug("LaunchAppComponent : clearFileProviderFolder() : clearing file provider folder content...");
					File[] list = folderFile.listFiles();
					if(list!=null && list.length>0) {
						for(int x=0; x<list.length; x++) {
							try {
								mLogger_.debug("LaunchAppComponent : clearFileProviderFolder() :  deleting file : %s", list[x]);
								if(list[x].isDirectory()) {
									FileUtils.deleteDirectory(list[x]);
								} else {
									FileUtils.deleteFile(list[x]);
								}
								mLogger_.debug("LaunchAppComponent : clearFileProviderFolder() :  deleting file : %s", list[x]);
							} catch (Exception ex) {
								mLogger_.debug("LaunchAppComponent : clearFileProviderFolder() :  deleting file : %s : exception %s", list[x], ex);
							}
						}
					}
					mLogger_.debug("LaunchAppComponent : clearFileProviderFolder() : clearing file provider folder content...done");
				}
			}
		} catch (Exception ex) {
			mLogger_.error("LaunchAppComponent : clearFileProviderFolder() : exception %s", ex);
			mLogger_.error( ex );
		}
		mLogger_.debug("LaunchAppComponent : clearFileProviderFolder() : end");
	}

	/**
	 * Reads to/cc/bcc arrays, subject, body, html and attachments from the JSON and opens a
	 * chooser for ACTION_SEND_MULTIPLE. It returns true or throws; ignoreAttachmentErrors defaults
	 * to true, so a bad attachment is dropped rather than failing the email.
	 */
	private boolean sendEmail(JSONObject json) throws Exception {
		mLogger_.debug("LaunchAppComponent : sendEmail() : begin");

		// Create the new Intent using the 'Send multiple' action.
		Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

		emailIntent.setType("message/rfc822");

		boolean ignoreError = json.optBoolean("ignoreAttachmentErrors", true);


		JSONArray sendTo =  json.optJSONArray("to");

		if(sendTo!=null && sendTo.length()>0) {
			String[] destination = new String[sendTo.length()];
			for(int y=0; y<sendTo.length(); y++) {
				destination[y] = sendTo.optString(y);
			}

			emailIntent.putExtra(Intent.EXTRA_EMAIL, destination);
		}

		JSONArray sendCc =  json.optJSONArray("cc");

		if(sendCc!=null && sendCc.length()>0) {
			String[] destination = new String[sendCc.length()];
			for(int y=0; y<sendCc.length(); y++) {
				destination[y] = sendCc.optString(y);
			}
			emailIntent.putExtra( Intent.EXTRA_CC, destination);
		}

		JSONArray sendBcc =  json.optJSONArray("bcc");

		if(sendBcc!=null && sendBcc.length()>0) {
			String[] destination = new String[sendBcc.length()];
			for(int y=0; y<sendBcc.length(); y++) {
				destination[y] = sendBcc.optString(y);
			}
			emailIntent.putExtra(Intent.EXTRA_BCC, destination);
		}

		emailIntent.putExtra(Intent.EXTRA_SUBJECT, json.optString("subject"));

		String htmlEmailText = json.optString("body");
		boolean htmlTxtFlag=json.optBoolean("html",false);
		mLogger_.debug( "LaunchAppComponent : sendEmail() : body : " + htmlEmailText);

		// With html set the MIME type becomes text/html; a body containing no double quote is
		// converted with Html.fromHtml and sent as styled text.
		if(htmlTxtFlag) {
			String[] temp = htmlEmailText.split("\"");

			emailIntent.setType("text/html");
			if(temp!=null && temp.length>=2) {
				mLogger_.debug( "LaunchAppComponent : sendEmail() : temp : "+temp[0] +" : " + temp[1] +" : " + (temp.length>2 ? temp[2] : ""));
				mLogger_.debug( "LaunchAppComponent : sendEmail() : temp : " + Arrays.toString(temp));
				mLogger_.debug( "LaunchAppComponent : sendEmail() : setting body as html...");
				emailIntent.putExtra(Intent.EXTRA_TEXT,  temp[1]);
			} else {
				Spanned s = Html.fromHtml(htmlEmailText);

				mLogger_.debug( "LaunchAppComponent : sendEmail() : setting body as Spanned html...");
				emailIntent.putExtra(Intent.EXTRA_TEXT,  s);
			}

			mLogger_.debug( "LaunchAppComponent : sendEmail() : setting body as html...done");
		} else {
			mLogger_.debug( "LaunchAppComponent : sendEmail() : setting body as plain text...");
			emailIntent.putExtra(Intent.EXTRA_TEXT,  htmlEmailText);
			mLogger_.debug( "LaunchAppComponent : sendEmail() : setting body as plain text...");
		}

		// Each attachment object gives either a src path read through the application context or
		// inline Base64 "data", plus optional fileName, contentType and emailAs; every file is
		// copied to the staging folder and shared as a content URI.
		ArrayList<Uri> attachments = new ArrayList<Uri>();
		JSONArray attachmentJsonAryay = json.optJSONArray("attachments");

		if(attachmentJsonAryay!=null && attachmentJsonAryay.length()>0) {

			for(int i=0; i<attachmentJsonAryay.length(); i++) {

				JSONObject input = attachmentJsonAryay.optJSONObject(i);

				if(input!=null) {
					try {
						String resName = input.optString("src", null);
						String fileName = input.optString("fileName", null);
						String contentType = input.optString("contentType", null);
						String emailAs = input.optString("emailAs", null);

						// The name defaults to the last segment of src; inline data without a
						// fileName leaves it null, and new File(folder, null) then throws, which
						// drops the attachment or fails the email depending on ignoreError.
						if(fileName==null) {
							fileName = getFileName(resName);
						}


						boolean isData = false;
						String fileData = null;

						// A non-blank src always wins over inline data; when both are blank,
						// isData stays false and contentBuffer stays null.
						if(resName==null || resName.trim().length()<=0) {
							fileData = input.optString("data");
							if(fileData!=null && fileData.trim().length()>0) {
								isData = true;
							}
						} else {
							isData = false;
							fileData = resName;
						}

						byte[] contentBuffer = null;
						Activity act = Application.getContext();

						File folder = getFileProviderFolder();

						mLogger_.debug("LaunchAppComponent : sendEmail() : provider.folder = %s", folder);

						if(isData) {
							// Read as Base64
							int idx = fileData.lastIndexOf(',');

							if(idx!=-1) {
								fileData = fileData.substring(idx+1);
							}

							contentBuffer = Base64.decode(fileData, Base64.DEFAULT);
						} else if(fileData!=null && fileData.trim().length()>0) {
							ByteArrayOutputStream buffer = new ByteArrayOutputStream();
							InputStream inputStream = mAppContext_.readFile(fileData, null, mLogger_);
							final int BUFFER_SIZE = 1024;
							byte[] buffer1 = new byte[BUFFER_SIZE];
							int readCount = 0;

							// Copies the stream in 1 KB chunks until read returns 0 or -1.
							while ((readCount = inputStream.read(buffer1)) > 0) {
								buffer.write(buffer1, 0, readCount);
							}

							buffer.flush();
							contentBuffer = buffer.toByteArray();
							buffer.close();
						}


						// Convert to pdf if necessary.

						if(emailAs!=null && emailAs.trim().length()>0) {
							fileName = getFileName(emailAs);
							mLogger_.debug( "ObveRix : sendEmail() : emailAs=%s  input.contentType=%s", fileName, contentType);

							if(fileName.trim().endsWith(".pdf") || fileName.trim().endsWith(".PDF")) {

								if((contentType!=null && imageContentType.contains(contentType))) {
									// Convert to pdf
									mLogger_.debug( "ObveRix : sendEmail() :  converting image to pdf file...");

									// A buffer that is not a decodable image gives null and is
									// turned into an explicit exception instead of being written
									// as a broken PDF.
									Bitmap bmp = BitmapFactory.decodeByteArray(contentBuffer, 0, contentBuffer.length);
									if(bmp==null) {
										throw new Exception("Invalid image file. Unable to decode the file.");
									}
									contentBuffer = convertImageToPdf(Application.getContext(), bmp, contentType);

									mLogger_.debug( "ObveRix : sendEmail() :  converting image to pdf file...done");
								} else {
									mLogger_.debug("ObveRix : sendEmail() :  saving original pdf file as is.");
								}
							}
						}

						mLogger_.debug("ObveRix : sendEmail() :  saving onto content provider folder...");
						// resolveInFolder throws for names that escape the staging folder, such as
						// a fileName starting with "../".
						File file = resolveInFolder(folder, fileName);
						FileOutputStream outs = new FileOutputStream(file);
						outs.write(contentBuffer);
						outs.flush();
						outs.close();

						mLogger_.debug("ObveRix : sendEmail() :  saving onto content provider folder...done");

						String  authority = PropertyReader.getProperty(FILE_PROVIDER_AUTHORITY);

						// Without an authority no content URI can be made; with the default
						// ignoreError the file is written but left out of the email.
						if(authority==null || authority.trim().length()<=0)	 {
							mLogger_.error( "LaunchAppComponent : doProcessEvent() : Failed to perform email attachment as 'file.provider.authority' property is missing in CuemeConfigurator properties.");
							if(!ignoreError) {
								throw new Exception("Failed to perform email attachment as 'file.provider.authority' property is missing in CuemeConfigurator properties.");
							}
						} else {
							mLogger_.debug( "LaunchAppComponent : sendEmail() : attaching file : %s ...", file.getName());
							Uri contentUri = FileProvider.getUriForFile(act,authority, file);
							attachments.add(contentUri);

							mLogger_.debug( "LaunchAppComponent : sendEmail() : attaching file : %s ...done", file.getName());
						}
					} catch (Exception ex) {
						mLogger_.error( "LaunchAppComponent : doProcessEvent()#email : email attachment exception : %s", ex);
						mLogger_.error( ex );
						if(!ignoreError) {
							throw ex;
						}
					}
				}
			}
		}


		// EXTRA_STREAM is set even when the list is empty, and the chooser lets the user pick the
		// mail app.
		emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);

		Application.getContext().startActivity(Intent.createChooser(emailIntent, "Compose email..."));

		mLogger_.debug("LaunchAppComponent : sendEmail() : end");
		return true;
	}

	/**
	 * Tries two intents in turn: ACTION_SENDTO with an smsto: URI and sms_body, started only if
	 * some activity resolves it, then an ACTION_VIEW fallback for the messaging app. It throws
	 * only when both fail, preferring the last caught exception, and otherwise returns true.
	 */
	private boolean sendSmsIntent(String targetName, JSONObject smsData) throws Exception {
		mLogger_.debug("LaunchAppComponent : sendSmsIntent() : begin");


		if(smsData==null) {
			throw new Exception("Invalid data, empty/null.");
		}

		Exception exp = null;


		String phone = smsData.optString("to", null);
		if(phone==null || phone.trim().length()<0) {
			throw new Exception("Invalid data, sms 'to' phone number is missing.");
		}

		String message =  smsData.optString("message");
		if(message==null || message.trim().length()<=0) {
			throw new Exception("Invalid data, sms 'message' is empty/null.");
		}

		// When set, the first intent is limited to that package; if the package is not installed
		// nothing resolves and the fallback intent is tried.
		String targetAppPackageName = smsData.optString("targetAppPackageName", null);

		boolean success = false;

		// The delegate activity is preferred for starting the first intent and for its
		// PackageManager.
		Activity activity =  Application.getDelegateContext();
		if(activity==null) {
			activity = Application.getContext();
		}

		PackageManager packageManager = activity.getPackageManager();

		try {
			Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone));

			smsIntent.putExtra("sms_body", message);
			if (targetAppPackageName != null) {
				smsIntent.setPackage(targetAppPackageName);
			}

			if (smsIntent.resolveActivity(packageManager) != null) {
				mLogger_.debug("LaunchAppComponent : sendSmsIntent()#1 :  composing sms...");
				activity.startActivity(smsIntent);
				mLogger_.debug("LaunchAppComponent : sendSmsIntent()#1 :  composing sms...done");

				success = true;
			} else {
				mLogger_.debug("LaunchAppComponent : sendSmsIntent()#1 :  composing sms...no resolver for ACTION_SEND intent");
				success = false;
			}
		} catch (Exception ex) {
			mLogger_.error("LaunchAppComponent : sendSmsIntent()#1 :  composing sms...exception %s", ex);
			exp = ex;
		}

		if(!success) {
			// Attempt another method...
			try {
				mLogger_.debug("LaunchAppComponent : sendSmsIntent()#2 :  composing sms...");

				// setType clears the data set just before it, so this intent carries the number
				// only through the address extra and the text through EXTRA_TEXT.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("sms:"));
				intent.setType("vnd.android-dir/mms-sms");
				intent.putExtra("android.intent.extra.TEXT",message);
				intent.putExtra("address",phone);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Application.getContext().startActivity(intent);
				success = true;

				mLogger_.debug("LaunchAppComponent : sendSmsIntent()#2 :  composing sms...done");
				success = true;
			} catch (Exception ex) {
				exp = ex;
				mLogger_.error("LaunchAppComponent : sendSmsIntent()#2 :  composing sms...exception %s", ex);
			}
		}

		if(!success) {
			throw  exp!=null ? exp : new Exception("Failed to compose sms, no intent resolver found.");
		}

		return true;
	}


	/**
	 * Prints a PDF through the system print service or an image through LaunchAppPrintHelper,
	 * taking the source from src or inline Base64 "data" as sendEmail does. Options are scale (0,
	 * 1 or 2), monochrome and portrait; unsupported content throws before any file is read.
	 */
	private boolean printFile(JSONObject input) throws Exception {
		mLogger_.debug("LaunchAppComponent : print() : begin");
		InputStream inputStream = null;

		String resName = input.optString("src", null);
		String fileName = input.optString("fileName", null);
		String contentType = input.optString("contentType", null);

		int scale = input.optInt("scale", 0);
		boolean monochrome = input.optBoolean("monochrome", false);
		boolean orientation = input.optBoolean("portrait", false);

		if(fileName==null) {
			fileName = getFileName(resName);
		}

		boolean isPdf = false;
		boolean isImage = false;

		String lowerFileName = fileName!=null ? fileName.trim().toLowerCase() : "";

		// Classification order is content type containing "pdf" (any case), then an exact image
		// type, then the file name's extension: contentType null with fileName "Report.PDF" is
		// treated as a PDF, while "doc.txt" throws.
		if(contentType!=null && contentType.trim().toLowerCase().contains("pdf")) {
			isPdf = true;
		} else if(contentType!=null && imageContentType.contains(contentType)) {
			isImage = true;
		} else if(fileName!=null && lowerFileName.endsWith(".pdf")) {
			isPdf = true;
		} else if(fileName!=null && (lowerFileName.endsWith(".jpg") || lowerFileName.endsWith(".jpeg") || lowerFileName.endsWith(".png") || lowerFileName.endsWith(".bmp") || lowerFileName.endsWith(".gif"))) {
			isImage = true;
		}

		if(!isPdf && !isImage) {
			throw new Exception("Invalid file contentType, printing is supported for images/pdf documents for now.");
		}

		boolean isData = false;
		String fileData = null;

		// Without a src the inline data is used; if both are empty, inputStream stays null and the
		// check below throws.
		if(resName==null || resName.trim().length()<=0) {
			fileData = input.optString("data");
			if(fileData!=null && fileData.trim().length()>0) {
				isData = true;
			}
		} else {
			isData = false;
			fileData = resName;
		}

		if(isData) {
			// Read as Base64
			int idx = fileData.lastIndexOf(',');
			if(idx!=-1) {
				fileData = fileData.substring(idx+1);
			}

			byte[] bytes = Base64.decode(fileData, Base64.DEFAULT);
			inputStream =  new ByteArrayInputStream(bytes);
		} else if(fileData!=null && fileData.trim().length()>0) {
			inputStream = mAppContext_.readFile(fileData, null, mLogger_);
		}


		if(inputStream==null) {
			throw new Exception("Failed to read src file " + fileData);
		}

		// The job is named with the full file name while PrintPdfAdapter gets the name without its
		// extension; default print attributes are used. The method returns as soon as the print
		// dialog is requested.
		if(isPdf) {
			// Print file using android print api
			if(fileName==null) {
				fileName = "document";
			}
			// stripFileExtension cuts at the first dot, so "report.v2.pdf" becomes "report".
			String newFileName = stripFileExtension(fileName);
			Context context = Application.getContext();
			PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
			PrintDocumentAdapter printAdapter = new PrintPdfAdapter(newFileName, inputStream);

			PrintAttributes.Builder builder = new PrintAttributes.Builder() ;
			printManager.print(fileName, printAdapter, builder.build());
			return true;
		} else if(isImage) {
			// The stream is fully decoded and closed before printing; a null bitmap means the
			// bytes were not a supported image.
			Bitmap bmp = BitmapFactory.decodeStream(inputStream);
			inputStream.close();

			if(bmp==null) {
				throw new Exception("Failed to read image file Null/empty");
			}

			// The helper is built with the delegate activity; scale values other than the three
			// known ones leave its default scale mode, and the monochrome and portrait options
			// pass fixed codes to it only when true.
			LaunchAppPrintHelper helper = new LaunchAppPrintHelper(Application.getDelegateContext());
			if(scale==PRINT_SCALE_NONE) {
				helper.setScaleMode(PRINT_SCALE_NONE);
				mLogger_.debug("LaunchAppComponent : print() : set scale mode to 'SCALE_MODE_NONE'.");
			} else if(scale==PRINT_SCALE_FIT) {
				helper.setScaleMode(PRINT_SCALE_FIT);
				mLogger_.debug("LaunchAppComponent : print() : set scale mode to 'SCALE_MODE_FIT'.");
			} else if(scale==PRINT_SCALE_FILL) {
				helper.setScaleMode(PRINT_SCALE_FILL);
				mLogger_.debug("LaunchAppComponent : print() : set scale mode to 'SCALE_MODE_FIT'.");
			}

			if(monochrome) {
				helper.setColorMode(1);
				mLogger_.debug("LaunchAppComponent : print() : set color mode to 'COLOR_MODE_MONOCHROME'.");
			}

			if(orientation) {
				helper.setOrientation(2);
				mLogger_.debug("LaunchAppComponent : print() : set color orientation to 'ORIENTATION_PORTRAIT'.");
			}


			helper.printBitmap("Printing "+ fileName + "...", bmp);
		}

		mLogger_.debug("LaunchAppComponent : print() : end");
		return true;
	}

	/**
	 * Checks that the URL is http(s), builds a browser-tab intent through the custom tab manager,
	 * and hands it to the tab management activity, which is started for result. openBrowserSuccess
	 * is raised at once; browserClosed and, for close requests, closeBrowserSuccess come later
	 * from the result callback.
	 */
	private boolean openBrowser(final String target, JSONObject input) throws Exception {
		mLogger_.debug("LaunchAppComponent : openBrowser() : begin");

		String url = input.optString("url", null);
		if(url==null || url.trim().length()==0) {
			throw new Exception("Invalid url empty/null.");
		}

		url = url.trim();

		mLogger_.debug( "LaunchAppComponent : openBrowser() : url="+url);

		if((!url.toLowerCase().startsWith("http://")) && !(url.toLowerCase().startsWith("https://"))) {
			throw new Exception("Invalid url. Url must be a valid HTTP(S) url.");
		}

		// The toolbar object is optional; showTitle defaults to false and backgroundColor to the
		// theme colour.
		JSONObject toolbar = input.optJSONObject("toolbar");
		if(toolbar==null) {
			toolbar = new JSONObject();
		}

		boolean showTitle = toolbar.optBoolean("showTitle", false);
		String bgColor = toolbar.optString("backgroundColor", null);

		Activity context = Application.getContext();

		if(mCustomTabManager_==null) {
			mCustomTabManager_ = new CuemeCustomTabManager(context, mLogger_);
		}

		Uri uri = Uri.parse(url);
		CuemeCustomTabsIntent.Builder customTabsIntentBuilder = mCustomTabManager_.createTabBuilder(uri);
		customTabsIntentBuilder.setShowTitle(showTitle);

		// Color.parseColor accepts forms like "#RRGGBB", "#AARRGGBB" or a colour name; an invalid
		// value is only logged and the toolbar keeps the builder's default colour.
		if(bgColor!=null) {
			try {
				customTabsIntentBuilder.setToolbarColor(Color.parseColor(bgColor));
			}catch (Exception ex) {
				mLogger_.error("LaunchAppComponent : openBrowser() : setting custom background color failed : exception " +ex.toString());
			}catch (Error er) {
				mLogger_.error("LaunchAppComponent : openBrowser() : setting custom background color failed : error " +er.toString());
			}
		} else {
			// Using color from the app theme
			try {
				customTabsIntentBuilder.setToolbarColor(getAppPrimaryColor(context));
			} catch (Exception ex) {
				mLogger_.error("LaunchAppComponent : openBrowser() : setting default app theme background color failed : exception " +ex.toString());
			} catch (Error er) {
				mLogger_.error("LaunchAppComponent : openBrowser() : setting default app theme background color failed : error " +er.toString());

			}
		}

		CuemeCustomTabsIntent customTabsIntent = customTabsIntentBuilder.build();

		// The inner tab intent is pinned to a single browser package and carries the same URI as
		// data.
		Intent intentToOpenChrome = customTabsIntent.intent;
		intentToOpenChrome.setPackage("com.android.chrome");
		intentToOpenChrome.setData(uri);


		// The management activity is loaded by class name; if it is absent, ClassNotFoundException
		// reaches the caller and becomes openBrowserFail.
		Intent intent = new Intent(context, Class.forName("com.cydara.mmi.gui.CustomTabManagementActivity"));

		// SINGLE_TOP with CLEAR_TOP lets an already running management activity receive the
		// request instead of a second copy being stacked.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("customTabIntent", intentToOpenChrome);
		intent.putExtra("openRequest", true);
		intent.putExtra("targetName", target);


		// This callback does not check the request code; it reads targetName, closeRequest and
		// closeRequestTargetName from the result extras, defaulting to null and false when the
		// result has none.
		Application.startActivityForResult(intent, RC_OPEN_BROWSER, new ICuemeStartActivityForResultCallback() {
			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data) {
				mLogger_.debug( "LaunchAppComponent : openBrowser()#onActivityResult  : begin");
				Bundle extras = null;
				String targetName = null;
				boolean closeRequest = false;
				String closeRequestTargetName = null;

				if(data!=null && (extras=data.getExtras())!=null) {
					targetName = extras.getString("targetName",null);
					closeRequest = extras.getBoolean("closeRequest",false);
					closeRequestTargetName = extras.getString("closeRequestTargetName",null);
				}

				mLogger_.debug( "LaunchAppComponent : openBrowser()#onActivityResult : targetName="+ targetName + " custom tab closed.");
				// A close requested through closeBrowser is reported as "Canceled."; any other
				// return is treated as the user closing the tab.
				String msg = closeRequest ? "Canceled." : "User closed the browser";

				raiseIMEvent(S_EventBrowserClosed, targetName, msg);

				if(closeRequest) {
					mLogger_.debug("LaunchAppComponent : openBrowser()#onActivityResult : closeBrowser request success closeRequestTargetName="+closeRequestTargetName);
					raiseIMEvent(S_EventCloseBrowserSuccess, closeRequestTargetName, "Success");
				}

				mLogger_.debug( "LaunchAppComponent : openBrowser()#onActivityResult  : end");
			}
		});


		// Raised as soon as the management activity has been asked to start, before the page is
		// shown.
		raiseIMEvent(S_EventOpenBrowserSuccess, target, "success");

		return true;
	}

	/**
	 * Sends a closeRequest with this target to the management activity. Its callback raises
	 * browserClosed for the tab's target when one is returned and always raises
	 * closeBrowserSuccess for the requester, possibly with a null target.
	 */
	private boolean closeBrowser(final String target) throws Exception {
		mLogger_.debug( "LaunchAppComponent : closeBrowser() : begin");

		Activity context = Application.getContext();
		Intent intent = new Intent(context, Class.forName("com.cydara.mmi.gui.CustomTabManagementActivity"));

		intent.putExtra("closeRequest", true);
		intent.putExtra("closeRequestTargetName", target);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		Application.startActivityForResult(intent, RC_CLOSE_BROWSER, new ICuemeStartActivityForResultCallback() {
			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data) {
				mLogger_.debug("LaunchAppComponent : closeBrowser()#onActivityResult  : begin");
				Bundle extras = null;
				String targetName = null;
				String closeRequestTargetName = null;

				if(data!=null && (extras=data.getExtras())!=null) {
					targetName = extras.getString("targetName",null);
					closeRequestTargetName = extras.getString("closeRequestTargetName",null);
				}

				if(targetName!=null) {
					mLogger_.debug("LaunchAppComponent : closeBrowser()#onActivityResult : targetName="+targetName + " custom tab closed.");
					raiseIMEvent(S_EventBrowserClosed, targetName, "Canceled");
				}

				mLogger_.debug("LaunchAppComponent : closeBrowser()#onActivityResult : closeRequestTargetName="+closeRequestTargetName + ". raising closeBrowserSuccess event.");

				raiseIMEvent(S_EventCloseBrowserSuccess, closeRequestTargetName, "Success");

				mLogger_.debug( "LaunchAppComponent : closeBrowser()#onActivityResult  : end");
			}
		});

		mLogger_.debug( "LaunchAppComponent : closeBrowser() : end");
		return true;
	}


	/**
	 * Reports for each {"url": ...} object which activities can handle it, producing {"url",
	 * "support", "supportedApps", "error"} entries. Array items that are not objects produce no
	 * entry, while an object without a url produces one with support false.
	 */
	private JSONArray getLaunchSupport(final String target, String pEventData) throws Exception {
		mLogger_.debug( "LaunchAppComponent : getLaunchSupport() : begin");

		Context context = Application.getContext();

		if(pEventData==null || pEventData.trim().equals("")) {
			throw new Exception("Invalid data empty/null.");
		}

		// Text that is not a JSON array throws here, and an empty array throws just below; both
		// become getLaunchSupportError.
		JSONArray urls = new JSONArray(pEventData);

		if(urls.length()<=0) {
			throw new Exception("Invalid json data.");
		}

		PackageManager pm = context.getPackageManager();

		JSONArray resData = new JSONArray();

		for(int i = 0; i<urls.length(); i++) {
			JSONObject input = urls.optJSONObject(i);

			if(input!=null) {
				JSONObject output = new JSONObject();

				try {
					String url = input.optString("url", null);

					if(url!=null) {
						output.putOpt("url", url);

						boolean support = false;

						mLogger_.debug( "LaunchAppComponent : getLaunchSupport() :  checking url=%s", url);

						Intent intent = null;
						// "intent:" URIs are parsed into full intents with URI_INTENT_SCHEME; any
						// other URL is probed as ACTION_VIEW on that data, e.g. "tel:123" lists
						// the dialer apps.
						if(url.trim().startsWith("intent:")) {
							intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
						} else {
							intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(url));
						}



						// Flags 0 means every matching activity is listed, not only default ones;
						// on newer Android versions the list is also limited by the app's package
						// visibility.
						List<ResolveInfo> list = pm.queryIntentActivities(intent,  0);

						if(list.size()>0) {
							JSONArray apps = new JSONArray();
							support = true;

							for(int ri=0; ri<list.size(); ri++) {
								ResolveInfo rinfo = list.get(ri);

								if(rinfo!=null) {
									JSONObject appJson = new JSONObject();

									// Each app entry carries the package name, with isService set
									// when the match is a service, plus isDefault, label,
									// preferredOrder and priority from the ResolveInfo.
									if(rinfo.activityInfo!=null) {
										appJson.putOpt("package", rinfo.activityInfo.packageName);
									} else if(rinfo.serviceInfo!=null) {
										appJson.putOpt("isService", true);
										appJson.putOpt("package", rinfo.serviceInfo.packageName);
									}

									appJson.putOpt("isDefault", rinfo.isDefault);
									appJson.putOpt("label", rinfo.loadLabel(pm));
									appJson.putOpt("preferredOrder", rinfo.preferredOrder);
									appJson.putOpt("priority", rinfo.priority);

									apps.put(appJson);
								}
							}

							output.putOpt("supportedApps", apps);
						}
						output.putOpt("support", support);
					} else {
						output.putOpt("support", false);
						output.putOpt("error", "Invalid url empty/null");
					}

				} catch (Exception ex) {
					output.putOpt("support", false);
					output.putOpt("error", ex.getMessage());
				} finally {
					resData.put(output);
				}
			}
		}

		mLogger_.debug( "LaunchAppComponent : getLaunchSupport() : end");
		return resData;
	}

	/**
	 * Structured error record with a numeric code, a short machine-readable message and a
	 * description, turned into JSON for fail payloads. The General instances are shared statics,
	 * so callers vary the description through toJson(String) instead of creating new records.
	 */
	static class LaunchAppComponentException extends  Exception {
		static final String KEY_ERROR_CODE = "errorCode";
		static final String KEY_ERROR_MESSAGE = "errorMessage";
		static final String KEY_ERROR_DESCRIPTION = "errorDescription";

		private static final long serialVersionUID = 1L;

		public final int errorCode;
		public final String errorMessage;
		public final String errorDescription;

		public LaunchAppComponentException(int errorCode, String errorMessage, String errorDescription, Throwable cause) {
			super(errorDescription, cause);

			this.errorCode = errorCode;
			this.errorMessage = errorMessage;
			this.errorDescription = errorDescription;
		}

		public JSONObject toJson() {
			JSONObject json = new JSONObject();

			try {
				json.putOpt(KEY_ERROR_CODE, errorCode);
				json.putOpt(KEY_ERROR_MESSAGE, errorMessage);
				json.putOpt(KEY_ERROR_DESCRIPTION, errorDescription);
			} catch (Exception ex) {
				// Dummy
			}

			return json;
		}

		/**
		 * A null description falls back to the stored one: SHOW_APP_SETTINGS_ERROR.toJson(null)
		 * gives {"errorCode":1005, "errorMessage":"settings_error", "errorDescription":"show app
		 * settings error"}.
		 */
		public JSONObject toJson(String errorDescription) {
			JSONObject json = new JSONObject();

			try {
				json.putOpt(KEY_ERROR_CODE, errorCode);
				json.putOpt(KEY_ERROR_MESSAGE, errorMessage);
				json.putOpt(KEY_ERROR_DESCRIPTION, errorDescription==null ? this.errorDescription : errorDescription);
			} catch (Exception ex) {
				// Dummy
			}

			return json;
		}

		/**
		 * Adds a "request" object naming the triggering event; String and JSONObject data are kept
		 * as they are, any other type is stored as its text, and null data leaves out eventData.
		 */
		public JSONObject toJson(String errorDescription, String requestEvent, Object requestData) {
			JSONObject json = toJson(errorDescription);

			if(requestEvent!=null) {
				try {
					JSONObject request = new JSONObject();

					request.putOpt("eventName", requestEvent);
					if(requestData!=null) {
						if(requestData instanceof  String) {
							request.putOpt("eventData", (String) requestData);
						} else if(requestData instanceof JSONObject) {
							request.putOpt("eventData", (JSONObject) requestData);
						} else {
							request.putOpt("eventData", requestData + "");
						}
					}

					json.putOpt("request", request);
				} catch (Exception ex) {
					// Ignore...
				}
			}

			return json;
		}

		public String toJsonString() {
			return toJson().toString();
		}

		@Override
		public String toString() {
			// Printing the exception shows the JSON form built by toJson(), not the usual message
			// text.
			return "LaunchAppComponentException: " + toJsonString();
		}

		private static LaunchAppComponentException componentEx(int errorCode, String errorMessage, String errorDescription) {
			return new LaunchAppComponentException(errorCode, errorMessage, errorDescription, null);
		}

		/**
		 * Predefined records with codes 1000 to 1007 plus 8888 and 9999; the two settings errors
		 * share "settings_error" and differ only by code and description.
		 */
		static final class General {
			public static final LaunchAppComponentException INVALID_EVENT_TARGET = componentEx(1000, "invalid_event_target", "Invalid event target");
			public static final LaunchAppComponentException INVALID_EVENT_DATA = componentEx(1001, "invalid_event_data", "Invalid event data.");
			public static final LaunchAppComponentException SDK_ERROR = componentEx(1002, "sdk_error", "SDK error.");
			public static final LaunchAppComponentException PRINT_ERROR = componentEx(1003, "print_error", "print error");
			public static final LaunchAppComponentException EMAIL_ERROR = componentEx(1004, "email_error", "Email error.");
			public static final LaunchAppComponentException SHOW_APP_SETTINGS_ERROR = componentEx(1005, "settings_error", "show app settings error");
			public static final LaunchAppComponentException SHOW_DEVICE_SETTINGS_ERROR = componentEx(1006, "settings_error", "show device settings error");
			public static final LaunchAppComponentException SHOW_REQUEST_REVIEW_ERROR = componentEx(1007, "request_review_error", "Showing app review error");


			public static final LaunchAppComponentException PERMISSIONS_ERROR = componentEx(8888, "permission_error", "User denied requested permissions.");
			public static final LaunchAppComponentException UNKNOWN_ERROR = componentEx(9999, "unknown_error", "unknown error.");
		}
	}


	/**
	 * The component keeps no per-screen state, so lifecycle changes need no work; onSaveState
	 * returns null and onRestoreState reports that nothing was restored.
	 */
	@Override
	public void onContainerBackground() throws Exception {
		// Dummy method
	}

	@Override
	public void onContainerForeground() throws Exception {
		// Dummy method
	}

	@Override
	public void onApplicationForeground() throws Exception {
		// Dummy method
	}

	@Override
	public void onApplicationBackground() throws Exception {
		// Dummy method
	}

	@Override
	public JSONObject onSaveState() throws Exception {
		// No state to keep
		return null;
	}

	@Override
	public boolean onRestoreState(Hashtable<String, Object> pState, JSONObject pSavedState) throws Exception {
		// No state to restore
		return false;
	}

	/**
	 * Resolves the theme's colorAccent attribute: the platform attribute from Lollipop on,
	 * otherwise an app-defined attribute found by name. If the theme does not define it,
	 * typedValue.data stays 0, which is a fully transparent colour.
	 */
	private static int getAppPrimaryColor(Context context) {
		int colorAttr;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			colorAttr = android.R.attr.colorAccent;
		} else {
			colorAttr = context.getResources().getIdentifier("colorAccent", "attr", context.getPackageName());
		}

		TypedValue typedValue = new TypedValue();
		Resources.Theme theme = context.getTheme();
		theme.resolveAttribute(colorAttr, typedValue, true);
		return typedValue.data;
	}

	/**
	 * Draws the bitmap on a single PDF page of the same width and height, one unit per pixel, over
	 * a white fill so transparent images get a white background, and returns the serialized
	 * document. The bitmap is recycled in finally, so the caller must not use it afterwards.
	 */
	private byte[] convertImageToPdf(Context context, Bitmap bmp, String contentType) throws Exception {
		PdfDocument pdfDocument = null;
		Paint myPaint = null;

		try {
			pdfDocument = new PdfDocument();
			PdfDocument.PageInfo myPageInfo = new PdfDocument.PageInfo.Builder(bmp.getWidth(), bmp.getHeight(), 1).create();
			PdfDocument.Page myPage = pdfDocument.startPage(myPageInfo);
			Canvas canvas = myPage.getCanvas();
			myPaint = new Paint();

			// To have white background when saving image with transparent background eg. png, gif

			myPaint.setColor(Color.parseColor("#ffffff"));

			canvas.drawPaint(myPaint);
			// Scaling to the bitmap's own size keeps its dimensions; the result replaces bmp, so
			// the finally block recycles the bitmap that was drawn.
			bmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth(), bmp.getHeight(), true);

			myPaint.setColor(Color.BLACK);

			canvas.drawBitmap(bmp, 0, 0, null);
			pdfDocument.finishPage(myPage);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The document is written fully to memory before the page resources are released in
			// finally.
			pdfDocument.writeTo(baos);

			mLogger_.debug("LaunchAppComponent : convertImageToPdf() : end");
			return baos.toByteArray();
		} catch (Exception ex) {
			mLogger_.debug("LaunchAppComponent : convertImageToPdf() : exception " + ex);
			throw ex;
		} finally {
			if(bmp!=null) {
				try {
					bmp.recycle();
				} catch (Exception ex) {
					// Dummy
				}
			}

			if(myPaint!=null) {
				try {
					myPaint.reset();
				} catch (Exception ex) {
					// Dummy
				}
			}

			if(pdfDocument!=null) {
				try {
					pdfDocument.close();
				} catch (Exception ex) {
					// Dummy
				}
			}


			try {
				System.gc();
			} catch (Exception ex) {
				// Dummy
			}
		}
	}

	private static String getFileName(String resName) {
		String fileName = null;

		if(resName!=null && resName.trim().length()>0) {
			fileName = resName;
			if(fileName.endsWith("/")) {
				fileName = fileName.substring(0, fileName.length() - 1);
			}

			int idx = fileName.lastIndexOf('/');
			if(idx!=-1) {
				fileName = fileName.substring(idx+1);
			}
		}

		return fileName;
	}

	/**
	 * Builds the file and rejects it unless its canonical path stays inside the folder's canonical
	 * path: "../other/x" is refused. The separator appended to the base stops a sibling such as
	 * ".../shared2/x" from passing as inside ".../shared"; a null folder means the working
	 * directory.
	 */
	private static File resolveInFolder(File folder, String fileName) throws IOException {
		File file = new File(folder, fileName);
		String basePath = (folder != null ? folder : new File("")).getCanonicalPath();
		if(!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		if(!file.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Invalid file name : " + fileName);
		}
		return file;
	}

	/**
	 * Takes the base name and cuts at the first dot, but only when the dot is not the first
	 * character, so ".hidden" stays whole; input must be non-blank, because a null base name would
	 * throw.
	 */
	private static String stripFileExtension(String fileName) {
		String newFileName = getFileName(fileName);
		int dot = newFileName.indexOf('.');
		if(dot>0) {
			newFileName = newFileName.substring(0, dot);
		}

		return newFileName;
	}

	/**
	 * Accepts a bare URL: spreadsheet links starting with "http" are downloaded and opened
	 * locally, "intent:" URIs are parsed and started, and anything else is opened as ACTION_VIEW.
	 * Null or blank input throws, which the launch case turns into didLaunchFail.
	 */
	private boolean launchApp(String url, Context context) throws Exception {
        mLogger_.debug( "LaunchAppComponent : launchApp() :  begin : url=" +url);
        boolean success  = true;

        if(url == null || url.trim().equals("")) {
            mLogger_.error( "LaunchAppComponent : launchApp() : Invalid launchUri=%s", url);
            throw new Exception("Invalid launchUrl : "+url);
        }


        mLogger_.debug( "LaunchAppComponent : launchAppJson()#url :  %s", url);
        // The "http" prefix check is case-sensitive and the suffixes are checked with
        // StringUtil.endsWith, so a URL ending in "x.xlsx?dl=1" takes the normal view path.
        if(url!=null && url.startsWith("http") && (StringUtil.endsWith(url, "xls") || StringUtil.endsWith(url, "xlsx") || StringUtil.endsWith(url, "xlsm") || StringUtil.endsWith(url, "xlt") || StringUtil.endsWith(url, "xltm") || StringUtil.endsWith(url, "xltx") || StringUtil.endsWith(url, "xlm"))) {

            return launchExternalExcelApp(url,null, context);
        }

        if (url.trim().startsWith("intent:")) {
        	mLogger_.debug("LaunchAppComponent : launchApp() :  launching intent url...");

            // Intent.parseUri throws for a malformed URI, which reaches the launch case's catch.
            Intent i = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            if(i!=null){
                context.startActivity(i);
            } else {
                success = false;
            }
            mLogger_.debug("LaunchAppComponent : launchApp() :  launching intent url...done");
        } else {
            mLogger_.debug("LaunchAppComponent : launchApp() :  launching url...");
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            context.startActivity(i);
            mLogger_.debug("LaunchAppComponent : launchApp() :  launching url...done");
        }

        mLogger_.debug( "LaunchAppComponent : launchApp() :  end");
        return success;
    }

	/**
	 * Shares the url as plain text with title as subject, defaulting to the url itself; optional
	 * string extras are copied onto the intent. Package names listed in "target" that match an
	 * activity able to receive the share are put at the front of the chooser, sorted by label.
	 */
	private boolean shareLink(JSONObject input) throws Exception  {
		mLogger_.debug( "LaunchAppComponent : shareLink() : begin");

		if(input==null) {
			throw new Exception("Invalid data empty/null");
		}

		String link = input.optString("url", null);
		if(link==null || link.trim().length()==0) {
			throw new Exception("Invalid data, sharing link is empty/null.");
		}

		String subject = input.optString("title", link);



		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		sharingIntent.putExtra(Intent.EXTRA_TEXT, link);
		sharingIntent.setType("text/plain");


		JSONObject extraInput = input.optJSONObject("extras");
		if(extraInput!=null) {
			Iterator<String> keys = extraInput.keys();
			while(keys.hasNext()) {
				String key = keys.next();
				String value = extraInput.optString(key, "");

				sharingIntent.putExtra(key, value);
			}
		}


		List<Intent> targetedShareIntents = new ArrayList<Intent>();

		PackageManager pm = Application.getContext().getPackageManager();
		// Only activities that can receive this exact share intent are candidates, so a target
		// package that cannot handle text/plain is left out.
		List<ResolveInfo> resInfos = pm.queryIntentActivities(sharingIntent, 0);

		JSONArray targetNames = input.optJSONArray("target");
		if(targetNames != null && targetNames.length()>0) {
			for(int i=0; i<targetNames.length(); i++) {
				String name = targetNames.optString(i);

				if(name != null && name.trim().length()>0) {
					// A package is matched case-insensitively after trimming; listing the same
					// package twice adds it twice, and one package with several share activities
					// yields one intent for each.
					if (!resInfos.isEmpty()) {
						for (ResolveInfo resolveInfo : resInfos) {
							String packageName = resolveInfo.activityInfo.packageName;

							if (name.trim().equalsIgnoreCase(packageName)) {
								Intent intent = new Intent();

								ComponentName componentName = new ComponentName(packageName, resolveInfo.activityInfo.name);

								intent.setComponent(componentName);
								intent.putExtra("AppName", resolveInfo.loadLabel(pm).toString());
								intent.setAction(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, link);
								intent.putExtra(Intent.EXTRA_SUBJECT, subject);
								intent.setPackage(packageName);

								targetedShareIntents.add(intent);
							}
						}
					}
				}
			}
		}

		if(!targetedShareIntents.isEmpty()) {
			// Intents are ordered by the "AppName" label stored on each, compared as plain
			// strings, so upper-case labels sort before lower-case ones.
			Collections.sort(targetedShareIntents, new Comparator<Intent>() {
				@Override
				public int compare(Intent intent1, Intent intent2) {
					String names1 = ((Intent) intent1).getStringExtra("AppName");
					String names2 = ((Intent) intent2).getStringExtra("AppName");

					return names1.compareTo(names2);
				}
			});


			// The general share intent stays the chooser's main intent; EXTRA_INITIAL_INTENTS adds
			// the targeted ones as extra choices.
			Intent intentChooser = Intent.createChooser(sharingIntent, "Share link...");
			intentChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
			Application.getContext().startActivity(intentChooser);
		} else {
			Application.getContext().startActivity(Intent.createChooser(sharingIntent, "Share link..."));
		}


		mLogger_.debug( "LaunchAppComponent : shareLink() : end");
		return true;
	}

	/**
	 * Shares a "files" array the way sendEmail handles attachments: each src or inline Base64 item
	 * is copied to the staging folder and sent as a content URI under one MIME type. Here
	 * ignoreFilesError defaults to false, so one bad file fails the whole share, and there is no
	 * conversion to PDF.
	 */
	private boolean shareFiles(JSONObject json) throws Exception {
		mLogger_.debug( "LaunchAppComponent : shareFiles() : begin");

		// A single MIME type, "image/jpeg" by default, is used for the whole set, which decides
		// which apps the chooser offers.
		String contentType = json.optString("contentType", "image/jpeg");
		String title = json.optString("title");
		boolean ignoreError = json.optBoolean("ignoreFilesError", false);

		// Create the new Intent using the 'Send multiple' action.
		Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

		shareIntent.setType(contentType);

		shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);

		ArrayList<Uri> attachments = new ArrayList<Uri>();
		JSONArray attachmentJsonAryay = json.optJSONArray("files");

		if(attachmentJsonAryay!=null && attachmentJsonAryay.length()>0) {

			for(int i=0; i<attachmentJsonAryay.length(); i++) {

				JSONObject input = attachmentJsonAryay.optJSONObject(i);

				if(input!=null) {
					try {
						String resName = input.optString("src", null);
						String fileName = input.optString("fileName", null);

						if(fileName==null) {
							fileName = getFileName(resName);
						}

						boolean isData = false;
						String fileData = null;

						if(resName==null || resName.trim().length()<=0) {
							fileData = input.optString("data");
							if(fileData!=null && fileData.trim().length()>0) {
								isData = true;
							}
						} else {
							isData = false;
							fileData = resName;
						}

						byte[] contentBuffer = null;
						Activity act = Application.getContext();

						File folder = getFileProviderFolder();

						mLogger_.debug("LaunchAppComponent : sendEmail() : provider.folder = %s", folder);

						if(isData) {
							// Read as Base64
							int idx = fileData.lastIndexOf(',');

							if(idx!=-1) {
								fileData = fileData.substring(idx+1);
							}

							contentBuffer = Base64.decode(fileData, Base64.DEFAULT);
						} else if(fileData!=null && fileData.trim().length()>0) {
							ByteArrayOutputStream buffer = new ByteArrayOutputStream();
							InputStream inputStream = mAppContext_.readFile(fileData, null, mLogger_);
							final int BUFFER_SIZE = 1024;
							byte[] buffer1 = new byte[BUFFER_SIZE];
							int readCount = 0;

							while ((readCount = inputStream.read(buffer1)) > 0) {
								buffer.write(buffer1, 0, readCount);
							}

							buffer.flush();
							contentBuffer = buffer.toByteArray();
							buffer.close();
						}


						mLogger_.debug("ObveRix : sendEmail() :  saving onto content provider folder...");
						File file = resolveInFolder(folder, fileName);
						FileOutputStream outs = new FileOutputStream(file);
						outs.write(contentBuffer);
						outs.flush();
						outs.close();

						mLogger_.debug("ObveRix : sendEmail() :  saving onto content provider folder...done");

						String  authority = PropertyReader.getProperty(FILE_PROVIDER_AUTHORITY);

						if(authority==null || authority.trim().length()<=0)	 {
							mLogger_.error( "LaunchAppComponent : doProcessEvent() : Failed to perform email attachment as 'file.provider.authority' property is missing in CuemeConfigurator properties.");
							if(!ignoreError) {
								throw new Exception("Failed to perform email attachment as 'file.provider.authority' property is missing in CuemeConfigurator properties.");
							}
						} else {
							mLogger_.debug( "LaunchAppComponent : sendEmail() : attaching file : %s ...", file.getName());
							Uri contentUri = FileProvider.getUriForFile(act,authority, file);
							attachments.add(contentUri);

							mLogger_.debug( "LaunchAppComponent : sendEmail() : attaching file : %s ...done", file.getName());
						}

					} catch (Exception ex) {
						mLogger_.error( "LaunchAppComponent : doProcessEvent()#email : email attachment exception : %s", ex);
						mLogger_.error( ex );
						if(!ignoreError) {
							throw ex;
						}
					}
				}
			}
		}

		shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);

		List<Intent> targetedShareIntents = new ArrayList<Intent>();

		PackageManager pm = Application.getContext().getPackageManager();
		// Candidates are looked up after the URIs are attached, and the targeted intents below
		// copy the same URI list and MIME type.
		List<ResolveInfo> resInfos = pm.queryIntentActivities(shareIntent, 0);

		JSONArray targetNames = json.optJSONArray("target");
		if(targetNames != null && targetNames.length()>0) {
			for(int i=0; i<targetNames.length(); i++) {
				String name = targetNames.optString(i);

				if(name != null && name.trim().length()>0) {
					if (!resInfos.isEmpty()) {
						for (ResolveInfo resolveInfo : resInfos) {
							String packageName = resolveInfo.activityInfo.packageName;

							if (name.trim().equalsIgnoreCase(packageName)) {
								Intent intent = new Intent();

								ComponentName componentName = new ComponentName(packageName, resolveInfo.activityInfo.name);

								intent.setComponent(componentName);
								intent.putExtra("AppName", resolveInfo.loadLabel(pm).toString());
								intent.setAction(Intent.ACTION_SEND_MULTIPLE);
								intent.setType(contentType);
								intent.putExtra(Intent.EXTRA_SUBJECT, title);
								intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
								intent.setPackage(packageName);

								targetedShareIntents.add(intent);
							}
						}
					}
				}
			}
		}

		if(!targetedShareIntents.isEmpty()) {
			Collections.sort(targetedShareIntents, new Comparator<Intent>() {
				@Override
				public int compare(Intent intent1, Intent intent2) {
					String names1 = ((Intent) intent1).getStringExtra("AppName");
					String names2 = ((Intent) intent2).getStringExtra("AppName");

					return names1.compareTo(names2);
				}
			});


			Intent intentChooser = Intent.createChooser(shareIntent, "Share files...");
			intentChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
			Application.getContext().startActivity(intentChooser);
		} else {
			Application.getContext().startActivity(Intent.createChooser(shareIntent, "Share files..."));
		}


		mLogger_.debug( "LaunchAppComponent : shareFiles() : end");
		return true;
	}


	/**
	 * Handles the JSON form of a launch: spreadsheet URLs or Excel content types go to
	 * launchExternalExcelApp, anything else builds an intent from action (default ACTION_VIEW),
	 * package, component, url, type, categories and string extras. It returns true or throws.
	 */
	private boolean launchAppJson(JSONObject input, Context context) throws Exception {
		mLogger_.debug( "LaunchAppComponent : launchAppJson()#check1 :  begin");

		if(input==null) {
			throw new Exception("Invalid intent JSON data. " +input);
		}
		String uriStr = input.optString("url");
		String contentType = input.optString("type");
		mLogger_.debug( "LaunchAppComponent : launchAppJson()#url :  %s", uriStr);

		// Matches on the url's suffix or on a type containing one of the two Excel MIME strings,
		// but only for URLs that start with "http".
		if(uriStr!=null && uriStr.startsWith("http") && (StringUtil.endsWith(uriStr, "xls") || StringUtil.endsWith(uriStr, "xlsx")||StringUtil.endsWith(uriStr, "xlsm")||StringUtil.endsWith(uriStr, "xlt")||StringUtil.endsWith(uriStr, "xltm")||StringUtil.endsWith(uriStr, "xltx")||StringUtil.endsWith(uriStr, "xlm")||(!StringUtil.isBlankOrNull(contentType)&& (contentType.toLowerCase().indexOf("application/vnd.ms-excel")!=-1||contentType.toLowerCase().indexOf("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")!=-1)))) {

			return launchExternalExcelApp(uriStr,contentType, context);

		}else {
			String action = input.optString("action", Intent.ACTION_VIEW);
			String pack = input.optString("package", null);
			String type = input.optString("type", null);
			String url = input.optString("url", null);
			String component = input.optString("component", null);
			JSONArray categoryArray = input.optJSONArray("category");
			JSONObject extras = input.optJSONObject("extras");

			Intent i = null;
			// With a package the app's launch intent is used as the base; when the package has no
			// launch activity that intent is null, the next line throws, and the request ends in
			// didLaunchFail. The action field is then ignored.
			if(pack!=null) {
				PackageManager pm = context.getPackageManager();
				Intent launchIntent = pm.getLaunchIntentForPackage(pack.trim());
				i = launchIntent;
			} else {
				i = new Intent(action);
			}

			mLogger_.debug( "LaunchAppComponent : launchAppJson() :  intent=" + i.toString());

			// Data is set first so the type step below can keep it.
			if (url != null && !url.trim().equals("")) {
				i.setData(Uri.parse(url));
			}

			if (type != null && !type.trim().equals("")) {
				// setDataAndType is used because setType alone would clear the data just set.
				i.setDataAndType(i.getData(), type);
			}

			if (pack != null && !pack.trim().equals("")) {
				i.setPackage(pack);
			}

			// A component is applied only together with a package, and it replaces any component
			// from the launch intent.
			if(component!=null && !component.trim().equals("") && pack!=null && !pack.trim().equals("")) {
				i.setComponent(new ComponentName(pack,component));
			}

			// Categories are added as given; a non-string entry comes through as its text form,
			// and a missing one as an empty string.
			if(categoryArray!=null && categoryArray.length()>0) {
				for(int x=0; x<categoryArray.length(); x++) {
					String category = categoryArray.optString(x, "");
					i.addCategory(category);
				}
			}

			if(extras!=null) {
				Iterator<String> keys = extras.keys();
				while(keys.hasNext()) {
					String key = keys.next();
					String value = extras.optString(key, "");

					i.putExtra(key, value);
				}

			}

			mLogger_.debug( "LaunchAppComponent : launchAppJson():  starting activity...");
			context.startActivity(i);
			mLogger_.debug( "LaunchAppComponent : launchAppJson():  starting activity...done");
		}

		mLogger_.debug( "LaunchAppComponent : launchAppJson():  end");
		return true;
	}

	/**
	 * Downloads the file into the staging folder, wraps it in a FileProvider content URI, and
	 * opens it with ACTION_VIEW. The MIME type comes from the content resolver, falling back to
	 * the given contentType; any failure, including a null download, is logged and returns false
	 * so the caller raises didLaunchFail.
	 */
	private boolean launchExternalExcelApp(String url,String contentType, Context context) {
		try {
			mLogger_.debug( "LaunchAppComponent : launchExternalExcelApp()#url :  %s",url);
			mLogger_.debug( "LaunchAppComponent : launchExternalExcelApp()#contentType :  %s",contentType);
			File file = download(url);
			mLogger_.debug( "LaunchAppComponent : launchExternalExcelApp()#download file  :  %s",file);
			String authority = PropertyReader.getProperty(FILE_PROVIDER_AUTHORITY);
			mLogger_.debug( "LaunchAppComponent : launchExternalExcelApp() : attaching file : %s ...", file.getName());

			Uri contentUri = FileProvider.getUriForFile(context,authority, file);
			String mimeType =null;
			if(StringUtil.isNotBlank(context.getContentResolver().getType(contentUri)))
			{
				mimeType=context.getContentResolver().getType(contentUri);
			} else
				mimeType=contentType;
			String mime = StringUtil.isBlankOrNull(contentType) ? "application/vnd.ms-excel" : contentType;
			mLogger_.debug( "LaunchAppComponent : launchExternalExcelApp()#check1 :  uri %s mime %s contentType %s ",contentUri,mimeType,mime);
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(contentUri, mimeType);
			// The read grant lets the receiving app open the content URI, which it could not
			// otherwise read from this app's private storage.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mLogger_.debug( "LaunchAppComponent : launchExternalExcelApp() starting activity ");
			context.startActivity(intent);
			return true;
		} catch (Exception e) {
			mLogger_.debug( "LaunchAppComponent : launchExternalExcelApp() :: Exception while launching external excel app %s ",e);
			mLogger_.error( e );
		}
		return false;
	}

	/**
	 * Fetches a URL into the staging folder and returns the file, or null on a non-2xx status or
	 * any exception. URLs starting with "http" in any case use HttpAgent, which also covers https;
	 * other schemes go through UrlAgent.getUrlHandler.
	 */
	private File download(String uriStr) {
		File result = null;
		try
		{
			uriStr = uriStr.trim();
			InputStream in = null;
			long clen = 0;
			IURLHandler destinationHandler = null;
			if(uriStr.toUpperCase().startsWith("HTTP") ||
					uriStr.toUpperCase().startsWith("HTTPS")) {
				destinationHandler = new HttpAgent(null, uriStr, 1,
						true,mLogger_);
			} else {
				destinationHandler = UrlAgent.getUrlHandler(uriStr,
						1, mAppContext_, mLogger_);
			}

			destinationHandler.setProcessOutput(false);
			destinationHandler.execute();
			int status = destinationHandler.getStatus();
			mLogger_.debug("LaunchAppComponent :  download() : http response code = %d", status);
			// Integer division accepts any 2xx code: 200 and 204 both give 2, while 302 gives 3
			// and returns null.
			if(status/100 == 2) {
				mLogger_.debug("LaunchAppComponent :  download() : reading response now..");
				in = destinationHandler.getResponseStream();
				clen = destinationHandler.getContentLength();
				String contentType = destinationHandler.getContentType();
				mLogger_.debug("LaunchAppComponent :  download() :  contentType=" + contentType+" contentLength="+clen);

				String fileName  = null;
				// Only HttpAgent responses are checked for a Content-Disposition header naming the
				// file.
				if(destinationHandler instanceof HttpAgent) {
					// Read file name headers from attachments.
					String dispositionValue =
							(String) (((HttpAgent) destinationHandler).getResponseHeaders()).get(
									"Content-Disposition");
					if(StringUtil.isNotBlank(dispositionValue)) {
						mLogger_.debug("LaunchAppComponent :  download() : Reading response header 'Content-Disposition' value : %s", dispositionValue);
						// The whole value must match, with optional double or single quotes around
						// the name; "attachment; filename=\"report.xlsx\"" gives "report.xlsx",
						// while an RFC 5987 "filename*=" form does not match and leaves fileName
						// null.
						Pattern r = Pattern.compile("(.*?); filename\\s*=\"?'?(.*?)\"?'?", Pattern.CASE_INSENSITIVE);
						Matcher m = r.matcher(dispositionValue );

						if(m.matches()) {
							fileName = m.group(2);
						}
					}
				}

				File file;

				File providerFolder = getFileProviderFolder();
				// Without a header name the last URL segment is used, and when that is blank too,
				// the current epoch milliseconds followed by ".xlsx".
				if(StringUtil.isBlank(fileName)) {
					fileName = getFileName(uriStr);
					mLogger_.debug("LaunchAppComponent :  download() : fileName = %s", fileName);

					if(StringUtil.isBlankOrNull(fileName)) {
						fileName =  new Date().getTime()+".xlsx";
					}
				}

				mLogger_.debug("LaunchAppComponent :  download() : downloaded FileName=%s   contentType=%s  contentLength=%s", fileName, contentType, clen);

				// The name may come from a server header, so it is checked to stay inside the
				// staging folder before anything is written.
				file = resolveInFolder(providerFolder, fileName);
				FileUtils.writeToFile(in, file, mLogger_);

				mLogger_.debug("LaunchAppComponent :  saveDocument :  file=%s ...", file);
				result = file;
			}
			else
			{
				mLogger_.error("LaunchAppComponent :  download() : Failed to download document : %s :  http.status=%s", uriStr, status);
				return result;
			}
			mLogger_.debug("LaunchAppComponent :  saveDocument :  result= %s",result);
			return result;
		} catch(Exception e) {
			mLogger_.error("LaunchAppComponent :  download() : Failed to download document : %s :  exception %s", uriStr, e);
			mLogger_.error(e);
			return result;
		}
	}

	/**
	 * Prefers the delegate activity and falls back to the main one; rateApp launches the review
	 * flow against it.
	 */
	private Activity getActivity() {
		Activity activity = Application.getDelegateContext();
		if(activity == null)
		{
			activity = Application.getContext();
		}

		return activity;
	}

	/**
	 * Uses the in-app review API: requestReviewFlow runs asynchronously, and on success
	 * launchReviewFlow shows the dialog against the current activity. requestReviewSuccess is
	 * raised when that flow completes whatever the user did, since the API does not report whether
	 * a review was given; it always returns true.
	 */
	private boolean rateApp(final String target, final JSONObject input) throws Exception {

		mLogger_.debug( "LaunchAppComponent : rateApp() : begin 1234");

		try {
			Context context = Application.getContext();
			Context appContext = context.getApplicationContext();
			final String packageName = appContext.getPackageName();

			mLogger_.debug("LaunchAppComponent : rateApp() : app packageName=" + packageName);

			// Request review flow
			final ReviewManager manager = ReviewManagerFactory.create(context);
			// Nothing is raised on this thread; the outcome arrives only through the completion
			// listener.
			Task<ReviewInfo> request = manager.requestReviewFlow();

			//Listen to result
			request.addOnCompleteListener( new OnCompleteListener<ReviewInfo>() {
				@Override
				public void onComplete(Task<ReviewInfo> task) {
					if (task.isSuccessful()) {
						JSONObject json = new JSONObject();
						 ReviewInfo reviewInfo = task.getResult();
						mLogger_.debug("LaunchAppComponent : rateApp() : app 1234 packageName=" + reviewInfo.toString());
						// We can get the ReviewInfo object
						Task<Void> flow = manager.launchReviewFlow(getActivity(), reviewInfo);
						flow.addOnCompleteListener(new OnCompleteListener<Void>() {
							@Override
							public void onComplete(Task<Void> task) {
								// The flow has finished; success is raised regardless of the result.
								mLogger_.debug( "LaunchAppComponent : rateApp() : launchReviewFlow successfully.");
								raiseIMEvent(S_EventRequestReviewSuccess, target, "");
								mLogger_.debug( "LaunchAppComponent : rateApp() : launchReviewFlow successfully. Done");
							}
						});
						mLogger_.debug( "LaunchAppComponent : rateApp() : Raised successfully.");
					} else {
						// There was some problem.
						mLogger_.debug( "LaunchAppComponent : rateApp() : Exception ");
						// A failed review request is logged with the task's exception and reported
						// as requestReviewFail with a fixed message.
						mLogger_.error( "LaunchAppComponent : rateApp() : Exception ",(task != null? task.getException() : "Task null"));
						raiseIMEvent(S_EventRequestReviewFail, target, "Rating couldn't completed");
					}
				}
			});
        } catch (Exception ex) {
            mLogger_.error( "LaunchAppComponent : rateApp() : opening app rating...exception %s", ex);
            mLogger_.error( ex );
            // Synchronous failures, such as creating the ReviewManager, report the shared
            // SHOW_REQUEST_REVIEW_ERROR record with the exception message.
            raiseIMEvent(S_EventRequestReviewFail, target,LaunchAppComponentException.General.SHOW_REQUEST_REVIEW_ERROR.toJson(ex.getMessage()));
        }
		return true;
	}

	/**
	 * JSONObject and JSONArray instances count as JSON; anything else is turned into text and only
	 * its first and last characters are checked, with no trimming. " {…}" with a leading space is
	 * false, while "{not json}" is true and fails later when parsed.
	 */
	private boolean isJson(Object input) {
		boolean isJson = false;

		if(input!=null) {
			if((input instanceof  JSONObject) || (input instanceof  JSONArray)) {
				isJson = true;
			} else {
				String str = null;
				if(input instanceof  String) {
					str = (String) input;
				} else {
					str = input + "";
				}

				if((str.startsWith("{") && str.endsWith("}")) || (str.startsWith("[") && str.endsWith("]"))) {
					return true;
				}
			}
		}

		return isJson;
	}

	private boolean isLaunchable(Context context, Intent intent) {
		return false;
	}

    /**
     * Only logs the flag; no readiness state is stored or read anywhere in this class.
     */
    public synchronized void setCuemeReady(boolean flag) {
		mLogger_.debug("setCuemeReady() : isCuemeReady flag=%b",flag);
	}


	/**
	 * Queue callback for each message: the cast expects an IMEvent, and a ClassCastException or
	 * any other Exception is logged, so one failing event does not reach the queue. Errors are not
	 * caught here, and the return value is always 0.
	 */
	@Override
	public int processMessage(Object message) {
		try {
			doProcessEvent((IMEvent) message);
		} catch(Exception ex) {
			mLogger_.error(ex);
		}
		return 0;
	}

	/**
	 * Called when the IM layer is ready; it only logs and forwards true to setCuemeReady.
	 */
	@Override
	public void imReady() {
		mLogger_.debug("LaunchAppComponent : imReady() : arrived");

		setCuemeReady(true);

		mLogger_.debug("LaunchAppComponent : imReady() : setCuemeReady() raised.");
	}

}
