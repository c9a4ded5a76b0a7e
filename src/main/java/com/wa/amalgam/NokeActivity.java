/*
 * Runs connection, authorization and unlock in sequence. The base class reports a lock connection,
 * and UnlockConnection fetches the allowed MAC list and the keys on a background thread. Back on
 * the main thread it either refuses the lock, sends the unlock frame, or opens the no-connection
 * screen. The lock's 0x60 answer completes the opening, which is logged only when the check was
 * made offline.
 */
package com.wa.amalgam;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.wa.amalgam.nokeSDK.Device;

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
public class NokeActivity extends NokeScreenActivity {
    String UserID = "", Client = "";
    /**
     * unlocking marks an unlock command in flight, and offline records how the last authorization
     * was made; both are shared between the background task and the answer handler.
     */
    boolean unlocking = false, offline = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ShowScreen(R.layout.activity_noke, "Amalgam - Open Door", true);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Client = extras.getString("CLIENT", "");
        }
        UserID = readFromFile("UserName.txt").toUpperCase();

        Button btnConnectShed = (Button) findViewById(R.id.btnConnectShed);
        btnConnectShed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NokeActivity.this, ScanResults.class);
                intent.putExtra("NOKEREDIRECT", "1");
                startActivity(intent);
            }
        });
    }

    @Override
    protected void ScanStarted() {
        tvMessage.setText("Press the NOKE shackle.");
    }

    @Override
    protected boolean SetupScreen() {
        // There is no Bluetooth prompt on resume, and Back just finishes this screen instead of
        // returning to the setup menu.
        return false;
    }

    // Checks the lock against CLIENT's locks, then unlocks it with the keys the service holds for it
    private class UnlockConnection extends AsyncTask {
        @Override
        protected Object doInBackground(Object... params) {
            offline = !NetworkAvailable();
            final String mac = mDevice.mac;
            // Offline, only client CMK can be checked, against the list cached in NOKEMK.log; for
            // any other client allowed is null. Online, a failed request also gives null.
            final String allowed = offline ? (Client.equals("CMK") ? readFromFile("NOKEMK.log") : null) : GetClientNokeMACs();
            final JSONObject keys = offline ? null : GetNokeKeys(mac);
            // Views and the lock service are touched from the main looper, not from this
            // background thread.
            new Handler(getApplicationContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // No list at all means the check could not be made, so the lock is let go and
                    // the no-connection screen is opened.
                    if (allowed == null) {
                        mService.disconnect(mDevice);
                        startActivity(new Intent(NokeActivity.this, CheckInternetConnection.class));
                    } else if (!("|" + allowed).contains("|" + mac + "|")) {
                        WriteLog("systemUnauthdata.log", mac);
                        tvMessage.setText("This NOKE is not assigned to " + Client + ".");
                        mService.disconnect(mDevice);
                        clsWarehouse.Beep(getApplicationContext());
                    } else {
                        // Offline, keys is null, so the unlock uses whatever keys were already
                        // stored for this MAC.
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
            // Only the first line of the response is read, so the whole JSON must be on it. Any
            // failure returns null, which the caller treats as no connection.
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

    // Adds "user~client~mac~time" to the one line of the log
    private void WriteLog(String fileName, String mac) {
        String line = readFromFile(fileName);
        String record = UserID + "~" + Client + "~" + mac + "~" + new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date());
        try {
            FileOutputStream fOut = openFileOutput(fileName, MODE_PRIVATE);
            // The file is rewritten as the old line plus the new record, so bar-joined records
            // build up: "A" then "B" gives "A|B".
            fOut.write((line.length() == 0 ? record : line + "|" + record).getBytes());
            fOut.close();
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }
    }

    private String readFromFile(String fileName) {
        try {
            String line = new BufferedReader(new InputStreamReader(openFileInput(fileName))).readLine();
            // A missing or empty file reads as an empty string, never null.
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

    @Override
    protected void NokeConnected(String macAddress) {
        if (!mDevice.name.contains("2F_")) {
            tvMessage.setText("NOKE Connected.");
            new UnlockConnection().execute();
        }
    }

    @Override
    protected void NokeAnswered(Device lock, byte opcode) {
        // The unlocking flag makes only the answer to this screen's unlock count, and only once.
        if (opcode == (byte) 0x60 && unlocking) {
            unlocking = false;
            tvMessage.setText("NOKE Opened.");
            if (offline) WriteLog("systemdata.log", lock.mac);
            clsWarehouse.Beep(getApplicationContext());
        } else if (opcode == (byte) 0x61) {
            showMessage("Invalid Key");
        }
    }
}
