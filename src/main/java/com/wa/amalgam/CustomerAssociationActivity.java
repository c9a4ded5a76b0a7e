/*
 * Lets a user link a scanned EPC ID to a bin location and a part number at one warehouse, then
 * sends that link to a web service. onCreate reads the warehouse or shed ID from the launching
 * intent, derives a client ID from it, and wires the scan buttons, the part-number search and the
 * associate button. Scan results come back through onActivityResult, where the static flag set by
 * the last pressed scan button decides which field receives the text. Pressing Associate runs
 * AssociatePart's checks, hides both buttons and starts Connection, which calls AssociatePartJson
 * off the main thread and posts the reply to the UI thread, where its status decides what is
 * cleared, unlocked and shown. When DBShedID is present the client is fixed as NCR and the
 * part-number field starts disabled.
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
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Activity holding the association form. Most of its state is in instance fields, but flag,
 * CurrentPartsLength and totalPartsNumber are static, so every instance of this screen shares
 * them.
 */
public class CustomerAssociationActivity extends AppCompatActivity {

    /**
     * Holds the most recently shown alert. Each validation or reply branch assigns its new dialog
     * here, replacing the previous reference.
     */
    private AlertDialog mDialog;
    /**
     * Set by the scan buttons before the scanner launches: 1 for EPC ID, 2 for bin, 3 for part
     * number. onActivityResult reads it to route the scanned text, then resets it to 0, except
     * when a scanned bin is rejected.
     */
    static int flag;

    /**
     * Both come from the launching intent's extras. A non-null DBShedID switches the screen into
     * NCR mode; otherwise ScannedWarehouseID needs at least three characters, because its first
     * three form the client ID.
     */
    public String ScannedWarehouseID, DBShedID;
    /**
     * Loaded in onCreate from clsWarehouse. UserID becomes the last path segment of the save URL.
     */
    private String UserID, UserName;
    /**
     * Holds "NCR" in shed mode, otherwise the upper-cased first three characters of
     * ScannedWarehouseID. It is used in the search URL and decides whether the part field is
     * relocked after a save.
     */
    String ClientID = "";
    AutoCompleteTextView txtPartNumber;

    /**
     * Despite its name, this holds the full previous text of the part field, not a length.
     * onTextChanged compares its length with the new text to detect deletion.
     */
    static String CurrentPartsLength = "";
    /**
     * Gates the remote search in onTextChanged: a search runs only when this is 0 or at least 100.
     * It is reset to 0 when the text drops below three characters, or when the text shrinks while
     * the count is under 100.
     */
    static int totalPartsNumber = 0;
    /**
     * Holds the last parsed GetAllPartDetailsResult array. As a field, it outlives a single search
     * call.
     */
    JSONArray jsonPartArray = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_association);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setTitle("Association / Re-Association");

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        try {

            // With no network, the screen is replaced by CheckInternetConnection, and finish plus
            // return skip every listener setup below.
            if(!NetworkAvailable()){
                Intent intent = new Intent(this,CheckInternetConnection.class);
                startActivity(intent);
                finish();
                return;
            }

            clsWarehouse objwhouse=new clsWarehouse();
            // On a new instance both fields are null, so both are fetched here.
            if(UserID == null) {
                UserID = objwhouse.GetUserID(CustomerAssociationActivity.this);
            }
            if(UserName == null) {
                UserName = objwhouse.GetUserName(CustomerAssociationActivity.this);
            }



            TextView txtloginName = (TextView)findViewById(R.id.lblLoginName);
            txtloginName.setVisibility(View.GONE);

            Bundle b = getIntent().getExtras();
            // Without extras both IDs stay null, so the client ID step below throws. Setup then
            // ends in the catch with a toast, and no listeners are attached.
            if (b != null)
            {
                ScannedWarehouseID = b.getString("ScannedWarehouseID");
                DBShedID = b.getString("DBShedID");
            }

            // In shed (NCR) mode the part number is not entered up front: its field and scan icon
            // are disabled and greyed out, and focus goes to the EPC ID field.
            if (DBShedID != null)
            {
                EditText txtEPCID = (EditText)findViewById(R.id.txtEPCID);
                TextView lblPartNumber = (TextView)findViewById(R.id.lblPartNumber);
                txtPartNumber = (AutoCompleteTextView)findViewById(R.id.txtPartNumber);
                ImageView btnscannPartNumber = (ImageView)findViewById(R.id.imgScanPartNumber);
                txtPartNumber.setEnabled(false);
                txtPartNumber.setHint("");
                txtPartNumber.setBackgroundColor(Color.LTGRAY);
                btnscannPartNumber.setEnabled(false);
                txtEPCID.requestFocus();
            }

            // Example: ScannedWarehouseID "abc07" gives ClientID "ABC". A two-character ID throws
            // StringIndexOutOfBoundsException, which the catch at the end of onCreate handles.
            if (DBShedID != null)
                ClientID = "NCR";
            else
                ClientID = ScannedWarehouseID.substring(0, 3).toUpperCase();


            // Looks the view up again because the assignment above only runs in shed mode.
            txtPartNumber = (AutoCompleteTextView) findViewById(R.id.txtPartNumber);
            txtPartNumber.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Worked case: typing "AB" resets the counter, and typing "ABC" searches with
                    // "ABC". Deleting from "ABCD" back to "ABC" is detected by comparing with the
                    // previous text; it resets the counter while under 100 and searches again.
                    if (s.length() >= 3) {
                        //if clicked on any other control and again click to enter part number
                        if (s.length() < CurrentPartsLength.length())
                            if (totalPartsNumber < 100)
                                totalPartsNumber = 0;

                        if (totalPartsNumber == 0 || totalPartsNumber >= 100) {
                            CallSearchPartDetails();
                        }
                    } else
                        totalPartsNumber = 0;

                    // Stored after the checks, so the next call compares against this call's text.
                    CurrentPartsLength = s.toString();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // Each edit checks connectivity first. Unlike onCreate, this opens
                    // CheckInternetConnection without finishing, so this screen stays underneath
                    // and the text change still goes ahead.
                    if(!NetworkAvailable())
                    {
                        Intent intent = new Intent(CustomerAssociationActivity.this, CheckInternetConnection.class);
                        startActivity(intent);
                        return;
                    }

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            TextView title = (TextView)findViewById(R.id.lblWarehouseID);

            title.setText("WAREHOUSE ID : " + ScannedWarehouseID);


            Button btnAssociate = (Button)findViewById(R.id.btnAssociate);

            // Uses a touch listener rather than a click listener, so the association starts on
            // finger-down, and returning true consumes that event. When offline it returns false
            // after opening CheckInternetConnection, leaving the event unconsumed.
            btnAssociate.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        if(!NetworkAvailable())
                        {
                            Intent intent = new Intent(CustomerAssociationActivity.this, CheckInternetConnection.class);
                            startActivity(intent);
                            return false;
                        }


                        AssociatePart(ScannedWarehouseID);
                        return true;
                    }
                    return false;
                }
            });

            ((Button) findViewById(R.id.btnCancel)).setOnClickListener(new Button.OnClickListener() {
                public void onClick(View view){
                    finish();

                }
            });


            ImageView btnscannPartNumber = (ImageView)findViewById(R.id.imgScanPartNumber);
            btnscannPartNumber.setOnClickListener(new ImageView.OnClickListener(){
                public void onClick(View view){
                    // A value of 3 routes the scan into the part number field, whose text change
                    // then triggers the part search.
                    flag = 3;
                    IntentIntegrator integrator = new IntentIntegrator(CustomerAssociationActivity.this);
                    integrator.initiateScan();
                }

            });

            ImageView btnscannEPC = (ImageView)findViewById(R.id.imgScanEPCID);
            btnscannEPC.setOnClickListener(new ImageView.OnClickListener(){
                public void onClick(View view){
                    // A value of 1 puts the scan into the EPC ID field and moves focus to the bin
                    // field.
                    flag = 1;
                    IntentIntegrator integrator = new IntentIntegrator(CustomerAssociationActivity.this);
                    integrator.initiateScan();
                }

            });


            ImageView btnscannBin = (ImageView)findViewById(R.id.imgScanBin);
            btnscannBin.setOnClickListener(new ImageView.OnClickListener(){
                public void onClick(View view){
                    // A value of 2 puts the scan into the bin field, where its length is checked
                    // straight away.
                    flag = 2;
                    IntentIntegrator integrator = new IntentIntegrator(CustomerAssociationActivity.this);
                    integrator.initiateScan();
                }

            });


        }
        catch (Exception ex){
            // Any failure during setup, such as a missing warehouse ID, ends setup here with a
            // short toast. Listeners after the failing line are not attached.
            showMessage(ex.toString());
        }
    }

    private void showMessage(String message){
        Toast.makeText(this,message,Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs on each qualifying edit: it fetches matching part numbers, then replaces the dropdown
     * adapter so suggestions follow the current text. An empty list shows no suggestions.
     */
    private void CallSearchPartDetails() {
        List<String> array = FromJSONtoArrayListPartDetails(txtPartNumber.getText().toString().trim(), UserID);
        // create the adapter from the array
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                CustomerAssociationActivity.this,
                R.layout.autocomplete_list_item,
                array);

        // set the threshold, the text length that must be entered to trigger display of suggestions
        txtPartNumber.setThreshold(3);
        // add the adapter
        txtPartNumber.setAdapter(adapter);
    }

    /**
     * POSTs {"SearchPart":{"partInfo":<text>}} to /GetAllPartDetails/<ClientID> and collects each
     * entry's PartNumber. Any exception makes it return an empty list.
     */
    private List<String> FromJSONtoArrayListPartDetails(final String partinfo, String userID) {
        try {
            // The request runs on a worker thread; the typing thread waits for its list.
            return clsWarehouse.OffMainThread(new Callable<List<String>>() {
                @Override
                public List<String> call() throws Exception {
                    String stringURL = "", postString = "";
                    List<String> arrList = new ArrayList<>();

                    try {

                        JSONStringer strJSOn1 = new JSONStringer()
                                .object()
                                .key("SearchPart")
                                .object()
                                .key("partInfo").value(partinfo)
                                .endObject()
                                .endObject();

                        postString = strJSOn1.toString();

                        // The base URL and the Authorization value come from string resources;
                        // ClientID selects which client's part list is searched.
                        stringURL = getResources().getString(R.string.url_andriod_service) + "/GetAllPartDetails/" + ClientID;

                        URL url = new URL(stringURL + "");

                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setDoOutput(true);
                        conn.addRequestProperty("Authorization", getResources().getString(R.string.AuthKey));
                        conn.setRequestMethod("POST");
                        conn.setRequestProperty("Content-Type", "application/json");
                        conn.setRequestProperty("Accept", "application/json");
                        // Content-Length is the body's byte count in the platform default charset,
                        // the same charset the OutputStreamWriter below writes with.
                        conn.setRequestProperty("Content-Length", "" + Integer.toString(postString.getBytes().length));
                        conn.setUseCaches(false);
                        // Both timeouts are in milliseconds: 100000 means 100 seconds each for
                        // connect and read.
                        conn.setConnectTimeout(100000);
                        conn.setReadTimeout(100000);

                        conn.connect();
                        OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());

                        //write the JSON string
                        wr.write(postString);
                        // Closing the writer flushes and ends the request body before the status
                        // code is read.
                        wr.close();

                        int HttpResult = conn.getResponseCode();
                        Log.d("TRAFFIC", "StatusCode: " + HttpResult);
                        // Only a 200 reply replaces jsonPartArray; any other status leaves the
                        // field holding whatever it held before this call.
                        if (HttpResult == HttpURLConnection.HTTP_OK) {
                            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                            // Only the first line of the body is read, so the service's JSON must
                            // arrive on a single line.
                            String line = br.readLine();

                            JSONObject jsonObject = new JSONObject(line);
                            jsonPartArray = jsonObject.getJSONArray("GetAllPartDetailsResult");
                        }

                        conn.disconnect();

                        // Each element must be an object with a PartNumber string. A missing key
                        // throws, and the catch below discards any names already collected.
                        for (int i = 0; i < jsonPartArray.length(); i++) {
                            JSONObject part = (JSONObject) jsonPartArray.get(i);
                            arrList.add(part.getString("PartNumber"));
                        }
                    } catch (Exception ex) {
                        arrList = new ArrayList<>();
                    }
                    return arrList;
                }
            });
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * Launches the scanner with camera 1 without setting flag. The result goes to whichever field
     * the last scan button chose, or to no field when flag is 0.
     */
    public void scanBarcodeFrontCamera(View view) {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setCameraId(1);
        integrator.initiateScan();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for results that did not come from the scanner, and
        // those are passed to the superclass in the else branch.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        if (result != null) {
            // Null contents means the scan produced no text, for example when it was cancelled.
            // Nothing changes, and flag keeps its value.
            if (result.getContents() != null) {
                EditText txtEPCID = (EditText) findViewById(R.id.txtEPCID);
                EditText txtbin = (EditText) findViewById(R.id.txtBin);
                if (flag == 1)
                {
                    txtEPCID.setText(result.getContents());
                    txtbin.requestFocus();
                }
                else if (flag == 2)
                {
                    txtbin.setText(result.getContents());
                    String bin = txtbin.getText().toString().trim();

                    // Accepts 1 to 3 characters after trimming: "AB" passes, while "ABCD" or an
                    // empty scan is rejected. The field is cleared on OK, and the early return
                    // leaves flag at 2.
                    if (bin.length() > 3 || bin.length() == 0) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(this);
                        alert.setMessage("Bin number should be three charcters.")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        txtbin.requestFocus();
                                        txtbin.setText("");
                                    }
                                });
                        mDialog = alert.create();
                        mDialog.show();
                        mDialog.setCanceledOnTouchOutside(false);
                        clsWarehouse.Beep(getApplicationContext());
                        return;
                    }
                    // After a valid bin, focus moves on to the part number field.
                    txtPartNumber.requestFocus();
                }
                else if (flag == 3){
                    String checkPartNumber = result.getContents();

                    // setText fires the part field's TextWatcher, so a scanned part number of
                    // three or more characters also starts a search.
                    txtPartNumber.setText(checkPartNumber);
                }
                // Resetting flag stops a later result, arriving without a scan button press, from
                // being written into a field. Orientation is forced back to portrait after the
                // scanner returns.
                flag = 0;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Checks the form in a fixed order: EPC ID present, EPC ID at most 12 characters, bin of 1 to
     * 3 characters, part number present, part number accepted by CheckValidPartNumber. The first
     * failure shows a modal alert, beeps and returns before any request is made.
     */
    protected void AssociatePart(String scannedWarehouseID) {
        try {
            EditText txtEPCID = (EditText) findViewById(R.id.txtEPCID);
            EditText txtBin = (EditText) findViewById(R.id.txtBin);

            // Values are trimmed, so a field holding only spaces counts as empty.
            String _EPCID = txtEPCID.getText().toString().trim();
            String _Bin = txtBin.getText().toString().trim();
            String _PartNumber = txtPartNumber.getText().toString().trim();

            if (_EPCID.length() == 0) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setMessage("Please Scan EPC ID")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                txtEPCID.requestFocus();
                            }
                        });
                mDialog = alert.create();
                mDialog.show();
                mDialog.setCanceledOnTouchOutside(false);
                clsWarehouse.Beep(getApplicationContext());
                return;
            } else if (_EPCID.length() > 12) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setMessage("Invalid EPC ID")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                txtEPCID.setText("");
                                txtEPCID.requestFocus();
                            }
                        });
                mDialog = alert.create();
                mDialog.show();
                mDialog.setCanceledOnTouchOutside(false);
                clsWarehouse.Beep(getApplicationContext());
                return;
            } else if (_Bin.length() > 3 || _Bin.length() == 0) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setMessage("Bin number should be three charcters")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                txtBin.setText("");
                                txtBin.requestFocus();
                            }
                        });
                mDialog = alert.create();
                mDialog.show();
                mDialog.setCanceledOnTouchOutside(false);
                clsWarehouse.Beep(getApplicationContext());
                return;
            } else if (_PartNumber.length() == 0) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setMessage("Please Scan Part number")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                txtPartNumber.requestFocus();
                            }
                        });
                mDialog = alert.create();
                mDialog.show();
                mDialog.setCanceledOnTouchOutside(false);
                clsWarehouse.Beep(getApplicationContext());
                return;
            } else if (!CheckValidPartNumber(_PartNumber)) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setMessage("Invalid Part number")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                txtPartNumber.requestFocus();
                            }
                        });
                mDialog = alert.create();
                mDialog.show();
                mDialog.setCanceledOnTouchOutside(false);
                clsWarehouse.Beep(getApplicationContext());
                return;
            }

            final Button btnAssociate = (Button) findViewById(R.id.btnAssociate);
            final Button btnCancel = (Button) findViewById(R.id.btnCancel);

            // Hiding both buttons before the request starts prevents a second press or a cancel
            // while Connection runs. Connection's UI code shows them again.
            btnAssociate.setVisibility(View.INVISIBLE);
            btnCancel.setVisibility(View.INVISIBLE);
            // execute() runs doInBackground on a background thread, so this method returns right
            // away.
            new CustomerAssociationActivity.Connection().execute();

        } catch (Exception ex) {

            // On an unexpected error before the request starts, both buttons are made visible
            // again in case they were already hidden.
            Button btnAssociate = (Button) findViewById(R.id.btnAssociate);
            Button btnCancel = (Button) findViewById(R.id.btnCancel);

            btnAssociate.setVisibility(View.VISIBLE);
            btnCancel.setVisibility(View.VISIBLE);

            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage("Application Error : " + ex.toString())
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            mDialog = alert.create();
            mDialog.show();
            mDialog.setCanceledOnTouchOutside(false);
            clsWarehouse.Beep(getApplicationContext());
        }
    }

    /**
     * Example: ScannedWarehouseID "ABC07" sends shedid "07" to /SaveAssociationInfo/ABC/<UserID>.
     * Unlike ClientID, the prefix is not upper-cased here. On a non-200 reply the returned object
     * is empty; on an exception it holds only its message as Status.
     */
    private JSONObject AssociatePartJson() {

        JSONObject jsonResult = new JSONObject();

        String clientid = "", shedid = "";
        String postString = "";
        String stringURL = "";
        String epcid = "", partnumber = "", binlocation = "", AWBNumber = "";
        try {

            stringURL = getResources().getString(R.string.url_andriod_service);

            // Shed mode sends DBShedID whole, with client "NCR". Otherwise the warehouse ID is
            // split after its third character into client and shed.
            if (DBShedID != null) {
                shedid = DBShedID;
                clientid = "NCR";
            } else {
                clientid = ScannedWarehouseID.substring(0, 3);
                shedid = ScannedWarehouseID.substring(3);
            }

            EditText txtEPCID = (EditText) findViewById(R.id.txtEPCID);
            EditText txtBin = (EditText) findViewById(R.id.txtBin);

            epcid = txtEPCID.getText().toString().trim();
            // Only the bin is upper-cased before sending; the EPC ID and part number go as
            // entered, minus surrounding spaces.
            binlocation = txtBin.getText().toString().trim().toUpperCase();
            partnumber = txtPartNumber.getText().toString().trim();
            AWBNumber = "-";

            // An empty part number is sent as "-", and the awb field always carries "-".
            if (partnumber.length() == 0)
                partnumber = "-";

            // Example: shed "07", part "P100", EPC "E1" and bin "A1" post
            // {"assocaionpartinfo":{"shedid":"07","partnumber":"P100","epcid":"E1","binlocation":"A1","awb":"-"}}.
            JSONStringer strJSOn = new JSONStringer()
                    .object()
                    .key("assocaionpartinfo")
                    .object()
                    .key("shedid").value(shedid)
                    .key("partnumber").value(partnumber)
                    .key("epcid").value(epcid)
                    .key("binlocation").value(binlocation)
                    .key("awb").value(AWBNumber)
                    .endObject()
                    .endObject();

            postString = strJSOn.toString();

            stringURL = stringURL + "/SaveAssociationInfo/" + clientid + "/" + UserID;

            URL url = new URL(stringURL + "");

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            // Asks the server to close the connection after replying.
            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Length", "" + Integer.toString(postString.getBytes().length));
            conn.setUseCaches(false);
            // Connect and read are each limited to 10 seconds. A timeout throws and reaches
            // Connection through the catch, as the Status text.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);

            conn.connect();
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());

            //write the JSON string
            wr.write(postString);
            wr.close();

            int HttpResult = conn.getResponseCode();
            Log.d("TRAFFIC", "StatusCode: " + HttpResult);
            if (HttpResult == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                // Only the first line of the reply is read, so the JSON must be on one line.
                String line = br.readLine();

                JSONObject jsonObject = new JSONObject(line);
                // Only the first element of SaveAssociationInfoResult is used; it supplies the
                // Status and Action that Connection reads.
                jsonResult = (JSONObject) jsonObject.getJSONArray("SaveAssociationInfoResult").get(0);
            }

        } catch (Exception ex) {
            // Wrapping the message as Status lets Connection show it in its fallback alert, with
            // no separate error path.
            jsonResult = new JSONObject(Collections.singletonMap("Status",
                    ex.getMessage() != null ? ex.getMessage() : ex.toString()));
        }
        return jsonResult;
    }

    /**
     * Runs the save request off the main thread. Views are touched only inside the Runnable posted
     * to the main looper, because Android views must be changed on the main thread.
     */
    private class Connection extends AsyncTask {
        protected Object doInBackground(Object... params) {
            try {

                // The network call happens here, on the AsyncTask's background thread.
                JSONObject jobj = AssociatePartJson();
                // An empty object from AssociatePartJson gives an empty status, shown as a failure.
                final String responseMessage = jobj.optString("Status");
                // Action is read only on success, to choose the re-association wording.
                final String messageInfo = jobj.optString("Action");
                Handler uiHandler = null;
                // A Handler bound to the main looper runs the posted Runnable on the UI thread,
                // whichever thread posts it.
                uiHandler = new Handler(getApplicationContext().getMainLooper());
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        EditText txtEPCID = (EditText) findViewById(R.id.txtEPCID);
                        EditText txtBin = (EditText) findViewById(R.id.txtBin);
                        ImageView btnscannPartNumber = (ImageView)findViewById(R.id.imgScanPartNumber);

                        Button btnAssociate = (Button) findViewById(R.id.btnAssociate);
                        Button btnCancel = (Button) findViewById(R.id.btnCancel);

                        // Statuses are matched exactly and case-sensitively. Anything other than
                        // the three named values falls through to the last branch.
                        if (responseMessage.equals("SUCCESS")) {
                            txtPartNumber.setText("");
                            txtBin.setText("");
                            txtEPCID.setText("");


                            // Relocks the part number in shed mode, since a NODUEIN reply may have
                            // enabled it.
                            if (ClientID.equals("NCR")) {
                                txtPartNumber.setEnabled(false);
                                txtPartNumber.setBackgroundResource(R.drawable.edittextstyle2css);
                                btnscannPartNumber.setEnabled(false);
                            }
                            btnAssociate.setVisibility(View.VISIBLE);

                            btnCancel.setVisibility(View.VISIBLE);

                            String AlertMsg = "";
                            // Example: Status "SUCCESS" with Action "REASSOCIATION" shows the
                            // re-association message. Any other Action, including a missing one,
                            // shows the association message.
                            if (messageInfo.equals("REASSOCIATION"))
                                AlertMsg = "Part re-associated successfully";
                            else
                                AlertMsg = "Part associated successfully";

                            AlertDialog.Builder alert = new AlertDialog.Builder(CustomerAssociationActivity.this);
                            alert.setMessage(AlertMsg)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });
                            mDialog = alert.create();
                            mDialog.show();
                            mDialog.setCanceledOnTouchOutside(false);
                            clsWarehouse.Beep(getApplicationContext());

                        } else if (responseMessage.equals("NODUEIN")) {
                            // NODUEIN keeps the entered EPC ID and bin and leaves both buttons
                            // hidden until OK. OK then enables the part field and its scan icon,
                            // so a part number can be supplied and the same association retried.
                            AlertDialog.Builder alert = new AlertDialog.Builder(CustomerAssociationActivity.this);
                            alert.setMessage("Please scan/enter the part number for this EPCID.")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            btnAssociate.setVisibility(View.VISIBLE);
                                            btnCancel.setVisibility(View.VISIBLE);
                                            txtPartNumber.setEnabled(true);
                                            txtPartNumber.setBackgroundResource(R.drawable.edittextstyle1css);
                                            btnscannPartNumber.setEnabled(true);
                                            txtPartNumber.requestFocus();
                                        }
                                    });
                            mDialog = alert.create();
                            mDialog.show();
                            mDialog.setCanceledOnTouchOutside(false);
                            clsWarehouse.Beep(getApplicationContext());
                            return;
                        } else if (responseMessage.equals("PARTNUMBERNOTVALID")) {
                            // Nothing is cleared, so only the part number needs correcting. The
                            // buttons come back when OK is tapped.
                            AlertDialog.Builder alert = new AlertDialog.Builder(CustomerAssociationActivity.this);
                            alert.setMessage("Invalid Part number. Please enter the correct one.")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            btnAssociate.setVisibility(View.VISIBLE);
                                            btnCancel.setVisibility(View.VISIBLE);
                                            txtPartNumber.requestFocus();
                                        }
                                    });
                            mDialog = alert.create();
                            mDialog.show();
                            mDialog.setCanceledOnTouchOutside(false);
                            clsWarehouse.Beep(getApplicationContext());
                            return;
                        } else {

                            // A message starting with "invalid", in any case, keeps the fields for
                            // correction. Any other message, including an empty status or an
                            // exception text, clears all three.
                            if(!responseMessage.toUpperCase().startsWith("INVALID")) {
                                txtPartNumber.setText("");
                                txtBin.setText("");
                                txtEPCID.setText("");
                            }

                            // In the NCR flow the part number is locked again. Both buttons are
                            // shown again.
                            if (ClientID.equals("NCR")) {
                                txtPartNumber.setEnabled(false);
                                txtPartNumber.setBackgroundResource(R.drawable.edittextstyle2css);
                                btnscannPartNumber.setEnabled(false);
                            }
                            btnAssociate.setVisibility(View.VISIBLE);

                            btnCancel.setVisibility(View.VISIBLE);

                            AlertDialog.Builder alert = new AlertDialog.Builder(CustomerAssociationActivity.this);
                            alert.setMessage(responseMessage)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                            mDialog = alert.create();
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

    /**
     * Returns true only when an active network exists and reports itself connected; no request is
     * made to test reachability.
     */
    private boolean NetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Back finishes this activity, the same as Cancel.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    private boolean CheckValidPartNumber(String _PartNumber) {

        return true;
    }
}
