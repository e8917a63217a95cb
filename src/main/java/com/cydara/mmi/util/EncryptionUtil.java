/*
 * Encrypts UTF-8 text with AES-GCM and decrypts the result, with both directions using one byte
 * layout: a 12-byte random nonce followed by the ciphertext with its 128-bit tag appended.
 * decryptAesGCM128 accepts exactly what encryptAesGCM128 returns, and needs the same key.
 */
package com.cydara.mmi.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class EncryptionUtil {
    /**
     * A single SecureRandom shared by every call supplies a new nonce for each encryption, because
     * GCM must never reuse a nonce with the same key.
     */
    private static final SecureRandom random = new SecureRandom();

    public static byte[] decryptAesGCM128(final byte[] encryptedBytes, final SecretKey key) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        //128-bit authentication tag
        final int numAuthTagBits = 128;

        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        //first 12 bytes are the nonce
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(numAuthTagBits, encryptedBytes, 0, 12));
        //the ciphertext follows the nonce
        return cipher.doFinal(encryptedBytes, 12, encryptedBytes.length - 12);
    }

    public static byte[] encryptAesGCM128(final String plainText, final SecretKey key) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        //128-bit authentication tag
        final int authTagLengthBits = 128;
        final byte[] nonce = new byte[12];
        //random generation of nonce
        random.nextBytes(nonce);

        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(authTagLengthBits, nonce));
        final byte[] encryptedBytes = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        // For example, 5 bytes of text give 5 + 16 tag bytes = 21 ciphertext bytes, so the result
        // is 12 + 21 = 33 bytes.
        final ByteBuffer byteBuffer = ByteBuffer.allocate(nonce.length + encryptedBytes.length);
        byteBuffer.put(nonce);
        byteBuffer.put(encryptedBytes);
        return byteBuffer.array();
    }
}
