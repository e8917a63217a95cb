/*
 * Exception carrying an ErrorObject built from an error code and optionally an application name
 * and message, plus a flag telling the caller whether the application needs a restart; toJson and
 * toString both delegate to the ErrorObject.
 */
package com.cydara.cueme.workbench.ui;

import com.cydara.cueme.workbench.ErrorObject;

import org.json.JSONObject;

final class LaunchApplicationException extends Exception
{
	private ErrorObject details = null;
	/**
	 * False unless setApplicationRestartRequired sets it.
	 */
	private boolean isRestartRequired_ = false;
	LaunchApplicationException(int errorcode)
	{
		details = new ErrorObject(errorcode);
	}


	LaunchApplicationException(int errorcode, String appName)
	{
		details = new ErrorObject(errorcode, appName);
	}

	LaunchApplicationException(int errorcode, String appName, String msg)
	{
		details = new ErrorObject(errorcode, appName, msg);
	}
	
    final JSONObject toJson(){
        return details.toJSONObject();
    }
    
    final public String toString()
    {
    	return this.details.toString();
    }
    
    final void setApplicationRestartRequired(boolean flag) {
    	isRestartRequired_ = flag;
    }
    
    final boolean isApplicationRestartRequired() {
    	return isRestartRequired_;
    }
 
}
