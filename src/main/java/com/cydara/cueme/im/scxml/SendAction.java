/*
 * Raises one event through the state machine when executed. The payload comes from data, or from
 * url when data is missing, resolved against the event. When both are missing the expr script is
 * evaluated instead. A target is resolved the same way, and destination, event name, target,
 * payload and secure flag go to raiseEvent.
 */
package com.cydara.cueme.im.scxml;

import com.cydara.cueme.im.IMEvent;

import java.util.Hashtable;

public class SendAction extends ExecutableContent {

	private String toLocation;
	private String event;
	private String data;
	private String target;
	private String expression;
	private boolean secure;


	/**
	 * Function is used to access the event values. Like event.value, event.name
	 * and other data modal expressions.
	 * @param exp
	 * @param pevent
	 * @return the resolved value, or the expression itself if it needs no
	 *         resolving
	 */
	private Object resolveValue(final String exp, final IMEvent pevent) {
		
		Object val = exp;
		String value = exp;
		// event.name gives the event target and event.value its data object, which need not be a
		// string. Other _data or event. names are evaluated as script, e.g. _data.x. Any other
		// text is returned as a literal. A null event makes event.name take the script branch.
		if (exp != null) {
			if (exp.equals("event.name") && pevent != null) {
				value = pevent.getTarget();
				val = value;
			} else if (exp.equals("event.value") && pevent != null) {
				val = pevent.getData();
			} else if (exp.startsWith("_data") || exp.startsWith("event.")) {
				value = stateMachine.evaluateExpression(exp);
				val = value;
			}
		} else {
			value = null;
			val = null;
		}
		return val;
	} //  resolveValue

	@Override
	public final void execute(final IMEvent event) {
		Object d = null;
		// expr is consulted only when both data and url were absent.
		if (this.data == null) {
			d = stateMachine.evaluateExpression(this.expression);
		} else {
			d = resolveValue(this.data, event);
		}

		String t = null;
		if (this.target != null) {
			Object o = resolveValue(this.target, event);
			// A target that resolves to a non-string, such as event data, is dropped and t stays
			// null.
			if (o instanceof String) {
				t = (String) o;
			}
		}

		stateMachine.raiseEvent(this.toLocation, this.event, t, d, this.secure);
	} //  execute

	@Override
	public final void addChild(final ExecutableContent child) {

	} //  addChild

	@Override
	public final void setAttributes(final Hashtable attrs) {
		this.toLocation = (String) attrs.get("to");
		this.event = (String) attrs.get("event");
		this.data = (String) attrs.get("data");
		// url is read as a fallback payload source, so data takes precedence when both are given.
		if (this.data == null) {
			this.data = (String) attrs.get("url");
		}
		this.target = (String) attrs.get("target");
		this.expression = (String) attrs.get("expr");

		String secureValue = (String) attrs.get("secure");
		if (secureValue != null) {
			// Any value other than true, in any letter case, leaves secure false.
			if (secureValue.equalsIgnoreCase("true")) {
				this.secure = true;
			}
		}

	} //  setAttributes

	@Override
	public final boolean matchesElement(final String elementName) {
		return elementName.equals("send");
	} //  matchesElement

}
