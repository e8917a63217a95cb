package com.cydara.mmi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of the shared util types that installs and event handling rest on. */
@RunWith(RobolectricTestRunner.class)
public class SharedUtilRulesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Logger logger = CuemeLogger.getLogger();

    /** Event data that is not a JSON object gives null (callers test for it), never an exception. */
    @Test
    public void getJsonObjectGivesNullOnBadText() {
        assertEquals("b", JSONUtils.getJsonObject("{\"a\":\"b\"}", logger).optString("a"));
        // "[1,2]" is valid JSON but an array, not an object, so both calls must reject it too.
        for (String bad : new String[] { null, "", "not json", "{\"a\":", "[1,2]" }) {
            assertNull(bad, JSONUtils.getJsonObject(bad, logger));
            assertFalse(bad, JSONUtils.isJSON(bad));
        }
    }

    /** A component jar installs only when its manifest names the component and its version. */
    @Test
    public void validateManifestRefusesMismatchingJar() throws Exception {
        // The symbolic name may carry directives after ';'; this accepted case shows they are left
        // out when the name is matched.
        JarUtils.validateManifest("com.x.comp", "1.2.0", jar("com.x.comp;singleton:=true", "1.2.0"), logger);
        // The last pair, {null, null}, makes a jar with no manifest at all, which must be refused
        // as well.
        String[][] refused = { { "com.x.other", "1.2.0" }, { "com.x.comp", "1.2.1" }, { null, null } };
        for (String[] m : refused) {
            try {
                JarUtils.validateManifest("com.x.comp", "1.2.0", jar(m[0], m[1]), logger);
                // fail throws AssertionError, an Error rather than an Exception, so the catch
                // below does not swallow it.
                fail("accepted " + m[0] + " " + m[1]);
            } catch (Exception expected) {
            }
        }
    }

    /** Builds a jar whose manifest holds the given bundle name and version; no manifest when both are null. */
    private String jar(String name, String version) throws Exception {
        File f = tmp.newFile();
        if (name == null) {
            // The jar has no entries and so no manifest for validateManifest to read.
            new JarOutputStream(new FileOutputStream(f)).close();
            return f.getPath();
        }
        Manifest mf = new Manifest();
        mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        mf.getMainAttributes().putValue("Bundle-SymbolicName", name);
        mf.getMainAttributes().putValue("Bundle-Version", version);
        new JarOutputStream(new FileOutputStream(f), mf).close();
        return f.getPath();
    }
}
