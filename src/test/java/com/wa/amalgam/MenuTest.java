/*
 * Checks which buttons the warehouse menu shows for each kind of warehouse and which activity each
 * button starts, with the warehouse and shed passed as extras. Buttons that react to the finger
 * going down are pressed with touch, others with click, and onlyNext then confirms that exactly
 * one activity was started. The association screen is chosen by the warehouse's leading letters,
 * and a client-user file switches the menu to customer association alone.
 */
package com.wa.amalgam;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static com.wa.amalgam.Screens.click;
import static com.wa.amalgam.Screens.menu;
import static com.wa.amalgam.Screens.next;
import static com.wa.amalgam.Screens.text;
import static com.wa.amalgam.Screens.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The warehouse menu sends each button to its screen with the warehouse. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * Used for the files directory, where the menu reads and deletes its files.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void ncrWarehouseOffersReturnsAssociationAndInventoryWithItsShed() throws Exception {
        // NCR warehouses carry a shed; the others below pass null.
        MenuActivity menu = menu("NCR123", "5017");
        assertEquals("WAREHOUSE ID : NCR123", text(menu, R.id.lblWarehouseID));
        // Move is hidden for NCR warehouses.
        assertEquals(View.GONE, menu.findViewById(R.id.btnMove).getVisibility());
        assertOpens(ReturnsMenuActivity.class, "NCR123", "5017", touch(menu, R.id.btnReturns));
        assertOpens(AssociationActivity.class, "NCR123", "5017", touch(menu, R.id.btnAssociation));
        // Inventory responds to a click rather than a touch, so it is clicked and checked with
        // onlyNext.
        click(menu, R.id.btnInventory);
        assertOpens(ScanBinActivity.class, "NCR123", "5017", onlyNext());

        // Cancel deletes the missing-inventory file before finishing the menu.
        new File(app.getFilesDir(), "MISSINGINVENTORY.txt").createNewFile();
        click(menu, R.id.btnCancel);
        assertFalse(new File(app.getFilesDir(), "MISSINGINVENTORY.txt").exists());
        assertTrue(menu.isFinishing());
    }

    @Test
    public void otherClientsGetMoveUpdateBinAndTheirOwnAssociation() throws Exception {
        MenuActivity menu = menu("DBD015", null);
        assertOpens(MoveWHMenuActivity.class, "DBD015", null, touch(menu, R.id.btnMove));
        // For other warehouses the Returns button becomes Update Bin and opens UpdateBinActivity.
        assertEquals("Update Bin", text(menu, R.id.btnReturns));
        assertOpens(UpdateBinActivity.class, "DBD015", null, touch(menu, R.id.btnReturns));
        assertOpens(AssociationActivity.class, "DBD015", null, touch(menu, R.id.btnAssociation));

        // ALR, AKD, BLB and CCM warehouses each open their own association screen.
        assertOpens(ALRAssociationActivity.class, "ALR010", null, touch(menu("ALR010", null), R.id.btnAssociation));
        assertOpens(AKDAssociationActivity.class, "AKD020", null, touch(menu("AKD020", null), R.id.btnAssociation));
        assertOpens(BLBAssociationActivity.class, "BLB030", null, touch(menu("BLB030", null), R.id.btnAssociation));
        // CCM gets neither Move nor Returns.
        menu = menu("CCM040", null);
        assertEquals(View.GONE, menu.findViewById(R.id.btnMove).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.btnReturns).getVisibility());
        assertOpens(CCMAssociationActivity.class, "CCM040", null, touch(menu, R.id.btnAssociation));
    }

    @Test
    public void clientUserGetsOnlyCustomerAssociation() throws Exception {
        // "True~ABC" marks the user as a client user for ABC, leaving only a relabelled
        // association button.
        write("clientuser.log", "True~ABC");
        MenuActivity menu = menu("ABC100", null);
        assertEquals(View.GONE, menu.findViewById(R.id.btnMove).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.btnInventory).getVisibility());
        assertEquals("Association / Re-Association", text(menu, R.id.btnAssociation));
        assertOpens(CustomerAssociationActivity.class, "ABC100", null, touch(menu, R.id.btnAssociation));
    }

    /** These buttons act on the finger going down, as the screen's touch listeners do. */
    private static Intent touch(MenuActivity menu, int id) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0);
        menu.findViewById(id).dispatchTouchEvent(down);
        // Idling the main looper runs the work the touch posted, so its started intent can be
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return onlyNext();
    }

    private static void assertOpens(Class<?> screen, String warehouse, String shed, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(warehouse, intent.getStringExtra("ScannedWarehouseID"));
        // A null shed means the extra is absent, since getStringExtra gives null for a missing
        // key.
        assertEquals(shed, intent.getStringExtra("DBShedID"));
    }

    /** The one activity the app started, checking no other one was started with it. */
    private static Intent onlyNext() {
        Intent next = next();
        // A second next() must be null, or the button started more than one activity.
        assertNull(next());
        return next;
    }
}
