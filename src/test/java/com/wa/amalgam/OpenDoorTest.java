package com.wa.amalgam;

import android.app.Application;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Base64;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.Arrays;

import stubs.DoorController;
import stubs.WarehouseService;

import static com.wa.amalgam.Screens.click;
import static com.wa.amalgam.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OpenDoorTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void signedIn() throws Exception {
        WarehouseService.start(8088).reset();
        write("EndUserAgree.txt", "ACCEPTED");
        write("UserName.txt", "ann");
        write("ec.txt", Base64.encodeToString("AC1234".getBytes(), 0));
        Screens.nokeReady();
    }

    private void write(String name, String text) throws Exception {
        try (FileOutputStream out = app.openFileOutput(name, 0)) {
            out.write(text.getBytes());
        }
    }

    /** Opens Connect Shed from the door screen and lets the Wi-Fi scan find these networks. */
    private ScanResults connectShed(String... ssids) {
        NokeActivity door = Robolectric.buildActivity(NokeActivity.class, new Intent().putExtra("CLIENT", "NCR")).setup().get();
        click(door, R.id.btnConnectShed);
        Intent next = shadowOf(door).getNextStartedActivity();
        assertEquals("1", next.getStringExtra("NOKEREDIRECT"));
        ScanResults shed = Robolectric.buildActivity(ScanResults.class, next).setup().get();
        ScanResult[] found = new ScanResult[ssids.length];
        for (int i = 0; i < ssids.length; i++) {
            found[i] = ShadowScanResult.newInstance(ssids[i], "00:11:22:33:44:0" + i, "[WPA2-PSK]", -40, 2412);
        }
        shadowOf((WifiManager) app.getSystemService(WifiManager.class)).setScanResults(Arrays.asList(found));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        return shed;
    }

    @Test
    public void connectShedOpensTheOneUnitFound() throws Exception {
        DoorController unit = DoorController.start(8089, "Shed", "AC1234");
        final ScanResults shed = connectShed("ABC-12-X", "HomeNet");
        waitFor("the unit's answer", () -> shed.isFinishing());
        assertEquals("Door OPENED", ShadowToast.getTextOfLatestToast());
        assertEquals(1, unit.openings);
    }

    @Test
    public void connectShedLetsTheUserChooseAmongSeveralUnits() throws Exception {
        DoorController unit = DoorController.start(8089, "Shed", "AC9999");
        final ScanResults shed = connectShed("ABC-12-X", "ABC-34-Y");
        ListView units = (ListView) shed.findViewById(R.id.lstScanResults);
        assertEquals(2, units.getAdapter().getCount());
        assertTrue(units.isShown());
        units.performItemClick(null, 1, 1);
        waitFor("the unit's answer", () -> shed.isFinishing());
        assertEquals("Shed-ACCESS DENIED", ShadowToast.getTextOfLatestToast());
        assertEquals(0, unit.openings);
    }
}
