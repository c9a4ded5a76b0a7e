/*
 * Connects to a NOKE device of the requested kind, lock or FOB, and sends it a firmware-update
 * command. A lock first has its keys fetched from the server and stored; a FOB is sent the command
 * directly. The device's 0x60 answer to that command ends the session with a disconnect, and any
 * other answer is shown as an error.
 */
package com.wa.amalgam;

import android.os.Bundle;

import com.wa.amalgam.nokeSDK.Device;

import org.json.JSONObject;

// Firmware update: asks a lock or a FOB (FIRMWAREREQUEST "LOCK" / "FOB") to enter update mode
public class FirmwareActivity extends NokeScreenActivity {
    String strRequest = "LOCK";
    boolean firmwareSent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        // A missing bundle, or any value other than "FOB", leaves the default lock mode.
        if (bundle != null && "FOB".equals(bundle.getString("FIRMWAREREQUEST"))) {
            strRequest = "FOB";
        }
        ShowScreen(R.layout.activity_firmware, strRequest.equals("FOB") ? "Amalgam - FOB Firmware Update" : "Amalgam - Lock Firmware Update", true);
    }

    private void SendFirmwareUpdate() {
        // Set before sending, so only an answer that arrives after this command is taken as the
        // update having started.
        firmwareSent = true;
        mDevice.sendCommand(serverSdk.createFirmwareUpdate(mDevice.mac, mDevice.strStatus(), 0));
    }

    @Override
    protected String ConnectingText() {
        return strRequest.equals("FOB") ? "FOB pressed. Connecting..." : super.ConnectingText();
    }

    @Override
    protected void NokeConnected(String macAddress) {
        // A name with "2F_" is a FOB; the device must be the kind asked for
        boolean isFob = mDevice.name.contains("2F_");
        // A device of the wrong kind is dropped at once, and the user is told which one to press.
        if (isFob != strRequest.equals("FOB")) {
            tvMessage.setText(isFob ? "FOB Connected. Please press the NOKE lock." : "NOKE Connected. Please press the FOB.");
            mService.disconnect(mDevice);
        } else if (isFob) {
            // A FOB is addressed with the keys this phone holds for it, or the defaults
            tvMessage.setText("FOB Connected.");
            SendFirmwareUpdate();
        } else {
            tvMessage.setText("NOKE Connected.");
            FetchKeys(macAddress);
        }
    }

    // Stores the lock's keys from the server under its MAC, as the sibling screens do
    @Override
    protected void KeysFetched(String mac, JSONObject keys) {
        SetKeys(mac, keys);
        SendFirmwareUpdate();
    }

    @Override
    protected void NokeAnswered(Device lock, byte opcode) {
        if (opcode == (byte) 0x60) {
            // The device has entered update mode; nothing more is sent to it
            if (firmwareSent) {
                // Cleared so that a second 0x60 from the same session cannot repeat the message or
                // the disconnect.
                firmwareSent = false;
                tvMessage.setText("Firmware update started.");
                mService.disconnect(lock);
            }
        } else {
            showError(opcode);
        }
    }
}
