/*
 * Encrypts byte streams with a passphrase and decrypts them back, using AES-CBC for secrecy and
 * HMAC-SHA256 over the ciphertext for integrity. PBKDF2 turns the passphrase and a fresh random
 * salt into 64 bytes: the first 32 become the AES key and the next 32 the MAC key. encryptToBytes
 * writes a 4-byte MAC length, the MAC, the 16-byte IV, the 16-byte salt, then the ciphertext.
 * openDecryptStream reads that header back, derives the same keys, and checks the MAC over the
 * whole ciphertext before returning a decrypting stream. The public-facing methods are thin
 * wrappers that adapt byte arrays, files and streams to these two routines.
 */
package com.cydara.cueme.workbench.xmlentity;

import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.log.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AdvancedEncryption.java <br>
 * Package : com.cydara.cueme.workbench.xmlentity </br>
 */

public final class AdvancedEncryption
{
	/**
	 * Shared instance handed out by getInstance; every call works from local variables, so the
	 * instance only supplies its fixed settings.
	 */
	private static  AdvancedEncryption advancedEncryption = null;
	private static Logger logger = CuemeLogger.getLogger("com.cydara");
	
	/**
	 * 256-bit AES key, which gives 32 bytes in keyBytes; encryption and decryption must agree on
	 * it or the derived keys differ.
	 */
	private int keyBits = 256;
	private int keyBytes = keyBits / 8;
	private int ivLength = 16;
	private int saltLength = 16;

	/**
	 * The MAC key size also adds to the PBKDF2 output length: 256 + 256 bits gives 64 derived
	 * bytes.
	 */
	private String macAlgorithm = "HmacSHA256";
	private int macKeyBits = 256;
	private int macKeyBytes = macKeyBits / 8;
	
	/**
	 * PBKDF2 iteration count; changing it makes existing ciphertext fail MAC validation, because
	 * the derived keys change.
	 */
	private int iterationCount = 2000;

	private String passphrase;



	/* package */static AdvancedEncryption getInstance()
	{
		// Created lazily on the first call and reused by every later call.
		if(advancedEncryption == null)
			advancedEncryption = new AdvancedEncryption();
		return advancedEncryption;
	}
		
	/* package */final boolean encryptToFile(byte[] encryptionKey, InputStream istream,
			FileOutputStream ostream, Logger l) throws IOException, InvalidAlgorithmParameterException,
			InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException
	{
		// The raw key bytes are decoded as UTF-8 and the resulting characters are used as the
		// PBKDF2 passphrase.
		String keyString = new String(encryptionKey, "UTF-8");
		char[] passphraseCharArray = keyString.toCharArray();
		InputStream finalInputStream = encryptStream(istream, passphraseCharArray);
		return FileUtils.writeToFile(finalInputStream, ostream, null, l);
	}
	
	/* package */final InputStream openDecryptedFile(byte[] key, File f)
			throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException
	{
		String keyString = new String(key, "UTF-8");
		char[] passphraseCharArray = keyString.toCharArray();
		// FileInputStream does not support mark, so openDecryptStream copies the ciphertext into
		// memory; that copy lets the file be closed in the finally block while the returned stream
		// stays readable.
		FileInputStream istream = new FileInputStream(f);
		try
		{
			return openDecryptStream(istream, passphraseCharArray);
		}
		finally
		{
			try{istream.close();}catch(Exception ignore){}
		}
	}

	/* package */final byte[] encrypt(byte[] textBytes, char[] passphraseCharArray) throws IOException,
			InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		ByteArrayInputStream istream = new ByteArrayInputStream(textBytes);
		return encryptToBytes(istream, passphraseCharArray);
	}
	/* package */final InputStream encryptStream(InputStream istream, char[] passphraseCharArray)
			throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		// The whole input is encrypted into memory first, because the MAC and IV must be written
		// ahead of the ciphertext.
		byte[] encryptedData = encryptToBytes(istream, passphraseCharArray);
		InputStream encryptedInputStream = new ByteArrayInputStream(encryptedData);
		return encryptedInputStream;
		
	}
	
	private byte[] encryptToBytes(InputStream istream, char[] passphraseCharArray) throws IOException,
			InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException
	{
		logger.trace("AdvancedEncryption : doEncrypt() : begin");
		// A new random salt is drawn on every call, so the same passphrase yields different keys
		// and different output each time.
		byte[] salt = new byte[saltLength];
		SecureRandom secRandForSalt = new SecureRandom();
		secRandForSalt.nextBytes(salt);
		PBEKeySpec pbeSpec = new PBEKeySpec(passphraseCharArray, salt,
				iterationCount, keyBits + macKeyBits);
		SecretKeyFactory keyFact = SecretKeyFactory.getInstance( "PBKDF2WithHmacSHA1");
		byte[] keyBytes = keyFact.generateSecret(pbeSpec).getEncoded();

		// Splits the 64 derived bytes: bytes 0 to 31 form the AES key and bytes 32 to 63 form the
		// HMAC key.
		byte[] encryptKeyBytes = new byte[this.keyBytes];
		byte[] macKeyBytes = new byte[this.macKeyBytes];
		System.arraycopy(keyBytes, 0, encryptKeyBytes, 0,
				encryptKeyBytes.length);
		System.arraycopy(keyBytes, encryptKeyBytes.length, macKeyBytes, 0,
				macKeyBytes.length);
		
		SecretKeySpec encryptKey = new SecretKeySpec(encryptKeyBytes, "AES");
		SecretKeySpec macKey = new SecretKeySpec(macKeyBytes, macAlgorithm);

		// The random IV is stored in the output header so that decryption can rebuild the same CBC
		// state.
		byte[] iv = new byte[ivLength];
		SecureRandom secRandForIv = new SecureRandom();
		secRandForIv.nextBytes(iv);
		IvParameterSpec ivSpec = new IvParameterSpec(iv);

		final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, encryptKey, ivSpec);
		ByteArrayOutputStream tempByteBuffer = new ByteArrayOutputStream();
		final Mac mac = Mac.getInstance("HmacSHA256");

		mac.init(macKey);
		byte[] istreambuffer_1K = new byte[1024];
		int len = 0;
		// The MAC is fed only ciphertext bytes, exactly as cipher.update hands them back, so it
		// covers what is stored and not the plaintext.
		while ((len = istream.read(istreambuffer_1K)) > 0)
		{
			byte[] out = cipher.update(istreambuffer_1K, 0, len);
			if (out != null && out.length > 0)
			{
				tempByteBuffer.write(out);
				mac.update(out);
			}
		}

		// doFinal adds the PKCS5 padding block; for example, 20 input bytes become 32 ciphertext
		// bytes.
		byte[] out = cipher.doFinal();
		if (out != null && out.length > 0)
		{
			tempByteBuffer.write(out);
			mac.update(out);
		}
		tempByteBuffer.flush();
		byte[] computedMacBytes = mac.doFinal();
		ByteArrayOutputStream ostream = null;
		try
		{
			ostream = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(ostream);

			// The header is 4 + 32 + 16 + 16 = 68 bytes for HmacSHA256, so a 20-byte input gives
			// 68 + 32 = 100 output bytes.
			dos.writeInt(computedMacBytes.length);
			dos.write(computedMacBytes);
			dos.write(iv);
			dos.write(salt);

			tempByteBuffer.writeTo(dos);
			tempByteBuffer.close();
			dos.flush();
			logger.trace("AdvancedEncryption : doEncrypt() : end");

			return ostream.toByteArray();
		}
		finally
		{
			if (ostream != null)
			{
				try
				{
					ostream.close();
				}
				catch (Exception e)
				{
					/* don't care */}
				catch (Error e)
				{
					/* don't care */}
			}
		}
	}

	/* package */final byte[] decrypt(byte[] data, char[] passphrase) throws Exception
	{
		ByteArrayOutputStream baos = null;
		InputStream istream = null;

		try
		{
			istream = new ByteArrayInputStream(data);
			istream = openDecryptStream(istream, passphrase);

			byte[] buffer_1K = new byte[1024];
			baos = new ByteArrayOutputStream();
			int len = 0;
			// Drains the decrypting stream; padding is removed when the final block is read.
			while ((len = istream.read(buffer_1K)) > 0)
			{
				baos.write(buffer_1K, 0, len);
			}
			return baos.toByteArray();
		}
		catch (Exception e)
		{
			throw e;
		}
		catch (Error e)
		{
			// Errors are wrapped so that callers deal only with Exception.
			throw new Exception(e);
		}
		finally
		{
			if (istream != null)
			{
				try
				{
					istream.close();
				}
				catch (Exception e)
				{
					/* don't care */}
			}
			if (baos != null)
			{
				try
				{
					baos.close();
				}
				catch (Exception e)
				{
					/* don't care */}
			}
		}
	}

	/* package */final InputStream decryptStream(InputStream istream, char[] passphraseCharArray) throws IOException,
			InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, NoSuchPaddingException
	{
		return openDecryptStream(istream, passphraseCharArray);
	}

	private InputStream openDecryptStream(InputStream istream, char[] passphraseCharArray)
			throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException
	{
		logger.trace("AdvancedEncryption : doEncrypt() : begin");

		DataInputStream dis = new DataInputStream(istream);
		// Reads the header in the same order encryptToBytes writes it: length, MAC, IV, salt.
		int macLength = dis.readInt();
		byte[] givenMacBytes = new byte[macLength];
		dis.read(givenMacBytes, 0, macLength);
		byte[] iv = new byte[ivLength];
		dis.read(iv, 0, 16);
		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		byte[] salt = new byte[saltLength];
		dis.read(salt, 0, 16);
		// The stored salt and the same iteration count and length give the same 64 derived bytes
		// as encryption did.
		PBEKeySpec pbeSpec = new PBEKeySpec(passphraseCharArray, salt,
				iterationCount, keyBits + macKeyBits);
		SecretKeyFactory keyFact = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		byte[] keyBytes = keyFact.generateSecret(pbeSpec).getEncoded();
		
		byte[] encryptKeyBytes = new byte[this.keyBytes];
		byte[] macKeyBytes = new byte[this.macKeyBytes];
		System.arraycopy(keyBytes, 0, encryptKeyBytes, 0,
				encryptKeyBytes.length);
		System.arraycopy(keyBytes, encryptKeyBytes.length, macKeyBytes, 0,
				macKeyBytes.length);

		SecretKeySpec encryptKey = new SecretKeySpec(encryptKeyBytes, "AES");
		SecretKeySpec macKey = new SecretKeySpec(macKeyBytes, macAlgorithm);

		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(macKey);

		int len = 0;
		
		// A stream that supports mark is rewound and read a second time; any other stream has its
		// ciphertext copied into tempByteBuffer during the MAC pass.
		boolean isResetable = istream.markSupported();
		final ByteArrayOutputStream tempByteBuffer = new ByteArrayOutputStream();

		byte[] istreambuffer_1K = new byte[1024];
		// Everything after the header is treated as ciphertext and fed to the MAC.
		while ((len = dis.read(istreambuffer_1K)) > 0)
		{
			if(!isResetable)
				tempByteBuffer.write(istreambuffer_1K, 0, len);
			mac.update(istreambuffer_1K, 0, len);
		}

		byte[] computedMacBytes = mac.doFinal();

		// Decryption starts only after the full ciphertext has matched the stored MAC.
		if (!macsEqual(givenMacBytes, computedMacBytes))
		{
			// sneakyThrow lets a plain checked Exception escape although this method does not
			// declare Exception.
			throw sneakyThrow(new Exception("Security Exception : MAC validation failed!!!"));
		}

		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
		cipher.init(Cipher.DECRYPT_MODE, encryptKey, ivSpec);

		try
		{
			if(isResetable)
			{
				// Rewinds to the stream's mark, then skips the 4-byte length, the MAC, the IV and
				// the salt, so that the cipher sees only ciphertext.
				istream.reset();
				istream.skip(iv.length + macLength + salt.length  + 4);
				istream = new CipherInputStream(istream, cipher);
				logger.trace("AdvancedEncryption : doEncrypt() : end");
			}
			else
			{
				logger.trace("AdvancedEncryption : doEncrypt()#2 : end");
				// Decrypts from the in-memory copy, so the returned stream no longer depends on
				// the caller's stream.
				istream = new CipherInputStream(new ByteArrayInputStream(tempByteBuffer.toByteArray()), cipher);
			}
			return istream;
		}
		finally
		{
			if(tempByteBuffer != null)
				try{tempByteBuffer.close();}catch(Exception ignore){}catch(Error ignore){}
		}
			
	}

	/**
	 * Constant time comparison to prevent against timing attacks.
	 */
	private static boolean macsEqual(byte[] b1, byte[] b2)
	{
		// MACs of different length are rejected at once; equal-length ones are compared in full.
		if (b1.length != b2.length)
			return false;
		int result = 0;
		for (int i = 0; i < b1.length; i++)
		{
			// Differences are ORed together instead of returning early, so every byte is examined
			// wherever the first mismatch lies.
			result |= b1[i] ^ b2[i];
		}
		return result == 0;
	}

	/** Throws a checked exception without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The unchecked cast is erased at runtime, so the original throwable is rethrown
		// unchanged; the RuntimeException return type only lets callers write "throw
		// sneakyThrow(...)".
		throw (T) thrown;
	}

}
