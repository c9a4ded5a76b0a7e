/*
 * Drives the inventory and returns screens under Robolectric, starting every test from the
 * signed-in warehouse stub created in signIn and moving between screens with the Screens helpers.
 * Each screen is reached in order: fromMenu opens the first screen, nextScreen returns the
 * activity it started, and each answer call names the dialog text expected next and the button to
 * press. Results are checked in two places, the visible widgets and what the stub's data() or the
 * app's files directory received. Background loads and uploads are awaited with waitFor or polling
 * before anything depends on them.
 */
package com.wa.amalgam;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubs.WarehouseService;

import static com.wa.amalgam.Screens.answer;
import static com.wa.amalgam.Screens.dialogText;
import static com.wa.amalgam.Screens.fromMenu;
import static com.wa.amalgam.Screens.next;
import static com.wa.amalgam.Screens.nextScreen;
import static com.wa.amalgam.Screens.read;
import static com.wa.amalgam.Screens.scan;
import static com.wa.amalgam.Screens.tap;
import static com.wa.amalgam.Screens.text;
import static com.wa.amalgam.Screens.type;
import static com.wa.amalgam.Screens.waitFor;
import static com.wa.amalgam.Screens.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Bin inventory, the returns menu and the inventory before returns, from the warehouse menu. */
@RunWith(RobolectricTestRunner.class)
public class InventoryTest {

    /**
     * The stub behind every screen here; tests read its data() to see what an upload stored.
     */
    private WarehouseService service;

    /**
     * Runs before each test, so the screens of every test talk to the stub returned here.
     */
    @Before
    public void signIn() throws Exception {
        service = Screens.warehouseSignedIn();
    }

    @Test
    public void binInventoryChecksEachTagSavesTheBinAndKeepsTheShedsMissingTags() throws Exception {
        // NCR warehouses carry a shed, here 5017, which the returns files below are named after.
        Activity bin = fromMenu("NCR123", "5017", R.id.btnInventory);
        type(bin, R.id.txtBin, "A1");
        // A two-character bin is refused with a dialog and the bin screen stays open for another
        // try.
        tap(bin, R.id.btnContinue);
        answer("Bin number should be three charcters.", android.R.id.button1);
        // Lowercase "a01" is accepted and the next screen shows "A01", so the bin is upper-cased
        // on the way.
        type(bin, R.id.txtBin, "a01");
        tap(bin, R.id.btnContinue);
        Activity inv = nextScreen();
        assertEquals("Bin : A01", text(inv, R.id.lblBinNumber));
        // The bin loads behind a progress dialog; the scans below wait until it is gone.
        waitFor("bin loaded", () -> !ShadowDialog.getLatestDialog().isShowing());

        // A tag is scanned first and its AWB second; the pair is then checked before it is added.
        scan(inv, R.id.imgScanEPCID, "E3001");
        scan(inv, R.id.imgScanAWB, "123456789012");      // due-in DI1: added without a part
        // The check runs in the background, so the count is polled rather than read at once.
        waitFor("first tag", () -> text(inv, R.id.lblCount).equals("Total Parts : 1"));
        assertEquals("Part added to the list.", ShadowToast.getTextOfLatestToast());
        scan(inv, R.id.imgScanEPCID, "E3002");
        scan(inv, R.id.imgScanAWB, "555555555555");      // no due-in: the part is asked for
        // An AWB with no due-in cannot supply the part, so the screen asks for one before adding
        // the tag.
        answer("Please scan/enter the part number for this EPCID.", android.R.id.button1);
        type(inv, R.id.txtPartNumber, "PN77");
        tap(inv, R.id.btnAdd);
        // PN77 is rejected and the tag stays pending, so a second part number can be tried.
        answer("Invalid Part number. Please enter the correct one.", android.R.id.button1);
        type(inv, R.id.txtPartNumber, "PN1003");
        tap(inv, R.id.btnAdd);
        waitFor("second tag", () -> text(inv, R.id.lblCount).equals("Total Parts : 2"));

        // Completing compares the scanned tags with those known for the bin: E1001 belongs to A01
        // but was not scanned, and button1 completes anyway.
        tap(inv, R.id.btnComplete);
        answer("The following EPCID(s) \nE1001\n\nare available in this bin, but not scanned by you.\n\n"
                + "Do you still want to complete this bin?", android.R.id.button1);
        // button2 declines another bin, which leads on to the shed-wide check of missing tags.
        answer("Inventory added successfully. Do you want to add another bin?", android.R.id.button2);
        // Lines are stored newest first: E3002, scanned second, is at index 0.
        JSONArray lines = service.data().getJSONArray("InventoryScans").getJSONObject(0).getJSONArray("Lines");
        assertEquals("[PN1003~E3002~555555555555, PN1001~E3001~123456789012]", "[" + line(lines, 0) + ", " + line(lines, 1) + "]");
        // Declining to complete the shed keeps the inventory open: the missing list is saved and
        // the bin screen returns.
        answer("The following EPCID(s) are available in this shed, but not scanned by you.\n\n"
                + "Do you still want to complete this Inventory process?\n\nE1001 - A01\nE1002 - A02\nE1003 - B01", android.R.id.button2);
        assertEquals("E1001 - A01\nE1002 - A02\nE1003 - B01", read("MISSINGINVENTORY.txt"));
        Activity nextBin = nextScreen();
        assertTrue(nextBin instanceof ScanBinActivity);
        // The bin screen shows its missing-inventory icon once the missing list has been saved.
        assertEquals(View.VISIBLE, nextBin.findViewById(R.id.imgMissingInv).getVisibility());
    }

    @Test
    public void inventoryAddsOnceOnAddOutsideNcrAndTakesTheTagAloneInPpt() throws Exception {
        // DBD015 is not an NCR warehouse, so inventoryOf opens its bin without a shed.
        Activity dbd = inventoryOf("DBD015", "A01");
        // With the AWB field focused while all three fields are filled, one Add must give exactly
        // one part and no prompt.
        dbd.findViewById(R.id.txtAWB).requestFocus();
        type(dbd, R.id.txtPartNumber, "P12345");
        type(dbd, R.id.txtEPCID, "D0001");
        type(dbd, R.id.txtAWB, "777");
        tap(dbd, R.id.btnAdd);
        assertEquals("Total Parts : 1", text(dbd, R.id.lblCount));
        // Typed "P12345" is listed as "12345": the leading P is dropped from the part number.
        assertEquals("PART NO : 12345\nEPC ID      : D0001\nAWB         : 777", ((ListView) dbd.findViewById(R.id.partLstView)).getItemAtPosition(0));
        assertEquals("", dialogText());

        // In PPT001 a tag alone is a whole entry: two EPC scans make two parts with no AWB or
        // part.
        Activity ppt = inventoryOf("PPT001", "B01");
        scan(ppt, R.id.imgScanEPCID, "T0001");
        scan(ppt, R.id.imgScanEPCID, "T0002");
        assertEquals("Total Parts : 2", text(ppt, R.id.lblCount));
        // Newest first again; with no part the list shows "-" and the AWB is left blank.
        assertEquals("PART NO : -\nEPC ID      : T0002\nAWB         : ", ((ListView) ppt.findViewById(R.id.partLstView)).getItemAtPosition(0));
        assertEquals("", dialogText());
    }

    @Test
    public void returnsMenuDownloadsTheNtsPartsOnceAndLeadsBothWays() throws Exception {
        Activity menu = fromMenu("NCR123", "5017", R.id.btnReturns);
        // The returns menu downloads the NTS parts when it opens; the total reaching "2" marks the
        // end of the download.
        waitFor("download", () -> text(menu, R.id.lblTotalPartsVal).equals("2"));
        // The download is cached per shed: return number, then '&', then EPC~bin pairs split by
        // '-', so R100 holds E1001 in A01 and E1002 in A02.
        assertEquals("R100&E1001~A01-E1002~A02", read("NTS5017.log"));
        assertEquals("REQ9002", new JSONArray(read("NTSJSON5017.log")).getJSONObject(1).getString("REQ_NUMBER"));
        tap(menu, R.id.btnInventoryReturns);
        // The bin screen receives the NTS part count as a string extra, not an int.
        Intent toBin = next();
        assertEquals(ScanBinActivity.class.getName(), toBin.getComponent().getClassName());
        assertEquals("2", toBin.getStringExtra("NTSPARTS"));

        // Saved returns data for the shed makes the next open ask a second question before
        // downloading again.
        write("NTSRETURNS5017.log", "E1001~CE12345678~123456789012-");
        Activity again = fromMenu("NCR123", "5017", R.id.btnReturns);
        // With the cache present the menu first asks about a new download; button1 agrees.
        answer("You already downloaded the NTS parts.\n\nDo you want to download the latest one and start a new returns?", android.R.id.button1);
        // Refusing to delete the saved data finishes the menu and leaves the returns file
        // untouched.
        answer("You have saved Inventory / Returns data.\n\nDo you want to delete the saved data and start a new returns?", android.R.id.button2);
        assertTrue(again.isFinishing());
        assertEquals("E1001~CE12345678~123456789012-", read("NTSRETURNS5017.log"));

        Activity cached = fromMenu("NCR123", "5017", R.id.btnReturns);
        // Declining the new download uses the cached file, so the count is "2" at once and Regular
        // Returns shows R100.
        answer("You already downloaded the NTS parts.\n\nDo you want to download the latest one and start a new returns?", android.R.id.button2);
        assertEquals("2", text(cached, R.id.lblTotalPartsVal));
        tap(cached, R.id.btnRegularReturns);
        assertEquals("Return # : R100", text(nextScreen(), R.id.lblReturnNo));
    }

    @Test
    public void inventoryForReturnsSetsNtsTagsAsideAndSavesTheRest() throws Exception {
        Activity inv = binForReturns();
        // Validate with an empty EPC field only raises a toast asking for a scan.
        tap(inv, R.id.btnValidate);
        assertEquals("Scan EPCID", ShadowToast.getTextOfLatestToast());
        // NTS tags match regardless of case: "e1002" matches the cached E1002, is echoed as typed
        // and is set aside instead of counted.
        scan(inv, R.id.imgScanEPCID, "e1002");
        answer("NTS PART - e1002\n\nPlease put aside for later processing.", android.R.id.button1);
        scan(inv, R.id.imgScanEPCID, "E1003");
        scan(inv, R.id.imgScanEPCID, "E3005");
        // A repeat of E3005 raises the duplicate dialog; the count stays 2, E1003 and E3005.
        scan(inv, R.id.imgScanEPCID, "E3005");
        answer("EPC already scanned.", android.R.id.button1);
        assertEquals("Total Parts : 2", text(inv, R.id.lblCount));

        tap(inv, R.id.btnCompleteBin);
        answer("Do you want to complete this bin?", android.R.id.button1);
        // button2 declines another bin and moves on to the returns screen.
        answer("Inventory added successfully.", android.R.id.button2);
        // Bin "b01", typed in binForReturns, is stored upper-cased.
        assertEquals("B01", service.data().getJSONArray("InventoryScans").getJSONObject(0).getString("BinLocation"));
        JSONArray lines = service.data().getJSONArray("InventoryScans").getJSONObject(0).getJSONArray("Lines");
        // E3005 has no part and no AWB, so both sides of its tag are empty; E1003 carries PN2001,
        // looked up from the tag.
        assertEquals("[~E3005~, PN2001~E1003~]", "[" + line(lines, 0) + ", " + line(lines, 1) + "]");
        assertTrue(nextScreen() instanceof ReturnsActivity);
    }

    @Test
    public void theNtsTagsOfASavedBinAreKeptUntilANewDownloadIsAgreed() throws Exception {
        Activity inv = binForReturns();
        scan(inv, R.id.imgScanEPCID, "E1002");
        answer("NTS PART - E1002\n\nPlease put aside for later processing.", android.R.id.button1);
        scan(inv, R.id.imgScanEPCID, "E1003");
        tap(inv, R.id.btnCompleteBin);
        answer("Do you want to complete this bin?", android.R.id.button1);
        answer("Inventory added successfully.", android.R.id.button1);
        // The set-aside NTS tag is saved per shed, each tag followed by '~'.
        assertEquals("E1002~", read("NTSINVENTORY5017.log"));

        fromMenu("NCR123", "5017", R.id.btnReturns);
        answer("You already downloaded the NTS parts.\n\nDo you want to download the latest one and start a new returns?", android.R.id.button1);
        // Agreeing to both prompts discards the saved data and downloads again; the file's removal
        // is polled because the download runs in the background.
        answer("You have saved Inventory / Returns data.\n\nDo you want to delete the saved data and start a new returns?", android.R.id.button1);
        waitFor("the new download", () -> !new File(RuntimeEnvironment.getApplication().getFilesDir(), "NTSINVENTORY5017.log").exists());
    }

    @Test
    public void partsScannedDuringTheUploadStayAndNoToCancelKeepsTheSavedNtsTags() throws Exception {
        Activity inv = binForReturns();
        scan(inv, R.id.imgScanEPCID, "E1003");
        // The scan icon starts the camera scanner; its intent is kept so a result can be delivered
        // later.
        tap(inv, R.id.imgScanEPCID);
        Intent camera = next();
        tap(inv, R.id.btnCompleteBin);
        answer("Do you want to complete this bin?", android.R.id.button1);
        while (service.data().optJSONArray("InventoryScans") == null) Thread.sleep(10);
        // E3005 arrives from the camera only after the upload has reached the stub.
        shadowOf(inv).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "E3005"));
        answer("Inventory added successfully.", android.R.id.button2);
        // After success the count is 1: the uploaded E1003 is cleared while E3005, scanned during
        // the upload, stays.
        assertEquals("Total Parts : 1", text(inv, R.id.lblCount));

        write("NTSINVENTORY5017.log", "E1002~");
        // Cancelling and answering No keeps the saved NTS tags as they were.
        tap(inv, R.id.btnCancel);
        answer("Do you want to cancel the inventory?", android.R.id.button2);
        assertEquals("E1002~", read("NTSINVENTORY5017.log"));
    }

    @Test
    public void anEmptyNtsPartsFileStillLetsPartsBeAdded() throws Exception {
        // An empty NTS cache, and the screen is built directly with the extras the bin screen
        // would pass, with a part count of "0".
        write("NTS5017.log", "");
        Intent bin = new Intent(RuntimeEnvironment.getApplication(), InventoryReturnsActivity.class).putExtra("ScannedWarehouseID", "NCR123")
                .putExtra("DBShedID", "5017").putExtra("ScannedBin", "B01").putExtra("NTSPARTS", "0");
        Activity inv = Robolectric.buildActivity(InventoryReturnsActivity.class, bin).setup().get();
        scan(inv, R.id.imgScanEPCID, "E3005");
        // The scan is still added; an empty cache does not block the screen.
        assertEquals("Total Parts : 1", text(inv, R.id.lblCount));
    }

    /** The inventory screen of bin B01 that the returns menu's Inventory leads to, after the NTS parts are downloaded. */
    private static Activity binForReturns() throws Exception {
        Activity menu = fromMenu("NCR123", "5017", R.id.btnReturns);
        // Waiting for the download ensures the NTS tags are known before the bin opens.
        waitFor("download", () -> text(menu, R.id.lblTotalPartsVal).equals("2"));
        tap(menu, R.id.btnInventoryReturns);
        Activity bin = nextScreen();
        // Lowercase on purpose, to check the bin is upper-cased when stored.
        type(bin, R.id.txtBin, "b01");
        tap(bin, R.id.btnContinue);
        return nextScreen();
    }

    /**
     * Opens the inventory screen for a bin of a warehouse given no shed, returning only once its
     * load dialog has closed.
     */
    private static Activity inventoryOf(String warehouse, String bin) throws Exception {
        Activity scanBin = fromMenu(warehouse, null, R.id.btnInventory);
        type(scanBin, R.id.txtBin, bin);
        tap(scanBin, R.id.btnContinue);
        Activity inv = nextScreen();
        waitFor("bin loaded", () -> !ShadowDialog.getLatestDialog().isShowing());
        return inv;
    }

    /**
     * Flattens one stored line as part~EPC~AWB so a whole list compares as one string; getString
     * throws if a key is absent.
     */
    private static String line(JSONArray lines, int i) throws Exception {
        return lines.getJSONObject(i).getString("PartNumber") + "~" + lines.getJSONObject(i).getString("EPCID")
                + "~" + lines.getJSONObject(i).getString("AWB");
    }
}
