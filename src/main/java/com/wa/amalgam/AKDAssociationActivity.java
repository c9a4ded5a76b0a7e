/*
 * Runs a warehouse screen where a user scans or types a part number, EPC ID, serial number and
 * bin, then sends them to a web service to associate the part. onCreate reads the warehouse and
 * shed IDs from the launching intent, sets up the fields and wires the scan icons. Each icon sets
 * the static flag before starting a barcode scan, so onActivityResult knows which field to fill.
 * Pressing Associate checks the network, then AssociatePart validates the fields, hides both
 * buttons and starts the Connection task. That task calls AssociatePartJson off the main thread
 * and posts the outcome back to the main looper, which clears the form on success, shows a dialog
 * and restores the buttons.
 */
package com.wa.amalgam;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.util.Log;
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
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;

public class AKDAssociationActivity extends AppCompatActivity {

    /**
     * Full warehouse ID from the launching intent. Its first three characters give the client and
     * web-service prefix, and the rest is sent as the shed ID, so "XYZ017" gives prefix "XYZ" and
     * shed "017".
     */
    public String ScannedWarehouseID;
    /**
     * Shed ID passed in the intent. When present, the part number field is disabled and ClientID
     * is set to "NCR".
     */
    public String DBShedID;
    private String UserName;
    /**
     * Sent as the last path segment of the save URL. onCreate reads it from clsWarehouse only
     * while it is still null.
     */
    private String UserID;
    /**
     * Either "NCR" or the uppercased warehouse prefix. Only a "PPT" value changes behaviour here,
     * capping part numbers at 35 characters.
     */
    String ClientID="";
    /**
     * Which field the pending barcode scan should fill: 1 part number, 2 EPC ID, 3 serial number,
     * 4 bin, 0 none. It is static, so every instance of this activity shares it.
     */
    static int flag = 0;
    /**
     * Holds the most recent alert. Each new dialog replaces it, and each one is made
     * non-cancelable by an outside touch.
     */
    private AlertDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_akdassociation);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.setTitle("Amalgam" + " - " + "Association");

        // Keeps the soft keyboard hidden whenever the window gains focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        try {

            // Without a network the activity opens CheckInternetConnection and finishes, so no
            // screen without listeners is left behind.
            if (!NetworkAvailable()) {

                Intent returnIntent = new Intent(this, CheckInternetConnection.class);
                startActivity(returnIntent);
                finish();
                return;
            }

            clsWarehouse objWarehouse = new clsWarehouse();

            // UserID and UserName are looked up only if still null, and UserID is later embedded
            // in the save URL.
            if (UserID == null)
                UserID = objWarehouse.GetUserID(this);
            if (UserName == null)
                UserName = objWarehouse.GetUserName(this);

            TextView lblLoginName = (TextView) findViewById(R.id.lblLoginName);
            String strUserDispName = getResources().getString(R.string.UserDispName);
            strUserDispName = strUserDispName + " " + UserName;
            lblLoginName.setText(strUserDispName.toUpperCase());

            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                ScannedWarehouseID = extras.getString("ScannedWarehouseID");
                DBShedID = extras.getString("DBShedID");
            }

            // A shed ID means the part number is not entered here: its field is greyed and
            // disabled, its scan icon is disabled, and input starts at the EPC ID.
            if(DBShedID!=null){

                EditText txtPartNumber = (EditText) findViewById(R.id.txtPartNumber);
                EditText txtEPCID = (EditText) findViewById(R.id.txtEPCID);
                TextView lblPartNumber = (TextView) findViewById(R.id.lblPartNumber);
                final ImageView ImgPartNumber = (ImageView) findViewById(R.id.imgScanPartNumber);
                txtPartNumber.setEnabled(false);
                txtPartNumber.setHint("");
                txtPartNumber.setBackgroundColor(Color.LTGRAY);
                ImgPartNumber.setEnabled(false);
                txtEPCID.requestFocus();
            }

            final EditText txtSerialNumber = (EditText) findViewById(R.id.txtSerialNumber);

            // ClientID depends on which ID arrived. With a shed ID it is fixed to "NCR"; otherwise
            // it is the first three characters of the warehouse ID uppercased, so "ppt55" gives
            // "PPT".
            if (DBShedID != null) {
                ClientID = "NCR";
            } else {
                ClientID = ScannedWarehouseID.substring(0, 3).toUpperCase();
            }


            final EditText txtPartNumber = (EditText) findViewById(R.id.txtPartNumber);
            // A "PPT" client limits the part number to 35 characters, whether typed or pasted.
            if (ClientID.startsWith("PPT"))
                txtPartNumber.setFilters(new InputFilter[]{new InputFilter.LengthFilter(35)});

            // When focus leaves the part number in a "DBD" warehouse, one leading P or p is
            // removed, so "P12345" becomes "12345". This runs on every focus loss, so "PP1" loses
            // one P each time. Scanned part numbers get the same rule in onActivityResult.
            txtPartNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        String strPartNumber = txtPartNumber.getText().toString();
                        if (ScannedWarehouseID.substring(0, 3).toUpperCase().equals("DBD")) {
                            if (strPartNumber.toUpperCase().startsWith("P")) {
                                strPartNumber = strPartNumber.substring(1);
                            }
                        }
                        txtPartNumber.setText(strPartNumber);
                    }
                }
            });

            final EditText txtBin = (EditText) findViewById(R.id.txtBin);
            final EditText txtEPCID = (EditText) findViewById(R.id.txtEPCID);

            TextView lblWarehouseID = (TextView) findViewById(R.id.lblWarehouseID);
            lblWarehouseID.setText("WAREHOUSE ID : " + ScannedWarehouseID);

            final Button btnAssociate = (Button) findViewById(R.id.btnAssociate);
            // Association runs on ACTION_DOWN rather than on a click, so it fires as soon as the
            // button is pressed. Returning true consumes the gesture. Without a network the check
            // screen opens, but unlike in onCreate this activity stays open.
            btnAssociate.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {


                        case MotionEvent.ACTION_DOWN:
                            if (!NetworkAvailable()) {
                                Intent returnIntent = new Intent(AKDAssociationActivity.this, CheckInternetConnection.class);
                                startActivity(returnIntent);
                                return false;
                            }
                            AssociatePart(ScannedWarehouseID);
                            return true;

                    }
                    return false;
                }
            });

            Button btnCancel = (Button) findViewById(R.id.btnCancel);
            // Cancel only finishes the activity, with no request or confirmation.
            btnCancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });

            // Each scan icon records its target field in flag before starting the ZXing scanner;
            // the scanned text arrives in onActivityResult.
            ImageView ImgPartNumber = (ImageView) findViewById(R.id.imgScanPartNumber);
            ImgPartNumber.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    flag = 1;
                    new IntentIntegrator(AKDAssociationActivity.this).initiateScan();
                }
            });

            ImageView ImgEPCID = (ImageView) findViewById(R.id.imgScanEPCID);
            ImgEPCID.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    flag = 2;
                    new IntentIntegrator(AKDAssociationActivity.this).initiateScan();
                }
            });

            ImageView ImgAWB = (ImageView) findViewById(R.id.imgScanAWB);
            ImgAWB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    flag = 3;
                    new IntentIntegrator(AKDAssociationActivity.this).initiateScan();
                }
            });

            ImageView ImgBin = (ImageView) findViewById(R.id.imgScanBin);
            ImgBin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    flag = 4;
                    new IntentIntegrator(AKDAssociationActivity.this).initiateScan();
                }
            });



        } catch (Exception e) {
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for results that are not scans, and those are handed to
        // the superclass.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(
                requestCode, resultCode, intent);

        if (scanResult != null) {

            String strContents = scanResult.getContents();
            // Null contents means the scan was cancelled: no field changes and flag keeps its
            // value.
            if (strContents == null) {
                return;
            }

            EditText txtPartNumber = (EditText) findViewById(R.id.txtPartNumber);
            EditText txtEPCID = (EditText) findViewById(R.id.txtEPCID);
            EditText txtSerialNumber = (EditText) findViewById(R.id.txtSerialNumber);
            EditText txtBin = (EditText) findViewById(R.id.txtBin);

            // The flag chooses the field to fill and then moves focus to the next field in order:
            // part number, EPC ID, serial number, bin.
            if (flag == 1) {
                strContents = scanResult.getContents();
                // Same leading-P rule as the focus listener: in a "DBD" warehouse a scanned "P998"
                // is stored as "998".
                if (ScannedWarehouseID.substring(0, 3).toUpperCase().equals("DBD")) {
                    if (strContents.toUpperCase().startsWith("P")) {
                        strContents = strContents.substring(1);
                    }
                }
                txtPartNumber.setText(strContents);
                txtEPCID.requestFocus();
            } else if (flag == 2) {
                txtEPCID.setText(scanResult.getContents());
                txtSerialNumber.requestFocus();
            } else if (flag == 3) {
                txtSerialNumber.setText(scanResult.getContents());
                txtBin.requestFocus();
            } else if (flag == 4) {
                txtBin.setText(scanResult.getContents());
                String strBin = txtBin.getText().toString().trim();
                // A scanned bin is accepted only with 1 to 3 characters after trimming. "A12B" or
                // a blank raises the alert, whose OK clears the field. The early return leaves
                // flag at 4.
                if (strBin.length() > 3 || strBin.length() == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("Bin number should be three charcters.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    txtBin.requestFocus();
                                    txtBin.setText("");
                                }
                            });
                    mDialog = builder.create();
                    mDialog.show();
                    mDialog.setCanceledOnTouchOutside(false);
                    clsWarehouse.Beep(getApplicationContext());
                    return;
                }
            }
            // Clears the scan target and reapplies portrait orientation after returning from the
            // scanner.
            flag = 0;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Validates the form in a fixed order and stops at the first failure with an alert and a beep:
     * empty part number, bin outside 1 to 3 characters, EPC ID longer than 12, then empty EPC ID.
     * Only when all checks pass does it hide both buttons and start Connection. The parameter
     * shadows the field of the same name.
     */
    protected void AssociatePart(String ScannedWarehouseID) {
        try {
            String strEPCID, strBinLocation, strAWB;
            EditText txtBinLocation;
            EditText txtAWB;
            EditText txtEPCID;
            String strPartNumber;
            EditText txtPartNumber;
            txtEPCID = (EditText) findViewById(R.id.txtEPCID);
            txtBinLocation = (EditText) findViewById(R.id.txtBin);
            txtAWB = (EditText) findViewById(R.id.txtSerialNumber);
            txtPartNumber = (EditText) findViewById(R.id.txtPartNumber);
            strEPCID = txtEPCID.getText().toString().trim();
            strBinLocation = txtBinLocation.getText().toString().trim();
            strAWB = txtAWB.getText().toString().trim();
            strPartNumber = txtPartNumber.getText().toString().trim();
            // Spaces become %20 and slashes become |. This string is only tested for emptiness
            // here, because AssociatePartJson reads the fields again itself.
            strPartNumber = strPartNumber.replaceAll(" ", "%20").replaceAll("/", "|");
            if (strPartNumber.length() == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Scan part number")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                txtPartNumber.setText("");
                                txtPartNumber.requestFocus();
                            }
                        });
                mDialog = builder.create();
                mDialog.show();
                mDialog.setCanceledOnTouchOutside(false);
                clsWarehouse.Beep(getApplicationContext());
                return;
            }

            // Same 1-to-3-character rule as for scanned bins, so both "" and "ABCD" fail.
            if (strBinLocation.length() > 3 || strBinLocation.length() == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Bin number should be three charcters.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                txtBinLocation.setText("");
                                txtBinLocation.requestFocus();
                            }
                        });
                mDialog = builder.create();
                mDialog.show();
                mDialog.setCanceledOnTouchOutside(false);
                clsWarehouse.Beep(getApplicationContext());
                return;
            }

            // Length is checked before emptiness. A 13-character EPC ID gets "Invalid EPC ID." and
            // is cleared, while an empty one only gets focus back.
            if (strEPCID.length() > 12) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Invalid EPC ID.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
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

            if (strEPCID.length() == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Scan EPC ID.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                txtEPCID.requestFocus();
                            }
                        });
                mDialog = builder.create();
                mDialog.show();
                mDialog.setCanceledOnTouchOutside(false);
                clsWarehouse.Beep(getApplicationContext());
                return;
            }

            final Button btnAssociate = (Button) findViewById(R.id.btnAssociate);
            final Button btnCancel = (Button) findViewById(R.id.btnCancel);
            // Hiding both buttons stops a second press from starting another request while one is
            // running. They become visible again through the runnable Connection posts, or through
            // the catch below.
            btnAssociate.setVisibility(View.INVISIBLE);
            btnCancel.setVisibility(View.INVISIBLE);

            new Connection().execute();

        } catch (Exception e) {

            // If anything above throws, the buttons are restored and the exception text is shown
            // with a beep.
            final Button btnAssociate = (Button) findViewById(R.id.btnAssociate);
            final Button btnCancel = (Button) findViewById(R.id.btnCancel);
            btnAssociate.setVisibility(View.VISIBLE);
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

    /**
     * Raw AsyncTask that runs the HTTP call off the main thread. Instead of using onPostExecute,
     * it posts a Runnable to the main looper, because views and dialogs may only be touched on the
     * main thread.
     */
    private class Connection extends AsyncTask {


        @Override
        protected Object doInBackground(Object[] params) {
            try
            {

                // Blocks on the network for up to the connect and read timeouts, and the returned
                // string decides the branch below.
                final String strStatus = AssociatePartJson();
                Handler refresh = new Handler(Looper.getMainLooper());
                refresh.post(new Runnable() {
                    public void run()
                    {

                        EditText txtEPCID = (EditText) findViewById(R.id.txtEPCID);
                        EditText txtBin = (EditText) findViewById(R.id.txtBin);
                        EditText txtSerialNumber = (EditText) findViewById(R.id.txtSerialNumber);
                        EditText txtPartNumber = (EditText) findViewById(R.id.txtPartNumber);
                        ImageView imgScanPartNumber = (ImageView) findViewById(R.id.imgScanPartNumber);
                        Button btnAssociate = (Button) findViewById(R.id.btnAssociate);
                        Button btnCancel = (Button) findViewById(R.id.btnCancel);

                        // Only the exact string "SUCCESS" counts as success, and it clears all
                        // four fields. Any other value, including "" for a non-200 reply or an
                        // exception message, is shown as-is in the dialog, and the fields are kept
                        // for another try.
                        if (strStatus.equals("SUCCESS"))
                        {
                            txtPartNumber.setText("");
                            txtSerialNumber.setText("");
                            txtBin.setText("");
                            txtEPCID .setText("");
                            btnAssociate.setVisibility(View.VISIBLE);
                            btnCancel.setVisibility(View.VISIBLE);

                            AlertDialog.Builder builder = new AlertDialog.Builder(AKDAssociationActivity.this);
                            builder.setMessage("Part associated successfully.")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {}
                                    });
                            mDialog = builder.create();
                            mDialog.show();
                            mDialog.setCanceledOnTouchOutside(false);
                            clsWarehouse.Beep(getApplicationContext());
                            return;
                        }
                        else
                        {
                            btnAssociate.setVisibility(View.VISIBLE);
                            btnCancel.setVisibility(View.VISIBLE);

                            AlertDialog.Builder builder = new AlertDialog.Builder(AKDAssociationActivity.this);
                            builder.setMessage(strStatus)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {}
                                    });
                            mDialog = builder.create();
                            mDialog.show();
                            mDialog.setCanceledOnTouchOutside(false);
                            clsWarehouse.Beep(getApplicationContext());
                            return;
                        }
                    }
                });
            }
            catch (Exception e)
            {
            }

            // No result is used, because the UI work has already been posted to the main looper.
            return null;
        }
    }

    /**
     * Posts the current field values as JSON and returns the server's Status string. It returns ""
     * when the HTTP status is not 200, and the exception message (or its name when it has none)
     * when anything throws, for example on a timeout.
     */
    private String AssociatePartJson() {

        String strStatus = "";
        HttpURLConnection conn = null;
        try {

            String strWebServiceURL = getResources().getString(R.string.url_andriod_service);
            String strMethodName;
            // The path is SaveAssociationInfo/<warehouse prefix>/<UserID>, appended to the
            // configured service URL after a slash. For "XYZ017" and UserID "7" it is
            // "SaveAssociationInfo/XYZ/7".
            strMethodName = "SaveAssociationInfo/" + ScannedWarehouseID.substring(0, 3);
            strMethodName = strMethodName + "/" + UserID;

            EditText txtEPCID = (EditText) findViewById(R.id.txtEPCID);
            EditText txtBin = (EditText) findViewById(R.id.txtBin);
            EditText txtSerialNumber = (EditText) findViewById(R.id.txtSerialNumber);
            EditText txtPartNumber = (EditText) findViewById(R.id.txtPartNumber);

            String EPCID = txtEPCID.getText().toString().trim();
            // The bin is uppercased and all spaces are removed from the serial number before
            // sending. The part number is sent trimmed, without the encoding AssociatePart
            // applies.
            String Bin = txtBin.getText().toString().trim().toUpperCase();
            String AWB = txtSerialNumber.getText().toString().trim().replace(" ", "");
            String PartNumber = txtPartNumber.getText().toString().trim();

            // An empty serial number is sent as "-".
            if (AWB.length() == 0)
                AWB = "-";

            // Everything after the three-character prefix is sent as the shed ID.
            String ShedID = ScannedWarehouseID.substring(3);

            JSONStringer jsonStringer = new JSONStringer();

            // The body is
            // {"assocaionpartinfo":{"shedid":...,"partnumber":...,"epcid":...,"binlocation":...,"awb":...}},
            // and the key names are sent exactly as written here.
            String json = jsonStringer.object()
                    .key("assocaionpartinfo")
                    .object()
                    .key("shedid").value(ShedID)
                    .key("partnumber").value(PartNumber)
                    .key("epcid").value(EPCID)
                    .key("binlocation").value(Bin)
                    .key("awb").value(AWB)
                    .endObject()
                    .endObject()
                    .toString();

            URL url = new URL(strWebServiceURL + "/" + strMethodName);

            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            // Content-Length counts bytes in the platform default charset. The OutputStreamWriter
            // below uses the same charset, so the two agree.
            conn.setRequestProperty("Content-Length", "" + Integer.toString(json.getBytes().length));
            conn.setUseCaches (false);
            // Connect and read each time out after 10 seconds. A timeout ends in the catch, whose
            // message becomes the status.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.connect();
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(json);
            wr.close();

            int HttpResult = conn.getResponseCode();
            Log.d("TRAFFIC", "StatusCode: " + HttpResult);
            // Any status other than 200 leaves strStatus as "".
            if (HttpResult == 200)
            {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                // Only the first line of the body is read and parsed. The reply must be an object
                // whose SaveAssociationInfoResult array holds Status in its first element, e.g.
                // {"SaveAssociationInfoResult":[{"Status":"SUCCESS"}]}.
                String line=br.readLine();
                JSONObject jobject = new JSONObject(line);
                JSONArray jarray = jobject.getJSONArray("SaveAssociationInfoResult");
                JSONObject object = (JSONObject) jarray.get(0);
                strStatus = object.getString("Status");
            }
        }
        catch (Exception e)
        {
            // The exception message (or its name when it has none) is passed back as the status,
            // so the user sees it in the failure dialog.
            strStatus = e.getMessage() != null ? e.getMessage() : e.toString();
        }
        finally
        {
            // Disconnecting also closes the response reader.
            if (conn != null)
                conn.disconnect();
        }

        return strStatus;
    }

    /**
     * True only when an active network exists and reports connected; a null active network counts
     * as offline.
     */
    private boolean NetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Back finishes the activity, the same as Cancel.
     */
    public void onBackPressed() {
        this.finish();
    }

}
