/*
 * Asks for a bin code, typed or scanned with the ZXing IntentIntegrator, and passes it on to an
 * inventory screen. ValidateBin is the one gate, run from Continue and whenever the bin field
 * loses focus. A code of at least three characters goes, uppercased, to InventoryReturnsActivity
 * when an NTSPARTS extra came in, and to InventoryActivity otherwise. An icon is made visible when
 * the app-private MISSINGINVENTORY.txt holds text, and tapping it shows that text. The warehouse
 * ID, DBShedID and NTSPARTS arrive as intent extras and are forwarded unchanged.
 */
package com.wa.amalgam;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ScanBinActivity extends AppCompatActivity {

    private String UserName;
    private String UserID;
    public String ScannedWarehouseID;
    public String DBShedID;
    /**
     * Part count from ReturnsMenuActivity, as a string. Only its presence matters here: any
     * non-null value selects the returns inventory screen, and it is forwarded as is.
     */
    public String NTSPARTS;
    private AlertDialog mDialog;
    /**
     * Contents of MISSINGINVENTORY.txt, read once in onCreate. When it is empty the icon is not
     * made visible and taps on it do nothing.
     */
    String strMissingInventory="";
    ImageView imgMissingInv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_bin);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Without a network the check screen opens and the rest of setup is skipped, so no
        // listeners, labels or extras are set on this screen.
        if (!NetworkAvailable()) {
            Intent checkInternet = new Intent(ScanBinActivity.this, CheckInternetConnection.class);
            startActivity(checkInternet);
            return;
        }
        setTitle("Amalgam - Scan bin");
        clsWarehouse clswarehouse = new clsWarehouse();
        if (UserID == null) {
            UserID = clswarehouse.GetUserID(ScanBinActivity.this);
        }

        if (UserName == null) {
            UserName = clswarehouse.GetUserName(ScanBinActivity.this);
        }

        String name = getResources().getString(R.string.UserDispName) + " " + UserName;
        TextView lblLoginName = (TextView) findViewById(R.id.lblLoginName);
        lblLoginName.setText(name.toUpperCase());

        imgMissingInv = (ImageView) findViewById(R.id.imgMissingInv);
        strMissingInventory = readAllLinesFromFile("MISSINGINVENTORY.txt");
        if (!strMissingInventory.equals("")) {
            imgMissingInv.setVisibility(View.VISIBLE);
        }
        imgMissingInv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!strMissingInventory.equals("")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(ScanBinActivity.this, android.R.style.Theme_DeviceDefault_Light));
                    builder.setMessage(strMissingInventory)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });
                    mDialog = builder.create();
                    mDialog.show();
                    // Touching outside closes this info dialog; the OK handler needs no code
                    // because the button dismisses the dialog by itself.
                    mDialog.setCanceledOnTouchOutside(true);
                }
            }
        });
        
        ImageView scanBin = (ImageView) findViewById(R.id.imgScanBin);
        scanBin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The scan result comes back through onActivityResult, which fills the bin field.
                new IntentIntegrator(ScanBinActivity.this).initiateScan();

            }
        });

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            ScannedWarehouseID = extras.getString("ScannedWarehouseID");
            DBShedID = extras.getString("DBShedID");
            NTSPARTS = extras.getString("NTSPARTS");
        }
        TextView lblWarehouseID = (TextView) findViewById(R.id.lblWarehouseID);
        lblWarehouseID.setText("WAREHOUSE ID : " + ScannedWarehouseID);

        Button btnWarehouseCancel = (Button) findViewById(R.id.btnCancel);
        btnWarehouseCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        Button btnContinue = (Button) findViewById(R.id.btnContinue);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ValidateBin();
            }
        });

        EditText txtBin = (EditText) findViewById(R.id.txtBin);
        // Losing focus also validates, so leaving the field with a short code brings up the
        // warning without pressing Continue.
        txtBin.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    ValidateBin();
                }
            }
        });
    }

    /**
     * Joins every line with "\n" and trims the result, so blank lines at either end vanish; a
     * missing or unreadable file gives "".
     */
    private String readAllLinesFromFile(String fileName) {
        String line;
        String vReturn = "";
        try {
            File vFile = new File(getFilesDir(), fileName);
            if (!vFile.exists())
                return "";

            InputStream inputStream = openFileInput(fileName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            while ((line = reader.readLine()) != null) {
                vReturn = vReturn + line + "\n";
            }
            reader.close();
        } catch (IOException e) {
            vReturn = "";
        }
        return vReturn.trim();
    }

    private void ValidateBin() {
        EditText txtBin = (EditText) findViewById(R.id.txtBin);
        String bin = txtBin.getText().toString().trim();
        // Rejects fewer than three characters after trimming; longer codes pass. For example " A1
        // " trims to "A1", length 2, and is rejected.
        if (bin.length() < 3) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ScanBinActivity.this);
            builder.setMessage("Bin number should be three charcters.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            final EditText txtBin = (EditText) findViewById(R.id.txtBin);
                            txtBin.setText("");
                            // Posted so that focus is requested after the click handler has
                            // returned.
                            txtBin.post(new Runnable() {
                                @Override
                                public void run() {
                                    txtBin.requestFocus();
                                }
                            });
                        }
                    });
            mDialog = builder.create();
            mDialog.show();
            mDialog.setCanceledOnTouchOutside(false);
            clsWarehouse.Beep(getApplicationContext());
            return;
        }
        // Only a non-null NTSPARTS picks the returns path. The bin is uppercased on both paths,
        // and this screen finishes so that Back does not return to it.
        if (NTSPARTS != null) {
            Intent NTSInventory = new Intent(ScanBinActivity.this, InventoryReturnsActivity.class);
            NTSInventory.putExtra("ScannedBin", bin.toUpperCase());
            NTSInventory.putExtra("ScannedWarehouseID", ScannedWarehouseID);
            NTSInventory.putExtra("DBShedID", DBShedID);
            NTSInventory.putExtra("NTSPARTS", NTSPARTS);
            startActivity(NTSInventory);
            finish();
        }
        else {
            Intent intInventory = new Intent(ScanBinActivity.this, InventoryActivity.class);
            intInventory.putExtra("ScannedBin", bin.toUpperCase());
            intInventory.putExtra("ScannedWarehouseID", ScannedWarehouseID);
            intInventory.putExtra("DBShedID", DBShedID);
            startActivity(intInventory);
            finish();
        }
    }
    
    @Override
    public void onBackPressed(){
        finish();
    } 

    public void scanBarcodeFrontCamera(View v) {
        IntentIntegrator integrator = new IntentIntegrator(this);
        // Asks the scanner to use camera index 1.
        integrator.setCameraId(1);
        integrator.initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult gives null for results that did not come from the scanner, and those
        // go to the superclass. A cancelled scan has null contents and leaves the field as it was.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanResult != null) {
            if (scanResult.getContents() != null) {
                EditText txtBin = (EditText) findViewById(R.id.txtBin);
                txtBin.setText(scanResult.getContents());
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Only checks for a connected network; no request is made.
     */
    private boolean NetworkAvailable() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
