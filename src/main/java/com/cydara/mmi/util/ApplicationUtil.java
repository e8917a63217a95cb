/*
 * Resolves a class by name in two stages: first through the application context's class loader,
 * then by searching the headers of the bundles known to the Felix launcher's bundle context. Each
 * stage catches every Throwable and logs it, so a failure in the first stage falls through to the
 * second, and a failure in the second ends with a null result instead of a throw.
 */
package com.cydara.mmi.util;

import com.cydara.cueme.workbench.felix.Launcher;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.Logger;

import java.util.Dictionary;

import org.osgi.framework.Bundle;

@SuppressWarnings("rawtypes")
public class ApplicationUtil {

	/**
	 * componentType names the bundle manifest header to read, for example the "UI-Component"
	 * header passed from DMUtils; null is returned when neither stage yields a class.
	 */
	public static Class getClassFromClassPath(String componentType,String componentClassName,Logger logger){
		Class clazz = null;
		Bundle bundles[] = null;
		logger.debug("Activator.getClassFromClassPath() className=%s ", componentClassName);

		// first try : look in the main app class loader / classpath
		try {
			logger.debug("ApplicationUtil : getClassFromClassPath() : loading class=%s from main class loader...", componentClassName);
			clazz = Application.getContext().getClassLoader().loadClass(componentClassName);
			logger.debug("ApplicationUtil : getClassFromClassPath() : loading class=%s from main class loader...done : clazz=%s", componentClassName, clazz);
			// ClassLoader.loadClass signals a missing class by throwing ClassNotFoundException, so
			// a class that is not on the main classpath is handled in the catch blocks below and
			// the search continues in the bundles.
			if (clazz != null) {
				return clazz;
			}
		} catch (Exception e) {
			logger.error("ApplicationUtil : getClassFromClassPath() : loading class=%s from main dex...exception : %s", componentClassName, e.getMessage());
			logger.error(e);
		} catch (Error e) {
			logger.error("ApplicationUtil : getClassFromClassPath() : loading class=%s from main dex...error : %s", componentClassName, e.getMessage());
			logger.error(e);
		} catch (Throwable e) {
			logger.error("ApplicationUtil : getClassFromClassPath() : loading class=%s from main dex...throwable : %s", componentClassName, e.getMessage());
			logger.error(e);
		}


		// One try surrounds the whole loop, so an exception from any single bundle stops the
		// search and the remaining bundles are not examined.
		try {
			// Now, get the bundles from felix and look in each bundle
			bundles = Launcher.context.getBundle().getBundleContext().getBundles();

			for (int i=0; i < bundles.length; i++){
				// Uninstalled bundles are skipped because their headers and class loading are no
				// longer meant to be used.
				if(bundles[i].getState() != org.osgi.framework.Bundle.UNINSTALLED){
					Dictionary headers = bundles[i].getHeaders();
					// The header value is both the name to match and the exact spelling that is
					// loaded; the comparison is case-insensitive, so "com.x.View" requested as
					// "com.x.view" still matches.
					String bundleCompName = (String)headers.get(componentType);
					logger.debug("componentClassName %s",bundleCompName);
					// Match the custom component classname.
					if(bundleCompName != null && componentClassName.equalsIgnoreCase(bundleCompName.toLowerCase())){
						
						// The bundle's activator class is loaded only to reach that bundle's class
						// loader, which then loads the component class named in the header.
						String activatorName = (String)headers.get("Bundle-Activator");
						logger.debug("Loading  Appbundle Activator : %s",activatorName);
						clazz =	bundles[i].loadClass(activatorName)
						.getClassLoader()
						.loadClass(bundleCompName);
						logger.debug("Class = %s",clazz);
						return clazz;
					}
				}
			}
		} catch (Exception e) {
			logger.error("ApplicationUtil : getClassFromClassPath() : loading class=%s from felix bundles...exception : %s", componentClassName, e.getMessage());
			logger.error(e);
		} catch (Error e) {
			logger.error("ApplicationUtil : getClassFromClassPath() : loading class=%s from felix bundles...error : %s", componentClassName, e.getMessage());
			logger.error(e);
		} catch (Throwable e) {
			logger.error("ApplicationUtil : getClassFromClassPath() : loading class=%s from felix bundles...throwable : %s", componentClassName, e.getMessage());
			logger.error(e);
		}
		
		return null;
	}
}
