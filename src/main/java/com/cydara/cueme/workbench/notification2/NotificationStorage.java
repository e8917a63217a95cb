/*
 * Keeps workbench notifications in a local NOTIFICATION.db database whose SQL lives as named
 * queries in notificationQueries.xml. initialize must run first: it opens the database once, loads
 * the queries and creates the table. Every other method uses that shared database handle and runs
 * a query named in the file. Writes encode most fields through NotificationFieldCoder, while reads
 * turn positional result columns into JSON objects through queryNotifications and
 * toNotificationJson. Most methods log failures and return an empty, null or false result instead
 * of throwing, and close drops the handle so a later initialize opens it again.
 */
package com.cydara.cueme.workbench.notification2;

import com.cydara.cueme.workbench.storage.NotificationFieldCoder;
import com.cydara.mmi.db.DBManager;
import com.cydara.mmi.db.Database;
import com.cydara.mmi.db.QueryResults;
import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.JSONUtils;
import com.cydara.mmi.util.PathUtils;
import com.cydara.mmi.util.PropertyReader;
import com.cydara.mmi.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationStorage
{
	private Logger logger = CuemeLogger.getLogger("com.cydara");

	private static final String DB_NAME = "NOTIFICATION.db";
	private static final String QUERY_XML_FILE = "notificationQueries.xml";
	private static final String CREATE_TABLE_QUERY = "createNotificationInfoTable";
	/**
	 * Null until initialize succeeds, and null again after close or a failed initialize. Methods
	 * called while it is null fail inside their try and only log.
	 */
	private Database database = null;
	
	/**
	 * Synchronized so that concurrent callers open the database only once. A second call after
	 * success does nothing and returns true. On failure the handle is reset to null and false is
	 * returned, so a later call retries from scratch.
	 */
	public final synchronized boolean initialize(String key)
	{
		logger.debug("NotificationStorage : initialize() : begin");
		boolean success = true;
		
		if(database == null)
		{
			try
			{
				logger.debug("NotificationStorage : initialize() : initializing...");
				
				String dbKey = key;
					
				// When disable.workbench.database.encryption is true, the key is dropped and the
				// database is opened without one. The property defaults to false.
				if(!PropertyReader.getBooleanProperty("disable.workbench.database.encryption", false))
				{
					logger.debug("NotificationStorage : initialize() : database encryption is enabled.");
				}
				else
				{
					logger.debug("NotificationStorage : initialize() : container is configured to disable workbench database encryption.");
					dbKey = null;
				}
				
				logger.debug("NotificationStorage : initialize() : opening database connection...");					
				database = DBManager.getInstance().getDatabase(PathUtils.getUserDbPath(), DB_NAME, dbKey, logger);
				logger.debug("NotificationStorage : initialize() : opening database...done");		

				logger.debug("NotificationStorage : initialize() : loading query xml...");
				// The queries must load before createTable, which runs the named query
				// createNotificationInfoTable.
				database.loadQueryXML(NotificationStorage.class.getResourceAsStream("/" + QUERY_XML_FILE));
				logger.debug("NotificationStorage : initialize() : loading query xml...done");
						
				logger.debug("NotificationStorage : initialize() : creating tables...");
					
				createTable();
					
				logger.debug("NotificationStorage : initialize() : creating tables...dones");
		
				logger.debug("NotificationStorage : initialize() : initializing...done");
			}
			catch(Exception e)
			{
				logger.error(e);
				database = null;
				logger.error("NotificationStorage : initialize() : initializing...exception %s", e);
				success = false;
			}
		}
		else
		{
        	logger.debug("NotificationStorage : initialize() : Notification.db is already initialized.");
        }
		
		logger.debug("NotificationStorage : initialize() : end");
		return success;
	}

	private void createTable() throws Exception
	{
		logger.debug("NotificationStorage : createTable() : start");

		try
		{
			// Runs each time the database is opened, so the query must also succeed when the table
			// already exists. Its failure makes initialize return false.
			database.executeQuery(null, CREATE_TABLE_QUERY, null, false);
		}
		catch (Exception e)
		{
			logger.error("NotificationStorage : createTable :  exception ", e);
			throw e;
		}

		logger.debug("NotificationStorage : createTable() : end");
	}

	/**
	 * Stored keys differ from the input keys: appName becomes app_name and time becomes
	 * submitted_time. The id and the status A are stored as given, and all other fields are
	 * encoded. Errors, including an uninitialized database, are only logged.
	 */
	public final void insertNotification(JSONObject notification)
	{
		logger.debug("NotificationStorage : insertNotification :: notif : %s", notification);

		try
		{
			JSONObject notificationJson = new JSONObject();		
			notificationJson.put("id", notification.optString("id"));
			notificationJson.put("header", NotificationFieldCoder.encode(notification.optString("header")));
			String appName = NotificationFieldCoder.encode(notification.optString("appName"));
			
			// A blank encoded app name is replaced by the default WorkbenchApplication, so every
			// inserted row has an app name.
			if(StringUtil.isBlankOrNull(appName))
				appName = "WorkbenchApplication";
			
			notificationJson.put("app_name", appName);
			notificationJson.put("submitted_time", NotificationFieldCoder.encode(notification.optString("time")));
			notificationJson.put("type", NotificationFieldCoder.encode(notification.optString("type")));
			notificationJson.put("data", NotificationFieldCoder.encode(notification.optString("data")));
			notificationJson.put("expiry_time", NotificationFieldCoder.encode(notification.optString("expiry_time")));
			notificationJson.put("status", "A");
			
			database.executeQuery(null, "insertNotificationInfo", notificationJson, false);
		}
		catch (Exception e)
		{
			logger.error("NotificationStorage : insertNotification :  exception :: ", e);
		}
				
		logger.debug("NotificationStorage : insertNotification :: completed :: %s", notification);		
	}

	/**
	 * Takes the ids as a JSON array string such as ["n1","n2"], which is passed to the query as an
	 * array under id. Returns false when the string does not parse or the query fails.
	 */
	public final boolean deleteNotificationById(String notificationIdsJSONStr)
	{
		boolean success = true;
		logger.debug("NotificationStorage : deleteNotificationById :: start for id = %s", notificationIdsJSONStr);

		try
		{
			JSONArray ids = new JSONArray(notificationIdsJSONStr);
			
			JSONObject paramJsonObject = new JSONObject();
			paramJsonObject.put("id", ids);
			
			database.executeQuery(null, "deleteNotification", paramJsonObject, false);
		}
		catch (Exception e)
		{
			logger.error("NotificationStorage : deleteNotificationById ::  exception ", e);
			success = false;
		}

		logger.debug("NotificationStorage : deleteNotificationById :: end");

		return success;
	}
	
	/**
	 * Uses the same id format as deleteNotificationById. A malformed string throws JSONException
	 * because parsing sits outside the try, while database errors are only logged.
	 */
	public final void markNotificationAsRead(String notificationIdsJSONStr) throws JSONException
	{
		logger.debug("NotificationStorage : markNotificationAsRead :: start %s", notificationIdsJSONStr);

		JSONArray ids = new JSONArray(notificationIdsJSONStr);
		
		try
		{
			JSONObject paramJsonObject = new JSONObject();
			paramJsonObject.put("id", ids);
			
			database.executeQuery(null, "markNotificationAsRead", paramJsonObject, false);
		}
		catch (Exception e)
		{
			logger.error("NotificationStorage : markNotificationAsRead :  exception ", e);
		}

		logger.debug("NotificationStorage : markNotificationAsRead :: end");
	}
	
	/**
	 * Selects the unread ids before marking them, so the result lists what this call changed. The
	 * result is null if the select failed and empty when nothing was unread. If only the update
	 * fails, the ids are still returned.
	 */
	public final JSONArray markAllNotificationAsRead(String appName)
	{
		logger.debug("NotificationStorage : markAllNotificationAsRead :: start ");
		JSONArray ids = null;

		try
		{
			JSONObject paramJsonObject = new JSONObject();
			paramJsonObject.put("app_name", appName);

			QueryResults queryResults = database.executeQuery(null, "selectAllUnreadNotificationIds", paramJsonObject, false);
			ids = extractIds(queryResults);
			
			queryResults = database.executeQuery(null, "markAllNotificationAsRead", paramJsonObject, false);
		}
		catch (Exception e)
		{
			logger.error("NotificationStorage : markAllNotificationAsRead :  exception ", e);
		}

		logger.debug("NotificationStorage : markAllNotificationAsRead :: end. %s",  ids);

		return ids;
	}
	
	/**
	 * Same two-step pattern as markAllNotificationAsRead: ids are read first and the rows deleted
	 * afterwards, so the caller learns which notifications went away.
	 */
	public final JSONArray deleteAllNotifications(String appName)
	{
		logger.debug("NotificationStorage : deleteAllNotifications :: start ");
		JSONArray ids = null;

		try
		{
			JSONObject paramJsonObject = new JSONObject();
			paramJsonObject.put("app_name", appName);

			QueryResults queryResults = database.executeQuery(null, "selectAllNotificationIds", paramJsonObject, false);
			ids = extractIds(queryResults);
			
			queryResults = database.executeQuery(null, "deleteAllNotifications", paramJsonObject, false);
		}
		catch (Exception e)
		{
			logger.error("NotificationStorage : deleteAllNotifications :  exception ", e);
		}

		logger.debug("NotificationStorage : deleteAllNotifications :: end. notificationData = %s",  ids);

		return ids;
	}
	
	public final JSONArray getNotificationsByAppName(String appName, String filter)
	{
		JSONArray notificationData = new JSONArray();
		
		logger.debug("NotificationStorage : getNotificationsByAppName :: start : %s", appName);					

		try
		{
			JSONObject paramJSON = new JSONObject();
			paramJSON.put("app_name", appName);
			
			String queryName;

			// A filter of U, in any case, picks the unread-only query, and every other value reads
			// all notifications for the app. A null filter throws inside the try and yields an
			// empty array.
			if (filter.equalsIgnoreCase("U"))
			{
				queryName = "getNotificationByAppName";	
			}
			else
			{
				queryName = "getAllNotificationByAppName";
			}

			notificationData = queryNotifications(queryName, paramJSON, true);
		}
		catch (Exception e)
		{
			logger.error("NotificationStorage : getNotificationsByAppName :  exception ", e);
		}
		
		logger.debug("NotificationStorage : getNotificationsByAppName :: end :: %s", notificationData);
					
		return notificationData;
	}

	/**
	 * Unlike the delete and mark methods, ids arrive comma separated: "n1,n2" becomes ["n1","n2"].
	 * Spaces are kept, so "n1, n2" yields " n2". Results are limited to the given app name.
	 */
	public final JSONArray getNotificationsByIds(String appName, String idsStr)
	{
		JSONArray notificationData = new JSONArray();
		
		logger.debug("NotificationStorage : getNotificationsByIds :: start : %s", appName);					

		try
		{
			String[] ids = idsStr.split(",");
			JSONArray idsJsonArray = new JSONArray();
			
			for(int i=0; i<ids.length; i++)
				idsJsonArray.put(ids[i]);
			
			JSONObject paramJSON = new JSONObject();
			paramJSON.put("id", idsJsonArray);
			paramJSON.put("app_name", appName);
			String queryName = "getNotificationById";
			
			notificationData = queryNotifications(queryName, paramJSON, true);
		}
		catch (Exception e)
		{
			logger.error("NotificationStorage : getNotificationsByAppName :  exception ", e);
		}
		
		logger.debug("NotificationStorage : getNotificationsByAppName :: end :: %s", notificationData);
					
		return notificationData;
	}

	private JSONArray getNotificationInfo()
	{
		// Reads every row the named query returns, with the data column included and no
		// parameters.
		return queryNotifications("getNotificationInfo", new JSONObject(), true);
	}

	/**
	 * Summary rows carry no data column, so fullData is false and expiryDate is read from column
	 * 6.
	 */
	public final JSONArray getNonWBNotificationSummary()
	{
		return queryNotifications("getNonWBNotificationSummary", new JSONObject(), false);
	}
	
	/**
	 * fullData must match the columns the named query returns. When fullData is true, data is read
	 * from column 6 and expiry from column 7. Any failure, including a row missing a column, drops
	 * to the catch and returns the rows converted so far, or an empty array.
	 */
	public final JSONArray queryNotifications(String queryName, JSONObject paramJSON, boolean fullData)
	{
		JSONArray notificationData = new JSONArray();
		
		logger.debug("NotificationStorage : getNotifications :: start :: %s", queryName);					

		try
		{			
			QueryResults queryResults = database.executeQuery(null, queryName, paramJSON, false);

			JSONArray notification = extractResultData(queryResults);
			
			if(JSONUtils.isNotEmpty(notification))
			{
				for(int i = 0; i < notification.length(); i++)
				{
					JSONObject fields = notification.getJSONObject(i);
					JSONObject visJson = toNotificationJson(fields, fullData);
					
					notificationData.put(visJson);
				}
			}
		}
		catch (Exception e)
		{
			logger.error("NotificationStorage : getNotifications :  exception ", e);
		}
		
		logger.debug("NotificationStorage : getNotifications :: end :: %s", queryName);
					
		return notificationData;
	}
	
	// result columns are keyed by their 1-based position; "data" is only present when hasData is set
	private static JSONObject toNotificationJson(JSONObject fields, boolean hasData) throws JSONException
	{
		JSONObject obj = new JSONObject();
		obj.put("id",        fields.getString(1 + ""));
		obj.put("time",      fields.getString(2 + ""));
		obj.put("header",    fields.getString(3 + ""));
		obj.put("appName",   fields.getString(4 + ""));
		obj.put("type",      fields.getString(5 + ""));
		
		// Example: with hasData, data comes from column 6 and expiry from column 7. Without it,
		// expiry comes from column 6.
		int fieldIdx = 6;
		
		if (hasData)
		{
			obj.put("data",  fields.getString("" + fieldIdx++));
		}
		
		// Returned under expiryDate, not the expiry_time key used when inserting.
		obj.put("expiryDate",      fields.getString("" + fieldIdx++));

		return obj;
	}
	
	/**
	 * Only clears the handle. A later initialize fetches the database again through DBManager.
	 */
	public final void close()
	{
		logger.debug("NotificationStorage : cleanup. Clearing Database handle. ");
		database = null;
	}

	/**
	 * Requires an initialized database. After close, the null handle makes this call throw.
	 */
	public final void changePassword(String newPassword) throws Exception
	{
		database.changePassword(newPassword);
	}
	
	/**
	 * Returns null when there are no results. Otherwise the results string is parsed as JSON and
	 * its Data array of rows is returned. Callers check the array with JSONUtils.isNotEmpty before
	 * reading it.
	 */
	private JSONArray extractResultData(QueryResults queryResults) throws JSONException
	{
		JSONArray queryResultDataArray = null;
		
		if (queryResults != null && queryResults.hasResults())
		{
			JSONObject result = new JSONObject(queryResults.getResults());
			queryResultDataArray = result.getJSONArray("Data");
		}

		return queryResultDataArray;
	}

	/**
	 * Takes column 1 of each row as the id, so the select queries must put the id first. Never
	 * returns null: no rows give an empty array.
	 */
	private JSONArray extractIds(QueryResults queryResults) throws JSONException
	{
		JSONArray ids = new JSONArray();
		
		JSONArray mobileNumberArray = extractResultData(queryResults);

		if(JSONUtils.isNotEmpty(mobileNumberArray))
		{
			for(int i = 0; i < mobileNumberArray.length(); i++)
			{
				JSONObject json = mobileNumberArray.getJSONObject(i);
				ids.put(json.getString("1"));
			}
		}
		
		return ids;
	}
}
