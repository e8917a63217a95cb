package com.cydara.mmi.log;

import android.annotation.SuppressLint;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * Background thread that buffers queued log objects and appends them to a rolling log file, or to
 * a ".temp" file while an upload is in progress.
 */
class LogWriter extends Thread {

	@SuppressLint("SimpleDateFormat")
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat(
			"MM/dd/yyyy hh:mm:ss.SSS : ");

	/**
	 * Number of log files kept; values of 1 or less turn rolling into plain deletion of the
	 * current file.
	 */
	private int mLogFileCount_ = 5;
	/**
	 * Size limit in KB, compared against file length in bytes as size * 1024, e.g. 500 gives
	 * 512000 bytes.
	 */
	private int mLogFileSize_ = 500;
	private Vector<Object> mLogObjects_ = new Vector<Object>();
	private boolean mDumpNow_;
	private boolean mCopyUnderProgress_;
	private boolean mUploadInProgress_;
	private StringBuffer mBuffer_ = new StringBuffer();
	private long mLastTimeStamp_ = 0;
	private boolean mRunning_ = false;
	private String mLogFile_ = null;
	private String mLogFileName_ = null;
	
	/* Reflects the current rollover number appended to logger file name. */
	private int mRolloverNumber_ = 1; 

	/**
	 * A null name falls back to "mmi.log"; a relative name is resolved against the log path, which
	 * may leave the file path null until a write resolves it.
	 */
	public LogWriter(String p_filename) {
		mLastTimeStamp_ = new Date().getTime();
		String filename = p_filename;
		if (p_filename == null) {
			filename = "mmi.log";
		}
		mLogFileName_ = filename;
		if(filename.startsWith("/")) {
			// Take logger file name as absolute path.
			mLogFile_ = filename; 
		}else {
			// Form absolute path with the configured log path.
			if(PathUtils.getLogPath() != null) {
				mLogFile_ = PathUtils.getLogPath() + File.separator + filename;
			}
		}
		// log.file.count - how many logger files to keep in the device.
		// int, Default: 5
		mLogFileCount_ = LogPropertyReader.getIntegerProperty("log.file.count", mLogFileCount_);
		// log.file.size - log file size in KB.
		// int, Default: 500 KB
		mLogFileSize_ = LogPropertyReader.getIntegerProperty("log.file.size", mLogFileSize_);
		// Needs mLogFile_ and the count properties set first, since it scans the log directory for
		// existing numbered files.
		setRolloverNumber();
		// The thread starts from inside the constructor, so every field it reads must be assigned
		// above this line.
		start();
	}

	public void setLogCount(int count) {
		mLogFileCount_  = count;
	}

	public int getLogCount() {
		return mLogFileCount_ ;
	}

	public void setLogSize(int size) {
		mLogFileSize_ = size;
	}	

	public synchronized boolean isUploadInProgress() {
		return mUploadInProgress_;
	}

	/**
	 * write the buffers to temp file and once the upload is completed, copy the content
	 * of the temp file to the log file.
	 * @param uploadInProgress
	 */
	public synchronized  void setUploadInProgress(boolean uploadInProgress) {
		// Flushing before switching makes earlier buffered lines land in the main file, not the
		// temp file.
		if(uploadInProgress) {
			writeToLog();
		}else {
			// Holds back the run loop's timed writes while the temp file is appended to the main
			// log.
			mCopyUnderProgress_ = true;
			copyFile(mLogFile_ + ".temp", mLogFile_);
			mCopyUnderProgress_ = false;
		}
		// Set last so writes during the copy still target the main file.
		mUploadInProgress_ = uploadInProgress;
	}
	
	/**
	 * append the given object with a time stamp to the log buffer
	 * @param obj
	 */
	private synchronized void log(Object obj) {
		try {
			mBuffer_.append(getTimeStamp());
			if (obj instanceof String) {
				mBuffer_.append((String)obj);
				mBuffer_.append("\r\n");
			} else if (obj instanceof Exception) {
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				((Exception)obj).printStackTrace(new PrintStream(bo));
				mBuffer_.append(new String(bo.toByteArray()));
			}else if (obj instanceof RuntimeException) {
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				((RuntimeException)obj).printStackTrace(new PrintStream(bo));
				mBuffer_.append(new String(bo.toByteArray()));
			} else {
				mBuffer_.append(obj.toString());
				mBuffer_.append("\r\n");
			}
		} catch(OutOfMemoryError e) {
			e.printStackTrace();
		}
	}

	/**
	 * add the given object to the queue so that it gets written to the log
	 * @param obj
	 * @param p_forceWrite
	 */
	public synchronized void addToLogMessages(Object obj, boolean p_forceWrite) {
		// A forced write is picked up on the next loop pass, before the timer or size limit would
		// trigger it.
		if(p_forceWrite) {
			mDumpNow_ = true;	
		}
		mLogObjects_.addElement(obj);
		notify();		
	}

	/**
	 * retrieve the object from the Queue
	 * @return
	 */
	private synchronized Object getNextLogObject() {
		Object obj= null;
		if(mLogObjects_.size() > 0) {
			obj = mLogObjects_.elementAt(0);
			mLogObjects_.removeElementAt(0);
		}
		return obj;
	}

	/**
	 * wait until any objects added to the Queue for printing.
	 */
	private synchronized void waitForProcessing() {
		try {
			// The one-second timeout lets the loop recheck the 60-second flush timer even when no
			// message arrives.
			wait(1000); // wait for some interesting thing
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Flush pending output and stop the LogWriter.
	 */
	public synchronized void stopLogWriter() {
		Object obj;
		while((obj = getNextLogObject()) != null) {
			log(obj);
		}
		flushLog();
		// The loop only sees this after its current wait ends, which can take up to one second.
		mRunning_ = false;
	}

	/**
	 * returns the current date and time
	 * @return
	 */
	public String getTimeStamp() {
		return DATE_FORMAT.format(new Date());
	}

	
	public void run() {
		try {
			mRunning_ = true;
			while(mRunning_) {
				long curTime = new Date().getTime();
				// Writes when the buffer passes 2048 chars, 60 seconds pass since the last write,
				// or a forced dump is requested, but never during a temp-file copy.
				if(!mCopyUnderProgress_ && (mBuffer_.length() > 2048 || 
						((curTime - mLastTimeStamp_) > 60000L) || mDumpNow_)) {
					writeToLog();
					mDumpNow_ = false;
					mLastTimeStamp_ = curTime;
				}
				Object obj = getNextLogObject();
				if(obj != null) {
					log(obj);
				} else {
					waitForProcessing();
				}
			}
		} catch(OutOfMemoryError e) {
			e.printStackTrace();
		}
	}

	/**
	 * force the buffers to flush its content to the file
	 */
	synchronized void flushLog() {
		writeToLog();
	}
	
	/**
	 * write to the file corresponding to its state
	 */
	private synchronized void writeToLog() {
		FileOutputStream fos = null;
		try {
			// Retries path resolution so a log path that becomes available after construction is
			// still used.
			if(mLogFile_ == null && PathUtils.getLogPath() != null && mLogFileName_ != null) {
				mLogFile_ = PathUtils.getLogPath() + File.separator + mLogFileName_;
			}
			// With no file path the buffer goes to standard output and is discarded.
			if(mLogFile_ == null) {
				System.out.print(mBuffer_.toString());
				mBuffer_.setLength(0);
				return;
			}
			File file = null;
			if(mUploadInProgress_) {
				file = new File(mLogFile_+".temp");
			}else {
				// Roll the log if needed
				file = new File(mLogFile_);
				// The size check happens before appending, so a file can grow past the limit by
				// one buffer.
				if(file != null && file.length() > mLogFileSize_ * 1024) {
					rollLogs(file);
				}
			}
			fos = new FileOutputStream(file, true);
			fos.write(mBuffer_.toString().getBytes());
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			closeQuitely(fos);
		}
		// The buffer is cleared even if the write failed, so those lines are lost.
		mBuffer_.setLength(0);
	}
	
	/**
	 * Roll the given file, e.g. mmi.log as following.
	 * 1. if rollerCount is 1 or less then delete mmi.log
	 * 2. if rollerCount is greater than 1 then
	 *    i)  Roll the existing log files
	 *    ii) Rename the mmi.log as mmi.log.1
	 *    iii)Default rollerCount is 5
	 * @param logFile 
	 *    
	 */
	private void rollLogs(File logFile) {
		try {
			// rollerCount = 1 i.e. No rolling
			if( mLogFileCount_ > 1) {
				// This line goes into the buffer being written and so appears in the new, emptied
				// file.
				log("rollLogs : count = " + mLogFileCount_ );
				// Roll the files
				String path = logFile.getAbsolutePath();
				// Shifts from the highest number down, e.g. with number 3: .2 to .3, .1 to .2,
				// base to .1.
				for(int i = mRolloverNumber_; i > 0; i--) {
					String srcFile = path;
					if((i-1) > 0) {
						srcFile += "." + (i-1);
					}
					String destFile = path + "."+(i);
					File sFile = new File(srcFile);
					File dFile = new File(destFile);
					if(sFile.exists()) {
						if(dFile.exists()) {
							dFile.delete();
							dFile = new File(destFile);
						}
						boolean success =sFile.renameTo(dFile);
						log("Rolling " + sFile.getName() + " to " + dFile.getName() + " success = " + success);
					}
				}
				boolean deleteStatus = FileUtils.deleteFile(logFile);
				System.out.println("log deleteStatus="+ deleteStatus);
				/* Reuse files upto mLogFileCount_ and then use rollover strategy. 
				 * mRolloverNumber_ points the name appended to logger files when rollover 
				 * strategy is followed.
				 * rollover strategy 
				 * 		when filesCreated < maxFiles 
				 * 		logger file   = logger.mmi
				 * 		rollover files= logger.mmi.1 to logger.mmi.{maxFiles-1}
				 * 		When a rollover happens, newly generated rollover file will be logger.mmi.{maxFiles},
				 * 		since file ids are reaching max, reuse same file ids to generate new files.
				 *      So when filesCreated == maxfiles, rollover name ids will remain same.				    		 
				 */
				if(mRolloverNumber_ < mLogFileCount_) {
					mRolloverNumber_++;
				}else {
					FileUtils.deleteFile(path + "."+ mRolloverNumber_ );
				}

			}else {
				// Delete the existing Log file e.g. mmi.log
				log("rollLogs : count = 0, Deleting " +logFile.getName() + " file.");
				boolean deleteStatus = FileUtils.deleteFile(logFile);
				System.out.println("log deleteStatus="+ deleteStatus);
			}
		} catch (Throwable e) {
			log("rollLogs failed : exception " + e.getMessage());
			log(new Exception(e));
		}
	}
	
	private void setRolloverNumber(){
		File path, logFile;
		try{
			System.out.println("mLogFile_"+mLogFile_);
			// Throws if the path is null or has no separator; the catch below then leaves the
			// number at 1.
			String pathStr = mLogFile_.substring(0, mLogFile_.lastIndexOf(File.separator));
			String logFileName = mLogFile_.substring(mLogFile_.lastIndexOf(File.separator) + 1);
			path = new File(pathStr);
			if(path != null && path.exists()){
				File[] files = path.listFiles();
				String rolloverNum;
				int rValue, i;
				for( i=0; i < files.length; i++){
					if(!files[i].isDirectory()){
						String fileName = files[i].getName();
						if(fileName.startsWith(logFileName) && !fileName.equals(logFileName)){
							try{
								// Name "mmi.log.3" gives "3" and a number of 4; names whose suffix
								// is not an integer are skipped.
								rolloverNum = fileName.substring(fileName.indexOf(logFileName) + logFileName.length() + 1);
								rValue = Integer.parseInt(rolloverNum) + 1;
								if(rValue > mRolloverNumber_)
									mRolloverNumber_ = rValue;
							}catch(Exception e){
								// Ignore
							}
						}
					}
				}
				// Deletes numbered files from the count upward when the count was lowered since
				// the last run.
				if(mRolloverNumber_ > mLogFileCount_) {
					// Delete unused files from device.
					for(i = mLogFileCount_; i < mRolloverNumber_; i++) {
						logFile = new File(path, logFileName + '.' + i);
						FileUtils.deleteFile(logFile);
					}
					mRolloverNumber_ = mLogFileCount_;
					
				}
			}
		}catch(Exception e){
			System.out.println("Exception while setting setRolloverNumber");
		}
	}
	private void closeQuitely(OutputStream out) {
		if(out != null) {
			try {
				out.close();
			} catch (IOException e) {
				System.out.println(e);
			}
		}
	}
	
	private void closeQuitely(InputStream in) {
		if(in != null) {
			try {
				in.close();
			} catch (IOException e) {
				System.out.println(e);
			}
		}
	}
	
	private void copyFile(String inFile, String outFile) {
		InputStream in = null;
		OutputStream out = null;
		File fileToRead = new File(inFile);
		if (fileToRead.exists()) {
			try {
				in = new FileInputStream(fileToRead);
				out = new FileOutputStream(new File(outFile), true);
				byte[] buffer = new byte[1024];
				// Transfer bytes from in to out
				int tempBytes;
			    while ((tempBytes = in.read(buffer)) != -1) {
					out.write(buffer, 0, tempBytes);
				}
			    out.flush();
			} catch (Exception e) {
				System.out.println("Exception while copying from temp log file. " + e);
			} finally {
				closeQuitely(in);
				// The temp file is deleted even when the copy failed part way.
				FileUtils.deleteFile(fileToRead);
				closeQuitely(out);
			}
		}
	}
    
    /**
     * Returns exported log file names List.
     * @return List of file names
     */
    public List<String> getLogFileNames() {
    	List<String> fileNames = new ArrayList<String>();
    	if(mLogFile_ == null) {
    		return fileNames;
    	}
    	File f = new File(mLogFile_);
    	String path = f.getAbsolutePath();
    	fileNames.add(path); // Base file name e.g. mmi.log or mmi_iva.log
    	
    	// Numbers 1 to mRolloverNumber_-1 are listed whether or not each file exists.
    	if(mRolloverNumber_ > 1) {
    		// Roll over file names, e.g. mmi.log.1 and mmi.log.2 ...
    		for(int i = 1; i < mRolloverNumber_; i++) {
    			fileNames.add(path + "." + i);
    		}
    	}
    	return fileNames;
    } 
}
