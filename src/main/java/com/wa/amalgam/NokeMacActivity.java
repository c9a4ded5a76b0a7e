package com.wa.amalgam;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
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

// Get NOKE MAC: connects to a lock and shows its MAC, to be typed into "Pair FOB using MAC Address"
public class NokeMacActivity extends AppCompatActivity {
    public static final String TAG = "nokeSDK";

    private nokeLockSDKService mService = null;
    private Device mDevice = null;
    private BluetoothAdapter mBtAdapter = null;
    private static final int REQUEST_ENABLE_BT = 2;

    private Button btnConnect;
    TextView tvMessage, tvMac;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_noke_mac);

            setTitle("Amalgam - Get NOKE MAC");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            mBtAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBtAdapter == null) {
                Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            service_init();

            tvMessage = (TextView) findViewById(R.id.tvMessage);
            tvMac = (TextView) findViewById(R.id.tvMac);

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

            // As in the sibling screens, Connect is pressed once the service has had time to bind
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

    private final BroadcastReceiver NokeStatusChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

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
                String macAddress = intent.getStringExtra("nokeLockSDKService.MAC_ADDRESS");
                mDevice = mService.nokeDevices.get(macAddress);
                btnConnect.setText(R.string.disconnect);

                // A name with "2F_" is a FOB; only a lock's MAC is wanted here
                if (!mDevice.name.contains("2F_")) {
                    tvMessage.setText("NOKE Connected.");
                    tvMac.setText(macAddress);
                } else {
                    tvMessage.setText("FOB Connected. Please press the NOKE lock.");
                }
                // The MAC is all this screen needs, so the device is let go at once
                mService.disconnect(mDevice);
            }

            if (action.equals("nokeLockSDKService.INVALID_NOKE_DEVICE")) {
                showMessage("Not a valid Noke device. Disconnecting");
            }

            if (action.equals("nokeLockSDKService.BLUETOOTH_GATT_ERROR")) {
                showMessage("Bluetooth Gatt Error 133.  Please try reconnecting");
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
                Intent setup = new Intent(NokeMacActivity.this, NokesetupActivity.class);
                startActivity(setup);
                finish();
            }
        }, 500);
    }
}
