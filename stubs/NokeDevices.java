/*
 * Stand-in for a Noke lock and a Noke fob. These are devices, not rebuilt: this is a plain
 * replacement under Robolectric's Bluetooth shadows, written from what the app's own nokeSDK sends
 * and reads, so that the Noke screens have something to scan, connect to and command.
 *
 * What it does, as a device does:
 * - advertise(): the shackle (or the fob's button) is pressed; every LE scan the app has running
 *   (BluetoothAdapter.startLeScan) hears its name and scan record, then the main looper is idled so
 *   the app's GATT chain runs (connect, discover, read STATE, enable TX, NOKE_CONNECTED).
 * - On each connection it serves a fresh 20-byte STATE: company code, battery, then its session
 *   (hardware version, MAC at 4..9, log count, software version, random nonce) encrypted with its
 *   base key, and derives the session key from its keys as nokeServerSDK.getMasterCombinedKey does.
 * - Each frame written on RX is decrypted with that key and checked (key type, checksum, opcode);
 *   it answers on TX: 0x51 0x60 done, 0x61 wrong key, 0x62 unknown command, 0x65 bad data, and
 *   0x51 0x64 after a shutdown (a0), then drops the link. A set key (b0) is also reported with a
 *   0x50 key report. New keys take effect from the next connection.
 * - A lock keeps what it is given: keys (b0), quick-click code (a6), unlocks (a2), firmware requests
 *   (ab). A fob keeps keys (b0) and the locks added to it (c1 part 0 and 1).
 *
 * Use (Bluetooth on: shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true); the screens
 * bind nokeLockSDKService, so run with the system property robolectric.bindRealServices=true):
 *   NokeDevices lock = NokeDevices.lock("C8:4B:87:65:B4:AA");            // on factory keys
 *   NokeDevices lock = NokeDevices.lock(mac).keys(base, masterSalt, limitedSalt); // set up
 *   NokeDevices fob  = NokeDevices.fob("F1:F2:F3:F4:F5:F6");              // name "NOKE2F_…"
 *   lock.advertise();    // true when a scan heard it
 *   lock.connected(); lock.lastAnswer(); lock.quickClick(); lock.quickClickUses(); lock.unlocks(); lock.firmwareRequests();
 *   lock.base(); lock.masterSalt(); lock.limitedSalt();   // hex, upper case
 *   fob.opens(lock);     // the fob holds the key the lock derives from its base and limited salt
 */
package stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.wa.amalgam.nokeSDK.aes;
import com.wa.amalgam.nokeSDK.nokeServerDefines;
import com.wa.amalgam.nokeSDK.nokedefines;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import static org.robolectric.Shadows.shadowOf;

public final class NokeDevices {

    private static final byte[] COMPANY = {(byte) 0xFF, (byte) 0xFF}, BATTERY = {0x0B, (byte) 0xB8};
    private static final Random NONCE = new Random();

    private final String mac, name;
    private final boolean fob;
    private final BluetoothDevice device;
    private byte[] base = hex(nokeServerDefines.OrigdefaultBaseString);
    private byte[] masterSalt = hex(nokeServerDefines.OrigdefaultMasterSaltString);
    private byte[] limitedSalt = hex(nokeServerDefines.OrigdefaultMasterSaltString);
    private String quickClick;
    private int quickClickUses;
    private int unlocks, firmwareRequests, lastAnswer = -1;
    private final Map<String, byte[]> lockKeys = new HashMap<>();   // fob: lock MAC (12 hex) -> key
    private byte[] addingMac, addingKey;

    // The live link, null when none
    private BluetoothGatt gatt;
    private ShadowBluetoothGatt link;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic tx;
    private byte[] status, sessionBase, sessionKey;

    /** A lock on factory keys, advertised as "NOKE3P_" and the MAC's last four digits. */
    public static NokeDevices lock(String mac) {
        return new NokeDevices(mac, "NOKE3P_", false);
    }

    /** A fob on factory keys, advertised as "NOKE2F_…" (the app takes "2F_" for a fob). */
    public static NokeDevices fob(String mac) {
        return new NokeDevices(mac, "NOKE2F_", true);
    }

    private NokeDevices(String mac, String prefix, boolean fob) {
        this.mac = mac.toUpperCase();
        this.name = prefix + this.mac.replace(":", "").substring(8);
        this.fob = fob;
        device = ShadowBluetoothDevice.newInstance(this.mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connecting);
    }

    /** The keys it holds now (hex): a lock or fob that has been set up. */
    public NokeDevices keys(String base, String masterSalt, String limitedSalt) {
        this.base = hex(base);
        this.masterSalt = hex(masterSalt);
        this.limitedSalt = hex(limitedSalt);
        return this;
    }

    /** Pressed: every running LE scan hears it. False when no scan is running. */
    public boolean advertise() {
        List<BluetoothAdapter.LeScanCallback> scans =
                new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks());
        for (BluetoothAdapter.LeScanCallback scan : scans) {
            scan.onLeScan(device, -60, scanRecord());
        }
        shadowOf(Looper.getMainLooper()).idle();
        return !scans.isEmpty();
    }

    public boolean connected() {
        return gatt != null;
    }

    /** The last 0x51 answer code it sent (0x60 done, 0x61 wrong key, ...), or -1. */
    public int lastAnswer() {
        return lastAnswer;
    }

    public String quickClick() {
        return quickClick;
    }

    public int quickClickUses() {
        return quickClickUses;
    }

    public int unlocks() {
        return unlocks;
    }

    public int firmwareRequests() {
        return firmwareRequests;
    }

    public String base() {
        return nokeServerDefines.bytesToHex(base);
    }

    public String masterSalt() {
        return nokeServerDefines.bytesToHex(masterSalt);
    }

    public String limitedSalt() {
        return nokeServerDefines.bytesToHex(limitedSalt);
    }

    /** A fob opens a lock when it holds the key the lock derives from its base and limited salt (slot 0). */
    public boolean opens(NokeDevices lock) {
        byte[] key = new byte[16];
        System.arraycopy(lock.limitedSalt, 0, key, 0, 12);
        byte[] derived = lock.base.clone();
        aes.aes_enc_dec(derived, key, (byte) 1);
        return Arrays.equals(derived, lockKeys.get(lock.mac.replace(":", "")));
    }

    // Flags AD, then manufacturer data (company, setup flag, version 1.5) at bytes 7..9, then the name
    private byte[] scanRecord() {
        byte[] n = name.getBytes();
        byte[] r = new byte[10 + 2 + n.length];
        byte[] head = {2, 0x01, 0x06, 6, (byte) 0xFF, COMPANY[1], COMPANY[0],
                (byte) (Arrays.equals(base, hex(nokeServerDefines.OrigdefaultBaseString)) ? 0 : 1), 1, 5};
        System.arraycopy(head, 0, r, 0, 10);
        r[10] = (byte) (n.length + 1);
        r[11] = 0x09;
        System.arraycopy(n, 0, r, 12, n.length);
        return r;
    }

    // connectGatt: serve the service with a fresh session, then come up on the main looper
    private void connecting(BluetoothGatt newGatt) {
        BluetoothGattService service = new BluetoothGattService(nokedefines.RX_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(nokedefines.RX_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic txChar = new BluetoothGattCharacteristic(nokedefines.TX_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        txChar.addDescriptor(new BluetoothGattDescriptor(nokedefines.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic state = new BluetoothGattCharacteristic(nokedefines.STATE_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(rx);
        service.addCharacteristic(txChar);
        service.addCharacteristic(state);

        gatt = newGatt;
        link = shadowOf(newGatt);
        tx = txChar;
        status = newStatus();
        state.setValue(status);
        sessionBase = base.clone();
        sessionKey = masterCombinedKey();
        link.addDiscoverableService(service);
        link.allowCharacteristicNotification(txChar);
        app = link.getGattCallback();
        link.setGattCallback(new Relay(app));
        final ShadowBluetoothGatt up = link;
        post(() -> up.notifyConnection(mac));
    }

    // Session: hardware version, MAC, log count, software version, nonce; encrypted with the base key
    private byte[] newStatus() {
        byte[] session = new byte[16];
        NONCE.nextBytes(session);
        session[0] = (byte) (fob ? 2 : 3);
        session[1] = 0;
        System.arraycopy(hex(mac.replace(":", "")), 0, session, 4, 6);
        session[10] = 0;
        session[11] = 0;
        session[12] = 3;
        session[13] = 2;
        aes.aes_enc_dec(session, base.clone(), (byte) 1);
        byte[] s = new byte[20];
        System.arraycopy(COMPANY, 0, s, 0, 2);
        System.arraycopy(BATTERY, 0, s, 2, 2);
        System.arraycopy(session, 0, s, 4, 16);
        return s;
    }

    // As the app derives it: Encrypt(base, key = masterSalt || 0000), plus the status byte by byte
    private byte[] masterCombinedKey() {
        byte[] key = new byte[16];
        System.arraycopy(masterSalt, 0, key, 0, 12);
        byte[] mc = base.clone();
        aes.aes_enc_dec(mc, key, (byte) 1);
        for (int i = 0; i < 16; i++) mc[i] = (byte) (mc[i] + status[i]);
        return mc;
    }

    // One frame written on RX: 4-byte header (key type 2 = master), 16 bytes under the session key
    private void take(BluetoothGatt from, byte[] frame) {
        if (from != gatt) return;
        if (frame == null || frame.length != 20) {
            answer(0, 0x65, false);
            return;
        }
        byte[] p = Arrays.copyOfRange(frame, 4, 20);
        aes.aes_enc_dec(p, sessionKey.clone(), (byte) 0);
        byte sum = 0;
        for (int i = 0; i < 15; i++) sum += p[i];
        if (frame[2] != 2 || sum != p[15]) {
            answer(0, 0x61, false);
            return;
        }
        int seq = p[0];
        switch (p[1] & 0xFF) {
            case 0xA0:                  // shutdown
                answer(seq, 0x64, true);
                return;
            case 0xA2:                  // unlock
                if (fob) break;
                unlocks++;
                answer(seq, 0x60, false);
                return;
            case 0xA6:                  // set quick-click: uses, 24-bit code, length
                if (fob) break;
                int code = ((p[4] & 0xFF) << 16) | ((p[5] & 0xFF) << 8) | (p[6] & 0xFF);
                StringBuilder clicks = new StringBuilder();
                for (int i = p[7] - 1; i >= 0; i--) clicks.append((code >> i) & 1);
                quickClick = clicks.toString();
                quickClickUses = p[3] & 0xFF;
                answer(seq, 0x60, false);
                return;
            case 0xAB:                  // firmware update
                firmwareRequests++;
                answer(seq, 0x60, false);
                return;
            case 0xB0:                  // set key: 0/1 base halves, 2 master salt, 4 limited salt
                if (!setKey(p)) {
                    answer(seq, 0x65, false);
                    return;
                }
                answer(seq, 0x60, false);
                return;
            case 0xC1:                  // add a lock to a fob: part 0 MAC, slot, key[0..4]; part 1 key[5..15]
                if (!fob) break;
                if (p[2] == 0) {
                    addingMac = Arrays.copyOfRange(p, 3, 9);
                    addingKey = new byte[16];
                    System.arraycopy(p, 10, addingKey, 0, 5);
                } else if (addingMac != null) {
                    System.arraycopy(p, 3, addingKey, 5, 11);
                    lockKeys.put(nokeServerDefines.bytesToHex(addingMac), addingKey);
                    addingMac = null;
                }
                answer(seq, 0x60, false);
                return;
            default:
                break;
        }
        answer(seq, 0x62, false);
    }

    private boolean setKey(byte[] p) {
        int type = p[2];
        if (type == 0 || type == 1) {
            System.arraycopy(p, 3, base, type * 8, 8);
            report(0, type, Arrays.copyOfRange(p, 3, 11));
        } else if (type == 2 || type == 4) {
            System.arraycopy(p, 3, type == 2 ? masterSalt : limitedSalt, 0, 12);
            report(type, 0, Arrays.copyOfRange(p, 3, 15));
        } else {
            return false;
        }
        return true;
    }

    // 0x50 key report: [116, key id, part, key...] under (session base + status)
    private void report(int keyId, int part, byte[] key) {
        byte[] plain = new byte[16];
        plain[0] = 116;
        plain[1] = (byte) keyId;
        plain[2] = (byte) part;
        System.arraycopy(key, 0, plain, 3, key.length);
        byte[] k = new byte[16];
        for (int i = 0; i < 16; i++) k[i] = (byte) (sessionBase[i] + status[i]);
        aes.aes_enc_dec(plain, k, (byte) 1);
        byte[] packet = new byte[20];
        packet[0] = 0x50;
        System.arraycopy(plain, 0, packet, 4, 16);
        notifyApp(packet, false);
    }

    private void answer(int seq, int code, boolean shutdown) {
        lastAnswer = code;
        byte[] packet = new byte[20];
        packet[0] = 0x51;
        packet[1] = (byte) code;
        packet[2] = (byte) seq;
        notifyApp(packet, shutdown);
    }

    // A notification on TX, delivered on the main looper; after a shutdown the lock drops the link
    private void notifyApp(final byte[] packet, final boolean thenDrop) {
        final BluetoothGatt to = gatt;
        final ShadowBluetoothGatt on = link;
        post(() -> {
            if (to != gatt) return;
            tx.setValue(packet);
            app.onCharacteristicChanged(to, tx);
            if (thenDrop) post(() -> on.notifyDisconnection(mac));
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static byte[] hex(String s) {
        return nokeServerDefines.hexToBytes(s);
    }

    // Passes every GATT event on to the app's callback and takes the frames written on RX
    private final class Relay extends BluetoothGattCallback {
        private final BluetoothGattCallback to;

        Relay(BluetoothGattCallback to) {
            this.to = to;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && g == gatt) gatt = null;
            to.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            to.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            to.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            to.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            final byte[] frame = c.getValue() == null ? null : c.getValue().clone();
            to.onCharacteristicWrite(g, c, status);
            if (nokedefines.RX_CHAR_UUID.equals(c.getUuid())) post(() -> take(g, frame));
        }
    }
}
