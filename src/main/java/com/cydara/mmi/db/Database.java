/*
 * Wraps a SQLiteDb connection with this object's own table of named queries and a cache of
 * prepared statements. Queries are loaded from XML or set directly, then run by id through
 * executeQuery, which hands the query to the SQLiteDb. The XML parser is given this object as its
 * IQueryCacheCallback, so statements passed to cacheStatement land in the statement cache. cleanup
 * empties both caches and drops the connection reference, after which the methods that check for
 * it throw DBException. Static helpers read the "Data" array and its first value from a result.
 */
package com.cydara.mmi.db;

import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.JSONUtils;
import com.cydara.mmi.util.MapUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sqlite.database.sqlite.SQLiteStatement;
import org.xml.sax.SAXParseException;

/**
 * Database class
 * 
 */
public class Database implements IQueryCacheCallback {

	/** The SQLiteDb object with which this object will talk to sqlite native */
	private SQLiteDb mDb_ = null;
    private Logger mLogger_ = null;
    /**
     * Query definitions keyed by query id; replaced as a whole by loadQueryXML or setQueries.
     */
    private Hashtable<String, Query> mQueryDefinitions_ = new Hashtable<String, Query>();
	/**
	 * Prepared statements keyed by query id, filled through cacheStatement and closed by
	 * clearStatementCache.
	 */
	private Hashtable<String, SQLiteStatement> mPrepareStmtCache_ = new Hashtable<String, SQLiteStatement>();
	
	protected Database(SQLiteDb db, Logger logger) {
		mDb_ = db;
		mLogger_ = logger;
	}
	
	public boolean checkConnect() throws DBException {
		if (mDb_ == null) {
			// throw & exception
			throw new DBException("Invalid Database instance, unable to get Connection");
		}
		try{
		   // Any failure from getConnection is rethrown as a DBException carrying only its
		   // message, so callers see one exception type.
		   return (mDb_.getConnection(mLogger_)!=null);
		}catch(Exception ex){
			throw new DBException(ex.getMessage());
		}
	}
	
	public void closeDBConnection(){
		this.cleanup();
	}
	
	public void loadQueryXML(InputStream is) throws Exception {
		mLogger_.debug("SQLiteDb : loadQueryXML()#check1 : start");
        if (is == null) {
            // throw & exception
    		throw new Exception("Invalid inputstream null.");
        }
        try {
            mLogger_.debug("SQLiteDb : loadQueryXML() : clearing old entries...");
    		// Old statements are closed and old definitions dropped before parsing, so a failed
    		// parse leaves this object with no queries rather than a mix of old and new ones.
    		this.clearCache();
    		mLogger_.debug("SQLiteDb : loadQueryXML() : clearing old entries...done");
    		QueryXMLParser queryParser = new QueryXMLParser(this);
    		queryParser.setLogger(mLogger_);
    		mLogger_.debug("SQLiteDb : loadQueryXML() : parsing xml...");
    		queryParser.parse(is);
    		mLogger_.debug("SQLiteDb : loadQueryXML() : parsing xml...done");
    		mQueryDefinitions_ = queryParser.getQueries();
    		// A null table from the parser is replaced with an empty one so lookups in
    		// executeQuery still have a map to search.
    		if(mQueryDefinitions_==null){
    			mQueryDefinitions_ = new Hashtable<String, Query>();
    		}
    		mLogger_.debug("SQLiteDb : loadQueryXML() : end : TotalQueries=%d",mQueryDefinitions_.size());
		} catch (IOException ioe) {
			mLogger_.error("SQLiteDb : loadQueryXML() : IOException exception "+ioe.toString());
			throw new Exception(ioe);
		} catch (SAXParseException sax){
			mLogger_.error("SQLiteDb : loadQueryXML() : SAXParseException exception "+sax.toString());
			throw new Exception(sax);
		} catch (ParserConfigurationException pce){
			mLogger_.error("SQLiteDb : loadQueryXML() : ParserConfigurationException exception "+pce.toString());
			throw new Exception(pce);
		} catch (Exception e){
			mLogger_.error("SQLiteDb : loadQueryXML() : Exception exception "+e.toString());
			throw e;
		}
	}
	
	public void setQueries(Hashtable<String,Query> queryDefinitions){
		mLogger_.debug("SQLiteDb : setQueryDefinitions() : begin");
		// The given table is stored as is, without copying, and the statement cache is left
		// untouched; it must not be null because executeQuery looks up ids in it.
		mQueryDefinitions_ = queryDefinitions;
		mLogger_.debug("SQLiteDb : setQueryDefinitions() : end");
	}
	
	public boolean checkDBExist() throws Exception {
		if (mDb_ == null) {
			// throw & exception
			throw new DBException("Invalid Database instance, unable to checkDBExist");
		}
		return mDb_.checkDBExist(mLogger_);
	}
	
	public synchronized QueryResults executeQuery(String txnId, String queryId, JSONObject jsonObj,boolean cacheStmt) throws Exception{
		if(mDb_==null){
			throw new DBException("Invalid Database instance, unable to executeQuery");
		}
		QueryResults results;
    	// An unknown query id does not throw; it yields an empty QueryResults whose message names
    	// the missing id.
    	Query query = mQueryDefinitions_.get(queryId);
    	if(query==null){
    		results = new QueryResults();
    		results.setMessage("Unable to find the Query for Id : "+queryId);
    	}else{
    		// The SQLiteDb binds the JSON values and runs the query; cacheStmt is passed through
    		// unchanged.
    		results = mDb_.executeQuery(txnId, query, jsonObj, cacheStmt,mLogger_);
    	}
		return results;
	}
	
	public synchronized void exec(String sql) throws Exception {
		if(mDb_==null){
			throw new DBException("Invalid Database instance, unable to exec");
		}
		mDb_.exec(sql,mLogger_);
	}

	public static JSONArray getResultData(QueryResults queryResults) throws JSONException{
		JSONArray retData = null;
		if(queryResults!=null && queryResults.hasResults()){
			// The results string is parsed as a JSON object whose "Data" key must hold an array,
			// or JSONException is thrown; null or empty results give null.
			JSONObject retObj = new JSONObject(queryResults.getResults());
			retData = retObj.getJSONArray("Data");
		}
		return retData;
	}
	
	public static String readString(QueryResults queryResults) throws JSONException{
		String retValue = null;
		JSONArray retData = getResultData(queryResults);
		if(JSONUtils.isNotEmpty(retData)){
			// Only the first row is read, and only its value under the key "1"; getString throws
			// JSONException if that key is absent.
			JSONObject retObj = retData.getJSONObject(0);
			retValue = retObj.getString("1");
		}
		return retValue;
	}
	/**
	 * Adds and the SQLiteStatement reference to the query id provided. This
	 * method is thread safe.
	 * 
	 * @param queryId
	 *            The id of the query
	 * @param objSQLiteStatement
	 *            The SQLiteStatement to be cached
	 */
	@Override
	public synchronized void cacheStatement(String queryId,
			SQLiteStatement objSQLiteStatement) {
		// A second statement cached under the same id replaces the first in the table without
		// closing it.
		mPrepareStmtCache_.put(queryId, objSQLiteStatement);
	}
	
	/**
	 * Returns the SQLiteStatement object attached to the queryId. This method
	 * is thread safe.
	 * 
	 * @param queryId
	 *            The id of the query
	 * @return The SQLiteStatement object if the queryId is valid else null
	 */
	@Override
	public SQLiteStatement getStatement(String queryId) {
		return mPrepareStmtCache_.get(queryId);
	}

	
	/**
	 * Clear all the SQLiteStatement from the statement cache hash table
	 */
	public void clearStatementCache() throws Exception{
		if(MapUtils.isNotEmpty(mPrepareStmtCache_)){
			Enumeration<SQLiteStatement> e = mPrepareStmtCache_.elements();
			SQLiteStatement st;
			while(e.hasMoreElements()){
            	st = e.nextElement();
            	if(st!=null){
            		try{
            			// A failure closing one statement is logged and the loop goes on, so the
            			// remaining statements still close before the table is cleared.
            			st.close();
            		}catch(Throwable ex){
            			mLogger_.error(ex);
            			//no need to propogate
            		}
            	}
            }
			mPrepareStmtCache_.clear();
		}
	}
	

    /**
     * Cleans the query cache to be free from the memory
     */
    private void clearCache(){
    	try{
    		this.clearStatementCache();
        	if(mQueryDefinitions_!=null){
        		mQueryDefinitions_.clear();
        	}
    	}catch(Exception ex){
    		mLogger_.debug("Database :  clearCache() :  throwable exception %s",ex.getMessage());
    	}
    }
    
	/**
	 * Destructor of the class
	 */
    public void cleanup() {
    	mLogger_.debug("Database : cleanup() : Begin");
    	clearCache();
    	// Only this wrapper's reference is dropped; the SQLiteDb itself is not closed here, since
    	// DBManager can hand the same connection to other Database objects.
    	mDb_ = null;
    	mLogger_.debug("Database : cleanup() : Done");
	}
    
    public void changePassword(String newPassword) throws Exception{
    	// Calls the SQLiteDb directly, with no null check, so it must run before cleanup clears
    	// that reference.
    	mDb_.changePassword(newPassword);
    }
}
