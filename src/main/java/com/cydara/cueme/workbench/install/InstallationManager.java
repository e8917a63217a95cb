/*
 * Installs, upgrades and removes applications, code bundles, resource components and patches for
 * the workbench, recording each step in a WorkbenchStorage database. performUpdates applies the
 * user's choice, deletes components no longer wanted, then registers or fires downloads for
 * components before applications, keeping every fired URL in pendingDownloads. The download
 * callbacks onResourceDownloaded and onResourceDownloadFailed consume those entries and call
 * processUpdateComplete, which, once nothing is pending, registers the workbench application,
 * starts patch installation and finally cleans up and reports completion. setComponentDatabase,
 * setWorkbenchView and setStatusReporter must run before setEncryptionKey, which builds the
 * handler used for resource and patch work.
 */
package com.cydara.cueme.workbench.install;

import com.cydara.cueme.workbench.ErrorObject;
import com.cydara.cueme.workbench.PrepackageHandler;
import com.cydara.cueme.workbench.WorkbenchResourceHandler;
import com.cydara.cueme.workbench.felix.Launcher;
import com.cydara.cueme.workbench.service.KeyManager;
import com.cydara.cueme.workbench.service.WorkbenchService;
import com.cydara.cueme.workbench.service.WorkbenchSettings;
import com.cydara.cueme.workbench.storage.NotificationFieldCoder;
import com.cydara.cueme.workbench.storage.WorkbenchStorage;
import com.cydara.cueme.workbench.ui.WorkbenchView;
import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.log.FileUtils;
import com.cydara.mmi.util.JSONUtils;
import com.cydara.mmi.util.JarUtils;
import com.cydara.mmi.util.MapUtils;
import com.cydara.mmi.util.PathUtils;
import com.cydara.mmi.util.ResourceUrlHandler;
import com.cydara.mmi.util.StringUtil;
import com.cydara.mmi.util.VersionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Component Installation Handler
 */
public final class InstallationManager {

    /**
     * App info types.
     */
    private static final int TYPE_APPLICATION = 1;
    /**
     * getAppType maps each module to exactly one of these four values; they are compared only
     * among themselves here and are also passed out through statusReporter.downloadResource and
     * accepted back by isTypeDownloadEnabled.
     */
    private static final int TYPE_COMPONENT = 2;
    private static final int TYPE_RESOURCE = 3;
    private static final int TYPE_PATCH = 4;
    
    /**
     * Receives install-failure, uninstall-failure, patch-start and completion notices; it is
     * dereferenced without a null check, so it must be set before any install entry point runs.
     */
    private WorkbenchView workbenchView;
    /**
     * Supplies the client id used for registrations and receives every SUCCESS and FAILED report
     * and every download request fired by fireDownloadResource.
     */
    private WorkbenchService statusReporter;
    private Logger logger = CuemeLogger.getLogger("com.cydara");
    /**
     * Resource url cache
     */
    private Hashtable pendingDownloads = new Hashtable<>();
    /**
     * URLs that reAttemptDownload has already granted their single retry, each mapped to its
     * module. pendingDownloads above maps each fired URL to its module JSON; its becoming empty is
     * the signal processUpdateComplete waits for.
     */
    private Hashtable retriedDownloads = new Hashtable<>();

    /**
     * Null until setComponentDatabase is called; almost every method dereferences it, so that
     * setter has to run first.
     */
    private WorkbenchStorage database = null;

    /**
     * Tells if 3rd party component files are updated
     */
    private boolean componentsUpdated = false;

    /**
     * Tells if workbench restart is required
     */
    private boolean workbenchRestartRequired = false;
    /**
     * Set by doPatchInstallation and cleared only by resetInstallState. While true, the first
     * phase of processUpdateComplete is skipped and its second phase is allowed to finish the
     * update.
     */
    private boolean patchInstallInProgress = false;

    private Hashtable pendingEntries = new Hashtable<>();


    /**
     * Holds the list of Workbench related components
     */
    private Set workbenchComponents =new HashSet<>();

    /**
     * Encryption key used to generate the cipher for resource decryption
     */
    private KeyManager encryptionKey = null;
    
    /**
     * Built by setEncryptionKey from the database and key; resource installs, patch installs,
     * offline key switching and migration all go through it.
     */
    private ResourceEncryptionHandler resourceInstaller = null;

    /**
     *  Create a mapping table to identify which all components sharing same resource path .
     *
     *  Example to handle case - 
     *  Example : Component=C1 has resource:// path=com.cydara.workbench.resources, Component=C2 has resource:// path=com.cydara.workbench.resources
     *            C1,C2 share same resource path, so uninstalling C1 should NOT delete resource files from com.cydara.workbench.resources folder.
     */
    private HashMap resourceComponentsByPath = new HashMap();

    //  common prepackage handler
    private PrepackageHandler prepackageManager = null;
    
    public InstallationManager() {
        super();
    }

    /**
     * Set Installation Handler UI View.
     * 
     * @param view
     *            the workbench view
     */
    public final void setWorkbenchView(WorkbenchView view) {
        workbenchView = view;
    }

    /**
     * Set status reporter.
     * 
     * @param reporter
     *            the status reporter
     */
    public final void setStatusReporter(WorkbenchService reporter) {
        statusReporter = reporter;
    }
    
    public final void setPrepackageManager(PrepackageHandler prepackage) {
        prepackageManager = prepackage;
    }
    
    /**
     * This gets called after a resource has been downloaded. If the resource is
     * an application, will be marked as downloaded, and if the resource is a
     * component will be registered in the database.
     * 
     * @param appName
     *            the application name which this resource was asked for.
     * @param appUrl
     *            the application url
     * @param filePath
     *            the file path where the resource was downloaded to
     */
    public final synchronized void onResourceDownloaded(String appName, String appUrl, String filePath, JSONObject resourceXml) {
        // Synchronized with performUpdates and doPatchInstallation on this object, so the pending
        // table and flags are never changed by two of them at once.
        logger.debug("InstallationManager: resourceDownloaded :: start: resource = %s", appName);
        logger.debug("resourceDownloaded :: resourceUrl = %s", appUrl);
        logger.debug("resource download file : %s", filePath);

        File filePathofDownload = new File(filePath);
        // The module was stored under this URL by fireDownloadResource; a URL that was never fired
        // or was already consumed yields null and goes to the else branch.
        JSONObject module = (JSONObject) pendingDownloads.get(appUrl);
        logger.debug("resource download file : module %s", module);
        if (module != null) {
            // The entry is removed before installing, so a failed install still counts as finished
            // and the pending table can drain to zero.
            pendingDownloads.remove(appUrl);
            logger.debug("resourceDownloaded :: resource = %s", appUrl);
            logger.debug("No of downloadable url %d", pendingDownloads.size());

            // optString yields an empty string when a key is absent, so these are always non-null
            // for the reports below.
            String name = module.optString("name");
            String version = module.optString("version");

            try {
                // Precedence in getAppType decides the branch: application flag, then resource,
                // then patch, then plain component.
                int doInstallFor = getAppType(module);
                switch (doInstallFor) {
                    case InstallationManager.TYPE_APPLICATION:
                        logger.debug("InstallationManager: resourceDownloaded : Handling application");
                        boolean registered;
                        // A non-null resourceXml comes from doPrepackageInstallation with an
                        // already-validated definition and is registered directly; null means
                        // filePath holds the application XML that must be read and parsed here.
                        if(resourceXml == null) {
                            String appXmlFilepath = filePathofDownload.getPath();
                            // A module already carrying status F stops before its file is read;
                            // the throw lands in the outer catch and is reported as a failed
                            // install.
                            if(module.optString("status").equalsIgnoreCase("F")) {
                                logger.debug("InstallationManager: doApplicationInstall :: Failed to download all the resources required.");
                                throw new Exception("Failed to download all the resources required");
                            }

                            String strXml = FileUtils.readFileStringData(appXmlFilepath, logger);
                            if (StringUtil.isBlank(strXml)) {
                                logger.debug("InstallationManager: doApplicationInstall :: Failed to download the resource requested. null response");
                                throw new Exception("Failed to download the resource requested. null response");
                            }

                            try {
                                // Any exception from parsing, copying or registering inside this
                                // try is rewrapped as a parse failure for the outer catch.
                                JSONObject appDef = ApplicationXmlParser.parse(strXml);
                                if (appDef == null) {
                                    throw new Exception("Failed to parse. Parsing completed, returned null.");
                                }

                                logger.debug("InstallationManager: doApplicationInstall:: appDef : %s", appDef);
                                // The server's component list is taken before the copy so it can
                                // be put back afterwards, overriding whatever the XML supplied.
                                JSONArray components = (JSONArray) module.optJSONArray("components");

                                logger.debug("InstallationManager: doApplicationInstall:: components : %s", components);
                                try {
                                    JSONUtils.copyData(module, appDef);
                                } catch (JSONException e) {
                                    logger.debug("InstallationManager: doApplicationInstall :: Exception while copying json data : %s", e.getMessage());
                                }

                                // replace the components array in the json
                                // generated from xml.
                                module.put("components", components);
                                // Re-putting through optString leaves icon_data always present as
                                // a string, empty when the module had none.
                                module.put("icon_data", module.optString("icon_data"));

                                // registerApplication returns false when any listed component is
                                // not installed; that false is turned into an exception below.
                                registered = registerApplication(module, statusReporter.getClientId());
                            } catch (Exception ex) {
                                logger.error(ex);
                                throw new Exception("Failed to parse the application xml:: " + ex);
                            }
                        } else {
                            registered = registerApplication(resourceXml, statusReporter.getClientId());
                        }
                        // An application refused by the component dependency check is a failed install.
                        if (!registered) {
                            throw new Exception("Components of application " + name + " " + version + " are not installed");
                        }

                        // Success is reported only when the settings allow application status
                        // reporting; failures are reported regardless in the catch.
                        if (!WorkbenchSettings.isApplicationStatusReportingDisabled()) {
                            statusReporter.applicationInstall(name, version, "SUCCESS", null);
                        }
                        break;

                    case InstallationManager.TYPE_COMPONENT:
                        logger.debug("InstallationManager: resourceDownloaded : Handling component");
                        // Returns false when the bundle install reports failure and throws when
                        // the definition or manifest is invalid; both end in the catch.
                        boolean status = doComponentInstall(module, filePathofDownload.getPath());
                        if (status) {
                            // Set app install status
                            componentsUpdated = true;

                            if (!WorkbenchSettings.isComponentStatusReportingDisabled()) {
                                statusReporter.componentInstall(name, version, "SUCCESS", (String) null);
                            }
                        } else {
                            throw new Exception("Component " + name + " " + version + " could not be installed");
                        }
                        break;
                        
                    case InstallationManager.TYPE_RESOURCE:
                        logger.debug("InstallationManager: resourceDownloaded : Handling resource");
                        // installResource has no result; any failure surfaces as an exception
                        // caught below.
                        installResource(module, filePathofDownload.getPath());
                        if (!WorkbenchSettings.isComponentStatusReportingDisabled()) {
                            statusReporter.componentInstall(name, version, "SUCCESS", (String) null);
                        }
                        break;

                    case InstallationManager.TYPE_PATCH:
                        logger.debug("resourceDownloaded : Handling patch");
                        // getString throws when the patch has no name, and that is reported
                        // through the catch like any other failure.
                        JSONObject compInfo = database.getComp(module.getString("name"));
                        doPatchInstall(compInfo, module, filePathofDownload.getPath());
                        break;

                    default:
                        logger.error(new Exception("InstallationManager:resourceDownloaded:: Unknown AppInfo Type encountered : " + module));
                        break;
                }
            } catch (Throwable ex) {
                logger.warn("ERROR InstallationManager :: resourceDownloaded() :: error %s", ex);
                logger.error(ex);

                logger.warn("Failed to install/upgrade component %s version %s", name, version);

                statusReporter.componentInstall(name, version, "FAILED", ex.getMessage());
                ErrorObject eo = new ErrorObject(ErrorObject.ERROR_CODE_119);
                eo.setReason(ex.toString());
                workbenchView.installFailed(name, version, false, eo);

            }
            // workbenchComponents is filled by initializeWorkbenchAppComps; the flag is raised for
            // such a name whether or not the install just succeeded.
            if (workbenchComponents.contains(name)) {
                logger.debug("doComponentInstall :: Bundle is workbench component. So restart is required.");
                workbenchRestartRequired = true;
            }
        } else {
            // The URL is removed anyway, so a stray callback cannot leave the table non-empty.
            logger.warn("ERROR :: Failed to Find AppInfo for resource URL= %s", appUrl);
            pendingDownloads.remove(appUrl);
        }
        logger.debug("mAppUrlMap_ size = %d", pendingDownloads.size());
        // Runs after every callback, so the callback for the last outstanding URL is the one that
        // triggers completion.
        processUpdateComplete();
        logger.debug("InstallationManager: resourceDownloaded :: end");
    }

    /**
     * Check if workbench must be restarted.
     * 
     * @return boolean
     */
    public final boolean isWorkbenchRestartRequired() {
        // Returns the flag set during installs and patches; nothing shown here clears it.
        logger.debug("InstallationManager: isWorkbenchRestartRequired :: " + workbenchRestartRequired);
        return workbenchRestartRequired;
    }

    private void installResource(JSONObject resourceComp, String resourceFilePath) throws Exception {
        // getString throws when the name is missing, aborting the install before any file is
        // touched.
        String resName = resourceComp.getString("name");
        String resourcePath = resourceComp.optString("class_name");

        // Obtain destination folder
        String resourceFolder = InstallUtil.getResourceFolderPath(resourcePath);
        // resourceComponentsByPath maps a resource path to the Set of component names sharing it,
        // loaded from the database in performUpdates.
        logger.debug("InstallationManager: doResourceInstall :: unzipping to=%s", resourceFolder);

        // Passed to registerComponent as the already-installed flag; only the upgrade branch sets
        // it to true.
        boolean isComponentListHasResourcePath = false;

        // A null set means no installed component is recorded for this path; in that case nothing
        // is cleaned up and the map is left unchanged.
        Set compListForPath = (Set) resourceComponentsByPath.get(resourcePath);
        //  component is already registered for this resource path: upgrade it
        if ((compListForPath != null) && (compListForPath.contains(resName))) {
            // Clean up existing patches and secured resources if any, and prepare to upgrade
            database.deleteAllPatchesForComp(resName);
            database.deleteSecuredResourceEntries(resName);
            //  delete the resource folder and recreate
            deleteResourceFolder(resourcePath);
            // Cleanup happens before extraction so the new files land in an empty folder with no
            // stale patch or secured entries.
            isComponentListHasResourcePath = true;
        } else { //  new component
            // For example, with C1 installed at path P, installing C2 at P deletes C1's patch and
            // secured entries and the P folder, then records {C1, C2} for P; the folder delete
            // repeats for each sharer on the same path.
            if (compListForPath != null) {
                
                // There is another component defined with same resource:// path, they are shared.
                logger.debug("InstallationManager : doResourceInstall() : Total number of other components sharing same resource:// path : %d :  componentList : %s", compListForPath.size(), compListForPath);
                for(Object otherCompObj : compListForPath) {
                    String otherComp = (String) otherCompObj;
                    logger.debug("InstallationManager : doResourceInstall() : Component=%s has shared resource:// path : deleting patch entries...", otherComp);
                    database.deleteAllPatchesForComp(otherComp);
                    
                    logger.debug("InstallationManager : doResourceInstall() : Component=%s has shared resource:// path : deleting secure resource entries...", otherComp);
                    database.deleteSecuredResourceEntries(otherComp);
                    
                    logger.debug("InstallationManager : doResourceInstall() : Component=%s has shared resource:// path : deleting resource folder...", otherComp);
                    deleteResourceFolder(resourcePath);
                    logger.debug("InstallationManager : doResourceInstall() : Component=%s has shared resource:// path : deleting resource folder...done", otherComp);
                }
                //  add comp to the list.
                compListForPath.add(resName);
                resourceComponentsByPath.put(resourcePath, compListForPath);
            }
        }
        
        logger.debug("InstallationManager : doResourceInstall() : installing resourceComponent=%s ...", resName);

        // The online flag selects the key through pickEncryptKey and is stored with each secured
        // entry, so both must agree for later decryption.
        String onlineFlag = resourceInstaller.getOnlineFlag(resName);
        byte[] encKey = ResourceEncryptionHandler.pickEncryptKey(onlineFlag, encryptionKey);
        
        //  unzip and encrypt file 
        logger.debug("InstallationManager : doResourceInstall() : Calling unzipAndEncrypt : for resName %s", resName);
        // Returns the names of the extracted files, which are registered as secured entries after
        // the component exists in the database.
        List extractedFiles = resourceInstaller.unzipAndEncrypt(new File(resourceFilePath), new File(resourceFolder), encKey);

        //  register the component in the database
        database.registerComponent(resourceComp, isComponentListHasResourcePath);

        //  write the bundle version file
        updateResourceBundle(resourceComp, resourceFolder);
        
        //  register secured resource entries for the extracted files
        String compId = database.getCompId(resName);
        // One secured entry is inserted per extracted file, all tagged with the same online flag.
        for( Iterator i1 = extractedFiles.iterator(); i1.hasNext(); ) {
            String file = (String) i1.next();
            database.insertSecuredResourceEntry(compId, file, onlineFlag);
        }
        
        //  delete the downloaded resource archive
        FileUtils.deleteFile(resourceFilePath);
        // The archive is deleted only after extraction and registration succeeded; an exception
        // earlier leaves it on disk.
        logger.debug("InstallationManager : doResourceInstall() : installing resourceComponent=%s ...done", resName);
    }
    
    /**
     *  Create a list of components with same resource:// path.
     *
     *  @param components  The json array containing component objects.
     *  @param rootPath  The resource:// path to match.
     *
     * @return the resource components sharing the path
     */
    private JSONArray getComponentsWithSameResourcePath(JSONArray components, String rootPath) {
        logger.debug("InstallationManager :  getComponentsListWithSameResourcePath() : begin : resourcePath=%s", rootPath);
        
        JSONArray componentList = new JSONArray();

        //  resource path does not matter for null comp list
        if ((components != null) && (components.length() > 0)) {
            //  compare path of each comp
            for (int i = 0; i < components.length(); i++) {
                JSONObject compInfo = components.optJSONObject(i);
                if (compInfo != null) {
                    if (getAppType(compInfo) == InstallationManager.TYPE_RESOURCE) {
                        String currentResourcePath = compInfo.optString("class_name");
                        if (StringUtil.isNotBlank(currentResourcePath) && (currentResourcePath.trim().equals(rootPath.trim()))) {  //  resource path matches
                            logger.debug("InstallationManager :  getComponentsListWithSameResourcePath() : Matching  component found : %s : shares  path %s ", compInfo.optString("name"), rootPath);
                            componentList.put(compInfo);
                        }
                    }
                }
            }
        } 
        
        logger.debug("InstallationManager :  getComponentsListWithSameResourcePath() : end : Total match found :  %d", componentList.length());
        return componentList;
    }

    private void updateResourceBundle(JSONObject resourceXml, String destPath) throws JSONException {
        // Writes a one-key JSON object, for example version 2.1 gives {"Bundle-Version":"2.1"},
        // into cuemeBundleVersion.txt inside destPath; getString throws when the version is
        // missing.
        logger.debug("updateResourceBundle : Start : %s", destPath);
        JSONObject versionInfo = new JSONObject();
        versionInfo.put("Bundle-Version", resourceXml.getString("version"));
        FileUtils.writeToFile(destPath + File.separator + "cuemeBundleVersion.txt", versionInfo.toString(), logger);
        logger.debug("updateResourceBundle : End");
    }

    private void doPatchUnInstall(String compName, JSONObject patch) throws JSONException {
        // Reverses one patch file by file, then drops its version record; the database decides per
        // file whether a backup is restored or a file is simply removed.
        logger.debug("InstallationManager : doPatchUnInstall : start");
        // optString gives an empty string when the patch has no patchVersion, and that value is
        // used for every lookup below.
        String patchVersion = patch.optString("patchVersion");
        String compId = database.getCompId(compName);
        JSONArray patchFileList = database.getPatchFileEntries(patchVersion, compId);

        logger.debug("InstallationManager : doPatchUnInstall : patchEntries : %s", patchFileList);
        for( int i1 = 0; i1 < patchFileList.length(); i1++ ) {
            JSONObject patchFile = patchFileList.getJSONObject(i1);
            //  get the patched file name
            String patchedFileName = patchFile.optString("name");
            //  get the backup file name
            String backUpFileName = patchFile.optString("backup_entry");

            logger.debug("InstallationManager : doPatchUnInstall : patchEntries fileName = %s backupEntry = %s", patchedFileName, backUpFileName);

            // The returned name decides the branch: a name is a file to remove outright, null
            // means the patched file must be replaced by its backup.
            String fileToDelete = database.updateBackUpReference(patchedFileName, patchVersion, backUpFileName);
            if (fileToDelete != null) {
                database.deleteSecuredResourceFileEntry(fileToDelete);
                String filePath = ResourceEncryptionHandler.toResourcePath(fileToDelete);
                boolean status = new File(filePath).delete();
                logger.debug("InstallationManager : doPatchUnInstall : File To Delete %s. Deleted status %b", fileToDelete, status);
            } else {
                logger.debug("InstallationManager : doPatchUnInstall : Deleting latest patch for file %s",patchedFileName);

                //  delete the old file to be replaced by the backup file
                File fileToBeDeleted = new File(ResourceEncryptionHandler.toResourcePath(patchedFileName));
                // The patched file is deleted first so the backup can be renamed onto its path.
                boolean status = fileToBeDeleted.delete();

                String fileToBeRestored = null;
                boolean restoreStatus = false;
                if (backUpFileName != null) {
                    //  rename the backup file to current and then restore it to its original name
                    File fileToBeRestoredF = new File(ResourceEncryptionHandler.toResourcePath(backUpFileName));
                    fileToBeRestored = backUpFileName;
                    //  delete the backup file entry from database
                    database.deleteSecuredResourceFileEntry(fileToBeRestored);
                    // The secured entry of the backup name is removed because after the rename the
                    // file lives under the patched name.
                    restoreStatus = fileToBeRestoredF.renameTo(fileToBeDeleted);
                }
                logger.debug("InstallationManager : doPatchUnInstall : File deleted = %s. Backup Restored = %b",status, restoreStatus);
            }
            //  delete the file mappings for the patch
            logger.debug("InstallationManager : doPatchUnInstall : deletePatchEntries = %s patchVersion = %s", patchedFileName, patchVersion);
            // The mapping is dropped whichever branch ran, so a failed delete or rename still
            // loses the database record.
            database.deletePatchFileEntry(patchedFileName, patchVersion);
        }

        //  delete the patch version entry for the component
        logger.debug("InstallationManager : doPatchUnInstall : deletePatchVersionForComp = %s compId %s", compName,compId);

        database.deletePatchVersionForComp(compId, patchVersion);
        // A patch removed from a component the workbench application uses needs a restart to take
        // effect.
        if(!isWorkbenchRestartRequired() && database.isCompUsedByApp(compName,"WorkbenchApplication")) {
            workbenchRestartRequired = true;
        }
        logger.debug("InstallationManager : doPatchUnInstall : Ended");
    }

    /**
     * Installs the patch. Gets the existing component details, unzips the patch
     * on the existing component resourcedir and updates the new patch version
     * and comp dir to md5files mapping.
     * 
     * @param compInfo
     *            Existing component on which patch is to be applied
     * @param patch
     *            Patch definition
     * @param filePath
     *            Patch File Path
     * @throws IOException
     * @throws InvalidAlgorithmParameterException
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     * @throws NoSuchPaddingException
     * @throws JSONException
     */
    private void doPatchInstall(JSONObject compInfo, JSONObject patch, String filePath) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        logger.debug("InstallationManager : doPatchInstall : start");

        //	determine the resource folder for this component
        String resourcePath = InstallUtil.getResourceFolderPath(compInfo.optString("class_name"));
        // The patch is unpacked over the existing component's resource folder, so the component
        // must already be installed.
        logger.debug("InstallationManager : doPatchInstall : unzipping to=%s", resourcePath);

        String compName = compInfo.getString("name");
        String compVersion = compInfo.getString("version");
        String patchVersion = patch.getString("patchVersion");
        // getString on name, version and patchVersion throws when any is missing, before anything
        // is extracted.
        String compId = database.getCompId(compName);
        
        String onlineFlag = resourceInstaller.getOnlineFlag(compName);
        // The key is chosen from the component's online flag, the same way installResource chooses
        // it, so patched files are encrypted like the originals.
        byte[] encKey = ResourceEncryptionHandler.pickEncryptKey(onlineFlag, encryptionKey);
        // Returns the patch entries that insertCompPatchEntry records, which doPatchUnInstall
        // later reads back to reverse the patch.
        JSONArray patchEntries = resourceInstaller.unzipPatch(new File(filePath), resourcePath, compId, patchVersion, onlineFlag, encKey);

        FileUtils.deleteFile(filePath);

        //  Update the patch version information after successful installation of patch
        logger.debug("InstallationManager : doPatchInstall : insertCompPatchEntry %s compVersion %s patch %s", compName, compVersion, patch);
        database.insertCompPatchEntry(compId, patch, patchEntries);
        // As in doPatchUnInstall, a patch on a component used by the workbench application needs a
        // restart.
        if(!isWorkbenchRestartRequired() && 
                database.isCompUsedByApp(compName,"WorkbenchApplication")) {
            workbenchRestartRequired = true;
        }

        logger.debug("InstallationManager : doPatchInstall : Ended");
    }

    /**
     * Allows exactly one retry per URL, and only while the URL is still pending. A second call for
     * the same URL returns false. The retry record lasts until processUpdateComplete or
     * resetInstallState clears it.
     */
    public final boolean reAttemptDownload(String url) {
        boolean reAttempted = false;
        logger.debug("InstallationManager : reAttemptDownload() : begin : resourceUrl=%s", url);

        // A null or blank URL returns false without touching either table.
        if((url != null) && (url.trim().length() > 0)) {
            JSONObject module = (JSONObject) pendingDownloads.get(url);
            // For example, the first call for a still-pending URL returns true and records it; a
            // second call for it returns false until the retry table is cleared.
            if((module != null) && (!retriedDownloads.containsKey(url))) {
                // One more try eligibility for re-download.
                retriedDownloads.put(url, module);
                reAttempted = true;
            }else {
                // Only a refusal caused by an earlier retry is logged as an error; a URL that is
                // no longer pending is refused quietly.
                if(retriedDownloads.containsKey(url)) {
                    logger.error("InstallationManager : reAttemptDownload() : No eligible, already re-attempted once. resourceUrl=%s", url);
                }
            }
            logger.debug("InstallationManager : reAttemptDownload() : end : re-attempt=%s", reAttempted);
        }else {
            logger.debug("InstallationManager : reAttemptDownload() : invalid resource url=%s", url);
        }

        return reAttempted;
    }

    /**
     * Marks the failed download and the selected applications that depend on it
     * as failed.
     * 
     * @param appName
     *            The application name
     * @param resourceUrl
     *            The resource url
     */
    public final synchronized void onResourceDownloadFailed(String appName, String resourceUrl) {
        logger.debug("InstallationManager: resourceDownloadFailed :: ERROR- Failed to Find AppInfo for resource URL=%s", resourceUrl);
        JSONObject module = (JSONObject) pendingDownloads.get(resourceUrl);
        if(module != null) {
            // FAILED is reported only when the URL is known; an unknown URL is still removed and
            // still triggers the completion check.
            statusReporter.componentInstall(module.optString("name"), module.optString("version"), "FAILED", "Failed to Download");
        }
        logger.debug("Fail mAppUrlMap_ size = %d", pendingDownloads.size());
        logger.debug("Fail mAppUrlMap_ = %s", pendingDownloads);
        pendingDownloads.remove(resourceUrl);
        try {
            // Marks status F on the returned component updates whose name matches appName,
            // ignoring case.
            JSONArray compUpdates = database.getCompUpdates();

            //    update the status for the failed component
            if(JSONUtils.isNotEmpty(compUpdates)) {
                for(int i = 0; i < compUpdates.length();i++) {
                    JSONObject app = compUpdates.getJSONObject(i);
                    if(app.optString("name").equalsIgnoreCase(appName)) {
                        compUpdates.getJSONObject(i).put("status", "F");
                    }
                }
            }

            JSONArray appsForUpdate = database.getAppUpdates();

            // update the status for all dependent apps.
            if(JSONUtils.isNotEmpty(appsForUpdate)) {
                for(int i = 0; i < appsForUpdate.length();i++) {
                    JSONObject appObject = appsForUpdate.getJSONObject(i);
                    //                checking if the app has to be updated or not, depends upon user's choice of updates
                    if(appObject.optString("userSelected").equalsIgnoreCase("true") && 
                            (!appObject.getString("status").equalsIgnoreCase("D"))) {
                        JSONArray componentList = appObject.optJSONArray("components");
                        boolean appFound = false;
                        for(int j = 0; j < componentList.length();j++) {
                            boolean needsUpdate = componentList.optString(j).equalsIgnoreCase(appName);
                            if(needsUpdate) {
                                appObject.put("status", "F");
                                appFound = true;
                            }
                            if(appFound)
                                break;
                        }
                    }
                }
            }
        }catch (Exception ex) {
            // A failure while marking statuses is logged and the completion check still runs.
            logger.error("InstallationManager: resourceDownloadFailed :: error in updating the status of app and comp. Error : ", ex);
        }
        // Called even on failure so the last outstanding download can still finish the update.
        processUpdateComplete();
    }
    
    /**
     * Check if an application has a component in its component definition
     * 
     * @param app The json representation of the application xml
     * @param componentName The component tha might belong to the app
     * @return true if app has componentName in its compoennt definition.
     */
    private static boolean hasComponent(JSONObject app, String componentName ) {
        // Case-insensitive linear scan: components ["Core","ui"] with componentName "UI" returns
        // true.
        boolean result = false;
        JSONArray comps = app.optJSONArray("components");
        for(int i = 0; i < comps.length(); i++) {
            if(comps.optString(i).equalsIgnoreCase(componentName)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Check if all updates already downloaded.
     */
    private void processUpdateComplete() {
        logger.debug("InstallationManager: processUpdateComplete :: start");
        // Phase one runs only with nothing pending and no patch pass started. Trace: first call
        // with an empty table runs it and doPatchInstallation sets the flag; with no patch
        // downloads fired, phase two finishes at once; otherwise the last patch callback later
        // skips phase one and phase two finishes.
        if ((pendingDownloads.size() == 0) && !patchInstallInProgress) {

            //	in offline mode, switch keys for the resources
            try {
                // In offline authentication mode each resource listed by the handler gets its key
                // switched, looked up by component id.
                if (WorkbenchSettings.isOfflineAuthentication()) {
                    Iterator i1 = resourceInstaller.getSwitchKeyResources().iterator();
                    
                    while (i1.hasNext()) {
                        String res = (String) i1.next();
                        String compId = database.getCompId(res);
                        resourceInstaller.switchKeyForResource(compId, encryptionKey);
                    }
                }

              //  register the workbench application
                JSONObject wbApp = getWorkbenchApp();

                // Registered only here, after component downloads are done, so its dependency
                // check can see them.
                if(wbApp != null) {
                    logger.debug("Registering WB App");
                    // A false result means some component is missing; no success is reported and
                    // the application stays unregistered.
                    boolean registerStatus = registerApplication(wbApp, statusReporter.getClientId());
                    if(registerStatus) {
                        statusReporter.applicationInstall(wbApp.optString("name"), wbApp.optString("version"), "SUCCESS", null);
                    }
                }
                
                // May return null; doPatchInstallation still sets the in-progress flag, and
                // passing false stops it calling back into this method.
                JSONObject comps = database.getPatchesToApply();
                doPatchInstallation(comps, false);
            } catch (Exception ex) {
                // Any failure here is logged only, and phase two below is still evaluated.
                logger.error(ex);
            }
        }
        
      //**** Note- For pathes, if user does not select app choice, pendingDownload is empty, but patch may be fired.
        //so first update the patches, then check the pending downloads.
        
        if (pendingDownloads.size() == 0) {
            //  check whether patch installation was in progress
            boolean isPatchUpdated  = patchInstallInProgress;

            try {
                if(isPatchUpdated) {
                    // Unused components are removed only when the update list is non-empty; the
                    // names of components in the current update are handed to the database to
                    // decide which are unused.
                    JSONArray selectedApps = database.getAppUpdates();

                    if(JSONUtils.isNotEmpty(selectedApps)) {
                        logger.debug("InstallationManager : processUpdateComplete : applications updated. Do cleanup.");

                        try {
                            JSONArray compUpdates = database.getCompUpdates();

                            Set compUpdateNames = new HashSet();
                            if(JSONUtils.isNotEmpty(compUpdates)) {
                                for(int i = 0; i < compUpdates.length();i++) {
                                    compUpdateNames.add(compUpdates.getJSONObject(i).getString("name"));
                                }
                            }

                            JSONArray components = database.getUnusedComps(compUpdateNames);

                            logger.debug("InstallationManager : processUpdateComplete : Deleting components : %s", components);

                            if (JSONUtils.isNotEmpty(components)) {
                                deleteUnusedComponents(components);
                            }

                        }catch (Exception ex) {
                            logger.error(ex);
                        }
                        logger.debug("InstallationManager : processUpdateComplete : Application clenup completed.");
                    }

                    // The stored application statuses are finalised before the selected-apps JSON
                    // is read and handed to the view.
                    database.updateAddlInfoStatus();
                    String updateStatus = database.getSelectedAppsJson();

                    logger.debug("InstallationManager : processUpdateComplete : Update status = %s", updateStatus);
                    // Reports both flags as they stand; neither is reset anywhere in this method.
                    workbenchView.updateComplete(updateStatus, componentsUpdated, workbenchRestartRequired);

                    //  mark prepackage version
                    String prepackageVersion = prepackageManager.getPrepackageVersion();
                    // The prepackage version is recorded only when the handler returns one.
                    logger.debug("InstallationManager : processUpdateComplete() : prepackageVersion=%s", prepackageVersion);
                    if (prepackageVersion != null) {
                        database.updatePrepackageVer(prepackageVersion);
                    }
                    
                    //  do the prepackage resources cleanup
                    prepackageManager.cleanupExtractedResources();
                    
                    // The prepackage temporary storage is deleted here and again after the temp
                    // downloads are cleared below.
                    boolean status = FileUtils.deleteDirectory(PathUtils.getPrepackageTemporaryStoragePath());
                    logger.debug("Prepackage temp Storage deleted : %b", status);
                    
                    //	resets the cache that keeps resources per app
                    clearTable(retriedDownloads);
                    // The tables and workbenchComponents are emptied, but patchInstallInProgress
                    // stays set, so phase one is skipped until resetInstallState clears it.
                    clearTable(pendingDownloads);
                    clearTable(pendingEntries);
                    workbenchComponents.clear();
                    workbenchView.hideSnackbarMessage();

                    //  housekeeping proc
                    InstallUtil.clearTempDownloads();
                    //  ensure the prepackage temp dir is deleted
                    FileUtils.deleteDirectory(PathUtils.getPrepackageTemporaryStoragePath());

                    //  check whether all update installations are completed successfully
                    boolean allUpdatesInstalled = areAllUpdatesInstalled();

                    logger.debug("InstallationManager : processUpdateComplete() : checking isUpdateSuccessful = %b", allUpdatesInstalled);
                    // The update info is committed only when every selected application succeeded
                    // and no patches remain.
                    if (allUpdatesInstalled) {
                        logger.debug("InstallationManager : processUpdateComplete() : marking updateInfo as processed...");
                
                        statusReporter.markUpdateInfoProcessed();
                        logger.debug("InstallationManager : processUpdateComplete() : marking updateInfo as processed...done");
                    } else {
                        logger.debug("InstallationManager : processUpdateComplete() : Update is not complete. cannot commit updateInfo as processed.");
                    }
                    

                    //	resets the update status for the user
                    database.resetUpdateStatus(statusReporter.getClientId());

                }
            } catch (Exception ex) {
                // Any failure is logged and the remaining completion steps, including the status
                // reset, are skipped.
                logger.debug("InstallationManager : processUpdateComplete : Exception %s",ex);
                logger.error(ex);
            }
        }
    }

    /**
     *  Check whether all applications were installed successfully and then commit UPDATEINFO.
     *  Every application must be selected by the user and must not have a blank or 'F' (failed) status,
     *  and no patches may be left to apply.
     *  
     * @return boolean true if all applications installed successfully, false otherwise.
     */
    private boolean areAllUpdatesInstalled() {
        logger.debug("InstllationManager : checkIfAllUpdatesInstalledSuccessfully() : begin");
        try {
            JSONArray appsForUpdate = database.getAppUpdates();
            
            logger.debug("InstllationManager : checkIfAllUpdatesInstalledSuccessfully() : apps=%s", appsForUpdate);
            if((appsForUpdate != null) && JSONUtils.isNotEmpty(appsForUpdate)) {
                for(int i = 0; i < appsForUpdate.length();i++) {
                    JSONObject app = appsForUpdate.optJSONObject(i);
                    if(app != null) {
                        String appName = app.optString("name", null);
                        String installStatus = app.optString("status" ,null);
                        String userChoice = app.optString("userSelected" ,null);

                        logger.debug("InstllationManager : checkIfAllUpdatesInstalledSuccessfully() : appName=%s installationStatus=%s userSelected=%s", appName, installStatus, userChoice);
                        // For example, apps A with userSelected true and status S, and B with
                        // userSelected false, return false at B; a status other than blank or F
                        // passes.
                        if (StringUtil.isBlankOrNull(userChoice) || (!userChoice.equalsIgnoreCase("true"))) {
                            logger.debug("InstllationManager : checkIfAllUpdatesInstalledSuccessfully() : Do not commit UPDATEINFO : User has not selected app=%s for update.", appName);
                            return false;  
                        } else {  //  user had selected app for update
                            if (StringUtil.isBlankOrNull(installStatus)) {
                                logger.debug("InstllationManager : checkIfAllUpdatesInstalledSuccessfully() : Do not commit UPDATEINFO : Installation status for app=%s is null/empty.", appName);
                                return false;  
                            } 

                            if (installStatus.trim().equalsIgnoreCase("F")) {
                                logger.debug("InstllationManager : checkIfAllUpdatesInstalledSuccessfully() : Do not commit UPDATEINFO : Installation status for app=%s is 'F=Failed'.", appName);
                                return false;                                
                            }
                        }
                    }
                }   //  end-for                
            }   //  end-if

            //  check whether all patch installations are completed successfully
            JSONObject patches = database.getPatchesToApply();
            // A non-null result means patches are still waiting, so the update is not complete.
            if (patches != null) {
                logger.error("InstllationManager : checkIfAllUpdatesInstalledSuccessfully() : Do not commit UPDATEINFO : Patches are not installed/updated completely. Available patches = %s", patches);
                return false;
            }
         } catch (Exception ex) {
             logger.error("InstllationManager : checkIfAllUpdatesInstalledSuccessfully() : checking app status exception %s", ex);
             logger.error(ex);
             // Any exception while checking counts as not installed, so nothing is committed.
             return false;
         }

        logger.debug("InstllationManager : checkIfAllUpdatesInstalledSuccessfully() : -- COMMIT UPDATEINFO -- : All updates are installed!.");
        logger.debug("InstllationManager : checkIfAllUpdatesInstalledSuccessfully() : end ");
        return true;
    }

    private void markComponentsUpdated(boolean updated) {
        componentsUpdated = true;
    }

    private static void clearTable(Hashtable table) {
        // A null or empty table is left alone; otherwise all its entries are removed.
        if ((table != null)) {
            if (table.size() > 0) {
                Enumeration keys = table.keys();
                while (keys.hasMoreElements()) {
                    table.get((String) keys.nextElement());
                }
                table.clear();
            }
        }
    }

    /**
     * Initiate download of resource/component.
     * 
     * @param module
     *            The resource/component
     */
    private void fireDownloadResource(JSONObject module) {
        // The url field may hold several comma-separated URLs; each is registered separately
        // against the same module.
        String name = module.optString("name");
        String urls = module.optString("url");
        String version = module.optString("version");
        logger.debug("InstallationManager: fireDownloadResource :: %s url :: %s", name, urls);
        int toInstall = getAppType(module);

        // A blank url registers nothing and fires nothing, so the module never reaches the pending
        // table.
        if (!StringUtil.isBlankOrNull(urls)) {
            int noOfUrls;
            // The parts are not trimmed, so "a, b" yields the keys "a" and " b".
            String[] urlList = urls.split(",");
            noOfUrls = urlList.length;
            logger.debug("App/comp Name %s number of urls :: %s", name, noOfUrls);

            for (int i = 0; i < noOfUrls; i++) {

                String url = urlList[i];
                logger.debug("Firing download for : %s", url);

                logger.debug("Firing download for module : %s", module);

                // The entry is stored before the download is requested, so the callback for that
                // URL finds its module.
                pendingDownloads.put(url, module);
                // Only applications are reported as Application; resources and patches are
                // reported as Component.
                String type = (toInstall == TYPE_APPLICATION) ? "Application" : "Component";
                statusReporter.downloadResource(name, url, type, version, toInstall);
            }
        }
    }

    private static boolean isResourceUrl(String type, String class_name) {
        // True when ResourceUrlHandler accepts class_name or the type contains the resource-module
        // marker in any letter case.
        return ResourceUrlHandler.isResourceUrl(class_name) || (type != null && type.toUpperCase().indexOf("CUEME_RESOURCE_MODULE") != -1);
    }

    private static int getAppType(JSONObject resource) {
        // The order of tests gives precedence: a module whose type holds the resource marker and
        // that also has a patchVersion is typed as a resource, not a patch.
        return (resource.optBoolean("isApplication") ? InstallationManager.TYPE_APPLICATION : (isResourceUrl(resource.optString("type"), resource.optString("class_name"))) ? InstallationManager.TYPE_RESOURCE : StringUtil.isNotBlank(resource.optString("patchVersion")) ? InstallationManager.TYPE_PATCH : InstallationManager.TYPE_COMPONENT);
    }

    /**
     * Install application received from server.
     * 
     * @param module
     *            The application module
     * @param outputFilename
     *            The absolute path of the downloaded application xml
     */
    private void doApplicationInstall(JSONObject module, String outputFilename) throws Exception {
        // Performs the same read, parse, copy and register steps as the application branch of
        // onResourceDownloaded for a file path.
        if(module.optString("status").equalsIgnoreCase("F")) {
            logger.debug("InstallationManager: doApplicationInstall :: Failed to download all the resources required.");
            throw new Exception("Failed to download all the resources required");
        }

        String strXml = FileUtils.readFileStringData(outputFilename, logger);
        if (StringUtil.isBlank(strXml)) {
            logger.debug("InstallationManager: doApplicationInstall :: Failed to download the resource requested. null response");
            throw new Exception("Failed to download the resource requested. null response");
        }

        try {
            JSONObject appDef = ApplicationXmlParser.parse(strXml);
            if (appDef == null) {
                throw new Exception("Failed to parse. Parsing completed, returned null.");
            }

            logger.debug("InstallationManager: doApplicationInstall:: appDef : %s", appDef);
            // Taken before the copy so the server's list can be put back after the XML data is
            // merged.
            JSONArray components = module.optJSONArray("components");

            logger.debug("InstallationManager: doApplicationInstall:: components : %s", components);
            try {
                JSONUtils.copyData(module, appDef);
            } catch (JSONException e) {
                logger.debug("InstallationManager: doApplicationInstall :: Exception while copying json data : %s", e.getMessage());
            }

            // replace the components array in the json generated from xml.
            module.put("components", components);
            module.put("icon_data", module.optString("icon_data"));

            registerApplication(module, statusReporter.getClientId());

        } catch (Exception ex) {
            logger.error(ex);
            throw new Exception("Failed to parse the application xml:: " + ex);
        }
    }

    /**
     * Register or update the application in database
     * 
     * @param module
     *            details about Application
     */
    private boolean registerApplication(JSONObject module, String userId) {
        // Writes nothing and returns false when the dependency check fails; otherwise inserts a
        // new application or updates the existing one for the given user.
        boolean retVal = false;
        String name = module.optString("name");
        String version = module.optString("version");
        logger.debug("InstallationManager : registerApplication() : registering %s %s ...", name, version);

        // getAppInfo decides between insert and update; a missing record means a first install.
        JSONObject app= database.getAppInfo(name, false);
        if(!checkAppComponentDependency(module)) {
            logger.error("ERROR : InstallationManager : registerApplication() : registering %s %s ...failed : Application component dependency checking failed.", name,  version);
        }else {
            if (app == null) {
                database.registerApplication(module, userId);
            } else {
                database.updateApplication(module, userId);
            }

            logger.debug("InstallationManager : registerApplication() : registering %s %s ...done", name,  version);
            retVal = true;
        }

        return retVal;
    }

    private boolean checkAppComponentDependency(JSONObject app) {
        logger.debug("InstallationManager : checkAppCompDependency() : start");
        String appName = app.optString("name");
        String appVersion = app.optString("version");

        boolean isAllDependenciesSatisfied = true;
        try {
            // A missing components key throws JSONException, caught below as a failed check.
            JSONArray appCompList = app.getJSONArray("components");
            Set resultList = database.getInstalledComps(appCompList);

            // Every missing entry is logged before returning; for example, components [A, B] with
            // installed {A} logs B and returns false.
            for (int i = 0; i < appCompList.length(); i++) {
                if (!resultList.contains(appCompList.get(i))) {
                    logger.error("******************************************************");
                    logger.error("ERROR : InstallationManager: checkAppCompDependency() : application=%s version=%s could not be installed. missing dependent module : %s", appName,appVersion, appCompList.get(i));
                    logger.error("******************************************************");                    
                    
                    isAllDependenciesSatisfied = false;
                }
            }

        }catch (JSONException ex) {
            logger.error("ERROR : InstallationManager: checkAppCompDependency() : failed check app dependency for application=%s version=%s exception %s", appName, appVersion, ex);
            isAllDependenciesSatisfied = false;
        }

        logger.debug("InstallationManager : checkAppCompDependency() : end : application=%s version=%s  isAllDependentModuleInstalled=%s", appName, appVersion, "" + isAllDependenciesSatisfied);
        return isAllDependenciesSatisfied;
    }
    
    /**
     * Add workbench components to local list.
     */
    private boolean initializeWorkbenchAppComps() {
        // Fills workbenchComponents with the union of the workbench application's components from
        // the pending update list and from the database; false is returned on every path.
        logger.debug("InstallationManager: initializeWorkbenchAppComps :: start ");
        try {
            JSONArray selectedApps = database.getAppUpdates();
            JSONArray compsForWorkbenchApp = new JSONArray();
            if(JSONUtils.isNotEmpty(selectedApps)) {
                for(int i = 0; i < selectedApps.length();i++) {
                    JSONObject app = (JSONObject) selectedApps.getJSONObject(i);
                    String appName = app.optString("name");
                    // The first name match, ignoring case, supplies the components from the
                    // pending update.
                    if(appName.equalsIgnoreCase("WorkbenchApplication")) {
                        compsForWorkbenchApp = (JSONArray) app.getJSONArray("components");
                        break;
                    }
                }
            }
            logger.debug("InstallationManager: initializeWorkbecnhAppComps :: compsForWorkbenchApp %s",compsForWorkbenchApp);
            logger.debug("InstallationManager: initializeWorkbecnhAppComps :: appArray %s", selectedApps);
            if (compsForWorkbenchApp != null) {
                for (int i = 0; i < compsForWorkbenchApp.length(); i++) {
                    workbenchComponents.add(compsForWorkbenchApp.getString(i));
                }
            }

            logger.debug("InstallationManager: initializeWorkbecnhAppComps :: mWorkbenchAppComponents_ %s", workbenchComponents);
            // Adds the components already recorded for the workbench application, so the set holds
            // both old and new ones.
            JSONArray compsFromDB = database.getAppComps("WorkbenchApplication");
            for (int i = 0; i < compsFromDB.length(); i++) {
                workbenchComponents.add(compsFromDB.getString(i));
            }

            logger.debug("InstallationManager: initializeWorkbenchAppComps :: compsReqByWB :: %s", workbenchComponents);

        } catch (Exception ex) {
            // On failure the set keeps whatever was added before the exception.
            logger.debug("InstallationManager: Exception in checkWorkbecnhCompDependency." + ex.getMessage());
            logger.error(ex);
        }
        return false;
    }

    /**
     * Check update status of component and install component.
     * 
     * @param module
     *            the component info
     * @param outputFilename
     *            The temporary absolute file path of the downloaded JAR to
     *            install.
     * @return boolean <code>true</code> if component was installed
     *         successfully, <code>false</code> in any other case
     */
    private boolean doComponentInstall(JSONObject module, String outputFilename) throws Exception {
        boolean retVal = false;
        try {
            // getString throws when name, version, impl_version or url is missing; the catch
            // rethrows it with the message only.
            String name = module.getString("name");
            String version = module.getString("version");
            String implVersion = module.getString("impl_version");
            String url = module.getString("url");

            logger.debug("InstallationManager: doComponentInstall :: start : %s, app url : %s version : %s", name, url, version);
            logger.debug("Downloaded jar file=%s, component name : %s implVersion : %s", outputFilename, name, implVersion);
            // The manifest is checked before any installed version is removed or replaced.
            JarUtils.validateManifest(name, implVersion, outputFilename, logger);
            if (outputFilename != null) {
                JSONObject compInfo = database.getComp(name);
                logger.debug("doComponentInstall :: installedComp %s name %s", compInfo, name);
                
                boolean isAlreadyInstalled = false;
                //  component already installed
                if (compInfo != null) {
                    // compareVersion returning 0 means the same version; only a different version
                    // has its old content removed first.
                    boolean isSameVersion  = (VersionUtils.compareVersion(version, compInfo.getString("version")) == 0);

                    if (!isSameVersion) {
                        //  Remove older version of the component- content only 
                        deleteComponentContent(compInfo.optString("name"), compInfo.getString("version"));
                    }
                    // True for either version case, so registerComponent treats it as an update.
                    isAlreadyInstalled = true;
                }
                
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(outputFilename);
                } catch (Exception e) {
                    logger.error(e);
                }

                //  install as new bundle or update bundle.
                boolean status = Launcher.installBundle((name + implVersion), fis);
                FileUtils.closeQuitely(fis, logger);
                logger.debug("doComponentInstall :: bundle installed/updated using felix " + name + " status " + status);
                // The database is updated only when the bundle install succeeded; otherwise false
                // is returned to the caller.
                if (status) {
                    retVal = true;
                    database.registerComponent(module, isAlreadyInstalled);
                }
            } else {
                logger.debug("InstallationManager: doComponentInstall :: Failed to get content from server . ");
                retVal = false;
            }
        } catch (Exception e) {
            logger.debug("error msg = %s", e.getMessage());
            logger.error(e);

            // The caller's catch reports the failure using this message.
            throw new Exception(e.getMessage());

        }
        
        logger.debug("InstallationManager: doComponentInstall :: end  ");
        return retVal;
    }

    /**
     * Returns the workbench application from the application updates.
     * 
     * @return The json object, or null if not found.
     */
    public final JSONObject getWorkbenchApp() {
        // Searches the pending application updates, not the installed applications, returning the
        // first name match ignoring case, or null when absent or on error.
        try {
            JSONArray appChangeList = database.getAppUpdates();
            if (JSONUtils.isNotEmpty(appChangeList)) {
                for (int i = 0; i < appChangeList.length(); i++) {
                    JSONObject wbApp = appChangeList.getJSONObject(i);
                    if(wbApp.optString("name").equalsIgnoreCase("WorkbenchApplication")) {
                        logger.debug("InstallationManager: getWorkbenchAppFrmXML : %s", wbApp);
                        return wbApp;
                    }
                }
            }
        } catch (Exception ex) {
            logger.debug("InstallationManager: Exception in getWorkbenchAppFrmXML : %s", ex.getMessage());
            logger.error(ex);
        }
        logger.debug("InstallationManager: getWorkbenchAppFrmXML :: null");
        return null;
    }

    private void uninstallRemovedApps() {
        logger.debug("InstallationManager: uninstallAllRemovedApps :: start.");
        try {
            // The database removes applications no longer present and returns the components they
            // leave unused, which are then deleted.
            JSONArray components = database.removeUnusedApps((JSONArray) null,(Set) null, this, statusReporter);
            if(JSONUtils.isNotEmpty(components)) {
                deleteUnusedComponents(components);
            }
        }catch(Exception ex) {
            logger.error(ex);
        }
        logger.debug("InstallationManager: uninstallAllRemovedApps :: end.");
    }

    /**
     * Perform the updates selected by the user. Synchronized with the download callbacks, so a
     * download that ends while later ones are still being fired does not find the pending list
     * empty and report the update complete too early.
     */
    public final synchronized void performUpdates(String listOfUpdates, String userName) {
        try {
            logger.debug("InstallationManager: performUpdates :: started. listOfUpdates :: %s", listOfUpdates);
            // Filled first so that deletions and installs below know which components belong to
            // the workbench.
            initializeWorkbenchAppComps();

            // For example, "AppA" becomes "AppA,WorkbenchApplication" when the workbench
            // application has a pending update; a list that is exactly that name, or null, is left
            // as is.
            if((listOfUpdates != null)&& (getWorkbenchApp() != null) && (!listOfUpdates.equalsIgnoreCase("WorkbenchApplication"))) {
                listOfUpdates += ",WorkbenchApplication";
                logger.debug("InstallationManager: performUpdates :: updated listOfUpdates : %s", listOfUpdates);
            }

            // Returns the updates the user selected, or an empty result, in which case only the
            // completion check runs.
            JSONArray appChangeList = database.applyUserChoice(listOfUpdates, userName);
            logger.debug("after userChoice applied, selected updates : %s", appChangeList);
            if(JSONUtils.isNotEmpty(appChangeList)) {
                // get the already installed components
                resourceComponentsByPath = database.getInstalledComponents();
                // Returns components that deselected applications no longer need, deleted before
                // anything new is fetched.
                JSONArray deselctedComps = database.deleteUserApps(userName, appChangeList, this, statusReporter);

                if (JSONUtils.isNotEmpty(deselctedComps)) {
                    deleteUnusedComponents(deselctedComps);
                }

                // Prepares the resource handler for this list of applications before any resource
                // is installed.
                resourceInstaller.initialize(appChangeList);
                JSONArray componentChanges = database.getCompUpdates();
                logger.debug("InstallationManager:performUpdates :: compUpdates -- %s", componentChanges);
                if(JSONUtils.isNotEmpty(componentChanges)) {
                    for (int i = 0; i < componentChanges.length(); i++) {
        
                        JSONObject module = (JSONObject) componentChanges.getJSONObject(i);
                        String compName = module.optString("name");
                        String compVersion = module.optString("version");
                        String compType = module.optString("type");

                        int toInstall = getAppType(module);
                        
                        //  If client component updates are disabled and this component is package in the apk as dex merged, no need to download and install it.
                        if (WorkbenchSettings.isComponentUpdatesDisabled() && (toInstall == InstallationManager.TYPE_COMPONENT)) {
                            logger.debug("InstallationManager : performUpdates() : Component=%s  version=%s is already dex merged as part of apk.  registering component...", compName, compVersion);
                            // The component is only recorded, as an update when a record already
                            // exists, and nothing is downloaded.
                            boolean alreadyInstalled = (database.getComp(compName) != null);
                            database.registerComponent(module, alreadyInstalled);
                            logger.debug("InstallationManager : performUpdates() : Component=%s  version=%s is already dex merged as part of apk.  registering component...done", compName, compVersion);
                            continue;
                        }
                        
                        //     use the already extracted resource folder if prepackage resource extraction is enabled
                        if ((toInstall == InstallationManager.TYPE_RESOURCE) && WorkbenchSettings.isExtractPrepackageOnStartup()) {
                            String extractedPath = prepackageManager.getExtractedResourcePath(compName, compVersion);
                            
                            //  If already extracted as part of first time launch, do any merging if required.
                            if (!StringUtil.isBlankOrNull(extractedPath)) {
                                
                                logger.debug("InstallationManager : performUpdates() : resource component=%s  version=%s is already extracted as part of first time launch optimization.", compName, compVersion);
                                
                                // For example, with existing folder R and extracted folder E: R
                                // becomes R_backup, E becomes R; if that rename fails, R_backup is
                                // renamed back to R.
                                String resourcePath = InstallUtil.getResourceFolderPath(module.optString("class_name"));
                                String backupPath = resourcePath + "_backup"; 
                                boolean renamedToBackup = false;
                                
                                File dstDirF = new File(extractedPath);
                                if (dstDirF.exists() && dstDirF.isDirectory()) {
                                    File resourceFolder = new File(resourcePath);
                                    if (resourceFolder.exists() && resourceFolder.isDirectory()) {
                                        logger.debug("InstallationManager : performUpdates() : backup existing resource: %s ==> %s ...", resourcePath, backupPath);
                                        renamedToBackup = resourceFolder.renameTo(new File(backupPath));
                                        logger.debug("InstallationManager : performUpdates() : backup existing resource: %s ==> %s ...done : backup=%s", resourcePath, backupPath, renamedToBackup);
                                    }
                                    
                                    logger.debug("InstallationManager : performUpdates() : renaming extracted folder from : %s ==> %s ...", extractedPath, resourcePath);
                                    boolean isRenamed = dstDirF.renameTo(new File(resourcePath));
                                    logger.debug("InstallationManager : performUpdates() : renaming extracted folder from : %s ==> %s ...Done : Renamed=%s", extractedPath, resourcePath, isRenamed);
                                    // After a failed rename there is no continue, so the component
                                    // falls through to the normal download path below.
                                    if (!isRenamed) { //  could not rename
                                        if (renamedToBackup) {
                                            logger.debug("InstallationManager : performUpdates() : renaming extracted folder failed. reverting backup folder %s ==> %s ...", backupPath, resourcePath);
                                            isRenamed = new File(backupPath).renameTo(resourceFolder);
                                            logger.debug("InstallationManager : performUpdates() : backup existing resource: %s ==> %s ...done : backup=%s", backupPath, resourcePath, isRenamed);
                                        }
                                    } else {
                                        boolean isAlreadyInstalled = false;
                                        
                                        // An existing record means an upgrade, so its old patch
                                        // and secured entries are removed before re-registering.
                                        JSONObject compInfo = database.getComp(compName);
                                        if (compInfo != null) {
                                            isAlreadyInstalled = true;
                                            try {
                                                //  Clean up existing patches and secured resources if any, and prepare to upgrade
                                                logger.debug("InstallationManager : performUpdates() : deleting patches and secure entries for older Component=%s ", compInfo);
                                                logger.debug("InstallationManager : performUpdates() : Component=%s : deleting patch entries...", compName);
                                                database.deleteAllPatchesForComp(compName);
                                                logger.debug("InstallationManager : performUpdates() : Component=%s : deleting patch entries...done", compName);
                                                
                                                logger.debug("InstallationManager : performUpdates() : Component=%s : deleting secure resource entries...", compName);
                                                database.deleteSecuredResourceEntries(compName);
                                                logger.debug("InstallationManager : performUpdates() : Component=%s : deleting secure resource entries...done", compName);
                                            } catch (Exception ex) {
                                                // Cleanup failures are logged only; the new
                                                // registration still happens.
                                                logger.debug("InstallationManager : performUpdates() : Component=%s : deleting resource folder...exception %s", compName, ex);
                                            }
                                        }
                                        
                                        //  now the resource folder is renamed... store the component info in database.
                                        logger.debug("InstallationManager : performUpdates() : registering prepckaged resource component=%s  version=%s ...", compName, compVersion);
                                        database.registerComponent(module, isAlreadyInstalled);
                                        logger.debug("InstallationManager : performUpdates() : registering prepckaged resource component=%s  version=%s ...done", compName, compVersion);

                                        //  delete the backup folder
                                        if (renamedToBackup) {
                                            logger.debug("InstallationManager : performUpdates() : deleting old resource backup folder : %s ...", backupPath);
                                            FileUtils.deleteDirectory(backupPath);
                                            logger.debug("InstallationManager : performUpdates() : deleting old resource backup folder : %s ...done", backupPath);
                                        }
                                        
                                        //  proceed to do the next iteration
                                        continue;
                                    }
                                }
                            }
                        }

                        logger.debug("InstallationManager : performUpdates() : component=%s  version=%s  type=%s : need to be installed.", compName, compVersion, compType);
                        
                        // Between a first update call, some of the componens can be downloaded, so not to download this components
                        // again, once they are done.
                        boolean doDownload = true;
                                
                        String url = module.optString("url");
                        // A URL already downloaded earlier is registered without downloading
                        // again; a module status U means it is recorded as already installed.
                        boolean dloadStatus = database.isResourceAlreadyDownloaded(url);

                        if(dloadStatus) {
                            // so the component is already downloaded earlier and is avaialble on disk.
                            boolean isAlreadyInstalled = module.optString("status").equalsIgnoreCase("U");
                            database.registerComponent(module, isAlreadyInstalled);
                            statusReporter.componentInstall(compName, compVersion, "SUCCESS", (String) null);
                            doDownload = false;
                        }

                        if (doDownload) {
                            // Fires the download and adds its URLs to the pending table, to be
                            // finished by the download callbacks.
                            fireDownloadResource(module);
                        }
                    } 
                } // Updating components

                // Applications are fired after all components. WorkbenchApplication is skipped
                // here, and processUpdateComplete registers it once its components are in.
                for(int i = 0; i < appChangeList.length();i++) {
                    JSONObject appObject = (JSONObject) appChangeList.getJSONObject(i);
                    String appName = appObject.optString("name");
                    if(appName.equalsIgnoreCase("WorkbenchApplication")) {
                        logger.debug("InstallationManager: performUpdates :: registerDefault Workbench Application once all components are downloaded. %s  %s", appObject.optString("name"), appObject.optString("version"));
                        // worbench will be updated only after the components that it depends on is downloaded.
                    } else {
                        //    Fire download of the selected application.
                        boolean isAppSelectedForInstall = !(appObject.optString("status").equals("D"));
                        if(isAppSelectedForInstall) {
                            fireDownloadResource(appObject);
                        }
                    }
                }
            }

            // Called even when nothing was fired, so an update with no downloads completes at
            // once.
            processUpdateComplete(); // call in app/component install complete
            logger.debug("InstallationManager: performUpdates :: ended");

        } catch (Throwable ex) {
            // Any failure shows error 103 in the view; downloads already fired still continue.
            logger.error("Exception :: InstallationManager: performUpdates.", ex);
            ErrorObject eo = new ErrorObject(ErrorObject.ERROR_CODE_103);
            workbenchView.showErrorMsg(eo.toJSONObject(), 2);
        }
    }

    /**
     * doPatchInstallation When called, if the incoming patchInfo is not null,
     * fetches details of components and files to be deleted and invokes
     * doPatchUninstall and further downloads components.
     * 
     * @param patchInfo
     *            component details enclosed
     */
    public final synchronized void doPatchInstallation(JSONObject patchInfo, boolean patchDownload) {
        try {
            logger.debug("doPatchInstallation : start");
            // The resource handler is reset with no application list before patches are removed or
            // fetched.
            resourceInstaller.initialize(null);
            
            // The flag is set even when patchInfo is null. processUpdateComplete depends on it to
            // run the final cleanup and report completion. Only resetInstallState clears it again.
            patchInstallInProgress = true;
            if (patchInfo != null) {
                workbenchView.patchInstallationStarted();
                // The delete and install values must be java.util.List instances holding
                // JSONObject patches; any other type makes the cast throw and the outer catch ends
                // the method.
                List deleteList =  (List) patchInfo.opt("delete");
                if ((deleteList != null) && (!deleteList.isEmpty())) {
                    for (int i = 0; i < deleteList.size(); i++) {
                        try {
                            JSONObject compInfo = (JSONObject) deleteList.get(i);
                            // Each patch is reversed on its own; a failure is logged and the next
                            // one is still processed.
                            doPatchUnInstall(compInfo.optString("name"), compInfo);
                        } catch (Exception e) {
                            logger.error(e);
                        }
                    }
                }
                List installList =  (List) patchInfo.opt("install");
                if ((installList != null) && (!installList.isEmpty())) {
                    for (int i = 0; i < installList.size(); i++) {
                        try {
                            // Each patch is fetched like any other module; its callback reaches
                            // the patch branch of onResourceDownloaded.
                            fireDownloadResource((JSONObject) installList.get(i));
                        } catch (Exception e) {
                            logger.error(e);
                        }
                    }
                } else {
                    // With nothing to download, completion has to be driven from here. No callback
                    // will arrive to call processUpdateComplete. It is skipped when the caller is
                    // processUpdateComplete itself (patchDownload=false).
                    if (patchDownload) {
                        processUpdateComplete();
                    }
                }
            }
        } catch (Exception e) {
            logger.error("doPatchInstallation :: Exception :: ", e);
        }
        logger.debug("doPatchInstallation : end");
    }
    
    
    /**
     *  Do prepackage installation
     *  
     * @param resourceXml the prepackaged resource definition
     * @param newDownload true if the resource was newly downloaded
     * @param resourceUrl the resource url the download is registered under
     * @return true if the prepackaged resource was installed
     * @throws Exception if the resource entry is not found in the prepackage
     */
    public final boolean doPrepackageInstallation(JSONObject resourceXml, boolean newDownload, String resourceUrl) throws Exception {
        // Returns false only for a null definition; true means the download callback was invoked,
        // since failures inside it are reported there and not rethrown.
        boolean isPrepackageInstalled = false;
        logger.debug("InstallationManager: doPrepackageInstallation() : begin");
        if (resourceXml != null) {
            String resName = resourceXml.optString("name");
            String resVersion = resourceXml.optString("version");
            // The url field here is the location of the resource inside the prepackage, or the
            // downloaded file for a new download.
            String resourcePath = resourceXml.optString("url");
            
            JSONObject prepackageJson = prepackageManager.getPrepackageJson();
            if (newDownload) {
                // A new download is validated as an application and passed with its definition, so
                // it is registered directly.
                prepackageManager.validateApplication(resourceXml);
                // resourceUrl must be the key under which the module was put in the pending table,
                // otherwise the callback only logs it.
                onResourceDownloaded(resName, resourceUrl, resourcePath, resourceXml);
            } else {
                //  Extract the resource from assets to temporary location
                String tempPath = prepackageManager.extractPrepackageResource(resourcePath);

                //  now validate the extracted resources with the prepackage definition
                if (tempPath != null) {
                    // An existing prepackage entry is extracted to a temporary path, validated as
                    // a component and installed from there.
                    prepackageManager.validateComponent(resourceXml, tempPath);
                    onResourceDownloaded(resName, resourceUrl, tempPath, null);
                } else {
                    throw new Exception("Resource entry " + resourcePath + " not found in prepackage.zip");
                }
            }
            
            isPrepackageInstalled = true;
        } else {
            logger.debug("InstallationManager: doPrepackageInstallation :: end");
        }
        
        return isPrepackageInstalled;
    }
    
    public final JSONObject getPrepackageEntry(String name, String version, boolean getApp) {
        return prepackageManager.findPrepackagedEntry(name, version, getApp);
    }
    
    /**
     * Checks if downloading is allowed for the given module based on serverside
     * settings.
     * 
     * @param module
     *            The module to check download status.
     * @return true If the module download allowed.
     */
    private boolean isModuleDownloadEnabled(JSONObject module) {
        boolean isDownloadEnabled = false;
        
        // Only resources and components can be blocked, each by its own switch; applications and
        // patches always return true.
        if (WorkbenchSettings.isComponentUpdatesDisabled() || (WorkbenchSettings.isResourceUpdatesDisabled())) {
            String name = module.optString("name");
            String version = module.optString("version");
            String type = module.optString("type");

            int appInfoType = getAppType(module);

            logger.debug("InstallationManager: isDownloadEnabled() : checking for %s %s type=%s : appType=%d ...", name, version, type, appInfoType);
            
            // For example, with resource updates disabled a TYPE_RESOURCE module returns false,
            // while a TYPE_PATCH module returns true.
            if (WorkbenchSettings.isResourceUpdatesDisabled() && (appInfoType == InstallationManager.TYPE_RESOURCE)) {
                logger.debug("InstallationManager: isDownloadEnabled() : RESOURCE DOWNLOAD DISABLED : %s %s type=%s : appType=%d ", name, version, type, appInfoType);
                return isDownloadEnabled;
            }
            
            if (WorkbenchSettings.isComponentUpdatesDisabled() && (appInfoType == InstallationManager.TYPE_COMPONENT)) {
                logger.debug("InstallationManager: isDownloadEnabled() : COMPONENT DOWNLOAD DISABLED : %s %s type=%s : appType=%d ", name, version, type, appInfoType);
                return isDownloadEnabled;
            }
        }
        
        return true;
    }
    
    /**
     * Checks if downloading is allowed for the given module based on serverside settings.
     * 
     * @param name  The module name to check download status.
     * @param version   The module version.
     * @param appInfoType   The AppInfo type ( Application, Component, Resource, patch etc)
     * @return true If the module download allowed.
     */
    public final boolean isTypeDownloadEnabled(String name, String version, int appInfoType) {
        // Same rule as isModuleDownloadEnabled, but with the type supplied by the caller, who must
        // use the same values 1 to 4 as the constants above.
        boolean isDownloadEnabled = false;
        
        if (WorkbenchSettings.isComponentUpdatesDisabled() || (WorkbenchSettings.isResourceUpdatesDisabled())) {
            logger.debug("InstallationManager: isDownloadEnabled() : checking for %s %s  appType=%d ...", name, version, appInfoType);
            
            if (WorkbenchSettings.isResourceUpdatesDisabled() && (appInfoType == InstallationManager.TYPE_RESOURCE)) {
                logger.debug("InstallationManager: isDownloadEnabled() : RESOURCE DOWNLOAD DISABLED : %s %s appInfoType=%d", name, version, appInfoType);
                return isDownloadEnabled;
            }
            
            if (WorkbenchSettings.isComponentUpdatesDisabled() && (appInfoType == InstallationManager.TYPE_COMPONENT)) {
                logger.debug("InstallationManager: isDownloadEnabled() : COMPONENT DOWNLOAD DISABLED : %s %s appInfoType=%d", name, version, appInfoType);
                return isDownloadEnabled;
            }
        }
        
        return true;
    }
    
    /**
     * Iterate over each component to be deleted. A resource folder is deleted only when all components
     * sharing its resource path are being deleted; otherwise its content is kept.
     *   
     * @param compList List of component to be deleted.
     */
    private void deleteUnusedComponents(JSONArray compList) throws JSONException {        
        logger.debug("InstallationManager: deleteUnusedComponents :: Total components to be deleted : %d", compList.length());
        // The names of the whole batch are collected first so the shared-path check can see which
        // sharers are leaving together.
        Set compNameList = new HashSet();

        for (int i = 0; i < compList.length(); i++) {
            JSONObject compObj = (JSONObject) compList.optJSONObject(i);
            compNameList.add(compObj.optString("name"));
        }
        logger.debug("InstallationManager: deleteUnusedComponents :: list of components to be deleted : %s",compNameList.toString());

        for (int i = 0; i < compList.length(); i++) {
            JSONObject comp = (JSONObject) compList.getJSONObject(i);
            String compName = comp.optString("name");
            String compVersion = comp.optString("version");

            // A module whose type is blocked by the server switch is skipped entirely: it stays in
            // the database and nothing is reported.
            boolean isDownloadEnabled = isModuleDownloadEnabled(comp);
            
            //  check whether download allowed (server switch)
            if (!isDownloadEnabled) {
                logger.error("InstallationManager : deleteUnusedComponents() : Canceled deleting component=%s  version=%s . Reason, component update from server is disabled.", compName, compVersion);
                continue;
            }

            logger.debug("InstallationManager: deleteUnusedComponents : deleting component :  %s %s ...", compName, compVersion);
            // These getString calls sit outside the try, so a missing name or version throws out
            // of the method and stops the rest of the batch.
            compName = comp.getString("name");
            compVersion = comp.getString("version");

            String errorMsg = "";
            boolean status = false;
            try {
                String type = comp.optString("type");
                String classPath = comp.optString("class_name");
                // Inside the try, a missing url becomes an uninstall failure for this component
                // only.
                String compUrl = comp.getString("url");
                logger.debug("Component details : %s, %s, %s, %s, %s", classPath, compName, compVersion, type, compUrl);
                
                if (isResourceUrl(type, classPath)){
                    //  check whether any component is still left sharing the resource folder
                    Set compListForPath = (Set) resourceComponentsByPath.get(classPath);
                    // The folder is removed only when every sharer of the path is in this delete
                    // batch. For example, if C1 and C2 share a path, deleting C1 alone keeps the
                    // files, and C1 is still removed from the database. A path with no recorded
                    // sharers is this component's alone.
                    if (compListForPath == null || compNameList.containsAll(compListForPath)) {
                        logger.debug("InstallationManager: deleteComponent :: Uninstalling Resource: %s", compName);
                        logger.debug("Removing resource : %s", classPath);
                        // deleteResourceFolder returns true on every path, so a resource removal
                        // always counts as success.
                        status = deleteResourceFolder(classPath);
                    } else { //  resource path is still shared with other components, keep its content.
                        logger.debug("InstallationManager: deleteComponent :: component :: %s  resourcePath: %s is shared with other components, resource content will not be deleted. It will be deleted when last component sharing resource path is uninstalled.", compName, classPath);
                        status = true;  //  reset to success
                        errorMsg = "";
                    }
                } else {
                    //  check if components are allowed to be uninstalled.
                    if((WorkbenchSettings.isComponentUpdatesDisabled())) {
                        logger.debug("InstallationManager: deleteComponent :: Not uninstalling %s because component updates are disabled." , compUrl);
                        logger.debug("InstallationManager: deleteUnusedComponents : deleting component :  %s %s...done", compName, compVersion);
                        continue;
                    }
                    //  uninstall the component bundle
                    status = deleteComponentContent(compName, compVersion);
                }
            } catch (Throwable ex) {
                logger.debug("ERROR : InstallationManager: deleteComponent :: uninstalling component exception=%s", ex.getMessage());
                logger.error(ex);
                status = false;
                errorMsg = ex.toString();
            }

            // The database record is dropped only on success; a failure keeps it and is reported
            // with error code 117.
            if (status) {   //  delete component from database
                logger.debug("InstallationManager: deleteComponent :: Uninstalling Success");
                database.deleteComponent(compName);
                statusReporter.componentUninstall(compName, compVersion, "SUCCESS", "");
            } else {
                statusReporter.componentUninstall(compName, compVersion, "FAILED", errorMsg);
                ErrorObject eo = new ErrorObject(ErrorObject.ERROR_CODE_117);
                eo.setReason(errorMsg);
                workbenchView.unistallFailed(compName, compVersion, true, eo);
            }

            logger.debug("InstallationManager: deleteUnusedComponents : deleting component :  %s %s...done", compName, compVersion);
        }
        
        logger.debug("InstallationManager: deleteUnusedComponents : Done");
    }


    /**
     * Call felix method for performing deletion of component.
     * 
     * @param comp the component to delete
     * @param compNameList  A set of component names to be deleted from system.
     * 
     * @throws JSONException In case of exception during read of component details.
     */
    private void deleteComponent(JSONObject comp, Set compNameList) throws JSONException {
        // Applies to one component the same steps as the loop body of deleteUnusedComponents, with
        // compNameList holding the names of the whole delete batch.
        String compName = comp.getString("name");
        String compVersion = comp.getString("version");
        boolean status = false;
        String errorMsg = "";
        try {
            String type = comp.optString("type");
            String classPath = comp.optString("class_name");
            String compUrl = comp.getString("url");
            logger.debug("Component details : %s, %s, %s, %s, %s", classPath, compName, compVersion, type, compUrl);

            if (isResourceUrl(type, classPath)){
                //  check whether any component is still left sharing the resource folder
                Set compListForPath = (Set) resourceComponentsByPath.get(classPath);
                // The folder is removed only when every recorded sharer of the path is in
                // compNameList.
                if (compNameList.containsAll(compListForPath)) {
                    logger.debug("InstallationManager: deleteComponent :: Uninstalling Resource: %s", compName);
                    logger.debug("Removing resource : %s", classPath);
                    status = deleteResourceFolder(classPath);
                } else { //  resource path is still shared with other components, keep its content.
                    logger.debug("InstallationManager: deleteComponent :: component :: %s  resourcePath: %s is shared with other components, resource content will not be deleted. It will be deleted when last component sharing resource path is uninstalled.", compName, classPath);
                    status = true;  //  reset to success
                    errorMsg = "";
                }
            } else {
                //  check if components are allowed to be uninstalled.
                if((WorkbenchSettings.isComponentUpdatesDisabled())) {
                    logger.debug("InstallationManager: deleteComponent :: Not uninstalling %s because component updates are disabled." , compUrl);
                    // Returns without any report when component updates are disabled.
                    return;
                }

                //  uninstall the component bundle
                status = deleteComponentContent(compName, compVersion);
            }
        } catch (Throwable ex) {
            logger.debug("ERROR : InstallationManager: deleteComponent :: uninstalling component exception=%s", ex.getMessage());
            logger.error(ex);
            status = false;
            errorMsg = ex.toString();
        }

        if (status) {   //  delete component from database
            logger.debug("InstallationManager: deleteComponent :: Uninstalling Success");
            database.deleteComponent(compName);
            statusReporter.componentUninstall(compName, compVersion, "SUCCESS", "");
        } else {
            statusReporter.componentUninstall(compName, compVersion, "FAILED", errorMsg);
            ErrorObject eo = new ErrorObject(ErrorObject.ERROR_CODE_117);
            eo.setReason(errorMsg);
            workbenchView.unistallFailed(compName, compVersion, true, eo);
        }
    }


    /**
     * @param resourcePath The resource uri -  "resource://workbench/base_style"
     * @return true if resource content deleted successfully.
     */
    private boolean deleteResourceFolder(String resourcePath) {
        if ((resourcePath != null) && (resourcePath.indexOf("resource://")!=-1)) {
            String resourceFolderName = resourcePath.substring((resourcePath.lastIndexOf("://")+3), resourcePath.length());
            if (StringUtil.isNotBlank(resourceFolderName)) { //  subcase: resource:// : remove resources from resource:// folder is not allowed.
                File resourceFolder = InstallUtil.getResourceFolder(resourcePath);
                logger.debug("Resource directory to be removed : %s", resourceFolder.getAbsolutePath());
                FileUtils.deleteDirectory(resourceFolder);
            } else {
                logger.debug("\n\n RESOURCE_COMPONENT_UNINSTALL : removing resources from resource:// folder is not allowed. It should have valid folder name after resource:// protocol.");
            }
        } else {
            logger.debug("not able to delete the folder for resource URL = %s", resourcePath);
        }
        // True is returned on every path, whether or not a folder was deleted.
        return true;
    }

    /**
     * Deletes the component content. A workbench component is queued for
     * file deletion, any other component is uninstalled.
     * 
     * @param compSymbolicName
     *            Name of the component to remove
     * @param compVersion
     *            Version of the component to remove
     */
    private boolean deleteComponentContent(String compSymbolicName, String compVersion) {
        boolean compUninstallStatus = false;
        // A workbench component is not uninstalled while the workbench runs; its name-plus-version
        // key, for example core1.0, is queued for deletion and counted as success.
        if((workbenchComponents.contains(compSymbolicName))) {
            // do not uninstall. Just delete the file
            GarbageFileHandler.getInstance().add((compSymbolicName + compVersion));
            compUninstallStatus = true;
        } else {
            logger.debug("InstallationManager: deleteComponentContent :: Deleting file : " + compSymbolicName + compVersion);
            // Other components are uninstalled through Launcher with the same name-plus-version
            // key, and its result is returned.
            compUninstallStatus = Launcher.uninstall((compSymbolicName+compVersion));
        }

        return compUninstallStatus;
    }


    /**
     * Resets the cached state variables
     */
    public final void resetInstallState() {
        // Also clears patchInstallInProgress, which lets the first phase of processUpdateComplete
        // run again; componentsUpdated and the restart flag are not reset.
        clearTable(retriedDownloads);
        clearTable(pendingDownloads);
        clearTable(pendingEntries);
        workbenchComponents.clear();
        patchInstallInProgress = false;
        InstallUtil.clearTempDownloads();
    }
    
    public final void reportUninstallFailed(String compName, String compVersion, String errorMsg) {
        // Uses error code 118, whereas uninstall failures found inside this class use code 117.
        ErrorObject eo = new ErrorObject(ErrorObject.ERROR_CODE_118);
        eo.setReason(errorMsg);
        workbenchView.unistallFailed(compName, compVersion, true, eo);
    }
    
    
    public final void doInitialWBAppInstallation() throws Exception {
        logger.debug("InstallationManager : doInitialWBAppInstallation() : begin");
        //        determine if initial installation of workbench modules need to be done, if yes then register them.
        JSONObject workbenchApp = database.getAppInfo("WorkbenchApplication", false);
        // No workbench application in the database means first run, so everything is registered
        // from the prepackage definition.
        if(workbenchApp == null) {
            logger.debug("InstallationManager : doInitialWBAppInstallation() : registering WorkbenchApplication for first time...");
            JSONObject prepackageJson = prepackageManager.getPrepackageJson();
            if(prepackageJson == null) {
                logger.error("InstallationManager : doInitialWBAppInstallation() : Unable to register workbench modules, failed to read prepackage.json.");
                throw new Exception("prepackage.json is missing. Unable to install workbench modules.");
            }
            
            workbenchApp = NotificationFieldCoder.findByName("WorkbenchApplication", prepackageJson.optJSONArray("applications"));
            JSONArray components  = prepackageJson.optJSONArray("components");
            
            // Throws when the prepackage has no workbench application or no components.
            if((workbenchApp == null) || (!JSONUtils.isNotEmpty(components))) {
                throw new Exception("No workbench modules defined.");
            } 
            
            Map compsMap = new HashMap();
            
            for (int i = 0; i < components.length(); i++) {
                JSONObject comp = (JSONObject) components.getJSONObject(i);
                compsMap.put(comp.optString("name"), comp);
            }

            JSONArray wbAppComps  = workbenchApp.optJSONArray("components");

            for(int i = 0; i < wbAppComps.length();i++) {
                // Every name the workbench application lists must appear in the prepackage
                // components array, otherwise comp is null here.
                JSONObject comp = (JSONObject) compsMap.get(wbAppComps.getString(i));
                String name = comp.optString("name");
                String version = comp.optString("version");
                logger.debug("InstallationManager : doInitialWBAppInstallation() : registering workbench module : %s %s ...", name, version);
                // Components are registered as new before the application, so the dependency check
                // in registerApplication finds them.
                database.registerComponent(comp, false);
                logger.debug("InstallationManager : doInitialWBAppInstallation() : registering workbench module : %s %s ...done", name, version);
            }
            
            Map cuemeUserProperty = new HashMap();
            // The application is owned by user -1, so that user record is written first with an
            // empty profile name.
            cuemeUserProperty.put("USER_ID", "-1");
            cuemeUserProperty.put("PROFILE_NAME", "");
            database.insertOrUpdateUser(cuemeUserProperty, null);
            
            //  register workbench application
            workbenchApp.put("offline_app", "Y");
            String appName = workbenchApp.optString("name");
            String appVersion = workbenchApp.optString("version");
            logger.debug("InstallationManager : doInitialWBAppInstallation() : registering %s %s ...", appName, appVersion);
            registerApplication(workbenchApp, "-1");
            logger.debug("InstallationManager : doInitialWBAppInstallation() : registering %s %s ...done", appName, appVersion);
            
            // The key for online flag "0" encrypts the workbench resources.
            byte[] defEncryptKey = ResourceEncryptionHandler.pickEncryptKey("0", encryptionKey);
            //  encrypt the workbench application resources.
            resourceInstaller.encryptWbResources(defEncryptKey);
            String workbenchUpdatesTxtFile = PathUtils.getWorkspacePath() + File.separator + "update.txt";
            // update.txt is removed because the freshly registered prepackage state is already
            // current.
            FileUtils.deleteFile(workbenchUpdatesTxtFile);

            logger.debug("InstallationManager : doInitialWBAppInstallation() : registering WorkbenchApplication for first time...done");
        } else {
            logger.debug("InstallationManager : doInitialWBAppInstallation() : checking for workbench module updates...");
            checkForWBUpgradeAndUpdateDB();
            logger.debug("InstallationManager : doInitialWBAppInstallation() : checking for workbench module updates...done");
        }
        
        logger.debug("InstallationManager : doInitialWBAppInstallation() : end");
    }
    
    /**
     * Registers the workbench module updates listed in the workspace update file
     * and deletes the file.
     */
    public final void checkForWBUpgradeAndUpdateDB() {
        logger.debug("InstallationManager : checkForWBUpgradeAndUpdateDB() : begin");
        
        try {
            // update.txt holds a JSON array of modules each with name and version; the name must
            // equal WorkbenchApplication exactly, case included, to update the application.
            String workbenchUpdatesTxtFile = PathUtils.getWorkspacePath() + File.separator + "update.txt";
            if (FileUtils.isFileExist(workbenchUpdatesTxtFile)) {
                String modules = FileUtils.readFileStringData(workbenchUpdatesTxtFile, logger);
                logger.debug("InstallationManager : checkForWBUpgradeAndUpdateDB() : Wokbench Modules are updated, updates=%s", modules);
                
                JSONArray moduleArray = new JSONArray(modules);
                for(int i = 0; i < moduleArray.length();i++) {
                    JSONObject moduleInfo = moduleArray.getJSONObject(i);
                    String compName = moduleInfo.getString("name");
                    String compVersion = moduleInfo.getString("version");
                    if(compName.equals("WorkbenchApplication")) {
                        logger.debug("InstallationManager : checkForWBUpgradeAndUpdateDB() : registering %s %s ...", compName, compVersion);
                        database.updateApplication(moduleInfo, "-1");
                        logger.debug("InstallationManager : checkForWBUpgradeAndUpdateDB() : registering %s %s ...done", compName, compVersion);
                    }else {
                        JSONObject comp = database.getComp(compName);
                        logger.debug("InstallationManager : checkForWBUpgradeAndUpdateDB() : registering workbench module : %s %s ...", compName, compVersion);
                        // The already-installed flag comes from whether the component exists in
                        // the database.
                        database.registerComponent(moduleArray.getJSONObject(i), JSONUtils.isNotEmpty(comp));
                        logger.debug("InstallationManager : checkForWBUpgradeAndUpdateDB() : registering workbench module : %s %s ...", compName, compVersion);
                    }
                }
                
                // The file is deleted only after every entry is registered; an exception leaves it
                // in place so the next call retries all of it.
                FileUtils.deleteFile(workbenchUpdatesTxtFile);
                logger.debug("InstallationManager : checkForWBUpgradeAndUpdateDB() : Wokbench Modules are updated, updating workbench.db storage...done");
            } else {
                logger.debug("InstallationManager : checkForWBUpgradeAndUpdateDB() : No workbench module updates to register.");
            }
        } catch (Exception ex) {
            logger.error("InstallationManager : checkForWBUpgradeAndUpdateDB() : exception %s ", ex);
            logger.error(ex);
        }
        logger.debug("InstallationManager : checkForWBUpgradeAndUpdateDB() : end");
    }
    
    /**
     * Uninstalls bundles installed in felix that are not present in storage.
     */
    public final void removeOrphanBundles() {
        // Every installed bundle whose name is not among the stored component name-version keys is
        // uninstalled; a null bundle set does nothing.
        Set bundleNames = Launcher.getInstalledBundles();
        Set compNames = database.getCompNameVersions();
        if(bundleNames != null){
            for(Iterator i = bundleNames.iterator(); i.hasNext();) {
                String bundle = (String) i.next();
                if(!compNames.contains(bundle)) {
                    Launcher.uninstall(bundle);
                }
            }
        }
    }
    
    public final void setComponentDatabase(WorkbenchStorage database) {
        // Must be called before setEncryptionKey, which hands this database to the resource
        // handlers it builds.
        this.database = database;
    }

    /**
     * Set encryption keys to decrypt resources.
     */
    public final void setEncryptionKey(KeyManager encKey) {
        encryptionKey = encKey;
        
        // The handler and context are built from the current database and key; workbenchView must
        // already be set, and a later call replaces both.
        WorkbenchResourceHandler context = new WorkbenchResourceHandler(database, encryptionKey, logger);
        resourceInstaller = new ResourceEncryptionHandler(database, context);
        workbenchView.setWBAppContext(context);
    }
    
    /** 
     *  Migrate existing resources to be compatible for encryption/decryption.
     */
    public final void migrateResources() {
        logger.debug("InstallationManager migrateResources : Start");
        boolean status = false;
        try {
            // The presence of this marker file is the only trigger for migration.
            String migerateIndicatorFile = PathUtils.getWorkspacePath()+"/migrateRes";

            if(!FileUtils.isFileExist(migerateIndicatorFile)) { //  migration is already done
                logger.warn("No migration is required OR migration is already done.");
                return;
            }

            // Maps each component id to a string value; only the value "1" selects a component for
            // re-keying.
            Map compFileCountMap = database.getAllSecuredResourceFiles();

            if(MapUtils.isNotEmpty(compFileCountMap)) {
                Set compIds = compFileCountMap.keySet();
                Iterator i = compIds.iterator();
                while(i.hasNext()) {
                    String compId = (String)i.next();
                    // Only components whose value in the map is "1" are moved from the old key to
                    // OnlineResourceKey, each of their secured files in turn.
                    if("1".equals((String)compFileCountMap.get(compId))) {
                        byte[] newEncKey = (byte[]) KeyManager.getKey("OnlineResourceKey");
                        byte[] oldEncKey = (byte[]) KeyManager.getOldKey();

                        for (Object url : database.getSecuredResourcesForRes(compId)) {
                            // Each secured file of the component is re-encrypted from the old key
                            // to the new one.
                            resourceInstaller.switchKey((String) url, oldEncKey, newEncKey);
                        }
                    }
                }
            }
            logger.warn("Migrate resource is done, so deleting migrate resource indicator.");
            // The marker is removed only after every component is processed; an exception leaves
            // it so the migration runs again on the next call.
            FileUtils.deleteFile(PathUtils.getWorkspacePath()+"/migrateRes");
            status = true;
        } catch (Exception ex) {
            logger.error("ERROR : InstallationManager migrateResources", ex);
        }
        logger.debug("InstallationManager migrateResources : End. Success : %b", status);
    }
}
