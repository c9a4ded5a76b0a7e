/*
 * Waits for a lock to connect, releases it at once and opens FOBActivity with the lock's MAC and
 * PAIROPTION NOKE. A FOB that connects first only gets a prompt.
 */
package com.wa.amalgam;

import android.content.Intent;
import android.os.Bundle;

// Pair FOB using LOCK: connects to a lock, then hands its MAC to FOBActivity, which pairs the FOB
public class NokeFOBActivity extends NokeScreenActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With false, this screen sends no commands, so no server SDK is made and no data
        // broadcasts are received.
        ShowScreen(R.layout.activity_noke_fob, "Amalgam - Pair FOB using LOCK", false);
    }

    @Override
    protected void NokeConnected(String macAddress) {
        // The lock is let go either way; the FOB is paired on the next screen
        mService.disconnect(mDevice);

        if (!mDevice.name.contains("2F_")) {
            tvMessage.setText("NOKE Connected.");
            // FOBActivity skips the server's MAC check for PAIROPTION "NOKE" and removes the
            // colons itself for the add-lock command
            Intent intentFob = new Intent(NokeFOBActivity.this, FOBActivity.class);
            intentFob.putExtra("NOKEMAC", macAddress);
            intentFob.putExtra("PAIROPTION", "NOKE");
            startActivity(intentFob);
            // Finished so that Back from the pairing screen does not return here.
            finish();
        } else {
            tvMessage.setText("FOB Connected. Please press the NOKE lock first.");
        }
    }
}
