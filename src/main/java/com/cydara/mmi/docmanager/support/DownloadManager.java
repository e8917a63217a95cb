/*
 * Queues document downloads and runs each one through a MessageQueue whose processor is this
 * object. download() and downloadAndSave() wrap a URL, its metadata and a listener in a Download
 * and enqueue it. processMessage() then fetches the URL with an HTTP agent or another URL handler.
 * On a 2xx reply it either hands the open response stream to the listener or saves the file and
 * records it in the DocumentStore. Cancellation state is a per-URL table plus an all-downloads
 * flag, read only when an item reaches processMessage. Each outcome reaches the caller through the
 * Download's listener callbacks.
 */
package com.cydara.mmi.docmanager.support;

import com.cydara.cueme.queue.MessageProcessor;
import com.cydara.cueme.queue.MessageQueue;
import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.docmanager.DocumentManagerComponent;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.log.FileUtils;
import com.cydara.mmi.util.HttpAgent;
import com.cydara.mmi.util.IURLHandler;
import com.cydara.mmi.util.StringUtil;
import com.cydara.mmi.util.UrlAgent;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the queue's message processor, so every queued Download reaches processMessage, where it
 * is cancelled, fetched, saved or reported as failed.
 */
public class DownloadManager implements MessageProcessor {


	private DocumentManagerComponent mComponent_ = null;
	private DocumentStore mDocumentStore_ = null;
	private Logger mLogger_ = null;
	/**
	 * URLs whose pending download should be dropped, keyed and valued by the URL exactly as the
	 * caller passed it (untrimmed). Hashtable is synchronized, so enqueue and cancel calls can
	 * touch it while items are processed.
	 */
	private Hashtable<String, String> mCanceledUrls_ = new Hashtable<String, String>();
	/**
	 * Set by cancellAll() and cleared again by the next download() or downloadAndSave(), so only
	 * work queued before the next request is affected.
	 */
	private boolean cancelAll_ = false;
	private IApplicationContext mAppContext_ = null;
	private String mAppName_ = null;
	private MessageQueue mQueue_;

	public DownloadManager(String appName, DocumentManagerComponent component, DocumentStore documentStore,
			IApplicationContext appContext, Logger logger) {

		mComponent_ = component;
		mDocumentStore_ = documentStore;
		mLogger_ = logger;
		// The queue is bound to this instance as its processor and started at the end of
		// construction, so the manager accepts downloads as soon as it exists.
		mQueue_ = new MessageQueue(this);
		mAppContext_ = appContext;
		mAppName_ = appName;
		mQueue_.startRunning();
	}

	
	/**
	 * Queues a download whose body is written to the document store and recorded as a document,
	 * instead of being handed to the listener as a stream.
	 */
	public void downloadAndSave(String url, JSONObject metaData, boolean isReplaceIfExist, 
			IDocumentDownloadListener listener) {
		
		// Re-requesting a URL lifts an earlier cancelDownload for it, so the new request is not
		// dropped.
		if (mCanceledUrls_.containsKey(url)) {
			mCanceledUrls_.remove(url);
		}
		// Any new request clears a previous cancel-all, so this item and later ones are processed.
		cancelAll_ = false;
		Download download = new Download(url, metaData, true, isReplaceIfExist, listener);
		mQueue_.addMessageToQueue(download);		
	}
	
	/**
	 * Queues a download whose response stream goes to the listener's onDownloadComplete; nothing
	 * is saved to the store.
	 */
	public void download(String url, JSONObject metaData, IDocumentDownloadListener listener) {
		
		if (mCanceledUrls_.containsKey(url)) {
			mCanceledUrls_.remove(url);
		}
		cancelAll_ = false;
		Download download = new Download(url, metaData, listener);
		mQueue_.addMessageToQueue(download);					
	}
	
	/**
	 * Only marks the URL; the item is skipped when it reaches processMessage, and a transfer
	 * already under way is not interrupted.
	 */
	public void cancelDownload(String url) {

		mCanceledUrls_.put(url, url);
	}

	/**
	 * Clearing the queue drops waiting items without callbacks. The flag makes any item that still
	 * reaches processMessage call onCancel instead.
	 */
	public void cancellAll() {
		this.cancelAll_ = true;
		mQueue_.clearQueue();
	}

	/**
	 * Handles one queued Download. It checks cancellation, builds a URL handler, adds custom
	 * headers, and executes the request. A 2xx reply is then saved or passed on; any other status
	 * or a thrown exception becomes an onDownloadError. It returns 0 on every path.
	 */
	@Override
	public int processMessage(Object item) {

		Download downloadItem = (Download)item;
		String downloadUrl = downloadItem.getUrl();
		JSONObject metaData = downloadItem.getMetaData();

		// Cancel-all is checked before the per-URL table, so it wins and reports "All downloads
		// were canceled".
		if (cancelAll_) {

			mLogger_.debug("DownloadManager :  processMessage() :  all downloads were canceled : canceling downloading : "
					+ downloadUrl);
			downloadItem.onCancel("All downloads were canceled");
			return 0;
		}

		// The lookup uses the untrimmed URL, matching the key that cancelDownload stored.
		if (mCanceledUrls_.containsKey(downloadUrl)) {
			mLogger_.debug("DownloadManager :  processMessage() :  Canceling downloading : "
					+ downloadUrl);
			downloadItem.onCancel("Download canceled");
			return 0;
		}

		try {

			
			// Trimmed only for the request; callbacks and the cancel table still see the URL as
			// queued.
			downloadUrl = downloadUrl.trim();

			IURLHandler agent ;
			
			if (downloadUrl.toUpperCase().startsWith("HTTP") || 
					downloadUrl.toUpperCase().startsWith("HTTPS")) {
				
				agent = new HttpAgent(null, downloadUrl, 1,
						true, mLogger_);
				
			} else {
			
				agent = UrlAgent.getUrlHandler(downloadUrl, 
						1, mAppContext_, mLogger_);
			}
			
			agent.setProcessOutput(false);
			
			// metaData is dereferenced without a null check here. A null one raises an exception
			// that the catch below reports as error -1.
			JSONObject appMetaData = metaData.optJSONObject("appMetadata");
			
			if (agent instanceof HttpAgent && null != appMetaData ) {
				
				// Headers come from appMetadata.httpheaders, an array of objects whose keys become
				// header names. For example, [{"Accept":"x"},{"A":"1","B":"2"}] adds three
				// headers. Array entries that are not objects are skipped.
				JSONArray customHttpRequestHeaders = appMetaData.optJSONArray("httpheaders");
				
				if (customHttpRequestHeaders != null && customHttpRequestHeaders.length() > 0) {
					
					mLogger_.debug("DownloadManager :  processMessage() : adding custom http request headers : " 
							+ customHttpRequestHeaders.length());
					
					for (int j = 0; j < customHttpRequestHeaders.length(); ++j) {
						
						JSONObject header = customHttpRequestHeaders.optJSONObject(j);
						
						if (null != header) {
							
							JSONArray keys = header.names();
							
							for (int i = 0; i < keys.length (); ++i) {
								 
								 String name = keys.optString(i);
								 String value = header.optString(name);
							   
								 mLogger_.debug("DownloadManager :  processMessage() : adding header : %s = %s", name, value);
								 
								((HttpAgent)agent).addHeader(name, value);
							}
						}
					}
				}
			}
			
			agent.execute();

			int respCode = agent.getStatus();

			mLogger_.debug("DownloadManager :  processMessage() : http response code = %d",
					respCode);

			String remoteFileName = null;			
			
			// Integer division groups status codes by hundreds. For example, 200 and 204 give 2
			// and succeed, while 304 gives 3 and -1 gives 0, both going to the error branch.
			if (respCode / 100 == 2) {

				mLogger_.debug("DownloadManager :  processMessage() : reading response now..");

				InputStream is = agent.getResponseStream();
				int contentLength = agent.getContentLength();
				String contentType = agent.getContentType();

				mLogger_.debug("DownloadManager :  processMessage() :  contentType=" + contentType
						+ " contentLength=" + contentLength);
				
				// Only HTTP responses expose headers, so other handlers never yield a remote file
				// name and later naming falls back to metadata or the URL.
				if (agent instanceof HttpAgent) {
					
					Map<String, String> responseHeaders = ((HttpAgent)agent).getResponseHeaders();
					
					String cdHeader = responseHeaders.get("Content-Disposition");
					
					if (StringUtil.isNotBlank(cdHeader)) {
						
						mLogger_.debug("DownloadManager :  processMessage() : Reading response header 'Content-Disposition' value : %s", cdHeader);
						// The whole header value must match, with exactly one space after the
						// semicolon. For example, attachment; filename="report.pdf" yields group 2
						// = report.pdf, because the lazy group stops before the optional closing
						// quote.
						String regex = "(.*?); filename\\s*=\"?'?(.*?)\"?'?";

						Pattern pattern = Pattern.compile(regex,Pattern.CASE_INSENSITIVE);
						Matcher matcher = pattern.matcher(cdHeader);
						
						if (matcher.matches()) {

							remoteFileName = matcher.group(2);
						}
					}					
				}

				// Written straight into the Download's private fields, so saveDocument and
				// listeners can read the response details from the item.
				downloadItem.contentLength = contentLength;
				downloadItem.contentType = contentType;
				downloadItem.remoteFileName = remoteFileName;
				
				
				mLogger_.debug("DownloadManager :  processMessage() : downloaded FileName=%s   contentType=%s  contentLength=%s", 
						remoteFileName, contentType, contentLength);
				
				if (downloadItem.isSaveOnDownload()) {
					
					mLogger_.debug("DownloadManager :  processMessage() : saving document...");
					saveDocument(is, downloadItem);
					mLogger_.debug("DownloadManager :  processMessage() : saving document...done");					
				} else {
					
					// The stream is passed on open; this method does not close it, so the listener
					// owns it.
					downloadItem.onDownloadComplete(respCode, is);
				}
			} else {

				mLogger_.error(
						"DownloadManager :  processMessage() : Failed to download document : %s :  http.status=%s",
						downloadUrl, respCode);
				
				// Both non-2xx replies and exceptions go to the listener as errors; exceptions use
				// status -1.
				downloadItem.onDownloadError(respCode, "Failed to download");
			}

		} catch (Exception ee) {

			mLogger_.error(
					"DownloadManager :  processMessage() : Failed to download document : %s :  exception %s",
					downloadUrl, ee);
			mLogger_.error(ee);
			
			downloadItem.onDownloadError(-1, "Failed to download, " + ee.getMessage());
		}

		return 0;
	}

	/**
	 * Stores a downloaded body as a file under the DocStore location and adds or updates its
	 * document record. Every failure, including a thrown step, goes to the Download's onError with
	 * -1. The stream is closed in finally whatever the outcome.
	 */
	private boolean saveDocument(InputStream is, Download download) throws Exception {

		boolean isDocumentUpdatedToDatabase_ = false;

		mLogger_.debug("DownloadManager :  saveDocument() : begin");
		try {

			mLogger_.debug("DownloadManager :  saveDocument() : begin");
				
			String downloadUrl = download.getUrl() ;
			download.isReplaceIfExist();		
			String remoteFileName = download.getRemoteFileName();
			String contentType = download.getContentType();
			int contentLength = download.getContentLength();
	
			mLogger_.debug(
				"DownloadManager :  saveDocument() : begin downloaded file=%s   contentType=%s  contentLength=%s",
				remoteFileName, contentType, contentLength);
	
			JSONObject metaData = download.getMetaData();
			
			// Saving tolerates missing metadata by working on an empty object, so all the
			// fallbacks below apply.
			if (metaData == null) {
				metaData = new JSONObject();
			}
	
			JSONObject appMetaData = metaData.optJSONObject("appMetadata");
	
			// Document ID precedence: the top-level metadata ID, then the ID in appMetadata, then
			// the download URL itself.
			String documentId = DocumentHelper.readDocumentId(metaData, null);
	
			if (StringUtil.isBlankOrNull(documentId)) {
	
				documentId = DocumentHelper.readDocumentId(appMetaData, documentId);
			}
	
			if (StringUtil.isBlankOrNull(documentId)) {
	
				documentId = downloadUrl;
			}
	
			// The display name in appMetadata wins over the Content-Disposition name; the declared
			// MIME type wins over the response content type.
			String fileName = DocumentHelper.readDisplayName(appMetaData, remoteFileName);
			String mimeType = DocumentHelper.readMimeType(appMetaData, contentType);
			String fileExt = DocumentHelper.getFileExtension(fileName, mimeType, mLogger_);
	
			// With no extension from name or type, it is taken from the URL, defaulting to ".tmp".
			if (StringUtil.isBlankOrNull(fileExt)) {
	
				fileExt = DocumentHelper.getFileExtensionForUrl(downloadUrl, ".tmp", mLogger_);
				
			} else {
	
				// An extension without a dot is normalised, for example "pdf" becomes ".pdf", so
				// it can be appended to temp names.
				int index = fileExt.indexOf(".");
				if (index == -1) {
					fileExt = "." + fileExt;
				}
			}
	
			// With no name yet, the name is taken from the URL, falling back to "temp_" plus a
			// timestamp ID and the extension, for example temp_<id>.pdf.
			if (StringUtil.isBlankOrNull(fileName)) {
	
				String tempName = "temp_" + DocumentHelper.getTimestampID() + fileExt;
	
				fileName = DocumentHelper.getFileNameFromUrl(downloadUrl, tempName, mLogger_);
				
				if (StringUtil.isBlankOrNull(fileName)) {
	
					fileName = tempName;
				}
	
				mLogger_.debug(
						"DownloadManager :  saveDocument() : unable to find displayName : assigning temporary name : "
								+ fileName);
			}
	
			if (StringUtil.isBlankOrNull(mimeType)) {
	
				mimeType = DocumentHelper.getMimeType(fileName, mLogger_);
			}
	
			// A stored name another document already uses is prefixed with an ID derived from
			// this document's ID, so files of different documents do not overwrite each other.
			String storeName = toStoreFileName(fileName, fileExt);
			// Example: document B saves report.pdf while document A already sits at
			// DocStore/report.pdf. B then goes to DocStore/<UUID of B>_report.pdf.
			// nameUUIDFromBytes is deterministic, so B gets the same prefix on every save. A
			// stored entry with B's own ID at that location does not trigger the prefix, so B is
			// saved at that location again.
			String saveLocation = "cuemedata://DocStore/" + storeName;
			JSONArray storedDocuments = mDocumentStore_.getAllDocuments();
			for (int i = 0; i < storedDocuments.length(); i++) {
				JSONObject stored = storedDocuments.optJSONObject(i);
				if (saveLocation.equals(DocumentHelper.readOriginalFileLocation(stored, null))
						&& !documentId.equals(DocumentHelper.readDocumentId(stored, null))) {
					saveLocation = "cuemedata://DocStore/"
							+ UUID.nameUUIDFromBytes(documentId.getBytes("UTF-8")).toString() + "_" + storeName;
					break;
				}
			}
	
			// save file to cuemedata
			mLogger_.debug("DownloadManager :  saveDocument() :  saving file=%s ...", saveLocation);
	
			// The file is written before the database record, so a failed write creates no record
			// and ends in the catch.
			boolean isFileSaved_ = mAppContext_.saveFile(is, saveLocation, null, true,
					true, mLogger_);
	
			mLogger_.debug("DownloadManager :  saveDocument() :  isFileSaved=" + isFileSaved_);
			mLogger_.debug("DownloadManager :  saveDocument() :  updating document to database...");
			
			// An existing ID is updated in place; otherwise a new record is added. Either way a
			// false result becomes an exception.
			if (isFileSaved_) {
	
				JSONObject document = DocumentHelper.createDocument(mAppName_, documentId,
						downloadUrl, saveLocation, fileName, mimeType, contentLength, false,
						appMetaData, "", "");
	
				// add document to database
				if (mDocumentStore_.isDocumentExist(documentId)) {
	
					mLogger_.debug("DownloadManager :  saveDocument() :  updating document to database...");
					isDocumentUpdatedToDatabase_ = mDocumentStore_.updateDocument(document);
					mLogger_.debug("DownloadManager :  saveDocument() :  updating document to database...done");
				} else {
					mLogger_.debug("DownloadManager :  saveDocument() :  adding document to database...");
					isDocumentUpdatedToDatabase_ = mDocumentStore_.addDocument(document);
					mLogger_.debug("DownloadManager :  saveDocument() :  adding document to database...done");				
				}
	
				if (isDocumentUpdatedToDatabase_) {
	
					mLogger_.debug(
							"DownloadManager :  saveDocument() : saved document successfully : document : "
									+ document);
	
					// The listener gets the original queued URL and the stored document JSON.
					download.onSaveComplete(document);
	
				} else {
	
					mLogger_.error(
							"DownloadManager :  saveDocument() : Failed to update databse : "
									+ isDocumentUpdatedToDatabase_);
	
					throw new Exception("Failed to udpate downloaded document to database.");
				}
	
	
			} else {
				mLogger_.error("DownloadManager :  saveDocument() : Failed to save downloaded file.");
				throw new Exception("Failed to save downloaded file.");
			}
	
		} catch (Exception ee) {

			mLogger_.error("DownloadManager :  saveDocument() : saving document exception : %s ", ee);

			mLogger_.error(ee);
			
			// The message is that of the thrown exception, for example "Failed to save downloaded
			// file.".
			download.onError(-1, ee.getMessage());
			
			
		} finally {

			// Runs on success and failure, so the response stream is always released here on the
			// save path.
			FileUtils.closeQuitely(is, mLogger_);
		}

		mLogger_.debug("DownloadManager :  saveDocument() : end");
		return false;
	}

	
	/**
	 * Same naming, saving and recording steps, but from explicit arguments. Results go out as
	 * component events instead of listener callbacks, and the file is stored at its plain name
	 * with no check against other documents.
	 */
	private boolean saveDocument( final String downloadUrl, final JSONObject metaData,
			final InputStream is, final String remoteFileName, final String contentType,
			final int contentLength, 
			final boolean isReplace) throws Exception {

		boolean isDocumentUpdatedToDatabase_ = false;

		mLogger_.debug("DownloadManager :  saveDocument() : begin");
		try {

			mLogger_.debug(
					"DownloadManager :  saveDocument() : downloaded file=%s   contentType=%s  contentLength=%s",
					remoteFileName, contentType, contentLength);

			JSONObject metaData_ = metaData;
			if (metaData_ == null) {
				metaData_ = new JSONObject();
			}

			JSONObject appMetaData = metaData_.optJSONObject("appMetadata");

			String documentId = DocumentHelper.readDocumentId(metaData_, null);

			if (StringUtil.isBlankOrNull(documentId)) {

				documentId = DocumentHelper.readDocumentId(appMetaData, documentId);
			}

			if (StringUtil.isBlankOrNull(documentId)) {

				documentId = downloadUrl;
			}

			String fileName = DocumentHelper.readDisplayName(appMetaData, remoteFileName);
			String mimeType = DocumentHelper.readMimeType(appMetaData, contentType);
			String fileExt = DocumentHelper.getFileExtension(fileName, mimeType, mLogger_);

			if (StringUtil.isBlankOrNull(fileExt)) {

				fileExt = DocumentHelper.getFileExtensionForUrl(downloadUrl, ".tmp", mLogger_);
				
			} else {

				int index = fileExt.indexOf(".");
				if (index == -1) {
					fileExt = "." + fileExt;
				}
			}

			if (StringUtil.isBlankOrNull(fileName)) {

				String tempName = "temp_" + DocumentHelper.getTimestampID() + fileExt;

				fileName = DocumentHelper.getFileNameFromUrl(downloadUrl, tempName, mLogger_);
				
				if (StringUtil.isBlankOrNull(fileName)) {

					fileName = tempName;
				}

				mLogger_.debug(
						"DownloadManager :  saveDocument() : unable to find displayName : assigning temporary name : "
								+ fileName);
			}

			if (StringUtil.isBlankOrNull(mimeType)) {

				mimeType = DocumentHelper.getMimeType(fileName, mLogger_);
			}

			String saveLocation = "cuemedata://DocStore/" + toStoreFileName(fileName, fileExt);

			// save file to cuemedata
			mLogger_.debug("DownloadManager :  saveDocument() :  saving file=%s ...", saveLocation);

			boolean isFileSaved_ = mAppContext_.saveFile(is, saveLocation, null, true,
					true, mLogger_);

			mLogger_.debug("DownloadManager :  saveDocument() :  isFileSaved=" + isFileSaved_);
			mLogger_.debug("DownloadManager :  saveDocument() :  updating document to database...");
			
			if (isFileSaved_) {

				JSONObject document = DocumentHelper.createDocument(mAppName_, documentId,
						downloadUrl, saveLocation, fileName, mimeType, contentLength, false,
						appMetaData, "", "");

				// add document to database
				if (mDocumentStore_.isDocumentExist(documentId)) {

					mLogger_.debug("DownloadManager :  saveDocument() :  updating document to database...");
					isDocumentUpdatedToDatabase_ = mDocumentStore_.updateDocument(document);
					mLogger_.debug("DownloadManager :  saveDocument() :  updating document to database...done");
				} else {
					mLogger_.debug("DownloadManager :  saveDocument() :  adding document to database...");
					isDocumentUpdatedToDatabase_ = mDocumentStore_.addDocument(document);
					mLogger_.debug("DownloadManager :  saveDocument() :  adding document to database...done");				
				}

				if (isDocumentUpdatedToDatabase_) {

					mLogger_.debug(
							"DownloadManager :  saveDocument() : saved document successfully : document : "
									+ document);

					// Success events carry the document ID; the failure events below carry the
					// download URL.
					if (isReplace) {
						mComponent_.raiseEvent("replaceSuccess", documentId,
								document);

					} else {

						mComponent_.raiseEvent("downloadComplete", documentId,
								document);
					}

				} else {

					mLogger_.error(
							"DownloadManager :  saveDocument() : Failed to update databse : "
									+ isDocumentUpdatedToDatabase_);

					throw new Exception("Failed to udpate downloaded document to databse.");
				}


			} else {
				mLogger_.error("DownloadManager :  saveDocument() : Failed to save downloaded file.");
				throw new Exception("Failed to save downloaded file.");
			}

		} catch (Exception ee) {

			mLogger_.error("DownloadManager :  saveDocument() : saving document exception : %s ", ee);

			mLogger_.error(ee);

			if (isReplace) {

				mComponent_.raiseEvent("replaceFail", downloadUrl,
						"Failed to download document, " + ee.getMessage());
			} else {

				mComponent_.raiseEvent("downloadFailed", downloadUrl,
						"Failed to download document, " + ee.getMessage());
			}
		} finally {

			FileUtils.closeQuitely(is, mLogger_);
		}

		mLogger_.debug("DownloadManager :  saveDocument() : end");
		return false;
	}

	
	/**
	 * Keeps only the part after the last '/' or '\'. For example, "a/b\\c.pdf" gives "c.pdf". An
	 * empty result, ".", or ".." is replaced by a timestamped temp name with the extension.
	 * fileName must be non-null.
	 */
	private static String toStoreFileName(String fileName, String fileExt) {

		String name = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);

		if (name.length() == 0 || name.equals(".") || name.equals("..")) {
			name = "temp_" + DocumentHelper.getTimestampID() + fileExt;
		}

		return name;
	}

	/**
	 * One queued request: what to fetch, whether to save it, and the listener to notify.
	 * processMessage fills in the response fields after a 2xx reply.
	 */
	public class Download {

		private boolean isSaveOnDownload = false;
		private boolean isReplaceIfExist = false;
		private String url, remoteFileName = null, contentType = null;
		private JSONObject metaData;
		/**
		 * Stays -1 until a successful response sets it from the handler.
		 */
		private int contentLength = -1;
		private IDocumentDownloadListener mListener;

		public Download(String url, JSONObject metaData, boolean saveDocument, boolean replaceIfExist,			
				IDocumentDownloadListener listener) {

			this.url = url;
			this.metaData = metaData;
			this.isSaveOnDownload = saveDocument;
			this.isReplaceIfExist = replaceIfExist;
			this.mListener = listener;
		}

		
		/**
		 * Plain download: not saved to the store and not marked for replacement.
		 */
		public Download(String url, JSONObject metaData, IDocumentDownloadListener listener) {

			this(url, metaData, false, false, listener);
		}
		
		public String getUrl() {
			return url;
		}

		public JSONObject getMetaData() {
			return metaData;
		}

		public boolean isSaveOnDownload() {
			return isSaveOnDownload;
		}

		public boolean isReplaceIfExist() {
			return isReplaceIfExist;
		}

		public String getContentType() {
			return contentType;
		}

		public int getContentLength() {
			return this.contentLength;
		}

		public String getRemoteFileName() {
			return this.remoteFileName;
		}

		/**
		 * Every callback is skipped when no listener was given, so a null listener silently
		 * discards results.
		 */
		void onCancel(String errorMessage) {
			if (mListener != null) {
				mListener.onDownloadCancel(errorMessage);
			}
		}
		
		void onDownloadComplete(int statuscode, InputStream is) {
			if (mListener != null) {
				mListener.onDownloadComplete(statuscode, is, this);
			}
		}

		
		
		void onDownloadError(int statusCode, String errorMessage) {
			if (mListener != null) {
				mListener.onDownloadError(statusCode, errorMessage);
			}
		}		
		
		/**
		 * Used on the save path; it reaches the same listener method as onDownloadError.
		 */
		void onError(int statusCode, String errorMessage) {
			if (mListener != null) {
				mListener.onDownloadError(statusCode, errorMessage);
			}
		}

		void onSaveComplete(JSONObject savedDocumentJson) {
			if (mListener != null) {
				mListener.onSaveComplete(this.url, savedDocumentJson);
			}
		}
	}

	
	/**
	 * Callbacks for one download. Either onDownloadComplete or onSaveComplete reports success,
	 * depending on whether saving was requested.
	 */
	public interface IDocumentDownloadListener {

		void onDownloadCancel(String errorMessage);
		/**
		 * Receives the open response stream, which the listener must close, and the Download
		 * carrying content type, length and remote name.
		 */
		void onDownloadComplete(int statuscode, InputStream is, Download download );
		void onDownloadError(int statusCode, String errorMessage);
		void onSaveComplete(String documentUrl, JSONObject savedDocument);

	}

	
}
