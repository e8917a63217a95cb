package com.cydara.cueme.config;

public class LogHelper {

	private static final String APPLICATION = "Cue-me";

	/**
	 * Levels run from most verbose (1) to least (4). Both methods below ignore their arguments.
	 */
	public static final int TRACE = 1;
	public static final int DEBUG = 2;
	public static final int WARNING = 3;
	public static final int ERROR = 4;
	
	/**
	 * @param logLevel
	 * @param message
	 * @Description console logging is disabled; does nothing
	 */
	public static void writeConsoleLog(int logLevel, String message, Object ... params) {
	}

	/**
	 * @param throwable
	 * @Description exception logging is disabled; does nothing
	 */
	public static void logException(Throwable throwable) {
	}
}
