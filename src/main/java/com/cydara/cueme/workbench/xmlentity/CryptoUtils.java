/*
 * Wraps symmetric encryption, decryption, key derivation and SHA-256 hashing behind static
 * helpers. Most text, file and stream methods branch on USE_ADVANCED. When it is set they delegate
 * to the shared AdvancedEncryption instance, in some calls first turning the key bytes into chars.
 * Otherwise they build an AES/CBC cipher through createCipher and createCipherWithIv, using
 * ZERO_IV when no IV is given. Stream and file paths wrap input in a CipherInputStream, so bytes
 * are transformed only as the reader pulls them.
 */
package com.cydara.cueme.workbench.xmlentity;

import android.util.Base64;

import com.cydara.cueme.workbench.service.WorkbenchSettings;
import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.log.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * CryptoUtils.java <br>
 * Package : com.cydara.cueme.workbench.xmlentity </br>
 * 
 * Cryptographic helpers that use either AdvancedEncryption or plain AES/CBC,
 * depending on the workbench settings.
 */
public final class CryptoUtils {
    /**
     * Sixteen bytes, the AES block size that CBC needs for an IV; with this fixed IV the legacy
     * path gives the same ciphertext each time for the same key and plaintext.
     */
    private static final byte[] ZERO_IV = new byte[]{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
    private static final byte[] DEFAULT_SALT = "cueme".getBytes();
	/**
	 * Shared by deriveKey and deriveDefaultKey for logging failures, whatever Logger a caller
	 * passes in.
	 */
	private static Logger logger = CuemeLogger.getLogger("com.cydara");
	/** Selects the HMAC-based AdvancedEncryption format when enabled in the workbench settings. */
    private static final boolean USE_ADVANCED = WorkbenchSettings.isEncryptionWithHmacEnabled();

	/**
	 * Obtained once at class load and shared by every delegating method below.
	 */
	private static AdvancedEncryption advancedEncryption = AdvancedEncryption.getInstance();

    public static byte[] encryptWithKey(byte[] keyBytes, char[] normalData)
			throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
			// Delegates whatever USE_ADVANCED holds, passing the key bytes and char data through
			// unchanged.
			return advancedEncryption.encrypt(keyBytes, normalData);
	}

	public static byte[] decryptWithKey(byte[] keyBytes, char[] normalData)
			throws Exception
	{
		// Declared to throw Exception, so callers must handle any failure type from the delegate.
		return advancedEncryption.decrypt(keyBytes, normalData);
	}

	public static byte[] encryptTextWithIv(byte[] keyBytes, String plainText, byte[] iv)
			throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		// AES needs a 16, 24 or 32 byte key and CBC a 16 byte IV; other lengths fail in init with
		// InvalidKeyException or InvalidAlgorithmParameterException.
		javax.crypto.Cipher c = createCipherWithIv(keyBytes, javax.crypto.Cipher.ENCRYPT_MODE, iv);
		// Padding rounds up to whole 16-byte blocks and adds a full block when already aligned: 5
		// bytes of text give 16 bytes out, 16 bytes give 32.
		return c.doFinal(plainText.getBytes("UTF-8"));
	}

	public static String decryptTextWithIv(byte[] keyBytes, byte[] cipherText, byte[] iv)
			throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		javax.crypto.Cipher c = createCipherWithIv(keyBytes, javax.crypto.Cipher.DECRYPT_MODE, iv);
		// A key or IV that differs from the one used to encrypt either fails here with
		// BadPaddingException or yields garbled text.
		byte[] result = c.doFinal(cipherText);
		return new String(result, "UTF-8");
	}

	/** Text helpers */
	public static byte[] encryptText(byte[] keyBytes, String text)
			throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		// USE_ADVANCED is read once when the class loads, so a later change to the setting has no
		// effect on these branches.
		if (USE_ADVANCED)
		{
			// Key bytes that are not valid UTF-8 decode to replacement characters, so a binary key
			// does not map one-to-one onto these chars.
			char[] keyChars = new String(keyBytes, "UTF-8").toCharArray();
			// The data bytes go first and the key chars second, the reverse of the argument order
			// in encryptWithKey.
			return advancedEncryption.encrypt(text.getBytes("UTF-8"), keyChars);
		}
		else
		{
			// No IV is stored with the output; decryptText relies on createCipher supplying the
			// same ZERO_IV.
			javax.crypto.Cipher c = createCipher(keyBytes, javax.crypto.Cipher.ENCRYPT_MODE);
			return c.doFinal(text.getBytes("UTF-8"));
		}
	}

	public static String decryptText(byte[] keyBytes, byte[] cipherText)
		throws Exception
	{
		if (USE_ADVANCED)
		{
			char[] keyChars = new String(keyBytes, "UTF-8").toCharArray();
			// Must take the same branch as encryptText did, so data written under one setting
			// cannot be read under the other.
			byte[] out = advancedEncryption.decrypt(cipherText, keyChars);
			return new String(out, "UTF-8");
		}
		else
		{
			javax.crypto.Cipher c = createCipher(keyBytes, javax.crypto.Cipher.DECRYPT_MODE);
			byte[] result = c.doFinal(cipherText);
			return new String(result, "UTF-8");
		}
	}

	/** Convenience to encrypt bytes to file with a key. */
	public static boolean encryptBytesToFile(byte[] keyBytes, byte[] data, FileOutputStream cipherFos, Logger l)
			throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		if (USE_ADVANCED)
		{
				// The byte array is wrapped as a stream so the same encryptToFile call serves both
				// the array and stream variants.
				return advancedEncryption.encryptToFile(keyBytes, new ByteArrayInputStream(data), cipherFos, l);
		}
        else
		{
					return writeEncryptedLegacy(javax.crypto.Cipher.ENCRYPT_MODE, keyBytes, new ByteArrayInputStream(data), cipherFos, l);
		}
	}

	/**
	 * Streamed helper: encrypt the given InputStream and write to the provided cipherFos.
	 */
	public static boolean encryptStreamToFile(byte[] keyBytes, InputStream data, FileOutputStream cipherFos, Logger l)
			throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		if (USE_ADVANCED)
		{
			return advancedEncryption.encryptToFile(keyBytes, data, cipherFos, l);
		}
		else
		{
			return writeEncryptedLegacy(javax.crypto.Cipher.ENCRYPT_MODE, keyBytes, data, cipherFos, l);
		}
	}

	/** Writes cipher output to file using FileUtils. */
	private static boolean writeEncryptedLegacy(int mode, byte[] keyBytes, InputStream data,
			FileOutputStream cipherFos, Logger l)
			throws InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException
	{
			// The cipher runs lazily while FileUtils reads from the wrapped stream, and FileUtils'
			// result becomes the return value.
			InputStream in = wrapCipherStream(data, keyBytes, mode);
			return FileUtils.writeToFile(in, cipherFos, null, l);
	}

	/**
	 * Open a decrypted stream for a given encrypted file using strategy selection.
	 */
	public static InputStream openDecryptedFile(byte[] keyBytes, File f, Logger l)
			throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException
	{
			if (USE_ADVANCED)
			{
					// The file is opened inside AdvancedEncryption; the caller closes the returned
					// stream.
					return advancedEncryption.openDecryptedFile(keyBytes, f);
			}
			else
			{
					FileInputStream fin = new FileInputStream(f);
					// Closing the returned CipherInputStream also closes fin, so the caller owns
					// both through one close.
					return new CipherInputStream(fin, createCipher(keyBytes, javax.crypto.Cipher.DECRYPT_MODE));
			}
	}

	/** Stream helpers */
	public static InputStream encryptStream(InputStream in, byte[] keyBytes, Logger l)
			throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException
	{
			if (USE_ADVANCED)
			{
					char[] keyChars = new String(keyBytes, "UTF-8").toCharArray();
					// The encrypted bytes are produced as the caller reads the returned stream,
					// not here.
					return advancedEncryption.encryptStream(in, keyChars);
			}
			else
			{
					return wrapCipherStream(in, keyBytes, javax.crypto.Cipher.ENCRYPT_MODE);
			}
	}

	public static InputStream decryptStream(InputStream in, byte[] keyBytes, Logger l)
			throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException
	{
			if (USE_ADVANCED)
			{
					char[] keyChars = new String(keyBytes, "UTF-8").toCharArray();
					return advancedEncryption.decryptStream(in, keyChars);
			}
			else
			{
					// Same cipher setup as the legacy encrypt path, so only streams produced by it
					// with the same key will decrypt.
					return wrapCipherStream(in, keyBytes, javax.crypto.Cipher.DECRYPT_MODE);
			}
	}

	/** Internals - not exposed beyond this class. */
	private static InputStream wrapCipherStream(InputStream inStream, byte[] keyBytes, int cipherMode)
			throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException
	{
		// A new Cipher for each stream, since a Cipher keeps block state between reads and cannot
		// be shared across streams.
		Cipher cipher = createCipher(keyBytes, cipherMode);
		return new javax.crypto.CipherInputStream(inStream, cipher);
	}

	private static Cipher createCipher(byte[] keyBytes, int mode)
			throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException
	{
		return createCipherWithIv(keyBytes, mode, null);
	}

	private static Cipher createCipherWithIv(byte[] keyBytes, int mode, byte[] ivOpt)
			throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException
	{
		SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "AES");
		// A null IV selects ZERO_IV, which is how createCipher and every legacy path get their IV.
		IvParameterSpec ivSpec = ivOpt != null ? new IvParameterSpec(ivOpt) : new IvParameterSpec(ZERO_IV);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
		cipher.init(mode, secretKey, ivSpec);
		return cipher;
	}

	/**
	 * Returns null instead of throwing on any failure, so callers must check the result before
	 * use.
	 */
	public static byte[] deriveKey(String password, byte[] salt, Logger l)
		{
			byte[] key = null;
			try
			{
					SecretKeyFactory factory = SecretKeyFactory.getInstance("PBCQohuQJA076Ddo992UnhNDE-GGL-SY");
					// 20 iterations and a 256-bit length, giving a 32-byte key on success.
					PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, 20, 256);
					SecretKey key2 = factory.generateSecret(keySpec);
					key = key2.getEncoded();
			}
			catch (Exception e)
			{
					// The Logger argument only decides whether a failure is recorded; the record
					// itself goes to the class logger.
					if (l != null)
							logger.error("DMCommEncrypt : generateCipherKey() : exception %s", e);
					// Fall through: return null to indicate failure
			}
			return key;
		}

	public static byte[] sha256Bytes(String text)
			throws UnsupportedEncodingException, NoSuchAlgorithmException
	{
		java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
		// Text is UTF-8 encoded first; the digest is always 32 bytes.
		return md.digest(text.getBytes("UTF-8"));
	}

	public static String sha256Base64(byte[] bytes)
			throws NoSuchAlgorithmException
	{
		java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
		// A 32-byte digest is 44 Base64 characters ending in one '='; NO_PADDING drops it to 43
		// and NO_WRAP keeps out any newline.
		return Base64.encodeToString(md.digest(bytes), Base64.NO_PADDING | Base64.NO_WRAP);
	}

	public static String sha256Base64UrlSafe(byte[] bytes)
			throws NoSuchAlgorithmException
	{
		java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
		// URL_SAFE alone swaps '+' and '/' for '-' and '_' but keeps the '=' and Android's
		// trailing newline, giving 44 characters plus a line feed.
		return Base64.encodeToString(md.digest(bytes), Base64.URL_SAFE);
	}


	/**
	 * Derives a key from the password using the default salt.
	 */
	private static byte[] deriveDefaultKey(String password)
	{
		byte[] key = null;
		try {
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBCQohuQJA076Ddo992UnhNDE-GGL-SY");
			// Same derivation as deriveKey but with the fixed DEFAULT_SALT, so one password always
			// yields one key; returns null on failure.
			PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), DEFAULT_SALT, 20, 256);
			SecretKey secretKey = factory.generateSecret(keySpec);
			key = secretKey.getEncoded();
		} catch (Exception e) {
			logger.error("EXCEPTION :: KeyManager :: generateKey ", e);
		}
		return key;
	}

	private static boolean isAdvancedEnabled()
	{
		// Reads the setting at each call, unlike USE_ADVANCED, which holds the value from class
		// load.
		return WorkbenchSettings.isEncryptionWithHmacEnabled();
	}
}
