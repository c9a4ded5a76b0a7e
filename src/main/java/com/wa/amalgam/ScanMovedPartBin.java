/*
 * Takes a bin code, typed or scanned with ZXing, and opens AssociateMovedPartsActivity with it and
 * the warehouse and DBShedID extras. ValidateBin runs from Continue and when the bin field loses
 * focus. It rejects codes shorter than three characters with a warning that clears the field and
 * focuses it again. The screen finishes whenever it hands off, so it is not left on the back
 * stack.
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
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class ScanMovedPartBin extends AppCompatActivity {

    private String UserName;
    private String UserID;
    /**
     * ScannedWarehouseID is shown in the header; both values come from the launching intent and
     * are forwarded to the next screen.
     */
    public String ScannedWarehouseID;
    public String DBShedID;
    private AlertDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_moved_part_bin);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Without a network the check screen opens and setup stops here. This activity is
        // finished, so no screen without listeners stays underneath.
        if (!NetworkAvailable()) {
            Intent checkInternet = new Intent(ScanMovedPartBin.this, CheckInternetConnection.class);
            startActivity(checkInternet);
            finish();
            return;
        }
        setTitle("Amalgam - Scan bin");
        clsWarehouse clswarehouse = new clsWarehouse();
        if (UserID == null) {
            UserID = clswarehouse.GetUserID(ScanMovedPartBin.this);
        }

        if (UserName == null) {
            UserName = clswarehouse.GetUserName(ScanMovedPartBin.this);
        }

        String name = getResources().getString(R.string.UserDispName) + " " + UserName;
        TextView lblLoginName = (TextView) findViewById(R.id.lblLoginName);
        lblLoginName.setText(name.toUpperCase());

        ImageView scanBin = (ImageView) findViewById(R.id.imgScanBin);
        scanBin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The result returns through onActivityResult, which puts it in the bin field.
                new IntentIntegrator(ScanMovedPartBin.this).initiateScan();

            }
        });

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            ScannedWarehouseID = extras.getString("ScannedWarehouseID");
            DBShedID = extras.getString("DBShedID");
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
        // Validation also runs when the field loses focus, so a short code brings up the warning
        // even without Continue.
        txtBin.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    ValidateBin();
                }
            }
        });
    }

    private void ValidateBin() {
        EditText txtBin = (EditText) findViewById(R.id.txtBin);
        String bin = txtBin.getText().toString().trim();
        // Codes under three characters after trimming are rejected; anything longer passes, for
        // example " B12 " trims to "B12" and is accepted.
        if (bin.length() < 3) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ScanMovedPartBin.this);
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
        // Unlike ScanBinActivity, this passes the bin as typed, without uppercasing.
        Intent intAssociateParts = new Intent(ScanMovedPartBin.this, AssociateMovedPartsActivity.class);
        intAssociateParts.putExtra("ScannedBin", bin);
        intAssociateParts.putExtra("ScannedWarehouseID", ScannedWarehouseID);
        intAssociateParts.putExtra("DBShedID", DBShedID);
        startActivity(intAssociateParts);
        finish();
    }
    
    @Override
    public void onBackPressed(){
        finish();
    }

    /**
     * Asks the scanner to use camera index 1.
     */
    public void scanBarcodeFrontCamera(View v) {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setCameraId(1);
        integrator.initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that did not come from the scanner give null here and go to the superclass; a
        // cancelled scan has null contents and changes nothing.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanResult != null) {
            if(scanResult.getContents() != null) {
                EditText txtBin = (EditText) findViewById(R.id.txtBin);
                txtBin.setText(scanResult.getContents());
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Only tests for a connected network; no request reaches the service.
     */
    private boolean NetworkAvailable() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
