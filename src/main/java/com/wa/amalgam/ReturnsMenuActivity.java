/*
 * Shows how many return parts are cached for a warehouse and lets the user start either bin-by-bin
 * inventory returns or regular returns. On creation it reads three single-line cache files keyed
 * by DBShedID. If a parts list is already cached, the user chooses between reusing it and
 * downloading a new one, with a second confirmation when saved inventory or returns data exist. A
 * download goes through GetReturns, which checks the service and then starts an AsyncTask that
 * calls GetReturnParts off the main thread and posts the outcome back. The jsonArray and
 * totalCount fields carry that outcome from the worker to the UI code and on to the next screen.
 */
package com.wa.amalgam;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReturnsMenuActivity extends AppCompatActivity {

    /**
     * Both are filled in onCreate from clsWarehouse, only while still null; UserName goes into the
     * login label.
     */
    private String UserName;
    private String UserID;
    /**
     * Comes from the launching intent's extras; it is shown in the header, forwarded to the next
     * screen and used as the last path segment of the download URL.
     */
    public String ScannedWarehouseID;
    /**
     * Also comes from the extras and is part of every cache file name, so each value has its own
     * cache; a null value is concatenated as the text "null". When set, it replaces the shed and
     * site parsed from ScannedWarehouseID in the download URL.
     */
    public String DBShedID;
    /**
     * mDialog is the first cache prompt; mDialog1 holds whichever second dialog is current, either
     * the saved-data prompt or the result message, and its handlers cancel that one.
     */
    private AlertDialog mDialog1;
    private AlertDialog mDialog;
    TextView lblTotalPartsVal;
    ProgressDialog pd;
    /**
     * Null until GetReturnParts parses a response, and set back to null when it fails; GetReturns
     * starts a download only while it is null, and the result dialog treats null as a failed
     * download.
     */
    JSONArray jsonArray;
    /**
     * Number of return parts: set from the cache by SetExistingCount or raised by one per
     * downloaded entry, shown in lblTotalPartsVal and passed on as the NTSPARTS extra.
     */
    int totalCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_returns_menu);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setTitle("Amalgam - Returns Menu");
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        pd = new ProgressDialog(this);
        lblTotalPartsVal = (TextView) findViewById(R.id.lblTotalPartsVal);
        clsWarehouse clswarehouse = new clsWarehouse();
        if (UserID == null) {
            UserID = clswarehouse.GetUserID(ReturnsMenuActivity.this);
        }

        if (UserName == null) {
            UserName = clswarehouse.GetUserName(ReturnsMenuActivity.this);
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            ScannedWarehouseID = extras.getString("ScannedWarehouseID");
            DBShedID = extras.getString("DBShedID");
        }

        String name = getResources().getString(R.string.UserDispName) + " " + UserName;
        TextView lblLoginName = (TextView) findViewById(R.id.lblLoginName);
        lblLoginName.setText(name.toUpperCase());

        TextView lblWarehouseID = (TextView) findViewById(R.id.lblWarehouseID);
        lblWarehouseID.setText("WAREHOUSE ID : " + ScannedWarehouseID);

        Button btnWarehouseCancel = (Button) findViewById(R.id.btnCancel);
        btnWarehouseCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        Button btnInventoryReturns = (Button) findViewById(R.id.btnInventoryReturns);
        btnInventoryReturns.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The count is always sent, even as "0"; a non-null NTSPARTS is what sends
                // ScanBinActivity to the returns inventory screen. Finishing keeps this screen off
                // the back stack.
                Intent intNTSInventory = new Intent(ReturnsMenuActivity.this, ScanBinActivity.class);
                intNTSInventory.putExtra("ScannedWarehouseID", ScannedWarehouseID);
                intNTSInventory.putExtra("DBShedID", DBShedID);
                intNTSInventory.putExtra("NTSPARTS", String.valueOf(totalCount));
                startActivity(intNTSInventory);
                finish();
            }
        });
        Button btnRegularReturns = (Button) findViewById(R.id.btnRegularReturns);
        btnRegularReturns.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Regular returns take no part count, so NTSPARTS is left out and ScanBinActivity
                // is not involved.
                Intent intReturns = new Intent(ReturnsMenuActivity.this, ReturnsActivity.class);
                intReturns.putExtra("ScannedWarehouseID", ScannedWarehouseID);
                intReturns.putExtra("DBShedID", DBShedID);
                startActivity(intReturns);
                finish();
            }
        });
        // Each cache holds one line, or gives "" when the file is missing. The first is the parts
        // list GetReturnParts writes; the other two hold saved inventory and returns data, which a
        // new download deletes.
        final String strExistingReturnParts = readFromFile("NTS" + DBShedID + ".log");
        final String strScannedInventory = readFromFile("NTSINVENTORY" + DBShedID + ".log");
        final String strNTSReturns = readFromFile("NTSRETURNS" + DBShedID + ".log");

        // A nonblank parts cache means an earlier download, so the user chooses between it and a
        // fresh one; with no cache the download starts at once.
        if (strExistingReturnParts.trim().length() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ReturnsMenuActivity.this);
            builder.setMessage("You already downloaded the NTS parts.\n\nDo you want to download the latest one and start a new returns?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            mDialog.cancel();
                            // Saved inventory or returns data would be deleted by the download, so
                            // the user confirms that separately; No closes the screen without
                            // touching any file.
                            if ((strScannedInventory.trim().length() > 0) || (strNTSReturns.trim().length() > 0)) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(ReturnsMenuActivity.this);
                                builder.setMessage("You have saved Inventory / Returns data.\n\nDo you want to delete the saved data and start a new returns?")
                                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                GetReturns();
                                            }
                                        })
                                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                finish();
                                                mDialog1.cancel();
                                            }
                                        });
                                mDialog1 = builder.create();
                                mDialog1.setCancelable(false);
                                mDialog1.show();
                                clsWarehouse.Beep(getApplicationContext());
                            } else {
                                GetReturns();
                            }
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Reuses the cached list: its entry count becomes the displayed total
                            // and no download happens.
                            SetExistingCount(strExistingReturnParts);
                            mDialog.cancel();
                        }
                    });
            mDialog = builder.create();
            // Not cancelable, so the user must answer Yes or No.
            mDialog.setCancelable(false);
            mDialog.show();
            clsWarehouse.Beep(getApplicationContext());
        } else {
            GetReturns();
        }
    }

    /**
     * Back is ignored, so the user leaves only through Cancel, the two return buttons or the
     * dialogs.
     */
    @Override
    public void onBackPressed(){
    }

    private void SetExistingCount(String strExistingReturnParts) {
        // Counts the '-'-separated entries. For "F&E1~B1-E2~B2" the split gives two pieces, so the
        // total is 2; the filename prefix rides in the first piece and adds nothing. A '-' inside
        // an EPCID or bin would raise the count.
        totalCount = strExistingReturnParts.split("-").length;
        lblTotalPartsVal.setText(String.valueOf(totalCount));
    }

    /**
     * Without a reachable service the user is sent to CheckInternetConnection and this screen
     * closes. The download starts only while jsonArray is null, i.e. before any response has been
     * parsed in full in this instance.
     */
    protected void GetReturns() {

        if (isURLReachable()) {

            // The dialog is shown before the task starts, and the task cancels it once
            // GetReturnParts returns.
            pd.setMessage("Downloading return parts ...");
            pd.setIndeterminate(true);
            pd.setCancelable(true);
            pd.show();
            if (jsonArray == null) {
                ActivityLoadConnection task = new ActivityLoadConnection();
                task.execute();
            }
        }
        else
        {
            Intent checkInternet = new Intent(ReturnsMenuActivity.this, CheckInternetConnection.class);
            startActivity(checkInternet);
            finish();
        }
    }

    /**
     * Downloads the return parts and rewrites the local caches. It returns the service Status, or
     * the exception message (else its name) on any failure. Files are written only after parsing, so a fetch or
     * parse failure leaves them unchanged.
     */
    private String GetReturnParts()
    {
        String warehouseId = ScannedWarehouseID;
        try
        {
            String urlKey = getResources().getString(R.string.url_andriod_service);
            String Shed = "";
            String Site = "";
            // Shed and Site are the URL segments before the warehouse ID. With DBShedID set they
            // are the fixed "NCR" and DBShedID; otherwise ScannedWarehouseID is split after its
            // third character, so "ABC123" gives "ABC" and "123" and a URL ending in
            // /GetReturnPartsJson/ABC/123/ABC123. A null ID, or one shorter than three characters,
            // throws here and ends as the returned error.
            if (DBShedID != null)
            {
                Shed = "NCR";
                Site = DBShedID;
            }
            else
            {
                Shed = ScannedWarehouseID.substring(0, 3);
                Site = ScannedWarehouseID.substring(3);
            }
            URL webURL = new URL(urlKey + "/GetReturnPartsJson/" + Shed + "/" + Site + "/" + warehouseId);
            URLConnection connection = webURL.openConnection();
            connection.setRequestProperty("User-Agent", "Test");
            connection.setRequestProperty("Connection", "close");
            // Connect and read each give up after 10 s; a timeout throws and ends in the catch.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            BufferedReader responseBuffer = new BufferedReader(new InputStreamReader((connection.getInputStream())));
            // Only the first line is parsed, so the whole response object must fit on it.
            String line = responseBuffer.readLine();
            jsonArray = new JSONObject(line).getJSONArray("GetReturnPartsJsonResult");
            // The first entry carries Status and FILENAME for the whole response; an empty array
            // throws here and is reported as an error.
            JSONObject returnSuccess = (JSONObject) jsonArray.get(0);
            String result = returnSuccess.getString("Status");
            String filename = "";
            String binParts = "";
            // Only SUCCESS builds a list. Any other status still rewrites the caches below with an
            // empty parts list and deletes the saved data, but adds nothing to totalCount, so the
            // "No NTS return parts found." message follows.
            if (result.equals("SUCCESS"))
            {
                filename = returnSuccess.getString("FILENAME");
                if (jsonArray.length() > 0) {
                    binParts = filename + "&";
                }
                // Every entry, the first one included, adds "EPCID~BINLOCATION-" and raises
                // totalCount by one. With FILENAME "F" and two entries this builds
                // "F&E1~B1-E2~B2-".
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = (JSONObject) jsonArray.get(i);
                    binParts += obj.getString("EPCID") + "~" + obj.getString("BINLOCATION") + "-";
                    totalCount++;
                }
            }

            // Drops the trailing '-', giving "F&E1~B1-E2~B2"; a non-SUCCESS response leaves the
            // string empty, which this check skips.
            if (binParts.length() > 0)
                binParts = binParts.substring(0, binParts.length() - 1);
            // The raw array goes to NTSJSON and the joined list to NTS, the file onCreate reads
            // back next time; MODE_PRIVATE output replaces each file's earlier content.
            FileOutputStream jsonOutStream = openFileOutput("NTSJSON" + DBShedID + ".log", Context.MODE_PRIVATE);
            jsonOutStream.write(jsonArray.toString().getBytes());
            jsonOutStream.close();
            FileOutputStream outputStream = openFileOutput("NTS" + DBShedID + ".log", Context.MODE_PRIVATE);
            outputStream.write(binParts.getBytes());
            outputStream.close();
            // A fresh list replaces the one the saved inventory and returns data were based on, so
            // both files are removed.
            File vFile = new File(getFilesDir(), "NTSINVENTORY" + DBShedID + ".log");
            if (vFile.exists())
                vFile.delete();
            vFile = new File(getFilesDir(), "NTSRETURNS" + DBShedID + ".log");
            if (vFile.exists())
                vFile.delete();
            return result;
        }
        catch (Exception ex)
        {
            // A response that fails part-way counts as no download, so its error is shown.
            jsonArray = null;
            totalCount = 0;
            return ex.getMessage() != null ? ex.getMessage() : ex.toString();
        }
    }

    /**
     * GetReturnParts runs in doInBackground on a worker thread, and all view and dialog work is
     * posted to the main looper, because Android views may only be touched on the main thread.
     */
    private class ActivityLoadConnection extends AsyncTask {
        @Override
        protected Object doInBackground(Object... params) {
            try {

                final String result = GetReturnParts();
                pd.cancel();
                //This code will run on the main thread
                Handler handler = new Handler(getApplicationContext().getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Zero parts shows a message, or the error when the download failed, and
                        // closes the screen on OK.
                        if (totalCount == 0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ReturnsMenuActivity.this);
                            builder.setMessage(jsonArray == null ? result : "No NTS return parts found.")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            mDialog1.cancel();
                                            finish();
                                        }
                                    });
                            mDialog1 = builder.create();
                            mDialog1.setCancelable(false);
                            mDialog1.show();
                            clsWarehouse.Beep(getApplicationContext());
                        } else {
                            // A nonzero count is only displayed; the user goes on with the return
                            // buttons.
                            lblTotalPartsVal.setText(String.valueOf(totalCount));
                        }
                    }
                });
            } catch (Exception e) {
                pd.cancel();
            }
            return null;
        }
    }

    /**
     * Returns the first line of an app-private file, or "" when the file is missing, empty or
     * unreadable, so callers can trim without a null check. The cache files are written as a
     * single line each, so the first line is all of it.
     */
    private String readFromFile(String fileName) {

        String ret = "";

        try {
            File vFile = new File(getFilesDir(), fileName);
            if (!vFile.exists())
                return "";

            InputStream inputStream = openFileInput(fileName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            ret = reader.readLine();
            reader.close();
            // An empty file yields no line
            if (ret == null)
                ret = "";
        } catch (IOException e) {
            ret = "";
        }
        return ret;
    }

    private void showMessage(String message) {
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * True only when a network is connected and a request to the service's base URL answers HTTP
     * 200 within the 10 s connect timeout; any other code or any exception gives false.
     */
    public boolean isURLReachable() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connManager.getActiveNetworkInfo();

        if (netInfo != null && netInfo.isConnected()) {
            try {
                // The request runs on a worker thread, as the platform refuses network I/O on the
                // main thread; this thread waits for it.
                return clsWarehouse.OffMainThread(new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        URL url = new URL(getResources().getString(R.string.url_andriod_service));
                        HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                        urlc.setConnectTimeout(10 * 1000);          // 10 s.
                        urlc.connect();
                        if (urlc.getResponseCode() == 200) {        //Successful response.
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
     * Checks only that a network is connected; unlike isURLReachable it sends no request.
     */
    private boolean NetworkAvailable() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
