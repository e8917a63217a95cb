/*
 * Reconnects the workbench service. Any exception from connect is logged and swallowed.
 */
package com.cydara.cueme.workbench.ui;

final class RefreshTask implements Runnable
{
   RefreshTask(WorkbenchView.WorkbenchJavaScriptInterface javaScriptInterface)
   {
      this.javaScriptInterface = javaScriptInterface;
   }

   @Override
   public final void run()
   {
      try
      {
         javaScriptInterface.workbench.service.connect();
      }
      catch (Exception e)
      {
         javaScriptInterface.workbench.logger.error(e);
      }
   }

   private WorkbenchView.WorkbenchJavaScriptInterface javaScriptInterface;
}
