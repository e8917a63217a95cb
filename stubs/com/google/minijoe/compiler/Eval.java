/*
 * Stand-in for minijoe's Eval (minijoe, a small JavaScript interpreter, is not served): runs scripts
 * in a global object with the served Rhino engine (org.mozilla:rhino), interpreted (no generated
 * bytecode, as on Android). A script's value is that of its last statement; a leading "return" is
 * taken as that value. Results: undefined and null as null, booleans as Boolean, strings and numbers
 * as their JavaScript text, objects as JsObject. Script errors are thrown.
 */
package com.google.minijoe.compiler;

import com.google.minijoe.sys.JsObject;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

public class Eval {

	private static Context enter() {
		Context cx = Context.enter();
		cx.setInterpretedMode(true);
		return cx;
	}

	public static JsObject createGlobal() {
		enter();
		try {
			return new JsObject(Context.getCurrentContext().initStandardObjects());
		} finally {
			Context.exit();
		}
	}

	public static Object eval(String code, JsObject global) {
		String src = code.trim();
		if (src.matches("(?s)return\\b.*")) {
			src = src.substring("return".length());
		}
		Context cx = enter();
		try {
			Object result = cx.evaluateString(global.getScriptable(), src, "eval", 1, null);
			if (result == null || Undefined.isUndefined(result)) {
				return null;
			} else if (result instanceof Boolean) {
				return result;
			} else if (result instanceof Scriptable) {
				return new JsObject((Scriptable) result);
			}
			return Context.toString(result);
		} finally {
			Context.exit();
		}
	}
}
