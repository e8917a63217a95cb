package com.cydara.mmi.database;

import com.cydara.cueme.im.IIMComponent;
import com.cydara.cueme.im.IM;
import com.cydara.cueme.im.IMEvent;
import com.cydara.cueme.queue.MessageProcessor;
import com.cydara.cueme.queue.MessageQueue;
import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.db.Database;
import com.cydara.mmi.db.QueryResults;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.IURLHandler;
import com.cydara.mmi.util.JSONUtils;
import com.cydara.mmi.util.NumberUtil;
import com.cydara.mmi.util.StringUtil;
import com.cydara.mmi.util.UrlAgent;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gives an app's pages the application databases. Events are queued and handled one at a time on
 * the queue's thread; replies go to the IM from source "x-db" as "&lt;event&gt;Success" or
 * "&lt;event&gt;Fail". connect makes the named database the current one, which setQueryXML,
 * execute and executeQueries use; processRequest and processBatchRequest name their database in
 * each request.
 */
public class DatabaseComponent implements IIMComponent, MessageProcessor {

	private static final String SOURCE_ID = "x-db";
	private static final String LOGGER_NAME = "com.cydara.mmi.database";

	private static final String SUCCESS = "Success";
	private static final String FAIL = "Fail";

	/**
	 * Events are handled one at a time on this queue's thread, in the order they came.
	 */
	private MessageQueue messageQueue = new MessageQueue(this);
	private IM imHandler;
	private IApplicationContext appContext;
	private Logger logger = null;

	/** Open databases by the name they were connected with. */
	private Hashtable<String, Database> databases = new Hashtable<String, Database>();
	/** Per name, the open mode and query file URL given, so onRestoreState can open them again. */
	private JSONObject connections = new JSONObject();
	private String currentDb = null;

	enum InEventName {
		processRequest,
		processBatchRequest,
		connect,
		disconnect,
		setQueryXML,
		execute,
		executeQueries,
		checkDBExist,
		NONE;

		public static InEventName get(String name) {
			InEventName event;
			try {
				// Unknown names map to NONE; a null name also lands here, because valueOf throws on
				// null.
				event = valueOf(name);
			} catch (Exception ex) {
				event = NONE;
			}
			return event;
		}
	}

	public DatabaseComponent() {
		// The queue runs from construction, before init.
		messageQueue.startRunning();
	}

	public void init(Hashtable<String, Object> initProperties) throws Exception {
		appContext = (IApplicationContext) initProperties.get("appContext");
		// The init properties must hold "appContext".
		logger = appContext.getLogger(LOGGER_NAME);
		logger.debug("DatabaseComponent : init() : done");
	}

	public void imReady() {
		logger.debug("DatabaseComponent : imReady() : arrived");
	}

	public void unInit() throws Exception {
		logger.debug("DatabaseComponent : unInit()");
		cleanup();
	}

	/**
	 * Closes every connected database and stops the queue.
	 */
	private void cleanup() {
		for (Database db : databases.values()) {
			db.closeDBConnection();
		}
		// The open databases go, but connections and currentDb stay as they were, so the saved
		// state still names them.
		databases.clear();
		messageQueue.stopQueue();
	}

	public String getSourceId() {
		return SOURCE_ID;
	}

	public void handleEvent(IMEvent event) {
		messageQueue.addMessageToQueue(event);
	}

	public boolean removeEventListeners() {
		return true;
	}

	public boolean addEventListener(String eventType, String targetId) {
		return true;
	}

	public boolean removeEventListener(String eventType, String targetId) {
		return true;
	}

	public String getBase() {
		return null;
	}

	public void setBase(String base) {
	}

	public void setIMHandler(IM imHandler) {
		this.imHandler = imHandler;
	}

	public void onApplicationForeground() throws Exception {
	}

	public void onApplicationBackground() throws Exception {
	}

	public void onContainerForeground() throws Exception {
	}

	public void onContainerBackground() throws Exception {
	}

	public void clearStateInfo() {
	}

	/**
	 * Saves the connections and the current database; saving stops the queue, as in the other
	 * components.
	 */
	public JSONObject onSaveState() throws Exception {
		JSONObject state = new JSONObject();
		state.put("connections", connections);
		// A null current database is left out of the state.
		state.putOpt("currentDb", currentDb);
		// Cleanup comes after the state is built; it leaves the connections object untouched.
		cleanup();
		return state;
	}

	/**
	 * Opens the saved databases again and reloads their query files.
	 */
	public boolean onRestoreState(Hashtable<String, Object> attributes, JSONObject savedState) throws Exception {
		// The component is initialised again from the attributes that come with the restore.
		init(attributes);
		JSONObject saved = (savedState == null) ? null : savedState.optJSONObject("connections");
		if (saved != null) {
			for (String name : JSONUtils.getKeys(saved)) {
				JSONObject connection = saved.getJSONObject(name);
				// Each connect makes its name current, so currentDb is set again after the loop.
				connect(name, connection.optString("mode", null));
				if (connection.has("queryXML")) {
					// The query file is fetched again from its saved URL.
					loadQueryXML(name, connection.getString("queryXML"));
				}
			}
			currentDb = savedState.optString("currentDb", null);
		}
		return true;
	}

	public int processMessage(Object message) {
		IMEvent event = (IMEvent) message;
		String type = event.getTypeStr();
		String target = event.getTarget();
		Object data = event.getData();
		logger.debug("DatabaseComponent : processMessage() : type=%s target=%s", type, target);
		try {
			// An unknown or null type lands in default: it is logged only and gets no reply.
			switch (InEventName.get(type)) {
			case connect:
				// The data must be a String or null; any other type throws here and is answered
				// with connectFail.
				connect(target, (String) data);
				sendEvent(type + SUCCESS, target, target);
				break;
			case disconnect: {
				// A blank target means the current database. The reply carries the name that was
				// closed.
				String name = StringUtil.isBlankOrNull(target) ? currentDb : target;
				Database db = databases.remove(name);
				if (db == null) {
					throw new Exception("Database is not connected : " + name);
				}
				db.closeDBConnection();
				connections.remove(name);
				if (StringUtil.equals(name, currentDb)) {
					currentDb = null;
				}
				sendEvent(type + SUCCESS, target, name);
				break;
			}
			case setQueryXML:
				loadQueryXML(target, (String) data);
				sendEvent(type + SUCCESS, target, data);
				break;
			case execute:
				// The target is the query id, and the query runs on the current database.
				sendResults(type, target, execute(getDatabase(null), null, target, toJson(data)));
				break;
			case executeQueries: {
				// The queries run in order; the first that fails ends the batch.
				JSONArray queries = toJsonArray(data);
				JSONArray results = new JSONArray();
				Database db = getDatabase(null);
				boolean success = true;
				// For example, if the second of three queries fails, the results hold two entries
				// and the reply is executeQueriesFail.
				for (int i = 0; success && i < queries.length(); i++) {
					JSONObject query = queries.getJSONObject(i);
					JSONObject result = execute(db, query.optString("tid", null), query.getString("queryId"),
							query.optJSONObject("params"));
					results.put(result);
					success = result.getInt("status") == 0;
				}
				sendEvent(type + (success ? SUCCESS : FAIL), target, results);
				break;
			}
			case processRequest:
				processRequest(target, toJson(data));
				break;
			case processBatchRequest: {
				// Each request is answered on its own, as by processRequest.
				JSONArray requests = toJsonArray(data);
				for (int i = 0; i < requests.length(); i++) {
					// A failing request does not stop the others, and each failure gets its own
					// processRequestFail reply.
					try {
						processRequest(target, requests.getJSONObject(i));
					} catch (Exception e) {
						logger.error("DatabaseComponent : processBatchRequest : request %d failed : %s", i, e);
						sendEvent(InEventName.processRequest.name() + FAIL, target, e.getMessage());
					}
				}
				break;
			}
			case checkDBExist:
				// The reply data is the text "true" or "false".
				sendEvent(type + SUCCESS, target, "" + appContext.checkDatabaseExist(target));
				break;
			default:
				logger.error("DatabaseComponent : unknown event : %s", type);
				break;
			}
		} catch (Throwable e) {
			logger.error("DatabaseComponent : %s failed : %s", type, e);
			sendEvent(type + FAIL, target, e.getMessage());
		}
		return 0;
	}

	/**
	 * Opens the named database ("shared:name" for the shared store); data may give the open mode,
	 * as IApplicationContext.getDataBase(name, mode) takes it.
	 */
	private void connect(String name, String mode) throws Exception {
		Database db;
		if (StringUtil.isBlankOrNull(mode)) {
			db = appContext.getDataBase(name);
		} else {
			// OFFLINE_CAPABLE is what getInt is given as the default for this mode text.
			db = appContext.getDataBase(name, NumberUtil.getInt(mode.trim(), IApplicationContext.OFFLINE_CAPABLE));
		}
		databases.put(name, db);
		// A null mode is left out, so the restore opens the database without a mode.
		connections.put(name, new JSONObject().putOpt("mode", mode));
		currentDb = name;
	}

	private Database getDatabase(String name) throws Exception {
		if (StringUtil.isBlankOrNull(name)) {
			name = currentDb;
		}
		// With no name and no current database, this throws.
		Database db = (name == null) ? null : databases.get(name);
		if (db == null) {
			throw new Exception("Database is not connected : " + name);
		}
		return db;
	}

	private void loadQueryXML(String name, String url) throws Exception {
		Database db = getDatabase(name);
		IURLHandler urlHandler = UrlAgent.getUrlHandler(url, appContext, logger);
		try {
			urlHandler.setProcessOutput(false);
			urlHandler.execute();
			db.loadQueryXML(urlHandler.getResponseStream());
			// The URL is recorded only after the file has loaded, so a failed load is not
			// restored.
			connections.getJSONObject(StringUtil.isBlankOrNull(name) ? currentDb : name).put("queryXML", url);
		} finally {
			// The handler is cleaned up even when the load fails.
			urlHandler.cleanup();
		}
	}

	/**
	 * A request is {"db": name (the current database when absent), "queryId", "params", "tid"};
	 * the reply carries the results with the request's tid and queryId.
	 */
	private void processRequest(String target, JSONObject request) throws Exception {
		// A request with no queryId throws a JSONException, which is answered as a Fail.
		JSONObject result = execute(getDatabase(request.optString("db", null)), request.optString("tid", null),
				request.getString("queryId"), request.optJSONObject("params"));
		sendResults(InEventName.processRequest.name(), target, result);
	}

	private JSONObject execute(Database db, String tid, String queryId, JSONObject params) throws Exception {
		QueryResults results = db.executeQuery(tid, queryId, params, false);
		JSONObject json = new JSONObject();
		json.put("status", results.getStatus());
		json.put("updateCount", results.getUpdateCount());
		// A message is added only to a failing result.
		if (results.getStatus() != 0) {
			json.putOpt("message", results.getMessage());
		}
		json.put("hasResults", results.hasResults());
		if (results.getResults() != null) {
			json.put("results", new JSONObject(results.getResults()));
		}
		json.put("queryId", queryId);
		// A null tid is left out of the result.
		json.putOpt("tid", tid);
		return json;
	}

	/** A query whose status is not 0 answers the Fail event with the same JSON. */
	private void sendResults(String type, String target, JSONObject result) throws JSONException {
		sendEvent(type + (result.getInt("status") == 0 ? SUCCESS : FAIL), target, result);
	}

	private JSONObject toJson(Object data) throws JSONException {
		// Null or blank data gives null params.
		if (data == null || data instanceof JSONObject) {
			return (JSONObject) data;
		}
		String text = data.toString();
		return StringUtil.isBlankOrNull(text) ? null : new JSONObject(text);
	}

	private JSONArray toJsonArray(Object data) throws JSONException {
		// Null data throws NullPointerException here, which is answered as a Fail.
		return (data instanceof JSONArray) ? (JSONArray) data : new JSONArray(data.toString());
	}

	private void sendEvent(String type, String target, Object data) {
		// setIMHandler must have been called before any reply is sent.
		imHandler.addEvent(SOURCE_ID, type, target, data);
	}
}
