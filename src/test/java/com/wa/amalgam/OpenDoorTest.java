/*
 * Checks the door-opening flows reached from Home. A user opens a lock their client is allowed,
 * and a lock belonging to another client is refused and logged. Opening also works offline with
 * kept keys, and the logged opening is uploaded later. Connect Shed scans Wi-Fi for units and
 * calls a door controller over HTTP. signedIn prepares the phone and lock environment and keeps
 * the warehouse service, so tests can read uploaded events. openDoor, press and connectShed chain
 * the screens as a user would. doorScreen holds the latest door screen's controller, so a test can
 * destroy it before opening another.
 */
package com.wa.amalgam;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Base64;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;

import stubs.DoorController;
import stubs.NokeDevices;
import stubs.WarehouseService;

import static com.wa.amalgam.Screens.click;
import static com.wa.amalgam.Screens.home;
import static com.wa.amalgam.Screens.later;
import static com.wa.amalgam.Screens.next;
import static com.wa.amalgam.Screens.read;
import static com.wa.amalgam.Screens.text;
import static com.wa.amalgam.Screens.waitFor;
import static com.wa.amalgam.Screens.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OpenDoorTest {

    /**
     * Each MAC belongs to one client code in the service; tests pair a MAC with a user whose
     * client does or does not match it.
     */
    private static final String NCR_LOCK = "C8:4B:87:65:B4:AA", CMK_LOCK = "C8:4B:87:12:34:56", ABC_LOCK = "C8:4B:87:AB:C0:01";

    private final Application app = RuntimeEnvironment.getApplication();
    private WarehouseService service;
    /**
     * Set by openDoor; a test that opens the door twice destroys the first screen through it.
     */
    private ActivityController<NokeActivity> doorScreen;

    @Before
    public void signedIn() throws Exception {
        service = Screens.phoneReady();
        Screens.nokeReady();
    }

    /** Opens the door screen that Home's Open Door leads to. */
    private NokeActivity openDoor(HomeActivity home) throws Exception {
        click(home, R.id.btnOpenDoor);
        // next() gives the intent Home started, so the door screen receives Home's extras such as
        // CLIENT.
        doorScreen = Robolectric.buildActivity(NokeActivity.class, next()).setup();
        // Delayed work of about 1.6 seconds is run before any lock is made to advertise.
        later(1600);
        return doorScreen.get();
    }

    /** The lock's shackle is pressed while the door screen scans; waits for its answer. */
    private void press(NokeDevices lock, NokeActivity door, String shows) {
        assertTrue(lock.advertise());
        // The wait ends only when tvMessage shows exactly shows, which also serves as the wait's
        // label.
        waitFor(shows, () -> text(door, R.id.tvMessage).equals(shows));
    }

    @Test
    public void clientUserOpensTheirClientsLock() throws Exception {
        NokeDevices lock = NokeDevices.lock(ABC_LOCK).keys("2B7E151628AED2A6ABF7158809CF4F3C", "3C4FCF098815F7ABA6D2AE28", "16157E2BA6D2AE288815F7AB");
        NokeActivity door = openDoor(home("client1", "client1pw"));
        assertEquals("ABC", door.getIntent().getStringExtra("CLIENT"));
        press(lock, door, "NOKE Opened.");
        assertEquals(1, lock.unlocks());
        // An opening made online leaves no offline log behind.
        assertFalse(new File(app.getFilesDir(), "systemdata.log").exists());
    }

    @Test
    public void aLockOfAnotherClientIsRefusedAndHomeReportsIt() throws Exception {
        NokeDevices lock = NokeDevices.lock(NCR_LOCK).keys("0F1E2D3C4B5A69788796A5B4C3D2E1F0", "112233445566778899AABBCC", "CCBBAA998877665544332211");
        NokeActivity door = openDoor(home("client1", "client1pw"));
        press(lock, door, "This NOKE is not assigned to ABC.");
        assertEquals(0, lock.unlocks());
        // The refusal is logged locally as user~client~MAC~date time, with the user name in upper
        // case. For example, CLIENT1~ABC~C8:4B:87:65:B4:AA~ is followed by digits and slashes, a
        // space, then digits and colons.
        assertTrue(read("systemUnauthdata.log").matches("CLIENT1~ABC~C8:4B:87:65:B4:AA~[0-9/]+ [0-9:]+"));

        // A newly built Home uploads the pending log. The file's removal marks the upload as done,
        // and the service records an UNAUTHORIZED event carrying the raw line.
        Robolectric.buildActivity(HomeActivity.class).setup();
        waitFor("the upload", () -> !new File(app.getFilesDir(), "systemUnauthdata.log").exists());
        JSONObject event = service.data().getJSONArray("LockEvents").getJSONObject(0);
        assertEquals("UNAUTHORIZED", event.getString("Kind"));
        assertTrue(event.getString("RawData").startsWith("CLIENT1~ABC~C8:4B:87:65:B4:AA~"));
    }

    @Test
    public void mkUserOpensOfflineWithTheKeptKeysAndHomeUploadsTheOpening() throws Exception {
        NokeDevices lock = NokeDevices.lock(CMK_LOCK).keys("A1B2C3D4E5F60718293A4B5C6D7E8F90", "0A0B0C0D0E0F101112131415", "515141312111F0E0D0C0B0A0");
        HomeActivity home = home("mkuser", "mkpass1");
        NokeActivity first = openDoor(home);
        press(lock, first, "NOKE Opened.");
        assertFalse(new File(app.getFilesDir(), "systemdata.log").exists());
        click(first, R.id.btnBack);
        assertTrue(first.isFinishing());
        // Destroying the first door screen leaves only the second one listening when the lock
        // advertises again.
        doorScreen.pause().stop().destroy();

        ConnectivityManager network = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = network.getActiveNetworkInfo();
        // Clearing the active network makes the phone look offline; the old info is kept so it can
        // be restored below.
        shadowOf(network).setActiveNetworkInfo(null);
        NokeActivity door = openDoor(home);
        assertEquals("CMK", door.getIntent().getStringExtra("CLIENT"));
        // Offline, the lock still opens with keys kept from the first opening. The count reaches
        // 2, and the opening goes to systemdata.log as user~client~MAC~.
        press(lock, door, "NOKE Opened.");
        assertEquals(2, lock.unlocks());
        assertTrue(read("systemdata.log").startsWith("MKUSER~CMK~C8:4B:87:12:34:56~"));

        shadowOf(network).setActiveNetworkInfo(online);
        // Back online, a new Home uploads the log and the service stores it as an OFFLINE event.
        Robolectric.buildActivity(HomeActivity.class).setup();
        waitFor("the upload", () -> !new File(app.getFilesDir(), "systemdata.log").exists());
        assertEquals("OFFLINE", service.data().getJSONArray("LockEvents").getJSONObject(0).getString("Kind"));
    }

    /** Opens Connect Shed from the door screen and lets the Wi-Fi scan find these networks. */
    private ScanResults connectShed(String... ssids) throws Exception {
        write("UserName.txt", "ann");
        // ec.txt holds AC1234 Base64-encoded; the opening test starts its controller with that
        // same code, while the denial test uses another.
        write("ec.txt", Base64.encodeToString("AC1234".getBytes(), 0));
        // The door screen is built straight from an intent carrying CLIENT, skipping Home.
        NokeActivity door = Robolectric.buildActivity(NokeActivity.class, new Intent().putExtra("CLIENT", "NCR")).setup().get();
        click(door, R.id.btnConnectShed);
        Intent redirect = next();
        assertEquals("1", redirect.getStringExtra("NOKEREDIRECT"));
        ScanResults shed = Robolectric.buildActivity(ScanResults.class, redirect).setup().get();
        ScanResult[] found = new ScanResult[ssids.length];
        for (int i = 0; i < ssids.length; i++) {
            // Each SSID gets a distinct BSSID ending in its index, WPA2-PSK, -40 dBm and 2412 MHz.
            found[i] = ShadowScanResult.newInstance(ssids[i], "00:11:22:33:44:0" + i, "[WPA2-PSK]", -40, 2412);
        }
        shadowOf((WifiManager) app.getSystemService(WifiManager.class)).setScanResults(Arrays.asList(found));
        // The broadcast followed by an idle main looper delivers the scan results to the screen
        // before the helper returns.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        return shed;
    }

    @Test
    public void connectShedOpensTheOneUnitFound() throws Exception {
        DoorController unit = DoorController.start(8089, "Shed", "AC1234");
        // HomeNet is not listed as a unit, so the single ABC- network is opened without asking,
        // and the controller counts one opening.
        final ScanResults shed = connectShed("ABC-12-X", "HomeNet");
        waitFor("the unit's answer", () -> shed.isFinishing());
        assertEquals("Door OPENED", ShadowToast.getTextOfLatestToast());
        assertEquals(1, unit.openings);
    }

    @Test
    public void connectShedOpensWithAnEmptyUserNameFile() throws Exception {
        write("UserName.txt", "");
        ScanResults shed = Robolectric.buildActivity(ScanResults.class).setup().get();
        assertEquals("\nGetting nearby units...\n", text(shed, R.id.mainText));
    }

    @Test
    public void connectShedShowsTheErrorWhenTheUnitAnswersNothing() throws Exception {
        DoorController.start(8091, "Shed");     // moves the stand-in off the unit's port
        // The server takes port 8089 and answers every request with 200 and no body (length -1),
        // so the screen receives an empty reply.
        HttpServer silent = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        silent.createContext("/", exchange -> exchange.sendResponseHeaders(200, -1));
        silent.start();
        try {
            final ScanResults shed = connectShed("ABC-12-X");
            waitFor("the unit's answer", () -> shed.isFinishing());
            assertEquals("Error occured. Please try again...", ShadowToast.getTextOfLatestToast());
        } finally {
            // Stopping the server in finally frees port 8089 even when an assertion fails.
            silent.stop(0);
        }
    }

    @Test
    public void connectShedLetsTheUserChooseAmongSeveralUnits() throws Exception {
        // The controller expects AC9999 while ec.txt holds AC1234, so the chosen unit denies
        // access and nothing opens.
        DoorController unit = DoorController.start(8089, "Shed", "AC9999");
        final ScanResults shed = connectShed("ABC-12-X", "ABC-34-Y");
        ListView units = (ListView) shed.findViewById(R.id.lstScanResults);
        // With two matching SSIDs, the screen shows a list and does not connect on its own; the
        // click picks position 1.
        assertEquals(2, units.getAdapter().getCount());
        assertTrue(units.isShown());
        units.performItemClick(null, 1, 1);
        waitFor("the unit's answer", () -> shed.isFinishing());
        assertEquals("Shed-ACCESS DENIED", ShadowToast.getTextOfLatestToast());
        assertEquals(0, unit.openings);
    }
}
