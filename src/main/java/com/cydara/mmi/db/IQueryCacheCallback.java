package com.cydara.mmi.db;

import org.sqlite.database.sqlite.SQLiteStatement;

/**
 * Lets a query parser hand over prepared statements for reuse, keyed by query id. Implementations
 * choose whether a statement already stored under the same id is replaced.
 */
public interface IQueryCacheCallback{
	/**
	 * Adds and the SQLiteStatement reference to the query id provided. This
	 * method is thread safe.
	 * 
	 * @param queryId
	 *            The id of the query
	 * @param objSQLiteStatement
	 *            The SQLiteStatement to be cached
	 */
	void cacheStatement(String queryId,
			SQLiteStatement objSQLiteStatement);
	
	/**
	 * Returns the SQLiteStatement object attached to the queryId. This method
	 * is thread safe.
	 * 
	 * @param queryId
	 *            The id of the query
	 * @return The SQLiteStatement object if the queryId is valid else null
	 */
	SQLiteStatement getStatement(String queryId);
}
