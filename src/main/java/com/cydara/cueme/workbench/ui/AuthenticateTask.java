/*
 * Runs one authentication request through the workbench service, handing it the user id, the auth
 * token and the optional JSON arguments parsed into a map. On early attempts it first sets the
 * launch-delay flag and starts the delay tracker.
 */
package com.cydara.cueme.workbench.ui;

import com.cydara.mmi.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

final class AuthenticateTask implements Runnable
{
   AuthenticateTask(WorkbenchView.WorkbenchJavaScriptInterface javaScriptInterface, String jsonArgs,
                    String userId, String authToken)
   {
      this.javaScriptInterface = javaScriptInterface;
      this.jsonArgs = jsonArgs;
      this.userId = userId;
      this.authToken = authToken;
   }

   @Override
   public final void run()
   {
      // jsonMap stays null when jsonArgs is blank or fails to parse. Authentication still goes
      // ahead, with a null map.
      JSONObject jsonMap = null;
      if(StringUtil.isNotBlank(jsonArgs))
      {
         try
         {
            jsonMap = new JSONObject(jsonArgs);

         }
         catch (JSONException e)
         {
            javaScriptInterface.workbench.logger.error("Exception : ", e);
         }
      }

      // On early attempts, start the dmserver delay tracker before authentication
      if(javaScriptInterface.authenticationAttempts <= 2)
      {
         javaScriptInterface.workbench.logger.debug("WorkbenchJavaScriptInterface : authenticate() : starting dmserver delay tracker...");
         javaScriptInterface.workbench.monitorLaunchDelay = true;
         javaScriptInterface.workbench.startDMServerDelayTracker();
         javaScriptInterface.workbench.logger.debug("WorkbenchJavaScriptInterface : authenticate() : starting dmserver delay tracker...done");
      }

      // Reached whatever the outcome of parsing above.
      javaScriptInterface.workbench.service.authenticateUser(userId, authToken, jsonMap);
   }

   private WorkbenchView.WorkbenchJavaScriptInterface javaScriptInterface;
   private String userId;
   private String authToken;
   private String jsonArgs;
}
