/*
 * Robolectric test that starting the app stores the blocked and allowed host lists, posts four
 * device registrations in a fixed order, and opens the sign-in screen. A second start must post no
 * more registrations.
 */
package idn.dewa.wlb2c.talenta88;

import static org.junit.Assert.assertEquals;

import idn.dewa.wlb2c.talenta88.utils.PreferenceConnector;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static final String DEVICE = "/external/mime_device.php";

    @Test
    public void startStoresHostListsRegistersTheDeviceOnceAndOpensSignIn() throws Exception {
        BackendServer.start();
        // BackendServer keeps posted bodies across tests, so the test counts only those after the
        // count taken here.
        int before = BackendServer.received(DEVICE).size();
        LoginActivity login = AppFlow.startApp();

        assertEquals("blocked.example,phishing.example", PreferenceConnector.readString(login, "BLOCKED_DOMAIN", null));
        assertEquals("allowed.example", PreferenceConnector.readString(login, "ALLOWED_DOMAIN", null));
        List<String> bodies = AppFlow.awaitReceived(DEVICE, before + 4);
        assertEquals(before + 4, bodies.size());
        StringBuilder actions = new StringBuilder();
        // Every new registration must carry device-1, and the actions must come in the order
        // register, devicetype, location, gapi.
        for (String body : bodies.subList(before, before + 4)) {
            JSONObject registration = new JSONObject(body);
            assertEquals("device-1", registration.getString("deviceid"));
            actions.append(registration.getString("action")).append(' ');
        }
        assertEquals("register devicetype location gapi ", actions.toString());

        // Within this test a second start leaves the count unchanged, so the device is registered
        // only once.
        AppFlow.startApp();
        assertEquals(before + 4, BackendServer.received(DEVICE).size());
    }
}
