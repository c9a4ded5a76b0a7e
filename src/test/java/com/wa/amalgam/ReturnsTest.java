/*
 * Walks the warehouse returns flows against the local service. In regular returns, each scanned
 * tag is paired with a Global ID and an AWB, progress is saved to a per-order log file and
 * reloaded, and the order is completed on the service. Update bin moves scanned tags to a new
 * three-character bin. signIn keeps the service so tests can read saved orders and associations.
 * The returns helper replays the menu and its download for tests that need only the returns
 * screen's intent.
 */
package com.wa.amalgam;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import stubs.WarehouseService;

import static com.wa.amalgam.Screens.answer;
import static com.wa.amalgam.Screens.fromMenu;
import static com.wa.amalgam.Screens.next;
import static com.wa.amalgam.Screens.read;
import static com.wa.amalgam.Screens.scan;
import static com.wa.amalgam.Screens.tap;
import static com.wa.amalgam.Screens.text;
import static com.wa.amalgam.Screens.waitFor;
import static com.wa.amalgam.Screens.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Regular returns (NCR) and update bin (DBD), from the warehouse menu. */
@RunWith(RobolectricTestRunner.class)
public class ReturnsTest {

    /**
     * Used to check that the order's progress log is removed once the order is completed.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private WarehouseService service;

    @Before
    public void signIn() throws Exception {
        service = Screens.warehouseSignedIn();
    }

    @Test
    public void returnsPairEachTagWithGlobalIdAndAwbKeepTheirProgressAndCompleteTheOrder() throws Exception {
        Activity menu = fromMenu("NCR123", "5017", R.id.btnReturns);
        // Total parts reach 2 only after the menu's download, so waiting on it keeps the tap from
        // racing the download.
        waitFor("download", () -> text(menu, R.id.lblTotalPartsVal).equals("2"));
        tap(menu, R.id.btnRegularReturns);
        Intent toReturns = next();
        Activity ret = Robolectric.buildActivity(ReturnsActivity.class, toReturns).setup().get();
        assertEquals("Total Parts : 2", text(ret, R.id.lblCount));
        scan(ret, R.id.imgScanEPCID, "E1001");
        scan(ret, R.id.imgScanAWB, "123456789012");
        // CE1234 is rejected with a dialog answered by button1, while CE12345678 is accepted. A
        // tag counts as scanned only after a valid Global ID.
        scan(ret, R.id.imgGlobalID, "CE1234");
        answer("Invalid GlobalID", android.R.id.button1);
        scan(ret, R.id.imgGlobalID, "CE12345678");
        assertEquals("1", text(ret, R.id.lblScannedCount));
        // Progress is kept as EPC~GlobalID~AWB with a trailing dash, in a log file named after
        // 5017.
        assertEquals("E1001~CE12345678~123456789012-", read("NTSRETURNS5017.log"));
        tap(ret, R.id.btnCancel);
        // Saving on cancel keeps the log, so reopening the same intent restores the count of 1.
        answer("Do you want to save the scanned data?", android.R.id.button1);

        Activity back = Robolectric.buildActivity(ReturnsActivity.class, toReturns).setup().get();
        assertEquals("1", text(back, R.id.lblScannedCount));
        scan(back, R.id.imgScanEPCID, "E1002");
        scan(back, R.id.imgScanAWB, "123456789013");
        // A lower-case Global ID is accepted and kept as typed, as the completed order shows.
        scan(back, R.id.imgGlobalID, "ce87654321");
        assertEquals("2", text(back, R.id.lblScannedCount));
        tap(back, R.id.btnComplete);
        answer("Are you sure to complete this order?", android.R.id.button1);
        answer("Order completed.", android.R.id.button1);
        assertEquals(HomeActivity.class.getName(), next().getComponent().getClassName());
        JSONObject order = service.data().getJSONArray("ReturnOrders").getJSONObject(0);
        assertEquals("COMPLETED", order.getString("Status"));
        assertEquals("ce87654321/123456789013", order.getJSONArray("Lines").getJSONObject(1).getString("GlobalID")
                + "/" + order.getJSONArray("Lines").getJSONObject(1).getString("ReturnAWB"));
        // Completing the order also deletes the progress log.
        assertFalse(new File(app.getFilesDir(), "NTSRETURNS5017.log").exists());
    }

    @Test
    public void aRescanCorrectsTheTagAndAPartWithoutFullDetailsLeavesTheOthersToComplete() throws Exception {
        Intent toReturns = returns();
        Activity ret = Robolectric.buildActivity(ReturnsActivity.class, toReturns).setup().get();
        scan(ret, R.id.imgScanEPCID, "E1001");
        scan(ret, R.id.imgScanAWB, "123456789012");
        scan(ret, R.id.imgGlobalID, "CE12345678");
        // Rescanning the same tag replaces its AWB and Global ID instead of adding a row, so the
        // reopened list's first item ends with the new values.
        scan(ret, R.id.imgScanEPCID, "E1001");
        scan(ret, R.id.imgScanAWB, "123456789099");
        scan(ret, R.id.imgGlobalID, "CE87654321");
        tap(ret, R.id.btnCancel);
        answer("Do you want to save the scanned data?", android.R.id.button1);
        Activity back = Robolectric.buildActivity(ReturnsActivity.class, toReturns).setup().get();
        assertTrue(((String) ((ListView) back.findViewById(R.id.partLstView)).getItemAtPosition(0)).endsWith("CE87654321\nAWB            : 123456789099"));

        JSONArray details = new JSONArray(read("NTSJSON5017.log"));
        // Dropping REQ_NUMBER from the first part in the saved details leaves that part without
        // full details.
        details.getJSONObject(0).remove("REQ_NUMBER");
        write("NTSJSON5017.log", details.toString());
        scan(back, R.id.imgScanEPCID, "E1002");
        scan(back, R.id.imgScanAWB, "123456789013");
        scan(back, R.id.imgGlobalID, "CE11111111");
        tap(back, R.id.btnComplete);
        answer("Are you sure to complete this order?", android.R.id.button1);
        // The order still completes, but the message counts only the parts that had full details.
        answer("1 of 2 parts returned. Order completed.", android.R.id.button1);
    }

    /** The returns menu, its download done, and the intent of the regular returns it leads to. */
    private static Intent returns() throws Exception {
        Activity menu = fromMenu("NCR123", "5017", R.id.btnReturns);
        waitFor("download", () -> text(menu, R.id.lblTotalPartsVal).equals("2"));
        tap(menu, R.id.btnRegularReturns);
        return next();
    }

    @Test
    public void updateBinMovesDbdTagsToOtherBins() throws Exception {
        // For the DBD015 order, with no second argument, the returns button opens update bin
        // directly.
        Activity up = fromMenu("DBD015", null, R.id.btnReturns);
        scan(up, R.id.imgScanEPCID, "D0001");
        scan(up, R.id.imgScanBin, "B001");
        // B001 is refused as longer than three characters; b01 is accepted and stored as B01.
        answer("Bin number should be three charcters.", android.R.id.button1);
        scan(up, R.id.imgScanBin, "b01");
        tap(up, R.id.btnUpdate);
        answer("Bin# updated successfully.", android.R.id.button1);
        scan(up, R.id.imgScanEPCID, "D0002");
        scan(up, R.id.imgScanBin, "A01");
        tap(up, R.id.btnUpdate);
        answer("Bin# updated successfully.", android.R.id.button1);
        // The two updated tags are read back at indexes 3 and 4 of the service's Associations.
        JSONArray tags = service.data().getJSONArray("Associations");
        assertEquals("D0001 B01, D0002 A01", tags.getJSONObject(3).getString("EPCID") + " " + tags.getJSONObject(3).getString("BinLocation")
                + ", " + tags.getJSONObject(4).getString("EPCID") + " " + tags.getJSONObject(4).getString("BinLocation"));
    }

    @Test
    public void backDuringAnUpdateLeavesNoDialogOnTheClosedScreen() throws Exception {
        Activity up = fromMenu("DBD015", null, R.id.btnReturns);
        scan(up, R.id.imgScanEPCID, "D0001");
        scan(up, R.id.imgScanBin, "B01");
        // Only ACTION_DOWN reaches btnUpdate before Back closes the screen. Once settle has let
        // pending work run, no dialog text may remain.
        up.findViewById(R.id.btnUpdate).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        up.onBackPressed();
        Screens.settle();
        assertEquals("", Screens.dialogText());
    }
}
