/*
 * Chooses one of two child lists at run time. The test is a cond script, or a node name matched
 * against the event. While parsing, children go to ifActions until enterElse is called by an else
 * or elseif tag; after that they go to elseActions. An elseif is itself an IfAction stored in the
 * else list, so an if/elseif chain runs as nested tests.
 */
package com.cydara.cueme.im.scxml;

import com.cydara.cueme.im.IMEvent;

import java.util.Hashtable;
import java.util.Vector;

public class IfAction extends ExecutableContent {

	private String condition;
	private String node;

	private Vector elseActions;

	private boolean inElse = false;

	private Vector ifActions = new Vector();

	@Override
	public final void execute(final IMEvent event) {
		boolean bCondMet = false;
		String tempCond = null;
		if (condition != null) {
			logger.debug("Evaluate the Condition. : %s", event);
			bCondMet = stateMachine.evaluateCondition(condition);
		} else if (node != null) {
			logger.debug("Evaluate for Node : %s", node);
			// With an event the node is compared to its target string; without one a script test
			// is built, e.g. node ok gives event.name == 'ok'.
			if (event != null) {
				bCondMet = (event.getTarget().equals(node));
			} else {
				tempCond = "event.name == '" + node + "'";
				bCondMet = stateMachine.evaluateCondition(tempCond);
			}
		}

		// With neither cond nor node, bCondMet stays false and the else branch runs.
		if (bCondMet) {
			logger.debug("Condition Met: Processing If Actions.");
			if (ifActions != null) {
				for (int i = 0; i < ifActions.size(); i++) {
					((ExecutableContent) ifActions.elementAt(i)).execute(event);
				}
			}
		} else {
			logger.debug("Condition did not Met: Processing Else Actions.");
			if (elseActions != null) {
				for (int i = 0; i < elseActions.size(); i++) {
					((ExecutableContent) elseActions.elementAt(i)).execute(event);
				}
			}
		}
	}

	@Override
	public final void addChild(final ExecutableContent child) {
		if (child instanceof IfAction || child instanceof SendAction || child instanceof AssignAction) {
			// inElse is only ever set to true, so once enterElse has run, every later child goes
			// to the else list.
			if (inElse) {
				elseActions.add(child);
			} else {
				ifActions.add(child);
			}
		}
	}

	@Override
	public final void setAttributes(final Hashtable attrs) {
		condition = (String) attrs.get("cond");
		node = (String) attrs.get("node");
	}

	public final void enterElse(final boolean enter) {
		inElse = true;
		if (elseActions == null) {
			elseActions = new Vector();
		}
	}

	@Override
	public final boolean matchesElement(final String elementName) {
		return (elementName.equals("if") || elementName.equals("elseif"));
	}

} //  IfAction
