/*
 * Shows the relocate submenu for the warehouse passed in the intent. One button opens
 * ScanMovePartsActivity to scan parts and another opens ScanMovedPartBin, and both receive the
 * same ScannedWarehouseID and DBShedID extras. The screen refuses to open without a network
 * connection, and its Back button simply finishes.
 */
package com.wa.amalgam;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class MoveWHMenuActivity extends AppCompatActivity {

    private String UserName;
    private String UserID;
    public String DBShedID;
    public String ScannedWarehouseID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_move_whmenu);
        setTitle("Amalgam - Relocate Menu");
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Checked before anything else: without a network the check screen opens and this activity
        // finishes, so it is not left beneath it.
        if (NetworkAvailable() == false) {
            startActivity(new Intent(MoveWHMenuActivity.this, CheckInternetConnection.class));
            finish();
            return;
        }
        clsWarehouse objWarehouse = new clsWarehouse();
        // Fields are null on a fresh instance, so these always load the user details from
        // clsWarehouse.
        if (UserID == null) {
            UserID = objWarehouse.GetUserID(MoveWHMenuActivity.this);
        }
        if (UserName == null) {
            UserName = objWarehouse.GetUserName(MoveWHMenuActivity.this);
        }
        // When the intent has no extras, the header shows "WAREHOUSE ID : null" and null values
        // are forwarded to both screens.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            ScannedWarehouseID = extras.getString("ScannedWarehouseID");
            DBShedID = extras.getString("DBShedID");
        }
        ((TextView) findViewById(R.id.lblLoginName)).setText((getResources().getString(R.string.UserDispName) + " " + UserName).toUpperCase());
        ((TextView) findViewById(R.id.lblWarehouseID)).setText("WAREHOUSE ID : " + ScannedWarehouseID);
        Button btn = (Button) findViewById(R.id.btnScanParts);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MoveWHMenuActivity.this, ScanMovePartsActivity.class);
                intent.putExtra("ScannedWarehouseID", ScannedWarehouseID);
                intent.putExtra("DBShedID", DBShedID);
                startActivity(intent);
            }//onclick
        });
        btn = (Button) findViewById(R.id.btnAssociate);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MoveWHMenuActivity.this, ScanMovedPartBin.class);
                intent.putExtra("ScannedWarehouseID", ScannedWarehouseID);
                intent.putExtra("DBShedID", DBShedID);
                startActivity(intent);
            }//onclick
        });
        btn = (Button) findViewById(R.id.btnBack);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing returns to the screen that opened this menu.
                finish();
            }
        });
    }//oncreate

    private boolean NetworkAvailable() {
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

}//class
