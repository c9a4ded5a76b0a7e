/*
 * Once a lock connects, its keys are fetched from the server; if they are usable, four set-key
 * frames are queued and written, and the lock's 0x60 answers are counted. The fourth answer stores
 * the server's keys under the lock's MAC, shuts the lock down and shows a dialog. A 0x61 during
 * writing clears the queue and disconnects. The str fields hold the fetched keys from KeysFetched
 * until that final answer.
 */
package com.wa.amalgam;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.wa.amalgam.nokeSDK.Device;
import com.wa.amalgam.nokeSDK.Packet;
import com.wa.amalgam.nokeSDK.nokeServerDefines;
import com.wa.amalgam.nokeSDK.nokedefines;

import org.json.JSONObject;

// Setup Key: writes the keys the server holds for a lock into a lock still on its factory keys
public class NokeNewKeyActivity extends NokeScreenActivity {
    private AlertDialog mDialog;
    String strConnectedNokeMAC = "";
    String strBaseKey = "";
    String strMasterSaltKey = "";
    String strLimitedSalt = "";
    boolean writeKeys = false;
    /**
     * Counts 0x60 answers to the set-key frames; it means something only while writeKeys is true.
     */
    int keysWritten = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ShowScreen(R.layout.activity_noke_new_key, "Amalgam - Setup Key", true);
    }

    // Queues the server's keys as set-key frames: base halves in slots 0 and 1, master salt 2,
    // limited salt 4. They are built under the factory keys the new lock still holds.
    private void WriteKeysToNoke() {
        // Overwrites any keys stored for this MAC; until the fourth answer arrives, the stored
        // keys are the factory ones.
        SetSharedPref(nokeServerDefines.OrigdefaultBaseString, nokeServerDefines.OrigdefaultMasterSaltString, nokeServerDefines.OrigdefaultMasterSaltString);

        // The base key is split after its 16th character: 32 hex characters become characters 0–15
        // for slot 0 and 16–31 for slot 1. A base shorter than 16 characters throws here.
        String[] keys = {strBaseKey.substring(0, 16), strBaseKey.substring(16), strMasterSaltKey, strLimitedSalt};
        byte[] slots = {0x00, 0x01, 0x02, 0x04};
        for (int i = 0; i < keys.length; i++) {
            Packet p = new Packet();
            // The last argument is the frame's index, 0 to 3, in the same order as the arrays.
            p.Data = nokedefines.hexToBytes(serverSdk.createSetKey(mDevice.mac, mDevice.strStatus(), nokedefines.hexToBytes(keys[i]), slots[i], i));
            mDevice.TxToLockPackets.add(p);
        }
        // The counter is reset before writing starts, so answers from an earlier run cannot count
        // toward this one.
        keysWritten = 0;
        writeKeys = true;
        mDevice.writeCommands();
    }

    // Keeps the keys under the lock's MAC (colons), where later commands read them
    private void SetSharedPref(String Base, String Master, String Limited) {
        serverSdk.setBase(strConnectedNokeMAC, Base);
        serverSdk.setMasterSalt(strConnectedNokeMAC, Master);
        serverSdk.setLimitedSalt(strConnectedNokeMAC, Limited);
    }

    private boolean ReadKeys(JSONObject keys) {
        try {
            // A non-SUCCESS status, a missing field or a null keys object (a failed fetch) all end
            // in the catch or fall through, returning false.
            if (keys.getString("Status").equals("SUCCESS")) {
                strBaseKey = keys.getString("BaseKey");
                strMasterSaltKey = keys.getString("MasterSaltKey");
                strLimitedSalt = keys.getString("LimitedSaltKey");
                return true;
            }
        } catch (Exception ex) {
        }
        return false;
    }

    @Override
    protected void NokeConnected(String macAddress) {
        if (!mDevice.name.contains("2F_")) {
            tvMessage.setText("NOKE Connected.");
            // Saved because SetSharedPref later stores the keys under this MAC.
            strConnectedNokeMAC = macAddress;
            FetchKeys(macAddress);
        }
    }

    @Override
    protected void KeysFetched(String mac, JSONObject keys) {
        if (ReadKeys(keys)) {
            tvMessage.setText("Writing keys...");
            WriteKeysToNoke();
        } else {
            tvMessage.setText("No keys found for this NOKE.");
            mService.disconnect(mDevice);
        }
    }

    @Override
    protected void NokeAnswered(Device lock, byte opcode) {
        switch (opcode) {
            case (byte) 0x60:
                // Each set-key frame is answered once; after the last the keys are kept
                // and the lock is shut down
                if (writeKeys && ++keysWritten == 4) {
                    writeKeys = false;
                    SetSharedPref(strBaseKey, strMasterSaltKey, strLimitedSalt);
                    // The shutdown frame takes index 4, after the four set-key frames.
                    lock.sendCommand(serverSdk.createShutdown(lock.mac, lock.strStatus(), 4));

                    AlertDialog.Builder builder = new AlertDialog.Builder(NokeNewKeyActivity.this);
                    builder.setMessage("NOKE keys updated.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            tvMessage.setText("NOKE Disconnected");
                        }
                    });
                    mDialog = builder.create();
                    mDialog.show();
                    mDialog.setCanceledOnTouchOutside(false);
                    clsWarehouse.Beep(getApplicationContext());
                }
                break;
            case (byte) 0x61:
                // Not on factory keys (already set up): nothing more is sent
                showError(opcode);
                if (writeKeys) {
                    writeKeys = false;
                    // Dropping the queued frames keeps the remaining set-key frames from being
                    // sent.
                    lock.TxToLockPackets.clear();
                    mService.disconnect(lock);
                }
                break;
            case (byte) 0x64:
                // The shutdown's answer is only logged.
                Log.d(TAG, "SHUTDOWN");
                break;
            case (byte) 0x65:
            case (byte) 0xFF:
                showError(opcode);
                break;
        }
    }
}
