/*
 * Runs the document manager. Events from the IM handler are queued on this component's own
 * MessageQueue and later dispatched by name in doProcessEvent. The handlers download, store,
 * delete, show, hide and restore documents, and each answers with a result event raised back
 * through the IM handler under the source id "x-docmanager". setIMHandler must be called before
 * init, which registers the component, starts the queue, builds the store and download manager,
 * and starts two background threads for one-time preparation. Showing a document replaces the UI
 * and web view fields and starts DocumentManagerViewActivity. getContentView records that
 * activity, and later hide, restore, save, print, email and close events act on these shared
 * fields.
 */
package com.cydara.mmi.docmanager;

import android.content.Context;
import android.view.View;

import com.cydara.cueme.im.IIMComponent;
import com.cydara.cueme.im.IM;
import com.cydara.cueme.im.IMEvent;
import com.cydara.cueme.queue.MessageProcessor;
import com.cydara.cueme.queue.MessageQueue;
import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.docmanager.support.DocumentHelper;
import com.cydara.mmi.docmanager.support.DocumentManagerViewActivity;
import com.cydara.mmi.docmanager.support.DocumentStore;
import com.cydara.mmi.docmanager.support.DocumentWebView;
import com.cydara.mmi.docmanager.support.DownloadManager;
import com.cydara.mmi.docmanager.support.PDFJsResources;
import com.cydara.mmi.docmanager.ui.IDocumentManagerUI;
import com.cydara.mmi.docmanager.ui.IDocumentManagerUIDelegate;
import com.cydara.mmi.docmanager.ui.pdf.DocumentManagerPdfViewerUI;
import com.cydara.mmi.docmanager.ui.web.DocumentManagerWebViewerUI;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.gui.CuemeActivity;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.Base64;
import com.cydara.mmi.log.FileUtils;
import com.cydara.mmi.util.JSONUtils;
import com.cydara.mmi.util.StringUtil;

import java.io.InputStream;
import java.io.InvalidClassException;
import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This one instance is the IM component, the processor for its own message queue and the delegate
 * for the viewer UI. IM events, queued work and UI callbacks therefore all read and replace the
 * same UI, web view and activity fields.
 */
public class DocumentManagerComponent implements  IIMComponent, MessageProcessor , IDocumentManagerUIDelegate
{	
	/**
	 * Every event raised by raiseEvent carries this id as its source. It is also the id under
	 * which launchDocument and restore start the viewer activity.
	 */
	public final static String ViewID = "x-docmanager";
	/**
	 * Name of the event raised when the document view reports a click on a related resource.
	 */
	public static final String S_EventRelatedResourceClicked = "relatedResourceClicked";
	/**
	 * raiseUIEvent forwards every UI callback under this name, with the UI's own target and data.
	 */
	public static final String S_EventUIEvent = "uievent";
	
	/**
	 * Outgoing result names for the execute, loadHtml, show, hide, restore and open-outside
	 * requests. The handlers below raise them with the request's target.
	 */
	public static final String S_uievent = "uievent"; 
	public static final String S_execute = "execute"; 
	public static final String S_executeResponse = "executeResponse"; 
	public static final String S_loadHtmlSuccess = "loadHtmlSuccess";
	public static final String S_loadHtmlFailed = "loadHtmlFailed"; 
	public static final String S_EventShowSuccess = "showSuccess";
	public static final String S_EventShowFailed = "showFailed";
	public static final String S_hideSuccess = "hideSuccess";
	public static final String S_hideFailed = "hideFailed";
	public static final String S_restoreSuccess = "restoreSuccess";
	public static final String S_restoreFailed = "restoreFailed"; 
	public static final String S_OpenOutsideCuemeFailed = "openOutsideFailed";
	public static final String S_OpenOutsideCuemeSuccess = "openOutsideSuccess";
	/**
	 * cancelOpenOutside raises one of these two events. Which one depends only on whether a
	 * document view exists.
	 */
	public static final String S_OpenOutsideCuemeCancelSuccess = "openOutsideCancelSuccess";
	public static final String S_OpenOutsideCuemeCancelFailed  = "openOutsideCancelFailed";
 


	/**
	 * Incoming event names. Each constant must match an event type string exactly, since valueOf
	 * is case-sensitive. NONE has no case in the switch, so unknown names are silently ignored.
	 */
	private enum InEventName
	{	
		loadUrl, download, cancelDownload, replace, delete, show, close, getDocumentList, isDocumentPresent,
		getContent, setAppMetadata, save, print, email, openOutside, cancelOpenOutside, loadHtml, hide, restore,
		execute,
		NONE;

		/**
		 * Maps an event name to a constant and never throws. For example, "show" gives show, while
		 * "Show" or "foo" makes valueOf throw IllegalArgumentException and gives NONE. A null name
		 * makes valueOf throw NullPointerException, which is also caught and gives NONE.
		 */
		public static InEventName get( String str )
		{
			InEventName result = NONE;
			try
			{
				result = InEventName.valueOf( str );
			}
			catch ( Exception ex )
			{
				ex.printStackTrace();
				result = NONE;
			}
			return result;
		}
	}
	
	/**
	 * Names of the result events this component raises, each sent with the request's target or URL
	 * as the event target.
	 */
	public static final String S_EventCapturedImage = "capturedImage";
    public static final String S_EventFailedCapturedImage = "failedCaptureImage";
    public static final String S_EventAnnotatedImageData = "annotatedImageData";
    public static final String S_EventCaptureInkClicked = "captureInkClicked";
    public static final String S_EventContent = "content";
    public static final String S_EventGetContentFailure = "getContentFailure";
    public static final String S_EventSaveSuccess = "saveSuccess";
    public static final String S_EventSaveFail = "saveFail";
    public static final String S_EventPrintSuccess = "printSuccess";
    public static final String S_EventPrintFail = "printFail";
    public static final String S_EventEmailSuccess = "emailSuccess";
    public static final String S_EventEmailFail = "emailFail";
    public static final String S_EventDeleteSuccess = "deleteSuccess";
    public static final String S_EventDeleteFailed = "deleteFailed";
    public static final String S_EventReplaceSuccess = "replaceSuccess";
    public static final String S_EventReplaceFail = "replaceFail";
    public static final String S_EventCancelSuccess = "cancelSuccess";
    public static final String S_EventCancelFail = "cancelFailed";
    public static final String S_EventSetAppMetaDataFailure = "setAppMetaDataFailure";
    public static final String S_EventSetAppMetaDataSuccess = "setAppMetaDataSuccess";
    public static final String S_EventDidClose = "didClose";
    public static final String S_EventShareOutsideSuccess ="shareOutsideSuccess";
    public static final String S_EventShareOutsideFail ="shareOutsideFail";
    public static final String S_EventOpenOutsideSuccess = "openOutsideSuccess";
    public static final String S_EventOpenOutsideFail = "openOutsideFail";
    public static final String S_EventEmail = "email";
    public static final String S_EventPlayText = "playText";
    public static final String S_EventReadText = "readText";
    public static final String S_EventEMail = "email";
    public static final String S_EventExecuteResponse       = "executeResponse";
    public static final String S_EventIsDocumentPresentResponse       = "isDocumentPresentResponse";
    
   
    public static final String S_EventExecute	                        =	 "execute";
    public static final String S_EventSceenshotSuccess                  = "screenshotSuccess"; 
    public static final String S_EventSceenshotImageData                = "screenshotImageData"; 
    public static final String S_EventSceenshotFail                     = "screenshotFail";       
    public static final String S_EventSetUserRating                     = "setUserRating"; 
    public static final String S_EventDownloadComplete                  = "downloadComplete";
    public static final String S_EventDownloadFailed                    = "downloadFailed";   
    public static final String S_EventDocumentList                      = "documentList";   
	
	/**
	 * Set in init from the application context and shared with the store, the download manager,
	 * the PDF resources and the web view.
	 */
	private Logger logger;
	
	private IApplicationContext mAppContext_ = null;
	/**
	 * Supplied by setIMHandler. Registration, every raised event and the app name all go through
	 * it, so it must be set before init.
	 */
	private IM mIMHandler_ = null;
	/**
	 * Created in init with this component as its processor. Until then, handleEvent drops incoming
	 * events.
	 */
	private MessageQueue mQueue_ = null;
	
	/**
	 * The current viewer UI, either the PDF viewer or the web viewer. It is replaced by each
	 * launch and by registerDocumentManagerUI.
	 */
	private IDocumentManagerUI mDocumentManagerUI_ = null; 
	
	/**
	 * The viewer activity, recorded in getContentView. close, hide and closeDocument finish it.
	 */
	private DocumentManagerViewActivity documentManagerActivity_ = null;
	
    /**
     * The view for the current document, replaced on each launch. hide keeps it alive while hidden
     * so that restore can show it again.
     */
    private DocumentWebView mDocumentWebview_ = null;
    private PDFJsResources mPdfResources_ = null;
    private DownloadManager mDownloadManager_ = null;
    private DocumentStore mDocumentStore_ = null;

	
	/**
	 * Raises an event with string data. The source is always ViewID, and mIMHandler_ must already
	 * be set.
	 */
	public void raiseEvent( String eventName, String target, String data )
	{
		mIMHandler_.addEvent(  getSourceId(), eventName, target, data );
	}
	
	/**
	 * Raises an event with object data, as the handlers do for store records (JSONObject) and the
	 * document list (JSONArray).
	 */
	public void raiseEvent( String eventName, String target, Object data )
	{
		mIMHandler_.addEvent(  getSourceId(), eventName, target, data );
	}

	/**
	 * Listener registration is not supported: the component reports failure, and the remove
	 * methods below do the same.
	 */
	@Override
	public boolean addEventListener(String arg0, String arg1) {
		return false;
	}

	@Override
	public void clearStateInfo() {
	}

	@Override
	public String getBase() {
		return null;
	}

	@Override
	public String getSourceId() {
		return ViewID;
	}

	/**
	 * Events are not handled on the caller's thread. They are queued, and the queue later passes
	 * them to processMessage in arrival order.
	 */
	@Override
	public void handleEvent(IMEvent imEvent) {
		System.out.println("DocumentManagerComponent : handleEvent() : " + imEvent.getTypeStr());
		
		if(mQueue_ != null){
			mQueue_.addMessageToQueue(imEvent);
		}
	}

	@Override
	public void imReady() {
	}

	/**
	 * Expects "appContext" in the hash. The two threads started here run alongside any events
	 * already queued, so the store may still be initializing when the first requests arrive.
	 */
	@Override
	public void init(Hashtable hash) throws Exception
	{
		
		// Uses the handler set by setIMHandler, so that call must come first.
		mIMHandler_.register(this);
		
		mAppContext_ = (IApplicationContext)hash.get("appContext");
		
		logger = (mAppContext_ != null) ? mAppContext_.getLogger("com.cydara.mmi.docmanager.DocumentManagerComponent") : null;
		logger.error("DocumentManagerComponent : init() : " +  "Begin");
		
		// The queue starts before the store and download manager are built, so any event is
		// handled only after init has assigned them.
		mQueue_ = new MessageQueue(this);
	    mQueue_.startRunning();
		
		try
		{
			logger.error("DocumentManagerComponent : init() : initializing database...");
			// The IM's app context name keys both the document store and the download manager.
			String appName = mIMHandler_.getAppContext();
			mDocumentStore_ = new DocumentStore(appName, mAppContext_, logger);
			mDownloadManager_ = new DownloadManager(appName, this, mDocumentStore_, mAppContext_, logger);
			mPdfResources_ = new PDFJsResources(mAppContext_, logger);

				// Extracts the PDF.js resources off the calling thread. A failure is only logged,
				// and init continues.
				new Thread(new Runnable()
				{
					@Override
					public void run() {
						try{
							logger.debug("DocumentManagerComponent : init()#extracting pdfjs resources...");
							mPdfResources_.extract();
							logger.debug("DocumentManagerComponent : init()#extracting pdfjs resources...success");
						}catch(Exception e){
							logger.error("DocumentManagerComponent : init()#extracting pdfjs resources...exception " + e.toString());
							logger.error(e);
						}
					}
				}).start();
				
				// Populates the supported extensions and then initializes the store, in that order
				// on one thread. A failure in the first step is logged and does not stop the store
				// from initializing.
				new Thread(new Runnable()
				{
					@Override
					public void run() {
						try{
							logger.debug("DocumentManagerComponent : init()# populating supporting file extensions...");
							DocumentHelper.populateExension(logger);
							logger.debug("DocumentManagerComponent : init()# populating supporting file extensions...done");
						}catch(Exception e){
							logger.error("DocumentManagerComponent : init()# populating supporting file extensions...exception " + e.toString());
						}
						
						try {
							logger.debug("DocumentManagerComponent : init()#initializing document store...");
							mDocumentStore_.initialize();
							logger.debug("DocumentManagerComponent : init()#initializing document store...success");
						} catch (Exception e) {
							logger.error("DocumentManagerComponent : init()#nitializing document store...exception " + e.toString());
							logger.error(e);
						}
					}
				}).start();
			
		}catch(Exception ex){
			// Only a failure while constructing the store, download manager or resources reaches
			// this point. It is logged, and init still returns normally.
			logger.error("DocumentManagerComponent : init() : initializing database...exception " + ex.toString());
		}
		
		logger.error("DocumentManagerComponent : init() : " +  "End");
	}

	/**
	 * The application and container lifecycle hooks below only log; they keep no state.
	 */
	@Override
	public void onApplicationBackground() throws Exception{
		logger.error("DocumentManagerComponent : onApplicationBackground() : begin");
		logger.error("DocumentManagerComponent : onApplicationBackground() : end");
	
	}

	@Override
	public void onApplicationForeground() throws Exception {
		logger.error("DocumentManagerComponent : onApplicationForeground() : begin");
		logger.error("DocumentManagerComponent : onApplicationForeground() : end");
	}

	public void onApplicationPaused() throws Exception
	{
		logger.error("DocumentManagerComponent : onApplicationPaused() : begin");
		logger.error("DocumentManagerComponent : onApplicationPaused() : end");
	}

	public void onApplicationResumed() throws Exception
	{
		logger.error("DocumentManagerComponent : onApplicationResumed() : begin");
		logger.error("DocumentManagerComponent : onApplicationResumed() : end");
	}

	/**
	 * No state is saved or restored: restore reports false and save returns null.
	 */
	@Override
	public boolean onRestoreState(Hashtable<String, Object> state,
			JSONObject config) throws Exception {
		return false;
	}

	@Override
	public JSONObject onSaveState() throws Exception {
		return null;
	}

	@Override
	public boolean removeEventListener(String arg0, String arg1) {
		return false;
	}

	@Override
	public boolean removeEventListeners() {
		return false;
	}

	@Override
	public void setBase(String arg0) {
	}

	@Override
	public void setIMHandler(IM imInstance) {
		mIMHandler_ = imInstance;
	}

	/**
	 * Only the message queue is stopped. The store, the download manager and any open viewer are
	 * left as they are.
	 */
	@Override
	public void unInit() throws Exception {
		logger.debug("DocumentManagerComponent : uninit() : Begin");
		if(mQueue_ != null){
			mQueue_.stopQueue();
		}
		logger.debug("DocumentManagerComponent : uninit() : End");
	}

	/**
	 * Called on the queue's thread. handleEvent queues only IMEvent objects, so the cast holds,
	 * and the result is always 0.
	 */
	@Override
	public int processMessage(Object msg)
	{	
		doProcessEvent((IMEvent)msg);		
		return 0;
	}
	
	/**
	 * Dispatches one event by its name. Most handlers answer with a success or failure event. An
	 * exception outside a handler's own try block is only logged by the final catch, and no result
	 * event is raised.
	 */
	public void doProcessEvent(IMEvent evt)
	{
		logger.debug("DocManagerComponent : " +  " doProcessEvent() : begin : event="+evt);
		try
		{
			// Surrounding spaces are trimmed before lookup, so " show " still maps to show.
			String name = evt.getTypeStr().trim();
			String target =  evt.getTarget();
			
			logger.debug("DocManagerComponent : " +  " doProcessEvent() : eventName=[" + name + "]");

			switch( InEventName.get( name ) )
			{
				case loadUrl:
				{
					// For loadUrl, the target is the document URL and the data is an optional JSON
					// string of metadata.
					String documentUrl = evt.getTarget();
					Object data = evt.getData();
					logger.debug("DocumentManagerComponent : processMessage()#loadUrl : url="+documentUrl);
					logger.debug("DocumentManagerComponent : processMessage()#loadUrl : data="+data);
					 
					// Missing or unparseable data becomes an empty object, so the metadata reads
					// below always have an object to read from.
					JSONObject metaData = null;
					if(data != null){
						metaData = JSONUtils.getJsonObject((String)data, logger);
					}
					
					if(metaData == null){
						metaData = new JSONObject();
					}
					
					String documentId = null;
					String mimeType = null;
					String displayName = null;
					
					metaData.optJSONObject("config");
					JSONObject documentAppMetaData = metaData.optJSONObject("appMetadata");
					
					// Read documentId
					if(documentId == null){
						documentId =  DocumentHelper.readDocumentId(metaData, documentId);
					}
					
					if(displayName == null){
						displayName =  DocumentHelper.readDisplayName(metaData, displayName);
					}
					
					if(StringUtil.isBlankOrNull(documentId) && documentAppMetaData != null){
						documentId = DocumentHelper.readDocumentId(documentAppMetaData, documentId);
					}
					
					if(StringUtil.isBlankOrNull(documentId)){
						documentId = documentUrl;
					}
					
					// The mime type is read only from appMetadata. It stays null when there is
					// none.
					if(mimeType == null){
						mimeType =  DocumentHelper.readMimeType(documentAppMetaData, mimeType);
					}
					
					if(displayName == null){
						displayName =  DocumentHelper.readDisplayName(documentAppMetaData, displayName);
					}
					
					// The display name falls back from the top-level metadata, to appMetadata, to
					// the file name from appMetadata, and finally to the last part of the URL.
					String fileName = DocumentHelper.readFileName(documentAppMetaData, documentUrl);
					if(displayName == null){
						displayName = fileName;
					}
					
					if(displayName == null){
						displayName =  DocumentHelper.getFileNameFromUrl(documentUrl, displayName, logger);
					}
					
					// Whether the document is a PDF is decided from the mime type, the display
					// name and the file name together. A PDF gets the PDF viewer UI in
					// launchDocument.
					boolean isPDF = DocumentHelper.isPdfFile(mimeType, displayName, fileName, logger);
					logger.debug("DocumentManagerComponent : processMessage()#loadUrl : documentUrl=%s displayName=%s  mimeType=%s : isPDF=%s", documentUrl, displayName, mimeType, isPDF+"");
					
					// Word, PowerPoint and Excel documents are rejected with showFailed and
					// nothing opens. Any other non-PDF type goes on to the web viewer.
					if(!isPDF){
						boolean isDoc = DocumentHelper.isDocFile(mimeType, displayName, fileName, logger);
						boolean isPPT = DocumentHelper.isPPTFile(mimeType, displayName, fileName, logger);
						boolean isExcel = DocumentHelper.isExcelFile(mimeType, displayName, fileName, logger);
						if(isDoc || isPPT || isExcel){
							logger.error("DocumentManagerComponent : processMessage()#download : Microsoft office document type is not supported yet. isDoc=%s isExcel=%s isPPT=%s", isDoc + "", isExcel + "", isPPT+"");
							raiseEvent(S_EventShowFailed, documentUrl, "Microsoft office document format is not supported yet.");
							break;
						}
					}
					
					// Launch document.
					launchDocument(documentUrl, documentId, displayName, mimeType, isPDF, metaData);
					// The launch only starts the activity. No showSuccess is raised here.
					break;
				}
			
			    case execute :
				{
					// The event data is passed to the open view to run. With no view, the event is
					// dropped without any answer.
					if(mDocumentWebview_ !=null){
						mDocumentWebview_.executeScript( target, target, evt.getData());
   					}
					break;
				}
			    
			    // Returns a document from the store when a saved file location exists, unless
			    // "forcedownload" is set in the metadata. Otherwise it downloads and saves the
			    // document and reports through the listener. The response is always addressed to
			    // the original URL.
			    case download :
				{
			    	// For download, the target is the URL to fetch. Document ids are resolved the
			    	// same way as in loadUrl, with the URL as the last fallback.
			    	String documentUrl = target;
			    	JSONObject metaData = JSONUtils.getJsonObject((String)evt.getData(), logger);
					if(metaData == null){
						metaData = new JSONObject();
					}
					
					JSONObject documentAppMetaData = metaData.optJSONObject("appMetadata");
					String documentId = null;
					
					// Read documentId
					if(documentId == null){
						documentId =  DocumentHelper.readDocumentId(metaData, documentId);
					}
					
					if(StringUtil.isBlankOrNull(documentId) && documentAppMetaData != null){
						documentId = DocumentHelper.readDocumentId(documentAppMetaData, documentId);
					}
					
					if(StringUtil.isBlankOrNull(documentId)){
						documentId = documentUrl;
					}
					
					// false is passed as the default, so a missing "forcedownload" setting keeps a
					// stored copy in use.
					boolean forceDownload = false;
					forceDownload = DocumentHelper.readForceDownload(metaData, forceDownload);
					
					// A stored document counts only when its record has a non-blank original file
					// location.
					JSONObject document = mDocumentStore_.getDocumentDetails(documentId);
					
					boolean isDocumentExist = false;
					String savedOriginalFileLocation = null;
					if(document != null){
						savedOriginalFileLocation = DocumentHelper.readOriginalFileLocation(document, null);
						if(StringUtil.isNotBlank(savedOriginalFileLocation)){
							isDocumentExist = true;
						}
					}
					
					logger.error("DocumentManagerComponent : processMessage()#download : downloadUrl="+documentUrl + " forceDownload=" + forceDownload + " isDocumentExist=" + isDocumentExist + " savedLocation="+savedOriginalFileLocation);
					if(!forceDownload && isDocumentExist){
						logger.error("DocumentManagerComponent : processMessage()#download : document already exist : file="+savedOriginalFileLocation + ". raising response event. ");
						raiseEvent(S_EventDownloadComplete, documentUrl,  document);
					}else{
						// The listener runs later, when the download manager reports back. Each
						// callback captures the request target, so the answer goes to the
						// requested URL even if the manager passes a different one.
						mDownloadManager_.downloadAndSave(documentUrl, metaData, true, new DownloadManager.IDocumentDownloadListener() 
						{
							@Override
							public void onSaveComplete(String downloadUrl,
									JSONObject savedDocment) {
								raiseEvent(S_EventDownloadComplete, target,  savedDocment);
							}
							
							@Override
							public void onDownloadError(int statucCode, String errorMessage) {
								raiseEvent(S_EventDownloadFailed, target,  errorMessage);
							}
							
							// Nothing is raised here. The success event waits for onSaveComplete,
							// which carries the stored record.
							@Override
							public void onDownloadComplete(int statusCode, InputStream downloadedDataStream, DownloadManager.Download document) {
							}
							
							@Override
							public void onDownloadCancel(String errorMessage) {
								raiseEvent(S_EventDownloadFailed, target,  errorMessage);
							}
						});
					}
					
					break;
				}
			    
			    case delete :
				{
			    	// For delete, the target is the document id. A blank id and a delete the store
			    	// refuses both give deleteFailed with the same message.
			    	String documentId = target;
					if(StringUtil.isBlankOrNull(documentId)){
						logger.error("DocumentManagerComponent : processMessage()#delete : Invalid documentId : " + documentId);
						raiseEvent(S_EventDeleteFailed, documentId,  "Invalid document id : " + documentId);
						break;
					}else{
						boolean deleted = mDocumentStore_.deleteDocument(documentId);
						logger.error("DocumentManagerComponent : processMessage()#delete : documentId=%s deleted=%s", documentId, deleted);
						if(deleted){
							raiseEvent(S_EventDeleteSuccess, documentId,  "Success");
						}else{
							raiseEvent(S_EventDeleteFailed, documentId,  "Invalid document id : " + documentId);
						}
					}
					break;
				}
			    
			    case getDocumentList:
				{
					// The list is raised with a null target. When the store returns null, the
					// count is logged as 0 and null is sent as the data.
					JSONArray documents = mDocumentStore_.getAllDocuments();
					logger.debug("DocumentManagerComponent : processMessage()#getDocumentList : available documents : %s", (documents != null) ? documents.length() : 0);
					raiseEvent(S_EventDocumentList, null, documents);
					break;
				}
			    
			    case show:
				{
			    	JSONObject metaData = JSONUtils.getJsonObject((String)evt.getData(), logger);
					if(metaData == null){
						metaData = new JSONObject();
					}
					
					JSONObject documentAppMetaData = metaData.optJSONObject("appMetadata");
					// The target is only the default id. An id found in the top-level metadata
					// takes precedence, then one from appMetadata.
					String documentId = target;
					
					// Read documentId
					documentId =  DocumentHelper.readDocumentId(metaData, documentId);
					
					if(StringUtil.isBlankOrNull(documentId) && documentAppMetaData != null){
						documentId = DocumentHelper.readDocumentId(documentAppMetaData, documentId);
					}
					
					if(StringUtil.isBlankOrNull(documentId)){
						logger.error("DocumentManagerComponent : processMessage()#show : Invalid document id. id=" + documentId);
						raiseEvent(S_EventShowFailed, target, "Invalid document id :" + documentId);
						break;
					}else{
						// A document must already be in the store. showDocument then opens it from
						// its saved file, or from its remote URL if there is none.
						JSONObject document = mDocumentStore_.getDocumentDetails(documentId);
						if(document == null){
							logger.error("DocumentManagerComponent : processMessage()#show : document is not available for id=" + documentId);
							raiseEvent(S_EventShowFailed, target, "Document not found for id=" + documentId);
						}else{
							logger.error("DocumentManagerComponent : processMessage()#show : showing saved document...");
							showDocument(document, metaData);
							logger.error("DocumentManagerComponent : processMessage()#show : showing saved document...done");
						}
					}
					break;
				}
		    
			    case close:
			 	{
			 		try{
						// Finishing the activity is all this does. An exception is logged at debug
						// level, and no event is raised.
						if(documentManagerActivity_ != null){
							logger.debug("DocumentManagerComponent : processMessage()#close : closing document viewer activity...");
							documentManagerActivity_.finishActivity();
							logger.debug("DocumentManagerComponent : processMessage()#close : closing document viewer activity...done");
						}else{
							logger.debug("DocumentManagerComponent : processMessage()#close : not activity to close.");
						}
			 		}catch(Exception e){
			 			logger.debug("DocumentManagerComponent : processMessage()#close : closing document viewer activity...exception %s", e);
			 		}

					break;
			 	}
		    
				case setAppMetadata:
				{
					try{
						logger.debug("DocumentManagerComponent : processMessage()#setAppMetaData : setting metaData...");
						// For setAppMetadata, the target is the document id. If it is blank, the
						// id is read from the metadata JSON itself. Invalid JSON gives null here,
						// and then only the target can supply the id.
						String documentId = target;
						String appMetaData = (String)evt.getData();
						
						JSONObject documentAppMetaData = JSONUtils.getJsonObject(appMetaData, logger);
						if(StringUtil.isBlankOrNull(documentId) && documentAppMetaData != null){
							documentId = DocumentHelper.readDocumentId(documentAppMetaData, documentId);
						}
						
						if(StringUtil.isBlankOrNull(documentId)){
							logger.debug("DocumentManagerComponent : processMessage()#setAppMetaData : Invalid target documentId. null");
							raiseEvent(S_EventSetAppMetaDataFailure, documentId, "Invalid target, documentId is null/empty.");
						}else{
							// The raw string is stored as given, and on success the same string is
							// echoed back as the event data.
							boolean success = mDocumentStore_.setAppMetadata(documentId, appMetaData);
							logger.debug("DocumentManagerComponent : processMessage()#setAppMetaData : setting metaData...done : success="+success);
							if(success){
								raiseEvent(S_EventSetAppMetaDataSuccess, documentId, appMetaData);
							}else{
								raiseEvent(S_EventSetAppMetaDataFailure, documentId, "Failed to save AppMetaData.");
							}
						}
					}catch(Exception e){
						logger.error("DocumentManagerComponent : processMessage()#setAppMetaData : setting metaData...exception %s", e);
						raiseEvent(S_EventSetAppMetaDataFailure, target, e.getMessage());
					}
					
					break;
				}	
				
				case getContent: 
				{
					try{
						logger.debug("DocumentManagerComponent : processMessage()#getContent : reading document content...");
						// For getContent, the target is the document id. Content is read only from
						// the saved original file, never from the remote URL.
						String docutmentId = target;
						
						JSONObject document = mDocumentStore_.getDocumentDetails(docutmentId);
						
						boolean isDocumentExist = false;
						String savedOriginalFileLocation = null;
						if(document != null){
							savedOriginalFileLocation = DocumentHelper.readOriginalFileLocation(document, null);
							if(StringUtil.isNotBlank(savedOriginalFileLocation)){
								isDocumentExist = true;
							}
						}
						
						if(isDocumentExist){
							InputStream is = mAppContext_.readFile(savedOriginalFileLocation, /*contentType*/null, logger);
							if(is != null){
								byte[] content = FileUtils.readBytes(is, logger);
								if(content != null){
									// The whole file is read into memory and sent as Base64. For
									// example, 3 bytes become 4 characters and 10 bytes become 16,
									// with padding.
									String base64Content = Base64.encode(content);
									logger.debug("DocumentManagerComponent : processMessage()#getContent : reading document content...done : success");
									raiseEvent(S_EventContent, target, base64Content);
									// This break leaves the switch at once, so neither the failure
									// event below nor the final log line runs on success.
									break;
								}
								raiseEvent(S_EventGetContentFailure, target, "Failed to read document content");
							}else{
								raiseEvent(S_EventGetContentFailure, target, "Failed to read document content.");
								
							}
						}else{
							raiseEvent(S_EventGetContentFailure, target, "Document not found for a given documentId " + target + ".");
						}
						
						logger.debug("DocumentManagerComponent : processMessage()#getContent : reading document content...done");
					}catch(Exception e){
						logger.error("DocumentManagerComponent : processMessage()#getContent : setting metaData...exception %s", e);
						raiseEvent(S_EventGetContentFailure, target, "Failed to read document content : " + e.getMessage());
					}
					
					break;
				}
				
				case replace:
				{
					try{
						logger.debug("DocumentManagerComponent : processMessage()#replace : replacing document...");
						// The target serves as the store id for the lookup and, below, as the URL
						// to download from. It therefore matches documents whose id is their URL,
						// as the id fallback in download gives.
						String docutmentId = target;
						
						
						JSONObject document = mDocumentStore_.getDocumentDetails(docutmentId);
						
						boolean isDocumentExist = false;
						String savedOriginalFileLocation = null;
						if(document != null){
							savedOriginalFileLocation = DocumentHelper.readOriginalFileLocation(document, null);
							if(StringUtil.isNotBlank(savedOriginalFileLocation)){
								isDocumentExist = true;
							}
						}
						
						// Replace needs a stored document with a saved file. Otherwise it fails
						// before any download starts.
						if(!isDocumentExist){
							logger.error("DocumentManagerComponent : processMessage()#replace : No document found with a given documentId=" + target );
							raiseEvent(S_EventReplaceFail, target, "No document found with a given documentId=" + target );
							break;
						}
						
						
						String documentUrl = target;
						JSONObject metaData = JSONUtils.getJsonObject((String)evt.getData(), logger);
						if(metaData == null){
							metaData = new JSONObject();
						}
						
						// Replace always forces a download, unlike the download case, which
						// honours the "forcedownload" flag.
						boolean forceDownload = true;
						
						logger.error("DocumentManagerComponent : processMessage()#replace : downloadUrl=" + documentUrl + " forceDownload=" + forceDownload + " isDocumentExist=" + isDocumentExist + " savedLocation="+savedOriginalFileLocation);
						if(forceDownload){
							boolean isReplace = true;
							// The answer goes through replaceSuccess or replaceFail, with the
							// target captured in the callbacks.
							mDownloadManager_.downloadAndSave(documentUrl, metaData,isReplace /*this is replace request*/, new DownloadManager.IDocumentDownloadListener() 
							{
								@Override
								public void onSaveComplete(String downloadUrl,
										JSONObject savedDocment) {
									raiseEvent(S_EventReplaceSuccess, target,  savedDocment);
								}
								
								@Override
								public void onDownloadError(int statucCode, String errorMessage) {
									raiseEvent(S_EventReplaceFail, target,  errorMessage);
								}
								
								@Override
								public void onDownloadComplete(int statusCode, InputStream downloadedDataStream, DownloadManager.Download document) {
								}
	
								@Override
								public void onDownloadCancel(String errorMessage) {
									raiseEvent(S_EventReplaceFail, target,  errorMessage);
								}
							});
						}
						
						logger.debug("DocumentManagerComponent : processMessage()#replace : replacing document...done");
					}catch(Exception e){
						logger.error("DocumentManagerComponent : processMessage()#replace : replacing document...exception %s", e);
						
						raiseEvent(S_EventReplaceFail, target, e.getMessage() );
					}
					break;
				}
				
				case hide:
				{
					try{
						// Hiding needs an activity and a live web view. The view is only hidden,
						// not disposed, and the activity is finished.
						if(documentManagerActivity_ != null && mDocumentWebview_ != null && mDocumentWebview_.getWebView() != null)
						{
							logger.debug("DocumentManagerComponent : processMessage()#hide : hiding document view...");
							// Marks the view as hidden so that closeDocument() reports hideSuccess
							// instead of disposing it. That is why no success event is raised
							// here.
							mDocumentWebview_.hide();
							if(mDocumentManagerUI_ != null){
								mDocumentManagerUI_.hideToolbar();
							}
							
							documentManagerActivity_.finishActivity();
							logger.debug("DocumentManagerComponent : processMessage()#hide : hiding document view...done");
						}else{
							logger.error("DocumentManagerComponent : processMessage()#hide : No document view to hide.");
							raiseEvent(S_hideFailed, target, "No document view to hide.");
							break;
						}
					}catch(Exception e){
						logger.error("DocumentManagerComponent : processMessage()#hide : hiding document view...exception %s", e);
						raiseEvent(S_hideFailed, target, "Hiding document view error " + e.getMessage());
						break;
					}
					break;
				}
				
				case restore:
				{
					try{
						// Restoring needs a view that hide left hidden. A view that is open or was
						// closed is reported as nothing to restore.
						if(documentManagerActivity_ != null && mDocumentWebview_ != null && mDocumentWebview_.getWebView() != null && mDocumentWebview_.isHidden())
						{
							logger.debug("DocumentManagerComponent : processMessage()#restore : hiding document view...");
							// The hidden view is unhidden, and the activity is started again with
							// the same parameters as launchDocument, so getContentView attaches
							// the existing web view.
							mDocumentWebview_.unHide();
							
							HashMap params = new HashMap();
							params.put("logger", logger);
							params.put("component", this);
							mAppContext_.startActivity(getSourceId(), DocumentManagerViewActivity.class, /*intent*/null, params);
							
							logger.debug("DocumentManagerComponent : processMessage()#restore : hiding document view...done");
							
							if(mDocumentManagerUI_ != null){
								mDocumentManagerUI_.showToolbar();
							}
							
							// Success is raised right after the start request, before the activity
							// has shown anything.
							raiseEvent(S_restoreSuccess, target, "Showing hidden document view.");
						}else{ 
							logger.error("DocumentManagerComponent : processMessage()#restore : No document view to hide.");
							
							raiseEvent(S_restoreFailed, target, "No hidden view to restore.");
							break;
						}
					}catch(Exception e){
						logger.error("DocumentManagerComponent : processMessage()#restore : hiding document view...exception %s", e);
						
						raiseEvent(S_restoreFailed, target, "Restoring hidden view error " + e.getMessage());
						break;
					}
					break;
				}
				
				// The target is the url of a queued download; a download already running ends.
				case cancelDownload:
				{
					// Only the URL is checked. cancelSuccess is raised for any non-blank URL,
					// whether or not a matching download existed.
					if(StringUtil.isBlankOrNull(target)){
						raiseEvent(S_EventCancelFail, target, "Invalid download url : " + target);
					}else{
						mDownloadManager_.cancelDownload(target);
						raiseEvent(S_EventCancelSuccess, target, "Success");
					}
					break;
				}
				
				// The target is the document id; the answer is "true" or "false".
				case isDocumentPresent:
				{
					// Presence comes from the store alone. Unlike download and getContent, this
					// does not check for a saved file location.
					boolean present = mDocumentStore_.isDocumentExist(target);
					logger.debug("DocumentManagerComponent : processMessage()#isDocumentPresent : documentId=%s present=%s", target, present + "");
					raiseEvent(S_EventIsDocumentPresentResponse, target, present + "");
					break;
				}
				
				// Saves the open document to the store, as the viewer's save button does.
				case save:
				{
					// Save needs an open view. It saves the view's own URL and metadata, not the
					// event's target.
					if(mDocumentWebview_ == null || mDocumentWebview_.getWebView() == null){
						raiseEvent(S_EventSaveFail, target, "No document is open.");
						break;
					}
					final String documentUrl = mDocumentWebview_.getDocumentUrl();
					mDownloadManager_.downloadAndSave(documentUrl, mDocumentWebview_.getDocumentMetaData(), true, new DownloadManager.IDocumentDownloadListener()
					{
						@Override
						public void onSaveComplete(String downloadUrl, JSONObject savedDocment) {
							// Success is addressed to the URL the manager reports. The failure
							// events use the URL read from the view when the request was made.
							raiseEvent(S_EventSaveSuccess, downloadUrl, savedDocment);
						}
						
						@Override
						public void onDownloadError(int statucCode, String errorMessage) {
							raiseEvent(S_EventSaveFail, documentUrl, errorMessage);
						}
						
						@Override
						public void onDownloadComplete(int statusCode, InputStream downloadedDataStream, DownloadManager.Download document) {
						}
						
						@Override
						public void onDownloadCancel(String errorMessage) {
							raiseEvent(S_EventSaveFail, documentUrl, errorMessage);
						}
					});
					break;
				}
				
				// Prints the open document view.
				case print:
				{
					if(mDocumentWebview_ == null || mDocumentWebview_.getWebView() == null){
						raiseEvent(S_EventPrintFail, target, "No document is open.");
						break;
					}
					final String documentUrl = mDocumentWebview_.getDocumentUrl();
					// The print job is named after the file name in the URL, with "Document" as
					// the default.
					String jobName = DocumentHelper.getFileNameFromUrl(documentUrl, "Document", logger);
					mDocumentWebview_.print(jobName, new DocumentWebView.IDocumentPrintListener()
					{
						@Override
						public void onPrintSuccess(String name) {
							raiseEvent(S_EventPrintSuccess, documentUrl, "success");
						}
						
						@Override
						public void onPrintError(String name, String errorMsg) {
							raiseEvent(S_EventPrintFail, documentUrl, errorMsg);
						}
					});
					break;
				}
				
				// Email and open outside act on the open PDF document as its toolbar buttons do.
				case email:
				case openOutside:
				{
					// The name is mapped again because email and openOutside share this branch.
					boolean isEmail = InEventName.get(name) == InEventName.email;
					// Only the PDF viewer UI offers email and open outside. When the web viewer UI
					// is active, or no view is open, the request fails with the matching failure
					// event.
					if(mDocumentManagerUI_ instanceof DocumentManagerPdfViewerUI && mDocumentWebview_ != null && mDocumentWebview_.getWebView() != null){
						if(isEmail){
							((DocumentManagerPdfViewerUI)mDocumentManagerUI_).doEmail(null, null, null);
						}else{
							((DocumentManagerPdfViewerUI)mDocumentManagerUI_).doOpenOutside(null, null, null);
						}
					}else{
						raiseEvent(isEmail ? S_EventEmailFail : S_EventOpenOutsideFail, target, "No PDF document is open.");
					}
					break;
				}
				
				// Cancels the download an open outside request waits for.
				case cancelOpenOutside:
				{
					// The download for the open document's URL is cancelled. Success is raised for
					// any existing view, even if nothing was downloading.
					if(mDocumentWebview_ == null){
						raiseEvent(S_OpenOutsideCuemeCancelFailed, target, "No document is open.");
					}else{
						mDownloadManager_.cancelDownload(mDocumentWebview_.getDocumentUrl());
						raiseEvent(S_OpenOutsideCuemeCancelSuccess, target, "Success");
					}
					break;
				}
				
				// Loads the target url into the open document view.
				case loadHtml:
				{
					try{
						// A blank URL is refused along with a missing view, and both get the same
						// failure message.
						if(mDocumentWebview_ == null || mDocumentWebview_.getWebView() == null || StringUtil.isBlankOrNull(target)){
							raiseEvent(S_loadHtmlFailed, target, "No document view to load into.");
						}else{
							mDocumentWebview_.setUrl(target);
							raiseEvent(S_loadHtmlSuccess, target, "Success");
						}
					}catch(Exception e){
						logger.error("DocumentManagerComponent : processMessage()#loadHtml : exception %s", e);
						raiseEvent(S_loadHtmlFailed, target, e.getMessage());
					}
					break;
				}
				
			}
		}catch(Exception ex)
		{	
			// This is the last resort for exceptions not caught inside a case. Only a log entry is
			// written, and the sender gets no answer.
			logger.error("DocumentManagerComponent :  " + " processMessage()#"+evt.getTypeStr() + " exception " + ex.toString());
			logger.error(ex);
		}
	}
	
	/**
	 * Replaces the UI and web view fields for the new document, then asks for the viewer activity.
	 * The previous web view is not disposed here, and the URL may be remote or a saved local path.
	 */
	private void launchDocument(String documentUrl, String documentId, String displayName, String mimeType, boolean isPDF, JSONObject metaData){
		logger.debug("DocumentManagerComponent :  launchDocument() : url=" + documentUrl);
		try{
			
			if(documentUrl != null){
				
				// Navigation inside the view is off unless the metadata turns it on.
				boolean enableNavigation_ = DocumentHelper.readEnableNavigation(metaData, /*default=false*/false);
				if(isPDF){
		            // The PDF UI also receives the download manager and this component, which its
		            // toolbar actions use.
		            mDocumentManagerUI_ = new DocumentManagerPdfViewerUI(displayName, documentUrl, metaData, mDownloadManager_, this);
		            mDocumentManagerUI_.setDocumentManagerUIDelegate(this);
				}else{
					mDocumentManagerUI_ = new DocumentManagerWebViewerUI();
					mDocumentManagerUI_.setDocumentManagerUIDelegate(this);
				}
				 
				// The view is built with the application context here. getContentView later
				// initializes its actual WebView with the activity context.
				mDocumentWebview_ = new DocumentWebView(documentUrl, displayName, mimeType, isPDF, metaData, this,  mDocumentManagerUI_, mDownloadManager_, Application.getContext(), mAppContext_, logger, enableNavigation_);
	
				try{
					// The viewer activity receives the logger and this component through these
					// parameters. restore passes the same two.
					HashMap params = new HashMap();
					params.put("logger", logger);
					params.put("component", this);
					
					mAppContext_.startActivity(getSourceId(), DocumentManagerViewActivity.class, /*intent*/null, params);
				}catch(InvalidClassException e){
					logger.error("DocumentManagerComponent :  launchDocument() : Failed to launch document, document url is null/empty. url=" + documentUrl);
				}
			}else{
				logger.error("DocumentManagerComponent :  launchDocument() : Failed to launch document, document url is null/empty. url=" + documentUrl);
			}
			
		}catch(Exception e){
			logger.error("DocumentManagerComponent :  launchDocument() : Failed to launchDocument url=" + documentUrl + " exception : " + e.toString());
			logger.error(e);
		}
	}
	
	/**
	 * Builds the launch arguments from a stored record. It prefers the saved file over the remote
	 * location, and for the id, mime type and name it prefers the record's own fields over its
	 * appMetadata.
	 */
	private void showDocument(JSONObject document, JSONObject metaData){
		logger.debug("DocumentManagerComponent :  showDocument() : begin");
		try{
			String documentUrl = DocumentHelper.readDocumentRemoteLocation(document, null);
			String savedLocation = DocumentHelper.readOriginalFileLocation(document, null);
			if(StringUtil.isBlankOrNull(savedLocation)){
				savedLocation = documentUrl;
			}
			
			JSONObject appMetaData = document.optJSONObject("appMetadata");
			String documentId = DocumentHelper.readDocumentId(document, null);
			if(StringUtil.isBlankOrNull(documentId)){
				documentId = DocumentHelper.readDocumentId(appMetaData, documentId);
			}
			
			String mimeType = DocumentHelper.readMimeType(document, null);
			if(StringUtil.isBlankOrNull(mimeType)){
				mimeType = DocumentHelper.readMimeType(appMetaData, /*default value*/null);
			}
			
			String displayName =  DocumentHelper.readName(document, /*default*/null);
			if(StringUtil.isBlankOrNull(displayName)){
				displayName =  DocumentHelper.readDisplayName(appMetaData, displayName);
			}
			
			// The saved location stands in as the file name for type detection. For example, a
			// record with no mime type and a saved path ending in ".pdf" is opened as a PDF,
			// assuming the helper matches the path's extension.
			boolean isPDF = DocumentHelper.isPdfFile(mimeType, displayName, savedLocation, logger);
			logger.debug("DocumentManagerComponent : showDocument() : Showing document savedLocation=%s displayName=%s  mimeType=%s : isPDF=%s", savedLocation, displayName, mimeType, isPDF+"");
			
			launchDocument(savedLocation, documentId, displayName, mimeType, isPDF, metaData);
		}catch(Exception e){
			logger.error("DocumentManagerComponent :  showDocument() :  failed launch document=%s exception = %s", document, e);
			logger.error(e);
		}
		
		logger.debug("DocumentManagerComponent :  showDocument() : end");
	}
	
	@Override
	public void onContainerBackground() throws Exception{
		logger.error("DocumentManagerComponent : onContainerBackground() : begin");
		logger.error("DocumentManagerComponent : onContainerBackground() : end");
	}

	@Override
	public void onContainerForeground() throws Exception {
		logger.error("DocumentManagerComponent : onContainerForeground() : begin");
		logger.error("DocumentManagerComponent : onContainerForeground() : end");
	}

	@Override
	public void raiseUIEvent(String target, String data) {
		// Every UI callback is sent as a "uievent" event, with the UI's target and data passed on
		// unchanged.
		raiseEvent(S_EventUIEvent,  target,  data);
	}

	@Override
	public Logger getLogger(String tag) {
		// The tag is ignored, and every caller shares the component's logger.
		return logger;
	}

	@Override
	public void registerDocumentManagerUI(IDocumentManagerUI uiHandler) {
		logger.error("DocumentManagerComponent : registerDocumentManagerUI() : begin");
		// Replaces the current UI and makes this component its delegate, so the UI's callbacks
		// come back here.
		mDocumentManagerUI_ = uiHandler;
		mDocumentManagerUI_.setDocumentManagerUIDelegate(this);
		logger.error("DocumentManagerComponent : registerDocumentManagerUI() : end");
	}

	@Override
	public void closeDocument(IDocumentManagerUI uiHandler) {
		logger.error("DocumentManagerComponent : closeDocument()#fromUI : begin");
		
		// Closing from the UI only finishes the activity. Any exception is ignored without a log
		// entry.
		try{
			if(documentManagerActivity_ != null){
				documentManagerActivity_.finishActivity();
			}
		}catch(Exception e){}
		logger.error("DocumentManagerComponent : closeDocument()#fromUI : end");
	}
	
	/**
	 * Closing from the activity only logs; closeDocument() without arguments is what disposes the
	 * view.
	 */
	public void closeDocument(CuemeActivity activity){
		logger.error("DocumentManagerComponent : closeDocument()#fromActivity : begin");

		logger.error("DocumentManagerComponent : closeDocument()#fromActivity : end");
	}
	
	/**
	 * A hidden view survives, with hideSuccess raised so restore can reuse it. Any other view is
	 * disposed, with didClose raised. When no view exists, nothing is raised.
	 */
	public void closeDocument(){
		logger.debug("DocumentManagerComponent : closeDocument() : begin");
		if(mDocumentWebview_ != null){
			if(mDocumentWebview_.isHidden()){
				logger.debug("DocumentManagerComponent : closeDocument() : document webview is hidden, not disposing.");	
				raiseEvent(S_hideSuccess, null, null);
			}else{
				logger.debug("DocumentManagerComponent : closeDocument() : disposing webview.");
				mDocumentWebview_.dispose();
				raiseEvent(S_EventDidClose, null, null);
			}
			
		}
		logger.debug("DocumentManagerComponent : closeDocument() : end");
	}

	/**
	 * Needs the web view and UI that launchDocument or restore left in the fields. It records the
	 * activity for later close and hide calls.
	 */
	public View getContentView(DocumentManagerViewActivity activity, Context activityContext, JSONObject config)  {
		logger.error("DocumentManagerComponent : getContentView() : begin");
		documentManagerActivity_ = activity;
		
		logger.error("DocumentManagerComponent : getContentView() : initializing webview...");
		// Initializing with the activity context rather than the application context used when the
		// view was built. restore calls this again for the same view.
		mDocumentWebview_.initializeWebView(activityContext);
		logger.error("DocumentManagerComponent : getContentView() : initializing webview...done");
		
		View webviewRappedInLayout = mDocumentWebview_.getWebviewWrapperLayout();
		
		// The UI wraps the web view's layout in its own toolbar and layout. The returned view is
		// the root that the activity displays.
		mDocumentManagerUI_.setDocumenetManagerWebview(webviewRappedInLayout);
		View displayContentView = mDocumentManagerUI_.startRender(activityContext);

		logger.error("DocumentManagerComponent : getContentView() : end");
		return displayContentView;
		
	}
}
