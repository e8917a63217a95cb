/*
 * Asks the workbench service to log out. Any exception is logged as an error and not rethrown, so
 * the "End" message is skipped when logout fails.
 */
package com.cydara.cueme.workbench.ui;

final class LogoutTask implements Runnable
{
   LogoutTask(WorkbenchView.WorkbenchJavaScriptInterface javaScriptInterface)
   {
      this.javaScriptInterface = javaScriptInterface;
   }

   @Override
   public final void run()
   {
      try
      {
         javaScriptInterface.workbench.logger.debug("WorkbenchJavaScriptInterface : logout() : Begin");
         javaScriptInterface.workbench.service.logout();
         javaScriptInterface.workbench.logger.debug("WorkbenchJavaScriptInterface : logout() : End");
      }
      catch (Exception e)
      {
         javaScriptInterface.workbench.logger.error(e);
      }
   }

   private WorkbenchView.WorkbenchJavaScriptInterface javaScriptInterface;
}
