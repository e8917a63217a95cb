package com.cydara.cueme.device.biometrics.auth;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.StringUtil;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Enumeration;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Class which provides crypto utilities. This class encapsulate the
 * Android Keystore system, which lets you store cryptographic keys in a
 * container to make them more difficult to extract from the device.Once keys
 * are in the Android Keystore, they can be used for cryptographic operations
 * within the device without the key material ever entering application process
 * memory.
 */
public final class CryptoManager
{
	
	private KeyStore keyStore = null;
	private KeyGenerator keyGenerator = null;
	private Logger logger = null;
	
	/**
	 * Initializes the Android keystore and an AES key generator backed by it.
	 */
	public CryptoManager(IApplicationContext applicationContext, String logTag, Logger logger)
	{
		// Every public method dereferences logger, so a null logger fails here at construction
		// rather than later.
		this.logger = logger;
		
		this.logger.debug("CryptoManager : initialize() : begin");
		
		// Failures are only logged, so keyStore may stay null and each method that loads it then
		// throws NullPointerException instead of a keystore error.
		try
		{
			this.logger.debug("CryptoManager : initialize() : initialize keystore...");
			this.keyStore = KeyStore.getInstance("AndroidKeyStore");
			this.logger.debug("CryptoManager : initialize() : initialize keystore...done");
		}
		catch(KeyStoreException e1)
		{
			this.logger.error("CryptoManager : initialize() : initialize keystore...exception %s", e1);
			this.logger.error(e1);
		}
		catch(Exception e1)
		{
			this.logger.error("CryptoManager : initialize() : initialize keystorer...exception %s", e1);
			this.logger.error(e1);
		}
		
		try
		{
			this.logger.debug("CryptoManager : initialize() : initialize keyGenerator...");

			// Naming the "AndroidKeyStore" provider makes generated keys live in the device
			// keystore; a default AES generator would return key material in process memory.
			this.keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");

			this.logger.debug("CryptoManager : initialize() : initialize keyGenerator...done");
		}
		catch(NoSuchAlgorithmException e1)
		{
			this.logger.error("CryptoManager : initialize() : initialize keyGenerator...NoSuchAlgorithmException exception %s", e1);
			this.logger.error(e1);
		}
		catch(NoSuchProviderException e1)
		{
			this.logger.error("CryptoManager : initialize() : initialize keyGenerator...NoSuchProviderException exception %s", e1);
			this.logger.error(e1);
		}
		catch(Exception e1)
		{
			this.logger.error("CryptoManager : initialize() : initialize keyGenerator...exception %s", e1);
			this.logger.error(e1);
		}
		
		this.logger.debug("CryptoManager : initialize() : end");
	}
	
	// read secret-key- from keystore for a given key-name
	private SecretKey readSecretKey(String keyName) throws Exception
	{
		this.logger.debug("CryptoManager : readSecretKey() : begin");
		
		SecretKey keyObject = null;
		
		try
		{
			this.logger.debug("CryptoManager : readSecretKey() : load keystore...");
			// Before the keystore can be accessed, it must be loaded.
			this.keyStore.load(null);
			this.logger.debug("CryptoManager : readSecretKey() : load keystore...done");
			
			this.logger.debug("CryptoManager : readSecretKey() : reading secretKey from keystore...");
			// getKey returns null for an unknown alias, and callers treat that null as "key not
			// found". A non-secret entry under the same alias fails this cast with
			// ClassCastException, which none of the catches handle.
			keyObject = (SecretKey) this.keyStore.getKey(keyName, null);
			this.logger.debug("CryptoManager : readSecretKey() : reading secretKey from keystore...done");
		}
		catch(NoSuchAlgorithmException e1)
		{
			this.logger.error("CryptoManager : readSecretKey() : NoSuchAlgorithmException exception %s", e1);
			throw e1;
		}
		catch(UnrecoverableKeyException e1)
		{
			this.logger.error("CryptoManager : readSecretKey() : UnrecoverableKeyException exception %s", e1);
			throw e1;
		}
		catch(KeyStoreException e1)
		{
			this.logger.error("CryptoManager : readSecretKey() : KeyStoreException exception %s", e1);
			throw e1;
		}
		
		this.logger.debug("CryptoManager : readSecretKey() : end");
		return keyObject;
	}
	
	/**
	 * Creates an AES cipher initialized with the secret key stored under the given name.
	 * 
	 * @param keyName :
	 *            unique name of the secret key
	 * @param mode :
	 *            Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
	 * @param vector :
	 *            initialization vector, used in decrypt mode
	 * @return Cipher, or null for any other mode.
	 * @throws Exception
	 */
	public final Cipher getCipherForKey(String keyName, int mode, byte[] vector) throws Exception
	{
		this.logger.debug("CryptoManager : getCipherForKey() : begin");
		
		// A blank or null name is rejected before any keystore access, so a missing key and an
		// invalid name give different messages.
		if(StringUtil.isBlankOrNull(keyName))
		{
			throw new Exception("Invalid key name null/empty.");
		}
		
		// Loading the secret key from the AndroidKeyStore, given its alias
		SecretKey keyObject = readSecretKey(keyName);
		
		if(keyObject == null)
		{
			throw new Exception("Key not found in keystore for given name : " + keyName);
		}
		
		Cipher cipher = null;

        try
        {
            this.logger.debug("CryptoManager : getCipherForKey() : creating cipher instance...");
            // In encrypt mode no IV is passed, so the cipher creates a fresh random one; the
            // caller must read it from cipher.getIV() and keep it for decryption. Any mode other
            // than encrypt or decrypt leaves cipher null.
            if(mode == Cipher.ENCRYPT_MODE)
            {
                // The transformation must match the block mode and padding fixed in
                // createSecretKey (CBC, PKCS7); any other combination is refused by the key at
                // init.
                cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                cipher.init(mode, keyObject);
            }
            else if(mode == Cipher.DECRYPT_MODE)
            {
                cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                // vector must be the IV returned after encryption with this key. A null vector
                // makes IvParameterSpec throw NullPointerException, which is not one of the caught
                // types.
                cipher.init(mode, keyObject, new IvParameterSpec(vector));
            }
            this.logger.debug("CryptoManager : getCipherForKey() : initializing cipher...done");
        }
        catch(KeyPermanentlyInvalidatedException e)
        {
            this.logger.error("CryptoManager : getCipherForKey() : KeyPermanentlyInvalidatedException exception %s", e);
            throw e;
        }
        catch(InvalidKeyException e)
        {
            this.logger.error("CryptoManager : getCipherForKey() : InvalidKeyException exception %s", e);
            throw e;
        }
        catch(NoSuchAlgorithmException e)
        {
            this.logger.error("CryptoManager : getCipherForKey() : NoSuchAlgorithmException exception %s", e);
            throw e;
        }
		
		this.logger.debug("CryptoManager : getCipherForKey() : end");
		return cipher;
	}
	
	public final boolean isKeyStoreEntryExist(String keyName)
	{
		this.logger.debug("CryptoManager : isKeyStoreEntryExist() : begin");
		
		boolean isExist = false;
		
		try
		{
			// Before the keystore can be accessed, it must be loaded.
			this.keyStore.load(null);
			
			// The alias only counts when it holds a key entry; any failure is logged and reported
			// as false, so false can mean either "absent" or "could not check".
			isExist = this.keyStore.isKeyEntry(keyName);
		}
		catch(NoSuchAlgorithmException e1)
		{
			this.logger.error("CryptoManager : isKeyStoreEntryExist() : NoSuchAlgorithmException exception %s", e1);
		}
		catch(CertificateException e1)
		{
			this.logger.error("CryptoManager : isKeyStoreEntryExist() : CertificateException exception %s", e1);
		}
		catch(IOException e1)
		{
			this.logger.error("CryptoManager : isKeyStoreEntryExist() : IOException exception %s", e1);
		}
		catch(KeyStoreException e1)
		{
			this.logger.error("CryptoManager : isKeyStoreEntryExist() : IOException exception %s", e1);
		}
		
		this.logger.debug("CryptoManager : isKeyStoreEntryExist() : end :  isExist=%s", isExist);
		
		return isExist;
	}
	
	/**
	 * Encrypts the UTF-8 bytes of a message with the given cipher.
	 * 
	 * @param cipher
	 *            cipher initialized for encryption.
	 * @param secretMessage
	 *            message to encrypt.
	 * @return encrypted bytes.
	 */
	public final byte[] encrypt(Cipher cipher, String secretMessage) throws Exception
	{
		this.logger.debug("CryptoManager : encrypt() : begin");
		
		if(cipher == null)
		{
			throw new Exception("Crypto Cipher object is null.");
		}
		
		// An empty message is refused, so an empty plaintext can never be encrypted or
		// round-tripped.
		if(StringUtil.isBlankOrNull(secretMessage))
		{
			throw new Exception("secret message is null/emptry.");
		}
		
		byte[] cipherText = null;
		
		try
		{
			this.logger.debug("CryptoManager : encrypt() : encrypting...");
			
			// With PKCS7 padding the output is always a whole number of 16-byte blocks: a 5-byte
			// message gives 16 bytes, a 16-byte message gives 32.
			cipherText = cipher.doFinal(secretMessage.getBytes("UTF-8"));
			
			this.logger.debug("CryptoManager : encrypt() : encrypting...dones");
			
		}
		catch(BadPaddingException e)
		{
			this.logger.error("CryptoManager : encrypt() : KeyPermanentlyInvalidatedException exception %s", e);
			
			throw e;
		}
		catch(IllegalBlockSizeException e)
		{
			this.logger.error("CryptoManager : encrypt() : InvalidKeyException exception %s", e);
			
			throw e;
		}
		
		this.logger.debug("CryptoManager : encrypt() : end");
		
		return cipherText;
	}
	
	/**
	 * Decrypts data with the given cipher.
	 * 
	 * @param cipher
	 *            cipher initialized for decryption.
	 * @param encryptedData
	 *            encrypted bytes.
	 * @return decrypted bytes.
	 */
	public final byte[] decrypt(Cipher cipher, byte[] encryptedData) throws Exception
	{
		this.logger.debug("CryptoManager : decrypt() : begin");
		
		if(cipher == null)
		{
			throw new Exception("Crypto Cipher object is null.");
		}
		
		if(encryptedData == null)
		{
			throw new Exception("cipher text is null.");
		}
		
		byte[] plainTextData = null;
		
		try
		{
			this.logger.debug("CryptoManager : decrypt() : decrypting...");
			
			// With a user-authentication key, doFinal succeeds only on a cipher that was unlocked
			// by a successful fingerprint authentication.
			plainTextData = cipher.doFinal(encryptedData);
			
			this.logger.debug("CryptoManager : decrypt() : decrypting...dones");
		}
		catch(BadPaddingException e)
		{
			this.logger.error("CryptoManager : decrypt() : KeyPermanentlyInvalidatedException exception %s", e);
			
			throw e;
		}
		catch(IllegalBlockSizeException e)
		{
			this.logger.error("CryptoManager : decrypt() : InvalidKeyException exception %s", e);
			
			throw e;
		}
		
		this.logger.debug("CryptoManager : decrypt() : end");
		return plainTextData;
	}
	
	/**
	 * Creating an AES-key to keystore for a given name. Note: it uses
	 * androidKeyStore for storing the created secret-keys securely.
	 */
	public final void createSecretKey(String keyName) throws Exception
	{
		this.logger.debug("CryptoManager : createSecretKey() : begin");
		
		try
		{
			this.logger.debug("CryptoManager : createSecretKey() : loading keystore...");
			// Before the keystore can be accessed, it must be loaded.
			this.keyStore.load(null);
			this.logger.debug("CryptoManager : createSecretKey() : loading keystore...done");
			
			// Set the alias of the entry in Android KeyStore where the key
			// will appear.
			KeyGenParameterSpec.Builder builderParam =
					new KeyGenParameterSpec.Builder(keyName, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
							.setBlockModes(KeyProperties.BLOCK_MODE_CBC)
							// The key can only be used after the user has authenticated.
							.setUserAuthenticationRequired(true)
							// The key can be used to encrypt and decrypt data using the particular padding mechanism.
							.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);

			this.logger.debug("CryptoManager : createSecretKey() : generate key...");
			// Initialize the KeyGenerator with the KeyGenParameterSpec specification
			this.keyGenerator.init(builderParam.build());
			
			this.logger.debug("CryptoManager : createSecretKey() : generate key...check#1");
			this.keyGenerator.generateKey();
			
			this.logger.debug("CryptoManager : createSecretKey() : generate key...done");
		}
		catch(NoSuchAlgorithmException e)
		{
			this.logger.error("CryptoManager : createSecretKey() : NoSuchAlgorithmException exception %s", e);
			throw e;
		}
		catch(CertificateException e)
		{
			this.logger.error("CryptoManager : createSecretKey() : CertificateException exception %s", e);
			throw e;
		}
		catch(IOException e)
		{
			this.logger.error("CryptoManager : createSecretKey() : IOException exception %s", e);
			throw e;
		}
		this.logger.debug("CryptoManager : createSecretKey() : end");
	}
	
	/**
	 * Deleting a secretkey from keystore for a given name. Note: it uses
	 * androidKeyStore for storing the created secret-keys securely.
	 */
	public final boolean deleteSecretKey(String keyName) throws Exception
	{
		this.logger.debug("CryptoManager : deleteSecretKey() : begin");
		
		boolean isDeleted = false;
		
		try
		{
			this.logger.debug("CryptoManager : deleteSecretKey() : loading keystore...");
			// Before the keystore can be accessed, it must be loaded.
			this.keyStore.load(null);
			this.logger.debug("CryptoManager : deleteSecretKey() : loading keystore...done");
			
			this.logger.debug("CryptoManager : deleteSecretKey() : reading key from keystore...");
			if(this.keyStore.getEntry(keyName, null) != null)
			{
				this.keyStore.deleteEntry(keyName);
			}
			// Reported true both when the entry was removed and when no entry existed; false only
			// after a logged load failure. Other keystore errors propagate to the caller.
			isDeleted = true;
			this.logger.debug("CryptoManager : deleteSecretKey() : reading key from keystore...done");
		}
		catch(NoSuchAlgorithmException e)
		{
			this.logger.error("CryptoManager : deleteSecretKey() : NoSuchAlgorithmException exception %s", e);
		}
		catch(CertificateException e)
		{
			this.logger.error("CryptoManager : deleteSecretKey() : CertificateException exception %s", e);
			
		}
		catch(IOException e)
		{
			this.logger.error("CryptoManager : deleteSecretKey() : IOException exception %s", e);
		}
		
		this.logger.debug("CryptoManager : deleteSecretKey() : end");
		
		return isDeleted;
	}
	
	/**
	 * Deleting all entries from keystore. Entries that fail to delete are
	 * logged and skipped.
	 */
	public final boolean deleteAllSecretKeys() throws Exception
	{
		this.logger.debug("CryptoManager : deleteAllSecretKeys() : begin");
		
		try
		{
			this.logger.debug("CryptoManager : deleteAllSecretKeys() : loading keystore...");
			// Before the keystore can be accessed, it must be loaded.
			this.keyStore.load(null);
			this.logger.debug("CryptoManager : deleteAllSecretKeys() : loading keystore...done");
			
			// List the aliases
			Enumeration<String> aliases = this.keyStore.aliases();
			
			if(aliases != null)
			{
				while(aliases.hasMoreElements())
				{
					String alias = aliases.nextElement();
					
					try
					{
						this.logger.debug("CryptoManager : deleteAllSecretKeys() : deleting entry=" + alias + "...");
						
						// Every alias in the app's keystore is removed, not only keys made by
						// createSecretKey; a single failure is logged and the loop continues.
						keyStore.deleteEntry(alias);
						
						this.logger.debug("CryptoManager : deleteAllSecretKeys() : deleting entry=" + alias + "...done");
					}
					catch(Exception e)
					{
						this.logger.error("CryptoManager : deleteAllSecretKeys() : deleting entry=" + alias + "...exception %s", e);
					}
				}
			}
			this.logger.debug("CryptoManager : deleteAllSecretKeys() : reading key from keystore...done");
		}
		catch(NoSuchAlgorithmException e)
		{
			this.logger.error("CryptoManager : deleteAllSecretKeys() : NoSuchAlgorithmException exception %s", e);
		}
		catch(CertificateException e)
		{
			this.logger.error("CryptoManager : deleteAllSecretKeys() : CertificateException exception %s", e);
			
		}
		catch(IOException e)
		{
			this.logger.error("CryptoManager : deleteAllSecretKeys() : IOException exception %s", e);
		}
		
		this.logger.debug("CryptoManager : deleteAllSecretKeys() : end");
		
		// Returns true even when the keystore failed to load and nothing was deleted.
		return true;
	}
}
