/*
 * Takes string data, then returns custom headers for a raw request.
 */
package com.cydara.cueme.extension;

import java.util.HashMap;

public interface IDMRequestHook {
	public void setDMRequestHookData(String data);
	public HashMap<String, String> getCustomHeaders(byte[] request);
}
