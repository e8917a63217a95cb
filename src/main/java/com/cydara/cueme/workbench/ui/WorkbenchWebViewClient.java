/*
 * Main WebView client for the workbench. After a page loads, it records the URL and fills
 * application pages and login pages with workbench data. When a pending authentication URL starts
 * loading, it stops that load and reconnects the service. SSL errors go to BrowserConfiguration
 * for a decision, and file and local resource URLs are blocked or served. It shares state with
 * WorkbenchView through currentUrl and mAuthenticationUrl_.
 */
package com.cydara.cueme.workbench.ui;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cydara.cueme.config.BrowserConfiguration;
import com.cydara.mmi.util.FileUrlHandler;
import com.cydara.mmi.util.IURLHandler;
import com.cydara.mmi.util.UrlAgent;
import com.cydara.mmi.util.UrlUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

final class WorkbenchWebViewClient extends WebViewClient
{
   WorkbenchWebViewClient(WorkbenchView workbenchView)
   {
      this.workbenchView = workbenchView;
   }

   @Override
   public final void onPageFinished(WebView view, String url)
   {
      workbenchView.logger.debug("WebViewClientHandler : onPageFinished url=%s", url);

      super.onPageFinished(view, url);
      // Recorded on every finished load, before the page-type checks and workbenchReady run.
      workbenchView.currentUrl = url;

      // An application page receives the full set of data, a login page only the cueme info, and
      // any other page none. workbenchReady is called in every case.
      if(workbenchView.isApplicationPage())
      {
         workbenchView.updateAppArray();
         workbenchView.setCuemeInfo();
         workbenchView.setAuthInfo();
         workbenchView.setAuthTokenInfo();
         workbenchView.setContainerLaunchData();
      }
      else if(workbenchView.isLoginPage())
         workbenchView.setCuemeInfo();

      workbenchView.workbenchReady();
   }

   @Override
   public final void onPageStarted(WebView view, String url, Bitmap favicon)
   {
      super.onPageStarted(view, url, favicon);
      workbenchView.logger.debug("WebViewClientHandler: onPageStarted :: Pageloading url=%s", url);

      // This works as a one-shot trigger. The stored URL is cleared once matched, so later loads
      // of the same URL go through normally.
      if(workbenchView.mAuthenticationUrl_ != null &&
         url.trim().equals(workbenchView.mAuthenticationUrl_))
      {
         // The authentication URL itself is never shown. The load is stopped and the service
         // connection is retried instead.
         view.stopLoading();
         workbenchView.mAuthenticationUrl_ = null;
         workbenchView.logger.debug("onPageStarted :: Authentication Complete : Trying to re-register");
         workbenchView.service.connect();
      }
   }


   @Override
   public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
   {
      super.onReceivedError(view, errorCode, description, failingUrl);
      workbenchView.logger.debug("WebViewClientHandler: onReceivedError :: errorcode : %d , description :%s , url :%s", errorCode, description, failingUrl);
   }


   @Override
   public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
   {
      // The load continues only when BrowserConfiguration returns true. Otherwise the default
      // WebViewClient handling applies, which cancels the load.
      if(BrowserConfiguration.onSslError(view, handler, error))
      {
         workbenchView.logger.debug("Custom Configurator returned true, so ignoring ssl error.");
         handler.proceed();
      }
      else
      {
         workbenchView.logger.debug("Custom Configurator returned false, so default behavoir for ssl error.");
         super.onReceivedSslError(view, handler, error);
      }
   }

   @Override
   public final boolean shouldOverrideUrlLoading(WebView view, String url)
   {
      /*
      Loading is stopped when the url is a file url that is not a custom
      protocol url and is not an allowed file url.
      */

      boolean toLoad;
      // Returning true tells the WebView the URL was handled, so a denied file URL does not load.
      // Custom-protocol URLs, non-file URLs and allowed file URLs return false and load normally.
      if (!FileUrlHandler.isCustomProtocolUrl(url) && FileUrlHandler.isFileUrl(url) &&
          !UrlUtils.isAllowedFileUrl(url))
      {
         workbenchView.logger.debug("Stopping url %s from loading. Access Denied", url);
         view.stopLoading();
         toLoad = true;
      }
      else
         toLoad = false;

      return toLoad;
   }

   @Override
   public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
   {
      workbenchView.logger.debug(" WebViewClientHandler: shouldInterceptRequest :: url : %s", url);

      // Query parameters are stripped before the checks and the handler lookup. The original url
      // is still used for the error log and the fallback call below.
      String resUrl = UrlUtils.removeParameters(url, workbenchView.logger);
      workbenchView.logger.debug("shouldInterceptRequest resUrl : %s", resUrl);
      try
      {
         if (UrlUtils.shouldInterceptRequest(resUrl, workbenchView.wbAppContext, workbenchView.logger))
         {
            workbenchView.logger.debug("WebViewClientHandler Intercepting resource request : url : %s", resUrl);
            IURLHandler agent = UrlAgent.getUrlHandler(resUrl, workbenchView.wbAppContext, workbenchView.logger);
            agent.setProcessOutput(false);
            agent.execute();

            InputStream content = agent.getResponseStream();
            int status = agent.getStatus();
            // Only 2xx responses with a stream are served. Anything else drops through to the
            // default handling at the end.
            if (status / 100 == 2 && content != null)
            {
               final String mimeType = UrlUtils.getMimeTypeByUrl(resUrl);
               return new WebResourceResponse(mimeType, "utf-8", content);
            }
         }
         else if(FileUrlHandler.isFileUrl(resUrl) && !UrlUtils.isAllowedFileUrl(resUrl))
         { // don't want to load files not matching allowed criteria.
            workbenchView.logger.debug("unathorized accesss. Resource  will not be loaded- %s", resUrl);
            // A denied file gets a one-space text/html body in place of its real content.
            byte[] data = " ".getBytes();
            InputStream dataStream = new ByteArrayInputStream(data);
            return new WebResourceResponse("text/html", "utf-8",
               dataStream);
         }
      }
      catch (Exception e)
      {
         workbenchView.logger.error("WebViewClientHandler: shouldInterceptRequest :: Warning , Requested cueme resource not found : %s Error:%s", url, e.getMessage());
      }
      // Reached when the request is not intercepted, when the handler returned a non-2xx status or
      // no stream, or after an exception. The default WebViewClient returns null, which leaves the
      // load to the WebView.
      return super.shouldInterceptRequest(view, url);
   }

   private WorkbenchView workbenchView;
}
