/*
 * Collects a part number, EPC ID, bin and optional serial number, typed in or filled from barcode
 * scans, and saves them as one association on the Android service for the warehouse passed in the
 * launching intent. onCreate first checks that the service answers, then wires the fields, scan
 * icons and buttons. Each scan icon sets flag before starting a scan, so onActivityResult knows
 * which field to fill. Associate runs AssociatePart, which validates locally, hides both buttons
 * and starts Connection. Connection calls AssociatePartJson on a worker thread and posts the
 * outcome to the main looper, where the buttons reappear and a dialog reports the status.
 */
package com.wa.amalgam;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class BLBAssociationActivity extends AppCompatActivity {
    /**
     * Read from the intent extras. onCreate calls substring(0, 3) on it, so it must be present and
     * at least three characters long; otherwise substring throws and the empty catch in onCreate
     * ends setup at that point.
     */
    public String ScannedWarehouseID;
    /**
     * Optional shed ID from the intent. When it is non-null, AssociatePartJson sends it with the
     * fixed type NCR instead of splitting ScannedWarehouseID.
     */
    public String DBShedID;
    /**
     * Holds the most recently built dialog; each alert on this screen overwrites it.
     */
    private AlertDialog mDialog;
    /**
     * Both start null for each new instance, so onCreate loads them from clsWarehouse on every
     * creation. UserID becomes the last path segment of the save request.
     */
    private String UserID, UserName;
    ImageView imgPartNumber, imgEPCID, imgBinLocation, imgSerialNumber;
    EditText txtPartNumber, txtEPCID, txtBinLocation, txtSerialNumber;
    Button btnAssociate, btnCancel;
    /**
     * Uppercased first three characters of ScannedWarehouseID, set in onCreate; for example
     * "abc123" gives "ABC".
     */
    String ClientID = "";
    // Which field the next scan result fills: 1 part, 2 EPC ID, 3 bin, 4 serial
    static int flag = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blbassociation);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.setTitle("Amalgam - Association");
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        try {
            // This check makes a blocking HTTP request. If it fails, CheckInternetConnection is
            // started and this screen finishes, with no field or listener below set up.
            if (!isURLReachable(getApplicationContext())) {
                Intent intent = new Intent(this, CheckInternetConnection.class);
                startActivity(intent);
                finish();
            } else {
                clsWarehouse objWarehouse = new clsWarehouse();

                if (UserID == null) {
                    UserID = objWarehouse.GetUserID(this);
                }

                if (UserName == null) {
                    UserName = objWarehouse.GetUserName(this);
                }

                String strUserDispName = getResources().getString(R.string.UserDispName) + " " + UserName;
                TextView displayName = (TextView) findViewById(R.id.lblLoginName);
                displayName.setText(strUserDispName.toUpperCase());

                // If there are no extras, ScannedWarehouseID stays null and the substring call
                // below throws into the outer catch.
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    ScannedWarehouseID = extras.getString("ScannedWarehouseID");
                    DBShedID = extras.getString("DBShedID");
                }

                txtPartNumber = (EditText) findViewById(R.id.txtPartNumber);
                txtSerialNumber = (EditText) findViewById(R.id.txtSerialNumber);
                txtEPCID = (EditText) findViewById(R.id.txtEPCID);
                txtBinLocation = (EditText) findViewById(R.id.txtBin);

                imgPartNumber = (ImageView) findViewById(R.id.imgScanPartNumber);
                imgSerialNumber = (ImageView) findViewById(R.id.imgSerialNumber);
                imgEPCID = (ImageView) findViewById(R.id.imgScanEPCID);
                imgBinLocation = (ImageView) findViewById(R.id.imgScanBin);

                ClientID = ScannedWarehouseID.substring(0, 3).toUpperCase();

                TextView lblWarehouseID = (TextView) findViewById(R.id.lblWarehouseID);
                lblWarehouseID.setText("WAREHOUSE ID : " + ScannedWarehouseID);

                btnAssociate = (Button) findViewById(R.id.btnAssociate);
                // Acts on ACTION_DOWN, so the save starts as soon as the button is pressed rather
                // than on release. Every other action returns false and is left to the view.
                btnAssociate.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            AssociatePart(ScannedWarehouseID);
                            return true;
                        }
                        return false;
                    }
                });

                btnCancel = (Button) findViewById(R.id.btnCancel);
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });

                // Each scan icon records its target field in flag and then launches the ZXing
                // scanner. The scanned text comes back later through onActivityResult.
                imgPartNumber.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        flag = 1;
                        IntentIntegrator scanIntegrator = new IntentIntegrator(BLBAssociationActivity.this);
                        scanIntegrator.initiateScan();
                    }
                });

                imgEPCID.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        flag = 2;
                        IntentIntegrator scanIntegrator = new IntentIntegrator(BLBAssociationActivity.this);
                        scanIntegrator.initiateScan();
                    }
                });

                imgBinLocation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        flag = 3;
                        IntentIntegrator scanIntegrator = new IntentIntegrator(BLBAssociationActivity.this);
                        scanIntegrator.initiateScan();
                    }
                });

                imgSerialNumber.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        flag = 4;
                        IntentIntegrator scanIntegrator = new IntentIntegrator(BLBAssociationActivity.this);
                        scanIntegrator.initiateScan();
                    }
                });
            }
        } catch (Exception ex) {

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult gives null for results that did not come from the scanner, and those
        // go to the superclass. A cancelled scan has null contents, so flag and the fields stay as
        // they were.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanningResult != null) {
            if (scanningResult.getContents() != null) {
                if (flag == 1) {
                    String strPartNumber = scanningResult.getContents();
                    txtPartNumber.setText(strPartNumber);
                    // After a scan, focus moves to the next field in the order part, EPC ID, bin,
                    // serial.
                    txtEPCID.requestFocus();
                } else if (flag == 2) {
                    String strEPCID = scanningResult.getContents();
                    txtEPCID.setText(strEPCID);
                    txtBinLocation.requestFocus();
                } else if (flag == 3) {
                    String strBinLoc = scanningResult.getContents();
                    txtBinLocation.setText(strBinLoc);
                    // The bin is checked as soon as it is scanned. A value that is empty, or
                    // longer than three characters after trimming, shows an alert whose OK clears
                    // the field. For example, "A12B" has length 4, so the alert shows, and the
                    // early return skips the reset of flag below, leaving it at 3.
                    String binnumber = txtBinLocation.getText().toString().trim();
                    if (binnumber.length() > 3 || binnumber.length() == 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage("Bin number should be three charcters.")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        txtBinLocation.requestFocus();
                                        txtBinLocation.setText("");
                                    }
                                });
                        mDialog = builder.create();
                        mDialog.show();
                        mDialog.setCanceledOnTouchOutside(false);
                        clsWarehouse.Beep(getApplicationContext());
                        return;
                    } else {
                        txtSerialNumber.requestFocus();
                    }
                }

                // This is a separate if rather than else-if, but each flag value matches at most
                // one branch, so only one field is filled per result.
                if (flag == 4) {
                    String strSerialNo = scanningResult.getContents();
                    txtSerialNumber.setText(strSerialNo);
                }

                // Cleared so that a later scanner result with no icon pressed fills no field.
                flag = 0;
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Checks the trimmed fields in a fixed order, and the first failure shows an alert, beeps and
     * returns. Part number, bin and EPC ID must be non-empty; then bin may have at most three
     * characters; then EPC ID at most twelve. Serial number is optional. For example, bin "A1"
     * with a 12-character EPC ID passes, while a 13-character EPC ID shows "Invalid EPC ID." and
     * clears that field.
     */
    protected void AssociatePart(String ScannedWarehouseID) {
        try {
            String EPCID = txtEPCID.getText().toString().trim();
            String Bin = txtBinLocation.getText().toString().trim();
            String SerialNumber = txtSerialNumber.getText().toString().trim();
            String PartNumber = txtPartNumber.getText().toString().trim();

            if (PartNumber.length() == 0 || Bin.length() == 0 || EPCID.length() == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Part number, Bin number and EPCID are mandatory.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                txtPartNumber.requestFocus();
                            }
                        });
                mDialog = builder.create();
                mDialog.show();
                mDialog.setCanceledOnTouchOutside(false);
                clsWarehouse.Beep(getApplicationContext());
                return;
            } else if (Bin.length() > 3) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Bin number should be three charcters.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                txtBinLocation.setText("");
                                txtBinLocation.requestFocus();
                            }
                        });
                mDialog = builder.create();
                mDialog.show();
                mDialog.setCanceledOnTouchOutside(false);
                clsWarehouse.Beep(getApplicationContext());
                return;
            } else if (EPCID.length() > 12) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Invalid EPC ID.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                txtEPCID.setText("");
                                txtEPCID.requestFocus();
                            }
                        });
                mDialog = builder.create();
                mDialog.show();
                mDialog.setCanceledOnTouchOutside(false);
                clsWarehouse.Beep(getApplicationContext());
                return;
            }

            // Reachability is tested again right before sending. On failure the connection screen
            // opens over this one, which stays alive with its fields intact.
            if (!isURLReachable(getApplicationContext())) {
                Intent intent = new Intent(this, CheckInternetConnection.class);
                startActivity(intent);
            } else {
                // Hiding both buttons stops a second save or a cancel while the task runs.
                // Connection shows them again in both of its status branches.
                btnAssociate.setVisibility(View.INVISIBLE);
                btnCancel.setVisibility(View.INVISIBLE);
                Connection cn = new Connection();
                cn.execute();
            }
        } catch (Exception e) {
            btnAssociate.setVisibility(View.VISIBLE);
            btnCancel.setVisibility(View.VISIBLE);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Application Error : " + e.toString())
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

            mDialog = builder.create();
            mDialog.show();
            mDialog.setCanceledOnTouchOutside(false);
            clsWarehouse.Beep(getApplicationContext());
        }
    }

    /**
     * Untyped AsyncTask whose whole job is in doInBackground. The UI update is posted to the main
     * looper through a Handler, and onPostExecute is not used.
     */
    private class Connection extends AsyncTask {

        @Override
        protected Object doInBackground(Object... objects) {
            try {
                // Runs on the worker thread. AssociatePartJson reads the EditText contents from
                // here.
                final String status = AssociatePartJson();
                Handler handler = new Handler(getApplicationContext().getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        // Only the exact string SUCCESS clears the four fields. Any other status,
                        // including an exception message returned by AssociatePartJson, becomes
                        // the dialog text, and the fields are kept for another attempt.
                        if (status.equals("SUCCESS")) {
                            txtSerialNumber.setText("");
                            txtEPCID.setText("");
                            txtBinLocation.setText("");
                            txtPartNumber.setText("");
                            btnAssociate.setVisibility(View.VISIBLE);
                            btnCancel.setVisibility(View.VISIBLE);
                            AlertDialog.Builder builder = new AlertDialog.Builder(BLBAssociationActivity.this);
                            builder.setMessage("Part associated successfully.")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });

                            mDialog = builder.create();
                            mDialog.show();
                            mDialog.setCanceledOnTouchOutside(false);
                            clsWarehouse.Beep(getApplicationContext());
                        } else {
                            btnAssociate.setVisibility(View.VISIBLE);
                            btnCancel.setVisibility(View.VISIBLE);
                            AlertDialog.Builder builder = new AlertDialog.Builder(BLBAssociationActivity.this);
                            builder.setMessage(status)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });

                            mDialog = builder.create();
                            mDialog.show();
                            mDialog.setCanceledOnTouchOutside(false);
                            clsWarehouse.Beep(getApplicationContext());
                        }
                    }
                });
            } catch (final Exception ex) {

            }
            return null;
        }
    }

    /**
     * Returns the server's Status string. On any exception it returns that exception's message
     * (or its name when it has none) instead, so callers cannot tell a server status from a local failure by type.
     */
    private String AssociatePartJson() {
        String status = "";
        String EPCID = "";
        String BinLocation = "";
        String SerialNumber = "";
        String PartNumber = "";
        HttpURLConnection httpCon = null;

        try {
            String url = getResources().getString(R.string.url_andriod_service);
            String WarehouseTypeID = "";
            String ScannedDigit = "";

            // With a shed ID, the request uses type NCR and the shed ID. Otherwise the warehouse
            // ID is split after its third character; for example, "ABC123" gives type "ABC" and
            // digits "123".
            if (DBShedID != null) {
                WarehouseTypeID = "NCR";
                ScannedDigit = DBShedID;
            } else {
                WarehouseTypeID = ScannedWarehouseID.substring(0, 3);
                ScannedDigit = ScannedWarehouseID.substring(3);
            }

            EPCID = txtEPCID.getText().toString().trim();
            // The bin is sent uppercased, although it is only trimmed during validation.
            BinLocation = txtBinLocation.getText().toString().trim().toUpperCase();
            // The serial field is sent with all spaces removed so it stays one path segment.
            SerialNumber = txtSerialNumber.getText().toString().trim().replace(" ", "");
            PartNumber = txtPartNumber.getText().toString().trim();

            // An empty serial becomes "-" so the URL keeps the same number of path segments.
            if (SerialNumber.length() == 0) {
                SerialNumber = "-";
            }

            // A GET whose path segments are, in order: type, digits, serial, EPC ID, bin, part
            // number and user ID.
            String strURL = url + "/SaveAssociationInfo_BLB/" + WarehouseTypeID + "/" + ScannedDigit + "/" + SerialNumber + "/" + EPCID + "/" + BinLocation + "/" + PartNumber + "/" + UserID;
            httpCon = (HttpURLConnection) ((new URL(strURL).openConnection()));

            // Only the first line of the body is read, so the service's JSON must arrive on one
            // line in the shape {"SaveAssociationInfo_BLBResult":[{"Status":...}]}. A different
            // shape throws, and the exception message becomes the returned status.
            BufferedReader reader = new BufferedReader(new InputStreamReader(httpCon.getInputStream()));
            String row = reader.readLine();
            httpCon.disconnect();
            JSONArray jArray = new JSONObject(row).getJSONArray("SaveAssociationInfo_BLBResult");
            JSONObject j = (JSONObject) jArray.get(0);
            status = j.getString("Status");
        } catch (Exception e) {
            if (httpCon != null) {
                httpCon.disconnect();
            }
            return e.getMessage() != null ? e.getMessage() : e.toString();
        }
        return status;
    }

    /**
     * True only when a network is connected and the service base URL answers 200 within the
     * 10-second connect timeout. Every error maps to false. The request runs on a worker thread,
     * and the calling thread waits for it.
     */
    public boolean isURLReachable(Context context) {
        try {
            // getSystemService is called on this activity; the context argument only supplies the
            // service-name constant.
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // Without an active, connected network, this returns false and makes no request.
            if (networkInfo != null && networkInfo.isConnected()) {
                try {
                    return clsWarehouse.OffMainThread(new Callable<Boolean>() {
                        @Override
                        public Boolean call() throws Exception {
                            String baseUrl = getResources().getString(R.string.url_andriod_service);
                            HttpURLConnection urlc = (HttpURLConnection) (new URL(baseUrl).openConnection());
                            urlc.setConnectTimeout(10 * 1000);
                            urlc.connect();
                            // Any status code other than 200 gives false.
                            if (urlc.getResponseCode() == 200) {
                                return true;
                            } else {
                                return false;
                            }
                        }
                    });
                } catch (MalformedURLException e1) {
                    return false;
                } catch (IOException e) {
                    return false;
                }
            }
            return false;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Back ends this screen directly, the same as the Cancel button.
     */
    @Override
    public void onBackPressed() {
        finish();
    }
}
