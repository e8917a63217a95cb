package com.cydara.mmi.log;

import com.cydara.cueme.config.LogHelper;

/**
 * Contains convenience api's for logging through a LogWriter.
 * 
 */
public class Logger {
	/**
	 * Levels rise with severity; a message is kept only when its level is at least mLogLevel_.
	 */
	public static final int TRACE = 1;
	public static final int DEBUG = 2;
	public static final int WARNING = 3;
	public static final int ERROR = 4;	
	
	public static final String WORKBENCH_LOG =  "com.cydara"; 
	
	private LogWriter mLogWriter = null;
	
	protected int mLogLevel_ = ERROR;
		

	public Logger(LogWriter writer, String p_resbunName) {
		
		this.mLogWriter = writer;
		
		// Defaults to ERROR, so only errors reach the file unless "log.level" is lowered.
		mLogLevel_ = LogPropertyReader.getIntegerProperty("log.level", ERROR);
	}


	protected synchronized void setLogWriter(LogWriter p_logWriter)
	{
		mLogWriter = p_logWriter;
	}

	protected LogWriter getLogWriter()
	{
		return mLogWriter;
	}

	
	public synchronized void setLogLevel(int p_logLevel) {
		mLogLevel_ = p_logLevel;				
	}
	
	public int getLogCount() {
		return mLogWriter.getLogCount();
	}

	private void logMessage(int p_msgLevel, String p_message, Object ... params) {		
		try {
			if(p_message != null) {
				/* 
				 * write the formatted message to the log 
				 * if the message level is at least the current log level
				 */
				if(p_msgLevel >= mLogLevel_){
					// Formatting only happens for messages that pass the level check.
					String finalMsg = String.format(p_message, params);
					mLogWriter.addToLogMessages(finalMsg, false);	
				}
				// write the log to console
				LogHelper.writeConsoleLog(p_msgLevel, p_message, params);
				
			}
		}catch (Exception e) {
			LogHelper.logException(e);
		} catch (Throwable e) {
			LogHelper.logException(new Exception(e));
		}
	}
	
	private void logException(int p_msgLevel, Throwable p_ex, Object ... params) { 
		/* 
		 * write the exception to the log 
		 * if the message level is at least the current log level
		 */
		if(p_msgLevel >= mLogLevel_){
			// Exceptions force an immediate flush of the writer's buffer.
			mLogWriter.addToLogMessages(p_ex, true);
			LogHelper.logException(p_ex);
		}
	}

	
	public void debug(String p_message, Object ... params) {
		logMessage(DEBUG, p_message, params);
	}

	public void trace(String p_message, Object ... params) {
		logMessage(TRACE, p_message, params);
	}

	public void error(Throwable p_ex, Object ... params) {
		logException(ERROR, p_ex, params);
	}
	
	public void error(String p_message, Object ... params) {
		logMessage(ERROR, p_message, params);
	}
	
	public void error(String p_message, Throwable p_ex, Object ... params) {
		// The message and the exception are queued as separate entries, each filtered by level.
		error(p_message, params);
		logException(ERROR, p_ex, params);
		
	}

	public void warn(String p_message, Object ... params) {
		logMessage(WARNING, p_message, params);
	}

	
}
