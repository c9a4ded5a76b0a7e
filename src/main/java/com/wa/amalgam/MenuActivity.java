/*
 * Shows the warehouse menu for a scanned warehouse and sends each button to the next screen,
 * passing the ScannedWarehouseID and DBShedID extras along. The user ID and name come from
 * clsWarehouse, and the client-user flag comes from the first line of clientuser.log. That flag,
 * the three-letter client prefix of the warehouse ID and whether DBShedID is present together
 * decide which buttons show, how they are labelled and which association screen opens. Logout
 * clears the sign-in files and returns to MainActivity, Cancel finishes this screen, and the back
 * key does nothing.
 */
package com.wa.amalgam;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

@SuppressWarnings("unused")
public class MenuActivity extends AppCompatActivity {

    /**
     * Display values read from clsWarehouse in onCreate for the header label.
     */
    private String UserName;
    private String UserID;
    /**
     * Both extras arrive with the intent and are forwarded unchanged to every screen opened from
     * here. DBShedID is null when the intent does not carry it.
     */
    public String DBShedID;
    public String ScannedWarehouseID;
    /**
     * First three characters of ScannedWarehouseID, uppercased, used to pick client-specific
     * screens.
     */
    private String ClientID;
    /**
     * True when clientuser.log starts with "True". It hides Move and Inventory and relabels the
     * association button.
     */
    boolean IsClientUser = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("Amalgam - Menu");
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        clsWarehouse warehouse = new clsWarehouse();
        // Fields are null on a fresh instance, so these always load the user details from
        // clsWarehouse.
        if (UserID == null) {
            UserID = warehouse.GetUserID(MenuActivity.this);
        }
        if (UserName == null) {
            UserName = warehouse.GetUserName(MenuActivity.this);
        }
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            ScannedWarehouseID = extras.getString("ScannedWarehouseID");
            // The warehouse ID must hold at least three characters, because substring(0, 3) throws
            // otherwise; for example, "alr0042" gives ClientID "ALR".
            ClientID = ScannedWarehouseID.substring(0, 3).toUpperCase();
            DBShedID = extras.getString("DBShedID");
        }
        ((TextView) findViewById(R.id.lblLoginName)).setText((getResources().getString(R.string.UserDispName) + " " + UserName).toUpperCase());
        ((TextView) findViewById(R.id.lblWarehouseID)).setText("WAREHOUSE ID : " + ScannedWarehouseID);

        String strClientUser = readFromFile("clientuser.log");
        if (strClientUser.startsWith("True")) {
            IsClientUser = true;
        }
        // A present DBShedID selects the Returns button, otherwise the Move button; only the
        // chosen one is made visible here.
        if (DBShedID != null) {
            Button btn = (Button) findViewById(R.id.btnReturns);
            btn.setVisibility(View.VISIBLE);
            btn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The listener reacts on ACTION_DOWN, so the screen opens as soon as the
                    // finger lands, and returning true consumes the rest of that gesture.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        Intent intent = new Intent(MenuActivity.this, ReturnsMenuActivity.class);
                        intent.putExtra("ScannedWarehouseID", ScannedWarehouseID);
                        intent.putExtra("DBShedID", DBShedID);
                        startActivity(intent);
                        return true;
                    }
                    return false;
                }//touch
            });
        } else {
            Button btn = (Button) findViewById(R.id.btnMove);
            btn.setVisibility(View.VISIBLE);
            btn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        Intent intent = new Intent(MenuActivity.this, MoveWHMenuActivity.class);
                        intent.putExtra("ScannedWarehouseID", ScannedWarehouseID);
                        intent.putExtra("DBShedID", DBShedID);
                        startActivity(intent);
                        return true;
                    }
                    return false;
                }//touch
            });
            // After its listener is set, Move is hidden again for CCM warehouses and for client
            // users.
            if ((ClientID.equals("CCM") == true) || (IsClientUser == true)) {
                btn.setVisibility(View.GONE);
            }
        }
        // This runs after the Returns/Move choice. For a warehouse ID starting with "DBD" in any
        // case, the Returns button is shown, relabelled "Update Bin", and its earlier listener is
        // replaced, since a view keeps only one touch listener. For example, "dbd7" with DBShedID
        // set opens UpdateBinActivity, not ReturnsMenuActivity.
        if (ScannedWarehouseID.toUpperCase().startsWith("DBD")) {
            Button btn = (Button) findViewById(R.id.btnReturns);
            btn.setVisibility(View.VISIBLE);
            btn.setText("Update Bin");
            btn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        Intent intent = new Intent(MenuActivity.this, UpdateBinActivity.class);
                        intent.putExtra("ScannedWarehouseID", ScannedWarehouseID);
                        intent.putExtra("DBShedID", DBShedID);
                        startActivity(intent);
                        return true;
                    }
                    return false;
                }//touch
            });
        }
        ImageView imgLogout = (ImageView) findViewById(R.id.imgLogout);
        imgLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout needs the network, so without it CheckInternetConnection opens and
                // nothing is deleted.
                if (!NetworkAvailable()) {
                    Intent iInternet = new Intent(MenuActivity.this, CheckInternetConnection.class);
                    startActivity(iInternet);
                    return;
                }
                clsWarehouse warehouse = new clsWarehouse();
                warehouse.Logout(v.getContext());

                // Deleting UserName.txt makes MainActivity show the sign-in form on its next start
                // instead of jumping to HomeActivity. The client-user flag file read above is
                // removed with the others.
                File file = new File(getFilesDir(), "UserName.txt");
                if (file.exists()) {
                    file.delete();
                }
                file = new File(getFilesDir(), "system.log");
                if (file.exists() == true) {
                    file.delete();
                }
                file = new File(getFilesDir(), "mkuser.log");
                if (file.exists() == true) {
                    file.delete();
                }
                file = new File(getFilesDir(), "clientuser.log");
                if (file.exists() == true) {
                    file.delete();
                }
                file = new File(getFilesDir(), "NOKEMK.log");
                if (file.exists() == true) {
                    file.delete();
                }
                //Move to main activity now.
                Intent intent = new Intent(MenuActivity.this, MainActivity.class);
                // CLEAR_TOP closes any activities above an existing MainActivity in the task; this
                // menu finishes itself either way.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }//onclick
        });
        Button btn = (Button) findViewById(R.id.btnAssociation);
        if (IsClientUser == true) {
            btn.setText("Association / Re-Association");
        }
        btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Client prefixes are tested before the client-user flag, so a client user at
                    // an "ALR" warehouse still gets ALRAssociationActivity. Only unmatched
                    // prefixes fall through to the customer or general association screen.
                    if (ClientID.equals("ALR")) {
                        Intent intent = new Intent(MenuActivity.this, ALRAssociationActivity.class);
                        intent.putExtra("ScannedWarehouseID", ScannedWarehouseID);
                        intent.putExtra("DBShedID", DBShedID);
                        startActivity(intent);
                        return true;
                    } else if (ClientID.equals("AKD")) {
                        Intent intent = new Intent(MenuActivity.this, AKDAssociationActivity.class);
                        intent.putExtra("ScannedWarehouseID", ScannedWarehouseID);
                        intent.putExtra("DBShedID", DBShedID);
                        startActivity(intent);
                        return true;
                    } else if (ClientID.equals("BLB")) {
                        Intent intent = new Intent(MenuActivity.this, BLBAssociationActivity.class);
                        intent.putExtra("ScannedWarehouseID", ScannedWarehouseID);
                        intent.putExtra("DBShedID", DBShedID);
                        startActivity(intent);
                        return true;
                    } else if (ClientID.equals("CCM")) {
                        Intent intent = new Intent(MenuActivity.this, CCMAssociationActivity.class);
                        intent.putExtra("ScannedWarehouseID", ScannedWarehouseID);
                        intent.putExtra("DBShedID", DBShedID);
                        startActivity(intent);
                        return true;
                    } else if (IsClientUser == true) {
                        Intent intent = new Intent(MenuActivity.this, CustomerAssociationActivity.class);
                        intent.putExtra("ScannedWarehouseID", ScannedWarehouseID);
                        intent.putExtra("DBShedID", DBShedID);
                        startActivity(intent);
                        return true;
                    } else {
                        Intent intent = new Intent(MenuActivity.this, AssociationActivity.class);
                        intent.putExtra("ScannedWarehouseID", ScannedWarehouseID);
                        intent.putExtra("DBShedID", DBShedID);
                        startActivity(intent);
                        return true;
                    }
                }//action down
                return false;
            }//touch
        });
        Button btnInventory = (Button) findViewById(R.id.btnInventory);
        btnInventory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MenuActivity.this, ScanBinActivity.class);
                intent.putExtra("ScannedWarehouseID", ScannedWarehouseID);
                intent.putExtra("DBShedID", DBShedID);
                startActivity(intent);
            }//onclick
        });
        // Inventory uses a click listener rather than a touch listener and is hidden for client
        // users.
        if (IsClientUser == true) {
            btnInventory.setVisibility(View.GONE);
        }
        Button btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel removes MISSINGINVENTORY.txt, if present, before closing the menu.
                File file = new File(getFilesDir(), "MISSINGINVENTORY.txt");
                if (file.exists()) {
                    file.delete();
                }
                finish();
            }
        });
    }

    private boolean NetworkAvailable() {
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Returns the first line of a file in app-private storage, or "" when the file is missing or
     * reading fails.
     */
    private String readFromFile(String Filename) {
        try {
            File file = new File(getFilesDir(), Filename);
            if (file.exists() == false) {
                return "";
            }
            InputStreamReader inputStreamReader = new InputStreamReader(openFileInput(Filename));
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String line = bufferedReader.readLine();
            bufferedReader.close();
            return line;
        } catch (IOException e) {
            return "";
        }
    }
    /**
     * Empty override: the back key is ignored, so the menu is left only through Cancel or logout.
     */
    @Override
    public void onBackPressed() {
    }
}
