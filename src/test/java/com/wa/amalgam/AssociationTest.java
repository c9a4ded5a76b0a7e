/*
 * Robolectric tests of the association screens, each opened through Screens.fromMenu with a
 * warehouse ID and, for NCR, a shed ID. The first three letters of the warehouse ID pick the
 * client and its form. Without a shed extra, the saved shed is 2 followed by the ID's last three
 * digits, so DBD015 saves 2015 and ABC100 saves 2100. Every saved association is checked in the
 * service's Associations array through assertTag.
 */
package com.wa.amalgam;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.AutoCompleteTextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.WarehouseService;

import static com.wa.amalgam.Screens.answer;
import static com.wa.amalgam.Screens.dialogText;
import static com.wa.amalgam.Screens.fromMenu;
import static com.wa.amalgam.Screens.next;
import static com.wa.amalgam.Screens.scan;
import static com.wa.amalgam.Screens.tap;
import static com.wa.amalgam.Screens.text;
import static com.wa.amalgam.Screens.type;
import static com.wa.amalgam.Screens.waitFor;
import static com.wa.amalgam.Screens.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The association screens, each opened from the warehouse menu, against the stand-in service. */
@RunWith(RobolectricTestRunner.class)
public class AssociationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Signed in before each test; its data() holds the Associations that assertTag searches.
     */
    private WarehouseService service;

    @Before
    public void signIn() throws Exception {
        service = Screens.warehouseSignedIn();
    }

    @Test
    public void associationTakesTheDueInPartAsksForAMissingOneAndKeepsTheDbdAndPptRules() throws Exception {
        Activity a = fromMenu("NCR123", "5017", R.id.btnAssociation);
        // For NCR the part field starts disabled; it is enabled only when no due-in supplies a
        // part.
        assertFalse(a.findViewById(R.id.txtPartNumber).isEnabled());
        scan(a, R.id.imgScanEPCID, "E3001");
        // A lower-case bin is accepted and saved in upper case, as the A01 in assertTag shows.
        scan(a, R.id.imgScanBin, "a01");
        tap(a, R.id.btnAssociate);
        // A missing AWB is asked for before any save happens.
        answer("Scan AWB", android.R.id.button1);
        scan(a, R.id.imgScanAWB, "1234 5678 9012");   // the open due-in DI1 gives the part
        tap(a, R.id.btnAssociate);
        answer("Part associated successfully.", android.R.id.button1);
        assertTag("NCR", "E3001", "5017", "A01", "PN1001");
        // A successful save clears the form, shown here by the empty EPC ID.
        assertEquals("", text(a, R.id.txtEPCID));

        scan(a, R.id.imgScanEPCID, "E3002");
        // An AWB with no due-in leaves the part unknown, so the screen asks for it and enables the
        // field.
        scan(a, R.id.imgScanAWB, "999999999999");
        scan(a, R.id.imgScanBin, "B01");
        tap(a, R.id.btnAssociate);
        answer("Please scan/enter the part number for this EPCID.", android.R.id.button1);
        assertTrue(a.findViewById(R.id.txtPartNumber).isEnabled());
        type(a, R.id.txtPartNumber, "PN9");
        tap(a, R.id.btnAssociate);
        // A typed part is checked against the service before saving: PN9 is refused and PN2001 is
        // accepted.
        answer("Invalid Part number. Please enter the correct one.", android.R.id.button1);
        type(a, R.id.txtPartNumber, "PN2001");
        tap(a, R.id.btnAssociate);
        answer("Part associated successfully.", android.R.id.button1);
        assertTag("NCR", "E3002", "5017", "B01", "PN2001");
        // After the save the part field is locked again, ready for the next EPC ID.
        assertFalse(a.findViewById(R.id.txtPartNumber).isEnabled());

        Activity dbd = fromMenu("DBD015", null, R.id.btnAssociation);
        // DBD takes the part first. The scanned P24680 is saved as 24680, so the leading P is
        // dropped.
        scan(dbd, R.id.imgScanPartNumber, "P24680");
        scan(dbd, R.id.imgScanEPCID, "D0003");
        scan(dbd, R.id.imgScanAWB, "555");
        scan(dbd, R.id.imgScanBin, "C09");
        tap(dbd, R.id.btnAssociate);
        answer("INVALID BIN", android.R.id.button1);      // the service's own refusal keeps the fields
        scan(dbd, R.id.imgScanBin, "A02");
        tap(dbd, R.id.btnAssociate);
        answer("Part associated successfully.", android.R.id.button1);
        assertTag("DBD", "D0003", "2015", "A02", "24680");

        Activity ppt = fromMenu("PPT001", null, R.id.btnAssociation);
        // A PPT part number is cut to 35 characters; the typed text is 39 characters long.
        type(ppt, R.id.txtPartNumber, "PPT200-0123456789-0123456789-0123456789");
        assertEquals(35, text(ppt, R.id.txtPartNumber).length());
    }

    @Test
    public void akdAssociationSavesPartEpcSerialAndBin() throws Exception {
        Activity a = fromMenu("AKD020", null, R.id.btnAssociation);
        scan(a, R.id.imgScanEPCID, "K0001");
        // AKD asks for the part number first when only the EPC ID has been given.
        tap(a, R.id.btnAssociate);
        answer("Scan part number", android.R.id.button1);
        scan(a, R.id.imgScanPartNumber, "AKD700");
        // Here the AWB field holds the serial. Its space is stripped, so SN77 is saved.
        scan(a, R.id.imgScanAWB, "SN 77");
        scan(a, R.id.imgScanBin, "A01");
        tap(a, R.id.btnAssociate);
        answer("Part associated successfully.", android.R.id.button1);
        // The second save is typed with no AWB, so an empty serial is allowed and saved empty.
        type(a, R.id.txtPartNumber, "AKD701");
        type(a, R.id.txtEPCID, "K0002");
        type(a, R.id.txtBin, "B01");
        tap(a, R.id.btnAssociate);
        answer("Part associated successfully.", android.R.id.button1);
        // assertTag returns the matched record, so fields beyond shed, bin and part can be
        // checked.
        assertEquals("SN77", assertTag("AKD", "K0001", "2020", "A01", "AKD700").getString("AWB"));
        assertEquals("", assertTag("AKD", "K0002", "2020", "B01", "AKD701").getString("AWB"));
    }

    @Test
    public void alrAssociationSavesSerialEpcAndBin() throws Exception {
        Activity a = fromMenu("ALR010", null, R.id.btnAssociation);
        scan(a, R.id.imgSerialNumber, "SN2001");
        scan(a, R.id.imgScanBin, "A02");
        // ALR needs serial, EPC ID and bin together; it uses no part number and saves that field
        // empty.
        tap(a, R.id.btnAssociate);
        answer("Please scan all the fields.", android.R.id.button1);
        scan(a, R.id.imgScanEPCID, "L0002");
        tap(a, R.id.btnAssociate);
        answer("Part associated successfully.", android.R.id.button1);
        scan(a, R.id.imgSerialNumber, "SN2002");
        scan(a, R.id.imgScanEPCID, "L0003");
        // b01 is upper-cased to B01, the same as in the NCR flow.
        scan(a, R.id.imgScanBin, "b01");
        tap(a, R.id.btnAssociate);
        answer("Part associated successfully.", android.R.id.button1);
        assertEquals("SN2001", assertTag("ALR", "L0002", "2010", "A02", "").getString("SerialNumber"));
        assertEquals("SN2002", assertTag("ALR", "L0003", "2010", "B01", "").getString("SerialNumber"));
    }

    @Test
    public void blbAssociationSavesTheOptionalSerialAndKeepsItsButtonsWhenTheServiceIsAway() throws Exception {
        Activity a = fromMenu("BLB030", null, R.id.btnAssociation);
        scan(a, R.id.imgScanEPCID, "B0001");
        tap(a, R.id.btnAssociate);
        // BLB needs part, bin and EPC ID; the serial number is optional.
        answer("Part number, Bin number and EPCID are mandatory.", android.R.id.button1);
        scan(a, R.id.imgScanPartNumber, "BLB900");
        scan(a, R.id.imgScanBin, "A01");
        scan(a, R.id.imgSerialNumber, "RED");
        tap(a, R.id.btnAssociate);
        answer("Part associated successfully.", android.R.id.button1);
        scan(a, R.id.imgScanPartNumber, "BLB901");
        scan(a, R.id.imgScanEPCID, "B0002");
        scan(a, R.id.imgScanBin, "B01");
        tap(a, R.id.btnAssociate);
        answer("Part associated successfully.", android.R.id.button1);
        assertEquals("RED", assertTag("BLB", "B0001", "2030", "A01", "BLB900").getString("SerialNumber"));
        assertEquals("", assertTag("BLB", "B0002", "2030", "B01", "BLB901").getString("SerialNumber"));

        scan(a, R.id.imgScanPartNumber, "BLB900");
        scan(a, R.id.imgScanEPCID, "B0003");
        scan(a, R.id.imgScanBin, "A02");
        // Cutting the network just before Associate must start the connection notice while leaving
        // Associate and Cancel visible for a retry.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        tap(a, R.id.btnAssociate);
        assertEquals(CheckInternetConnection.class.getName(), next().getComponent().getClassName());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnAssociate).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnCancel).getVisibility());
    }

    @Test
    public void ccmPartCheckLocksAKnownPartAndRefusesAnUnknownOne() throws Exception {
        Activity a = fromMenu("CCM040", null, R.id.btnAssociation);
        // CCM checks the part on its own, with Continue, before anything else.
        scan(a, R.id.imgScanPartNumber, "CCM999");
        tap(a, R.id.btnContinue);
        answer("Invalid Part number. Please call Stockroom Support.", android.R.id.button1);
        assertTrue(a.findViewById(R.id.txtPartNumber).isEnabled());
        type(a, R.id.txtPartNumber, "ccm301");
        tap(a, R.id.btnContinue);
        // The check answers asynchronously. Success locks the field and its scan button, restyles
        // the field and shows no dialog.
        waitFor("part locked", () -> !a.findViewById(R.id.txtPartNumber).isEnabled());
        assertFalse(a.findViewById(R.id.imgScanPartNumber).isEnabled());
        assertEquals(R.drawable.edittextstyle2css, shadowOf(a.findViewById(R.id.txtPartNumber).getBackground()).getCreatedFromResId());
        assertEquals("", dialogText());
    }

    @Test
    public void clientUserSearchesPartsThenAssociatesAndReassociates() throws Exception {
        // UserName.txt and clientuser.log mark a client user of ABC, which makes the menu open
        // CustomerAssociationActivity.
        write("UserName.txt", "client1");
        write("clientuser.log", "True~ABC");
        Activity a = fromMenu("ABC100", null, R.id.btnAssociation);
        assertTrue(a instanceof CustomerAssociationActivity);
        // Associate with nothing scanned asks for the EPC ID first.
        tap(a, R.id.btnAssociate);
        answer("Please Scan EPC ID", android.R.id.button1);
        AutoCompleteTextView part = a.findViewById(R.id.txtPartNumber);
        // Typing fills suggestions from the service: abc matches three parts, and ABC20 narrows
        // the list to ABC2002 first.
        part.setText("abc");
        assertEquals(3, part.getAdapter().getCount());
        part.setText("ABC20");
        assertEquals("ABC2002", part.getAdapter().getItem(0));
        scan(a, R.id.imgScanEPCID, "A0002");
        scan(a, R.id.imgScanBin, "A02");
        part.setText("ABC2002");
        tap(a, R.id.btnAssociate);
        answer("Part associated successfully", android.R.id.button1);
        assertTag("ABC", "A0002", "2100", "A02", "ABC2002");

        // An EPC ID that already has an association gets the re-associated message, and assertTag
        // then finds it with the new bin and part.
        scan(a, R.id.imgScanEPCID, "A0001");
        scan(a, R.id.imgScanBin, "B01");
        part.setText("ABC1001");
        tap(a, R.id.btnAssociate);
        answer("Part re-associated successfully", android.R.id.button1);
        assertTag("ABC", "A0001", "2100", "B01", "ABC1001");
    }

    @Test
    public void theShedFlowKeepsAssociateAfterARefusalAndTakesAPartWithoutAWarehouseId() throws Exception {
        // With only a shed extra and no warehouse ID, the screen still works as NCR, as the saved
        // ClientID shows.
        Intent shedOnly = new Intent(app, AssociationActivity.class).putExtra("DBShedID", "5017");
        Activity a = Robolectric.buildActivity(AssociationActivity.class, shedOnly).setup().get();
        scan(a, R.id.imgScanEPCID, "E3002");
        scan(a, R.id.imgScanAWB, "999999999999");
        scan(a, R.id.imgScanBin, "C09");
        tap(a, R.id.btnAssociate);
        answer("INVALID BIN", android.R.id.button1);
        // After the service refuses the bin, Associate must stay visible for another try.
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnAssociate).getVisibility());
        scan(a, R.id.imgScanBin, "B01");
        tap(a, R.id.btnAssociate);
        answer("Please scan/enter the part number for this EPCID.", android.R.id.button1);
        scan(a, R.id.imgScanPartNumber, "PN2001");      // focus then leaves the part number
        tap(a, R.id.btnAssociate);
        answer("Part associated successfully.", android.R.id.button1);
        assertTag("NCR", "E3002", "5017", "B01", "PN2001");
    }

    @Test
    public void clientUserSeesNoSuggestionsAndGetsItsButtonsBackWhenTheServiceIsAway() throws Exception {
        write("UserName.txt", "client1");
        write("clientuser.log", "True~ABC");
        Activity a = fromMenu("ABC100", null, R.id.btnAssociation);
        // Once the service is stopped, the suggestion lookup returns nothing and the save fails;
        // the buttons must come back along with an error dialog.
        service.stop();
        AutoCompleteTextView part = a.findViewById(R.id.txtPartNumber);
        part.setText("abc");
        assertEquals(0, part.getAdapter().getCount());
        scan(a, R.id.imgScanEPCID, "A0002");
        scan(a, R.id.imgScanBin, "A02");
        tap(a, R.id.btnAssociate);
        waitFor("the failure", () -> a.findViewById(R.id.btnAssociate).getVisibility() == View.VISIBLE && !dialogText().isEmpty());
    }

    /**
     * Finds the association by client and EPC ID, then compares shed, bin and part as one
     * slash-joined string so a failure shows all three. Throws AssertionError when no record
     * matches.
     */
    private JSONObject assertTag(String client, String epc, String shed, String bin, String part) throws Exception {
        JSONArray tags = service.data().getJSONArray("Associations");
        for (int i = 0; i < tags.length(); i++) {
            JSONObject t = tags.getJSONObject(i);
            if (t.getString("ClientID").equals(client) && t.getString("EPCID").equals(epc)) {
                assertEquals(shed + "/" + bin + "/" + part, t.getString("ShedID") + "/" + t.getString("BinLocation") + "/" + t.getString("PartNumber"));
                return t;
            }
        }
        throw new AssertionError("no tag " + epc);
    }
}
