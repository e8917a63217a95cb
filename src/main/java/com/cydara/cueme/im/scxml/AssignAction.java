/*
 * Turns an assign element into one script statement of the form location=expr and has the state
 * machine evaluate it; with no expr the location is set to undefined.
 */
package com.cydara.cueme.im.scxml;

import com.cydara.cueme.im.IMEvent;

import java.util.Hashtable;

public class AssignAction extends ExecutableContent {

	private String location;
	private String expression;

	@Override
	public final void execute(final IMEvent event) {
		// An assign with no location attribute is a no-op, because no statement is built.
		if (location != null) {
			logger.debug("Evaluating Expression in Assign action");
			if (expression != null) {
				stateMachine.evaluateExpression(location + "=" + expression);
			} else {
				stateMachine.evaluateExpression(location + "=undefined");
			}
		}
	}

	@Override
	public final void addChild(final ExecutableContent child) {
	}

	@Override
	public final void setAttributes(final Hashtable attrs) {
		location = (String) attrs.get("location");
		expression = (String) attrs.get("expr");
	}

	@Override
	public final boolean matchesElement(final String elementName) {
		return elementName.equals("assign");
	}

}
