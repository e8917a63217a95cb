/*
 * Runs a go element. A cond guard, or a node name compared with the event target, must pass first.
 * Then the target state, if any, is handed to setNextState and the child actions run in order.
 * source, the event name and the global flag are only exposed through getters and are not used by
 * execute.
 */
package com.cydara.cueme.im.scxml;

import com.cydara.cueme.im.IMEvent;

import java.util.Hashtable;
import java.util.Vector;

public class TransitionAction extends ExecutableContent {

	private String source;
	private String event;
	private String target;
	private String guard;
	private String node;
	private boolean global = false;

	private Vector actions = new Vector();

	public final String getSource() {
		return source;
	}


	@Override
	public final void execute(final IMEvent event) {

		// A guard takes precedence, so when both cond and node are set the node is ignored; with
		// neither, the transition always fires.
		if (guard != null) {
			logger.trace("<Go> : checking  Gaurd condition.");
			if (stateMachine.evaluateCondition(guard)) {
				logger.debug("<Go> : MATCHING GAURD CONDITION SUCCESS : %s", guard);
			} else {
				logger.trace("<Go> : Guard Condition did not met : %s", guard);
				return;
			}
		} else if (node != null) {
			// A node test reads the event's target, so such a transition expects a non-null event.
			if (event.getTarget() != null && event.getTarget().equals(node)) {
				logger.debug("<Go> : MATCHING NODE CONDITION SUCCESS : node=%s  event.target=%s",  node, event.getTarget());
			} else {
				return;
			}
		}

		if (target != null) {
			logger.debug("<Go> : MATCHING NEXT STATE SUCCESS : Setting to next State : %s", target);
			// The next state is recorded before the child actions run, and a go without a to
			// attribute only runs actions.
			stateMachine.setNextState(target);
		}

		if (actions != null && actions.size() > 0) {
			logger.debug("<Go> : MATCHING ACTION EVENTS FOUND : %d", actions.size());
			for (int i = 0; i < actions.size(); i++) {
				((ExecutableContent) actions.get(i)).execute(event);
			}
		}
	} //  execute

	@Override
	public final void addChild(final ExecutableContent child) {
		if ((child instanceof IfAction)|| (child instanceof SendAction) || (child instanceof AssignAction)) {
			actions.add(child);
		}
	} //  addChild

	@Override
	public final void setAttributes(final Hashtable attrs) {
		// Attribute names differ from field names: from, to, on and cond fill source, target,
		// event and guard.
		source = (String) attrs.get("from");
		target = (String) attrs.get("to");
		event = (String) attrs.get("on");
		node = (String) attrs.get("node");
		guard = (String) attrs.get("cond");
		String sGlobal = (String) attrs.get("global");
		// global needs exactly lowercase true, unlike the case-insensitive secure check in
		// SendAction.
		if (sGlobal != null && sGlobal.equals("true")) {
			global = true;
		}
		String secureValue = (String) attrs.get("secure");
		if (secureValue != null) {
			secureValue.equalsIgnoreCase("true");
		}
	} //  setAttributes

	@Override
	public final boolean matchesElement(final String elementName) {
		return elementName.equals("go");
	} //  matchesElement

	public final String getEvent() {
		return event;
	}

	public final String getNode() {
		return node;
	}

	public final boolean isGlobal() {
		return global;
	}

} //  TransitionAction
