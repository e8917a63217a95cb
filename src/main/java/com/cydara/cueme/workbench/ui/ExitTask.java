/*
 * Finishes the workbench's main activity, logging before and after. Exceptions are not caught
 * here, so they reach whatever runs the task.
 */
package com.cydara.cueme.workbench.ui;

final class ExitTask implements Runnable
{
   ExitTask(WorkbenchView.WorkbenchJavaScriptInterface javaScriptInterface)
   {
      this.javaScriptInterface = javaScriptInterface;
   }

   @Override
   public final void run()
   {
      javaScriptInterface.workbench.logger.debug("WorkbenchJavaScriptInterface : exit() : finishing main activity...");
      javaScriptInterface.workbench.activity.getActivity().finish();
      javaScriptInterface.workbench.logger.debug("WorkbenchJavaScriptInterface : exit() : finishing main activity...done");
   }

   private WorkbenchView.WorkbenchJavaScriptInterface javaScriptInterface;
}
