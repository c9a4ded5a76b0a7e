package com.wa.amalgam;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import stubs.WarehouseService;

import static com.wa.amalgam.Screens.dialogText;
import static com.wa.amalgam.Screens.text;
import static com.wa.amalgam.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 10-11: regular returns (NCR) and update bin (DBD), from the warehouse menu. */
@RunWith(RobolectricTestRunner.class)
public class ReturnsTest {

    private static Application app;
    private static int answered;
    private WarehouseService service;

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        answered = 0;
        service = WarehouseService.start(8088);
        service.reset();
        write("UserName.txt", "ann");
        write("UserNameDisp.txt", "Lee Ann");
    }

    @Test
    public void returnsPairEachTagWithGlobalIdAndAwbKeepTheirProgressAndCompleteTheOrder() throws Exception {
        Activity menu = fromMenu("NCR123", "5017", R.id.btnReturns);
        waitFor("download", () -> text(menu, R.id.lblTotalPartsVal).equals("2"));
        tap(menu, R.id.btnRegularReturns);
        Intent toReturns = shadowOf(app).getNextStartedActivity();
        Activity ret = Robolectric.buildActivity(ReturnsActivity.class, toReturns).setup().get();
        assertEquals("Total Parts : 2", text(ret, R.id.lblCount));
        scan(ret, R.id.imgScanEPCID, "E1001");
        scan(ret, R.id.imgScanAWB, "123456789012");
        scan(ret, R.id.imgGlobalID, "CE1234");
        answer("Invalid GlobalID", android.R.id.button1);
        scan(ret, R.id.imgGlobalID, "CE12345678");
        assertEquals("1", text(ret, R.id.lblScannedCount));
        assertEquals("E1001~CE12345678~123456789012-", read("NTSRETURNS5017.log"));
        tap(ret, R.id.btnCancel);
        answer("Do you want to save the scanned data?", android.R.id.button1);

        Activity back = Robolectric.buildActivity(ReturnsActivity.class, toReturns).setup().get();
        assertEquals("1", text(back, R.id.lblScannedCount));
        scan(back, R.id.imgScanEPCID, "E1002");
        scan(back, R.id.imgScanAWB, "123456789013");
        scan(back, R.id.imgGlobalID, "ce87654321");
        assertEquals("2", text(back, R.id.lblScannedCount));
        tap(back, R.id.btnComplete);
        answer("Are you sure to complete this order?", android.R.id.button1);
        answer("Order completed.", android.R.id.button1);
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        JSONObject order = service.data().getJSONArray("ReturnOrders").getJSONObject(0);
        assertEquals("COMPLETED", order.getString("Status"));
        assertEquals("ce87654321/123456789013", order.getJSONArray("Lines").getJSONObject(1).getString("GlobalID")
                + "/" + order.getJSONArray("Lines").getJSONObject(1).getString("ReturnAWB"));
        assertFalse(new File(app.getFilesDir(), "NTSRETURNS5017.log").exists());
    }

    @Test
    public void updateBinMovesDbdTagsToOtherBins() throws Exception {
        Activity up = fromMenu("DBD015", null, R.id.btnReturns);
        scan(up, R.id.imgScanEPCID, "D0001");
        scan(up, R.id.imgScanBin, "B001");
        answer("Bin number should be three charcters.", android.R.id.button1);
        scan(up, R.id.imgScanBin, "b01");
        tap(up, R.id.btnUpdate);
        answer("Bin# updated successfully.", android.R.id.button1);
        scan(up, R.id.imgScanEPCID, "D0002");
        scan(up, R.id.imgScanBin, "A01");
        tap(up, R.id.btnUpdate);
        answer("Bin# updated successfully.", android.R.id.button1);
        JSONArray tags = service.data().getJSONArray("Associations");
        assertEquals("D0001 B01, D0002 A01", tags.getJSONObject(3).getString("EPCID") + " " + tags.getJSONObject(3).getString("BinLocation")
                + ", " + tags.getJSONObject(4).getString("EPCID") + " " + tags.getJSONObject(4).getString("BinLocation"));
    }

    private static String read(String file) throws Exception {
        return new String(Files.readAllBytes(new File(app.getFilesDir(), file).toPath()));
    }

    private static void write(String file, String text) throws Exception {
        try (FileOutputStream out = app.openFileOutput(file, 0)) {
            out.write(text.getBytes());
        }
    }

    /** Opens the warehouse menu as HomeActivity does and presses one of its buttons. */
    private static Activity fromMenu(String warehouse, String shedId, int button) throws Exception {
        Intent menu = new Intent(app, MenuActivity.class).putExtra("ScannedWarehouseID", warehouse);
        if (shedId != null) menu.putExtra("DBShedID", shedId);
        tap(Robolectric.buildActivity(MenuActivity.class, menu).setup().get(), button);
        return next();
    }

    /** The screen the app started last, built from its intent. */
    private static Activity next() throws Exception {
        Intent next = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
    }

    /** A finger press and release, so both touch and click listeners see it. */
    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(Activity a, int id) {
        tap(a.findViewById(id));
    }

    /** Taps a scan icon and answers the camera with the scanned value. */
    private static void scan(Activity a, int icon, String value) {
        tap(a, icon);
        Intent camera = shadowOf(app).getNextStartedActivity();
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", value));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a dialog with this message, checks no other one came up meanwhile, and taps a button. */
    private static void answer(String message, int button) {
        waitFor(message, () -> dialogText().equals(message));
        int shown = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) shown += d instanceof ProgressDialog ? 0 : 1;
        assertEquals("dialogs before " + message, ++answered, shown);
        tap(ShadowDialog.getLatestDialog().findViewById(button));
    }
}
