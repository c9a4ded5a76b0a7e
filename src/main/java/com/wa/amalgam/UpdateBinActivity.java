/*
 * Assigns a bin number to an item identified by its EPC ID, within the warehouse passed in the
 * ScannedWarehouseID extra. Each scan image sets the static flag and starts a ZXing barcode scan.
 * onActivityResult uses that flag to put the result into the EPC field or the bin field. A press
 * on Update checks the network, validates both fields in UpdateBin, hides the buttons and starts
 * Connection. Connection calls UpdateBinJson off the main thread and posts its status back:
 * "SUCCESS" clears the fields, any other status becomes the dialog message, and the buttons return
 * in both cases.
 */
package com.wa.amalgam;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateBinActivity extends AppCompatActivity {

    /**
     * UpdateBinJson takes the first three characters as the warehouse and the rest as the shed, so
     * "W01S5" becomes "W01" and "S5".
     */
    public String ScannedWarehouseID;
    public String DBShedID;
    /**
     * 1 sends the next scan result to the EPC field, 2 to the bin field, and 0 marks a handled
     * result. It is static, so every instance of this screen shares it.
     */
    static int flag;
    private AlertDialog mDialog;
    private String UserName;
    /**
     * UserID and UserName come from clsWarehouse once in onCreate. UserID becomes the last path
     * segment of the update URL.
     */
    private String UserID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_bin);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setTitle("Amalgam - Update Bin");

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        try {
            // Check for internet connection
            if(!NetworkAvailable()){
                // Without a network the checker screen opens and the rest of setup is skipped, so
                // none of the listeners below are attached.
                startActivity(new Intent(this, CheckInternetConnection.class));
            }
            else{
                clsWarehouse clsWarehouse = new clsWarehouse();
                if (UserID == null) {
                    UserID = clsWarehouse.GetUserID(UpdateBinActivity.this);
                }
                if (UserName == null) {
                    UserName = clsWarehouse.GetUserName(UpdateBinActivity.this);
                }
                ((TextView) findViewById(R.id.lblLoginName)).setText((getResources().getString(R.string.UserDispName) + " " + UserName).toUpperCase());

                Bundle extras = getIntent().getExtras();
                // ScannedWarehouseID keeps its null value when the activity is started without
                // extras.
                if (extras != null) {
                    ScannedWarehouseID = extras.getString("ScannedWarehouseID");
                }

                ((TextView)findViewById(R.id.lblWarehouseID)).setText("WAREHOUSE ID : " + ScannedWarehouseID);

                Button btnCancel = (Button) findViewById(R.id.btnCancel);
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        finish();
                    }
                });

                ImageView imgScanEPCID = (ImageView) findViewById(R.id.imgScanEPCID);
                imgScanEPCID.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Set before the scan starts so onActivityResult writes the result into
                        // the EPC field.
                        flag = 1;
                        // Create integrater object as current activity
                        IntentIntegrator integrator = new IntentIntegrator(UpdateBinActivity.this);

                        // Initiate the scan
                        integrator.initiateScan();
                    }
                });

                ImageView imgScanBin = (ImageView) findViewById(R.id.imgScanBin);
                imgScanBin.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Set before the scan starts so onActivityResult writes the result into
                        // the bin field.
                        flag = 2;
                        // Create integrater object as current activity
                        IntentIntegrator integrator = new IntentIntegrator(UpdateBinActivity.this);

                        // Initiate the scan
                        integrator.initiateScan();
                    }
                });

                Button btnUpdate = (Button) findViewById(R.id.btnUpdate);

                // Acts only on ACTION_DOWN, so one press starts at most one update; later events
                // of the same gesture return false.
                btnUpdate.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {

                        if (event.getAction() == MotionEvent.ACTION_DOWN) {

                            // Check for internet connection
                            if (!NetworkAvailable()) {
                                Intent intent = new Intent(UpdateBinActivity.this, CheckInternetConnection.class);
                                startActivity(intent);
                                // Returning false leaves the event unconsumed after opening the
                                // network check screen.
                                return false;
                            }
                            // Update the bin of the scanned EPC ID
                            else {
                                UpdateBin(ScannedWarehouseID);
                            }
                            return true;
                        }
                        return false;
                    }
                });
            }
        }
        catch (Exception ex){
        }
    }

    /**
     * Scans with the front camera. flag is not changed here, so the result goes to whichever field
     * the last scan image selected.
     */
    public void scanBarcodeFrontCamera(View v) {
        // Camera id 1 selects the front camera
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setCameraId(1);
        integrator.initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null when the request code is not the one ZXing used, and
        // the result is then handed to the superclass.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

        // Check if the scan is completed
        if (result != null) {
            // Scan has completed
            if (result.getContents() != null) {
                // Contents are null when the scan was cancelled, which leaves both fields and flag
                // unchanged.
                EditText txtEPCID = (EditText) findViewById(R.id.txtEPCID);
                final EditText txtBin = (EditText) findViewById(R.id.txtBin);

                // Scanned for EPC ID
                if (flag == 1) {
                    txtEPCID.setText(result.getContents());
                    // After an EPC scan, focus moves to the bin field as the next value to fill.
                    txtBin.requestFocus();
                } else if (flag == 2) {
                    txtBin.setText(result.getContents());
                    final String Bin = txtBin.getText().toString().trim();

                    // Uses the same rule as UpdateBin: 1 to 3 characters after trimming. A scanned
                    // "A12B" (4 characters) shows the alert and clears the field on OK. The early
                    // return skips resetting flag, so a rescan still fills the bin.
                    if (Bin.length() > 3 || Bin.length() == 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage("Bin number should be three charcters.")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        txtBin.requestFocus();
                                        txtBin.setText("");
                                    }
                                });
                        // 3. Get the AlertDialog from create()
                        mDialog = builder.create();
                        mDialog.show();
                        mDialog.setCanceledOnTouchOutside(false);
                        clsWarehouse.Beep(getApplicationContext());
                        return;
                    }
                }
                // Change the flag to 0 to avoid repeatedly assigning data
                flag = 0;
                // Change the orientation to Portrait
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        // onActivityResult gives information of whether scan is being completed successfully or not
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Checks the fields in order (EPC length, EPC present, bin length) and stops at the first
     * failure with a beeping dialog. Only when every check passes are the buttons hidden and
     * Connection started.
     */
    protected void UpdateBin(String WarehouseID){
        try {
            final EditText txtEPCID = (EditText) findViewById(R.id.txtEPCID);
            final EditText txtBin= (EditText) findViewById(R.id.txtBin);

            String EPCID = txtEPCID.getText().toString().trim();
            String Bin = txtBin.getText().toString().trim();

            // EPC IDs longer than 12 characters are rejected: "123456789012" (12) passes, and
            // adding a 13th character fails.
            if(EPCID.length() > 12){
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Invalid EPC ID.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                txtEPCID.setText("");
                                txtEPCID.requestFocus();
                            }
                        });
                // 3. Get the AlertDialog from create()
                mDialog = builder.create();
                mDialog.show();
                mDialog.setCanceledOnTouchOutside(false);
                clsWarehouse.Beep(getApplicationContext());
                return;
            }

            if(EPCID.length() == 0){
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Scan EPC ID.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                txtEPCID.requestFocus();
                            }
                        });
                // 3. Get the AlertDialog from create()
                mDialog = builder.create();
                mDialog.show();
                mDialog.setCanceledOnTouchOutside(false);
                clsWarehouse.Beep(getApplicationContext());
                return;
            }

            // Bins must be 1 to 3 characters: "B7" passes, while "" and "B007" fail.
            if (Bin.length() > 3 || Bin.length() == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Bin number should be three charcters.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                txtBin.setText("");
                                txtBin.requestFocus();
                            }
                        });
                // 3. Get the AlertDialog from create()
                mDialog = builder.create();
                mDialog.show();
                mDialog.setCanceledOnTouchOutside(false);
                clsWarehouse.Beep(getApplicationContext());
                return;
            }

            // Hide Update and Cancel buttons
            Button btnUpdate = (Button) findViewById(R.id.btnUpdate);
            Button btnCancel = (Button) findViewById(R.id.btnCancel);
            // Hiding both buttons blocks a second update and Cancel while Connection runs; the
            // posted result shows them again.
            btnUpdate.setVisibility(View.INVISIBLE);
            btnCancel.setVisibility(View.INVISIBLE);

            Connection con = new Connection();
            con.execute();
        } catch (Exception e) {
            // On an unexpected exception the buttons come back and the exception text is shown.
            Button btnUpdate = (Button) findViewById(R.id.btnUpdate);
            Button btnCancel = (Button) findViewById(R.id.btnCancel);
            btnUpdate.setVisibility(View.VISIBLE);
            btnCancel.setVisibility(View.VISIBLE);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Application Error : " + e.toString())
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
            mDialog = builder.create();
            mDialog.show();
            mDialog.setCanceledOnTouchOutside(false);
            clsWarehouse.Beep(getApplicationContext());
        }
    }

    /** AsynTask class to call the JSON in background */
    private class Connection extends AsyncTask {

        /**
         * UpdateBinJson does network I/O, which Android forbids on the main thread, so it runs
         * here and only its status is passed on.
         */
        @Override
        protected Object doInBackground(Object... params) {
            try {

                final String status = UpdateBinJson();

                // Dialogs and views are updated on the main thread through a Handler bound to the
                // main looper.
                Handler handler = new Handler(getApplicationContext().getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        // Back during the request finishes the screen; no dialog can show then.
                        if (isFinishing())
                            return;

                        // This is an exact, case-sensitive match. Calling equals on the literal
                        // also handles a null status, which goes to the error branch.
                        if ("SUCCESS".equals(status)) {
                            EditText txtEPCID = (EditText) findViewById(R.id.txtEPCID);
                            EditText txtBin = (EditText) findViewById(R.id.txtBin);

                            // Both fields are cleared so the next item starts empty.
                            txtBin.setText("");
                            txtEPCID.setText("");

                            Button btnUpdate = (Button) findViewById(R.id.btnUpdate);
                            Button btnCancel = (Button) findViewById(R.id.btnCancel);
                            btnUpdate.setVisibility(View.VISIBLE);
                            btnCancel.setVisibility(View.VISIBLE);

                            // 1. Instantiate an AlertDialog.Builder with its constructor
                            AlertDialog.Builder builder = new AlertDialog.Builder(UpdateBinActivity.this);
                            builder.setMessage("Bin# updated successfully.")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                        }
                                    });

                            // 3. Get the AlertDialog from create()
                            mDialog = builder.create();
                            mDialog.show();
                            mDialog.setCanceledOnTouchOutside(false);
                            clsWarehouse.Beep(getApplicationContext());
                        } else {

                            Button btnUpdate = (Button) findViewById(R.id.btnUpdate);
                            Button btnCancel = (Button) findViewById(R.id.btnCancel);
                            btnUpdate.setVisibility(View.VISIBLE);
                            btnCancel.setVisibility(View.VISIBLE);
                            AlertDialog.Builder builder = new AlertDialog.Builder(UpdateBinActivity.this);
                            // The message is the server's Status text or, after an exception in
                            // UpdateBinJson, that exception's message.
                            builder.setMessage(status)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });
                            // 3. Get the AlertDialog from create()
                            mDialog = builder.create();
                            mDialog.show();
                            mDialog.setCanceledOnTouchOutside(false);
                            clsWarehouse.Beep(getApplicationContext());
                        }
                    }
                });
                return null;
            }
            catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Calls the bin update service and returns the Status of the first result element. With
     * warehouse ID "W01S5", EPC "E123", bin "B07" and user "U9", the request goes to base +
     * "/UpdateBinJson/W01/S5/E123/B07/U9". Any failure, from a short warehouse ID to unparsable
     * JSON, returns the exception's message instead.
     */
    private String UpdateBinJson() {
        String baseURL = "";
        try {
            baseURL = getResources().getString(R.string.url_andriod_service);
            String warehouse = ScannedWarehouseID.substring(0, 3);
            String shed = ScannedWarehouseID.substring(3);

            EditText txtEPCID = (EditText) findViewById(R.id.txtEPCID);
            EditText txtBinName = (EditText) findViewById(R.id.txtBin);

            String EPCID = txtEPCID.getText().toString().trim();
            String BinName = txtBinName.getText().toString().trim();

            URL url = new URL(baseURL + "/UpdateBinJson" + "/" + encodePathSegment(warehouse) + "/" + encodePathSegment(shed) + "/"+ encodePathSegment(EPCID) + "/" + encodePathSegment(BinName) + "/" + encodePathSegment(UserID));

            URLConnection uc;
            uc = url.openConnection();
            uc.setRequestProperty("User-Agent", "Test");
            uc.setRequestProperty("Connection", "close");
            uc.setConnectTimeout(10000);
            uc.setReadTimeout(10000);

            BufferedReader reader = new BufferedReader(new InputStreamReader(uc.getInputStream()));
            // The whole JSON reply is expected on its first line.
            String response = reader.readLine();
            reader.close();

            JSONObject jsonRootObject = new JSONObject(response);
            // The expected shape is {"UpdateBinJsonResult":[{"Status":...}]}. A missing key or an
            // empty array throws and ends in the catch.
            JSONArray jsonArray = jsonRootObject.getJSONArray("UpdateBinJsonResult");
            JSONObject jsonObject = (JSONObject) jsonArray.get(0);
            return jsonObject.getString("Status");

        } catch (Exception e) {
            return e.getMessage();
        }
    }

    /**
     * Percent-encodes one path segment. Uri.encode escapes "/" and other reserved characters, so
     * "A/B" becomes "A%2FB" and cannot add a segment. It leaves dots alone, and a lone "." or ".."
     * would be read as a dot-segment, so those dots become "%2E".
     */
    private static String encodePathSegment(String value) {
        String encoded = Uri.encode(value);
        if (".".equals(encoded) || "..".equals(encoded)) {
            encoded = encoded.replace(".", "%2E");
        }
        return encoded;
    }

    /**
     * True when there is an active network and it reports connected. Used both before setup and
     * before each update.
     */
    private boolean NetworkAvailable(){
        // Check for network status
        // Instatiate objects for classes
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = conMgr.getActiveNetworkInfo();
        boolean isConnected;

        // Check for status
        isConnected = activeNetInfo != null && activeNetInfo.isConnected();
        return isConnected;
    }

    /**
     * Back simply finishes the activity; a result posted afterwards sees isFinishing and returns
     * without showing a dialog.
     */
    @Override
    public void onBackPressed() {
        finish();
    }
}
