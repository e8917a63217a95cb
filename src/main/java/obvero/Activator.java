/*
 * OSGi bundle activator that logs on start, does nothing on stop, and holds a date check that
 * uninstalls the bundle past expiry.
 */
package obvero;

import java.util.Calendar;
import java.util.Date;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

public class Activator implements BundleActivator 
{
   public static final String PLUGIN_ID = "ObveRo";
  
   // Uninstalls this bundle once the fixed expiry date has passed.
   private static void checkExpiration(BundleContext Context) throws BundleException
   {
     Date CurDate = new Date();
     // The calendar keeps today's time of day; only the date fields below change, and MONTH counts
     // from zero.
     Calendar Cal = Calendar.getInstance();
     Cal.set(Calendar.DAY_OF_MONTH,30);
     Cal.set(Calendar.MONTH,4);
     Cal.set(Calendar.YEAR,2011);
     
     if(CurDate.after(Cal.getTime())){
       System.out.println("Module ObveRo has expired.");
       System.out.println("Uninstalling...");
       // A BundleException from uninstall propagates to the caller.
       Context.getBundle().uninstall(); 
     }
   }

   public void start( BundleContext context )	   
   {
     System.out.println("Activator : start() ObveRo");		
   }

   public void stop( BundleContext context )	
   {
   }
}
