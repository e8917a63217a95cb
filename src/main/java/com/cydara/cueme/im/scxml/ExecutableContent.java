/*
 * Base of every parsed element. The parser calls setStateMachine, then setAttributes, then
 * addChild for nested elements. execute runs later, and subclasses log through the logger that
 * setStateMachine fetches.
 */
package com.cydara.cueme.im.scxml;

import com.cydara.cueme.im.IMEvent;
import com.cydara.mmi.log.Logger;

import java.util.Hashtable;

public abstract class ExecutableContent {

	protected StateMachine stateMachine;
	protected Logger logger;
	
	public abstract void execute(IMEvent event);

	public abstract void addChild(ExecutableContent child);

	public final void setStateMachine(final StateMachine stateMachine) {
		this.stateMachine = stateMachine;
		logger = this.stateMachine.getLogger();
	}

	public abstract void setAttributes(Hashtable attrs);

	public abstract boolean matchesElement(String elementName);
	
}
