/*
 * Models one state in a nested state tree, where each state holds child states, its own event
 * handlers, and optional entry and exit actions. A parser-style sequence of setAttributes and
 * addChild calls builds the tree; the owning state machine then drives it through enter, execute,
 * gotoState and exit. currentState links each state to its one active child, so the active
 * configuration is the chain of currentState references below the top state. saveState and
 * restoreState write and read that chain and each child's initial state as nested JSON keyed by
 * state id.
 */
package com.cydara.cueme.im.scxml;

import com.cydara.cueme.im.IMEvent;
import com.cydara.mmi.util.StringUtil;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class StateElement extends ExecutableContent {

	/**
	 * Id of the child to enter when no child is active: taken from the "initialstate" attribute,
	 * or else from the id of the first child state added.
	 */
	private String initialState;
	private String stateId;

	private ExecutableContent onEntry;
	private ExecutableContent onExit;

	/**
	 * Active child state, or null for a leaf or an inactive state; exit does not clear it, so a
	 * later enter resumes this same child rather than the initial one.
	 */
	private StateElement currentState;

	/**
	 * Two-level lookup from event source to event type to a Vector of TransitionAction handlers
	 * local to this state.
	 */
	private Hashtable eventHandlers = new Hashtable();
	private Hashtable states = new Hashtable();
	/**
	 * Holds the same non-global TransitionActions as eventHandlers; they are registered with the
	 * machine on entry and removed on exit.
	 */
	private Vector listeners = new Vector();

	/**
	 * Asks the machine to start listening for each local transition's source, node and event so
	 * that matching events reach this state.
	 */
	private void registerListeners() {
		if (listeners == null) {
			return;
		}
		
		int size = listeners.size();
		for (int i = 0; i < size; i++) {
			TransitionAction action = (TransitionAction)listeners.elementAt(i);	
			this.stateMachine.addListener(action.getSource(), action.getNode(), action.getEvent());	
		}
	}

	/**
	 * Walks down the active chain, and for each state registers listeners, runs onEntry, then
	 * picks the initial child if none is active. For example, entering A whose initialState is B,
	 * where B has no children: A runs onEntry and sets currentState to B, then B runs onEntry,
	 * finds no initial child, and the loop stops.
	 */
	public final void enter() {
		for (StateElement state = this; state != null; state = state.currentState) {
			state.logger.debug(
					"Processing OnEntry section for state : %s",  
					state.stateId
					);

			state.registerListeners();
			if (state.onEntry != null) {
				state.onEntry.execute((IMEvent) null);
			}

			if (state.currentState == null) {
				state.currentState = 
					(state.initialState != null ? 
							(StateElement)state.states.get(state.initialState) : null);
			}
			if (state.currentState == null) {
				break;
			}
		}
		
		return;
	}

	@Override
	public final void execute(IMEvent eventInfo) {
		// The active child handles the event before this state does, so handlers run from the
		// deepest active state outward.
		if (currentState != null) {
			currentState.execute(eventInfo);
		}

		String source = eventInfo.getSource();
		String type = eventInfo.getTypeStr();
		Hashtable typeHash = 
			(Hashtable)eventHandlers.get(source);
		if (typeHash != null) {
			Vector handlers = 
				(Vector)typeHash.get(type);
			if (handlers != null) {
				this.logger.debug("StateElement :: Found Handlers to match " +
						"From : %s :: Event : %s", source, eventInfo);	

				for (int i = 0; i < handlers.size(); i++) {
					ExecutableContent handler = 
						(ExecutableContent)handlers.elementAt(i);
					handler.execute(eventInfo);
				}
			}
		}
	}

	@Override
	public final void addChild(ExecutableContent child) {
		// Global transitions bypass this state and are bound on the machine; local ones go into
		// both the lookup table and the listener list. A second child state with the same id
		// replaces the first in states.
		if (child instanceof TransitionAction) {
			TransitionAction transitionAction = (TransitionAction)child;
			if (transitionAction.isGlobal() == true) {
				this.stateMachine.addBinding(transitionAction);	
				return;
			}
			String source = transitionAction.getSource();
			String event = transitionAction.getEvent();
			
			Hashtable typeHash = 
				(Hashtable)eventHandlers.get(source);
			if (typeHash == null) {
				typeHash = new Hashtable();
				eventHandlers.put(source, typeHash);
			}
			Vector handlers = 
				(Vector)typeHash.get(event);
			if (handlers == null) {
				handlers = new Vector();
				typeHash.put(event, handlers);
			}
			handlers.add(child);	
			this.listeners.add(child);
		} else if (child instanceof StateElement) {
			StateElement state = (StateElement)child;
			// The first child state added becomes the default initial child unless an attribute or
			// an earlier child already set it.
			if (initialState == null) {
				initialState = state.stateId;	
			}
			states.put(state.stateId, child);
		} else if (child instanceof OnEntryAction) {
			onEntry = (OnEntryAction)child;	
		} else if (child instanceof OnExitAction) {
			onExit = (OnExitAction)child;	
		}
	}

	@Override
	public final void setAttributes(Hashtable t) {
		this.stateId = (String)t.get("id");
		this.initialState = (String)t.get("initialstate");
	}

	/**
	 * Restores the saved initial state, re-registers listeners and recurses into children whose
	 * ids are known, then points currentState at the saved child. onEntry is not rerun, and
	 * children without saved data are left untouched.
	 */
	public final void restoreState(JSONObject json) {
		this.logger.debug(
				"StateElement : onRestoreState start : %s, %s",  
				this.stateId, json
				);
		if (json != null) {
			String is = json.optString("initialState");
			if (StringUtil.isNotBlank(is)) {
				this.initialState = is;
			}
			//Re-register this state's listeners before restoring the child states
			this.registerListeners();    
			JSONObject childStateMap = json.optJSONObject("innerStateData");
			if (childStateMap != null) {
				Iterator itr = childStateMap.keys();
				while (itr.hasNext()) {
					String name = (String)itr.next();
					StateElement child = (StateElement)this.states.get(name); 
					if (child != null) {
						JSONObject childState = childStateMap.optJSONObject(name);
						child.restoreState(childState);
					}
				}
			}
			String cs = json.optString("curState");
			if (cs != null) {
				this.currentState = (StateElement)this.states.get(cs); 
			}
		}

		this.logger.debug("StateElement : onRestoreState end : %s", this.stateId);
	}

	@Override
	public final boolean matchesElement(String element) {
		return element.equals("state");
	}

	/**
	 * Exits innermost first: the active child chain runs its onExit before this state's onExit,
	 * then this state's listeners are removed.
	 */
	public final void exit() {
		this.logger.debug("Processing OnExit section for state : %s", this.stateId);
		if (currentState != null) {
			currentState.exit();	
		}

		if (onExit != null) {
			onExit.execute((IMEvent) null);
		}

		if (listeners == null) {
			return;
		}

		int size = listeners.size();
		for (int i = 0; i < size; i++) {
			TransitionAction action = (TransitionAction)listeners.elementAt(i);	
			this.stateMachine.removeListener(
					action.getSource(), 
					action.getNode(), 
					action.getEvent());	
		}
	}
	
	
	//Looks for the target among this state's children and those of its active descendants
	public final void gotoState(String targetId) {
		// Stops at the first level whose direct children include the target, exits that level's
		// active child, and enters the target; if the target is found at no level, nothing
		// changes.
		for (StateElement state = this; ; state = state.currentState) {
			StateElement target = 
				(StateElement)state.states.get(targetId);
			if (target != null) {
				if (state.currentState != null) {
					state.currentState.exit();	
				}	
				state.currentState = target;
				state.currentState.enter();
				break;
			}
			if (state.currentState == null) {
				break;
			}
		}
		
	}

	public final String getId() {
		return this.stateId;	
	}

	/**
	 * Recurses over every child, not only the active one, nesting each child's JSON under its id
	 * in "innerStateData".
	 */
	public final JSONObject saveState() throws JSONException {
		this.logger.debug(
				"StateElement : onSavedState start : %s", this.stateId);
		JSONObject json = new JSONObject();

		json.put("name", this.stateId);
		if (this.initialState != null) {
			json.put("initialState", this.initialState);
		}
		if (this.currentState != null) {
			json.put("curState", this.currentState.stateId);
		}
		if (this.states != null && this.states.size() > 0) {
			JSONObject childStates = new JSONObject();
			Set keys = this.states.keySet();
			Iterator itr = keys.iterator();
			while (itr.hasNext()) {
				String state = (String)itr.next();
				StateElement stateElement = 
					(StateElement)this.states.get(state);
				JSONObject stateJson = stateElement.saveState();	
				childStates.put(state, stateJson);
			}
			json.put("innerStateData", childStates);	
		}	

		this.logger.debug(
				"StateElement : onSavedState end : %s, %s", this.stateId, json);
		return json;
	}
}
