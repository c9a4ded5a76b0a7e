/*
 * Connects over Bluetooth to a Noke lock through the bound nokeLockSDKService, fetches that lock's
 * keys from a web service, writes a limited key to the lock, and then posts the lock's serial
 * number and versions back to the server. Control starts in onCreate, which binds the service and
 * registers a local broadcast receiver. A connect event in that receiver stores the lock MAC and
 * starts KeyConnection, whose result stores the keys and reveals the Set Limited Key button.
 * Pressing it sets setLimited, and the lock's next 0x64 app-data packet reveals the serial field
 * and Save button, which run Connection to post the data. Fields such as strConnectedNokeMAC,
 * strLimitedSalt and setLimited carry state between these steps, so they must happen in the order
 * connect, fetch keys, set limited key, save serial.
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

public class NokeLimitedkey extends AppCompatActivity {

    private ImageButton btnUnlock, btnSetup,btnSetKey,btnSetQuickClick,btnReset,btnGetBattery,btnEnableLimitedKeys;
    private Button btnAddFob,btnShutdown,btnClient,btnGetLogs,btnConnect,btnGetQuickClick,btnAdvanced,btnRemoveLimitedKey,btnSetLimitedKey;
    private AlertDialog mDialog;
    private PopupMenu menuAdvanced;
    private String m_Text = "";
    String strKey = "";

    public static String Device = "LOCK";
    public static final String TAG = "nokeSDK";
    private nokeLockSDKService mService = null;
    private Device mDevice =null;
    private Boolean autoUnlock = true;
    private BluetoothAdapter mBtAdapter =null;
    private String addLockMac = "";
    private boolean addflag = false;
    /**
     * Receives the raw server-data packets the lock sends, forwarded with the lock's status from
     * the RECEIVED_SERVER_DATA branch of the receiver.
     */
    public nokeServerSDK serverSdk = null;
    String UserID = "";

    /**
     * MAC of the connected lock, set only when a connected device passes the name check. It keys
     * the stored salts and forms the GetNokeKeys and SaveNokeData payloads, and it stays empty
     * until then.
     */
    String strConnectedNokeMAC = "";
    String strFOBMAC = "";
    /**
     * Counts server-data packets within one connection. It is reset on both connect and disconnect
     * and is only logged.
     */
    int serverPacketCount = 0;
    Button btnCancel;
    TextView tvMessage;
    /**
     * Raised after the limited key is written and consumed by the next 0x64 app-data packet.
     * Clearing it there keeps later 0x64 packets from showing the serial controls again.
     */
    boolean setLimited = false;
    boolean pairLockWithFob = false;
    Button btnSaveSerial;
    EditText txtLockSN;
    AlertDialog mDialog1;
    private static final int REQUEST_ENABLE_BT = 2;

    /**
     * Salt written by btnSetLimitedKey. It starts as the default master salt and is replaced only
     * when the server returns a SUCCESS row, so a failed key fetch leaves the default in place.
     */
    String strLimitedSalt = nokeServerDefines.defaultMasterSaltString;


    /**
     * Read only when SaveNokeData builds its JSON; nothing in this class assigns these four
     * fields.
     */
    public static String LockHardwareVersion = "";
    public static String LockSoftwareVersion = "";
    public static String FOBHardwareVersion = "";
    public static String FOBSoftwareVersion = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {


            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_noke_limitedkey);

            this.setTitle("Amalgam - Set Limited Key");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            // Returning before service_init means nothing is bound when there is no adapter, which
            // is why onDestroy unbinds only when mBtAdapter is non-null.
            mBtAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBtAdapter == null) {
                Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            // Binding completes asynchronously, so mService stays null until onServiceConnected
            // runs; the delayed auto-click below gives it time.
            service_init();  //THIS IS THE START OF THE NOKE BLUETOOTH STUFF


            Context context = this.getApplicationContext();

            serverSdk = new nokeServerSDK(context);
            // Read from UserName.txt and used as the last path segment of the SaveNokeData URL. It
            // is empty if the file is missing or blank.
            UserID = GetUserName().toUpperCase(); //GET THE DEVICE USER LOGGED IN
            tvMessage = (TextView) findViewById(R.id.tvMessage);

            btnConnect = (Button) findViewById(R.id.btn_connect);
            txtLockSN = (EditText) findViewById(R.id.txtFOBSN);
            // Forces upper case and caps input at 12 characters. The Save click then accepts only
            // exactly 10 or 12.
            txtLockSN.setFilters(new InputFilter[] {new InputFilter.AllCaps(),new InputFilter.LengthFilter(12) });
            btnConnect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button's label works as its state. "Connect" starts a scan, "Stop Scan"
                    // stops it, and any other label (connecting or disconnect) disconnects the
                    // current device. The literal comparisons must match the text of the string
                    // resources set below.
                    if (mBtAdapter.isEnabled() == false) {
                        Log.i(TAG, "onClick - BT not enabled yet");
                        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
                    }
                    else {
                        if (btnConnect.getText().equals("Connect")) {
                            mService.startBLE();
                            btnConnect.setText(R.string.stop_scan);
                        } else if (btnConnect.getText().equals("Stop Scan")) {
                            mService.stopLeScanning();
                            mService.stopScanning();
                            btnConnect.setText(R.string.connect);
                        } else if (mDevice != null) {
                               mService.disconnect(mDevice);
                        }
                    }
                }
            });

            // Taps Connect once 1500 ms after creation so scanning starts without the user, by
            // which time the service binding has normally completed.
            if(btnConnect.getText().equals("Connect"))
            {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        btnConnect.performClick();
                    }
                }, 1500);
            }


            btnCancel = (Button) findViewById(R.id.btnBack);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CloseAll();
                }
            });


            btnSetLimitedKey = (Button) findViewById(R.id.btnSetLimitedKey);
            btnSetLimitedKey.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hiding the button keeps the same key from being written twice. mDevice is
                    // the device stored by the NOKE_CONNECTED branch.
                    btnSetLimitedKey.setVisibility(View.INVISIBLE);
                    mDevice.setLimitedKey(strLimitedSalt,4);

                    // Set after the write so the lock's 0x64 reply in the receiver knows to reveal
                    // the serial controls.
                    setLimited = true;
                }
            });

            btnSaveSerial = (Button) findViewById(R.id.btnSaveSerial);
            btnSaveSerial.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checks both the network and the service URL before posting; if either fails,
                    // it opens CheckInternetConnection instead.
                    if(!isURLReachable(getApplicationContext()))
                    {
                        Intent intent = new Intent(NokeLimitedkey.this, CheckInternetConnection.class);
                        startActivity(intent);
                        return;
                    }

                    String strSN = txtLockSN.getText().toString().trim();

                    if(strSN.length() == 0)
                    {
                        showMessage("Please enter the serial number");
                        return;
                    }

                    // For example, "AB12CD" (length 6) is rejected, while a 10- or 12-character
                    // value passes to the upload.
                    if(!(strSN.length() == 10 || strSN.length() == 12))
                    {
                        showMessage("Invalid serial number");
                        return;
                    }

                     // SaveNokeData does network I/O, so it runs inside Connection's background
                     // thread rather than here on the UI thread.
                     new Connection().execute();
                }
            });

        } catch (Exception ee) {

        }
    }

    /**
     * POSTs {"NOKEDATA":{LockMAC, LockSerialNumber, LockHardwareVersion, LockSoftwareVersion}} to
     * the service base URL plus /SaveNokeData/ and UserID. It returns the SaveNokeDataResult
     * string on HTTP 200, an empty string on any other status, and the exception message on
     * failure. Connection treats only "SUCCESS" as success and toasts anything else.
     */
    private String SaveNokeData()
    {
        String strReturn = "";
        JSONObject parentObj = new JSONObject();

        try {

            String url1 = getResources().getString(R.string.url_andriod_service);

            String strLockSN =  txtLockSN.getText().toString().trim();

            String sjson = new JSONStringer()
                    .object()
                    .key("NOKEDATA")
                    .object()
                    .key("LockMAC").value(strConnectedNokeMAC)
                    .key("LockSerialNumber").value(strLockSN)
                    .key("LockHardwareVersion").value(LockHardwareVersion)
                    .key("LockSoftwareVersion").value(LockSoftwareVersion)
                    .endObject()
                    .endObject()
                    .toString();


            url1 = url1 + "/SaveNokeData/" + UserID;

            URL url = new URL(url1 + "");

            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");

            // The length comes from the platform default charset, which the OutputStreamWriter
            // below also uses, so the header matches the bytes written.
            urlConnection.setRequestProperty("Content-Length", Integer.toString(sjson.getBytes().length));
            urlConnection.setUseCaches(false);
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);

            urlConnection.connect();

            //Write
            OutputStreamWriter writer = new OutputStreamWriter(urlConnection.getOutputStream());
            writer.write(sjson);
            writer.close();

            int statusCode = urlConnection.getResponseCode();
            Log.d("TRAFFIC", "StatusCode: " + statusCode);
            if (statusCode == 200) {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                // Only the first line is parsed, so the whole JSON reply is expected on one line.
                String line = bufferedReader.readLine();

                JSONObject jObject = new JSONObject(line);

                strReturn = jObject.getString("SaveNokeDataResult");

            }

        } catch (Exception e) {
            // String.valueOf turns a null message into the text "null", so the caller's equals
            // check never sees null.
            strReturn = String.valueOf(e.getMessage());
        }

        return strReturn;
    }

    /**
     * Uses only the first row of GetNokeKeysResult. A SUCCESS row stores all three keys and
     * updates strLimitedSalt; any other status, or a null object from a failed fetch, stores the
     * defaults. An empty array or a parse error stores nothing.
     */
    private void SetKeys(JSONObject jObject)
    {
        try {
            if (jObject != null) {
                JSONArray arrKeys = jObject.getJSONArray("GetNokeKeysResult");

                if (arrKeys.length() > 0) {

                    JSONObject jsonRow = (JSONObject) arrKeys.get(0);

                    if (jsonRow.getString("Status").equals("SUCCESS")) {
                        String BaseKey = jsonRow.getString("BaseKey");
                        String MasterSaltKey = jsonRow.getString("MasterSaltKey");
                         strLimitedSalt = jsonRow.getString("LimitedSaltKey");

                        SetSharedPref(BaseKey, MasterSaltKey,strLimitedSalt);
                    }
                    else
                    {

                        // The limited slot gets the default master salt, the same value
                        // strLimitedSalt starts with, so the stored salt and the salt to be
                        // written agree.
                        SetSharedPref(nokeServerDefines.defaultBaseString, nokeServerDefines.defaultMasterSaltString,nokeServerDefines.defaultMasterSaltString);
                    }

                }
            } else {
                SetSharedPref(nokeServerDefines.defaultBaseString, nokeServerDefines.defaultMasterSaltString,nokeServerDefines.defaultMasterSaltString);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Stores the keys per lock under strConnectedNokeMAC through a fresh nokeServerSDK, so it must
     * run after that MAC is set.
     */
    private void SetSharedPref(String BaseKey,String MasterSalt,String LimtedSalt)
    {
        nokeServerSDK serverSdk = new nokeServerSDK(this.getApplicationContext());

        serverSdk.setBase(strConnectedNokeMAC,BaseKey);
        serverSdk.setMasterSalt(strConnectedNokeMAC,MasterSalt);
        serverSdk.setLimitedSalt(strConnectedNokeMAC,LimtedSalt);
    }

    /**
     * GETs the service base URL plus /GetNokeKeys/ and the MAC with colons turned to dashes, e.g.
     * "AA:BB:CC:DD:EE:FF" becomes "AA-BB-CC-DD-EE-FF". It returns the parsed first line, or null
     * on any failure, which SetKeys maps to defaults.
     */
    private JSONObject GetNokeKeys() {
        JSONObject jObject = null;
        try {
            String url1 = getResources().getString(R.string.url_andriod_service);

            String strMac = strConnectedNokeMAC.replace(':', '-');

            url1 = url1 + "/GetNokeKeys/" + strMac;

            URL url = new URL(url1);
            URLConnection conn = url.openConnection();

            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            String line = rd.readLine();

            jObject = new JSONObject(line);

        } catch (Exception e) {

        }
        return jObject;
    }


    /**
     * The receiver's handlers call into mService, which is assigned only once the binding
     * completes.
     */
    private void service_init() {
        Log.d(TAG, "INITIALIZING SERVICE");
        Intent bindIntent = new Intent(this, nokeLockSDKService.class);
        bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

        LocalBroadcastManager.getInstance(this).registerReceiver(NokeStatusChangeReceiver, nokeUpdateIntentFilter());
    }

    /**
     * These action names must exactly match the ones nokeLockSDKService broadcasts, or the
     * receiver never fires.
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

    /**
     * Initialization failure closes the activity. Otherwise one fixed device entry named "NOKE" is
     * registered with the service before scanning.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            mService = ((nokeLockSDKService.LocalBinder) binder).getService();
            Log.d(TAG, "onServiceConnected mService= " + mService);
            if (!mService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
            }
            Device noke = new Device("NOKE","C8:4B:87:65:B4:AA");
            mService.addNokeDevice(noke);
        }

        // Disconnects the current device before dropping the reference.
        public void onServiceDisconnected(ComponentName classname) {
            mService.disconnect(mDevice);
            mService = null;
        }
    };


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");

        try {
            // Unregistering is wrapped because onCreate can return before the receiver was
            // registered.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(NokeStatusChangeReceiver);
        } catch (Exception ignore) {
            Log.e(TAG, ignore.toString());
        }
        if (mBtAdapter != null) unbindService(mServiceConnection);
        // Stops the service as well as unbinding, so no scan or connection outlives this screen.
        if (mService != null) mService.stopSelf();
        mService = null;

    }

    @Override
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

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // Asks again to enable Bluetooth every time the activity resumes while it is off.
        if (mBtAdapter.isEnabled() == false) {
            Log.i(TAG, "onResume - BT not enabled yet");
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {

        super.onConfigurationChanged(newConfig);

    }

    /**
     * Returns the first line of the private file UserName.txt, or an empty string if the file is
     * missing, unreadable or empty.
     */
    private String GetUserName() {
        BufferedReader reader = null;
        String username = "";
        try {
            reader = new BufferedReader(
                    new InputStreamReader(openFileInput("UserName.txt")));
            username = reader.readLine();
            if (username == null) username = "";
        } catch (IOException e) {
            e.printStackTrace();
        }
        return username;

    }
    /**
     * Each action is tested in turn rather than with else-if, but an intent carries one action, so
     * only one branch runs.
     */
    private final BroadcastReceiver NokeStatusChangeReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("nokeLockSDKService.NOKE_CONNECTING")) {
                Log.d(TAG,"NOKE_CONNECT_MSG");
                btnConnect.setText(R.string.connecting);
                tvMessage.setText("NOKE shackle pressed. Connecting...");
            }

            if (action.equals("nokeLockSDKService.NOKE_DISCONNECTED")) {
                // Resetting the count and label here lets the next connection start from a clean
                // state.
                serverPacketCount = 0;
                Log.d(TAG,"NOKE_DISCONNECT_MSG");
                btnConnect.setText(R.string.connect);
                mService.stopScanning();
            }

            if (action.equals("nokeLockSDKService.NOKE_CONNECTED")) {
                mService.stopScanning();
                serverPacketCount = 0;
                String MAC = intent.getStringExtra("nokeLockSDKService.MAC_ADDRESS");
                // The service keeps its devices in a map keyed by MAC, and the connect broadcast
                // carries that key.
                mDevice = mService.nokeDevices.get(MAC);
                btnConnect.setText(R.string.disconnect);

                //Check if it is a valid Noke
                if(!mDevice.name.contains ("2F_"))
                {
                    tvMessage.setText("NOKE Connected.");


                    strConnectedNokeMAC = MAC;
                    new KeyConnection().execute();
                }

                if(autoUnlock)
                {

                }

            }
            if(action.equals("nokeLockSDKService.INVALID_NOKE_DEVICE"))
            {
                showMessage("Not a valid Noke device. Disconnecting");
            }
            if(action.equals("nokeLockSDKService.BLUETOOTH_GATT_ERROR"))
            {
                showMessage("Bluetooth Gatt Error 133.  Please try reconnecting");
            }
            if(action.equals("nokeLockSDKService.RECEIVED_SERVER_DATA"))
            {
                serverPacketCount++;
                String MAC = intent.getStringExtra("nokeLockSDKService.MAC_ADDRESS");
                Device lock = mService.nokeDevices.get(MAC);
                byte data[] = intent.getByteArrayExtra("nokeLockSDKService.EXTRA_DATA");
                Log.w(TAG, "DATA RECEIVED: " + nokedefines.bytesToHex(data) + " PACKET COUNT: " + serverPacketCount);
                // Passes the packet and the lock's current status on for the server SDK to
                // process.
                serverSdk.RxDataFromLock(MAC, data, lock.Status);

            }
            if (action.equals("nokeLockSDKService.RECEIVED_APP_DATA")) {
                String MAC = intent.getStringExtra("nokeLockSDKService.MAC_ADDRESS");
                Device lock = mService.nokeDevices.get(MAC);
                byte data[] = intent.getByteArrayExtra("nokeLockSDKService.EXTRA_DATA");

                Log.w(TAG, "APP DATA RECEIVED: " + nokedefines.bytesToHex(data));

                // Byte 1 is the command; for 0x64, byte 3 then tells the two shutdown kinds apart.
                byte cmd = data[1];
                lock.TxToLockPackets.size();

                switch(cmd){
                    case (byte)0x61:
                        showMessage("Invalid Key");
                        break;
                    case (byte)0x64:


                        // Only the first 0x64 packet after setting the limited key reveals the
                        // serial entry, letting the user save the serial.
                        if(setLimited)
                        {
                            setLimited = false;

                            btnSaveSerial.setVisibility(View.VISIBLE);
                            txtLockSN.setVisibility(View.VISIBLE);

                        }


                        if (data[3] == (byte)0x01){
                            //This notification comes when the shackle is manual press shutdown.
                            Log.d(TAG,"MANUAL SHUTDOWN");
                            // Returns early for a manual shutdown. The setLimited handling above
                            // has already run by then.
                            return;
                        }
                        if (data[3] == (byte)0x00) {
                            //This notification comes when the shackle auto lock when it times out.
                            Log.d(TAG,"TIMEOUT SHUTDOWN");
                        }
                        break;
                    case (byte)0x65:
                        showMessage("Invalid Data");
                        break;
                    case (byte)0xFF:
                        showMessage("Invalid");
                        break;
                    default:
                        break;
                }


            }
        }};


    private void showMessage(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * True only when there is an active connected network and a request to the service base URL
     * answers 200. A missing network, another status, or any exception gives false.
     */
    public boolean isURLReachable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            try {
                // The request runs through clsWarehouse.OffMainThread, so this method returns its
                // result directly to the click handler.
                return clsWarehouse.OffMainThread(new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        URL url = new URL(getResources().getString(R.string.url_andriod_service));

                        HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                        urlc.setConnectTimeout(10000);
                        urlc.connect();
                        if (urlc.getResponseCode() == 200) {   // 200 = "OK" code (http connection is fine).
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
            } catch (Exception e) {
                return false;
            }
        } else {
            return  false;
        }
    }

    @Override
    public void onBackPressed()
    {
        CloseAll();
    }

    private void CloseAll() {


        // Clicking while the label reads "Stop Scan" takes the stop-scanning branch of the Connect
        // handler.
        if(btnConnect.getText().equals("Stop Scan"))
        {
            btnConnect.performClick();
        }
        // Waits 500 ms before returning to NokesetupActivity and finishing this activity.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                Intent setup = new Intent(NokeLimitedkey.this, NokesetupActivity.class);
                startActivity(setup);
                finish();
            }
        }, 500);

    }

    /**
     * Fetches keys on a background thread, then posts SetKeys and the button reveal to the main
     * looper, because views may be touched only on the UI thread. The button is revealed even when
     * the fetch failed, in which case the default keys apply.
     */
    private class KeyConnection extends AsyncTask {

        JSONObject jObject;

        @Override
        protected Object doInBackground(Object[] objects) {
            try {

                jObject = GetNokeKeys();

                new Handler(getApplicationContext().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        SetKeys(jObject);

                        btnSetLimitedKey.setVisibility(View.VISIBLE);

                    }
                });
            } catch (Exception e) {


            }
            return null;
        }

    }

    /**
     * Runs the serial upload in the background and reports the result on the main looper: a
     * confirmation dialog on success, a toast with the returned text otherwise.
     */
    private class Connection extends AsyncTask {
        String result = "";
        @Override
        protected Object doInBackground(Object[] objects) {
            try {

                result = SaveNokeData();

                new Handler(getApplicationContext().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {

                        // Requires the exact text "SUCCESS"; an empty result from a non-200 reply
                        // falls to the toast.
                        if(result.equals("SUCCESS")){

                            AlertDialog.Builder builder = new AlertDialog.Builder(NokeLimitedkey.this);
                            builder.setMessage("Serial Saved Successfully")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                            // After confirmation, the serial controls are hidden
                                            // and the back button is shown, so the serial is not
                                            // posted twice.
                                            btnSaveSerial.setVisibility(View.INVISIBLE);
                                            txtLockSN.setVisibility(View.INVISIBLE);
                                            btnCancel.setVisibility(View.VISIBLE);

                                        }
                                    });

                            mDialog1 = builder.create();
                            mDialog1.show();
                            // Touches outside the dialog do not dismiss it, so the user must press
                            // OK to reach the step that hides the serial controls.
                            mDialog1.setCanceledOnTouchOutside(false);
                            clsWarehouse.Beep(getApplicationContext());

                        }else{
                            showMessage(result);
                        }

                    }
                });
            } catch (Exception e) {


            }
            return null;
        }

    }

}
