package com.cydara.cueme.workbench.ui;

import com.cydara.mmi.gui.Application;

/**
 * Starts the workbench splash screen using the application context; failures are logged and not
 * rethrown.
 */
final class StartSplashTask implements Runnable
{
   StartSplashTask(WorkbenchView.WorkbenchJavaScriptInterface javaScriptInterface)
   {
      this.javaScriptInterface = javaScriptInterface;
   }

   @Override
   public final void run()
   {
      try
      {
         javaScriptInterface.workbench.logger.debug("WorkbenchJavaScriptInterface: startSplash() : starting splash...");
         javaScriptInterface.workbench.startSplash();
         javaScriptInterface.workbench.logger.debug("WorkbenchJavaScriptInterface: startSplash() : starting splash...done");
      }
      catch(Exception e)
      {
         javaScriptInterface.workbench.logger.error("WorkbenchJavaScriptInterface: startSplash() : starting splash...exception %s", e);
      }
   }

   private WorkbenchView.WorkbenchJavaScriptInterface javaScriptInterface;
}
