/*
 * Drives the lock setup screens under Robolectric against simulated lock and fob devices and a
 * local warehouse service. Each test checks what a screen shows, what it writes into a device and
 * which activity it starts next. Every test follows the same order: create the devices, open a
 * screen through the setup menu, wait for it to scan, make a device advertise, then check the
 * result. Asynchronous results are awaited with until and a named condition. setUp resets the
 * service and rewrites the user file before each test, so no test sees another's changes.
 */
package com.wa.amalgam;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.NokeDevices;
import stubs.WarehouseService;

import static com.wa.amalgam.Screens.click;
import static com.wa.amalgam.Screens.dialogButton;
import static com.wa.amalgam.Screens.dialogText;
import static com.wa.amalgam.Screens.fromNokeMenu;
import static com.wa.amalgam.Screens.scanning;
import static com.wa.amalgam.Screens.text;
import static com.wa.amalgam.Screens.until;
import static com.wa.amalgam.Screens.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Get NOKE MAC, Pair FOB using LOCK, Setup Key and Firmware update, on the lock and fob stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class NokeNewScreensTest {

    // Seeded locks (warehouse-seed.json): one set up, one still on factory keys
    private static final String LOCK = "C8:4B:87:65:B4:AA", BASE = "0F1E2D3C4B5A69788796A5B4C3D2E1F0",
            MASTER = "112233445566778899AABBCC", LIMITED = "CCBBAA998877665544332211";
    /**
     * The NEW_ keys are what the setup-key test expects the new lock and the ServerSDKLocks
     * preferences to hold once the screen has written the service's keys.
     */
    private static final String NEW_LOCK = "D4:E5:F6:07:18:29", NEW_BASE = "00112233445566778899AABBCCDDEEFF",
            NEW_MASTER = "FFEEDDCCBBAA998877665544", NEW_LIMITED = "445566778899AABBCCDDEEFF";
    /**
     * The one fob address used here; it is created without keys, unlike the set-up lock.
     */
    private static final String FOB = "F0:0B:00:00:00:31";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Resetting the service on port 8088 brings back the seeded rows, so writes from an
        // earlier test cannot leak into the next one.
        WarehouseService.start(8088).reset();
        // The screens read this user file; the other test file checks that an empty one still lets
        // them scan.
        write("UserName.txt", "nokeadmin");
        Screens.nokeReady();
    }

    @Test
    public void getNokeMacShowsTheLocksMacAndNotAFobs() throws Exception {
        // A lock and a fob both exist so the screen must tell them apart: the fob advertising
        // first only yields a prompt, no MAC, and the fob is left disconnected.
        NokeDevices lock = NokeDevices.lock(LOCK), fob = NokeDevices.fob(FOB);
        NokeMacActivity screen = (NokeMacActivity) fromNokeMenu(R.id.btnGetNokeMac);
        scanning(screen);
        assertTrue(fob.advertise());
        assertEquals("FOB Connected. Please press the NOKE lock.", text(screen, R.id.tvMessage));
        assertEquals("", text(screen, R.id.tvMac));
        assertFalse(fob.connected());

        // Tapping Connect after the fob was passed over lets the lock be taken; its MAC fills
        // tvMac and the lock is released again, so reading a MAC never leaves a connection open.
        click(screen, R.id.btn_connect);
        assertTrue(lock.advertise());
        assertEquals(LOCK, text(screen, R.id.tvMac));
        assertFalse(lock.connected());
        assertEquals("Connect", text(screen, R.id.btn_connect));
    }

    @Test
    public void pairFobUsingLockHandsTheLockToFobPairing() throws Exception {
        // The lock carries its set-up keys because the pairing screen reached later needs them for
        // the fob.
        NokeDevices lock = NokeDevices.lock(LOCK).keys(BASE, MASTER, LIMITED), fob = NokeDevices.fob(FOB);
        NokesetupActivity menu = Robolectric.buildActivity(NokesetupActivity.class).setup().get();
        click(menu, R.id.btnSetupFob);
        // The positive button of the pairing-option dialog picks pairing using the lock.
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        // The menu's own started intent is reused, so the screen gets whatever extras the menu
        // attached.
        ActivityController<NokeFOBActivity> byLock = Robolectric.buildActivity(NokeFOBActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup();
        scanning(byLock.get());
        // the fob pressed first is let go
        assertTrue(fob.advertise());
        assertEquals("FOB Connected. Please press the NOKE lock first.", text(byLock.get(), R.id.tvMessage));
        // While only a fob has been seen, no activity is started.
        assertNull(shadowOf(byLock.get()).getNextStartedActivity());

        click(byLock.get(), R.id.btn_connect);
        assertTrue(lock.advertise());
        // Once the lock is seen, the screen hands off to FOBActivity with the lock's MAC and
        // PAIROPTION NOKE, finishes itself and drops the lock.
        Intent next = shadowOf(byLock.get()).getNextStartedActivity();
        assertEquals(FOBActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(LOCK, next.getStringExtra("NOKEMAC"));
        assertEquals("NOKE", next.getStringExtra("PAIROPTION"));
        assertTrue(byLock.get().isFinishing());
        assertFalse(lock.connected());
        // Destroying the finished screen leaves the pairing screen as the only live activity when
        // the fob advertises again.
        byLock.pause().stop().destroy();

        FOBActivity pair = Robolectric.buildActivity(FOBActivity.class, next).setup().get();
        scanning(pair);
        assertTrue(fob.advertise());
        // btnAddFOB becomes visible only after the fob has taken the keys, so the click below
        // waits for it.
        until("the keys", () -> pair.findViewById(R.id.btnAddFOB).getVisibility() == View.VISIBLE);
        click(pair, R.id.btnAddFOB);
        until("the pairing", () -> dialogText().equals("Fob Paired successfully"));
        assertTrue(fob.opens(lock));
    }

    @Test
    public void setupKeyWritesTheServersKeysIntoANewLockAndKeepsThem() throws Exception {
        // NEW_LOCK is built without keys; the screen must get them from the service.
        NokeDevices lock = NokeDevices.lock(NEW_LOCK);
        Activity screen = fromNokeMenu(R.id.btnSetupKey);
        scanning(screen);
        assertTrue(lock.advertise());
        // Waiting for both the dialog and the disconnect lets the asserts below read the lock's
        // final state.
        until("the keys", () -> dialogText().equals("NOKE keys updated.") && !lock.connected());
        assertEquals(NEW_BASE, lock.base());
        assertEquals(NEW_MASTER, lock.masterSalt());
        assertEquals(NEW_LIMITED, lock.limitedSalt());
        assertEquals(0x64, lock.lastAnswer());
        // kept where later commands read them: under the lock's MAC
        assertEquals(NEW_BASE, app.getSharedPreferences("ServerSDKLocks", 0).getString(NEW_LOCK + "-base", ""));
        // Keys are stored as the MAC plus a -base or -ms suffix; with the empty default, a missing
        // entry fails the comparison instead of throwing.
        assertEquals(NEW_MASTER, app.getSharedPreferences("ServerSDKLocks", 0).getString(NEW_LOCK + "-ms", ""));
    }

    @Test
    public void setupKeyOnALockAlreadySetUpIsRefused() throws Exception {
        // A lock already on its set-up keys is refused with a toast, keeps those keys, and the
        // button returns to Connect.
        NokeDevices lock = NokeDevices.lock(LOCK).keys(BASE, MASTER, LIMITED);
        Activity screen = fromNokeMenu(R.id.btnSetupKey);
        scanning(screen);
        assertTrue(lock.advertise());
        until("the refusal", () -> "Invalid Key".equals(ShadowToast.getTextOfLatestToast()) && !lock.connected());
        assertEquals(BASE, lock.base());
        assertEquals(MASTER, lock.masterSalt());
        assertEquals("Connect", text(screen, R.id.btn_connect));
    }

    @Test
    public void lockFirmwareUpdateIsAcknowledged() throws Exception {
        NokeDevices lock = NokeDevices.lock(LOCK).keys(BASE, MASTER, LIMITED);
        Activity screen = fromNokeMenu(R.id.btnFirmwareUpdate);
        scanning(screen);
        assertTrue(lock.advertise());
        until("the answer", () -> text(screen, R.id.tvMessage).equals("Firmware update started.") && !lock.connected());
        // Exactly one firmware request reaches the lock.
        assertEquals(1, lock.firmwareRequests());
    }

    @Test
    public void fobFirmwareUpdateTakesOnlyAFob() throws Exception {
        NokeDevices lock = NokeDevices.lock(LOCK).keys(BASE, MASTER, LIMITED), fob = NokeDevices.fob(FOB);
        Activity screen = fromNokeMenu(R.id.btnFirmwareUpdateFob);
        scanning(screen);
        // If the lock advertises first, the screen only prompts for the fob, drops the lock and
        // sends it no firmware request.
        assertTrue(lock.advertise());
        assertEquals("NOKE Connected. Please press the FOB.", text(screen, R.id.tvMessage));
        assertFalse(lock.connected());
        assertEquals(0, lock.firmwareRequests());

        // After Connect, the fob, not the lock, gets the single firmware request.
        click(screen, R.id.btn_connect);
        assertTrue(fob.advertise());
        until("the answer", () -> text(screen, R.id.tvMessage).equals("Firmware update started."));
        assertEquals(1, fob.firmwareRequests());
    }
}
