/*
 * Each device turns hex command strings into byte frames in a queue and asks the service to write
 * the head of that queue. Connection code records the status bytes that every command is built
 * with.
 */
package com.wa.amalgam.nokeSDK;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

// A Noke lock or fob seen by nokeLockSDKService, with its link, its session status and the frames queued for it
public class Device {

    public String name;
    public String mac;
    public String version;
    public int attempts;
    // 0 disconnected, 2 connecting, 1 connected with its status read
    public int connectionState;
    public BluetoothGatt gatt;
    public BluetoothDevice bluetoothDevice;
    public nokeLockSDKService mService;
    public Context mContext;
    // Frames to write; index 0 is the one in flight
    public List<Packet> TxToLockPackets = new ArrayList<>();
    public byte[] Status;

    public Device(String name, String mac) {
        this.name = name;
        this.mac = mac;
    }

    public void SetStatus(byte[] status) {
        Status = status;
        // Receiving a status is what marks the device as fully connected.
        connectionState = 1;
    }

    public String strStatus() {
        // Commands embed this hex form of the last status received.
        return nokeServerDefines.bytesToHex(Status);
    }

    public void sendCommand(String command) {
        queue(command);
        // A write starts only when the new frame is alone in the queue. If a frame is already in
        // flight (size 2 after adding), the new one waits its turn.
        if (TxToLockPackets.size() == 1) writeCommands();
    }

    public void writeCommands() {
        if (!TxToLockPackets.isEmpty()) mService.writeRXCharacteristic(this);
    }

    // Adds a lock (mac without separators) to this fob; both halves of its key are derived from the lock's limited salt
    public void addLockToFob(String salt, String lockMac, int keyslot) {
        nokeServerSDK serverSdk = new nokeServerSDK(mContext);
        // The two frames carry indexes 0 and 1, and both are queued before the write starts.
        queue(serverSdk.createAddLockOne(mac, strStatus(), 0, lockMac, salt, keyslot));
        queue(serverSdk.createAddLockTwo(mac, strStatus(), 1, salt, lockMac));
        writeCommands();
    }

    // Writes a limited salt into key slot keytype, then shuts the lock down
    public void setLimitedKey(String salt, int keytype) {
        nokeServerSDK serverSdk = new nokeServerSDK(mContext);
        queue(serverSdk.createSetKey(mac, strStatus(), nokedefines.hexToBytes(salt), (byte) keytype, 0));
        // Shutdown is index 1, after the set-key frame's index 0.
        queue(serverSdk.createShutdown(mac, strStatus(), 1));
        writeCommands();
    }

    private void queue(String command) {
        Packet packet = new Packet();
        packet.Data = nokedefines.hexToBytes(command);
        TxToLockPackets.add(packet);
    }
}
