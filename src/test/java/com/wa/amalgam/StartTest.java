/*
 * Checks first launch: MainActivity opens the agreement when EndUserAgree.txt is missing, which
 * relies on the application's files starting empty in each test. Accepting writes that file and
 * starts the video and then MainActivity, while declining finishes without writing it. With no
 * active network, the Sign In button opens the no-connection screen, whose OK button closes it.
 */
package com.wa.amalgam;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import static com.wa.amalgam.Screens.click;
import static com.wa.amalgam.Screens.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void freshInstallOpensTheAgreementAndAcceptingLeadsToSignIn() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // getNextStartedActivity removes each intent it returns, so the asserts below read the
        // started activities in order.
        assertEquals(EndUserAgreementActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        EndUserAgreementActivity agreement = Robolectric.buildActivity(EndUserAgreementActivity.class).setup().get();
        click(agreement, R.id.btnAccept);
        assertTrue(new File(app.getFilesDir(), "EndUserAgree.txt").exists());
        // the video plays over the sign-in screen that the agreement brings back
        assertEquals(StreamActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        MainActivity signIn = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With the file present no screen is started, and the form stays up.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        click(signIn, R.id.btnSingin);
        // The empty form is refused with a dialog straight away, so no web call was made.
        assertEquals("Enter username.", dialogText());
    }

    @Test
    public void decliningLeavesTheAppWithoutTheAgreement() {
        EndUserAgreementActivity agreement = Robolectric.buildActivity(EndUserAgreementActivity.class).setup().get();
        click(agreement, R.id.btnDecline);
        assertTrue(agreement.isFinishing());
        assertFalse(new File(app.getFilesDir(), "EndUserAgree.txt").exists());
    }

    @Test
    public void noConnectionScreenOpensWhenTheNetworkIsOff() throws Exception {
        new File(app.getFilesDir(), "EndUserAgree.txt").createNewFile();
        // A null active network means offline to ConnectivityManager.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        MainActivity signIn = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The connection is checked when Sign In is pressed, not at launch.
        click(signIn, R.id.btnSingin);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(CheckInternetConnection.class.getName(), next.getComponent().getClassName());

        ActivityController<CheckInternetConnection> noNet = Robolectric.buildActivity(CheckInternetConnection.class, next).setup();
        click(noNet.get(), R.id.btnOk);
        assertTrue(noNet.get().isFinishing());
    }
}
