/*
 * Collects the lock's Bluetooth UUIDs and small byte helpers; the hex conversions forward to
 * nokeServerDefines, so both classes share one implementation.
 */
package com.wa.amalgam.nokeSDK;

import java.util.UUID;

public class nokedefines {

    // The lock's GATT service and its characteristics: RX takes commands, TX notifies replies, STATE holds the session
    public static final UUID RX_SERVICE_UUID = UUID.fromString("1bc50001-0200-d29e-e511-446c609db825");
    public static final UUID RX_CHAR_UUID = UUID.fromString("1bc50002-0200-d29e-e511-446c609db825");
    public static final UUID TX_CHAR_UUID = UUID.fromString("1bc50003-0200-d29e-e511-446c609db825");
    public static final UUID STATE_CHAR_UUID = UUID.fromString("1bc50004-0200-d29e-e511-446c609db825");
    /**
     * The standard Bluetooth Client Characteristic Configuration descriptor UUID, which controls
     * notifications on a characteristic.
     */
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Quick-click uses: unlimited
    public static final int QCFULL = 255;

    public static String bytesToHex(byte[] bytes) {
        return nokeServerDefines.bytesToHex(bytes);
    }

    public static byte[] hexToBytes(String s) {
        return nokeServerDefines.hexToBytes(s);
    }

    public static int copyArray(byte[] dst, int startAt, byte[] src, int srcStartAt, int size) {
        // Checks both ranges first and returns -1 without copying if either would overrun. A
        // return of 0 means the copy was made. Example: dst of 20, startAt 4, size 16 passes
        // because 20 >= 20.
        if (dst.length < (startAt + size) || src.length < (srcStartAt + size)) return -1;
        System.arraycopy(src, srcStartAt, dst, startAt, size);
        return 0;
    }
}
