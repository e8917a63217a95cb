package com.cydara.cueme.workbench.install;

import com.cydara.cueme.workbench.WorkbenchResourceHandler;
import com.cydara.cueme.workbench.service.KeyManager;
import com.cydara.cueme.workbench.service.WorkbenchSettings;
import com.cydara.cueme.workbench.storage.WorkbenchStorage;
import com.cydara.cueme.workbench.xmlentity.CryptoUtils;
import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.log.FileUtils;
import com.cydara.mmi.util.JSONUtils;
import com.cydara.mmi.util.PathUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unzips and encrypts application resources and tracks online and offline components.
 */
public class ResourceEncryptionHandler {

    /** file containing encrypted list. */
    private static final String ENCRYPT_LIST_FILE = "cueme_encrypt.txt";

    /** Logger. */
    private Logger logger = CuemeLogger.getLogger("com.cydara");

    /** Offline Components. */
    private Set offlineComponents = new HashSet();

    /** Online Components. */
    private Set onlineComponents = new HashSet();

    /** WB Known Resource Store accessor. */
    private WorkbenchStorage resourceStore = null;

    /** WB Resource accessor. */
    private WorkbenchResourceHandler fileAccess = null;

    /** @param storageHandler resource store.
     * @param resourceHandler WBResourceHandler. */
    protected ResourceEncryptionHandler(WorkbenchStorage storageHandler,
            WorkbenchResourceHandler resourceHandler) {
        resourceStore = storageHandler;
        fileAccess = resourceHandler;
    }

    /** 
     * @param allAppsInfoJson json.
     */
    public final void initialize(JSONArray allAppsInfoJson) {
        logger.debug("ResourceEncryptionHandler :: initializeOnlineOfflineResources : start %s",
                allAppsInfoJson);

        // Both sets are reloaded from the store, "1" for online and "0" for offline, which
        // replaces any earlier contents.
        onlineComponents = resourceStore.getOnlineResources("1");
        offlineComponents = resourceStore.getOnlineResources("0");

        if (allAppsInfoJson != null) {
            try {
                for (int appCtr = 0; appCtr < allAppsInfoJson.length(); appCtr++) {
                    JSONObject appInfoJson = allAppsInfoJson.getJSONObject(appCtr);

                    // Components are treated as online when offline_app equals "N", ignoring case.
                    // Any other value, or a missing one, marks them offline.
                    boolean isOfflineApp = appInfoJson.optString("offline_app").equalsIgnoreCase(
                            "N");
                    JSONArray componentsJson = appInfoJson.optJSONArray("components");
                    if (JSONUtils.isNotEmpty(componentsJson)) {
                        for (int i = 0; i < componentsJson.length(); i++) {
                            String component = componentsJson.optString(i);
                            // if its Online App and not already known that its offline 
                            // app, add into online components
                            if (isOfflineApp && !offlineComponents.contains(component)) {
                                // A component already known as offline is never moved to online by
                                // a later app.
                                onlineComponents.add(component);
                            } else {
                                offlineComponents.add(component);
                            }
                        }
                    }

                    // remove components from online list, that are in offline
                    onlineComponents.removeAll(offlineComponents);

                }
            } catch (JSONException e) {

                logger.error(e);
            }
        }
        logger.debug(
                "ResourceEncryptionHandler :: checkOnlineOfflineResources : OnlineComps : %s , OfflineComps : %s",
                onlineComponents, offlineComponents);

    }

    /** @param wbResId String. 
     * @return the onlineFlag.  */
    public final String getOnlineFlag(String wbResId) {
        // Any id not in the online set is reported with flag "0".
        return WorkbenchSettings.toBinaryFlag(onlineComponents.contains(wbResId) ? "1" : "0");
    }

    /** @param warFile war file
    * @param destPath Destination path.
    * @param keyBytes key to be used
    * @throws Exception Exception
    * @return the fileList.
    */
    public final List unzipAndEncrypt(File warFile, File destPath, byte[] keyBytes)
            throws Exception {
        logger.debug("unzipAndEncrypt() : Begin, unzipping : %s  filesize=%d", warFile.getName(),
                warFile.length());
        logger.debug("unzipAndEncrypt() : output folder : %s", destPath.getAbsolutePath());
        ZipFile zipFile = new ZipFile(warFile);
        Enumeration entries;
        ZipEntry entry;
        File destFile;
        List compResList = new ArrayList();

        try {
            // get list of resources to be encrypted
            Map secKeyFilesMap = readEncryptedList(zipFile);
            // Read the Zip file
            entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                InputStream in = null;
                try {
                    // Get the entry
                    entry = (ZipEntry) entries.nextElement();

                    // Create the file on disk
                    destFile = new File(destPath, entry.getName());
                    // An entry that resolves outside destPath, e.g. "../x", is logged and skipped,
                    // and the rest of the archive is still processed.
                    if (!isWithinFolder(destPath, destFile)) {
                        logger.error("unzip() : entry %s resolves outside folder %s",
                                entry.getName(), destPath.getAbsolutePath());
                        continue;
                    }
                    if (entry.isDirectory()) {
                        // Create the directory
                        if (!destFile.exists()) {
                            destFile.mkdirs();
                        }
                    } else {
                        // check if paths are valid
                        if (!destFile.getParentFile().exists()) {
                            destFile.getParentFile().mkdirs();
                        }

                        // Get the InputStream for current entry
                        in = zipFile.getInputStream(entry);

                        // start saving
                        boolean encrypted = false;
                        // The lookup uses the raw entry name, which must exactly equal a trimmed
                        // token from the list file.
                        if (secKeyFilesMap != null && secKeyFilesMap.containsKey(entry.getName())) {
                            encrypted = true;
                        }

                        // Each entry is written through the resource handler, which encrypts it
                        // only when the entry is on the list.
                        boolean done = fileAccess.saveFile(in, destFile.getAbsolutePath(),
                                keyBytes, encrypted, false, logger);

                        // record the encrypted resource
                        if (done && encrypted) {
                            // Only entries that were both listed and saved are returned, as
                            // resource urls.
                            compResList.add(toResourceUrl(destFile.getAbsolutePath()));
                        }
                    }

                } catch (IOException ie) {
                    logger.error("ERROR : unzip() : Extracting zip file %s failed :: Exception ",
                            ie, new Object[] { warFile.getName() });
                    // One failing entry stops the whole extraction. Files already written stay on
                    // disk. IOExceptions are rethrown as they are, and other throwables are
                    // wrapped in Exception.
                    throw ie;
                } catch (Throwable error) {
                    logger.error(
                            "ERROR THROWABLE : unzip() : Extracting zip file %s failed :: Exception ",
                            error, new Object[] { warFile.getPath() });
                    throw new Exception(error);
                } finally {
                    // Close the input stream
                    FileUtils.closeQuitely(in, logger);
                }

            }

        } finally {
            try {
                // Close failures are ignored, so they cannot hide the result or an earlier
                // exception.
                zipFile.close();
            } catch (Throwable ie) {

            }
        }
        logger.debug("unzip() : Ended, zipFile : %s", warFile.getName());
        return compResList;
    }

    /** Initial WB Resources Encryption.
     * @param keyBytes for encryption
     */
    protected final void encryptWbResources(byte[] keyBytes) {
        logger.debug("Initial WB Res Encryption : Start");
        File wbResourceFolder = new File(PathUtils.getWBResourcePath());
        File encryptListFile = new File(wbResourceFolder.getAbsolutePath() + File.separator
                + ENCRYPT_LIST_FILE);
        // The list file holds comma-separated paths relative to the WB resource folder, with "/"
        // as the separator.
        if (encryptListFile.exists()) {

            StringTokenizer tokenizer = new StringTokenizer(FileUtils.readFileStringData(
                    encryptListFile.getAbsolutePath(), logger), ",");
            ArrayList resourceFileNames = new ArrayList();
            while (tokenizer.hasMoreTokens()) {
                String newToken = tokenizer.nextToken();
                // Empty and whitespace-only tokens are skipped. Paths are built with the platform
                // separator so they compare equal to getAbsolutePath().
                if (newToken != null && newToken.trim().length() > 0) {

                    // get the destfilepath
                    resourceFileNames.add(PathUtils.getWBResourcePath() + File.separator
                            + newToken.trim().replace("/", File.separator));

                }
            }
            if (!resourceFileNames.isEmpty()) {
                // The whole tree is walked, and a file is encrypted only when its absolute path is
                // on the list.
                iterateWbResources(wbResourceFolder, resourceFileNames, keyBytes);
            } else {
                logger.debug("No list found for WBRes encryption");
            }
        }

        logger.debug("Initial WB Res Encryption : End");
    }

    /** @param curFile current file.
     * @param resourceFileNames list
     * @param keyBytes for encryption
     */
    private void iterateWbResources(File curFile, ArrayList resourceFileNames, byte[] keyBytes) {
        if (curFile.isDirectory()) {
            // listFiles() returns null for folders that cannot be read, and the loop below would
            // then throw.
            File[] fileList = curFile.listFiles();
            for (File newFile : fileList) {
                iterateWbResources(newFile, resourceFileNames, keyBytes);
            }

        } else if (curFile.isFile()) {
            if (resourceFileNames.contains(curFile.getAbsolutePath())) {
                try {
                    // The file is copied to a temp file first because saveFile overwrites the same
                    // path the data is read from.
                    File tmpFile = File.createTempFile("cueme_tmp", ".tmp");
                    FileUtils.copyFolder(curFile, tmpFile, logger);

                    if (fileAccess.saveFile(new FileInputStream(tmpFile),
                            curFile.getAbsolutePath(), keyBytes, true, false, logger)) {
                        logger.debug("Encrypting WB Res : %s", curFile.getAbsoluteFile());
                        String wbComponent = resourceStore
                                .getCompId("WorkbenchResource");
                        resourceStore.insertSecuredResourceEntry(wbComponent,
                                toResourceUrl(curFile.getAbsolutePath()), "0");
                    }

                    // The temp file is deleted only on the normal path. An exception skips this
                    // line.
                    tmpFile.delete();
                } catch (Exception e) {
                    logger.error("iterateWBRes : ", e, new Object[0]);
                }
            }

        }

    }

    /** @param zipFile zip file
     * @return map containing the list
     * @throws IOException on Exception
     */
    private static Map readEncryptedList(ZipFile zipFile) throws IOException {
        Map resList = null;

        InputStream listIn = null;
        // check for files to be encrypted
        ZipEntry listFile = zipFile.getEntry(ENCRYPT_LIST_FILE);
        if (listFile != null) {
            // Returns null when the archive has no list file, and an empty map when the list has
            // no usable tokens.
            resList = new HashMap();

            // read the file
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            listIn = zipFile.getInputStream(listFile);
            // The entry is read to the end in chunks of 1024 bytes.
            while ((len = listIn.read(buf)) > 0) {
                baos.write(buf, 0, len);
            }

            if (baos.toByteArray().length > 0) {

                // The list bytes are decoded with the platform default charset.
                StringTokenizer t = new StringTokenizer(new String(baos.toByteArray()), ",");
                while (t.hasMoreTokens()) {
                    String str = t.nextToken();
                    if (str != null && str.trim().length() > 0) {

                        resList.put(str.trim(), "true");
                    }
                }
            }

        }
        return resList;
    }

    /** @return the switch key list. */
    public final Set getSwitchKeyResources() {
        // online flagged resources that are now offline components
        Set res2ToSwitch = resourceStore.getOnlineResources("1");
        // retainAll changes the set returned by the store. The result is the resources still
        // flagged online whose component is now offline.
        res2ToSwitch.retainAll(this.offlineComponents);
        logger.debug("Resources for switch key : %s", res2ToSwitch);
        return res2ToSwitch;
    }

    /** @param compId id
     * @param keyMgr keys
     */
    public final void switchKeyForResource(String compId, KeyManager keyMgr) {
        logger.debug("ResourceEncryptionHandler :: swithKeyForResource : start %s", compId);
        // Switch
        byte[] newKey = KeyManager.getOnlineKey();
        byte[] oldKey = KeyManager.getOfflineKey();

        Set urlList = resourceStore.getSecuredResourcesForRes(compId);
        Iterator iterator = urlList.iterator();
        while (iterator.hasNext()) {
            String url = (String) iterator.next();

            try {
                if (switchKey(url, newKey, oldKey)) {
                    // The entry is re-recorded with flag "0" only after a successful
                    // re-encryption. Failures are logged per url, and the loop moves on.
                    resourceStore.insertSecuredResourceEntry(compId, url, "0");
                }
            } catch (Exception e) {
                logger.error("Exception : swithKeyForResource() : %s", e, new Object[] { url });

            }

        }
    }

    /** Re-encrypts a resource file from the old key to the new key.
     * @param path path of the file
     * @param oldKey old key
     * @param newKey new key
     * @return true if success.
     * @throws IOException {@link IOException}
     * @throws URISyntaxException {@link URISyntaxException}
     * @throws InvalidAlgorithmParameterException {@link InvalidAlgorithmParameterException}
     * @throws InvalidKeyException {@link InvalidKeyException}
     * @throws NoSuchAlgorithmException {@link NoSuchAlgorithmException}
     * @throws InvalidKeySpecException {@link InvalidKeySpecException}
     * @throws BadPaddingException {@link BadPaddingException}
     * @throws IllegalBlockSizeException {@link IllegalBlockSizeException}
     * @throws NoSuchPaddingException {@link NoSuchPaddingException}
     */
    protected final boolean switchKey(String path, byte[] oldKey, byte[] newKey)
            throws IOException, URISyntaxException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        boolean isSuccess = false;
        this.logger.debug("ResourceEncryptionHandler :: switchKey : path = %s", path);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = fileAccess.readFile(path, oldKey, this.logger);

            // The whole file is decrypted into memory before the output stream is opened. Opening
            // it truncates the same file.
            byte[] dataString = FileUtils.readBytes(in, this.logger);
            out = new FileOutputStream(toResourcePath(path));

            isSuccess = CryptoUtils.encryptBytesToFile(newKey, dataString, (FileOutputStream) out, this.logger);
        } finally {
            FileUtils.closeQuitely(in, this.logger);
            FileUtils.closeQuitely(out, this.logger);
        }
        this.logger.debug("ResourceEncryptionHandler :: switchKey : path = %s, isSuccess=%b", path,
                isSuccess);
        return isSuccess;
    }

    /** @param warFile to be installed.
     * @param destinationFolder output folder for the files
     * @param consumerApplication id
     * @param version patch version
     * @param instanceId instance id
     * @param keyBytes keys
     * @return files changed in patch
     * @throws IOException in
     * @throws InvalidAlgorithmParameterException in
     * @throws InvalidKeyException in
     * @throws NoSuchAlgorithmException in
     * @throws InvalidKeySpecException in
     * @throws BadPaddingException in
     * @throws IllegalBlockSizeException in
     * @throws NoSuchPaddingException in
     * @throws JSONException in
     */
    public final JSONArray unzipPatch(File warFile, String destinationFolder,
            String consumerApplication, String version, String instanceId, byte[] keyBytes)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        logger.debug("InstallationManager : unzipPatch : start");
        JSONArray filesChanged = new JSONArray();
        ZipFile zipFile = new ZipFile(warFile);
        try {
        Enumeration entries = zipFile.entries();
        while (entries.hasMoreElements()) {

            // Get the entry
            ZipEntry entry = (ZipEntry) entries.nextElement();

            // Create the file on disk
            File destFile = new File(destinationFolder, entry.getName());

            // guard against zip path traversal
            if (!isWithinFolder(new File(destinationFolder), destFile)) {
                logger.error("ResourceEncryptionHandler unzipPatchAndEncrypt :: zip Path Traversal Vulnerability error. for unzipped path %s with parent folder %s", destFile.getCanonicalPath(), destinationFolder);
                continue;
            }

            // A directory entry that already exists falls through both branches and does nothing.
            if (entry.isDirectory() && !destFile.exists()) {

                destFile.mkdirs();

            } else if (!destFile.isDirectory()) {

                // check if paths are valid
                if (!destFile.getParentFile().exists()) {
                    destFile.getParentFile().mkdirs();
                }

                // create backup for the existing file
                String unzippedPath = toResourceUrl(destFile.getAbsolutePath());
                logger.debug("InstallationManager : unzipPatch : unzipped %s , exists : %b",
                        destFile, destFile.exists());
                File backupFile = null;
                // An existing file is renamed to a backup named after the previous patch, e.g.
                // "a.js" after patch 3 becomes "a.js.PATCH3". With no earlier patch the suffix is
                // PATCH0.
                if (destFile.exists()) {

                    String prevVersion = resourceStore.getPreviousPatchForFile(unzippedPath,
                            version);
                    logger.debug("InstallationManager : unzipPatch : previousVersion %s",
                            prevVersion);
                    if (prevVersion == null) {
                        prevVersion = "0";
                    }

                    backupFile = new File(destFile + ".PATCH" + prevVersion);
                    boolean renameDone = destFile.renameTo(backupFile);
                    logger.debug(
                            "InstallationManager : unzipPatch : backupFile %s renameDone %s unzipped %s",
                            backupFile, renameDone, destFile);

                    destFile = new File(destinationFolder, entry.getName());
                }

                // save to file
                // The literal string "null" is recorded when there was nothing to back up.
                String backupPatch = backupFile != null ? toResourceUrl(backupFile
                        .getAbsolutePath()) : "null";
                String secType = resourceStore.getSecuredResourceType(unzippedPath);
                // A patched file is encrypted only when the store already knows its path as a
                // secured resource.
                boolean encrypted = secType != null ? true : false;

                // save to store
                InputStream in = zipFile.getInputStream(entry);
                boolean done;
                try {
                    done = fileAccess.saveFile(in, destFile.getAbsolutePath(), keyBytes,
                            encrypted, false, logger);
                } finally {
                    FileUtils.closeQuitely(in, logger);
                }
                if (done && encrypted) {
                    // The backup url, or "null", is recorded as secured under the consumer
                    // application.
                    resourceStore.insertSecuredResourceEntry(consumerApplication, backupPatch,
                            instanceId);
                }
                // save patch info
                logger.debug("InstallationManager : unzipPatch : backupPatch %s", backupPatch);

                // Every patched file is recorded with its backup, so the patch can be traced per
                // version.
                resourceStore.insertPatchFileEntry(consumerApplication, version, unzippedPath,
                        backupPatch);
                logger.debug(
                        "InstallationManager : unzipPatch : insertPatchFileEntry for - %s patchVersion %s backup for Patch %s",
                        unzippedPath, version, backupPatch);
                filesChanged.put(unzippedPath);
            }

        }
        } finally {
            zipFile.close();
        }
        logger.debug("unzipPatch filesChanged %s", filesChanged);

        logger.debug("InstallationManager : unzipPatch : end");
        return filesChanged;
    }

    /** @param folder base folder
     * @param target file to check
     * @return true if target lies inside folder
     * @throws IOException on path resolution failure
     */
    private static boolean isWithinFolder(File folder, File target) throws IOException {
        // Canonical paths resolve ".." and links before the comparison.
        String base = folder.getCanonicalPath();
        String path = target.getCanonicalPath();
        // A trailing separator is added so "/a/bc" is not treated as lying inside "/a/b".
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

    /** toResourceUrl.
     * @param absolutePath - absolute path
     * @return resource path converted on to url
     */
    private static String toResourceUrl(String absolutePath) {
        return absolutePath.replace(PathUtils.getResourcePath() + File.separator,
                "resource://").replace("\\", "/");
    }

    /** toResourcePath.
     * @param url - url
     * @return resource url converted to path
     */
    public static String toResourcePath(String url) {
        // This reverses toResourceUrl, but it leaves "/" separators as they are.
        return url.replace("resource://", PathUtils.getResourcePath()
                + File.separator);
    }

    /** Default constructor. */
    public ResourceEncryptionHandler() {
    }

    /** @param onlineFlag "1" for online
     * @param keyMgr keys
     * @return the secondary key for the flag */
    public static byte[] pickKeyForFlag(String onlineFlag, KeyManager keyMgr) {
        // Any flag other than "1", ignoring case, selects the offline key. A null flag throws.
        return onlineFlag.equalsIgnoreCase("1") ? KeyManager.getOnlineSecondaryKey()
                : KeyManager.getOfflineSecondaryKey();
    }

    /** @param keyMgr keys
     * @return the offline secondary key, or the online one if there is none */
    public static byte[] getDefaultSecondaryKey(KeyManager keyMgr) {
        // Falls back to the online secondary key only when there is no offline one.
        return KeyManager.getOfflineSecondaryKey() != null ? KeyManager.getOfflineSecondaryKey()
                : KeyManager.getOnlineSecondaryKey();
    }

    /** @param onlineFlag "1" for online
     * @param keyMgr keys
     * @return the key for the flag */
    public static byte[] pickEncryptKey(String onlineFlag, KeyManager keyMgr) {
        return onlineFlag.equalsIgnoreCase("1") ? KeyManager.getOnlineKey()
                : KeyManager.getOfflineKey();
    }

    /** @param keyMgr keys
     * @return the offline key */
    public static byte[] getOfflineKey(KeyManager keyMgr) {
        return KeyManager.getOfflineKey();
    }

    /** @param keyMgr keys
     * @return the current key */
    public static byte[] getCurrentKey(KeyManager keyMgr) {
        return KeyManager.getOfflineKey();
    }
}
