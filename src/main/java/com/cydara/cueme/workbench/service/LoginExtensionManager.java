/*
 * Loads an optional login plugin, named by the cueme.authenticator.class setting, and forwards the
 * service's login and logout events to it. initializePlugins must run first: it tries the
 * application's class loader, then the class loaders of the installed OSGi bundles, and keeps one
 * instance in authenticator. preLogin, postLogin, preLogout and postLogout only log when no plugin
 * was loaded. They also log and swallow any Exception the plugin throws, so such exceptions do not
 * reach the caller.
 */
package com.cydara.cueme.workbench.service;

import com.cydara.cueme.login.ICuemeAuthenticator;
import com.cydara.cueme.workbench.felix.Launcher;
import com.cydara.mmi.gui.Application;

import org.osgi.framework.Bundle;

final class LoginExtensionManager {

	/**
	 * Owning service; its logger receives every diagnostic written here, and the login and logout
	 * callbacks run through it.
	 */
	WorkbenchService session;
	/**
	 * the authenticator to pre/postLogin/Logout callback objects
	 */
	ICuemeAuthenticator authenticator;

	/**
	 * Ctor : starts with no registered login plugin.
	 * 
	 * @param wbs the Workbench Service.
	 */
	LoginExtensionManager(WorkbenchService wbs) {

		super();
		session = wbs;
		authenticator = null; // no registered plugin
	}

	/**
	 * Create a new login extension manager
	 * 
	 * @param wbs workbench service reference
	 */
	LoginExtensionManager(WorkbenchService wbs, byte dummy) {

		this(wbs);
	}
  
    /**
     * Find and create the plugin instance.
     * 
     * 
     * 
     */
    void initializePlugins ()
    {
    	String authClazz;
        
        // A null, empty or blank setting takes the final else branch and leaves authenticator
        // null, so every callback becomes a logged no-op.
        authClazz = WorkbenchSettings.getSetting("cueme.authenticator.class");
        if ((authClazz != null) && !authClazz.trim().equals("")) 
        {
        	// Trimmed so that padding around the class name in the setting breaks neither class
        	// loading nor the bundle header match below.
        	authClazz = authClazz.trim();
        	session.logger.debug("Service : CuemeLoginExtensionManager: PluginManager : initializeRegisteredPlugins() :  pluginClass=%s", authClazz);
  			    
          	Class clazz = null;
          	try /* local DEX file */
          	{
          		session.logger.debug("Service : CuemeLoginExtensionManager : initializeRegisteredPlugins() : loading plugin from main dex...");
          		// First attempt uses the application's own class loader; a failure here is logged
          		// only at debug level because the bundle search follows.
          		clazz = Application.getContext().getClassLoader().loadClass(authClazz);
          		session.logger.debug("Service : CuemeLoginExtensionManager : initializeRegisteredPlugins() : loading plugin from main dex...done");
          	}
          	catch (Exception e0)
          	{
          		session.logger.debug("Service : CuemeLoginExtensionManager : initializeRegisteredPlugins() : loading plugin from main dex...exception %s", e0);
          	}

          	// The bundle search runs only when the application class loader could not supply the
          	// class.
          	if (clazz == null)  /* no class found in local DEX, search in felix bundles */
          	{
            
          		try /* bundled in Felix */
          		{
          			session.logger.debug("Service : CuemeLoginExtensionManager : initializeRegisteredPlugins() : loading plugin from felix bundle dex...");
          			// Lists every bundle known to the framework, reached through the launcher's
          			// bundle context.
          			Bundle[] bunds = Launcher.context.getBundle().getBundleContext().getBundles();
          			
          			for (int i = 0 ; i < bunds.length ; i++)
          			{
          				// Uninstalled bundles are skipped before their headers or class loaders
          				// are used.
          				if (bunds[i].getState() == Bundle.UNINSTALLED)
          				{
          					continue; // skip
          				}

          				String bundleActivator = (String)bunds[i].getHeaders().get(org.osgi.framework.Constants.BUNDLE_ACTIVATOR);
          				// Only bundles that declare a CUEME_AUTHENTICATOR_CLASS manifest header
          				// are candidates.
          				String authClazzBundle = (String)bunds[i].getHeaders().get("CUEME_AUTHENTICATOR_CLASS");
                            
          				/*
          				 * skip bundle if the authenticator name doesn't match
          				 */
          				if ( authClazzBundle == null) continue;
          				authClazzBundle = authClazzBundle.trim();
          				// Substring match: a header of "a.b.AuthImpl, c.Other" matches the setting
          				// "a.b.AuthImpl", and so would the shorter setting "a.b.Auth".
          				if (authClazzBundle.indexOf(authClazz) == -1)
          				{
          					continue; // skip
          				}
          				try
          				{
          					String name = bunds[i].getSymbolicName();
          					session.logger.debug("Service : CuemeLoginExtensionManager : initializeRegisteredPlugins() :  Found matching bundle [%s]. loading class....", name);
          					// The bundle's activator class is loaded only to reach that bundle's
          					// class loader, which then resolves the authenticator class from
          					// inside the bundle.
          					Class bundleClass = bunds[i].loadClass(bundleActivator);
          					session.logger.debug("check #1");
          					ClassLoader cl = bundleClass.getClassLoader();
          					session.logger.debug("check #2");
          					clazz = cl.loadClass(authClazz);
          					session.logger.debug("check #3");
          					session.logger.debug("Service : CuemeLoginExtensionManager : initializeRegisteredPlugins() :  Found matching bundle [%s]. loading class....Success", name);
          					// The first bundle that yields the class wins; later matching bundles
          					// are not examined.
          					break;                                                               
          				}
          				catch (ClassNotFoundException e3)
          				{
          					// A class missing from this bundle is logged, and the loop moves on to
          					// the next bundle.
          					session.logger.error("Service : CuemeLoginExtensionManager : initializeRegisteredPlugins() : loading plugin class....exception " + e3.toString());
          					session.logger.error(e3);
          				}
          				catch (Exception e4)
          				{
          					session.logger.error("Service : CuemeLoginExtensionManager : initializeRegisteredPlugins() :  Found matching bundle [%s]. loading class....Exception %s", bunds[i].getSymbolicName(), e4);
          					session.logger.error(e4);
          					continue;
          				}
          			}
          			session.logger.debug("Service : CuemeLoginExtensionManager : initializeRegisteredPlugins() : loading plugin from felix bundle...done");
          		}
          		catch (NumberFormatException e1)
          		{
          			session.logger.debug("Service : CuemeLoginExtensionManager : initializeRegisteredPlugins() : loading plugin from felix failed %s", e1);
          			session.logger.error(e1);
          		}
          	}
              
          	// Still null here when neither the application loader nor any bundle supplied the
          	// class, which leads to the error log below.
          	if (clazz != null)
          	{
          		try 
          		{
          			session.logger.debug("Service : CuemeLoginExtensionManager : initializeRegisteredPlugins() : instantiate instance...");
          			// Needs an accessible no-argument constructor. A class that does not implement
          			// ICuemeAuthenticator fails the cast, lands in the generic catch, and leaves
          			// authenticator null.
          			authenticator = (ICuemeAuthenticator)clazz.newInstance();
          			session.logger.debug("Service : CuemeLoginExtensionManager : initializeRegisteredPlugins() : instantiate instance...done");
          		} 
          		catch (IllegalAccessException e) 
          		{
          			session.logger.debug("Service : CuemeLoginExtensionManager : initializeRegisteredPlugins() : instantiate instance : IllegalAccessException %s", e);
          			session.logger.error(e);
          		} 
          		catch (InstantiationException e) 
          		{
          			session.logger.debug("Service : CuemeLoginExtensionManager : initializeRegisteredPlugins() : instantiate instance : InstantiationException %s", e);
          			session.logger.error(e);
          		} 
          		catch (Exception e) 
          		{
          			session.logger.debug("Service : CuemeLoginExtensionManager : initializeRegisteredPlugins() : instantiate instance : Exception %s", e);
          			session.logger.error(e);
          		}
		} 
		else 
		{
			session.logger.error(
					"Service : CuemeLoginExtensionManager : initializeRegisteredPlugins() : instantiate instance : Unable to locate login extension class=%s",
							authClazz);
		}
	} else {
		session
				.logger
				.debug("Service : CuemeLoginExtensionManager : initializeRegisteredPlugins() : *** NO CONTAINER LOGIN EXTENSION REGISTERED ***");
	}
  }
  
  /**
   * Invoke onPreLogin() methods in extension point
   * 
   */
  final String preLogin ()
  {
  	// Stays null when no plugin is loaded or when the plugin throws, so the caller receives null
  	// in both cases.
  	String retVal = null;
  	
  	if (authenticator != null)
  	{
  		try
  		{
  			session.logger.debug("CuemeLoginExtensionManager : onPreLogin() : calling onPreLogin...");
  			// The plugin receives the application context and the service logger, and its return
  			// value is passed back unchanged.
  			retVal = authenticator.onPreLogin (Application.getContext(), session.logger);
  			session.logger.debug("CuemeLoginExtensionManager : onPreLogin() : calling onPreLogin...done");
  		}
  		catch (Exception e)
  		{
  			session.logger.error("CuemeLoginExtensionManager : onPreLogin() : calling onPreLogin...exception %s ", e);
  		}
  	}
  	else
  	{
  		session.logger.debug("CuemeLoginExtensionManager : onPreLogin() :  *** NO CONTAINER LOGIN EXTENSION REGISTERED ***");
  	}
		return retVal;
  }

  /**
   * Return custom postLogin authentication data if any.
   * 
   * @return authentication data for postLogin
   */
  final String postLogin (String customize, String userName)
  {
  	String retVal = null;
  	
  	if (authenticator != null)
  	{
  		try
  		{
  			session.logger.debug("CuemeLoginExtensionManager : onPostLogin() : calling onPostLogin...");
  			// customize and userName are handed to the plugin as given; null comes back when there
  			// is no plugin or when it throws.
  			retVal = authenticator.onPostLogin (Application.getContext(), session.logger, customize, userName);
  			session.logger.debug("CuemeLoginExtensionManager : onPostLogin() : calling onPostLogin...done");
  		}
  		catch (Exception e)
  		{
  			session.logger.error("CuemeLoginExtensionManager : onPostLogin() : calling onPostLogin...exception %s ", e);
  		}
  	}
  	else
  	{
  		session.logger.debug("CuemeLoginExtensionManager : onPostLogin() :  *** NO CONTAINER LOGIN EXTENSION REGISTERED ***");
  	}
  	return retVal;
  }
  
  /**
   * Called before logout 
   * 
   */
  void preLogout ()
  {
  	// Returns nothing, so a missing or failing plugin shows up only in the log.
  	if (authenticator != null)
  	{
  		try
  		{
  			session.logger.debug("CuemeLoginExtensionManager : onPreLogout() : calling onPreLogout...");
  			authenticator.onPreLogout (Application.getContext(), session.logger);
  			session.logger.debug("CuemeLoginExtensionManager : onPreLogout() : calling onPreLogout...done");
  		}
  		catch (Exception e)
  		{
  			session.logger.error("CuemeLoginExtensionManager : onPreLogout() : calling onPreLogout...exception %s ", e);
  		}
  	}
  	else
  	{
  		session.logger.debug("CuemeLoginExtensionManager : onPreLogout() :  *** NO CONTAINER LOGIN EXTENSION REGISTERED ***");
  	}
  }

  /**
   * Called after logout
   * 
   */
  void postLogout ()
  {
  	// Same guard and exception handling as preLogout.
  	if (authenticator != null)
  	{
  		try
  		{
  			session.logger.debug("CuemeLoginExtensionManager : onPostLogout() : calling postLogout...");
  			authenticator.onPostLogout (Application.getContext(), session.logger);
  			session.logger.debug("CuemeLoginExtensionManager : onPostLogout() : calling postLogout...done");
  		}
  		catch (Exception e)
  		{
  			session.logger.error("CuemeLoginExtensionManager : onPostLogout() : calling postLogout...exception %s ", e);
  		}
  	}
  	else
  	{
  		session.logger.debug("CuemeLoginExtensionManager : onPostLogout() :  *** NO CONTAINER LOGIN EXTENSION REGISTERED ***");
  	}
  }
}
