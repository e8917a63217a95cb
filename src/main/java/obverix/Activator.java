/*
 * OSGi bundle activator that prints a start message to standard output when started and does
 * nothing on stop.
 */
package obverix;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator 
{
   public static final String PLUGIN_ID = "ObveRix";
   
   public void start( BundleContext context )	throws Exception 
   {
     System.out.println("Activator : start() ObveRix");		
   }

   public void stop( BundleContext context )	 throws Exception 
   {
   }
}
