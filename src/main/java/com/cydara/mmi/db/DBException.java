package com.cydara.mmi.db;

/**
 * Exception for database application
 * 
 */
public class DBException extends Exception {
	/** Auto generated serial version uid for this class */
	private static final long serialVersionUID = -2152735486668755075L;

	/**
	 * DB Exception constructor. Creates exception with the error message
	 * 
	 * @param msg
	 *            the error message
	 */
	public DBException(String msg) {
		// Only a message is kept; callers that wrap other exceptions pass getMessage(), so the
		// cause is lost.
		super(msg);
	}
}
