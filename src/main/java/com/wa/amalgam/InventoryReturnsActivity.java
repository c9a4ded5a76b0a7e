/*
 * Runs the per-bin inventory screen for returns. Each EPC that is scanned with the camera or typed
 * in is checked against the shed's NTS return list, which is read from local storage. A matching
 * EPC is only announced and, once the user confirms, noted in strScannedEPCIDs; any other EPC goes
 * into listItems, which backs the on-screen list. Completing the bin first probes the service URL,
 * then copies the list into sentItems and posts it as JSON from a background task, whose result is
 * handled back on the main thread. On a "SUCCESS" status the noted NTS EPCs are appended to the
 * shed's inventory file and the sent parts leave the list.
 */
package com.wa.amalgam;

import android.app.AlertDialog;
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
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;

public class InventoryReturnsActivity extends AppCompatActivity {
    TextView lblBin;
    /**
     * Holds the dialog shown most recently. The touch listeners below call cancel on this field,
     * so each dialog is stored here just before it is shown.
     */
    private AlertDialog mDialog;
    /**
     * UserID is filled in onCreate from clsWarehouse and becomes the last path segment of the
     * upload URL.
     */
    private String UserID, UserName;
    ImageView imgEPCID;
    EditText txtEPCID;
    ListView partLstView;
    Button btnValidate, btnCancel, btnCompleteBin;
    /**
     * A spare field whose only job is to hand focus straight back to txtEPCID, so scanner input
     * keeps landing in the EPC field.
     */
    EditText txtDummy;
    /**
     * Rows of the on-screen list, newest first, each "EPC ID      : " followed by the EPC.
     * CheckDuplicateEPC and CompleteInventory get the EPC back by splitting the row on ":".
     */
    ArrayList<String> listItems = new ArrayList<String>();
    // The parts being submitted, taken from listItems when the upload starts.
    ArrayList<String> sentItems = new ArrayList<String>();
    /**
     * strReturnParts holds the first line of the shed's NTS file, or "" when there is none.
     * strScannedEPCIDs collects confirmed NTS EPCs, each followed by "~", for example "E1~E2~".
     */
    String strReturnParts = "", strScannedEPCIDs = "";
    ArrayAdapter<String> adapter;
    /**
     * totalNTSParts comes from the launching intent and is only passed on when another bin is
     * started.
     */
    int totalNTSParts = 0, scannedNTSParts = 0;
    String strProceedMessage = "";
    /**
     * These three values come from the launching intent and are passed on to the next screens.
     * DBShedID also names the local files.
     */
    public String ScannedWarehouseID, DBShedID, ScannedBin;
    /**
     * This is a field rather than a local because the NTS dialog's OK touch listener reads it
     * after IsNTSReturnEPC has returned.
     */
    boolean blnAlreadyScanned = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_inventory_returns);
        // The screen is locked to portrait. onActivityResult sets this again after the scanner
        // returns.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setTitle("Amalgam - Inventory for Returns");
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            this.ScannedWarehouseID = bundle.getString("ScannedWarehouseID");
            this.DBShedID = bundle.getString("DBShedID");
            this.ScannedBin = bundle.getString("ScannedBin");
            // NTSPARTS arrives as a string. Integer.parseInt throws NumberFormatException on a
            // missing or non-numeric value, and that exception would end onCreate.
            totalNTSParts = Integer.parseInt(bundle.getString("NTSPARTS"));
        }

        clsWarehouse utility = new clsWarehouse();

        // A new instance starts with UserID as null, so the ID is always looked up here.
        if (UserID == null) {
            UserID = utility.GetUserID(InventoryReturnsActivity.this);
        }

        lblBin = (TextView) findViewById(R.id.lblBinNumber);
        txtEPCID = (EditText) findViewById(R.id.txtEPCID);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        lblBin.setText("Bin" + " : " + ScannedBin);

        imgEPCID = (ImageView) findViewById(R.id.imgScanEPCID);

        imgEPCID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // IntentIntegrator starts the barcode scanner. Its result comes back through
                // onActivityResult, not through this listener.
                IntentIntegrator integrator = new IntentIntegrator(InventoryReturnsActivity.this);
                integrator.initiateScan();
            }
        });

        btnValidate = (Button) findViewById(R.id.btnValidate);

        btnValidate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strEPCID = txtEPCID.getText().toString().trim();

                // An empty field only produces a toast. Anything else goes through the NTS check,
                // which also adds non-NTS parts to the list.
                if (strEPCID.length() == 0)
                    showMessage("Scan EPCID");
                else {
                    IsNTSReturnEPC(strEPCID);
                }
            }
        });

        btnCompleteBin = (Button) findViewById(R.id.btnCompleteBin);

        btnCompleteBin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The empty-list case offers a new bin or stopping instead of an upload,
                    // because CompleteInventory needs at least one row.
                    if (listItems.size() == 0) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(InventoryReturnsActivity.this);
                        builder.setMessage("No data to submit.\n\nPlease choose one of the following options.")
                                .setPositiveButton("Add another bin", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Reopens bin scanning with the same warehouse, shed and
                                        // NTS count, and finishes this screen, so its list is
                                        // dropped.
                                        Intent scanBinIntent = new Intent(InventoryReturnsActivity.this, ScanBinActivity.class);
                                        scanBinIntent.putExtra("ScannedWarehouseID", ScannedWarehouseID);
                                        scanBinIntent.putExtra("DBShedID", DBShedID);
                                        scanBinIntent.putExtra("NTSPARTS", String.valueOf(totalNTSParts));
                                        startActivity(scanBinIntent);
                                        finish();
                                    }
                                })
                                .setNegativeButton("Stop Inventory", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });

                        mDialog = builder.create();
                        mDialog.show();
                        mDialog.setCanceledOnTouchOutside(false);
                        mDialog.setCanceledOnTouchOutside(false);

                        // Replacing the button's click listener takes away the dialog's own
                        // handling of that button. From then on, the touch listener below does the
                        // real work on press-down, and the builder's empty negative handler is not
                        // used.
                        Button btnStop = mDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        btnStop.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                clsWarehouse.Beep(getApplicationContext());
                            }
                        });

                        btnStop.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                // Stop acts as soon as the button is pressed down and consumes
                                // that event by returning true. Any other touch action is left
                                // unhandled.
                                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                    finish();

                                    return true;
                                } else
                                    return false;
                            }
                        });

                        clsWarehouse.Beep(getApplicationContext());
                    } else {

                        AlertDialog.Builder builder = new AlertDialog.Builder(InventoryReturnsActivity.this);
                        builder.setMessage("Do you want to complete this bin?")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Yes starts the upload through ProcessInventory. No
                                        // (below) cancels the dialog on press-down, the same way
                                        // the Stop button does.
                                        ProcessInventory();
                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });

                        mDialog = builder.create();
                        mDialog.show();
                        mDialog.setCanceledOnTouchOutside(false);
                        mDialog.setCanceledOnTouchOutside(false);

                        Button btnNo = mDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        btnNo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                clsWarehouse.Beep(getApplicationContext());
                            }
                        });

                        btnNo.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                    mDialog.cancel();
                                    return true;
                                } else
                                    return false;
                            }
                        });

                        clsWarehouse.Beep(getApplicationContext());
                    }
                } catch (Exception ex) {
                    // Any exception while building or showing these dialogs ends in this toast.
                    // The list is left unchanged.
                    showMessage("Error while completing this bin.");
                }
            }
        });

        // Set a focus listener
        txtEPCID.requestFocus();
        txtEPCID.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // When focus leaves the field, this does the same check as the Validate button. An
                // empty field shows the "Scan EPCID" toast here as well.
                if (!hasFocus) {
                    // Validate the entered EPC when the field loses focus
                    String strEPCID = txtEPCID.getText().toString().trim();

                    if (strEPCID.length() == 0)
                        showMessage("Scan EPCID");
                    else {
                        IsNTSReturnEPC(strEPCID);
                    }
                }
            }
        });

        txtDummy = (EditText) findViewById(R.id.txtDummy);
        txtDummy.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // The focus request is posted so that it runs after the current focus change
                    // has finished, rather than inside it.
                    txtEPCID.post(new Runnable() {
                        public void run() {
                            txtEPCID.requestFocus();
                        }
                    });
                }
            }
        });

        partLstView = (ListView) findViewById(R.id.partLstView);
        // The light grey background goes with the black text forced in the adapter's getView.
        partLstView.setBackgroundColor(Color.rgb(240, 240, 240));

        adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, listItems) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view.findViewById(android.R.id.text1);
                tv.setTextColor(Color.BLACK);
                return view;
            }
        };

        partLstView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int itemPosition, final long id) {
                // ListView Clicked item value
                final String selectedItem = (String) partLstView.getItemAtPosition(itemPosition);
                AlertDialog.Builder builder = new AlertDialog.Builder(InventoryReturnsActivity.this);
                builder.setMessage("Do you want to delete this part?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Removes the row by the position captured when it was clicked,
                                // then refreshes the count label from the new list size.
                                listItems.remove(itemPosition);
                                adapter.notifyDataSetChanged();
                                TextView lblCount = (TextView) findViewById(R.id.lblCount);
                                lblCount.setText("Total Parts" + " : " + listItems.size());
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

                mDialog = builder.create();
                mDialog.show();
                mDialog.setCanceledOnTouchOutside(false);
                clsWarehouse.Beep(getApplicationContext());
            }
        });

        partLstView.setAdapter(adapter);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(InventoryReturnsActivity.this);
                builder.setMessage("Do you want to cancel the inventory?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Finishing here discards the scanned list. Nothing is uploaded or
                                // written to a file.
                                finish();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

                mDialog = builder.create();
                mDialog.show();
                mDialog.setCanceledOnTouchOutside(false);
                mDialog.setCanceledOnTouchOutside(false);

                // Touching "No" only closes the dialog and keeps the inventory open.
                Button btnNo = mDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                btnNo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clsWarehouse.Beep(getApplicationContext());
                    }
                });

                // Same press-down handling as the No button of the complete-bin dialog: the dialog
                // closes and the inventory stays open.
                btnNo.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            mDialog.cancel();
                            return true;
                        } else
                            return false;
                    }
                });

                clsWarehouse.Beep(getApplicationContext());
            }
        });


        // Loads the NTS return list once, before any EPC can be checked. It relies on DBShedID
        // having been read from the extras above.
        GetReturns();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for results that do not belong to the scanner. Those
        // are ignored here, and super is not called for them.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            // A null content means the scan was cancelled. Only then is the result handed to
            // super.
            if (result.getContents() != null) {
                // The scanned text goes into the field first, so the same trimming and checks
                // apply as for typed input.
                txtEPCID.setText(result.getContents());
                String strEPCID = txtEPCID.getText().toString().trim();

                if (strEPCID.length() == 0)
                    showMessage("Scan EPCID");
                else {
                    IsNTSReturnEPC(strEPCID);
                }
            } else {
                super.onActivityResult(requestCode, resultCode, intent);
            }

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    protected void GetReturns() {
        try {
            // The file is named after the shed; for example, DBShedID "12" reads "NTS12.log". Only
            // its first line is kept.
            strReturnParts = readFromFile("NTS" + this.DBShedID + ".log");
        } catch (Exception e) {
            showMessage("Error while loading return parts.");
        }
    }

    /**
     * Returns true when the EPC is on the NTS return list, and false for other EPCs or when an
     * error occurs. Callers do not use the result; the visible effect is either the NTS dialog or
     * a list update.
     */
    private boolean IsNTSReturnEPC(final String strEPCID) {
        boolean blnResult;

        try {

            if (strReturnParts.length() > 0) {
                // Uses the text between the first and second "&" as the entries, separated by "-".
                // For example, "H&E1~x-E2~y" gives the entries "E1~x" and "E2~y".
                String strNTSEntries = strReturnParts.split("&")[1];
                String[] arrNTSEntries = strNTSEntries.split("-");

                blnResult = false;

                for (int i = 0; i < arrNTSEntries.length; i++) {
                    // An entry's EPC is the text before its first "~", so "E1~x" yields "E1".
                    String strNTSEPCID = arrNTSEntries[i].split("~")[0];

                    // Both sides are upper-cased, so "e1" matches "E1". The loop stops at the
                    // first match.
                    if (strNTSEPCID.toUpperCase().equals(strEPCID.toUpperCase())) {
                        blnResult = true;
                        break;
                    }
                }
            } else {
                blnResult = false;
            }

            if (blnResult) {
                blnAlreadyScanned = false;

                // This is a substring test on the "~"-joined string, so it is true whenever the
                // EPC appears anywhere in that text.
                if (strScannedEPCIDs.contains(strEPCID))
                    blnAlreadyScanned = true;

                AlertDialog.Builder builder = new AlertDialog.Builder(InventoryReturnsActivity.this);
                builder.setMessage("NTS PART" + " - " + strEPCID + "\n\n" + "Please put aside for later processing.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

                mDialog = builder.create();
                mDialog.show();
                mDialog.setCanceledOnTouchOutside(false);

                Button btnOk = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clsWarehouse.Beep(getApplicationContext());
                    }
                });

                // The NTS EPC is recorded only when OK is pressed down. Closing the dialog any
                // other way leaves it unrecorded.
                btnOk.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            try {
                                // An EPC already in strScannedEPCIDs is not appended again, so
                                // each confirmed NTS EPC is written to the file only once.
                                if (!blnAlreadyScanned) {
                                    strScannedEPCIDs = strScannedEPCIDs + strEPCID + "~";
                                }

                                txtEPCID.setText("");
                                txtEPCID.post(new Runnable() {
                                    public void run() {
                                        txtEPCID.requestFocus();
                                    }
                                });

                            } catch (Exception ex) {

                            }

                            mDialog.cancel();

                            return true;
                        } else
                            return false;
                    }
                });

                clsWarehouse.Beep(getApplicationContext());
            } else {
                // Non-NTS path: the part is added unless CheckDuplicateEPC finds the same EPC in
                // the list, in which case an "already scanned" dialog appears instead.
                if (!CheckDuplicateEPC(txtEPCID.getText().toString().trim())) {
                    // Index 0 puts the newest part at the top. The row keeps the field's text
                    // untrimmed, while comparisons trim it.
                    listItems.add(0, "EPC ID      : " + txtEPCID.getText().toString());

                    TextView lblCount = (TextView) findViewById(R.id.lblCount);
                    lblCount.setText("Total Parts" + " : " + listItems.size());
                    adapter.notifyDataSetChanged();
                    Toast t = Toast.makeText(this, "Part added to the list.", Toast.LENGTH_SHORT);
                    t.show();

                    // Focus is requested here only when a shed ID is known. The unconditional
                    // clear and focus request after this if/else covers the other case.
                    if (this.DBShedID != null) {
                        txtEPCID.post(new Runnable() {
                            public void run() {
                                txtEPCID.requestFocus();
                            }
                        });
                    }

                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(InventoryReturnsActivity.this);
                    builder.setMessage("EPC already scanned.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    txtEPCID.setText("");
                                }
                            });

                    mDialog = builder.create();
                    mDialog.show();
                    mDialog.setCanceledOnTouchOutside(false);

                    // The field is cleared straight away, and again when OK is pressed, so the
                    // duplicate is never left in the field.
                    txtEPCID.setText("");
                    clsWarehouse.Beep(getApplicationContext());

                    if (this.DBShedID != null) {
                        txtEPCID.post(new Runnable() {
                            public void run() {
                                txtEPCID.requestFocus();
                            }
                        });
                    }
                }

                // Both non-NTS outcomes end with an empty EPC field that has focus, ready for the
                // next scan.
                txtEPCID.setText("");
                txtEPCID.post(new Runnable() {
                    public void run() {
                        txtEPCID.requestFocus();
                    }
                });
            }
            return blnResult;
        } catch (Exception ex) {
            showMessage("Error while matching return parts.");
            return false;
        }
    }

    /**
     * Returns true if any row's EPC equals the given one. The row's EPC is the trimmed text
     * between its first and second ":". This comparison is case-sensitive, unlike the NTS check,
     * and it walks the whole list without stopping early.
     */
    private boolean CheckDuplicateEPC(String strEPCID) {
        boolean blnResult = false;

        if (listItems.size() > 0) {
            Iterator itr = listItems.iterator();
            while (itr.hasNext()) {
                if (((String) itr.next()).split(":")[1].trim().equals(strEPCID.trim())) {
                    blnResult = true;
                }
            }
        }

        return blnResult;
    }

    /**
     * Returns only the first line of the file, or "" when the file is absent or empty.
     */
    private String readFromFile(String fileName) {
        String strReturn = "";

        try {
            // The file is checked in the same app files directory that openFileInput reads from,
            // so a missing file returns "" instead of opening.
            File file = new File(getFilesDir(), fileName);
            if (!file.exists())
                return strReturn;

            InputStream inputStream = openFileInput(fileName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            strReturn = reader.readLine();
            if (strReturn == null)
                strReturn = "";

        } catch (IOException e) {
        }

        return strReturn;
    }

    private void showMessage(String strMessage) {
        Toast t = Toast.makeText(this, strMessage, Toast.LENGTH_SHORT);
        t.show();
    }

    private boolean NetworkAvailable() {
        // Returns true only when there is an active network and it reports that it is connected.
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        boolean isAvailable = false;
        if (networkInfo != null && networkInfo.isConnected()) {
            // Network is present and connected
            isAvailable = true;
        }
        return isAvailable;
    }

    protected void ProcessInventory() {
        // The reachability probe runs before anything is uploaded. If it fails, the connection
        // screen opens and the list and buttons stay as they are.
        if (!isURLReachable()) {
            startActivity(new Intent(InventoryReturnsActivity.this, CheckInternetConnection.class));
        } else {
            // Hiding both buttons blocks a second submission or a cancel while the upload runs.
            // Connection shows them again whatever the result.
            btnCompleteBin.setVisibility(View.INVISIBLE);
            btnCancel.setVisibility(View.INVISIBLE);

            // The copy fixes what is sent. Parts scanned during the upload are left out of the
            // request and are not removed afterwards.
            sentItems = new ArrayList<String>(listItems);
            new InventoryReturnsActivity.Connection().execute();
        }
    }

    /**
     * Runs on the Connection task's background thread. It returns the server's Status, "" for a
     * non-200 response, or the message of any exception thrown on the way.
     */
    private String CompleteInventory() {

        String strResult = "";
        String strWarehouseID = ScannedWarehouseID;
        JSONObject HttpResponseObject = new JSONObject();

        try {
            String strRefValue = "";
            // Wraps each EPC as "~EPC~|". For example, rows for A and B give "~A~|~B~|".
            Iterator itr = sentItems.iterator();
            while (itr.hasNext()) {
                String strEPCID = ((String) itr.next()).split(":")[1].trim();
                strRefValue = strRefValue + "~" + strEPCID + "~|";
            }

            // Drops the trailing "|", so "~A~|~B~|" becomes "~A~|~B~". An empty sentItems would
            // make substring throw, and that exception's message would become the status.
            strRefValue = strRefValue.substring(0, strRefValue.length() - 1).trim();

            String strURL = getResources().getString(R.string.url_andriod_service);
            strURL = strURL + "/SaveInventoryJson/";

            String DBShed = this.DBShedID;
            String strClientName = "";
            String strShedCode = "";

            // With a shed ID, the client segment is the fixed "NCR". Otherwise the warehouse ID
            // is split after its third character, so "WHS07" gives "WHS" and "07". A warehouse ID
            // shorter than three characters throws, and its message becomes the status.
            if (DBShed != null) {
                strClientName = "NCR";
                strShedCode = DBShed;
            } else {
                strClientName = strWarehouseID.substring(0, 3);
                strShedCode = strWarehouseID.substring(3);
            }

            // The JSON body is {"InvPartInfo":{"PartNumbersJson":"~A~|~B~"}}. The parts travel as
            // one string, not as an array.
            String strJSON = new JSONStringer().object()
                    .key("InvPartInfo")
                    .object().key("PartNumbersJson").value(strRefValue)
                    .endObject()
                    .endObject()
                    .toString();


            // The path segments are client, shed, bin and user. For example, a shed ID of 12 gives
            // .../SaveInventoryJson/NCR/12/<bin>/<user>.
            strURL = strURL + strClientName + "/" + strShedCode + "/" + ScannedBin + "/" + UserID;
            URL url = null;
            url = new URL("" + strURL);

            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept", "application/json");
            // The length counts the bytes in the platform default charset, and the
            // OutputStreamWriter below writes with that same charset, so the header matches the
            // body.
            con.setRequestProperty("Content-Length", "" + Integer.toString(strJSON.getBytes().length));

            con.setUseCaches(false);
            // Connecting or reading beyond 10 seconds throws, and the timeout's message becomes
            // the status shown to the user.
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);

            con.connect();

            OutputStreamWriter os = new OutputStreamWriter(con.getOutputStream());
            os.write(strJSON);
            os.close();

            // Extract received data
            int statusCode = con.getResponseCode();

            Log.d("TRAFFIC", "StatusCode: " + statusCode);
            // Any status other than 200 leaves strResult as "", which Connection shows as an empty
            // message and does not treat as success.
            if (statusCode == 200) {
                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
                // Only the first line of the response body is parsed as JSON.
                String body = in.readLine();
                HttpResponseObject = new JSONObject(body);

                // The status is read from the first element of the SaveInventoryJsonResult array.
                // A missing key or an empty array throws, and the exception's message is returned
                // instead.
                JSONArray resultArray = HttpResponseObject.getJSONArray("SaveInventoryJsonResult");
                JSONObject resultObject = (JSONObject) resultArray.get(0);
                strResult = resultObject.getString("Status");
            }

            return strResult;
        } catch (Exception ex) {
            return ex.getMessage();
        }
    }

    /**
     * Returns true only when a network is connected and a request to the base service URL answers
     * with HTTP 200. Every exception, including a timeout, gives false.
     */
    public boolean isURLReachable() {
        // Check for network connectivity first
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            try {
                // The request runs on a worker thread, as the platform refuses network I/O on the
                // main thread; this thread waits for it.
                return clsWarehouse.OffMainThread(new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        String strURL = getResources().getString(R.string.url_andriod_service);
                        URL url = new URL(strURL);
                        HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                        // Only the connect timeout is set. No read timeout is set on this probe.
                        urlc.setConnectTimeout(10000);          // Timeout 10 seconds.
                        urlc.connect();

                        if (urlc.getResponseCode() == 200) {
                            // Successful response from server.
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
     * doInBackground runs the upload off the main thread. It then posts the whole UI update to the
     * main looper through a Handler, because views may only be touched on the main thread.
     */
    private class Connection extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            try {
                final String status = CompleteInventory();

                final Handler handler = new Handler(getApplicationContext().getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        // The buttons are shown again before the status is checked, so a failed
                        // upload can be retried.
                        btnCompleteBin.setVisibility(View.VISIBLE);
                        btnCancel.setVisibility(View.VISIBLE);

                        // "SUCCESS" is the only status that takes the submitted parts off the
                        // list; parts scanned during the upload stay. Anything else is shown as
                        // is, including an empty string or an exception message, and the list is
                        // kept for another try.
                        if ("SUCCESS".equals(status)) {
                            // The NTS EPCs are written to their file before the list changes.
                            // CompleteBin catches its own errors, so a failed write does not stop
                            // the success dialog.
                            CompleteBin();
                            // removeAll removes every row equal to a sent row. Duplicates never
                            // get into the list, so each sent part leaves once.
                            listItems.removeAll(sentItems);
                            adapter.notifyDataSetChanged();

                            TextView lblCount = (TextView) findViewById(R.id.lblCount);
                            lblCount.setText("Total Parts" + " : " + listItems.size());

                            AlertDialog.Builder builder = new AlertDialog.Builder(InventoryReturnsActivity.this);
                            builder.setMessage("Inventory added successfully.")
                                    .setPositiveButton("Add another bin", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Starts the next bin with the same warehouse, shed
                                            // and NTS count, and finishes this screen.
                                            Intent scanBinIntent = new Intent(InventoryReturnsActivity.this, ScanBinActivity.class);
                                            scanBinIntent.putExtra("ScannedWarehouseID", ScannedWarehouseID);
                                            scanBinIntent.putExtra("DBShedID", DBShedID);
                                            scanBinIntent.putExtra("NTSPARTS", String.valueOf(totalNTSParts));
                                            startActivity(scanBinIntent);
                                            finish();
                                        }
                                    })
                                    .setNegativeButton("Proceed to returns", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });

                            mDialog = builder.create();
                            mDialog.show();
                            mDialog.setCanceledOnTouchOutside(false);
                            mDialog.setCanceledOnTouchOutside(false);

                            Button btnProceed = mDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                            btnProceed.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    clsWarehouse.Beep(getApplicationContext());
                                }
                            });

                            // On press-down, "Proceed to returns" opens ReturnsActivity with the
                            // warehouse and shed, and finishes this screen.
                            btnProceed.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                        Intent returnsIntent = new Intent(InventoryReturnsActivity.this, ReturnsActivity.class);
                                        returnsIntent.putExtra("ScannedWarehouseID", ScannedWarehouseID);
                                        returnsIntent.putExtra("DBShedID", DBShedID);
                                        startActivity(returnsIntent);
                                        finish();

                                        return true;
                                    } else
                                        return false;
                                }
                            });

                            clsWarehouse.Beep(getApplicationContext());

                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(InventoryReturnsActivity.this);
                            // The raw status becomes the dialog text. It may be "", the server's
                            // own status, or an exception message.
                            builder.setMessage(status)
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
                });
            } catch (Exception e) {
            }

            return null;
        }
    }

    private void CompleteBin() {
        try {
            // The NTS EPCs of this bin are added to the shed's saved inventory, which
            // ReturnsMenuActivity asks about before a new download deletes it.
            FileOutputStream fOut = openFileOutput("NTSINVENTORY" + DBShedID + ".log", MODE_APPEND);
            // Appends strScannedEPCIDs as it is, for example "E1~E2~", to whatever the file
            // already holds.
            fOut.write(strScannedEPCIDs.getBytes());
            fOut.close();
        } catch (Exception ex) {
        }
    }

    /**
     * The Back key does nothing on this screen. Leaving goes through Cancel, Stop, or one of the
     * dialog choices.
     */
    @Override
    public void onBackPressed() {}
}
