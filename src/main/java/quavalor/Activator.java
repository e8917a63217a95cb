/*
 * OSGi bundle activator that logs a start message to standard output when started and does nothing
 * on stop.
 */
package quavalor;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator 
{
   public static final String PLUGIN_ID = "QuavaLor";
   
   public void start( BundleContext context )	throws Exception 
   {
     System.out.println("Activator : start() QuavaLor");		
   }

   public void stop( BundleContext context )	 throws Exception 
   {
   }
}
