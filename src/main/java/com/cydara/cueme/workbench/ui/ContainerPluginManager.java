/*
 * Loads the container plugins listed in configuration. Each class is resolved first through the
 * application class loader and then by searching the installed OSGi bundles. The class is then
 * instantiated, given a PluginEventRelay as its listener, and exposed to the web view as a
 * JavaScript interface under the plugin's name. Failures are caught and logged per plugin, so the
 * loop goes on to the remaining entries. The workbenchView reference is shared with every relay
 * created here, which reaches the logger and script execution through it.
 */
package com.cydara.cueme.workbench.ui;

import com.cydara.cueme.config.CuemeConfigurator;
import com.cydara.cueme.extension.IContainerPlugin;
import com.cydara.cueme.workbench.felix.Launcher;
import com.cydara.mmi.gui.Application;

import java.util.Hashtable;
import java.util.Set;

import org.osgi.framework.Bundle;

final class ContainerPluginManager
{
   ContainerPluginManager(WorkbenchView workbenchView)
   {
      this.workbenchView = workbenchView;
   }

   void loadContainerPlugins()
   {
      // The map runs from plugin name to class name. A null or empty map loads nothing.
      Hashtable<String, String> plugins = CuemeConfigurator.getContainerPlugins();
      if (plugins == null || plugins.size() <= 0)
         return;

      final Set<String> keys = plugins.keySet();

      for (String pluginName : keys)
      {
         String pluginClassName = plugins.get(pluginName);
         // Entries with a null name or class name are skipped silently.
         if (pluginName == null || pluginClassName == null)
            continue;

         workbenchView.logger.debug("WorkbenchView: PluginManager :: loading pluginName=%s, pluginClass=%s", pluginName, pluginClassName);

         Class pluginClass = null;

         try
         {
            workbenchView.logger.debug("WorkbenchView: PluginManager :: loading plugin from main dex...");
            // First attempt. Any exception leaves pluginClass null, which sends the lookup on to
            // the bundle search below.
            pluginClass = Application.getContext().getClassLoader().loadClass(pluginClassName);
            workbenchView.logger.debug("WorkbenchView: PluginManager :: loading plugin from main dex...done");
         }
         catch (Exception e)
         {
            workbenchView.logger.debug("WorkbenchView: PluginManager :: loading plugin from main dex...exception %s", e);
         }

         if (pluginClass == null) // try loading from felix
         {
            try
            {
               workbenchView.logger.debug("WorkbenchView: PluginManager :: loading plugin from felix bundle dex...");

               Bundle[] bundles = Launcher.context.getBundle().getBundleContext().getBundles();

               for (int i = 0; i < bundles.length; i++)
               {
                  // Uninstalled bundles are skipped, since their classes can no longer be loaded.
                  if (bundles[i].getState() != Bundle.UNINSTALLED)
                  {
                     String activatorClassName = (String) bundles[i].getHeaders().get("Bundle-Activator");

                     String containerPluginClassName = (String) bundles[i].getHeaders().get("CONTAINER_PLUGIN_CLASS");

                     // Matching is substring containment on the trimmed header. A header "a.Foo,
                     // a.Bar" matches class "a.Foo", and so does a header "a.FooBar".
                     if (containerPluginClassName != null && containerPluginClassName.trim().indexOf(pluginClassName.trim()) != -1) //match found.
                     {
                        try
                        {
                           String symbolicName = bundles[i].getSymbolicName();

                           workbenchView.logger.debug("WorkbenchView: PluginManager ::  Found matching bundle [%s]. loading class....", symbolicName);
                           workbenchView.logger.debug("check #0");
                           // The plugin class is loaded through the class loader of the bundle's
                           // activator class, not directly through the bundle.
                           Class activator = bundles[i].loadClass(activatorClassName);
                           workbenchView.logger.debug("check #1");
                           ClassLoader cl = activator.getClassLoader();
                           workbenchView.logger.debug("check #2");
                           pluginClass = cl.loadClass(pluginClassName);
                           workbenchView.logger.debug("check #3");
                           workbenchView.logger.debug("WorkbenchView: PluginManager ::  Found matching bundle [%s]. loading class....Success", symbolicName);
                           // Stops at the first bundle whose class loads. A failure in one
                           // matching bundle is logged and the search moves on to later bundles.
                           break;
                        }
                        catch(ClassNotFoundException e)
                        {
                           workbenchView.logger.error("loading plugin class....exception " + e.toString());
                           workbenchView.logger.error(e);
                        }
                        catch (Exception e)
                        {
                           workbenchView.logger.error("WorkbenchView: PluginManager ::  Found matching bundle [%s]. loading class....Exception %s",
                                                      bundles[i].getSymbolicName(), e);
                           workbenchView.logger.error(e);
                        }
                     }
                  }
               }

               workbenchView.logger.debug("WorkbenchView: PluginManager :: loading plugin from felix bundle...done");
            }
            catch (Exception e)
            {
               workbenchView.logger.debug("WorkbenchView: PluginManager :: loading plugin from felix failed %s", e);
               workbenchView.logger.error(e);
            }
         }

         // Still null after both lookups, so this plugin is skipped.
         if (pluginClass == null)
         {
            workbenchView.logger.error("WorkbenchView: PluginManager :: instantiate instance : " +
                                       "Unable to locate extension plugin name=%s class=%s", pluginName, pluginClassName);
         }
         else
         {
            try
            {
               workbenchView.logger.debug("WorkbenchView: PluginManager :: instantiate instance...");

               // newInstance needs an accessible no-argument constructor. A class that is not an
               // IContainerPlugin fails the cast, and the general catch below logs it.
               IContainerPlugin pluginInstance =
                  (IContainerPlugin) pluginClass.newInstance();
               pluginInstance.setListener(new PluginEventRelay(this, pluginName));

               PluginJavascriptInterface jsInterface = new PluginJavascriptInterface(pluginName, pluginInstance, workbenchView.logger);
               // The page reaches the plugin as the object named pluginName. The relay above uses
               // that same name as its callback prefix, so calls and callbacks share one
               // namespace.
               workbenchView.webView.addJavascriptInterface(jsInterface, pluginName);

               workbenchView.logger.debug("WorkbenchView: PluginManager :: instantiate instance...done");
            }
            catch(IllegalAccessException e)
            {
               workbenchView.logger.debug("WorkbenchView: PluginManager :: instantiate instance : IllegalAccessException %s", e);
               workbenchView.logger.error(e);
            }
            catch(InstantiationException e)
            {
               workbenchView.logger.debug("WorkbenchView: PluginManager :: instantiate instance : InstantiationException %s", e);
               workbenchView.logger.error(e);
            }
            catch(Exception e)
            {
               workbenchView.logger.debug("WorkbenchView: PluginManager :: instantiate instance : Exception %s", e);
               workbenchView.logger.error(e);
            }
         }
      }
   }

   /**
    * Package-visible so that PluginEventRelay can reach the logger and executeScript.
    */
   final WorkbenchView workbenchView;
}
