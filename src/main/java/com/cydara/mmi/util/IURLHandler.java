package com.cydara.mmi.util;

import java.io.InputStream;

/**
 * A url request made by UrlAgent.getUrlHandler: set it up, execute it, then read the status and
 * the response.
 */
public interface IURLHandler {
	/**
	 * Comes last, after the status and response have been read.
	 */
	public void cleanup();
	/**
	 * The setters belong before execute and the getters after it.
	 */
	public void execute();
	public int getContentLength();
	public String getContentType();
	public String getCurrentUrl();
	public byte[] getResponse();
	public InputStream getResponseStream();
	public int getStatus();
	public void setBinaryData(byte[] data);
	public void setBinaryStream(InputStream[] binaryStream);
	public void setContentLength(long length);
	public void setEncoding(String encoding);
	public void setProcessOutput(boolean processOutput);
}
