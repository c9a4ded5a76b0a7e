/*
 * Runs as a bound Android service that scans for Bluetooth LE peripherals, opens GATT connections
 * to matching lock devices, and relays their traffic to the app through local broadcasts. Scanning
 * is a repeating cycle: startBackgroundBLEScan scans for 4 seconds, then stopBackgroundBLEScan
 * pauses for bluetoothDelay and starts the next window while backgroundScanning stays set. Each
 * scan hit is turned into a version string and handed to connectToDevice, which ends the current
 * scan window and connects through the shared mGattCallback. That callback walks a fixed chain:
 * connect, discover services, read the state characteristic, enable TX notifications, then
 * broadcast NOKE_CONNECTED once the descriptor write returns. Per-device state (gatt handle, retry
 * attempts, connectionState, outgoing packet queue) lives on the Device objects in nokeDevices,
 * keyed by MAC address.
 */
package com.wa.amalgam.nokeSDK;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Service for managing connection and data communication with Noke devices via BLE
public class nokeLockSDKService extends Service {
    private final static String TAG = nokeLockSDKService.class.getSimpleName();

    /**
     * Action strings for the local broadcasts below; receivers register for them with
     * LocalBroadcastManager in this app's process.
     */
    public final static String NOKE_CONNECTING = "nokeLockSDKService.NOKE_CONNECTING";
    public final static String NOKE_CONNECTED = "nokeLockSDKService.NOKE_CONNECTED";
    public final static String NOKE_DISCONNECTED = "nokeLockSDKService.NOKE_DISCONNECTED";

    public final static String ACTION_GATT_SERVICES_DISCOVERED = "nokeLockSDKService.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "nokeLockSDKService.ACTION_DATA_AVAILABLE";
    public final static String RECEIVED_SERVER_DATA = "nokeLockSDKService.RECEIVED_SERVER_DATA";
    public final static String RECEIVED_APP_DATA = "nokeLockSDKService.RECEIVED_APP_DATA";

    /**
     * Sent without a MAC extra, so a receiver cannot tell from the intent which device was
     * rejected.
     */
    public final static String INVALID_NOKE_DEVICE = "nokeLockSDKService.INVALID_NOKE_DEVICE";
    public final static String BLUETOOTH_GATT_ERROR = "nokeLockSDKService.BLUETOOTH_GATT_ERROR";

    /**
     * Intent extra keys: EXTRA_DATA carries a byte array and MAC_ADDRESS carries the device
     * address string.
     */
    public final static String EXTRA_DATA = "nokeLockSDKService.EXTRA_DATA";
    public final static String MAC_ADDRESS = "nokeLockSDKService.MAC_ADDRESS";


    /**
     * Returned from onBind; clients cast it to LocalBinder and call getService to reach this
     * instance directly.
     */
    private final IBinder mBinder = new LocalBinder();

    // Bluetooth variables
    private BluetoothManager mBluetoothManager;
    /**
     * The scan callbacks are rebuilt on each startLeScanning, and stopLeScanning passes the same
     * field, so a stop always targets the callback of the latest start.
     */
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothAdapter.LeScanCallback mOldBluetoothScanCallback;
    private ScanCallback mNewBluetoothScanCallback;

    private BluetoothLeScanner mBluetoothScanner;      // for API >= 21

    private boolean mScanning;
    boolean scanLoopOn = false;
    boolean scanLoopOff = false;
    /**
     * Gate for the scan loop: stopBackgroundBLEScan schedules the next window only while this is
     * true, and stopScanning clears it.
     */
    boolean backgroundScanning = false;
    /**
     * Pause in milliseconds between scan windows. It is read before it is updated, so the first
     * pause is 10 ms and each later pause uses the value chosen at the end of the window before.
     */
    int bluetoothDelay = 10;


    // Map of Noke Device mac addresses and their respective Device object
    public Map<String, Device> nokeDevices;


    /**
     * Advertised service UUIDs that getVersion(ScanRecord) compares against when a record has no
     * usable manufacturer data.
     */
    ParcelUuid SDK1_SERVICE_UUID = ParcelUuid.fromString("bed00001-a42b-11e5-8f19-0002a5d5c51b");
    ParcelUuid SDK2_SERVICE_UUID = ParcelUuid.fromString("1bc50001-0200-d29e-e511-446c609db825");

    // Local binder interface
    public class LocalBinder extends Binder {
        /**
         * Hands out this same instance, so a bound client works on the live service and its device
         * map.
         */
        public nokeLockSDKService getService() {
            return nokeLockSDKService.this;
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate()
    {
        // The device map exists only after onCreate, so addNokeDevice and connectToDevice depend
        // on the framework having created the service first.
        super.onCreate();
        // initialize Device map
        nokeDevices = new HashMap<>();
    }

    /** Registers the passed in Device with this service, keyed by its mac address.
     * @param noke
     */
    public void addNokeDevice(Device noke){

        // Back references let the device reach this service and the application context; a second
        // device with the same mac replaces the earlier entry.
        noke.mService = this;
        noke.mContext = this.getApplicationContext();
        nokeDevices.put(noke.mac, noke);
    }

    // Check for Bluetooth availability and return false if not available
    public boolean initialize() {
        // The manager is cached across calls, but the adapter is fetched again each time; this
        // returns true even when Bluetooth is switched off, since only availability is checked.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();

        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    // Called by main application when it wants to start bluetooth scanning
    public void startBLE(){
        // With a cached adapter the loop starts without an enabled check; startLeScanning skips
        // the actual scan on each window while the adapter is off.
        if(mBluetoothAdapter != null){
            initiateBackgroundBLEScan();

        } else {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = mBluetoothManager.getAdapter();

            // On this first-time path the loop starts only if Bluetooth is already enabled;
            // otherwise nothing is scheduled and startBLE must be called again.
            if(mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()){
                initiateBackgroundBLEScan();

            } else {
                Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            }
        }
    }

    //----------------------------------------------------------------
    // Scanning Methods
    //----------------------------------------------------------------

    // Starts the scanning process
    public void initiateBackgroundBLEScan(){
        // The flag keeps a second call from starting a parallel loop while one is already running.
        if(!backgroundScanning){
            backgroundScanning = true;
            startBackgroundBLEScan();
        }
    }

    // Called to start scanning, calls off every 4s and on every bluetoothDelay
    // bluetoothDelay is short in foreground so it quickly scans when app is active, and longer in background
    public void startBackgroundBLEScan() {
        startLeScanning();

        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one, such as the main thread; the timer fires on that same thread.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Stop runs first and schedules the restart with the old delay, then the delay is
                // updated. Trace: the first window ends at 4 s and restarts after 10 ms; the
                // second window's pause is the 250 or 2000 chosen at the end of the first.
                stopBackgroundBLEScan();
                if(isServiceRunningInForeground()){
                    // Short pause while the app is in the foreground (about 4.25 s per cycle),
                    // long pause in the background (about 6 s per cycle).
                    bluetoothDelay = 250;
                }
                else{
                    bluetoothDelay = 2000;
                }
            }
        }, 4000);
    }

    //Stops Background bluetooth scanning
    public void stopBackgroundBLEScan(){
        // The current scan always stops here; only the restart depends on backgroundScanning.
        stopLeScanning();
        if(backgroundScanning){
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    scanLoopOn = true;
                    scanLoopOff = false;
                    startBackgroundBLEScan();
                }
            }, bluetoothDelay);
        }
    }

    public void stopScanning(){
        // Only clears the flag: a window already running keeps scanning until its 4-second timer
        // calls stopBackgroundBLEScan, which then stops without rescheduling.
        backgroundScanning = false;
    }

    private boolean isServiceRunningInForeground(){
        // getMyMemoryState fills in the importance of this process; only IMPORTANCE_FOREGROUND
        // counts, so a visible but not focused app gets the long background delay.
        ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(myProcess);
        return myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    // Called by startBackgroundBLEScan
    public void startLeScanning(){

        Log.w(TAG, "START SCANNING");
        mScanning = true;

        // With Bluetooth off this window scans nothing, but the loop keeps rescheduling, so
        // scanning resumes on a later window once the adapter is enabled.
        if(mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            // The new scanner API is only used above SDK level 100, so the old API is used in practice
            if (Build.VERSION.SDK_INT >= 100) {

                // new API
                initNewBluetoothCallback();
                mBluetoothScanner = mBluetoothAdapter.getBluetoothLeScanner();
                List<ScanFilter> filters = new ArrayList<>();
                ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();

                mBluetoothScanner.startScan(mNewBluetoothScanCallback);

            } else {

                // old API
                initOldBluetoothCallback();
                // A fresh callback is created on each call and stored so stopLeScanning can stop
                // this exact instance.
                mBluetoothAdapter.startLeScan(mOldBluetoothScanCallback);
            }
        }
    }

    // Stop scanning for BLE
    public void stopLeScanning(){

        Log.w(TAG, "STOP SCANNING");

        mScanning = false;

        // Mirrors the start condition; if Bluetooth was switched off during the window, no stop
        // call is made.
        if(mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            if (Build.VERSION.SDK_INT >= 100) {

                mBluetoothScanner.stopScan(mNewBluetoothScanCallback);

            } else {
                mBluetoothAdapter.stopLeScan(mOldBluetoothScanCallback);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public String getVersion(ScanRecord scanRecord){
        // Returns "" when the record has no name, "NOT A NOKE DEVICE" when the name lacks NOKE, or
        // a model-and-version string. Example: name characters 4 and 5 are "AB" and manufacturer
        // bytes 1 and 2 are 3 and 7, giving "AB-3.7".
        String version = "";
        String peripheralName = scanRecord.getDeviceName();
        if(peripheralName != null) {

            Log.w(TAG, "NAME IS: " + peripheralName);

            if (!peripheralName.contains("NOKE")) {
                 version = "NOT A NOKE DEVICE";
            }
            else {
                // Takes the first manufacturer-specific entry whatever its company ID.
                byte[] versionData = scanRecord.getManufacturerSpecificData().valueAt(0);
                if (versionData != null && versionData.length > 2) {

                    byte versionByte0 = versionData[0];
                    byte versionByte1 = versionData[1];
                    byte versionByte2 = versionData[2];

                    // Needs a name of at least six characters; bytes print as signed decimals, so
                    // 0xFF shows as -1 in the version.
                    String nokeVersion = peripheralName.substring(4,6);
                    version = nokeVersion + "-" + versionByte1 + "." + versionByte2;
                } else {

                    Log.d(TAG, "VERSION SERVICE UUIDS: " + scanRecord.getServiceUuids().toString());
                    // Without manufacturer data, only the first advertised service UUID decides;
                    // if it matches neither known UUID the version stays "".
                    ParcelUuid parcelUuid = scanRecord.getServiceUuids().get(0);

                    Log.d(TAG, "VERSION UUID: " + parcelUuid.toString());
                    if (parcelUuid.equals(SDK1_SERVICE_UUID)) {
                        version = "P1.0";
                    } else if (parcelUuid.equals(SDK2_SERVICE_UUID)) {
                        if(peripheralName.contains("2P"))
                        {
                            version = "P2.0";
                        }
                        else
                        {
                            version = "P0.1";
                        }
                    }
                }
            }
        }
        return version;
    }


    // New Bluetooth scanning callback for API >= 21
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void initNewBluetoothCallback() {

        // Parsing runs on the scan callback thread, while the connect decision and connectToDevice
        // are posted to the main looper so GATT work starts from the main thread.
        mNewBluetoothScanCallback = new ScanCallback() {

            @Override
            public void onScanResult(int callbackType, final ScanResult result) {
                super.onScanResult(callbackType, result);

                if (result.getDevice() != null) {

                    final BluetoothDevice btDevice = result.getDevice();
                    final int rssi = result.getRssi();
                    final ScanRecord broadcastData = result.getScanRecord();

                    final String version = getVersion(broadcastData);

                    Log.d(TAG, "VERSION: " + version);

                    if(!version.equals("")){
                        Log.w(TAG, "VERSION: " + version);
                    }

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                        if(btDevice != null) {
                            Log.d(TAG,"SCAN NAME: "+btDevice.getName());
                            Log.d("SERVICE","BROADCAST DATA: "+nokedefines.bytesToHex(broadcastData.getManufacturerSpecificData().valueAt(0)));

                            Log.i(TAG, "Connected to GATT server.");

                            // Connects only when the version holds one of the listed model codes
                            // and is not exactly "P2.0". The codes are searched in the whole
                            // string, so they match the model part built from name characters 4
                            // and 5, as in "2P-3.7".
                            if (!version.equals("P2.0") && (version.contains("2P") || version.contains("3P") || version.contains("2F") || version.contains("1U") || version.contains("1C") || version.contains("1E"))) {

                                byte[] versionData = broadcastData.getManufacturerSpecificData().valueAt(0);
                                if (versionData != null && versionData.length > 0) {

                                    // Bit 0 of the first manufacturer byte is the setup flag and
                                    // bit 1 the logging flag; for 0x03 both are 1. They are only
                                    // logged.
                                    byte setupByte = versionData[0];
                                    int setupFlag = (setupByte & 0x01);
                                    int loggingFlag = ((setupByte >> 1) & 0x01);
                                    Log.w(TAG, "SETUP FLAG: " + setupFlag + " LOG FLAG: " + loggingFlag);
                                }
                                connectToDevice(btDevice, rssi, version);
                            }
                        }
                    }
                    });
                }

            }
        };
    }

    // Old Bluetooth scanning callback for API < 21
    public void initOldBluetoothCallback() {

        mOldBluetoothScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {

                // Only names containing NOKE, PBLU or FOB are considered. A PBLU name without NOKE
                // or FOB gets "NOT A NOKE DEVICE" from getVersion. The model and the version are read
                // from characters up to index 5, so shorter names are passed over.
                if (device.getName() != null && device.getName().length() >= 6 && (device.getName().contains("NOKE") || device.getName().contains("PBLU") || device.getName().contains("FOB"))) {

                    Device peripheral = new Device(device.getName(), device.getAddress());
                    peripheral.bluetoothDevice = device;

                    byte nokeVersion [] = {0,0,0};
                    String model;

                    // Names with FOB but not NFOB carry the model at characters 3 and 4; all other
                    // names at characters 4 and 5.
                    if(device.getName().contains("FOB") && !device.getName().contains("NFOB")){
                        model = device.getName().substring(3,5);
                    }
                    else{
                        model = device.getName().substring(4,6);
                    }

                    // Models "06" and "04" never connect from here, and the raw advertisement must
                    // have at least 10 bytes, since bytes 7, 8 and 9 are read at fixed offsets.
                    if(!model.equals("06") && !model.equals("04") && scanRecord != null && scanRecord.length > 9){

                        nokeVersion[0] = scanRecord[7];
                        nokeVersion[1] = scanRecord[8];
                        nokeVersion[2] = scanRecord[9];

                        // Always passes a three-byte array, so getVersion takes its byte-based
                        // branch on this path.
                        String version = getVersion(nokeVersion, device.getName());
                        byte flags = nokeVersion[0];

                        Log.d(TAG, "NOKE VERSION: " + version);
                        connectToDevice(device, rssi, version);
                    }
                }
            }
        };

    }

    // Called to get the Noke Device Version from the name and version bytes
    public String getVersion(byte[] scanData, String name) {

        // Returns "" for a null name, "NOT A NOKE DEVICE" when the name has neither NOKE nor FOB,
        // otherwise name characters 4 and 5 plus bytes 1 and 2. Example: characters "xy" and bytes
        // {0, 2, 5} give "xy-2.5".
        String version = "";
        String peripheralName = name;
        if (peripheralName != null) {

            if (!peripheralName.contains("NOKE") && !peripheralName.contains("FOB")) {
                version = "NOT A NOKE DEVICE";
            }

            else {
                if(scanData != null && scanData.length>2){
                    byte versionByte1 = scanData[1];
                    byte versionByte2 = scanData[2];

                    String nokeVersion = peripheralName.substring(4,6);
                    version = nokeVersion + "-" + versionByte1 + "." + versionByte2;
                }
                else {
                    // Fallback when fewer than three bytes are given: "2P" is checked first, so a
                    // name containing both 2P and FOB yields "P2.0".
                    if (peripheralName.contains("2P")) {
                        version = "P2.0";
                    } else if (peripheralName.contains("FOB")) {
                        version = "1F-1.0";

                    } else {
                        version = "1P-1.0";
                    }
                }
            }
        }

        return version;
    }

    // Called after a noke device has been found and gets connected to
    public void connectToDevice(BluetoothDevice device, final int rssi, final String version){

        // Known devices are matched by the address of the scanned device, the same key
        // addNokeDevice uses.
        Device noke = nokeDevices.get(device.getAddress());
        if (noke != null) {
            noke.version = version;
            // Resetting attempts here gives each new connection the full budget of retries for
            // status 133 in onConnectionStateChange.
            noke.attempts = 0;

            // Only the current scan window ends; the pending 4-second timer of the scan loop still
            // fires and starts the next window.
            stopLeScanning();

            Log.w(TAG, "Found Noke Device: "+noke.name+" Connecting State: "+noke.connectionState + " Gatt: " + noke.gatt);

            if(noke.bluetoothDevice == null){
                noke.bluetoothDevice = device;
            }

            // A device with connectionState 1 is left alone; this service itself writes 0 on
            // disconnect or failure and 2 once connected.
            if (noke.connectionState != 1) {

                mBluetoothAdapter.cancelDiscovery();
                // Any earlier GATT client is disconnected and closed before reconnecting, so only
                // one client per device is open at a time.
                if (noke.gatt == null) {

                    connectToGatt(noke);

                } else if (noke.gatt != null){

                    noke.gatt.disconnect();
                    noke.gatt.close();
                    noke.gatt = null;

                    connectToGatt(noke);
                }
            }
        } else if (device.getName() != null && device.getName().contains("NOKE")) {

            stopLeScanning();

            noke = new Device(device.getName(), device.getAddress());
            noke.version = version;
            noke.attempts = 0;

            addNokeDevice(noke);

            Log.w(TAG, "Found New Noke Device: "+noke.name+" Connecting State: "+noke.connectionState + " Gatt: " + noke.gatt);

            if(noke.bluetoothDevice == null){
                noke.bluetoothDevice = device;
            }

            if (noke.connectionState != 1) {

                mBluetoothAdapter.cancelDiscovery();
                if (noke.gatt == null) {
                    connectToGatt(noke);
                } else if (noke.gatt != null){

                    noke.gatt.disconnect();
                    noke.gatt.close();
                    noke.gatt = null;
                }
            }
        }
    }

    // Connects to the GATT server hosted by the Bluetooth LE device.
    public boolean connectToGatt(Device noke) {

        // Returns false without connecting when the adapter or device is missing; otherwise the
        // outcome arrives later in mGattCallback.
        if (mBluetoothAdapter == null || noke == null) {
            Log.e(TAG, "BluetoothAdapter not initialized or unspecified device.");
            return false;
        }

        if (noke.bluetoothDevice == null) {
            Log.e(TAG, "Device not found. Unable to connect.");
            return false;
        }

        // autoConnect is false, so this is a direct connection attempt; the new handle replaces
        // noke.gatt, which callers close beforehand.
        noke.gatt = noke.bluetoothDevice.connectGatt(this, false, mGattCallback);
        return true;
    }

    // Called to disconnect from the noke device
    public void disconnect(final Device noke) {
        if (mBluetoothAdapter == null || noke.gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }

        // Disconnect and close run on the main looper with a 100 ms sleep between them. The sleep
        // blocks that thread, and gatt is nulled only after close. A second request posted before
        // the first ran finds the gatt already closed and does nothing.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (noke.gatt == null) return;
                noke.gatt.disconnect();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                noke.gatt.close();
                noke.gatt = null;
            }
        });
    }

    // Reads the specified characteristic.
    public void readCharacteristic(BluetoothGattCharacteristic characteristic, Device noke) {
        // The result arrives in onCharacteristicRead; a value other than the state characteristic
        // is broadcast as ACTION_DATA_AVAILABLE.
        if (mBluetoothAdapter == null || noke.gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        noke.gatt.readCharacteristic(characteristic);
    }

    // Reads the State characteristic of the noke device
    public void readStateCharacteristic(Device noke) {

        if (mBluetoothAdapter == null || noke.gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }

        // A missing service or characteristic is reported as INVALID_NOKE_DEVICE and the
        // connection chain stops there.
        BluetoothGattService RxService = noke.gatt.getService(nokedefines.RX_SERVICE_UUID);
        if (noke.gatt == null) {
            showMessage("mBluetoothGatt null " + noke.gatt);
        }
        if (RxService == null) {
            showMessage("Rx service not found!");
            broadcastUpdate(INVALID_NOKE_DEVICE);
            return;
        }
        BluetoothGattCharacteristic StateChar = RxService.getCharacteristic(nokedefines.STATE_CHAR_UUID);
        if (StateChar == null) {
            showMessage("State characteristic not found!");
            broadcastUpdate(INVALID_NOKE_DEVICE);
            return;
        }
        // The result triggers SetStatus and then enableTXNotification in onCharacteristicRead,
        // continuing the connection chain.
        noke.gatt.readCharacteristic(StateChar);
    }

    // Enables notifications of the TX Characteristic from the Noke device
    public void enableTXNotification(Device noke)
    {
        if(noke.gatt == null)
        {
            showMessage("Gatt is null");
            broadcastUpdate(INVALID_NOKE_DEVICE);
            return;
        }
        BluetoothGattService RxService = noke.gatt.getService(nokedefines.RX_SERVICE_UUID);
        if(RxService == null){
            showMessage("Rx service not found!");
            broadcastUpdate(INVALID_NOKE_DEVICE);
            return;
        }
        BluetoothGattCharacteristic mTxCharacteristic = RxService.getCharacteristic(nokedefines.TX_CHAR_UUID);
        if (mTxCharacteristic == null)
        {
            showMessage("Tx charateristic not found!");
            broadcastUpdate(INVALID_NOKE_DEVICE);
            return;
        }
        // This only turns on local delivery of notifications; the descriptor write below is what
        // asks the peripheral to send them.
        noke.gatt.setCharacteristicNotification(mTxCharacteristic, true);

        // Completion is reported in onDescriptorWrite, which broadcasts NOKE_CONNECTED with the
        // device address.
        BluetoothGattDescriptor descriptor = mTxCharacteristic.getDescriptor(nokedefines.CCCD);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        noke.gatt.writeDescriptor(descriptor);
    }

    // Sends the first packet of data in the TxToLockPackets array as a RX Characteristic
    public void writeRXCharacteristic(Device noke) {

        // Sends only the head of TxToLockPackets, which must hold at least one packet; the next
        // one goes out when a 0x51 notification removes the head in onCharacteristicChanged.
        if (noke.gatt == null) {
            showMessage("mBluetoothGatt null " + noke.gatt);
            return;
        }
        BluetoothGattService RxService = noke.gatt.getService(nokedefines.RX_SERVICE_UUID);
        if (RxService == null) {
            showMessage("Rx service not found!");
            broadcastUpdate(INVALID_NOKE_DEVICE);
            return;
        }
        BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(nokedefines.RX_CHAR_UUID);
        if (RxChar == null) {
            showMessage("Rx characteristic not found!");
            broadcastUpdate(INVALID_NOKE_DEVICE);
            return;
        }

        RxChar.setValue(noke.TxToLockPackets.get(0).Data);
        // A false status means the write was not queued by the stack; it is only logged and the
        // packet stays at the head of the queue.
        boolean status = noke.gatt.writeCharacteristic(RxChar);
        Log.d(TAG, "write TXchar: " + bytesToHex(noke.TxToLockPackets.get(0).Data) + " - status=" + status);
    }

    // Used for debugging purposes
    private void showMessage(String msg) {
        Log.e(TAG, msg);
    }

    // Implements callback methods for GATT events that the app cares about.  For example,
    // connection change and services discovered.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        // Looks up the device by the callback's address, retries on status 133, then reacts to the
        // new state. Trace: attempts 0 to 4 each retry and increment, so the sixth failure in a
        // row, with attempts at 5, closes the handle and broadcasts BLUETOOTH_GATT_ERROR.
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {

            Log.w(TAG, "On connection state changed. Status: " + status + " New State: " + newState);

            final Device noke = nokeDevices.get(gatt.getDevice().getAddress());

            if(status == 133)
            {
                if(noke.attempts > 4)
                {
                    noke.gatt.disconnect();
                    noke.gatt.close();
                    noke.gatt = null;
                    broadcastUpdate(BLUETOOTH_GATT_ERROR);
                    noke.connectionState = 0;
                    Log.e(TAG, "133 ERROR, EXITING BLUETOOTH GATT CALLBACK");
                    return;
                }
                noke.attempts++;
                // Forces the stack's cached service list to be cleared before the handle is
                // closed, so the retry discovers services afresh.
                refreshDeviceCache(noke.gatt, true);
                if(noke.gatt != null)
                {
                    noke.gatt.close();
                    noke.gatt = null;
                }

                connectToGatt(noke);
            }

            // Runs after the 133 block as well, so the new state is still handled when a retry was
            // started.
            if (newState == BluetoothProfile.STATE_CONNECTED) {

                noke.attempts = 0;
                noke.connectionState = 2;
                broadcastUpdate(NOKE_CONNECTING);
                Log.i(TAG, "Connected to GATT server.");

                // Attempts to discover services after successful connection.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Falls back to the callback's own handle when noke.gatt was cleared, so
                        // discovery still runs on the live connection.
                        if(noke.gatt != null){
                            Log.i(TAG, "Attempting to start service discovery:" + noke.gatt.discoverServices());
                        }
                        else{
                            noke.gatt = gatt;
                            Log.i(TAG, "Attempting to start service discovery:" + noke.gatt.discoverServices());
                        }
                    }
                });

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                // attempts is nonzero while a 133 retry is under way, so the disconnect that comes
                // with it is not announced; a successful connect sets it back to 0.
                if(noke.attempts == 0) {
                    noke.connectionState = 0;
                    Log.i(TAG, "Disconnected from GATT server.");
                    broadcastUpdate(NOKE_DISCONNECTED);
                }
            }
        }

        // Calls the hidden BluetoothGatt.refresh method through reflection; any exception is
        // swallowed, and with force true the bond state is not consulted.
        protected void refreshDeviceCache(BluetoothGatt gatt, boolean force) {

            /*
      * If the device is bonded, this will only force a refresh if it was explicitly requested
      */
            if (force || gatt.getDevice().getBondState() == BluetoothDevice.BOND_NONE) {
                try {
                    Method refreshMethod = gatt.getClass().getMethod("refresh", new Class[0]);
                    if (refreshMethod != null) {
                        boolean refreshed = ((Boolean) refreshMethod.invoke(gatt, new Object[0])).booleanValue();
                    }
                }
                catch (Exception e) {
                }

            }


        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            // On success the address is broadcast and the state read begins; a failed discovery is
            // only logged and the chain stops.
            Device noke = nokeDevices.get(gatt.getDevice().getAddress());

            if (status == BluetoothGatt.GATT_SUCCESS) {

                Log.w(TAG, "mBluetoothGatt = " + noke.gatt);
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, gatt.getDevice().getAddress());

                readStateCharacteristic(noke);

            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {

            Log.w(TAG, "CHARACTERISTIC HAS BEEN READ: "+bytesToHex(characteristic.getValue()) + " UUID: " + characteristic.getUuid().toString());

            if (status == BluetoothGatt.GATT_SUCCESS) {

                // Only the state characteristic continues the connection chain; every other
                // successful read is passed on as ACTION_DATA_AVAILABLE.
                if(nokedefines.STATE_CHAR_UUID.equals(characteristic.getUuid())) {

                    Device noke = nokeDevices.get(gatt.getDevice().getAddress());
                    byte[] data = characteristic.getValue();

                    noke.SetStatus(data);

                    // Enable Read Notifications
                    enableTXNotification(noke);

                } else {
                    broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
                }
            }
        }

        // Every notification is first broadcast as ACTION_DATA_AVAILABLE, then parsed by its
        // header byte; unknown devices or empty packets stop after that broadcast.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {

            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);

            Log.w(TAG, "On Characteristic Changed: " + bytesToHex(characteristic.getValue()));

            Device noke = nokeDevices.get(gatt.getDevice().getAddress());
            byte[] packet = characteristic.getValue();
            if (noke == null || packet == null || packet.length == 0) {
                return;
            }
            byte header = packet[0];

            if(header == 0x50){

                // Copies into a fixed 20-byte buffer: an 8-byte packet is padded with 12 zero
                // bytes, and longer packets are cut to 20.
                byte[] serverData = new byte[20];
                nokedefines.copyArray(serverData,0,packet,0,Math.min(packet.length, 20));
                broadcastUpdate(RECEIVED_SERVER_DATA, serverData, noke.mac);

            } else if (header == 0x51){

                // Removing the head acknowledges the packet just sent, and the next queued one is
                // written right away, so packets go out one at a time.
                if(noke.TxToLockPackets.size() > 0) {
                    noke.TxToLockPackets.remove(0);
                    Log.d("DEVICE", "PACKETS LEFT: " + noke.TxToLockPackets.size());

                    if(noke.TxToLockPackets.size() > 0){
                        writeRXCharacteristic(noke);
                    }
                }
                // A one-byte packet yields command 0, which matches no check below.
                byte commandID = packet.length > 1 ? packet[1] : 0;
                broadcastUpdate(RECEIVED_APP_DATA, packet, noke.mac);

                if(commandID == 0x64){
                    Log.w(TAG, "THE LOCK LOCKED ON CHARACTERISTIC");
                    // The lock locked, so disconnect
                    disconnect(noke);
                }

            }
        }


        // Broadcasts NOKE_CONNECTED whatever the write status, which ends the connection chain.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor,
                                      int status) {

            Log.w(TAG, "On Descriptor Write: " + descriptor.toString() + " Status: " + status);
            broadcastUpdate(NOKE_CONNECTED, gatt.getDevice().getAddress());
        }

        // No action on write completion; the packet queue advances on the 0x51 notification
        // instead.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
        }
    };

    //----------------------------------------------------------------
    // Utility methods
    //----------------------------------------------------------------

    /** Sends a local broadcast with the given action */
    private void broadcastUpdate(final String action) {
        // LocalBroadcastManager delivers only to receivers inside this app's process.
        final Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** Sends a local broadcast, adding the characteristic value if it is the TX characteristic */
    private void broadcastUpdate(final String action,
                                 final BluetoothGattCharacteristic characteristic) {

        final Intent intent = new Intent(action);

        // The value is attached only for the TX characteristic; other characteristics produce a
        // bare action.
        if (nokedefines.TX_CHAR_UUID.equals(characteristic.getUuid())) {
            intent.putExtra(EXTRA_DATA, characteristic.getValue());
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** Sends a local broadcast with the device mac address **/
    private void broadcastUpdate(final String action,
                                 final String macAddr) {

        final Intent intent = new Intent(action);

        // Used for the service-discovered and connected events so receivers know which device
        // changed.
        intent.putExtra(MAC_ADDRESS, macAddr);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** Sends a local broadcast with data and the device mac address **/
    private void broadcastUpdate(final String action,
                                 final byte[] data,
                                 final String macAddr) {

        final Intent intent = new Intent(action);

        // Both extras are set, so a receiver can route the data to the device it came from.
        intent.putExtra(EXTRA_DATA, data);
        intent.putExtra(MAC_ADDRESS, macAddr);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Lookup table indexed by a 4-bit value, giving uppercase hex digits.
     */
    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Two characters per byte: {0x0A, 0xFF} becomes "0AFF". Masking with 0xFF turns a negative
     * byte such as -1 into 255 before splitting it into two hex digits; a null array throws
     * NullPointerException at bytes.length.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

}
