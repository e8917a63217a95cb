/*
 * Builds an ApplicationContext for one application launch and brings up its components. It reads
 * optional configuration, per-component info, launch parameters and saved state from params,
 * creates the IM handler, and, when restoring, reorders components by the saved view stack. It
 * then registers the built-in components, initializes or restores each IIMComponent, and registers
 * each one with both IM and the context. Finally it restores IM and context state, or starts IM on
 * a fresh launch.
 */
package com.cydara.cueme.launcher;

import com.cydara.cueme.im.IIMComponent;
import com.cydara.cueme.im.IM;
import com.cydara.cueme.workbench.helper.ContainerServices;
import com.cydara.cueme.workbench.helper.DMService;
import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.launcher.IApplicationLauncher;
import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.JSONUtils;
import com.cydara.mmi.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationLauncher implements IApplicationLauncher {
	/**
	 * Passed to appContext.getLogger, so the launcher logs under appName followed by a dot and
	 * this category.
	 */
	public static final String APP_LAUNCHER_LOGGER = "com.cydara.cueme.launcher";
	private Logger logger = null;

	/**
	 * Components named in the view stack come first in stack order, then the unlisted ones in
	 * HashMap order, and the whole list is reversed. Objects that are not IIMComponent are
	 * dropped, and for a duplicated source id only the last is kept. Example: components A, B, C
	 * with stack [C, A] give [C, A, B], which is returned as [B, A, C].
	 */
	private Object[] sortComponentsByViewStack(Object[] components, JSONArray jsonArray) throws JSONException {
		logger.debug("ApplicationLauncher:: sortCompsByViewStack :: start ");
		
		List<Object> sortedComps = new ArrayList<Object>();
		Map<String, Object> comps = new HashMap<String, Object>();
		for(Object comp : components) {
			if(comp instanceof IIMComponent) {
				comps.put(((IIMComponent)comp).getSourceId(), comp);
			}
		}
		
		for(int i=0; i < jsonArray.length(); i++){
			// Removing the entry means a source id repeated in the stack is added only once.
			Object component = comps.remove(jsonArray.getString(i));
			if(component != null){
				sortedComps.add(component);
			}
		}
		
		if(comps.size() > 0){
			sortedComps.addAll(comps.values());
		}
		
		Collections.reverse(sortedComps);
		
		logger.debug("ApplicationLauncher:: sortCompsByViewStack :: end ::  %s ", sortedComps);
		return sortedComps.toArray(new Object[sortedComps.size()]);
	}
	
	public IApplicationContext launchApp(String appName, Object[] components, Object localRegisters, DMService dmService, ContainerServices container, Map params) throws JSONException {

		JSONObject appAddlInfo     = (JSONObject)params.get("appAddlInfo");
		JSONObject compAddlInfo    = (JSONObject) params.get("compAddlInfo");
		String     appLaunchParams  = (String) params.get("appLaunchParams");
		JSONObject appRestoreParams = (JSONObject) params.get("appRestoreParams");
		
		// Used until the context exists, so a state parse error can still be logged.
		logger = CuemeLogger.getLogger("com.cydara");

		// True exactly when appRestoreParams is present.
		boolean isRestoreRequired = true ? appRestoreParams != null : false;
		JSONObject state        = null;
		if(isRestoreRequired){
		    try{
		        // state_info holds the state as a JSON string; its per-source-id entries and its
		        // x-im and x-appctx keys match the map getComponentStateInfo returns.
		        state        = new JSONObject(appRestoreParams.getString("state_info"));
		    }
		    catch (Exception e) {
                logger.error(e);
                // without a readable state_info the app is launched afresh
                isRestoreRequired = false;
            }
		}
		ApplicationContext  appContext = new ApplicationContext(appName, container);

		logger = appContext.getLogger(APP_LAUNCHER_LOGGER);

		logger.debug("launchApplication :: Begin");
		JSONObject configuration = null;
		if (appAddlInfo != null) {
			if(appAddlInfo.has("configuration")){
				configuration = appAddlInfo.getJSONObject("configuration");
			}
		}
		logger.debug("ApplicationLauncher:: initializeIM = %s", appName);
		// The IM handler is set on the context before registerDefaultComponents, which hands it to
		// each built-in component.
		IM imHandler = new IM(appName, (JSONArray) localRegisters, appContext);
		appContext.setIMHandler(imHandler);
		
		if(isRestoreRequired){
		    try{
    		    JSONArray viewStack = state.getJSONObject("x-container").getJSONArray("viewStack");
    		   
    		    // A missing x-container or viewStack is logged and the given order is kept, but
    		    // the restore still goes ahead.
    		    components = sortComponentsByViewStack(components, viewStack);
		    }
		    catch (Exception e) {
                logger.error(e);
            }
		}
		
		logger.debug("ApplicationLauncher:: registerDefaultComponents = %s", appName);
		// Built-ins are registered before app components, so an app component with the same source
		// id replaces a built-in in the context's map.
		appContext.registerDefaultComponents(dmService);
		
		if(components != null && components.length > 0) {
			for(int i=0; i < components.length; i++) {
				Object obj = components[i];
				boolean isIMComponent = obj instanceof IIMComponent;
				logger.debug( "launchApp :: %s :: isIMComponent=%b", obj.toString(), isIMComponent   );
				if(isIMComponent) {
					IIMComponent imComp = (IIMComponent) obj;
					String sourceId = imComp.getSourceId();
					logger.debug("launchApp :: init :: %s", sourceId);
					imComp.setIMHandler(imHandler);
					
					try {
    					Hashtable inParams = new Hashtable();
    					inParams.put("appContext", appContext);
    					
						// Only x-html also receives cuemeInfo and authInfo, plus the auth token
						// when one exists.
						if (StringUtil.equalsIgnoreCase(sourceId, "x-html")){
							inParams.put("cuemeInfo", dmService.getCuemeInfo());
							inParams.put("authInfo", dmService
									.getUserAuthenticationDetails(false));
							if (dmService.getAuthToken() != null) {
								inParams.put("authToken", dmService.getAuthToken());
							}
						}
						
						if(appLaunchParams != null) {
							inParams.put("appLaunchParams", appLaunchParams);
						}
						if(appRestoreParams != null) {
							inParams.put("appRestoreParams", appRestoreParams);
						}
						
						if (configuration != null && configuration.has(sourceId)) {
							inParams.put("configuration", configuration.get(sourceId));
						}
						
						if(compAddlInfo != null && JSONUtils.isNotEmpty(compAddlInfo.optJSONObject(sourceId))) {
						    inParams.put("addlInfo", compAddlInfo.optJSONObject(sourceId));
						}
						if(isRestoreRequired) {
						    // optJSONObject gives null when no entry was saved for this component.
						    imComp.onRestoreState(inParams, state.optJSONObject(imComp.getSourceId()));
						}
						else {
							imComp.init(inParams);
						} 
					}
					catch (Exception e) {
						// A failed init or restore is only logged; the component is still
						// registered below.
						logger.error(e);
					}

					imHandler.register(imComp);
					appContext.addComponent(container, imComp);
				}
				else {
					logger.debug("launchApplication :: isIMComponent=%b", isIMComponent);
				}
			}
		}
		else {
			// A null or empty array aborts the launch after the built-ins were already registered.
			throw sneakyThrow(new Exception("No components found while launching application."));
		}
		if(isRestoreRequired){
            // IM and the context are restored only after every component is registered.
            imHandler.onRestoreState(state.optJSONObject("x-im"));
            appContext.onRestoreState(state.optJSONObject("x-appctx"));
        }
        else {
            imHandler.start();
        }
        
		logger.debug("launchApplication :: End");
				
		return appContext;
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
