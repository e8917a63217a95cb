package com.cydara.cueme.workbench.service;

import com.cydara.cueme.workbench.xmlentity.CryptoUtils;
import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.FileUtils;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.PathUtils;
import com.cydara.mmi.util.StringUtil;

import java.io.File;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * The workbench's key store. The keys come from the DM server's replies (Register:
 * DeviceEncryptionKey, UserEncryptionKey, WorkbenchKey, OfflineResourceKey; the user's offline
 * credentials) or, when offline, from the offline login file and the workbench DB. Each key text
 * becomes a 32-byte key (the first 32 hex digits of its SHA-256), which serves both as a raw AES key
 * and as a passphrase. The resource and data keys are static, since ResourceEncryptionHandler,
 * KeySelector and InstallationManager read them without an instance:
 * <ul>
 * <li>online key: DeviceEncryptionKey, resources of online-only apps (flag "1");</li>
 * <li>offline key: OfflineResourceKey, resources of offline apps; also the key that resources had
 * before they were moved to the online key (getOldKey);</li>
 * <li>online secondary key: UserEncryptionKey, data of online-only apps;</li>
 * <li>offline secondary key: the offline credentials, data of offline apps;</li>
 * <li>DB key: the WorkbenchKey, for workbench.db and the notification store.</li>
 * </ul>
 */
public final class KeyManager {

    /**
     * This is appended to every text hashed with toKey or digest, except sharedKey's. Changing it
     * changes the device key, the DB key and the offline file names, so stored files can no longer
     * be found or read.
     */
    private static final String KEY_SECRET = "cueme.workbench.keystore";
    private static final String GUID_FILE_SUFFIX = ".guid";

    /**
     * These are shared by all instances and emptied only by clearKeys.
     */
    private static byte[] onlineKey = null;
    private static byte[] offlineKey = null;
    private static byte[] onlineSecondaryKey = null;
    private static byte[] offlineSecondaryKey = null;
    private static String dbKey = null;

    private Logger logger = CuemeLogger.getLogger("com.cydara");
    private WorkbenchService service;
    /** Device key from initialize(): keeps the password encrypted in memory and the user guid on disk. */
    private byte[] encryptionKey = null;
    private String legacyKey = null;
    private byte[] sharedKey = null;

    KeyManager(WorkbenchService service) {
        this.service = service;
    }

    final void initialize(byte[] input, WorkbenchService ws) {
        // The input is decoded in the platform's default charset, so the same bytes must give the
        // same text on every start, or the stored guids no longer decrypt.
        encryptionKey = toKey(new String(input) + KEY_SECRET);
    }

    final byte[] getEncryptionKey() {
        return encryptionKey;
    }

    /**
     * True when this user (by auth string) has an offline login file; restores the user guid that
     * salts that file into the session.
     */
    final boolean verifyUserKey(String authString, WorkbenchService ws) {
        String filepath = getOfflineFilePath(authString);
        // Both the login file and its ".guid" companion must exist.
        if (!FileUtils.isFileExist(filepath) || !FileUtils.isFileExist(filepath + GUID_FILE_SUFFIX)) {
            return false;
        }
        try {
            byte[] guid = FileUtils.readFile(filepath + GUID_FILE_SUFFIX, logger);
            // The guid decrypts only with the same device key that setOfflineResourceKey wrote it
            // with.
            ws.loginSession.setUserGuid(CryptoUtils.decryptText(encryptionKey, guid));
            return true;
        } catch (Exception e) {
            logger.error("KeyManager : verifyUserKey() : exception %s", e);
            return false;
        }
    }

    final void setDeviceEncryptionKey(String key, WorkbenchService ws) {
        // A blank or null key gives null (see toKey).
        onlineKey = toKey(key);
    }

    final void setUserEncryptionKey(String key, WorkbenchService ws) {
        onlineSecondaryKey = toKey(key);
    }

    final void setWorkbenchKey(String key, WorkbenchService ws) {
        legacyKey = key;
        // Unlike the byte keys, this is the full 64-digit hex of SHA-256(key + KEY_SECRET).
        dbKey = StringUtil.isBlankOrNull(key) ? null : toHex(digest(key + KEY_SECRET));
        // The shared key is hashed without KEY_SECRET.
        sharedKey = toKey(key);
    }

    /**
     * Sets the offline key and keeps it, encrypted, beside the user's offline login file: it is the
     * user guid that verifyUserKey restores before an offline login.
     */
    final void setOfflineResourceKey(String key, WorkbenchService ws) {
        offlineKey = toKey(key);
        // A null key clears the offline key and leaves any stored guid file as it was.
        if (key == null) {
            return;
        }
        try {
            // The file name comes from the session's current auth string, so it must equal the
            // string that verifyUserKey is later given.
            String filepath = getOfflineFilePath(ws.loginSession.buildAuthString()) + GUID_FILE_SUFFIX;
            FileUtils.writeToFile(filepath, CryptoUtils.encryptText(encryptionKey, key), logger);
        } catch (Exception e) {
            logger.error("KeyManager : setOfflineResourceKey() : exception %s", e);
        }
    }

    /** @param offlineCreds {offlineKeyFromDM, offlineKeyGenerated}; empty when the DM sent no key */
    final void setOfflineCredentials(JSONObject offlineCreds, WorkbenchService ws) {
        // An absent offlineKeyFromDM gives null here and clears the key. An absent
        // offlineKeyGenerated adds "", so the key then comes from fromDM alone.
        String fromDM = offlineCreds.optString("offlineKeyFromDM", null);
        offlineSecondaryKey = (fromDM == null) ? null
                : toKey(fromDM + offlineCreds.optString("offlineKeyGenerated"));
    }

    /**
     * encryptionKey is kept, so the device key outlives a logout.
     */
    final void clearKeys(WorkbenchService ws) {
        onlineKey = null;
        offlineKey = null;
        onlineSecondaryKey = null;
        offlineSecondaryKey = null;
        dbKey = null;
        legacyKey = null;
        sharedKey = null;
    }

    /** The DB key as older versions set it: the WorkbenchKey itself. */
    final String getLegacyKey() {
        return legacyKey;
    }

    final String getOfflineFilePath(String fileKey) {
        File dir = new File(PathUtils.getWorkspacePath(), "offline");
        // Asking for a path creates the offline folder as a side effect.
        FileUtils.createDirectory(dir, false);
        // The file name is the 64 hex digits of SHA-256(fileKey + KEY_SECRET), so the auth string
        // never shows in the name.
        return new File(dir, toHex(digest(fileKey + KEY_SECRET))).getAbsolutePath();
    }

    /** Key of the "shared:" databases and shared data of all apps. */
    public final byte[] getSharedKey() {
        return sharedKey;
    }

    /** Data key of offline-capable apps; null when the user has no offline credentials. */
    public final byte[] getPrimaryKey() {
        return offlineSecondaryKey;
    }

    public final byte[] getDefaultKey() {
        return onlineSecondaryKey;
    }

    public static String getDbKey() {
        return dbKey;
    }

    public static String getKeySecret() {
        return KEY_SECRET;
    }

    public static Object getKey(String name) {
        if ("OnlineResourceKey".equals(name)) {
            return onlineKey;
        }
        if ("OfflineResourceKey".equals(name)) {
            return offlineKey;
        }
        return null;
    }

    /**
     * This returns the same array as getOfflineKey and getDataKey.
     */
    public static Object getOldKey() {
        return offlineKey;
    }

    public static byte[] getOnlineKey() {
        return onlineKey;
    }

    public static byte[] getOfflineKey() {
        return offlineKey;
    }

    public static byte[] getOnlineSecondaryKey() {
        return onlineSecondaryKey;
    }

    public static byte[] getOfflineSecondaryKey() {
        return offlineSecondaryKey;
    }

    public static byte[] getOnlineResourceKey() {
        return onlineKey;
    }

    public static byte[] getDataKey() {
        return offlineKey;
    }

    public static byte[] getUserDataOnlineKey() {
        return onlineSecondaryKey;
    }

    public static byte[] getUserDataOfflineKey() {
        return offlineSecondaryKey;
    }

    private static byte[] toKey(String text) {
        // SHA-256 gives 32 bytes, which are 64 hex digits. The first 32 digits, as their ASCII
        // bytes, make a 32-byte key. Blank text gives null, and callers must allow for that.
        return StringUtil.isBlankOrNull(text) ? null : toHex(digest(text)).substring(0, 32).getBytes();
    }

    private static byte[] digest(String text) {
        try {
            // SHA-256 and UTF-8 are always present on Java, so the checked exception is only
            // wrapped.
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            // %02x prints a negative byte as its unsigned value: -1 gives "ff" and 10 gives "0a".
            sb.append(String.format("%02x", bytes[i]));
        }
        return sb.toString();
    }
}
