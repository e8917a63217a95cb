/*
 * OSGi bundle activator whose start and stop hooks do nothing; it only exposes a plug-in
 * identifier constant.
 */
package ixvarex;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator 
{
   public static final String PLUGIN_ID = "IxvaRex";
   
   public void start( BundleContext context )	throws Exception 
   {
   }

   public void stop( BundleContext context )	 throws Exception 
   {
   }
}
