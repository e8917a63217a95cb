package com.cydara.mmi.util;

/**
 * Number parsing that falls back to a default value instead of throwing.
 */
public class NumberUtil {

	/**
	 * Returns defaultValue when the text is null or not an integer.
	 */
	public static int getInt(String text, int defaultValue) {
		if (text == null) {
			return defaultValue;
		}
		try {
			// Surrounding whitespace is ignored: " 42 " gives 42, while "4.2" or a value beyond
			// int range gives defaultValue.
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * Returns defaultValue when the text is null or not a number.
	 */
	public static float getFloat(String text, float defaultValue) {
		if (text == null) {
			return defaultValue;
		}
		try {
			// Surrounding whitespace is ignored, and exponent forms parse: "1e3" gives 1000.0.
			return Float.parseFloat(text.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
