/*
 * Runs the screen that pairs a key fob with the lock whose MAC address arrives in the intent
 * extras. On create it binds to nokeLockSDKService and registers a local broadcast receiver. It
 * also starts a background task that checks the lock MAC with a web service, fetches that lock's
 * keys, and then presses Connect after 1.5 s. When a fob connects and keys were fetched, three
 * set-key packets are written to it. Each acknowledgement broadcast (response 96) moves the flow
 * one step on, using the flags writeKeys and pairLockWithFob: store the keys and show Add FOB,
 * then confirm the pairing, shut the fob down and offer the serial-number form. The fetched keys
 * are shared with the SDK only through the static strings in nokeServerDefines, which this class
 * overwrites and later restores.
 */
package com.wa.amalgam;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.wa.amalgam.nokeSDK.Device;
import com.wa.amalgam.nokeSDK.Packet;
import com.wa.amalgam.nokeSDK.nokeLockSDKService;
import com.wa.amalgam.nokeSDK.nokeServerDefines;
import com.wa.amalgam.nokeSDK.nokeServerSDK;
import com.wa.amalgam.nokeSDK.nokedefines;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Almost all state here is read and written on the main thread, by the receiver, click listeners
 * and delayed handlers. The two AsyncTasks only run the HTTP helpers in the background and post
 * their results back to the main looper.
 */
public class FOBActivity extends AppCompatActivity {
    public static final String TAG = "nokeSDK";
    private String m_Text = "";
    String strKey = "";
    private nokeLockSDKService mService = null;
    /**
     * Assigned on each NOKE_CONNECTED broadcast from the service's device map. The key-writing,
     * add-lock and shutdown calls all use it without a null check, so they need a connection
     * first.
     */
    private Device mDevice = null;//main connection device from this class
    private Boolean autoUnlock = true;

    private BluetoothAdapter mBtAdapter = null;
    private boolean addflag = false;

    public nokeServerSDK serverSdk = null;
    private static final int REQUEST_ENABLE_BT = 2;

    private Button btnConnect;
    private Button btnScanFOB;
    private Button btnAddFob;
    private Button btnClient;
    private Button btnShutdown;
    private ImageButton btnGetBattery;
    private ImageButton btnReset;
    private ImageButton btnSetKey;
    private Button btnGetLogs;
    private ImageButton btnSetup;
    private ImageButton btnUnlock;
    private ImageButton btnSetQuickClick;
    private Button btnGetQuickClick;
    private ImageButton btnEnableLimitedKeys;
    private Button btnRemoveLimitedKey;
    private Button btnAdvanced;
    private AlertDialog mDialog;
    AlertDialog mDialog1;
    EditText txtFOBSN;
    Button btnSaveSerial;
    Button btnCancel;
    TextView tvMessage;
    TextView tvMessage1;
    String UserID = "";
    String strConnectedNokeMAC = "";
    String strFOBMAC = "";
    /**
     * Public static fields that this class only reads, when it builds the SaveFOBData request
     * body.
     */
    public static String FOBHardwareVersion = "";
    public static String FOBSoftwareVersion = "";
    /**
     * Reset to 0 on every connect and disconnect, and incremented for each RECEIVED_SERVER_DATA
     * broadcast. It is used only in the log line.
     */
    int serverPacketCount = 0;
    /**
     * Shares its name with the imported Device type. Java resolves each use by context, so
     * declarations such as "Device mDevice" still name the type.
     */
    public static String Device = "FOB";
    /**
     * Set to true by the Add FOB click just before addLockToFob is sent. The next 96
     * acknowledgement clears it and shows the success dialog.
     */
    boolean pairLockWithFob = false;
    /**
     * The three key strings are filled only by a SUCCESS reply in SetKeys. A non-empty strBaseKey
     * is split at character 16 when the fob connects, so a value shorter than 16 characters throws
     * there.
     */
    String strLimitedSalt = "";
    String strBaseKey = "";
    String strMasterSaltKey = "";
    /**
     * A value of "NOKE" makes KeyConnection skip the MAC-validation result and go straight to
     * SetKeys.
     */
    String strPairOption="";
    /**
     * Set to true once WriteKeysToFOB has queued the packets. The following 96 acknowledgement
     * clears it, calls SetFOBKeys and reveals Add FOB.
     */
    boolean writeKeys = false;
    /**
     * The lock MAC with its colons removed, so "AA:BB:CC" becomes "AABBCC". It is cleared right
     * after it is passed to addLockToFob.
     */
    String addLockMac="";
    private PopupMenu menuAdvanced;

    //init of service
    private ServiceConnection mServiceConnection = new ServiceConnection() {//handles connection status with service
        // Binding is asynchronous, so mService stays null until this callback runs. If initialize
        // fails, the activity closes itself.
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            mService = ((nokeLockSDKService.LocalBinder) rawBinder).getService();
            Log.d(TAG, "onServiceConnected mService= " + mService);
            if (!mService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
            }
        }

        public void onServiceDisconnected(ComponentName classname) {
            mService.disconnect(mDevice);
            mService = null;
        }
    };


    //Handler events that received from UART service
    private final BroadcastReceiver NokeStatusChangeReceiver = new BroadcastReceiver() {
        // Runs on the main thread, because LocalBroadcastManager delivers on the main looper. Each
        // action string is tested in its own if block, but any one intent matches at most one of
        // them.
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if (action.equals("nokeLockSDKService.NOKE_CONNECTING"))
            {
                Log.d(TAG, "NOKE_CONNECT_MSG");
                btnConnect.setText(R.string.connecting);
               tvMessage.setText("FOB pressed. Connecting...");
            }
            if (action.equals("nokeLockSDKService.NOKE_DISCONNECTED")) {
                serverPacketCount = 0;
                Log.d(TAG, "NOKE_DISCONNECT_MSG");
                btnConnect.setText(R.string.connect);
                // Scanning is stopped here as well as on connect, so a disconnect leaves the
                // service idle until Connect is pressed again.
                mService.stopScanning();
            }
            if (action.equals("nokeLockSDKService.NOKE_CONNECTED")) {
                mService.stopScanning();
                serverPacketCount = 0;
                String currentMAC = intent.getStringExtra("nokeLockSDKService.MAC_ADDRESS");
                // The service keys its device map by MAC address. The extra sent with the
                // broadcast picks the device that just connected.
                mDevice = mService.nokeDevices.get(currentMAC);//returns the current connected device. can use this as a reference
                btnConnect.setText(R.string.disconnect);
                // Only a device whose advertised name contains "2F_" is treated as a fob. Any
                // other device only updates mDevice and the button text.
                if (mDevice.name.contains("2F_")) {
                    Device = "FOB";
                   tvMessage.setText("FOB Connected.");
                    strFOBMAC = currentMAC;
                    // A 32-character hex base key is split into two 16-character halves, each 8
                    // bytes after hexToBytes, and they are written as key slots 0 and 1.
                    if(strBaseKey.length()>0)
                    {
                        String strBase1 = strBaseKey.substring(0,16);
                        String strBase2 = strBaseKey.substring(16);

                        WriteKeysToFOB(strBase1,strBase2,strMasterSaltKey);
                        // The flag is set after the packets are queued, because the fob's
                        // acknowledgement arrives later as a separate RECEIVED_APP_DATA broadcast.
                        writeKeys = true;
                    }else{
                        writeKeys = false;
                        // When no keys were fetched, the write step is skipped and the fob can be
                        // paired with the lock straight away.
                        btnAddFob.setVisibility(View.VISIBLE);
                    }

                }
            }

            if (action.equals("nokeLockSDKService.INVALID_NOKE_DEVICE")) {
                showMessage("Not a valid Noke device. Disconnecting");
            }

            if (action.equals("nokeLockSDKService.BLUETOOTH_GATT_ERROR")) {
                showMessage("Bluetooth Gatt Error 133.  Please try reconnecting");
            }


            if (action.equals("nokeLockSDKService.RECEIVED_SERVER_DATA")) {
                serverPacketCount++;
                String currentMAC = intent.getStringExtra("nokeLockSDKService.MAC_ADDRESS");
                // This local variable hides the mDevice field inside this block. The status passed
                // on comes from whichever device sent the data.
                Device mDevice = mService.nokeDevices.get(currentMAC);
                byte[] data = intent.getByteArrayExtra("nokeLockSDKService.EXTRA_DATA");
                Log.w(TAG, "DATA RECEIVED: " + nokedefines.bytesToHex(data) + " PACKET COUNT: " + serverPacketCount);
                // Packets from the lock are handed to the server SDK together with that device's
                // current status, so the SDK can interpret them.
                serverSdk.RxDataFromLock(currentMAC, data, mDevice.Status);//to process data from lock
            }

            //logic to process APP data received from server sdk
            if (action.equals("nokeLockSDKService.RECEIVED_APP_DATA")) {
                String currentMAC = intent.getStringExtra("nokeLockSDKService.MAC_ADDRESS");
                Device device = mService.nokeDevices.get(currentMAC);
                byte[] appData = intent.getByteArrayExtra("nokeLockSDKService.EXTRA_DATA");

                Log.w(TAG, "APP DATA RECEIVED: " + nokedefines.bytesToHex(appData));
                // The response code sits at index 1. Java bytes are signed, so case -1 matches
                // 0xFF. The code assumes the array has at least 2 bytes, and at least 4 for case
                // 100.
                byte response = appData[1];
                int len = device.TxToLockPackets.size();
                switch (response) {
                    case -1:
                        showMessage("Invalid");
                        break;
                    // The pairing check comes before the key-write check. Because Add FOB stays
                    // hidden until the key-write acknowledgement is handled, normally only one of
                    // the two flags is set when a 96 arrives.
                    case 96:
                        //acknowledgement: finish pairing or key writing

                        if(pairLockWithFob)
                        {
                            pairLockWithFob = false;
                            // The dialog waits 2000 ms so the fob can finish the add-lock exchange
                            // before the user acts.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(FOBActivity.this);
                                    builder.setMessage("Fob Paired successfully")
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // Pressing OK sends a shutdown to the fob and puts
                                                    // the SDK's default keys back to their original
                                                    // values, replacing the fob keys set by SetFOBKeys.
                                                    // It then shows the serial-number form.
                                                    mDevice.sendCommand(serverSdk.createShutdown(mDevice.mac, mDevice.strStatus(),0));
                                                    btnAddFob.setVisibility(View.INVISIBLE);
                                                    tvMessage.setText("FOB Disconnected");
                                                    nokeServerDefines.defaultBaseString = nokeServerDefines.OrigdefaultBaseString;
                                                    nokeServerDefines.defaultMasterSaltString = nokeServerDefines.OrigdefaultMasterSaltString;
                                                    btnSaveSerial.setVisibility(View.VISIBLE);
                                                    txtFOBSN.setVisibility(View.VISIBLE);
                                                }
                                            });
                                    mDialog = builder.create();
                                    mDialog.show();
                                    mDialog.setCanceledOnTouchOutside(false);
                                    clsWarehouse.Beep(getApplicationContext());
                                }
                            }, 2000); // display the dialog after 2 sec to finish the process
                        }

                        if(writeKeys)
                        {
                            writeKeys = false;
                            // The fetched keys become the SDK defaults at once through SetFOBKeys.
                            // Add FOB only appears 2 s later, after the fob has finished storing
                            // them.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    btnAddFob.setVisibility(View.VISIBLE);
                                }
                            }, 2000); // show the add button after 2 sec to finish the process
                            SetFOBKeys();
                        }
                        break;

                    case 97:
                        showMessage("Invalid Key");
                        break;

                    case 98:
                        showMessage("Invalid Command");
                        break;

                    case 99:
                        showMessage("Invalid Permission");
                        break;
                    case 100:
                        // The shutdown reason sits at index 3: 1 is logged as manual and 0 as
                        // timeout. Any other value is ignored.
                        byte reason = appData[3];
                        if (reason == 0x01) {
                            Log.d(TAG, "MANUAL SHUTDOWN");
                        } else if (reason == 0x00) {
                            Log.d(TAG, "TIMEOUT SHUTDOWN");
                        }
                        break;

                    case 101:
                        showMessage("Invalid Data");
                        break;


                }


            }


        }
    };

    /**
     * The whole setup sits inside one try block with an empty catch. Any exception silently skips
     * every step after it, including listener wiring and the key fetch.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_fob);
            setTitle("Amalgam - Pair FOB");
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            mBtAdapter = BluetoothAdapter.getDefaultAdapter();
            // Returning here, before service_init, means no binding exists. onDestroy checks for
            // this by unbinding only when mBtAdapter is non-null.
            if (mBtAdapter == null) {
                Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            tvMessage = (TextView) findViewById(R.id.tvMessage);
            tvMessage1 = (TextView) findViewById(R.id.tvMessage1);

            Bundle bundle = this.getIntent().getExtras();
            if (bundle != null) {
                strConnectedNokeMAC = bundle.getString("NOKEMAC");
                // If the extras exist but carry no NOKEMAC, this replace throws and the outer
                // catch ends setup early.
                addLockMac = strConnectedNokeMAC.replace(":","");
                strPairOption = bundle.getString("PAIROPTION");
                tvMessage1.setText("NOKE MAC to Pair : " + strConnectedNokeMAC);
            }
            // The binding started here completes later through mServiceConnection. serverSdk,
            // however, is usable as soon as the next lines run.
            service_init();

            Context appcontext = this.getApplicationContext();
            serverSdk = new nokeServerSDK(appcontext);

            // The upper-cased name from UserName.txt becomes the last path segment of the
            // SaveFOBData URL. An unreadable file gives an empty segment.
            UserID = GetUserName().toUpperCase();

            btnConnect = (Button) findViewById(R.id.btn_connect);

            txtFOBSN = (EditText) findViewById(R.id.txtFOBSN);
            // Typed input is forced to capitals and capped at 12 characters. The save handler then
            // accepts only 10 or 12 characters after trimming.
            txtFOBSN.setFilters(new InputFilter[] {new InputFilter.AllCaps(),new InputFilter.LengthFilter(12)});

            btnConnect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button's text serves as its state: "Connect" starts a BLE scan, "Stop
                    // Scan" stops it, and any other text, such as the connecting or disconnect
                    // labels, disconnects mDevice. The checks compare against literal strings, so
                    // they work only while R.string.connect and R.string.stop_scan resolve to
                    // exactly those words.
                    if (!mBtAdapter.isEnabled()) {
                        Log.i(TAG, "onClick - BT not enabled yet");
                        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
                    } else {
                        if (btnConnect.getText().equals("Connect")) {
                            mService.startBLE();//this scans for BLE advertisement packets function
                            btnConnect.setText(R.string.stop_scan);
                        } else if (btnConnect.getText().equals("Stop Scan")) {
                            mService.stopLeScanning();
                            mService.stopScanning();
                            btnConnect.setText(R.string.connect);
                        } else {

                            if (mDevice != null) mService.disconnect(mDevice);
                        }
                    }

                }
            });

            btnCancel = (Button) findViewById(R.id.btnBack);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CloseAll();
                }
            });

            btnSaveSerial = (Button) findViewById(R.id.btnSaveSerial);
            btnSaveSerial.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The server is checked for reachability before anything is posted. Without it
                    // the user is sent to CheckInternetConnection and nothing is saved.
                    boolean connected = isURLReachable(getApplicationContext());
                    if (!connected) {
                        Intent in = new Intent(FOBActivity.this, CheckInternetConnection.class);
                        startActivity(in);
                    } else {
                        String serialNumber = txtFOBSN.getText().toString().trim();
                        if (serialNumber.length() == 0) {
                            showMessage("Please enter the serial number");
                        } else if (!(serialNumber.length() == 10 || serialNumber.length() == 12)) {
                            showMessage("Invalid serial number");
                        }else {
                            // SaveFOBData makes a blocking HTTP call, so it runs inside the
                            // Connection AsyncTask rather than on the main thread.
                            new Connection().execute();
                        }
                    }
                }
            });

            btnAddFob = (Button) findViewById(R.id.btnAddFOB);

            btnAddFob.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button is hidden and the flag set before the command is sent. This way
                    // the acknowledgement is recognised as the pairing step and the command can't
                    // be sent twice.
                    btnAddFob.setVisibility(View.INVISIBLE);
                    pairLockWithFob = true;
                    String mac = addLockMac;
                    Log.w(TAG, "LOCK MAC: " + mac);
                    //get limited salt for the lock
                    if(strLimitedSalt.length()==0) strLimitedSalt = nokeServerDefines.defaultMasterSaltString;
                    mDevice.addLockToFob(strLimitedSalt, mac, 0);
                    addLockMac = "";
                }
            });


            // Starts the key fetch. When it finishes, it either shows the not-found dialog or
            // presses Connect automatically.
            new KeyConnection().execute();//gets the keys for the lock from server.

        } catch (Exception ex) {
        }
    }

    /**
     * Builds three set-key commands for key slots 0 (first base half), 1 (second base half) and 2
     * (master salt). createSetKey returns a hex string, which is turned back into bytes for each
     * packet. All three go into the device's transmit queue before a single writeCommands call
     * sends them.
     */
    private void WriteKeysToFOB(String basePart1, String basePart2, String masterSalt) {
        Packet basePart1Packet = new Packet();
        Packet basePart2Packet = new Packet();
        Packet masterSaltPacket = new Packet();

        basePart1Packet.Data = nokedefines.hexToBytes(serverSdk.createSetKey(mDevice.mac, mDevice.strStatus(), nokedefines.hexToBytes(basePart1),  (byte) 0x00,  1));
        basePart2Packet.Data = nokedefines.hexToBytes(serverSdk.createSetKey(mDevice.mac, mDevice.strStatus(), nokedefines.hexToBytes(basePart2),   (byte) 0x01,  1));
        masterSaltPacket.Data = nokedefines.hexToBytes(serverSdk.createSetKey(mDevice.mac, mDevice.strStatus(), nokedefines.hexToBytes(masterSalt), (byte) 0x02, 1));

        mDevice.TxToLockPackets.add(basePart1Packet);
        mDevice.TxToLockPackets.add(basePart2Packet);
        mDevice.TxToLockPackets.add(masterSaltPacket);

        mDevice.writeCommands();
    }

    /**
     * Copies the fetched base key and master salt into the SDK's static defaults, so later
     * serverSdk commands use the fob's new keys. It does nothing when no base key was fetched.
     */
    private void SetFOBKeys()
    {
        try
        {
            if(strBaseKey.length()>0) SetSharedPrefFOB(strBaseKey,strMasterSaltKey,strLimitedSalt);
        }catch (Exception ex){

        }
    }

    /**
     * Expects
     * {"GetNokeKeysResult":[{"Status":..,"BaseKey":..,"MasterSaltKey":..,"LimitedSaltKey":..}]}
     * and reads only the first array element. A null object or a non-SUCCESS status restores the
     * original defaults. An empty array changes nothing, and a missing field throws midway,
     * leaving only the fields read so far set.
     */
    private void SetKeys(JSONObject jObject)
    {
        JSONArray jsonarray = null;
        JSONObject jsonobject = null;
        try
        {
            if (jObject != null)
            {
                jsonarray = jObject.getJSONArray("GetNokeKeysResult");
                if (jsonarray.length() > 0)
                {
                    jsonobject = (JSONObject) jsonarray.get(0);

                    String status = jsonobject.getString("Status");
                    if (status.equals("SUCCESS")) {
                        strBaseKey = jsonobject.getString("BaseKey");
                        strMasterSaltKey = jsonobject.getString("MasterSaltKey");
                        strLimitedSalt = jsonobject.getString("LimitedSaltKey");
                        SetSharedPref(strBaseKey,strMasterSaltKey,strLimitedSalt);
                    } else {
                        //set default keys which are stored in nokeServerDefines
                        SetSharedPref(nokeServerDefines.defaultBaseString,nokeServerDefines.defaultMasterSaltString,nokeServerDefines.defaultMasterSaltString);
                    }
                }
            } else {
                SetSharedPref(nokeServerDefines.defaultBaseString,nokeServerDefines.defaultMasterSaltString,nokeServerDefines.defaultMasterSaltString);
            }
        }catch (Exception ex){

        }
    }

    // restores the original default keys; the arguments are not used
    private void SetSharedPref(String base, String masterSalt, String limitedsalt)
    {
        nokeServerDefines.defaultBaseString = nokeServerDefines.OrigdefaultBaseString;
        nokeServerDefines.defaultMasterSaltString = nokeServerDefines.OrigdefaultMasterSaltString;
    }

    /**
     * Overwrites the process-wide SDK defaults. They stay changed until the pairing dialog's OK
     * handler or SetSharedPref restores the original values.
     */
    private void SetSharedPrefFOB(String base, String masterSalt, String limitedsalt)
    {
        nokeServerDefines.defaultBaseString = base;
        nokeServerDefines.defaultMasterSaltString = masterSalt;
    }

    /**
     * Sends a GET to <service>/GetNokeKeys/<MAC>, with colons turned into dashes, so "AA:BB:CC"
     * becomes "AA-BB-CC". Only the first response line is parsed, and any failure returns null,
     * which SetKeys treats as "use defaults".
     */
    private JSONObject GetNokeKeys() {
        JSONObject jsonobject = null;
        try {

            String url = getResources().getString(R.string.url_andriod_service);//Replace with your web service url
            String strMac = strConnectedNokeMAC.replace(':', '-');
            URL requestUrl = new URL(url + "/" + "GetNokeKeys" + "/" + strMac);
            URLConnection conn = requestUrl.openConnection();
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(
                            conn.getInputStream()));
            String inputLine = in.readLine();

            jsonobject = new JSONObject(inputLine);

        } catch (Exception ex) {

        }
        return jsonobject;
    }

    /**
     * Returns the IsValidNOKEMACResult string from the same service. On any failure it returns
     * "Error occured." plus the exception message, which KeyConnection treats as not found because
     * it is not "SUCCESS".
     */
    private String IsValidNokeMac() {
        String res = "";
        String url = "";
        JSONObject json = null;
        try {
            url = getResources().getString(R.string.url_andriod_service);//Replace with your web service url

            ///IsValidNOKEMAC({nmac})
            String strMac = strConnectedNokeMAC.replace(':', '-');
            URL requestUrl = new URL(url + "/" + "IsValidNOKEMAC" + "/" + strMac);
            URLConnection conn = requestUrl.openConnection();
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(
                            conn.getInputStream()));
            String inputLine = in.readLine();

            json = new JSONObject(inputLine);
            res = json.getString("IsValidNOKEMACResult");


        } catch (Exception ex) {
            res = "Error occured." + ex.getMessage();
        }
        return res;
    }

    private void service_init() {
        Log.d(TAG, "INITIALIZING SERVICE");
        Intent bindIntent = new Intent(this, nokeLockSDKService.class);
        // BIND_AUTO_CREATE starts the service if it is not running, so the SDK exists for as long
        // as this binding lasts.
        bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

        // The receiver is registered with LocalBroadcastManager, so it only hears broadcasts sent
        // inside this app process.
        LocalBroadcastManager.getInstance(this).registerReceiver(NokeStatusChangeReceiver, nokeUpdateIntentFilter());
    }

    /**
     * Lists exactly the seven actions that onReceive handles. An action added to onReceive without
     * being added here would never arrive.
     */
    private static IntentFilter nokeUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("nokeLockSDKService.NOKE_CONNECTED");
        intentFilter.addAction("nokeLockSDKService.NOKE_DISCONNECTED");
        intentFilter.addAction("nokeLockSDKService.NOKE_CONNECTING");
        intentFilter.addAction("nokeLockSDKService.INVALID_NOKE_DEVICE");
        intentFilter.addAction("nokeLockSDKService.BLUETOOTH_GATT_ERROR");

        intentFilter.addAction("nokeLockSDKService.RECEIVED_SERVER_DATA");
        intentFilter.addAction("nokeLockSDKService.RECEIVED_APP_DATA");

        return intentFilter;
    }


    public void onStart() {
        super.onStart();

    }


    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");

        try {
            // Unregistering is wrapped in a try, so an exception from it is logged and the unbind
            // and service stop below still run.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(NokeStatusChangeReceiver);
        } catch (Exception ignore) {
            Log.e(TAG, ignore.toString());
        }
        if (mBtAdapter != null) unbindService(mServiceConnection);
        // After unbinding, the service is also told to stop itself, and the reference is dropped
        // so no later callback can use it.
        if (mService != null) mService.stopSelf();
        mService = null;

    }

    protected void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(TAG, "onRestart");
    }

    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume");
        // Asks the user to enable Bluetooth on every resume while it is off. The request reuses
        // the REQUEST_ENABLE_BT code from the Connect button.
        if (!mBtAdapter.isEnabled()) {
            Log.i(TAG, "onResume - BT not enabled yet");
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        }


    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    /**
     * Posts the lock MAC, FOB MAC, entered serial and FOB versions as {"NOKEDATA":{...}} to
     * SaveFOBData/<UserID>. Returns SaveFOBDataResult on HTTP 200, an empty string on any other
     * status, or the exception message (the text "null" when it has none).
     */
    private String SaveFOBData() {
        String res = "";
        JSONObject json = new JSONObject();
        try {
            String url = getResources().getString(R.string.url_andriod_service);//Replace with your web service url
            String device_suid = txtFOBSN.getText().toString().trim();
            String requestJson = new JSONStringer()
                    .object()
                    .key("NOKEDATA")
                    .object()
                    .key("LockMAC").value(strConnectedNokeMAC)
                    .key("FOBMAC").value(strFOBMAC)
                    .key("FOBSerialNumber").value(device_suid)
                    .key("FOBHardwareVersion")
                    .value(FOBHardwareVersion)
                    .key("FOBSoftwareVersion")
                    .value(FOBSoftwareVersion)
                    .endObject()
                    .endObject().toString();

            // The user ID from UserName.txt becomes the last path segment, for example
            // <service>/SaveFOBData/JSMITH.
            url = url + "/" + "SaveFOBData" + "/" + this.UserID;//UserID

            HttpURLConnection client = (HttpURLConnection) new URL(url + "").openConnection();
            client.setDoOutput(true);
            client.setRequestMethod("POST");
            client.setRequestProperty("Content-Type", "application/json");
            client.setRequestProperty("Accept", "application/json");
            // The length is counted in the platform default charset, the same one the
            // OutputStreamWriter below uses to encode the body.
            client.setRequestProperty("Content-Length", "" + Integer.toString(requestJson.getBytes().length));
            client.setUseCaches(false);
            // Both the connect timeout and the read timeout are 10 s, so a stalled server makes
            // the call fail with a timeout message, which the caller shows as a toast.
            client.setConnectTimeout(10000);
            client.setReadTimeout(10000);
            client.connect();

            OutputStreamWriter osw = new OutputStreamWriter(client.getOutputStream());
            osw.write(requestJson);
            osw.close();

            int statusCode = client.getResponseCode();

            Log.d("TRAFFIC", "StatusCode: " + statusCode);

            //if response is 200 forward for further processing
            if (statusCode == 200) {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
                String line = in.readLine();
                json = new JSONObject(line);
                res = json.getString("SaveFOBDataResult");
            } else
                json = null;

        } catch (Exception e) {
            res = String.valueOf(e.getMessage());
        }
        return res;
    }

    /**
     * Reads the first line of UserName.txt, and returns "" if the file cannot be opened or read, or
     * is empty.
     */
    private String GetUserName() {
        String lines = "";
        try {
            // Reads from the app's private file storage. A missing file throws
            // FileNotFoundException, an IOException, and the method returns "".
            InputStreamReader isr = new InputStreamReader(openFileInput("UserName.txt"));
            BufferedReader bufferedReader = new BufferedReader(isr);
            lines = bufferedReader.readLine();
            if (lines == null) lines = "";
        } catch (IOException e) {
            e.printStackTrace();
        }
        return lines;
    }


    private void showMessage(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Checks first for an active, connected network. It then asks clsWarehouse.OffMainThread to
     * run an HTTP request to the service base URL and returns true only for status 200. Any
     * exception, or having no network, returns false.
     */
    public boolean isURLReachable(Context context) {
        // First, check we have any sort of connectivity
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isReachable = false;

        NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            try {
                isReachable = clsWarehouse.OffMainThread(new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        URL url = new URL(getResources().getString(R.string.url_andriod_service));
                        HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                        urlc.setConnectTimeout(10 * 1000);          // 10 s.
                        urlc.connect();

                        if (urlc.getResponseCode() == 200) {       // 200 = "OK" code (http connection is fine).
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
            } catch (Exception e) {
                isReachable = false;
            }
        }
        return isReachable;
    }

    @Override
    public void onBackPressed() {
        CloseAll();
    }

    /**
     * If a scan is running, the Connect button is clicked so its "Stop Scan" branch stops
     * scanning. After 500 ms the method opens NokesetupActivity and finishes this one.
     */
    private void CloseAll()
    {
        if (btnConnect.getText().equals("Stop Scan")) {
            btnConnect.performClick();
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent in = new Intent(FOBActivity.this, NokesetupActivity.class);
                startActivity(in);
                finish();
            }
        }, 500); // Go back after 1/2 sec
    }
    ////////////////////////////////methods to connect to clientserver

    private class Connection extends AsyncTask {

        /**
         * Uploads the fob data in the background, then posts the result to the main looper.
         * "SUCCESS" shows a confirmation dialog, and any other text, including "" for a non-200
         * status or an error message, is shown as a toast.
         */
        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                final String result = SaveFOBData();
                Handler mainHandler = new Handler(getApplicationContext().getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (result.equals("SUCCESS")) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(FOBActivity.this);
                            builder.setMessage("Serial Saved Successfully")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Once the serial is confirmed, the form is hidden and
                                            // only the back button stays visible.
                                            btnSaveSerial.setVisibility(View.INVISIBLE);
                                            txtFOBSN.setVisibility(View.INVISIBLE);
                                            btnCancel.setVisibility(View.VISIBLE);
                                        }
                                    });

                            mDialog1 = builder.create();
                            mDialog1.show();
                            mDialog1.setCanceledOnTouchOutside(false);
                            clsWarehouse.Beep(getApplicationContext());

                        } else {
                            showMessage(result);
                        }
                    }
                };
                mainHandler.post(myRunnable);
            } catch (Exception ex) {
            }


            return null;
        }
    }

    private class KeyConnection extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                final String strResult = IsValidNokeMac();
                final JSONObject jObject = GetNokeKeys();

                Handler mainHandler = new Handler(getApplicationContext().getMainLooper());

                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {

                        // With the "NOKE" pair option, keys are applied whatever the MAC check
                        // returned. Otherwise a non-SUCCESS result shows the not-found dialog and
                        // returns before the automatic Connect press.
                        if(!strPairOption.equals("NOKE"))
                        {
                            if (!strResult.equals("SUCCESS")) {

                                AlertDialog.Builder builder = new AlertDialog.Builder(FOBActivity.this);
                                builder.setMessage("MAC Address not found")
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                CloseAll();
                                            }
                                        });

                                mDialog = builder.create();
                                mDialog.show();
                                mDialog.setCanceledOnTouchOutside(false);
                                clsWarehouse.Beep(getApplicationContext());
                                return;
                            }else{
                                //set the keys
                                SetKeys(jObject);
                            }
                        }else{
                            //set the keys
                            SetKeys(jObject);
                        }
                        // Pressing Connect 1.5 s later starts the BLE scan through the same path
                        // as a user tap, so the button text changes to "Stop Scan".
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                btnConnect.performClick();
                            }
                        }, 1500); // Auto click connect after 1.5 sec
                    }
                };
                mainHandler.post(myRunnable);
            } catch (Exception ex) {
            }


            return null;
        }
    }

}
