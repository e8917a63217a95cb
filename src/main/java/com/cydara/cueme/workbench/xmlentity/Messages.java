/*
 * Loads the "message" resource bundle once at class initialization; getMessage returns the text
 * for a key, or the key wrapped in '!' when it is missing, as "abc" gives "!abc!".
 */
package com.cydara.cueme.workbench.xmlentity;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class Messages {

	private static final String BUNDLE_NAME = "message";	//$NON-NLS-1$

	private static final ResourceBundle bundle =
		ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	private static String getMessage(String key) {
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
