/*
 * Keeps per-application document records and their annotations in a local database, running named
 * queries that are loaded from an XML resource. initialize must run before any other method,
 * because it opens the database, loads the queries and creates both tables, and every other method
 * calls through mDatabase_. Most requests send mAppName_ along with the ID so the named query can
 * scope rows to the owning application. Reads turn positional result columns "1", "2", ... into
 * keyed JSON. Annotations live in their own table and are linked to a document by the annotation
 * ID stored on the document row.
 */
package com.cydara.mmi.docmanager.support;

import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.db.Database;
import com.cydara.mmi.db.QueryResults;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.JSONUtils;
import com.cydara.mmi.util.StringUtil;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocumentStore
{
	public static final String	DOC_FOLDER = "DocStore";
	/* JSON Document keys */
	public static final String DOCUMENT_PROPERTY_ID = "docId";
	/**
	 * These keys serve both as parameter names in the query requests and as the output keys that
	 * readDocument fills, so renaming one changes what the named queries receive.
	 */
	public static final String DOCUMENT_PROPERTY_NAME = "fileName";
	public static final String DOCUMENT_PROPERTY_LOCATION = "fileLocation";
	public static final String DOCUMENT_PROPERTY_SIZE = "fileSize";
	public static final String DOCUMENT_PROPERTY_TIMESTAMP = "timeOfDownload";
	public static final String DOCUMENT_PROPERTY_DISPLAY_NAME = "displayName";
	public static final String DOCUMENT_JSON_LOCATION = "jsonLocation";
	public static final String DOCUMENT_APPLICATION = "application";
	public static final String DOCUMENT_APP_META_DATA = "appMetadata";
	public static final String DOCUMENT_SHARE = "share";
	public static final String DOCUMENT_MIME_TYPE = "mimeType";
	public static final String DOCUMENT_FORCE_DOWNLOAD = "forcedownload";
	public static final String DOCUMENT_ORG_FILE_LOCATION = "originalFileLocation";
	public static final String DOCUMENT_PROPERTY_ENABLE_NAVIGATION = "enableNavigation";
	public static final String DOCUMENT_VIEWER_CONFIG = "config";
	/**
	 * The same key names the link column on the document row and the key of the annotation table,
	 * which is how saveAnnotations and the annotation lookups join the two.
	 */
	public static final String ANNOTATION_ID = "annotationId";
	public static final String ANNOTATIONS = "annotations";
	public static final String APP_META_DATA_HTTP_HEADERS = "httpheaders";
	public static final String DOCUMENT_PREFERENCES = "preferences";

	/**
	 * Loaded from the classpath root in initialize; the query names used across this class, such
	 * as "getDocument" or "updateTable", must be defined in it.
	 */
	private final String DOCUMENT_QUERY_XML = "documentQueries.xml";
	/**
	 * Stays null until initialize succeeds, and initialize also uses it as its "already done"
	 * guard.
	 */
	private Database mDatabase_ = null;
	private Logger mLogger_ = null;
	private String mAppName_ = null;
	private IApplicationContext mAppContext_ = null;

	/**
	 * Only stores its arguments and does no I/O, so a store built this way cannot run queries
	 * until initialize is called.
	 */
	public DocumentStore(String appName,IApplicationContext appContext, Logger logger)
	{
		mAppName_ = appName;
		mLogger_         = logger;		
		mAppContext_ = appContext;		
	}
	
	/**
	 * It is synchronized so two threads cannot both see a null database and open it twice. A
	 * second call only logs and returns. It throws if the query XML resource cannot be found.
	 */
	public synchronized void initialize() throws Exception
	{
		mLogger_.debug("DocumentStore : initialize() :  begin");

		if(mDatabase_ == null)
		{
			mLogger_.debug("DocumentStore : initialize() : initializing database...");
			mDatabase_ = mAppContext_.getDataBase("documentStore.db",0);

			mLogger_.debug("DocumentStore : initialize() : loading query xml...");
			// The leading slash makes the lookup absolute from the classpath root instead of
			// relative to this class's package.
			InputStream queryXmlInputStream = DocumentStore.class.getResourceAsStream("/" + DOCUMENT_QUERY_XML);

			if (queryXmlInputStream == null)
			{
				mLogger_.error("DocumentStore : initialize() : failed to load query xml file as class resource from component bundle.");
				throw new Exception("Failed to read /"+ DOCUMENT_QUERY_XML +"  file as class resource from component bundle.");
			}

			// This must come before createDocumentTable, because the "createTable" queries are
			// resolved from this XML.
			mDatabase_.loadQueryXML(queryXmlInputStream);
			mLogger_.debug("DocumentStore : initialize() : loading query xml...done");

			mLogger_.debug("DocumentStore : initialize() : creating table...");
			createDocumentTable();
			mLogger_.debug("DocumentStore : initialize() : creating table...done");

			mLogger_.debug("DocumentStore : initialize() : initializing database...done");
		}
		else
		{
			mLogger_.debug("DocumentStore : initialize() : Databse is already initialized.");
		}

		mLogger_.debug("DocumentStore : initialize() :  end");
	}

	/**
	 * It creates the document table first and then the annotation table. Any query failure
	 * propagates up to initialize.
	 */
	private void createDocumentTable() throws Exception
	{
		mLogger_.debug("DocumentStore : createDocumentTable() : begin");

		//Create Document Table
		mDatabase_.executeQuery(null, "createTable", null, false);

		//Create Annotation Table
		mDatabase_.executeQuery(null, "createAnnotationTable", null, false);

		mLogger_.debug("DocumentStore : createDocumentTable() : end");
	}

	/**
	 * Returns the first matching row as keyed JSON, or null when no row matches. Exceptions are
	 * logged and not thrown, so null also means the query failed.
	 */
	public JSONObject getDocumentDetails(String documentId) 
	{
		mLogger_.debug("DocumentStore : getDocumentDetails() : begin : documentId=%s",documentId);

		JSONObject document = null;

		try
		{
			JSONObject req = new JSONObject();

			// Add document id
			req.put(DOCUMENT_PROPERTY_ID, documentId);
			req.put(DOCUMENT_APPLICATION,mAppName_);

			// Query the document
			QueryResults queryResult = mDatabase_.executeQuery(null, "getDocument", req, false);
			JSONArray dataArr = Database.getResultData(queryResult);

			// If there is an empty or missing result, document stays null.
			if (JSONUtils.isNotEmpty(dataArr))
			{
				// Process the document 
				document = readDocument(dataArr.getJSONObject(0));
			}

			mLogger_.debug("DocumentStore : getDocumentDetails() : %s",document);
		}
		catch (Exception e)
		{
			mLogger_.error("DocumentStore : getDocumentDetails() : exception %s ",e);
		}

		mLogger_.debug("DocumentStore : getDocumentDetails() : end");

		return document;
	}

	/**
	 * Returns an empty array when there are no rows or the query throws. If an exception hits
	 * partway through the loop, the rows already read are still returned.
	 */
	public JSONArray getAllDocuments()
	{
		mLogger_.debug("DocumentStore : getDocumentDetails() : begin ");

		JSONArray result_ = new JSONArray();

		try  
		{        	 
			JSONObject req = new JSONObject();

			req.put(DOCUMENT_APPLICATION,mAppName_); 

			QueryResults queryResult = mDatabase_.executeQuery(null, "getAllDocuments", req, false); 
			JSONArray dataArr = Database.getResultData(queryResult); 
			if (JSONUtils.isNotEmpty(dataArr))
			{
				for (int index = 0; index < dataArr.length(); index++)
				{
					// Each row goes through the same positional mapping as a single-document
					// lookup.
					result_.put(readDocument(dataArr.getJSONObject(index)));
				}        		 
			} 
		} 
		catch (Exception e)
		{
			mLogger_.error("DocumentStore : getDocumentDetails() : exception %s",e);
			mLogger_.error(e);
		}

		mLogger_.debug("DocumentStore : getDocumentDetails() : end ");

		return result_;
	}

	/**
	 * Returns true whenever the query does not throw, even if the update count is 0 because no row
	 * matched. Failures are logged and rethrown to the caller.
	 */
	public boolean deleteDocument(String documentId) throws Exception
	{
		mLogger_.debug("DocumentStore : deleteDocument() : Begin : documentId=%s",documentId);

		try
		{
			JSONObject req = new JSONObject();
			req.put(DOCUMENT_PROPERTY_ID, documentId);
			req.put(DOCUMENT_APPLICATION,mAppName_);

			QueryResults queryResult = mDatabase_.executeQuery(null, "deleteDocument", req, false);

			mLogger_.debug("DocumentStore : deleteDocument() : query result count : " + queryResult.getUpdateCount());
		}
		catch (Exception e)
		{
			mLogger_.error("DocumentStore : deleteDocument() : documentId=%s, exception=%s",documentId,e);
			throw e;
		}

		boolean success = true;

		mLogger_.debug("DocumentStore : deleteDocument() : end : documentId=%s : success=%s",documentId,success);

		return success;
	}

	/**
	 * The caller's JSON is passed straight through as query parameters, so it must use the key
	 * constants the "insertTable" query expects. A null document returns false without a query.
	 * Otherwise true is returned without checking the update count.
	 */
	public boolean addDocument(JSONObject document) throws Exception
	{
		boolean added = false;
		if (document != null)
		{
			mDatabase_.executeQuery(null, "insertTable", document, false);
			added = true;
		}
		return added;
	}

	/**
	 * Returns true only when the update touched at least one row. The readString value is only
	 * logged. A null document returns false without a query.
	 */
	public boolean updateDocument(JSONObject document) throws Exception
	{
		boolean updated = false;
		if (document != null)
		{ 
			//update the Query
			QueryResults queryResult = mDatabase_.executeQuery(null, "updateTable", document, false);

			mLogger_.debug("updateDocument::queryResult updateCount = " + queryResult.getUpdateCount()); 
			String result = Database.readString(queryResult);
			mLogger_.debug("updateDocument::Result = " + result);
			if(queryResult.getUpdateCount() > 0)
			{
				updated = true;
			}
		}
		return updated;
	}

	/**
	 * Maps result columns "1" to "13" in a fixed order, for example "1" to docId, "5" to
	 * application and "13" to preferences, so the select list of the document queries must match
	 * this order. A new column has to be appended at the end. A missing column becomes an empty
	 * string through optString, and preferences and appMetadata stay raw strings.
	 */
	private JSONObject readDocument(JSONObject result) throws JSONException
	{
		JSONObject document = new JSONObject();
		int column = 1;

		document.put(DocumentStore.DOCUMENT_PROPERTY_ID,             result.optString("" + column));     column++;
		document.put(DocumentStore.DOCUMENT_PROPERTY_NAME,           result.optString("" + column));     column++;
		document.put(DocumentStore.DOCUMENT_PROPERTY_LOCATION,       result.optString("" + column));     column++;
		document.put(DocumentStore.DOCUMENT_PROPERTY_SIZE,           result.optString("" + column));     column++;
		document.put(DocumentStore.DOCUMENT_APPLICATION,             result.optString("" + column));     column++;
		document.put(DocumentStore.DOCUMENT_SHARE,                   result.optString("" + column));     column++;
		document.put(DocumentStore.DOCUMENT_JSON_LOCATION,           result.optString("" + column));     column++;       
		document.put(DocumentStore.DOCUMENT_APP_META_DATA,           result.optString("" + column));     column++;
		document.put(DocumentStore.DOCUMENT_MIME_TYPE,               result.optString("" + column));     column++;
		document.put(DocumentStore.DOCUMENT_ORG_FILE_LOCATION,       result.optString("" + column));     column++;
		document.put(DocumentStore.DOCUMENT_PROPERTY_TIMESTAMP,      result.optString("" + column));     column++;       
		document.put(DocumentStore.ANNOTATION_ID,                    result.optString("" + column));     column++;
		document.put(DocumentStore.DOCUMENT_PREFERENCES,       		 result.optString("" + column));     column++; 
		return document;
	}

	/**
	 * Only column "1" is read, and it is parsed as a JSON array. A parse failure throws
	 * JSONException, which both annotation getters catch, so they then return null.
	 */
	private JSONArray readAnnotation(JSONObject result) throws JSONException
	{
		int column = 1;
		// Get annotation string
		String annotationsStr = result.optString("" + column);     column++;
		// Parse annotations 
		return (annotationsStr != null ? new JSONArray(annotationsStr) : null);
	}

	/**
	 * Returns true only if at least one row was removed, so an already empty store gives false.
	 * Exceptions are logged and give false.
	 */
	public boolean deleteAllDocuments()
	{
		boolean deleted = false;
		mLogger_.debug("DocumentStore : deleteAllDocuments() : Begin docId=");
		try	{

			JSONObject req = new JSONObject();
			req.put(DOCUMENT_APPLICATION,mAppName_);
			QueryResults queryResult = mDatabase_.executeQuery(null, "deleteAllDocuments", req, false);

			if(queryResult.getUpdateCount() > 0){
				deleted = true;
			}
		}
		catch(Exception e)
		{
			mLogger_.error("DocumentStore : deleteAllDocuments() : exception ",e);
		}
		return deleted;
	}

	/**
	 * The query result is read as a single string, and only "1" (case-insensitive) counts as
	 * existing. Any other value, a null result or an exception gives false.
	 */
	public boolean isDocumentExist(String docId)
	{
		mLogger_.debug("DocumentStore : isDocumentExist() : Begin docId=%s",docId);

		boolean exist_ = false;
		try {
			JSONObject req = new JSONObject();
			req.put(DOCUMENT_PROPERTY_ID, docId);
			req.put(DOCUMENT_APPLICATION,mAppName_);
			QueryResults queryResult = mDatabase_.executeQuery(null, "isDocumentExist", req, false);

			if(StringUtil.equalsIgnoreCase(Database.readString(queryResult), "1")){
				exist_ = true;
			}
		}
		catch(Exception e)
		{
			mLogger_.error("DocumentStore : isDocumentExist() : exception ",e);
		}

		return exist_;
	}

	/**
	 * updated starts true and is set to false only when no row was changed. Exceptions are logged
	 * and rethrown, so a false return always means the document row was not found.
	 */
	public boolean setAppMetadata(String docId,String data) throws Exception
	{
		boolean updated = true;

		mLogger_.debug("DocumentStore : setAppMetadata() : Begin docId=%s",docId);

		try  
		{
			JSONObject req = new JSONObject();
			req.put(DocumentStore.DOCUMENT_PROPERTY_ID, docId);
			req.put(DocumentStore.DOCUMENT_APPLICATION,mAppName_);      		 
			req.put(DocumentStore.DOCUMENT_APP_META_DATA,data);

			QueryResults queryResult = mDatabase_.executeQuery(null, "updateAppData", req, false); 
			mLogger_.debug("DocumentStore : queryResult updateCount = " + queryResult.getUpdateCount());	
			String result = Database.readString(queryResult);
			mLogger_.debug("Result = " + result);
			if(queryResult.getUpdateCount() <= 0)
			{
				updated = false; 
			} 
		}
		catch (Exception e) { 
			mLogger_.error("DocumentStore : setAppMetadata() : exception ",e);
			throw e;
		} 
		return updated;	
	}
	
	/**
	 * preferences is stored as its JSON text. A null preferences object throws from toString, and
	 * that exception is logged and rethrown. Returns false when no row was updated.
	 */
	public boolean saveDocumentPreferences(String docId,JSONObject preferences) throws Exception
	{
		boolean saved = true;
		mLogger_.debug("DocumentStore : saveDocumentPreferences() : Begin docId=%s",docId);
		try  
		{
			JSONObject req = new JSONObject();
			req.put(DocumentStore.DOCUMENT_PROPERTY_ID, docId);
			req.put(DocumentStore.DOCUMENT_APPLICATION,mAppName_);      		 
			req.put(DocumentStore.DOCUMENT_PREFERENCES,preferences.toString());
			QueryResults queryResult = mDatabase_.executeQuery(null, "saveDocumentPreferences", req, false); 
			mLogger_.debug("queryResult updateCount = " + queryResult.getUpdateCount());	
			String result = Database.readString(queryResult);
			mLogger_.debug("Result = " + result);
			mLogger_.debug("DocumentStore : saveDocumentPreferences() : end");
			if(queryResult.getUpdateCount() <= 0)
			{
				saved = false; 
			} 
		}
		catch (Exception e) { 
			mLogger_.error("DocumentStore : saveDocumentPreferences() : exception ",e);
			throw e;
		} 
		return saved;
	}
	
	/**
	 * Writes in two steps. First it upserts the annotation row keyed by annotationId, choosing
	 * update or insert through isAnnotationExist. Then it writes that annotationId onto the
	 * document row. The steps are separate queries, so if the second fails the annotation row
	 * stays saved and an exception is thrown. It never returns false; every failure path throws,
	 * including a null documentId or annotations.
	 */
	public boolean saveAnnotations(String documentId,String annotationId,JSONArray annotations) throws Exception {
		mLogger_.debug("DocumentStore : saveAnnotations() : Begin");
		if ((documentId != null) && (annotations != null)) {
			JSONObject req = new JSONObject();
			req.put(DocumentStore.ANNOTATION_ID, annotationId);
			req.put(DocumentStore.ANNOTATIONS, annotations.toString());

			QueryResults rslt = null; 
			// isAnnotationExist returns false when its query fails, so a lookup error sends this
			// down the insert path.
			if (isAnnotationExist(annotationId)) {
				// Existing annotation - do an update
				rslt = mDatabase_.executeQuery(null, "updateAnnotations", req, false);
			}
			else {
				// New annotation - do an insert
				rslt = mDatabase_.executeQuery(null, "insertAnnotations", req, false);
			}

			// rslt is never null here because both branches assign it, so the update count alone
			// decides the outcome.
			if ((rslt != null) && (rslt.getUpdateCount() > 0)) {
				mLogger_.debug("DocumentStore : saveAnnotation() : successfully updated annotation table: now updating document table.");
				// Successfully updated
				req = new JSONObject();
				req.put(DocumentStore.DOCUMENT_PROPERTY_ID, documentId);
				req.put(DocumentStore.DOCUMENT_APPLICATION,mAppName_);
				req.put(DocumentStore.ANNOTATION_ID, annotationId);

				QueryResults queryResult = mDatabase_.executeQuery(null, "updateDocumentAnnotation", req, false);

				if (queryResult.getUpdateCount() > 0) {
					mLogger_.debug("DocumentStore : saveAnnotations() : successfully updated the document table.");
					mLogger_.debug("DocumentStore : saveAnnotations() : end");
					return true;
				}
				else {
					throw new Exception("DocumentStore : saveAnnotations() : Failed to update the document table.");
				}
			}
			else {
				throw new Exception("DocumentStore : saveAnnotations() : Failed to update annotation table.");
			}
		} else {
			throw new Exception(
					"DocumentStore : saveAnnotations() : Failed to save annotation, documentId/annotation is null documentId=" + documentId
					+ " annotation=" + annotations);
		}
	}

	/**
	 * Looks up the annotations through the document ID and application. Returns null when there is
	 * no row, when the query fails, or when the stored text does not parse.
	 */
	public JSONArray getDocumentAnnotations(String docId)
	{
		mLogger_.debug("DocumentStore : getDocumentAnnotations() : begin :  docId=%s",docId);

		JSONArray annotation = null;

		try
		{

			JSONObject req = new JSONObject();
			req.put(DOCUMENT_PROPERTY_ID, docId);
			req.put(DOCUMENT_APPLICATION,mAppName_);

			QueryResults rslt = mDatabase_.executeQuery(null, "getDocumentAnnotations", req, false);
			// hasResults is checked before reading data, and both checks must pass before column
			// "1" is parsed.
			if(rslt.hasResults())
			{
				JSONArray dataArr = Database.getResultData(rslt);

				if (JSONUtils.isNotEmpty(dataArr))
				{

					annotation = readAnnotation(dataArr.getJSONObject(0));
				}
			}

		}
		catch (Exception e)
		{
			mLogger_.error("DocumentStore : getDocumentAnnotations() : exception ",e);
		}

		mLogger_.debug("DocumentStore : getDocumentAnnotations() : end");	

		return annotation;
	}

	/**
	 * The request carries only the annotation ID and no application name. As with the document
	 * lookup, any failure gives null.
	 */
	public JSONArray getAnnotationsById(String annotationId)
	{
		mLogger_.debug("DocumentStore : getAnnotationsById() : begin : annotationId=%s",annotationId);

		JSONArray annotations = null;

		try{ 
			JSONObject req = new JSONObject();
			req.put(ANNOTATION_ID, annotationId);

			QueryResults rslt = mDatabase_.executeQuery(null, "getAnnotationsById", req, false);
			if(rslt.hasResults()){
				JSONArray dataArr = Database.getResultData(rslt);
				if (JSONUtils.isNotEmpty(dataArr)) {
					// optJSONObject returns null for a non-object entry. Calling optString on that
					// null in readAnnotation throws, and the catch below turns it into a null
					// result.
					annotations = readAnnotation(dataArr.optJSONObject(0));
				} 
			}
		} catch (Exception e) { 
			mLogger_.error("DocumentStore : getAnnotationsById : exception %s",e);
		}

		mLogger_.debug("DocumentStore : getAnnotationsById() : end");

		return annotations;
	}

	/**
	 * Deletes the annotation rows by document ID, then clears the document's link by writing an
	 * empty annotationId. If no annotation row was removed, the document row is left alone and
	 * true is still returned. It throws only when the query fails or when the document row update
	 * touches no row.
	 */
	public boolean deleteDocumentAnnotation(String documentId) throws Exception {
		mLogger_.debug("DocumentStore : deleteDocumentAnnotation() : Begin");
		/* Delete the annotation table */
		JSONObject req = new JSONObject();
		req.put(DocumentStore.DOCUMENT_PROPERTY_ID, documentId);
		QueryResults rslt = mDatabase_.executeQuery(null, "deleteDocumentAnnotation", req, false);
		if (rslt.getUpdateCount() > 0) {
			/* Since the annotation is deleted successfully, now lets update the document table */
			req = new JSONObject();
			req.put(DocumentStore.DOCUMENT_PROPERTY_ID, documentId);
			req.put(DocumentStore.DOCUMENT_APPLICATION,mAppName_);
			req.put(DocumentStore.ANNOTATION_ID, "");

			QueryResults queryResult = mDatabase_.executeQuery(null, "updateDocumentAnnotation", req, false);

			if (queryResult.getUpdateCount() > 0) {
				mLogger_.debug("DocumentStore : deleteDocumentAnnotation() : successfully updated the document table.");
			}
			else {
				throw new Exception("DocumentStore : deleteDocumentAnnotation() : Failed to update the document table.");
			}
			mLogger_.debug("DocumentStore : deleteDocumentAnnotation() : end");
		}
		else {
			mLogger_.debug("DocumentStore : deleteDocumentAnnotation() : annotation is already deleted.");
		}
		return true;
	}
	
	/**
	 * The request carries only the document ID. Returns an empty JSONObject when there is no row
	 * or column "1" is blank. A stored value that is not valid JSON throws JSONException to the
	 * caller.
	 */
	public JSONObject getDocumentPreferences(String documentId) throws Exception
	{
		mLogger_.debug("DocumentStore : deleteDocumentAnnotation() : Begin");
		JSONObject req = new JSONObject();
		req.put(DocumentStore.DOCUMENT_PROPERTY_ID, documentId);
		JSONObject preferences = new JSONObject();
		QueryResults rslt = mDatabase_.executeQuery(null, "getDocumentPreferences", req, false);
		if(rslt.hasResults())
		{
			JSONArray dataArr = Database.getResultData(rslt);
			if(JSONUtils.isNotEmpty(dataArr))
			{
				JSONObject result = dataArr.optJSONObject(0);
				// The length check stops an empty stored string from reaching the JSONObject
				// parser.
				if(result!=null && result.optString("1","").length() > 0)
				{
					preferences = new JSONObject(result.optString("1",""));
				}
			}
		}
		mLogger_.debug("DocumentStore : deleteDocumentAnnotation() : end");
		return preferences;
	}
	
	/**
	 * Works the same way as isDocumentExist but is keyed only by annotation ID. Only a
	 * single-value result of "1" means it exists, and errors give false.
	 */
	public boolean isAnnotationExist(String annotationId)
	{
		mLogger_.debug("DocumentStore : isAnnotationExist() : begin annotationId=%s",annotationId);
		boolean exist_ = false;
		try
		{
			JSONObject req = new JSONObject();
			req.put(ANNOTATION_ID, annotationId);

			QueryResults queryResult = mDatabase_.executeQuery(null, "isAnnotationExist", req, false);

			if(StringUtil.equalsIgnoreCase(Database.readString(queryResult), "1")){
				exist_ = true;
			}
		}
		catch(Exception e)
		{
			mLogger_.error("DocumentStore : isAnnotationExist() : exception %s ",e);
		}

		mLogger_.debug("DocumentStore : isAnnotationExist() : end");
		return exist_;
	}	
}
