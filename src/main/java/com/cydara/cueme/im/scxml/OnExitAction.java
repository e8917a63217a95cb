/*
 * Holds the actions of an onexit element and runs them in order against the event. The parser
 * keeps it as the open container until its end tag, so nested actions attach here.
 */
package com.cydara.cueme.im.scxml;

import com.cydara.cueme.im.IMEvent;

import java.util.Hashtable;
import java.util.Vector;

public class OnExitAction extends ExecutableContent {

	private Vector actions = new Vector();

	@Override
	public final void execute(final IMEvent event) {
		if (actions != null) {
			logger.debug("Processing On Exit Events");
			for (int i = 0; i < actions.size(); i++) {
				((ExecutableContent) actions.get(i)).execute(event);
			}
		}
	} //  execute

	@Override
	public final void addChild(final ExecutableContent child) {
		// Children of other kinds, such as go or state, are discarded rather than stored.
		if ((child instanceof SendAction)|| (child instanceof AssignAction) || (child instanceof IfAction)) {
			actions.add(child);
		}

	} //  addChild

	@Override
	public final void setAttributes(final Hashtable attrs) {

	} //  setAttributes

	@Override
	public final boolean matchesElement(final String elementName) {
		return elementName.equals("onexit");
	} //  matchesElement

}
