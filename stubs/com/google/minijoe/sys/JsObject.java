/*
 * Stand-in for minijoe's JsObject (minijoe, a small JavaScript interpreter, is not served): a
 * JavaScript object held by the served Rhino engine (org.mozilla:rhino). Its text form is the
 * object's JSON, so a saved object can be read back as script source.
 */
package com.google.minijoe.sys;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class JsObject {

	private final Scriptable scriptable;

	public JsObject(Scriptable scriptable) {
		this.scriptable = scriptable;
	}

	public Scriptable getScriptable() {
		return scriptable;
	}

	@Override
	public String toString() {
		Context cx = Context.enter();
		try {
			Object json = NativeJSON.stringify(cx,
					ScriptableObject.getTopLevelScope(scriptable), scriptable, null, null);
			return Context.toString(json);
		} finally {
			Context.exit();
		}
	}
}
