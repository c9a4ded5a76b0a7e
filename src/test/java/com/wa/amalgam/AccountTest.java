/*
 * Robolectric tests of the account screens reached from Home: choosing a client before opening a
 * door, registering a payment service for tips, and changing the password. Each test starts from
 * Screens.phoneReady. The tests then read the returned service's data to confirm what the screens
 * saved. Offline cases are made by clearing the active network of the shadow ConnectivityManager.
 */
package com.wa.amalgam;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubs.WarehouseService;

import static com.wa.amalgam.Screens.click;
import static com.wa.amalgam.Screens.dialogButton;
import static com.wa.amalgam.Screens.dialogText;
import static com.wa.amalgam.Screens.home;
import static com.wa.amalgam.Screens.next;
import static com.wa.amalgam.Screens.settle;
import static com.wa.amalgam.Screens.text;
import static com.wa.amalgam.Screens.type;
import static com.wa.amalgam.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Choose a client, register for tips, change the password. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set fresh before each test; its data() JSON is where saved users and payment details are
     * checked.
     */
    private WarehouseService service;

    @Before
    public void setUp() throws Exception {
        service = Screens.phoneReady();
    }

    @Test
    public void openDoorChoosesTheClientOnlineOrFromTheCachedList() {
        // A user with no fixed client must first pass through the client chooser, which is built
        // here from the started intent.
        click(home("ann", "secret1"), R.id.btnOpenDoor);
        Intent choose = next();
        ClientActivity client = Robolectric.buildActivity(ClientActivity.class, choose).setup().get();
        settle();
        Spinner clients = client.findViewById(R.id.ddlClient);
        // The service's list fills the spinner with ten entries. Position 0 counts as no choice,
        // as the following dialog shows.
        assertEquals(10, clients.getCount());
        clients.setSelection(0);
        click(client, R.id.btnContinue);
        assertEquals("Please select the client.", dialogText());
        // Position 9 is the ABC client, so the door screen must receive CLIENT ABC and the chooser
        // must finish.
        clients.setSelection(9);
        click(client, R.id.btnContinue);
        Intent door = next();
        assertEquals(NokeActivity.class.getName(), door.getComponent().getClassName());
        assertEquals("ABC", door.getStringExtra("CLIENT"));
        assertTrue(client.isFinishing());

        // offline the list comes from CLIENT.log, written by Home's start-up
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Rebuilt from the same intent with no network, the chooser must still show all ten
        // entries, read from the cache in the "code - name" form.
        client = Robolectric.buildActivity(ClientActivity.class, choose).setup().get();
        clients = client.findViewById(R.id.ddlClient);
        assertEquals(10, clients.getCount());
        assertEquals("ABC - ABC Company", clients.getItemAtPosition(9));
    }

    @Test
    public void clientChoiceLoadsTheOnlineListWhenNoneIsCached() throws Exception {
        home("ann", "secret1");
        // Deleting the cache forces the online path, and the count shows that the list still
        // loaded.
        new File(app.getFilesDir(), "CLIENT.log").delete();
        ClientActivity client = Robolectric.buildActivity(ClientActivity.class).setup().get();
        settle();
        assertEquals(10, ((Spinner) client.findViewById(R.id.ddlClient)).getCount());
    }

    @Test
    public void registerForTipsSavesThePaymentServiceAndReturnsHome() throws Exception {
        click(home("tipper", "tip1234"), R.id.btnRegister);
        PaymentRegisterActivity register = Robolectric.buildActivity(PaymentRegisterActivity.class, next()).setup().get();
        settle();
        Spinner services = register.findViewById(R.id.ddlPayment);
        // Position 3 is checked by name because its index is what gets saved below as
        // PaymentServiceID 3.
        assertEquals("Cash App", services.getItemAtPosition(3));
        // Validation order: a service is required before the username, and each refusal is shown
        // as a dialog.
        click(register, R.id.btnRegister);
        assertEquals("Please select payment service.", dialogText());
        services.setSelection(3);
        click(register, R.id.btnRegister);
        assertEquals("Please enter Payment username.", dialogText());

        type(register, R.id.txtPaymentUsername, "tess pay");
        click(register, R.id.btnRegister);
        // The save answers asynchronously, so the test waits for the success dialog before
        // pressing OK.
        waitFor("the service's answer", () -> dialogText().equals("Registration Successful."));
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(HomeActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(register.isFinishing());
        // Users index 5 is the registering account in the service data.
        JSONObject tess = service.data().getJSONArray("Users").getJSONObject(5);
        assertEquals("3", tess.getString("PaymentServiceID"));
        assertEquals("tess pay", tess.getString("PaymentUserID"));
    }

    @Test
    public void changePasswordFromHomesMenuThenSignInWithTheNewOne() throws Exception {
        // Change Password must be the first item of Home's toolbar overflow menu.
        Toolbar toolbar = home("ann", "secret1").findViewById(R.id.toolbar);
        Menu overflow = toolbar.getMenu();
        assertEquals("Change Password", overflow.getItem(0).getTitle());
        overflow.performIdentifierAction(overflow.getItem(0).getItemId(), 0);
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class, next()).setup().get();

        // Each line checks one rule in turn: empty old password, new password under 6 characters,
        // empty confirm, mismatch, a slash, then a wrong old password refused by the service.
        assertEquals("Please Enter Old Password", submit(change, "", "newpass1", "newpass1"));
        assertEquals("Please Enter atleast 6 digit New Password", submit(change, "secret1", "abc", "abc"));
        assertEquals("Please Enter Confirm Password", submit(change, "secret1", "newpass1", ""));
        assertEquals("New password and confirm new password should match", submit(change, "secret1", "newpass1", "newpass2"));
        assertEquals("Slash is not acceptable", submit(change, "secret1", "new/pass", "new/pass"));
        assertEquals("Old password is incorrect.", submit(change, "secret2", "newpass1", "newpass1"));
        // UserName.txt still being there means the refused change did not sign the user out.
        assertTrue("a failed change keeps the user signed in", new File(app.getFilesDir(), "UserName.txt").exists());

        // A valid change shows the toast, returns to sign-in and finishes the screen. Signing in
        // again with the new password proves the service stored it.
        submit(change, "secret1", "newpass1", "newpass1");
        assertEquals("Please login again with new password", ShadowToast.getTextOfLatestToast());
        Intent signIn = next();
        assertEquals(MainActivity.class.getName(), signIn.getComponent().getClassName());
        assertTrue(change.isFinishing());
        home("ann", "newpass1");
    }

    @Test
    public void aChangedPasswordLeavesNoRoleForTheNextUser() throws Exception {
        // After the MK user changes password, the next user must get a normal Home: warehouse
        // entry is visible and opening a door goes through the client chooser.
        home("mkuser", "mkpass1");
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        submit(change, "mkpass1", "newpass1", "newpass1");
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());

        HomeActivity home = home("ann", "secret1");
        assertEquals(View.VISIBLE, home.findViewById(R.id.txtWarehouseID).getVisibility());
        click(home, R.id.btnOpenDoor);
        assertEquals(ClientActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void aNewPasswordWithQuestionMarkHashAndPercentIsSavedAsTyped() throws Exception {
        home("ann", "secret1");
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        // Characters that are special in URLs must reach the service unchanged, as the stored
        // Password shows.
        submit(change, "secret1", "new?pa#ss%1", "new?pa#ss%1");
        assertEquals("Please login again with new password", ShadowToast.getTextOfLatestToast());
        assertEquals("new?pa#ss%1", service.data().getJSONArray("Users").getJSONObject(0).getString("Password"));
    }

    @Test
    public void registerForTipsOpenedOfflineGoesBackHomeUnderTheNotice() throws Exception {
        home("tipper", "tip1234");
        // With no network, the register screen must start the connection notice, then Home, and
        // finish itself.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        PaymentRegisterActivity register = Robolectric.buildActivity(PaymentRegisterActivity.class).setup().get();
        assertEquals(CheckInternetConnection.class.getName(), next().getComponent().getClassName());
        assertEquals(HomeActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(register.isFinishing());
    }

    /**
     * Fills all three fields even when a value is empty, so nothing typed by an earlier call
     * survives. Then it returns the message label's text.
     */
    private static String submit(ChangePasswordActivity change, String old, String fresh, String confirm) {
        type(change, R.id.txtOldPassword, old);
        type(change, R.id.txtNewPassword, fresh);
        type(change, R.id.txtConfirmPassword, confirm);
        click(change, R.id.btnSubmit);
        return text(change, R.id.lblMessage);
    }
}
