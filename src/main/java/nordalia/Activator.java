/*
 * OSGi bundle activator that logs a start message to standard output and does nothing when the
 * bundle stops.
 */
package nordalia;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator 
{
   public static final String PLUGIN_ID = "nordalia";
  
   public void start( BundleContext context )	   
   {
     System.out.println("Activator : start() nordalia.");		
   }

   public void stop( BundleContext context )	
   {
   }
}
