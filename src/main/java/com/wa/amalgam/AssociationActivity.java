/*
 * Collects a part number, EPC ID, AWB and bin for one warehouse, validates them, posts them as
 * JSON to a web service and shows the status the server returns. onCreate reads the user and the
 * intent extras, derives ClientID and wires the field and button listeners. Each scan icon stores
 * a code in the static flag before starting a ZXing scan, and onActivityResult uses that code to
 * place the result in the matching field. The Associate button runs AssociatePart, which validates
 * the fields and starts Connection. Connection calls AssociatePartJson off the main thread, then
 * posts the status back to the main looper for handling. ClientID, DBShedID, ScannedWarehouseID,
 * flag and mDialog are shared by all of these steps.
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

public class AssociationActivity extends AppCompatActivity {
    /**
     * Which field the pending scan fills: 1 is the part number, 2 the EPC ID, 3 the AWB and 4 the
     * bin. It is reset to 0 once a result is applied. Because it is static, every instance of this
     * activity shares it.
     */
    static int flag ;
    /**
     * Loaded from clsWarehouse in onCreate only while still null. UserID becomes the last segment
     * of the service URL in AssociatePartJson.
     */
    private String UserID ,UserName ;
    /**
     * Comes from the intent extras. When DBShedID is null, its first three characters are the
     * client ID and the rest is the shed ID; for example "ABC123" splits into "ABC" and "123".
     */
    public String ScannedWarehouseID;
    /**
     * When this extra is present, the screen runs in "NCR" mode: the part number starts disabled
     * and this value is sent as the shed ID.
     */
    public String DBShedID ;
    /**
     * Set once in onCreate and read by the part-number rules. "DBD" strips a leading P, "PPT" caps
     * the length at 35, and "NCR" locks the part field again after most server replies.
     */
    String ClientID = "";
    /**
     * Holds only the most recently shown alert; each new dialog overwrites it.
     */
    private AlertDialog mDialog ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_association);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setTitle("Amalgam" + " - " + "Association");
        // Keeps the soft keyboard closed when the screen opens, since input is expected mainly
        // from scans.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		try
		{
            // With no network, the check screen opens and this screen finishes, with none of the
            // listeners below attached.
            if (!NetworkAvailable()) {
                Intent terminate = new Intent(this, CheckInternetConnection.class);
                startActivity(terminate);
                finish();
                return;
            }
            clsWarehouse obclsWarehouse = new clsWarehouse();
            if(UserID==null)
                UserID= obclsWarehouse.GetUserID(this);
            if(UserName==null)
                UserName= obclsWarehouse.GetUserName(this);
            TextView mTV_LoginName = (TextView) findViewById(R.id.lblLoginName);
            mTV_LoginName.setText((getResources().getString(R.string.UserDispName) + " " + UserName).toUpperCase());
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                ScannedWarehouseID = extras.getString("ScannedWarehouseID");
                DBShedID = extras.getString("DBShedID");
            }
            // In NCR mode the part number field and its scan icon start disabled and focus moves
            // to the EPC ID. Only a "NODUEIN" reply from the server enables them again.
            if(DBShedID!=null){
                final EditText txtPartNumber = (EditText)findViewById(R.id.txtPartNumber);
                EditText txtEPCID = (EditText)findViewById(R.id.txtEPCID);
                final TextView lblPartNumber = (TextView)findViewById(R.id.lblPartNumber);
                ImageView imgScanPartNumber = (ImageView)findViewById(R.id.imgScanPartNumber);
                txtPartNumber.setEnabled(false);
                txtPartNumber.setHint("");
                txtPartNumber.setBackgroundColor(Color.LTGRAY);
                imgScanPartNumber.setEnabled(false);
                txtEPCID.requestFocus();
            }
            EditText txtAWB = (EditText)findViewById(R.id.txtAWB);
            // ClientID is derived from the first three characters of ScannedWarehouseID,
            // upper-cased, so "abc12" gives "ABC".
            if(DBShedID!=null)
                ClientID = "NCR";
            else
                ClientID = ScannedWarehouseID.substring(0, 3).toUpperCase();
            final EditText txtPartNumber = (EditText)findViewById(R.id.txtPartNumber);
            // For "PPT" clients, typed or pasted part numbers are limited to 35 characters.
            if(ClientID.startsWith("PPT"))
                txtPartNumber.setFilters(new InputFilter[] { new InputFilter.LengthFilter(35) });

            // When the part number field loses focus, a "DBD" client has one leading P or p
            // removed: "P12345" becomes "12345". onActivityResult applies the same rule to scanned
            // part numbers.
            txtPartNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    String PartNumber = txtPartNumber.getText().toString();
                    if(ClientID.equals("DBD"))
                    {
                        if(PartNumber.toUpperCase().startsWith("P"))
                        {
                            PartNumber = PartNumber.substring(1);
                        }
                    }
                    txtPartNumber.setText(PartNumber);
                }
            }
        });
    EditText txtBin = (EditText)findViewById(R.id.txtBin);
    EditText txtEPCID = (EditText)findViewById(R.id.txtEPCID);
    TextView lblWarehouseID = (TextView)findViewById(R.id.lblWarehouseID);
    lblWarehouseID.setText("WAREHOUSE ID : " + ScannedWarehouseID);
    Button btnAssociate = (Button) findViewById(R.id.btnAssociate);
    // Association starts on ACTION_DOWN, so it fires on press rather than release, and returning
    // true consumes the touch. With no network the check screen opens, but unlike in onCreate this
    // screen stays open underneath.
    btnAssociate.setOnTouchListener (new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (!NetworkAvailable()) {
                    Intent terminate = new Intent(AssociationActivity.this, CheckInternetConnection.class);
                    startActivity(terminate);
                    return false;
                }
                AssociatePart(ScannedWarehouseID);
                return true;
            }
            return false;
        }
    });
	Button btnCancel = (Button)findViewById(R.id.btnCancel);
btnCancel.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    });
ImageView imgScanPartNumber  = (ImageView)findViewById(R.id.imgScanPartNumber);
imgScanPartNumber.setOnClickListener(new View.OnClickListener() {
    public void onClick(View v) {
        // Each scan icon records its target field in flag before launching the scanner. The
        // scanned text returns through onActivityResult.
        flag = 1;
        IntentIntegrator integrator = new IntentIntegrator(AssociationActivity.this);
        integrator.initiateScan();
    }
});
ImageView imgScanEPCID  = (ImageView)findViewById(R.id.imgScanEPCID);
imgScanEPCID.setOnClickListener(new View.OnClickListener() {
    public void onClick(View v) {
        flag = 2;
        IntentIntegrator integrator = new IntentIntegrator(AssociationActivity.this);
        integrator.initiateScan();
    }
});
ImageView imgScanAWB = (ImageView)findViewById(R.id.imgScanAWB);
imgScanAWB.setOnClickListener(new View.OnClickListener() {
    public void onClick(View v) {
        flag = 3;
        IntentIntegrator integrator = new IntentIntegrator(AssociationActivity.this);
        integrator.initiateScan();
    }
});
    ImageView imgScanBin = (ImageView)findViewById(R.id.imgScanBin);
    imgScanBin.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
            flag = 4;
            IntentIntegrator integrator = new IntentIntegrator(AssociationActivity.this);
            integrator.initiateScan();
        }
    });
}
catch (Exception ex) {
}
}
/**
 * Uses camera ID 1 for the scan. It leaves flag unchanged, so the result goes to whichever field
 * the last icon tap selected, or to no field when flag is 0.
 */
public void scanBarcodeFrontCamera(View v) {
    IntentIntegrator integrator = new IntentIntegrator(this);
    integrator.setCameraId(1);
    integrator.initiateScan();
}
/**
 * parseActivityResult returns null for requests the scanner did not start, and those pass to
 * super. A scan that returns no contents, such as a cancelled scan, changes nothing, not even
 * flag.
 */
protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    IntentResult scanningResult = IntentIntegrator.parseActivityResult(
            requestCode, resultCode, intent);
    if (scanningResult != null) {
        if (scanningResult.getContents()!= null) {
            final EditText txtPartNumber = (EditText) findViewById(R.id.txtPartNumber);
            final EditText txtEPCID = (EditText) findViewById(R.id.txtEPCID);
            final EditText txtAWB = (EditText) findViewById(R.id.txtAWB);
            final EditText txtBin = (EditText) findViewById(R.id.txtBin);
            // Each branch fills its field and moves focus to the next one, following the form
            // order: part number, then EPC ID, then AWB, then bin.
            if (flag == 1) {
                String PartNumber = scanningResult.getContents();
                if (ClientID.equals("DBD")) {
                    if (PartNumber.toUpperCase().startsWith("P")) {
                        PartNumber = PartNumber.substring(1);
                    }
                }
                txtPartNumber.setText(PartNumber);
                txtEPCID.requestFocus();
            }
            else if (flag == 2){
                txtEPCID.setText(scanningResult.getContents());
                txtAWB.requestFocus();
            }
            else if (flag == 3){
                txtAWB.setText(scanningResult.getContents());
                txtBin.requestFocus();
            }
            else if (flag == 4){
                txtBin.setText(scanningResult.getContents());
                String BinNumber = txtBin.getText().toString().trim();
                // A bin must have 1 to 3 characters after trimming: "A12" passes, while "A123" or
                // "" raises the alert. On OK the field is cleared. The early return skips the
                // reset below, so flag stays at 4.
                if (BinNumber.length() > 3 || BinNumber.length()==0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AssociationActivity.this);
                    builder.setMessage("Bin number should be three charcters.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            txtBin.requestFocus();
                            txtBin.setText("");
                        }
                    });
                    mDialog  = builder.create();
                    mDialog.show();
                    mDialog.setCanceledOnTouchOutside(false);
                    clsWarehouse.Beep(getApplicationContext());
                    return;
                }
            }
            // Clears the scan target and re-applies portrait orientation after the scanner
            // activity returns.
            flag = 0;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
    else {
        super.onActivityResult(requestCode, resultCode, intent);
    }
    }
    /**
     * Validates in a fixed order: bin length, EPC ID too long, EPC ID empty, AWB empty. The first
     * failure shows a dialog, beeps and returns without contacting the server. The part number is
     * not checked here; an empty one is sent as "-".
     */
    protected void AssociatePart(String ScannedWarehouseID) {
        try {
		final EditText txtEPCID =(EditText)  findViewById(R.id.txtEPCID);
        final EditText txtBin =(EditText)  findViewById(R.id.txtBin);
        final EditText txtAWB =(EditText)  findViewById(R.id.txtAWB);
        EditText txtPartNumber =(EditText)  findViewById(R.id.txtPartNumber);
        String EPCID =txtEPCID.getText().toString().trim();
        String BINNumber = txtBin.getText().toString().trim();
        String AWBNumber = txtAWB.getText().toString().trim();
        String PartNumber = txtPartNumber.getText().toString().trim();
        PartNumber = PartNumber.replaceAll(" ", "%20");
        PartNumber = PartNumber.replaceAll("/", "|");
        if (BINNumber.length() > 3 || BINNumber.length()==0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(AssociationActivity.this);
            builder.setMessage("Bin number should be three charcters.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    txtBin.setText("");
                    txtBin.requestFocus();
                }
            });
            mDialog  = builder.create();
            mDialog.show();
            mDialog.setCanceledOnTouchOutside(false);
            clsWarehouse.Beep(getApplicationContext());
            return;
        }
        // Together with the empty check below, this accepts EPC IDs of 1 to 12 characters. A
        // 13-character ID is rejected here and its field is cleared.
        if (EPCID.length() > 12) {
            AlertDialog.Builder builder = new AlertDialog.Builder(AssociationActivity.this);
            builder.setMessage("Invalid EPC ID.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    txtEPCID.setText("");
                    txtEPCID.requestFocus();
                }
            });
            mDialog  = builder.create();
            mDialog.show();
            mDialog.setCanceledOnTouchOutside(false);
            clsWarehouse.Beep(getApplicationContext());
            return;
        }
        if (EPCID.length() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(AssociationActivity.this);
            builder.setMessage("Scan EPC ID.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    txtEPCID.requestFocus();
                }
            });
            mDialog  = builder.create();
            mDialog.show();
            mDialog.setCanceledOnTouchOutside(false);
            clsWarehouse.Beep(getApplicationContext());
            return;
        }

        if (AWBNumber.length() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(AssociationActivity.this);
            builder.setMessage("Scan AWB").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    txtAWB.requestFocus();
                }
            });
            mDialog  = builder.create();
            mDialog.show();
            mDialog.setCanceledOnTouchOutside(false);
            clsWarehouse.Beep(getApplicationContext());
            return;
        }
        final Button btnAssociate = (Button) findViewById(R.id.btnAssociate);
        final Button btnCancel = (Button) findViewById(R.id.btnCancel);
        // Hiding both buttons blocks a second submission and leaving the screen while the request
        // runs. Each branch of Connection's result handler makes them visible again; for "NODUEIN"
        // and "PARTNUMBERNOTVALID" this happens only after OK is tapped.
        btnAssociate.setVisibility(View.INVISIBLE);
        btnCancel.setVisibility(View.INVISIBLE);
        Connection task = new Connection();
        task.execute();
		}
		catch(Exception ex)
        {
            // Any exception thrown before the task starts brings back the buttons and shows the
            // exception text.
            Button btnAssociate = (Button) findViewById(R.id.btnAssociate);
            Button btnCancel = (Button) findViewById(R.id.btnCancel);
            btnAssociate.setVisibility(View.VISIBLE);
            btnCancel.setVisibility(View.VISIBLE);
            AlertDialog.Builder builder = new AlertDialog.Builder(AssociationActivity.this);
            builder.setMessage("Application Error : " + ex.toString()).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) { }
            });
            mDialog  = builder.create();
            mDialog.show();
            mDialog.setCanceledOnTouchOutside(false);
            clsWarehouse.Beep(getApplicationContext());
		}
        }
    /**
     * Runs the HTTP call in doInBackground and then posts the status to the main looper, because
     * the views and dialogs may only be changed on the UI thread. The task takes no parameters and
     * returns null.
     */
    private class Connection extends AsyncTask {
        protected Object doInBackground(Object... params) {
            try {
                final String ErrorMessage = AssociatePartJson();
                new Handler(getApplicationContext().getMainLooper()).post(new Runnable() {
                public void run() {
                    EditText txtEPCID =(EditText)  findViewById(R.id.txtEPCID);
                    EditText txtBin =(EditText)  findViewById(R.id.txtBin);
                    EditText txtAWB =(EditText)  findViewById(R.id.txtAWB);
                    final EditText txtPartNumber =(EditText)  findViewById(R.id.txtPartNumber);
                    final ImageView imgPartNumber = (ImageView)findViewById(R.id.imgScanPartNumber);
                    final Button btnAssociate = (Button) findViewById(R.id.btnAssociate);
                    final Button btnCancel = (Button) findViewById(R.id.btnCancel);
                    // Success clears all four fields, locks the part number again in NCR mode,
                    // restores the buttons and confirms with a dialog.
                    if(ErrorMessage.equals("SUCCESS")){
                        txtPartNumber.setText("");
                        txtAWB.setText("");
                        txtBin.setText("");
                        txtEPCID.setText("");
                        if (ClientID.equals("NCR")){
                            txtPartNumber.setEnabled(false);
                            txtPartNumber.setBackgroundResource(R.drawable.edittextstyle2css);
                            imgPartNumber.setEnabled(false);
                        }
                        btnAssociate.setVisibility(View.VISIBLE);
                        btnCancel.setVisibility(View.VISIBLE);
                        AlertDialog.Builder builder = new AlertDialog.Builder(AssociationActivity.this);
                        builder.setMessage("Part associated successfully.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) { }
                        });
                        mDialog  = builder.create();
                        mDialog.show();
                        mDialog.setCanceledOnTouchOutside(false);
                        clsWarehouse.Beep(getApplicationContext());
                    } else if (ErrorMessage.equals("NODUEIN")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(AssociationActivity.this);
                        builder.setMessage("Please scan/enter the part number for this EPCID.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                btnAssociate.setVisibility(View.VISIBLE);
                                btnCancel.setVisibility(View.VISIBLE);
                                txtPartNumber.setEnabled(true);
                                txtPartNumber.setBackgroundResource(R.drawable.edittextstyle1css);
                                imgPartNumber.setEnabled(true);
                                txtPartNumber.requestFocus();
                            }
                        });
                        mDialog  = builder.create();
                        mDialog.show();
                        mDialog.setCanceledOnTouchOutside(false);
                        clsWarehouse.Beep(getApplicationContext());
                    } else if (ErrorMessage.equals("PARTNUMBERNOTVALID")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(AssociationActivity.this);
                        builder.setMessage("Invalid Part number. Please enter the correct one.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                btnAssociate.setVisibility(View.VISIBLE);
                                btnCancel.setVisibility(View.VISIBLE);
                                txtPartNumber.requestFocus();
                            }
                        });
                        mDialog  = builder.create();
                        mDialog.show();
                        mDialog.setCanceledOnTouchOutside(false);
                        clsWarehouse.Beep(getApplicationContext());
                    } else {
                        // Any other status is shown as the message. This includes "" from a
                        // non-200 response and exception text. The fields are cleared unless the
                        // message starts with "INVALID" in any letter case, so a reply such as
                        // "Invalid bin" keeps the input for correction.
                        if (!ErrorMessage.toUpperCase().startsWith("INVALID")) {
                            txtPartNumber.setText("");
                            txtAWB.setText("");
                            txtBin.setText("");
                            txtEPCID.setText("");
                        }
                        if(ClientID.equals("NCR")){
                            txtPartNumber.setEnabled(false);
                            txtPartNumber.setBackgroundResource(R.drawable.edittextstyle2css);
                            imgPartNumber.setEnabled(false);
                        }
                        btnAssociate.setVisibility(View.VISIBLE);
                        btnCancel.setVisibility(View.VISIBLE);
                        AlertDialog.Builder builder = new AlertDialog.Builder(AssociationActivity.this);
                        builder.setMessage(ErrorMessage).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) { }
                        });
                        mDialog  = builder.create();
                        mDialog.show();
                        mDialog.setCanceledOnTouchOutside(false);
                        clsWarehouse.Beep(getApplicationContext());
                    }
                }
            });
            } catch (Exception e) { }
            return null;
        }
    }
    /**
     * Returns the server's Status string on HTTP 200. It returns "" on any other status code, and
     * the exception message (or its name when it has none) if building, sending or parsing fails. The caller treats everything
     * except "SUCCESS", "NODUEIN" and "PARTNUMBERNOTVALID" as text to show the user.
     */
    private String AssociatePartJson() {
        // Stays "" when the response code is anything other than 200.
        String res = "";
        try {
            String json = "";
            String UserUrl = getResources().getString(R.string.url_andriod_service);
            String Shedid;
            String Clientid;
            // In NCR mode, DBShedID is the shed and the client is "NCR". Otherwise "ABC123" gives
            // client "ABC" and shed "123"; unlike ClientID in onCreate, this client value is not
            // upper-cased.
            if(DBShedID!=null){
                Clientid = "NCR";
                Shedid = DBShedID;
            } else {
                Clientid = ScannedWarehouseID.substring(0, 3);
                Shedid = ScannedWarehouseID.substring(3);
            }
            EditText txtEPCID =(EditText)  findViewById(R.id.txtEPCID);
            EditText txtBin =(EditText)  findViewById(R.id.txtBin);
            EditText txtAWB =(EditText)  findViewById(R.id.txtAWB);
            EditText txtPartNumber =(EditText)  findViewById(R.id.txtPartNumber);
            String EPCID =txtEPCID.getText().toString().trim();
            // The bin is upper-cased, and all spaces are removed from the AWB, so "123 456"
            // becomes "123456". An empty AWB or part number is sent as "-".
            String BINNumber = txtBin.getText().toString().trim().toUpperCase();
            String AWBNumber = txtAWB.getText().toString().trim().replace(" ", "");
            String PartNumber = txtPartNumber.getText().toString().trim();
            if(AWBNumber.length()==0)
                AWBNumber = "-";

            if(PartNumber.length()==0)
                PartNumber = "-";

            // Builds {"assocaionpartinfo":{"shedid","partnumber","epcid","binlocation","awb"}}
            // with the key names exactly as written here.
            JSONStringer jsonStr = new JSONStringer().object().key("assocaionpartinfo")
                    .object()
                    .key("shedid").value(Shedid)
                    .key("partnumber").value(PartNumber)
                    .key("epcid").value(EPCID)
                    .key("binlocation").value(BINNumber)
                    .key("awb").value(AWBNumber)
                    .endObject()
                    .endObject();
            json = jsonStr.toString();
            int RESPONSE_CODE = 0;
            String Service = "SaveAssociationInfo";
            BufferedReader in = null;
            // Client and user go into the path, not the body. For example, base URL +
            // "/SaveAssociationInfo/ABC/" + UserID.
            String url = UserUrl + "/" + Service + "/" + Clientid + "/" + UserID;
            URL call = new URL(url + "");
            HttpURLConnection conn = (HttpURLConnection) call.openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            // Content-Length is counted from getBytes() in the default charset. The
            // OutputStreamWriter also writes in the default charset, so the header matches the
            // bytes sent.
            conn.setRequestProperty("Content-Length", "" + Integer.toString(json.getBytes().length));
            conn.setUseCaches(false);
            // On a connect or read timeout after 10 seconds, the exception message becomes the
            // returned status and is shown to the user.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.connect();
            OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
            out.write(json);
            out.close();
            RESPONSE_CODE = conn.getResponseCode();
            Log.d("TRAFFIC", "StatusCode: " + RESPONSE_CODE);
            if (RESPONSE_CODE == 200) {
                in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                // Reads only the first line of the body as the whole JSON reply, expected in the
                // form {"SaveAssociationInfoResult":[{"Status":...}]}. Only the first array
                // element's Status is used.
                json = in.readLine();
                JSONObject tempObj = new JSONObject(json);
                JSONArray ja = tempObj.getJSONArray("SaveAssociationInfoResult");
                JSONObject jo = (JSONObject) ja.get(0);
                res = jo.getString("Status");
                return res;
            }
        }
        catch(Exception ex) {
            // Some exceptions have no message, so the class name and details from toString are
            // used; res therefore never ends up null.
            res =  ex.getMessage() != null ? ex.getMessage() : ex.toString();
        }
        return res;
    }
    /**
     * True only when an active network reports itself connected. It does not check that the
     * service URL can be reached.
     */
    private boolean NetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    @Override
    public void onBackPressed() {
        // Back finishes the screen directly, the same way the Cancel button does.
        finish();
    }
}
