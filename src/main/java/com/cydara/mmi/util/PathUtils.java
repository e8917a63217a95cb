/*
 * Builds a fixed directory layout under the app's files directory and hands out its paths. Shared
 * paths are constants, and most are created on disk when the class loads. Per-user paths stay null
 * until initializeUserSandbox sets them and creates their directories. clearState sets them back
 * to null for a later call.
 */
package com.cydara.mmi.util;

import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.FileUtils;

import java.io.File;

public class PathUtils {
	private static String userSandboxPath = null;	
	private static String userDbPath = null;
	private static String userTempPath = null;
	private static String userBasePath = null;
	/**
	 * Evaluated when the class loads, so Application.getContext() must already return a context by
	 * then. Every other constant path is derived from this one.
	 */
	private static final String installPath = Application.getContext().getFilesDir().getAbsolutePath();
	private static final String workspacePath = installPath + File.separator + "workspace";
	private static final String workspaceTempPath = workspacePath + File.separator + "temp";
	private static final String parentStoragePath = installPath + File.separator + "openstream";
	private static final String resourcePath = parentStoragePath + File.separator + "resources";	
	private static final String sharedDataPath = parentStoragePath + File.separator + "shared";
	private static final String sharedDbPath = parentStoragePath + File.separator + "shareddb";
	private static final String userTempRootPath = parentStoragePath + File.separator + "usrtemp";	
	private static final String wbResourcePath = resourcePath + File.separator + "workbench";
	private static final String pluginsPath = installPath + File.separator + "felix";
	private static final String prepackageTemporaryStoragePath = workspaceTempPath + File.separator + "prepackage";	

	static {
		// Creating these at class load means the shared paths exist before any getter returns
		// them. The prepackage directory is not created here; its getter creates it on demand.
		FileUtils.createDirectory(workspacePath , false);
		FileUtils.createDirectory(workspaceTempPath , true);
		FileUtils.createDirectory(resourcePath , false);
		FileUtils.createDirectory(sharedDataPath , false);
		FileUtils.createDirectory(sharedDbPath , false);		
		FileUtils.createDirectory(userTempRootPath , false);
		FileUtils.createDirectory(pluginsPath , false);
	}
	
	/**
	 * Returns null when FileUtils.createDirectory returns null, so callers of the two getters that
	 * use this must treat null as failure.
	 */
	private static String ensureDirectory(String directory) {
		if (FileUtils.createDirectory(directory , false) == null)
			return null;

		return directory;
	}	
	
	/**
	 * Only forgets the per-user paths; their directories stay on disk. The user getters return
	 * null until initializeUserSandbox runs again.
	 */
	public static void clearState() {
		userSandboxPath = null;		
		userDbPath = null;		
		userTempPath = null;		
		userBasePath = null;
	}	
	
	public static String getInstallPath() {
		return installPath;
	}

	public static String getParentStoragePath() {
		return parentStoragePath;
	}	
	
	public static String getPluginsPath() {
		return pluginsPath;
	}

	public static String getPrepackageTemporaryStoragePath() {
		return ensureDirectory(prepackageTemporaryStoragePath);
	}

	public static String getResourcePath() {
		return resourcePath;
	}
	
	public static String getSharedDataPath() {
		return sharedDataPath;
	}
	
	public static String getSharedDbPath() {
		return sharedDbPath;
	}
	
	public static String getUserBasePath() {
		return userBasePath;
	}
	public static String getUserDbPath() {
		return userDbPath;
	}	

	public static String getUserSandboxPath() {
		return userSandboxPath;
	}
	
	public static String getUserTempPath() {
		return userTempPath;
	}
	
	public static String getWBResourcePath() {
		return wbResourcePath;
	}

	public static String getWorkspacePath() {
		return workspacePath;
	}	
	
	public static String getWorkspaceTempPath() {
		return ensureDirectory(workspaceTempPath);
	}
	
	/**
	 * Example: for user "alice" the sandbox is <install>/openstream/alice, with dbstore and data
	 * beneath it, while temp goes to <install>/openstream/usrtemp/alice. These fields are
	 * overwritten on each call, so the last user initialized wins.
	 */
	public static void initializeUserSandbox(String userName) {
		userSandboxPath = parentStoragePath + File.separator + userName;		
		userDbPath = userSandboxPath + File.separator + "dbstore";
		userTempPath = userTempRootPath + File.separator + userName;
		userBasePath = userSandboxPath + File.separator + "data";
		
		FileUtils.createDirectory(userDbPath , false);		
		FileUtils.createDirectory(userTempPath , false);	
		FileUtils.createDirectory(userBasePath, false);
	}
}
