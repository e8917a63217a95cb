package com.cydara.mmi.log;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class provides access to the logging functionality. Example:
 * 
 * Logger mLogger = CuemeLogger.getLogger();
 * mLogger.error(<format string>, <argument>,...);
 * 
 */
public class CuemeLogger
{
	public static final String DEFAULT_LOG = "cueme.log";
	private static CuemeLogger sInstance_ = null;
	private Map<String, Logger> mLoggerInstance_ = new HashMap<String, Logger>();
	private Map<String, LogWriter> mLogWriters_ = new HashMap<String, LogWriter>();

	/**
	 * Creates the default log writer and a logger for each configured
	 * root package, always including "com.cydara".
	 * 
	 */
	private CuemeLogger()
	{
		LogWriter defaultLogWriter = new LogWriter(DEFAULT_LOG);
		mLogWriters_.put(DEFAULT_LOG, defaultLogWriter);
		String rootPackage = LogPropertyReader.getProperty("log.package.root", "com.cydara");
		String [] pkgs = rootPackage.split(",");
		for(int i = 0; i < pkgs.length; i++) {
			String key = pkgs[i].trim();
			mLoggerInstance_.put(key,
			        new Logger(defaultLogWriter,key));
		}

		// Even when log.package.root lists other packages, "com.cydara" must have a logger,
		// because getLoggerInstance(null) and resetLogs both look up that key directly.
		if(mLoggerInstance_.get("com.cydara") == null)
			mLoggerInstance_.put("com.cydara",
								new Logger(defaultLogWriter,"com.cydara"));
	}
    
	/**
	 * Creates singleton object if object is null.
	 *
	 */
	private static synchronized CuemeLogger getInstance()
	{
		if (sInstance_ == null)
		{
			sInstance_ = new CuemeLogger();
		}
		return sInstance_;
	}
    
	/**
	 * Returns the root Logger of the CuemeLogger singleton object.
	 * 
	 */
	public static Logger getLogger(){
		return getLogger((String)null);
	}

	/**
	 * Returns Logger object for CuemeLogger singleton object.
	 * 
	 */
	public static Logger getLogger(String name)
	{
		return getInstance().getLoggerInstance(name);
	}

	/**
	 * Returns Logger object for CuemeLogger singleton object.
	 *
	 */
	public static Logger getLogger(Class<?> classid)
	{  
		// classid.getPackage() can return null for classes in the default package, which makes
		// this call throw.
		return getInstance().getLoggerInstance(classid.getPackage().getName());
	}

	/**
	 * Register a Logger to file.
	 *
	 */
	public static synchronized void registerLogger(String className, String fileName)
	{ 
		// A null file name shares the default writer. Writers are keyed by file name, so loggers
		// that name the same file share one writer.
		if (fileName == null) fileName = DEFAULT_LOG;
		
		LogWriter logWriter = getInstance().mLogWriters_.get(fileName);
		if(logWriter == null) {
			logWriter = new LogWriter(fileName);
			getInstance().mLogWriters_.put(fileName, logWriter);
		}
		
		// An existing logger keeps its identity and is only redirected. Callers that already hold
		// it start writing to the new file.
		Logger aLogger = getInstance().mLoggerInstance_.get(className);
		if(aLogger != null) {
			aLogger.setLogWriter(logWriter);
		}
		else {
			getInstance().mLoggerInstance_.put(className, new Logger(logWriter, className));
		}
	}

	/**
	 * set the log level to Logger object.
	 *
	 */
	public static synchronized void setLogLevel(int newLevel)
	{
		Collection<Logger> logs = getInstance().mLoggerInstance_.values();
		if(logs != null){
			Iterator<Logger> iter = logs.iterator();
			while(iter.hasNext())
			{
				Logger aLog = iter.next();
				aLog.setLogLevel(newLevel);
			}
		}
	}
	
	/**
	 * set the log size to LogWriter object.
	 *
	 */
	public static synchronized void setLogSize(int newSize)
	{
		Collection<LogWriter> logs = getInstance().mLogWriters_.values();
		if(logs != null){
			Iterator<LogWriter> iter = logs.iterator();
			while(iter.hasNext())
			{
				LogWriter aLog = iter.next();
				aLog.setLogSize(newSize);
			}
		}
	}
	
	/**
	 * set the log upload status to LogWriter object.
	 *
	 */
	public static synchronized void setUploadLogStatus(boolean status)
	{
		Collection<LogWriter> logs = getInstance().mLogWriters_.values();
		if(logs != null){
			Iterator<LogWriter> iter = logs.iterator();
			while(iter.hasNext())
			{
				LogWriter aLog = iter.next();
				aLog.setUploadInProgress(status);
			}
		}
	}
	
	/**
	 * set the log count to LogWriter object.
	 *
	 */
	public static synchronized void setLogCount(int newCount)
	{
		Collection<LogWriter> logs = getInstance().mLogWriters_.values();
		if(logs != null){
			Iterator<LogWriter> iter = logs.iterator();
			while(iter.hasNext())
			{
				LogWriter aLog = iter.next();
				aLog.setLogCount(newCount);
			}
		}
	}
	
	/**
	 * Returns object of Logger.
	 * 
	 */
	private synchronized Logger getLoggerInstance(String className) {
		synchronized (CuemeLogger.class) {
		if (className == null) {
			return mLoggerInstance_.get("com.cydara");
		}
		else
		{
			Logger logger = null;
			logger  = getLoggerObj(className);
			if (logger == null)
			{
				// A logger that is missing even after the prefix search is created on the default
				// writer and cached under the full name, so later calls for the same name reuse
				// it.
				logger = new Logger(mLogWriters_.get(DEFAULT_LOG), className);
				mLoggerInstance_.put(className, logger);
			}
			return logger;
		}
		}
	}
	
	private Logger getLoggerObj(String className) {
		Logger logger = null;
		String[] tokens = className.split("\\.");

		/*
		 * Here we are attempting to check if a Logger exist for "a.b.c.d".
		 * If not the case then proceed for checking "a.b.c" then "a.b" and so on.
		 * If Logger is fetched then immediately stop the loop and return Logger object. 
		 */
		for (int i = tokens.length; i > 0; i--) {
			// Tries the longest dotted prefix first. For "a.b.c.d" the keys are "a.b.c.d",
			// "a.b.c", "a.b", then "a"; the first hit wins, so the most specific registered logger
			// applies.
			logger = mLoggerInstance_.get(join(tokens,0,i));
			if (logger != null) {
				break;
			} 
		}
		return logger;
	}
	
	/**
	 * Rebuilds value[startIdx..endIdx-1] joined by dots. endIdx must be greater than startIdx,
	 * otherwise value[endIdx-1] is out of range.
	 */
	private String join(String[] value, int startIdx, int endIdx) {
		StringBuffer retValue = new StringBuffer();
		int finalTokenIdx = endIdx -1;
		for (int i=startIdx; i<finalTokenIdx; i++){
			retValue.append(value[i]).append(".");
		}
		retValue.append(value[finalTokenIdx]);
		return retValue.toString();
	}
	
	/**
	 * Returns null when the name is null or no logger matches any prefix of it. The prefix search
	 * means a child name such as "a.b.c" reports the files of "a.b".
	 */
	public static List<String> getLogFiles(String pClassName) {
		List<String> list = null;
		if (pClassName != null) {
			Logger logger = getInstance().getLoggerObj(pClassName);
			if (logger != null) {
				list = logger.getLogWriter().getLogFileNames();
			}
		} 
		return list;
	}
	
	/**
	 * Lookup is by the exact writer key, with no prefix matching. Returns null when the name is
	 * unknown.
	 */
	public static List<String> getLogFilesByFileName(String pLogFileName) {
		List<String> list = null;
		if (pLogFileName != null) {
			LogWriter logWriter = getInstance().mLogWriters_.get(pLogFileName);
			if (logWriter != null) {
				list = logWriter.getLogFileNames();
			}
		} 
		return list;
	}
	
	/**
	 * The root logger object survives the reset so that references handed out earlier stay valid.
	 * Every writer is stopped, and all other loggers are dropped and get recreated on demand.
	 */
	public static synchronized void resetLogs(){
		Logger tmpLoggerObj = getInstance().mLoggerInstance_.get("com.cydara");
		for(LogWriter logWriter:getInstance().mLogWriters_.values()){
			logWriter.stopLogWriter();
		}
		getInstance().mLogWriters_.clear();
		getInstance().mLoggerInstance_.clear();
		getInstance().mLoggerInstance_.put("com.cydara",tmpLoggerObj);
		// registerLogger finds the kept root logger and points it at a new default writer, because
		// the old writer was stopped and removed.
		registerLogger("com.cydara", DEFAULT_LOG);
	}
}
