/*
 * Collects pairs of part number and EPC ID, scanned with a barcode scanner or typed in, at an
 * origin warehouse. It checks each part number with a web service and sends the whole list to the
 * service when the user completes. Data flows from the two fields through AddItem or
 * onActivityResult into ValidateConnection. That task validates in the background, then posts to
 * the main thread, where an accepted pair is prepended to listItems. The Complete button leads to
 * ProcessInventory and Connection, which run CompleteParts and then clear the list on success.
 * listItems, mDialog and the static flag and addclick fields are shared by the listeners and
 * tasks, and the warehouse prefix is "NCR" when DBShedID is present, else the first three
 * characters of ScannedWarehouseID.
 */
package com.wa.amalgam;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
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
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;

public class ScanMovePartsActivity extends AppCompatActivity {
    int clickCounter = 0;
    /**
     * Holds the most recently created dialog; each new dialog overwrites it, and the No button's
     * touch handlers cancel whichever dialog it holds at that moment.
     */
    private AlertDialog mDialog;
    /**
     * Read from the launching intent. Its first three characters are the warehouse prefix (for
     * example "DBD" from "DBD0042"), and when DBShedID is null the rest ("0042") is the shed
     * segment of the save URL.
     */
    public String ScannedWarehouseID;
    /**
     * When non-null, the prefix becomes "NCR" for both validation and saving, and this value
     * replaces the shed segment of the save URL; it is also passed on to the menu screen after a
     * successful save.
     */
    public String DBShedID;

    /**
     * Set to 1 or 2 just before a barcode scan starts, so onActivityResult knows which field the
     * result fills; being static, it is shared by all instances in the process.
     */
    static int flag;
    /**
     * Set after the Add button runs AddItem, and by an add that takes the focus from the EPC
     * field, so the next time the EPC field loses focus it does not add the same pair again.
     */
    static boolean addclick = false;

    /**
     * Each entry is two lines, "PART NO : x" and "EPC ID      : y", newest first.
     * CheckDuplicateEPC and CompleteParts parse entries back by splitting on a newline and then on
     * ":", taking the second piece, so the text built in ValidateConnection must keep this shape.
     */
    ArrayList<String> listItems = new ArrayList<String>();
    ListView partLstView;
    ArrayAdapter<String> adapter;

    /**
     * Loaded through clsWarehouse during onCreate; UserID becomes a path segment of the save URL.
     */
    private String UserName;
    private String UserID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_move_parts);

        setTitle("Amalgam - Scan at Origin");
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The return skips all remaining setup, so this instance finishes rather than stay
        // without listeners under the connection screen.
        if (!NetworkAvailable()) {
            Intent i = new Intent(ScanMovePartsActivity.this, CheckInternetConnection.class);
            startActivity(i);
            finish();
            return;
        }

        clsWarehouse clsWH = new clsWarehouse();

        // The fields start null in a fresh instance, so both lookups run on every create.
        if (UserID == null) {
            UserID = clsWH.GetUserID(this);
        }

        if (UserName == null) {
            UserName = clsWH.GetUserName(this);
        }

        // Callers are expected to supply ScannedWarehouseID, since AddItem and the scan handler
        // read its first three characters.
        Bundle bd = this.getIntent().getExtras();

        if (bd != null) {
            ScannedWarehouseID = bd.getString("ScannedWarehouseID");
            DBShedID = bd.getString("DBShedID");
        }

        Button btnCancel = (Button) findViewById(R.id.btnCancel);

        // Cancel asks for confirmation; Yes finishes the activity without sending the list, which
        // exists only in memory.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ScanMovePartsActivity.this);
                builder.setMessage("Do you want to cancel?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        });

                mDialog = builder.create();
                mDialog.show();
                mDialog.setCanceledOnTouchOutside(false);

                mDialog.setCanceledOnTouchOutside(false);
                // getButton only returns the button after show(), so its handlers are attached
                // here. A touch-down on No cancels the dialog at once and consumes the event.
                Button negativeButton = mDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clsWarehouse.Beep(getApplicationContext());
                    }
                });

                negativeButton.setOnTouchListener(new View.OnTouchListener() {
                    @SuppressLint("ClickableViewAccessibility")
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

        final EditText txtPartNumber = (EditText) findViewById(R.id.txtPartNumber);
        txtPartNumber.requestFocus();

        // When the part field loses focus, the part number is checked in the background; a
        // rejected number clears both fields and shows the server's message.
        txtPartNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    new ValidatePartNumberConnection().execute(txtPartNumber.getText().toString().trim());
                }
            }
        });

        final EditText txtEPCID = (EditText) findViewById(R.id.txtEPCID);
        txtEPCID.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String strEPCID = txtEPCID.getText().toString().trim();

                    // An EPC ID of 13 or more characters is rejected and the field is cleared; 12
                    // characters or fewer goes on to AddItem.
                    if (strEPCID.length() > 12) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ScanMovePartsActivity.this);
                        builder.setMessage("Invalid EPC ID.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                txtEPCID.setText("");
                            }
                        });

                        mDialog = builder.create();
                        mDialog.show();
                        mDialog.setCanceledOnTouchOutside(false);

                        clsWarehouse.Beep(getApplicationContext());
                        txtEPCID.setText("");

                        // Posted so that the focus request runs after the focus change that fired
                        // this listener has finished.
                        txtEPCID.post(new Runnable() {
                            @Override
                            public void run() {
                                txtEPCID.requestFocus();
                            }
                        });
                    } else {
                        // Leaving the field adds the item unless the Add button already did
                        if (!addclick) {
                            AddItem();
                        }

                        // Reset on every accepted focus loss, so one Add click suppresses at most
                        // one automatic add.
                        addclick = false;
                    }
                }
            }
        });

        final Button btnComplete = (Button) findViewById(R.id.btnComplete);
        btnComplete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clsWarehouse.Beep(getApplicationContext());

                // An empty list is refused before the confirmation, which CompleteParts relies on,
                // since it trims its last separator with substring.
                if (listItems.size() == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ScanMovePartsActivity.this);
                    builder.setMessage("List is empty.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

                    mDialog = builder.create();
                    mDialog.show();
                    mDialog.setCanceledOnTouchOutside(false);

                    clsWarehouse.Beep(getApplicationContext());
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(ScanMovePartsActivity.this);
                builder.setMessage("Do you want to complete the scanned parts?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Only Yes starts the save; ProcessInventory checks the network
                                // again before sending.
                                ProcessInventory();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        });

                mDialog = builder.create();
                mDialog.show();
                mDialog.setCanceledOnTouchOutside(false);

                mDialog.setCanceledOnTouchOutside(false);
                Button negativeButton = mDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clsWarehouse.Beep(getApplicationContext());
                    }
                });

                negativeButton.setOnTouchListener(new View.OnTouchListener() {
                    @SuppressLint("ClickableViewAccessibility")
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            mDialog.cancel();
                            return true;
                        }
                        return false;
                    }
                });

            }

        });

        partLstView = (ListView) findViewById(R.id.partLstView);
        partLstView.setBackgroundColor(Color.rgb(240, 240, 240));
        // The subclass forces black text so entries stay readable on the light grey background set
        // above.
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, listItems) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = (TextView) view.findViewById(android.R.id.text1);
                textView.setTextColor(Color.BLACK);
                return view;
            }
        };

        partLstView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int itemPosition, long id) {
                // The text is captured now, so that the Yes handler removes the entry by value.
                final String item = (String) partLstView.getItemAtPosition(itemPosition);
                AlertDialog.Builder builder = new AlertDialog.Builder(ScanMovePartsActivity.this);
                builder.setMessage("Do you want to delete this part?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The entry tapped is removed by its text, as an add at index 0
                                // may have moved it since the dialog opened.
                                listItems.remove(item);
                                adapter.notifyDataSetChanged();

                                TextView lblCount = (TextView) findViewById(R.id.lblCount);
                                lblCount.setText("Total Parts : " + listItems.size());
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        });

                mDialog = builder.create();
                mDialog.show();
                mDialog.setCanceledOnTouchOutside(false);

                clsWarehouse.Beep(getApplicationContext());
            }
        });

        // The adapter is bound to listItems itself, so every change to the list must be followed
        // by notifyDataSetChanged on the main thread, as each add, delete and clear does.
        partLstView.setAdapter(adapter);

        ImageView imgScanPartNumber = (ImageView) findViewById(R.id.imgScanPartNumber);
        imgScanPartNumber.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // initiateScan starts the external scanner; its result returns through
                // onActivityResult, where flag 1 routes it to the part number field.
                flag = 1;
                IntentIntegrator integrator = new IntentIntegrator(ScanMovePartsActivity.this);
                integrator.initiateScan();
            }
        });

        ImageView imgScanEPCID = (ImageView) findViewById(R.id.imgScanEPCID);
        imgScanEPCID.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // flag 2 makes the scan result fill the EPC field and go straight into the add
                // checks.
                flag = 2;
                IntentIntegrator integrator = new IntentIntegrator(ScanMovePartsActivity.this);
                integrator.initiateScan();
            }
        });

        Button btnAdd = (Button) findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // addclick is set after AddItem has started validation, so the EPC field's next
                // focus loss skips its own add. The validation result may later overwrite the flag
                // when it clears the fields.
                AddItem();

                addclick = true;
            }
        });
    }

    /**
     * Without a network it opens the connection screen but keeps this activity, so the scanned
     * list survives. Complete and Cancel are hidden until Connection shows them again, so the save
     * cannot be started twice or cancelled while it runs.
     */
    protected void ProcessInventory() {
        if (!NetworkAvailable()) {
            Intent i = new Intent(ScanMovePartsActivity.this, CheckInternetConnection.class);
            startActivity(i);
            return;
        }

        final Button btnComplete = (Button) findViewById(R.id.btnComplete);
        final Button btnCancel = (Button) findViewById(R.id.btnCancel);
        btnComplete.setVisibility(View.INVISIBLE);
        btnCancel.setVisibility(View.INVISIBLE);

        new ScanMovePartsActivity.Connection().execute();
    }

    /**
     * Runs on Connection's background thread. It packs every entry into one string, posts it as
     * JSON, and returns the service's Status. It returns the exception message on any failure, and
     * an empty string when the response code is not 200.
     */
    private String CompleteParts() {
        String Status = "";
        String strForJson = "";

        String [] iParts = null;

        String shedId = ScannedWarehouseID;
        String prefix = "";

        try {
            strForJson = "";
            // Each list entry becomes "value~value", entries are joined with "|"
            for (String item : listItems) {
                // Example: entries "PART NO : A1 / EPC ID : E9" and "PART NO : B2 / EPC ID : F7"
                // become "A1~E9|" and then "B2~F7|", giving "A1~E9|B2~F7" after the final trim.
                String NewvalueLine = "";
                iParts = item.split("\n");

                for (int i = 0; i < iParts.length; ++i) {
                    NewvalueLine = NewvalueLine + iParts[i].split(":")[1].trim() + "~";
                }

                // Drops the trailing "~" left after the last value of the entry.
                NewvalueLine = NewvalueLine.substring(0, NewvalueLine.length() - 1);
                NewvalueLine = NewvalueLine + "|";
                strForJson = strForJson + NewvalueLine;
            }

            // Drops the final "|"; with no entries this substring would throw, which the Complete
            // button's empty check prevents.
            strForJson = strForJson.substring(0, strForJson.length() - 1).trim();

            String strPath = getResources().getString(R.string.url_andriod_service);
            String strExtPath = "";

            // Example: with DBShedID null, "DBD0042" gives prefix "DBD" and shed "0042"; with
            // DBShedID set, the prefix is "NCR" and the shed is DBShedID.
            if (DBShedID != null) {
                prefix = "NCR";
                shedId = DBShedID;
            } else {
                prefix = shedId.substring(0, 3);
                shedId = shedId.substring(3);
            }

            // The body is {"InvPartInfo":{"PartNumbersJson":"A1~E9|B2~F7"}}; JSONStringer quotes
            // and escapes the packed string.
            String data = new JSONStringer()
                    .object()
                    .key("InvPartInfo")
                    .object()
                    .key("PartNumbersJson").value(strForJson)
                    .endObject()
                    .endObject().toString();

            // The URL has the form <service>/SaveMovedPartsJson/<prefix>/<UserID>/<shed>, and
            // these segments are not URL-encoded.
            strExtPath = "/" + "SaveMovedPartsJson" + "/" + prefix + "/" + UserID + "/" + shedId;

            URL url = new URL(strPath + strExtPath + "");
            HttpURLConnection connection = (HttpURLConnection) url
                    .openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");

            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            // getBytes and OutputStreamWriter both use the platform default charset, so the
            // declared length matches the bytes written.
            connection.setRequestProperty("Content-Length",
                    "" + Integer.toString(data.getBytes().length));
            connection.setUseCaches(false);
            // A connect or read timeout throws, and its message becomes the returned status.
            connection.setConnectTimeout(10000 /* milliseconds */);
            connection.setReadTimeout(10000 /* milliseconds */);
            connection.connect();

            OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());

            wr.write(data);
            wr.close();

            // For any code other than 200, Status stays "", which Connection treats as a failure
            // and shows in its error dialog.
            int code = connection.getResponseCode();
            Log.d("TRAFFIC", "StatusCode: " + code);
            if (code == HttpURLConnection.HTTP_OK) {
                String response;
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        connection.getInputStream(), "UTF-8"));
                // Only the first line is read, so the service's JSON reply must arrive on one
                // line, shaped as {"SaveMovedPartsJsonResult":[{"Status":...}]}.
                response = reader.readLine();

                JSONObject res = new JSONObject(response);
                JSONArray ary = res.getJSONArray("SaveMovedPartsJsonResult");
                JSONObject obj = ary.getJSONObject(0);
                Status = obj.getString("Status");
            }
        } catch (Exception E) {
            // Parsing failures of list entries, network errors and JSON errors all end up here as
            // the returned status.
            Status = E.getMessage();
        }

        return Status;

    }

    /**
     * Reads both fields, rejects empty input and an EPC already in the list, and strips a leading
     * "P" for DBD warehouses. It then starts ValidateConnection; the list changes only if the
     * server accepts the part number.
     */
    private void AddItem() {
        final EditText txtEPCID = (EditText) findViewById(R.id.txtEPCID);
        EditText txtPartNumber = (EditText) findViewById(R.id.txtPartNumber);

        String strEPCID = txtEPCID.getText().toString().trim();
        String strPartNum = txtPartNumber.getText().toString().trim();

        if ((strEPCID.length() == 0) || (strPartNum.length() == 0)) {
            Toast.makeText(this, "Scan all fields.",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // Only the EPC is compared, so the same part number may appear several times with
        // different EPC IDs.
        if (CheckDuplicateEPC(txtEPCID.getText().toString().trim())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ScanMovePartsActivity.this);
            builder.setMessage("EPC already scanned.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    txtEPCID.setText("");
                }
            });

            mDialog = builder.create();
            mDialog.show();
            mDialog.setCanceledOnTouchOutside(false);

            txtEPCID.setText("");
            clsWarehouse.Beep(getApplicationContext());

            txtEPCID.post(new Runnable() {
                @Override
                public void run() {
                    txtEPCID.requestFocus();
                }
            });

            return;
        }

        String strWHID = "";
        // Example: "DBD0042" with the part text "p123" writes "123" back into the field. This
        // check reads ScannedWarehouseID even when DBShedID is set.
        strWHID = ScannedWarehouseID.substring(0, 3).toUpperCase();

        if (strWHID.equals("DBD")) {
            if (strPartNum.toUpperCase().startsWith("P")) {
                strPartNum = strPartNum.substring(1);
            }

            txtPartNumber.setText(strPartNum);
        }

        // The part number is passed trimmed and the EPC text as it stands; CheckDuplicateEPC trims
        // the stored value when it compares.
        new ValidateConnection().execute(txtPartNumber.getText().toString().trim(), txtEPCID.getText().toString());

    }

    /**
     * Walks the whole list and reads the second line of each entry; the comparison is exact and
     * case-sensitive after trimming both sides.
     */
    private boolean CheckDuplicateEPC(String EPCID) {
        boolean isEPCFound = false;

        if (!listItems.isEmpty() && listItems.size() > 0) {
            String[] iParts = null;

            for (String item : listItems) {
                iParts = item.split("\n");
                for (int i = 0; i < iParts.length; i++) {
                    // The second line of each entry holds the EPC ID
                    if (i == 1) {
                        final String strEPCID = iParts[i].split(":")[1].trim();
                        if (strEPCID.equals(EPCID.trim())) {
                            isEPCFound = true;
                        }
                    }
                }
            }
        }

        return isEPCFound;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for results that were not started by IntentIntegrator;
        // those go to super below.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        if (scanResult != null) {
            // A cancelled scan has null contents, which leaves the fields and flag unchanged.
            if (scanResult.getContents() != null) {
                final EditText txtPartNumber = (EditText) findViewById(R.id.txtPartNumber);
                final EditText txtEPCID = (EditText) findViewById(R.id.txtEPCID);

                switch (flag) {
                    case 1:
                        // Moving focus to the EPC field makes the part field lose focus, if it had
                        // it, which starts that field's validation.
                        txtPartNumber.setText(scanResult.getContents());
                        txtEPCID.requestFocus();
                        break;
                    case 2:
                        // An EPC scan repeats AddItem's checks and then starts the same
                        // validation, so a scanned EPC is added without waiting for a focus
                        // change.
                        txtEPCID.setText(scanResult.getContents());

                        String strEPCID = txtEPCID.getText().toString().trim();
                        String strPartNum = txtPartNumber.getText().toString().trim();

                        if ((strEPCID.length() == 0) || (strPartNum.length() == 0)) {
                            Toast.makeText(this, "Scan all fields.",
                                    Toast.LENGTH_SHORT).show();
                            break;
                        }

                        if (CheckDuplicateEPC(txtEPCID.getText().toString().trim())) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ScanMovePartsActivity.this);
                            builder.setMessage("EPC already scanned.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });

                            mDialog = builder.create();
                            mDialog.show();
                            mDialog.setCanceledOnTouchOutside(false);

                            txtEPCID.setText("");
                            clsWarehouse.Beep(getApplicationContext());

                            return;
                        }

                        String strWHID = "";
                        strWHID = ScannedWarehouseID.substring(0, 3).toUpperCase();

                        if (strWHID.equals("DBD")) {
                            if (strPartNum.toUpperCase().startsWith("P")) {
                                strPartNum = strPartNum.substring(1);
                            }

                            txtPartNumber.setText(strPartNum);
                        }

                        new ValidateConnection().execute(txtPartNumber.getText().toString().trim(), txtEPCID.getText().toString());
                        break;
                }

                // Reset only after a result with content, so the next scan must set the flag
                // again.
                flag = 0;
                // Portrait is requested again after returning from the scanner activity.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Validates the part number passed to execute. On "SUCCESS" it prepends that part number and
     * the EPC ID passed with it (the fields' texts when the check started) to the list and clears
     * both fields for the next scan.
     */
    private class ValidateConnection extends AsyncTask<Object, Object, Object> {
        /**
         * data[0] is the part number and data[1] the EPC text. The network call runs here, off the
         * main thread, and all view and list changes are posted to the main looper.
         */
        protected Object doInBackground(final Object... data) {
            try {
                final String ret = ValidatePartNumber((String) data[0]);

                Handler h = new Handler(getApplicationContext().getMainLooper());
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        // Statuses other than "SUCCESS" that contain "invalid" in any case show a
                        // dialog. Other errors, such as "Error occured.…", leave the fields and
                        // list untouched without a message.
                        if (ret.equals("SUCCESS")) {
                            final EditText txtPartNumber = (EditText) findViewById(R.id.txtPartNumber);
                            final EditText txtEPCID = (EditText) findViewById(R.id.txtEPCID);
                            String strPartNum = (String) data[0];

                            if (strPartNum == "") {
                                strPartNum = "-";
                            }

                            // Android's line separator is "\n", which the split("\n") calls in
                            // CheckDuplicateEPC and CompleteParts depend on. Inserting at index 0
                            // keeps the newest entry at the top of the list.
                            listItems.add(0, "PART NO : " + strPartNum + System.getProperty("line.separator")
                                    + "EPC ID      : " + data[1]);
                            adapter.notifyDataSetChanged();

                            Toast.makeText(ScanMovePartsActivity.this, "Part added to the list.",
                                    Toast.LENGTH_SHORT).show();

                            TextView lblCount = (TextView) findViewById(R.id.lblCount);
                            lblCount.setText("Total Parts : " + listItems.size());

                            txtPartNumber.setText("");
                            txtEPCID.setText("");
                            // Taking the focus from the EPC field must not add the cleared fields.
                            addclick = txtEPCID.hasFocus();
                            // Returns the cursor to the part field, ready for the next pair.
                            txtPartNumber.requestFocus();
                        } else {
                            if (ret.toUpperCase().contains("INVALID")) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(ScanMovePartsActivity.this);
                                builder.setMessage(ret).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                });

                                mDialog = builder.create();
                                mDialog.show();
                                mDialog.setCanceledOnTouchOutside(false);

                                clsWarehouse.Beep(getApplicationContext());
                            }
                        }
                    }
                });
            } catch (Exception exception) {
            }

            return null;
        }
    }

    /**
     * Started when the part field loses focus, and acts only on failure. Any status other than
     * "SUCCESS", including connection errors, is shown, and both fields are cleared so the pair
     * cannot be added.
     */
    private class ValidatePartNumberConnection extends AsyncTask<Object, Object, Object> {
        protected Object doInBackground(Object... data) {
            try {
                final String ret = ValidatePartNumber((String) data[0]);

                Handler h = new Handler(getApplicationContext().getMainLooper());
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!(ret.equals("SUCCESS"))) {
                            final EditText txtPartNumber = (EditText) findViewById(R.id.txtPartNumber);
                            final EditText txtEPCID = (EditText) findViewById(R.id.txtEPCID);

                            AlertDialog.Builder builder = new AlertDialog.Builder(ScanMovePartsActivity.this);
                            builder.setMessage(ret).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });

                            mDialog = builder.create();
                            mDialog.show();
                            mDialog.setCanceledOnTouchOutside(false);

                            clsWarehouse.Beep(getApplicationContext());

                            txtPartNumber.setText("");
                            txtEPCID.setText("");

                            // Taking the focus from the EPC field must not add the cleared fields.
                            addclick = txtEPCID.hasFocus();
                            txtPartNumber.requestFocus();
                        }
                    }
                });
            } catch (Exception exception) {
            }

            return null;
        }
    }

    /**
     * Runs CompleteParts in the background, then on the main thread shows the buttons again. On
     * "SUCCESS" it clears the list and shows a dialog whose OK opens MoveWHMenuActivity with both
     * warehouse IDs and finishes this screen.
     */
    private class Connection extends AsyncTask<Object, Object, Object> {
        protected Object doInBackground(Object... data) {
            try {
                final String ret = CompleteParts();

                Handler h = new Handler(getApplicationContext().getMainLooper());
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        Button btnComplete = (Button) findViewById(R.id.btnComplete);
                        Button btnCancel = (Button) findViewById(R.id.btnCancel);
                        btnComplete.setVisibility(View.VISIBLE);
                        btnCancel.setVisibility(View.VISIBLE);

                        if (ret.equals("SUCCESS")) {
                            // The list is cleared only after the server confirms, so the same
                            // entries are not sent twice.
                            listItems.clear();
                            adapter.notifyDataSetChanged();

                            TextView lblCount = (TextView) findViewById(R.id.lblCount);
                            lblCount.setText("Total Parts : " + listItems.size());

                            AlertDialog.Builder builder = new AlertDialog.Builder(ScanMovePartsActivity.this);
                            builder.setMessage( "Parts added successfully.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent i = new Intent(ScanMovePartsActivity.this, MoveWHMenuActivity.class);
                                    i.putExtra("ScannedWarehouseID", ScannedWarehouseID);
                                    i.putExtra("DBShedID", DBShedID);
                                    startActivity(i);

                                    finish();
                                }
                            });

                            mDialog = builder.create();
                            mDialog.show();
                            mDialog.setCanceledOnTouchOutside(false);
                            mDialog.setCanceledOnTouchOutside(false);
                            Button negativeButton = mDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                            negativeButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    clsWarehouse.Beep(getApplicationContext());
                                }
                            });

                            negativeButton.setOnTouchListener(new View.OnTouchListener() {
                                @SuppressLint("ClickableViewAccessibility")
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                        Intent i = new Intent(ScanMovePartsActivity.this, HomeActivity.class);
                                        i.putExtra("ScannedWarehouseID", ScannedWarehouseID);
                                        startActivity(i);

                                        finish();

                                        return true;
                                    }
                                    return false;
                                }
                            });

                            clsWarehouse.Beep(getApplicationContext());
                        } else {
                            // On failure the list is kept, so the user can press Complete again to
                            // retry.
                            AlertDialog.Builder builder = new AlertDialog.Builder(ScanMovePartsActivity.this);
                            builder.setMessage(ret).setPositiveButton("OK", new DialogInterface.OnClickListener() {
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
            } catch (Exception exception) {
            }

            return null;
        }
    }

    /**
     * Runs on a background thread. It sends a GET to
     * <service>/ValidatePartNumberJson/<prefix>/<encoded part> and returns the reply's Status, or
     * "Error occured." followed by the exception message. Example: "DBD0042" with "P5531" requests
     * …/DBD/5531; with DBShedID set it requests …/NCR/P5531, because the P is only stripped for
     * DBD.
     */
    private String ValidatePartNumber(String strPartNum) {
        String Status = "";

        try {
            String warehouseId = ScannedWarehouseID;
            String strWHID = "";

            if (DBShedID != null) {
                strWHID = "NCR";
            } else {
                strWHID = warehouseId.substring(0, 3);
            }

            // strWHID is already three characters here, so this only upper-cases it for the DBD
            // comparison; the URL uses strWHID as it was.
            String strWH = strWHID.substring(0, 3).toUpperCase();

            if (strWH.equals("DBD")) {
                if (strPartNum.toUpperCase().startsWith("P")) {
                    strPartNum = strPartNum.substring(1);
                }
            }

            String strPath = getResources().getString(R.string.url_andriod_service);

            // Uri.encode escapes characters such as "/" and spaces, so a part number stays a
            // single path segment.
            String strExtPath = "/" + "ValidatePartNumberJson" + "/" + strWHID + "/" + Uri.encode(strPartNum);

            URLConnection urlConnection = new URL(strPath + strExtPath).openConnection();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            // Only the first line of the reply is read, and it is parsed as
            // {"ValidatePartNumberJsonResult":[{"Status":...}]}.
            String response = bufferedReader.readLine();

            JSONObject obj = new JSONObject(response);
            JSONArray ary = obj.getJSONArray("ValidatePartNumberJsonResult");

            JSONObject object = ary.getJSONObject(0);
            Status = object.getString("Status");

        } catch (Exception e) {
            Status = "Error occured." + e.getMessage();
        }

        return Status;
    }

    /**
     * Returns true only when an active network exists and reports itself connected; it is checked
     * on create and again before saving.
     */
    private boolean NetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * With the back key ignored, the screen is left through Cancel's confirmation, the dialogs
     * after a save, or the redirect when there is no network on create.
     */
    @Override
    public void onBackPressed() {
        // DO NOTHING FOR BACK KEY
    }

}
