/*
 * OSGi bundle activator that prints a start message to standard output when started and does
 * nothing when the bundle stops.
 */
package priteria;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator 
{
   public static final String PLUGIN_ID = "com.cydara.mmi.ink.PriteRia";
   
   public void start( BundleContext context )	throws Exception 
   {
     System.out.println("Activator : start() PriteRia");		
   }

   public void stop( BundleContext context )	 throws Exception 
   {
   }
}
