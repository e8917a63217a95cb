/*
 * Static hub that tracks the host MainActivityDelegate, one CuemeActivityDelegate activity and a
 * stack of CuemeActivity objects for each app name, and reports app lifecycle changes as JSON
 * events to a single registered ICuemeAndriodEventHandler. setContext must run first, because it
 * stores the host and creates the logger that most other methods use. startActivity either
 * launches the delegate activity with an intent, handing it the activity class and parameters
 * through static fields, or, once a delegate is registered, pushes a new CuemeActivity onto the
 * app's stack. showAppActivity and removeFromTopOfAppList then switch between and pop those
 * stacks. Calls that change shared state compare the caller with the registered handler by
 * identity and ignore any mismatch. It also forwards runtime permission calls and maps its own
 * activity-result request codes back to the callers' codes.
 */
package com.cydara.mmi.gui;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcelable;

import com.cydara.cueme.analytics.CuemeAnalytics;
import com.cydara.cueme.workbench.cuemelauncher.MainActivityDelegate;
import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.log.PropertyReader;

import java.io.InvalidClassException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Common utilities required by diffent cueme apps for interaction with platform. 
 * 
 *
 */
public class Application 
{
	/**
	 * Platform specific logger
	 */
	private static Logger sLogger_ = null;
	/**
	 * Host activity set by setContext and cleared by clearContext. While it is null,
	 * isWorkbenchRunning returns false, and calls that dereference it, such as runOnUiThread,
	 * cannot be used.
	 */
	private static MainActivityDelegate sContext_ = null;
	/**
	 * Local parameters for a delegate launched by intent, keyed by a random UUID string that
	 * travels in the "CuemeActivityParams" extra. getActivityParameters removes the entry, so each
	 * entry can be read only once.
	 */
	private static Hashtable<String, Object> sActivityParameters_ = new Hashtable<String, Object>();
	/**
	 * Activity class handed to the delegate activity when startActivity launches it by intent, and
	 * read back through getCuemeActivityClass. showAppActivity and the direct-instantiation path
	 * also update it to the class of the activity now shown.
	 */
	private static Class<? extends CuemeActivity> sCuemeActivityClass_ = null;
	/**
	 * App name mapped to its activity stack, with index 0 as the top. removeFromTopOfAppList drops
	 * an entry once its list is empty, so the map's size counts the apps that still have
	 * activities.
	 */
	private static Hashtable<String, List<CuemeActivity>> sAppCuemeActivityMap_ = new Hashtable<String, List<CuemeActivity>>();
	/**
	 * An empty string means no app is current. onApplicaitonStateChange drops events for blank
	 * names, so a background event for "no current app" is never sent.
	 */
	private static String mCurrentAppName_ = "";
	
	/**
	 * Set by setDelegateContext. While it is null, startActivity takes the intent-launch path
	 * instead of instantiating the activity directly.
	 */
	private static CuemeActivityDelegate sDelegateContext_ = null;
	/**
	 * The handler that receives all events. It also serves as the identity token that the guarded
	 * methods compare callers against with !=.
	 */
	private static ICuemeAndriodEventHandler mCuemeEventHandler_ = null;
	private static String sUserId_ = null;
	/**
	 * App whose last activity may be removed without finishing the container; see the
	 * sPausingAppName_ branch in removeFromTopOfAppList.
	 */
	private static String sPausingAppName_ = null;
	
   /**
    * Set to true by activityPaused and to false by activityResumed.
    */
   private static boolean isCuemePaused = false;

   /**
    * isSplashRunning changes only when isSplashEnabled is true, and isSplashEnabled is read once
    * in setContext.
    */
   private static boolean isSplashRunning = false;
   private static boolean isSplashEnabled = false;
   
   /**
    * Analytics are reported as enabled only when this flag is true and sCuemeAnalytics_ was
    * actually instantiated.
    */
   private static boolean isContainerAnalyticsEnabled = false;
   private static CuemeAnalytics sCuemeAnalytics_ = null;
   
   /**
    * Counter for internal request codes. It is incremented before each use, so the first code
    * issued is 1001.
    */
   private static int sActivityRequestCode_ = 1000;
   /**
    * Callbacks keyed by the internal request code. handleActivityResult removes each entry when it
    * is used.
    */
   private static HashMap<Integer, ICuemeStartActivityForResultCallback> mActivityResultCallbacks_ = new HashMap<Integer, ICuemeStartActivityForResultCallback>();
   /**
    * Internal request code mapped to the code the caller passed in, so the callback receives the
    * caller's own code.
    */
   private static HashMap<Integer, Integer> mActivityRequestCodes_ = new HashMap<Integer, Integer>();
	
	/**
	 * Returns context of android application. Cannot be used without ContextView's instance. 
	 */
   public static Activity getContext() {
      // The field holds a MainActivityDelegate, which is returned here typed as an Activity.
      return Application.sContext_;
   }
   
   public static boolean isWorkbenchRunning() {
      // True only between setContext with a non-null argument and the next clearContext.
      if( sContext_ != null ) {
         return true;
      }
      return false;
   }
   
   public static synchronized void registerEventHandler( ICuemeAndriodEventHandler eventHandler ) {
	  // The logger is created in setContext, so setContext has to be called before this.
	  sLogger_.trace("Register request for eventHandler is received");
      // The new handler replaces any earlier one, and callers holding the old handler then fail
      // every identity check.
      mCuemeEventHandler_ = eventHandler;
   }
   
	/**
	 * Sets the context of android application and loads the configured analytics plugin. 
	 */	
	public static void setContext(MainActivityDelegate context){
		Application.sContext_ = context;
		
		// The logger is created here rather than in a static initializer, so methods that log need
		// setContext to have run first.
		sLogger_ = CuemeLogger.getLogger("com.cydara");
		
		// Both flags default to false when the property is absent.
		isSplashEnabled = PropertyReader.getBooleanProperty("container.splash.enable", false);
		isContainerAnalyticsEnabled = PropertyReader.getBooleanProperty("container.analytics.enable", false);
		try {
		   if( isContainerAnalyticsEnabled ) {
		      String containerAnalyticsPluginClass_ = PropertyReader.getProperty("container.analytics.plugin");
		      sLogger_.error( "Application : setContext() : container.analytics.enable="+isContainerAnalyticsEnabled+" plugin.class="+containerAnalyticsPluginClass_ );
		      // A missing or whitespace-only plugin name skips loading, which leaves
		      // sCuemeAnalytics_ unchanged.
		      if(containerAnalyticsPluginClass_ != null && !containerAnalyticsPluginClass_.trim().equals("") ) {
		         sLogger_.debug( "Application : setContext() : loading analytics plugin..." );
		         // The class is loaded through the host activity's class loader, using the context
		         // stored two statements earlier.
		         Class<?> pluginClazz_ =  getContext().getClassLoader().loadClass(containerAnalyticsPluginClass_);
		         sLogger_.debug( "Application : setContext() : loading analytics plugin...loaded class : "+pluginClazz_ );
		         // newInstance needs an accessible no-argument constructor. If the class is not a
		         // CuemeAnalytics, the cast throws ClassCastException, which the generic Exception
		         // clause catches.
		         sCuemeAnalytics_ = (CuemeAnalytics)pluginClazz_.newInstance();
                 sLogger_.debug( "WorkbenchView: initialize : loading analytics plugin...instantiated object." );
		         sLogger_.debug( "WorkbenchView: initialize : loading analytics plugin...done" );
		      }
		   }
		} catch(ClassNotFoundException ex) {
		   // Every failure is only logged. The context stays set and analytics simply stay
		   // unavailable, so setContext never throws.
		   sLogger_.error( "Application : setContext() : loading analytics plugin error : ClassNotFoundException %s", ex);
		   sLogger_.error(ex);
		   
		} catch(IllegalAccessException ex) {
		   sLogger_.error( "Application : setContext() : loading analytics plugin error : IllegalAccessException %s", ex);
		   sLogger_.error(ex);

		} catch(InstantiationException ex) {
		   sLogger_.debug( "Application : setContext() : loading analytics plugin error : InstantiationException %s", ex );
		   sLogger_.error(ex);
		   
		} catch(Exception ex) {
		   sLogger_.error( "Application : setContext() : loading analytics plugin error : exception %s", ex);
		   sLogger_.error(ex);
		   
		} catch(Throwable ex) {
		   sLogger_.error( "Application : setContext() : loading analytics plugin error : throwable %s", ex);
		   sLogger_.error(ex);
		   
		}
		
	}
	
	/**
	 * Clears the context, the delegate and the registered event handler. 
	 */	
	public static void clearContext() {
		// The activity map, user id and current app name are left as they are. Only the host, the
		// delegate reference and the handler are cleared.
		Application.sContext_ = null;
		sDelegateContext_ = null;
		mCuemeEventHandler_ = null;
	}
	
	/**
	 * Runs the task on the UI thread. 
	 */	
	public static void runOnUiThread(Runnable task){
		// Needs a non-null host, so it only works between setContext and clearContext.
		sContext_.runOnUiThread(task);
	}
	
	/**
	 * Start an android activity and set it as cuemeActivity. Activity should be subclass of cuemeActivity. 
	 * 
	 */	
	public static void startActivity(final String appName, final String compSrcId, final Class<? extends CuemeActivity> cuemeActivityClass,final HashMap<String, Object> params,final HashMap<String, Object> localParams) throws InvalidClassException {
	    
	       
        // Rejects a class that is not a CuemeActivity before any UI work is queued. This is the
        // only exception the caller ever sees from this method.
        if( !CuemeActivity.class.isAssignableFrom(cuemeActivityClass)){
            throw new InvalidClassException("Class must be a subclass of CuemeActivity");
        }
        
        sLogger_.debug(" startActivity"); 
        
        // All remaining work runs later on the UI thread, so this method returns before any
        // activity exists, and failures inside run are only logged.
        sContext_.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// No delegate activity yet: launch CuemeActivityDelegate by intent and let it pick
				// up the class and parameters from the static fields.
				if (sDelegateContext_ == null) {
					sLogger_.debug("Application :: startActivity :: creating Cueme Delegate" ); 

					sLogger_.debug("Starting Activity :: %s", cuemeActivityClass.getName()); 
					// The app becomes current before launch, because no other app's activity is on
					// screen on this path.
					mCurrentAppName_ = appName;
					
					Intent intent = new Intent();
					// Targets the delegate activity by explicit class name within the host's
					// package.
					intent.setClassName(getContext(), CuemeActivityDelegate.class.getName());
					// Static hand-off to the delegate being launched, read back through
					// getCuemeActivityClass.
					sCuemeActivityClass_ = cuemeActivityClass;
					
					if(params != null && params.size() > 0 ){
						Iterator<String> itr = params.keySet().iterator();
						
						while (itr.hasNext()) {
							String key = itr.next();
							Object val = params.get(key);
							
							// Serializable is tested before Parcelable, so a value that is both is
							// sent as Serializable. Strings and boxed numbers also take this
							// branch.
							if(val instanceof Serializable){
								sLogger_.debug("Adding Serializable intent param :: %s", key); 
								intent.putExtra(key, (Serializable)val);
							} else if(val instanceof Parcelable){
                    	       intent.putExtra(key, (Parcelable)val);									
							} else {
								sLogger_.debug("Adding default intent param as string:: %s", key); 
								// Any other value is added as its string form.
								intent.putExtra(key, val == null ? null : val.toString());
							}
							
						}						
					}
					
					// localParams is never put into the intent. It stays in memory under a fresh
					// UUID, and only the UUID string travels; for example, the extra might hold a
					// 36-character UUID that getActivityParameters later exchanges for the map.
					if(localParams != null){
						UUID uuid = UUID.randomUUID();
					    String randomUUIDString = uuid.toString();						
						sActivityParameters_.put(randomUUIDString, localParams);
						intent.putExtra("CuemeActivityParams", randomUUIDString);
						sLogger_.debug("Application :: Added Activity Params with Key :: %s", randomUUIDString);						
					}
					
					intent.putExtra("appName", appName);
					intent.putExtra("compSrcId", compSrcId);
					// Position 0 matches the index that addToCuemeActivityMap gives the top of a
					// stack.
					intent.putExtra("position", 0);
					
					sLogger_.debug("Application :: Starting Activity :: %s", intent.getAction()); 						
					// make sure cueme does not pause on calling external context/activity
					sContext_.setIgnorePause(true);
					// setFlags replaces any flags already on the intent, leaving only
					// NO_ANIMATION.
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					sContext_.startActivity(intent);
                   
					sLogger_.debug("Application :: Started Activity "); 						
				} else {
					sLogger_.debug("Application :: startActivity :: creating Cueme Delegate already exists" ); 

					sLogger_.debug("Starting Activity :: %s", cuemeActivityClass.getName());

					
					try {
						// Needs an accessible no-argument constructor. On failure the two catch
						// clauses only log, and nothing is pushed or shown.
						CuemeActivity cuemeActivity = cuemeActivityClass.newInstance();
						
						cuemeActivity.setDelagate(Application.sDelegateContext_);
						cuemeActivity.setAppName(appName);
						cuemeActivity.setComponentId(compSrcId);
						sCuemeActivityClass_ = cuemeActivity.getClass();
						
						// Pushed onto the app's stack before onCreate, so the activity is already
						// at position 0 while it initialises.
						addToCuemeActivityMap(appName, cuemeActivity);
						// Sends onAppBackground for the previously current app before switching.
						// If that name is blank, the event is dropped.
						if(!isCurrentApplication(appName)){
                              onApplicaitonStateChange(mCurrentAppName_,"onAppBackground");
						}
						sDelegateContext_.setCuemeActivityTo(cuemeActivity,appName,true);
					
						// On this path localParams is passed straight to onCreate instead of going
						// through the UUID table.
						cuemeActivity.onCreate(localParams);
						sDelegateContext_.setLogger();
						// Only true when no app is current, for example after exitApplication or
						// setIgnorePause reset the name to "". With mCurrentAppName_ "" and
						// appName "mail", both tests pass and the delegate is reordered to the
						// front; with mCurrentAppName_ "news", the first test fails and nothing is
						// reordered.
						if (!isNotBlank(mCurrentAppName_) && !isCurrentApplication(appName)) {
							Intent intent = new Intent();
							intent.setClassName(getContext(),CuemeActivityDelegate.class.getName());
							// NO_ANIMATION is added to this REORDER_TO_FRONT flag below, so
							// both stay set.
							intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							// ignore the pause and resume caused by bringing the delegate to front
							sContext_.setIgnorePause(true);
							// Pairs with the host's ignore-pause so that neither activity treats
							// the reorder as a real lifecycle change.
							sDelegateContext_.setIgnoreResume(true);
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							sContext_.startActivity(intent);
						}
						sLogger_.debug("done startactivity" ); 

						// Runs after onCreate, so the activity's view content is ready before the
						// container view is restored.
						cuemeActivity.restoreContainerView();
						// make currentapplication name
						if(!isCurrentApplication(appName))
						{
							// Unlike showAppActivity, this path raises no onAppForeground event
							// for the app that becomes current.
							mCurrentAppName_ = appName;
						}
					} catch (InstantiationException e) {
						// Both reflection failures are only logged, so the caller is not told that
						// the activity was not shown.
						sLogger_.error(e);
					} catch (IllegalAccessException e) {
						sLogger_.error(e);
					}
				}
			}
		});
	}
	
	/*internal use only */
	protected static void activityBackground(String appName){
		// Sends onAppBackground for the given app. Blank names are dropped by
		// onApplicaitonStateChange.
		sLogger_.debug("Application.activityBackground() : appName : %s", appName);
		onApplicaitonStateChange(appName,"onAppBackground");
	}
	
	public static boolean isCuemePaused(){
	   // Checks for null so the method can be called before setContext has created the logger.
	   if(sLogger_!=null){
         sLogger_.debug("isCuemePaused %b",isCuemePaused );
      }
	   return isCuemePaused;
	}
	
	public static Object getActivityParameters(String key){
		// One-shot read: a second call, or an unknown key, returns null because the entry has
		// already been removed.
		return sActivityParameters_.remove(key);
	}
	
	/**
	 * Returns the class last launched or shown, or null before any launch or after cleanUp.
	 */
	protected static final Class<? extends CuemeActivity> getCuemeActivityClass(){
		return sCuemeActivityClass_;
	}
	
	protected static void addToCuemeActivityMap(String appName, CuemeActivity cuemeActivity){

		// Creates the list the first time an app is seen. The put at the end stores that new list.
		List<CuemeActivity> activities = sAppCuemeActivityMap_.get(appName);
		if(activities == null){
			activities = new ArrayList<CuemeActivity>();
		}
		// New activities go to index 0. Every later entry is renumbered so position always equals
		// index; for example, [A(0), B(1)] plus C becomes [C(0), A(1), B(2)]. Adding the same
		// object twice leaves it in the list twice.
		activities.add(0,cuemeActivity);
		cuemeActivity.setPosition(0);
		for (int i = 1; i < activities.size() ; i++) {
			activities.get(i).setPosition(i);
		}
		sAppCuemeActivityMap_.put(appName, activities);
		sLogger_.debug("Added activity for appName -"+appName);		
	}
	
	/**
	 * The relaunch flag decides between a no-op for the already-current app and forcing the
	 * delegate back to the front.
	 */
	public static void showAppActivity(String appName,ICuemeAndriodEventHandler eventHandler,boolean relaunch){
		sLogger_.debug("showAppActivity - %s", appName);
		   // Requests from any handler other than the registered one are ignored.
		   if(eventHandler!=mCuemeEventHandler_){
		       sLogger_.error("clearAppViewContainer request is invalid as requestor is not matching registered eventhandler");
		       return;
		    }
		   if(!relaunch){
	          // Without relaunch, showing the current app again does nothing and raises no events.
	          if(isCurrentApplication(appName)) {
	             sLogger_.debug("Currently visible application is same as requestd, so no action done.");
	             return;
	          }
		   }
		   sLogger_.debug("sAppCuemeActivityMap_ - %s", sAppCuemeActivityMap_.toString());
		try{
			// For an app with no stack, activities is null and the size log throws. The outer
			// catch then logs a failure, and no state has changed.
			List<CuemeActivity> activities = sAppCuemeActivityMap_.get(appName);   
			sLogger_.debug("activities.size =  %d", activities.size());
			if(isNotEmpty(activities)){
		
				// The previous app is moved to the background only when switching apps. A relaunch
				// skips this.
				if(!isCurrentApplication(appName) && !relaunch){
				   // Moving current to background if not relaunching 
				   onApplicaitonStateChange(mCurrentAppName_,"onAppBackground");
				}
				
				// The top of the stack is the activity that gets shown.
				CuemeActivity activity = activities.get(0);
				sDelegateContext_.setCuemeActivityTo(activity,appName,true);
				
				// When relaunching, bring the delegate activity back to front.
                  if(relaunch){
		            // The reorder-to-front intent is built as in startActivity, and both
		            // activities are told to ignore the resulting pause and resume.
		            Intent intent = new Intent();
		            intent.setClassName(getContext(),CuemeActivityDelegate.class.getName());
		            // As in startActivity, NO_ANIMATION is added to this flag by the call that
		            // follows.
		            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		            sDelegateContext_.setIgnoreResume(true);
		            sContext_.setIgnorePause(true);
		            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		            sContext_.startActivity(intent);
                  }
	            activity.restoreContainerView();
	            sLogger_.debug("set containerview " );
	            // Keeps getCuemeActivityClass in line with the activity now on screen.
	            sCuemeActivityClass_ = activity.getClass();
	            sLogger_.debug("Application.showAppActivity() :: appName : %s, mCurrentAppName_ : %s", appName, mCurrentAppName_);						
				// The name is updated after the old app's background event and before the new
				// app's foreground event. Switching from "news" to "mail" therefore sends
				// onAppBackground for news, then onAppForeground for mail.
				mCurrentAppName_ = appName;
				
				onApplicaitonStateChange(mCurrentAppName_,"onAppForeground");
			}else{
			      sLogger_.debug("else block"); 	
			}
		}catch(Exception e){
		    // Any exception, including the null-stack case, ends here. Only a message is logged,
		    // not the exception itself.
		    sLogger_.error("showAppActivity failed"); 
		}
	}
	
	protected static void setDelegateContext(CuemeActivityDelegate delegate){
		// Called with the delegate activity instance. A non-null value switches startActivity to
		// direct instantiation.
		sDelegateContext_ = delegate;
	}	
	
	public static CuemeActivityDelegate getDelegateContext(){
		return sDelegateContext_;
	}
	
	
	/**
	 * Synchronized on the class, like the other handler-guarded mutators, so removals and
	 * clearAppViewContainer do not interleave.
	 */
	protected synchronized static void removeFromTopOfAppList(String appName, CuemeActivity cuemeActivity){
		sLogger_.debug("Application : removeFromTopOfAppList() : begin : sAppCuemeActivityMap_= %s appName=%s", sAppCuemeActivityMap_, appName);
		List<CuemeActivity> activities = sAppCuemeActivityMap_.get(appName);
        sLogger_.debug("Application : removeFromTopOfAppList() : activities %s for %s", activities, appName );

        // A missing or empty stack is logged and ignored, and onDestroy is not called on the given
        // activity.
        if(!isNotEmpty(activities)){
			sLogger_.error("Application : removeFromTopOfAppList() : CuemeActivity list either null or zero for application %s", appName);	
			return;
		}
		
		sLogger_.debug("Application : removeFromTopOfAppList() : activity name "+cuemeActivity);

		// Removes the first element equal to the given activity, wherever it sits in the stack,
		// not only at the top.
		activities.remove(cuemeActivity);
		try{
		   sLogger_.debug("Application : removeFromTopOfAppList() : callinng activity.onDestroy() ..." );
		   // Failures in onDestroy are caught, so the stack bookkeeping below always runs.
		   cuemeActivity.onDestroy();
         sLogger_.debug("Application : removeFromTopOfAppList() : callinng activity.onDestroy() ...done" );
		}catch(Throwable th){
		   sLogger_.error("Application : removeFromTopOfAppList() : callinng activity.onDestroy() ...exception %s", th);
		}
		
		// Some activities remain, so the new top is shown and resumed. Resume failures are logged
		// and do not undo the switch.
		if(activities.size()>0){
		   
		   sLogger_.debug("Application : removeFromTopOfAppList() : application activities > 0 : show top activity." );
			
			// get top activity and setCuemeActivityTo
			CuemeActivity activity = activities.get(0);
			sLogger_.debug("Application : removeFromTopOfAppList() : set new activity=%s", activity );
			// Passes false here, where startActivity and showAppActivity pass true.
			sDelegateContext_.setCuemeActivityTo(activity,appName,false);
			activity.restoreContainerView();
		
			try{
			   sLogger_.debug("Application : removeFromTopOfAppList() : calling activity.onResume()..." );
			   activity.onResume();
			   sLogger_.debug("Application : removeFromTopOfAppList() : calling activity.onResume()...done" );
			}catch (Exception e) {
				sLogger_.error("Application : removeFromTopOfAppList() : calling activity.onResume()...appName=%s activity=%s exception %s", appName, activity, e);
			}
		}else {
         sLogger_.debug("Application : removeFromTopOfAppList() : No activities for application=%s : show workbench screen.", appName );
         // Removing the empty entry keeps the map's size equal to the number of apps with live
         // activities, which the next test relies on.
         sAppCuemeActivityMap_.remove(appName);
         sLogger_.debug("Application : removeFromTopOfAppList() : activities.size() = 0.sAppCuemeActivityMap_ %s", sAppCuemeActivityMap_);				
         // When the emptied app is the one being paused, nothing further happens: the container
         // stays open and no exit event is sent.
         if(sPausingAppName_!=null && sPausingAppName_.equals(appName))
         {
            sLogger_.trace("Application : removeFromTopOfAppList() : Last activity of application getting paused is exited");
         // Do not finish the container if last activity of app getting paused is finished
         }
         else if(sAppCuemeActivityMap_.size() == 0 ){
            sLogger_.debug("Application : removeFromTopOfAppList() :  No more active applications, so exiting Application view container" );
            clearAppViewContainer(mCuemeEventHandler_);
         }
         else
         {
            try
            {
               sLogger_.debug("Application : removeFromTopOfAppList() : exiting application=%s...", appName);
               // Other apps remain, so only this app's exit is reported. Failures are logged and
               // removal still completes.
               exitApplication(appName);
               sLogger_.debug("Application : removeFromTopOfAppList() : exiting application=%s...done", appName);
            }
            catch (Exception e)
            {
               sLogger_.error("Application : removeFromTopOfAppList() : exiting application=%s...exception %s", appName, e);
            }
            catch (Throwable e)
            {
               sLogger_.error("Application : removeFromTopOfAppList() : exiting application=%s...throwable %s", appName, e);
            }
         } 
		}
		
		sLogger_.debug("Application : removeFromTopOfAppList() : end" );
	}
	
	/**
	 * Sends an appViewsDestroyed event for the app and clears the current name if it was this app.
	 * That reset is what lets a later startActivity bring the delegate to the front.
	 */
	private static void exitApplication(String appName)
   {
	   try
      {
         sLogger_.debug("Application : removeFromTopOfAppList() : begin : appName=%s", appName );
         JSONObject event = new JSONObject();
         event.put("appName", appName);
         event.put("name", "appViewsDestroyed");
         mCuemeEventHandler_.handleCuemeEvent(event);
         if(isCurrentApplication(appName))
         {  
            mCurrentAppName_="";
         }
         
      }
      catch (Throwable e)
      {
         // Any failure, including a missing handler, is logged at debug level and not passed on.
         sLogger_.debug("Application : removeFromTopOfAppList() : exiting application=%s exception %s", appName, e);
      }
      
      sLogger_.debug("Application : removeFromTopOfAppList() : end" );
   }
	
	/**
	 * Sends allAppViewsDestroyed, then clears every stack and finishes the delegate. Requests from
	 * any handler other than the registered one are ignored.
	 */
	public synchronized static void clearAppViewContainer(ICuemeAndriodEventHandler eventHandler)
   {
      sLogger_.debug("Application : clearAppViewContainer() : begin");
      if(eventHandler!=mCuemeEventHandler_){
         sLogger_.error("Application : clearAppViewContainer() : request is invalid as requestor is not matching registered eventhandler");
         return;
      }
      JSONObject event = new JSONObject();
      try
      {
         // A JSONException here is only logged, and the event is sent anyway without its name.
         event.put("name", "allAppViewsDestroyed");
      }
      catch (JSONException e)
      {
         sLogger_.error(e);
      }
  
      {
         sLogger_.debug("Application : clearAppViewContainer() : rasising 'ALL_APP_VIEWS_DESTROYED' event to workbench...");
         mCuemeEventHandler_.handleCuemeEvent(event);
         sLogger_.debug("Application : clearAppViewContainer() : rasising 'ALL_APP_VIEWS_DESTROYED' event to workbench...done");
         
      }
      
      // The stacks are dropped without calling onDestroy on any remaining activity.
      sAppCuemeActivityMap_.clear();
      
      if ( sDelegateContext_ != null )
      {
         sLogger_.debug("Application : clearAppViewContainer() : finishing cuemeActivityDelegate activity...");
         // Finishes the delegate activity, and clearing the reference makes the next startActivity
         // launch a new one by intent.
         sDelegateContext_.finish();
         sLogger_.debug("Application : clearAppViewContainer() : finishing cuemeActivityDelegate activity...done");
         
         sDelegateContext_ = null;
      }
      
      sLogger_.debug("Application : clearAppViewContainer() : end");
   }
	
	/**
	 * Sends a swipeDetected event that carries the delegate object itself under "context".
	 */
	protected static void  swipeDetected(){
		JSONObject event = new JSONObject();
		try {
			event.put("name"	, "swipeDetected");
			event.put("context", sDelegateContext_);
		} catch (JSONException e) {
			sLogger_.error(e);
		}
		mCuemeEventHandler_.handleCuemeEvent(event);		
	}
	
	private static boolean isNotEmpty(List<?> list){
		// Treats null and empty the same way, and both count as "not empty" being false.
		return list != null && list.size() >0;
	}
	
	
	/**
	 * Only the registered handler can set the user id. Other callers are logged and ignored.
	 */
	public synchronized static void setUserId(ICuemeAndriodEventHandler eventHandler,String userId){
	   if(eventHandler!=mCuemeEventHandler_){
	      sLogger_.error("setUserId request is invalid as requestor is not matching registered eventhandler");
	      return;
	   }
	   sUserId_ = userId;
	}

	/**
	 * Marks the app whose final activity removal should leave the container open; see
	 * removeFromTopOfAppList.
	 */
	public synchronized static void setPausingAppName(ICuemeAndriodEventHandler eventHandler, String appName){
		if(eventHandler!=mCuemeEventHandler_){
         sLogger_.error("setPausingAppName request is invalid as requestor is not matching registered eventhandler");
         return;
      }
      sPausingAppName_ = appName;
	}
	
	public static String getUserId(){
		return sUserId_;
	}
	
	/**
	 * Resets the class, user id, delegate reference and current app without finishing the delegate
	 * activity. The activity map and handler stay as they are.
	 */
	public synchronized static void cleanUp(ICuemeAndriodEventHandler eventHandler){
	   sLogger_.debug("Application : cleanup() : begin");
	   if(eventHandler!=mCuemeEventHandler_){
	      sLogger_.error("Application : cleanup() : cleanup request is invalid as requestor is not matching registered eventhandler");
	      return;
	   }
	   
		sCuemeActivityClass_ = null;
		sUserId_ = null;
		sDelegateContext_ = null;
		mCurrentAppName_ = "";
		sLogger_.debug("Application : cleanup() : end");
	}
	
	/**
	 * Sends onContainerForeground to every app in the map. playing is never changed, so the method
	 * returns false in every case.
	 */
	public static boolean activityResumed(){
		boolean playing = false;
		try
		{
			sLogger_.trace("Application: activityResumed() : begin");
			isCuemePaused = false;
			for (String appName : sAppCuemeActivityMap_.keySet())
			{
				sLogger_.trace("Application: activityResumed() : raising activityResumed for appName=%s", appName );
				onApplicaitonStateChange(appName,"onContainerForeground");
			}
		}
		catch (Exception e)
		{
			sLogger_.error("Application: activityResumed() : exception %s",e);
		sLogger_.error(e);
		}
      sLogger_.trace("Application: activityResumed() : end" );
		return playing;
	}
	
	/**
	 * Mirror of activityResumed: marks the container paused and sends onContainerBackground to
	 * every app in the map, returning false.
	 */
	public static boolean activityPaused(){
		boolean playing = false;
		try
		{
			sLogger_.trace("Application : activityPaused() : begin");
			isCuemePaused = true;
			for (String appName : sAppCuemeActivityMap_.keySet())
			{
				sLogger_.trace("Application : activityPaused() : raising activityPaused for appName=%s", appName );
				onApplicaitonStateChange(appName,"onContainerBackground");
			}
		}
		catch (Exception e)
		{
		   sLogger_.error("Application: activityPaused() : exception %s",e);
		   sLogger_.error(e);
		}
      sLogger_.trace("Application : activityPaused() : end");
		return playing;
	}
	/**
	 * internal apis
	 */
	public static void setIgnorePause(boolean value,ICuemeAndriodEventHandler eventHandler){
		// The value is logged before the handler check, so rejected calls are still traced.
		sLogger_.trace("Application : setIgnorePause - %s",value);	
		if(eventHandler!=mCuemeEventHandler_){
         sLogger_.error("setIgnorePause request is invalid as requestor is not matching registered eventhandler");
         return;
      }
		if(sDelegateContext_ != null){
			// The delegate gets ignore-pause and the host gets ignore-resume, both with the same
			// value.
			sDelegateContext_.setIgnorePause(value);
		}
		if(sContext_!=null){
			sContext_.setIgnoreResume(value);
		}
		// Resets the current app whatever the value. Later background events are dropped, and
		// startActivity will bring the delegate to the front.
		mCurrentAppName_ = "";
	}
	
	/**
	 * Returns null for an unregistered caller, an empty list for an unknown app, and otherwise the
	 * component ids ordered from the top of the stack down.
	 */
	public static List<String> getViewStack(String appName,ICuemeAndriodEventHandler eventHandler){
		sLogger_.trace("Application : getViewStack - %s",appName);	
		List<String> viewStack = null;
		if(eventHandler!=mCuemeEventHandler_){
         sLogger_.error("getViewStack request is invalid as requestor is not matching registered eventhandler");
         return viewStack;
      }
		viewStack = new ArrayList<String>();
		List<CuemeActivity> activities = sAppCuemeActivityMap_.get(appName);
		if(activities!=null){
			for(CuemeActivity activity:activities){
				viewStack.add(activity.getComponentId());
			}
		}
		return viewStack;
		
	}
	
	/**
	 * @param appName application name(bundle id)
	 * @param newState new state of the application
	 */
	private static void onApplicaitonStateChange(String appName, String newState)
	{
	   sLogger_.debug("Application : onApplicaitonStateChange() : begin : appName=%s", appName );
      // Blank names send nothing. The newState values used here are onAppBackground,
      // onAppForeground, onContainerForeground and onContainerBackground. Failures, such as having
      // no handler, are caught and logged.
      if(isNotBlank(appName))
      {      
         try
         {
            JSONObject event = new JSONObject();
            event.put("appName", appName);
            event.put("name", "appStateChange");
            event.put("newState", newState);
            mCuemeEventHandler_.handleCuemeEvent(event);
         }
         catch(Exception e)
         {
            sLogger_.error("Application : onApplicaitonStateChange() : exception %s", e);
            sLogger_.error(e);
         }
      }
      sLogger_.debug("Application : onApplicaitonStateChange() : end" );
	}
	
	public static String getCurrentAppName(){
		return mCurrentAppName_;
	}
	
	private static boolean isCurrentApplication(String appName){
		// Null-safe. An empty current name matches only an empty appName.
		return mCurrentAppName_ != null && mCurrentAppName_.equals(appName);
	}
	
	private static final boolean isNotBlank(String input){
		// Whitespace-only names count as blank, so "  " behaves like "".
		return input != null && input.trim().length() > 0;
	}
	

	public static void setSplashRunningStatus( boolean isRunning_ ) {
	   // Ignored when splash is disabled, so isSplashRunning stays false.
	   if( isSplashEnabled ) {
	      isSplashRunning = isRunning_;
	   }
	}

	public static boolean isSplashRunning() {
	   // Requires both the configuration flag from setContext and a running status set while
	   // splash was enabled.
	   if( isSplashEnabled && isSplashRunning ) {
	      return true;
	   }
	   return false;
	}
	
	public static boolean isContainerAnalyticsEnabled() {
	   // True only if the plugin was configured and actually instantiated in setContext.
	   if( isContainerAnalyticsEnabled && sCuemeAnalytics_ != null ) {
	      return true;
	   } else {
	      return false;
	   }
	}
	
	public static CuemeAnalytics getContainerAnalytics() {
	   // Can still return null while enabled, if the plugin name was blank or the plugin failed to
	   // load.
	   if( isContainerAnalyticsEnabled ) {
	      return sCuemeAnalytics_;
	   } else {
	      return null;
	   }
	}

   public static void onDeeplink(Intent intent)
   {
      // Does nothing before setContext or after clearContext. Exceptions and Errors thrown while
      // handling are logged and not passed on.
      if ( sContext_ != null )
      {
         try
         {
            sLogger_.debug("Application : onDeepLink() : handling deepLink intent received in foreground...");
            sContext_.handleDeeplink(intent);
            sLogger_.debug("Application : onDeepLink() : handling deepLink intent received in foreground...done");
         }
         catch (Exception e)
         {
            sLogger_.error("Application : onDeepLink() : handling deepLink intent received in foreground...exception %s", e);
         }
         catch (Error e)
         {
            sLogger_.error("Application : onDeepLink() : handling deepLink intent received in foreground...error %s", e);
         }
      }
   }
   
   public static boolean isRuntimePermissionsHandlerImplemented()
   {
      // Fixed capability flag that tells callers the permission wrappers below are available.
      return true;
   }
   
   public static boolean isPermissionGranted( String permission )
   {
      // Delegated in full to CuemeRuntimePermissionHandler.
      return CuemeRuntimePermissionHandler.isPermissionGranted(permission);
   }
   
   public static boolean shouldShowRequestPermissionRationale( String permission )
   {
      boolean shouldShow = false;
      // Any exception, including one caused by a missing context, gives false.
      try
      {
         shouldShow = Application.getContext().shouldShowRequestPermissionRationale(permission);
      }
      catch(Exception ex)
      {
         // ignore
      }
      return shouldShow;
   }

   public static void requestRuntimePermissions(String[] permissions, ICuemeRuntimePermissionCallback callback)
   {
      // Passes this class's logger so the handler logs to the same place.
      CuemeRuntimePermissionHandler.requestPermissions(permissions, callback, Application.sLogger_);
   }
   
   
   public static void requestPermissions(int requestCode, String[] permissions, HashMap<String, Object> contextData, IRuntimePermissionsResult callback, Logger logger)
   {
      // Falls back to this class's logger when the caller passes null.
      CuemeRuntimePermissionHandler.requestPermissions(requestCode, permissions, contextData, callback, (logger==null?Application.sLogger_:logger));
   }

   public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      // Forwards the results to CuemeRuntimePermissionHandler to be matched against earlier
      // requests.
      CuemeRuntimePermissionHandler.onRequestPermissionsResult(requestCode, permissions, grantResults, Application.sLogger_);
   }

   public static boolean isStartActivityForResultAvailable()
   {
      // Fixed capability flag for startActivityForResult and startIntentSenderForResult.
      return true;
   }

   public static void startActivityForResult(Intent intent, int requestCode, ICuemeStartActivityForResultCallback callback) throws Exception
   {
      Application.sLogger_.debug("Application : startActivityForResult() : begin : intent="+intent+" callback="+callback);
      
      // A null intent is rejected with a checked exception before any state changes.
      if ( intent == null )
      {
         Application.sLogger_.error("Application : startActivityForResult() : Invalid intent data null.");
         throw new Exception("Invalid intent data null.");
      }
      
      // The delegate activity is preferred so that results arrive there. The host is used only
      // when no delegate exists.
      Activity activity = Application.getDelegateContext();
      
      if ( activity == null )
      {
         activity = Application.getContext();
      }
      
      // With no activity at all, the method returns without starting anything or registering the
      // callback.
      if ( activity != null )
      {
         try
         {
            Application.sLogger_.debug("Application : startActivityForResult() : starting activity for result...");
            // Fails early when no installed activity can handle the intent, before a request code
            // is used.
            boolean canbeLaunched_ = (  (intent.resolveActivity(activity.getPackageManager()) != null) );
            Application.sLogger_.debug("Application : startActivityForResult() : canbeLaunched="+canbeLaunched_);
            if ( !canbeLaunched_ )
            {
               Application.sLogger_.error("Application : startActivityForResult() : There is not intent resolver available.");
               throw new Exception("No intent resolver found.");
            }
            // Issues a fresh internal code so that concurrent callers using the same code do not
            // collide. The first call, with caller code 7, uses 1001 and stores 1001→callback and
            // 1001→7.
            Application.sActivityRequestCode_++;
            mActivityResultCallbacks_.put(sActivityRequestCode_, callback);
            mActivityRequestCodes_.put(sActivityRequestCode_, requestCode);
            activity.startActivityForResult(intent, Application.sActivityRequestCode_);
            Application.sLogger_.debug("Application : startActivityForResult() : starting activity for result...done");
         }
         catch(Exception ex)
         {
            Application.sLogger_.error("Application : startActivityForResult() : starting activity for result...exception %s", ex);
            throw ex;
         }
         catch(Error err)
         {
            Application.sLogger_.error("Application : startActivityForResult() : starting activity for result...error %s", err);
            // Errors are wrapped in an Exception, so callers only need to catch Exception.
            throw new Exception(err);
         }
         
      }
      Application.sLogger_.debug("Application : startActivityForResult() : end");
   }
   
   public static void startIntentSenderForResult( IntentSender intentSender, int requestCode, Intent fillInIntent, int flagMask, int flagsValue, int extraFlags, ICuemeStartActivityForResultCallback callback ) throws Exception
   {
      // Follows the same code mapping as startActivityForResult, but without the resolver check.
      Application.sLogger_.debug("Application : startIntentSenderForResult() : begin : intentSender="+intentSender+" callback="+callback);
      
      if ( intentSender == null )
      {
         Application.sLogger_.error("Application : startIntentSenderForResult() : Invalid intentSender empty/null.");
         throw new Exception("Invalid intentSender data null.");
      }
      
      Activity activity = Application.getDelegateContext();
      
      // As above, the delegate is tried first and the host is used only when there is no delegate.
      if ( activity == null )
      {
         activity = Application.getContext();
      }
      
      if ( activity != null )
      {
         try
         {
            Application.sLogger_.debug("Application : startIntentSenderForResult() : starting activity for result...");
            // Issues and records the next internal code before the sender is started, so the
            // result can find its callback.
            Application.sActivityRequestCode_++;
            mActivityResultCallbacks_.put(sActivityRequestCode_, callback);
            mActivityRequestCodes_.put(sActivityRequestCode_, requestCode);
            activity.startIntentSenderForResult(intentSender, sActivityRequestCode_, null, 0, 0, 0);
            
            Application.sLogger_.debug("Application : startIntentSenderForResult() : starting activity for result...done");
         }
         catch(Exception ex)
         {
            Application.sLogger_.error("Application : startIntentSenderForResult() : starting activity for result...exception %s", ex);
            throw ex;
         }
         catch(Error err)
         {
            Application.sLogger_.error("Application : startIntentSenderForResult() : starting activity for result...error %s", err);
            throw new Exception(err);
         }
      }
      Application.sLogger_.debug("Application : startIntentSenderForResult() : end");
      
   }

   /**
    * Returns true only when the code was issued here. For example, a result for 1001 invokes the
    * callback with code 7 and removes both entries, so a repeat result for 1001 returns false.
    */
   public static boolean handleActivityResult(int requestCode, int resultCode, Intent data)
   {
      Application.sLogger_.debug("Application : handleActivityResult() : begin : rqeuestCode="+requestCode+" resultCode="+resultCode);

      boolean handled_ = false;
      
      try
      {
         ICuemeStartActivityForResultCallback callback = mActivityResultCallbacks_.remove(requestCode);
         if ( callback != null )
         {
            // Safe to unbox, because this map always gets its entry alongside the callback map.
            int originalRequestCode = mActivityRequestCodes_.remove(requestCode);
            
            Application.sLogger_.debug("Application : handleActivityResult() : raising activity result callback...");
            callback.onActivityResult(originalRequestCode, resultCode, data);
            Application.sLogger_.debug("Application : handleActivityResult() : raising activity result callback...done");
            
            handled_ = true;
         }
      }
      catch (Exception e)
      {
         // A failing callback is logged and handled_ stays false, so the caller may try to handle
         // the result itself.
         Application.sLogger_.error("Application : handleActivityResult() : raising activity result callback...exception %s", e);
      }
      catch(Error err)
      {
         Application.sLogger_.error("Application : handleActivityResult() : raising activity result callback...error %s", err);
      }
      Application.sLogger_.debug("Application : handleActivityResult() : end");
      
      return handled_;
   }
}
