/*
 * Lets the user scan a part's serial number, EPC ID and bin location with the ZXing barcode
 * scanner, then records that association through a path-style HTTP GET to the service. onCreate
 * checks that the service answers, loads the user from clsWarehouse, reads the warehouse and shed
 * IDs from the launching intent and wires the listeners. Each scan icon sets the static flag, so
 * onActivityResult knows which field gets the scanned text. The Associate button runs
 * AssociatePart, which validates and then starts Connection; Connection calls AssociatePartJson on
 * a background thread and posts the outcome back to the UI thread, where the buttons hidden during
 * the request are shown again.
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

public class ALRAssociationActivity extends AppCompatActivity {

    /**
     * Says which field the next scan result fills: 0 none, 1 serial number, 2 EPC ID, 3 bin. Being
     * static, it is shared by every instance and kept for the whole process, not per activity
     * object.
     */
    static int flag = 0;
    /**
     * Both start null and are fetched from clsWarehouse in onCreate. UserID becomes the last path
     * segment of the association URL.
     */
    private String UserID, UserName;
    /**
     * Set from the "ScannedWarehouseID" extra. Its first three characters are the client code and
     * the rest is the shed, e.g. "ABC12" gives "ABC" and "12". If the extra is missing or shorter
     * than three characters, the substring call in onCreate throws, and the empty catch leaves the
     * listeners unset.
     */
    public String ScannedWarehouseID;
    Button btnAssociate, btnCancel;
    EditText txtSerialNumber;
    EditText txtEPCID;
    EditText txtBinLocation;
    ImageView imgSerialNumber, imgEPCID, imgBinLocation;
    /**
     * Holds only the most recently built alert; each new dialog replaces the reference.
     */
    private AlertDialog mDialog;
    /**
     * Upper-cased copy of the first three warehouse characters. AssociatePartJson takes its own
     * substring and does not read this field.
     */
    String ClientID = "";
    /**
     * When this extra is present, the request uses the fixed client "NCR" and this value as the
     * shed, in place of the split warehouse ID.
     */
    public String  DBShedID;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alrassociation);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setTitle("Amalgam - Association");
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        try {
            // Opening the connection screen finishes this activity, whose widgets and listeners
            // below are then never set up.
            if (!isURLReachable(getApplicationContext())) {
                startActivity(new Intent(this, CheckInternetConnection.class));
                finish();
            } else {

                clsWarehouse clsWH = new clsWarehouse();

                if (UserID == null) {
                    UserID = clsWH.GetUserID(this);
                }

                if (UserName == null) {
                    UserName = clsWH.GetUserName(this);
                }


                TextView lblLoginUsername = (TextView) findViewById(R.id.lblLoginName);
                // Builds the label from the resource prefix, a space and the user name, all
                // upper-cased.
                lblLoginUsername.setText((getResources().getString(R.string.UserDispName) + " " + UserName).toUpperCase());

                Bundle b = getIntent().getExtras();
                if (b != null) {
                    ScannedWarehouseID = b.getString("ScannedWarehouseID");
                    DBShedID = b.getString("DBShedID");
                }

                txtSerialNumber = (EditText) findViewById(R.id.txtSerialNumber);
                txtEPCID = (EditText) findViewById(R.id.txtEPCID);
                txtBinLocation = (EditText) findViewById(R.id.txtBin);
                imgSerialNumber = (ImageView) findViewById(R.id.imgSerialNumber);
                imgEPCID = (ImageView) findViewById(R.id.imgScanEPCID);
                imgBinLocation = (ImageView) findViewById(R.id.imgScanBin);

                this.ClientID = ScannedWarehouseID.substring(0, 3).toUpperCase();

                TextView lbwarehouse= (TextView) findViewById(R.id.lblWarehouseID);
                lbwarehouse.setText("WAREHOUSE ID : " + ScannedWarehouseID);

                btnAssociate = (Button) findViewById(R.id.btnAssociate);

                // A touch listener acts on ACTION_DOWN, so the association starts as soon as the
                // finger touches the button. Returning true consumes the gesture, and every other
                // action returns false. When the service is unreachable, the connection screen
                // opens but this activity stays, unlike in onCreate.
                btnAssociate.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if (!isURLReachable(getApplicationContext())) {
                                startActivity(new Intent(ALRAssociationActivity.this, CheckInternetConnection.class));
                                return false;
                            } else {
                                AssociatePart(ScannedWarehouseID);
                                return true;
                            }
                        }
                        return false;
                    }
                });

                btnCancel = (Button) findViewById(R.id.btnCancel);
                //Button button click event
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

                //ImageView click Event
                imgSerialNumber.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Set before the scanner starts so that onActivityResult routes the
                        // returned text to the serial number field.
                        flag = 1;
                        IntentIntegrator intentIntegrator = new IntentIntegrator(ALRAssociationActivity.this);
                        intentIntegrator.initiateScan();
                    }
                });

                //ImageView click Event
                imgEPCID.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Routes the next scan into the EPC ID field.
                        flag = 2;
                        IntentIntegrator intentIntegrator = new IntentIntegrator(ALRAssociationActivity.this);
                        intentIntegrator.initiateScan();
                    }
                });

                //ImageView click Event
                imgBinLocation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Routes the next scan into the bin field, which onActivityResult also
                        // length-checks.
                        flag = 3;
                        IntentIntegrator intentIntegrator = new IntentIntegrator(ALRAssociationActivity.this);
                        intentIntegrator.initiateScan();
                    }
                });

            }
        } catch (Exception e) {

        }


    }

    //Handle the barcode scanner
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // parseActivityResult returns null when the request did not come from the scanner, and
        // those results go to the superclass. If the scan is cancelled, the contents are null, so
        // no field changes and flag keeps its value.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanningResult != null) { // Check the Scanning result
            if (scanningResult.getContents() != null) {

                if (flag == 1) {
                    // we have a result
                    String scanContentSerialNumber = scanningResult.getContents();// when we scan value fill this controll
                    txtSerialNumber.setText(scanContentSerialNumber);
                    // Focus moves to the next field in scan order: serial, EPC, bin.
                    txtEPCID.requestFocus();
                } else if (flag == 2) {
                    txtEPCID.setText(scanningResult.getContents());
                    txtBinLocation.requestFocus();
                } else if (flag == 3) {
                    String error;
                    txtBinLocation.setText(scanningResult.getContents());
                    String binLocValue = txtBinLocation.getText().toString().trim();

                    // The trimmed bin must be 1 to 3 characters. "A12" passes; "A123" or an empty
                    // scan shows the alert, and OK clears the field. The early return skips
                    // resetting flag, so it stays 3.
                    if (binLocValue.length() > 3 || binLocValue.length() == 0) {
                        error = "Bin number should be three charcters.";
                        AlertDialog.Builder build = new AlertDialog.Builder(this);
                        build.setMessage(error)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        txtBinLocation.requestFocus();
                                        txtBinLocation.setText("");
                                    }
                                });
                        mDialog = build.create();
                        mDialog.show();
                        mDialog.setCanceledOnTouchOutside(false);
                        clsWarehouse.Beep(getApplicationContext());
                        return;
                    }
                }
                // Runs after every non-null scan that passes, so the next result is not routed
                // into a field by mistake.
                flag = 0;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    //Method for Validate the fields and Save.
    protected void AssociatePart(String ScannedWarehouseID) {
        try {
            String EPCIDValue = txtEPCID.getText().toString().trim();
            String binLocationValue = txtBinLocation.getText().toString().trim();

            String error = "";
            // Checks run in order: any empty field, then bin longer than 3, then EPC ID longer
            // than 12. For example, a 13-character EPC ID is rejected only when all three fields
            // are filled and the bin is valid. The serial number is only checked for being
            // non-empty.
            if(txtSerialNumber.getText().toString().trim().length() == 0 || binLocationValue.length() == 0 || EPCIDValue.length() == 0 )
            {
                error = "Please scan all the fields.";

                AlertDialog.Builder build = new AlertDialog.Builder(this);
                build.setMessage(error)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                txtEPCID.requestFocus();
                            }
                        });
                mDialog = build.create();
                mDialog.show();
                mDialog.setCanceledOnTouchOutside(false);
                clsWarehouse.Beep(getApplicationContext());
                return;
            } else if (binLocationValue.length() > 3) {
                error = "Bin number should be three charcters.";

                AlertDialog.Builder build = new AlertDialog.Builder(this);
                build.setMessage(error)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                txtBinLocation.setText("");
                                txtBinLocation.requestFocus();
                            }
                        });
                mDialog = build.create();
                mDialog.show();
                mDialog.setCanceledOnTouchOutside(false);
                clsWarehouse.Beep(getApplicationContext());
                return;
            } else if(EPCIDValue.length()>12){
                error = "Invalid EPC ID.";

                AlertDialog.Builder build = new AlertDialog.Builder(this);
                build.setMessage(error)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                txtEPCID.setText("");
                                txtEPCID.requestFocus();
                            }
                        });
                mDialog = build.create();
                mDialog.show();
                mDialog.setCanceledOnTouchOutside(false);
                clsWarehouse.Beep(getApplicationContext());
                return;
            }
            else {
                // Invisible views get no touches, so a second request cannot start and Cancel
                // cannot close the screen while this one runs. Connection's posted callback makes
                // both buttons visible again.
                btnAssociate.setVisibility(View.INVISIBLE);
                btnCancel.setVisibility(View.INVISIBLE);
                new Connection().execute();
            }
        } catch (Exception e) {
            // Any exception during validation restores the buttons and shows the exception text.
            btnAssociate.setVisibility(View.VISIBLE);
            btnCancel.setVisibility(View.VISIBLE);
            String error = "Application Error : " + e.toString();
            AlertDialog.Builder build = new AlertDialog.Builder(this);
            build.setMessage(error)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            mDialog = build.create();
            mDialog.show();
            mDialog.setCanceledOnTouchOutside(false);
            clsWarehouse.Beep(getApplicationContext());
        }
    }

    //AsyncTask used for call Rest Api(Json) in back ground task.
    private class Connection extends AsyncTask {
        @Override
        protected Object doInBackground(Object... args) {
            try {
                // Runs on the AsyncTask worker thread. AssociatePartJson catches its own
                // exceptions, so a string is returned on every path.
                final String apiResponse = AssociatePartJson();

                // Views may only be changed on the main thread, so the outcome is handled by
                // posting to the main looper.
                new Handler(getApplicationContext().getMainLooper())
                        .post(new Runnable() {
                            @Override
                            public void run() {
                                // Only the exact text "SUCCESS" counts as success, and then the
                                // fields are cleared for the next part. Any other status or error
                                // message is shown as it is. Both branches restore the buttons.
                                if(apiResponse.equals("SUCCESS")) {
                                    txtSerialNumber.setText("");
                                    txtEPCID.setText("");
                                    txtBinLocation.setText("");

                                    btnAssociate.setVisibility(View.VISIBLE);
                                    btnCancel.setVisibility(View.VISIBLE);
                                    AlertDialog.Builder build = new AlertDialog.Builder(ALRAssociationActivity.this);
                                    build.setMessage("Part associated successfully.")
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            });
                                    mDialog = build.create();
                                    mDialog.show();
                                    mDialog.setCanceledOnTouchOutside(false);
                                    clsWarehouse.Beep(getApplicationContext());

                                } else {
                                    btnAssociate.setVisibility(View.VISIBLE);
                                    btnCancel.setVisibility(View.VISIBLE);
                                    AlertDialog.Builder build = new AlertDialog.Builder(ALRAssociationActivity.this);
                                    build.setMessage(apiResponse)
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            });
                                    mDialog = build.create();
                                    mDialog.show();
                                    mDialog.setCanceledOnTouchOutside(false);
                                    clsWarehouse.Beep(getApplicationContext());
                                }

                            }
                        });
            } catch (Exception ex) {

            }
            return null;
        }

    }

    // Sends the association to the service and returns its status or the error message
    private String AssociatePartJson() {
        HttpURLConnection conn = null;

        try {
            String serverBaseUrl = getResources().getString(R.string.url_andriod_service);
             String CLT = "";
             String SHED = "";

            // Picks the client and shed path segments. With DBShedID "07" they are "NCR" and "07";
            // without it, "ABC12" gives "ABC" and "12".
            if(DBShedID!=null){
                CLT = "NCR";
                SHED = DBShedID;
            }else {
                CLT = ScannedWarehouseID.substring(0, 3);
                SHED = ScannedWarehouseID.substring(3);
            }

            String EPCId = txtEPCID.getText().toString().trim();
            String BinLoc = txtBinLocation.getText().toString().trim().toUpperCase();
            // Spaces are removed from the serial number and the bin is upper-cased before all
            // values go unencoded into the URL path. String concatenation writes a null UserID as
            // the text "null".
            String SerialNo = txtSerialNumber.getText().toString().trim().replace(" ", "");

            URL url = new URL(serverBaseUrl + "/SaveAssociationInfo_Other/" + CLT + "/" + SHED + "/" + SerialNo + "/" + EPCId + "/" + BinLoc + "/" + "" + UserID );
            conn = (HttpURLConnection) url.openConnection();

            // read the response
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            // Only the first line of the body is parsed. It must be a JSON object whose
            // "SaveAssociationInfo_OtherResult" array has a first element with a "Status" string.
            // A missing key or an empty array throws, and that message is returned instead.
            String result = reader.readLine();
            conn.disconnect();
            JSONObject resultJson = new JSONObject(result);
            JSONArray jsonArray = resultJson.getJSONArray("SaveAssociationInfo_OtherResult");
            JSONObject c = (JSONObject) jsonArray.get(0);
            return c.getString("Status");
        } catch (Exception e) {
            if (conn != null) {
                conn.disconnect();
            }
            // The exception message (or its name when it has none) is returned in place of a
            // status. Anything other than "SUCCESS" is shown to the user as the error text.
            return e.getMessage() != null ? e.getMessage() : e.toString();
        }
    }

    // Check that the network is connected and the service answers with HTTP 200
    public boolean isURLReachable(Context context) {

        try {
            // Uses the activity's own system service; the context argument is not consulted.
            ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            // With no active connected network, the method returns false without making a request.
            if (netInfo != null && netInfo.isConnected()) {
                try {
                    // The request runs on a worker thread; this thread waits for its answer.
                    return clsWarehouse.OffMainThread(new Callable<Boolean>() {
                        @Override
                        public Boolean call() throws Exception {
                            String baseUrl = getResources().getString(R.string.url_andriod_service);
                            URL url = new URL(baseUrl);
                            HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                            // Only the connect timeout is set. The base URL itself is requested,
                            // and any status other than 200, such as 404 or a redirect, counts as
                            // unreachable.
                            urlc.setConnectTimeout(10 * 1000);          // 10 s.
                            urlc.connect();
                            if (urlc.getResponseCode() == 200) {        // Successful response.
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
            } else {
                return false;
            }
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public void onBackPressed() {

        // Back closes the screen just as Cancel does.
        finish();
    }


}
