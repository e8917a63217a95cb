package com.cydara.cueme.workbench;

import com.cydara.cueme.workbench.install.ResourceEncryptionHandler;
import com.cydara.cueme.workbench.service.KeyManager;
import com.cydara.cueme.workbench.storage.WorkbenchStorage;
import com.cydara.cueme.workbench.xmlentity.CryptoUtils;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.FileUrlHandler;
import com.cydara.mmi.log.FileUtils;
import com.cydara.mmi.util.IResourceEncryptionHandler;
import com.cydara.mmi.util.PathUtils;
import com.cydara.mmi.util.ResourceUrlHandler;
import com.cydara.mmi.util.UrlHandler;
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
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * class-name : WorkbenchResourceHandler<br>
 * 
 * This is the IResourceEncryptionHandler implementation for the
 * "WorkbenchApplication" resources.
 */
public final class WorkbenchResourceHandler implements IResourceEncryptionHandler {
	
	private WorkbenchStorage appConfig;
    /**
     * Maps resource URL to its stored key entry; it is empty until loadConfig runs, so nothing
     * counts as encrypted before then.
     */
    private Map encryptedKeys = new HashMap();
    private KeyManager keyProvider;
    private Logger logger;
    
    /**
     * Constructor to create a WBResourceHandler
     * @param appConfig storage object for this application.
     * @param resource KeyManager object.
     * @param log Logger to use.
     */
	public WorkbenchResourceHandler(WorkbenchStorage appConfig, KeyManager resource, Logger log) {
		this.appConfig = appConfig;
		keyProvider = resource;
		logger = log;
	}
    
    /**
     * Loads configuration related encrypted resource files
     * and cache it.
     */
    public final void loadConfig() {
        encryptedKeys = appConfig.getSecuredResourceFiles("WorkbenchApplication");
    }
	
	/**
	 * Resolves the file path for a URL. 
	 * It will handle both resource and file url based on its protocol.
	 * @throws UnsupportedEncodingException 
	 * @throws ProtocolException 
	 * @throws URISyntaxException 
	 */
	private String resolveFilePath(String url) throws UnsupportedEncodingException,
		MalformedURLException, ProtocolException, URISyntaxException {
		
        String filepath = null;
		// URLs without a scheme are rejected; only resource and file URLs are resolved.
		if (UrlUtils.isSchemePresent(url)) {
			// Decoded before the protocol checks so that percent-escaped URLs match as well.
			String decURL = URLDecoder.decode(url, "UTF-8");
            if (ResourceUrlHandler.isResourceUrl(decURL)) {
                // A resource URL maps under the application's resource directory.
                filepath = PathUtils.getResourcePath() + File.separator + ResourceUrlHandler.removeProtocol(decURL);
            } else {
                if (FileUrlHandler.isFileUrl(decURL)) {
                    filepath = FileUrlHandler.isAllowedUrl(decURL);
                } else {
                    // ProtocolException extends IOException, so callers must catch it before
                    // IOException to tell an unsupported scheme apart.
                    throw new ProtocolException (url);
                }
            }
		} else {
			throw new MalformedURLException(url);
		}
        // Normalises URL separators to the platform separator, e.g. "a/b.txt" becomes "a\b.txt"
        // where the separator is a backslash.
        filepath = filepath.replace("/", File.separator);
        logger.debug ("WBApplicationContext :: getFilePath:: filepath for url %s is %s", url, filepath);
        return filepath;
	}
    
    /**
     * Reads the file specified by the url and returns the InputStream for it.
     * If the <code>key</code> is not present, the <code>isEncryptedResource</code> method is called
     * with the <code>url</code> to check for encrypted resource.
     * If it returns true, the key is taken from the configured map.
     * @see com.cydara.mmi.util.IResourceEncryptionHandler#readFile(java.lang.String, byte[], com.cydara.mmi.log.Logger)
     */
    @Override
    public final InputStream readFile(String url, byte[] key, Logger log) throws IOException,
            URISyntaxException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        logger.debug("WBApplicationContext :: readFile:: %s", url);
        String filepath = null;

        /* ProtocolException extends IOException.
         * so, in this function we need differentiate from other 
         * IO exceptions. Thats why ProtocolException is explicitly thrown */
        if (UrlUtils.isSchemePresent(url)) {
            // Resolves the path as resolveFilePath does, except that a resource URL leading out of
            // the resource directory is refused here.
            String decURL = URLDecoder.decode(url, "UTF-8");
            if (ResourceUrlHandler.isResourceUrl(decURL)) {
                filepath = PathUtils.getResourcePath() + File.separator + ResourceUrlHandler.removeProtocol(decURL);
                if (!UrlHandler.isInsideFolder(new File(filepath.replace("/", File.separator)), new File(PathUtils.getResourcePath()))) {
                    throw new FileNotFoundException(url);
                }
            } else {
                if (FileUrlHandler.isFileUrl(decURL)) {
                	filepath = FileUrlHandler.isAllowedUrl(decURL);
                } else {
                    throw new ProtocolException (url);
                }
            }
        } else {
            throw new MalformedURLException(url);
        }
        filepath = filepath.replace("/", File.separator);
        logger.debug ("WBApplicationContext :: getFilePath:: filepath for url %s is %s", url, filepath);
        File inFile = new File(filepath);
        // Checked up front so a missing file fails the same way whether or not it would be
        // decrypted.
        if (!inFile.exists()) {
        	/* if file cannot be found */
            throw new FileNotFoundException();
        }
        InputStream is = null;
        
        /* Resolving key. key can be either null or some value. If it is null,
           try for encryption using self created key */
        if (key == null && isEncryptedResource(url, logger) ) {
            log.debug("Using system encrypt key to decrypt file %s", url);
            key = ResourceEncryptionHandler.pickEncryptKey((String)encryptedKeys.get(url), keyProvider);
        }
        // Either branch opens a stream the caller must close.
        if (key != null) {
            logger.debug("Decrypting file %s", filepath);
            is = CryptoUtils.openDecryptedFile(key, inFile, log);
        } else {
            logger.debug("Not an encrypted data, %s. So checking for normal data for %s", filepath, url);
        	is = new FileInputStream(inFile);
        }
        return is;
    }

    /**
     * @see com.cydara.mmi.util.IResourceEncryptionHandler#saveFile(java.io.InputStream, java.lang.String, byte[], boolean, boolean, com.cydara.mmi.log.Logger)
     */
    @Override
    public final boolean saveFile(InputStream is, String filePath, byte[] key, 
            boolean isEncrypt, boolean append, Logger log) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        // Falls back to the handler's own logger when none is given.
        Logger log1 = (log == null) ? logger : log;
        boolean saved = false;
        // The output stream truncates any existing file; the append flag is not used.
        if (isEncrypt) {
        	saved = CryptoUtils.encryptStreamToFile(key, is, new FileOutputStream(filePath), log1);
        } else {
        	saved = FileUtils.writeToFile(is, new FileOutputStream(filePath), null, log1);
        }
        log1.debug("%s save status is %b", filePath, saved);
        return saved;
    }
 
    /**
     * Deleting is not supported; always returns false.
     */
	@Override
	public final boolean deleteFile(String url, Logger log) {
		// Always false; callers must treat resources here as non-deletable.
		return false;
	}

	/**
	 * If url is present in the encrypt resource files, its a encrypted resource.
	 * Else, not a encrypted resource.
	 * @see com.cydara.mmi.util.IResourceEncryptionHandler#isEncryptedResource(java.lang.String, com.cydara.mmi.log.Logger)
	 */
	@Override
	public final boolean isEncryptedResource(String url, Logger log) {
		// True only for URLs listed in the last loadConfig result.
		return encryptedKeys.containsKey(url);
	}
	
    /**
     * Returns a encrypted InputStream from normal input stream <code>ins</code> using
     * <code>key</code> provided. 
     * This function uses the CryptoUtils class to encrypt the content.
     * @see com.cydara.mmi.util.IResourceEncryptionHandler#encrypt(java.io.InputStream, byte[], com.cydara.mmi.log.Logger)
     */
    @Override
    public final InputStream encrypt(InputStream ins, byte[] key, Logger log)
            throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
             BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        // A null key yields null instead of passing the data through unencrypted.
        return (key != null) ? CryptoUtils.encryptStream(ins, key, log) : null;
    }

    /**
     * Returns a decrypted InputStream from encrypted input stream <code>ins</code> using
     * <code>key</code> provided. 
     * This function uses the CryptoUtils class to decrypt the content.
     * @see com.cydara.mmi.util.IResourceEncryptionHandler#decrypt(java.io.InputStream, byte[], com.cydara.mmi.log.Logger)
     */
    @Override
    public final InputStream decrypt(InputStream ins, byte[] key, Logger log) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException,
            NoSuchPaddingException {
        // A null key yields null instead of returning the input unchanged.
        return (key != null) ? CryptoUtils.decryptStream(ins, key, log) : null;
    }

}
