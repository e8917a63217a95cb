/*
 * Resolves where log files are written: initialize picks a base folder once, and getLogPath adds a
 * per-user subfolder and creates it on each call.
 */
package com.cydara.mmi.log;

import com.cydara.mmi.gui.Application;

import java.io.File;

public class PathUtils {
	
	private static boolean sInitialized_ = false;
	
	private static  String INSTALL_DIR = null;
	private static  String LOG_DIR =null;
	
	
	public static synchronized void initialize() {
		if(!sInitialized_) {
			INSTALL_DIR =  Application.getContext().getFilesDir().getAbsolutePath();
			LOG_DIR = INSTALL_DIR + File.separator + "logs";
			String customLogPath = LogPropertyReader.getProperty("log.path");
			// A custom "log.path" is used only if it is missing and its "logs" subfolder can be
			// made, or if it is an existing directory; otherwise the default under the app files
			// dir stays.
			if(customLogPath != null && !customLogPath.equals("")) {
				try {
					String path = customLogPath + File.separator + "logs";
					File f = new File(customLogPath);
					if(!f.exists()) {
						File logDir = new File(path);
						if(logDir.mkdirs()) {
							// customLogPath to LOG_DIR
							LOG_DIR = path;
						}
					}else if(f.isDirectory()) {
						// customLogPath to LOG_DIR
						LOG_DIR = path;
					}
				} catch(Exception e) {
					System.out.println("Exception : "+ e);
				}
			}
			sInitialized_ = true;
		}
	}
	
	public static String getLogPath() {
		// With user id "u1" and LOG_DIR "/data/files/logs", this returns "/data/files/logs/u1".
		return createDirectory((Application.getUserId()!= null)? (LOG_DIR + File.separator + Application.getUserId()): LOG_DIR);
	}
	
	private static String createDirectory(String path) {
		if(path != null) {
			try {
				File dir = new File(path);
				if(!dir.exists()) {
					dir.mkdirs();
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		return path;
	}
}
