package com.cydara.cueme.workbench.storage;

import com.cydara.cueme.workbench.install.InstallationManager;
import com.cydara.cueme.workbench.service.WorkbenchService;
import com.cydara.mmi.db.QueryResults;
import com.cydara.mmi.db.WorkbenchDB;
import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.Base64;
import com.cydara.mmi.util.JSONUtils;
import com.cydara.mmi.util.MapUtils;
import com.cydara.mmi.util.PlatformService;
import com.cydara.mmi.util.PropertyReader;
import com.cydara.mmi.util.RandomStringUtils;
import com.cydara.mmi.util.StringUtil;
import com.cydara.mmi.util.VersionUtils;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one database handle and one update-check snapshot per instance, and every caller shares
 * both, so each new checkForUpdates replaces the snapshot that the getters and applyUserChoice
 * read.
 */
public class WorkbenchStorage {

	/**
	 * Key in updateStatus under which checkForUpdates stores the compPatch descriptors of the
	 * offered components, which getPatchesToApply later expands into temp patch rows.
	 */
	private static final String COMP_PATCHES_KEY = "compPatches";

	/**
	 * Transaction-control statements passed straight to database.exec; every BEGIN issued here is
	 * followed by a COMMIT or a ROLLBACK on every path, as initialize and checkForUpdates show.
	 */
	private static final String BEGIN_TX = "BEGIN";

	private static final String COMMIT_TX = "COMMIT";

	private static final String ROLLBACK_TX = "ROLLBACK";

	private Logger logger = CuemeLogger.getLogger("com.cydara");

	/**
	 * Classpath resource that holds the named queries; initialize puts a leading slash in front of
	 * it so it resolves from the classpath root rather than from this class's package.
	 */
	private static String queriesXmlPath = "queries.xml";

	/**
	 * These strings are query names in queries.xml, not SQL text; the create-table names run in a
	 * fixed order in initialize and createTables.
	 */
	private static String createAppInfoTableQuery = "createAppInfoTable";

	private static String createAppAddlInfoTableQuery = "createAppAddlInfoTable";

	private static String createUserAppsTableQuery = "createUserAppsTable";

	private static String createAppCompTableQuery = "createAppCompTable";

	private static String createCompInfoTableQuery = "createCompInfoTable";

	private static String createUserInfoTableQuery = "createUserInfoTable";

	private static String createWorkbenchInfoTableQuery = "createWorkbenchInfoTable";

	private static String createLoginInfoTableQuery = "createLoginInfoTable";

	private static String createPatchInfoTableQuery = "createPatchInfoTable";

	private static String createPatchFileInfoTableQuery = "createPatchFileInfoTable";

	private static String createUserAppDataTableQuery = "createUserAppDataTable";

	private static String createSecuredResourcesTableQuery = "createSecuredResourcesTable";

	private static String createUserCompTableQuery = "createUserCompTable";

	private static String createAppCompStateTableQuery = "createAppCompStateTable";

	private static String createEventLogTableQuery = "createEventLogTable";

	private static String createUserPropsTableQuery = "createUserPropsTable";

	private static String createTempAppTableQuery = "createTempAppTable";

	private static String createTempCompTableQuery = "createTempCompTable";

	/**
	 * The clear-temp names empty the staging tables that checkForUpdates and getPatchesToApply
	 * fill, so rows from one update check never carry over into the next one.
	 */
	private static String clearTempAppTableQuery = "clearTempAppTable";

	private static String clearTempCompTableQuery = "clearTempCompTable";

	private static String createTempPatchInfoTableQuery = "createTempPatchInfoTable";

	private static String clearTempPatchTableQuery = "clearTempPatchTable";

	/**
	 * Snapshot of the last update check with the keys apps, comps and compPatches. It is null
	 * until checkForUpdates or resetUpdateStatus assigns it, so getCompUpdates, getAppUpdates and
	 * applyUserChoice throw NullPointerException if called first, while getPatchesToApply,
	 * getSelectedAppsJson and getUpdateEntry catch that case or check for it.
	 */
	private JSONObject updateStatus = null;

	/**
	 * Null until initialize succeeds, and set back to null when it fails; executeQuery treats null
	 * as not ready and returns null, while the synchronized (database) blocks throw
	 * NullPointerException on it.
	 */
	private WorkbenchDB database = null;

	/**
	 * Keys of the app and component update lists inside updateStatus; getSelectedAppsJson spells
	 * the apps key as a literal with the same text.
	 */
	private static final String APPS_KEY = "apps";

	private static final String COMPS_KEY = "comps";

	/**
	 * Idempotent: once database is set, a later call only logs and returns true, and the
	 * synchronized modifier keeps two threads from both building a handle. The authKey goes to
	 * WorkbenchDB, or is replaced by null when the property disable.workbench.database.encryption
	 * is true. On any failure it rolls back the open transaction, drops the handle so a later call
	 * starts over, and returns false instead of throwing.
	 */
	public final synchronized boolean initialize(String authKey) {
		boolean isInitialized = false;
		try {
			if(database == null) {
				if(PropertyReader.getBooleanProperty("disable.workbench.database.encryption",
						false))
					authKey = null;
				database = new WorkbenchDB(authKey);
				// The query names used below only resolve after this load, so no statement can run
				// before it.
				database.loadQueryXML(WorkbenchStorage.class.getResourceAsStream("/" +queriesXmlPath));
				// All tables are created in one transaction, so a failure partway lets the outer
				// catch roll back the tables already created.
				beginTransaction();
				logger.debug("WorkbenchStorage : createTable :: start");
				try {
					executeQuery(null, createWorkbenchInfoTableQuery, null,false);
					executeQuery(null, createUserInfoTableQuery, null,false);
					executeQuery(null, createCompInfoTableQuery, null,false);
					executeQuery(null, createAppInfoTableQuery, null,false);           
					executeQuery(null, createAppAddlInfoTableQuery, null,false);           
					executeQuery(null, createUserAppsTableQuery, null,false);
					executeQuery(null, createAppCompTableQuery, null,false);
					executeQuery(null, createLoginInfoTableQuery, null,false);
					executeQuery(null, createPatchInfoTableQuery, null,false);
					executeQuery(null, createPatchFileInfoTableQuery, null,false);
					executeQuery(null, createUserAppDataTableQuery, null, false);
					executeQuery(null, createSecuredResourcesTableQuery, null,false);
					executeQuery(null, createUserCompTableQuery, null,false);
					executeQuery(null, createAppCompStateTableQuery, null,false);
					executeQuery(null, createTempPatchInfoTableQuery, null,false);
					executeQuery(null, createTempCompTableQuery, null,false);
					executeQuery(null, createTempAppTableQuery, null,false);
					executeQuery(null, createEventLogTableQuery, null,false);
					executeQuery(null, createUserPropsTableQuery, null,false);
				}catch(Exception e) {

					logger.error("WorkbenchDBAccess : createTables ::  exception ",e);
					// Rethrown so that the outer catch performs the rollback and clears database;
					// the compiler accepts it without a throws clause because the try body
					// declares no checked exception.
					throw e;
				}
				logger.debug("WorkbenchStorage : createTables :: end");
				commitTransaction();
			}else {
				logger.debug("WorkbenchDB : already initialized.");
			}
			isInitialized = true;
			logger.debug("WorkbenchStorage : constructor :: end");
		} catch (Exception e) {        	
			try {
				logger.debug("WorkbenchStorage : transactionRollback() : begin");
				if(database != null) {
					// Issues the rollback directly; an error from it is only logged, so the
					// original failure is still reported and the handle is still cleared.
					database.exec(ROLLBACK_TX);
				}
			} catch (Exception ae) {
				logger.error("WorkbenchStorage : transactionRollback() : exception %s", ae);
			} 
			logger.debug("WorkbenchStorage : transactionRollback() : end");

			// Cleared so that the next initialize call builds a new handle and runs table creation
			// again, instead of taking the already-initialized branch.
			database = null;
			logger.error("WorkbenchStorage : initialize() : Workbench DB initialization Failed. exception %s", e);                      
		}

		return isInitialized;
	}

	/**
	 * Like commitTransaction and rollbackTransaction, this does nothing while database is null and
	 * logs a failed statement instead of throwing, so the caller carries on without knowing
	 * whether the transaction started.
	 */
	private void beginTransaction() {
		try {
			logger.debug("WorkbenchStorage : transactionBegin() : begin");
			if(database != null) {
				database.exec(BEGIN_TX);
			}
		} catch (Exception e) {
			logger.error("WorkbenchStorage : transactionBegin() : exception %s", e);
		}
		logger.debug("WorkbenchStorage : transactionBegin() : end");
	}

	private void commitTransaction() {
		try {
			logger.debug("WorkbenchStorage : transactionCommit() : begin");
			if(database != null) {
				database.exec(COMMIT_TX);
			}
		} catch (Exception e) {
			logger.error("WorkbenchStorage : transactionCommit() : exception %s", e);
		}
		logger.debug("WorkbenchStorage : transactionCommit() : end");
	}

	private void rollbackTransaction() {
		try {
			logger.debug("WorkbenchStorage : transactionRollback() : begin");
			if(database != null) {
				database.exec(ROLLBACK_TX);
			}
		} catch (Exception e) {
			logger.error("WorkbenchStorage : transactionRollback() : exception %s", e);
		}
		logger.debug("WorkbenchStorage : transactionRollback() : end");
	}

	// Returns null while the database is not initialized.
	@SneakyThrows
	private QueryResults executeQuery(String source, String queryName, JSONObject params, boolean isRowDependencyRequired) {
		// @SneakyThrows lets the checked exceptions of WorkbenchDB.executeQuery pass undeclared,
		// so methods without their own catch, such as the patch-file and secured-resource deletes,
		// hand them to their callers; callers that call hasResults on the result without a null
		// check get a NullPointerException before initialize.
		QueryResults queryResults = null;
		if(database != null) {
			logger.debug("mdatabase "+database);
			queryResults = database.executeQuery(null, queryName, params, isRowDependencyRequired);
		}
		return queryResults;
	}

	/**
	 * Runs the same create-table query names in the same order as initialize, but issues no BEGIN
	 * or COMMIT itself, so each statement runs in whatever transaction state the connection is
	 * already in.
	 */
	private void createTables() {
		logger.debug("WorkbenchStorage : createTable :: start");
		try {
			executeQuery(null, createWorkbenchInfoTableQuery, null,false);
			executeQuery(null, createUserInfoTableQuery, null,false);
			executeQuery(null, createCompInfoTableQuery, null,false);
			executeQuery(null, createAppInfoTableQuery, null,false);           
			executeQuery(null, createAppAddlInfoTableQuery, null,false);           
			executeQuery(null, createUserAppsTableQuery, null,false);
			executeQuery(null, createAppCompTableQuery, null,false);
			executeQuery(null, createLoginInfoTableQuery, null,false);
			executeQuery(null, createPatchInfoTableQuery, null,false);
			executeQuery(null, createPatchFileInfoTableQuery, null,false);
			executeQuery(null, createUserAppDataTableQuery, null, false);
			executeQuery(null, createSecuredResourcesTableQuery, null,false);
			executeQuery(null, createUserCompTableQuery, null,false);
			executeQuery(null, createAppCompStateTableQuery, null,false);
			executeQuery(null, createTempPatchInfoTableQuery, null,false);
			executeQuery(null, createTempCompTableQuery, null,false);
			executeQuery(null, createTempAppTableQuery, null,false);
			executeQuery(null, createEventLogTableQuery, null,false);
			executeQuery(null, createUserPropsTableQuery, null,false);
		}catch(Exception e) {

			logger.error("WorkbenchDBAccess : createTables ::  exception ",e);
			// Allowed without a throws clause by precise rethrow, since executeQuery declares no
			// checked exceptions; the exception reaches the caller as it was.
			throw e;
		}
		logger.debug("WorkbenchStorage : createTables :: end");
	}


	/**
	 * Starts a fresh update cycle: when a user is given it rebuilds that user's component rows,
	 * then replaces updateStatus with an empty object and empties the three temp tables in one
	 * transaction. checkForUpdates calls it with null, so its staging inserts begin from empty
	 * tables.
	 */
	public final void resetUpdateStatus(String userId) {
		logger.debug("WorkbenchStorage : resetUpdateStatus :: start");
		try {
			if(userId != null) {
				updateUserCompAssociation(userId);
			}
			// Assigned before the temp tables are cleared, so even if clearing fails, the getters
			// see an empty snapshot rather than the lists from the previous check.
			updateStatus = new JSONObject();
			// A transaction holds the one connection for its thread, so it also holds the database's
			// lock: a query from another thread waiting for the connection inside it would deadlock.
			synchronized (database) {
				beginTransaction();
				executeQuery(null, clearTempAppTableQuery, null, true);
				executeQuery(null, clearTempCompTableQuery, null, true);
				executeQuery(null, clearTempPatchTableQuery, null, true);
				commitTransaction();
			}
		}catch(Exception e) {

			logger.error("WorkbenchDBAccess : resetUpdateStatus ::  exception ",e);
			// Commits rather than rolls back, so the transaction begun above is closed either way
			// and the clears that did succeed stay applied.
			commitTransaction();
		}
		logger.debug("WorkbenchStorage : resetUpdateStatus :: end");
	}


	/**
	 * Takes the package descriptors offered to the client, each with name and version and
	 * optionally isApplication, components, compPatch and addl_info. It stages apps and components
	 * in the temp tables inside one transaction, then turns the query results into update lists,
	 * filters component downgrades for a known user, tags apps with the components they change,
	 * and stores everything in updateStatus. Only the app list is returned; components and patches
	 * are read later through the getters.
	 */
	public final JSONArray checkForUpdates(JSONArray packageInfo, String userId) throws JSONException {
		logger.debug("WorkbenchStorage: checkForUpdates :: start");

		JSONArray clientApps = new JSONArray();
		JSONArray clientComps = new JSONArray();
		JSONArray compPatches = new JSONArray();
		boolean wbResourceModule = false;
		JSONObject wbResourceModObj = null;
		resetUpdateStatus(null);
		synchronized (database) {
			beginTransaction();
			try {

				// getString on name or version throws JSONException for a descriptor that lacks
				// either key, and the Throwable catch below turns that into a rollback of every
				// row staged so far.
				for(int i = 0 ; i< packageInfo.length(); i++ ) {
					JSONObject pkgObj = packageInfo.getJSONObject(i);
					logger.debug("WorkbenchStorage: checkForUpdates :: update obj %s", pkgObj);
					JSONObject tempObj = new JSONObject();
					tempObj.put("name", pkgObj.getString("name"));
					tempObj.put("version", pkgObj.getString("version"));
					if(pkgObj.optBoolean("isApplication")) {
						//Validate workbenchapplication
						if(pkgObj.getString("name").equals("WorkbenchApplication")) {
							boolean containsWorkbenchComp = false;
							JSONArray comps = pkgObj.getJSONArray("components");
							for(int j= 0 ; j < comps.length(); j++) {
								// comps.get returns an Object, and equals matches only a String
								// entry with exactly that text.
								if(comps.get(j).equals("WorkbenchComponent")) {
									containsWorkbenchComp = true;
									break;
								}
							}
							if(!containsWorkbenchComp) {
								logger.debug("WorkbenchStorage: checkForUpdates :: WorkbenchApplication is not allowed for Update,Since WorkbenchComp is missing");
								continue;
							}
						}
						clientApps.put(pkgObj);
						// The temp row holds only name and version; the full descriptor stays in
						// clientApps so that updateAppStatus can merge it back by name.
						executeQuery(null, "insertTempAppEntry", tempObj, false);
					}else {

						//Extract comps details for VERSION
						if(pkgObj.opt("compPatch") != null){
							JSONObject compPatch = new JSONObject();
							compPatch.put("name", pkgObj.getString("name"));
							compPatch.put("version", pkgObj.getString("version"));
							compPatch.put("compPatch", pkgObj.opt("compPatch"));
							compPatches.put(compPatch);
						}
						// WorkbenchResource is set aside until every package has been seen,
						// because whether it is staged depends on WorkbenchApplication having
						// passed its own check.
						if(pkgObj.getString("name").equals("WorkbenchResource")) {
							wbResourceModule = true;
							wbResourceModObj = pkgObj;
						} else {
							clientComps.put(pkgObj);
							tempObj.put("addl_info", pkgObj.optString("addl_info"));
							executeQuery(null, "insertTempCompEntry", tempObj, false);
						}
					}
				}
				// Example: WorkbenchApplication with WorkbenchComponent plus WorkbenchResource
				// stages both; if the application lacked WorkbenchComponent it was skipped above,
				// clientApps holds no WorkbenchApplication, and the resource is dropped as well.
				if(wbResourceModule) { 
					//Add WorkbenchResource only if Workbench Application is there

					boolean containsWorkbenchApplication = false;
					for(int i = 0; i < clientApps.length(); i++) {
						JSONObject workbenchapp = clientApps.getJSONObject(i);
						if(workbenchapp.getString("name").equals("WorkbenchApplication")) {
							containsWorkbenchApplication = true;
							break;
						}
					}
					if(!containsWorkbenchApplication) {
						logger.debug("WorkbenchStorage: checkForUpdates :: WorkbenchResource is not allowed for Update,since WorkbenchApplication is not allowed to update");
					} else {

						try {                    
							// A failure while staging the resource is only logged, so it does not
							// roll back the rows staged for the other packages.
							clientComps.put(wbResourceModObj);
							JSONObject tempObj = new JSONObject();
							tempObj.put("name", wbResourceModObj.getString("name"));
							tempObj.put("version", wbResourceModObj.getString("version"));
							tempObj.put("addl_info", wbResourceModObj.optString("addl_info"));                    
							executeQuery(null, "insertTempCompEntry", tempObj, false);
						} catch (Exception e) {
							logger.error("ERROR : Adding WB Comp to temp table failed. Reason :", e);
						}
					}
				}

			} catch (Throwable e) {
				// no transaction is left open for the next one to fail on
				rollbackTransaction();
				// Rethrown unchanged after the rollback: the declared JSONException passes
				// through, and unchecked exceptions and errors propagate as they are.
				throw e;
			}
			commitTransaction();
		}

		logger.debug("WorkbenchStorage: checkForUpdates :: updateComps %s",clientComps);
		// Components are resolved first because markChangedComponents needs the final component
		// list to annotate each app.
		JSONArray updateComps = updateCompStatus(clientComps);
		logger.debug("WorkbenchStorage: checkForUpdates :: updateCompStatus %s",updateComps);
		// A null userId selects the prepackage query in updateAppStatus; an empty string takes the
		// per-user path there, but the downgrade filter below is skipped for blank ids.
		JSONArray updateApps = updateAppStatus(clientApps, userId);
		if(StringUtil.isNotBlank(userId))
			updateComps = filterComponentUpdates(userId, updateComps);
		logger.debug("checkForUpdates :: updateCompss %s",updateComps);                   
		updateApps = markChangedComponents(updateApps, NotificationFieldCoder.toNameSet(updateComps));
		logger.debug("checkForUpdates :: updateApps %s",updateApps);
		// A new object replaces the empty one from resetUpdateStatus; compPatches holds every
		// descriptor that carried compPatch, including ones whose component has no update.
		updateStatus = new JSONObject();
		updateStatus.put(APPS_KEY, updateApps);
		updateStatus.put(COMPS_KEY, updateComps);                    
		updateStatus.put(COMP_PATCHES_KEY, compPatches);
		logger.debug("checkForUpdates: updateStatus: %s", updateStatus.toString());
		logger.debug("WorkbenchStorage: checkForUpdates :: end");

		return updateApps;
	}

	/**
	 * Reflects any narrowing by applyUserChoice, which reduces comps to the components of the
	 * chosen apps; after a bare resetUpdateStatus it returns null.
	 */
	public final JSONArray getCompUpdates() {
		return updateStatus.optJSONArray(COMPS_KEY);
	}    


	/**
	 * When applyUserChoice applies all updates, the userSelected flags it sets land on these same
	 * objects, so they show up in what this returns.
	 */
	public final JSONArray getAppUpdates() {
		return updateStatus.optJSONArray(APPS_KEY);
	}    


	public final JSONObject getPatchesToApply() {
		logger.debug("WorkbenchStorage : updatePatchStatus : start");
		JSONObject updatePatch = null;
		try {
			// get throws JSONException when compPatches is absent, for example after
			// resetUpdateStatus alone, and the catch then makes the method return null.
			JSONArray compPatchTable = (JSONArray)updateStatus.get(COMP_PATCHES_KEY);
			logger.debug("WorkbenchStorage : updatePatchStatus : compPatchTable from updateStatus %s",compPatchTable);

			for(int i = 0; i < compPatchTable.length(); i++) {
				//Add to DB. 
				JSONObject patchData = compPatchTable.getJSONObject(i);
				logger.debug("WorkbenchStorage : updatePatchStatus :: patchData  %s",patchData);
				String compName = patchData.optString("name");
				String compVersion = patchData.optString("version");
				List pathcListForComp = (List)patchData.opt("compPatch");
				logger.debug("updatePatchStatus :: pathcListForCompFromXML %s",pathcListForComp);
				// Every patch entry needs patchVersion, url and size; addPatchTempEntry throws on
				// a missing one, which ends the whole method through the catch while the rows
				// already inserted remain.
				for(int j =0; j < pathcListForComp.size(); j++ ) {
					JSONObject patch = (JSONObject)pathcListForComp.get(j);
					addPatchTempEntry(compName,compVersion,patch);
				}
			}
			// Runs only after every descriptor has been staged, so the result covers all of them;
			// an empty params object is passed.
			JSONArray appData =  NotificationFieldCoder.toRows(executeQuery(null, "getPatchUpdate", new JSONObject(), true));
			logger.debug("updatePatchStatus :: appData  %s", appData);    		
			if(JSONUtils.isNotEmpty(appData)) {
				updatePatch = new JSONObject();
				List installPatchesArray = new ArrayList<>(), uninstallPatchesArray = new ArrayList<>();
				for(int i=0; i<appData.length(); i++) {
					JSONObject row = appData.getJSONObject(i);
					JSONObject updatePatchObj = NotificationFieldCoder.toPatchInfo(row);
					logger.debug("WorkbenchStorage : updatePatchStatus : patch obj = %s", row);
					if(row.getString("5").equalsIgnoreCase("I")) {
						installPatchesArray.add(updatePatchObj);
					} else {
						uninstallPatchesArray.add(updatePatchObj);
					}
				}     		
				updatePatch.put("install", installPatchesArray);
				updatePatch.put("delete", uninstallPatchesArray);
			} else {
				updatePatch = null;
			}
		}catch(Exception e) {
			logger.error(e);
		}
		logger.debug("WorkbenchStorage :updatePatchStatus :: end :: patchToApply  %s", updatePatch);
		return updatePatch;
	}


	/**
	 * Looks up the component id by name for each patch; for an unknown component the id is null,
	 * and JSONObject.put then leaves comp_id out of data. filesModified starts empty here, while
	 * insertCompPatchEntry fills it from its caller's list.
	 */
	private void addPatchTempEntry(String compName, String compVersion,JSONObject patch) throws JSONException {
		logger.debug("WorkbenchStorage : addPatchTempTableEntry() : start");
		JSONObject data = new JSONObject();
		data.put("comp_id", getCompId(compName));
		data.put("compVersion", compVersion);
		data.put("patchVersion", patch.getString("patchVersion"));
		data.put("patchUrl", patch.getString("url"));
		data.put("size", patch.getString("size"));
		data.put("filesModified", "");
		logger.debug("updatePatchStatus :: patchTempEntry  %s", data);
		executeQuery(null, "insertTempCompPatchEntry", data, false);
		logger.debug("WorkbenchStorage : addPatchTempTableEntry() : end");
	}


	/**
	 * Each getAddlInfoUpdate row gives name, version and addl_info in columns 1 to 3, applied one
	 * row at a time through updateAddlInfo. No transaction is used, so a failure partway leaves
	 * the earlier rows updated and stops the loop.
	 */
	public final void updateAddlInfoStatus(){
		logger.debug("WorkbenchStorage : updateAddlInfoStatus : start");
		try {       	    
			JSONArray appData =  NotificationFieldCoder.toRows(executeQuery(null, "getAddlInfoUpdate", new JSONObject(), true));    		
			if(JSONUtils.isNotEmpty(appData)) {
				for(int i=0; i<appData.length(); i++) {
					JSONObject row = appData.getJSONObject(i);
					JSONObject data = new JSONObject();
					data.put("name", row.getString("1"));
					data.put("version", row.getString("2"));
					data.put("addl_info", row.getString("3"));
					logger.debug("updateAddlInfo :: addlInfo entry  %s", data);
					executeQuery(null, "updateAddlInfo", data, false);
				}
			}
		} catch(Exception e) {
			logger.error(e);
		}     	
		logger.debug("WorkbenchStorage :updateAddlInfoStatus :: end ");
	}

	/**
	 * The file name is supplied twice, as file_name and same_file_name, and compVersion goes in as
	 * patchVersion. Only the first value of the first column is returned, or null when nothing
	 * matches.
	 */
	public final String getPreviousPatchForFile(String fileName, String compVersion) throws JSONException {
		String previousPatchForFile = null;
		logger.debug("WorkbenchStorage : getPreviousPatchForFile() : start");

		JSONObject fileName_compVersion = new JSONObject();
		fileName_compVersion.put("file_name", fileName);
		fileName_compVersion.put("patchVersion", compVersion);
		fileName_compVersion.put("same_file_name", fileName);
		JSONArray patchForFile = NotificationFieldCoder.toFirstColumn(executeQuery(null, "getPreviousPatchForFile", fileName_compVersion, false));
		logger.debug("WorkbenchStorage : getPreviousPatchForFile() : Data %s", patchForFile);
		if(JSONUtils.isNotEmpty(patchForFile)) {  
			previousPatchForFile = patchForFile.getString(0);
		}
		logger.debug("WorkbenchStorage : getPreviousPatchForFile() : previousVersion %s", previousPatchForFile);
		logger.debug("WorkbenchStorage : getPreviousPatchForFile() : end");
		return previousPatchForFile;
	}

	/**
	 * Records the file name, component id, patch version and backup file name as one entry; a
	 * JSONException or a query error reaches the caller.
	 */
	public final void insertPatchFileEntry(String compId, String compVersion, String fileName,String backupFile) throws JSONException {
		logger.debug("WorkbenchStorage : insertPatchFileEntry() : start %s  %s  %s",compVersion,fileName,backupFile);		
		JSONObject patchFileEntry = new JSONObject();
		patchFileEntry.put("name", fileName);				
		patchFileEntry.put("comp_id", compId);
		patchFileEntry.put("patchVersion", compVersion);
		patchFileEntry.put("backupFile", backupFile);				
		executeQuery(null, "insertPatchFileEntry", patchFileEntry, false);
		logger.debug("WorkbenchStorage : insertPatchFileEntry() : end");
	}

	/**
	 * Never returns null; each matching row is converted by
	 * NotificationFieldCoder.toPatchFileEntry, and the array is empty when the query yields no
	 * rows.
	 */
	public final JSONArray getPatchFileEntries(String version, String compId) throws JSONException{
		logger.debug("WorkbenchStorage : getPatchFileEnteries() : start %s",version);
		JSONArray patchFileEntries = new JSONArray();				
		JSONObject compId_version = new JSONObject();
		compId_version.put("version", version);
		compId_version.put("comp_id", compId);
		JSONArray patchFileEnteries = NotificationFieldCoder.toRows(executeQuery(null, "getPatchFileEnteries", compId_version, false));
		logger.debug("WorkbenchStorage : getPatchFileEnteries() : Data : %s", patchFileEnteries);
		if(JSONUtils.isNotEmpty(patchFileEnteries)) {
			for(int i = 0; i < patchFileEnteries.length(); i++) {
				JSONObject entry = patchFileEnteries.getJSONObject(i);
				JSONObject patchfileEntry =  NotificationFieldCoder.toPatchFileEntry(entry);
				patchFileEntries.put(patchfileEntry);
			}
		}
		logger.debug("WorkbenchStorage : getPatchFileEnteries() : patchFileEntries : %s",patchFileEntries);
		logger.debug("WorkbenchStorage : getPatchFileEnteries() : end");
		return patchFileEntries;
	}


	/**
	 * Asks getNextPatchForFile for the patch version that follows compVersion for this file. When
	 * there is one, its backup file name is read and returned (the log calls it the file to
	 * delete), and then its backup_reference is set to backUpToFileName. The name is read before
	 * the update runs. Returns null when no later version exists.
	 */
	public final String updateBackUpReference(String fileName, String compVersion, String backUpToFileName) throws JSONException {
		logger.debug("WorkbenchStorage : updateBackUpReference() : start : %s  %s  %s",fileName,compVersion, backUpToFileName);
		String nextPatchFile = null;
		JSONObject fileName_compVersion = new JSONObject();
		fileName_compVersion.put("file_name", fileName);
		fileName_compVersion.put("patchVersion", compVersion);
		fileName_compVersion.put("same_file_name", fileName);
		JSONArray retdata =  NotificationFieldCoder.toFirstColumn(executeQuery(null, "getNextPatchForFile", fileName_compVersion, false));
		logger.debug("updateBackUpReference :: retData %s",retdata);
		String nextVersion = null;
		if(JSONUtils.isNotEmpty(retdata)) {
			nextVersion = retdata.getString(0);
		}
		logger.debug("WorkbenchStorage : updateBackUpReference() : nextVersion %s", nextVersion);
		if(nextVersion != null) {    		
			nextPatchFile = getBackupFile(fileName, nextVersion);
			logger.debug("WorkbenchStorage : updateBackUpReference() : File to delete %s",nextPatchFile);
			logger.debug("WorkbenchStorage : updateBackUpReference() : Update backup to = %s",backUpToFileName);				
			JSONObject fileNam_BackUptfile = new JSONObject();
			fileNam_BackUptfile.put("backup_reference", backUpToFileName);
			fileNam_BackUptfile.put("name", fileName);
			fileNam_BackUptfile.put("version", nextVersion);
			executeQuery(null, "updateBackupFileEntry", fileNam_BackUptfile, false);
		} 
		logger.debug("WorkbenchStorage : updateBackUpReference() : end");
		return nextPatchFile;
	}

	/**
	 * Keyed by file name and patch version; a JSONException or a query error passes to the caller.
	 */
	public final void deletePatchFileEntry(String fileName, String compVersion) throws JSONException {
		logger.debug("WorkbenchStorage : deletePatchFileEntry() : start");
		JSONObject filename_compVersion = new JSONObject();
		filename_compVersion.put("name", fileName);
		filename_compVersion.put("patchVersion", compVersion);
		executeQuery(null, "deletePatchFileEntry", filename_compVersion, false);
		logger.debug("WorkbenchStorage : deletePatchFileEntry() : end");
	}

	/**
	 * Takes a component name, as deleteAllPatchesForComp passes one, and removes all of that
	 * component's patch-file rows in one query.
	 */
	private void deletePatchFileEntries(String name) throws JSONException {
		logger.debug("WorkbenchStorage : deletePatchFileEntries() : start");
		JSONObject filename_compVersion = new JSONObject();
		filename_compVersion.put("name", name);
		executeQuery(null, "deletePatchFileEnteries", filename_compVersion, false);
		logger.debug("WorkbenchStorage : deletePatchFileEntries() : end");
	}

	/**
	 * Returns the first column of the first row, or null when no entry exists for that file and
	 * version.
	 */
	private String getBackupFile(String fileName, String version) throws JSONException {
		logger.debug("WorkbenchStorage : getBackupFile() : start %s  %s",fileName,version);
		String backupFile = null;
		JSONObject filename_compVersion = new JSONObject();
		filename_compVersion.put("name", fileName);
		filename_compVersion.put("patchVersion", version);
		JSONArray retdata =  NotificationFieldCoder.toFirstColumn(executeQuery(null, "getBackUpFileEntry", filename_compVersion, false));
		if(JSONUtils.isNotEmpty(retdata)) {
			backupFile = retdata.getString(0);
		}
		logger.debug("WorkbenchStorage : getBackupFile() : end. %s", backupFile);
		return backupFile;
	}    


	/**
	 * Reports true whenever the query did not throw, even when no row matched or the database was
	 * not initialized, since executeQuery then returns null without an error.
	 */
	public final boolean deletePatchVersionForComp(String compId,String patchVersion) {
		logger.debug("WorkbenchStorage : deletePatchVersionForComp() :  start : compID %s version ",compId, patchVersion);
		boolean isDeleted;
		try {
			JSONObject compID_ptVer = new JSONObject();
			compID_ptVer.put("comp_id", compId);
			compID_ptVer.put("patchVersion", patchVersion);
			executeQuery(null, "deleteCompsPatchVersion", compID_ptVer, false);
			isDeleted = true;
		} catch (Exception e) {
			logger.error("WorkbenchDBAccess : deletePatchVersionForComp :  exception ",e);
			isDeleted = false;
		}
		logger.debug("WorkbenchStorage : deletePatchVersionForComp() : end. isdeleted : %b",isDeleted);
		return isDeleted;
	}
	
	/**
	 * Deletes by component name, unlike deletePatchVersionForComp, which needs an id and a
	 * version; it gives the same true-unless-thrown result.
	 */
	private boolean deleteComponentPatch(String name) {
		logger.debug("WorkbenchStorage : deleteComponentPatch() : start : name %s",name);
		boolean isDeleted;
		try {
			JSONObject compID_ptVer = new JSONObject();
			compID_ptVer.put("name", name);
			executeQuery(null, "deleteComponentPatch", compID_ptVer, false);
			isDeleted = true;
		} catch (Exception e) {
			logger.error("WorkbenchDBAccess : deleteComponentPatch :  exception ",e);
			isDeleted = false;
		}
		logger.debug("WorkbenchStorage : deleteComponentPatch() : end. isdeleted : %b",isDeleted);
		return isDeleted;
	}

	/**
	 * Merges the database's view of changed apps with the client descriptors: each row gives the
	 * name in column 1, the installed version in column 2 and the status in column 3. A matching
	 * descriptor from clientApps is reused; otherwise a minimal name and version object is built.
	 * WorkbenchApplication is handled apart. Errors are logged, and whatever was gathered so far
	 * is returned.
	 */
	private JSONArray updateAppStatus(JSONArray clientApps, String userId) throws JSONException {
		logger.debug("WorkbenchStorage : updateAppStatus() ::  userId %s   updateApps=%s",userId,clientApps);
		JSONObject clientAppMap = new JSONObject();
		for(int i = 0 ; i< clientApps.length();i++ ) {
			JSONObject clientApp = clientApps.getJSONObject(i);
			// Keyed by name, so when two descriptors share a name the later one wins.
			clientAppMap.put(clientApp.getString("name"), clientApp);
		}    	
		JSONArray updateApps = new JSONArray();
		try {      	    
			QueryResults results = null;
			JSONArray appData = null;
			// A null id selects the prepackage query, which takes no user parameter; the per-user
			// query needs the id bound twice, as uid1 and uid2.
			if(userId == null) {
				results = executeQuery(null, "getAppUpdateForPrePackage", new JSONObject(), true);
				appData = NotificationFieldCoder.toRows(results);
			} else {
				JSONObject replaceParams = new JSONObject();
				replaceParams.put("uid1", userId);
				replaceParams.put("uid2", userId);
				results = executeQuery(null,  "getAppUpdate", replaceParams, true);
				appData = NotificationFieldCoder.toRows(results);
			}
			logger.debug("WorkbenchStorage : updateAppStatus() :: after query : appData = " + appData);
			if(JSONUtils.isNotEmpty(appData)) {        	            	
				for(int i=0; i<appData.length(); i++) {
					JSONObject row = appData.getJSONObject(i);
					String appName = row.getString("1");
					JSONObject appObj = clientAppMap.optJSONObject(appName);
					JSONObject updateApp = null;
					if(appObj != null) {
						// The client descriptor itself is changed below, so the objects in
						// clientApps also gain old_version and status.
						updateApp = appObj;
					} else {
						updateApp = new JSONObject();
						updateApp.put("name", appName);
						// Without a client descriptor, version and old_version both come from
						// column 2, so no version change shows for rows that were not in the
						// offer.
						updateApp.put("version", row.getString("2"));
					}
					updateApp.put("old_version", row.getString("2"));
					updateApp.put("status", row.getString("3"));
					// Every app except WorkbenchApplication is listed whatever its status.
					// WorkbenchApplication is listed only when the offered version is newer, for
					// example offered 2.1 against installed 2.0 gives compareVersion above 0; at
					// an equal or older version it is instead linked to the user if not yet
					// linked, and never offered as an update.
					if(updateApp.optString("name").equalsIgnoreCase("WorkbenchApplication") == false) {
						logger.debug("WorkbenchStorage : : updateAppStatus :  update available for %s", updateApp.optString("name"));
						updateApps.put(updateApp);
					}  else if(VersionUtils.compareVersion(updateApp.optString("version"), updateApp.optString("old_version")) > 0) {
						logger.debug("WorkbenchStorage : : updateAppStatus :  Workbench Application is getting updated.");
						updateApps.put(updateApp);
					} else if((userId != null && checkAppExistsForUser(updateApp.getString("name"), userId) == false)) {
						logger.debug("WorkbenchStorage : : updateAppStatus :  Register Workbench App for the user.");
						insertUserAppEntry(updateApp.getString("name"), userId);
					}  else {    						
						logger.debug("WorkbenchStorage : : updateAppStatus :  Workbench Application update is not considered as latest version is already installed and assigned to the user.");
					}
				}
			} else {
				logger.error("WorkbenchStorage : : updateAppStatus :  Query 'getAppUpdate' returns null/empty result. There are not application update.");
			}
		} catch(Exception e) {
			logger.error("WorkbenchStorage : : updateAppStatus :  exception ",e);
		}

		logger.debug("WorkbenchStorage : updateAppStatus : updateApps ::  %s", clientApps);      	     	
		logger.debug("WorkbenchStorage : updateAppStatus : appUpdatesReq ::  %s", updateApps);
		return updateApps;
	}

	/**
	 * Keeps only components that were in the client offer and also appear in the getCompUpdate
	 * result; column 1 is the name, 2 old_version and 3 status, all written into the client
	 * descriptor itself. A component the query reports but the client did not offer is dropped.
	 * Errors are logged and the list gathered so far is returned.
	 */
	private JSONArray updateCompStatus(JSONArray clientComps) throws JSONException {

		JSONObject clientCompMap = new JSONObject();
		for(int i = 0 ; i< clientComps.length();i++ ) {
			JSONObject clientComp = clientComps.getJSONObject(i);        
			clientCompMap.put(clientComp.getString("name"), clientComp);
		}

		JSONArray updateComps = new JSONArray();
		try {           
			JSONArray compData =  NotificationFieldCoder.toRows(executeQuery(null, "getCompUpdate", null, true));            
			if(JSONUtils.isNotEmpty(compData)) {
				for(int i =0; i < compData.length() ; i++) {
					JSONObject row = compData.getJSONObject(i);
					String compName = row.getString("1");
					JSONObject compObj = clientCompMap.optJSONObject(compName);
					if(compObj != null) {
						compObj.put("old_version", row.getString("2"));
						compObj.put("status", row.getString("3"));
						updateComps.put(compObj);
					}
				}
			}
		}catch(Exception e) {
			logger.error("WorkbenchStorage :: updateCompStatus :  exception ",e);
		}
		return updateComps;
	}




	private static JSONArray markChangedComponents(JSONArray updateApps, Set changedComponents) throws JSONException {
		for(int i = 0; i < updateApps.length(); i++) {
			JSONObject app = updateApps.getJSONObject(i);    		
			// getString throws when an app has no status; every object that updateAppStatus
			// returns has status set from the query row.
			String appStatus = app.getString("status");
			if(appStatus.equals("I") || appStatus.equals("U")) {
				JSONArray appCompNames = app.optJSONArray("components");
				JSONArray changedComponentArray = new JSONArray();
				if(JSONUtils.isNotEmpty(appCompNames)) {
					for(int j = 0; j < appCompNames.length(); j++) {
						if(changedComponents.contains(appCompNames.get(j))) {
							changedComponentArray.put(appCompNames.get(j));
						}
					}
					app.put("changed_components", changedComponentArray);
				}
			}
		}
		return updateApps;
	}

	/**
	 * Wraps getComps for a single name; returns null when the component is unknown, the query
	 * fails or the database is not ready, because getComps then returns an empty object.
	 */
	public final JSONObject getComp(String comp) {
		JSONArray compArray = new JSONArray();
		compArray.put(comp);
		JSONObject comps = getComps(compArray);
		JSONObject retValue = comps.optJSONObject(comp);
		return retValue;    	
	}

	/**
	 * The result is keyed by component name, each value the row converted by toCompInfo, and names
	 * that are not found are simply absent. An empty or null input skips the query and returns an
	 * empty object.
	 */
	public final JSONObject getComps(JSONArray comps) {
		JSONObject compMap = new JSONObject();
		logger.debug("WorkbenchStorage: getComps : start :: %s", comps);
		if(JSONUtils.isNotEmpty(comps)) {
			try {
				JSONObject compNameMap = new JSONObject();
				compNameMap.put("compNames", comps);
				QueryResults qrs = executeQuery(null, "getCompsByNames", compNameMap, false);
				JSONArray compArray = NotificationFieldCoder.toRows(qrs);
				if(JSONUtils.isNotEmpty(compArray)) {
					for(int i=0; i<compArray.length(); i++) {
						JSONObject compRow = compArray.getJSONObject(i);
						JSONObject tempObj = NotificationFieldCoder.toCompInfo(compRow);
						compMap.put(tempObj.getString("name"), tempObj);
					}
				}
			}catch(Exception e) {
				logger.error("WorkbenchDBAccess : getComps :  exception ",e);
			}            
		}

		logger.debug("WorkbenchStorage: getComps :: end");
		return compMap;
	}

	/**
	 * Each entry is the name and version joined with no separator, e.g. component A at version 1.2
	 * gives A1.2, so callers must build their keys the same way to test membership.
	 */
	public final Set getCompNameVersions() {
		Set result = new HashSet();
		logger.debug("WorkbenchStorage: getCompNameVersion :: start");
		try {
			JSONArray compRet = NotificationFieldCoder.toRows(executeQuery(null, "getInstalledCompsVersion", null, false));
			if(JSONUtils.isNotEmpty(compRet)) {
				for(int i =0; i<compRet.length(); i++) {
					JSONObject compVer = NotificationFieldCoder.toCompVersion(compRet.getJSONObject(i));
					result.add(compVer.getString("name") + compVer.getString("version"));
				}
			}
		}catch(Exception e) {
			logger.error("WorkbenchStorage: getCompNameVersion :  exception ",e);
		}          
		logger.debug("WorkbenchStorage: getCompNameVersion : end :: %s", result);
		return result;
	}

	/**
	 * Returns the id as a string, or null when the name is unknown or the query fails;
	 * addPatchTempEntry calls it once for each patch.
	 */
	public final String getCompId(String compName) {
		String compId = null;
		logger.debug("getCompId : start :: %s",compName);
		try {
			JSONObject compNameObj = new JSONObject();
			compNameObj.put("compName", compName);
			JSONArray retData = NotificationFieldCoder.toFirstColumn(executeQuery(null, "getCompIdByName", compNameObj, false));
			if(JSONUtils.isNotEmpty(retData)) {
				compId = retData.getString(0);
			}
		}catch(Exception e) {
			logger.error("WorkbenchStorage : getComps :  exception ",e);
		}
		logger.debug("getComps : end");
		return compId;    	
	}

	/**
	 * The user-app-data methods store app_id rather than the app name, so they call this first; a
	 * null result leaves app_id out of their params.
	 */
	private String getAppId(String appName) {
		String appId = null;
		logger.debug("getAppId : start :: %s",appName);
		try {
			JSONObject appNameObj = new JSONObject();
			appNameObj.put("name", appName);
			JSONArray retData = NotificationFieldCoder.toFirstColumn(executeQuery(null, "getAppIdByName", appNameObj, false));
			if(JSONUtils.isNotEmpty(retData)) {
				appId = retData.getString(0);
			}
		}catch(Exception e) {
			logger.error("WorkbenchStorage : getAppId :  exception ",e);
		}
		logger.debug("getAppId : end");
		return appId;    	
	}

	/**
	 * Returns the component names linked to appName, empty when there are none; on an error it
	 * returns the empty array created before the query.
	 */
	public final JSONArray getAppComps(String appName) {
		JSONArray compArray = new JSONArray();
		logger.debug("WorkbenchStorage: getAppComps : start");
		try {
			JSONObject appNameMap = new JSONObject();
			appNameMap.put("app_name", appName);              
			compArray = NotificationFieldCoder.toFirstColumn(executeQuery(null, "getAppComps", appNameMap, false));
		}catch(Exception e) {
			logger.error("WorkbenchStorage: getAppComps :  exception ",e);
		}
		logger.debug("getAppComps : end");
		return compArray;    	
	}              

	/**
	 * Entries with status D are unlinked from the user, while every other entry adds its
	 * components to a keep set. removeUnusedApps then deletes the apps the usage query returns and
	 * gives back the components outside the keep set, and last the user's component rows are
	 * rebuilt. Returns null if anything throws before that result is assigned.
	 */
	public final JSONArray deleteUserApps(String userId, JSONArray appsToRemove, InstallationManager installationManager, WorkbenchService service) {
		logger.debug("WorkbenchStorage : deleteUserApps :: start");

		JSONArray retValue = null;            
		try {
			Set<String> requiredAppComps = new HashSet<String>();
			JSONArray removedApps = new JSONArray();
			for(int i = 0; i < appsToRemove.length(); i++) {
				JSONObject updateApp = appsToRemove.getJSONObject(i);
				String appName = updateApp.getString("name");
				String appStatus = updateApp.getString("status");
				if(appStatus.equals("D")) {
					logger.debug("WorkbenchStorage : deleteUserApps :: appname %s",appName);
					removedApps.put(appName);
				} else if(updateApp.has("components")) {
					JSONArray comps = updateApp.getJSONArray("components");
					logger.debug("WorkbenchStorage : deleteUserApps :: updateapp : comps %s",comps.toString());    					
					for(int j = 0 ; j < comps.length() ; j++) {
						requiredAppComps.add(comps.getString(j));
					}
				}

			}

			Iterator<String> it = requiredAppComps.iterator();
			while(it.hasNext()) {
				logger.debug("required comps :: %s",it.next());
			}
			// Skipped when nothing is marked D, but removeUnusedApps still runs with the empty
			// array, which makes getUnusedApps switch to its query over all apps.
			if(JSONUtils.isNotEmpty(removedApps)) {
				JSONObject removeAppNameMap = new JSONObject();
				removeAppNameMap.put("app_name",removedApps);
				removeAppNameMap.put("user_id", userId);
				executeQuery(null, "deleteUserAppsFromUserApps", removeAppNameMap, false);
			}           

			retValue = removeUnusedApps(removedApps, requiredAppComps, installationManager, service);
			logger.debug("WorkbenchStorage : deleteUserApps : retValue (apps and comps that can be deleted) - %s", retValue);           
			// Runs after the removals, so the rebuilt component rows reflect only the apps the
			// user still has.
			updateUserCompAssociation(userId);
		}catch(Exception e) {
			logger.error("WorkbenchStorage : deleteUserApps :  exception ",e);
		}        
		logger.debug("WorkbenchStorage : deleteUserApps :: end");
		return retValue;  
	}

	/**
	 * With app names it asks the count query about just those apps; with none, the all-apps form
	 * runs. Every returned row is converted by toAppCount and passed on, and removeUnusedApps
	 * deletes each of them, so the named queries alone decide which apps count as unused.
	 */
	private JSONArray getUnusedApps(JSONArray appArray) {
		JSONArray retData = new JSONArray();
		try {
			QueryResults result = null;
			JSONArray usersUsingApps = null;

			if(JSONUtils.isNotEmpty(appArray)) {
				JSONObject appObj = new JSONObject();
				appObj.put("app_name", appArray);
				result = executeQuery(null, "noOfUsersUsingAppByAppName", appObj, false);
			} else {
				result = executeQuery(null, "noOfUsersUsingApps", null, false);
			}
			usersUsingApps = NotificationFieldCoder.toRows(result);
			if(JSONUtils.isNotEmpty(usersUsingApps)) {
				for(int i = 0 ; i < usersUsingApps.length(); i++) {
					JSONObject appCountRMap = NotificationFieldCoder.toAppCount(usersUsingApps.getJSONObject(i));
					retData.put(appCountRMap);
				}
			}
		}catch(Exception e) {
			logger.error(e);
		}          

		logger.debug("WorkbenchStorage: getUnusedApps :: %s", retData);
		return retData;
	}

	/**
	 * Searches the apps or comps list of the snapshot by name. Returns null before any update
	 * check, and also after a bare resetUpdateStatus, because getJSONArray then throws
	 * JSONException, which is caught.
	 */
	public final JSONObject getUpdateEntry(String name, boolean app) {
		JSONObject updateEntry = null;
		try {
			if(updateStatus != null) {
				updateEntry = NotificationFieldCoder.findByName(name, (app ? updateStatus.getJSONArray(APPS_KEY) : updateStatus.getJSONArray(COMPS_KEY)));
			}
		} catch (JSONException e) {
			logger.error(e);
		}
		return updateEntry;        
	}


	/**
	 * Applies the user's selection to the snapshot: null or the text null means every app update,
	 * a blank string means none, and anything else is a comma-separated list of app names. Apps
	 * with status N are linked or reactivated for the user rather than returned; the rest get
	 * userSelected=true and are returned. Last, every D app the user did not select is marked D
	 * for that user.
	 */
	public final JSONArray applyUserChoice(String userChoice, String userId) throws JSONException {
        logger.debug("WorkbenchStorage: applyUserChoice :: userChoice :: %s", userChoice);
		// The literal text null, in any letter case, is treated the same as a null reference.
		if((userChoice != null) && (userChoice.equalsIgnoreCase("null"))) {
			logger.debug("WorkbenchStorage: applyUserChoice :: \"null\" came so userChoice is made as null ");
			userChoice = null;
		}

		JSONArray retValue = null;
		Set<String> requiredComps = new HashSet<String>();
		// Throws JSONException when the snapshot has no apps key, for example right after
		// resetUpdateStatus.
		JSONArray appUpdates = updateStatus.getJSONArray(APPS_KEY);
		if(userChoice == null) {
			logger.debug("WorkbenchStorage: applyUserChoice :: Applying all updates :: %s", appUpdates);
			retValue = appUpdates;	        
		} else if(StringUtil.isBlank(userChoice)) {
			logger.debug("WorkbenchStorage: applyUserChoice :: No updates selected. Retaining the previously installed apps.");        	
		}else {
			retValue = new JSONArray();
			// Names are used as split, without trimming, so "a, b" looks up "a" and " b"; names
			// that match no update are ignored.
			String[] selectedAppsArray = userChoice.split(",");
			for(int i = 0; i< selectedAppsArray.length ; i++) {
				JSONObject updateObj = NotificationFieldCoder.findByName(selectedAppsArray[i], appUpdates);
				if(updateObj != null) {
					retValue.put(updateObj);
					if(updateObj.has("components")) {
						JSONArray compArray = updateObj.getJSONArray("components");
						for(int j =0; j < compArray.length(); j++) {
							requiredComps.add(compArray.getString(j));
						}
					}
				}
			}
			// Only an explicit selection narrows the snapshot's comps list to the components of
			// the chosen apps; choosing all leaves it as it is. Example: choosing app X with
			// components [p,q] keeps only the p and q entries.
			JSONArray compUpdates = updateStatus.getJSONArray(COMPS_KEY);
			if(JSONUtils.isNotEmpty(compUpdates)) {
				JSONArray newCompUpdates = new JSONArray();
				for(int i =0 ; i < compUpdates.length(); i++) {
					JSONObject compObj = compUpdates.getJSONObject(i);
					String compName = compObj.getString("name");
					if(requiredComps.contains(compName)) {
						newCompUpdates.put(compObj);
					}
				}
				logger.debug("WorkbenchStorage: applyUserChoice:: Comp updates after applying user application choice: %s",newCompUpdates.toString());            		
				updateStatus.put(COMPS_KEY, newCompUpdates);
			}
		}

		if(JSONUtils.isNotEmpty(retValue)) {
			JSONArray filteredApps = new JSONArray();
			for(int i = 0; i<retValue.length(); i++) {
				JSONObject app = retValue.getJSONObject(i);
				String appStatus = app.optString("status"); 
				// Status N entries are not returned as work for the installer; they are linked to
				// the user directly, or set to A if already linked.
				if(StringUtil.equals(appStatus, "N")) {
					String name = app.getString("name");
					if(checkAppExistsForUser(name, userId)) {
						updateAppStatusForUser(userId, app.getString("name"), "A");
					} else {
						insertUserAppEntry(app.getString("name"), userId);
					}    					
				} else {
					// getSelectedAppsJson and the deletion pass below look for this flag on the
					// snapshot's app objects.
					app.put("userSelected", "true");
					filteredApps.put(app);
				}
			}
			retValue = filteredApps;
		}        


		if(JSONUtils.isNotEmpty(appUpdates)) {
			String userSelected;
			for(int i = 0; i < appUpdates.length(); i++) {
				JSONObject app = appUpdates.getJSONObject(i);
				String appStatus = app.optString("status"); 
				boolean markedForDeletion = StringUtil.equals(appStatus, "D");
				userSelected = app.optString("userSelected");
				// A D app the user chose is left to the returned list; one not chosen is only
				// marked D for this user here. Example: choice "A" with A and B both at D marks B
				// for the user and returns A.
				if(markedForDeletion && !StringUtil.equals(userSelected, "true")) {
					updateAppStatusForUser(userId, app.optString("name"), "D");
				} 
			}
		}

		return retValue;        
	}

	/**
	 * Sets the status of the user's link to appName; the values passed in this file are A and D,
	 * and errors are only logged.
	 */
	private void updateAppStatusForUser(String userId, String appName, String status) {
		logger.debug("WorkbenchStorage: updateAppStatusForUser :: start");
		try {        	
			JSONObject statusObj = new JSONObject();
			statusObj.put("status", status);
			statusObj.put("user_id", userId);
			statusObj.put("app_name", appName);
			executeQuery(null, "updateAppStatusForUser", statusObj, false);        	
		}catch(Exception e) {
			logger.error("WorkbenchStorage: updateAppStatusForUser :  exception ",e);
		}
		logger.debug("WorkbenchStorage: updateAppStatusForUser :: end");
	}


	/**
	 * True when isMarkedForDeletion returns any row for the user and app; false when none is
	 * returned or on any error.
	 */
	public final boolean isAppMarkedForDeletion(String appName, String userId) {
		boolean retValue = false;
		 try {
			 JSONObject appNameUserIdObject = new JSONObject();
			 appNameUserIdObject.put("user_id", userId);
			 appNameUserIdObject.put("app_name", appName);
			 JSONArray retData = NotificationFieldCoder.toRows(executeQuery(null, "isMarkedForDeletion", appNameUserIdObject, false));
			 if(JSONUtils.isNotEmpty(retData)) {
				 retValue = true;
			 }
		 } catch(Exception e) {
			 logger.error(e);
		 }
	       return retValue;
	}

	/**
	 * Uses only the first matching row; with addlInfo set it also adds the app's component names
	 * under components. Returns null when the app is unknown or on error.
	 */
	public final JSONObject getAppInfo(String appName, boolean addlInfo) {

		logger.debug("WorkbenchStorage : getAppInfo :: start");
		JSONObject appObj = null;
		try {
			JSONObject compNameMap = new JSONObject();
			compNameMap.put("name", appName);
			JSONArray retData = NotificationFieldCoder.toRows(executeQuery(null, "getAppInfo", compNameMap, false));
			if(JSONUtils.isNotEmpty(retData)) {        		
				JSONObject appInfo = retData.getJSONObject(0);
				appObj = NotificationFieldCoder.toAppInfo(appInfo);
				if(addlInfo) {
					JSONArray comps = getAppComps(appName);
					appObj.put("components", comps);
				}
			}
		}catch(Exception e) {
			logger.error("WorkbenchStorage: getAppInfo ::  Exception ", e);
		}

		logger.debug("WorkbenchStorage : getAppInfo :: end");
		return appObj;        
	}

	/**
	 * Updates the stored profile and device name for userId; errors are only logged.
	 */
	public final void updateProfileAndDeviceName(String userId, String profileName, String deviceName) {
		logger.debug("WorkbenchStorage: updateProfileAndDeviceName :: start");
		try {
			JSONObject userMap = new JSONObject();        
			userMap.put("userId",userId);
			userMap.put("profileName", profileName);
			userMap.put("deviceName", deviceName);
			executeQuery(null, "updateProfileAndDeviceName", userMap, false);
		} catch(Exception e) {
			logger.error("WorkbenchStorage: updateProfileAndDeviceName ::  Exception ", e);
		}

		logger.debug("WorkbenchStorage: updateProfileAndDeviceName :: end");        
	}
	/**
	 * Works on a copy of userInfo, so the caller's map is not changed, strips status and
	 * credential fields, moves id, profile and device name into their own columns and stores every
	 * other entry as addl_info. Returns whether the user already existed. An existing user is
	 * updated with params that carry no offline_credentials; a new one is inserted with them.
	 */
	public final boolean insertOrUpdateUser(Map userInfo, String newDMWBKey) {
		logger.debug("WorkbenchStorage: insertOrUpdateUser :: start");
		boolean isUserExist = false;
		try {

			userInfo = new HashMap(userInfo);
			// Remove other properties from user info
			userInfo.remove("update_status");
			userInfo.remove("error_detail");
			userInfo.remove("StatusCode");
			userInfo.remove("USER_PASSWORD");
			userInfo.remove("USER_PASSWORD_DIGEST");
			userInfo.remove("TEMP_PASSWORD_DIGEST");
			userInfo.remove("AuthToken");
			userInfo.remove("WorkbenchKey");


			JSONObject userObj = new JSONObject();
			String key = null;
			Object value = null;
			// The column values are removed as they are read so they do not also land in
			// addl_info; a missing USER_ID gives null, and JSONObject.put then leaves user_id out.
			String userId = (String)userInfo.remove("USER_ID");
			userObj.put("user_id", userId);
			userObj.put("profile_name", (String)userInfo.remove("PROFILE_NAME"));
			userObj.put("device_name", StringUtil.defaultIfEmpty((String)userInfo.remove("DEVICE_NAME"),""));      
			userObj.put("user_sandbox", userId);
			userObj.put("status", "A");

			// Both key columns are set to empty text on every insert and every update.
			userObj.put("encrypt_key", "");
			userObj.put("new_encrypt_key", "");

			JSONObject addlInfo = new JSONObject();
			for(Object o : userInfo.keySet()) {
				key = (String) o;
				value = userInfo.get(key);
				addlInfo.put(key, value);
			}

			userObj.put("addl_info", addlInfo);
			logger.debug("WorkbenchStorage : isUserExist :: start. User : %s", userId);
			JSONObject userEx = new JSONObject();        
			userEx.put("user_id",userId);           
			QueryResults results = executeQuery(null, "isUserExist", userEx,false);
			// Before initialize the result is null, so hasResults throws NullPointerException,
			// which the catch logs; the method then returns false.
			if(results.hasResults()) {
				isUserExist = true;
			}
			logger.debug("WorkbenchStorage : isUserExist :: user %s, isAvailable : %b",userId, isUserExist);
			logger.debug("insertOrUpdateUser : isUserExist :: user %s, isAvailable : %b",userId, isUserExist);
			if(!isUserExist) {
				JSONObject offlineCredentials = new JSONObject();
				// Offline keys are set only for a new user with a non-blank newDMWBKey: the given
				// key plus a 16-character random alphanumeric string drawn with SecureRandom.
				// Otherwise offline_credentials is an empty object.
				if(StringUtil.isNotBlank(newDMWBKey)) {
					Random r = new SecureRandom();
					offlineCredentials.put("offlineKeyFromDM", newDMWBKey);
					offlineCredentials.put("offlineKeyGenerated", RandomStringUtils.randomAlphanumeric(16,r));
				}
				userObj.put("offline_credentials", offlineCredentials);
				executeQuery(null, "insertUserEntry", userObj, false);									
			} else {
				executeQuery(null, "updateUserEntry", userObj, false);
			}

		} catch(Exception e) {
			logger.error("WorkbenchStorage:: insertOrUpdateUser ::  Exception ", e);
		}

		logger.debug("WorkbenchStorage: insertOrUpdateUser :: end");
		return isUserExist;        
	}



	/**
	 * Unlike the callers that catch errors, this throws NullPointerException when the database is
	 * not ready, because executeQuery then returns null.
	 */
	private boolean isUserExist(String userId) throws JSONException {
		logger.debug("WorkbenchStorage : isUserExist :: start. User : %s", userId);
		boolean isUserExist = false;
		JSONObject userEx = new JSONObject();        
		userEx.put("user_id",userId);           
		QueryResults results = executeQuery(null, "isUserExist", userEx, false);
		if(results.hasResults()) {
			isUserExist = true;
		}

		logger.debug("WorkbenchStorage : isUserExist :: user %s, isAvailable : %b",userId, isUserExist);
		return isUserExist;
	}

	/**
	 * The addls flag is not read; the whole first row always goes through toUserInfo. Returns null
	 * for an unknown user or on error, including the NullPointerException from a null result
	 * before initialize.
	 */
	public final JSONObject getUserInfo(String userId, boolean addls) {
		JSONObject retObj = null;
		logger.debug("WorkbenchStorage : getUserInfo :: start");
		try {
			JSONObject userIdMap = new JSONObject();
			userIdMap.put("user_id", userId);                		
			QueryResults results = executeQuery(null, "getUserInfo", userIdMap, false); 
			logger.debug("WorkbenchStorage: getUserInfo: Query result ::: %s getStatus :: %d",results.getMessage(),results.getStatus());
			JSONArray array = NotificationFieldCoder.toRows(results);
			if(JSONUtils.isNotEmpty(array)) { 
				JSONObject tempObj = array.getJSONObject(0);
				retObj = NotificationFieldCoder.toUserInfo(tempObj);
			}
		}catch(Exception e) {
			logger.error("WorkbenchStorage : getUserInfo :  exception ",e);
		}

		logger.debug("WorkbenchStorage : getUserInfo :: end");
		return retObj;    	
	}

	/**
	 * Removes both the component's patch rows and its patch-file rows by name;
	 * deleteComponentPatch swallows its own errors, so only the file-entry delete can reach this
	 * catch.
	 */
	public final void deleteAllPatchesForComp(String compName) {
		try {
			deleteComponentPatch(compName);			
			deletePatchFileEntries(compName);
		} catch (Exception e) {
			logger.error("WorkbenchDBAccess : deleteAllPatchesForComp :  exception ",e);
		}

	}

	/**
	 * Deletes secured-resource rows by component name, the value that insertSecuredResourceEntry
	 * passes under its status key; errors reach the caller.
	 */
	public final void deleteSecuredResourceEntries(String compName) throws JSONException {
		logger.debug("WorkbenchStorage : deleteSecuredResourceEntries() : start %s",compName);
		JSONObject comp_name = new JSONObject();
		comp_name.put("name", compName);
		executeQuery(null, "deleteSecuredResourceEntries", comp_name, false);
		logger.debug("WorkbenchStorage : deleteSecuredResourceEntries() : end :: %s",compName);
	}

	/**
	 * Removes one secured-resource row by file path; a JSONException or a query error reaches the
	 * caller.
	 */
	public final void deleteSecuredResourceFileEntry(String filename) throws JSONException {
		logger.debug("WorkbenchStorage : deleteSecuredResourceFileEntry() : start :: %s",filename);
		JSONObject file = new JSONObject();
		file.put("file", filename);
		executeQuery(null, "deleteSecuredResourceFileEntry", file, false);
		logger.debug("WorkbenchStorage : deleteSecuredResourceFileEntry() : end :: %s",filename);
	}
	
	/**
	 * Removes one user-app-data row by file path; errors reach the caller.
	 */
	public final void deleteUserAppDataEntry(String filename) throws JSONException {
		logger.debug("WorkbenchStorage : deleteUserAppDataEntry() : start :: %s",filename);
		JSONObject file = new JSONObject();
		file.put("file", filename);
		executeQuery(null, "deleteUserAppDataEntry", file, false);
		logger.debug("WorkbenchStorage : deleteUserAppDataEntry() : end :: %s",filename);
	}
	/**
	 * Looks up the app id first; for an unknown app the id is null and app_id is left out of the
	 * params.
	 */
	private void deleteUserAppDataEntries(String appName) throws JSONException {
		logger.debug("WorkbenchStorage : deleteUserAppDataEntries() : start :: %s",appName);
		JSONObject name = new JSONObject();
		name.put("app_id", getAppId(appName));
		executeQuery(null, "deleteUserAppDataEntries", name, false);
		logger.debug("WorkbenchStorage : deleteUserAppDataEntries() : end :: %s",appName);
	}

	/**
	 * Takes a comma-separated list of component names. First it unlinks them all from apps in one
	 * query, then for each name it deletes the patches, patch files, secured-resource rows and the
	 * component row, in that order. Returns false if any step throws, and earlier deletions stay
	 * because no transaction is used. Example: "a,b" unlinks both, then clears a fully before b.
	 */
	public final boolean deleteComponent(String compNames) {
		logger.debug("WorkbenchStorage : deleteComponent :: start");
		boolean isDeleted = false;
		try {

			JSONObject comps = new JSONObject();
			String[] compArray = compNames.split(",");
			JSONArray comp_name = new JSONArray();
			for(int i =0; i < compArray.length; i++) {
				comp_name.put(compArray[i]);
			}
			comps.put("comp_name", comp_name);
			executeQuery(null, "deleteAppCompsByCompName", comps, false);
			for(int i = 0 ; i < compArray.length; i++) {
				String compName = compArray[i];
				deleteAllPatchesForComp(compName);
				deleteSecuredResourceEntries(compName);
				JSONObject compObj = new JSONObject();
				compObj.put("name", compName);			
				executeQuery(null, "deleteCompEntry", compObj, false);	
			}
			isDeleted = true;
		} catch(Exception e) {
			logger.error("WorkbenchStorage : deleteComponent :  exception ",e);
			isDeleted = false;
		}
		logger.debug("WorkbenchStorage : deleteComponent :: end");
		return isDeleted;
	}

	/**
	 * Inserts the app row, its component links, its additional-info row and, for a non-blank
	 * userId, the user link. A failure at any step is logged, the later steps are skipped and the
	 * rows already written are kept.
	 */
	public final void registerApplication(JSONObject appInfo, String userId) {
		logger.debug("WorkbenchStorage: registerApplication :: start");
		try {
			String appName = appInfo.getString("name");
			QueryResults qr = executeQuery(null, "insertAppEntry", NotificationFieldCoder.toAppEntryParams(appInfo), false);   
			if(appInfo.has("components")) {
				JSONArray comps = appInfo.getJSONArray("components");
				insertAppComps(appName, comps);
			}
			qr = executeQuery(null, "insertAppAddlInfoEntry", NotificationFieldCoder.toAppAddlInfoParams(appInfo, appName), false);
			if(StringUtil.isNotBlank(userId)) {
				insertUserAppEntry(appName, userId);
			}

		} catch(Exception e) {
			logger.error("WorkbenchStorage: registerApplication ::  exception ", e);
		}
		logger.debug("WorkbenchStorage: registerApplication :: end");
	}

	/**
	 * Unlike registerApplication, a failed app-row update is logged and the rest still runs.
	 * Component links are replaced as a whole: all are deleted, then the current list is inserted,
	 * so an app whose descriptor lacks components ends with none. The user link is then set to A
	 * or created, and userId is not checked for blank here.
	 */
	public final void updateApplication(JSONObject appInfo, String userId) {
		logger.debug("WorkbenchStorage: updateApplication :: start");
		try {
			String appName = appInfo.getString("name");
			try {
				executeQuery(null, "updateAppEntry", NotificationFieldCoder.toAppEntryParams(appInfo), false);
			} catch(Exception e) {
				logger.error("WorkbenchStorage: : updateAppEntry ::  exception ", e);
			}

			JSONObject nameObj = new JSONObject();
			nameObj.put("app_name", appName);

			executeQuery(null, "deleteAppCompsByAppName", nameObj, false);
			if(appInfo.has("components")) {
				JSONArray compArray = appInfo.getJSONArray("components");
				insertAppComps(appName, compArray);
			}
			executeQuery(null, "updateAppAddlInfoEntry", NotificationFieldCoder.toAppAddlInfoParams(appInfo, appName), false);
			if(checkAppExistsForUser(appName, userId)) {
				updateAppStatusForUser(userId, appName, "A");
			} else {
				insertUserAppEntry(appName, userId);
			}
		} catch(Exception e) {
			logger.error("WorkbenchStorage: : updateApplication ::  exception ", e);
		}
		logger.debug("WorkbenchStorage: updateApplication :: end");
	}

	/**
	 * Updates only the app row from the details; errors are only logged.
	 */
	private void updateAppRecord(JSONObject appDetails) {
		try {
			executeQuery(null, "updateAppEntry", NotificationFieldCoder.toAppEntryParams(appDetails), false);
		} catch(Exception e) {
			logger.error("WorkbenchStorage: : updateAppEntry ::  exception ", e);
		}		
	}

	/**
	 * Any returned row means linked; errors, including a null result before initialize, are logged
	 * and reported as not linked, so callers then insert a link.
	 */
	private boolean checkAppExistsForUser(String appName, String userId) {
		logger.debug("WorkbenchStorage: checkAppExistsForUser :: start : %s appName : %s",userId,appName);
		boolean isRegisterd = false;
		try {        	
			JSONObject checkObj = new JSONObject();
			checkObj.put("appName", appName);
			checkObj.put("userId", userId);
			QueryResults results = executeQuery(null, "checkAppExistsForUser", checkObj, false);
			if(results.hasResults()) {
				isRegisterd = true;         
			}
		} catch(Exception e) {
			logger.error("WorkbenchStorage : checkAppExistsForUser :  exception ",e);
		}
		logger.debug("WorkbenchStorage: checkAppExistsForUser :: end : result- %b",isRegisterd);
		return isRegisterd;
	}

	/**
	 * Always inserts with status A; callers in this file check checkAppExistsForUser first, except
	 * registerApplication.
	 */
	private void insertUserAppEntry(String appName, String userId) {
		logger.debug("WorkbenchStorage: insertUserAppEntry :: start");

		try {
			JSONObject userAppInsertNode = new JSONObject();
			userAppInsertNode.put("user_id", userId);
			userAppInsertNode.put("app_name", appName);
			userAppInsertNode.put("status", "A");
			executeQuery(null, "insertUserAppEntry",userAppInsertNode, false);        	
		}catch(Exception e) {
			logger.error("WorkbenchStorage: insertUserAppEntry :  exception ",e);
		}
		logger.debug("WorkbenchStorage: insertUserAppEntry :: end");
	}

	/**
	 * update picks updateCompEntry instead of insertCompEntry; both take the params built by
	 * toCompEntryParams, and errors are only logged.
	 */
	public final void registerComponent(JSONObject compObj, boolean update) {
		logger.debug("WorkbenchStorage: registerComponent :: start");
		try {
			JSONObject compAllObj = NotificationFieldCoder.toCompEntryParams(compObj);
			if(update) {
				logger.debug("Updating component : %s",compAllObj.getString("name"));
				executeQuery(null, "updateCompEntry", compAllObj, false);

			} else {
				logger.debug("Inserting component : %s",compAllObj.getString("name"));
				executeQuery(null, "insertCompEntry", compAllObj, false);
			}
		} catch (Exception e) {
			logger.error("WorkbenchStorage: registerComponent :  exception ",e);
		}
		logger.debug("WorkbenchStorage: registerComponent :: end");
	}

	/**
	 * One params object is reused, with comp_name replaced on each pass, so every statement gets
	 * app_name plus the current name. A failure stops the loop, and the links already inserted
	 * remain.
	 */
	private void insertAppComps(String appName, JSONArray compArray) {
		logger.debug("WorkbenchStorage: insertAppCompEntry :: start");
		try {			
			JSONObject appCompObj = new JSONObject();
			appCompObj.put("app_name", appName);
			for(int i = 0 ; i < compArray.length(); i++) {
				String compName = compArray.getString(i);
				appCompObj.put("comp_name", compName);
				executeQuery(null, "insertAppCompEntry", appCompObj, false);
			}                
		} catch(Exception e) {
			logger.error("WorkbenchStorage: insertApp :  exception ",e);
		}
		logger.debug("WorkbenchStorage: insertAppCompEntry :: end");
	}


	/**
	 * Upsert keyed by file path: a blank or null result from getSecuredResourceType means no row
	 * yet, so an insert runs; otherwise the existing row is updated. The component name travels
	 * under the status key.
	 */
	public final void insertSecuredResourceEntry(String uriId, String fileUrl, String compName) {
		logger.debug("WorkbenchStorage: insertSecuredResourceEntry :: start. fileUrl = %s", fileUrl);
		try {			
			JSONObject resObj = new JSONObject();
			resObj.put("resId", uriId);
			resObj.put("file", fileUrl);
			resObj.put("status", compName);
			String type = getSecuredResourceType(fileUrl);
			if(StringUtil.isBlankOrNull(type)) {
				QueryResults queryResult = executeQuery(null, "insertSecuredResourceEntry", resObj, false);
			} else {
				QueryResults queryResult = executeQuery(null, "updateSecuredResourceEntry", resObj, false);
			}

		} catch(Exception e) {
			logger.error("WorkbenchStorage: insertSecuredResourceEntry :  exception ",e);
		}
		logger.debug("WorkbenchStorage: insertSecuredResourceEntry :: end");
	}
	

	/**
	 * Same upsert by file path as insertSecuredResourceEntry; the shared flag, Y or N, is set only
	 * on insert, so an update keeps the stored value.
	 */
	public final void insertUserAppDataEntry(String fileUrl, String compName, String userId, String appName, boolean isShared) {
		logger.debug("WorkbenchStorage: insertUserAppDataEntry :: start. fileUrl = %s", fileUrl);
		try {			
			JSONObject object = new JSONObject();
			object.put("file", fileUrl);
			object.put("status", compName);
			object.put("user_id", userId);
			object.put("app_id", getAppId(appName));
			String type = getUserAppDataFileType(fileUrl);
			if(StringUtil.isBlankOrNull(type)) {
				object.put("shared", isShared ? "Y" : "N");
				QueryResults queryResult = executeQuery(null, "insertUserAppDataEntry", object, false);
			} else {
				QueryResults queryResult = executeQuery(null, "updateUserAppDataEntry", object, false);
			}

		} catch(Exception e) {
			logger.error("WorkbenchStorage: insertUserAppDataEntry :  exception ",e);
		}
		logger.debug("WorkbenchStorage: insertUserAppDataEntry :: end");
	}

	/**
	 * Returns the first column of the first row for the file, or null; insertSecuredResourceEntry
	 * reads blank or null as not stored yet.
	 */
	public final String getSecuredResourceType(String name) {
		String retValue = null;
		logger.debug("WorkbenchStorage: getSecuredResourceType :  start. File = %s", name);
		try {
			JSONObject objTemp = new JSONObject();
			objTemp.put("file", name);
			JSONArray retData = NotificationFieldCoder.toFirstColumn(executeQuery(null, "getSecuredResourceType", objTemp, false));
			if(JSONUtils.isNotEmpty(retData)) {
				retValue = retData.getString(0);
			}
		}catch(Exception e) {
			logger.error("WorkbenchStorage: getSecuredResourceType :  exception ",e);
		}    	
		logger.debug("insertResourceKeyEntry : getSecuredResourceType :: name %s, type %s", name, retValue);
		return retValue;
	}
	
	private String getUserAppDataFileType(String file) {
		String retValue = null;
		logger.debug("WorkbenchStorage: getUserAppDataFileType :  start. File = " + file);
		try {
			JSONObject objTemp = new JSONObject();
			objTemp.put("file", file);
			JSONArray retData = NotificationFieldCoder.toFirstColumn(executeQuery(null, "getUserAppDataFileType", objTemp, false));
			if(JSONUtils.isNotEmpty(retData)) {
				retValue = retData.getString(0);
			}
		}catch(Exception e) {
			logger.error("WorkbenchStorage: getUserAppDataFileType :  exception ",e);
		}    	
		logger.debug("insertResourceKeyEntry : getUserAppDataFileType :: name %s, type %s", file, retValue);
		return retValue;
	}

	/**
	 * The key is bound as type; the first column of every row is collected, duplicates merge in
	 * the set, and an error gives an empty set.
	 */
	public final Set getOnlineResources(String key){
		logger.debug("WorkbenchStorage: getOnlineResources :: start");
		Set onlineResources = new HashSet();
		try {
			JSONObject typeObj = new JSONObject();
			typeObj.put("type", key);
			JSONArray onlineResForApp = NotificationFieldCoder.toFirstColumn(executeQuery(null, "getOnlineOfflineResources", typeObj, false));
			for(int i = 0; i<onlineResForApp.length(); i++) {
				onlineResources.add(onlineResForApp.optString(i));	
			}		
		}catch(Exception e) {
			logger.error("WorkbenchStorage: getOnlineResources :  exception ",e);
		}    	
		logger.debug("WorkbenchStorage: getOnlineResources :: end %s",onlineResources);
		return onlineResources;        
	}


	/**
	 * Writes into the caller's patchObj: comp_id and filesModified are added and url is copied to
	 * patchUrl, so the caller sees these keys afterwards. get throws JSONException when
	 * patchVersion, url or size is missing, and a null filesModified raises NullPointerException;
	 * both are only logged.
	 */
	public final void insertCompPatchEntry(String compId, JSONObject patchObj,JSONArray filesModified)  {
		logger.debug("insertCompPatchEntry : start");
		try {
			patchObj.put("comp_id", compId);
			patchObj.put("patchVersion", patchObj.get("patchVersion"));
			patchObj.put("patchUrl", patchObj.get("url"));
			patchObj.put("size", patchObj.get("size"));
			patchObj.put("filesModified", filesModified.toString());				
			executeQuery(null, "insertCompPatchEntry", patchObj, false);
		} catch (Exception e) {
			logger.error("WorkbenchStorage : insertCompPatchEntry :  exception ",e);
		}
		logger.debug("insertCompPatchEntry : end");		
	}

	/**
	 * Columns 2 to 4 hold JSON text: startup_events and menuitem are parsed as arrays, addl_info
	 * as an object, and blank or null columns are left out. With several rows, each later row
	 * overwrites the keys set by the one before. Malformed JSON throws, and what was filled before
	 * is returned.
	 */
	public final JSONObject getAppAddlInfo(String appName) {
		logger.debug("WorkbenchStorage: getAppAddlInfo :: start");
		JSONObject addlInfo = new JSONObject();
		try {
			JSONObject appCompObj = new JSONObject();
			appCompObj.put("app_name", appName);
			JSONArray events = NotificationFieldCoder.toRows(executeQuery(null, "getAppAddlInfo", appCompObj, false));			
			if(JSONUtils.isNotEmpty(events)) {
				for(int i = 0; i < events.length(); i++) {
					JSONObject event = events.getJSONObject(i);
					addlInfo.put("name", event.getString(1+""));
					if(StringUtil.isBlankOrNull(event.getString(2+"")) == false) {
						addlInfo.put("startup_events", new JSONArray(event.getString(2+"")));
					}

					if(StringUtil.isBlankOrNull(event.getString(3+"")) == false) {
						addlInfo.put("menuitem", new JSONArray(event.getString(3+"")));
					}
					if(StringUtil.isBlankOrNull(event.getString(4+"")) == false) {
						addlInfo.put("addl_info", new JSONObject(event.getString(4+"")));
					}

				}                
			}
		} catch(Exception e) {
			logger.error("WorkbenchStorage: insertApp :  exception ",e);
		}
		logger.debug("WorkbenchStorage: getAppAddlInfo :: end");
		return addlInfo;     	
	}

	/**
	 * A non-blank userId lists that user's apps, otherwise every app is listed; returns null on
	 * error. The false flag to toAppArray is what sets this apart from getPausedAppNames, which
	 * passes true.
	 */
	public final JSONArray getApplications(String userId) {
		JSONArray appArray = null;
		logger.debug("WorkbenchStorage : getApplications :: start");
		try {
			QueryResults queryResults = null;
			if(StringUtil.isNotBlank(userId)) {
				JSONObject appUserMap = new JSONObject();
				appUserMap.put("user_id", userId);
				queryResults = executeQuery(null, "getAppInfoForUser", appUserMap, false);
			}else {
				queryResults = executeQuery(null, "getAllAppInfo", null, false);
			}

			appArray = NotificationFieldCoder.toAppArray(queryResults, false);
		}catch(Exception e) {
			logger.error("WorkbenchStorage: getApplications :  exception ",e);
		}
		logger.debug("WorkbenchStorage : getApplications :: end");
		return appArray;
	}

	/**
	 * Returns null, not an empty array, for a blank userId or on error.
	 */
	public final JSONArray getPausedAppNames(String userId) {
		JSONArray retValue = null;
		logger.debug("WorkbenchStorage : getPausedAppNames :: start userId : %s", userId);
		try {
			if(StringUtil.isNotBlank(userId)) {			      	
				JSONObject appUserMap = new JSONObject();
				appUserMap.put("user_id", userId);	            
				QueryResults queryResults = executeQuery(null, "getPausedAppNames", appUserMap, false);
				retValue = NotificationFieldCoder.toAppArray(queryResults, true);
			}
		}catch(Exception e) {
			logger.error("WorkbenchStorage: getPausedAppNames :  exception ",e);
		}
		logger.debug("WorkbenchStorage : getPausedAppNames :: end : retValue : %s", retValue);
		return retValue;
	}	

	/**
	 * Clears the user links and app-component links before the component rows, and additional info
	 * before the app rows; a failure stops the remaining deletes.
	 */
	private void removeAllAppsAndComps() {
		logger.debug("WorkbenchStorage : removeAllAppsAndComps :: start");
		try {
			executeQuery(null, "deleteAllUserAppEntries", null, false);
			executeQuery(null, "deleteAllAppCompEntries", null, false);
			executeQuery(null, "deleteAllCompEntries", null, false);
			executeQuery(null, "deleteAllAppAddlInfoEntries", null, false);
			executeQuery(null, "deleteAllAppEntries", null, false);
		}catch(Exception e) {
			logger.error("WorkbenchStorage: removeAllAppsAndComps :  exception ",e);
		}
		logger.debug("WorkbenchStorage : removeAllAppsAndComps :: end");
	}

	/**
	 * Deletes the app's user data rows by id, looked up first while the app row still exists, then
	 * user links, component links, additional info and finally the app row. Returns false if any
	 * step throws, and the earlier deletions stay.
	 */
	private boolean deleteApplications(String appName) {
		boolean retValue = true;
		logger.debug("WorkbenchStorage : deleteApplications :: start");
		try {
			deleteUserAppDataEntries(appName);
			JSONObject appNameMap = new JSONObject();
			appNameMap.put("app_name", appName);
			executeQuery(null, "deleteAppFromUserApps", appNameMap, false);
			executeQuery(null, "deleteAppCompsByAppName", appNameMap, false);
			executeQuery(null, "deleteAppAddlInfoByAppName", appNameMap, false);
			executeQuery(null, "deleteAppEntry", appNameMap, false);

		}catch(Exception e) {
			logger.error("WorkbenchStorage: : deleteApplications :  exception ",e);
			retValue = false;
		}
		logger.debug("WorkbenchStorage : deleteApplications :: end");
		return retValue;
	}

	/**
	 * Deletes every app that getUnusedApps returns and reports each to
	 * service.applicationUninstall with SUCCESS or FAILED, also calling reportUninstallFailed on
	 * failure. It then returns the unused components outside requiredComps as component info
	 * objects, without deleting them.
	 */
	public final JSONArray removeUnusedApps(JSONArray removedApps, Set<String> requiredComps, InstallationManager installationManager, WorkbenchService service) throws JSONException {
		logger.debug("WorkbenchStorage : removeUnusedApps");
		JSONArray usedApps = getUnusedApps(removedApps);
		if(JSONUtils.isNotEmpty(usedApps)) {
			for(int i = 0 ; i < usedApps.length(); i++) {
				JSONObject appCount = usedApps.getJSONObject(i);
				String retStatus = "SUCCESS";
				String appName = appCount.getString("name");
				String appVersion = appCount.getString("version");				
				boolean ret = deleteApplications(appName);
				if(!ret) {
					retStatus = "FAILED";
					installationManager.reportUninstallFailed(appName, appVersion, "");
				}
				service.applicationUninstall(appName, appVersion, retStatus, "");
			}
		}
		JSONArray unUsedComps = getUnusedComps(requiredComps);

		return unUsedComps;
	}

	/**
	 * A non-empty requiredComps picks the query that excludes those names; null or empty runs the
	 * plain one. The names are expanded through getComps, so a name without a component row drops
	 * out. JSONObject.toJSONArray returns null for a null or empty names array, so the result is
	 * null when nothing is unused.
	 */
	public final JSONArray getUnusedComps(Set<String> requiredComps) throws JSONException {
		QueryResults result;
		JSONArray unUsedComps = null;
		if(requiredComps != null && requiredComps.size() > 0) {
			JSONObject paramObj = new JSONObject();
			paramObj.put("names", new JSONArray(requiredComps));
			result = executeQuery(null, "getUnusedCompsExcluding", paramObj, false);
		} else {
			result = executeQuery(null, "getUnusedComps", null, false);
		}        
		JSONArray unusedComps = NotificationFieldCoder.toFirstColumn(result);
		JSONObject retMap = getComps(unusedComps);
		unUsedComps = retMap.toJSONArray(retMap.names());
		return unUsedComps;
	}

	/**
	 * Acts only for a known user: removes the app links, the user row and the user's app data,
	 * then clears the whole login-info table, not just this user's entries.
	 */
	public final void resetUser(String userId) {
		logger.debug("WorkbenchStorage: resetUser :: start");
		try {
			JSONObject user = getUserInfo(userId, false);
			if(user != null && user.has("user_id")) {
				JSONObject userNode = new JSONObject();
				userNode.put("user_id", userId);
				executeQuery(null, "deleteAppsForUser", userNode, false);
				executeQuery(null, "deleteUser", userNode, false);
				executeQuery(null, "deleteAllUserAppData", userNode, false);
				clearLoginInfo();
			}
		}catch(Exception e) {
			logger.error("WorkbenchStorage: resetUser : exception ", e);
		}
		logger.debug("WorkbenchStorage: resetUser :: end");

	}


	/**
	 * Serialises the snapshot apps that carry userSelected through toDisplayObject; returns an
	 * empty string when there are no app updates or on error, and [] when none were selected.
	 */
	public final String getSelectedAppsJson(){
		String retValue = "";		
		try {
			JSONArray updateApps = updateStatus.optJSONArray("apps");
			JSONArray userSelectedApps;
			if(JSONUtils.isNotEmpty(updateApps)) {
				userSelectedApps = new JSONArray();
				for(int i = 0; i< updateApps.length(); i++) {
					JSONObject app = updateApps.getJSONObject(i);
					if(app.has("userSelected")){    						
						userSelectedApps.put(toDisplayObject(app));
					}
				}
				retValue = userSelectedApps.toString();
			}    		
		}catch(Exception e) {
			logger.error(e);
		}
		return retValue;
	}


	private JSONObject toDisplayObject(JSONObject appObject) {
		JSONObject retObj = new JSONObject();
		try {

			retObj.put("appName", appObject.getString("name"));
			retObj.put("version", appObject.getString("version"));
			// This local shadows the updateStatus field; the snapshot itself is not changed here.
			String updateStatus =  appObject.getString("status");
			if(updateStatus != null) {
				if(updateStatus.equals("D")) updateStatus = "removed";
				else if(updateStatus.equals("U")) updateStatus = "updated";
				else if(updateStatus.equals("I")) updateStatus = "installed";
				else if(updateStatus.equals("F")) updateStatus = "failed";
			}
			retObj.put("updateStatus", updateStatus);
			retObj.put("size", appObject.optString("size"));
			retObj.put("mandatoryFlag", appObject.optString("mandatory"));
			retObj.put("minClientSupported", appObject.optString("min_client_req"));
			retObj.put("group-name", appObject.optString("groupName"));
			retObj.put("releasenote", appObject.optString("release_notes"));
			retObj.put("components", appObject.optString("components"));

		} catch(Exception e) {

			logger.error("ERROR : WorkbenchStorage: getDisplayObject  : exception  = ", e);
		}
		return retObj;
	}

	/**
	 * The workbench info holds one row: when it exists, only cueme_ver is compared and updated,
	 * and the other fields are written only when the row is first inserted. optString gives an
	 * empty string for any missing key.
	 */
	public final void insertWorkbenchDetails(JSONObject wbJson) {
		logger.debug("WorkbenchStorage: insertWBDetails :: start");
		try {
			String ciibVerFromDM = NotificationFieldCoder.stringOrEmpty(wbJson.optString("cueme_ver"));			
			JSONObject insertWBObj = new JSONObject();
			// If WB Version is installed !Insert Else Update the WB Version.
			QueryResults  qrs = executeQuery(null, "isWBVerInstalled", null, false);
			if(qrs.hasResults()) {
				JSONArray wbArray = NotificationFieldCoder.toRows(qrs);
				// Exact string comparison, so 2.0 and 2.0.0 count as different and lead to an
				// update.
				if (wbArray.getJSONObject(0).getString("1").equals(ciibVerFromDM)) {
					logger.debug("WorkbenchStorage: insertWBDetails ::  Has latest WB Version");
				} else {
					insertWBObj.put("cueme_ver",ciibVerFromDM);
					executeQuery(null, "updateCuemeVer", insertWBObj,false);
					logger.debug("WorkbenchStorage: insertWBDetails :: Updated WB Version ");
				}
			} else {
				insertWBObj.put("cueme_ver",ciibVerFromDM);
				logger.debug("insertWBDetails : CUEME_VER :: %s", insertWBObj.get("cueme_ver"));
				insertWBObj.put("prepackage_ver", NotificationFieldCoder.stringOrEmpty(wbJson.optString("prepackage_ver")));
				insertWBObj.put("protocol_ver", NotificationFieldCoder.stringOrEmpty(wbJson.optString("protocol_ver")));
				insertWBObj.put("updated_time", NotificationFieldCoder.stringOrEmpty(wbJson.optString("updated_time")));
				insertWBObj.put("offline_resource_key", NotificationFieldCoder.stringOrEmpty(wbJson.optString("offline_resource_key")));
				qrs = executeQuery(null, "insertWorkbenchInfoEntry", insertWBObj,false);
				logger.debug("WorkbenchStorage: insertWBDetails :: New WB Version Installed  ");
			}
		} catch (Exception e) {
			logger.error("WorkbenchStorage: insertWBDetails :  exception ",e);
		}
		logger.debug("WorkbenchStorage: insertWBDetails :: end");
	}

	/**
	 * True when a row matches the given prepackage version; errors give false.
	 */
	private boolean isPrepackageVerInstalled(String ciibPackageVerFromDM) {
		logger.debug("WorkbenchStorage: isPrepackageVerInstalled :: start");
		boolean isInstalled = false;
		try {
			JSONObject verMap = new JSONObject();
			verMap.put("prepackage_ver", ciibPackageVerFromDM);
			QueryResults qrs = executeQuery(null, "isPrepackageVerInstalled", verMap, false);
			if(qrs.hasResults()) {
				isInstalled = true;
			}
		}catch(Exception e) {
			logger.error("WorkbenchStorage: isPrepackageVerInstalled :  exception ",e);
		}
		logger.debug("WorkbenchStorage: isPrepackageVerInstalled :: end. isInstalled -  %b",isInstalled);
		return isInstalled;
	}

	/**
	 * Takes no user id; getNotificationToken reads the value back the same way, with no key.
	 */
	public final void updateNotificationToken(String tokenValue) {
		logger.debug("WorkbenchStorage: updateNotifcationToken :: start");
		try {
			JSONObject tokenMap = new JSONObject();
			tokenMap.put("notif_token", tokenValue);
			executeQuery(null, "updateNotifToken", tokenMap, false);
		} catch (Exception e) {
			logger.error("WorkbenchStorage: updateNotifcationToken :  exception ",e);
		}
		logger.debug("WorkbenchStorage: updateNotifcationToken :: end");
	}

	/**
	 * Writes the current app package version from PlatformService as cueme_ver together with the
	 * given prepackage version, so both change in one statement.
	 */
	public final void updatePrepackageVer(String prepackageVer) {
		logger.debug("WorkbenchStorage: updatePrepackageVer :: start = %s",prepackageVer);
		try {
			JSONObject tokenMap = new JSONObject();
			tokenMap.put("prepackage_ver", prepackageVer);
			tokenMap.put("cueme_ver", PlatformService.getAppPackageVersion(logger));
			executeQuery(null, "updatePrepackageVer", tokenMap, false);
		} catch (Exception e) {
			logger.error("WorkbenchStorage: updatePrepackageVer :  exception ",e);
		}
		logger.debug("WorkbenchStorage: updatePrepackageVer :: end");
	}
	
	/**
	 * Returns the first column of the first row, or null when absent or on error.
	 */
	private String getProtocolVersion() {
		logger.debug("WorkbenchStorage: getProtocolVersion :: start");
		String version = null;
		try {
			JSONArray protoVer = NotificationFieldCoder.toFirstColumn(executeQuery(null, "getProtocolVersion", null, false));
			if(JSONUtils.isNotEmpty(protoVer)) {
				version = protoVer.getString(0);
			}
		} catch (Exception e) {
			logger.error("WorkbenchStorage: getProtocolVersion :  exception ",e);
		}
		logger.debug("WorkbenchStorage: getProtocolVersion :: end. Value-  %s",version);
		return version;
	}

	/**
	 * Returns the stored token, or null when none is stored or the read fails.
	 */
	public final String getNotificationToken() {
		logger.debug("WorkbenchStorage: getNotificationToken :: start");
		String tokenValue = null;
		try {
			JSONArray token = NotificationFieldCoder.toFirstColumn(executeQuery(null, "getNotifToken", null, false));
			if(JSONUtils.isNotEmpty(token)) {
				tokenValue = token.getString(0);				
			}
		} catch (Exception e) {
			logger.error("WorkbenchStorage: getNotificationToken :  exception ",e);
		}
		logger.debug("WorkbenchStorage: getNotificationToken :: end. Value-  %s",tokenValue);
		return tokenValue;
	}

	/**
	 * Returns the offline resource key stored with the workbench info, or null; the value is not
	 * logged.
	 */
	public final String getOfflineResourceKey() {
		logger.debug("WorkbenchStorage: getOfflineResourceKey :: start");
		String tokenValue = null;
		try {
			JSONArray offlineResKey = NotificationFieldCoder.toFirstColumn(executeQuery(null, "getOfflineResourceKey", null, false));
			if(JSONUtils.isNotEmpty(offlineResKey)) {
				tokenValue = offlineResKey.getString(0);				
			}
		} catch (Exception e) {
			logger.error("WorkbenchStorage: getOfflineResourceKey :  exception ",e);
		}
		logger.debug("WorkbenchStorage: getOfflineResourceKey :: end.");
		return tokenValue;
	}

	/**
	 * True when any row matches url; false on error or before initialize, where hasResults on the
	 * null result throws and is caught.
	 */
	public final boolean isResourceAlreadyDownloaded(String url) {
		logger.debug("WorkbenchStorage: isResourceAlreadyDownloaded :: start");
		boolean retValue = false;
		try {
			JSONObject urlObj = new JSONObject();
			urlObj.put("url", url);
			QueryResults results = executeQuery(null, "isResourceAlreadyDownloaded", urlObj, false);
			if(results.hasResults()) {				
				retValue = true;				
			}
		} catch (Exception e) {
			logger.error("WorkbenchStorage: isResourceAlreadyDownloaded :  exception ",e);
		}
		logger.debug("WorkbenchStorage: isResourceAlreadyDownloaded :: end :: %b",retValue);
		return retValue;
	}
	
	/**
	 * Inserts one login row per call with the current timestamp and the extra info object; the
	 * oauthRegistered flag is not read.
	 */
	public final void updateLoginInfo(String userId, String password, JSONObject addlLoginInfo, boolean oauthRegistered) {
		logger.debug("WorkbenchStorage: updateLoginInfo() : begin");
		try {
			String credKey = password;

			JSONObject loginInfoObj = new JSONObject();
			loginInfoObj.put("user_id", userId);
			loginInfoObj.put("cred_key", credKey);
			loginInfoObj.put("login_time", currentTimestamp());
			loginInfoObj.put("addl_info", addlLoginInfo);
			executeQuery(null, "insertLoginInfoEntry", loginInfoObj, false);

			
		} catch (Exception e) {
			logger.error("WorkbenchStorage: updateLoginInfo() : exception %s", e);			
		}
		logger.debug("WorkbenchStorage: updateLoginInfo() : end");

	}

	/**
	 * Empties the login table for every user in one statement; resetUser calls it.
	 */
	public final void clearLoginInfo () {
		logger.debug("WorkbenchStorage: clearLoginInfoTable :: start");
		try {
			QueryResults results = executeQuery(null, "clearLoginInfoTable", null, true);
		} catch(Exception e) {
			logger.error("WorkbenchStorage: clearLoginInfoTable :  exception ",e);
		}
		logger.debug("WorkbenchStorage: clearLoginInfoTable :: end");
	}

	/**
	 * Binds the userId argument as cred_key; returns user_id, login_time and addl_info as strings
	 * from the first matching row, or null when none matches or on error.
	 */
	public final  JSONObject validateLoginInfo(String userId) {
		logger.debug("WorkbenchStorage : validateLoginInfo() : begin");

		JSONObject result = null;
		try {
			String credKey = userId;

			JSONObject loginInfoObj = new JSONObject();
			loginInfoObj.put("cred_key", credKey);
			JSONArray verificationInfo = NotificationFieldCoder.toRows(executeQuery(null, "validateLoginInfo", loginInfoObj, false));
			if(JSONUtils.isNotEmpty(verificationInfo)) {				
				JSONObject info = verificationInfo.getJSONObject(0);
				result = new JSONObject();
				result.put("user_id", info.getString(1+""));
				result.put("login_time", info.getString(2+""));
				result.put("addl_info", info.getString(3+""));
			}
		} catch (Exception e) {
			logger.error("WorkbenchStorage : validateLoginInfo() : exception %s", e);			
		}
		logger.debug("WorkbenchStorage : validateLoginInfo() : end");

		return result;

	}


	
	/**
	 * Joins the user id and password with the fixed separator $#%, hashes the UTF-8 bytes with
	 * SHA-1 and Base64-encodes the digest.
	 */
	private String buildCredentialKey(String userid, String password) {
		StringBuffer buf = new StringBuffer();
		buf.append(userid);
		buf.append("$#%");
		buf.append(password);
		return new String(Base64.encode(sha1Digest(buf.toString())));
	}
	
	/**
	 * A new SimpleDateFormat is made on every call; that class is not thread-safe, so a shared
	 * instance would need locking.
	 */
	private static String currentTimestamp() {
		return new SimpleDateFormat("MM/dd/yyyy hh:mm:ss.SSS").format(new Date());
	}

	/**
	 * Returns which of the given names the getInstalledComps query reports, as a set of
	 * first-column strings; empty on error.
	 */
	public final Set getInstalledComps(JSONArray comps) {
		logger.debug("WorkbenchStorage: getInstalledComps :: start");
		Set retData = new HashSet();
		try {
			JSONObject compObj = new JSONObject();
			compObj.put("compList", comps);
			JSONArray result = NotificationFieldCoder.toFirstColumn(executeQuery(null, "getInstalledComps", compObj, false));
			if(JSONUtils.isNotEmpty(result)) {
				for(int i = 0; i < result.length(); i++) {
					retData.add(result.getString(i));
				}
			}
		} catch (Exception e) {
			logger.error("WorkbenchStorage: getInstalledComps :  exception ",e);
		}
		logger.debug("WorkbenchStorage: getInstalledComps : end :: %s",retData);
		return retData;
	}


	/**
	 * Returns null if SHA-1 or UTF-8 were unavailable; every Java platform must provide both.
	 */
	private byte[] sha1Digest(String data) {
		byte[] bsha1 = null;
		try {
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			sha1.update(data.getBytes("UTF-8"));
			bsha1 = sha1.digest();
		} catch (Exception e) {
			logger.error(e);
		}
		return bsha1;
	}

	/**
	 * Maps column 1 to column 2 for each row of the app; when a key repeats, the last row's value
	 * is kept.
	 */
	public final Map getSecuredResourceFiles(String appName) {
		logger.debug("WorkbenchStorage: getSecuredResourceFiles :: start");
		Map securedResources = new HashMap();
		try {
			JSONObject appNameObj = new JSONObject();
			appNameObj.put("appName", appName);
			JSONArray retData = NotificationFieldCoder.toRows(executeQuery(null, "getSecuredResourceFilesForApp", appNameObj, false));
			logger.debug("WorkbenchStorage: getSecuredResourceFiles :: retData %s", retData);
			if(JSONUtils.isNotEmpty(retData)) {
				for(int i = 0; i < retData.length(); i++) {
					JSONObject dataObj = retData.getJSONObject(i);
					securedResources.put(dataObj.getString(1+""), dataObj.getString(2+""));
					logger.debug("WorkbenchStorage: getSecuredResourceFiles :: securedResources %s", securedResources);
				}
			}
		}catch(Exception e) {
			logger.error("WorkbenchStorage: getSecuredResourceFiles :  exception ",e);
		}
		logger.debug("WorkbenchStorage: getSecuredResourceFiles :: end");
		return securedResources;        
	}
	
	/**
	 * userId is bound twice, as userId and sUserId, together with appName; same map shape and
	 * duplicate rule as getSecuredResourceFiles.
	 */
	public final Map getSecuredAppDataFiles(String userId, String appName) {
		logger.debug("WorkbenchStorage: getSecuredAppDataFiles :: start");
		Map securedResources = new HashMap();
		try {
			JSONObject appNameObj = new JSONObject();
			appNameObj.put("appName", appName);
			appNameObj.put("userId", userId);
			appNameObj.put("sUserId", userId);
			JSONArray retData = NotificationFieldCoder.toRows(executeQuery(null, "getSecuredAppDataFiles", appNameObj, false));
			logger.debug("WorkbenchStorage: getSecuredAppDataFiles :: retData %s", retData);
			if(JSONUtils.isNotEmpty(retData)) {
				for(int i = 0; i < retData.length(); i++) {
					JSONObject dataObj = retData.getJSONObject(i);
					securedResources.put(dataObj.getString(1+""), dataObj.getString(2+""));
					logger.debug("WorkbenchStorage: getSecuredAppDataFiles :: securedResources %s", securedResources);
				}
			}
		}catch(Exception e) {
			logger.error("WorkbenchStorage: getSecuredAppDataFiles :  exception ",e);
		}
		logger.debug("WorkbenchStorage: getSecuredAppDataFiles :: end");
		return securedResources;        
	}
	

	/**
	 * The component names go in under the type key; the result maps each row's column 1 to its
	 * column 2 parsed by JSONUtils.getJsonObject. An empty input skips the query.
	 */
	public final JSONObject getCompAddlInfo(JSONArray compNames) {
		JSONObject retObj = new JSONObject();
		logger.debug("WorkbenchStorage: getCompAddlInfo : start :: %s", compNames);
		if(JSONUtils.isNotEmpty(compNames)) {
			try {
				JSONObject compNameMap = new JSONObject();
				compNameMap.put("type", compNames);
				QueryResults qrs = executeQuery(null, "getCompAddlInfo", compNameMap, false);
				JSONArray compArray = NotificationFieldCoder.toRows(qrs);
				if(JSONUtils.isNotEmpty(compArray)) {
					for(int i=0; i<compArray.length(); i++) {
						JSONObject compRow = compArray.getJSONObject(i);						
						JSONObject addlInfo = JSONUtils.getJsonObject(compRow.getString(2+""), logger);
						retObj.put(compRow.getString(1+""), addlInfo);
					}
				}
			}catch(Exception e) {
				logger.error("WorkbenchStorage : getCompAddlInfo :  exception ",e);
			}            
		}

		logger.debug("WorkbenchStorage: getCompAddlInfo :: end");
		return retObj;            	
	}

	/**
	 * Only downgrades are filtered: a U entry whose offered version is below old_version is kept
	 * only if isCompDowngradeAllowed agrees, while upgrades, equal versions and every other status
	 * pass through. Example: offered 1.0 against installed 1.2 is checked; 1.3 against 1.2 is kept
	 * directly.
	 */
	private JSONArray filterComponentUpdates(String userId, JSONArray compUpdates) throws JSONException {
		JSONArray userApps = new JSONArray();
		// The user's app names are collected so that isCompDowngradeAllowed can pass them to the
		// isCompUsedByOtherApps query.
		JSONArray appArray = getApplications(userId);
		if(JSONUtils.isNotEmpty(appArray)) {
			for(int i = 0; i < appArray.length(); i++) {
				userApps.put(appArray.getJSONObject(i).getString("name"));
			}
		}
		JSONArray retArray = new JSONArray(); 
		for(int i = 0; i < compUpdates.length(); i++) {
			JSONObject updateComp = compUpdates.getJSONObject(i);
			if(updateComp.getString("status").equalsIgnoreCase("U")) {
				String compVersion = updateComp.getString("version");
				String currentCompVersion = updateComp.getString("old_version");
				if(VersionUtils.compareVersion(compVersion, currentCompVersion) < 0) {
					String compName = updateComp.getString("name");
					if(isCompDowngradeAllowed(compName, userApps, compVersion, userId)) {
						retArray.put(updateComp);
					} else {
						logger.debug("Component down grade is not allowed for %s ", compName);
					}
				} else {
					retArray.put(updateComp);
				}
			} else {
				retArray.put(updateComp);
			}
		}
		return retArray;
	}

	/**
	 * A component of WorkbenchApplication is never downgraded. Otherwise the downgrade is allowed
	 * when isCompUsedByOtherApps finds no row; when it finds rows, it is refused if another user's
	 * highest version of the component is newer than the target. Example: target 1.0 with others
	 * at 1.2 is refused; with others at 1.0 it is allowed.
	 */
	private boolean isCompDowngradeAllowed(String compName, JSONArray apps, String compVersion, String userId) {
		boolean retValue = false;
		logger.debug("WorkbenchStorage: isCompDowngradeAllowed : start : %s ",compName);
		if(isCompUsedByApp(compName, "WorkbenchApplication")) {
			logger.debug("WorkbenchStorage: isCompDowngradeAllowed ::false because comp belongs to Workbench Application");
		} else {
			try {        
				JSONObject compAppMap = new JSONObject();
				compAppMap.put("compName", compName);
				compAppMap.put("appNames", apps);
				QueryResults rs = executeQuery(null, "isCompUsedByOtherApps", compAppMap, false);           
				if(!rs.hasResults()) {
					retValue = true;
				} else {
					String compVersionUsedByOtherUsers = getCompVersionUsedByOtherUsers(compName, userId);
					if(VersionUtils.compareVersion(compVersionUsedByOtherUsers, compVersion) > 0) {
						retValue = false;
					} else {
						retValue = true;
					}
				}
			} catch (Exception e) {
				logger.error("WorkbenchDBAccess : isCompDowngradeAllowed :  exception ",e);
				retValue = true;
			} 
			logger.debug("WorkbenchStorage: isCompDowngradeAllowed : end :: %b",retValue);            
		}
		return retValue;        
	}

	/**
	 * Starts from the first row and keeps any later version that VersionUtils.compareVersion ranks
	 * higher, so the highest version wins; returns null when there are no rows or on error.
	 */
	private String getCompVersionUsedByOtherUsers(String compName, String userId) {
		String compVersionUsedByOtherApps = null;
		logger.debug("WorkbenchStorage: getCompVersionUsedByOtherUsers : start");
		try {
			JSONObject userIdCompNameObj = new JSONObject();
			userIdCompNameObj.put("compName", compName);
			userIdCompNameObj.put("userId", userId);
			JSONArray rs = NotificationFieldCoder.toFirstColumn(executeQuery(null, "getOtherUsersCompVersion", userIdCompNameObj, false));
			if(JSONUtils.isNotEmpty(rs)) {
				compVersionUsedByOtherApps = rs.getString(0);
				for(int i = 0; i < rs.length(); i++) {
					if(VersionUtils.compareVersion(compVersionUsedByOtherApps, rs.getString(i)) < 0) {
						compVersionUsedByOtherApps = rs.getString(i);
					}
				}
			}
		} catch(Exception e) {
			logger.error("WorkbenchDBAccess : getCompVersionUsedByOtherUsers :  exception ",e);
		} 
		logger.debug("WorkbenchStorage: getCompVersionUsedByOtherUsers : end :: %b",compVersionUsedByOtherApps);            
		return compVersionUsedByOtherApps;
	}
	
	/**
	 * Collects the first-column values for the resource id into a set; an error gives an empty
	 * set.
	 */
	public final Set getSecuredResourcesForRes(String resId) {
		logger.debug("WorkbenchStorage : getSecuredResourcesForRes() : started for res : %s",resId);
		Set retData = new HashSet();
		JSONObject resObj = new JSONObject();
		try { 
			resObj.put("res_id", resId);
			JSONArray fileEntries = NotificationFieldCoder.toFirstColumn(executeQuery(null, "getSecuredResourcesForRes", resObj, false));
			logger.debug("WorkbenchStorage : getSecuredResourcesForRes() : Data : %s", fileEntries);
			if(JSONUtils.isNotEmpty(fileEntries)) {
				for(int i = 0; i < fileEntries.length(); i++) {
					retData.add(fileEntries.optString(i));
				}
			}
		} catch(Exception e) {
			logger.error("Exception : WorkbenchStorage : getSecuredResourcesForRes().",e);
		}
		logger.debug("WorkbenchStorage : getSecuredResourcesForRes() : SecuredFileEntries : %s",retData);    	
		logger.debug("WorkbenchStorage : getSecuredResourcesForRes() : end");
		return retData;
	}

	/**
	 * Rebuilds the user's component rows: it reads the required name and version pairs, deletes
	 * the user's existing rows, then inserts one row per name in a transaction. The read comes
	 * before the delete so the data is captured first. When the query returns one name twice, the
	 * later row's version is kept.
	 */
	private void updateUserCompAssociation(String userId) {
		logger.debug("WorkbenchStorage: updateUserCompAssociation :: start");
		try {
			JSONObject userIdObj = new JSONObject();        
			userIdObj.put("userId",userId);
			JSONArray retData = NotificationFieldCoder.toRows(executeQuery(null, "getRequiredUserCompVersions", userIdObj, false));
			logger.debug("WorkbenchStorage: updateUserCompAssociation :: retData %s", retData);
			Map userCompVerMap = new HashMap();
			if(JSONUtils.isNotEmpty(retData)) {
				for(int i = 0; i < retData.length(); i++) {
					JSONObject dataObj = retData.getJSONObject(i);
					userCompVerMap.put(dataObj.getString(1+""), dataObj.getString(2+""));
					logger.debug("WorkbenchStorage: updateUserCompAssociation :: securedResources %s", userCompVerMap);
				}
			}

			// The delete runs before and outside the transaction, so a failure during the inserts
			// leaves the user with only the rows inserted so far.
			executeQuery(null, "deteleCompEntriesForUser", userIdObj, false);
			synchronized (database) {
				beginTransaction();
				if(MapUtils.isNotEmpty(userCompVerMap)) {
					Set compNames = userCompVerMap.keySet();
					Iterator itr  = compNames.iterator();
					String compName;
					while(itr.hasNext()) {
						compName = (String)itr.next();
						JSONObject userComMap = new JSONObject();
						userComMap.put("userId", userId);
						userComMap.put("compName", compName);
						userComMap.put("version", userCompVerMap.get(compName));
						executeQuery(null, "insertUserCompEntry", userComMap, false);
					}
				}
				commitTransaction();            
			}
		}catch(Exception e) {
			logger.error("WorkbenchStorage: updateUserCompAssociation :  exception ",e);
			// Commits rather than rolls back, so inserts made before the failure are kept and the
			// transaction is closed.
			commitTransaction();
		}
		logger.debug("WorkbenchStorage: updateUserCompAssociation :: end");
	}

	/**
	 * Any error counts as used, so isCompDowngradeAllowed then refuses the downgrade for a
	 * WorkbenchApplication component.
	 */
	public final boolean isCompUsedByApp(String compName, String appName) {
		logger.debug("WorkbenchStorage: isCompUsedByApp : start");
		boolean isCompUsedByAnyApp = false;
		try {
			JSONObject compAppObject = new JSONObject();
			compAppObject.put("compName", compName);
			compAppObject.put("appName", appName);
			QueryResults rs = executeQuery(null, "isCompUsedByApp", compAppObject, false);
			if(rs.hasResults()) {
				isCompUsedByAnyApp = true;         
			}
		} catch (Exception e) {
			logger.error("WorkbenchDBAccess : isCompUsedByApp :  exception ",e);
			isCompUsedByAnyApp = true;
		} 
		logger.debug("WorkbenchStorage: isCompUsedByApp : end :: %b",isCompUsedByAnyApp);            
		return isCompUsedByAnyApp;       
		
	}

	/**
	 * Replaces the saved state for a user and app: the old entry is cleared first, then the state
	 * is inserted with empty additional info. Returns false only when the insert reports zero
	 * updated rows.
	 */
	public final boolean saveComponentState(String userId, String appName , JSONObject state) {
		logger.debug("WorkbenchStorage: saveComponentState : start");
		boolean isSaved = true;      
		try {            

			logger.debug("Clearing app state, if any present:%s,%s",userId, appName);
			//Clear previous application saved state.
			clearAppState(userId, appName);    

			JSONObject compStateObject = new JSONObject();
			compStateObject.put("userId", userId);
			compStateObject.put("appName", appName);
			compStateObject.put("stateInfo", state);
			compStateObject.put("addlInfo", "");
			QueryResults rs = executeQuery(null, "insertAppStateEntry", compStateObject, false);
			if(rs.getUpdateCount() == 0) {
				isSaved = false;        	
			} else {
				isSaved = true;
			}
		} catch (Exception e) {
			logger.error("WorkbenchStorage : saveComponentState :  exception ",e);
			isSaved = true;
		} 
		logger.debug("WorkbenchStorage: saveComponentState : end :: %b",isSaved);
		return isSaved;        
	}

	/**
	 * Clears the saved state of every user and app in one statement; errors are only logged.
	 */
	public final void clearAppCompState() {
		try {        	          	           
			QueryResults rs = executeQuery(null, "clearAppCompState", null, false);            
		} catch (Exception e) {
			logger.error("WorkbenchStorage : clearAppCompState :  exception ",e);			
		}         	
	}

	/**
	 * Clears the saved state for one user and app; saveComponentState calls it before each insert.
	 */
	public final void clearAppState(String userId,String appName ) {
		logger.debug("WorkbenchStorage: clearAppState : start");		     
		try {        	          	           
			JSONObject compStateObject = new JSONObject();
			compStateObject.put("userId", userId);
			compStateObject.put("appName", appName);
			QueryResults rs = executeQuery(null, "clearAppCompStateForApp", compStateObject, false);            
		} catch (Exception e) {
			logger.error("WorkbenchStorage : clearAppState :  exception ",e);			
		} 
		logger.debug("WorkbenchStorage: clearAppState : end.");
	}

	/**
	 * Clears every saved app state of one user.
	 */
	public final void clearUserAppState(String userId) {
		logger.debug("WorkbenchStorage: clearAppState : start");		     
		try {        	          	           
			JSONObject compStateObject = new JSONObject();
			compStateObject.put("userId", userId);
			QueryResults rs = executeQuery(null, "clearAppCompStateForUser", compStateObject, false);            
		} catch (Exception e) {
			logger.error("WorkbenchStorage : clearAppState :  exception ",e);			
		} 
		logger.debug("WorkbenchStorage: clearAppState : end.");
	}    

	/**
	 * Paused means isPausedApplication returns a row; errors give false.
	 */
	public final boolean isAppPaused(String appName, String userId) {    	 
		boolean isPaused = false;      
		try {              	            	 
			JSONObject appNameUserIdObject = new JSONObject();
			appNameUserIdObject.put("user_id", userId);
			appNameUserIdObject.put("app_name", appName);
			JSONArray retData = NotificationFieldCoder.toRows(executeQuery(null, "isPausedApplication", appNameUserIdObject, false));
			if(JSONUtils.isNotEmpty(retData)) {
				isPaused = true;
			}
		} catch(Exception e) {
			logger.error(e);
		}
		return isPaused;
	}

	/**
	 * Returns state_info and addl_info from the first row as strings, without parsing them; null
	 * when nothing is saved or on error.
	 */
	public final JSONObject getAppSavedState(String appName, String userId) {
		logger.debug("WorkbenchStorage : getAppSavedState :: start");
		JSONObject retObj = null;
		try {
			JSONObject appNameUserIdObject = new JSONObject();
			appNameUserIdObject.put("user_id", userId);
			appNameUserIdObject.put("app_name", appName);
			JSONArray retData = NotificationFieldCoder.toRows(executeQuery(null, "getPausedApplication", appNameUserIdObject, false));
			if(JSONUtils.isNotEmpty(retData)) {
				JSONObject appInfo = retData.getJSONObject(0);
				retObj = new JSONObject();
				retObj.put("state_info", appInfo.getString(1+""));
				retObj.put("addl_info", appInfo.getString(2+""));
			}
		}catch(Exception e) {
			logger.error("WorkbenchStorage: getAppSavedState :  exception ",e);
		}
		logger.debug("WorkbenchStorage : getAppSavedState :: end");
		return retObj;        
	}


	/**
	 * Passes straight to the database and throws NullPointerException before initialize.
	 */
	public final void changePassword(String password) throws Exception {    	
		database.changePassword(password);    	
	}

    // Always reports false, whether or not the entry was stored.
    public final boolean saveEventLog(String logEvent) {
        logger.debug("WorkbenchStorage : saveEventLog() :: start");
        boolean save = false;
        try {
            JSONObject stateObject = new JSONObject();
            stateObject.put("event", logEvent);
            // New entries get status I; getEventLogs selects entries by status.
            stateObject.put("status", "I");
            QueryResults results = executeQuery(null, "insertEventLog", stateObject, false);
            results.getUpdateCount();
        } catch (Exception e) {
            logger.error("WorkbenchStorage : saveComponentState :  exception ", e);
        }

        logger.debug("WorkbenchStorage : saveEventLog() :: end ");
        return save;
    }

    /**
     * Returns parallel arrays ids and events, where index i of each comes from the same row, and
     * the ids array has the shape deleteEventLogs takes. Returns null when nothing matches or on
     * error.
     */
    public final JSONObject getEventLogs(String status) {
        logger.debug("WorkbenchStorage : getEventLogs() :: start");
        try {
            JSONObject stateObject = new JSONObject();
            stateObject.put("status", status);
            JSONArray retData = NotificationFieldCoder.toRows(executeQuery(null, "getEventLogByStatus",
                    stateObject, false));
            logger.debug("WorkbenchStorage: getSecuredAppDataFiles :: retData %s",
                    retData);
            if (JSONUtils.isNotEmpty(retData)) {
                JSONArray idArray = new JSONArray();
                JSONArray logEvents = new JSONArray();
                for (int i = 0; i < retData.length(); i++) {
                    JSONObject dataObj = retData.getJSONObject(i);
                    idArray.put(dataObj.optString(1+""));
                    logEvents.put(dataObj.optString(2+""));
                }
                JSONObject retObj = new JSONObject();
                retObj.putOpt("ids", idArray);
                retObj.putOpt("events", logEvents);
                return retObj;
            }
        } catch (Exception e) {
            logger.error("WorkbenchStorage : getEventLogs :  exception ", e);
        }
        logger.debug("WorkbenchStorage : getEventLogs() :: end ");
        return null;
    }

    /**
     * Null or empty ids skip the query and return false; otherwise the result is true unless the
     * query throws.
     */
    public final boolean deleteEventLogs(JSONArray idArray) {
        logger.debug("WorkbenchStorage : deleteEventLogs() :: start");
        boolean status = false;
        if(idArray != null && idArray.length() > 0) {
            try {
                JSONObject stateObject = new JSONObject();
                stateObject.put("ids", idArray);
                executeQuery(null, "deleteEventLogById", stateObject, false);
                status = true;
            } catch (Exception e) {
                logger.error("WorkbenchStorage : deleteEventLogs :  exception ",
                        e);
                logger.debug("WorkbenchStorage : deleteEventLogs() :: end ");
            }
        } else {
            logger.debug("WorkbenchStorage : deleteEventLogs() :: JSONArray ids is empty/null.");
        }
        return status;
    }
    
    /**
     * Returns column 1 of each row in result order; an error gives an empty list.
     */
    public final List getAllUserIds() {
        logger.debug("WorkbenchStorage: getAllUserIds :: start");
        List retData = new ArrayList();
        try {
             JSONObject params = new JSONObject();
             JSONArray retArray = NotificationFieldCoder.toRows(executeQuery(null, "getAllUserIds", params, false));
             logger.debug("WorkbenchStorage: getAllUserIds :: retData %s", retArray);
             if(JSONUtils.isNotEmpty(retArray)) {
                 for(int i = 0; i < retArray.length(); i++) {
                     JSONObject dataObj = retArray.getJSONObject(i);
                     retData.add(dataObj.getString(1+""));
                     logger.debug("WorkbenchStorage: getAllUserIds :: userIds %s", retData);
                 }
             }
        }catch(Exception e) {
            logger.error("WorkbenchStorage: getAllUserIds :  exception ",e);
        }
        logger.debug("WorkbenchStorage: getAllUserIds :: end");
        return retData;
    }
    
    /**
     * Builds the same column-1 to column-2 map as getSecuredResourceFiles, over all apps.
     */
    public final Map getAllSecuredResourceFiles() {
        logger.debug("WorkbenchStorage: getAllSecuredResourceFiles :: start");
        Map securedResources = new HashMap();
        try {
            JSONObject params = new JSONObject();
            JSONArray retData = NotificationFieldCoder.toRows(executeQuery(null, "getAllSecuredResourceFiles", params, false));
            logger.debug("WorkbenchStorage: getAllSecuredResourceFiles :: retData %s", retData);
            if(JSONUtils.isNotEmpty(retData)) {
                for(int i = 0; i < retData.length(); i++) {
                    JSONObject dataObj = retData.getJSONObject(i);
                    securedResources.put(dataObj.getString(1+""), dataObj.getString(2+""));
                    logger.debug("WorkbenchStorage: getAllSecuredResourceFiles :: securedResources %s", securedResources);
                }
            }
        }catch(Exception e) {
            logger.error("WorkbenchStorage: getAllSecuredResourceFiles :  exception ",e);
        }
        logger.debug("WorkbenchStorage: getAllSecuredResourceFiles :: end");
        return securedResources;        
    }
    
    /**
     * Groups installed resource-module components by class_name: it reads every installed
     * component name, fetches full info with getCompsByNames, and adds each component of type
     * CUEME_RESOURCE_MODULE to the set for its class_name. Example: two modules with class_name X
     * give {X=[m1,m2]}. Other types are ignored, and an error gives what was gathered so far.
     */
    public final HashMap getInstalledComponents() {
        logger.debug("WorkbenchStorage: getInstalledComponents() :: start");
        HashMap retValue = new HashMap();
        try {              
            JSONArray comps = new JSONArray();
            logger.debug("WorkbenchStorage: getInstalledComponents() :: retrieving installed compnent names...");
            JSONArray compRet = NotificationFieldCoder.toRows(
                    executeQuery(null, "getInstalledCompsVersion", null, false));
            if (JSONUtils.isNotEmpty(compRet)) {
                for (int i = 0; i < compRet.length(); i++) {
                    JSONObject compVer = NotificationFieldCoder.toCompVersion(compRet.getJSONObject(i));
                    comps.put(compVer.getString("name"));
                }
            }
            logger.debug("WorkbenchStorage: getInstalledComponents() :: retrieving installed compnent names...done");
            logger.debug("WorkbenchStorage: getInstalledComponents() :: retrieving installed compnent details...");
            JSONObject compNameMap = new JSONObject();
            compNameMap.put("compNames", comps);
            QueryResults qrs = executeQuery(null, "getCompsByNames", compNameMap, false);
            JSONArray compArray = NotificationFieldCoder.toRows(qrs);
            if (JSONUtils.isNotEmpty(compArray)) {
                for (int i = 0; i < compArray.length(); i++) {
                    JSONObject compRow = compArray.getJSONObject(i);
                    JSONObject tempObj = NotificationFieldCoder.toCompInfo(compRow);
                    if (StringUtil.equals(
                            tempObj.optString("type"),
                            "CUEME_RESOURCE_MODULE")) {
                        if (retValue.containsKey(tempObj.getString("class_name"))) {
                            Set finalNames = (Set) retValue.get(tempObj
                                    .getString("class_name"));
                            finalNames.add(tempObj.getString("name"));
                            retValue.put(tempObj.getString("class_name"),
                                    finalNames);
                        } else {
                            Set finalNames = new HashSet();
                            finalNames.add(tempObj.getString("name"));
                            retValue.put(tempObj.getString("class_name"),
                                    finalNames);
                        }
                    }
                }
            }
            logger.debug("WorkbenchStorage: getInstalledComponents() :: retrieving installed compnent details...done");
        }catch(Exception e) {
            logger.error("WorkbenchStorage: getCompNameVersion :  exception ",e);
        }
        logger.debug("WorkbenchStorage: getInstalledComponents() :: end");
        return retValue;
    }

    /**
     * Calls database.executeQuery directly, skipping executeQuery's null check, so before
     * initialize the NullPointerException lands in the catch and is logged.
     */
    public final void insertOrUpdateUserProp(String userId, String name,
            String value) {
        logger.debug("WorkbenchStorage : insertOrUpdateUserProp() : start");
        try {
            JSONObject replacements = new JSONObject();
            replacements.putOpt("user_id", userId);
            replacements.putOpt("name", name);
            replacements.putOpt("value", value);
            database.executeQuery(null, "insertOrUpdateUserPropWithName",
                    replacements, false);
        } catch (Exception e) {
            logger.error(
                    "WorkbenchDBAccess : insertOrUpdateUserProp() : exception %s",
                    e);
            logger.error(e);
        }
        logger.debug("WorkbenchStorage : insertOrUpdateUserProp() : end");
    }

    /**
     * Returns the first column of the first row as text, or null when the property is absent, on
     * error, or before initialize.
     */
    public final String getUserProp(String userId, String name) {
        String retValue = null;
        logger.debug("WorkbenchStorage : getUserProp() : start");
        try {
            JSONObject replacements = new JSONObject();
            replacements.putOpt("user_id", userId);
            replacements.putOpt("name", name);
            JSONArray values = NotificationFieldCoder.toFirstColumn(database
                    .executeQuery(null, "getUserPropWithName", replacements,
                            false));
            if (JSONUtils.isNotEmpty(values)) {
                return values.optString(0);
            }
        } catch (Exception e) {
            logger.error(
                    "WorkbenchDBAccess : getUserProp() : exception %s", e);
            logger.error(e);
        }
        logger.debug("WorkbenchStorage : getUserProp() : end");
        return retValue;
    }

    /**
     * Removes one named property for the user; it calls the database directly, and errors are only
     * logged.
     */
    @SuppressWarnings("unused")
    private void deleteUserProp(String userId, String name) {
        logger.debug("WorkbenchStorage : deleteUserProp() : start");
        try {
            JSONObject replacements = new JSONObject();
            replacements.putOpt("user_id", userId);
            replacements.putOpt("name", name);
            database.executeQuery(null, "deleteUserPropWithName", replacements,
                    false);
        } catch (Exception e) {
            logger.error(
                    "WorkbenchDBAccess : deleteUserProp() : exception %s", e);
            logger.error(e);
        }
        logger.debug("WorkbenchStorage : deleteUserProp() : end");
    }

    /**
     * Removes every property of the user in one query; before initialize the error is caught and
     * logged.
     */
    public final void deleteAllUserProps(String userId) {
        logger.debug("WorkbenchStorage : deleteAllUserProps() : start");
        try {
            JSONObject replacements = new JSONObject();
            replacements.putOpt("user_id", userId);
            database.executeQuery(null, "deleteAllUserPropsForUserId",
                    replacements, false);
        } catch (Exception e) {
            logger.error(
                    "WorkbenchDBAccess : deleteAllUserProps() : exception %s",
                    e);
            logger.error(e);
        }
        logger.debug("WorkbenchStorage : deleteAllUserProps() : end");
    }
}
