/*
 * OSGi bundle activator that prints a startup message when the framework starts the bundle and
 * does nothing on stop.
 */
package databasecomponent;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator 
{
   public static final String PLUGIN_ID = "DatabaseComponent";
   
   public void start( BundleContext context )	   
   {		
     System.out.println("** Starting DB Comp**");    
   }
   public void stop( BundleContext context )	
   {
   }
}
