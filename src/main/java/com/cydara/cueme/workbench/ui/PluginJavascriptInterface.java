/*
 * Exposes a container plugin to JavaScript in a WebView: init, invoke and uninit pass straight
 * through to the plugin, with init also supplying the application context and the logger given at
 * construction.
 */
package com.cydara.cueme.workbench.ui;

import android.webkit.JavascriptInterface;

import com.cydara.cueme.extension.IContainerPlugin;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.Logger;

final class PluginJavascriptInterface {
	private IContainerPlugin plugin	= null;
	private String pluginName		= null;
	private Logger logger			= null;
	
	PluginJavascriptInterface(String name, IContainerPlugin plugin, Logger logger)
	{
		this.plugin = plugin;
		this.logger = logger;
	}
	
	/**
	 * Only methods with this annotation can be called from page script.
	 */
	@JavascriptInterface
	public final void init(String appName) {
		plugin.init(Application.getContext(), logger, appName);
	}

	@JavascriptInterface
	public final void invoke(String eventName, String additionalData) {
		plugin.invoke(eventName, additionalData);
	}
	
	@JavascriptInterface
	public final void uninit() {
		plugin.uninit();
	}
}
