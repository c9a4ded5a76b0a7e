package com.wa.amalgam;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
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

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Opens a door: connects to a NOKE lock, checks that it is one of CLIENT's locks and unlocks it.
 * An opening made offline is kept in systemdata.log, a refused lock in systemUnauthdata.log; Home
 * uploads the first line of each, so every record goes on that one line.
 */
public class NokeActivity extends AppCompatActivity {
    public static final String TAG = "nokeSDK";

    private nokeLockSDKService mService = null;
    private Device mDevice = null;
    private BluetoothAdapter mBtAdapter = null;
    private static final int REQUEST_ENABLE_BT = 2;
    public nokeServerSDK serverSdk = null;
    private Button btnConnect;
    TextView tvMessage;
    String UserID = "", Client = "";
    boolean unlocking = false, offline = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_noke);
        setTitle("Amalgam - Open Door");
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBtAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Client = extras.getString("CLIENT", "");
        }
        service_init();
        serverSdk = new nokeServerSDK(getApplicationContext());
        UserID = readFromFile("UserName.txt").toUpperCase();
        tvMessage = (TextView) findViewById(R.id.tvMessage);

        btnConnect = (Button) findViewById(R.id.btn_connect);
        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mBtAdapter.isEnabled()) {
                    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
                } else if (btnConnect.getText().equals("Connect")) {
                    mService.startBLE();
                    btnConnect.setText(R.string.stop_scan);
                    tvMessage.setText("Press the NOKE shackle.");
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
                btnConnect.performClick();
            }
        }, 1500);

        Button btnConnectShed = (Button) findViewById(R.id.btnConnectShed);
        btnConnectShed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NokeActivity.this, ScanResults.class);
                intent.putExtra("NOKEREDIRECT", "1");
                startActivity(intent);
            }
        });

        Button btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    // Checks the lock against CLIENT's locks, then unlocks it with the keys the service holds for it
    private class UnlockConnection extends AsyncTask {
        @Override
        protected Object doInBackground(Object... params) {
            offline = !NetworkAvailable();
            final String mac = mDevice.mac;
            final String allowed = offline ? (Client.equals("CMK") ? readFromFile("NOKEMK.log") : null) : GetClientNokeMACs();
            final JSONObject keys = offline ? null : GetNokeKeys(mac);
            new Handler(getApplicationContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (allowed == null) {
                        mService.disconnect(mDevice);
                        startActivity(new Intent(NokeActivity.this, CheckInternetConnection.class));
                    } else if (!("|" + allowed).contains("|" + mac + "|")) {
                        WriteLog("systemUnauthdata.log", mac);
                        tvMessage.setText("This NOKE is not assigned to " + Client + ".");
                        mService.disconnect(mDevice);
                        clsWarehouse.Beep(getApplicationContext());
                    } else {
                        if (keys != null) SetKeys(mac, keys);
                        unlocking = true;
                        mDevice.sendCommand(serverSdk.createUnlock(mac, mDevice.strStatus(), 0));
                    }
                }
            });
            return null;
        }
    }

    // The client's lock MACs joined as "M1|M2|", as Home keeps them in NOKEMK.log
    private String GetClientNokeMACs() {
        try {
            URL u = new URL(getResources().getString(R.string.url_andriod_service) + "/GetAllNOKEMACForMK/" + Client);
            URLConnection conn = u.openConnection();
            String DATA = new BufferedReader(new InputStreamReader(conn.getInputStream())).readLine();
            JSONArray jsonArray = new JSONObject(DATA).getJSONArray("GetAllNOKEMACForMKResult");
            String macs = "";
            for (int i = 0; i < jsonArray.length(); i++) {
                macs += ((JSONObject) jsonArray.get(i)).getString("NOKEMAC") + "|";
            }
            return macs;
        } catch (Exception ex) {
            return null;
        }
    }

    private JSONObject GetNokeKeys(String mac) {
        try {
            URL u = new URL(getResources().getString(R.string.url_andriod_service) + "/GetNokeKeys/" + mac.replace(':', '-'));
            URLConnection conn = u.openConnection();
            String DATA = new BufferedReader(new InputStreamReader(conn.getInputStream())).readLine();
            return (JSONObject) new JSONObject(DATA).getJSONArray("GetNokeKeysResult").get(0);
        } catch (Exception ex) {
            return null;
        }
    }

    // Keeps the lock's keys under its MAC, so that the unlock and later offline openings use them
    private void SetKeys(String mac, JSONObject keys) {
        try {
            if (keys.getString("Status").equals("SUCCESS")) {
                serverSdk.setBase(mac, keys.getString("BaseKey"));
                serverSdk.setMasterSalt(mac, keys.getString("MasterSaltKey"));
                serverSdk.setLimitedSalt(mac, keys.getString("LimitedSaltKey"));
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }

    // Adds "user~client~mac~time" to the one line of the log
    private void WriteLog(String fileName, String mac) {
        String line = readFromFile(fileName);
        String record = UserID + "~" + Client + "~" + mac + "~" + new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date());
        try {
            FileOutputStream fOut = openFileOutput(fileName, MODE_PRIVATE);
            fOut.write((line.length() == 0 ? record : line + "|" + record).getBytes());
            fOut.close();
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }
    }

    private String readFromFile(String fileName) {
        try {
            String line = new BufferedReader(new InputStreamReader(openFileInput(fileName))).readLine();
            return line == null ? "" : line;
        } catch (IOException e) {
            return "";
        }
    }

    private boolean NetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
    }

    private void service_init() {
        bindService(new Intent(this, nokeLockSDKService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        LocalBroadcastManager.getInstance(this).registerReceiver(NokeStatusChangeReceiver, nokeUpdateIntentFilter());
    }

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
    public void onDestroy() {
        super.onDestroy();
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(NokeStatusChangeReceiver);
        } catch (Exception ignore) {
            Log.e(TAG, ignore.toString());
        }
        unbindService(mServiceConnection);
        if (mService != null) mService.stopSelf();
        mService = null;
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            mService = ((nokeLockSDKService.LocalBinder) rawBinder).getService();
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

            if (action.equals("nokeLockSDKService.NOKE_CONNECTING")) {
                btnConnect.setText(R.string.connecting);
                tvMessage.setText("NOKE shackle pressed. Connecting...");
            }
            if (action.equals("nokeLockSDKService.NOKE_DISCONNECTED")) {
                btnConnect.setText(R.string.connect);
                mService.stopScanning();
            }
            if (action.equals("nokeLockSDKService.NOKE_CONNECTED")) {
                mService.stopScanning();
                mDevice = mService.nokeDevices.get(macAddress);
                btnConnect.setText(R.string.disconnect);
                if (!mDevice.name.contains("2F_")) {
                    tvMessage.setText("NOKE Connected.");
                    new UnlockConnection().execute();
                }
            }
            if (action.equals("nokeLockSDKService.INVALID_NOKE_DEVICE")) {
                showMessage("Not a valid Noke device. Disconnecting");
            }
            if (action.equals("nokeLockSDKService.BLUETOOTH_GATT_ERROR")) {
                showMessage("Bluetooth Gatt Error 133.  Please try reconnecting");
            }
            if (action.equals("nokeLockSDKService.RECEIVED_SERVER_DATA")) {
                serverSdk.RxDataFromLock(macAddress, intent.getByteArrayExtra("nokeLockSDKService.EXTRA_DATA"), mService.nokeDevices.get(macAddress).Status);
            }
            if (action.equals("nokeLockSDKService.RECEIVED_APP_DATA")) {
                byte opcode = intent.getByteArrayExtra("nokeLockSDKService.EXTRA_DATA")[1];
                if (opcode == (byte) 0x60 && unlocking) {
                    unlocking = false;
                    tvMessage.setText("NOKE Opened.");
                    if (offline) WriteLog("systemdata.log", macAddress);
                    clsWarehouse.Beep(getApplicationContext());
                } else if (opcode == (byte) 0x61) {
                    showMessage("Invalid Key");
                }
            }
        }
    };

    private void showMessage(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed() {
        if (btnConnect.getText().equals("Stop Scan")) {
            btnConnect.performClick();
        }
        finish();
    }
}
