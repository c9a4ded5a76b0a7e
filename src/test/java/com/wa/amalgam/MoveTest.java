/*
 * Drives the two steps of a move for warehouse DBD015: scanning part and EPC pairs at the origin,
 * which the stub records as pending moves with their tags in transit, and putting pending tags
 * into a bin at the destination. Step-two tests seed the stub's "Moves" array directly instead of
 * running step one. Other tests check that the bin screen hands over to the connection screen when
 * offline, and that the value checked in the background is the value listed even if typing goes on
 * meanwhile.
 */
package com.wa.amalgam;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.WarehouseService;

import static com.wa.amalgam.Screens.answer;
import static com.wa.amalgam.Screens.fromMenu;
import static com.wa.amalgam.Screens.next;
import static com.wa.amalgam.Screens.nextScreen;
import static com.wa.amalgam.Screens.scan;
import static com.wa.amalgam.Screens.tap;
import static com.wa.amalgam.Screens.text;
import static com.wa.amalgam.Screens.type;
import static com.wa.amalgam.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Moving parts, scanned at the origin shed and put into a bin at the destination. */
@RunWith(RobolectricTestRunner.class)
public class MoveTest {

    /**
     * The stub behind the move screens; tests seed and read its data().
     */
    private WarehouseService service;

    @Before
    public void signIn() throws Exception {
        service = Screens.warehouseSignedIn();
    }

    @Test
    public void moveStepOneChecksEachPartAndSendsThePairsInTransit() throws Exception {
        Activity moveMenu = fromMenu("DBD015", null, R.id.btnMove);
        tap(moveMenu, R.id.btnScanParts);
        Activity a = nextScreen();
        scan(a, R.id.imgScanPartNumber, "P12345");
        // Part first, then EPC; the pair is checked in the background, so the count is polled.
        scan(a, R.id.imgScanEPCID, "D0001");
        waitFor("first pair", () -> text(a, R.id.lblCount).equals("Total Parts : 1"));
        assertEquals("Part added to the list.", ShadowToast.getTextOfLatestToast());
        type(a, R.id.txtPartNumber, "67890");
        type(a, R.id.txtEPCID, "D0002");
        // Typing both fields and pressing Add takes the same check as scanning.
        tap(a, R.id.btnAdd);
        waitFor("second pair", () -> text(a, R.id.lblCount).equals("Total Parts : 2"));

        tap(a, R.id.btnComplete);
        answer("Do you want to complete the scanned parts?", android.R.id.button1);
        answer("Parts added successfully.", android.R.id.button1);
        assertTrue(nextScreen() instanceof MoveWHMenuActivity);
        JSONArray moves = service.data().getJSONArray("Moves");
        // Stored newest first, and "P12345" becomes "12345" with the leading P dropped.
        assertEquals("D0002 67890 PENDING, D0001 12345 PENDING", move(moves, 0) + ", " + move(moves, 1));
        // Step one sets the fourth stored association to IN_TRANSIT.
        assertEquals("IN_TRANSIT", service.data().getJSONArray("Associations").getJSONObject(3).getString("State"));
    }

    @Test
    public void aRefusedPartClearsBothFieldsWithItsDialogAlone() throws Exception {
        tap(fromMenu("DBD015", null, R.id.btnMove), R.id.btnScanParts);
        Activity a = nextScreen();
        type(a, R.id.txtPartNumber, "ZZ9");
        // Moving focus off the part field triggers its check; ZZ9 is refused, the field is cleared
        // and no toast appears.
        a.findViewById(R.id.txtEPCID).requestFocus();
        answer("INVALID PART NUMBER", android.R.id.button1);
        assertEquals("", text(a, R.id.txtPartNumber));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void moveStepTwoPutsTheMovedTagsIntoTheScannedBin() throws Exception {
        // Step two needs pending moves: two DBD tags from shed 2015 go into the stub's own array,
        // so later reads of moves see the updates.
        JSONArray moves = service.data().getJSONArray("Moves");
        for (String epc : new String[] {"D0001", "D0002"}) {
            moves.put(new JSONObject().put("ClientID", "DBD").put("EPCID", epc).put("FromShedID", "2015").put("Status", "PENDING"));
        }
        Activity moveMenu = fromMenu("DBD015", null, R.id.btnMove);
        tap(moveMenu, R.id.btnAssociate);
        Activity bin = nextScreen();
        type(bin, R.id.txtBin, "B1");
        tap(bin, R.id.btnContinue);
        // The bin must be three characters here too.
        answer("Bin number should be three charcters.", android.R.id.button1);
        type(bin, R.id.txtBin, "b01");
        tap(bin, R.id.btnContinue);
        Activity a = nextScreen();
        // Unlike the inventory bin screen, this label shows the bin as typed, in lowercase.
        assertEquals("BIN LOCATION : b01", text(a, R.id.lblBinLocation));
        scan(a, R.id.imgScanEPCID, "D0001");
        waitFor("first tag", () -> text(a, R.id.lblCount).equals("Total Parts : 1"));
        type(a, R.id.txtEPCID, "D0002");                 // a keyboard-wedge scanner moves the focus on
        // Focus reaching the dummy field triggers the check of the typed tag.
        a.findViewById(R.id.txtDummy).requestFocus();
        waitFor("second tag", () -> text(a, R.id.lblCount).equals("Total Parts : 2"));
        type(a, R.id.txtEPCID, "D0009");
        tap(a, R.id.btnAdd);
        // D0009 has no pending move, so it is refused.
        answer("The scanned part is not part of move list / already assoiciated.", android.R.id.button1);

        tap(a, R.id.btnComplete);
        answer("Do you want to complete this bin?", android.R.id.button1);
        answer("Parts updated successfully. Do you want to add another bin?", android.R.id.button1);
        // button1 on the success dialog returns to the bin screen for another bin.
        assertTrue(nextScreen() instanceof ScanMovedPartBin);
        // Both moves end DONE in B01, upper-cased although the label showed b01.
        assertEquals("DONE B01, DONE B01", moves.getJSONObject(0).getString("Status") + " " + moves.getJSONObject(0).getString("ToBin")
                + ", " + moves.getJSONObject(1).getString("Status") + " " + moves.getJSONObject(1).getString("ToBin"));
        // D0002 becomes an in-stock association at index 4, in bin B01.
        JSONObject tag = service.data().getJSONArray("Associations").getJSONObject(4);
        assertEquals("D0002 B01 IN_STOCK", tag.getString("EPCID") + " " + tag.getString("BinLocation") + " " + tag.getString("State"));
    }

    @Test
    public void theBinScreenOpenedOfflineLeavesNoDeadScreenBehind() throws Exception {
        // With no active network the bin screen starts CheckInternetConnection and finishes
        // itself.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Activity bin = Robolectric.buildActivity(ScanMovedPartBin.class).setup().get();
        assertEquals(CheckInternetConnection.class.getName(), next().getComponent().getClassName());
        assertTrue(bin.isFinishing());
    }

    @Test
    public void theTagCheckedIsTheTagAddedWhateverIsTypedMeanwhile() throws Exception {
        service.data().getJSONArray("Moves").put(new JSONObject().put("ClientID", "DBD").put("EPCID", "D0001").put("FromShedID", "2015").put("Status", "PENDING"));
        Intent bin = new Intent().putExtra("ScannedWarehouseID", "DBD015").putExtra("ScannedBin", "B01");
        // The screen is built directly with the warehouse and bin the bin screen would pass.
        Activity a = Robolectric.buildActivity(AssociateMovedPartsActivity.class, bin).setup().get();
        type(a, R.id.txtEPCID, "D0001");
        tap(a, R.id.btnAdd);
        // The tag is fixed when Add is pressed, so D0009 typed during the check is not what is
        // listed.
        type(a, R.id.txtEPCID, "D0009");                 // the next tag, typed while D0001 is checked
        waitFor("the tag", () -> text(a, R.id.lblCount).equals("Total Parts : 1"));
        assertEquals("EPC ID      : D0001", ((ListView) a.findViewById(R.id.partLstView)).getItemAtPosition(0));
    }

    @Test
    public void thePartCheckedAtTheOriginIsThePartListed() throws Exception {
        tap(fromMenu("DBD015", null, R.id.btnMove), R.id.btnScanParts);
        Activity a = nextScreen();
        type(a, R.id.txtPartNumber, "67890");
        type(a, R.id.txtEPCID, "D0002");
        tap(a, R.id.btnAdd);
        // Likewise the part checked is the one present at Add, so 67890 is listed, not ZZ9.
        type(a, R.id.txtPartNumber, "ZZ9");               // the next part, typed while 67890 is checked
        waitFor("the pair", () -> text(a, R.id.lblCount).equals("Total Parts : 1"));
        assertTrue(((String) ((ListView) a.findViewById(R.id.partLstView)).getItemAtPosition(0)).startsWith("PART NO : 67890"));
    }

    /**
     * EPC, part and status joined by spaces, so a list compares as one string.
     */
    private static String move(JSONArray moves, int i) throws Exception {
        JSONObject m = moves.getJSONObject(i);
        return m.getString("EPCID") + " " + m.getString("PartNumber") + " " + m.getString("Status");
    }
}
