/*
 * Checks that each CryptoUtils encrypt call is undone by its matching decrypt call, all using one
 * fixed 32-byte key. The pairs are text with no IV given, text with a caller-chosen IV, a stream
 * sealed into a file and opened again, and a stream encrypted and decrypted in memory. The first
 * text case and the file case also assert that the encrypted bytes differ from the plain ones, so
 * a pass-through would fail.
 */
package com.cydara.cueme.workbench.xmlentity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.FileUtils;
import com.cydara.mmi.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Encryption round trips the workbench rests on: the password kept in memory, DM payloads, resource files. */
@RunWith(RobolectricTestRunner.class)
public class CryptoUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final byte[] KEY = "0123456789abcdef0123456789abcdef".getBytes();

    @Test
    public void roundTrips() throws Exception {
        Logger logger = CuemeLogger.getLogger();
        // the login password is kept encrypted and decrypted again for Authenticate and offline login
        byte[] sealed = CryptoUtils.encryptText(KEY, "s3cret pass");
        assertFalse(Arrays.equals(sealed, "s3cret pass".getBytes()));
        assertEquals("s3cret pass", CryptoUtils.decryptText(KEY, sealed));

        byte[] iv = "fedcba9876543210".getBytes();
        byte[] payload = CryptoUtils.encryptTextWithIv(KEY, "<events/>", iv);
        assertEquals("<events/>", CryptoUtils.decryptTextWithIv(KEY, payload, iv));

        // Because 31 is odd, (i * 31) cast to byte runs through all 256 values in each block of
        // 256 bytes, so any byte the round trip drops, changes or reorders shows up in the
        // comparisons.
        byte[] binary = new byte[3000];
        for (int i = 0; i < binary.length; i++) {
            binary[i] = (byte) (i * 31);
        }
        File file = tmp.newFile("res.bin");
        assertTrue(CryptoUtils.encryptStreamToFile(KEY, new ByteArrayInputStream(binary), new FileOutputStream(file), logger));
        // Reading the raw file shows the bytes on disk are not the input, and openDecryptedFile
        // then reads the same file back as the input.
        assertFalse(Arrays.equals(binary, FileUtils.readFile(file.getPath(), logger)));
        assertTrue(Arrays.equals(binary, FileUtils.readBytes(CryptoUtils.openDecryptedFile(KEY, file, logger), logger)));
        // The output of encryptStream goes straight into decryptStream, so this pair is checked
        // without a file in between.
        assertTrue(Arrays.equals(binary, FileUtils.readBytes(CryptoUtils.decryptStream(
                CryptoUtils.encryptStream(new ByteArrayInputStream(binary), KEY, logger), KEY, logger), logger)));
    }
}
