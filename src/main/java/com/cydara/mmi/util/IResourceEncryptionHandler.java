package com.cydara.mmi.util;

import com.cydara.mmi.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URISyntaxException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;

/**
 * Reads, saves and deletes files by url, encrypting them with a given key or the one the
 * implementer picks when the key is null.
 */
public interface IResourceEncryptionHandler {

	/**
	 * A null key means the implementer's own key, as the interface comment says for files read by
	 * url.
	 */
	public InputStream readFile(String url, byte[] key, Logger logger) throws IOException, URISyntaxException,
			InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, NoSuchPaddingException;

	/**
	 * @param isPersistent the file is kept encrypted (with the key, or the implementer's own)
	 * @param mandatoryDownload recorded with the file when the implementer's key is used
	 */
	public boolean saveFile(InputStream source, String url, byte[] key, boolean isPersistent, boolean mandatoryDownload,
			Logger logger) throws IOException, URISyntaxException, InvalidAlgorithmParameterException,
			InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException;

	/**
	 * Removes the file stored for the url. The result tells whether it was deleted.
	 */
	public boolean deleteFile(String url, Logger logger) throws UnsupportedEncodingException, MalformedURLException,
			ProtocolException, URISyntaxException, JSONException;

	/**
	 * Asked per url. Only UnsupportedEncodingException is declared, so no file or cipher work is
	 * implied by the signature.
	 */
	public boolean isEncryptedResource(String url, Logger logger) throws UnsupportedEncodingException;

	/**
	 * Stream to stream with the given key. Unlike decrypt, it may also fail with padding and block
	 * size errors.
	 */
	public InputStream encrypt(InputStream stream, byte[] key, Logger logger) throws IOException,
			InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;

	/**
	 * Takes the same key argument as encrypt. Cipher setup failures surface as the declared
	 * exceptions rather than as null.
	 */
	public InputStream decrypt(InputStream stream, byte[] key, Logger logger) throws IOException,
			InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, NoSuchPaddingException;
}
