/*
 * Stops the workbench splash screen, with log messages labelled as part of application launch.
 */
package com.cydara.cueme.workbench.ui;

final class LaunchSplashStopTask implements Runnable
{
   LaunchSplashStopTask(WorkbenchView.WorkbenchJavaScriptInterface javaScriptInterface)
   {
      this.javaScriptInterface = javaScriptInterface;
   }

   @Override
   public final void run()
   {
      try
      {
         javaScriptInterface.workbench.logger.debug("WorkbenchView: launchApplication() : stopping splash...");
         javaScriptInterface.workbench.stopShowingSplash();
         javaScriptInterface.workbench.logger.debug("WorkbenchView: launchApplication() : stopping splash...done");
      }
      catch(Exception e)
      {
         // Failures are logged only at debug level and then swallowed. StopSplashTask does the
         // same job but logs at error.
         javaScriptInterface.workbench.logger.debug("WorkbenchView: launchApplication() : stopping splash...exception %s", e);
      }
   }

   private WorkbenchView.WorkbenchJavaScriptInterface javaScriptInterface;
}
