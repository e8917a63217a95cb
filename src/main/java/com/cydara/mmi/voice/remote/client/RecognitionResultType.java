/*
 * Integer status codes for a recognition result; the recognizer switches on them to choose which
 * event it raises.
 */
package com.cydara.mmi.voice.remote.client;

public interface RecognitionResultType {

	 				
	public static final int RESULT_MATCH		=	0;
	public static final int RESULT_HELP			=	1;
	public static final int RESULT_NO_INPUT		=	2;
	public static final int RESULT_NO_MATCH		=	3;
	public static final int RESULT_UNKNOWN		=	4;	
	public static final int RESULT_NONE		=	-1;	
	
	
}
