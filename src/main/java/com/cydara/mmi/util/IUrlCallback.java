package com.cydara.mmi.util;

/**
 * Progress callbacks of a url request (UrlHandler, HttpAgent).
 */
public interface IUrlCallback {
	public void requestInitiated();
	public void requestCompleted();
	/**
	 * The error is delivered as text, not as an exception.
	 */
	public void errorInRequest(String error);
}
