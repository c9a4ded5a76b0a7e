/*
 * Runs one screen that connects to a Noke lock over Bluetooth and writes a new quick click code to
 * it. onCreate binds the lock service, registers a local broadcast receiver and clicks Connect by
 * itself after a delay. When the receiver reports a connected lock, it stores the lock's MAC and
 * asks a web service for its quick click setup. QCConnection parses that reply and shows the set
 * button. The button either prompts for a code or reuses the stored one, and SaveConnection then
 * saves it, fetches and stores the lock keys, and sends set-QC and shutdown commands on timers.
 * The steps share state through the activity's fields, mainly strConnectedNokeMAC,
 * strQuickClickCode, dbQCCode, setupQC, mDevice and mService.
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
import android.util.Log;
import android.view.LayoutInflater;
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
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity doubles as the service client and the UI. Every field below is read and written on
 * the main thread, except that the background tasks read strConnectedNokeMAC, UserID and
 * strQuickClickCode.
 */
public class NokeSetNewActivity extends AppCompatActivity {
    public static final String TAG = "nokeSDK";

    private PopupMenu menuFob, menuAdvanced;
    /**
     * Raw text from the last confirmed code dialog, before it is validated.
     */
    private String m_Text = "";

    // Bound lock service
    private nokeLockSDKService mService = null;
    private Device mDevice = null; // current nokeDevice //

    private Button btnConnect, btnShutdown, btnAdvanced;
    private ImageButton btnUnlock;
    private Button btnGetBattery, btnGetLogs, btnSetKey, btnReset, btnAddFob, btnFobs;
    private Button    btnSetup, btnGetQuickClick, btnSetQuickClick, btnEnableLimitedKeys;
    private AlertDialog mDialog;

    private Boolean autoUnlock = true;

    private BluetoothAdapter mBtAdapter = null;
    /**
     * Request code passed with the Bluetooth enable prompt from both the Connect click and
     * onResume.
     */
    private static final int REQUEST_ENABLE_BT = 2;
    private String addLockMac = "";
    public nokeServerSDK serverSdk = null;
    /**
     * Counts RECEIVED_SERVER_DATA broadcasts since the last connect or disconnect; it is only
     * written to the log.
     */
    int serverPacketCount = 0;
    /**
     * Upper-cased first line of UserName.txt, or empty if it can't be read; it is the first path
     * segment of the setup and save URLs.
     */
    String UserID = "";
    /**
     * Code to write to the lock. It stays empty until the set button is used, and the connected
     * handler starts the setup lookup only while it is empty.
     */
    String strQuickClickCode = "";
    /**
     * Set true only when the server's setup flag reads exactly "True"; it decides whether the set
     * button prompts for a code or saves the stored one directly.
     */
    boolean setupQC = false;
    /**
     * dbQCCode is the code part of the server's setup reply and prefills the dialog.
     * strConnectedNokeMAC keeps the colon form from the connect broadcast.
     */
    String dbQCCode = "", strConnectedNokeMAC = "";
    TextView tvMessage,lblNokeShackle;
    Button btnSetNoke;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception during setup is caught and ignored, so steps after the failing one are not
        // run.
        try{
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_noke_set_new);

            setTitle("Amalgam - Setup QC");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            mBtAdapter = BluetoothAdapter.getDefaultAdapter();
            // Returning here skips binding and receiver registration; onDestroy checks mBtAdapter
            // before unbinding for this case.
            if (mBtAdapter == null) {
                Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            // The default key strings are static fields of nokeServerDefines, so they outlive this
            // screen. Resetting them here means that the fallback keys SetKeys writes are the
            // original defaults.
            nokeServerDefines.defaultBaseString = nokeServerDefines.OrigdefaultBaseString;
            nokeServerDefines.defaultMasterSaltString =  nokeServerDefines.OrigdefaultMasterSaltString;

            // Binding is asynchronous, so mService stays null until onServiceConnected runs.
            service_init();         // Initializes Service for Object //
            Context context = getApplicationContext();
            // creates the object used to control Noke locks //
            serverSdk = new nokeServerSDK(context);

            UserID = GetUserName().toUpperCase();
            tvMessage = (TextView) findViewById(R.id.tvMessage);

            btnConnect = (Button) findViewById(R.id.btn_connect);
            // The click action is chosen from the button's label. "Connect" starts a scan and
            // "Stop Scan" stops both scans. Any other label, such as the connecting or disconnect
            // text the receiver sets, disconnects mDevice if there is one. These literals must
            // match the text of R.string.connect and R.string.stop_scan.
            btnConnect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // start or stop scanning, or disconnect the connected lock //
                    if (!mBtAdapter.isEnabled()) {
                        // With Bluetooth off, only the enable prompt is shown and the label stays
                        // the same, so the next click tries again.
                        Log.i(TAG, "onClick - BT not enabled yet");
                        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
                    }
                    else
                    {
                        if (btnConnect.getText().equals("Connect")) {
                            mService.startBLE();
                            btnConnect.setText(R.string.stop_scan);
                        } else if (btnConnect.getText().equals("Stop Scan")) {
                            mService.stopLeScanning();
                            mService.stopScanning();
                            btnConnect.setText(R.string.connect);
                        }
                        else
                        if (mDevice != null) {
                            mService.disconnect(mDevice);    // disconnect from existing connection
                        }
                    }
                }
            });


            // The click handler calls mService, which is set only after binding completes, so the
            // automatic scan is started after a delay rather than at once.
            if (btnConnect.getText().equals("Connect")) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        btnConnect.performClick();
                    }
                }, 1500);
            }

            Button btnBack = (Button) findViewById(R.id.btnBack);
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CloseAll();
                }
            });

            btnSetNoke = (Button) findViewById(R.id.btnSetNoke);
            btnSetNoke.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(NokeSetNewActivity.this);
                    builder.setTitle("Set Quick Click");
                    // Each time the button is pressed, the code is reset to the server's stored
                    // code before the dialog opens or the save starts.
                    strQuickClickCode = dbQCCode;


                    // With setupQC true, the user types a code. Otherwise the stored dbQCCode is
                    // saved again without prompting.
                    if (setupQC == true) {
                        LayoutInflater li = LayoutInflater.from(NokeSetNewActivity.this);
                        View dialogView = li.inflate(R.layout.fragment_set_quick_click, null);
                        final EditText input = (EditText) dialogView.findViewById(R.id.input);
                        builder.setView(dialogView);

                        input.setText(strQuickClickCode);
                        builder.setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        m_Text = input.getText().toString();
                                        String qcCode = m_Text;

                                        // The pattern accepts only the characters 0 and 1 and
                                        // rejects an empty string. Only a minimum length is
                                        // checked, so "01101100" passes, "0110" fails on length,
                                        // "01201100" fails on the pattern and a ten-digit 0/1
                                        // string also passes.
                                        boolean IsNumberic = m_Text.matches("[0-1]+");

                                        //Validate string lenght and value
                                        if (qcCode.length() < 8 || IsNumberic == false) {
                                            showMessage("Please enter 8 digit code. Combination of 0 and 1.");
                                            return;
                                        } else {
                                            Log.d("nokeSDK", "Quick click code " + qcCode);
                                        }


                                        //Check Internet connection before proceeding
                                        if (!NetworkAvailable()) {
                                            Intent RestartIntent = new Intent(NokeSetNewActivity.this, CheckInternetConnection.class);
                                            startActivity(RestartIntent);
                                            return;
                                        }

                                        // The code is assigned only after validation, because
                                        // SaveConnection reads this field on its background
                                        // thread.
                                        strQuickClickCode = qcCode;
                                        // Hiding the button stops a second save from starting
                                        // while this one runs. QCConnection shows it again after
                                        // the next connect.
                                        btnSetNoke.setVisibility(View.INVISIBLE);
                                        new SaveConnection().execute();
                                    }
                                });

                        builder.setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });

                        builder.show();
                    }
                    else
                    {
                        //Check Internet connection before proceeding
                        if (!NetworkAvailable()) {
                            Intent RestartIntent = new Intent(NokeSetNewActivity.this, CheckInternetConnection.class);
                            startActivity(RestartIntent);
                            return;
                        }
                        new SaveConnection().execute();
                    }
                }
            });
        }
        catch (Exception ex)
        {
        }

    }


    // Saves the quick click code on the server, then writes it to the lock and shuts the lock down.
    private class SaveConnection extends AsyncTask
    {
        /**
         * Both network calls run here, off the main thread, in a fixed order: save the code, then
         * fetch the keys. The keys are fetched even when the save failed but are used only on
         * success.
         */
        @Override
        protected Object doInBackground(Object... params) {
            try {
                final String result = SaveNokeQuickLockCode();
                final JSONObject jObject = GetNokeKeys();

                // SetKeys, the lock commands, dialogs and toasts all run on the main looper. The
                // Handler objects created inside this runnable therefore post to the main thread
                // too.
                Handler h = new Handler(getApplicationContext().getMainLooper());
                // Post the UI updating code to our Handler
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only the exact reply "SUCCESS" counts. Any other server text, or "Error
                        // Occured." from a failed request, is shown as a toast and the screen
                        // closes.
                        if (result.equals("SUCCESS")) {
                            // The keys are stored before the commands are built on the timers
                            // below.
                            SetKeys(jObject);
                            //Send CreateSetQC
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    //send SetQC
                                    mDevice.sendCommand(serverSdk.createSetQC(mDevice.mac, mDevice.strStatus(), 0, nokedefines.QCFULL, strQuickClickCode,0));
                                }
                            }, 500);

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    //send Shutdown
                                    mDevice.sendCommand(serverSdk.createShutdown(mDevice.mac, mDevice.strStatus(), 1));
                                    // The confirmation dialog follows the shutdown command.
                                    // Touches outside it don't close it, so the user must press
                                    // OK.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(NokeSetNewActivity.this);
                                    builder.setMessage("Quick click code updated.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            // OK only updates the screen; it leaves the activity
                                            // open.
                                            btnSetNoke.setVisibility(View.INVISIBLE);
                                            tvMessage.setText("NOKE Disconnected");
                                        }
                                    });

                                    mDialog = builder.create();
                                    mDialog.show();
                                    mDialog.setCanceledOnTouchOutside(false);
                                    clsWarehouse.Beep(getApplicationContext());
                                }
                            }, 1500);
                        } else {
                            Toast.makeText(NokeSetNewActivity.this, result, Toast.LENGTH_LONG).show();
                            finish();
                        }
                    }
                });
            }
            catch (Exception ex)
            {
            }

            // The task has no onPostExecute; all results are delivered through the posted
            // runnable.
            return null;
        }
    }

    /**
     * Fetches the setup info for the connected lock's MAC on a background thread and applies it on
     * the main thread. It is started from the connected handler.
     */
    private class QCConnection extends AsyncTask
    {
        @Override
        protected Object doInBackground(Object... params) {
            try {
                final String qcInfo = GetSetupQCInfo();

                Handler h = new Handler(getApplicationContext().getMainLooper());
                // Post the UI updating code to our Handler
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        // An empty reply means the request or JSON parsing failed, because
                        // GetSetupQCInfo returns an empty string on any exception. "ERROR" in any
                        // letter case also closes the screen.
                        if (qcInfo.length() != 0) {
                            if (qcInfo.toUpperCase().equals("ERROR")) {
                                Toast.makeText(NokeSetNewActivity.this, "Error occured1.", Toast.LENGTH_LONG).show();
                                finish();
                            } else {
                                // The reply is split on dashes into flag and code. For example,
                                // "True-01101100" sets setupQC and dbQCCode = "01101100".
                                // "False-01101100" sets only dbQCCode and leaves setupQC as it
                                // was.
                                String[] strArray = qcInfo.split("-");
                                dbQCCode = strArray[1];

                                if (strArray[0].equals("True")) {
                                    setupQC = true;
                                }
                            }
                            btnSetNoke.setVisibility(View.VISIBLE);
                        } else {
                            Toast.makeText(NokeSetNewActivity.this, "Error occured2.", Toast.LENGTH_LONG).show();
                            finish();
                        }
                    }
                });
            }
            catch(Exception ex)
            {

            }
            return null;
        }
    }

    /**
     * BIND_AUTO_CREATE creates the service if it isn't running. The receiver listens through
     * LocalBroadcastManager, so it only gets broadcasts sent inside this app process, and
     * onDestroy unregisters it.
     */
    private void service_init() {
        Log.d(NokeSetNewActivity.TAG, "INITIALIZING SERVICE");
        Intent bindIntent = new Intent(this, nokeLockSDKService.class);
        bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

        LocalBroadcastManager.getInstance(this).registerReceiver(NokeStatusChangeReceiver, nokeUpdateIntentFilter());
    }

    /**
     * These action strings must match the ones the service broadcasts and the literals
     * NokeStatusChangeReceiver compares against.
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

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(NokeSetNewActivity.TAG, "onDestroy()");

        try {
            // A failure here is logged so that unbinding and stopping the service below still run.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(NokeStatusChangeReceiver);
        } catch (Exception ignore) {
            Log.e(NokeSetNewActivity.TAG, ignore.toString());
        }
        // The service is unbound and stopped before the reference is cleared, since both calls
        // still need it. Without Bluetooth the screen closed before binding, and a screen closed
        // before the service connected has no service to stop.
        if (mBtAdapter != null) unbindService(mServiceConnection);
        if (mService != null) mService.stopSelf();
        mService = null;

    }

    @Override
    protected void onStop() {
        Log.d(NokeSetNewActivity.TAG, "onStop");
        super.onStop();
    }

    @Override
    protected void onPause() {
        Log.d(NokeSetNewActivity.TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(NokeSetNewActivity.TAG, "onRestart");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(NokeSetNewActivity.TAG, "onResume");

        // If the user declines, this screen resumes with Bluetooth still off, so the prompt
        // appears again on each resume.
        if (!mBtAdapter.isEnabled()) {
            Log.i(TAG, "onResume - BT not enabled yet");
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        }
    }

    // ServiceConnection mServiceConnection callback
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {

            // The cast works only because the service returns its LocalBinder, which means it runs
            // in the same process.
            mService = ((nokeLockSDKService.LocalBinder) rawBinder).getService();
            Log.d(NokeSetNewActivity.TAG, "onServiceConnected mService= " + mService);
            // finish() does not return from this method, so the device below is still added after
            // a failed initialize.
            if (!mService.initialize()) {
                Log.e(NokeSetNewActivity.TAG, "Unable to initialize Bluetooth");
                finish();
            }
            mService.addNokeDevice(new Device("NOKE", "C8:4B:87:65:B4:AA"));

        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            // The device is disconnected through the old reference before it is cleared.
            mService.disconnect(mDevice);
            mService = null;

        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Each action is tested with a separate if, so an intent runs every branch whose action
     * matches. The receiver runs on the main thread.
     */
    private final BroadcastReceiver NokeStatusChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("nokeLockSDKService.NOKE_CONNECTING")) {
                Log.d(NokeSetNewActivity.TAG, "NOKE_CONNECT_MSG");
                btnConnect.setText(R.string.connecting);
                tvMessage.setText("NOKE shackle pressed. Connecting...");
            }

            if (action.equals("nokeLockSDKService.NOKE_DISCONNECTED")) {
                // Setting the label back to Connect means the next click starts a new scan.
                serverPacketCount = 0;
                Log.d(NokeSetNewActivity.TAG, "NOKE_DISCONNECT_MSG");
                btnConnect.setText(R.string.connect);
                mService.stopScanning();
            }

            if (action.equals("nokeLockSDKService.NOKE_CONNECTED")) {
                mService.stopScanning();
                serverPacketCount = 0;
                String macAddress = intent.getStringExtra("nokeLockSDKService.MAC_ADDRESS");
                // The device object comes from the service's map, keyed by the MAC carried in the
                // broadcast.
                mDevice = mService.nokeDevices.get(macAddress);
                btnConnect.setText(R.string.disconnect);

                // A device whose name contains "2F_" still becomes mDevice, but it gets no
                // message, its MAC is not stored and no setup lookup starts.
                if (!mDevice.name.contains("2F_")) {
                    tvMessage.setText("NOKE Connected.");
                    strConnectedNokeMAC = macAddress;
                    // The lookup runs only while no code has been chosen, so a reconnect after a
                    // save does not query the server again.
                    if (strQuickClickCode.equals(""))
                        new QCConnection().execute();
                }
                if (autoUnlock) {
                } else {
                }

            }

            if (action.equals("nokeLockSDKService.INVALID_NOKE_DEVICE")) {
                showMessage("Not a valid Noke device. Disconnecting");
            }

            if (action.equals("nokeLockSDKService.BLUETOOTH_GATT_ERROR")) {
                showMessage("Bluetooth Gatt Error 133.  Please try reconnecting");
            }

            if (action.equals("nokeLockSDKService.RECEIVED_SERVER_DATA")) {
                // The raw packet goes to serverSdk together with the device's current status,
                // looked up by the broadcast MAC.
                serverPacketCount++;
                String macAddress = intent.getStringExtra("nokeLockSDKService.MAC_ADDRESS");
                Device tempDevice = mService.nokeDevices.get(macAddress);
                byte[] value = intent.getByteArrayExtra("nokeLockSDKService.EXTRA_DATA");
                Log.w(TAG, "DATA RECEIVED: " + nokedefines.bytesToHex(value) + " PACKET COUNT: " + serverPacketCount);

                // pass data to the serverSDK //
                serverSdk.RxDataFromLock(macAddress, value, tempDevice.Status);
            }

            if (action.equals("nokeLockSDKService.RECEIVED_APP_DATA")) {

                String macAddress = intent.getStringExtra("nokeLockSDKService.MAC_ADDRESS");
                Device tempDevice = mService.nokeDevices.get(macAddress);
                byte[] value = intent.getByteArrayExtra("nokeLockSDKService.EXTRA_DATA");
                Log.w(TAG, "APP DATA RECEIVED: " + nokedefines.bytesToHex(value));
                // Byte 1 of the packet holds the opcode. 0xFF shows "Invalid", and the switch
                // below then handles it again; opcodes not listed in the switch are ignored.
                byte opcode = value[1];

                tempDevice.TxToLockPackets.size();

                if(opcode == (byte) 0xFF)
                {
                    showMessage("Invalid");
                }

                switch (opcode) {
                    case (byte) 0x64:   // SHUTDOWN //
                        // Byte 3 holds the shutdown type: 1 is logged as manual and 0 as timeout;
                        // other values log nothing.
                        byte shutdownType = value[3];
                        if (shutdownType == (byte) 0x01)
                            Log.d(TAG, "MANUAL SHUTDOWN");
                        else if (shutdownType == (byte) 0x00)
                            Log.d(TAG, "TIMEOUT SHUTDOWN");
                        break;

                    case (byte) 0x65:
                        showMessage("Invalid Data");

                        break;

                }
            }
        }
    };

    // Returns the first line of the saved user name file
    private String GetUserName() {
        String ret;
        try {
            // readLine gives null for an empty file, which is turned into an empty string. A
            // missing file throws an IOException and also gives an empty string.
            ret = new BufferedReader(new InputStreamReader(openFileInput("UserName.txt"))).readLine();
            if (ret == null) ret = "";
        } catch (IOException e) {
            e.printStackTrace();
            ret = "";
        }

        return ret;
    }

    /**
     * Returns the first line of ec.txt, or null for an empty file. If reading fails, it returns
     * the exception's text rather than throwing.
     */
    private String readFromFile() {
        try {
            return new BufferedReader(new InputStreamReader(openFileInput("ec.txt"))).readLine();
        } catch (IOException e) {
            return e.toString();
        }
    }

    /**
     * Builds base URL + "/GetSetupQCInfo/" + UserID + "/" + dashed MAC, reads one line of JSON and
     * returns its GetSetupQCInfoResult string. Any failure returns an empty string, which
     * QCConnection treats as an error. It does network I/O, so it is called only from the
     * background task.
     */
    protected String GetSetupQCInfo() {
        String urlParameters;
        URLConnection conn = null;
        String DATA;
        try {
            String baseURL = getResources().getString(R.string.url_andriod_service);
            String servicename = "/GetSetupQCInfo/";

            // Colons become dashes for the URL path, so "01:02:03:04:05:06" is sent as
            // "01-02-03-04-05-06".
            String macAdd = strConnectedNokeMAC.replace(":", "-");
            urlParameters = UserID + "/" + macAdd;
            URL u = new URL(baseURL + servicename + urlParameters);

            conn = u.openConnection();

            DATA = new BufferedReader(new InputStreamReader(conn.getInputStream())).readLine();
            JSONObject jObject = new JSONObject(DATA);
            return jObject.getString("GetSetupQCInfoResult");

        } catch (Exception ex) {
            return "";
        }

    }

    /**
     * Same request pattern as GetSetupQCInfo, with the code as a third path segment. Any failure
     * returns "Error Occured.", which SaveConnection shows because it is not "SUCCESS".
     */
    protected String SaveNokeQuickLockCode() {
        String urlParameters;
        URLConnection conn = null;
        String DATA;
        try {
            String baseURL = getResources().getString(R.string.url_andriod_service);
            String servicename = "/SaveNokeQuickLockCode/";
            // Only the URL takes the dashed form; the field keeps its colons, so SetSharedPref stores
            // the keys under the MAC the commands read.
            String macAdd = strConnectedNokeMAC.replace(':', '-');
            urlParameters = UserID + "/" + macAdd + "/" +  strQuickClickCode;
            URL u = new URL(baseURL + servicename + urlParameters);

            conn = u.openConnection();

            DATA = new BufferedReader(new InputStreamReader(conn.getInputStream())).readLine();
            JSONObject jObject = new JSONObject(DATA);
            return jObject.getString("SaveNokeQuickLockCodeResult");

        } catch (Exception ex) {
            return "Error Occured.";
        }

    }

    /**
     * Returns the whole parsed reply, or null on any failure; SetKeys accepts null and falls back
     * to defaults.
     */
    private JSONObject GetNokeKeys() {
        String urlParameters;
        URLConnection conn = null;
        String DATA;
        try {
            String baseURL = getResources().getString(R.string.url_andriod_service);
            String servicename = "/GetNokeKeys/";
            urlParameters = strConnectedNokeMAC.replace(':', '-');

            URL u = new URL(baseURL + servicename + urlParameters);
            conn = u.openConnection();
            DATA = new BufferedReader(new InputStreamReader(conn.getInputStream())).readLine();
            JSONObject jObject = new JSONObject(DATA);

            return jObject;

        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Only the first array element is used. If its Status is "SUCCESS", the server's three keys
     * are stored. Any other status, or a null reply, stores the defaults, with the default master
     * salt used as the limited salt too. An empty array stores nothing. A missing field throws,
     * which is caught, so nothing is stored from that point on.
     */
    private void SetKeys(JSONObject jObject){
        try {
            JSONArray Array;

            if (jObject != null) {
                Array = jObject.getJSONArray("GetNokeKeysResult");

                JSONObject Result;
                if (Array.length() > 0) {
                    Result = (JSONObject) Array.get(0);

                    if (Result.getString("Status").equals("SUCCESS"))
                        SetSharedPref(Result.getString("BaseKey"), Result.getString("MasterSaltKey"), Result.getString("LimitedSaltKey"));
                    else
                        SetSharedPref(nokeServerDefines.defaultBaseString, nokeServerDefines.defaultMasterSaltString, nokeServerDefines.defaultMasterSaltString);
                }
            }
            else
                SetSharedPref(nokeServerDefines.defaultBaseString, nokeServerDefines.defaultMasterSaltString, nokeServerDefines.defaultMasterSaltString);
        }
        catch (Exception ex) {
        }
    }

    /**
     * Uses a new local nokeServerSDK that shadows the field, and stores all three keys under
     * strConnectedNokeMAC.
     */
    private void SetSharedPref(String Base, String Master, String Limited) {

        nokeServerSDK serverSdk = new nokeServerSDK(getApplicationContext());
        serverSdk.setBase(strConnectedNokeMAC, Base);
        serverSdk.setMasterSalt(strConnectedNokeMAC, Master);
        serverSdk.setLimitedSalt(strConnectedNokeMAC, Limited);
    }

    /**
     * This checks only that an active network is connected, not that the service URL can be
     * reached.
     */
    private boolean NetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
    }

    private void showMessage(String msg) {

        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Back goes through CloseAll, so it leads to the setup screen instead of just finishing.
     */
    @Override
    public void onBackPressed() {
        CloseAll();
    }

    /**
     * A running scan is first stopped by clicking Connect while it reads "Stop Scan". After 500 ms
     * the Noke setup screen opens and this one finishes; with any other label no click is made,
     * and onDestroy then stops the service.
     */
    private void CloseAll()
    {
        if (btnConnect.getText().equals("Stop Scan"))
        {
            btnConnect.performClick();
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Return to the Noke setup screen
                Intent i = new Intent(NokeSetNewActivity.this, NokesetupActivity.class);
                startActivity(i);
                finish();
            }
        },500);

    }

}
