/*
 * Holds the outcome of one query run: a status code, an update count, a message, an optional JSON
 * result string and a has-results flag. Its defaults describe failure, with status -1, update
 * count -1 and an unknown-error message, so a result nobody fills in reads as an error.
 */
package com.cydara.mmi.db;

public final class QueryResults 
{
	private static final String DEFAULT_MESSAGE = "Unknown Error.";
		
	public QueryResults()
	{
	}
	
	private int mStatus_ = -1;
	private int mUpdateCount_ = -1;
	private String mMessage_ = DEFAULT_MESSAGE;
	private String mResults_;
	private boolean mHasResults_ = false;
	
	public int getStatus() 
	{
		return mStatus_;
	}
	public void setStatus(int pStatus) 
	{
		this.mStatus_ = pStatus;
	}
	public int getUpdateCount() 
	{
		return mUpdateCount_;
	}
	public void setUpdateCount(int pUpdateCount) 
	{
		this.mUpdateCount_ = pUpdateCount;
	}
	public String getMessage() 
	{
		return mMessage_;
	}
	public void setMessage(String pMessage) 
	{
		this.mMessage_ = pMessage;
	}
	public String getResults() 
	{
		return mResults_;
	}
	public void setResults(String pResults) 
	{
		this.mResults_ = pResults;
	}
	public boolean hasResults() 
	{
		return mHasResults_;
	}
	public void setHasResults(boolean pHasResults) 
	{
		this.mHasResults_ = pHasResults;
	}
}
