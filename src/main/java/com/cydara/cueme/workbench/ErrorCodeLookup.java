package com.cydara.cueme.workbench;

import com.cydara.cueme.config.CuemeConfigurator;
import com.cydara.mmi.util.StringUtil;

import java.util.Hashtable;

/**
 * Static-only lookup of error descriptions by code string, loaded from configuration on first use.
 */
final class ErrorCodeLookup {
  /* This hashtable will contain the configuration related to error declarations */
  private static Hashtable errorCodes=new Hashtable();
  /**
   * Stays false if loading throws, so every later lookup retries the load.
   */
  private static boolean loaded = false;
	
	private ErrorCodeLookup() {
	}
	
	/**
	 * This method loads the error codes and descriptions on first use.
	 */
	private static synchronized void loadErrorCodes() {
		// if the error codes are not loaded yet then go ahead and load
		if (!loaded) {
			try {
				// Get the Error Declarations from the configuration instance and load the hash error codes
				errorCodes = CuemeConfigurator.getErrorCodes();
				// Set only after a successful fetch; a failed load leaves the previous, initially
				// empty, table in place.
				loaded = true;
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * This method gets the error description for the error code passed as the input
	 * parameter to it from the hashtable.
	 * @param inputErrCode the error code to look up
	 * @return The error description corresponding to the error code passed to the method
	 */
	public static String getErrorCode(String inputErrCode) {
		// loads the error codes and description lookup file
		loadErrorCodes();
		// Returns null for a null code or a code with no entry.
		return inputErrCode != null ? (String)errorCodes.get(inputErrCode) : null;
	}
	
	/**
	 * This method gets the error description for the error code passed as the input
	 * parameter to it from the hashtable, or the default if none is found.
	 * @param inputErrCode the error code to look up
	 * @return The error description corresponding to the error code passed to the method
	 */
	private static String getErrorCodeOrDefault(String inputErrCode, 
			String defaultCode) {
		String errStr = getErrorCode(inputErrCode);
		// A blank description counts as missing and falls back to the default.
		return (!StringUtil.isBlankOrNull(errStr) ? errStr : defaultCode);
	}
	
	/**
	 * This method gets the value for the error code passed as the input
	 * parameter to it from the hashtable, parsed as an int.
	 * @param inputErrCode the error code to look up
	 * @return The parsed value, or the default if it cannot be parsed
	 */
	private static int getErrorCodeInt(String inputErrCode, int defaultCode) {
		int errStr = defaultCode;
		try {
			String errorCode = ErrorCodeLookup.getErrorCode(inputErrCode);
			// A missing entry passes null to parseInt, which throws NumberFormatException and
			// keeps the default.
			errStr = Integer.parseInt(errorCode);
		} catch (NumberFormatException e) {
			/* Suppress Exception */
		}
		return errStr;
	}

	
	/**
	 * This method gets the value for the error code passed as the input
	 * parameter to it from the hashtable, parsed as a boolean.
	 * @param inputErrCode the error code to look up
	 * @return The parsed value
	 */
	private static boolean getErrorCodeBoolean(String inputErrCode, boolean defaultCode) {
		boolean errStr = defaultCode;
		try {
			String errorCode = ErrorCodeLookup.getErrorCode(inputErrCode);
			// Boolean.valueOf yields false for null or any text other than "true" ignoring case,
			// so a missing entry returns false, not the default.
			errStr = Boolean.valueOf(errorCode);
		} catch (Exception e) {
			/* Suppress Exception */
		}
		return errStr;
	}

}
