/*
 * Covers the lock setup menu and the screens it opens. Tests check which activity and extras each
 * menu button starts and the quick-click code and limited key written into a simulated lock. They
 * also check the serials and fob pairings saved to the local warehouse service. Other tests check
 * how the screens behave with Bluetooth off or missing, or with an empty user file. setUp resets
 * the service and keeps a handle to it, so row and lockRow can read back what a screen stored.
 * pairByMac replays the menu dialogs that several tests share. Device tests follow one order:
 * create the device, open and scan, advertise, wait on a visible result, then check the device or
 * service.
 */
package com.wa.amalgam;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.wa.amalgam.nokeSDK.nokeServerDefines;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import stubs.NokeDevices;
import stubs.WarehouseService;

import static com.wa.amalgam.Screens.click;
import static com.wa.amalgam.Screens.dialogButton;
import static com.wa.amalgam.Screens.dialogText;
import static com.wa.amalgam.Screens.fromNokeMenu;
import static com.wa.amalgam.Screens.later;
import static com.wa.amalgam.Screens.scanning;
import static com.wa.amalgam.Screens.text;
import static com.wa.amalgam.Screens.type;
import static com.wa.amalgam.Screens.until;
import static com.wa.amalgam.Screens.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The NOKE setup menu, Setup QC, limited key and pairing a fob by MAC, on the lock and fob stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class NokeSetupTest {

    // The seeded lock (warehouse-seed.json) and its keys on the service
    private static final String LOCK = "C8:4B:87:65:B4:AA", BASE = "0F1E2D3C4B5A69788796A5B4C3D2E1F0",
            MASTER = "112233445566778899AABBCC", LIMITED = "CCBBAA998877665544332211";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept from setUp so row can read the service's data after a screen has saved to it.
     */
    private WarehouseService service;

    @Before
    public void setUp() throws Exception {
        service = WarehouseService.start(8088);
        // Resetting after start brings back the seeded locks and fobs for every test.
        service.reset();
        write("UserName.txt", "nokeadmin");
        Screens.nokeReady();
    }

    @Test
    public void setupMenuOpensEachScreen() {
        // The three arrays are parallel: index i pairs a menu button with the activity it must
        // start and the FIRMWAREREQUEST extra it must carry. For example, i = 2 is the fob
        // firmware button, which starts FirmwareActivity with FOB; null means the extra is absent.
        int[] buttons = {R.id.btnGetNokeMac, R.id.btnFirmwareUpdate, R.id.btnFirmwareUpdateFob, R.id.btnSetupKey,
                R.id.btnSetLimitedKey, R.id.btnQuickClick};
        Class<?>[] screens = {NokeMacActivity.class, FirmwareActivity.class, FirmwareActivity.class, NokeNewKeyActivity.class,
                NokeLimitedkey.class, NokeSetNewActivity.class};
        String[] firmware = {null, "LOCK", "FOB", null, null, null};
        for (int i = 0; i < buttons.length; i++) {
            // A fresh menu is built for each button, because every click finishes the menu.
            NokesetupActivity menu = Robolectric.buildActivity(NokesetupActivity.class).setup().get();
            click(menu, buttons[i]);
            Intent next = shadowOf(menu).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertEquals(firmware[i], next.getStringExtra("FIRMWAREREQUEST"));
            assertTrue(menu.isFinishing());
        }

        // The fob button instead asks for a pairing option; its positive button picks pairing
        // using the lock.
        NokesetupActivity menu = Robolectric.buildActivity(NokesetupActivity.class).setup().get();
        click(menu, R.id.btnSetupFob);
        assertEquals("Please choose the pairing option", dialogText());
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(NokeFOBActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        // Pair by MAC, then Cancel on the MAC dialog: the menu stays and nothing starts
        menu = Robolectric.buildActivity(NokesetupActivity.class).setup().get();
        click(menu, R.id.btnSetupFob);
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertFalse(menu.isFinishing());
    }

    @Test
    public void setupQcPutsTheEditedCodeIntoTheLockAndTheService() throws Exception {
        // Keys matching the service's let the screen work with the lock.
        NokeDevices lock = NokeDevices.lock(LOCK).keys(BASE, MASTER, LIMITED);
        NokeSetNewActivity qc = (NokeSetNewActivity) fromNokeMenu(R.id.btnQuickClick);
        scanning(qc);
        assertTrue(lock.advertise());
        // btnSetNoke appears only once the lock is connected, so waiting on it keeps the click
        // from racing the connection.
        until("the code button", () -> qc.findViewById(R.id.btnSetNoke).getVisibility() == View.VISIBLE);

        click(qc, R.id.btnSetNoke);
        Dialog edit = ShadowDialog.getLatestDialog();
        // The input starts with 01100110, the code the lock held before the edit.
        assertEquals("01100110", ((EditText) edit.findViewById(R.id.input)).getText().toString());
        ((EditText) edit.findViewById(R.id.input)).setText("10011001");
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        // Waiting for both the dialog and the disconnect lets the lock's code and the service's
        // row be checked afterwards.
        until("the update", () -> dialogText().equals("Quick click code updated.") && !lock.connected());
        // the lock took the code under the keys the service gave for it, then shut down
        assertEquals("10011001", lock.quickClick());
        // lockRow finds the service's NokeLocks row by MAC, showing the screen saved the new code
        // there too.
        assertEquals("10011001", lockRow(LOCK).getString("QuickClickCode"));
    }

    @Test
    public void aShortNamedNeighbourIsPassedOverAndDisconnectTappedTwiceDropsTheLockOnce() throws Exception {
        NokeDevices lock = NokeDevices.lock(LOCK).keys(BASE, MASTER, LIMITED);
        NokeSetNewActivity qc = (NokeSetNewActivity) fromNokeMenu(R.id.btnQuickClick);
        scanning(qc);
        // A neighbour that shares the lock's prefix and is named only NOKE is reported first; the
        // screen must pass over it and still connect the real lock.
        BluetoothDevice neighbour = ShadowBluetoothDevice.newInstance("C8:4B:87:00:00:02");
        shadowOf(neighbour).setName("NOKE");
        // The fake advertisement, with a blank 12-byte record, is handed straight to every scan
        // callback registered on the default adapter, as a real scan would do.
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            scan.onLeScan(neighbour, -60, new byte[12]);
        }
        assertTrue(lock.advertise());
        until("the code button", () -> qc.findViewById(R.id.btnSetNoke).getVisibility() == View.VISIBLE);

        // Disconnect is tapped twice in a row; the lock must end disconnected and the button must
        // read Connect, not start a new connection.
        qc.findViewById(R.id.btn_connect).performClick();
        click(qc, R.id.btn_connect);
        assertFalse(lock.connected());
        assertEquals("Connect", text(qc, R.id.btn_connect));
    }

    @Test
    public void setupQcOnALockTheServiceDoesNotKnowCloses() throws Exception {
        // This MAC is not among the service's seeded locks, and the lock has no keys.
        NokeDevices lock = NokeDevices.lock("C8:4B:87:00:00:01");
        NokeSetNewActivity qc = (NokeSetNewActivity) fromNokeMenu(R.id.btnQuickClick);
        scanning(qc);
        assertTrue(lock.advertise());
        // The failure shows as a toast and the screen finishes; the quick-click code stays null,
        // so nothing reached the lock.
        until("the refusal", () -> "Error occured1.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(qc.isFinishing());
        assertNull(lock.quickClick());
    }

    @Test
    public void limitedKeyIsWrittenThenTheSerialIsSaved() throws Exception {
        // The limited salt starts at nokeServerDefines.OrigdefaultMasterSaltString, so finding
        // LIMITED there later shows the screen replaced it.
        NokeDevices lock = NokeDevices.lock(LOCK).keys(BASE, MASTER, nokeServerDefines.OrigdefaultMasterSaltString);
        NokeLimitedkey screen = (NokeLimitedkey) fromNokeMenu(R.id.btnSetLimitedKey);
        scanning(screen);
        assertTrue(lock.advertise());
        until("the key button", () -> screen.findViewById(R.id.btnSetLimitedKey).getVisibility() == View.VISIBLE);

        click(screen, R.id.btnSetLimitedKey);
        // txtFOBSN becomes visible only after the key is written and the lock shut down; the
        // serial is typed into it next.
        until("the shutdown", () -> screen.findViewById(R.id.txtFOBSN).getVisibility() == View.VISIBLE);
        assertEquals(LIMITED, lock.limitedSalt());
        assertFalse(lock.connected());

        type(screen, R.id.txtFOBSN, "NK00000077");
        click(screen, R.id.btnSaveSerial);
        until("the save", () -> dialogText().equals("Serial Saved Successfully"));
        // The typed serial lands in the lock's NokeLocks row.
        assertEquals("NK00000077", lockRow(LOCK).getString("LockSerialNumber"));
    }

    @Test
    public void limitedKeyWithBluetoothOffAsksToTurnItOn() throws Exception {
        // Bluetooth is switched off before the screen opens.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        NokeDevices lock = NokeDevices.lock(LOCK).keys(BASE, MASTER, nokeServerDefines.OrigdefaultMasterSaltString);
        NokeLimitedkey screen = (NokeLimitedkey) fromNokeMenu(R.id.btnSetLimitedKey);
        later(1500);
        // With Bluetooth off, the screen starts ACTION_REQUEST_ENABLE for a result and does not
        // scan, so the lock's advertisement finds no listener.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
        assertEquals("Connect", text(screen, R.id.btn_connect));
        assertFalse(lock.advertise());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // After Bluetooth is back on, Connect starts scanning without reopening the screen.
        click(screen, R.id.btn_connect);
        assertTrue(lock.advertise());
        until("the key button", () -> screen.findViewById(R.id.btnSetLimitedKey).getVisibility() == View.VISIBLE);
    }

    @Test
    public void withAnEmptyUserNameFileTheNokeScreensStillScan() throws Exception {
        // An empty user name must not stop any of the three scanning screens, including the fob
        // pairing screen reached by MAC.
        write("UserName.txt", "");
        scanning(fromNokeMenu(R.id.btnSetLimitedKey));
        scanning(fromNokeMenu(R.id.btnQuickClick));
        scanning(pairByMac(LOCK));
    }

    @Test
    public void onAPhoneWithoutBluetoothTheNokeScreensClose() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        for (Class<? extends Activity> screen : Arrays.asList(NokeLimitedkey.class, NokeSetNewActivity.class, FOBActivity.class)) {
            // create() alone is enough: without a Bluetooth adapter each screen finishes during
            // creation and shows the toast.
            ActivityController<? extends Activity> closing = Robolectric.buildActivity(screen).create();
            assertTrue(closing.get().isFinishing());
            assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
            // Each closing screen is destroyed before the next one is built.
            closing.destroy();
        }
    }

    @Test
    public void fobPairedByMacHoldsTheLocksKeyAndIsSaved() throws Exception {
        NokeDevices lock = NokeDevices.lock(LOCK).keys(BASE, MASTER, LIMITED);
        // A keyless fob with its own MAC; pairing must give it the lock's keys.
        NokeDevices fob = NokeDevices.fob("F0:0B:00:00:00:21");
        FOBActivity pair = pairByMac(LOCK);
        scanning(pair);
        assertTrue(fob.advertise());
        // the lock's keys become the fob's keys
        until("the keys", () -> pair.findViewById(R.id.btnAddFOB).getVisibility() == View.VISIBLE);
        assertEquals(BASE, fob.base());
        assertEquals(MASTER, fob.masterSalt());

        click(pair, R.id.btnAddFOB);
        until("the pairing", () -> dialogText().equals("Fob Paired successfully"));
        assertTrue(fob.opens(lock));
        // Confirming the success dialog leads to the fob disconnecting, which is awaited before
        // the serial is typed.
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        until("the shutdown", () -> !fob.connected());

        type(pair, R.id.txtFOBSN, "FB00000021");
        click(pair, R.id.btnSaveSerial);
        until("the save", () -> dialogText().equals("Serial Saved Successfully"));
        // The saved fob row is found by FOBMAC and ties the typed serial to the lock it was paired
        // with.
        JSONObject saved = row("Fobs", "FOBMAC", "F0:0B:00:00:00:21");
        assertEquals("FB00000021", saved.getString("FOBSerialNumber"));
        assertEquals(LOCK, saved.getString("LockMAC"));
    }

    @Test
    public void fobPairingWithAnUnknownMacIsRefused() throws Exception {
        // An unknown MAC is refused with a dialog before any device is involved; after OK and a
        // short delay the screen starts the setup menu again, and its button still reads Connect.
        FOBActivity pair = pairByMac("AA:BB:CC:DD:EE:FF");
        until("the refusal", () -> dialogText().equals("MAC Address not found"));
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        later(500);
        assertEquals(NokesetupActivity.class.getName(), shadowOf(pair).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Connect", text(pair, R.id.btn_connect));
    }

    // The menu's "Pair FOB" → "Pair FOB using MAC Address" → typed MAC → OK
    private FOBActivity pairByMac(String mac) {
        NokesetupActivity menu = Robolectric.buildActivity(NokesetupActivity.class).setup().get();
        click(menu, R.id.btnSetupFob);
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.input)).setText(mac);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent next = shadowOf(menu).getNextStartedActivity();
        // Checking PAIROPTION confirms the MAC path, not the lock path, was taken before the
        // pairing screen is built from that same intent.
        assertEquals("MACADDRESS", next.getStringExtra("PAIROPTION"));
        return Robolectric.buildActivity(FOBActivity.class, next).setup().get();
    }

    private JSONObject lockRow(String mac) throws Exception {
        return row("NokeLocks", "MAC", mac);
    }

    /**
     * A linear search over the named table of the service's current data; the first row whose
     * field equals value wins. If no row matches, the test fails with an AssertionError naming
     * value and table, rather than getting null back.
     */
    private JSONObject row(String table, String key, String value) throws Exception {
        JSONArray rows = service.data().getJSONArray(table);
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getString(key).equals(value)) return rows.getJSONObject(i);
        }
        throw new AssertionError(value + " not in " + table);
    }
}
