/*
 * Subclasses call ShowScreen from onCreate; it binds nokeLockSDKService, registers a local
 * broadcast receiver and wires the buttons. The receiver turns service broadcasts into calls to
 * the subclass hooks NokeConnected and NokeAnswered, and FetchKeys leads to KeysFetched. mService
 * is set only once binding completes, mDevice on each connection, and serverSdk only for screens
 * that send commands. onDestroy unbinds and stops the service.
 */
package com.wa.amalgam;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.wa.amalgam.nokeSDK.Device;
import com.wa.amalgam.nokeSDK.nokeLockSDKService;
import com.wa.amalgam.nokeSDK.nokeServerSDK;
import com.wa.amalgam.nokeSDK.nokedefines;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

/**
 * What the Noke screens (Open Door, Get NOKE MAC, Pair FOB using LOCK, Setup Key, Firmware update)
 * share: the bound lock service, its broadcasts, the Connect / Stop Scan button and Back.
 */
public abstract class NokeScreenActivity extends AppCompatActivity {
    public static final String TAG = "nokeSDK";

    /**
     * Null until onServiceConnected runs, and null again after onDestroy.
     */
    protected nokeLockSDKService mService = null;
    /**
     * The device named in the latest NOKE_CONNECTED broadcast; it is not cleared on disconnect.
     */
    protected Device mDevice = null;
    private BluetoothAdapter mBtAdapter = null;
    private static final int REQUEST_ENABLE_BT = 2;
    public nokeServerSDK serverSdk = null;

    protected Button btnConnect;
    TextView tvMessage;
    /**
     * Counts server data frames since the last connect or disconnect, and is used only in the log.
     */
    int serverPacketCount = 0;

    // A lock or fob connected; mDevice is set
    protected abstract void NokeConnected(String macAddress);

    // The device's answer to a command (opcode 0x60 done, 0x61 and up refused)
    protected void NokeAnswered(Device lock, byte opcode) {
    }

    // The keys FetchKeys asked the server for: its GetNokeKeysResult row, or null
    protected void KeysFetched(String mac, JSONObject keys) {
    }

    protected String ConnectingText() {
        return "NOKE shackle pressed. Connecting...";
    }

    protected void ScanStarted() {
    }

    // The setup screens ask for Bluetooth on resume and go back to the setup menu; Open Door does neither
    protected boolean SetupScreen() {
        return true;
    }

    // Lays the screen out and binds the lock service; lockData: the screen sends commands to the lock
    protected void ShowScreen(int layout, String title, boolean lockData) {
        setContentView(layout);
        setTitle(title);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        // Returning here skips binding and button setup, so tvMessage and btnConnect stay null on
        // such a device.
        if (mBtAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        service_init(lockData);
        // Screens built with lockData false have no serverSdk, so they must not call SetKeys or
        // send commands.
        if (lockData) serverSdk = new nokeServerSDK(getApplicationContext());
        tvMessage = (TextView) findViewById(R.id.tvMessage);

        btnConnect = (Button) findViewById(R.id.btn_connect);
        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's text is its state: Connect starts a scan, Stop Scan stops it, and
                // any other text (connecting or disconnect) disconnects the current device. These
                // literal texts must match the connect and stop_scan string resources.
                if (!mBtAdapter.isEnabled()) {
                    EnableBluetooth("onClick");
                } else if (btnConnect.getText().equals("Connect")) {
                    mService.startBLE();
                    btnConnect.setText(R.string.stop_scan);
                    ScanStarted();
                } else if (btnConnect.getText().equals("Stop Scan")) {
                    mService.stopLeScanning();
                    mService.stopScanning();
                    btnConnect.setText(R.string.connect);
                } else if (mDevice != null) {
                    mService.disconnect(mDevice);
                }
            }
        });

        // Delayed so that the service is bound before the first scan
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The automatic click starts scanning without a tap, or asks for Bluetooth if it
                // is off.
                btnConnect.performClick();
            }
        }, 1500);

        Button btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void EnableBluetooth(String from) {
        Log.i(TAG, from + " - BT not enabled yet");
        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
    }

    // The lock's GetNokeKeysResult row, or null
    protected JSONObject GetNokeKeys(String mac) {
        try {
            // The server expects hyphens: AA:BB:CC becomes AA-BB-CC.
            URL u = new URL(getResources().getString(R.string.url_andriod_service) + "/GetNokeKeys/" + mac.replace(':', '-'));
            URLConnection conn = u.openConnection();
            String DATA = new BufferedReader(new InputStreamReader(conn.getInputStream())).readLine();
            // Only the first line of the response is parsed, and only the array's first row is
            // used. An empty array, bad JSON or a network error all give null.
            return (JSONObject) new JSONObject(DATA).getJSONArray("GetNokeKeysResult").get(0);
        } catch (Exception ex) {
            return null;
        }
    }

    // Keeps the lock's keys under its MAC (colons), where later commands read them
    protected void SetKeys(String mac, JSONObject keys) {
        try {
            // Keys are stored only on SUCCESS; otherwise the keys already stored for this MAC
            // stay.
            if (keys.getString("Status").equals("SUCCESS")) {
                serverSdk.setBase(mac, keys.getString("BaseKey"));
                serverSdk.setMasterSalt(mac, keys.getString("MasterSaltKey"));
                serverSdk.setLimitedSalt(mac, keys.getString("LimitedSaltKey"));
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }

    // Asks the server for the lock's keys off the main thread, then hands them to KeysFetched on it
    protected void FetchKeys(final String mac) {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                final JSONObject keys = GetNokeKeys(mac);
                // KeysFetched runs on the main thread because subclasses update views and send
                // commands in it.
                new Handler(getApplicationContext().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        KeysFetched(mac, keys);
                    }
                });
                return null;
            }
        }.execute();
    }

    private void service_init(boolean lockData) {
        Log.d(TAG, "INITIALIZING SERVICE");
        bindService(new Intent(this, nokeLockSDKService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        // The receiver stays registered until onDestroy, so broadcasts reach this screen even
        // while it is paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(NokeStatusChangeReceiver, nokeUpdateIntentFilter(lockData));
    }

    private static IntentFilter nokeUpdateIntentFilter(boolean lockData) {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("nokeLockSDKService.NOKE_CONNECTED");
        intentFilter.addAction("nokeLockSDKService.NOKE_DISCONNECTED");
        intentFilter.addAction("nokeLockSDKService.NOKE_CONNECTING");
        intentFilter.addAction("nokeLockSDKService.INVALID_NOKE_DEVICE");
        intentFilter.addAction("nokeLockSDKService.BLUETOOTH_GATT_ERROR");
        // Only screens that send commands get the data actions; the others see connection events
        // only.
        if (lockData) {
            intentFilter.addAction("nokeLockSDKService.RECEIVED_SERVER_DATA");
            intentFilter.addAction("nokeLockSDKService.RECEIVED_APP_DATA");
        }
        return intentFilter;
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            mService = ((nokeLockSDKService.LocalBinder) rawBinder).getService();
            Log.d(TAG, "onServiceConnected mService= " + mService);
            // Without Bluetooth initialized nothing on the screen can work, so it closes.
            if (!mService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            mService.disconnect(mDevice);
            mService = null;
        }
    };

    private final BroadcastReceiver NokeStatusChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String macAddress = intent.getStringExtra("nokeLockSDKService.MAC_ADDRESS");

            // Each action is tested in turn; one broadcast matches at most one branch.
            if (action.equals("nokeLockSDKService.NOKE_CONNECTING")) {
                btnConnect.setText(R.string.connecting);
                tvMessage.setText(ConnectingText());
            }
            if (action.equals("nokeLockSDKService.NOKE_DISCONNECTED")) {
                serverPacketCount = 0;
                // Resetting the text lets the next click start a new scan.
                btnConnect.setText(R.string.connect);
                mService.stopScanning();
            }
            if (action.equals("nokeLockSDKService.NOKE_CONNECTED")) {
                mService.stopScanning();
                serverPacketCount = 0;
                // mDevice is set before NokeConnected, so every subclass hook can use it.
                mDevice = mService.nokeDevices.get(macAddress);
                btnConnect.setText(R.string.disconnect);
                NokeConnected(macAddress);
            }
            if (action.equals("nokeLockSDKService.INVALID_NOKE_DEVICE")) {
                showMessage("Not a valid Noke device. Disconnecting");
            }
            if (action.equals("nokeLockSDKService.BLUETOOTH_GATT_ERROR")) {
                showMessage("Bluetooth Gatt Error 133.  Please try reconnecting");
            }
            if (action.equals("nokeLockSDKService.RECEIVED_SERVER_DATA")) {
                serverPacketCount++;
                Device lock = mService.nokeDevices.get(macAddress);
                byte[] value = intent.getByteArrayExtra("nokeLockSDKService.EXTRA_DATA");
                Log.w(TAG, "DATA RECEIVED: " + nokedefines.bytesToHex(value) + " PACKET COUNT: " + serverPacketCount);
                // The frame is handed on with the lock's current status bytes. This branch needs
                // serverSdk, which exists because the action is registered only with lockData.
                serverSdk.RxDataFromLock(macAddress, value, lock.Status);
            }
            if (action.equals("nokeLockSDKService.RECEIVED_APP_DATA")) {
                Device lock = mService.nokeDevices.get(macAddress);
                byte[] value = intent.getByteArrayExtra("nokeLockSDKService.EXTRA_DATA");
                Log.w(TAG, "APP DATA RECEIVED: " + nokedefines.bytesToHex(value));
                // The second byte of an app frame is taken as the opcode passed to NokeAnswered.
                NokeAnswered(lock, value[1]);
            }
        }
    };

    // The device's refusals, as a toast
    protected void showError(byte opcode) {
        // 0x60, 0x64 and any other unlisted code show nothing.
        switch (opcode) {
            case (byte) 0x61:
                showMessage("Invalid Key");
                break;
            case (byte) 0x62:
                showMessage("Invalid Command");
                break;
            case (byte) 0x63:
                showMessage("Invalid Permission");
                break;
            case (byte) 0x65:
                showMessage("Invalid Data");
                break;
            case (byte) 0xFF:
                showMessage("Invalid");
                break;
        }
    }

    protected void showMessage(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Open Door skips this prompt because its SetupScreen returns false.
        if (SetupScreen() && !mBtAdapter.isEnabled()) {
            EnableBluetooth("onResume");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(NokeStatusChangeReceiver);
        } catch (Exception ignore) {
            Log.e(TAG, ignore.toString());
        }
        unbindService(mServiceConnection);
        // The service is stopped as well as unbound.
        if (mService != null) mService.stopSelf();
        mService = null;
    }

    @Override
    public void onBackPressed() {
        if (btnConnect.getText().equals("Stop Scan")) {
            // A running scan is stopped through the same button logic before leaving.
            btnConnect.performClick();
        }
        if (!SetupScreen()) {
            finish();
            return;
        }
        // Setup screens wait half a second, then open the setup menu and finish.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(NokeScreenActivity.this, NokesetupActivity.class));
                finish();
            }
        }, 500);
    }
}
