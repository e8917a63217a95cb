/*
 * Gives one hosted application its container services: opening application or shared databases
 * with keys chosen from its type flag, and reading, writing, deleting, encrypting and decrypting
 * files addressed by URL. Each file URL is resolved by getFilePath to a path that must stay inside
 * the base directory for its scheme. Keys come from the KeyManager, and the secured resource and
 * app-data maps, loaded once from WorkbenchStorage, decide whether a file is decrypted on read.
 * saveFile adds new entries to those maps and deleteFile removes them. Messaging, exit and
 * component-state calls go to the IApplicationContext, so setAppContext must be called before any
 * of them.
 */
package com.cydara.cueme.workbench.helper;

import com.cydara.cueme.workbench.service.KeyManager;
import com.cydara.cueme.workbench.install.ResourceEncryptionHandler;
import com.cydara.cueme.workbench.service.WorkbenchSettings;
import com.cydara.cueme.workbench.storage.WorkbenchStorage;
import com.cydara.cueme.workbench.xmlentity.CryptoUtils;
import com.cydara.cueme.workbench.ui.WorkbenchView;
import com.cydara.mmi.db.DBException;
import com.cydara.mmi.db.DBManager;
import com.cydara.mmi.db.Database;
import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.Base64;
import com.cydara.mmi.util.CuemeDataUrlHandler;
import com.cydara.mmi.util.CuemeSharedUrlHandler;
import com.cydara.mmi.util.CuemeTempUrlHandler;
import com.cydara.mmi.util.FileUrlHandler;
import com.cydara.mmi.log.FileUtils;
import com.cydara.mmi.util.IResourceEncryptionHandler;
import com.cydara.mmi.util.PathUtils;
import com.cydara.mmi.util.PropertyReader;
import com.cydara.mmi.util.ResourceUrlHandler;
import com.cydara.mmi.util.StringUtil;
import com.cydara.mmi.util.UrlUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public class ContainerServices implements IResourceEncryptionHandler {
	private String mAppType_= "0";

	private WorkbenchStorage mWBStorage_ = null;

	/**
	 * Decoded URL to key flag for secured resources, loaded once in the constructor and only read
	 * afterwards; getEncryptKeyUsed checks it before the app-data map.
	 */
	private Map mSecuredResources_ = null;

	/**
	 * Decoded URL to app type flag for files this user and app saved with the system key; saveFile
	 * adds to it and deleteFile removes from it, keeping it in step with storage.
	 */
	private Map mSecuredAppDatas_ = null;

	private String mAppLogName_ = null;

	private String mAppName_ ;

	private String mBasePath_ = null;
	private String mUserTempPath_ = null;
	private String mSharedDataPath_ = null;

	private String mUserId_;

	private IApplicationContext mAppContext_ = null;

	private KeyManager mKeyMgr_;

	private WorkbenchView mWorkbenchView_ = null;

	/**
	 * Read once per instance; when false, showWorkbench exits the application instead of returning
	 * to the workbench.
	 */
	private Boolean multipleApplicationMode=PropertyReader.getBooleanProperty("workbench.multiple.applications", Boolean.FALSE);

	private Logger mLogger_ ;

	public ContainerServices(String app_name, String appType, KeyManager keyMgr,
			String userId, WorkbenchStorage storage, WorkbenchView wbView)
	{
	    this.mAppName_ = app_name;
	    // Stored as the flag string that pickKeyForFlag and the fallback branch in getDataBase
	    // compare against "0" and "1".
	    this.mAppType_ = WorkbenchSettings.toBinaryFlag(appType);
		this.mWorkbenchView_ = wbView;
	    this.mKeyMgr_ = keyMgr;
	    mWBStorage_ = storage;
	    mUserId_ = userId;
	    // Both maps are fetched only here, so storage rows written by another instance are not
	    // seen until a new ContainerServices is built.
	    this.mSecuredResources_ = this.mWBStorage_.getSecuredResourceFiles(app_name);
	    this.mSecuredAppDatas_ = this.mWBStorage_.getSecuredAppDataFiles(mUserId_, app_name);

	    this.mAppLogName_ = this.mAppName_ + "_mmi.log";

		// Each application gets its own logger keyed by its name, writing to "<name>_mmi.log", and
		// it is registered before the logger is fetched.
		CuemeLogger.registerLogger(this.mAppName_, this.mAppLogName_);
		mLogger_ = CuemeLogger.getLogger(this.mAppName_);

		mBasePath_ = "" + PathUtils.getUserBasePath();

		mUserTempPath_ = PathUtils.getUserTempPath();

		mSharedDataPath_ = PathUtils.getSharedDataPath();
	}

	public String getAppName() {
		return mAppName_;
	}

	public String getAppType() {
		return mAppType_;
	}

	public String getAppLogName(){
		return mAppLogName_;
	}


	public void setAppContext(IApplicationContext appContext){
		mAppContext_ = appContext;
	}

	/**
	 * Opens a database, retrying once with the other type flag's key when the first open fails.
	 * The key is the app-type key, replaced by the shared key for "shared:" names, or null when
	 * database encryption is disabled. A fallback key exists only when a key is in use, the
	 * migration property is on and the type is "0" or "1". For example, type "1" retries with the
	 * "0" key. If both attempts fail, the first DBException is thrown unchecked, although this
	 * overload declares none.
	 */
	public Database getDataBase(String databaseName){
        String encryptionKey = null;
        boolean UseFallbackKeys = PropertyReader.getBooleanProperty("container.migration.useFallbackKeys", false);
		
        if(!PropertyReader.getBooleanProperty("disable.application.database.encryption", false))
        {
        	encryptionKey = Base64.encode(ResourceEncryptionHandler.pickKeyForFlag(mAppType_, mKeyMgr_));
			if (isSharedDatabase(databaseName)){
				encryptionKey = Base64.encode(mKeyMgr_.getSharedKey());
			}
        }
	String enc;
	mLogger_.debug("databaseName=%s  :: appType=%s  :: ", databaseName, mAppType_);
    if (encryptionKey != null && UseFallbackKeys) {
    	if (mAppType_.equalsIgnoreCase("1")) {
    		enc =  Base64.encode(ResourceEncryptionHandler.pickKeyForFlag("0", mKeyMgr_));
    	} else if (mAppType_.equalsIgnoreCase("0")){
    		enc = Base64.encode(ResourceEncryptionHandler.pickKeyForFlag("1", mKeyMgr_));
    	} else {
    		enc = null;
    	}
    } else {
    	enc = null;
    }	    
	    
        Database db = null;
		String userDbPath = PathUtils.getUserDbPath();
		DBException excp = null;
                
		try {
			// Shared names have their prefix stripped and open from the shared database directory;
			// the name and path chosen here are also used by the fallback retry.
			if (isSharedDatabase(databaseName)){
				databaseName = getSharedDatabaseName(databaseName);
				userDbPath = PathUtils.getSharedDbPath();
				mLogger_.debug("ContainerService : getDataBase() : opening shared databaseName=%s ", databaseName);
			}
			db = DBManager.getInstance().getDatabase(userDbPath, databaseName, encryptionKey, mLogger_);
		}
		catch (DBException e){
			excp = e;
			if (enc != null) {
				try {
					mLogger_.warn("ContainerService : getDataBase() : Re-trying with fallback encryption key : databaseName=%s  :: appType=%s...", databaseName, mAppType_);
					db = DBManager.getInstance().getDatabase(userDbPath, databaseName, enc, mLogger_);
					mLogger_.warn("ContainerService : getDataBase() : Re-trying with fallback encryption key : databaseName=%s  :: appType=%s...Success", databaseName, mAppType_);
				}
				catch (DBException ee) {
					mLogger_.error("ContainerService : getDataBase() : Re-trying with fallback encryption key : databaseName=%s  :: appType=%s...exception %s", databaseName, mAppType_, ee);
				}
			}
		}
		
		if (db == null) {
			mLogger_.error("ContainerService : getDataBase() : Failed to open database failed : databaseName=%s  :: appType=%s  :: reason=%s", databaseName, mAppType_, excp);
			// rethrow lets the checked DBException escape without a throws clause; the throw
			// keyword only satisfies the compiler's flow analysis.
			throw ContainerServices.<RuntimeException>rethrow(excp);
		}
 	
		return db;
	}

	/**
	 * Same key and path choice without the fallback retry, and DBException propagates to the
	 * caller. encDb equal to OFFLINE_CAPABLE selects the primary key, or the default key when
	 * there is none; any other value selects the app-type key. The shared key still overrides both
	 * for "shared:" names.
	 */
	public Database getDataBase(String databaseName, int encDb) throws DBException{
        String encryptionKey = null;
		Database db = null;
		String userDbPath = PathUtils.getUserDbPath();

        if(!PropertyReader.getBooleanProperty("disable.application.database.encryption", false))
        {
        	byte[] key;
        	if(encDb==IApplicationContext.OFFLINE_CAPABLE) {
        		key = mKeyMgr_.getPrimaryKey()!=null ? mKeyMgr_.getPrimaryKey() : mKeyMgr_.getDefaultKey();
        	}else {
        		key = ResourceEncryptionHandler.pickKeyForFlag(mAppType_, mKeyMgr_);
        	}	

        	encryptionKey = Base64.encode(key);
			if (isSharedDatabase(databaseName)){
				encryptionKey = Base64.encode(mKeyMgr_.getSharedKey());
			}
        }
		if (isSharedDatabase(databaseName)){
			databaseName = getSharedDatabaseName(databaseName);
			userDbPath = PathUtils.getSharedDbPath();
			mLogger_.debug("ContainerService : getDataBase()#2 : opening shared databaseName=%s ", databaseName);
		}
		db = DBManager.getInstance().getDatabase(userDbPath,databaseName, encryptionKey, mLogger_);
		return db;
	}

    /**
     * Returns false for blank names and for any exception, which is only logged at debug level.
     * For example, "Shared:orders" becomes "Shared:orders.db" and is checked as "orders.db" under
     * the shared database path.
     */
    public boolean checkDatabaseExist(String target) {
		boolean exist = false;
		try {
			if (!StringUtil.isBlankOrNull(target)) {
				target = target.trim();
				// The ".db" suffix is added before the shared prefix is removed, so the prefix
				// check still sees the original start of the name.
				if (!target.toLowerCase().endsWith(".db")) {
					target = target + ".db";
				}

				String userDbPath = PathUtils.getUserDbPath() + File.separator + target;
				
				if (isSharedDatabase(target)){
					target = getSharedDatabaseName(target);
					userDbPath = PathUtils.getSharedDbPath() + File.separator + target;
					mLogger_.debug("ContainerService : getDataBase() : checking shared databaseName=%s ", target);
				}
				
				exist = DBManager.getInstance().checkDatabaseExist(userDbPath);
			}
		} catch (Exception e) {
			mLogger_.debug("ContainerServices : checkDatabaseExist(): target=%s  exception=%s", target, e);
		}

		return exist;
        }
	
	/**
	 * The prefix test ignores case and surrounding whitespace, so " SHARED:x " counts as shared,
	 * and null is never shared.
	 */
	private boolean isSharedDatabase(String databaseName){
		if (databaseName != null){
			databaseName = databaseName.trim().toLowerCase();
			if (databaseName.startsWith("shared:")){
				return true;
			} 
		}
		return false;
	}
	
	private String getSharedDatabaseName(String databaseName){
		if (isSharedDatabase(databaseName)){
			// The remainder keeps its case: " Shared:Orders " trims to "Shared:Orders" and
			// substring(7) gives "Orders".
			return databaseName.trim().substring("shared:".length());	
		} 
		return databaseName;
	}
	

	/**
	 * Always declines the message; raiseHandleMessageRequest sends outgoing messages to the
	 * application context with this object as the source.
	 */
	public boolean handleMessage(Object sourceObj, String messageType, JSONObject message){
		return false;
	}

	public boolean raiseHandleMessageRequest(String messageType, JSONObject message){

		return mAppContext_.handleMessage(this, messageType, message);
	}

	public void exitApplication(){
		mLogger_.trace("ContainerServices : exitApplication : %s",mAppName_);
		mAppContext_.exitApplication();
	}

	public void showWorkbench(){
		if(multipleApplicationMode){
			mWorkbenchView_.showWorkbench(true);
		}else{
			mAppContext_.exitApplication();
		}
	}

	public void logoutWorkbench(){
		mWorkbenchView_.logoutWorkbench();
	}

	/**
	 * Maps a URL to a local path by scheme: data, shared and temp URLs resolve under the user
	 * base, shared data and user temp directories. Resource URLs resolve only when the flag is
	 * true, which readFile passes and saveFile and deleteFile do not. File URLs are passed to
	 * FileUrlHandler.isAllowedUrl, and any other scheme throws ProtocolException. A URL without a
	 * scheme throws MalformedURLException before decoding.
	 */
	private String getFilePath(String urlStr, boolean use_cueme_temp_protocol)
		throws UnsupportedEncodingException, MalformedURLException, ProtocolException, URISyntaxException{
		String retval;

		if (!UrlUtils.isSchemePresent(urlStr)){
			throw new MalformedURLException(urlStr);
		}

		// Scheme tests and path extraction use the percent-decoded URL, so encoded ".." segments
		// are decoded before the containment check in resolveInside.
		String decodedUrl = URLDecoder.decode(urlStr, "UTF-8");

		if (CuemeDataUrlHandler.isCuemeDataUrl(decodedUrl)){
			retval = resolveInside(mBasePath_, CuemeDataUrlHandler.removeProtocol(decodedUrl), urlStr);
		} else if(CuemeSharedUrlHandler.isCuemeSharedUrl(decodedUrl)){
			retval = resolveInside(mSharedDataPath_, CuemeSharedUrlHandler.removeProtocol(decodedUrl), urlStr);
		} else if (CuemeTempUrlHandler.isCuemeTempUrl(decodedUrl)){
				retval = resolveInside(mUserTempPath_, CuemeTempUrlHandler.removeProtocol(decodedUrl), urlStr);
		} else if(use_cueme_temp_protocol && ResourceUrlHandler.isResourceUrl(decodedUrl)){
			retval = resolveInside(PathUtils.getResourcePath(), ResourceUrlHandler.removeProtocol(decodedUrl), urlStr);
		} else if(FileUrlHandler.isFileUrl(decodedUrl)){
			retval = FileUrlHandler.isAllowedUrl(decodedUrl);
		} else {
			throw new ProtocolException(urlStr);
		}

		// Separators are normalised only after resolution, so all branches return platform
		// separators.
		retval = retval.replace("/", File.separator);

		mLogger_.debug("ApplicationContext :: getFilePath:: filepath for url %s is %s",urlStr, retval);

		return retval;
	}

	/**
	 * Rejects relative parts that escape the base after canonicalisation, for example base "/d"
	 * with "../x" canonicalises to "/x", which neither equals "/d" nor starts with "/d/". The base
	 * itself is accepted. The returned path is the joined, non-canonical string, and an
	 * IOException from canonicalisation is reported as MalformedURLException for the URL.
	 */
	private static String resolveInside(String base, String relative, String urlStr) throws MalformedURLException {
		String path = base + File.separator + relative;
		try {
			String basePath = new File((base + File.separator).replace("/", File.separator)).getCanonicalPath();
			String target = new File(path.replace("/", File.separator)).getCanonicalPath();
			// Adding the separator to the prefix stops a sibling such as "/data2" from passing as
			// inside "/data".
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			if (!target.equals(basePath) && !target.startsWith(prefix)) {
				throw new MalformedURLException(urlStr);
			}
		} catch (MalformedURLException e) {
			throw e;
		} catch (IOException e) {
			throw new MalformedURLException(urlStr);
		}
		return path;
	}

	@Override
	public InputStream readFile(String url, byte[] key, Logger l)
		throws IOException,
			URISyntaxException,
			InvalidAlgorithmParameterException,
			InvalidKeyException,
			NoSuchAlgorithmException,
			InvalidKeySpecException,
			NoSuchPaddingException
	{
		InputStream stream = null;
		byte [] keyToBeUsed_= null;

		// A null logger falls back to the application logger, here and in saveFile and deleteFile.
		l = (l==null)?mLogger_ : l;
		mLogger_.debug("ApplicationContext :: readFile:: %s", url);
		String filePath = getFilePath(url, true);

		if(!StringUtil.isBlankOrNull(filePath)){
			File file= new File(filePath);

			if(!file.exists()) {
				throw new FileNotFoundException();
			}

			// With no caller key, shared URLs use the shared key and temp URLs are read plain.
			// Other URLs are decrypted only if they appear in the secured resource or app-data
			// maps, so an unlisted file is opened unencrypted.
			if(null==key){
				if (CuemeSharedUrlHandler.isCuemeSharedUrl(url)){
					l.trace("Using shared data decryption key %s", url);
					keyToBeUsed_ = mKeyMgr_.getSharedKey();
				} else if (CuemeTempUrlHandler.isCuemeTempUrl(url)){
					keyToBeUsed_ = null;
				} else {
					l.trace("Using system encrypt key to decrypt file %s", url);
					keyToBeUsed_= getEncryptKeyUsed(url);
				}
			}else {
				keyToBeUsed_= key;
			}

			if(keyToBeUsed_!=null) {
				mLogger_.debug("Decrypting file %s", filePath);
				stream= CryptoUtils.openDecryptedFile(keyToBeUsed_, file, l); 
			}else
			{
				mLogger_.debug("Not an encrypted data, %s. So checking for normal data for %s", filePath,url);
				stream= new FileInputStream(file);
			}
		}
		return stream;
	}

	/**
	 * Writes the stream to the resolved path, creating parent directories first. Persistent writes
	 * without a caller key pick the shared key for shared URLs, no key for temp URLs, and the
	 * app-type key otherwise. Non-persistent writes are always plain. A file encrypted with a
	 * caller-supplied key is not recorded, so reading it back needs the same key.
	 */
	@Override
	public boolean saveFile(InputStream source, String urlStr, byte[] key, boolean isPersistent, boolean mandatoryDownload, Logger l)
		throws IOException,
			URISyntaxException,
			InvalidAlgorithmParameterException,
			InvalidKeyException,
			NoSuchAlgorithmException,
			InvalidKeySpecException,
			BadPaddingException,
			IllegalBlockSizeException,
			NoSuchPaddingException
		{
		boolean retval = false;
		int systemKeyUsed=0;
		l = (l==null)?mLogger_ : l;
		l.debug("ContainerSerices: saveFile :start");
		String filePath = getFilePath(urlStr, false);

		if(!StringUtil.isBlankOrNull(urlStr)){
			// The parent directory is the path up to the last separator, which getFilePath has
			// already normalised.
			FileUtils.createDirectory(filePath.substring(0,filePath.lastIndexOf(File.separator)), false);

			if(isPersistent){
				if(key==null) {
					if (CuemeSharedUrlHandler.isCuemeSharedUrl(urlStr)){
						l.trace("Using shared data encryption key %s", urlStr);
						key = mKeyMgr_.getSharedKey();
					} else if (CuemeTempUrlHandler.isCuemeTempUrl(urlStr)){
						key = null;
					} else {
						l.debug("Using system encrypt key to save file %s",filePath);
						key= ResourceEncryptionHandler.pickKeyForFlag(mAppType_, mKeyMgr_);

						if(key!=null){
							//as system encryption key is used, the file entry is stored in the database for later retrieval of the data
							systemKeyUsed=1;
						}
					}
				}

				if(key!=null) {
					retval= CryptoUtils.encryptStreamToFile(key, source, new FileOutputStream(filePath), l);

					// Only a successful system-key save is recorded, in both storage and the
					// in-memory map, so later readFile and isEncryptedResource calls find the key
					// for this decoded URL.
					if(retval && systemKeyUsed==1) {
						String sUrlStr = URLDecoder.decode(urlStr, "UTF-8");
						mWBStorage_.insertUserAppDataEntry(sUrlStr, mAppType_, mUserId_, mAppName_, mandatoryDownload);
						mSecuredAppDatas_.put(sUrlStr, mAppType_);
						l.debug("As system enc key is used for file %s, the same is stored in database", sUrlStr);
					}
				} else {
					retval = FileUtils.writeToFile(source, new FileOutputStream(filePath), null, l);
				}
		  } else {
				retval = FileUtils.writeToFile(source, new FileOutputStream(filePath), null, l);
			}

			l.debug("%s save status is %b",filePath, retval);
			l.debug("ContainerSerices: saveFile :end");
		}
		return retval;
	}

	/**
	 * Returns null for URLs in neither map. Resource entries take precedence and their stored flag
	 * picks the key. App-data entries always use the current app type flag rather than the value
	 * stored with them.
	 */
	private byte[] getEncryptKeyUsed(String urlStr) throws UnsupportedEncodingException {
		byte[] key= null;

		String sUrlStr = URLDecoder.decode(urlStr, "UTF-8");

		if(mSecuredResources_.containsKey(sUrlStr)) {
			key= ResourceEncryptionHandler.pickEncryptKey((String)mSecuredResources_.get(sUrlStr), mKeyMgr_);
		} else if(mSecuredAppDatas_.containsKey(sUrlStr)){
			key= ResourceEncryptionHandler.pickKeyForFlag(mAppType_, mKeyMgr_);
		}
		mLogger_.debug("Encrypt key for url '%s' is %s", sUrlStr, key);
		return key;
	}

	@Override
	public boolean deleteFile(String urlStr, Logger l) throws UnsupportedEncodingException, MalformedURLException, ProtocolException, URISyntaxException, JSONException {
		l = (null==l)?mLogger_: l;
		String filePath = getFilePath(urlStr, false);
		if(isEncryptedResource(urlStr, l)){
			l.debug("Deleting user app file : %s", urlStr);
			mWBStorage_.deleteUserAppDataEntry(urlStr);
			mSecuredAppDatas_.remove(URLDecoder.decode(urlStr, "UTF-8"));
		}
		return FileUtils.deleteFile(filePath);
	}

	@Override
	public boolean isEncryptedResource(String urlStr, Logger l) throws UnsupportedEncodingException {
		// Encrypted means listed in one of the secured maps; the file's contents are not examined.
		return null != getEncryptKeyUsed(urlStr);
	}

	/**
	 * A null key falls back to the app-type key; if that is null too, the result is null rather
	 * than the unchanged input stream.
	 */
	@Override
	public InputStream encrypt(InputStream stream, byte[] key, Logger l)
		throws IOException,
			InvalidAlgorithmParameterException,
			InvalidKeyException,
			NoSuchAlgorithmException,
			InvalidKeySpecException,
			BadPaddingException,
			IllegalBlockSizeException,
			NoSuchPaddingException
	{
		InputStream retStream= null;
		if(key== null){
			l.debug("Using system encrypt key to encrypt data");
			key= ResourceEncryptionHandler.pickKeyForFlag(mAppType_, mKeyMgr_);

		}
		if(key!= null){
			retStream= CryptoUtils.encryptStream(stream, key, l);
		}
		return retStream;
	}

	/**
	 * Mirrors encrypt: the app-type key is used when none is given, and null is returned when no
	 * key is available.
	 */
	@Override
	public InputStream decrypt(InputStream dataStream, byte[] key, Logger l)
		throws IOException,
			InvalidAlgorithmParameterException,
			InvalidKeyException,
			NoSuchAlgorithmException,
			InvalidKeySpecException,
			NoSuchPaddingException
	{
		InputStream retStream= null;

		if(key== null){

			l.debug("Using system encrypt key to encrypt data");
			key= ResourceEncryptionHandler.pickKeyForFlag(mAppType_, mKeyMgr_);
		}

		if(key!= null){
			retStream= CryptoUtils.decryptStream(dataStream, key, l);
		}

		return retStream;
	}

	/**
	 * Any exception from the context, including a missing context, is logged and the result is
	 * null.
	 */
	public Map getComponentsState() {
		mLogger_.debug("ContainerSerices: getComponentsState : start");
		Map map = null;

		try {
			map = mAppContext_.getComponentStateInfo(this);
		} catch (Exception e) {
			mLogger_.error(e);
		}

		mLogger_.debug("ContainerSerices: getComponentsState : end");
		return map;
	}

	/**
	 * Forwards the message to the workbench view with this object as the container and always
	 * reports it as handled.
	 */
	public boolean handleCuemeMessage(Object sourceObj, String messageType, JSONObject message) {
		mWorkbenchView_.processCuemeContainerEvent(this, message);
		return true;
	}

	// Throws a checked exception from a method that does not declare it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
