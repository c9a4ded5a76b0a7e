/*
 * Shows the MAC of a lock that connects and then disconnects from it. A FOB is rejected with a
 * prompt. No commands are sent, so the screen is set up without lock data.
 */
package com.wa.amalgam;

import android.os.Bundle;
import android.widget.TextView;

// Get NOKE MAC: connects to a lock and shows its MAC, to be typed into "Pair FOB using MAC Address"
public class NokeMacActivity extends NokeScreenActivity {
    TextView tvMac;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ShowScreen(R.layout.activity_noke_mac, "Amalgam - Get NOKE MAC", false);
        // tvMac keeps the last MAC shown until another lock connects.
        tvMac = (TextView) findViewById(R.id.tvMac);
    }

    @Override
    protected void NokeConnected(String macAddress) {
        // A name with "2F_" is a FOB; only a lock's MAC is wanted here
        if (!mDevice.name.contains("2F_")) {
            tvMessage.setText("NOKE Connected.");
            tvMac.setText(macAddress);
        } else {
            tvMessage.setText("FOB Connected. Please press the NOKE lock.");
        }
        // The MAC is all this screen needs, so the device is let go at once
        mService.disconnect(mDevice);
    }
}
