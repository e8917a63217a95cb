/*
 * OSGi bundle activator for the IM plugin; start prints one line and stop does nothing.
 */
package com.cydara.im;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {
	public static final String PLUGIN_ID = "IM";

	public Activator() {
	}

	public void start(BundleContext context) {
		System.out.println("Activator : start() IM");
	}

	public void stop(BundleContext context) {
	}
}
