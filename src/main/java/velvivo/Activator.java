/*
 * OSGi bundle activator that writes a start message to standard output when started and does
 * nothing on stop.
 */
package velvivo;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator 
{
   public static final String PLUGIN_ID = "VelviVo";
   
   public void start( BundleContext context )	throws Exception 
   {
     System.out.println("Activator : start() VelviVo");		
   }

   public void stop( BundleContext context )	 throws Exception 
   {
   }
}
