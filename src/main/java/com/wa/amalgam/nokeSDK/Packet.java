/*
 * Carries the bytes of one frame in a public array.
 */
package com.wa.amalgam.nokeSDK;

// One 20-byte frame for the lock's RX characteristic: a 4-byte header and a 16-byte encrypted block
public class Packet {
    public byte[] Data;
}
