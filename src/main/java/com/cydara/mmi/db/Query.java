/*
 * Runs one parameterised SQL statement against an SQLite connection and packs the outcome into a
 * QueryResults. A caller first sets the SQL text, the parameter names in placeholder order and a
 * name-to-type table. execute then inlines any array-typed values into the text, compiles a
 * statement or fetches a cached one, takes values from a JSONObject by name, and chooses how to
 * run the statement from its leading keyword. Insert, update, delete and create statements bind
 * through SQLiteStatement, while other statements collect string arguments for rawQuery, and a
 * select's cursor is converted to a JSON string. Exceptions are caught and mapped to negative
 * status codes.
 */
package com.cydara.mmi.db;

import android.database.Cursor;

import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.Logger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteStatement;

/**
 * This class represents the data that you wish to set/get from the DB for
 * a particular query.
 * 
 */

public final class Query 
{

	/**
	 * Type codes stored as the values of parameter-type tables; execute and toSqlType switch on
	 * these numbers.
	 */
	private static final int TYPE_INTEGER = 1;
	private static final int TYPE_STRING = 2;
	private static final int TYPE_FLOAT = 3;
	private static final int TYPE_DOUBLE = 4;
	private static final int TYPE_BOOLEAN = 5;
	private static final int TYPE_DATE = 6;
	private static final int TYPE_TIMESTAMP = 7;
	private static final int TYPE_INTEGER_ARRAY = 8;
	private static final int TYPE_STRING_ARRAY = 9;
	private static final int TYPE_BLOB = 100;
	
	/**
	 * Boxed forms of the codes, used as values in sTypeMap_ and compared by the containsValue
	 * checks in setParameterTypes.
	 */
	private static final Integer sInteger_ = new Integer(TYPE_INTEGER); 
    public static final Integer sString_ = new Integer(TYPE_STRING);
    private static final Integer sFloat_ = new Integer(TYPE_FLOAT);
    private static final Integer sDouble_ = new Integer(TYPE_DOUBLE); 
    private static final Integer sBoolean_ = new Integer(TYPE_BOOLEAN);
    private static final Integer sDate_ = new Integer(TYPE_DATE);
    private static final Integer sTimestamp_ = new Integer(TYPE_TIMESTAMP);
    private static final Integer sTypeIntegerArray_ = new Integer(TYPE_INTEGER_ARRAY);
    private static final Integer sTypeStringArray_ = new Integer(TYPE_STRING_ARRAY);
    public static final Integer sBlob_ = new Integer(TYPE_BLOB);
    
    /**
     * Maps the lower-case type names a parameter may declare to their codes, with int and integer
     * sharing one code. The table is static and mutable, so every Query shares it.
     */
    public static Hashtable<String, Integer> sTypeMap_ = new Hashtable<String, Integer>();
	static 
	{
		sTypeMap_.put("int", sInteger_);
		sTypeMap_.put("integer", sInteger_);
		sTypeMap_.put("string", sString_);
		sTypeMap_.put("float", sFloat_);
		sTypeMap_.put("double", sDouble_);
		sTypeMap_.put("date", sDate_);
		sTypeMap_.put("timestamp", sTimestamp_);
		sTypeMap_.put("blob", sBlob_);
		sTypeMap_.put("boolean", sBoolean_);
		sTypeMap_.put("int[]", sTypeIntegerArray_);
		sTypeMap_.put("string[]", sTypeStringArray_);
	}
	
	/**
	 * Kind of statement, taken from the first keyword of the SQL text by getQueryType; it decides
	 * which execution call execute makes.
	 */
	private enum QueryType
	{
		SELECT,
		CREATE,
		INSERT,
		UPDATE,
		DELETE,
		OTHER,
		NONE
	}
	
	/**
	 * Patterns for parsing date and timestamp parameter strings into epoch milliseconds before
	 * they are used; both instances are static and shared by all Query objects.
	 */
	private static final DateFormat sDateFormat_ = new SimpleDateFormat("MM/dd/yyyy");
	private static final DateFormat sTimeFormat_ = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

	/**
	 * Key for the statement cache; a null id means no cache lookup or store happens.
	 */
	private String mId_;
	private String mSQLQuery_;
	/**
	 * Parameter name to type code; its size is the minimum number of entries execute expects in
	 * the parameters object.
	 */
	private Hashtable<String, Integer> mParameterTypes_ = new Hashtable<String, Integer>();
	/**
	 * Parameter names in placeholder order; execute walks them by position to match each one to a
	 * question mark.
	 */
	private Vector<String> mParametersNames_ = new Vector<String>();
	private Logger mLogger_ = CuemeLogger.getLogger("com.cydara");
	private IQueryCacheCallback mCacheCallback_ = null;
	/**
	 * Set by setHasResults and read by hasResults; execute reports its own results through
	 * QueryResults instead.
	 */
	private boolean mHasResults_ = true;
	/**
	 * Raised by setParameterTypes when any parameter has an array type; it makes execute inline
	 * array values into the SQL text and turns statement caching off.
	 */
	private boolean mNeedsQueryRewrite_ = false;
	
	protected void setLogger(Logger logger)
	{
		this.mLogger_ = logger;
	}
	
	protected void setQueryCacheCallback(IQueryCacheCallback  queryCacheCallback) 
	{
		mCacheCallback_ = queryCacheCallback;
	}
	
	protected boolean hasResults() 
	{
		return mHasResults_;
	}

	protected void setHasResults(boolean pHasResults) 
	{
		this.mHasResults_ = pHasResults;
	}

	protected String getId() 
	{
		return mId_;
	}

	protected void setId(String pId) 
	{
		this.mId_ = pId;
	}

	protected String getSQLQuery() 
	{
		return mSQLQuery_;
	}

	protected void setSQLQuery(String pSQLQuery) 
	{
		this.mSQLQuery_ = pSQLQuery;
	}
	
	protected Hashtable<String, Integer> getParameterTypes() 
	{
		return mParameterTypes_;
	}

	/**
	 * The rewrite flag is only raised here, never lowered, so once an array type has been seen it
	 * stays on for this object.
	 */
	protected void setParameterTypes(Hashtable<String, Integer> pParameterTypes) 
	{
		this.mParameterTypes_ = pParameterTypes;
		if(mParameterTypes_!=null)
		{
			if(mParameterTypes_.containsValue(sTypeIntegerArray_) || mParameterTypes_.containsValue(sTypeStringArray_))
			{
				mNeedsQueryRewrite_ = true;
			}
		}
	}

	protected Vector<String> getParametersNames() 
	{
		return mParametersNames_;
	}

	protected void setParametersNames(Vector<String> pParametersNames) 
	{
		this.mParametersNames_ = pParametersNames;
	}	
	
	/**
	 * Returns a QueryResults with status 0 on success or -1, -2 or -3 on failure; exceptions
	 * inside are caught and turned into a message and status. When cacheStmt is true and mId_ is
	 * set, the cache callback must already have been supplied through setQueryCacheCallback.
	 */
	protected QueryResults execute(SQLiteDatabase dbConnection, JSONObject parameters, boolean cacheStmt, SQLiteDb database)
	{
		mLogger_.debug("Query : execute() : begin");
		
		SQLiteStatement stmt = null;
		QueryResults result = new QueryResults();
		
		boolean cursorNeeded = false;
		Cursor c = null;
			
		try 
		{
		    // Only at least as many supplied values as declared types are required, so 2 types
		    // with 3 values passes, and with no declared types a null parameters object passes
		    // too.
		    int paramSize = this.mParameterTypes_.size();
		    int inParamSize = 0;
		    if(parameters!=null)
		    {
		    	inParamSize = parameters.length();
		    }
		    String finalQuery =  null;
		    if(paramSize <= inParamSize)
		    {
			    finalQuery = mSQLQuery_;
			    // An array cannot be bound to one placeholder, so its values are spliced into the
			    // text as a comma list such as 1,2,3 in place of that array's question mark.
			    if(mNeedsQueryRewrite_)
			    {
					int inClauseCount = 0;
					int fromIndex = 0;
					for(int incr=1; incr<=mParametersNames_.size() && parameters != null; incr++)
					{
						String name = mParametersNames_.elementAt(incr-1);
						Integer type = mParameterTypes_.get(name);
						// opt gives null for a missing name; for an array type that reaches
						// getString and throws, which the catch block reports.
						Object jsonvalue  = parameters.opt(name);
						mLogger_.debug("value :: %s", jsonvalue);
						int index = -1;
						if(type.intValue()==TYPE_INTEGER_ARRAY || type.intValue()==TYPE_STRING_ARRAY)
						{
							mLogger_.debug("inClauseCount :: %d", inClauseCount);
							// This counts how many "?" to step past from fromIndex to reach this
							// array's placeholder; inClauseCount is the number of "?" the scan has
							// already passed. For names [a int, b int[]], b gives incr=2 and
							// inClauseCount=0, so two "?" are scanned and the second is used.
							int incrCount = incr-inClauseCount;
							do
							{
								// Scans the original text rather than finalQuery, so positions do
								// not depend on earlier splices; fromIndex carries over from one
								// array parameter to the next.
								index = mSQLQuery_.indexOf("?", fromIndex);
								if(index!=-1)
								{
									fromIndex = index+1;
								}
								incrCount--;
							}
							while(incrCount>0);
							// Records how many names the scan now covers, so the next array only
							// steps past the placeholders after this one.
							inClauseCount = incr;
						}
						// Scalar parameters leave index at -1 and are not spliced.
						if(index!=-1)
						{
							// Earlier arrays are already inlined in finalQuery, so the
							// placeholder found in mSQLQuery_ sits shifted by their length there.
							index += finalQuery.length() - mSQLQuery_.length();
							// The joined literal replaces exactly one character, the question mark
							// at index.
							String value = getString((JSONArray)jsonvalue, type);
							String startingString = finalQuery.substring(0, index);
							String endingString = finalQuery.substring(index+1);
							finalQuery = startingString + value + endingString;
						}
					}
				}
			}
		    else
		    {
		    	// Too few values ends the call early, and the status keeps the QueryResults
		    	// default of -1.
		    	mLogger_.error("The parameters count does not match. Please check the query and parameters. :: %d :: %d", paramSize, inParamSize);
		    	result.setMessage("The parameters count does not match. Please check the query and parameters. :: " + paramSize + " :: " + inParamSize);
		    	return result;
		    }
			
			// The kind is read from the rewritten text, whose leading keyword is unchanged.
			QueryType sqlType = getQueryType(finalQuery);
			boolean isSelectQuery_ = (sqlType == QueryType.SELECT);
			// For select statements, values are gathered here as strings in placeholder order and
			// handed to rawQuery instead of being bound to stmt.
			List<String> selectQueryParams = new ArrayList<String>();
			
			mLogger_.debug("Query: execute() ::  mSQLQuery : _%s mId=%s cacheStmt=%b", finalQuery, this.mId_, cacheStmt);
			
			// Use Statement caching, except when array values are inlined into the text
			cacheStmt = cacheStmt && !mNeedsQueryRewrite_;
			// A lookup needs both an id and caching enabled; on a miss stmt stays null and a fresh
			// statement is compiled below.
			if(this.mId_ != null && cacheStmt)
			{
				stmt = mCacheCallback_.getStatement(this.mId_);
			}
			
			if (stmt == null) 
			{
				mLogger_.debug("Query --> new prepare stmt : mId=%s", this.mId_);
			    // The statement is compiled from finalQuery, so any array values inlined by the
			    // rewrite are part of it, and such a statement is not cached under mId_.
			    stmt = dbConnection.compileStatement(finalQuery);
			    
			    // Cache fresh Statement
			    if(cacheStmt)
			    {
			    	mCacheCallback_.cacheStatement(this.mId_, stmt);
			    }
			    	
			}
			
			// Binding uses its own 1-based index, separate from the name position, because inlined
			// arrays no longer own a placeholder.
			if (paramSize > 0)
			{
				int index = 1;
				for(int incr=1; incr <= mParametersNames_.size() && parameters != null; incr++)
				{
					String name  = mParametersNames_.elementAt(incr-1);
					Integer type = mParameterTypes_.get(name);
					Object jsonValue  = parameters.opt(name);
					
					// A declared name missing from the parameters object stops execution with a
					// message even when the count check passed, for example when unrelated extra
					// keys made up the count.
					if(jsonValue==null)
					{
						mLogger_.debug("Query: execute() :: Inavlid number of parameters. Please check the query and parameters.");
						mLogger_.debug("name : %s value :: %s", name, jsonValue);
						result.setMessage("Inavlid number of parameters. Please check the query and parameters.");
						return result;
					}
					
					// opt returns the JSONObject.NULL sentinel rather than null, so an explicit
					// null passes the check above and is handled here.
					if(parameters.isNull(name))
					{//When the value is JSONObject.NULL we bind null
						stmt.bindNull(index);
					}
					else
					{
						// Switching on the Integer unboxes it, so a listed name with no entry in
						// the type table throws and ends in the catch block.
						switch(type) 
						{
						    
						// For selects each value's string form is kept for rawQuery; otherwise the
						// value is bound through the setter for its type.
						case TYPE_INTEGER:
							if (isSelectQuery_)
								selectQueryParams.add(parameters.getString(name));
							else
							stmt.bindLong(index, parameters.getInt(name));
							break;
							
						case TYPE_STRING:
							if (isSelectQuery_)
								selectQueryParams.add(parameters.getString(name));
							else
							stmt.bindString(index, parameters.getString(name));
							break;
							
						// Float and double parameters are both bound as a double.
						case TYPE_FLOAT:
							if (isSelectQuery_)
								selectQueryParams.add(parameters.getString(name));
							else
							stmt.bindDouble(index, parameters.getDouble(name));
							break;
							
						case TYPE_DOUBLE:
							if (isSelectQuery_)
								selectQueryParams.add(parameters.getString(name));
							else
							stmt.bindDouble(index, parameters.getDouble(name));
							break;
							
						// Outside selects, a boolean is stored as 1 for true and 0 for false.
						case TYPE_BOOLEAN:
							if (isSelectQuery_)
								selectQueryParams.add(parameters.getString(name));
							else
							{
								if (parameters.getBoolean(name)) 
								{
									stmt.bindLong(index, 1);
								}
								else
								{
									stmt.bindLong(index, 0);
								}
							}
							break;
											
						case TYPE_DATE:
							// parse throws a ParseException on text that does not match the
							// pattern, which the catch block turns into status -1.
							Date date = sDateFormat_.parse(parameters.getString(name));
							if (isSelectQuery_)
								selectQueryParams.add(date.getTime() + "");
							else
							stmt.bindLong(index, date.getTime());
							break;
							   
						case TYPE_TIMESTAMP:
							// Timestamps also become epoch milliseconds. The pattern uses the
							// 24-hour HH field.
							Date time = sTimeFormat_.parse(parameters.getString(name));
							if (isSelectQuery_)
								selectQueryParams.add(time.getTime() + "");
							else
							stmt.bindLong(index, time.getTime());
							break;
							
						// Array values were already inlined during the rewrite, so nothing is
						// bound for them.
						case TYPE_INTEGER_ARRAY:
							break;
							
						case TYPE_STRING_ARRAY:
							break;
							
						// Blob values arrive as text and are bound as the string's bytes in the
						// platform default charset.
						case TYPE_BLOB:
							if (isSelectQuery_)
								selectQueryParams.add(parameters.getString(name));
							else
							stmt.bindBlob(index, parameters.getString(name).getBytes());
							break;
						
						}
					}
					// Only scalar parameters consume a position; for names [a int, b int[], c
					// string], a binds at 1 and c at 2.
					if(type.intValue()!=TYPE_INTEGER_ARRAY && type.intValue()!=TYPE_STRING_ARRAY)
					{
						index++;
					}
				}
			}
			 
			int updatedRowCount = 0;
			boolean hasResults = false;
		    // An insert always reports an update count of 1; executeInsert's return value is not
		    // kept.
		    if(sqlType == QueryType.INSERT)
		    {
		    	mLogger_.debug("Query : execute() : executing insert query...");
		    	stmt.executeInsert();
		    	mLogger_.debug("Query : execute() : executing insert query...done : row.Count=1");
		    	result.setUpdateCount(1);
		    }
		    else if(sqlType == QueryType.UPDATE || sqlType == QueryType.DELETE)
		    {
		    	mLogger_.debug("Query : execute() : executing update/delete query...");
		    	// The affected-row count is narrowed from long to int for QueryResults.
		    	long rowCount = stmt.executeUpdateDelete();
		    	mLogger_.debug("Query : execute() : executing update/delete query...done : row.count=" + rowCount);
		    	result.setUpdateCount((int)rowCount);	
		    }
		    else if(sqlType == QueryType.CREATE)
		    {
		    	// A create runs through execute and reports 0 updated rows.
		    	mLogger_.debug("Query : execute() : executing create query...");
		    	stmt.execute();
		    	mLogger_.debug("Query : execute() : executing create query...done");
		    	result.setUpdateCount(0);
		    }
		    else
		    {
		    	mLogger_.debug("Query : execute() : executing query...");
		    	// Select, OTHER and NONE statements all run through rawQuery with the collected
		    	// string arguments; the flag tells the finally block to close the cursor.
		    	cursorNeeded = true;
		    	
		    	String[] params = new String[selectQueryParams.size()];
		    	selectQueryParams.toArray(params);
		    	c = dbConnection.rawQuery(finalQuery, params);
		    	// For statements other than select, the cursor's row count becomes the update
		    	// count.
		    	updatedRowCount = c.getCount();
		    	
		    	if(sqlType == QueryType.SELECT)
		    	{
		    		if (c.getCount() > 0) 
		    		{
		    			hasResults = true;
						// A null here means converting the cursor failed; the status then stays -1
						// and the message explains it.
						String jsonResult = getResultsAsJSONString(c);
						if (jsonResult == null)
						{
							result.setMessage("Unable to read the query results.");
							return result;
						}
						result.setResults(jsonResult);
						mLogger_.debug("Query : execute() : executing query#select...done : result data : " + jsonResult);
					}
					else 
					{
						mLogger_.debug("Query : execute() : executing query#select...done : no result found.");
					}
		    	}
				else
				{
					mLogger_.debug("Query : execute() : executing query#other...done : updatedRowCount=" + updatedRowCount);
					
					result.setUpdateCount(updatedRowCount);
				}
		    	
		    	mLogger_.debug("Query : execute() : executing query...done");
		    }
		    // Reached only on success: status 0 marks it, and hasResults is true only for a select
		    // that returned at least one row.
		    result.setHasResults(hasResults);
		    result.setStatus(0);
		      
            mLogger_.debug("Query %s executed successfully", this.mId_);
		} 
		catch (Exception e) 
		{
			mLogger_.error("Query : stmt exception ", e);
			String errMsg = e.getMessage();
			result.setMessage(errMsg);
			// Exception messages are matched as text ignoring case: the logic-error or
			// schema-changed messages give -3, a locked database gives -2, anything else -1.
			if ("SQL logic error or missing database".equalsIgnoreCase(errMsg) || "database schema has changed".equalsIgnoreCase(errMsg))
			{
				result.setStatus(-3);
			}
			else if ("database is locked".equalsIgnoreCase(errMsg))
			{
				result.setStatus(-2);
			}
			else
			{
				result.setStatus(-1);
			}
		}
		finally 
		{	
			// Failures while closing are swallowed so cleanup cannot change the result already
			// built.
			if (cursorNeeded) 
			{
				try 
				{
					c.close();
				}
				catch (Exception e){}
			}
			
			if (stmt != null) 
			{
				try 
				{
					// Cached statements are kept and only have their bindings cleared
					if(cacheStmt)
					{
						stmt.clearBindings();
					}
					else
					{
						stmt.close();
					}
				}
				catch (Exception e){}
			}
		}
		mLogger_.debug("Query : execute() : end");
		return result;
	}
	
	/**
	 * Classifies by the first keyword after trimming and lower-casing, so text starting with any
	 * other word, such as WITH or a comment, is OTHER; null or blank text gives NONE.
	 */
	private QueryType getQueryType(String sql)
	{
		QueryType queryType = null;
		
		if(sql!=null && (!sql.trim().equals("")))
		{
			sql = sql.trim().toLowerCase();
			
			if(sql.startsWith("select")){
				queryType = QueryType.SELECT;
			}
			else if(sql.startsWith("create")){
				queryType = QueryType.CREATE;
			}
			else if(sql.startsWith("insert")){
				queryType = QueryType.INSERT;
			}
			else if(sql.startsWith("update")){
				queryType = QueryType.UPDATE;
			}
			else if(sql.startsWith("delete")){
				queryType = QueryType.DELETE;
			}
			else{
				queryType = QueryType.OTHER;
			}
		}
		else
		{
			queryType = QueryType.NONE;
		}
		
		return queryType;
	}
	
	/**
	 * Builds a JSON string with three members: ColIndex maps each column name to its 1-based
	 * position, RowInfo maps each position to the cursor type code of that column, and Data is an
	 * array of row objects keyed by position, with every value held as a string. An empty cursor
	 * gives empty members; a null cursor or any exception gives null.
	 */
	private String getResultsAsJSONString(Cursor c) 
	{
		String retValue = null;
		if (c != null) 
		{
			try 
			{
				int availableRows = c.getCount();
				boolean isFirst = c.isFirst();
				mLogger_.debug("Query : getResultsAsJSONString() : isFirst = " + isFirst);
				
				boolean moveToFirst = c.moveToFirst();
				mLogger_.debug("Query : getResultsAsJSONString() : moveToFirst = " + moveToFirst);
				
				JSONObject rowInfo = new JSONObject();
				JSONObject colIndex = new JSONObject();
				JSONArray data = new JSONArray();
				int readRows = 0;
				if(moveToFirst)
				{
					mLogger_.debug("Query : getResultsAsJSONString() : reading result metadata...");
					// Prepare metadata
					String[] columnName = c.getColumnNames();
					int[] columnType = new int[columnName.length];
					int colCounts = c.getColumnCount();
				
					for (int i = 0; i < columnName.length; i++) 
					{
						String colName = columnName[i];
						// Column types are sampled on the first row only and reused for every row,
						// so later rows are read by the first row's types.
						int colType = c.getType(i);
						
						columnType[i] = colType;
						int resultIdx = i + 1;
						
						// A repeated column name overwrites the earlier entry in ColIndex, keeping
						// the last position.
						colIndex.putOpt(colName, "" + resultIdx);
						rowInfo.putOpt("" + resultIdx, "" + colType);
					}
					mLogger_.debug("Query : getResultsAsJSONString() : reading result metadata...done");
					
					Object columnData = null;
					do
					{
						readRows++;
						JSONObject rowData = new JSONObject();
						mLogger_.debug("Query : getResultsAsJSONString() : reading rowData=%d...", readRows);
						String strCol = null;
						for (int j = 1; j <= colCounts; j++) 
						{
							int cIdx = (j-1);
							int colType = columnType[cIdx];;
							columnData = null;
							strCol = "";
							int resultIdx = j;
							switch(colType) 
							{	                  
								case Cursor.FIELD_TYPE_INTEGER:
									// SQL NULL in an integer or float column becomes the text null
									// through string concatenation.
									columnData = c.isNull(cIdx) ? null : (Object) c.getLong(cIdx);
									strCol = columnData + "";
									break;
								case Cursor.FIELD_TYPE_STRING:
									columnData = c.getString(cIdx);
									strCol = columnData + "";
									break;
								case Cursor.FIELD_TYPE_FLOAT:
									columnData = c.isNull(cIdx) ? null : (Object) c.getDouble(cIdx);
									strCol = columnData + "";
									break;
								// A column whose first-row value was NULL is read as a string on
								// every row; if that read throws, the value stays empty.
								case Cursor.FIELD_TYPE_NULL:
									strCol = "";
									try 
									{
										columnData = c.getString(cIdx);
										strCol = columnData + "";
									} 
									catch (Exception e) 
									{
										mLogger_.error("Query : getResultsAsJSONString() : reading null type columnData error : %s", e);
									}
									break;
									
								case Cursor.FIELD_TYPE_BLOB:
									columnData = c.getBlob(cIdx);
									byte[] blob = (byte[])columnData;
									// Blob bytes are decoded with the platform default charset,
									// and a null blob becomes the text null.
									strCol = (blob == null) ? columnData + "" : new String(blob);
									break;
									
								default:
									strCol = "";
									try 
									{
										columnData = c.getString(cIdx);
										strCol = columnData + "";
									} 
									catch (Exception e) 
									{
										mLogger_.error("Query : getResultsAsJSONString() : reading default type columnData error : %s", e);
									}
									break;
							}
							
							// Keys are 1-based positions matching ColIndex and RowInfo, so the
							// second column is stored under 2.
							rowData.put("" + resultIdx, strCol);
						}
						data.put(rowData);
						mLogger_.debug("Query : getResultsAsJSONString() : reading rowData=%d...done", readRows);
		            } while(c.moveToNext());
				}
				
				mLogger_.debug("Query : getResultsAsJSONString() : total available.rows=%d   read.rows=%d", availableRows, readRows);

		        JSONObject results = new JSONObject();
		        results.put("ColIndex", colIndex);
		        results.put("RowInfo", rowInfo);
		        results.put("Data", data);
		        
		        retValue = results.toString();
		        mLogger_.debug("Query : getResultsAsJSONString() : result %s", retValue);
			} 
			catch (Exception e) 
			{
				mLogger_.error("Query : getResultsAsJSONString() : reading result data exception : %s", e);
				mLogger_.error(e);
			}
		}
		return retValue;
	}
	
	/**
	 * Maps internal type codes to java.sql.Types constants; the array codes and any unknown code
	 * give Types.NULL.
	 */
	protected int toSqlType(int type)
	{
		int sqlType = java.sql.Types.NULL;
		switch(type) 
		{
			case TYPE_INTEGER:
				sqlType = java.sql.Types.INTEGER;
				break;
			case TYPE_STRING:
				sqlType = java.sql.Types.VARCHAR;
				break;
			case TYPE_FLOAT:
				sqlType = java.sql.Types.FLOAT;
				break;
			case TYPE_DOUBLE:
				sqlType = java.sql.Types.DOUBLE;
				break;
			case TYPE_BOOLEAN:
				sqlType = java.sql.Types.BOOLEAN;
		    	break;
		    case TYPE_DATE:
		    	sqlType = java.sql.Types.DATE;
		    	break;
		    case TYPE_TIMESTAMP:
		    	sqlType = java.sql.Types.TIMESTAMP;
		    	break;
		    case TYPE_BLOB:
		    	sqlType = java.sql.Types.BLOB;
		    	break;
		    default:
		    	break;
		}
		return sqlType;
	}
	
	/**
	 * Joins the array into comma-separated SQL literals: [1,"2"] as int[] gives 1,2, and
	 * ["a","o'k"] as string[] gives 'a','o''k'. An empty array gives an empty string, and
	 * non-numeric text in an int[] throws NumberFormatException.
	 */
	protected String getString(JSONArray jsonArray, int type)
	{
		StringBuffer buffer = new StringBuffer();
		int length=jsonArray.length();
		for(int i=0;i<length;i++)
		{
			if(i!=0)
			{
				buffer.append(",");
			}
			Object item = jsonArray.opt(i);
			String value = item.toString();
			if(type==TYPE_INTEGER_ARRAY && !(item instanceof Number))
			{
				// Integer array entries are written into the statement as numeric literals
				value = String.valueOf(Long.parseLong(value.trim()));
			}
			if(type==TYPE_STRING_ARRAY)
	        {
	          	buffer.append("'");
	          	// Escape embedded quotes so the value stays a single SQL literal
	          	value = value.replace("'", "''");
	        }
			buffer.append(value);
			if(type==TYPE_STRING_ARRAY)
	        {
	          	buffer.append("'");
	        }
		}
		return buffer.toString();
	}

}
