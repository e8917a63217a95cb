/*
 * Keeps the actions of a final element in document order and runs each against the event when
 * executed; the parser hands it to the machine through setOnStop.
 */
package com.cydara.cueme.im.scxml;

import com.cydara.cueme.im.IMEvent;

import java.util.Hashtable;
import java.util.Vector;

public class FinalState extends ExecutableContent {

	private Vector actions = new Vector();

	@Override
	public final void execute(final IMEvent event) {
		int i;
		if (actions != null) {
			logger.debug("Processing Final Events");
			for (i = 0; i < actions.size(); i++) {
				((ExecutableContent) actions.get(i)).execute(event);
			}
		}
	} //  execute

	@Override
	public final void addChild(final ExecutableContent child) {
		// Only send, assign and if children are kept, and elseif counts because it extends
		// IfAction. Any other child is dropped without notice.
		if ((child instanceof SendAction) ||  (child instanceof AssignAction) || (child instanceof IfAction)) {				
				actions.add(child);
		}
	} //  addChild

	@Override
	public final void setAttributes(final Hashtable attrs) {
	} //  setAttributes

	@Override
	public final boolean matchesElement(final String elementName) {
		return elementName.equals("final");
	} //  matchesElement

}
