/*
 * Builds encrypted 20-byte command packets for a lock and decrypts and parses the lock's 20-byte
 * replies, keeping per-lock key material in the app's SharedPreferences. Every create method asks
 * getMasterCombinedKey for a key derived from the stored base, the master salt and the lock's
 * status string. It then writes a 4-byte header from that key's type and position and encrypts a
 * 16-byte payload of sequence, command code, parameters and an additive checksum. Building a key
 * also stores the raw base under the status string, which RxDataFromLock later reads back to
 * decrypt the reply for that same status. Key-type replies overwrite the stored base and salts, so
 * later keys are derived from the new values.
 */
package com.wa.amalgam.nokeSDK;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds only a Context; all lasting state lives in one preferences file, so separate instances
 * built with the same Context share the base, salts and cached session keys.
 */
public class nokeServerSDK {

    /**
     * Private and never reassigned in this class, so the pass-through branches in decryptPacket
     * and encryptPacket are not taken with the code shown.
     */
    private static boolean enableEncryption = true;
    /**
     * Every stored value lives in this one file under keys of the form mac+"-base", mac+"-ms",
     * mac+"-ls", the raw status hex (cached combined key) and status+"-base" (the base used for
     * that status).
     */
    private final String PREFS_NAME = "ServerSDKLocks";
    private Context context;

    /**
     * Every getter and setter reopens the preferences through this context, so it must stay usable
     * for the object's lifetime.
     */
    public nokeServerSDK(Context context){
        this.context = context;
    }

    /**
     * Expects incoming as a 4-byte header followed by 16 encrypted bytes. The shift above moves
     * bytes 4..19 down to 0..15; the forward copy reads ahead of where it writes, so the overlap
     * is harmless. If incoming is shorter than 20, copyArray returns -1 and nothing moves.
     * decryptPacket returns the same array it was given, so incoming itself ends up holding the
     * decrypted bytes. Returns 0 for handled types 116 to 124 and 255 for 125 or any unknown first
     * byte.
     */
    public int RxDataFromLock(String macAddress, byte[] incoming, byte[] status){
        //do packet formatting before parsing
        copyArray(incoming,0,incoming,4,16);
        Log.d("SERVER","Data: " + nokedefines.bytesToHex(incoming));
        // The status bytes are turned into hex to find the saved session base. That lookup only
        // hits when this hex text matches exactly the statusHex string an earlier create call
        // passed to getMasterCombinedKey; otherwise the lock's current base is used.
        byte[] packet = decryptPacket(getSessionBase(nokeServerDefines.bytesToHex(status),macAddress),incoming,status);
        Log.d("SERVER","Decrypted Data: " + nokedefines.bytesToHex(packet));
        // packet[0] is a signed byte, so only type codes up to 127 can match these cases.
        switch(packet[0]){
            case 116:
                Log.d("Server:"," Key_ServerType Received");
                parseKeyServerPacket(macAddress,packet);
                return 0;
            case 117:
                parseUnlockServerPacket(macAddress,packet);
                return 0;
            case 118:
                parseLogServerPacket(macAddress,packet);
                return 0;
            case 119:
                Log.d("Server:"," QC_ServerType Recieved");
                parseQCServerPacket(macAddress,packet);
                return 0;
            case 120:
                // Types 120 to 123 only report the new setting found in packet[1]; nothing is
                // stored.
                Log.d("Server:"," Radio_ServerType Recieved Value Changed: " + packet[1]);
                return 0;
            case 121:
                Log.d("Server:"," Sleep_ServerType Recieved Value Changed: " + packet[1]);
                return 0;
            case 122:
                Log.d("Server:"," LongPress_ServerType Recieved Value Changed: " + packet[1]);
                return 0;
            case 123:
                Log.d("Server:"," QcLockout_ServerType Recieved Value Changed: " + packet[1]);
                return 0;
            case 124:
                Log.d("Server:"," Reset_ServerType Recieved");
                return 0;
            // 125 breaks out of the switch instead of returning, so it shares the 255 result with
            // unknown types.
            case 125:
                Log.d("Server:"," EnableFobs_ServerType Recieved");
                break;
            default:
                break;
        }
        return 255;
    }

    /**
     * Only decodes and logs the 20-byte status: bytes 0-1 company code, 2-3 battery, 4-19 a block
     * run through aes_enc_dec with the given base hex. That block's bytes 0-1, 4-9, 10-11 and
     * 12-13 are read as hardware version, MAC, log count and software version. Nothing is returned
     * or stored, so this method has no effect on key derivation.
     */
    private void parseSession(String status,String base){
        // A wrong length is only logged and parsing continues. Any copyArray whose source range
        // runs past the decoded bytes returns -1 and leaves that field zero.
        if(status.length()!=40) {Log.d("SERVER","Session is not correct length");}
        byte[] fullStatus = nokedefines.hexToBytes(status);
        byte[] companyCode = new byte[2];  //copy company code from full status
        copyArray(companyCode,0,fullStatus,0,2);
        Log.d("SERVER","COMPANY CODE IS : " + nokedefines.bytesToHex(companyCode));

        byte[] battery = new byte[2]; //copy battery from full status
        copyArray(battery,0,fullStatus,2,2);
        Log.d("SERVER","BATTERY IS : " + nokedefines.bytesToHex(battery));

        //status part 3
        byte[] session = new byte[16];  //copy the encrypted session from full status
        copyArray(session,0,fullStatus,4,16);

        //decrypt 2nd part of status
        aes.aes_enc_dec(session, nokedefines.hexToBytes(base), (byte)0);
        Log.d("SERVER","DECRYPTED SESSION: " + nokedefines.bytesToHex(session));

        byte[] hardwareVersion = new byte[2]; //copy hardware version from status part 2
        copyArray(hardwareVersion,0,session,0,2);

        byte[] mac = new byte[6];  //copy mac from status part 2
        copyArray(mac,0,session,4,6);

        byte[] logs = new byte[2];  //copy log count from status part 2
        copyArray(logs,0,session,10,2);

        byte[] swVersion = new byte[2]; //copy software version from status part 2
        copyArray(swVersion,0,session,12,2);

        Log.d("SERVER","HARDWARE VERSION IS : " + nokedefines.bytesToHex(hardwareVersion));
        Log.d("SERVER","MAC IS : " + nokedefines.bytesToHex(mac));
        Log.d("SERVER","LOG COUNT IS : " + nokedefines.bytesToHex(logs));
        Log.d("SERVER","SOFTWARE VERSION IS : " + nokedefines.bytesToHex(swVersion));
    }

    /**
     * Reply layout: bytes 1-2 are the log id, little-endian, and bytes 3-6 a 32-bit little-endian
     * header. For example, packet[1..2] = 0x0A 0x01 gives logID 10 + 256*1 = 266.
     */
    private void parseLogServerPacket(String macAddress,byte[] packet){
        int logID = nokeServerDefines.toUnsigned(packet[1]) + 256*nokeServerDefines.toUnsigned(packet[2]);
        String output = "Log: " + nokedefines.bytesToHex(packet);
        Log.d("Server",output);
        //Parse log
        byte[] copy = new byte[4];
        // Bytes are reversed so that the shift loop below, which builds big-endian, yields the
        // little-endian value; packet[3..6] = 03 86 01 00 gives copy 00 01 86 03 and header
        // 0x18603.
        copy[0] = packet[6];
        copy[1] = packet[5];
        copy[2] = packet[4];
        copy[3] = packet[3];
        long header = 0;
        for (byte b : copy) {
            header = (header << 8) + (b & 0xff);
        }
        Log.d("SERVER","HEADER: " + header);
        // log type is stored in bits 9-13 of the header
        long logMessage = (header >> 9) & 0x1f;

        // Fields taken from header: keypos bits 0-7, state bit 8, user id from bit 15 up. Tracing
        // 0x18603 gives keypos 3, state 0x186 & 1 = 0, log type 0xC3 & 0x1f = 3 and user id 3. A
        // log type matching none of the constants prints an empty label.
        Log.d("Server:","Log Message: " +  (logMessage == nokeServerDefines.LOCKED_LogType ? "LOCK LOCKED" :
                (logMessage == nokeServerDefines.ALARM_LogType ? "ALARM" :
                (logMessage == nokeServerDefines.MASTER_LogType ? "MASTER UNLOCK" :
                (logMessage == nokeServerDefines.QC_LogType ? "QUICK-CLICK UNLOCK" :
                (logMessage == nokeServerDefines.LIMITED_LogType ? "LIMITED UNLOCK" :
                (logMessage == nokeServerDefines.BUTTON1_LogType ? "BUTTON1 LOG" : "")))))) + " LogId:" + logID + " Userid: " + ((header >> 15)& 0x3ffff) + " State: " + ((header >> 8)& 0x1) + " Keypos: " + (header & 0xff));

    }

    /**
     * Reads key position, use count, a 3-byte click code and its length from bytes 1-6, the same
     * field order createSetQC writes at payload bytes 2-7. Values are only logged, and bytes above
     * 127 print as negative numbers.
     */
    private void parseQCServerPacket(String macAddress,byte[] packet){
        byte keypos = packet[1];
        byte numberOfUses = packet[2];
        byte[] codeBytes = {packet[3],packet[4],packet[5]};
        byte clickLength = packet[6];
        String output = "QCServerPacket KeyId: " + keypos + " UseCount: " + numberOfUses + " Code: " + nokeServerDefines.bytesToHex(codeBytes) + " Length: " + clickLength;
        Log.d("Server:",output);

    }

    /**
     * Both fields are logged as signed bytes, so values above 127 print as negative numbers;
     * nothing is stored.
     */
    private void parseUnlockServerPacket(String macAddress,byte[] packet){
        byte keyId = packet[1];
        byte state = packet[2];
        String output = "UnlockServerPacket KeyId:" + keyId + " State:" + state;
        Log.d("Server:",output);
    }

    /**
     * packet[1] picks what is replaced: 0 writes half of the stored base, 2 the master salt, 4 the
     * limited salt, and any other value is ignored. New material takes effect on the next
     * derivation for this MAC; combined keys already cached under earlier status strings are not
     * touched here.
     */
    private void parseKeyServerPacket(String macAddress,byte[] packet){
        String output = "KeyServerPacket";
        Log.d("Server:",output);
        //split the data depending on the key id
        switch(packet[1]){
            case 0:
                output = "Base Part:" + packet[2];
                Log.d("Server:",output);
                // The base is rebuilt from two 8-byte halves arriving in separate packets. The
                // current stored hex supplies the half not being replaced, which assumes it holds
                // 32 hex characters.
                String base = nokeServerDefines.bytesToHex(getBase(macAddress));
                String newBase = nokeServerDefines.bytesToHex(packet,3,8);
                // packet[2] equal to 0 replaces the first 16 hex characters (bytes 0-7) and 1
                // replaces the last 16; other values store nothing. base.substring throws if the
                // stored hex is shorter than 16 characters.
                if(packet[2]==0){
                 newBase+=base.substring(16);
                    Log.w("SERVER","SETTING NEW Base");
                    setBase(macAddress,newBase);
                }else if(packet[2]==1){
                 newBase = base.substring(0, 16) + newBase;
                    Log.w("SERVER","SETTING CURRENT Base");
                    setBase(macAddress,newBase);

                }

                break;
            case 2:
                output = "MasterSalt  New Salt received";
                Log.d("Server:",output);
                // The salt is taken from packet bytes starting at index 3 and stored as hex under
                // macAddress+"-ms", replacing the previous salt.
                setMasterSalt(macAddress,nokeServerDefines.bytesToHex(packet,3,12));
                break;
            case 4:
                // packet[2] is only logged as a position; the same single "-ls" entry is
                // overwritten whatever its value.
                output = "LimitedSalt New Salt Position: " + packet[2];
                Log.d("Server:",output);
                setLimitedSalt(macAddress,nokeServerDefines.bytesToHex(packet,3,12));
                break;
        }
    }

    /**
     * Returns the combined key cached under the status hex when it decodes to at least 16 bytes;
     * otherwise it derives a new one. Derivation runs aes_enc_dec with flag 1 on the stored base,
     * passing the zero-padded master salt as the second argument, then adds the status bytes. Both
     * the raw base (status+"-base") and the result (status) are saved, so the same status string
     * later yields the same key and lets RxDataFromLock decrypt the reply.
     */
    private keyObject getMasterCombinedKey(String macAddress,String status){
        byte[] mcKey = getSessionKey(status);  // check if we have the MCK saved
        if(mcKey.length<16) {
            mcKey = getBase(macAddress); // Get the Base
            byte[] salt = getMasterSalt(macAddress); // Get the Master Salt
            byte[] statusBytes = nokeServerDefines.hexToBytes(status); // Convert status to bytes
            // parseSession only logs, and nothing below uses its output.
            parseSession(nokedefines.bytesToHex(statusBytes),nokedefines.bytesToHex(mcKey));
            byte[] Key_IV = new byte[16]; // Setup the IV for AES
            // Saved before aes_enc_dec rewrites mcKey, so the stored session base is the plain
            // base that decryptPacket later combines with the status.
            saveSessionBase(status,nokeServerDefines.bytesToHex(mcKey));
            // Create the IV for AES from the master salt
            for(int i=0;i<salt.length;i++){Key_IV[i]=salt[i];}
            // Bytes after the salt are already zero in a new array; this loop keeps them zero and
            // requires the salt to be no longer than mcKey.
            for(int i=0;i<mcKey.length-salt.length;i++){Key_IV[salt.length+i] = (byte) 0;}
            // After the AES step, each key byte gets the matching status byte added and is
            // truncated to a byte; for example, 0xF0 + 0x20 = 0x110 becomes 0x10. Status must hold
            // at least 16 bytes.
            String output = "Status: " + nokeServerDefines.bytesToHex(statusBytes);
            Log.d("Server",output);
            // Create Master Combined Key
            aes.aes_enc_dec(mcKey, Key_IV, (byte)1);
            // Complete Master Combined Key
            for(int i=0;i<mcKey.length;i++){mcKey[i]= (byte) ((nokeServerDefines.toUnsigned(mcKey[i]))+(nokeServerDefines.toUnsigned(statusBytes[i])));}
            //Save the session key so we can use it in the future
            saveSessionKey(status, nokeServerDefines.bytesToHex(mcKey));
        }
        // createPacketHeader writes keytype 2 and keypos 0 into the header.
        return new keyObject(mcKey,(byte)2,(byte)0);
    }

    /**
     * Produces the hex of a 16-byte key for another lock: that lock's stored base run through
     * aes_enc_dec with flag 1. The second argument is the limited salt, zero-padded, with keypos
     * written at index 12. With a 12-byte salt, index 12 is the first padding byte; a longer salt
     * has that byte overwritten.
     */
    private String getDerivedKey(String limitedSalt,String macAddress,int keypos){
        byte[] lc = getBase(macAddress);
        byte[] salt = nokeServerDefines.hexToBytes(limitedSalt);
        byte[] IV = new byte[16];
        for(int i=0;i<salt.length;i++){IV[i]=salt[i];}
        for(int i=0;i<lc.length-salt.length;i++){IV[salt.length+i] = (byte) 0;}
        IV[12] = (byte)keypos;
        //Derived Key = Encrypt(Base,NonceData)
        aes.aes_enc_dec(lc, IV, (byte)1);
        return nokedefines.bytesToHex(lc);
    }

    /**
     * Same steps as the master path, but without the status addition and without caching: stored
     * base, limited salt zero-padded as the second argument, flag 1. Returned with keytype 4 and
     * keypos 0.
     */
    public keyObject getLimitedCombinedKey(String macAddress){
        //do the same as building a master combined key to get limited combined key
        byte[] base = getBase(macAddress);
        byte[] salt = getLimitedSalt(macAddress);
        byte[] key = new byte[16];
        for(int i=0;i<salt.length;i++){key[i]=salt[i];}
        for(int i=0;i<base.length-salt.length;i++){key[salt.length+i] = (byte) 0;}
        aes.aes_enc_dec(base, key, (byte)1);
        return new keyObject(base, (byte)4,(byte)0);
    }

    /**
     * Falls back to nokeServerDefines.defaultBaseString when the MAC has no stored base, so an
     * unknown MAC still gets a base to derive from.
     */
    private byte[] getBase(String macAddress){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return nokeServerDefines.hexToBytes(settings.getString(macAddress+"-base",nokeServerDefines.defaultBaseString));
    }

    /**
     * apply() writes to disk asynchronously but updates the in-memory preferences at once, so a
     * following getBase in the same process sees the new value.
     */
    public void setBase(String macAddress,String base){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(macAddress+"-base",base);
        editor.apply();
    }

    private byte[] getMasterSalt(String macAddress){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return nokeServerDefines.hexToBytes(settings.getString(macAddress+"-ms", nokeServerDefines.defaultMasterSaltString));
    }

    /**
     * Overwrites the salt used by every later master-key derivation for this MAC. Combined keys
     * already cached under a status string keep the old salt.
     */
    public void setMasterSalt(String macAddress, String salt){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(macAddress+"-ms", salt);
        editor.apply();
    }

    private byte[] getLimitedSalt(String macAddress){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The limited-salt lookup falls back to the same default string as the master salt.
        return nokeServerDefines.hexToBytes(settings.getString(macAddress+"-ls", nokeServerDefines.defaultMasterSaltString));
    }

    /**
     * Replaces the single limited salt read by getLimitedCombinedKey for this MAC.
     */
    public void setLimitedSalt(String macAddress,String salt){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(macAddress+"-ls", salt);
        editor.apply();
    }

    /**
     * Keyed by the raw status string, so each distinct status gets its own cached combined key;
     * this class removes none of these entries.
     */
    private void saveSessionKey(String status, String key){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(status, key);
        editor.apply();
    }

    /**
     * "0" is what gets decoded when no key is cached; getMasterCombinedKey treats any result
     * shorter than 16 bytes as a miss.
     */
    private byte[] getSessionKey(String status){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return nokeServerDefines.hexToBytes(settings.getString(status,"0"));
    }

    private void saveSessionBase(String status, String key){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        Log.d("KEY", "SAVING SESSION KEY TO STATUS: " + status);
        editor.putString(status + "-base", key);
        editor.apply();
    }

    /**
     * Falls back to the lock's current base when no session base was saved for this status.
     * Replies for statuses never used by a create call are therefore decrypted with the current
     * base.
     */
    private byte[] getSessionBase(String status,String macAddress){
        Log.d("KEY", "GETTING SESSION KEY WITH STATUS: " + status);
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return nokeServerDefines.hexToBytes(settings.getString(status + "-base",nokedefines.bytesToHex(getBase(macAddress))));
    }

    /**
     * Copies the first size bytes. If either array is too short it copies nothing and returns -1;
     * callers here ignore the return value, so the destination stays unchanged (zeros for a new
     * array).
     */
    private static int copyArray(byte[] dst, byte[] src, int size) //Input size: Number of bytes
    {
        //Make sure dst and src arrays are large enough
        if (dst.length < size) return -1;
        if (src.length < size) return -1;
        //Copy
        for (int i = 0; i < size; ++i)
        { dst[i] = src[i]; }
        return 0; //success
    }

    /**
     * Offset form that checks both ranges fit before copying anything. Copying runs from low index
     * to high, so a shift toward lower indexes within one array, as in RxDataFromLock, reads each
     * byte before overwriting it.
     */
    private static int copyArray(byte[] dst, int startAt, byte[] src, int srcStartAt, int size) //Input size: Number of bytes
    {
        //Make sure dst and src arrays are large enough
        if (dst.length < (startAt+size)) return -1;
        if (src.length < (srcStartAt+size)) return -1;
        //Copy
        for (int i = 0; i < size; i++)
        { dst[i + startAt] = src[i + srcStartAt]; }
        return 0; //success
    }

    /**
     * No bounds check: a size larger than array.length throws ArrayIndexOutOfBoundsException after
     * clearing the bytes that fit.
     */
    public static void clearArray(byte[] array, int size) //set the first size bytes to 0
    {
        for(int i=0;i<size;i++)
        {array[i] = 0;}
    }

    /**
     * The key is the first 16 bytes of Base with each status byte added modulo 256; for example,
     * base 0x80 plus status 0x90 gives 0x10. Status needs at least 16 bytes. data goes to
     * aes_enc_dec with flag 0 and the same array is returned. A Base shorter than 16 bytes skips
     * the copy, leaving a key made of the status bytes alone.
     */
    public byte[] decryptPacket(byte[] Base, byte[] data, byte[]status){//Key needs to be 16 bytes prior to this call. key+salt+st3
        if(enableEncryption==false){return data;}
        byte[] key = new byte[16]; //data array
        copyArray(key,Base,16);
        Log.d("Server","Aes Key: " + nokedefines.bytesToHex(data));
        for(int i=0;i<key.length;i++){key[i] = (byte) ((nokeServerDefines.toUnsigned(key[i]))+(nokeServerDefines.toUnsigned(status[i])));}
        aes.aes_enc_dec(data, key, (byte)0);
        return data;
    }

    /**
     * Passes data to aes_enc_dec with flag 1 and returns a new 16-byte copy of it, so the caller's
     * data array is changed too. The key is first copied into temp; a Key shorter than 16 bytes
     * leaves temp all zero. With encryption disabled, the input array itself is returned.
     */
    private byte[]encryptPacket(byte[] Key, byte[] data, byte[]status){//Key needs to be 16 bytes prior to this call. key+salt+st3
        byte[] output = new byte[16]; //data array
        if(enableEncryption==false){return data;}
        byte[] temp = new byte[16];
        copyArray(temp,Key,16);
        aes.aes_enc_dec(data,temp,(byte)1);
        copyArray(output,data,16);
        return output;
    }

    /**
     * Packs ppm (always 0 here), keytype masked to 6 bits and lockid into a long, and returns its
     * lowest four bytes big-endian. For the master key, keytype 2 and keypos 0 give 0x0200 and
     * bytes 00 00 02 00. putLong writes only the first 8 of the 64 allocated bytes.
     */
    private byte[] createPacketHeader(byte keytype, byte lockid){
        int ppm = 0;
        long header = 0;
        header += ppm & 0x3f;
        header = (header << 8) + (keytype & 0x3f);
        header = (header << 8) + (lockid & 0xff);
        ByteBuffer bb = ByteBuffer.allocate(64);
        bb.putLong(header);
        byte[] bytes = bb.array();
        //the header is the lower four bytes of the big-endian long
        Log.d("TIME","HEADER BYTES: " + nokedefines.bytesToHex(bytes));
        byte[] output = {bytes[4],bytes[5],bytes[6],bytes[7]};
        Log.w("TAG","HEADER: " + nokedefines.bytesToHex(output));
        return output;
    }

    /**
     * Payload: byte 0 sequence, byte 1 0xa2, bytes 2-5 the low 32 bits of the current Unix
     * seconds, byte 15 the checksum. Every create method shares this frame: 4 header bytes, then
     * the 16 encrypted payload bytes, returned as hex.
     */
    public String createUnlock(String macAddress,String statusHex, int sequence){
        keyObject Key = getMasterCombinedKey(macAddress,statusHex);
        byte[] status = nokeServerDefines.hexToBytes(statusHex);
        byte[] data = new byte[20];
        byte[] packetHeader = createPacketHeader(Key.keytype,Key.keypos);
        for(int i=0;i<packetHeader.length;i++){data[i]=packetHeader[i];}
        byte[] unlockData = new byte[16];
        unlockData[0] = (byte)sequence;
        unlockData[1] = (byte)0xa2;

        //include time in the data
        long tempTime = System.currentTimeMillis()/1000;
        Log.d("TIME","UNIX TIME: " + tempTime);
        ByteBuffer bb = ByteBuffer.allocate(64);
        bb.putLong(tempTime);
        byte[] bytes = bb.array();
        Log.d("TIME","TIME BUFFER: " + nokedefines.bytesToHex(bytes));
        // Seconds are written least significant byte first; for example, 0x12345678 becomes 78 56
        // 34 12 in bytes 2-5.
        unlockData[2] = bytes[7];
        unlockData[3] = bytes[6];
        unlockData[4] = bytes[5];
        unlockData[5] = bytes[4];

        // 8-bit additive checksum over bytes 0-14. The += on a byte truncates implicitly, matching
        // the explicit casts in the other create methods.
        byte calc = 0;
        for(int i=0;i<15;i++){
            calc += unlockData[i];
        }
        unlockData[15] = calc;
        byte[] encData = encryptPacket(Key.key,unlockData,status);
        copyArray(data,4,encData,0,16);
        return nokeServerDefines.bytesToHex(data);
    }

    /**
     * Get-logs command 0xa5 takes no parameters. Checksum example: sequence 5 gives 5 + 0xa5 =
     * 0xAA in byte 15.
     */
    public String createGetLogs(String macAddress,String statusHex,int sequence){
        keyObject Key = getMasterCombinedKey(macAddress,statusHex);
        byte[] status = nokeServerDefines.hexToBytes(statusHex);
        byte[] data = new byte[20];
        byte[] packetHeader = createPacketHeader(Key.keytype,Key.keypos);
        for(int i=0;i<packetHeader.length;i++){data[i]=packetHeader[i];}
        byte[] logData = new byte[16];
        // New arrays are already zero; the other payloads rely on the same default for their
        // unused bytes.
        for(int i=0;i<logData.length;i++){logData[i]=0;}
        logData[0] = (byte)sequence;
        logData[1] = (byte)0xa5;
        byte calc = 0;
        for(int i=0;i<15;i++){
            calc = (byte)(calc + logData[i]);
        }
        logData[15] = calc;
        byte[] encData = encryptPacket(Key.key,logData,status);
        copyArray(data,4,encData,0,16);
        return nokeServerDefines.bytesToHex(data);
    }

    /**
     * Reset command 0xa9: only the sequence and code are set, and every other byte before the
     * checksum is zero.
     */
    public String createReset(String macAddress,String statusHex,int sequence){
        keyObject Key = getMasterCombinedKey(macAddress,statusHex);
        byte[] status = nokeServerDefines.hexToBytes(statusHex);
        byte[] data = new byte[20];
        byte[] packetHeader = createPacketHeader(Key.keytype,Key.keypos);
        for(int i=0;i<packetHeader.length;i++){data[i]=packetHeader[i];}
        byte[] resetData = new byte[16];
        resetData[0] = (byte)sequence;
        resetData[1] = (byte)0xa9;
        byte calc = 0;
        for(int i=0;i<15;i++){
            calc = (byte)(calc + resetData[i]);
        }
        resetData[15] = calc;
        byte[] encData = encryptPacket(Key.key,resetData,status);
        copyArray(data,4,encData,0,16);
        return nokeServerDefines.bytesToHex(data);
    }

    /**
     * Battery command 0xaa uses the same empty-parameter payload as createGetLogs.
     */
    public String createGetBattery(String macAddress, String statusHex, int sequence){
        keyObject Key = getMasterCombinedKey(macAddress,statusHex);
        byte[] status = nokeServerDefines.hexToBytes(statusHex);
        byte[] data = new byte[20];
        byte[] packetHeader = createPacketHeader(Key.keytype,Key.keypos);
        for(int i=0;i<packetHeader.length;i++){data[i]=packetHeader[i];}
        byte[] batteryData = new byte[16];
        batteryData[0] = (byte)sequence;
        batteryData[1] = (byte)0xaa;
        byte calc = 0;
        for(int i=0;i<15;i++){
            calc = (byte)(calc + batteryData[i]);
        }
        batteryData[15] = calc;
        byte[] encData = encryptPacket(Key.key,batteryData,status);
        copyArray(data,4,encData,0,16);
        return nokeServerDefines.bytesToHex(data);
    }

    /**
     * Command 0xab uses the same empty-parameter payload; only the code byte differs from
     * createReset.
     */
    public String createFirmwareUpdate(String macAddress,String statusHex,int sequence){
        keyObject Key = getMasterCombinedKey(macAddress,statusHex);
        byte[] status = nokeServerDefines.hexToBytes(statusHex);
        byte[] data = new byte[20];
        byte[] packetHeader = createPacketHeader(Key.keytype,Key.keypos);
        for(int i=0;i<packetHeader.length;i++){data[i]=packetHeader[i];}
        byte[] fwUpdateData = new byte[16];
        fwUpdateData[0] = (byte)sequence;
        fwUpdateData[1] = (byte)0xab;
        byte calc = 0;
        for(int i=0;i<15;i++){
            calc = (byte)(calc + fwUpdateData[i]);
        }
        fwUpdateData[15] = calc;
        byte[] encData = encryptPacket(Key.key,fwUpdateData,status);
        copyArray(data,4,encData,0,16);
        return nokeServerDefines.bytesToHex(data);
    }

    /**
     * Command 0xac with no parameters; the sequence is truncated to its low byte, so 256 is sent
     * as 0.
     */
    public String createTest(String macAddress,String statusHex,int sequence){
        keyObject Key = getMasterCombinedKey(macAddress,statusHex);
        byte[] status = nokeServerDefines.hexToBytes(statusHex);
        byte[] data = new byte[20];
        byte[] packetHeader = createPacketHeader(Key.keytype,Key.keypos);
        for(int i=0;i<packetHeader.length;i++){data[i]=packetHeader[i];}
        byte[] testData = new byte[16];
        testData[0] = (byte)sequence;
        testData[1] = (byte)0xac;
        byte calc = 0;
        for(int i=0;i<15;i++){
            calc = (byte)(calc + testData[i]);
        }
        testData[15] = calc;
        byte[] encData = encryptPacket(Key.key,testData,status);
        copyArray(data,4,encData,0,16);
        return nokeServerDefines.bytesToHex(data);
    }

    /**
     * Slot is truncated to its low byte at position 2; for example, slot 257 is sent as 1.
     */
    public String createRemoveLimitedSalt(String macAddress,String statusHex,int slot,int sequence){
        keyObject Key = getMasterCombinedKey(macAddress,statusHex);
        byte[] status = nokeServerDefines.hexToBytes(statusHex);
        byte[] data = new byte[20];
        byte[] packetHeader = createPacketHeader(Key.keytype,Key.keypos);
        for(int i=0;i<packetHeader.length;i++){data[i]=packetHeader[i];}
        byte[] removekeyData = new byte[16];
        removekeyData[0] = (byte)sequence;
        removekeyData[1] = (byte)0xa3;
        removekeyData[2] = (byte)slot;
        byte calc = 0;
        for(int i=0;i<15;i++){
            calc = (byte)(calc + removekeyData[i]);
        }
        removekeyData[15] = calc;
        byte[] encData = encryptPacket(Key.key,removekeyData,status);
        copyArray(data,4,encData,0,16);
        return nokeServerDefines.bytesToHex(data);
    }

    /**
     * Same layout as createRemoveLimitedSalt with code 0xa4; only the slot byte varies.
     */
    public String createEnableLimitedSalts(String macAddress,String statusHex,int slot,int sequence){
        keyObject Key = getMasterCombinedKey(macAddress,statusHex);
        byte[] status = nokeServerDefines.hexToBytes(statusHex);
        byte[] data = new byte[20];
        byte[] packetHeader = createPacketHeader(Key.keytype,Key.keypos);
        for(int i=0;i<packetHeader.length;i++){data[i]=packetHeader[i];}
        byte[] enablekeyData = new byte[16];
        enablekeyData[0] = (byte)sequence;
        enablekeyData[1] = (byte)0xa4;
        enablekeyData[2] = (byte)slot;
        byte calc = 0;
        for(int i=0;i<15;i++){
            calc = (byte)(calc + enablekeyData[i]);
        }
        enablekeyData[15] = calc;
        byte[] encData = encryptPacket(Key.key,enablekeyData,status);
        copyArray(data,4,encData,0,16);
        return nokeServerDefines.bytesToHex(data);
    }

    /**
     * Setup command 0xa1: bytes 2-3 are fixed at 0x00 0x01, 4-5 are zero, 6 holds the low byte of
     * state and 7 is fixed at 1.
     */
    public String createSetup(String macAddress,String statusHex, long mac,int state,int sequence){
        keyObject Key = getMasterCombinedKey(macAddress,statusHex);
        byte[] status = nokeServerDefines.hexToBytes(statusHex);
        byte[] data = new byte[20];
        byte[] macPart = {0x0,0x1};
        byte[] packetHeader = createPacketHeader(Key.keytype,Key.keypos);
        for(int i=0;i<packetHeader.length;i++){data[i]=packetHeader[i];}
        byte[] setupData = new byte[16];
        setupData[0] = (byte)sequence;
        setupData[1] = (byte)0xa1;
        setupData[2] = macPart[0];
        setupData[3] = macPart[1];
        setupData[4] = 0x0;
        setupData[5] = 0x0;
        setupData[6] = (byte)state;
        setupData[7] = (byte)0x1;
        byte calc = 0;
        for(int i=0;i<15;i++){
            calc = (byte)(calc + setupData[i]);
        }
        setupData[15] = calc;
        byte[] encData = encryptPacket(Key.key,setupData,status);
        copyArray(data,4,encData,0,16);
        return nokeServerDefines.bytesToHex(data);
    }

    /**
     * keypos's low byte goes in byte 2; the header still carries the master key's position 0, not
     * this keypos.
     */
    public String createGetQC(String macAddress, String statusHex, int keypos, int sequence){
        keyObject Key = getMasterCombinedKey(macAddress,statusHex);
        byte[] status = nokeServerDefines.hexToBytes(statusHex);
        byte[] data = new byte[20];
        byte[] packetHeader = createPacketHeader(Key.keytype,Key.keypos);
        for(int i=0;i<packetHeader.length;i++){data[i]=packetHeader[i];}
        byte[] getData = new byte[16];
        getData[0] = (byte)sequence;
        getData[1] = (byte)0xa7;
        getData[2] = (byte)keypos;
        byte calc = 0;
        for(int i=0;i<15;i++){
            calc = (byte)(calc + getData[i]);
        }
        getData[15] = calc;
        byte[] encData = encryptPacket(Key.key,getData,status);
        copyArray(data,4,encData,0,16);
        return nokeServerDefines.bytesToHex(data);
    }

    /**
     * Encodes clickString one character per click, the first click becoming the most significant
     * bit: '0' adds a 0 bit, any other digit a 1 bit. Tracing "0110": 0 → 0, shifted 0; 1 → 1,
     * shifted 2; 1 → 3, shifted 6; 0 → 6 with no final shift, giving codeBytes 00 00 06. Only 24
     * bits fit, so earlier clicks beyond that are lost, and a non-digit makes parseInt throw.
     */
    public String createSetQC(String macAddress,String statusHex,int keypos,int numOfclicks, String clickString, int sequence){
        keyObject Key = getMasterCombinedKey(macAddress,statusHex);
        byte[] status = nokeServerDefines.hexToBytes(statusHex);
        byte[] data = new byte[20];
        byte[] packetHeader = createPacketHeader(Key.keytype,Key.keypos);
        for(int i=0;i<packetHeader.length;i++){data[i]=packetHeader[i];}


        List<Integer> elements = new ArrayList<Integer>();
        elements.clear();
        // The index advances inside substring(i, ++i), taking exactly one character per pass.
        for (int i=0;i<clickString.length();) {
            elements.add(Integer.parseInt(clickString.substring(i, ++i)));
        }
        long totalBits = 0;
        for(int i=0; i<elements.size();i++)
        {
            // Comparing the text with "0" is the same as testing the parsed value for zero.
            if(elements.get(i).toString().equals("0"))
            {Log.d("SERVER", "SHORT CLICK");}
            else {
                totalBits = totalBits + 1;
            }
            if(i < elements.size()-1){
                totalBits = totalBits<<1;
            }
        }
        Log.d("SERVER", "CODE: " +totalBits);
        byte[] codeBytes = new byte[3];
        // The code is split big-endian, so codeBytes[0] holds bits 16-23.
        codeBytes[2] = (byte)(totalBits  & 0xFF);
        codeBytes[1] = (byte)((totalBits >> 8) & 0xFF);
        codeBytes[0] = (byte)((totalBits >> 16) & 0xFF);

         Log.d("nokeSDK", "THIS IS YOUR QUICK CLICK CODE: " + Arrays.toString(codeBytes));
         byte[] setData = new byte[16];
        setData[0] = (byte) sequence;
        setData[1] = (byte) 0xa6;
        setData[2] = (byte) keypos; //keyid
        // numOfclicks is written where the comment says number of uses; the click count itself
        // goes in byte 7 as the string length, truncated to a byte.
        setData[3] = (byte) numOfclicks;   // Number of uses
        setData[4] = codeBytes[0]; // code
        setData[5] = codeBytes[1];
        setData[6] = codeBytes[2];
        setData[7] = (byte) clickString.length();  // code length
        byte calc = 0;
        for (int i = 0; i < 15; i++) {
            calc = (byte) (calc + setData[i]);
        }
        setData[15] = calc;
        byte[] encData = encryptPacket(Key.key, setData, status);
        copyArray(data, 4, encData, 0, 16);
        return nokeServerDefines.bytesToHex(data);
    }

    /**
     * Command 0xa8 carries keypos's low byte as its only parameter.
     */
    public String createSetQCLockout(String macAddress, String statusHex, int keypos, int sequence){
        keyObject Key = getMasterCombinedKey(macAddress,statusHex);
        byte[] status = nokeServerDefines.hexToBytes(statusHex);
        byte[] data = new byte[20];
        byte[] packetHeader = createPacketHeader(Key.keytype,Key.keypos);
        for(int i=0;i<packetHeader.length;i++){data[i]=packetHeader[i];}
        byte[] getData = new byte[16];
        getData[0] = (byte)sequence;
        getData[1] = (byte)0xa8;
        getData[2] = (byte)keypos;
        byte calc = 0;
        for(int i=0;i<15;i++){
            calc = (byte)(calc + getData[i]);
        }
        getData[15] = calc;
        byte[] encData = encryptPacket(Key.key,getData,status);
        copyArray(data,4,encData,0,16);
        return nokeServerDefines.bytesToHex(data);
    }

    /**
     * Command 0xad carries keypos's low byte as its only parameter, the same layout as
     * createSetQCLockout.
     */
    public String createSetRadioTx(String macAddress, String statusHex, int keypos, int sequence){
        keyObject Key = getMasterCombinedKey(macAddress,statusHex);
        byte[] status = nokeServerDefines.hexToBytes(statusHex);
        byte[] data = new byte[20];
        byte[] packetHeader = createPacketHeader(Key.keytype,Key.keypos);
        for(int i=0;i<packetHeader.length;i++){data[i]=packetHeader[i];}
        byte[] getData = new byte[16];
        getData[0] = (byte)sequence;
        getData[1] = (byte)0xad;
        getData[2] = (byte)keypos;
        byte calc = 0;
        for(int i=0;i<15;i++){
            calc = (byte)(calc + getData[i]);
        }
        getData[15] = calc;
        byte[] encData = encryptPacket(Key.key,getData,status);
        copyArray(data,4,encData,0,16);
        return nokeServerDefines.bytesToHex(data);
    }

    /**
     * Command 0xae with timeout's low byte at position 2, so values above 255 wrap; for example,
     * 300 is sent as 44.
     */
    public String createSetTimeout(String macAddress, String statusHex, int timeout, int sequence){
        keyObject Key = getMasterCombinedKey(macAddress,statusHex);
        byte[] status = nokeServerDefines.hexToBytes(statusHex);
        byte[] data = new byte[20];
        byte[] packetHeader = createPacketHeader(Key.keytype,Key.keypos);
        for(int i=0;i<packetHeader.length;i++){data[i]=packetHeader[i];}
        byte[] getData = new byte[16];
        getData[0] = (byte)sequence;
        getData[1] = (byte)0xae;
        getData[2] = (byte)timeout;
        byte calc = 0;
        for(int i=0;i<15;i++){
            calc = (byte)(calc + getData[i]);
        }
        getData[15] = calc;
        byte[] encData = encryptPacket(Key.key,getData,status);
        copyArray(data,4,encData,0,16);
        return nokeServerDefines.bytesToHex(data);
    }

    /**
     * Command 0xaf with time's low byte at position 2, wrapping the same way as createSetTimeout.
     */
    public String createSetLongPressTime(String macAddress, String statusHex, int time, int sequence){
        keyObject Key = getMasterCombinedKey(macAddress,statusHex);
        byte[] status = nokeServerDefines.hexToBytes(statusHex);
        byte[] data = new byte[20];
        byte[] packetHeader = createPacketHeader(Key.keytype,Key.keypos);
        for(int i=0;i<packetHeader.length;i++){data[i]=packetHeader[i];}
        byte[] getData = new byte[16];
        getData[0] = (byte)sequence;
        getData[1] = (byte)0xaf;
        getData[2] = (byte)time;
        byte calc = 0;
        for(int i=0;i<15;i++){
            calc = (byte)(calc + getData[i]);
        }
        getData[15] = calc;
        byte[] encData = encryptPacket(Key.key,getData,status);
        copyArray(data,4,encData,0,16);
        return nokeServerDefines.bytesToHex(data);


    }

    /**
     * key must hold at least 8 bytes, which fill payload bytes 3-10. If it is longer than 8 it
     * must hold at least 12, and bytes 8-11 fill 11-14; otherwise those stay zero. The keytype
     * parameter goes into byte 2 and is separate from the master key's type in the header.
     */
    public String createSetKey(String macAddress, String statusHex, byte[] key, byte keytype, int sequence){
        keyObject Key = getMasterCombinedKey(macAddress,statusHex);
        byte[] status = nokeServerDefines.hexToBytes(statusHex);
        byte[] data = new byte[20];
        byte[] packetHeader = createPacketHeader(Key.keytype,Key.keypos);
        for(int i=0;i<packetHeader.length;i++){data[i]=packetHeader[i];}
        byte[] getData = new byte[16];
        getData[0] = (byte)sequence;
        getData[1] = (byte)0xb0;
        getData[2] = keytype;
        getData[3] = key[0];
        getData[4] = key[1];
        getData[5] = key[2];
        getData[6] = key[3];
        getData[7] = key[4];
        getData[8] = key[5];
        getData[9] = key[6];
        getData[10] = key[7];
        if(key.length > 8){
            getData[11] = key[8];
            getData[12] = key[9];
            getData[13] = key[10];
            getData[14] = key[11];
        }
        byte calc = 0;
        for(int i=0;i<15;i++){
            calc = (byte)(calc + getData[i]);
        }
        getData[15] = calc;
        byte[] encData = encryptPacket(Key.key,getData,status);
        copyArray(data,4,encData,0,16);
        return nokeServerDefines.bytesToHex(data);
    }

    /**
     * Command 0xa0 with no parameters.
     */
    public String createShutdown(String macAddress, String statusHex, int sequence){
        keyObject Key = getMasterCombinedKey(macAddress,statusHex);
        byte[] status = nokeServerDefines.hexToBytes(statusHex);
        byte[] data = new byte[20];
        byte[] packetHeader = createPacketHeader(Key.keytype,Key.keypos);
        for(int i=0;i<packetHeader.length;i++){data[i]=packetHeader[i];}
        byte[] getData = new byte[16];
        getData[0] = (byte)sequence;
        getData[1] = (byte)0xa0;
        byte calc = 0;
        for(int i=0;i<15;i++){
            calc = (byte)(calc + getData[i]);
        }
        getData[15] = calc;
        byte[] encData = encryptPacket(Key.key,getData,status);
        copyArray(data,4,encData,0,16);
        return nokeServerDefines.bytesToHex(data);
    }

    /**
     * Command 0xb1 with no parameters.
     */
    public String createClearQC(String macAddress, String statusHex, int sequence){
        keyObject Key = getMasterCombinedKey(macAddress,statusHex);
        byte[] status = nokeServerDefines.hexToBytes(statusHex);
        byte[] data = new byte[20];
        byte[] packetHeader = createPacketHeader(Key.keytype,Key.keypos);
        for(int i=0;i<packetHeader.length;i++){data[i]=packetHeader[i];}
        byte[] getData = new byte[16];
        getData[0] = (byte)sequence;
        getData[1] = (byte)0xb1;
        byte calc = 0;
        for(int i=0;i<15;i++){
            calc = (byte)(calc + getData[i]);
        }
        getData[15] = calc;
        byte[] encData = encryptPacket(Key.key,getData,status);
        copyArray(data,4,encData,0,16);
        return nokeServerDefines.bytesToHex(data);
    }

    /**
     * Pairs key bytes with the keytype and keypos that createPacketHeader writes; the fields are
     * package-private and set only by the constructor. As a non-static inner class, each instance
     * holds a reference to its enclosing nokeServerSDK.
     */
    class keyObject{
        byte[] key;
        byte keytype;
        byte keypos;

        keyObject(byte[] Key, byte keyType, byte keyPos){
            key = Key;
            keytype = keyType;
            keypos = keyPos;
        }
    }

    /**
     * First of two packets sending another lock's derived key under command 0xC1: byte 2 is 0,
     * bytes 3-8 the lock's MAC (lockMacAddress must decode to 6 bytes), byte 9 keyslot, bytes
     * 10-14 derived key bytes 0-4. The derived key uses the base stored under lockMacAddress and
     * the given salt.
     */
    String createAddLockOne(String macAddressDefault,String statusHexDefault,int sequence, String lockMacAddress, String salt, int keyslot){
        keyObject Key = getMasterCombinedKey(macAddressDefault,statusHexDefault);
        byte[] status = nokeServerDefines.hexToBytes(statusHexDefault);
        byte[] data = new byte[20];
        byte[] packetHeader = createPacketHeader(Key.keytype,Key.keypos);
        for(int i=0;i<packetHeader.length;i++){data[i]=packetHeader[i];}
        byte[] getData = new byte[16];
        //fill addLock State structure
        byte[] newMac = nokeServerDefines.hexToBytes(lockMacAddress);
        byte[] existingBase = nokeServerDefines.hexToBytes(getDerivedKey(salt, lockMacAddress, 0));//keypos should be set to 0

        getData[0] = (byte) sequence;
        getData[1] = (byte) 0xC1;
        getData[2] = (byte) 0x0;
        getData[3] = newMac[0];
        getData[4] = newMac[1];
        getData[5] = newMac[2];
        getData[6] = newMac[3];
        getData[7] = newMac[4];
        getData[8] = newMac[5];
        getData[9] = (byte) keyslot;
        getData[10] = existingBase[0];
        getData[11] = existingBase[1];
        getData[12] = existingBase[2];
        getData[13] = existingBase[3];
        getData[14] = existingBase[4];

        byte calc = 0;
        for (int i = 0; i < 15; i++) {
            calc = (byte) (calc + getData[i]);
        }
        getData[15] = calc;
        byte[] encData = encryptPacket(Key.key, getData, status);
        copyArray(data, 4, encData, 0, 16);
        return nokeServerDefines.bytesToHex(data);
    }

    /**
     * Second packet, with byte 2 set to 1, carrying derived key bytes 5-15 in payload bytes 3-13;
     * byte 14 stays zero. It recomputes the key, so the salt and the stored base for
     * lockMacAddress must be unchanged since part one for both halves to belong to one key.
     */
    String createAddLockTwo(String macAddressDefault,String statusHexDefault,int sequence,String salt, String lockMacAddress){
        keyObject Key = getMasterCombinedKey(macAddressDefault,statusHexDefault);
        byte[] status = nokeServerDefines.hexToBytes(statusHexDefault);
        byte[] data = new byte[20];
        byte[] packetHeader = createPacketHeader(Key.keytype,Key.keypos);
        for(int i=0;i<packetHeader.length;i++){data[i]=packetHeader[i];}
        byte[] getData = new byte[16];
        //fill addLock State structure
        byte[] existingBase = nokeServerDefines.hexToBytes(getDerivedKey(salt, lockMacAddress, 0));//keypos should be set to 0

        getData[0] = (byte)sequence;
        getData[1] = (byte)0xC1;
        getData[2] = (byte)0x1;
        getData[3] = existingBase[5];
        getData[4] = existingBase[6];
        getData[5] = existingBase[7];
        getData[6] = existingBase[8];
        getData[7] = existingBase[9];
        getData[8] = existingBase[10];
        getData[9] = existingBase[11];
        getData[10] = existingBase[12];
        getData[11] = existingBase[13];
        getData[12] = existingBase[14];
        getData[13] = existingBase[15];

        byte calc = 0;
        for(int i=0;i<15;i++){
            calc = (byte)(calc + getData[i]);
        }
        getData[15] = calc;
        byte[] encData = encryptPacket(Key.key,getData,status);
        copyArray(data,4,encData,0,16);
        return nokeServerDefines.bytesToHex(data);
    }

    /**
     * Command 0xc2 with no parameters.
     */
    public String createClearFob(String macAddress,String statusHex, int sequence){
        keyObject Key = getMasterCombinedKey(macAddress,statusHex);
        byte[] status = nokeServerDefines.hexToBytes(statusHex);
        byte[] data = new byte[20];
        byte[] packetHeader = createPacketHeader(Key.keytype,Key.keypos);
        for(int i=0;i<packetHeader.length;i++){data[i]=packetHeader[i];}
        byte[] getData = new byte[16];
        getData[0] = (byte)sequence;
        getData[1] = (byte)0xc2;
        byte calc = 0;
        for(int i=0;i<15;i++){
            calc = (byte)(calc + getData[i]);
        }
        getData[15] = calc;
        byte[] encData = encryptPacket(Key.key,getData,status);
        copyArray(data,4,encData,0,16);
        return nokeServerDefines.bytesToHex(data);
    }

    /**
     * Fob setup 0xc0: bytes 2-3 are fixed at 0x01 0x00 and bytes 4-7 hold fobID's low 32 bits
     * big-endian. For example, fobID 0x1000000AB sends 00 00 00 AB, dropping the upper bits.
     */
    public String createFobSetup(String macAddress,String statusHex, long mac, long fobID, int sequence){
        keyObject Key = getMasterCombinedKey(macAddress,statusHex);
        byte[] status = nokeServerDefines.hexToBytes(statusHex);
        byte[] data = new byte[20];
        byte[] macPart = {0x1,0x0};
        ByteBuffer bb = ByteBuffer.allocate(64);
        bb.putLong(fobID);
        byte[] fobArray = bb.array();
        byte[] packetHeader = createPacketHeader(Key.keytype,Key.keypos);
        for(int i=0;i<packetHeader.length;i++){data[i]=packetHeader[i];}
        byte[] setupData = new byte[16];
        setupData[0] = (byte)sequence;
        setupData[1] = (byte)0xc0;
        setupData[2] = macPart[0];
        setupData[3] = macPart[1];
        //the fob ID is the lower four bytes of the big-endian long
        setupData[4] = fobArray[4];
        setupData[5] = fobArray[5];
        setupData[6] = fobArray[6];
        setupData[7] = fobArray[7];
        byte calc = 0;
        for(int i=0;i<15;i++){
            calc = (byte)(calc + setupData[i]);
        }
        setupData[15] = calc;
        byte[] encData = encryptPacket(Key.key,setupData,status);
        copyArray(data,4,encData,0,16);
        return nokeServerDefines.bytesToHex(data);
    }

    /**
     * lockmac must decode to at least 6 bytes, which are copied to payload bytes 2-7 under command
     * 0xc3.
     */
    public String createRemoveLock(String macAddress,String statusHex,String lockmac, int sequence){
        keyObject Key = getMasterCombinedKey(macAddress,statusHex);
        byte[] status = nokeServerDefines.hexToBytes(statusHex);
        byte[] data = new byte[20];
        byte[] packetHeader = createPacketHeader(Key.keytype,Key.keypos);
        for(int i=0;i<packetHeader.length;i++){data[i]=packetHeader[i];}
        byte[] macBytes = nokeServerDefines.hexToBytes(lockmac);
        byte[] getData = new byte[16];
        getData[0] = (byte)sequence;
        getData[1] = (byte)0xc3;
        getData[2] = macBytes[0];
        getData[3] = macBytes[1];
        getData[4] = macBytes[2];
        getData[5] = macBytes[3];
        getData[6] = macBytes[4];
        getData[7] = macBytes[5];

        byte calc = 0;
        for(int i=0;i<15;i++){
            calc = (byte)(calc + getData[i]);
        }
        getData[15] = calc;
        byte[] encData = encryptPacket(Key.key,getData,status);
        copyArray(data,4,encData,0,16);
        return nokeServerDefines.bytesToHex(data);
    }

    /**
     * Alternative first packet under command 0xC4: MAC at bytes 2-7, keyslot at 8, zeros at 9-11,
     * derived key bytes 0-2 at 12-14.
     */
    String createNewAddLockOne(String macAddressDefault,String statusHexDefault,int sequence, String lockMacAddress, String salt, int keyslot){
        keyObject Key = getMasterCombinedKey(macAddressDefault,statusHexDefault);
        byte[] status = nokeServerDefines.hexToBytes(statusHexDefault);
        byte[] data = new byte[20];
        byte[] packetHeader = createPacketHeader(Key.keytype,Key.keypos);
        for(int i=0;i<packetHeader.length;i++){data[i]=packetHeader[i];}
        byte[] getData = new byte[16];
        //fill addLock State structure
        byte[] newMac = nokeServerDefines.hexToBytes(lockMacAddress);
        byte[] existingBase = nokeServerDefines.hexToBytes(getDerivedKey(salt, lockMacAddress, 0));//keypos should be set to 0
        byte[] empty = {0,0,0};

        getData[0] = (byte) sequence;
        getData[1] = (byte) 0xC4;
        getData[2] = newMac[0];
        getData[3] = newMac[1];
        getData[4] = newMac[2];
        getData[5] = newMac[3];
        getData[6] = newMac[4];
        getData[7] = newMac[5];
        getData[8] = (byte) keyslot;
        getData[9] = empty[0];
        getData[10] = empty[1];
        getData[11] = empty[2];
        getData[12] = existingBase[0];
        getData[13] = existingBase[1];
        getData[14] = existingBase[2];

        byte calc = 0;
        for (int i = 0; i < 15; i++) {
            calc = (byte) (calc + getData[i]);
        }
        getData[15] = calc;
        byte[] encData = encryptPacket(Key.key, getData, status);
        copyArray(data, 4, encData, 0, 16);
        return nokeServerDefines.bytesToHex(data);
    }

    /**
     * Companion packet under 0xC5 carrying derived key bytes 3-15 in payload bytes 2-14, so the
     * two packets together hold all 16 bytes. Like createAddLockTwo, it recomputes the key and
     * needs the same salt and stored base.
     */
    String createNewAddLockTwo(String macAddressDefault,String statusHexDefault,int sequence,String salt, String lockMacAddress){
        keyObject Key = getMasterCombinedKey(macAddressDefault,statusHexDefault);
        byte[] status = nokeServerDefines.hexToBytes(statusHexDefault);
        byte[] data = new byte[20];
        byte[] packetHeader = createPacketHeader(Key.keytype,Key.keypos);
        for(int i=0;i<packetHeader.length;i++){data[i]=packetHeader[i];}
        byte[] getData = new byte[16];
        //fill addLock State structure
        byte[] existingBase = nokeServerDefines.hexToBytes(getDerivedKey(salt, lockMacAddress, 0));//keypos should be set to 0

        getData[0] = (byte)sequence;
        getData[1] = (byte)0xC5;
        getData[2] = existingBase[3];
        getData[3] = existingBase[4];
        getData[4] = existingBase[5];
        getData[5] = existingBase[6];
        getData[6] = existingBase[7];
        getData[7] = existingBase[8];
        getData[8] = existingBase[9];
        getData[9] = existingBase[10];
        getData[10] = existingBase[11];
        getData[11] = existingBase[12];
        getData[12] = existingBase[13];
        getData[13] = existingBase[14];
        getData[14] = existingBase[15];

        byte calc = 0;
        for(int i=0;i<15;i++){
            calc = (byte)(calc + getData[i]);
        }
        getData[15] = calc;
        byte[] encData = encryptPacket(Key.key,getData,status);
        copyArray(data,4,encData,0,16);
        return nokeServerDefines.bytesToHex(data);
    }
}
