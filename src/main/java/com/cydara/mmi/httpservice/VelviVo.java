/*
 * Runs HTTP requests for the IM event system and reports each outcome back as an "x-http" event.
 * handleEvent only places incoming events on a message queue. The queue hands each one to
 * processMessage, which calls doProcessEvent to dispatch on the event type. Configuration events
 * change shared state (default headers, content type, proxy, timeout, response mode). Request
 * events copy that state into an HttpRequest before handleHttpRequest runs it through a UrlAgent
 * handler, and every result, cache hit or failure goes through createResponse and
 * raiseHTTPResponseEvent. init or onRestoreState must run before any event arrives, because they
 * set the logger and application context that every path uses.
 */
package com.cydara.mmi.httpservice;

import com.cydara.cueme.im.IIMComponent;
import com.cydara.cueme.im.IM;
import com.cydara.cueme.im.IMEvent;
import com.cydara.cueme.queue.MessageProcessor;
import com.cydara.cueme.queue.MessageQueue;
import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.HttpAgent;
import com.cydara.mmi.util.IURLHandler;
import com.cydara.mmi.util.JSONUtils;
import com.cydara.mmi.util.MapUtils;
import com.cydara.mmi.util.NumberUtil;
import com.cydara.mmi.util.StringUtil;
import com.cydara.mmi.util.UrlAgent;

import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VelviVo implements IIMComponent,MessageProcessor {

    /**
     * Created and started in the constructor; handleEvent feeds it and cleanup stops it.
     */
    private MessageQueue messageQueue ;
    /**
     * Event type names accepted by doProcessEvent; a type string must match a constant name
     * exactly, case included, because the lookup uses valueOf.
     */
    private static enum InEventName{ 
    				post,get,setProxy,setProxyPort,addHeader,setHeaders,clearHeaders,setContentType
    				,processRequests,useSimpleResponseMode,useJsonResponseMode,timeout,NONE;
    	
    			/**
    			 * Returns NONE for an unknown name and also for null, since the
    			 * NullPointerException from n.toString() is caught as well; NONE falls to the
    			 * default branch of the dispatch and the event is ignored.
    			 */
    			public static InEventName get(String n){
    				InEventName ret ;
    				try{ ret = InEventName.valueOf(n.toString()); }catch(Exception e) {ret = InEventName.NONE;}
    				return ret;
    			}
    }
    private IM imHandler;
    private IApplicationContext appContext;
    /**
     * Default headers keyed by header name; post and get requests refer to this table itself,
     * while processRequests gives each request its own copy.
     */
    private Hashtable headers = new Hashtable();
    /**
     * Response bodies keyed by request URL with any trailing tid parameter removed; filled only
     * for successful cached GETs from processRequests and persisted by onSaveState.
     */
    private Hashtable cachedResponses = new Hashtable();
    /**
     * Request timeout in seconds; handleHttpRequest multiplies it by 1000 before passing it to
     * HttpAgent.
     */
    private int timeout = 60;
    private String contentType = null;
    /**
     * When true, results are fired as the full JSON response object; when false, as the bare body
     * or the status code.
     */
    private boolean responseModeJson = true;
    private Logger logger=null;
    private String proxyHost = null;
    private String proxyPort = null;

    public VelviVo ()
    {
    	// Events queued by handleEvent are delivered to this instance's processMessage once the
    	// queue is running.
    	messageQueue  = new MessageQueue( this ,  3);   
    	messageQueue.startRunning();
    }
    
    /**
     * Builds a post or get request from the current component settings. cacheResponse,
     * readErrorResponse and readResponseHeaders are fixed to false and tid to null, so these
     * requests never use the cache and always have a trailing tid parameter stripped from their
     * URL.
     */
    private HttpRequest createRequest(String url,String data,String method){
    	HttpRequest request =null;
    	request = new HttpRequest();
    	request.url = url;
    	request.method = method;
    	request.data= data;
    	request.cacheResponse = false;
    	request.contentType  = contentType;
    	// Assigns the component's header table itself, not a copy, so header events processed
    	// later change what this request refers to.
    	request.headers = headers;
    	request.timeout = timeout;
    	request.readErrorResponse =false;
    	request.proxyHost = proxyHost;
    	request.proxyPort = proxyPort;
    	request.readResponseHeaders = false;
    	request.tid =null;
    	return request;
    }
    
    /**
     * Each value is converted to its string form with getString. Returns null for null input; on a
     * JSONException it returns the entries added before the error.
     */
    private static Hashtable jsonToHashtable(JSONObject json) {
    	Hashtable ret =  null;
    	if (json != null) {
			try {
				ret = new Hashtable();
	  	        Iterator keys = json.keys();
				while (keys.hasNext())
				{
				     Object key = keys.next();
				     Object val = json.getString(String.valueOf(key));
				     ret.put(key, val);
				}
			} catch (JSONException e) { }
		}
		return ret;
    }
    
    private JSONObject createResponse(HttpRequest request, String data, int errorCode) throws JSONException
    {
      
        logger.debug("HttpComponent : createHTTPResponse() : start");
        JSONObject rspJSON = new JSONObject();
        rspJSON.put("URL",request.url);
        rspJSON.put("Status",errorCode);
        if (data != null)
        {
        	rspJSON.put("Response", data);
        }
        if(request.tid != null ) {
        	rspJSON.put("tid", request.tid);
        }
        if(request.windowName != null ){
        	rspJSON.put("windowName", request.windowName);
        }
        logger.debug("HttpComponent : createHTTPResponse() : end");
        return rspJSON;
    }

    /**
     * Skips entries whose key or value is null; values are cast to String, so the map must hold
     * String values.
     */
    private JSONObject headersToJson(Map hdrs)
    {
        JSONObject jsonObject = new JSONObject();
    	if(hdrs!=null)
        {
	        Iterator<String> iterator = hdrs.keySet().iterator();
	        while(iterator.hasNext())
	        {
	            String key = iterator.next();
	            if(key == null) {
	              logger.debug("readResponseHeaders :: header key is null, so ignoring");
	              continue;
	            }
	            String value = (String)hdrs.get(key);
	            if(key!= null && value != null) {
	                JSONUtils.addValue(jsonObject, key, value, logger);
	            }
	        }
        }
        return jsonObject;
    }

 
	/**
	 * Called from both unInit and the end of onSaveState.
	 */
	private void cleanup() throws Exception 
    {
       logger.debug("cleanup :: VelviVo");
       messageQueue.stopQueue ();
       
    }


	/**
	 * Runs one request and reports through raiseHTTPResponseEvent in every case: a cached body,
	 * the live response, or a status 0 response when an exception occurs. A null request is only
	 * logged.
	 */
	private void handleHttpRequest(HttpRequest request) 
    {
        logger.debug("HttpComponent : handleHttpRequest() : start");
        if(request != null) {
        
        	String url = null;
	        if(request.tid == null){
	        	// strip a trailing tid parameter so it is not part of the request/cache key
	        	url =  request.url;
	            int idx = url.lastIndexOf('&');
	            if (idx == -1)idx = url.lastIndexOf('?');
	            if (idx !=-1 && url.regionMatches(true, idx+1, "tid=", 0, 4) )
	            	 url = url.substring(0,idx);
	            	
	        }else{ url = request.url;}
	
            // A cache hit needs a non-blank stored string. It answers with status 200 and returns
            // without contacting the server; an error while building that answer also returns
            // without making the request.
            if (request.cacheResponse) {
               
            	Object obj = cachedResponses.get(url);
            	if(StringUtil.isNotBlank((String)obj)){
            		 JSONObject jsonResponse = null;
            	
            		try{ 
            			jsonResponse = createResponse(request,(String)obj,200);
                        raiseHTTPResponseEvent(jsonResponse);
            			return; 
            		}catch(Exception e){             			
            			logger.debug("handleHttpRequest :  exception %s", e.getMessage());    
            			return;
            		}
            	}
            }
            
            try {
            	logger.debug("handleHttpRequest :: run :: check#1 %s :: data= %s method=%s",request.url,request.data,request.method);
                logger.debug("VelviVo :; HTTP Request with :: %s" ,url);
                     
                // 1 = GET, 2 = POST, 3 = DELETE, 4 = PUT, 5 = HEAD
                int urlMode = 1;
                // readResponse false marks the methods that send request.data as a body; DELETE
                // and HEAD, like GET, never send it.
                boolean readResponse = true;
                // Any other method string, including null, stays in GET mode 1.
                if(request.method!=null){
                	 if(request.method.equalsIgnoreCase("post")){
						  urlMode = 2; 
                	     readResponse=false;
					}else if(request.method.equalsIgnoreCase("put")){
						 urlMode = 4; 
	                     readResponse=false;
					}else if(request.method.equalsIgnoreCase("delete")){
						 urlMode = 3; 
	                     readResponse=true;
					 }else if(request.method.equalsIgnoreCase("head")){
						 urlMode = 5; 
	                     readResponse=true;
					 }
                }
	              
                // The stripped URL is what gets fetched, while request.url is still used for the
                // proxy protocol check and the reported URL.
                IURLHandler urlHandler = UrlAgent.getUrlHandler(url, urlMode,appContext,logger);
                // Proxy, headers, error-body reading, timeout and post data are applied only when
                // the handler is an HttpAgent; other handlers run with their own defaults.
                if( urlHandler instanceof HttpAgent  )
                { 
                    HttpAgent ch = (HttpAgent) urlHandler;  
                    if(StringUtil.isNotBlank(request.proxyHost) ) 
                    {
        	            boolean b = StringUtil.equalsIgnoreCase(new URL(request.url).getProtocol(), "https"); 
        	            int port = -1;
        	            port = NumberUtil.getInt(request.proxyPort, (b) ? 443 : 80);
        	            logger.debug("VelviVo : handleHttpRequest : proxyHost = %s proxyPort = %d",request.proxyHost,port );
        	            ch.setProxySettings(request.proxyHost, port);
                    }
        	        applyRequestHeaders(request, ch);
        	        ch.setReadErrorResponse(request.readErrorResponse);
                    // Seconds to milliseconds: the default 60 becomes 60000.
                    ch.setTimeout(request.timeout * 1000);
                    if (! readResponse  && request.data != null)
                    	ch.setPostData(request.data);
                }
               
                urlHandler.execute();
                int errCode = urlHandler.getStatus();
                String response = null;
                if(urlHandler instanceof HttpAgent){ response =  ((HttpAgent)urlHandler).getResponseAsString();}
                else{
                	// Bytes from a handler that is not an HttpAgent are decoded with the platform
                	// default charset.
                	byte[] bytes =  urlHandler.getResponse();if (bytes!=null)response = new String(bytes);
                }
                
                // Only a 2xx status is cached: 200 and 204 give 2 after integer division, while
                // 304 gives 3. The key is the stripped URL, so requests that differ only in a
                // trailing tid share one entry.
                if(errCode / 100== 2 && request.cacheResponse && response != null) {cachedResponses.put(url, response);}
                logger.debug("Response = %s",response);
                JSONObject jsonResponse = createResponse(request, response, errCode);
                // Response headers are added only for HttpAgent handlers and only when the request
                // asked for them, which only processRequests can set.
                if(request.readResponseHeaders) {
                	 if(urlHandler instanceof HttpAgent){ 
                	   jsonResponse.put("ResponseHeaders", headersToJson( ((HttpAgent)urlHandler).getResponseHeaders() )  );
                	 }
                }
            
              raiseHTTPResponseEvent(jsonResponse);
            
            } catch( Exception e)
            {
                // Any failure, including a malformed URL in the proxy check, ends here and is
                // reported as status 0 with no Response field.
                logger.error("HttpConnectionHandler :  exception ",e);
                try {
                	JSONObject jsonResponse = createResponse(request, null, 0);
                    raiseHTTPResponseEvent(jsonResponse);
                } catch (JSONException exc)
                {
                   logger.error(exc);
                }
            }
        }
        logger.debug("HttpComponent : handleHttpRequest() : end");
    }

    /**
     * The request's Content-Type is added before the table headers; table keys and values are read
     * as Strings.
     */
    private void applyRequestHeaders(HttpRequest request, HttpAgent ch)
    {
        if(request.contentType!= null) {
            ch.addHeader("Content-Type",request.contentType);
            logger.debug("set Content-Type to %s" ,request.contentType);
        }
        if(MapUtils.isNotEmpty(request.headers))
        {
            Enumeration keys = request.headers.keys();
            while(keys.hasMoreElements())
            {
                String key = (String)(String)keys.nextElement();
                String value = (String)(String)request.headers.get(key);
                logger.debug("Setting header : key : %s, value : %s" ,key,value);
                ch.addHeader(key, value);
            }
        }
    }

    /**
     * Accepts two forms. A non-blank name and value add one header, e.g. target "Accept" with data
     * "text/plain". Otherwise, a value holding a JSON object adds each of its pairs, e.g. data
     * {"A":"1","B":"2"}. When both name and value are non-blank, a JSON value is stored as one
     * header text and is not unpacked.
     */
    private void addHeaders(String name, String value)
    {
        logger.debug("HttpComponent : addHeaders() : start");
        if(StringUtil.isNotBlank(name) && StringUtil.isNotBlank(value)) {
            headers.put(name,value);
        }
        else if(isJSONObject(value)) {
        	logger.debug("JSON data = %s",value);
            try
            {
                JSONObject jsonObject = new JSONObject(value);
                addJsonHeaders(jsonObject, headers);
            }
            catch (JSONException e)
            {
                logger.error("Exception while parsiing json object..", e);
            }
        }
        else
        {
        	logger.debug("No header set.");
        }
        logger.debug("HttpComponent : addHeaders() : end");
    }
    

	public void init(Hashtable initVal) throws Exception {
		initContext(initVal);
	}
	/**
	 * Needs an "appContext" entry in the table; the logger used by every other method is obtained
	 * here, so this must run before any event is handled.
	 */
	private void initContext(Hashtable initVal) throws Exception
    {
		appContext = (IApplicationContext)initVal.get("appContext");
		this.logger = appContext.getLogger("com.cydara.mmi.httpservice");
    }
	/**
	 * Copies every pair into the given table as strings, overwriting existing keys; a parse error
	 * partway keeps the pairs already copied.
	 */
	private void addJsonHeaders(JSONObject jsonHeaders, Hashtable headers)
    {
        try
        {
            for(Iterator iterator = jsonHeaders.keys(); iterator.hasNext();)
            {
                String key = (String)iterator.next();
                String value = jsonHeaders.getString(key);
                logger.debug("Adding pair from JSON input %s = %s",key,value);
                headers.put(key,value);
            }

        }
        catch (JSONException e)
        {
          logger.error("Exception while parsiing json object..", e);
        }
    }

   
    private synchronized void setCuemeReady(boolean flag)
    {
    	logger.debug("setCuemeReady() : isCuemeReady flag=%b",true);

    }


    /**
     * Utility method to fire an "x-http" event through the IM handler.
     */
    private void fireEvent(String eventType, String target, String data)
    {
    	    // The source "x-http" is the same string getSourceId returns.
    	    imHandler.addEvent("x-http", eventType, target, data);
            
    }
    /**
     * True only if s parses as a JSON object; null or any parse error gives false.
     */
    public static boolean isJSONObject(String s) {
        boolean json = false;
        try
        {
            new JSONObject(s);
            json = true;
        }
        catch(Exception e){}
        return json;
    }
	public boolean addEventListener(String name, String funcName) {
		return true;
	}
	public void clearStateInfo() {
	}

	/**
	 * Target and data are read as strings. For post and get they are the URL and the body; for
	 * addHeader and setHeaders they are the header name and value. The single-value settings read
	 * only the data.
	 */
	public void doProcessEvent(IMEvent ime) {
		
		try
        {
          
          String value = (String)ime.getData();
          String name = (String)( ime.getTarget());
              this.logger.debug("VelviVo Handle Event : event = %s",ime);
             switch (InEventName.get( ime.getTypeStr()) ) {
                         case post: {
                        	 this.logger.debug("Http post event raised");
                        	 HttpRequest request = createRequest(name,value,"POST");
        	                 handleHttpRequest(request);
                             break;
                         	 }
                         case get: {
                        	 this.logger.debug("Http get event raised");
                        	 HttpRequest request = createRequest(name,value,"GET");
        	                 handleHttpRequest(request);
                             break;
                         	 }
                         case processRequests: {
                        	 this.logger.debug("Http processRequests event raised");
                          try
                          {
                            String jData = value;
                            logger.debug("VelviVo :; processRequests :: jData= %s", jData);
                            // The data is a JSON array of request objects; the whole batch is
                            // dropped only if the array itself cannot be parsed.
                            JSONArray jsonArray = new JSONArray(jData);
                            if(JSONUtils.isNotEmpty(jsonArray))
                              for(int counter = 0; counter < jsonArray.length(); counter++)
                              { 
                            	  HttpRequest request = null;
                            	  JSONObject json =null; 
                            	  // Each entry is handled on its own: a bad entry reports an error
                            	  // response carrying the exception message, and the loop moves on
                            	  // to the next.
                            	  try
                                  {
                                    json = (JSONObject)jsonArray.get(counter);
             	                    request = new HttpRequest();
             	                    // "url" is required; the other keys default to the component's
             	                    // current settings or fixed values, with "type" defaulting to
             	                    // GET.
             	                    request.url  = json.getString("url");
             	                    request.method  = json.optString("type","GET");
             	                    request.data  = json.optString("data", null);
             	                    request.contentType  = json.optString("contentType",contentType);
             	                    request.readErrorResponse = json.optBoolean("readErrorResponse", false);
             	                    request.proxyHost  = json.optString("proxyHost",proxyHost); 
             	                    request.proxyPort = json.optString("proxyPort",proxyPort);
             	                    request.readResponseHeaders = json.optBoolean("readResponseHeaders",false);
             	                    // optString returns an empty string when "tid" is absent, so
             	                    // batch requests always have a non-null tid, skip the URL
             	                    // stripping in handleHttpRequest and report a "tid" field.
             	                    request.tid = json.optString("tid");
             	                    request.windowName =json.optString("windowName",null);
             	                    request.timeout = json.optInt("timeout", timeout);
             	                   // Only GET or an empty type reads "cacheResponse"; other
             	                   // methods keep false. A type of " get " also qualifies, since
             	                   // it is trimmed and compared ignoring case.
             	                   if(request.method.trim().equalsIgnoreCase("") || request.method.trim().equalsIgnoreCase("GET")){
  		                                request.method = "GET";
  		                                request.cacheResponse = json.optBoolean("cacheResponse", false);
  		                           }
              		                // Starts from a copy of the default headers, so per-request
              		                // headers added next override same-named defaults without
              		                // changing the shared table.
              		                Hashtable h = new Hashtable();
              		                 if(headers != null )
              		                 {
              		                     for(Enumeration e = headers.keys(); e.hasMoreElements();)
              		                     {
              		                         String headersName = (String)e.nextElement();
              		                         h.put(headersName,headers.get(headersName));
              		                     }
              		                   
              		                 }
              		                JSONObject requestHeaders = json.optJSONObject("headers");
              		                if(requestHeaders != null)
              		                {
              		                    logger.debug("Header Json = %s", requestHeaders);
              		                    addJsonHeaders(requestHeaders, h);
              		                }
              		               request.headers =h;
              		               
             	                   // Entries run in array order, and each reports its own event
             	                   // before the next starts.
             	                   handleHttpRequest(request);
             	                   
                                  }catch(Exception e){
                                      logger.error("VelviVo :: processRequests :: Failed to process request." +
                                              "url = %s Exception %s" , (request != null)? request.url:"",e);
                                      JSONObject errorResponse = createResponse(request,  e.getMessage(), 0);;
                                      raiseHTTPResponseEvent(errorResponse);
                                   }
                              }
                          }
                          catch(Exception e)
                          {
                              logger.error("VelviVo :: processRequests :: Exception = ", e);
                          }
                          break;
                         	 }
                         case setProxy: {
                        	 this.logger.debug("Http setProxy event raised");
                             if(value != null)
                             {
                            	 proxyHost = value;
                             }
                             else
                             {
                                 logger.debug("Could not set proxy %s",value);
                             }
                             break;
                         	 }
                         case setProxyPort: {
                        	 this.logger.debug("Http setProxyPort event raised");
                             if(value != null)
                             {
                            	 proxyPort = value;
                             }
                             else
                             {
                                 logger.debug("Could not set proxy port %s",value);
                             }
                             break;
                         	 }
                         case addHeader: {
                        	 this.logger.debug("Http addHeader event raised");
                        	 addHeaders(name,value);
                        	 break;
                         	 }
                         case setHeaders: {
                        	 this.logger.debug("Http setHeaders event raised");
                             // setHeaders replaces rather than merges: the table is emptied first,
                             // so input that addHeaders rejects leaves no headers at all.
                             headers.clear();
                        	 addHeaders(name,value);
                        	 break;
                         	 }
                         case clearHeaders: {
                        	 this.logger.debug("Http clearHeaders event raised");
                             if(headers != null)
                             {
                                 headers.clear();
                             }
                             else
                             {
                                 logger.debug("Could not clear the header.");
                             }
                             break;
                         	 }
                         case setContentType: {
                        	 this.logger.debug("Http setContentType event raised");
                           // Null is allowed and means no Content-Type header is added.
                           this.contentType = value;
                           break;
                         	 }
                         case useJsonResponseMode: {
                        	 this.logger.debug("Http useJsonResponseMode event raised");
                        	 responseModeJson = true;
                        	 break;
                         	 }
                         case useSimpleResponseMode: {
                        	 this.logger.debug("Http useSimpleResponseMode event raised");
                        	 responseModeJson = false;
                        	 break;
                         	 }
                         case timeout: {
                        	 this.logger.debug("Http timeout event raised");
                             try
                             {
                           	  // Value in seconds; a non-numeric value resets the timeout to 60
                           	  // rather than keeping the previous setting.
                           	  this.timeout = Integer.parseInt(value);
                             }catch(Exception e)
                             {
                           	  this.timeout = 60;
                           	  this.logger.error("Input is invalid, the timeout set to 1 min. input is : %s",value);
                             }
                             break;
                         	 }
                         default:
                             break;
             }
        	
        } catch (Exception e) {
        	this.logger.error(e);
        } 
		
	}
	public String getBase() {
		return null;
	}
	public String getSourceId() {
		return "x-http";
	}
	public void handleEvent(IMEvent ime) {
		// Returns at once; the event is handled later, when the queue calls processMessage.
		messageQueue.addMessageToQueue(ime);
	
	}

	public void imReady() {
		logger.debug("VelviVo : imReady() : arrived");
        setCuemeReady(true);
        logger.debug("VelviVo : imReady() : setCuemeReady() raised.");
		
	}

	public void onApplicationBackground() throws Exception {
		logger.debug("onApplicationBackground :: VelviVo ");
		
	}
	public void onApplicationForeground() throws Exception {
		logger.debug("onApplicationForeground :: VelviVo ");
		
	}
	public void onContainerBackground() throws Exception {
		logger.debug("VelviVo : onContainerBackground : inside ");
	}

	public void onContainerForeground() throws Exception {
		logger.debug("VelviVo : onContainerForeground : inside ");
	}

	/**
	 * Sets up the context first so the logger exists. Keys missing from the saved object take
	 * org.json's defaults (0, false, an empty string) instead of the field initialisers. Headers
	 * or cachedResponses that were not saved keep their current tables.
	 */
	public boolean onRestoreState(Hashtable ctx, JSONObject so) throws Exception {
		initContext(ctx);
		logger.debug("VelviVo : onRestoreState() : start");
		if(so != null)
        {
            timeout = so.optInt("timeout");
            responseModeJson = so.optBoolean("responseModeJson");
            contentType = so.optString("contentType");
            proxyHost = so.optString("proxyHost");
            proxyPort = so.optString("proxyPort");
            if(so.has("headers"))
                headers = jsonToHashtable(so.getJSONObject("headers"));
            if(so.has("cachedResponses"))
                cachedResponses = jsonToHashtable(so.getJSONObject("cachedResponses"));
        }
		logger.debug("VelviVo : onRestoreState() : end");
		return true;
	}

	/**
	 * Writes only non-empty tables and non-null strings, which matches the has checks on restore.
	 * Saving also stops the message queue through cleanup.
	 */
	public JSONObject onSaveState() throws Exception {
		logger.debug("VelviVo : onSaveState() : start");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("timeout", timeout);
        jsonObject.put("responseModeJson", responseModeJson);
        if(contentType != null)
            jsonObject.put("contentType", contentType);
        if(proxyHost != null)
            jsonObject.put("proxyHost", proxyHost);
        if(proxyPort != null)
            jsonObject.put("proxyPort", proxyPort);
        if(headers != null && headers.size() > 0)
            jsonObject.put("headers", new JSONObject(headers));
        if(cachedResponses != null && cachedResponses.size() > 0)
            jsonObject.put("cachedResponses", new JSONObject(cachedResponses));
        cleanup ();
        logger.debug("VelviVo : onSaveState() : end");
        return jsonObject;
	}
	/**
	 * Called by the message queue for each queued item, which must be an IMEvent; it always
	 * returns 0.
	 */
	public int processMessage(Object message) {
		
		doProcessEvent((IMEvent)message);
		
		return 0;
	}
	
    public boolean removeEventListener(String name, String funcName) {
		return true;
	}
	public boolean removeEventListeners() {
		return true;
	}
	public void setBase(String base) {
	}
	public void setIMHandler(IM imHandler) {
		this.imHandler = imHandler;
		
	}
	public void unInit() throws Exception {
		logger.debug("uninit :: VelviVo");
		 cleanup ();
		
	}
	/**
	 * Picks the event by status class and mode. A 2xx status gives fetchResponseAsJSON with the
	 * whole object, or fetchResponse with the body alone. Any other status gives fetchErrorAsJSON,
	 * or fetchError with the status as text, e.g. "404" or "0". The target is always the request
	 * URL.
	 */
	public void raiseHTTPResponseEvent(JSONObject response)
    {
        try
        {
            logger.debug("HttpComponent : raiseHTTPResponseEvent() : start");
            int errCode = response.getInt("Status");
            // A missing Response, as after a failure, becomes an empty string in simple mode.
            String data = response.optString("Response");
            String requestUrl = response.optString("URL");
            if(errCode / 100 == 2)
            { if(responseModeJson)
              { 
            	fireEvent("fetchResponseAsJSON",  requestUrl, response.toString()); 
              }else{ 
            	 fireEvent("fetchResponse",  requestUrl, data);  
              	} }
            else if(responseModeJson)
            {
            	fireEvent("fetchErrorAsJSON",  requestUrl, response.toString()); 
             } else{  fireEvent("fetchError",  requestUrl, "" + errCode); }
            logger.debug("HttpComponent : raiseHTTPResponseEvent() : end");
        }
        catch(Exception e)
        {
        	// If building or firing the event throws, a fallback error event with status 0 and the
        	// exception message is sent in the current mode.
        	this.logger.error("VelviVo :: raiseHTTPResponseEvent :: Exception = ",e);
            if(responseModeJson){
                try
                {
                    String  url = response.getString("URL");
                    JSONObject errorResponse = new JSONObject();
                    errorResponse.put("URL",url);
                    errorResponse.put("Status", 0);
                    errorResponse.put("Response", e.getMessage());
                    fireEvent("fetchErrorAsJSON", url,  errorResponse.toString());
                }
                catch(Exception ex)
                {
                	this.logger.error("VelviVo :: makeRequest :: Failed to send fetechErrorResponse = ",ex);
                }
             }else{
            	 fireEvent("fetchError",  response.optString("URL"),  "" + e.getMessage());
             }
         }
    }

	   /**
	    * Per-request copy of the settings: createRequest fills it from the component fields, and
	    * processRequests fills it from each JSON entry. windowName is set only by processRequests.
	    */
	   class HttpRequest{
	    	
			String url;
			String method;
			String data;
			String contentType;
		    Hashtable headers;
			boolean cacheResponse=false;
			int timeout=60;
			boolean readErrorResponse=false;
			boolean readResponseHeaders=false;
			String proxyHost=null;
			String proxyPort=null;
			String tid=null;
			String windowName = null;
	    }


}
