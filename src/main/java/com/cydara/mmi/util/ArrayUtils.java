package com.cydara.mmi.util;

/**
 * Null-safe array checks.
 */
public class ArrayUtils {

	/**
	 * Null counts as empty, so callers need no separate null check.
	 */
	public static <T> boolean isEmpty(T[] array) {
		return array == null || array.length == 0;
	}

	public static <T> boolean isNotEmpty(T[] array) {
		return !isEmpty(array);
	}
}
