/*
 * Checks two service-side pieces without starting the workbench. The first is how ServiceUtils
 * turns DM reply XML into ServiceEvent arrays, including a bare event and unparseable text. The
 * second is which key KeyManager hands ResourceEncryptionHandler for each app flag as online,
 * offline and DM offline credentials are set one after another. Only the key test creates a
 * WorkbenchService, which @After stops.
 */
package com.cydara.cueme.workbench.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cydara.cueme.workbench.cuemelauncher.MainActivityDelegate;
import com.cydara.cueme.workbench.install.ResourceEncryptionHandler;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.FileUtils;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** DM replies as the service parses them, and the keys it picks for resources, app data and offline login. */
@RunWith(RobolectricTestRunner.class)
public class DmReplyAndKeysTest {

    /**
     * Stays null in the parsing test, so stopService only stops a service that was actually
     * created.
     */
    private WorkbenchService service;

    @After
    public void stopService() {
        if (service != null) {
            service.stop();
        }
    }

    @Test(timeout = 20000)
    public void parsesEventListAndBareEvent() {
        // The second event carries its value as CDATA content rather than a value attribute, and
        // the parsed param keeps the inner XML unchanged.
        ServiceEvent[] events = ServiceUtils.parseEvents("<events><event name=\"ConnectResponse\">"
                + "<param name=\"StatusCode\" value=\"0\"/><param name=\"protocolVer\" value=\"3.0.2\"/></event>"
                + "<event name=\"GetUpdateXmlResponse\"><param name=\"update_xml\"><![CDATA[<cuemeUpdates a=\"1\"/>]]></param>"
                + "</event></events>");
        assertEquals(2, events.length);
        // A ConnectResponse event maps to code 20.
        assertEquals(20, events[0].getCode());
        assertEquals("3.0.2", events[0].getParam("protocolVer"));
        assertEquals("<cuemeUpdates a=\"1\"/>", events[1].getParam("update_xml"));
        // the Authenticate reply's params are cloned as a HashMap
        assertTrue(events[0].getParams() instanceof HashMap);

        // A single event with no events wrapper still yields a one-element array; an Error event
        // maps to code 3.
        ServiceEvent[] bare = ServiceUtils.parseEvents("<event name=\"Error\"><param name=\"StatusCode\" value=\"1000\"/></event>");
        assertEquals(1, bare.length);
        assertEquals(3, bare[0].getCode());
        assertEquals("1000", bare[0].getParam("StatusCode"));
        // Text that is not XML gives null, not an empty array.
        assertNull(ServiceUtils.parseEvents("not xml"));
    }

    @Test(timeout = 20000)
    public void picksKeysByFlagAndRestoresOfflineSalt() throws Exception {
        Application.setContext(Robolectric.buildActivity(MainActivityDelegate.class).get());
        service = new WorkbenchService(null);
        KeyManager keys = new KeyManager(service);
        // The keys are set in this order and each call takes the service. Passing null as the
        // offline resource key leaves no offline key, so flag "0" picks null on the next lines.
        keys.initialize("cueme".getBytes(), service);
        keys.setDeviceEncryptionKey("device", service);
        keys.setOfflineResourceKey(null, service);
        keys.setUserEncryptionKey("user", service);
        keys.setOfflineCredentials(new JSONObject(), service);

        // resources of online-only apps ("1") and their data use the online keys; the others the offline ones
        assertNotNull(ResourceEncryptionHandler.pickEncryptKey("1", keys));
        assertNull(ResourceEncryptionHandler.pickEncryptKey("0", keys));
        // Flag "1" picks the default key.
        assertArrayEquals(keys.getDefaultKey(), ResourceEncryptionHandler.pickKeyForFlag("1", keys));
        // no offline credentials from the DM: offline-capable data falls back to the online data key
        assertArrayEquals(keys.getDefaultKey(), ResourceEncryptionHandler.getDefaultSecondaryKey(keys));
        // Once both offline keys are present, the secondary key switches from the default key to
        // the primary key, and the two keys differ.
        keys.setOfflineCredentials(new JSONObject("{\"offlineKeyFromDM\":\"dm\",\"offlineKeyGenerated\":\"local\"}"), service);
        assertArrayEquals(keys.getPrimaryKey(), ResourceEncryptionHandler.getDefaultSecondaryKey(keys));
        assertFalse(java.util.Arrays.equals(keys.getPrimaryKey(), keys.getDefaultKey()));

        // offline login needs the user's offline file; the user guid that salts it comes back with it
        service.loginSession.setUserId("jane");
        // The user id is set first so the auth string names jane.
        String user = service.loginSession.buildAuthString();
        // This fails because no offline file exists yet for this user.
        assertFalse(keys.verifyUserKey(user, service));
        // Giving an offline resource key makes flag "0" pick the static offline key.
        keys.setOfflineResourceKey("guid-1", service);
        assertArrayEquals(KeyManager.getOfflineKey(), ResourceEncryptionHandler.pickEncryptKey("0", keys));
        // Only the file's presence at the user's offline path is relied on; its contents are
        // arbitrary.
        FileUtils.writeToFile(keys.getOfflineFilePath(user), "sealed".getBytes(), CuemeLogger.getLogger());
        // The guid is cleared so that the next two lines prove verifyUserKey restores guid-1 from
        // the offline data.
        service.loginSession.setUserGuid(null);
        assertTrue(keys.verifyUserKey(user, service));
        assertEquals("guid-1", service.loginSession.getUserGuid());
        // Another user has no offline file, so verification fails.
        assertFalse(keys.verifyUserKey("someone-else", service));
    }
}
