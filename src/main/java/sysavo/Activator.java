/*
 * OSGi bundle activator whose start and stop hooks are empty; it only declares a plug-in
 * identifier.
 */
package sysavo;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator
{
  public static final String PLUGIN_ID = "SysaVo";

  public void start(BundleContext context)
    throws Exception
  {
  }

  public void stop(BundleContext context)
    throws Exception
  {
  }
}
