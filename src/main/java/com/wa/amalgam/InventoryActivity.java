/*
 * Runs a stock count for one bin. For each item the user scans or types a part number, an EPC ID
 * and an AWB, and each entry is added to an on-screen list; Complete posts the whole list to the
 * web service whose base URL is the url_andriod_service string. Focus changes, the Add button and
 * barcode results (routed by flag) all lead to AddItem. AddItem checks the input and puts a
 * three-line entry at the top of listItems, and CheckDuplicateEPC, CheckMissingEPCIDs and
 * CompleteInventory later parse that entry by line and colon. Network calls run inside AsyncTask
 * subclasses and post their UI changes to the main looper. The bin's expected EPCs are loaded into
 * strInventory at start, and after completion a shed-wide missing list can be saved to
 * MISSINGINVENTORY.txt and shown again on later bins.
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
import android.text.InputFilter;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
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
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * The listeners and background tasks share their state through fields. ScannedWarehouseID,
 * DBShedID and ScannedBin come from the launching intent, strClientID selects the scanning mode,
 * and listItems backs the list adapter. Completing a bin chains several steps: the Complete
 * dialog, then ProcessInventory, Connection, and optionally InventoryShedConnection.
 */
public class InventoryActivity extends AppCompatActivity {

    ProgressDialog pd;
    private AlertDialog mDialog;
    /**
     * When DBShedID is null, the first three characters give the client name and the rest give the
     * client ID in every service URL. For example, "PPT123" gives "PPT" and "123". AddItem also
     * reads its first three characters for the DBD rule.
     */
    public String ScannedWarehouseID;
    /**
     * When this is set, the screen runs in shed mode. Requests use client name "NCR" with this
     * value as the client ID, the part number field starts locked, and an empty part number sends
     * the EPC to the due-in check.
     */
    public String DBShedID;
    /**
     * This goes into the GetInventoryInfo and SaveInventoryJson URLs and filters the lines read
     * from MISSINGINVENTORY.txt. It must be set before readAllLinesFromFile runs, which onCreate
     * ensures by reading the extras first.
     */
    public String ScannedBin;
    /**
     * Read once in onCreate and used as the last path segment of the SaveInventoryJson URL in
     * CompleteInventory.
     */
    private String UserID;
    private String UserName;
    /**
     * In shed mode this is "NCR"; otherwise it is the upper-cased first three characters of
     * ScannedWarehouseID. The value "PPT" switches the screen to EPC-only scanning.
     * ValidatePartNumber also sends it as the prefix of the part number payload.
     */
    private String strClientID;
    int clickCounter = 0;
    /**
     * Each entry has three lines, "PART NO", "EPC ID" and "AWB", with a colon between label and
     * value. New entries go to index 0, so the list shows the newest first. The adapter is backed
     * by this list, so list positions index it directly.
     */
    ArrayList<String> listItems = new ArrayList<String>();
    ArrayAdapter<String> adapter;
    ListView partLstView;
    /**
     * Tells onActivityResult which field the next scan fills: 1 is the part number, 2 the EPC ID,
     * 3 the AWB. It is static, so its value outlives this activity instance, and it is reset to 0
     * only after a result that has contents.
     */
    static int flag;
    /**
     * Set by the Add button and by an AWB scan just before they add an entry. The EPC and AWB
     * focus listeners skip their own AddItem while it is true, so one scan does not add the same
     * entry twice. AddItem keeps it true while the AWB field holds focus; the listeners reset it.
     */
    static boolean addclick;
    /**
     * Holds the bin's expected EPC IDs joined by '-', for example "E1-E2". GetInventoryInfo fills
     * it once at start. It stays empty if the service could not be reached, in which case Complete
     * reports no missing IDs.
     */
    String strInventory = "";
    /**
     * Holds lines of the form "EPC - bin". At start it holds the saved lines for this bin; after
     * the shed check it holds the shed-wide list from GetMissingInventoryForShed, and that list
     * may then be written back to the file.
     */
    String strMissingInventory = "";
    ImageView imgMissingInv;
    /**
     * In PPT mode this field takes focus after an EPC scan, so the EPC field loses focus and its
     * listener adds the entry. Its own listener then gives focus straight back.
     */
    EditText txtDummy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_inventory);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setTitle("Amalgam - Inventory");
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // With no connected network, the connection screen is opened and the rest of setup is
        // skipped, so none of the listeners or extras below are bound.
        if(NetworkAvailable() == false)
        {
            Intent intChkInternetConn = new Intent(this, CheckInternetConnection.class);
            startActivity(intChkInternetConn);
            return;
        }

        pd = new ProgressDialog(this);
        final clsWarehouse  clsWarehouse = new clsWarehouse();

        if(UserID == null) {
            UserID = clsWarehouse.GetUserID(InventoryActivity.this);
        }

        Button button = (Button) findViewById(R.id.btnCancel);
        // Asks for confirmation before leaving. Yes finishes the activity, and the scanned list is
        // discarded without being sent.
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Context context = new ContextThemeWrapper(InventoryActivity.this, android.R.style.Theme_DeviceDefault_Light);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

                // set dialog message
                alertDialogBuilder
                        .setMessage("Do you want to cancel?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // if this button is clicked, close current activity
                                finish();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // if this button is clicked, just close
                                // the dialog box and do nothing
                            }
                        });

                mDialog = alertDialogBuilder.create();  // create alert dialog
                mDialog.show();     // show it
                mDialog.setCanceledOnTouchOutside(false);

                mDialog.setCanceledOnTouchOutside(false);

                Button btnClose = mDialog.getButton(DialogInterface.BUTTON_NEGATIVE);

                btnClose.setOnClickListener(new Button.OnClickListener(){
                    @Override
                    public void onClick(View v) {

                        clsWarehouse.Beep(getApplicationContext());
                    }
                });

                // Cancelling on touch-down and returning true consumes the gesture, so the dialog
                // closes as soon as No is pressed rather than on release.
                btnClose.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            mDialog.cancel();
                            return true;
                        }
                        return false;
                    }
                });

                clsWarehouse.Beep(getApplicationContext());
            }
        });

        final ImageView imgPartNumber = (ImageView) findViewById(R.id.imgScanPartNumber);
        // Each scan icon sets flag before it starts the scanner, so onActivityResult knows which
        // field the returned barcode belongs to.
        imgPartNumber.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                flag = 1;

                IntentIntegrator scanIntegrator = new IntentIntegrator(InventoryActivity.this);
                scanIntegrator.initiateScan();
            }
        });

        ImageView imgEPCID = (ImageView) findViewById(R.id.imgScanEPCID);
        imgEPCID.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                flag = 2;
                IntentIntegrator scanIntegrator = new IntentIntegrator(InventoryActivity.this);
                scanIntegrator.initiateScan();
            }
        });

        final ImageView imgScanAWB = (ImageView) findViewById(R.id.imgScanAWB);
        imgScanAWB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                flag = 3;
                IntentIntegrator scanIntegrator = new IntentIntegrator(InventoryActivity.this);
                scanIntegrator.initiateScan();
            }
        });

        txtDummy = (EditText)  findViewById(R.id.txtDummy);

        final EditText txtPartNumber = (EditText)  findViewById(R.id.txtPartNumber);
        txtPartNumber.requestFocus();

        final EditText txtEPCID = (EditText)  findViewById(R.id.txtEPCID);
        // Acts only when the EPC field loses focus. A value longer than 12 characters, for example
        // 13 characters, is rejected, cleared and refocused. An accepted value adds the entry only
        // in PPT mode, because the other modes add on AWB focus loss or the Add button.
        txtEPCID.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus == false) {

                    if(txtEPCID.getText().toString().trim().length() > 12) {

                        Context context = new ContextThemeWrapper(InventoryActivity.this, android.R.style.Theme_DeviceDefault_Light);
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

                        // set dialog message
                        alertDialogBuilder
                                .setMessage("Invalid EPC ID.")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        txtEPCID.setText("");
                                    }
                                });

                        mDialog = alertDialogBuilder.create();  // create alert dialog
                        mDialog.show();     // show it
                        mDialog.setCanceledOnTouchOutside(false);

                        clsWarehouse.Beep(getApplicationContext());

                        txtEPCID.setText("");
                        // Posting the request waits until the current focus change has finished
                        // before focus is moved back to the EPC field.
                        txtEPCID.post(new Runnable() {
                            public void run() {
                                txtEPCID.requestFocus();
                            }
                        });

                    }
                    else {

                        if(strClientID.equals("PPT")) {
                            if (addclick == false)
                                AddItem();

                            addclick = false;
                        }
                    }

                }
            }
        });

        final EditText txtAWB = (EditText)  findViewById(R.id.txtAWB);
        // On focus loss, a pending addclick is used up and nothing is added. Otherwise, in shed
        // mode with an empty part number, the server decides through CheckDueInConnection. In
        // every other case the part field is locked in shed mode and AddItem runs.
        txtAWB.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                final EditText txtPartNumber = (EditText)  findViewById(R.id.txtPartNumber);

                if (hasFocus == false && addclick == true) {
                    addclick = false;
                }
                else if (hasFocus == false){

                    String partNumber= txtPartNumber.getText().toString().trim();

                    if(DBShedID != null && partNumber.length() == 0){
                        new CheckDueInConnection().execute();
                    }
                    else {

                        if (DBShedID != null) {
                            // Locks the part field in shed mode before adding. This matches the
                            // state the due-in check leaves after an "A" answer.
                            txtPartNumber.setEnabled(false);
                            txtPartNumber.setBackgroundResource(R.drawable.edittextstyle2css);
                            imgPartNumber.setEnabled(false);
                        }

                        if(addclick == false)
                            AddItem();

                        addclick = false;
                    }
                }
            }
        });

        Button btnComplete = (Button) findViewById(R.id.btnComplete);
        // An empty list is refused with a beep. Otherwise the prompt lists the expected EPCs that
        // were not scanned, and only Yes moves on to ProcessInventory.
        btnComplete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){

                if (listItems.size() == 0){

                    Context context = new ContextThemeWrapper(InventoryActivity.this, android.R.style.Theme_DeviceDefault_Light);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

                    // set dialog message
                    alertDialogBuilder
                            .setMessage("List is empty.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });

                    mDialog = alertDialogBuilder.create();  // create alert dialog
                    mDialog.show();     // show it
                    mDialog.setCanceledOnTouchOutside(false);

                    clsWarehouse.Beep(getApplicationContext());
                    return;
                }

                String strMissingEPCIDs = CheckMissingEPCIDs();
                String strMissingEPCs = "";

                // The trim test matters here. With strInventory empty, CheckMissingEPCIDs returns
                // a single newline, because the one empty expected ID matches no entry. That trims
                // to nothing, so the plain prompt is shown.
                if(!strMissingEPCIDs.trim().equals("")){

                    strMissingEPCs = "The following EPCID(s) \n" + strMissingEPCIDs +
                            "\nare available in this bin, but not scanned by you.\n\nDo you still want to complete this bin?";
                }
                else{

                    strMissingEPCs = "Do you want to complete this bin?";
                }

                Context context = new ContextThemeWrapper(InventoryActivity.this, android.R.style.Theme_DeviceDefault_Light);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

                // set dialog message
                alertDialogBuilder
                        .setMessage(strMissingEPCs)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                ProcessInventory();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // if this button is clicked, just close
                                // the dialog box and do nothing
                            }
                        });

                mDialog = alertDialogBuilder.create();  // create alert dialog
                mDialog.show();         // show it
                mDialog.setCanceledOnTouchOutside(false);

                mDialog.setCanceledOnTouchOutside(false);

                Button btnClose = mDialog.getButton(DialogInterface.BUTTON_NEGATIVE);

                btnClose.setOnClickListener(new Button.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        clsWarehouse.Beep(getApplicationContext());
                    }
                });

                btnClose.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            mDialog.cancel();
                            return true;
                        }
                        return false;
                    }
                });

                clsWarehouse.Beep(getApplicationContext());
            }
        });

        partLstView = (ListView) findViewById(R.id.partLstView);
        partLstView.setBackgroundColor(Color.rgb(240, 240, 240));

        // getView is overridden only to force black 12sp text on the light grey list background.
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, listItems) {
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                TextView textView = (TextView) view.findViewById(android.R.id.text1);
                textView.setTextColor(Color.BLACK);
                textView.setTextSize(12);

                return view;
            }};

        // Tapping an entry offers to delete it. The tapped position removes the matching item from
        // listItems, since the adapter is backed by that list, and the count label is refreshed
        // afterwards.
        partLstView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int itemPosition, long id) {

                final String item = (String) parent.getItemAtPosition(itemPosition);

                Context context = new ContextThemeWrapper(InventoryActivity.this, android.R.style.Theme_DeviceDefault_Light);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

                // set dialog message
                alertDialogBuilder
                        .setMessage("Do you want to delete this part?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                listItems.remove(itemPosition);
                                adapter.notifyDataSetChanged();

                                TextView lblCount = (TextView) findViewById(R.id.lblCount);
                                lblCount.setText("Total Parts : " + listItems.size());

                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // if this button is clicked, just close
                                // the dialog box and do nothing
                            }
                        });

                mDialog = alertDialogBuilder.create();  // create alert dialog
                mDialog.show();         // show it
                mDialog.setCanceledOnTouchOutside(false);

                clsWarehouse.Beep(getApplicationContext());
            }

        });

        partLstView.setAdapter(adapter);

        Button btnAdd = (Button) findViewById(R.id.btnAdd);

        // Checks the service first, then sets addclick so the AWB focus listener does not add the
        // same entry again. In shed mode an empty part number goes to the due-in check and a
        // filled one to server validation; otherwise AddItem runs directly.
        btnAdd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){

                if(!isURLReachable(getApplicationContext())){
                    Intent intNoInternetConn = new Intent(InventoryActivity.this, CheckInternetConnection.class);
                    startActivity(intNoInternetConn);
                    return;
                }

                addclick = true;
                final EditText txtPartNumber = (EditText)  findViewById(R.id.txtPartNumber);
                String partNumber= txtPartNumber.getText().toString().trim();

                if(DBShedID != null && partNumber.length() == 0){
                    new CheckDueInConnection().execute();
                }
                else {

                    if(DBShedID != null)
                        new ValidateConnection().execute();
                    else
                        AddItem();
                }
            }
        });

        // The extras are read here, before readAllLinesFromFile and the strClientID choice below,
        // because both depend on them.
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            ScannedWarehouseID = extras.getString("ScannedWarehouseID");
            DBShedID = extras.getString("DBShedID");
            ScannedBin = extras.getString("ScannedBin");
        }

        imgMissingInv = (ImageView) findViewById(R.id.imgMissingInv);
        // The warning icon is shown only when the saved missing list holds at least one line for
        // this bin.
        strMissingInventory = readAllLinesFromFile("MISSINGINVENTORY.txt");
        if(!strMissingInventory.equals(""))
            imgMissingInv.setVisibility(View.VISIBLE);

        imgMissingInv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){

                if(!strMissingInventory.equals("")) {

                    Context context = new ContextThemeWrapper(InventoryActivity.this, android.R.style.Theme_DeviceDefault_Light);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

                    // set dialog message
                    alertDialogBuilder
                            .setMessage(strMissingInventory)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {


                                }
                            });


                    mDialog = alertDialogBuilder.create();  // create alert dialog
                    mDialog.show();         // show it
                    mDialog.setCanceledOnTouchOutside(true);
                }
            }
        });

        // In shed mode the part number starts locked. It is unlocked only when the due-in check
        // answers "NA".
        if(DBShedID != null) {
            txtPartNumber.setEnabled(false);
            txtPartNumber.setBackgroundResource(R.drawable.edittextstyle2css);
            imgPartNumber.setEnabled(false);

            txtEPCID.requestFocus();
        }

        // For example, a warehouse ID "ppt123" gives "PPT". Later checks compare this value with
        // "PPT", so only that prefix, in any letter case, switches the mode.
        if(DBShedID != null)
            strClientID = "NCR";
        else
            strClientID = ScannedWarehouseID.substring(0, 3).toUpperCase();

        // PPT mode scans EPC IDs only. The part number and AWB fields are disabled, so entries
        // carry part "-" and an empty AWB, and no AWB prompt is raised.
        if(strClientID.startsWith("PPT")) {

            txtPartNumber.setFilters(new InputFilter[]{new InputFilter.LengthFilter(35)});

            txtPartNumber.setEnabled(false);
            txtPartNumber.setBackgroundResource(R.drawable.edittextstyle2css);
            imgPartNumber.setEnabled(false);

            txtAWB.setEnabled(false);
            txtAWB.setBackgroundResource(R.drawable.edittextstyle2css);
            imgScanAWB.setEnabled(false);

            txtEPCID.requestFocus();
        }

        // When this field gains focus, it immediately posts focus back to the EPC field in PPT
        // mode, or to the AWB field otherwise, so it never keeps focus.
        txtDummy.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus == true) {
                    txtEPCID.post(new Runnable() {
                        public void run() {

                            if (strClientID.equals("PPT"))
                                txtEPCID.requestFocus();
                            else
                                txtAWB.requestFocus();
                        }
                    });
                }
            }
        });

        TextView lblBinNumber = (TextView) findViewById(R.id.lblBinNumber);
        lblBinNumber.setText("Bin : " + ScannedBin);

        // Expected EPCs are fetched only when the service answers. Otherwise strInventory stays
        // empty and the Complete prompt lists no missing IDs.
        if(isURLReachable(this.getApplicationContext())){

            pd.setMessage("Loading ...");
            pd.setIndeterminate(true);
            pd.setCancelable(true);
            pd.show();

            new InventoryConnection().execute();
        }
    }

    /**
     * Returns the lines of an app-private file that contain ScannedBin, joined by newlines with
     * the last one trimmed. A missing file or a read error gives "". Each line is upper-cased
     * before the test, so a ScannedBin containing lower-case letters never matches.
     */
    private String readAllLinesFromFile(String filename) {

        try {

            File extStore = new File(this.getFilesDir(), filename);

            if(!extStore.exists()) return "";

            BufferedReader reader = new BufferedReader(new InputStreamReader(openFileInput(filename)));

            String mLine =null;
            String strLines = "";

            while ((mLine = reader.readLine()) != null) {

                if (mLine.toUpperCase().contains(ScannedBin)) {

                    strLines = strLines + mLine + "\n";
                }
            }

            reader.close();
            return strLines.trim();
        } catch (IOException e) {

            return "";
        }
    }

    /**
     * Lists each expected EPC from strInventory that no list entry holds, one per line, each
     * followed by a newline. For example, strInventory "E1-E2-E3" with only E2 scanned gives
     * "E1\nE3\n". On any exception it returns whatever text has been built so far.
     */
    private String CheckMissingEPCIDs() {

        String[] arrInventoryEPCIDs = strInventory.split("-");
        String[] arrListEPCIDs = new String[listItems.size()];
        String strListEPCID = "";
        String strReturnMissingEPCs = "";
        int r = 0;

        try{
            for(String s: listItems){

                strListEPCID = "";

                String[] arrLines = s.split("\n");

                for(int i=0; i<arrLines.length; i++){

                    // Line index 1 is the "EPC ID : value" line of the entry format AddItem
                    // builds, and the text after the first colon is the EPC.
                    if(i == 1){
                        strListEPCID = arrLines[i].split(":")[1];
                        arrListEPCIDs[r] = strListEPCID.trim();
                    }
                }

                r++;
            }

            strReturnMissingEPCs = "";

            for(int rx=0; rx<arrInventoryEPCIDs.length; rx++){

                boolean blnFound = false;

                // Every expected ID is compared with every scanned ID, and a single match is
                // enough for it to count as found.
                for(int ry=0; ry<arrListEPCIDs.length; ry++){

                    if(arrInventoryEPCIDs[rx].trim().equals(arrListEPCIDs[ry].trim()))
                        blnFound = true;
                }

                if(blnFound == false)
                    strReturnMissingEPCs = strReturnMissingEPCs + arrInventoryEPCIDs[rx].trim() + "\n";
            }

            return  strReturnMissingEPCs;
        }catch (Exception ex){
            return strReturnMissingEPCs;
        }
    }

    private void showMessage(String strMsg){
        Toast toast = Toast.makeText(this, strMsg, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Fetches the bin's expected EPCs with a GET to the GetInventoryInfo path, adding client, ID
     * and bin as path segments. The Status of the first array element decides whether parsing
     * happens; on SUCCESS, every element's EPCID is appended to strInventory. Returns that status,
     * or the exception message on failure.
     */
    private String GetInventoryInfo() {

        String Status = "FAIL";
        String _ClientName = "";
        String _ClientID = "";

        try {

            String warehouseId = ScannedWarehouseID;
            String strURL = this.getResources().getString(R.string.url_andriod_service);

            // Shed mode uses "NCR" and DBShedID. Otherwise ScannedWarehouseID is split after three
            // characters, for example "PPT123" into "PPT" and "123". The same split appears in the
            // other request builders below.
            if(DBShedID != null){
                _ClientName = "NCR";
                _ClientID = DBShedID;
            }
            else {
                _ClientName = warehouseId.substring(0, 3);
                _ClientID = warehouseId.substring(3);
            }

            URL url = new URL(strURL + "/GetInventoryInfo/" + _ClientName + "/" + _ClientID + "/" + ScannedBin);
            URLConnection connection = url.openConnection();
            connection.setRequestProperty("User-Agent", "Test");
            connection.setRequestProperty("Connection", "close");
            // Both the connect and the read time out after 10 seconds. A timeout lands in the
            // catch below, and its message becomes the returned status.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);

            BufferedReader in = new BufferedReader(
                    new InputStreamReader(
                            connection.getInputStream()));

            // Only the first line of the response body is parsed, so the service must return its
            // JSON on a single line.
            String decodedString = in.readLine();
            JSONObject responseJson = new JSONObject(decodedString);

            JSONArray jsonArray = responseJson.getJSONArray("GetInventoryInfoResult");

            JSONObject jsonObject = (JSONObject)jsonArray.get(0);
            Status = jsonObject.getString("Status");

            if (Status.equals("SUCCESS")) {

                for (int j = 0; j < jsonArray.length(); j++) {

                    JSONObject jsonObjectData = (JSONObject)jsonArray.get(j);
                    strInventory = strInventory + jsonObjectData.getString("EPCID") + "-";
                }

                if(jsonArray.length() > 0){
                    // Drops the trailing '-'. For example, elements E1 and E2 give "E1-E2-", which
                    // becomes "E1-E2".
                    strInventory = strInventory.trim().substring(0, strInventory.length() - 1);
                }
            }
        }catch (Exception ex){

            Status = ex.getMessage();
        }

        return Status;
    }

    /**
     * Checks the current fields and puts one entry at the top of listItems. An empty EPC shows
     * "Scan all fields.". A duplicate EPC clears all three fields. A missing AWB outside PPT mode
     * asks whether to scan one or add the entry without it. After an add, the fields are cleared
     * and focus moves to EPC in shed mode, otherwise to the part number.
     */
    private void AddItem() {

        final EditText txtEPCID = (EditText)  findViewById(R.id.txtEPCID);
        final EditText txtPartNumber = (EditText)  findViewById(R.id.txtPartNumber);
        final EditText txtAWB = (EditText)  findViewById(R.id.txtAWB);
        // True while the AWB field holds focus: the focus moves below take it from that field, and
        // its listener then skips once instead of adding the cleared fields a second time.
        addclick = txtAWB.hasFocus();

        // For client DBD, a leading P or p on the part number is removed, so "P12345" becomes
        // "12345" in the field itself.
        if (ScannedWarehouseID.substring(0, 3).toUpperCase().equals("DBD")) {

            if (txtPartNumber.getText().toString().toUpperCase().startsWith("P")) {
                txtPartNumber.setText(txtPartNumber.getText().toString().substring(1));
            }
        }


        String strEPCID = txtEPCID.getText().toString().trim();
        String strAWB = txtAWB.getText().toString().trim();
        String strPartNumber= txtPartNumber.getText().toString().trim();

        if(strEPCID.length() == 0) {

            Context context = new ContextThemeWrapper(InventoryActivity.this, android.R.style.Theme_DeviceDefault_Light);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

            // set dialog message
            alertDialogBuilder
                    .setMessage("Scan all fields.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });

            mDialog = alertDialogBuilder.create();  // create alert dialog
            mDialog.show();     // show it
            mDialog.setCanceledOnTouchOutside(false);

            clsWarehouse.Beep(getApplicationContext());

            return;
        }

        // The duplicate test runs before the AWB prompt, so a repeated EPC never reaches that
        // prompt.
        boolean isFoundDuplicate = CheckDuplicateEPC(txtEPCID.getText().toString().trim());

        if(isFoundDuplicate == false){

            // An empty part number is stored as "-", and CompleteInventory sends that "-" as the
            // part value.
            if(strPartNumber.equals(""))
                strPartNumber = "-";

            if(strAWB.length() == 0 && strClientID.equals("PPT") == false) {

                Context context = new ContextThemeWrapper(InventoryActivity.this, android.R.style.Theme_DeviceDefault_Light);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                // Copied into a final local because strPartNumber is reassigned above, and the
                // anonymous listener can only capture effectively final variables.
                final String strPartNumber1 = strPartNumber;

                // set dialog message
                alertDialogBuilder
                        .setMessage("Please check for AWB on the box again. If you couldn't find one then tap 'No AWB' otherwise tap 'Scan AWB'")
                        .setPositiveButton("Scan AWB", new DialogInterface.OnClickListener() {
                            // Scan AWB only moves focus back to the AWB field. The entry is added
                            // later, when that field loses focus, when the Add button is pressed,
                            // or when an AWB scan returns.
                            public void onClick(DialogInterface dialog, int id) {

                                txtAWB.post(new Runnable() {
                                    public void run() {
                                        txtAWB.requestFocus();
                                    }
                                });

                            }
                        })
                        .setNegativeButton("No AWB", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // No AWB adds the entry with an empty AWB line. It reads the EPC
                                // and AWB from the fields at the moment of the tap, not at the
                                // moment of the prompt.
                                listItems.add(0, "PART NO : " + strPartNumber1 + System.getProperty("line.separator") + "EPC ID      : " + txtEPCID.getText().toString() + System.getProperty("line.separator") + "AWB         : " + txtAWB.getText().toString());

                                TextView lblCount = (TextView) findViewById(R.id.lblCount);
                                lblCount.setText("Total Parts : " + listItems.size());

                                adapter.notifyDataSetChanged();

                                Toast.makeText(InventoryActivity.this, "Part added to the list.", Toast.LENGTH_SHORT).show();
                                txtPartNumber.setText("");
                                txtEPCID.setText("");
                                txtAWB.setText("");
                                if(DBShedID != null){
                                    txtEPCID.post(new Runnable() {
                                        public void run() {
                                            txtEPCID.requestFocus();
                                        }
                                    });
                                }
                                else {

                                    txtPartNumber.post(new Runnable() {
                                        public void run() {
                                            txtPartNumber.requestFocus();
                                        }
                                    });

                                }

                            }
                        });

                mDialog = alertDialogBuilder.create();  // create alert dialog
                mDialog.show();         // show it
                mDialog.setCanceledOnTouchOutside(false);

                clsWarehouse.Beep(getApplicationContext());

                return;
            }

            // CheckDuplicateEPC, CheckMissingEPCIDs and CompleteInventory read this format back by
            // splitting on newline and then on ':'. The EPC must stay on the second line, and each
            // label must keep exactly one colon before its value.
            listItems.add(0, "PART NO : " + strPartNumber + System.getProperty("line.separator") + "EPC ID      : " + txtEPCID.getText().toString() + System.getProperty("line.separator") + "AWB         : " + txtAWB.getText().toString());

            TextView lblCount = (TextView) findViewById(R.id.lblCount);
            lblCount.setText("Total Parts : " + listItems.size());

            adapter.notifyDataSetChanged();

            Toast.makeText(InventoryActivity.this, "Part added to the list.", Toast.LENGTH_SHORT).show();
            txtPartNumber.setText("");
            txtEPCID.setText("");
            txtAWB.setText("");
            // Focus goes back to the field where the next item starts: EPC in shed mode, part
            // number otherwise.
            if(DBShedID != null){
                txtEPCID.post(new Runnable() {
                    public void run() {
                        txtEPCID.requestFocus();
                    }
                });
            }
            else {

                txtPartNumber.post(new Runnable() {
                    public void run() {
                        txtPartNumber.requestFocus();
                    }
                });

            }
        }
        else {

            Context context = new ContextThemeWrapper(InventoryActivity.this, android.R.style.Theme_DeviceDefault_Light);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

            // set dialog message
            alertDialogBuilder
                    .setMessage("EPC already scanned.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            txtEPCID.setText("");
                        }
                    });

            mDialog = alertDialogBuilder.create();  // create alert dialog
            mDialog.show();     // show it
            mDialog.setCanceledOnTouchOutside(false);

            // A duplicate clears all three fields, so the part number and AWB entered with it are
            // discarded too.
            txtAWB.setText("");
            txtEPCID.setText("");
            txtPartNumber.setText("");

            clsWarehouse.Beep(getApplicationContext());

            if(DBShedID != null){
                txtEPCID.post(new Runnable() {
                    public void run() {
                        txtEPCID.requestFocus();
                    }
                });
            }
            else {

                txtPartNumber.post(new Runnable() {
                    public void run() {
                        txtPartNumber.requestFocus();
                    }
                });

            }
        }
    }

    /**
     * Returns true when any list entry's EPC line, taken after its first colon and trimmed, equals
     * the trimmed input. For example, an entry "EPC ID : E7" matches " E7 ". An empty list gives
     * false.
     */
    private boolean CheckDuplicateEPC(String strEPCID){

        boolean booRetVal = false;
        String strListEPCID = "";

        if(listItems.size() > 0){

            for(String s: listItems){

                strListEPCID = "";

                String[] arrLines = s.split("\n");

                for(int i=0; i<arrLines.length; i++){

                    if(i == 1){

                        strListEPCID = arrLines[i].split(":")[1];

                        if(strListEPCID.trim().equals(strEPCID.trim())){

                            booRetVal = true;
                        }

                    }
                }
            }
        }

        return booRetVal;
    }

    /**
     * Checks the network again, then hides Complete and Cancel so neither can be tapped while
     * Connection sends the list. Connection shows both buttons again on either outcome.
     */
    protected void ProcessInventory(){

        if(NetworkAvailable() == false)
        {
            Intent intChkInternetConn = new Intent(InventoryActivity.this, CheckInternetConnection.class);
            startActivity(intChkInternetConn);
            return;
        }

        final Button btnComplete = (Button) findViewById(R.id.btnComplete);
        final Button btnCancel = (Button) findViewById(R.id.btnCancel);

        btnComplete.setVisibility(View.INVISIBLE);
        btnCancel.setVisibility(View.INVISIBLE);

        new Connection().execute();
    }

    /**
     * Sends the list through CompleteInventory on the task's worker thread, then posts the outcome
     * to the main looper, because views may only be changed on that thread.
     */
    private class Connection extends AsyncTask {

        protected Object doInBackground(Object... data) {

            final String strStatus = CompleteInventory();

            try {

                // Post UI updates to the main thread
                Handler handler = new Handler(getApplicationContext().getMainLooper());
                handler.post(new Runnable() {
                    public void run() {

                        final Button btnComplete = (Button) findViewById(R.id.btnComplete);
                        final Button btnCancel = (Button) findViewById(R.id.btnCancel);

                        btnComplete.setVisibility(View.VISIBLE);
                        btnCancel.setVisibility(View.VISIBLE);

                        // On SUCCESS the list and the count are cleared. Yes opens ScanBinActivity
                        // for another bin with the same warehouse and shed; No runs the shed-wide
                        // missing check.
                        if("SUCCESS".equals(strStatus)){

                            listItems.clear();
                            adapter.notifyDataSetChanged();

                            TextView lblCount = (TextView) findViewById(R.id.lblCount);
                            lblCount.setText("Total Parts : " + listItems.size());

                            Context context = new ContextThemeWrapper(InventoryActivity.this, android.R.style.Theme_DeviceDefault_Light);
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

                            // set dialog message
                            alertDialogBuilder
                                    .setMessage("Inventory added successfully. Do you want to add another bin?")
                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                            Intent ScanBin = new Intent(InventoryActivity.this, ScanBinActivity.class);
                                            ScanBin.putExtra("ScannedWarehouseID", ScannedWarehouseID);
                                            ScanBin.putExtra("DBShedID", DBShedID);
                                            startActivity(ScanBin);

                                            finish();
                                        }
                                    })
                                    .setNegativeButton("No(Complete Inventory)", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // if this button is clicked, just close
                                            // the dialog box and do nothing
                                        }
                                    });

                            mDialog = alertDialogBuilder.create();  // create alert dialog
                            mDialog.show();         // show it
                            mDialog.setCanceledOnTouchOutside(false);

                            mDialog.setCanceledOnTouchOutside(false);

                            Button btnClose = mDialog.getButton(DialogInterface.BUTTON_NEGATIVE);

                            btnClose.setOnClickListener(new Button.OnClickListener(){
                                @Override
                                public void onClick(View v) {

                                }
                            });

                            btnClose.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    if (event.getAction() == MotionEvent.ACTION_DOWN) {

                                        // Cleared because GetMissingInventoryForShed appends to
                                        // this field. Without the reset, this bin's saved lines
                                        // would end up in front of the shed list.
                                        strMissingInventory = "";

                                        // If the service cannot be reached, the shed check is
                                        // skipped: the saved missing file is deleted and the user
                                        // goes to the home screen.
                                        if(!isURLReachable(getApplicationContext())){

                                            File extStore = new File(getFilesDir(), "MISSINGINVENTORY.txt");
                                            if(extStore.exists()) extStore.delete();

                                            Intent intHome = new Intent(InventoryActivity.this, HomeActivity.class);
                                            intHome.putExtra("ScannedWarehouseID", ScannedWarehouseID);

                                            startActivity(intHome);
                                            finish();
                                            return true;
                                        }

                                        // The task decides the next screen itself, so nothing more
                                        // happens in this handler.
                                        new InventoryShedConnection().execute();
                                    }
                                    return false;
                                }
                            });

                            clsWarehouse.Beep(getApplicationContext());
                        }
                        else{

                            // Any other status, including an exception message or the empty string
                            // left by a non-200 reply, is shown as the dialog text.
                            Context context = new ContextThemeWrapper(InventoryActivity.this, android.R.style.Theme_DeviceDefault_Light);
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

                            // set dialog message
                            alertDialogBuilder
                                    .setMessage(strStatus)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                        }
                                    });

                            mDialog = alertDialogBuilder.create();  // create alert dialog
                            mDialog.show();     // show it
                            mDialog.setCanceledOnTouchOutside(false);

                            clsWarehouse.Beep(getApplicationContext());
                        }
                    }
                });
            } catch (Exception e) {
            }

            return null;
        }
    }

    /**
     * Turns listItems into "part~epc~awb" records joined by '|', for example "P1~E1~A1|-~E2~" for
     * two entries. It POSTs them as {"InvPartInfo":{"PartNumbersJson":...}} to SaveInventoryJson,
     * with client, ID, bin and UserID as path segments. Returns the first result element's Status,
     * "" for a non-200 reply, or the exception message.
     */
    private String CompleteInventory(){

        String Status = "";
        String _ClientName = "";
        String _ClientID = "";
        String strPartNumberS = "";

        try {

            String warehouseId = ScannedWarehouseID;
            JSONObject json = new JSONObject();

            for(String s: listItems){

                String[] arrLines = s.split("\n");

                // Each line adds its trimmed value plus '~'. For an empty AWB the line ends in a
                // space, so its value is "" rather than missing.
                for(String line: arrLines) {
                    strPartNumberS = strPartNumberS + line.split(":")[1].trim() + "~";
                }

                // The entry's last '~' is replaced by '|', and the final '|' is removed after the
                // loop. The list must not be empty, which the Complete handler ensures, otherwise
                // substring receives a negative end.
                strPartNumberS =  strPartNumberS.substring(0, strPartNumberS.length() - 1) + "|";
            }

            strPartNumberS = strPartNumberS.substring(0, strPartNumberS.length() - 1).trim();
            String strURL =  this.getResources().getString(R.string.url_andriod_service);

            if(DBShedID != null){
                _ClientName = "NCR";
                _ClientID = DBShedID;
            }
            else {
                _ClientName = warehouseId.substring(0, 3);
                _ClientID = warehouseId.substring(3);
            }

            String jsonString = new JSONStringer()
                    .object()
                    .key("InvPartInfo")
                    .object()
                    .key("PartNumbersJson").value(strPartNumberS)
                    .endObject()
                    .endObject().toString();

            String urlString = strURL + "/SaveInventoryJson" + "/" + _ClientName + "/" + _ClientID + "/" + ScannedBin + "/" + UserID;
            HttpURLConnection conn;
            URL url= null;
            String response="";

            url = new URL("" + urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            // Content-Length counts the bytes in the platform default charset, which is the same
            // encoding the OutputStreamWriter below uses.
            conn.setRequestProperty("Content-Length", "" + Integer.toString(jsonString.getBytes().length));
            conn.setUseCaches(false);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);

            conn.connect();

            //Send request
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(jsonString);
            wr.close();

            //Get Response
            int statusCode = conn.getResponseCode();
            Log.d("TRAFFIC", "StatusCode: " + statusCode);

            // For any other status code, Status stays "", and Connection shows it in the failure
            // dialog.
            if (statusCode == 200)
            {
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                response = in.readLine();

                JSONObject responseJson = new JSONObject(response);

                JSONArray jsonArray = responseJson.getJSONArray("SaveInventoryJsonResult");

                JSONObject jsonObject = (JSONObject)jsonArray.get(0);
                Status = jsonObject.getString("Status");
            }
        }catch (Exception ex){

            Status = ex.getMessage();
        }

        return Status;
    }

    /**
     * Loads strInventory in the background at start, then closes the loading dialog whatever the
     * outcome. After a failed request, strInventory simply holds no expected IDs.
     */
    private class InventoryConnection extends AsyncTask {

        protected Object doInBackground(Object... data) {

            GetInventoryInfo();

            try {

                pd.cancel();

                // Post UI updates to the main thread
                Handler handler = new Handler(getApplicationContext().getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                    }
                });
            } catch (Exception e) {
            }

            return null;
        }
    }

    /**
     * Runs GetMissingInventoryForShed, then decides where the user goes. If there are missing
     * EPCs, Yes deletes MISSINGINVENTORY.txt and goes home, while No saves the list there and
     * returns to bin scanning. If none are missing, or on any failure, the file is deleted and the
     * user goes home.
     */
    private class InventoryShedConnection extends AsyncTask {

        protected Object doInBackground(Object... data) {

            final String status = GetMissingInventoryForShed();

            try {

                pd.cancel();

                // Post UI updates to the main thread
                Handler handler = new Handler(getApplicationContext().getMainLooper());
                handler.post(new Runnable() {
                    public void run() {


                        if("SUCCESS".equals(status)){

                            if(strMissingInventory.length() > 0){

                                Context context = new ContextThemeWrapper(InventoryActivity.this, android.R.style.Theme_DeviceDefault_Light);
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

                                // set dialog message
                                alertDialogBuilder
                                        .setMessage("The following EPCID(s) are available in this shed, but not scanned by you.\n\nDo you still want to complete this Inventory process?\n\n" + strMissingInventory)
                                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {

                                                File extStore = new File(getFilesDir(), "MISSINGINVENTORY.txt");
                                                if(extStore.exists()) extStore.delete();

                                                Intent intHome = new Intent(InventoryActivity.this, HomeActivity.class);
                                                intHome.putExtra("ScannedWarehouseID", ScannedWarehouseID);

                                                startActivity(intHome);

                                                finish();
                                            }
                                        })
                                        .setNegativeButton("No(Continue Scanning)", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // if this button is clicked, just close
                                                // the dialog box and do nothing
                                            }
                                        });

                                mDialog = alertDialogBuilder.create();  // create alert dialog
                                mDialog.show();         // show it
                                mDialog.setCanceledOnTouchOutside(false);

                                mDialog.setCanceledOnTouchOutside(false);

                                Button btnClose = mDialog.getButton(DialogInterface.BUTTON_NEGATIVE);

                                btnClose.setOnClickListener(new Button.OnClickListener(){
                                    @Override
                                    public void onClick(View v) {

                                    }
                                });

                                btnClose.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {
                                        if (event.getAction() == MotionEvent.ACTION_DOWN) {

                                            try {


                                                // MODE_PRIVATE replaces the file's contents, so only
                                                // the latest shed list is kept. On the next bin,
                                                // readAllLinesFromFile reads back only the lines for
                                                // that bin.
                                                FileOutputStream fou = openFileOutput("MISSINGINVENTORY.txt", MODE_PRIVATE);
                                                fou.write(strMissingInventory.getBytes());
                                                fou.close();
                                            }
                                            catch (Exception ex){

                                            }

                                            Intent ScanBin = new Intent(InventoryActivity.this, ScanBinActivity.class);
                                            ScanBin.putExtra("ScannedWarehouseID", ScannedWarehouseID);
                                            ScanBin.putExtra("DBShedID", DBShedID);
                                            startActivity(ScanBin);

                                            finish();

                                            return false;
                                        }
                                        return false;
                                    }
                                });

                                clsWarehouse.Beep(getApplicationContext());

                            }
                            else {

                                File extStore = new File(getFilesDir(), "MISSINGINVENTORY.txt");
                                if(extStore.exists()) extStore.delete();

                                Intent intHome = new Intent(InventoryActivity.this, HomeActivity.class);
                                intHome.putExtra("ScannedWarehouseID", ScannedWarehouseID);

                                startActivity(intHome);

                                finish();
                            }
                        }
                        else{

                            File extStore = new File(getFilesDir(), "MISSINGINVENTORY.txt");
                            if(extStore.exists()) extStore.delete();

                            Intent intHome = new Intent(InventoryActivity.this, HomeActivity.class);
                            intHome.putExtra("ScannedWarehouseID", ScannedWarehouseID);

                            startActivity(intHome);

                            finish();
                        }
                    }
                });
            } catch (Exception e) {
            }

            return null;
        }
    }

    /**
     * Asks the server whether the entered EPC is due in. "A" locks the part field and adds the
     * entry with part "-". "NA" asks for a part number and unlocks its field. Any other result,
     * such as the error text from CheckDueInAvailable, changes nothing on screen.
     */
    private class CheckDueInConnection extends AsyncTask {

        protected Object doInBackground(Object... data) {

            try {

                final String strResult = CheckDueInAvailable();
                Handler handler = new Handler(getApplicationContext().getMainLooper());

                handler.post(new Runnable() {
                    public void run() {

                        final EditText txtPartNumber = (EditText)findViewById(R.id.txtPartNumber);
                        final EditText txtEPCID = (EditText)findViewById(R.id.txtEPCID);
                        final EditText txtAWB = (EditText)findViewById(R.id.txtAWB);
                        final ImageView imgPartNumber = (ImageView) findViewById(R.id.imgScanPartNumber);

                        if(strResult.equals("A")){

                            txtPartNumber.setEnabled(false);
                            txtPartNumber.setBackgroundResource(R.drawable.edittextstyle2css);
                            imgPartNumber.setEnabled(false);

                            AddItem();
                        }
                        else if(strResult.equals("NA")){

                            Context context = new ContextThemeWrapper(InventoryActivity.this, android.R.style.Theme_DeviceDefault_Light);
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

                            // set dialog message
                            alertDialogBuilder
                                    .setMessage("Please scan/enter the part number for this EPCID.")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                            txtPartNumber.setEnabled(true);
                                            txtPartNumber.setBackgroundResource(R.drawable.edittextstyle1css);
                                            imgPartNumber.setEnabled(true);

                                            txtPartNumber.requestFocus();
                                        }
                                    });

                            mDialog = alertDialogBuilder.create();  // create alert dialog
                            mDialog.show();     // show it
                            mDialog.setCanceledOnTouchOutside(false);

                            clsWarehouse.Beep(getApplicationContext());
                        }
                    }
                });
            }
            catch (Exception e){

            }

            return null;
        }
    }

    /**
     * Acts on the server's answer about an entered part number in shed mode. "A" locks the field
     * and adds the entry, and "NA" reports an invalid number. A "FAIL" or "" from
     * ValidatePartNumber shows nothing.
     */
    private class ValidateConnection extends AsyncTask {

        protected Object doInBackground(Object... data) {

            try {
                final String strResult = ValidatePartNumber();
                Handler handler = new Handler(getApplicationContext().getMainLooper());

                handler.post(new Runnable() {
                    public void run() {

                        final EditText txtPartNumber = (EditText)findViewById(R.id.txtPartNumber);
                        final EditText txtEPCID = (EditText)findViewById(R.id.txtEPCID);
                        final EditText txtAWB = (EditText)findViewById(R.id.txtAWB);
                        final ImageView imgPartNumber = (ImageView) findViewById(R.id.imgScanPartNumber);

                        if(strResult.equals("A")){

                            txtPartNumber.setEnabled(false);
                            txtPartNumber.setBackgroundResource(R.drawable.edittextstyle2css);
                            imgPartNumber.setEnabled(false);

                            AddItem();
                        }
                        else if(strResult.equals("NA")){

                            Context context = new ContextThemeWrapper(InventoryActivity.this, android.R.style.Theme_DeviceDefault_Light);
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

                            // set dialog message
                            alertDialogBuilder
                                    .setMessage("Invalid Part number. Please enter the correct one.")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                            txtPartNumber.requestFocus();
                                        }
                                    });

                            mDialog = alertDialogBuilder.create();  // create alert dialog
                            mDialog.show();     // show it
                            mDialog.setCanceledOnTouchOutside(false);

                            clsWarehouse.Beep(getApplicationContext());

                        }
                    }
                });
            }
            catch (Exception e){
            }

            return null;
        }
    }

    /**
     * GETs the GetMissingInventoryForShed path with client and ID. On SUCCESS it appends one "EPC
     * - BinLocation" line per element to strMissingInventory, giving for example "E1 - B1\nE2 -
     * B2" once the trailing character is cut. This method appends, so callers clear the field
     * first. Returns the status or the exception message.
     */
    private String GetMissingInventoryForShed() {

        String Status = "FAIL";
        String _ClientName = "";
        String _ClientID = "";

        try {

            String warehouseId = ScannedWarehouseID;
            String strURL = this.getResources().getString(R.string.url_andriod_service);

            if(DBShedID != null){
                _ClientName = "NCR";
                _ClientID = DBShedID;
            }
            else {
                _ClientName = warehouseId.substring(0, 3);
                _ClientID = warehouseId.substring(3);
            }

            URL url = new URL(strURL + "/GetMissingInventoryForShed/" + _ClientName + "/" + _ClientID);
            URLConnection connection = url.openConnection();
            connection.setRequestProperty("User-Agent", "Test");
            connection.setRequestProperty("Connection", "close");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);

            BufferedReader in = new BufferedReader(
                    new InputStreamReader(
                            connection.getInputStream()));

            String decodedString = in.readLine();
            JSONObject responseJson = new JSONObject(decodedString);

            JSONArray jsonArray = responseJson.getJSONArray("GetMissingInventoryForShedResult");

            JSONObject jsonObject = (JSONObject)jsonArray.get(0);
            Status = jsonObject.getString("Status");

            if (Status.equals("SUCCESS")) {

                for (int j = 0; j < jsonArray.length(); j++) {

                    JSONObject jsonObjectData = (JSONObject)jsonArray.get(j);
                    strMissingInventory = strMissingInventory + jsonObjectData.getString("EPCID") + " - " + jsonObjectData.getString("BinLocation") + "\n";
                }

                if(jsonArray.length() > 0){
                    strMissingInventory = strMissingInventory.trim().substring(0, strMissingInventory.length() - 1);
                }
            }
        }catch (Exception ex){

            Status = ex.getMessage();
        }

        return Status;
    }

    /**
     * Multiplies by the density and adds 0.5 so the int cast rounds to the nearest value. For
     * example, 11 at density 1.5 gives 16.5 + 0.5 = 17.
     */
    public int getDipsFromPixel(float pixels) {
        // Get the screen's density scale
        final float scale = getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return (int) (pixels * scale + 0.5f);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen.
    }

    /**
     * Starts the front-camera scanner without setting flag. onActivityResult therefore routes the
     * result by whatever flag already holds, and with 0 no field is filled.
     */
    public void scanBarcodeFrontCamera(View v) {

        IntentIntegrator scanIntegrator = new IntentIntegrator(this);
        scanIntegrator.setCameraId(1); //Front Camera
        scanIntegrator.initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        if (scanResult != null) {                                                   // handle scan result

            if (scanResult.getContents() != null) {

                final EditText txtPartNumber = (EditText)  findViewById(R.id.txtPartNumber);
                final EditText txtEPCID = (EditText)  findViewById(R.id.txtEPCID);
                final EditText txtAWB = (EditText)  findViewById(R.id.txtAWB);
                final ImageView imgPartNumber = (ImageView) findViewById(R.id.imgScanPartNumber);

                if (flag == 1) {
                    txtPartNumber.setText(scanResult.getContents());
                    txtEPCID.requestFocus();
                } else if (flag == 2) {

                    txtEPCID.setText(scanResult.getContents());

                    if(strClientID.equals("PPT"))
                        txtDummy.requestFocus();
                    else
                        txtAWB.requestFocus();

                } else if (flag == 3) {
                    txtAWB.setText(scanResult.getContents());

                    if(!isURLReachable(getApplicationContext())){
                        Intent intNoInternetConn = new Intent(InventoryActivity.this, CheckInternetConnection.class);
                        startActivity(intNoInternetConn);
                        return;
                    }

                    String partNumber= txtPartNumber.getText().toString().trim();
                    addclick = true;

                    // In shed mode with no part number, the due-in check decides. Otherwise the
                    // entry is added directly; even in shed mode this skips ValidateConnection.
                    if(DBShedID != null && partNumber.length() == 0){
                        new CheckDueInConnection().execute();
                    }
                    else {

                        if(DBShedID != null) {
                            txtPartNumber.setEnabled(false);
                            txtPartNumber.setBackgroundResource(R.drawable.edittextstyle2css);
                            imgPartNumber.setEnabled(false);
                        }

                        AddItem();
                    }
                }

                // A cancelled scan returns no contents, so it leaves flag unchanged.
                flag = 0;

                // Portrait orientation is requested again after the scanner returns.
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * GETs the InventoryCheckDueinAvailable path with segments in this order: client name, EPC,
     * client ID, AWB. It returns the string field InventoryCheckDueinAvailableResult. Any failure,
     * including a bad response, returns the fixed error text, which matches neither "A" nor "NA".
     */
    protected String CheckDueInAvailable(){

        try{

            String warehouseId = ScannedWarehouseID;
            String strURL = this.getResources().getString(R.string.url_andriod_service);
            String _ClientName;
            String _ClientID;

            if(DBShedID != null){
                _ClientName = "NCR";
                _ClientID = DBShedID;
            }
            else {
                _ClientName = warehouseId.substring(0, 3);
                _ClientID = warehouseId.substring(3);
            }

            EditText txtEPCID = (EditText)  findViewById(R.id.txtEPCID);
            EditText txtAWBSerial = (EditText)  findViewById(R.id.txtAWB);

            String strEPCID = txtEPCID.getText().toString().trim();
            String strAWB = txtAWBSerial.getText().toString().trim();

            // An empty AWB is sent as "-" so its path segment is never empty.
            if(strAWB.length() == 0) {
                strAWB = "-";
            }

            URL url = new URL(strURL + "/InventoryCheckDueinAvailable/" + _ClientName + "/" + strEPCID + "/" + _ClientID + "/" + strAWB);
            URLConnection connection = url.openConnection();

            BufferedReader in = new BufferedReader(
                    new InputStreamReader(
                            connection.getInputStream()));

            String decodedString = in.readLine();
            JSONObject responseJson = new JSONObject(decodedString);

            String Status = responseJson.getString("InventoryCheckDueinAvailableResult");

            return Status;
        }
        catch(Exception ex){
            return "Error occured. Please try again...";
        }
    }

    /**
     * POSTs {"PartNumberInfo":{"PartNumberJson":"<client>|<part>"}} to ValidatePartNumber.
     * ValidateConnection is the only caller and runs only in shed mode, where strClientID is
     * "NCR", so part 12345 is sent as "NCR|12345". Returns ValidatePartNumberResult on HTTP 200,
     * "" for other codes, and "FAIL" on any exception.
     */
    private String ValidatePartNumber() {

        String strStatusCode = "";

        try {

            final EditText txtPartNumber = (EditText)  findViewById(R.id.txtPartNumber);
            String partNumber= txtPartNumber.getText().toString().trim();

            String partNumberS = strClientID + "|" + partNumber;

            String jsonString = new JSONStringer()
                    .object()
                    .key("PartNumberInfo")
                    .object()
                    .key("PartNumberJson").value(partNumberS)
                    .endObject()
                    .endObject().toString();

            String urlString =  this.getResources().getString(R.string.url_andriod_service) + "/ValidatePartNumber";
            HttpURLConnection conn;
            URL url= null;
            String response="";

            url = new URL("" + urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Length", "" + Integer.toString(jsonString.getBytes().length));
            conn.setUseCaches(false);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);

            conn.connect();

            //Send request
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(jsonString);
            wr.close();

            //Get Response
            int statusCode = conn.getResponseCode();
            Log.d("TRAFFIC", "StatusCode: " + statusCode);

            if (statusCode == 200)
            {
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                response = in.readLine();

                JSONObject responseJson = new JSONObject(response);
                strStatusCode = responseJson.getString("ValidatePartNumberResult");
            }

            conn.disconnect();

        }catch (Exception ex){

            strStatusCode = "FAIL";
        }
        return strStatusCode;
    }

    /**
     * True only when a network is connected and a request to the service base URL returns HTTP
     * 200, with a 10-second connect timeout. The request runs on a worker thread; the caller waits.
     */
    public boolean isURLReachable(Context context) {



        ConnectivityManager connMgr = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnected()) {

            try {
                return clsWarehouse.OffMainThread(new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {

                        HttpURLConnection urlc = (HttpURLConnection) (new URL(InventoryActivity.this.getResources().getString(R.string.url_andriod_service)).openConnection());
                        urlc.setConnectTimeout(10 * 1000);          // 10 s.
                        urlc.connect();

                        if (urlc.getResponseCode() == 200) {        // 200 = "OK" code (http connection is fine).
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
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Checks only that an active network reports being connected. Unlike isURLReachable it sends
     * no request, so it returns quickly but says nothing about whether the service answers.
     */
    private boolean NetworkAvailable() {
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();

        if (activeNetwork != null && activeNetwork.isConnected()) {
            return true;
        }

        return false;
    }
}
