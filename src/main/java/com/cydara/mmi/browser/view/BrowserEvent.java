package com.cydara.mmi.browser.view;

/**
 * A DOM listener that a SCXML go registered on a web view. The target is the go's node as written
 * ("btn" for the main window, "_w.btn" or a JSON target for a child window); the node id is the DOM
 * element's id in the page ("btn"), which is also the derived target of a child window's target.
 */
public class BrowserEvent {
	private String eventType;
	private String target;
	private String viewId;
	private String nodeId;

	// listener on the main window...
	public BrowserEvent(String eventType, String target) {
		// On the main window the node id is the target itself.
		this(eventType, target, null, target);
	}

	// listener on child window viewId, for DOM element derivedTarget...
	public BrowserEvent(String eventType, String target, String viewId, String derivedTarget) {
		this.eventType = eventType;
		this.target = target;
		this.viewId = viewId;
		this.nodeId = derivedTarget;
	}

	public String getEventType() {
		return eventType;
	}

	public String getTarget() {
		return target;
	}

	public String getViewId() {
		return viewId;
	}

	public String getNodeId() {
		return nodeId;
	}

	public String getDerivedTarget() {
		// Returns the same value as getNodeId.
		return nodeId;
	}

	public boolean isChildEvent() {
		// Only the child-window constructor can set a viewId; the main-window one passes null.
		return viewId != null;
	}

	public String toString() {
		return "BrowserEvent[" + eventType + " target=" + target + " viewId=" + viewId + " node=" + nodeId + "]";
	}
}
