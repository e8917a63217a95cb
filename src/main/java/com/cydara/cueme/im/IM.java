/*
 * Hosts one SCXML state machine and routes events between it and components registered by source
 * id. Components queue events with addEvent, while the machine reaches a component only through
 * raiseEventToComponent, using the private token it was given. processSCXML swaps documents on
 * background threads. One thread stops the running machine and clears component state. Another
 * downloads and parses the new document, waits for that stop, then installs and starts the machine
 * and calls imReady on each component. stateLock serialises parsing, installing, restoring and
 * exit, and the state field tracks running, stopping and stopped.
 */
package com.cydara.cueme.im;

import com.cydara.cueme.im.scxml.SCXMLParser;
import com.cydara.cueme.im.scxml.StateMachine;
import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.IURLHandler;
import com.cydara.mmi.util.JSONUtils;
import com.cydara.mmi.util.StringUtil;
import com.cydara.mmi.util.UrlAgent;

import java.util.Enumeration;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;

public final class IM {
	public static final String IM_LOGGER = "com.cydara.cueme.im.IM";
	/**
	 * Null until a document is loaded or restored; replaced only while stateLock is held.
	 */
	StateMachine stateMachine = null;
	/**
	 * URL of the loaded document, compared with new requests in processSCXML; set to null by exit,
	 * by onSaveState and when another document replaces it.
	 */
	String currentScxml = null;
	/**
	 * 1 once a machine is started or restored, 2 while the stopper thread stops it, 3 once
	 * stopped; it starts at 3 so a first load does not wait.
	 */
	int state = 3;
	/**
	 * Handed to the machine as its user context; raiseEventToComponent accepts calls only with a
	 * token equal to this instance.
	 */
	Object internalToken = new Object();
	private String appContext;
	private JSONArray startupEvents  = null;
	Logger logger = null;
	
	IApplicationContext applicationContext = null;
	/**
	 * Guards machine parsing, replacement, restore and the whole of exit; setState locks the IM
	 * instance instead.
	 */
	Object stateLock = new Object();
	/**
	 * Set once by exit and never reset; loader threads check it before parsing and again under the
	 * lock before installing.
	 */
	boolean exiting = false;
	
	
	Hashtable components;

	/**
	 * appCtx must be non-null because the logger is fetched from it at once.
	 */
	public IM(String cueMeContext, JSONArray startupEvts, IApplicationContext appCtx){
		appContext = cueMeContext;
		startupEvents = startupEvts;
		components = new Hashtable();
		applicationContext = appCtx;
		logger = applicationContext.getLogger(IM_LOGGER);
		exiting = false;
	}
	
	final synchronized void setState(int newState)
	{
		state = newState;
	}

	/**
	 * Queues an event to the state machine.
	 */
	public final void addEvent(String from, String typeStr, String to, Object data)
	{
		addEvent(from, typeStr, to, data, false);
	}
	
	/**
	 * Queues an event to the state machine.
	 */
	public final void addEvent(String from, String typeStr, String to, Object data, boolean secure)
	{
		// Events raised before a machine exists are dropped without notice.
		if(stateMachine != null)
		{
			IMEvent ev = new IMEvent(from, typeStr, to, data, secure);
			stateMachine.enqueueEvent(ev);
		}
	}
	
	/**
     * Adds an event listener to the source component
     */
    public final void addListener(String from, String typeStr, String to)
    {
        // The listener is added on the component named by from, the event source; an unknown id
        // does nothing.
        IIMComponent sourceComp = (IIMComponent)components.get(from);
        if(sourceComp != null)
        {
            sourceComp.addEventListener(typeStr, to);
        }
    }
    
	/**
	 * Stops the state machine and unInits all components
	 */
	public final void exit()
	{
		// Set before waiting for the lock, so a loader thread that is parsing will see it on its
		// next check and not install its machine.
		exiting = true;
		synchronized(stateLock)
		{
			try
			{			
				logger.debug("IM:Exit called");
				// Stop the State Machine
				if(stateMachine != null)
				{
					logger.debug("IM :: In exit block");
					stateMachine.stop();
					currentScxml = null;
				}
				
				// unInit all the components
				if(components != null)
				{
					// Each unInit failure is caught per component so the others are still
					// released; components stay in the table.
					Enumeration compEnum =  components.elements();
					if(compEnum != null)
					{
						while(compEnum.hasMoreElements())
						{
							try
							{
								IIMComponent component = (IIMComponent)compEnum.nextElement();
								logger.debug("Calling uninit : %s", component.getSourceId());
								component.unInit();
								component = null;
							}
							catch(Exception e)
							{
								logger.error(e);
							}
						}
					}
				}
	
			}
			catch(Exception ex)
			{
				logger.error(ex);
			}
		}
	}
	
	public final String getAppContext()
	{
		return appContext;
	}
	
	/**
	 * Reloads the saved SCXML and restores the state machine from the saved state.
	 */
	public final boolean onRestoreState(JSONObject state)
	{
		logger.debug("IM : onRestoreState start :: %s", state );
		boolean retVal = true;

		// optString gives an empty string for a missing key, so a state without a document changes
		// nothing and still returns true.
		String restoredSCXML = state.optString("curSCXML");
		if( StringUtil.isNotBlank(restoredSCXML) )
		{
			JSONObject stateMachineState = state.optJSONObject("stateMachine");
			String scxmlURL = restoredSCXML;		
			logger.debug("IM : loadScxml start: %s", scxmlURL );
			// Get the content of the file into memory
			IURLHandler urlHandler = UrlAgent.getUrlHandler(scxmlURL, applicationContext, logger);
			// Fetch and parse run on the calling thread, so the call blocks until the machine is
			// rebuilt; their exceptions are not caught here.
			urlHandler.setProcessOutput(false);
			urlHandler.execute();
			InputSource source = new InputSource(urlHandler.getResponseStream());				
			synchronized (stateLock) {
				stateMachine = new SCXMLParser(applicationContext, scxmlURL).
							parse(source);
							
				stateMachine.setUserContext(internalToken);
				stateMachine.setIm(IM.this);
						
				// restoreState is used in place of start, so the machine is rebuilt from the saved
				// JSON.
				stateMachine.restoreState(stateMachineState);
						
				currentScxml = scxmlURL;
				// Marks the machine running, so a later processSCXML for another document starts
				// the stopper thread.
				setState(1);

				// Inform components that IM is ready to process events
				Enumeration compEnum =  components.elements();
				if(compEnum != null)
				{
					IIMComponent component;
					while(compEnum.hasMoreElements())
					{
						component = (IIMComponent)compEnum.nextElement();
						if(component != null){
							try
							{
								// A failure in one component's imReady is logged with its id and
								// the loop goes on.
								component.imReady();
							}
							catch(Exception e)
							{
								logger.error("Failed in executing imReady on component :%s", component.getSourceId());
							}
						}
					}
				}
			}
			logger.debug("IM : loadScxml end" );
		}
	
        logger.debug("IM : onRestoreState end" );

		return retVal;
	}
	
	/**
	 * Pauses the state machine and returns its saved state.
	 */
	public final JSONObject onSaveState()
	{
		logger.debug("IM : onSaveState start" );

		JSONObject result = new JSONObject();
		try
		{
			// With org.json, put with a null value removes the key, so when no document is loaded
			// the result carries no curSCXML entry.
			result.put("curSCXML",currentScxml);
			if(stateMachine != null)
			{
				logger.debug("IM:onSaveState :: In exit block");
				// The machine is paused, not stopped, and state stays 1; the URL then lives only
				// in the returned object.
				stateMachine.pause();
				JSONObject stateMachineState = stateMachine.saveState();
				result.put("stateMachine", stateMachineState);
				currentScxml = null;
			}
		}
		catch(JSONException ex)
		{
			// A failing put is logged and the partly filled object is still returned.
			logger.error(ex);
		}
		
		logger.debug("IM : onSaveState end :: %s", result );
		
		return result;
	}
	
	/**
	 * Loads the given SCXML in a new state machine, unless it is already loaded.
	 */
	public final void processSCXML(final String scxmlURL, final String initNextState)
	{
		try
		{
		    logger.debug("processSCXML() : mCurSCXML_=%s :: scxmlURL=%s",currentScxml,scxmlURL );
		 
		    // Same document already loaded: no thread starts, and the machine moves only when a
		    // next state is given.
		    if( StringUtil.equals(currentScxml,scxmlURL) && stateMachine != null)
		    {
		        /* go to the next state if one is given */
		        if( initNextState != null)
		            stateMachine.gotoState(initNextState);
		    }
		    else 
			{
				// Only a running machine (state 1) gets the stopper thread; otherwise the loader
				// below waits only while state is not 3.
				if(stateMachine != null && state == 1)
				{ 
					(new Thread(new Runnable() {
						public void run() {
						    logger.debug("Stopping state machine start");
						    // While state is 2 the loader's wait loop keeps polling; 3 is set only
						    // after component state is cleared.
						    setState(2);
							stateMachine.stop();

							// Clear all saved state of components on scxml change
                            currentScxml = null; // scxml is no longer valid
                                
                            if(components != null)
                            {
                                Enumeration compEnum =  components.elements();
                                if(compEnum != null)
                                {
                                    while(compEnum.hasMoreElements())
                                    {
                                        try
                                        {
                                            IIMComponent component = (IIMComponent)compEnum.nextElement();
                                            // Saved component state belongs to the document being
                                            // replaced; each failure is logged and the loop
                                            // continues.
                                            component.clearStateInfo();
                                            component = null;
                                        }
                                        catch(Exception ex)
                                        {
                                            logger.error(ex);
                                        }
                                    }
                                }
                            }
							setState(3);
							logger.debug("Stopping state machine completed");
						}}))
					.start();
				}

				(new Thread(new Runnable() {
					@Override
					public void run() {					
						StateMachine newStateMachine = null;
					
						// Get the content of the file into memory
						IURLHandler urlHandler = UrlAgent.getUrlHandler(scxmlURL, applicationContext, logger);
						urlHandler.setProcessOutput(false);
						urlHandler.execute();
						int status = urlHandler.getStatus();
						// Integer division keeps only 2xx codes: 204 / 100 is 2 and is accepted,
						// 304 / 100 is 3 and is logged as an error.
						if( status / 100 == 2)
						{
						    
							InputSource source = new InputSource(urlHandler.getResponseStream());				
							synchronized (stateLock) {
								// Once exit has begun, parsing is skipped and the later exiting
								// check keeps anything from being installed.
								if(!exiting)
								{
									newStateMachine = new SCXMLParser(applicationContext, scxmlURL).
											parse(source);
								}
							}
						
							// Wait till machine has been stopped
							while(state != 3)
							{
								try
								{
									java.lang.Thread.sleep(100);
								}
								catch(Exception e)
								{
									logger.error(e);
								}
								
								logger.debug("Waiting for state machine to stop");
							}
							
							if(!exiting)
							{
								synchronized (stateLock) {
									// Checked again under the lock because exit may have set the
									// flag during the wait.
									if(exiting)
									{
										logger.debug("Application is in Exit mode. Hence not starting machine");
										return;
									}
									// A machine started by an earlier loader is stopped before it is replaced.
									if(stateMachine != null && stateMachine != newStateMachine && state == 1)
									{
										stateMachine.stop();
									}
									stateMachine = newStateMachine;
												
									stateMachine.setUserContext(internalToken);
									stateMachine.setIm(IM.this);
									
									// initNextState may be null; the URL and state 1 are recorded
									// only after start returns.
									stateMachine.start(initNextState);
									currentScxml = scxmlURL;
									setState(1);
								
									// Inform components that IM is ready to process events
									Enumeration compEnum =  components.elements();
									if(compEnum != null)
									{
										while(compEnum.hasMoreElements())
										{
											// Each registered component learns the new machine is
											// ready; imReady failures are logged per component.
											IIMComponent component = (IIMComponent)compEnum.nextElement();
											try
											{
												component.imReady();
											}
											catch(Exception e)
											{
												logger.error(e);
											}
										}
									}
								}
							}
							else
							{
							    logger.debug("Application is in Exit mode. Hence not starting machine");
							}
						}
						else
						{
						    // On a non-2xx status a running old machine has still been stopped,
						    // and nothing replaces it.
						    logger.error("error in loading scxml status code=%d ", status);
						}
						
					}
				}))
				.start();
			}
		}
		catch(Exception e)
		{
		    // Catches failures on this thread only, such as starting a thread; exceptions inside
		    // the two Runnables never reach it.
		    logger.error(e);
		}
		
	}
	
	public final void processState(String target)
	{
		try {
			if(stateMachine != null)
			{
				stateMachine.gotoState(target);
			}
		} catch (Exception e) {
		    logger.error(e);
		}

	}

	public final void raiseEventToComponent(Object token, String from, String typeStr, String to, Object data, boolean secure) throws Exception
	{
		logger.debug("IM : raiseEventToComponent :: start");
		
		// equals is called on the caller's token; the shared internalToken matches itself, and a
		// null token throws below.
		if( token != null && token.equals(internalToken))
		{
			// This constructor stores from as the event's to and to as its target, so the
			// component looked up below is the one named by from; the source is always x-im.
			IMEvent ev = new IMEvent("x-im", from, typeStr, to, data, secure);
			
			String source =  ev.getTo();
			
			IIMComponent targetComp = (IIMComponent)components.get(source);
			// An unregistered id is ignored without logging.
			if(targetComp != null)
			{
				try
				{
					// S_EventParseBase is an instance field, read through the event; for type base
					// the data is cast to String for setBase, and a failed cast is logged.
					if(ev.getTypeStr().equals(ev.S_EventParseBase))
					{
						targetComp.setBase((String)ev.getData());
					}
					else
					{
						targetComp.handleEvent(ev);
					}
				}
				catch(Exception e)
				{
				    logger.error(e);
				}
			}
			
		}
		else
		{
			throw new Exception("Invalid access to raising event. For Components please use addEvent method.");
		}
		
		logger.debug("IM : raiseEventToComponent :: end" );
	}
	
	public final void register(IIMComponent imComp)
	{
		String src = imComp.getSourceId();
		// A second component with the same source id replaces the first; a null id makes
		// Hashtable.put throw.
		components.put(src, imComp);
		
		logger.debug("Process startup events for component : %s", src);
	}
	
	/**
     * Removes a listener from the source component
     */
    public final void removeListener(String from, String typeStr, String to)
    {
        // Mirrors addListener: the listener is removed from the source component, and unknown ids
        // are ignored.
        IIMComponent sourceComp = (IIMComponent)components.get(from);
        if(sourceComp != null)
        {
            sourceComp.removeEventListener(typeStr,to);
        }
    }

	public final void start()
	{
		logger.debug("Process startup events");
		
		if(JSONUtils.isNotEmpty(startupEvents)) {
		    try
            {
			  JSONObject evt = null;
			  // One try wraps the loop, so a non-JSONObject entry ends it and the remaining
			  // startup events are skipped.
			  for(int loop =0; loop < startupEvents.length(); loop++)
			  {
			    evt =(JSONObject)startupEvents.get(loop);
				String type = evt.optString("typeStr");
				String data = evt.optString("data");
				// A missing to key gives an empty string, which matches no component and is only
				// logged.
				String to = evt.optString("to");
	                        // parseBoolean is true only for true in any letter case; a missing key
	                        // gives an empty string and so false.
	                        String secureStr = evt.optString("secure");
				IIMComponent targetComp = (IIMComponent)components.get(to);
				if(targetComp != null)
				{
				    logger.debug("raiseStartupEvents :: startup event: type=%s data=%s", type, data);
				    // The event's to names the receiving component and its target becomes the
				    // event target; for example {typeStr: base, to: dm, data: /app/} calls
				    // setBase(/app/) on component dm.
				    raiseEventToComponent(internalToken, evt.optString("to"), type, evt.optString("target"), data, Boolean.parseBoolean(secureStr));
				}
				else
				{
				    logger.error("No component found matching source id=%s",to);
				}
			  }
			
            }
			catch(Exception e)
			{
				logger.error(e);
			}
		}
	}
}
