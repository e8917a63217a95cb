/*
 * Declares a single launch operation that takes an application URL, launch parameters, a start
 * mode, DMService and ContainerServices handles and an additional-info map, and returns an
 * IApplicationContext; it also fixes four string key names.
 */
package com.cydara.mmi.launcher;

import com.cydara.cueme.workbench.helper.ContainerServices;
import com.cydara.cueme.workbench.helper.DMService;
import com.cydara.cueme.workbench.helper.IApplicationContext;

import java.util.Map;

import org.json.JSONException;

public interface IApplicationLauncher {
	static final String COMP_ADDL_INFO = "compAddlInfo";
	static final String APP_LAUNCH_PARAMS = "appLaunchParams";
	static final String APP_RESTORE_PARAMS = "appRestoreParams";
	static final String APP_ADDL_INFO = "appAddlInfo";
	
	/**
	 * Launches the application.
	 */
	IApplicationContext launchApp(String appURL, Object[] pLaunchParams,Object pStartMode, DMService pDMS, ContainerServices pCS, Map pAddlInfo) throws JSONException ;
}
