/*
 * WebView client that answers resource URLs from local URL handlers instead of letting the WebView
 * fetch them. After each page load it pushes the user's application list into the page.
 */
package com.cydara.cueme.workbench.ui;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cydara.mmi.util.IURLHandler;
import com.cydara.mmi.util.JSONUtils;
import com.cydara.mmi.util.ResourceUrlHandler;
import com.cydara.mmi.util.UrlAgent;
import com.cydara.mmi.util.UrlUtils;

import java.io.InputStream;

import org.json.JSONArray;

final class ResourceWebViewClient extends WebViewClient
{
   ResourceWebViewClient(WorkbenchView workbenchView)
   {
      this.workbenchView = workbenchView;
   }

   @Override
   public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
   {
      // Returning null lets the WebView load non-resource URLs itself.
      if (ResourceUrlHandler.isResourceUrl(url) == false)
         return null;

      workbenchView.logger.debug(" WebViewClientHandler: shouldInterceptRequest :: url : %s", url);
      if (url == null)
         return null;

      try
      {
         final String mimeType = UrlUtils.getMimeTypeByUrl(url);
         IURLHandler agent = UrlAgent.getUrlHandler(url, workbenchView.wbAppContext, workbenchView.logger);
         agent.setProcessOutput(false);
         agent.execute();

         InputStream content = agent.getResponseStream();
         int status = agent.getStatus();
         // Only 2xx statuses with a stream are served. A status of 204 gives 204/100 == 2 and is
         // served; 404 gives 4 and falls through to null, so the WebView handles the load.
         if (status / 100 == 2 && content != null)
            return new WebResourceResponse(mimeType, "utf-8", content);
      }
      catch (Exception e)
      {
         workbenchView.logger.error("WebViewClientHandler: shouldInterceptRequest :: Warning , Requested cueme resource not found : %s Error:%s", url, e.getMessage());
      }
      return null;
   }

   @Override
   public final void onPageFinished(WebView view, String url)
   {
      try
      {
         JSONArray userApps = workbenchView.getApplicationsForUser();
         if (JSONUtils.isNotEmpty(userApps))
         {
            // The guard makes the call only when the page defines customUpdateApplications, so
            // other pages are unaffected. The array is inlined as a JSON literal.
            String jscript = "javascript:" +
                  "if(window.customUpdateApplications) " +
                  "customUpdateApplications(" + userApps.toString() + ");";
            view.evaluateJavascript(jscript, null);
         }
      }
      catch(Exception e)
      {
         // A failure here is logged and the page stays as loaded.
         workbenchView.logger.error(e);
      }
   }

   private WorkbenchView workbenchView;
}
