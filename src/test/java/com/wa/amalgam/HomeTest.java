/*
 * Robolectric tests of HomeActivity. They cover what start-up writes to the files directory, which
 * controls each kind of user sees, warehouse entry and its checks, the timed upload of offline
 * lock events, logout from each screen, and the support call. Each test starts from
 * Screens.phoneReady, then edits or reads the returned service's data. Most tests reach Home
 * through Screens.home with a user and password.
 */
package com.wa.amalgam;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import stubs.WarehouseService;

import static com.wa.amalgam.Screens.click;
import static com.wa.amalgam.Screens.dialogButton;
import static com.wa.amalgam.Screens.dialogText;
import static com.wa.amalgam.Screens.home;
import static com.wa.amalgam.Screens.later;
import static com.wa.amalgam.Screens.next;
import static com.wa.amalgam.Screens.read;
import static com.wa.amalgam.Screens.settle;
import static com.wa.amalgam.Screens.signIn;
import static com.wa.amalgam.Screens.text;
import static com.wa.amalgam.Screens.type;
import static com.wa.amalgam.Screens.waitFor;
import static com.wa.amalgam.Screens.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What Home does on start-up and from its controls. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Fresh for each test. data() is edited to stage users and versions, and read to check uploads
     * and sessions.
     */
    private WarehouseService service;

    @Before
    public void setUp() throws Exception {
        service = Screens.phoneReady();
    }

    @Test
    public void startUpOffersTheUpdateAndRegisterAndKeepsTheDailyFiles() throws Exception {
        // Setting LatestVersionCode in the service makes Home show the update notice and button.
        service.data().put("LatestVersionCode", "35");
        HomeActivity home = home("tipper", "tip1234");
        assertEquals("New version of this app is available on play store.", text(home, R.id.tvUpdate));
        click(home, R.id.btnUpdate);
        // The update button must open this package's store page.
        assertEquals("market://details?id=com.wa.amalgam", next().getDataString());
        // Start-up writes today's date to system.log, and the client list to CLIENT.log as "code -
        // name" entries joined by ~. It also writes a lock address followed by | to NOKEMK.log.
        assertEquals(new SimpleDateFormat("MM/dd/yyyy").format(new Date()), read("system.log"));
        assertTrue(read("CLIENT.log").startsWith("NCR - NCR Returns~DBD - DBD Distribution~"));
        assertEquals("C8:4B:87:12:34:56|", read("NOKEMK.log"));
        // This user cannot set up locks, so Noke setup stays invisible.
        assertEquals(View.INVISIBLE, home.findViewById(R.id.btnNokeSetup).getVisibility());

        click(home, R.id.btnRegister);
        assertEquals(PaymentRegisterActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void startUpShowsNokeSetupOrHidesItAndRegisterForClientUsers() throws Exception {
        // A lock admin sees Noke setup, while no update is offered and Register is hidden.
        // clientuser.log is not written because this is not a client user.
        HomeActivity home = home("nokeadmin", "noke123");
        assertEquals(View.VISIBLE, home.findViewById(R.id.btnNokeSetup).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.btnUpdate).getVisibility());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.btnRegister).getVisibility());
        assertFalse(new File(app.getFilesDir(), "clientuser.log").exists());

        // a client user who could set up locks and be tipped still loses both
        JSONObject carl = service.data().getJSONArray("Users").getJSONObject(2);
        carl.put("CanSetupNOKE", true).put("Tippable", "1");
        home = home("client1", "client1pw");
        // A client user's sign-in writes True~ABC, with ~ separating the flag from the client
        // code. Opening a door then goes straight to ABC without the chooser.
        assertEquals("True~ABC", read("clientuser.log"));
        assertEquals(View.INVISIBLE, home.findViewById(R.id.btnNokeSetup).getVisibility());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.btnRegister).getVisibility());
        click(home, R.id.btnOpenDoor);
        Intent door = next();
        assertEquals(NokeActivity.class.getName(), door.getComponent().getClassName());
        assertEquals("ABC", door.getStringExtra("CLIENT"));
    }

    @Test
    public void missingPermissionsSendTheUserToTheAppSettings() throws Exception {
        // Denying one permission, the camera, is enough for Home to show the toast and open this
        // app's settings page.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        home("ann", "secret1");
        assertEquals("Please grant all permissions.", ShadowToast.getTextOfLatestToast());
        Intent settings = next();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.wa.amalgam", settings.getDataString());
    }

    @Test
    public void mkUserRoleIsKeptAndOpensDoorsAsCMKWithoutWarehouseEntry() throws Exception {
        // a user without a role has no mkuser.log and picks the client first
        HomeActivity home = home("ann", "secret1");
        assertFalse(new File(app.getFilesDir(), "mkuser.log").exists());
        click(home, R.id.btnOpenDoor);
        assertEquals(ClientActivity.class.getName(), next().getComponent().getClassName());

        home = home("mkuser", "mkpass1");
        // The MK role is kept in mkuser.log, and opening a door then goes straight to client CMK.
        assertEquals("MKUSER", read("mkuser.log"));
        click(home, R.id.btnOpenDoor);
        assertEquals("CMK", next().getStringExtra("CLIENT"));

        // A Home built without a sign-in intent still picks up the kept role and hides every
        // warehouse entry control.
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        settle();
        for (int id : new int[]{R.id.lblWarehouseID, R.id.txtWarehouseID, R.id.imgScanWarehouseID, R.id.btnContinue}) {
            assertEquals(View.INVISIBLE, home.findViewById(id).getVisibility());
        }
    }

    @Test
    public void aWarehouseOpensTypedOrScannedAndBadOnesAreRefused() throws Exception {
        HomeActivity home = home("ann", "secret1");
        // Continue with an empty ID is refused before any call to the service.
        click(home, R.id.btnContinue);
        assertEquals("Scan / Enter Warehouse ID.", dialogText());

        // A typed ID is upper-cased. NCR123 also maps to shed 5017, passed as DBShedID, while
        // DBD015 gets no shed extra.
        type(home, R.id.txtWarehouseID, "ncr123");
        Intent menu = openWarehouse(home);
        assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
        assertEquals("NCR123", menu.getStringExtra("ScannedWarehouseID"));
        assertEquals("5017", menu.getStringExtra("DBShedID"));

        click(home, R.id.imgScanWarehouseID);
        // Answers the scanner's launch intent with SCAN_RESULT, which Home copies into the field.
        shadowOf(home).receiveResult(next(), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "DBD015"));
        assertEquals("DBD015", text(home, R.id.txtWarehouseID));
        menu = openWarehouse(home);
        assertEquals("DBD015", menu.getStringExtra("ScannedWarehouseID"));
        assertFalse(menu.hasExtra("DBShedID"));

        type(home, R.id.txtWarehouseID, "NCR999");
        click(home, R.id.btnContinue);
        // The service refuses an unknown ID asynchronously, and the field is cleared after OK.
        waitFor("the service's answer", () -> dialogText().equals("Invalid Warehouse ID."));
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("", text(home, R.id.txtWarehouseID));

        home = home("client1", "client1pw");
        type(home, R.id.txtWarehouseID, "NCR123");
        click(home, R.id.btnContinue);
        // A client user may open only its own client's warehouses: NCR123 is refused on the
        // device, while abc100 opens as ABC100.
        assertEquals("Invalid warehouse Id", dialogText());
        type(home, R.id.txtWarehouseID, "abc100");
        assertEquals("ABC100", openWarehouse(home).getStringExtra("ScannedWarehouseID"));
    }

    @Test
    public void aWarehouseIdShorterThanTheClientPrefixIsRefused() throws Exception {
        HomeActivity home = home("ann", "secret1");
        // Two characters cannot hold the three-letter client prefix, so the ID is refused.
        type(home, R.id.txtWarehouseID, "nc");
        click(home, R.id.btnContinue);
        assertEquals("Invalid warehouse Id", dialogText());
    }

    @Test
    public void offlineOpeningsAreRetriedEvery20sUntilHomeIsDestroyed() throws Exception {
        signIn("ann", "secret1");
        // signIn does not build Home itself, so the test waits for the start request and then
        // builds Home from that intent.
        waitFor("home to open", () -> shadowOf(app).peekNextStartedActivity() != null);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, next()).setup();
        settle();
        File data = new File(app.getFilesDir(), "systemdata.log");
        // After 20 seconds of clock time, a pending ~-joined record in systemdata.log must be
        // uploaded, the file deleted and the line stored as RawData of the first LockEvent.
        write("systemdata.log", "ann~NCR~C8:4B:87:12:34:56~1");
        later(20000);
        waitFor("the upload", () -> !data.exists());
        assertEquals("ann~NCR~C8:4B:87:12:34:56~1", service.data().getJSONArray("LockEvents").getJSONObject(0).getString("RawData"));

        write("systemdata.log", "ann~NCR~C8:4B:87:12:34:56~2");
        // Once Home is destroyed the retry must stop, so after another 20 seconds the new record
        // is still on disk.
        home.pause().stop().destroy();
        later(20000);
        settle();
        assertTrue(data.exists());
    }

    @Test
    public void logoutFromHomeMenuAndChangePasswordEndsTheSession() throws Exception {
        Class<?>[] screens = {HomeActivity.class, MenuActivity.class, ChangePasswordActivity.class};
        for (Class<?> screen : screens) {
            // Each pass signs in again and closes Home, then plants the role files so that logout
            // has to remove them.
            home("ann", "secret1").finish();
            for (String name : new String[]{"mkuser.log", "clientuser.log", "NOKEMK.log"}) {
                write(name, "MKUSER");
            }
            Intent intent = new Intent(app, screen).putExtra("ScannedWarehouseID", "NCR123");
            Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class), intent).setup().get();
            settle();
            click(activity, R.id.imgLogout);
            Intent signIn = next();
            assertEquals(screen.getSimpleName(), MainActivity.class.getName(), signIn.getComponent().getClassName());
            // Logout must start sign-in with FLAG_ACTIVITY_CLEAR_TOP so the screens above it are
            // cleared.
            assertTrue((signIn.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            assertTrue(activity.isFinishing());
            String[] left = app.getFilesDir().list();
            // Only these three files may remain. Everything else, including UserName.txt and the
            // planted role files, must be gone.
            assertEquals(screen.getSimpleName(), "[CLIENT.log, EndUserAgree.txt, ec.txt]", sorted(left));
        }
        // Each of the three sessions opened by the loop must have LogoutAt set.
        JSONObject sessions = new JSONObject().put("s", service.data().getJSONArray("Sessions"));
        for (int i = 0; i < 3; i++) {
            assertFalse(sessions.getJSONArray("s").getJSONObject(i).getString("LogoutAt").isEmpty());
        }
    }

    @Test
    public void phoneSupportDialsTheSupportNumber() throws Exception {
        // The support link must dial from sign-in, Home and the password screen alike.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.lblPhoneSupport);
        assertDials(next());
        HomeActivity home = home("ann", "secret1");
        click(home, R.id.lblPhoneSupport);
        assertDials(next());
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        click(change, R.id.lblPhoneSupport);
        assertDials(next());
    }

    /**
     * Expects a dial intent that opens the dialer with the support number rather than placing the
     * call.
     */
    private static void assertDials(Intent dial) {
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:18005550100", dial.getDataString());
    }

    /**
     * Waits because the warehouse check answers asynchronously before the menu starts.
     */
    private Intent openWarehouse(HomeActivity home) {
        click(home, R.id.btnContinue);
        waitFor("the menu", () -> shadowOf(app).peekNextStartedActivity() != null);
        return next();
    }

    /**
     * Sorts in place because the order returned by File.list is unspecified.
     */
    private static String sorted(String[] names) {
        java.util.Arrays.sort(names);
        return java.util.Arrays.toString(names);
    }
}
