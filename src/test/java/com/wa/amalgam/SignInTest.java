/*
 * Drives MainActivity's sign-in form against WarehouseService on port 8088, reset to its seed data
 * before each test. An empty EndUserAgree.txt is created first so that the sign-in form shows
 * rather than the agreement. The tests check a good sign-in and what it saves, refusals found
 * before or after the web call, a password with URL-special characters, and the service being
 * down. Success is detected by polling for a started activity, since the web call runs on its own
 * thread.
 */
package com.wa.amalgam;

import android.app.Application;
import android.content.Intent;
import android.util.Base64;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubs.WarehouseService;

import static com.wa.amalgam.Screens.dialogText;
import static com.wa.amalgam.Screens.read;
import static com.wa.amalgam.Screens.settle;
import static com.wa.amalgam.Screens.signIn;
import static com.wa.amalgam.Screens.text;
import static com.wa.amalgam.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign in through MainActivity against the web-service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private WarehouseService service;

    @Before
    public void setUp() throws Exception {
        service = WarehouseService.start(8088);
        service.reset();
        // The file only needs to exist; its content is not checked.
        new File(app.getFilesDir(), "EndUserAgree.txt").createNewFile();
    }

    @Test
    public void seededUserSignsInAndReachesHomeAndTheNextLaunchResumes() throws Exception {
        MainActivity main = signIn("ann", "secret1");
        waitFor("home to open", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // MainActivity finishes once it has started Home.
        assertTrue(main.isFinishing());
        assertEquals("ann", read("UserName.txt"));
        assertEquals("Lee Ann", read("UserNameDisp.txt"));
        // ec.txt holds Base64 text that decodes to AC1234.
        assertEquals("AC1234", new String(Base64.decode(read("ec.txt"), Base64.DEFAULT)));
        // The service records the sign-in as a session for the user.
        JSONArray sessions = service.data().getJSONArray("Sessions");
        assertEquals("ann", sessions.getJSONObject(0).getString("UserID"));

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        // Home shows the display name saved in UserNameDisp.txt, upper-cased.
        assertEquals("WELCOME LEE ANN", text(home, R.id.lblLoginName));
        settle();

        // With UserName.txt saved, a fresh MainActivity starts Home at once and finishes without
        // showing the form.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void signInRefusesMissingFieldsSlashesAndAWrongPassword() throws Exception {
        // These refusals are read without waiting, so they come before any web call; each signIn
        // builds a new MainActivity.
        MainActivity main = signIn("", "");
        assertEquals("Enter username.", dialogText());
        // A password of a single space counts as missing.
        main = signIn("ann", " ");
        assertEquals("Enter Password.", dialogText());
        main = signIn("ann", "sec/ret1");
        // A slash is refused with a toast rather than a dialog.
        assertEquals("Slash is not acceptable.", ShadowToast.getTextOfLatestToast());

        main = signIn("ann", "wrong1");
        waitFor("the service's answer", () -> dialogText().equals("Invalid username or password."));
        // dialog is the activity's progress dialog, which has to be dismissed once the refusal
        // comes back.
        assertFalse(main.dialog.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());
        // A refused sign-in saves no user, so the next launch still shows the form.
        assertFalse(new File(app.getFilesDir(), "UserName.txt").exists());
    }

    @Test
    public void aPasswordWithQuestionMarkHashAndPercentSignsIn() throws Exception {
        // Changes the seeded first user's password; these characters have special meaning in a
        // URL, so the test passes only if they reach the service unchanged.
        service.data().getJSONArray("Users").getJSONObject(0).put("Password", "se?cr#et%1");
        signIn("ann", "se?cr#et%1");
        waitFor("home to open", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serviceDownShowsApplicationErrorAndClearsTheSpinner() {
        // With the service stopped the connection fails, and the app shows its general error
        // instead of a refusal.
        service.stop();
        MainActivity main = signIn("ann", "secret1");
        waitFor("the error", () -> dialogText().equals("Application Error"));
        assertFalse(main.dialog.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
