/*
 * Collects the EPC IDs of moved parts at their destination bin and, once the user confirms, sends
 * them to a web service to associate them with that bin. The warehouse, shed and bin arrive as
 * intent extras. Each EPC ID, typed or read by the ZXing scanner, is first checked by ValidatePart
 * on a background AsyncTask, and only a "SUCCESS" reply adds it to the top of the in-memory list
 * shown in the ListView. Complete sends the whole list in one POST from CompleteParts, also off
 * the main thread, and each result is posted back to the main looper before any view is touched.
 * The list, its adapter, the add-path flags and the last shown dialog are fields shared by the
 * view listeners, the two tasks and the scanner callback.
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
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Screen for a single bin: listItems holds entries of the form "EPC ID      : <id>", newest first,
 * and is emptied only after a successful save or lost with the activity.
 */
public class AssociateMovedPartsActivity extends AppCompatActivity {

    private String UserID;
    private String UserName;
    /**
     * Holds the most recent dialog; the "No" touch handlers cancel through this field, so each
     * dialog is stored here before those handlers are attached.
     */
    private AlertDialog mDialog;
    public String ScannedBin;
    public String ScannedWarehouseID;
    public String DBShedID;
    /**
     * Static, so shared by every instance of this screen: when true, the EPC field's next focus
     * loss skips its own add and resets this to false.
     */
    static boolean addclick;
    /**
     * Set to 1 when the scan image starts the scanner; onActivityResult fills the EPC field only
     * when it is 1 and then sets it back to 0. Static like addclick.
     */
    static int flag=0;
    int clickCounter=0;
    ArrayList<String> listItems = new ArrayList<String>();
    ArrayAdapter<String> adapter;
    ListView partLstView;
    /**
     * Chooses how a validated ID is added: 1 for AddItem, whose reply goes to AddValidItem with a
     * duplicate check, and 2 for a scan, whose duplicates were already rejected.
     */
    private  int addFlag=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_associate_moved_parts);
        setTitle("Amalgam - Scan at Destination");
        // Locks the screen to portrait and keeps the soft keyboard hidden when the screen opens.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Without a network, the check screen opens and this screen finishes; none of the views
        // below get listeners.
        if (!NetworkAvailable()) {
            startActivity(new Intent(AssociateMovedPartsActivity.this, CheckInternetConnection.class));
            finish();
        }
        else {
            clsWarehouse objectWarehouse = new clsWarehouse();

            // A new instance starts with both fields null, so both are loaded here; UserID becomes
            // the last path segment of the save URL.
            if (UserID == null) {
                UserID = objectWarehouse.GetUserID(this);
            }

            if (UserName == null) {
                UserName = objectWarehouse.GetUserName(this);
            }

            // Missing extras leave all three fields null; a null bin then shows as "BIN LOCATION :
            // null" and goes into the save URL as the text "null". A non-null DBShedID selects the
            // "NCR" prefix in both service calls.
            final Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                ScannedWarehouseID = bundle.getString("ScannedWarehouseID");
                DBShedID=bundle.getString("DBShedID");
                ScannedBin=bundle.getString("ScannedBin");
            }

            Button btnCancel = (Button) findViewById(R.id.btnCancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks before leaving; "Yes" finishes the screen and drops any unsaved list,
                    // while "No" only closes the dialog.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AssociateMovedPartsActivity.this);
                    alertDialogBuilder.setMessage("Do you want to cancel?")
                            .setPositiveButton("Yes",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            AssociateMovedPartsActivity.this.finish();
                                        }
                                    })
                            .setNegativeButton("No",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                        }
                                    });

                    mDialog = alertDialogBuilder.create();
                    mDialog.show();
                    mDialog.setCanceledOnTouchOutside(false);

                    mDialog.setCanceledOnTouchOutside(false);
                    // getButton returns the dialog's buttons only after show(), which is why the
                    // listeners are attached after the dialog is shown.
                    Button nobutton = mDialog.getButton(DialogInterface.BUTTON_NEGATIVE);

                    nobutton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clsWarehouse.Beep(getApplicationContext());
                        }
                    });

                    // Close the dialog as soon as "No" is pressed down
                    nobutton.setOnTouchListener((new View.OnTouchListener() {
                        public boolean onTouch(View v, MotionEvent e) {
                            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                                mDialog.cancel();
                                return true;
                            }
                            return false;
                        }
                    }));
                    // A beep goes with each dialog this screen shows, so the user notices it
                    // without watching the screen.
                    clsWarehouse.Beep(getApplicationContext());

                }
            });

            TextView lblBinLocation = (TextView)findViewById(R.id.lblBinLocation);
            lblBinLocation.setText("BIN LOCATION : " + ScannedBin);

            final EditText txtEPCID = (EditText)findViewById(R.id.txtEPCID);
            // The EPC field starts with focus, so input goes straight into it.
            txtEPCID.requestFocus();

            txtEPCID.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus) {

                    } else {

                        // After trimming, an ID longer than 12 characters is rejected when the
                        // field loses focus. The field is cleared and focus is posted back to it,
                        // so the over-long text never reaches AddItem.
                        if (txtEPCID.getText().toString().trim().length() > 12) {

                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AssociateMovedPartsActivity.this);
                            alertDialogBuilder.setMessage("Invalid EPC ID.")
                                    .setPositiveButton("OK",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {

                                                    txtEPCID.setText("");
                                                }
                                            });

                            mDialog = alertDialogBuilder.create();
                            mDialog.show();
                            mDialog.setCanceledOnTouchOutside(false);

                            clsWarehouse.Beep(getApplicationContext());
                            txtEPCID.setText("");

                            // Posting defers the focus request until the current focus change has
                            // finished.
                            txtEPCID.post(new Runnable() {
                                @Override
                                public void run() {
                                    txtEPCID.requestFocus();
                                }
                            });

                        }
                        else
                        {
                            // Losing focus adds the item, unless the Add button already did or
                            // the field is empty, as after an add when focus hops to txtDummy
                            // (the hop may come after focus is back here from a typed add)
                            if(!addclick && txtEPCID.getText().toString().trim().length() > 0){
                                AddItem();
                            }
                            addclick=false;
                        }
                    }
                }
            });

            // Focus that lands on txtDummy is sent straight back to the EPC field. AddValidItem
            // moves focus here after an add, so the EPC field loses focus and then gets it back.
            final EditText txtDummy = (EditText)findViewById(R.id.txtDummy);
            txtDummy.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus) {
                        txtEPCID.post(new Runnable() {
                            @Override
                            public void run() {
                                txtEPCID.requestFocus();
                            }
                        });
                    }
                }
            });



            Button btnComplete = (Button) findViewById(R.id.btnComplete);
            btnComplete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // An empty list is refused here, which keeps CompleteParts from trimming the
                    // separator off an empty string.
                    if (listItems.size()==0) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AssociateMovedPartsActivity.this);
                        alertDialogBuilder.setMessage("List is empty.")
                                .setPositiveButton("OK",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {

                                            }
                                        });
                        mDialog = alertDialogBuilder.create();
                        mDialog.show();
                        mDialog.setCanceledOnTouchOutside(false);
                        clsWarehouse.Beep(getApplicationContext());
                    }
                    else
                    {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AssociateMovedPartsActivity.this);
                        alertDialogBuilder.setMessage("Do you want to complete this bin?")
                                .setPositiveButton("Yes",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // "Yes" starts the save; the list is cleared only if
                                                // the service answers "SUCCESS".
                                                ProcessInventory();
                                            }
                                        })
                                .setNegativeButton("No",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {

                                            }
                                        });

                        mDialog = alertDialogBuilder.create();
                        mDialog.show();
                        mDialog.setCanceledOnTouchOutside(false);

                        mDialog.setCanceledOnTouchOutside(false);
                        Button nobutton = mDialog.getButton(DialogInterface.BUTTON_NEGATIVE);

                        nobutton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                clsWarehouse.Beep(getApplicationContext());
                            }
                        });

                        // As with Cancel, pressing down on "No" closes the dialog at once.
                        nobutton.setOnTouchListener((new View.OnTouchListener() {
                            public boolean onTouch(View v, MotionEvent e) {
                                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                                    mDialog.cancel();
                                    return true;
                                }
                                return false;
                            }
                        }));
                        clsWarehouse.Beep(getApplicationContext());
                    }
                }
            });

            partLstView = (ListView) findViewById(R.id.partLstView);
            partLstView.setBackgroundColor(Color.rgb(240, 240, 240));

            // The adapter reads listItems directly, so each change to the list must be followed by
            // notifyDataSetChanged. getView forces black text on the light grey list background.
            adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, listItems){

                @Override
                public View getView(int position, View convertView, ViewGroup parent){
                    View view =super.getView(position, convertView, parent);

                    TextView textView=(TextView) view.findViewById(android.R.id.text1);

                    textView.setTextColor(Color.BLACK);

                    return view;
                }
            };

            partLstView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, final int itemPosition, long id) {
                    // Tapping an entry asks whether to remove it from the unsaved list; nothing is
                    // sent to the service.
                    final String  itemValue    = (String) partLstView .getItemAtPosition(itemPosition);

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AssociateMovedPartsActivity.this);
                    alertDialogBuilder.setMessage("Do you want to delete this part?")
                            .setPositiveButton("Yes",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                            // The entry tapped when the dialog opened is removed,
                                            // even if an add has moved it since.
                                            listItems.remove(itemValue);
                                            adapter.notifyDataSetChanged();
                                            TextView txtCount = (TextView) findViewById(R.id.lblCount);
                                            // The count label is recomputed from the list size
                                            // after each change.
                                            txtCount.setText("Total Parts : " + listItems.size());
                                        }
                                    })
                            .setNegativeButton("No",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                        }
                                    });

                    mDialog = alertDialogBuilder.create();
                    mDialog.show();
                    mDialog.setCanceledOnTouchOutside(false);

                    clsWarehouse.Beep(getApplicationContext());

                }
            });

            partLstView.setAdapter(adapter);

            ImageView imgScanEPCID = (ImageView) findViewById(R.id.imgScanEPCID);
            imgScanEPCID.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marks that the scanner was started from this screen's scan image; ZXing
                    // returns its result through onActivityResult.
                    flag=1;
                    IntentIntegrator scanIntegrator = new IntentIntegrator(AssociateMovedPartsActivity.this);
                    scanIntegrator.initiateScan();
                }
            });

           Button btnAdd = (Button) findViewById(R.id.btnAdd);
            btnAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // AddItem only starts validation, so addclick is set before the asynchronous
                    // add finishes. The next focus loss of the EPC field then skips its own add
                    // and clears the flag.
                    AddItem();
                    addclick=true;
                }
            });

        }
    }

    /**
     * Without a network this opens the check screen but, unlike onCreate, keeps this screen and
     * its list. Otherwise Complete and Cancel are hidden while the save runs, so neither can be
     * pressed during the request; Connection shows them again when the reply is handled.
     */
    protected void ProcessInventory() {

        if (!NetworkAvailable()) {
            startActivity(new Intent(AssociateMovedPartsActivity.this, CheckInternetConnection.class));
        }
        else {
            Button btnComplete = (Button) findViewById(R.id.btnComplete);
            Button btnCancel = (Button) findViewById(R.id.btnCancel);
            btnComplete.setVisibility(View.INVISIBLE);
            btnCancel.setVisibility(View.INVISIBLE);

            new Connection().execute();
        }
    }

    /**
     * Runs on the Connection worker thread. It returns the service's Status string, "" for any
     * non-200 reply, or an exception message, and it never throws.
     */
    private String CompleteParts() {
        String strEndPoint;
        String PartNumbers = "";
        String warehouseID = ScannedWarehouseID;
        String[] arrPartNumbers;
        String shedId;
        String prefix;
        String status = "";


        try {
            // Collect the EPC IDs from the list entries, separated by '~'
            for (Object obj : listItems) {
                arrPartNumbers = obj.toString().split(":");
                PartNumbers = PartNumbers  + arrPartNumbers[1].trim() + "~";
            }

            // Drops the trailing '~': entries for B then A give "B~A~", and then "B~A". On an
            // empty list the length is 0 and substring throws, and that message becomes the
            // status.
            PartNumbers = PartNumbers.substring(0,PartNumbers.length() - 1).trim();


            String serviceURL = getResources().getString(R.string.url_andriod_service);

            // With a shed ID, the prefix is the literal "NCR" and the shed is DBShedID.
            // Otherwise the warehouse ID is split after its third character, so "ABC12" gives
            // "ABC" and "12". A warehouse ID shorter than three characters throws, and the message
            // is returned as the status.
            if (DBShedID != null) {
                prefix = "NCR";
                shedId = DBShedID;
            }
            else {
                prefix = warehouseID.substring(0, 3);
                shedId = warehouseID.substring(3);
            }

            // The body is {"InvPartInfo":{"PartNumbersJson":"B~A"}}, so the IDs travel as one
            // string, not a JSON array.
            String postData = new JSONStringer()
                    .object()
                    .key("InvPartInfo")
                    .object()
                    .key("PartNumbersJson")
                    .value(PartNumbers)
                    .endObject()
                    .endObject()
                    .toString();

            // Path segments are joined as they are. For example, warehouse "ABC12" with no shed ID
            // gives <service>/SaveAssociateMovedPartsJson/ABC/12/<bin>/<user>.
            strEndPoint = serviceURL + "/SaveAssociateMovedPartsJson/" + prefix + "/" + shedId  + "/" + ScannedBin + "/" + UserID;


            URL url = new URL(strEndPoint + "");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            // The byte count and the writer both use the platform default charset, so the declared
            // length matches the bytes written.
            conn.setRequestProperty("Content-Length", "" + Integer.toString(postData.getBytes().length));
            conn.setUseCaches(false);
            // Connect and read each time out after 10 seconds; a timeout throws, and its message
            // becomes the status shown to the user.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.connect();
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(postData);
            wr.close();
            int HttpResult = conn.getResponseCode();

            Log.d("TRAFFIC", "StatusCode: " + HttpResult);
            // Any other status code leaves status as "", which Connection treats as a failure and
            // shows as an empty message.
            if (HttpResult == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                // Only the first line is parsed, so the reply's JSON must arrive on a single line.
                String response = br.readLine();
                JSONObject responseObject = new JSONObject(response);
                JSONArray responseArray = responseObject.getJSONArray("SaveAssociateMovedPartsJsonResult");

                // The Status of the first array element decides the outcome; an empty array throws
                // and is caught below.
                JSONObject jsonobj = (JSONObject) responseArray.get(0);
                status = jsonobj.getString("Status");
            }
        }
        catch (Exception ex) {
            // The message is returned rather than thrown, so Connection shows it in its failure
            // dialog.
            status= ex.getMessage() != null ? ex.getMessage() : ex.toString();

        }
        return status;

    }

    /**
     * Runs CompleteParts off the main thread and posts the outcome to the main looper, where views
     * may be changed. Only ProcessInventory starts it.
     */
    private class Connection extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            try {
                final String status = CompleteParts();

                new Handler(getApplicationContext().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Whatever the outcome, the buttons hidden by ProcessInventory are shown
                        // again.
                        Button btnComplete = (Button) findViewById(R.id.btnComplete);
                        Button btnCancel = (Button) findViewById(R.id.btnCancel);
                        btnComplete.setVisibility(View.VISIBLE);
                        btnCancel.setVisibility(View.VISIBLE);

                        // Only an exact "SUCCESS" counts; any other text, including an exception
                        // message, goes to the failure dialog.
                        if (status.equals("SUCCESS")) {
                            // Clearing the saved list keeps the same parts from being sent twice
                            // from this screen.
                            listItems.clear();
                            adapter.notifyDataSetChanged();
                            TextView txtCount = (TextView) findViewById(R.id.lblCount);
                            txtCount.setText("Total Parts : " + listItems.size());

                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AssociateMovedPartsActivity.this);
                            alertDialogBuilder.setMessage("Parts updated successfully. Do you want to add another bin?")
                                    .setPositiveButton("Yes",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // Opens the bin scan screen with the same warehouse
                                                    // and shed but no bin, then ends this screen.
                                                    Intent intent = new Intent(AssociateMovedPartsActivity.this, ScanMovedPartBin.class);
                                                    intent.putExtra("ScannedWarehouseID", ScannedWarehouseID);
                                                    intent.putExtra("DBShedID", DBShedID);
                                                    startActivity(intent);
                                                    finish();
                                                }
                                            })
                                    .setNegativeButton("No",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {


                                                }
                                            });

                            mDialog = alertDialogBuilder.create();
                            mDialog.show();
                            mDialog.setCanceledOnTouchOutside(false);

                            mDialog.setCanceledOnTouchOutside(false);
                            Button nobutton = mDialog.getButton(DialogInterface.BUTTON_NEGATIVE);

                            nobutton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    clsWarehouse.Beep(getApplicationContext());
                                }
                            });

                            // "No" returns to the home screen
                            nobutton.setOnTouchListener((new View.OnTouchListener() {
                                public boolean onTouch(View v, MotionEvent e) {
                                    if (e.getAction() == MotionEvent.ACTION_DOWN) {
                                        Intent intent = new Intent(AssociateMovedPartsActivity.this, HomeActivity.class);
                                        // Only the warehouse ID is passed on to the home screen.
                                        intent.putExtra("ScannedWarehouseID", ScannedWarehouseID);
                                        startActivity(intent);
                                        finish();
                                        return true;
                                    }
                                    return false;
                                }
                            }));
                            clsWarehouse.Beep(getApplicationContext());

                        } else {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AssociateMovedPartsActivity.this);
                            // The status text is shown as it is, so the user sees the service's
                            // message, an exception message or an empty message.
                            alertDialogBuilder.setMessage(status)
                                    .setPositiveButton("OK",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {

                                                }
                                            });
                            mDialog = alertDialogBuilder.create();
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
     * Used by both the Add button and the EPC field's focus loss. Blank input shows a prompt;
     * otherwise the trimmed text is validated in the background, and nothing is added until the
     * reply arrives.
     */
    private void AddItem() {
        EditText txtEPCID = (EditText) findViewById(R.id.txtEPCID);

        if (txtEPCID.getText().toString().trim().length() == 0) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage("Scan EPCID.")
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });
            mDialog = alertDialogBuilder.create();
            mDialog.show();
            mDialog.setCanceledOnTouchOutside(false);
            clsWarehouse.Beep(getApplicationContext());
            return;
        }

        // Sends the reply to AddValidItem, which checks for duplicates before adding.
        addFlag =1;
        new ValidateConnection().execute(txtEPCID.getText().toString().trim());

    }
    /**
     * Validates the EPC ID passed to execute (the txtEPCID text when the check started) with the
     * service, then adds it through the method selected by addFlag.
     */
    private class ValidateConnection extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {

            try {

                // The EPC ID was read from txtEPCID on the main thread when the check started;
                // that same ID is validated and then added, whatever the field holds by then.
                final String EPCID = (String) params[0];
                // The network call happens here, off the main thread; only the UI work below is
                // posted to the main looper.
                final String status = ValidatePart(EPCID);

                new Handler(getApplicationContext().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        final EditText txtEPCID = (EditText) findViewById(R.id.txtEPCID);
                        // Any reply other than exactly "SUCCESS", including a timeout message from
                        // ValidatePart, shows this fixed message; the status text itself is not
                        // shown.
                        if (!status.equals("SUCCESS")) {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AssociateMovedPartsActivity.this);
                            alertDialogBuilder.setMessage("The scanned part is not part of move list / already assoiciated.")
                                    .setPositiveButton("OK",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {

                                                    // OK clears the field and puts focus back in it for
                                                    // the next ID.
                                                    txtEPCID.setText("");
                                                    txtEPCID.requestFocus();
                                                }
                                            });

                            mDialog = alertDialogBuilder.create();
                            mDialog.show();
                            mDialog.setCanceledOnTouchOutside(false);

                            mDialog.setCanceledOnTouchOutside(false);
                            Button nobutton = mDialog.getButton(DialogInterface.BUTTON_NEGATIVE);

                            nobutton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    clsWarehouse.Beep(getApplicationContext());
                                }
                            });

                            nobutton.setOnTouchListener((new View.OnTouchListener() {
                                public boolean onTouch(View v, MotionEvent e) {
                                    if (e.getAction() == MotionEvent.ACTION_DOWN) {
                                        Intent intent = new Intent(AssociateMovedPartsActivity.this, HomeActivity.class);
                                        intent.putExtra("ScannedWarehouseID", ScannedWarehouseID);
                                        startActivity(intent);
                                        finish();
                                        return true;
                                    }
                                    return false;
                                }
                            }));
                            clsWarehouse.Beep(getApplicationContext());
                        }
                        else {
                            // addFlag 1: typed/added manually, otherwise: from the barcode scanner
                            if (addFlag == 1) {
                                AddValidItem(EPCID);
                            }
                            else {
                                AddScannedItem(EPCID);
                            }
                        }
                    }
                });
            } catch (Exception ex) {


            }
            return null;

        }
    }

    /**
     * Adds a validated, typed ID to the top of the list unless an equal ID is already there. It
     * then clears the field and moves focus through txtDummy back to it.
     */
    private void AddValidItem(final String EPCID) {

        final EditText txtEPCID = (EditText) findViewById(R.id.txtEPCID);
        final EditText txtDummy = (EditText) findViewById(R.id.txtDummy);

        if (!CheckDuplicateEPC(EPCID))
        {
            // Index 0 puts the newest entry first, and CompleteParts sends the IDs in this order.
            listItems.add(0, "EPC ID      : " + EPCID);

            TextView txtCount = (TextView) findViewById(R.id.lblCount);
            txtCount.setText("Total Parts : " + listItems.size());

            adapter.notifyDataSetChanged();
            Toast.makeText(AssociateMovedPartsActivity.this, "Part added to the list.", Toast.LENGTH_SHORT).show();
            txtEPCID.setText("");
            // The focus hop below must not make the EPC field's listener add the cleared field.
            addclick = txtEPCID.hasFocus();
            txtDummy.post(new Runnable() {
                @Override
                public void run() {
                    txtDummy.requestFocus();
                }
            });
        } else {
            // On a duplicate the field is cleared at once, and again on OK, and focus is posted
            // back to it.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AssociateMovedPartsActivity.this);
            alertDialogBuilder.setMessage("EPC already scanned.")
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    txtEPCID.setText("");
                                }
                            });
            mDialog = alertDialogBuilder.create();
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
        }
    }


    // List entries look like "EPC ID      : <id>"; compares the part after ':'
    private boolean CheckDuplicateEPC(String EPCID) {

        String[] arrPartNumbers;
        int i;

        boolean boolDuplicate = false;

        // An entry "EPC ID      : A1" splits into "EPC ID      " and " A1", and " A1" trimmed
        // equals "A1". Every entry is checked, so any match gives true, and an empty list gives
        // false.
        if (listItems.size() > 0) {

            for (Object obj : listItems) {
                arrPartNumbers = obj.toString().split(":");
                for (i=0; i< arrPartNumbers.length; i++){
                    if (i==1) {
                        if (arrPartNumbers[i].trim().equals(EPCID.trim())) {
                            boolDuplicate = true;
                        }
                    }
                }
            }
        }
        return boolDuplicate;
    }

    @Override
    protected void onActivityResult(int requestCode,int resultCode, Intent intent) {

        // parseActivityResult returns null for results that did not come from IntentIntegrator;
        // those go to the superclass.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        if(scanningResult != null) {
            // Null contents mean no barcode was returned, so the field and flag are left as they
            // are.
            if(scanningResult.getContents() != null) {
                EditText txtEPCID = (EditText)findViewById(R.id.txtEPCID);
                if(this.flag==1) {
                    txtEPCID.setText(scanningResult.getContents());

                    if (txtEPCID.getText().toString().trim().length() == 0) {
                        Toast.makeText(AssociateMovedPartsActivity.this, "Scan EPCID.", Toast.LENGTH_SHORT).show();
                    }

                    else {
                        // Duplicates are rejected here before any network call, which is why
                        // AddScannedItem has no check of its own.
                        if (CheckDuplicateEPC(txtEPCID.getText().toString().trim())) {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                            alertDialogBuilder.setMessage("EPC already scanned.")
                                    .setPositiveButton("OK",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {

                                                }
                                            });
                            mDialog = alertDialogBuilder.create();
                            mDialog.show();
                            mDialog.setCanceledOnTouchOutside(false);
                            txtEPCID.setText("");
                            clsWarehouse.Beep(getApplicationContext());
                            return;
                        }

                        // addFlag 2 sends the validation reply to AddScannedItem.
                        addFlag = 2;
                        new ValidateConnection().execute(txtEPCID.getText().toString().trim());
                    }
                }
                this.flag=0;
                // Portrait is set again after the scanner returns.
                this.setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }}
            else {
                super.onActivityResult(requestCode, resultCode, intent);
            }
    }

    /**
     * Adds the validated EPC ID to the top of the list without a duplicate check, because
     * onActivityResult already rejected duplicates before validation started.
     */
    private void AddScannedItem(final String EPCID) {
        EditText txtEPCID = (EditText) findViewById(R.id.txtEPCID);

            listItems.add(0, "EPC ID      : " + EPCID);

            adapter.notifyDataSetChanged();
            Toast.makeText(AssociateMovedPartsActivity.this, "Part added to the list.", Toast.LENGTH_SHORT).show();

            TextView txtCount = (TextView) findViewById(R.id.lblCount);
            txtCount.setText("Total Parts : " + listItems.size());

            // Focus is requested directly here, without the txtDummy hop used for typed adds.
            txtEPCID.setText("");
            txtEPCID.requestFocus();
    }

    /**
     * Asks the service whether the EPC ID may be associated here. Returns its result string or an
     * exception message (or its name when it has none).
     */
    private String ValidatePart(String EPCID) {

        String status;
        String prefix;
        String shedId;

        String warehouseID = ScannedWarehouseID;
        JSONObject jsonObject = new JSONObject();

        try {

            String serviceURL = getResources().getString(R.string.url_andriod_service);

            // Unlike CompleteParts, a shed ID leaves the shed empty here, so the URL ends
            // in "/".
            if (DBShedID != null){
                prefix = "NCR";
                shedId = "";
            }
            else {
                // With no shed ID and a null warehouse ID this throws a NullPointerException,
                // which is caught below and returned as the status.
                prefix = warehouseID.substring(0,3);
                shedId = warehouseID.substring(3);
            }

            // A GET such as <service>/ValidateMovedPartJson/ABC/E123/12 for warehouse "ABC12" and
            // ID "E123".
            URL url = new URL(serviceURL + "/ValidateMovedPartJson/" + prefix + "/" + EPCID + "/" + shedId);
            URLConnection urlConnection = url.openConnection();
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            // Only the first line is read; it must be a JSON object with a string under
            // ValidateMovedPartJsonResult.
            String line = reader.readLine();
            jsonObject = new JSONObject(line);
            status = jsonObject.getString("ValidateMovedPartJsonResult");
            return status;

        }
        catch (Exception ex) {
            status  =  ex.getMessage() != null ? ex.getMessage() : ex.toString();
            return status;
        }
    }

    @Override
    public void onBackPressed() {
    }

    /**
     * True only when there is an active network that reports itself connected. It is checked in
     * onCreate and ProcessInventory, not before validation calls.
     */
    private boolean NetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
