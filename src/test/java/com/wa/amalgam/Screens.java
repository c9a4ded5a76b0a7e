/*
 * Static helpers shared by the screen tests, run on the test thread, which Robolectric makes the
 * main looper's thread. They bring activities up from the intents the app starts, type, click or
 * tap, feed camera results, and answer dialogs while counting them in answered. next consumes each
 * started intent, so the order of calls matters. Background work runs on real AsyncTask threads,
 * so waitFor, until and settle poll a condition while idling the main looper to run what those
 * threads post back. phoneReady or warehouseSignedIn prepare the app's files and WarehouseService
 * before a test signs in.
 */
package com.wa.amalgam;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.wa.amalgam.nokeSDK.nokeServerDefines;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import stubs.WarehouseService;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests do as a user does: sign in, open screens, type, tap, scan and answer dialogs, wait for background
 * work, read what a dialog, view or file shows.
 */
final class Screens {

    /** How many dialogs {@link #answer} has answered in this test; a test that uses answer sets it to 0 in its @Before. */
    static int answered;

    static {
        // As the phone does, network I/O on the main thread fails with NetworkOnMainThreadException.
        try {
            // Made before the factory below is installed, so it keeps the JDK's own http handler;
            // new URL(direct, spec) inherits that handler for an http spec, so the handler below
            // never calls itself.
            final URL direct = new URL("http://127.0.0.1/");
            // Returning null for any other protocol leaves that protocol to the JDK's built-in
            // handlers.
            URL.setURLStreamHandlerFactory(protocol -> !"http".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    // Only the main looper's thread is refused; AsyncTask threads get a normal
                    // connection, so only a web call made straight from a screen's UI code fails.
                    if (Looper.getMainLooper().isCurrentThread()) throw new NetworkOnMainThreadException();
                    return new URL(direct, url.toString()).openConnection();
                }
            });
        } catch (IOException | Error alreadyInstalled) {
            // another sandbox of this JVM installed it
        }
    }

    /**
     * Holds only static helpers and is never instantiated.
     */
    private Screens() {
    }

    /**
     * Readies the Noke screens: Bluetooth on, the factory keys as defaults, and no receivers left
     * registered by earlier tests' screens with the process-wide LocalBroadcastManager.
     */
    static void nokeReady() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // These statics keep whatever an earlier test in the same class loader set, so they go
        // back to their original values here.
        nokeServerDefines.defaultBaseString = nokeServerDefines.OrigdefaultBaseString;
        nokeServerDefines.defaultMasterSaltString = nokeServerDefines.OrigdefaultMasterSaltString;
        // Clearing the support library's private singleton field makes the next getInstance build
        // a new manager with no receivers; it depends on the field being named mInstance.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
    }

    /** Idles the main looper until the condition holds, while AsyncTasks run on their own threads. */
    static void waitFor(String what, Callable<Boolean> condition) {
        // The deadline is wall-clock time, 15 s, not the looper's clock.
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                // Runs everything due on the main looper, such as an AsyncTask's onPostExecute,
                // before the condition is checked.
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) return;
                // Leaves the background threads time to run between polls.
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // Any exception thrown by the condition ends the wait at once as an AssertionError
            // carrying the description.
            throw new AssertionError(what, e);
        }
        fail("timed out waiting for " + what);
    }

    /** The message of the newest dialog, or "" when none is showing. */
    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as none, so callers can compare against a message without a
        // null check.
        if (dialog == null || !dialog.isShowing()) return "";
        View message = dialog.findViewById(android.R.id.message);
        // A dialog without a standard message view, such as one with a custom layout, also gives
        // "".
        return message instanceof TextView ? ((TextView) message).getText().toString() : "";
    }

    /** The text a view shows. */
    static String text(Activity activity, int id) {
        // Throws ClassCastException if the view is not a TextView and NullPointerException if the
        // id is not on screen.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Types a value into a text field, replacing what it held. */
    static void type(Activity activity, int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }

    /** Clicks a view (its click listener alone) and runs what that posted. */
    static void click(Activity activity, int id) {
        // performClick runs only the OnClickListener, never an OnTouchListener; use tap for views
        // that react to touch.
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types a user and password into a new sign-in screen and presses Sign In. */
    static MainActivity signIn(String user, String password) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(main, R.id.txtUserName, user);
        type(main, R.id.txtPassword, password);
        click(main, R.id.btnSingin);
        return main;
    }

    /** Signs in through MainActivity and opens the Home screen it starts, its start-up calls done. */
    static HomeActivity home(String user, String password) {
        Application app = RuntimeEnvironment.getApplication();
        // With this file present MainActivity goes straight on to Home (see SignInTest), so it is
        // deleted to make sure the sign-in form is really used.
        new File(app.getFilesDir(), "UserName.txt").delete();
        signIn(user, password);
        // peek leaves the intent queued so that next() below can still take it.
        waitFor("home to open", () -> shadowOf(app).peekNextStartedActivity() != null);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next()).setup().get();
        // Home's start-up AsyncTasks are waited for so their results do not land in the middle of
        // a test's later steps.
        settle();
        return home;
    }

    /** The next activity the app started. */
    static Intent next() {
        // Removes the intent from the queue, so each started activity is returned only once; null
        // when nothing was started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The activity {@link #next()} gives, built from its intent and brought up. */
    static Activity nextScreen() throws Exception {
        Intent next = next();
        // Fails with NullPointerException when no activity was started.
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
    }

    /** The warehouse menu as HomeActivity opens it; shedId may be null (only some warehouses have one). */
    static MenuActivity menu(String warehouse, String shedId) {
        Intent menu = new Intent(RuntimeEnvironment.getApplication(), MenuActivity.class).putExtra("ScannedWarehouseID", warehouse);
        if (shedId != null) menu.putExtra("DBShedID", shedId);
        return Robolectric.buildActivity(MenuActivity.class, menu).setup().get();
    }

    /** Opens the warehouse menu, taps one of its buttons and brings up the screen that starts. */
    static Activity fromMenu(String warehouse, String shedId, int button) throws Exception {
        // Tapped rather than clicked, so a menu button that listens for touch reacts as well.
        tap(menu(warehouse, shedId), button);
        return nextScreen();
    }

    /** Opens the NOKE setup menu, clicks one of its buttons and brings up the screen that starts. */
    static Activity fromNokeMenu(int button) throws Exception {
        click(Robolectric.buildActivity(NokesetupActivity.class).setup().get(), button);
        return nextScreen();
    }

    /** A finger press and release, so both touch and click listeners see it. */
    static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The UP after a DOWN is what makes a clickable View run its click listener, after any
        // touch listener has seen both events.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps one of the screen's views, as {@link #tap(View)}. */
    static void tap(Activity a, int id) {
        tap(a.findViewById(id));
    }

    /** Taps a scan icon and answers the camera with the scanned value. */
    static void scan(Activity a, int icon, String value) {
        tap(a, icon);
        // next() takes the camera intent the tap started, so a later next() gives the screen that
        // follows; the result reaches the activity's onActivityResult with SCAN_RESULT set.
        shadowOf(a).receiveResult(next(), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", value));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a dialog with this message, checks no other one came up meanwhile, and taps a button. */
    static void answer(String message, int button) {
        // Waits up to 15 s for the newest showing dialog to carry exactly this message.
        waitFor(message, () -> dialogText().equals(message));
        int shown = 0;
        StringBuilder texts = new StringBuilder();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Spinners are left out of the count; only dialogs a user must answer are counted.
            if (d instanceof ProgressDialog) continue;
            shown++;
            View text = d.findViewById(android.R.id.message);
            texts.append(" | ").append(text instanceof TextView ? ((TextView) text).getText() : d);
        }
        // Every dialog shown so far in the test is listed, so the count must equal this answer's
        // number: the second answer of a test expects 2, and one unexpected dialog makes it 3 and
        // fails with all their texts.
        assertEquals("dialogs before " + message + texts, ++answered, shown);
        // button is a view id in the dialog, such as android.R.id.button1.
        tap(ShadowDialog.getLatestDialog().findViewById(button));
    }

    /** Clicks a button of the newest dialog, an AlertDialog of either kind (DialogInterface.BUTTON_...). */
    static void dialogButton(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Any other kind of dialog fails with ClassCastException.
        View b = d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(which)
                : ((android.support.v7.app.AlertDialog) d).getButton(which);
        // getButton gives null for a button the dialog was not given, which fails here.
        b.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock run on by this many milliseconds, running what falls due. */
    static void later(long ms) {
        // Posts delayed until within this span run in time order; nothing runs on other threads
        // meanwhile.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Like {@link #waitFor}, but the screen's clock runs on in 100 ms steps (for screens that act on timers)
     * while their web calls run on their own threads.
     */
    static void until(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            // Each turn moves the looper's clock on 100 ms while only about 10 ms of real time
            // pass, so a 1.5 s screen timer is reached after 15 turns; an exception from the
            // condition propagates unwrapped.
            later(100);
            Thread.sleep(10);
        }
    }

    /** Waits until a NOKE screen scans: it presses Connect by itself once bound (after 1.5 s, or after its web calls). */
    static void scanning(Activity screen) throws Exception {
        // The Connect button reads Stop Scan while the screen is scanning.
        until("the scan", () -> text(screen, R.id.btn_connect).equals("Stop Scan"));
    }

    /**
     * Waits until no AsyncTask is left queued or running, then runs what they posted to the screen. The serial
     * executor's active task counts too, as a task handed to a new pool thread is not yet active there.
     */
    static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor("background work", () -> {
            // mActive is the private field in which SerialExecutor holds the task it has handed to
            // the pool; reading it depends on that field name.
            Field active = AsyncTask.SERIAL_EXECUTOR.getClass().getDeclaredField("mActive");
            active.setAccessible(true);
            // SerialExecutor's methods synchronize on the executor, so holding its lock reads
            // mActive between their updates.
            synchronized (AsyncTask.SERIAL_EXECUTOR) {
                if (active.get(AsyncTask.SERIAL_EXECUTOR) != null) return false;
            }
            return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
        });
        // Runs on the main looper what the finished tasks posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of one of the app's files. */
    static String read(String name) throws Exception {
        // Decodes with the JVM's default charset; fails with NoSuchFileException when the file
        // does not exist.
        return new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), name).toPath()));
    }

    /** Writes one of the app's files. */
    static void write(String name, String text) throws Exception {
        // Mode 0 is MODE_PRIVATE, which replaces any earlier content.
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput(name, 0)) {
            out.write(text.getBytes());
        }
    }

    /** A phone ready to sign in: the stand-in service on its seed data, the agreement accepted, Home's permissions granted. */
    static WarehouseService phoneReady() throws Exception {
        WarehouseService service = WarehouseService.start(8088);
        service.reset();
        // Without this file MainActivity opens the agreement screen instead of signing in (see
        // StartTest).
        write("EndUserAgree.txt", "ACCEPTED");
        // Granted up front so Home does not stop to ask for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.CAMERA);
        return service;
    }

    /** A warehouse user signed in ("ann") with the stand-in service on its seed data; no dialog answered yet. */
    static WarehouseService warehouseSignedIn() throws Exception {
        // Reset so the first answer in the test expects exactly one dialog.
        answered = 0;
        WarehouseService service = WarehouseService.start(8088);
        service.reset();
        // These are the files a successful sign-in writes (see SignInTest), so the screens act as
        // if the user had signed in.
        write("UserName.txt", "ann");
        write("UserNameDisp.txt", "Lee Ann");
        return service;
    }
}
