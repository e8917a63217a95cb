/*
 * Builds and launches a workbench application from its JSON description. buildApplication loads a
 * launcher class from the IM-Component jar, plus the component classes that storage names for the
 * application, and creates each one reflectively. It gathers startup events, app and component
 * extra info, launch parameters and, optionally, saved state from WorkbenchStorage. It hands all
 * of this to the launcher's launchApp and stores the returned context on a new ContainerServices.
 * collectComponentClassNames narrows the application's component list down to the class names
 * worth loading. No state is kept between calls apart from the logger.
 */
package com.cydara.cueme.workbench.install;

import com.cydara.cueme.workbench.helper.ContainerServices;
import com.cydara.cueme.workbench.helper.DMService;
import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.cueme.workbench.service.WorkbenchService;
import com.cydara.cueme.workbench.storage.WorkbenchStorage;
import com.cydara.cueme.workbench.ui.WorkbenchView;
import com.cydara.mmi.launcher.IApplicationLauncher;
import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.ApplicationUtil;
import com.cydara.mmi.util.JSONUtils;
import com.cydara.mmi.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WorkbenchAppLauncher
{
	/**
	 * Component name that collectComponentClassNames skips, so the entry component never adds a
	 * class to instantiate.
	 */
	private static String ENTRY_CLASS_COMP_TYPE = "ObveRo";
	/**
	 * Launcher class loaded first. It must implement IApplicationLauncher and have a no-argument
	 * constructor, since it is created with newInstance and then cast.
	 */
	private static String ENTRY_CLASS_COMP_NAME = "com.cydara.cueme.launcher.ApplicationLauncher";

	private static final String IM_JAR_FILE_NAME = "IM-Component";
	private Logger logger = CuemeLogger.getLogger("com.cydara");
		
	/**
	 * Returns null when none of the component classes could be resolved, and in that case the
	 * launcher is never called. Any failure, including a missing "name", "components" or
	 * "app_type" key, is logged and rethrown unchanged. When isRestore is true, the saved state
	 * for this app and client id is passed under "appRestoreParams".
	 */
	public final ContainerServices buildApplication(JSONObject appJSON, WorkbenchService wbService, WorkbenchStorage wbStorage, WorkbenchView serviceInvocationHandler, String appLaunchParams, boolean isRestore) throws Exception
	{
		if (appJSON == null)
		{
			throw new Exception("Application is null");
		}
		
		String appName = appJSON.getString("name");
		String displayName = appJSON.optString("display_name");

		logger.debug("WorkbenchAppLauncher: build :: initializing application:  Name: %s DisplayName: %s", appName, displayName);

		ContainerServices services;
		try
		{
			JSONArray virtualApplicationComponents = appJSON.getJSONArray("components");
			
			// An absent or empty components array stops the build before any class loading.
			if(!JSONUtils.isNotEmpty(virtualApplicationComponents))
			{
				throw new Exception("Application doesnt use any components. Please contact administrator.");
			}
			
			Class iLauncherClass = ApplicationUtil.getClassFromClassPath(IM_JAR_FILE_NAME, ENTRY_CLASS_COMP_NAME,  logger);
			logger.debug("WorkbenchAppLauncher: build :: mmiClass : %s", iLauncherClass);
			
			if (iLauncherClass == null)
			{
				throw new Exception(ENTRY_CLASS_COMP_NAME + " component is not defined for this application.");
			}
		
			IApplicationLauncher iLauncherComponent;

			logger.debug("WorkbenchAppLauncher: build :: Getting new instance of launcher.");
			Object instance = iLauncherClass.newInstance();
			iLauncherComponent = (IApplicationLauncher) instance;
			
			if(iLauncherComponent == null)
			{
				throw new Exception("ERROR :: iLauncherComponent is null");
			}

			logger.debug("WorkbenchAppLauncher: build :: Initialized startups.");
		
			logger.debug("WorkbenchAppLauncher: build :: Successfully initialized the IM class name : component launcher is ready!");
			
			List<Class> cnames = new ArrayList<Class>();
		
			// A set, so two components that name the same class yield one class and one instance.
			// Iteration follows HashSet order, not the order of the component array.
			Set<String> compClassNames = collectComponentClassNames(virtualApplicationComponents, wbStorage);
			for(String compClassName : compClassNames)
			{
				Class ccClass = ApplicationUtil.getClassFromClassPath(IM_JAR_FILE_NAME, compClassName, logger);
				logger.debug("%s Class object = %s", compClassName, ccClass);

				if(ccClass != null)
				{
					cnames.add(ccClass);
				}
				else
				{
					// A class that fails to load is logged and left out, and the build continues
					// with the rest.
					logger.error("Failed to get Component : %s", compClassName);
				}
			}

			JSONObject appDetailsJson = wbStorage.getAppAddlInfo(appName);
			
			JSONArray startupEvent;
			if (appDetailsJson.has("startup_events"))
			{
				// startup_events is held in storage as a JSON string, so it is parsed into an
				// array here. When the key is absent, the launcher receives null.
				startupEvent = new JSONArray(appDetailsJson.getString("startup_events"));
				logger.debug("WorkbenchAppLauncher: build :: Start up events=%d", startupEvent.length());
			} 
			else
			{
				startupEvent = null;
			}
			
			logger.debug("WorkbenchAppLauncher: build :: Getting menu items for application");
			
			JSONArray compTypes;
			JSONObject compsJson;
			JSONObject compAddlInfo = new JSONObject();
			JSONObject appJson;
			
			appJson = appDetailsJson.optJSONObject("addl_info");
			
			compTypes = new JSONArray();
			compsJson = wbStorage.getComps(virtualApplicationComponents);
					
			// Collects the type of each component except CUEME_INSTALLABLE_MODULE entries. An
			// exception for one component, such as a name missing from compsJson, is swallowed, so
			// only that component's type is skipped.
			for (int i = 0; i < virtualApplicationComponents.length(); i++)
			{
				try
				{
					JSONObject compObj = compsJson.optJSONObject(virtualApplicationComponents.getString(i));

					if(!compObj.optString("type").equalsIgnoreCase("CUEME_INSTALLABLE_MODULE"))
					{
						compTypes.put(compObj.optString("type"));
					}
				}
				catch (Exception error)
				{
				}
			}
			
			compAddlInfo = wbStorage.getCompAddlInfo(compTypes);
			
			if (cnames.size() > 0)
			{
				// Instances line up index by index with cnames. Each class needs a public
				// no-argument constructor, or newInstance throws and the whole build fails.
				Object[] compInstances = new Object[cnames.size()];
				
				for (int i = 0; i < cnames.size(); i++)
				{
					Class cc = (Class) cnames.get(i);
					instance = cc.newInstance();
					compInstances[i] = instance;
				}
				
				DMService dmService = new DMService();
				dmService.setService(wbService);
				
				String appType = appJSON.getString("app_type");
				
				services = new ContainerServices(appName, appType, wbService.getKeyManager(), wbService.getClientId(), wbStorage, serviceInvocationHandler);
				
				Map<String, Object> mapMB = new HashMap<String, Object>();
				
				mapMB.put("appAddlInfo", appJson);
				mapMB.put("compAddlInfo", compAddlInfo);
				mapMB.put("appLaunchParams", appLaunchParams);

				if (isRestore)
				{				
					mapMB.put("appRestoreParams", wbStorage.getAppSavedState(appName, wbService.getClientId()));			
				}
				
				// These map keys are the contract with the launcher. appAddlInfo may be null when
				// storage holds no addl_info object.
				Object appContext = iLauncherComponent.launchApp(appName, compInstances, startupEvent, dmService, services, mapMB);
			
				// The launcher's return value must implement IApplicationContext, or this cast
				// throws ClassCastException.
				services.setAppContext((IApplicationContext) appContext);
			}
			else
			{
				services = null;
			}
		}
		catch(Exception ex)
		{
			logger.error(ex);
			throw ex;
		}
		return services;
	}

	/**
	 * Yields the class name of each component, excluding the entry component, components with a
	 * blank class_name, and class names starting with "resource". One try covers the whole loop.
	 * An exception, for example a component missing from compsJson, ends the scan and returns the
	 * names gathered so far instead of failing the build.
	 */
	private Set collectComponentClassNames(JSONArray virtualApplicationComponents, WorkbenchStorage wbStorage)
	{
		Set classNames = new HashSet();
		try
		{
			String componentName;
			String compClassName;

			JSONObject compsJson = wbStorage.getComps(virtualApplicationComponents);
		
			for (int i = 0; i < virtualApplicationComponents.length(); i++)
			{
				componentName = virtualApplicationComponents.optString(i);

				if (!componentName.equals(ENTRY_CLASS_COMP_TYPE))
				{
					// name does not really matter as long as its not the launcher app class
					compClassName = compsJson.optJSONObject(componentName).optString("class_name");
				
					if (StringUtil.isBlankOrNull(compClassName))
					{
						logger.debug("WorkbenchAppLauncher: getCompClassNames :: Class name is undefined for the component %s", componentName);
					}
					else
					{
						logger.debug("WorkbenchAppLauncher: getCompClassNames :: Class name component %s is %s", componentName, compClassName);
					
						if (!compClassName.startsWith("resource"))
						{
							classNames.add(compClassName);
						}
					}
				}
			}

		}
		catch (Exception error)
		{
		    logger.error("WorkbenchAppLauncher: getCompClassNames :: Exception while reading comp class name");
		}

		return classNames;
	}
}
