/*
 * Runs nokeClient against a local company-server stub: every request's response comes back through
 * an overridden callback that puts it on the answers queue, and each test takes the responses from
 * that queue in call order. Only a successful login makes later calls succeed, so most tests sign
 * in first. The last test also starts the lock SDK service against a simulated lock, checking that
 * unlock and sync reach the device as well as the server.
 */
package com.wa.amalgam;

import com.wa.amalgam.nokeClient.nokeClient;
import com.wa.amalgam.nokeClient.nokeClientDefines;
import com.wa.amalgam.nokeSDK.Device;
import com.wa.amalgam.nokeSDK.nokeLockSDKService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.NokeCompanyServer;
import stubs.NokeDevices;

import static com.wa.amalgam.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NokeClientTest {

    /**
     * Responses in arrival order; callbacks run on the call's thread, so a blocking queue hands
     * them to the test thread.
     */
    private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();

    /** A caller of nokeClient: it overrides the callbacks it needs; each runs on the call's thread. */
    private final nokeClient client = new nokeClient() {
        // Only loginCallback also calls super, so the base class still handles the login response
        // that later calls depend on.
        @Override public void loginCallback(String response) { super.loginCallback(response); answers.add(response); }
        @Override public void getCompanyCallback(String response) { answers.add(response); }
        @Override public void newPadlockCallback(String response) { answers.add(response); }
        @Override public void newGroupCallback(String response) { answers.add(response); }
        @Override public void addLockToGroupCallback(String response) { answers.add(response); }
        @Override public void getGroupCallback(String response) { answers.add(response); }
        @Override public void getGroupsCallback(String response) { answers.add(response); }
        // Only the response is queued; the device, position, count and code are ignored.
        @Override public void setQuickClickCallback(String response, Device noke, int pos, int qccount, String code) { answers.add(response); }
        @Override public void getActivityCallback(String response) { answers.add(response); }
    };

    @Before
    public void setUp() {
        // The same port each time; reset clears what an earlier test stored.
        NokeCompanyServer server = NokeCompanyServer.start(NokeCompanyServer.PORT);
        server.reset();
        // MAIN_URL is static, so setting it points every client request at this stub.
        nokeClientDefines.MAIN_URL = server.url();
    }

    @Test
    public void signInGivesTheTokenLaterCallsCarry() throws Exception {
        // A wrong password gives an empty response, and getCompany then answers empty too.
        client.login("amalgam", "admin", "wrong");
        assertEquals("", answer());
        client.getCompany();
        assertEquals("refused without a token", "", answer());

        client.login("amalgam", "admin", "admin123");
        assertEquals("success", json().getString("result"));
        client.getCompany();
        assertEquals("Amalgam Logistics", json().getJSONObject("company").getString("name"));
    }

    @Test
    public void aNewGroupIsListedAndShowsTheLockAddedToIt() throws Exception {
        signIn();
        // The lockId from this response is used below to add the lock to the group.
        client.newPadlock("Dock door", "NK12345678", "C8:4B:87:65:B4:AA", 3, 10, 5, 2);
        int lock = json().getInt("lockId");
        client.newGroup("Dock", "Dock doors");
        int group = json().getInt("groupId");
        client.getGroups();
        assertEquals("Dock", json().getJSONArray("groups").getJSONObject(0).getString("groupName"));

        client.addLockToGroup(group, lock);
        assertEquals("success", json().getString("result"));
        // The group then lists exactly one lock, the one just added.
        client.getGroup(group);
        JSONArray locks = json().getJSONObject("group").getJSONArray("locks");
        assertEquals(1, locks.length());
        assertEquals(lock, locks.getInt(0));
    }

    @Test
    public void unlockAndSyncThroughTheServerOpenAndSetTheLock() throws Exception {
        // the dock lock, set up with the keys its maker issued (warehouse-seed.json)
        final NokeDevices lock = NokeDevices.lock("C8:4B:87:65:B4:AA")
                .keys("0F1E2D3C4B5A69788796A5B4C3D2E1F0", "112233445566778899AABBCC", "CCBBAA998877665544332211");
        signIn();
        client.newPadlock("Dock door", "NK12345678", "C8:4B:87:65:B4:AA", 3, 10, 5, 2);
        answer();
        // Bluetooth is made ready before the SDK service starts scanning; advertise makes the
        // simulated lock visible to that scan.
        Screens.nokeReady();
        nokeLockSDKService service = Robolectric.setupService(nokeLockSDKService.class);
        service.initialize();
        service.startBLE();
        assertTrue(lock.advertise());
        // Scanning stops before the device found under its address is used.
        service.stopScanning();
        final Device noke = service.nokeDevices.get("C8:4B:87:65:B4:AA");

        // The unlock goes through the server with the device's status and must reach the lock
        // once.
        client.unlock(noke.strStatus(), noke);
        waitFor("the lock to open", () -> lock.unlocks() == 1);
        assertEquals(0x60, lock.lastAnswer());
        client.getActivity();
        assertEquals("unlock", json().getJSONArray("activity").getJSONObject(0).getString("action"));

        // The quick-click code "0110" with 3 uses is stored on the server, then syncLock writes it
        // to the lock, which disconnects afterwards.
        client.setQuickClick(noke, 0, 3, "0110");
        assertEquals("success", json().getString("result"));
        client.syncLock(noke);
        waitFor("the lock to take the code and shut down", () -> "0110".equals(lock.quickClick()) && !lock.connected());
        assertEquals(3, lock.quickClickUses());
    }

    private void signIn() throws Exception {
        client.login("amalgam", "admin", "admin123");
        assertEquals("success", json().getString("result"));
    }

    private String answer() throws InterruptedException {
        // Waits up to ten seconds; a null means no callback came, and the test fails with that
        // message.
        String response = answers.poll(10, TimeUnit.SECONDS);
        assertNotNull("no answer from the company server", response);
        return response;
    }

    private JSONObject json() throws Exception {
        return new JSONObject(answer());
    }
}
