/*
 * Holds the default lock keys as hex strings, the log type codes and the hex conversion helpers
 * that nokedefines also forwards to.
 */
package com.wa.amalgam.nokeSDK;

public class nokeServerDefines {

    // Factory keys of a lock or fob: a 16-byte base and a 12-byte master salt
    public static final String OrigdefaultBaseString = "404e6f6b654465765465616d2d4e534d";
    public static final String OrigdefaultMasterSaltString = "4f70656e2020536573616d65";

    // The keys used for a device that has none stored; FOBActivity swaps a lock's keys in while it pairs
    public static String defaultBaseString = OrigdefaultBaseString;
    public static String defaultMasterSaltString = OrigdefaultMasterSaltString;

    // Log types, bits 9-13 of a log header
    public static final int LOCKED_LogType = 0;
    public static final int ALARM_LogType = 1;
    public static final int MASTER_LogType = 2;
    public static final int QC_LogType = 3;
    public static final int LIMITED_LogType = 4;
    public static final int BUTTON1_LogType = 5;

    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    public static String bytesToHex(byte[] bytes) {
        return bytesToHex(bytes, 0, bytes.length);
    }

    /**
     * Writes two upper-case digits per byte, high nibble first. Masking with 0xFF stops negative
     * bytes from sign-extending, so (byte)0xA5 gives "A5". Offset and length must stay inside the
     * array or the loop throws.
     */
    public static String bytesToHex(byte[] bytes, int offset, int length) {
        char[] hexChars = new char[length * 2];
        for (int j = 0; j < length; j++) {
            int v = bytes[offset + j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    // Two hex digits a byte, either case; an odd last digit is dropped
    public static byte[] hexToBytes(String s) {
        byte[] data = new byte[s.length() / 2];
        for (int i = 0; i < data.length; i++) {
            // For "a5", digit('a') is 10 and digit('5') is 5, so (10 << 4) + 5 = 165, which is
            // stored as byte -91.
            data[i] = (byte) ((Character.digit(s.charAt(2 * i), 16) << 4) + Character.digit(s.charAt(2 * i + 1), 16));
        }
        return data;
    }

    /**
     * Widens a signed byte to 0-255, so -1 becomes 255.
     */
    public static int toUnsigned(byte b) {
        return b & 0xFF;
    }
}
