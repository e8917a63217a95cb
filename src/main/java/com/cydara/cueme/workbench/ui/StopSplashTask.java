package com.cydara.cueme.workbench.ui;

/**
 * Stops the workbench splash screen; failures are logged and not rethrown.
 */
final class StopSplashTask implements Runnable
{
   StopSplashTask(WorkbenchView.WorkbenchJavaScriptInterface javaScriptInterface)
   {
      this.javaScriptInterface = javaScriptInterface;
   }

   @Override
   public final void run()
   {
      try
      {
         javaScriptInterface.workbench.logger.debug("WorkbenchJavaScriptInterface: stopSplash() : stopping splash...");
         javaScriptInterface.workbench.stopShowingSplash();
         javaScriptInterface.workbench.logger.debug("WorkbenchJavaScriptInterface: stopSplash() : stopping splash...done");
      }
      catch(Exception e)
      {
         javaScriptInterface.workbench.logger.error("WorkbenchJavaScriptInterface: stopSplash() : stopping splash...exception %s", e);
      }
   }

   private WorkbenchView.WorkbenchJavaScriptInterface javaScriptInterface;
}
