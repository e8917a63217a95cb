/*
 * A checked exception with an empty and a message-taking constructor, so callers must catch or
 * declare it.
 */
package com.cydara.cueme.platform;

public class InvalidLockException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidLockException() {
		super();
	}

	public InvalidLockException(String message) {
		super(message);
	}
	
}
