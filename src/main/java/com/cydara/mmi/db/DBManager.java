package com.cydara.mmi.db;

import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.StringUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Database manager class to fetch database connection
 * 
 */
public final class DBManager {
	/** Singleton instance of the DBManager */
	private static DBManager sInstance_ = null;

	/** Database connection instance */
	private static Map<String, SQLiteDb> sDBsInstance_ = new HashMap<String, SQLiteDb>();

	/** Internal logger for this class */
	private Logger mLogger_ = CuemeLogger.getLogger("com.cydara");

	/**
	 * Private constructor for creating singleton instance. To keep this class a
	 * singleton, constructor is made private and the only way to get the
	 * singleton instance is via the getInstance() static method.
	 */
	private DBManager() {
	}

	private static void loadNativeLibrary() {
	}

	/**
	 * Static method to get singleton instance of this class
	 * 
	 * @return Reference to the singleton instance of this class
	 */
	public synchronized static DBManager getInstance() {
		if (sInstance_ == null) {
			sInstance_ = new DBManager();
		}
		return sInstance_;
	}

	/**
	 * Returns true when no connection is cached for the path as well. Any failure while closing is
	 * swallowed and gives false, and the entry then stays in the cache.
	 */
	public synchronized boolean disconnect(String dbPath, String dbName, Logger logger) throws DBException {
		boolean result = false;
		if (logger == null) {
			logger = mLogger_;
		}
		if (dbName == null) {
			String exep = "DBManager : disconnect() exception dbName is null.";
			logger.debug(exep);
			throw new DBException(exep);
		}
		try {
			String compelteDbPath = DBUtils.getCompelteDbPath(dbPath, dbName);
			SQLiteDb db = sDBsInstance_.get(compelteDbPath);
			if (db != null) {
				db.closeDBConnection(logger);
				// The entry is removed only after the close returns, so a failed close leaves the
				// connection cached.
				sDBsInstance_.remove(compelteDbPath);
				logger.debug("DBManager : disconnect() successfull.");
			}
			result = true;
		} catch (Throwable e) {
		}
		return result;
	}

	/**
	 * Opens the database. If a connection to the same database path
	 * already exists, that connection is reused.
	 * 
	 * @param dbPath
	 *            the path to database
	 * @param dbName
	 *            the name of database
	 * @return SQLite database on successful opening
	 * @throws DBException
	 *             on failure to open database
	 */
	public synchronized Database getDatabase(String dbPath,
			String dbName, String dbPassword, Logger logger)
			throws DBException {
		if(logger==null){
			logger=mLogger_;
		}
		logger.debug("DBManager : getDatabase() : begin : dbName=%s",
				dbName);
		// Null, empty and blank names are rejected before any path is built, because
		// getCompelteDbPath would accept them.
		if (dbName == null || dbName.trim().equals("")) {
			String exep = "DBManager : getDatabase() :  Invalid databse name null/empty.";
			logger.debug(exep);
			throw new DBException("Invalid dbName null/empty.");
		} else if (dbName.equalsIgnoreCase("workbench")
				|| dbName.equalsIgnoreCase("workbench.db")) {
			logger
					.error("DBManager : getDatabase() : Invalid database name 'workbench.db'. This name is reserved.");
			throw new DBException(
					"Invalid database name 'workbench.db', This name is reserved, please use some other db name.");
		}
		boolean connExist_ = false;
		String compelteDbPath = DBUtils.getCompelteDbPath(dbPath, dbName);
		logger.debug(
				"DBManager : getDatabase() : dbName=%s  dbPath=%s",
				dbName, compelteDbPath);
		// The cache is keyed by the joined path from getCompelteDbPath, so "data/" and "data" with
		// the same name share one entry.
		SQLiteDb Db = sDBsInstance_.get(compelteDbPath);
		if (Db != null) {
			connExist_ = true;
		}
		logger
				.debug(
						"DBManager : getDatabase() : databse %s instance is already opened : %b",
						dbName, connExist_);
		// A fresh connection is always opened, even when one is cached, so the password and path
		// are checked on every call.
		SQLiteDb nDatabase = new SQLiteDb(dbPath, dbName, dbPassword, logger);
		logger
				.debug(
						"DBManager : getDatabase() : validating %s connection with credentials...",
						dbName);
		boolean validated = nDatabase.validateConnection(connExist_);
		logger
				.debug(
						"DBManager : getDatabase() : validating %s connection with credentials...done : validated=%s",
						dbName, validated);
		// throws exception in case of improper database password or dbPath.
		if (!validated) {
			throw new DBException(
					"DBManager : failed to open database " + dbName
							+ " reason invalid password/path");
		}
		// The first validated connection for a path is kept; a later one is used only to validate
		// and is then closed.
		if (Db == null) {
			// this is first connection for this dbPath
			Db = nDatabase;
			// cache this
			sDBsInstance_.put(compelteDbPath, nDatabase);
			logger
					.debug(
							"DBManager : getDatabase() : saved %s first connection instance.",
							dbName);
		} else {
			// this means you have sDb instance, with a new connection
			logger
					.debug(
							"DBManager : getDatabase() : closing %s new connection and reusing old connection...",
							dbName);
			nDatabase.closeDBConnection(logger);
			logger
					.debug(
							"DBManager : getDatabase() : closing %s new connection and reusing old connection...done",
							dbName);
		}
		logger.debug("DBManager : getDatabase() : end");
		// Each call returns a new Database wrapper around the shared SQLiteDb, so every wrapper
		// has its own query and statement caches.
		return new Database(Db, logger);
	}

	/**
	 * Only the file's existence is tested; a blank path or an exception gives false.
	 */
	public synchronized boolean checkDatabaseExist(String dbPath) {
		boolean exists = false;
		try {
			if (!StringUtil.isBlankOrNull(dbPath)) {
				File dbFile = new File(dbPath);
				if (dbFile.exists()) {
					exists = true;
				}
			}
		} catch (Exception ex) {
			mLogger_.debug(
					"DBManager : checkDatabaseExist : database=%s  exception=%s",
					dbPath, ex);
		}
		return exists;
	}

	/**
	 * Closes every cached connection and empties the cache. A failure partway stops the loop
	 * before clear(), so the remaining entries stay cached.
	 */
	public synchronized void cleanup(Logger logger) {
		if(logger == null)logger = mLogger_;
		try {
			logger.debug("DBManager : cleanup() : Begin");
			if (sDBsInstance_ != null) {
				Iterator<SQLiteDb> iter = sDBsInstance_.values().iterator();
				while (iter.hasNext()) {
					SQLiteDb val = iter.next();
					// A null logger is passed here rather than the resolved one.
					val.closeDBConnection(null);
				}
				sDBsInstance_.clear();
			}
			logger.debug("DBManager : cleanup() : Done");
		} catch (Throwable ex) {
			logger.debug(
					"DBManager :  unInit()  cleanup() :  throwable exception %s",
					ex.getMessage());
		}
	}
}
