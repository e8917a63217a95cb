/*
 * Listener given to each container plugin. It turns the plugin's error and data callbacks into
 * calls to page functions prefixed with the plugin's name, and logs each arrival through the
 * manager's workbench view.
 */
package com.cydara.cueme.workbench.ui;

import com.cydara.cueme.extension.IContainerPluginListener;

final class PluginEventRelay implements IContainerPluginListener
{
   PluginEventRelay(ContainerPluginManager pluginManager, String name)
   {
      this.pluginManager_ = pluginManager;
      this.pluginName = name;
   }

   @Override
   public final void onPluginError(String error)
   {
      pluginManager_.workbenchView.logger.debug("ContainerPlugin : onPluginError : pluginName=%s : arrived. error=%s", pluginName, error);
      // Calls the page function "<pluginName>.onPluginError" with the error.
      pluginManager_.workbenchView.executeScript(pluginName + ".onPluginError", error);
   }

   @Override
   public final void onPluginData(String key, String data)
   {
      pluginManager_.workbenchView.logger.debug("ContainerPlugin : onPluginData : pluginName=%s : arrived.", pluginName);
      // For a plugin named p1, this calls p1.onPluginData(key, data) in the page, with the key and
      // the data as two separate arguments.
      pluginManager_.workbenchView.executeScript(pluginName+".onPluginData", key, data);
   }

   private ContainerPluginManager pluginManager_;
   private String pluginName;
}
