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
import com.wa.amalgam.nokeSDK.Packet;
import com.wa.amalgam.nokeSDK.nokeLockSDKService;
import com.wa.amalgam.nokeSDK.nokeServerDefines;
import com.wa.amalgam.nokeSDK.nokeServerSDK;
import com.wa.amalgam.nokeSDK.nokedefines;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

// Setup Key: writes the keys the server holds for a lock into a lock still on its factory keys
public class NokeNewKeyActivity extends AppCompatActivity {
    public static final String TAG = "nokeSDK";

    private nokeLockSDKService mService = null;
    private Device mDevice = null;
    private BluetoothAdapter mBtAdapter = null;
    private static final int REQUEST_ENABLE_BT = 2;
    public nokeServerSDK serverSdk = null;

    private Button btnConnect;
    private AlertDialog mDialog;
    TextView tvMessage;
    int serverPacketCount = 0;
    String strConnectedNokeMAC = "";
    String strBaseKey = "";
    String strMasterSaltKey = "";
    String strLimitedSalt = "";
    boolean writeKeys = false;
    int keysWritten = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_noke_new_key);

            setTitle("Amalgam - Setup Key");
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

    // Queues the server's keys as set-key frames: base halves in slots 0 and 1, master salt 2,
    // limited salt 4. They are built under the factory keys the new lock still holds.
    private void WriteKeysToNoke() {
        SetSharedPref(nokeServerDefines.OrigdefaultBaseString, nokeServerDefines.OrigdefaultMasterSaltString, nokeServerDefines.OrigdefaultMasterSaltString);

        String[] keys = {strBaseKey.substring(0, 16), strBaseKey.substring(16), strMasterSaltKey, strLimitedSalt};
        byte[] slots = {0x00, 0x01, 0x02, 0x04};
        for (int i = 0; i < keys.length; i++) {
            Packet p = new Packet();
            p.Data = nokedefines.hexToBytes(serverSdk.createSetKey(mDevice.mac, mDevice.strStatus(), nokedefines.hexToBytes(keys[i]), slots[i], i));
            mDevice.TxToLockPackets.add(p);
        }
        keysWritten = 0;
        writeKeys = true;
        mDevice.writeCommands();
    }

    // Keeps the keys under the lock's MAC (colons), where later commands read them
    private void SetSharedPref(String Base, String Master, String Limited) {
        serverSdk.setBase(strConnectedNokeMAC, Base);
        serverSdk.setMasterSalt(strConnectedNokeMAC, Master);
        serverSdk.setLimitedSalt(strConnectedNokeMAC, Limited);
    }

    private boolean SetKeys(JSONObject jObject) {
        try {
            JSONArray arrKeys = jObject.getJSONArray("GetNokeKeysResult");
            JSONObject jsonRow = (JSONObject) arrKeys.get(0);
            if (jsonRow.getString("Status").equals("SUCCESS")) {
                strBaseKey = jsonRow.getString("BaseKey");
                strMasterSaltKey = jsonRow.getString("MasterSaltKey");
                strLimitedSalt = jsonRow.getString("LimitedSaltKey");
                return true;
            }
        } catch (Exception ex) {
        }
        return false;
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
                        if (SetKeys(jObject)) {
                            tvMessage.setText("Writing keys...");
                            WriteKeysToNoke();
                        } else {
                            tvMessage.setText("No keys found for this NOKE.");
                            mService.disconnect(mDevice);
                        }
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
                tvMessage.setText("NOKE shackle pressed. Connecting...");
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

                if (!mDevice.name.contains("2F_")) {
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
                Device lock = mService.nokeDevices.get(macAddress);
                byte[] value = intent.getByteArrayExtra("nokeLockSDKService.EXTRA_DATA");
                Log.w(TAG, "DATA RECEIVED: " + nokedefines.bytesToHex(value) + " PACKET COUNT: " + serverPacketCount);
                serverSdk.RxDataFromLock(macAddress, value, lock.Status);
            }

            if (action.equals("nokeLockSDKService.RECEIVED_APP_DATA")) {
                String macAddress = intent.getStringExtra("nokeLockSDKService.MAC_ADDRESS");
                Device lock = mService.nokeDevices.get(macAddress);
                byte[] value = intent.getByteArrayExtra("nokeLockSDKService.EXTRA_DATA");
                Log.w(TAG, "APP DATA RECEIVED: " + nokedefines.bytesToHex(value));

                switch (value[1]) {
                    case (byte) 0x60:
                        // Each set-key frame is answered once; after the last the keys are kept
                        // and the lock is shut down
                        if (writeKeys && ++keysWritten == 4) {
                            writeKeys = false;
                            SetSharedPref(strBaseKey, strMasterSaltKey, strLimitedSalt);
                            lock.sendCommand(serverSdk.createShutdown(lock.mac, lock.strStatus(), 4));

                            AlertDialog.Builder builder = new AlertDialog.Builder(NokeNewKeyActivity.this);
                            builder.setMessage("NOKE keys updated.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    tvMessage.setText("NOKE Disconnected");
                                }
                            });
                            mDialog = builder.create();
                            mDialog.show();
                            mDialog.setCanceledOnTouchOutside(false);
                            clsWarehouse.Beep(getApplicationContext());
                        }
                        break;
                    case (byte) 0x61:
                        // Not on factory keys (already set up): nothing more is sent
                        showMessage("Invalid Key");
                        if (writeKeys) {
                            writeKeys = false;
                            lock.TxToLockPackets.clear();
                            mService.disconnect(lock);
                        }
                        break;
                    case (byte) 0x64:
                        Log.d(TAG, "SHUTDOWN");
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
                Intent setup = new Intent(NokeNewKeyActivity.this, NokesetupActivity.class);
                startActivity(setup);
                finish();
            }
        }, 500);
    }
}
