/*
 * Runs a returns-order screen: it loads the parts to return from a private file named "NTS" plus
 * the shed ID. The user attaches a GlobalID and an AWB to each part by scanning or typing EPCID,
 * AWB and GlobalID, and the completed parts go to a REST service. Scans arrive through the ZXing
 * scanner, routed by the static flag in onActivityResult, or through the GlobalID field losing
 * focus, and both paths validate before calling AddGlobalID. AddGlobalID rewrites the display text
 * in listItems, appends the scan to the "NTSRETURNS" log so GetReturns can restore it, and raises
 * the count held only in the lblScannedCount label. Completing loads part details from the
 * "NTSJSON" log and runs CompleteReturns on an AsyncTask, which parses listItems text back into
 * fields; once it returns, the shed's log files are deleted whatever the outcome.
 */
package com.wa.amalgam;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;

public class ReturnsActivity extends AppCompatActivity {

    Button btnComplete, btnCancel;
    TextView lblScannedCount;
    /**
     * Backing list of the adapter; each entry is display text of two lines (EPCID, BIN) or four
     * (plus GLOBAL ID and AWB). AddGlobalID and CompleteReturns parse this text back, splitting on
     * line breaks and on ':', so the label layout built in GetReturns and AddGlobalID must stay in
     * step with that parsing.
     */
    ArrayList<String> listItems = new ArrayList<String>();
    ArrayAdapter<String> adapter;
    ListView partLstView;
    private AlertDialog mDialog;
    /**
     * Read from the intent extras; CompleteReturns uses it only when DBShedID is null, taking the
     * first three characters as warehouse type and the rest as shed ID, e.g. "NCR123" gives "NCR"
     * and "123".
     */
    public String ScannedWarehouseID;
    private String UserID, UserName;
    /**
     * Suffix of every log file name this screen reads or deletes; when the extra is missing it
     * stays null and string concatenation puts the text "null" into those names.
     */
    public String DBShedID;
    /**
     * Set to 1, 2 or 3 by the scan icons to pick the field that receives the scanner result;
     * onActivityResult resets it to 0 only on its success paths. Being static, it is shared by
     * every instance of this activity.
     */
    static int flag;
    /**
     * First '&'-separated part of the NTS log; shown as the return number and used as the last
     * path segment of the completion URL.
     */
    String FileName;
    /**
     * Filled from the NTSJSON log when Complete is tapped; if that file holds nothing it stays
     * null and the confirmation's Yes does nothing.
     */
    JSONArray jsonArray;
    /**
     * Loading dialog shown while GetReturns parses the part list.
     */
    ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_returns);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setTitle("Amalgam - Returns");

        // Keeps the soft keyboard hidden when the screen opens.
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //Get UserID
        clsWarehouse objClsWarehouse = new clsWarehouse();
        if (UserID == null){
            UserID = objClsWarehouse.GetUserID(this);
        }

        //Get the bundle
        Bundle bundle = getIntent().getExtras();
        // Without extras both IDs stay null, which affects the log file names and the warehouse
        // type chosen in CompleteReturns.
        if (bundle != null) {
            ScannedWarehouseID = bundle.getString("ScannedWarehouseID");
            DBShedID = bundle.getString("DBShedID");
        }

        // Created before GetReturns runs at the end of onCreate, which shows and cancels it.
        pd = new ProgressDialog(ReturnsActivity.this);

        //Add Listener for Complete button
        btnComplete = (Button) findViewById(R.id.btnComplete);
        lblScannedCount = (TextView) findViewById(R.id.lblScannedCount);
        btnComplete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                try {
                    //Create the JSON array
                    String strJSONArray = readFromFile("NTSJSON" + DBShedID + ".log");
                    // readFromFile gives "" for a missing file but null for an existing empty one;
                    // null makes length() throw, which lands in the catch below and skips
                    // ProcessReturns.
                    if (strJSONArray.length() > 0) {
                        jsonArray = new JSONArray(strJSONArray);
                    }

                    //Complete
                    ProcessReturns();
                } catch (Exception ex) {
                    // A malformed JSON text also ends here, so ProcessReturns never runs with a
                    // half-built array.
                    showMessage("Error while completing the order.");
                }

            }
        });

        //Add listener for Cancel button
        btnCancel = (Button) findViewById(R.id.btnCancel);
        // "Yes" only closes the screen, leaving the NTSRETURNS log so a later visit restores the
        // scans through GetScannedGlobalID; "No" is handled by the touch listener below, which
        // deletes that log first.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ReturnsActivity.this);
                builder.setMessage("Do you want to save the scanned data?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                //Close the activity and back to home screen
                                finish();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                mDialog = builder.create();
                mDialog.show();
                mDialog.setCanceledOnTouchOutside(false);
                mDialog.setCanceledOnTouchOutside(false);
                // Dialog buttons exist only after show(), so this lookup must follow it; the
                // listeners set here replace the builder's empty "No" handler.
                Button nbutton = mDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                // Because the touch listener below consumes ACTION_DOWN, this click listener runs
                // only when the button is activated without touch.
                nbutton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        clsWarehouse.Beep(getApplicationContext());

                    }
                });

                nbutton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // Acts on the first touch-down: deletes only the returns scan log, leaving
                        // the NTS and NTSJSON logs in place, closes the screen and consumes the
                        // event.
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            //Delete the log file
                            final File fl = new File(getFilesDir(), "NTSRETURNS" + DBShedID + ".log");
                            if (fl.exists())
                                fl.delete();

                            //Close the activity and back to home screen
                            finish();
                            mDialog.cancel();
                            return true;
                        }
                        return false;
                    }
                });

                // Beeps as the save prompt appears.
                clsWarehouse.Beep(getApplicationContext());
            }
        });

        partLstView = (ListView) findViewById(R.id.partLstView);
        partLstView.setBackgroundColor(Color.rgb(240, 240, 240));

        // Overrides getView only to force black item text on the light grey (240, 240, 240) list
        // background set above.
        adapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1, listItems) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView text = (TextView) view.findViewById(android.R.id.text1);
                text.setTextColor(Color.BLACK);
                return view;
            }
        };
        partLstView.setAdapter(adapter);

        //Auto scan process
        final EditText txtGlobalID = (EditText) findViewById(R.id.txtGlobalID);
        // Focus leaving the GlobalID field acts as the submit for typed or hardware-scanned input:
        // AWB is checked first, then GlobalID, then emptiness, and the first failure shows a
        // dialog, clears that field and returns.
        txtGlobalID.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    final EditText txtEPCID = (EditText) findViewById(R.id.txtEPCID);
                    final EditText txtGlobalID = (EditText) findViewById(R.id.txtGlobalID);
                    final EditText txtAWB = (EditText) findViewById(R.id.txtAWB);

                    //Validate AWB
                    if (!ValidateAWB(txtAWB.getText().toString().trim())) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ReturnsActivity.this);
                        builder.setMessage("Invalid AWB.")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        txtAWB.setText("");
                                    }
                                });
                        mDialog = builder.create();
                        mDialog.show();
                        mDialog.setCanceledOnTouchOutside(false);
                        clsWarehouse.Beep(getApplicationContext());

                        txtAWB.setText("");
                        // Posted so the focus request runs after the current focus change has
                        // finished rather than inside it.
                        txtAWB.post(new Runnable() {
                            public void run() {
                                txtAWB.requestFocus();
                            }
                        });
                        return;
                    }

                    //Validate GlobalID
                    if (!ValidateGlobalID(txtGlobalID.getText().toString().trim())) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ReturnsActivity.this);
                        builder.setMessage("Invalid GlobalID.")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        txtGlobalID.setText("");
                                    }
                                });
                        mDialog = builder.create();
                        mDialog.show();
                        mDialog.setCanceledOnTouchOutside(false);
                        clsWarehouse.Beep(getApplicationContext());

                        txtGlobalID.setText("");
                        txtGlobalID.post(new Runnable() {
                            public void run() {
                                txtGlobalID.requestFocus();
                            }
                        });
                        return;
                    }

                    //Get values
                    final String strEPCID = txtEPCID.getText().toString().trim();
                    final String strAWB = txtAWB.getText().toString().trim();
                    final String strGlobalID = txtGlobalID.getText().toString().trim();

                    //Verify all fields scanned
                    if (strEPCID.length() == 0 || strAWB.length() == 0 || txtGlobalID.length() == 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ReturnsActivity.this);
                        builder.setMessage("Scan all fields.")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                    }
                                });
                        mDialog = builder.create();
                        mDialog.show();
                        mDialog.setCanceledOnTouchOutside(false);
                        clsWarehouse.Beep(getApplicationContext());
                        return;
                    }
                    else{
                        //Add globalid & awb
                        AddGlobalID(strEPCID, strAWB, strGlobalID);

                        txtGlobalID.setText("");
                        txtEPCID.setText("");
                        txtAWB.setText("");

                        txtEPCID.post(new Runnable() {
                            public void run() {
                                txtEPCID.requestFocus();
                            }
                        });

                        txtGlobalID.setText("");
                        txtEPCID.setText("");
                        txtAWB.setText("");
                    }

                }
            }
        });

        // Each of the three icons records its target field in flag and launches the ZXing scan;
        // the result comes back through onActivityResult.
        ImageView imgScan = (ImageView)findViewById(R.id.imgScanEPCID);
        imgScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flag = 1;
                IntentIntegrator scanIntegrator = new IntentIntegrator(ReturnsActivity.this);
                scanIntegrator.initiateScan();
            }
        });

        imgScan = (ImageView)findViewById(R.id.imgScanAWB);
        imgScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flag = 2;
                IntentIntegrator scanIntegrator = new IntentIntegrator(ReturnsActivity.this);
                scanIntegrator.initiateScan();
            }
        });


        imgScan = (ImageView)findViewById(R.id.imgGlobalID);
        imgScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flag = 3;
                IntentIntegrator scanIntegrator = new IntentIntegrator(ReturnsActivity.this);
                scanIntegrator.initiateScan();
            }
        });

        //Get returns
        GetReturns();
    }

    //Ignore the back key
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // parseActivityResult returns null for results that are not from the scanner, and those go
        // to the superclass.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanningResult != null) {
            // A cancelled scan has null contents, so nothing changes and flag keeps its value.
            if (scanningResult.getContents() != null){
                final EditText txtEPCID = (EditText)findViewById(R.id.txtEPCID);
                final EditText txtAWB = (EditText)findViewById(R.id.txtAWB);
                final EditText txtGlobalID = (EditText)findViewById(R.id.txtGlobalID);

                if (flag == 1) {
                    txtEPCID.setText(scanningResult.getContents());

                    // The scanned text is written into the field first and validated from there,
                    // so an invalid scan is visible until the dialog's OK clears it.
                    if (!ValidateEPCID(txtEPCID.getText().toString().trim())) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ReturnsActivity.this);
                        builder.setMessage("Invalid EPCID")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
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
                    else{
                        // A valid EPCID moves focus to AWB, the next field in scan order.
                        txtAWB.requestFocus();
                    }
                }else if (flag == 2) {
                    txtAWB.setText(scanningResult.getContents());
                    if (!ValidateAWB(txtAWB.getText().toString().trim())) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ReturnsActivity.this);
                        builder.setMessage("Invalid AWB")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        txtAWB.setText("");
                                        txtAWB.requestFocus();
                                    }
                                });
                        mDialog = builder.create();
                        mDialog.show();
                        mDialog.setCanceledOnTouchOutside(false);
                        clsWarehouse.Beep(getApplicationContext());
                        return;
                    }
                    else{
                        // A valid AWB moves focus to GlobalID; on this path the AWB is only
                        // validated when it is the field being scanned.
                        txtGlobalID.requestFocus();
                    }
                }else if (flag == 3) {
                    txtGlobalID.setText(scanningResult.getContents());
                    if (!ValidateGlobalID(txtGlobalID.getText().toString().trim())) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ReturnsActivity.this);
                        builder.setMessage("Invalid GlobalID")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        txtGlobalID.setText("");
                                        txtGlobalID.requestFocus();
                                    }
                                });
                        mDialog = builder.create();
                        mDialog.show();
                        mDialog.setCanceledOnTouchOutside(false);
                        clsWarehouse.Beep(getApplicationContext());
                        return;
                    }
                    else{
                        //Get stored data
                        final String strEPCID = txtEPCID.getText().toString().trim();
                        final String strAWB = txtAWB.getText().toString().trim();
                        final String strGlobalID = txtGlobalID.getText().toString().trim();

                        //Verify all fields scanned
                        if (strEPCID.length() == 0 || strAWB.length() == 0 || strGlobalID.length() == 0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ReturnsActivity.this);
                            builder.setMessage("Scan all fields.")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                        }
                                    });
                            mDialog = builder.create();
                            mDialog.show();
                            mDialog.setCanceledOnTouchOutside(false);
                            clsWarehouse.Beep(getApplicationContext());
                            return;
                        }
                        else{
                            //Add globalid & awb; with the GlobalID field focused, moving the
                            //focus away adds them through its listener, and counts them there
                            if (!txtGlobalID.hasFocus())
                                AddGlobalID(strEPCID, strAWB, strGlobalID);
                            // Returns focus to EPCID for the next part; when the direct add above
                            // ran, the three fields keep their scanned text.
                            txtEPCID.requestFocus();
                        }
                    }
                }

                // The early returns for invalid or incomplete scans skip this reset, so flag and
                // the orientation lock stay as they were.
                flag = 0;
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        else{
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Only rejects text longer than 12 characters, so an empty EPCID passes.
     */
    private boolean ValidateEPCID(String strEPCID){
        boolean bVal = true;
        if (strEPCID.length() > 12){
            bVal = false;
        }
        return bVal;
    }

    private boolean ValidateGlobalID(String strGlobalID){
        //Validate GlobalID. Must start with CE and be 10 characters long
        boolean bVal = true;
        // The prefix test is case-insensitive, so "ce12345678" (10 characters) passes, while
        // "CE123" fails on length and an empty value fails both tests.
        if (!strGlobalID.toUpperCase().startsWith("CE") || strGlobalID.length() != 10){
            bVal = false;
        }
        return bVal;
    }

    private boolean ValidateAWB(String strAWB){
        boolean bVal = true;
        // Needs at least 12 characters that IsDigit accepts; "123456789012" passes, "12345678901"
        // (11) fails.
        if (strAWB.length() < 12 || !IsDigit(strAWB)) {
            bVal = false;
        }
        return bVal;
    }

    private boolean IsDigit(String s) {
        // Accepts an optional leading minus and an optional decimal part, so "-12345678901" and
        // "1234567890.5" both pass the AWB check with 12 characters.
        if(s.trim().matches("-?\\d+(\\.\\d+)?")){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Finds every list item whose EPCID equals the scanned one, rewrites its text with the new
     * GlobalID and AWB, and appends an entry to the NTSRETURNS log; with no match it shows an
     * error and changes nothing.
     */
    private void AddGlobalID(String strEPCID, String strAWB, String strGlobalID){
        //Check the scanned epcid in the part list
        boolean bEPCFound = false;
        // The existing log is read first so the new entry is appended to it; the file is then
        // rewritten whole.
        String strFileContents = readFromFile("NTSRETURNS" + DBShedID + ".log");
        for (int i = 0; i < listItems.size(); i++){
            String itemToDisplay = listItems.get(i);
            String[] arrItem = itemToDisplay.split("\n");
            // Strips the "EPCID" label and the colon from the first line, e.g. "EPCID          :
            // 1234" becomes "1234".
            String strItemEPCID = arrItem[0].replace("EPCID", "").replace(":", "").trim();
            // Keeping only the first two lines means a rescan replaces the earlier GLOBAL ID and
            // AWB shown for that part.
            String strItem = arrItem[0] + System.getProperty("line.separator") + arrItem[1];

            // The comparison is exact and case-sensitive, and the loop does not stop at the first
            // match, so duplicate EPCIDs in the list each get updated and logged.
            if (strItemEPCID.equals(strEPCID)){
                bEPCFound = true;
                itemToDisplay = strItem + System.getProperty("line.separator") +
                        "GLOBAL ID : " + strGlobalID + System.getProperty("line.separator") +
                        "AWB            : " + strAWB;

                //Update list view
                listItems.set(i, itemToDisplay);

                //Store into file
                strFileContents = strFileContents + strItemEPCID + "~" + strGlobalID + "~" + strAWB + "-";
            }
        }

        if (!bEPCFound){
            //Show error message
            AlertDialog.Builder builder = new AlertDialog.Builder(ReturnsActivity.this);
            builder.setMessage("The scanned epc is not part of the Returns list.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });
            mDialog = builder.create();
            mDialog.show();
            mDialog.setCanceledOnTouchOutside(false);
            clsWarehouse.Beep(getApplicationContext());
        }
        else{
            //Write the scanned data to the file
            try {
                // MODE_PRIVATE replaces the file with the old contents plus the new entries; a
                // write failure is swallowed and the list and count still update.
                FileOutputStream fos = openFileOutput("NTSRETURNS" + DBShedID + ".log", Context.MODE_PRIVATE);
                fos.write(strFileContents.getBytes());
                fos.close();
            }
            catch (Exception ex) { }

            showMessage("AWB and GlobalID added for EPCID : " + strEPCID);

            // The count lives only in the label text and rises on every successful add, including
            // a rescan of a part already counted.
            int iScannedCount = Integer.parseInt(lblScannedCount.getText().toString().trim()) + 1;
            lblScannedCount.setText(iScannedCount + "");

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Blocks on a reachability request before anything else; if the service cannot be reached, it
     * opens the connection screen and does not submit.
     */
    protected void ProcessReturns() {
        //Check for internet connectivity
        if (!isURLReachable()) {
            //Redirect into settings page
            Intent mainIntent = new Intent(ReturnsActivity.this, CheckInternetConnection.class);
            startActivity(mainIntent);
        }
        else {
            int iScannedCount = Integer.parseInt(lblScannedCount.getText().toString().trim());
            if (iScannedCount > 0) {
                String strMessage;
                // The warning is dropped only when the count equals the list size, e.g. 3 of 5
                // scanned shows "You haven't scanned all the return parts." first.
                if (iScannedCount == listItems.size())
                    strMessage = "";
                else
                    strMessage = "You haven't scanned all the return parts. ";
                AlertDialog.Builder builder = new AlertDialog.Builder(ReturnsActivity.this);
                builder.setMessage(strMessage + "Are you sure to complete this order?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Buttons are hidden so the order cannot be submitted twice while
                                // the request runs; the failure path in Connection shows them
                                // again.
                                if (jsonArray != null) {
                                    //Hide button
                                    btnComplete.setVisibility(View.INVISIBLE);
                                    btnCancel.setVisibility(View.INVISIBLE);

                                    //Setup connection
                                    new Connection().execute();
                                }
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });
                mDialog = builder.create();
                mDialog.show();
                mDialog.setCanceledOnTouchOutside(false);
                clsWarehouse.Beep(getApplicationContext());
            } else {
                // With a count of zero nothing is submitted.
                AlertDialog.Builder builder = new AlertDialog.Builder(ReturnsActivity.this);
                builder.setMessage("No GlobalID's and AWB's scanned")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });
                mDialog = builder.create();
                mDialog.show();
                mDialog.setCanceledOnTouchOutside(false);
                clsWarehouse.Beep(getApplicationContext());
            }
        }
    }

    /**
     * Parses the NTS log, a single line of the form "<FileName>&<EPCID>~<BIN>-<EPCID>~<BIN>...",
     * e.g. "R100&E1~A1-E2~B2" gives return "R100" with two parts. A missing file leaves the list
     * empty with no message; an empty file or a malformed line throws and shows the error toast.
     */
    protected void GetReturns(){
        try{
            pd.setMessage("Loading ...");
            pd.setIndeterminate(true);
            pd.setCancelable(true);
            pd.show();

            listItems.clear();
            String strPartLst = readFromFile("NTS" + DBShedID + ".log");
            if (strPartLst.length() > 0) {
                // Only the first two '&' pieces are used, and each part needs both an EPCID and a
                // BIN or the index access throws.
                String[] arrReturnList = strPartLst.split("&");
                FileName = arrReturnList[0];
                String strReturnParts = arrReturnList[1];
                String[] arrReturnParts = strReturnParts.split("-");
                for (int i=0; i< arrReturnParts.length; i++){
                    String[] arrReturnPart = arrReturnParts[i].split("~");
                    String strEPCID = arrReturnPart[0];
                    String strBinLoc = arrReturnPart[1];

                    // The ':' after each label is what AddGlobalID and CompleteReturns split on to
                    // read the values back.
                    String strItem = "EPCID          : " + strEPCID + System.getProperty("line.separator") +
                            "BIN               : " + strBinLoc;
                    //Get globalid from the log file
                    String strGlobalID = GetScannedGlobalID(strEPCID);
                    if (strGlobalID.length() > 0)
                        strItem = strItem + strGlobalID;

                    listItems.add(strItem);
                }

                showMessage("Successfully loaded.");
                adapter.notifyDataSetChanged();

                TextView lblCount = (TextView) findViewById(R.id.lblCount);
                lblCount.setText("Total Parts : " + listItems.size());

                TextView lblReturnNo = (TextView) findViewById(R.id.lblReturnNo);
                lblReturnNo.setText("Return # : " + FileName);
            }
            // The dialog is cancelled on both the normal and the error path.
            pd.cancel();
        } catch (Exception e) {
            pd.cancel();
            showMessage("Error while loading return parts.");
        }
    }

    /**
     * Returns "" or a text starting with a line separator, "\nGLOBAL ID : x\nAWB : y", ready to
     * append to a list item. The last matching log entry, the newest scan, wins.
     */
    private String GetScannedGlobalID(String strScannedEPCID){
        String strGlobalID = "";
        try {
            String strFileContents = readFromFile("NTSRETURNS" + DBShedID + ".log");
            // split drops the trailing empty piece after the final '-'. The entries are searched
            // from the newest; a malformed entry met before the match throws and ends the search
            // with "".
            String[] arrReturnScan = strFileContents.split("-");
            for (int i = arrReturnScan.length - 1; i >= 0; i--) {
                String[] arrRetn = arrReturnScan[i].split("~");
                String strEPCID = arrRetn[0].trim();
                // The match ignores case, unlike the exact match in AddGlobalID.
                if (strEPCID.toUpperCase().equals(strScannedEPCID.trim().toUpperCase())){
                    strGlobalID = System.getProperty("line.separator") +
                            "GLOBAL ID : " + arrRetn[1] + System.getProperty("line.separator") +
                            "AWB            : " + arrRetn[2];

                    //Change count
                    try {
                        // Counting here is how GetReturns restores the scanned total, one per part
                        // with a logged scan; a non-numeric label is ignored.
                        int iScannedCount = Integer.parseInt(lblScannedCount.getText().toString().trim()) + 1;
                        lblScannedCount.setText(iScannedCount + "");
                    } catch (Exception ex){

                    }

                    // Stops at the newest entry so a part scanned several times is counted and
                    // shown once.
                    break;
                }
            }
        } catch (Exception ex){

        }
        return strGlobalID;
    }

    /**
     * Turns the four-line list items back into fields, joins each with its matching object in
     * jsonArray into a '~'-separated record, separates records with '|', and POSTs them to the
     * service. It returns the service's Status text, or an exception message on any failure.
     */
    private String CompleteReturns() {
        String strWarehouseID = ScannedWarehouseID;
        String strStatus = "";
        JSONObject jsonResponse = new JSONObject();
        JSONArray jsonMainNode = new JSONArray();
        try {
            String strReturnParts = "";
            Iterator<String> iter = listItems.iterator();
            while (iter.hasNext()) {
                //Process 1 item
                String item = iter.next();
                String[] strPartInfo = item.split("\n");
                // Only items that have a GlobalID and AWB have four lines; parts never scanned are
                // left out of the submission.
                if (strPartInfo.length == 4) {
                    String strEPCID = "";
                    String strGlobalID = "";
                    String strAWB = "";
                    String strBinLocation = "";
                    for (int i = 0; i < strPartInfo.length; i++) {
                        // Takes the text after the first ':' on each line, so a value that itself
                        // contains ':' is cut at that colon.
                        String[] strNvp = strPartInfo[i].split(":");
                        if (i == 0) strEPCID = strNvp[1].trim();
                        else if (i == 1) strBinLocation = strNvp[1].trim();
                        else if (i == 2) strGlobalID = strNvp[1].trim();
                        else if (i == 3) strAWB = strNvp[1].trim();
                    }

                    //Get epcid complete details
                    JSONObject jsonEPCIDObject;
                    // Every object in the array with the same EPCID adds a record; an object
                    // missing one of the keys throws, is skipped, and the rest still run.
                    for (int iArrIdx=0; iArrIdx<jsonArray.length(); iArrIdx++){
                        try {
                            //Get the matching epc json object
                            jsonEPCIDObject = (JSONObject)jsonArray.get(iArrIdx);

                            // Record field order is EPCID_HEX, EPCID, SHEDID, FIRSTSCANDATE,
                            // LASTSCANDATE, PARTNUMBER, GlobalID, AWB, BINLOCATION, REQ_NUMBER.
                            if (strEPCID.equals(jsonEPCIDObject.getString("EPCID"))) {
                                //Build the parameters
                                String strEPCID_HEX = jsonEPCIDObject.getString("EPCID_HEX");
                                String strSHEDID = jsonEPCIDObject.getString("SHEDID");
                                String strFirstScnDt = jsonEPCIDObject.getString("FIRSTSCANDATE");
                                String strLastScnDt = jsonEPCIDObject.getString("LASTSCANDATE");
                                String strPartNumber = jsonEPCIDObject.getString("PARTNUMBER");
                                String strBinLoc = jsonEPCIDObject.getString("BINLOCATION");
                                String strRequisition = jsonEPCIDObject.getString("REQ_NUMBER");
                                strReturnParts += strEPCID_HEX + "~" + strEPCID + "~" + strSHEDID + "~" + strFirstScnDt + "~" + strLastScnDt + "~" + strPartNumber + "~" + strGlobalID + "~" + strAWB + "~" + strBinLoc + "~" + strRequisition + "~";
                            }
                        } catch (Exception ex) { }
                    }

                    //Check for last character. If the last character is ~ then trim it
                    if (strReturnParts.endsWith("~"))
                        strReturnParts = strReturnParts.substring(0, strReturnParts.length() - 1) + "|";
                }
            }

            // Drops the final '|'; when no record was built the string is empty, substring throws,
            // and that exception's message becomes the returned status.
            strReturnParts = strReturnParts.substring(0, strReturnParts.length()-1).trim();

            //Get url from resources
            String strRestURL = this.getResources().getString(R.string.url_andriod_service);

            //Work out warehouse type and shed ID
            String strWarehouseType = "", strShedID = "";
            // A known DB shed ID forces warehouse type "NCR"; otherwise a null warehouse ID throws
            // here and ends in the catch.
            if(DBShedID != null) {
                strWarehouseType = "NCR";
                strShedID = DBShedID;
            } else {
                strWarehouseType = strWarehouseID.substring(0, 3);
                strShedID = strWarehouseID.substring(3);
            }

            //Build the request body
            JSONStringer json = new JSONStringer()
                    .object()
                    .key("ReturnParts_Order")
                    .object()
                    .key("ReturnPartsJson")
                    .value(strReturnParts)
                    .endObject()
                    .endObject();

            //Setup connection
            String strWCFRESTURL = strRestURL + "/CompleteOrderJson/" + strWarehouseType + "/" + strShedID + "/" + FileName;

            // The URL has the form <service>/CompleteOrderJson/<type>/<shed>/<FileName>.
            URL url = new URL(""+strWCFRESTURL);
            HttpURLConnection myConnection = (HttpURLConnection) url.openConnection();

            myConnection.setDoOutput(true);
            myConnection.setRequestMethod("POST");
            myConnection.setRequestProperty("Content-Type", "application/json");
            myConnection.setRequestProperty("Accept", "application/json");
            // Content-Length uses the platform default charset, the same one the
            // OutputStreamWriter below writes with, so the length matches the bytes sent.
            myConnection.setRequestProperty("Content-Length",""+ Integer.toString(json.toString().getBytes().length));
            myConnection.setUseCaches (false);
            // Connecting and reading each give up after 10 seconds, raising an exception that
            // becomes the status.
            myConnection.setConnectTimeout(10 * 1000);
            myConnection.setReadTimeout(10 * 1000);
            myConnection.connect();

            OutputStreamWriter os = new OutputStreamWriter(myConnection.getOutputStream());
            os.write(json.toString());
            os.close();

            // The status is only logged; for error codes getInputStream throws, so those also end
            // in the catch.
            int status = myConnection.getResponseCode();
            Log.d("TRAFFIC", "StatusCode: " + status);

            BufferedReader in = new BufferedReader(
                    new InputStreamReader(myConnection.getInputStream(), "UTF-8"));

            // Only the first line of the response is read; it must be JSON like
            // {"CompleteOrderJsonResult":[{"Status":"..."}]}.
            String strResponse = in.readLine();
            jsonResponse = new JSONObject(strResponse);
            jsonMainNode = jsonResponse.getJSONArray("CompleteOrderJsonResult");

            //Get the status
            JSONObject jsonChildNode = (JSONObject) jsonMainNode.get(0);
            strStatus = jsonChildNode.getString("Status");

        } catch (Exception ex) {
            // getMessage can be null, which the caller treats as a failure.
            strStatus = ex.getMessage();
        }
        return strStatus;
    }

    //Check the internet is connected or not
    public boolean isURLReachable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Without an active connected network it returns false without attempting a request.
        if (netInfo != null && netInfo.isConnected()) {
            try {
                // The request runs on a worker thread, as the platform refuses network I/O on the
                // main thread; this thread waits for it.
                return clsWarehouse.OffMainThread(new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        //Get url from resources
                        String strURL = ReturnsActivity.this.getResources().getString(R.string.url_andriod_service);
                        HttpURLConnection urlc = (HttpURLConnection) (new URL(strURL).openConnection());
                        urlc.setConnectTimeout(10 * 1000);
                        urlc.connect();
                        // Any code other than 200, including a redirect, counts as unreachable;
                        // every exception, including a timeout, also gives false.
                        if (urlc.getResponseCode() == 200) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
            } catch (IOException e) {
                return false;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Runs CompleteReturns off the main thread, then posts the outcome to the main looper to
     * update the screen.
     */
    private class Connection extends AsyncTask {
        @Override
        protected Object doInBackground(final Object[] objects) {
            try {
                //Complete the order
                final String strStatus = CompleteReturns();

                //Need to run this back on the UI thread
                Handler uiHandler = new Handler(getApplicationContext().getMainLooper());
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        //Successful
                        if (strStatus != null && strStatus.startsWith("SUCCESS")) {
                            //Clear the list
                            listItems.clear();
                            adapter.notifyDataSetChanged();

                            String strSuccessMsg = "";
                            // A status such as "SUCCESS:3 parts. " becomes "3 parts. Order
                            // completed."; a bare "SUCCESS" shows just "Order completed.".
                            if(!strStatus.equals("SUCCESS")){
                                strSuccessMsg = strStatus.replace("SUCCESS:", "") + "Order completed.";
                            }
                            else{
                                strSuccessMsg = "Order completed.";
                            }

                            AlertDialog.Builder builder = new AlertDialog.Builder(ReturnsActivity.this);
                            builder.setMessage(strSuccessMsg)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            Intent mainIntent = new Intent(ReturnsActivity.this, HomeActivity.class);
                                            startActivity(mainIntent);
                                            finish();
                                        }
                                    });
                            mDialog = builder.create();
                            mDialog.show();
                            mDialog.setCanceledOnTouchOutside(false);
                            clsWarehouse.Beep(getApplicationContext());
                        } else {
                            //Show buttons
                            btnComplete.setVisibility(View.VISIBLE);
                            btnCancel.setVisibility(View.VISIBLE);

                            AlertDialog.Builder builder = new AlertDialog.Builder(ReturnsActivity.this);
                            builder.setMessage(strStatus + ". Don't try to resubmit. Please contact helpline.")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {

                                        }
                                    });
                            mDialog = builder.create();
                            mDialog.show();
                            mDialog.setCanceledOnTouchOutside(false);
                            clsWarehouse.Beep(getApplicationContext());
                        }

                        //Delete the log file
                        final File fl = new File(getFilesDir(), "NTS" + DBShedID + ".log");
                        //Check for existence of the previous file and delete it
                        if (fl.exists())
                            fl.delete();

                        // These deletions run after both outcomes, so the parts list, scans, JSON
                        // and inventory logs for the shed are gone even when the server reported
                        // failure.
                        final File flNTSRET = new File(getFilesDir(), "NTSRETURNS" + DBShedID + ".log");
                        //Check for existence of the previous file and delete it
                        if (flNTSRET.exists())
                            flNTSRET.delete();


                        final File flJSON = new File(getFilesDir(), "NTSJSON" + DBShedID + ".log");
                        //Check for existence of the previous file and delete it
                        if (flJSON.exists())
                            flJSON.delete();

                        final File flNTSINV = new File(getFilesDir(), "NTSINVENTORY" + DBShedID + ".log");
                        //Check for existence of the previous file and delete it
                        if (flNTSINV.exists())
                            flNTSINV.delete();
                    }
                });
            }
            catch (Exception ex){
            }
            // The raw AsyncTask returns nothing; all results are handled in the posted runnable.
            return null;
        }

    }

    /**
     * Returns the file's first line, "" when the file is missing or reading fails, and null when
     * the file exists but is empty.
     */
    private String readFromFile(String strFileName) {
        //-----------File read------------------------------------//
        String ret = "";
        try {
            //Read from a file
            File file = new File(getFilesDir(), strFileName);
            if(file.exists()){
                InputStream inputStream = openFileInput(strFileName);
                if ( inputStream != null ) {
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    // Only one line is read, so each log format this screen uses must be kept on a
                    // single line.
                    ret = bufferedReader.readLine();
                }
            }
        }
        catch (IOException e) {
            ret = "";
        }
        //-----------File read------------------------------------//
        return ret;
    }

    /**
     * Shows a short toast with the given text.
     */
    private void showMessage(String strMessage) {
        //Show Message
        Toast toast = Toast.makeText(this, strMessage, Toast.LENGTH_SHORT);
        toast.show();
    }
}
