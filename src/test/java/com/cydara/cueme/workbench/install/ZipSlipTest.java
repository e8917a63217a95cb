/*
 * Builds small archives whose entries include paths climbing out of the destination, and checks
 * that ResourceEncryptionHandler extracts normal entries but writes nothing outside the folder,
 * both when it unzips a resource archive and when it applies a patch.
 */
package com.cydara.cueme.workbench.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cydara.cueme.workbench.WorkbenchResourceHandler;
import com.cydara.mmi.log.CuemeLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Resource and patch archives: an entry whose path leads out of the target folder is not written. */
@RunWith(RobolectricTestRunner.class)
public class ZipSlipTest {

    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each entry's content is its own name, and the archive file is created in the temporary root.
     */
    private File zip(String... names) throws Exception {
        File zip = tmp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes("UTF-8"));
            }
        }
        return zip;
    }

    @Test
    public void entryLeadingOutOfTheFolderIsSkipped() throws Exception {
        ResourceEncryptionHandler handler = new ResourceEncryptionHandler(null,
                new WorkbenchResourceHandler(null, null, CuemeLogger.getLogger("com.cydara")));
        // dest is root/res/sampleapp, so ../../slip.txt would resolve to root/slip.txt, the file
        // whose absence is checked.
        File dest = tmp.newFolder("res", "sampleapp");
        handler.unzipAndEncrypt(zip("../../slip.txt", "home.html"), dest, null);
        assertTrue(new File(dest, "home.html").isFile());
        assertFalse(new File(tmp.getRoot(), "slip.txt").exists());

        // A patch holding only an escaping entry yields an empty result string and writes no file.
        assertEquals(0, handler.unzipPatch(zip("../../patched.txt"), dest.getPath(), "1", "1", "0", null).length());
        assertFalse(new File(tmp.getRoot(), "patched.txt").exists());
    }
}
