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
import com.wa.amalgam.nokeSDK.nokedefines;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

// Firmware update: asks a lock or a FOB (FIRMWAREREQUEST "LOCK" / "FOB") to enter update mode
public class FirmwareActivity extends AppCompatActivity {
    public static final String TAG = "nokeSDK";

    private nokeLockSDKService mService = null;
    private Device mDevice = null;
    private BluetoothAdapter mBtAdapter = null;
    private static final int REQUEST_ENABLE_BT = 2;
    public nokeServerSDK serverSdk = null;

    private Button btnConnect;
    TextView tvMessage;
    int serverPacketCount = 0;
    String strRequest = "LOCK";
    String strConnectedNokeMAC = "";
    boolean firmwareSent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_firmware);

            Bundle bundle = getIntent().getExtras();
            if (bundle != null && "FOB".equals(bundle.getString("FIRMWAREREQUEST"))) {
                strRequest = "FOB";
            }
            setTitle(strRequest.equals("FOB") ? "Amalgam - FOB Firmware Update" : "Amalgam - Lock Firmware Update");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            mBtAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBtAdapter == null) {
                Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            service_init();
            serverSdk = new nokeServerSDK(getApplicationContext());

            tvMessage = (TextView) findViewById(R.id.tvMessage);

            btnConnect = (Button) findViewById(R.id.btn_connect);
            btnConnect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!mBtAdapter.isEnabled()) {
                        Log.i(TAG, "onClick - BT not enabled yet");
                        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
                    } else {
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

            if (btnConnect.getText().equals("Connect")) {
                new Handler().postDelayed(new Runnable() {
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
        } catch (Exception ex) {
        }
    }

    private void SendFirmwareUpdate() {
        firmwareSent = true;
        mDevice.sendCommand(serverSdk.createFirmwareUpdate(mDevice.mac, mDevice.strStatus(), 0));
    }

    // Stores the lock's keys from the server under its MAC (colons), as the sibling screens do
    private void SetKeys(JSONObject jObject) {
        try {
            JSONArray arrKeys = jObject.getJSONArray("GetNokeKeysResult");
            JSONObject jsonRow = (JSONObject) arrKeys.get(0);
            if (jsonRow.getString("Status").equals("SUCCESS")) {
                serverSdk.setBase(strConnectedNokeMAC, jsonRow.getString("BaseKey"));
                serverSdk.setMasterSalt(strConnectedNokeMAC, jsonRow.getString("MasterSaltKey"));
                serverSdk.setLimitedSalt(strConnectedNokeMAC, jsonRow.getString("LimitedSaltKey"));
            }
        } catch (Exception ex) {
        }
    }

    private JSONObject GetNokeKeys() {
        JSONObject jObject = null;
        try {
            String url1 = getResources().getString(R.string.url_andriod_service);
            String strMac = strConnectedNokeMAC.replace(':', '-');
            URL url = new URL(url1 + "/GetNokeKeys/" + strMac);
            URLConnection conn = url.openConnection();
            String line = new BufferedReader(new InputStreamReader(conn.getInputStream())).readLine();
            jObject = new JSONObject(line);
        } catch (Exception e) {
        }
        return jObject;
    }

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
                        SendFirmwareUpdate();
                    }
                });
            } catch (Exception e) {
            }
            return null;
        }
    }

    private final BroadcastReceiver NokeStatusChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("nokeLockSDKService.NOKE_CONNECTING")) {
                btnConnect.setText(R.string.connecting);
                tvMessage.setText(strRequest.equals("FOB") ? "FOB pressed. Connecting..." : "NOKE shackle pressed. Connecting...");
            }

            if (action.equals("nokeLockSDKService.NOKE_DISCONNECTED")) {
                serverPacketCount = 0;
                btnConnect.setText(R.string.connect);
                mService.stopScanning();
            }

            if (action.equals("nokeLockSDKService.NOKE_CONNECTED")) {
                mService.stopScanning();
                serverPacketCount = 0;
                String macAddress = intent.getStringExtra("nokeLockSDKService.MAC_ADDRESS");
                mDevice = mService.nokeDevices.get(macAddress);
                btnConnect.setText(R.string.disconnect);

                // A name with "2F_" is a FOB; the device must be the kind asked for
                boolean isFob = mDevice.name.contains("2F_");
                if (isFob != strRequest.equals("FOB")) {
                    tvMessage.setText(isFob ? "FOB Connected. Please press the NOKE lock." : "NOKE Connected. Please press the FOB.");
                    mService.disconnect(mDevice);
                } else if (isFob) {
                    // A FOB is addressed with the keys this phone holds for it, or the defaults
                    tvMessage.setText("FOB Connected.");
                    SendFirmwareUpdate();
                } else {
                    tvMessage.setText("NOKE Connected.");
                    strConnectedNokeMAC = macAddress;
                    new KeyConnection().execute();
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
                String macAddress = intent.getStringExtra("nokeLockSDKService.MAC_ADDRESS");
                Device device = mService.nokeDevices.get(macAddress);
                byte[] value = intent.getByteArrayExtra("nokeLockSDKService.EXTRA_DATA");
                Log.w(TAG, "DATA RECEIVED: " + nokedefines.bytesToHex(value) + " PACKET COUNT: " + serverPacketCount);
                serverSdk.RxDataFromLock(macAddress, value, device.Status);
            }

            if (action.equals("nokeLockSDKService.RECEIVED_APP_DATA")) {
                String macAddress = intent.getStringExtra("nokeLockSDKService.MAC_ADDRESS");
                Device device = mService.nokeDevices.get(macAddress);
                byte[] value = intent.getByteArrayExtra("nokeLockSDKService.EXTRA_DATA");
                Log.w(TAG, "APP DATA RECEIVED: " + nokedefines.bytesToHex(value));

                switch (value[1]) {
                    case (byte) 0x60:
                        // The device has entered update mode; nothing more is sent to it
                        if (firmwareSent) {
                            firmwareSent = false;
                            tvMessage.setText("Firmware update started.");
                            mService.disconnect(device);
                        }
                        break;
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
        }
    };

    private void service_init() {
        Log.d(TAG, "INITIALIZING SERVICE");
        Intent bindIntent = new Intent(this, nokeLockSDKService.class);
        bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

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

    private ServiceConnection mServiceConnection = new ServiceConnection() {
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
        mService.stopSelf();
        mService = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!mBtAdapter.isEnabled()) {
            Log.i(TAG, "onResume - BT not enabled yet");
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        }
    }

    private void showMessage(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed() {
        CloseAll();
    }

    private void CloseAll() {
        if (btnConnect.getText().equals("Stop Scan")) {
            btnConnect.performClick();
        }
        new Handler().postDelayed(new Runnable() {
            public void run() {
                Intent setup = new Intent(FirmwareActivity.this, NokesetupActivity.class);
                startActivity(setup);
                finish();
            }
        }, 500);
    }
}
