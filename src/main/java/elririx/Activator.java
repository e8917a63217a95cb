/*
 * OSGi bundle activator that only logs a start message to standard output; stopping the bundle
 * does nothing.
 */
package elririx;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator 
{
   public static final String PLUGIN_ID = "SQLiteLib";
 
   public void start( BundleContext context )  throws Exception 
   {
     System.out.println("Activator : start() SQLiteLib");		
   }

   public void stop( BundleContext context )  throws Exception 
   {
   }
}
