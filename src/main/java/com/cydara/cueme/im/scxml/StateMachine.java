/*
 * Runs a nested state machine that is fed events through a MessageQueue, which calls
 * processMessage for each queued IMEvent. Each event first runs global bindings, then the current
 * state's handlers; a transition requested through setNextState is carried out only after all
 * handlers have run. An embedded minijoe JavaScript global holds "event" and "_data", which the
 * condition and expression helpers read, with the current event copied in lazily. Listener
 * registration with the IM follows the lifecycle: it is added on start, binding and restore, and
 * removed on pause and stop. saveState and restoreState capture the script context, state ids and
 * the whole state tree as JSON.
 */
package com.cydara.cueme.im.scxml;

import com.google.minijoe.compiler.Eval;
import com.google.minijoe.sys.JsObject;
import com.cydara.cueme.im.IM;
import com.cydara.cueme.im.IMEvent;
import com.cydara.cueme.queue.MessageProcessor;
import com.cydara.cueme.queue.MessageQueue;
import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.StringUtil;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public final class StateMachine implements MessageProcessor {

	private Logger logger;
	private MessageQueue queue;
	private JsObject scriptGlobal;

	private String initialState;
	private String nextState;
	private StateElement currentState;

	private IM im;
	private Object userContext = null; 
	private Hashtable states;
	/**
	 * Global bindings, keyed from source to event type to a Vector of TransitionAction, in the
	 * same shape StateElement uses for its local handlers.
	 */
	private Hashtable listeners;

	private IApplicationContext appContext = null;

	private ExecutableContent onStart;
	private ExecutableContent onStop;
	
	/**
	 * Walks every bound TransitionAction and either registers or unregisters its listener with the
	 * IM; the add flag picks which.
	 */
	private void applyListeners(boolean add) {
		Collection keys = this.listeners.values();
		if (keys != null) {
			Iterator itr = keys.iterator();
			while (itr != null && itr.hasNext()) {
				Hashtable h = (Hashtable)itr.next();	
				if (h != null) {
					Iterator valuesItr = h.values().iterator();
					if (valuesItr != null) {
						while (valuesItr.hasNext()) {
							Vector v = (Vector)valuesItr.next(); 
							for (int i = 0; i < v.size(); i++) {
								TransitionAction action = 
									(TransitionAction)v.get(i);

								String source = 
									action.getSource();
								String event = action.getEvent();
								String node = action.getNode();
								
								if (add) {
									addListener(source, node, event);
								} else {
									removeListener(source, node, event);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Appends a script value followed by a semicolon. A string that parses as a JSON object is
	 * emitted as an object literal, so "{"a":1}" becomes {"a":1};. Any other string is
	 * single-quoted with newlines turned into spaces. A non-string value becomes an empty string
	 * literal.
	 */
	private static void appendScriptValue(Object value, StringBuffer buf) {
		if (value == null) {
			buf.append("null ;");
		} else if (value instanceof String) {
			String strValue = ((String)value).trim();
			if (strValue.startsWith("{") && strValue.endsWith("}")) {
				try {
					buf.append(new JSONObject(strValue).toString()).append(";");
					return;
				} catch (JSONException ex) {}
			}
			strValue = strValue.replace('\n', ' ');	
			strValue = strValue.replace('\r', ' ');	
			// Backslashes are doubled before quotes are escaped so the added escape is not itself
			// doubled; a\b'c becomes 'a\\b\'c' ;.
			strValue = strValue.replace("\\", "\\\\").replace("'", "\\'");	
			buf.append("'").append(strValue).append("' ;");
		} else {
			buf.append("'' ;");
		}
	}

	/**
	 * Any script error is swallowed and yields null, so callers cannot tell a failed script from
	 * one that returned null.
	 */
	private Object evalScript(String script) {
		Object result = null;
		try {
			result = Eval.eval(script, scriptGlobal);
		} catch (Throwable ex) {}

		return result;
	}

	/**
	 * The event being processed and whether it has already been copied into the script global;
	 * both are reset after each message.
	 */
	private IMEvent currentEvent = null;
	private boolean eventEvaluated = false;
	/**
	 * Copies the current event's target and data into event.name and event.value at most once per
	 * event, and only when a condition or expression needs them, e.g. event.name = 'x' ;
	 * event.value = null ;.
	 */
	private void evalEvent() {
		if (this.eventEvaluated == false && this.currentEvent != null) {
			this.logger.debug("evalEvent : eventInfo : %s", this.currentEvent);

			StringBuffer script = new StringBuffer();	
			script.append("event.name = ");
			appendScriptValue(this.currentEvent.getTarget(), script);
			script.append(" event.value = ");
			appendScriptValue(this.currentEvent.getData(), script);

			String scr = script.toString();
			this.logger.debug("evalEvent : script : %s", scr);
			evalScript(scr);
			this.eventEvaluated = true;
		}
	}

	public StateMachine(IApplicationContext appContext) {
		this.appContext = appContext;
		logger = appContext.getLogger("com.cydara.cueme.im.support.StateMachine");
		queue = new MessageQueue(this);

		scriptGlobal = Eval.createGlobal();		
		// Declares the globals up front so that later scripts can assign their fields.
		evalScript("var event={};var _data={};");

		states = new Hashtable();
		listeners = new Hashtable();
	}

	public final Logger getLogger() {
		return this.logger;
	}

	public final void setIm(IM im) {
		this.im = im;
	}

	public final void enqueueEvent(IMEvent eventInfo) {
		this.logger.debug("Add Event to process Queue: %s", 
				eventInfo.debug(new StringBuffer()));
		queue.addMessageToQueue(eventInfo);
	}

	public final void setOnStop(FinalState s) {
		this.onStop = s;
	}

	/**
	 * Records a global transition and registers its listener with the IM right away, or does
	 * nothing with the IM if none is set yet.
	 */
	final void addBinding(TransitionAction action) {
		String source = action.getSource();
		String event = action.getEvent();
		String node = action.getNode();

		Hashtable h = (Hashtable)this.listeners.get(source);	
		if (h == null) {
			h = new Hashtable();
			this.listeners.put(source, h);
		}

		Vector v = (Vector)h.get(event);
		if (v == null) {
			v = new Vector();
			h.put(event, v);	
		}	

		addListener(source, node, event);

		v.add(action);
	}

	public final void setOnStart(InitialState i) {
		this.onStart = i;
	}

	/**
	 * The first top-level state added becomes the initial state unless configure or restoreState
	 * sets another.
	 */
	public final void addState(StateElement state) {
		if (initialState == null) {
			initialState = state.getId();	
		}
		states.put(state.getId(), state);
	}

	public final void setUserContext(Object o) {
		this.userContext = o;
	}

	/**
	 * Uses startState if it names a known top-level state, and otherwise the initial state;
	 * onStart runs before the chosen state's enter.
	 */
	public final void start(String startState) {
		this.applyListeners(true);
		this.queue.startRunning();
		StateElement instate = 
			(startState != null ? 
					(StateElement)states.get(startState) : null);
		this.currentState = 
			(instate != null ? instate : 
				(StateElement)states.get(initialState));
		if (onStart != null) {
			onStart.execute((IMEvent)null);
		}
		if (this.currentState != null) {
			this.currentState.enter();
		}
		
		return ;
	}

	final void addListener(String source, String node, String event) {
		this.logger.debug("Add Listener for : %s : %s : %s", source, node, event);

		if (this.im != null) {
			this.im.addListener(source, node, event);
		}
	}

	/**
	 * Does nothing without an IM, and any exception from the IM is discarded.
	 */
	final void raiseEvent(
			String target, String channelId, String type, Object data, boolean holdTillUnlock) {
		if (this.im != null) {
			try {
				this.im.raiseEventToComponent(
						this.userContext, target, channelId, type, data, holdTillUnlock);
			} catch (Exception ex) {}
		}
	}

	public final void configure(Hashtable t) {
		String is = (String)t.get("initialstate");
		if (is != null) {
			initialState = is;	
		}
	}

	/**
	 * Re-registers bindings, reloads the script globals and the saved ids, restores the top-level
	 * states present in the JSON, starts the queue, and then sets the current state without
	 * calling enter, so no onEntry actions rerun.
	 */
	public final void restoreState(JSONObject json) {
		this.logger.debug(
				"StateMachine : onRestoreState start : %s",  json);
		if (json != null) {
			this.applyListeners(true);

			String stateContext = json.optString("stateContext");
			if (StringUtil.isNotBlank(stateContext)) {	
				try {
					JSONObject sc = new JSONObject(stateContext);	
					this.evalScript("var event=" + sc.getString("event") + ";");
					this.evalScript("var _data=" + sc.getString("_data") + ";");
				} catch (org.json.JSONException ex) {
					this.logger.error("Error while restoring JS context");
				}
			}

			String is = json.optString("initialState");
			if (StringUtil.isNotBlank(is)) {
				this.initialState = is;	
			}
			String ns = json.optString("nextState");
			if (StringUtil.isNotBlank(ns)) {
				this.nextState = ns;	
			}	
			JSONObject statesInfo = json.optJSONObject("statesInfo");
			if (statesInfo != null) {
				Iterator itr = statesInfo.keys();
				while (itr.hasNext()) {
					String stateId = (String)itr.next();
					StateElement state = 
						(StateElement)this.states.get(stateId); 
					if (state != null) {
						JSONObject stateJson = 
							statesInfo.optJSONObject(stateId);	
						state.restoreState(stateJson);
					}
				}	
			}
			this.queue.startRunning();
			String cs = json.optString("curState");
			if (cs != null) {
				this.currentState = (StateElement)this.states.get(cs); 
			}
		}	

		this.logger.debug("StateMachine : onRestoreState end");
	}

	/**
	 * Unregisters bindings, exits the active chain innermost first, runs onStop, then blocks until
	 * the queue has finished.
	 */
	public final void stop() {
		this.logger.debug("StopMachine Started.");
		this.applyListeners(false);
		if (this.currentState != null) {
			this.currentState.exit();
		}
		if (this.onStop != null) {
			this.onStop.execute((IMEvent) null);
		}
		this.queue.completeProcessAndExit();	

		// Polls every 50 ms until the queue reports it has stopped running.
		while (this.queue.isRunning() == true) {
			try {
				Thread.sleep(50);
			} catch (Exception ex) {
				this.logger.error(ex);	
			}
		}
		
		this.logger.debug("StopMachine Ended.");
	}

	public final void gotoState(String targetId) {
		logger.debug("Going toState : %s", targetId);
		
		if (StringUtil.isBlank(targetId)) {
			logger.debug("Error : gotoState() :: State is null or blank");
			return;	
		}
		
		// Compares only against the top-level current state, so a nested target that is already
		// active is still passed on below.
		if (currentState != null && targetId.equals(currentState.getId())) {
			logger.debug("We are already in state : %s", targetId);
			return;	
		}

		StateElement target = (StateElement)this.states.get(targetId);
		if (target != null) {
			if (currentState != null) {
				currentState.exit();	
			}
			currentState = target;
			currentState.enter();
		} else if (currentState != null) {
			//Look for the target among the current state's nested states
			currentState.gotoState(targetId);
		} else {
			logger.debug("Unable to find the state to navigate to : %s", targetId);
		}
	}

	final void removeListener(String source, String node, String event) {
		this.logger.debug("Remove Listener for : %s : %s : %s", source, node, event);
		if (this.im != null) {
			this.im.removeListener(source, node, event);
		}
	}

	/**
	 * Like stop, except that states are not exited and onStop does not run, so the active state
	 * chain is kept.
	 */
	public final void pause() {
		this.logger.debug("pauseMachine Started.");
		this.applyListeners(false);
		this.queue.completeProcessAndExit();	

		while (this.queue.isRunning() == true) {
			try {
				Thread.sleep(50);
			} catch (Exception ex) {
				this.logger.error(ex);	
			}
		}
		
		this.logger.debug("pauseMachine Ended.");
	}

	/**
	 * A Boolean result, or a String equal to "true" ignoring case, decides the outcome; any other
	 * result, null or error gives false.
	 */
	final boolean evaluateCondition(String expr) {
		try {
			this.evalEvent();	
			Object result = this.evalScript(expr);
			this.logger.debug("evaluateCondition : script: %s, result: %s", expr, result);
			if (result != null) {
				if (result instanceof String) {
					return Boolean.parseBoolean((String)result);
				} else if (result instanceof Boolean) {
					return (((Boolean)result).booleanValue());
				}
			}
		} catch (Throwable ex) {
			this.logger.error(ex);	
		}
		
		return false;
	}

	
	final String evaluateExpression(String expr) {
		this.evalEvent();	
		Object result = this.evalScript(expr);
		this.logger.debug("evaluateExpression : expr: %s, Data : %s", expr, result);
		return (result != null ? result.toString() : null);
	}
	
	/**
	 * The script globals are saved as strings via JsObject.toString, and a failure there is logged
	 * and leaves out only stateContext; every top-level state is saved recursively under its id.
	 */
	public final JSONObject saveState() throws JSONException {
		this.logger.debug("StateMachine : onSavedState start");

		JSONObject json = new JSONObject();	

		try {
			JSONObject sc = new JSONObject();
			JsObject event = (JsObject)this.evalScript("return event;");
			sc.put("event", event.toString());
			JsObject data = (JsObject)this.evalScript("return _data;");
			sc.put("_data", data.toString());

			json.put("stateContext", sc);
		} catch (Exception ex) {
			this.logger.error("Error while saving JS context");
		}

		json.put("initialState", this.initialState);
		json.put("nextState", this.nextState);
		json.put("curState", this.currentState.getId());
		
		JSONObject statesInfo = new JSONObject();
		Set keys = this.states.keySet();
		Iterator itr = keys.iterator();
		while (itr.hasNext()) {
			String stateId = (String)itr.next();
			StateElement state = 
				(StateElement)this.states.get(stateId); 
			if (state != null) {
				JSONObject stateJson = state.saveState();
				statesInfo.put(stateId, stateJson);
			}
		}	

		json.put("statesInfo", statesInfo);	

		this.logger.debug("StateMachine : onSavedState end : %s", json);
		return json;
	}

	//Resolved after the current event has been processed
	final void setNextState(String nextState) {
		// Only the last call during one event takes effect, since processMessage reads the field
		// once after all handlers have run.
		this.nextState = nextState;
	}

	@Override
	public final int processMessage(Object Message){	
		// Cleared so that a transition requested while handling a previous message cannot carry
		// over.
		this.nextState = null;	

		IMEvent eventInfo = (IMEvent)Message;

		if (eventInfo != null) {
			try {
				this.logger.debug("State machine Processing Event : %s", eventInfo);

				this.currentEvent = eventInfo;
				this.eventEvaluated = false;

				//Execute Bindings
				String source = this.currentEvent.getSource();
				String type = this.currentEvent.getTypeStr();

				Hashtable typeHash = 
					(Hashtable)this.listeners.get(source);
				if (typeHash != null) {
					Vector handlers = 
						(Vector)typeHash.get(type);	
					if (handlers != null) {
						logger.debug("StateMachine :: Found Handlers to match " +
								"From : %s :: Event : %s", source, eventInfo);	

						for (int i = 0; i < handlers.size(); i++) {
							ExecutableContent handler = 
								(ExecutableContent)handlers.elementAt(i);
							handler.execute(eventInfo);
						}
					}
				}

				// Runs after the global bindings, and StateElement.execute passes the event to
				// nested states before their parents.
				this.currentState.execute(eventInfo);
			} catch (Exception ex) {
				logger.error(ex);
			} finally { 
				this.currentEvent = null;
				this.eventEvaluated = false;
			}
		}

		// Still runs when a handler threw, because nextState set before the exception survives the
		// catch block.
		if (this.nextState != null) {
			this.gotoState(this.nextState);
		}

		this.nextState = null;	

		return 0;
	}


}
