/*
 * Drives the home screen a logged-in user sees. It shows the date and user name, hides or shows
 * controls by the user's role, and sends a typed or scanned warehouse ID to the server for
 * validation before opening the menu. Role and status flags are kept as one-line files in the
 * app's private storage, such as mkuser.log, clientuser.log, system.log, CLIENT.log and
 * NOKEMK.log; readFromFile reads them back and the logout handler deletes them. At creation the
 * Connection task runs the version, daily code, payment, NOKE setup and role requests in the
 * background and posts each UI change to the main looper. A repeating handler runnable uploads
 * queued lock-opening records from systemdata.log and systemUnauthdata.log, and deletes each file
 * only after the server answers SUCCESS.
 */
package com.wa.amalgam;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;

public class HomeActivity extends AppCompatActivity {

    private NotificationManager myNotificationManager;

    /**
     * Request code for the app settings screen, so onActivityResult can tell that return apart
     * from a barcode scan result.
     */
    private static final int REQUEST_APP_SETTINGS = 168;
    /**
     * Both permissions are checked together by hasPermissions; if either is missing, the user is
     * sent to the app settings screen.
     */
    private static final String[] requiredPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA};
    /**
     * Filled in onCreate only while still null. UserID is URL-encoded into the payment, NOKE setup
     * and role requests that Connection makes.
     */
    private String UserName;
    private String UserID;
    private int notificationIdOne = 111;
    private int numMessagesOne = 0;
    /**
     * Upper-cased, trimmed ID set by ValidateWarehouseID on the main thread and read later by
     * ValidateConnection on its worker thread.
     */
    private String strWarehouseID = "";
    /**
     * First three characters of strWarehouseID. It is sent as the client segment of the shed
     * lookup and compared with NCR to decide whether MenuActivity gets the DB shed ID.
     */
    private String strClientID = "";
    /**
     * Holds the most recently built dialog, so it can be made non-cancelable on outside touch
     * right after show().
     */
    private AlertDialog mDialog;
    /**
     * Set from mkuser.log or from Connection's saved role. This field shares its name with the
     * IsMKUser() method; Java tells them apart because the method is called with parentheses.
     */
    boolean IsMKUser = false;
    boolean IsClientUser = false;
    /**
     * Trimmed text after the first '~' of a client-user answer, for example 'True~ABC' gives
     * 'ABC'. It stays empty for users who are not client users.
     */
    String ClientID = "";
    static int totalPartsNumber;
    static String CurrentPartsLength;
    private static final String TAG = "HomeActivity";
    /**
     * Name of the shared-preferences file this activity writes its LOCKTYPE entry into.
     */
    private final String PREFS_NAME = "ServerSDKLocks";
    /**
     * Created in onCreate and cleared in onDestroy, so onDestroy relies on onCreate having run.
     */
    private android.os.Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // Fixed to portrait here, and set back to portrait after the scanner returns in
        // onActivityResult.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setTitle("Amalgam - Home");

        // Runs before the layout is wired. If a permission is missing, the settings screen opens
        // on top, but onCreate still runs to the end.
        CheckPermission();


        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        // Keeps the soft keyboard closed when the screen opens, even though the warehouse ID field
        // can take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        TextView lblDate = (TextView) findViewById(R.id.lblDate);
        Calendar c = Calendar.getInstance();
        // Pattern gives the abbreviated month name, the day without a leading zero and a
        // four-digit year.
        SimpleDateFormat df = new SimpleDateFormat("MMM d yyyy");
        String formattedDate = df.format(c.getTime());
        lblDate.setText(formattedDate);

        clsWarehouse w = new clsWarehouse();

        // The null checks keep any values already set; on a new activity both are null, so both
        // are fetched through clsWarehouse.
        if (UserID == null)
            UserID = w.GetUserID(this);

        if (UserName == null)
            UserName = w.GetUserName(this);

        TextView lblLoginName = (TextView) findViewById(R.id.lblLoginName);
        // The display label from resources is joined to the user name with a space, and the whole
        // text is upper-cased.
        String usrName = getResources().getString(R.string.UserDispName) + " " + UserName;
        lblLoginName.setText(usrName.toUpperCase());

        // MISSINGINVENTORY.txt is deleted each time this screen is created, so its contents do not
        // carry over into the next visit.
        File file = new File(getFilesDir(), "MISSINGINVENTORY.txt");
        if (file.exists())
            file.delete();

        // When the configured service URL does not contain the production host name, the screen is
        // labelled as a test app.
        if (getResources().getString(R.string.url_andriod_service).indexOf("storage-portal.example") == -1) {
            TextView lblAppCheck = (TextView) findViewById(R.id.lblAppCheck);
            lblAppCheck.setText("Test App");
        }

        final Button btnContinue = (Button) findViewById(R.id.btnContinue);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Continue only starts validation. Whether the menu opens is decided later, when
                // ValidateConnection posts its result.
                ValidateWarehouseID();
            }
        });

        EditText txtWarehouseID = (EditText) findViewById(R.id.txtWarehouseID);
        txtWarehouseID.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {

            }
        });

        Button btnOpenDoor = (Button) findViewById(R.id.btnOpenDoor);

        btnOpenDoor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The role files are read again on every tap, because the Connection task may have
                // written them after onCreate finished.
                if (readFromFile("mkuser.log").equals("MKUSER"))
                    IsMKUser = true;

                String strCLIENTUSER = readFromFile("clientuser.log");

                // The client-user answer has the form 'True~<id>'. The trimmed part after the
                // first '~' becomes ClientID.
                if (strCLIENTUSER.startsWith("True")) {
                    IsClientUser = true;

                    String[] clients = strCLIENTUSER.split("~");
                    ClientID = clients[1].trim();
                }

                // The MK role wins: it opens NokeActivity with the fixed client code CMK. Client
                // users open it with their own ClientID, and everyone else goes to ClientActivity
                // to pick a client.
                if (IsMKUser) {
                    final Intent intent = new Intent(HomeActivity.this, NokeActivity.class);
                    intent.putExtra("CLIENT", "CMK");
                    startActivity(intent);
                } else if (IsClientUser)
                {
                    final Intent intent = new Intent(HomeActivity.this, NokeActivity.class);
                    intent.putExtra("CLIENT", ClientID);
                    startActivity(intent);
                }
                else {
                    final Intent intent = new Intent(HomeActivity.this, ClientActivity.class);
                    startActivity(intent);
                }
            }
        });

        final Button btnNOKESetup = (Button) findViewById(R.id.btnNokeSetup);

        btnNOKESetup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(HomeActivity.this, NokesetupActivity.class);
                startActivity(intent);
            }
        });

        ImageView imgScanWarehouseID = (ImageView) findViewById(R.id.imgScanWarehouseID);
        imgScanWarehouseID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the ZXing scanner. The scanned text comes back through onActivityResult
                // and is written into the warehouse ID field.
                IntentIntegrator scanIntegrator = new IntentIntegrator(HomeActivity.this);
                scanIntegrator.initiateScan();
            }
        });

        // MK users get no warehouse entry at all. The label, ID field, scan icon, Continue, NOKE
        // setup and Register controls are hidden, and only the open-door path is left.
        if (readFromFile("mkuser.log").equals("MKUSER")) {
            IsMKUser = true;

            Button btnRegister = (Button) findViewById(R.id.btnRegister);
            TextView lblWarehouseID = (TextView) findViewById(R.id.lblWarehouseID);

            lblWarehouseID.setVisibility(View.INVISIBLE);
            btnNOKESetup.setVisibility(View.INVISIBLE);
            btnContinue.setVisibility(View.INVISIBLE);
            txtWarehouseID.setVisibility(View.INVISIBLE);
            imgScanWarehouseID.setVisibility(View.INVISIBLE);
            btnRegister.setVisibility(View.INVISIBLE);
        }


        //Update
        if (this.isURLReachable(getApplicationContext())) {
            // The startup refresh runs only when isURLReachable reports that the service root
            // answered HTTP 200.
            Connection connection = new Connection();
            connection.execute();
        }

        // Client users keep warehouse entry but lose NOKE setup and Register. Their ClientID later
        // limits which IDs ValidateWarehouseID accepts.
        String strCLIENTUSER = readFromFile("clientuser.log");

        if (strCLIENTUSER.startsWith("True")) {
            IsClientUser = true;

            String[] clients = strCLIENTUSER.split("~");
            ClientID = clients[1].trim();

            Button btnRegister = (Button) findViewById(R.id.btnRegister);
            TextView lblWarehouseID = (TextView) findViewById(R.id.lblWarehouseID);
            btnNOKESetup.setVisibility(View.INVISIBLE);
            btnRegister.setVisibility(View.INVISIBLE);
        }

        handler = new android.os.Handler();
        // The runnable re-posts itself, so offline data is retried every 20 s on the main thread
        // until onDestroy removes it from this handler.
        handler.postDelayed(new Runnable() {
            public void run() {
                SendOfflineData();
                handler.postDelayed(this, 20000); //every 20 second
            }
        }, 20000); //every 20 second

        // Also sends once right away, so queued data does not wait for the first 20 s tick.
        SendOfflineData();

        ImageView imgStatusLogout = (ImageView) findViewById(R.id.imgLogout);
        imgStatusLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout needs the network. Without it the user is sent to CheckInternetConnection
                // and stays logged in, with every file left in place.
                if(!NetworkAvailable())
                {
                    final Intent intent = new Intent(HomeActivity.this, CheckInternetConnection.class); startActivity(intent);
                    return;
                }

                clsWarehouse w = new clsWarehouse();
                w.Logout(v.getContext());

                // Deleting these files removes the stored user name, the daily code stamp, both
                // role flags and the NOKE MAC list, so the next user starts without them.
                File file = new File(getFilesDir(), "UserName.txt");
                if (file.exists())
                    file.delete();

                file = new File(getFilesDir(), "system.log");
                if (file.exists()) {
                    file.delete();
                }

                file = new File(getFilesDir(), "mkuser.log");
                if (file.exists())
                    file.delete();

                file = new File(getFilesDir(), "clientuser.log");
                if (file.exists())
                    file.delete();

                file = new File(getFilesDir(), "NOKEMK.log");
                if (file.exists())
                    file.delete();

                final Intent intent = new Intent(HomeActivity.this, MainActivity.class);
                // CLEAR_TOP plus finish() makes sure that no home screen stays below the login
                // screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                HomeActivity.this.finish();
            }
        });

        TextView lblCallPhone = (TextView) findViewById(R.id.lblPhoneSupport);
        lblCallPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL only opens the dialer with the support number filled in; the user
                // still has to place the call.
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:" + getResources().getString(R.string.CallPhone)));
                try {
                    startActivity(callIntent);
                } catch (android.content.ActivityNotFoundException ex) {
                    // Shown when no app on the device can handle the dial intent.
                    Toast.makeText(getApplicationContext(), "yourActivity is not founded", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void setLockType(String lockType) {
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor preferenceeditor = sharedPreferences.edit();
        preferenceeditor.putString("LOCKTYPE", lockType);
        preferenceeditor.apply();
    }

    /**
     * Checks the entered ID locally and, if it passes, starts ValidateConnection. For example
     * 'abc123 ' becomes 'ABC123', so strClientID is 'ABC' and ValidateShedNo sends shed number
     * '123'.
     */
    public void ValidateWarehouseID() {
        EditText txtWarehouseID = (EditText) findViewById(R.id.txtWarehouseID);

        strWarehouseID = txtWarehouseID.getText().toString().toUpperCase().trim();

        // Empty input shows a prompt, beeps and stops before any network check.
        if (strWarehouseID.length() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    new ContextThemeWrapper(HomeActivity.this, android.R.style.Theme_DeviceDefault_Light));
            builder.setMessage("Scan / Enter Warehouse ID.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

            mDialog = builder.create();
            mDialog.show();

            // Set after show(); tapping outside then does not close the dialog, only OK does.
            mDialog.setCanceledOnTouchOutside(false);

            clsWarehouse.Beep(getApplicationContext());
            return;
        }

        if (IsClientUser || strWarehouseID.length() < 3) {
            // A client user may open only warehouses whose ID starts with their own client ID, and
            // no ID is shorter than the 3-character client prefix split off below.
            if (!strWarehouseID.startsWith(ClientID) || strWarehouseID.length() < 3) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        new ContextThemeWrapper(HomeActivity.this, android.R.style.Theme_DeviceDefault_Light));
                builder.setMessage("Invalid warehouse Id")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });

                mDialog = builder.create();
                mDialog.show();

                mDialog.setCanceledOnTouchOutside(false);

                clsWarehouse.Beep(getApplicationContext());
                return;
            }
        }

        // The network check comes after the local checks, so bad IDs are rejected even when
        // offline.
        if (!NetworkAvailable()) {
            final Intent intent = new Intent(HomeActivity.this, CheckInternetConnection.class); startActivity(intent);
            return;
        }

        // The length is at least 3 here, because shorter IDs were rejected above.
        strClientID = strWarehouseID.substring(0, 3);

        // The lookup runs off the main thread and its result reaches the UI through a posted
        // runnable, so this method returns before validation ends.
        ValidateConnection validateConnection = new ValidateConnection();
        validateConnection.execute();

    }

    private void CheckPermission() {
        // Runtime permissions exist from API 23, so on older devices the check is skipped
        // entirely.
        if (Build.VERSION.SDK_INT > 22 && !hasPermissions(requiredPermissions)) {
            Toast.makeText(this, "Please grant all permissions.", Toast.LENGTH_LONG).show();

            goToSettings();
        }
    }

    private void goToSettings() {
        // Opens this app's details page in system settings. Its return arrives in onActivityResult
        // under REQUEST_APP_SETTINGS.
        Intent myAppSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
        myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
        myAppSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityForResult(myAppSettings, REQUEST_APP_SETTINGS);
    }


    /**
     * Returns false at the first permission that is not granted, and true for an empty list.
     * Context.checkSelfPermission needs API 23, and here it is only reached after
     * CheckPermission's version check or on return from the settings screen that check opened.
     */
    public boolean hasPermissions(@NonNull String... permissions) {
        for (String permission : permissions) {
            if (checkSelfPermission(permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }


    /**
     * Returns the first object of ValidateShedNumberJsonResult. On any failure, such as a network
     * error, bad JSON or an empty array, the empty JSONObject created at the start is returned, so
     * callers must expect missing keys.
     */
    protected JSONObject ValidateShedNo(String strWarehouseID, String strClientID) {
        JSONObject json = new JSONObject();

        try {
            String ServerAddress = getResources().getString(R.string.url_andriod_service);

            // The characters after the three-character client prefix form the shed number, for
            // example 'NCR0042' gives '0042'.
            String shednum=strWarehouseID.substring(3);

            URL url = new URL(ServerAddress + "/ValidateShedNumberJson/" + strClientID + "/" + shednum);

            URLConnection connection = url.openConnection();
            connection.setRequestProperty("User-Agent", "Test");
            connection.setRequestProperty("Connection", "close");
            connection.setConnectTimeout(10000); //set the timeout to 10 seconds
            connection.setReadTimeout(10000);

            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            // Only the first line of the response is parsed, so the whole JSON has to arrive on
            // one line.
            String str = in.readLine();
            JSONObject jsonTop = new JSONObject(str);
            JSONArray jsonArray = jsonTop.getJSONArray("ValidateShedNumberJsonResult");

            json = (JSONObject) jsonArray.get(0);
        } catch (Exception ex) {
        }

        return json;
    }

    /**
     * Two kinds of result arrive here: the settings screen, keyed by REQUEST_APP_SETTINGS, and the
     * ZXing scan, recognised by parseActivityResult returning non-null.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_APP_SETTINGS) {
            if (hasPermissions(requiredPermissions)) {
                Toast.makeText(this, "All permissions granted!", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Permissions not granted.", Toast.LENGTH_LONG).show();
            }
            super.onActivityResult(requestCode, resultCode, intent);
        } else {
            IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (scanningResult != null) {
                // Null contents means the scan was cancelled, and the field keeps its previous
                // text.
                if (scanningResult.getContents() != null)
                {
                    Log.d("HomeActivity", "Scanned");
                    EditText txtWarehouseID = (EditText) findViewById(R.id.txtWarehouseID);
                    txtWarehouseID.setText(scanningResult.getContents());
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
            else
                super.onActivityResult(requestCode, resultCode, intent);
        }

    }

    /**
     * Only checks that some network is connected, not that the service answers; isURLReachable
     * adds that HTTP probe.
     */
    private boolean NetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    private void ShowUpdate(int version) {
        // The server's version code is compared with 34, the same number ValidateECODE sends in
        // its URL. Any higher value shows the blinking notice and the update button.
        if (34 < version) {
            try {
                TextView lblUpdate = (TextView) findViewById(R.id.tvUpdate);
                // Alpha goes from 0 to 1 over 700 ms and then reverses, repeating forever, so the
                // label blinks.
                Animation anim = new AlphaAnimation(0.0f, 1.0f);
                anim.setDuration(700); //You can manage the blinking time with this parameter
                anim.setStartOffset(20);
                anim.setRepeatMode(Animation.REVERSE);
                anim.setRepeatCount(Animation.INFINITE);
                lblUpdate.setText("New version of this app is available on play store.");
                lblUpdate.startAnimation(anim);

                Button btnUpdate = (Button) findViewById(R.id.btnUpdate);
                btnUpdate.setVisibility(View.VISIBLE);
                btnUpdate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String appPackageName = getPackageName(); // package name of the app
                        try {
                            // Tries the store app first through a market: URI, and falls back to
                            // the store web page when no app handles it.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }

                    }
                });

            } catch (Exception ex) {
                Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Returns '' when system.log already holds today's date, the server's ValidateECODEResult when
     * it asks, or text starting 'Error occured.' when that request fails. Connection treats only
     * 'YES' as success and then stamps today's date.
     */
    private String ValidateECODE() {

        String str2 = "";

        try {
            // The format MM/dd/yyyy must match what Connection writes to system.log; otherwise the
            // comparison never matches and the server is asked every time.
            String CurrentDate = new SimpleDateFormat("MM/dd/yyyy").format(new Date());
            String strData = readFromFile("system.log");

            // Already validated today
            if(strData.trim().equals(CurrentDate.trim())) {

                // Returning here also skips the client and NOKE MAC downloads below, so those
                // refresh only when the daily check actually goes to the server.
                str2 = "";
                return str2;
            }

            String URL = getResources().getString(R.string.url_andriod_service);
            // The first line of ec.txt is put into the URL path without encoding.
            String ECData = readFromFile("ec.txt");

            URL url = new URL(URL + "/ValidateECODE/" + ECData + "/" + String.valueOf(34));
            URLConnection connection = url.openConnection();
            connection.setRequestProperty("User-Agent", "Test");
            connection.setRequestProperty("Connection", "close");
            connection.setConnectTimeout(10000); //set the timeout to 10 seconds
            connection.setReadTimeout(10000);

            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String str = in.readLine();
            JSONObject jsonTop = new JSONObject(str);
            str2 = jsonTop.getString("ValidateECODEResult");
        } catch (Exception ex) {
            // An error in the daily check returns early, so the client list and MAC list are not
            // refreshed either.
            return "Error occured." + ex.getMessage();
        }

        // Each client becomes 'ID - Name~'. For example, clients ABC and XYZ give 'ABC - NameA~XYZ
        // - NameB~'. CLIENT.log is only overwritten when at least one client came back.
        try {
            String URL = getResources().getString(R.string.url_andriod_service);
            URL url = new URL(URL + "/GetAllClients");
            URLConnection connection = url.openConnection();
            connection.setRequestProperty("User-Agent", "Test");
            connection.setRequestProperty("Connection", "close");
            connection.setConnectTimeout(10000); //set the timeout to 10 seconds
            connection.setReadTimeout(10000);

            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String str = in.readLine();
            JSONObject jsonTop = new JSONObject(str);
            JSONArray jsonArray = jsonTop.getJSONArray("GetAllClientsResult");
            String strClients = "";
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject json = (JSONObject) jsonArray.get(i);

                strClients = strClients + json.getString("ClientID").trim() + " - " + json.getString("ClientName").trim() + "~";
            }

            if (strClients.length() > 0) {
                try {
                    FileOutputStream fOut = openFileOutput("CLIENT.log", MODE_PRIVATE);
                    fOut.write(strClients.getBytes());
                    fOut.close();
                } catch (Exception ex) {
                }
            }
        } catch (Exception ex) {
        }

        try {
            String URL = getResources().getString(R.string.url_andriod_service);
            URL url = new URL(URL + "/GetAllClients");
            URLConnection connection = url.openConnection();
            connection.setRequestProperty("User-Agent", "Test");
            connection.setRequestProperty("Connection", "close");
            connection.setConnectTimeout(10000); //set the timeout to 10 seconds
            connection.setReadTimeout(10000);

            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String str = in.readLine();
            JSONObject jsonTop = new JSONObject(str);
            JSONArray jsonArray = jsonTop.getJSONArray("GetAllClientsResult");
            String strClients = "";
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject json = (JSONObject) jsonArray.get(i);

                strClients = strClients + json.getString("ClientID").trim() + " - " + json.getString("ClientName").trim() + "~";
            }

            if (strClients.length() > 0) {
                try {
                    FileOutputStream fOut = openFileOutput("CLIENT.log", MODE_PRIVATE);
                    fOut.write(strClients.getBytes());
                    fOut.close();
                } catch (Exception ex) {
                }
            }
        } catch (Exception ex) {
        }

        // MACs for the CMK client are joined with '|', a trailing one included, and stored in
        // NOKEMK.log. An empty list leaves the existing file as it was.
        try {
            String URL = getResources().getString(R.string.url_andriod_service);
            URL url = new URL(URL + "/GetAllNOKEMACForMK/"+"CMK");
            URLConnection connection = url.openConnection();
            connection.setRequestProperty("User-Agent", "Test");
            connection.setRequestProperty("Connection", "close");
            connection.setConnectTimeout(10000); //set the timeout to 10 seconds
            connection.setReadTimeout(10000);

            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String str = in.readLine();
            JSONObject jsonTop = new JSONObject(str);
            JSONArray jsonArray = jsonTop.getJSONArray("GetAllNOKEMACForMKResult");
            String strClients = "";
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject json = (JSONObject) jsonArray.get(i);

                strClients = strClients + json.getString("NOKEMAC").trim() + "|";
            }

            if (strClients.length() > 0) {
                try {
                    FileOutputStream fOut = openFileOutput("NOKEMK.log", MODE_PRIVATE);
                    fOut.write(strClients.getBytes());
                    fOut.close();
                } catch (Exception ex) {
                }
            }
        } catch (Exception ex) {
        }

        return str2;
    }

    /**
     * Returns only the first line of the file, or '' when the file is missing or reading throws an
     * IOException. For an existing empty file readLine yields null, and that null is returned as
     * it is.
     */
    private String readFromFile(String fileName) {
        try {
            File file = new File(getFilesDir(), fileName);
            if (!file.exists()) {
                return "";
            }

            BufferedReader inputReader = new BufferedReader(new InputStreamReader(
                    openFileInput(fileName)));
            String inputString;
            inputString = inputReader.readLine();

            return inputString;

        } catch (IOException ex) {
            return "";
        }
    }

    /**
     * Returns the raw result string. Connection parses it as an int, so the error text returned
     * here simply shows no update notice.
     */
    protected String GetLatestVersionCode() {
        try {
            String URL = getResources().getString(R.string.url_andriod_service);
            URL url = new URL(URL + "/GetLatestVersionCode");
            URLConnection connection = url.openConnection();

            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String str = in.readLine();
            JSONObject jsonTop = new JSONObject(str);
            return jsonTop.getString("GetLatestVersionCodeResult");
        } catch (Exception ex) {
            return "Error occured. Please try again...";
        }
    }

    /**
     * Returns 'SHOW' only when Status is SUCCESS, Tippable is '1' or 'true' in any case, and
     * PaymentServiceID is blank after trimming. Other answers give '', and a failed request gives
     * the error text. For example Tippable 'True' with PaymentServiceID ' ' gives 'SHOW'.
     */
    protected String GetUserPaymentInfo() {
        String result = "Error occured. Please try again...";

        try {
            String URL = getResources().getString(R.string.url_andriod_service);
            URL url = new URL(URL + "/GetUserPaymentInfo/" + Uri.encode(UserID));
            URLConnection connection = url.openConnection();

            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String str = in.readLine();
            JSONObject jsonTop = new JSONObject(str);

            JSONArray arr = jsonTop.getJSONArray("GetUserPaymentInfoResult");

            JSONObject jobj = (JSONObject) arr.get(0);

            if (jobj.getString("Status").equals("SUCCESS")) {
                String PaymentServiceID = jobj.getString("PaymentServiceID");
                String Tippable = jobj.getString("Tippable");
                String PaymentUserID = jobj.getString("PaymentUserID");

                if ((Tippable.equals("1") || Tippable.toUpperCase().equals("TRUE")) && (PaymentServiceID.trim().length() == 0))
                    return "SHOW";
            }

            result = "";
        } catch (Exception ex) {
        }

        return result;
    }

    /**
     * Passes the server's answer through unchanged; Connection shows the NOKE setup button only
     * for exactly 'True'.
     */
    protected String GetSetupNOKEInfo() {
        String result = "Error occured. Please try again...";

        try {
            String URL = getResources().getString(R.string.url_andriod_service);
            URL url = new URL(URL + "/GetSetupNOKEInfo/" + Uri.encode(UserID));
            URLConnection connection = url.openConnection();

            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String str = in.readLine();
            JSONObject jObj = new JSONObject(str);

            result = jObj.getString("GetSetupNOKEInfoResult");
        } catch (Exception ex) {
            result = "Error occured. Please try again...";
        }

        return result;
    }

    /**
     * Connection compares this answer with 'True' and, on a match, writes mkuser.log.
     */
    protected String IsMKUser() {
        String result = "Error occured. Please try again...";

        try {
            String URL = getResources().getString(R.string.url_andriod_service);
            URL url = new URL(URL + "/IsMKUser/" + Uri.encode(UserID));
            URLConnection connection = url.openConnection();

            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String str = in.readLine();
            JSONObject jObj = new JSONObject(str);

            result = jObj.getString("IsMKUserResult");
        } catch (Exception ex) {
            result = "Error occured. Please try again...";
        }

        return result;
    }

    /**
     * Calls the IsClientUser endpoint. Connection expects an answer of the form 'True~<id>' for
     * client users.
     */
    protected String IsCustomerUser() {
        String result = "Error occured. Please try again...";

        try {
            String URL = getResources().getString(R.string.url_andriod_service);
            URL url = new URL(URL + "/IsClientUser/" + Uri.encode(UserID));
            URLConnection connection = url.openConnection();

            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String str = in.readLine();
            JSONObject jObj = new JSONObject(str);

            result = jObj.getString("IsClientUserResult");
        } catch (Exception ex) {
            result = "Error occured. Please try again...";
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        // Back leaves the app entirely: it opens the launcher, then kills this process, so no
        // activity below this one is shown again.
        finish();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        android.os.Process.killProcess(android.os.Process.myPid());
        finish();
        System.exit(0);
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onDestroy() {
        // Removing every callback stops the 20 s offline-data loop; otherwise the self-posting
        // runnable would keep running and keep this activity referenced.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        // The toolbar's overflow item opens the password change.
        menu.add("Change Password").setIntent(new Intent(this, ChangePasswordActivity.class));
        return true;
    }

    /**
     * Runs the version, daily code, payment, NOKE setup, client-role and MK-role requests one after
     * another, off the main thread. Each result is posted to the main looper, because views may
     * only be changed there.
     */
    private class Connection extends AsyncTask {

        @Override
        protected Object doInBackground(final Object... params) {
            // All requests share this one try, so an exception at any step skips every request
            // after it.
            try {
                // Both calls run one after the other on this worker thread before their result
                // runnable is posted.
                final String result = GetLatestVersionCode();
                final String result1 = ValidateECODE();


                android.os.Handler mainHandler = new android.os.Handler(getApplicationContext().getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (result.length() != 0) {
                            try {
                                int version = Integer.parseInt(result);
                                ShowUpdate(version);
                            } catch (NumberFormatException e) {
                                // No valid version code was received
                            }
                        }

                        // Stamping today's date in system.log makes ValidateECODE return ''
                        // without asking the server for the rest of the day.
                        if (result1.equals("YES")) {
                            String CurrentDate = new SimpleDateFormat("MM/dd/yyyy").format(new Date());
                            try {
                                FileOutputStream fOut = openFileOutput("system.log", MODE_PRIVATE);
                                fOut.write(CurrentDate.getBytes());
                                fOut.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                };
                mainHandler.post(myRunnable);


                // Each later request starts only after the previous runnable was posted, and the
                // main looper runs the runnables in posting order.
                final String paymentResult = GetUserPaymentInfo();
                android.os.Handler paymentHandler = new android.os.Handler(getApplicationContext().getMainLooper());
                Runnable paymentRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (paymentResult.equals("SHOW")) {
                            final Button btnRegister = (Button) HomeActivity.this.findViewById(R.id.btnRegister);
                            btnRegister.setVisibility(View.VISIBLE);
                            btnRegister.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Finishing here means that leaving the payment registration
                                    // does not return to this home screen.
                                    final Intent intent = new Intent(HomeActivity.this, PaymentRegisterActivity.class); startActivity(intent);
                                    HomeActivity.this.finish();
                                }
                            });
                        }
                    }
                };
                paymentHandler.post(paymentRunnable);


                final String setupNOKEResult = GetSetupNOKEInfo();
                android.os.Handler setupNOKEHandler = new android.os.Handler(getApplicationContext().getMainLooper());
                Runnable setupNOKERunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Only the exact string 'True' makes the NOKE setup button visible; any
                        // other answer leaves it as the layout and role checks set it.
                        if (setupNOKEResult.equals("True")) {
                            final Button btnNOKESetup = (Button) HomeActivity.this.findViewById(R.id.btnNokeSetup);
                            btnNOKESetup.setVisibility(View.VISIBLE);
                        }
                    }
                };
                setupNOKEHandler.post(setupNOKERunnable);


                final String clientUserResult = IsCustomerUser();
                android.os.Handler clientUserHandler = new android.os.Handler(getApplicationContext().getMainLooper());
                Runnable clientUserResultRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Marks the client role on screen and in memory, and saves the full answer
                        // to clientuser.log, so later launches and the open-door tap see it
                        // without a request.
                        if (clientUserResult.startsWith("True")) {
                            final Button btnNOKESetup = (Button) HomeActivity.this.findViewById(R.id.btnNokeSetup);
                            final Button btnContinue = (Button) HomeActivity.this.findViewById(R.id.btnContinue);
                            final EditText txtWarehouseID = (EditText) HomeActivity.this.findViewById(R.id.txtWarehouseID);
                            final ImageView imgScanWarehouseID = (ImageView) HomeActivity.this.findViewById(R.id.imgScanWarehouseID);
                            final Button btnRegister = (Button) HomeActivity.this.findViewById(R.id.btnRegister);
                            TextView lblWarehouseID = (TextView) findViewById(R.id.lblWarehouseID);

                            btnNOKESetup.setVisibility(View.INVISIBLE);
                            btnRegister.setVisibility(View.INVISIBLE);

                            IsClientUser = true;

                            String[] clients = clientUserResult.split("~");
                            // The answer must contain a '~' with the ID after it, for example
                            // 'True~ABC' gives ClientID 'ABC'.
                            ClientID = clients[1].trim();

                            try {
                                FileOutputStream fOut = openFileOutput("clientuser.log", MODE_PRIVATE);
                                fOut.write(clientUserResult.getBytes());
                                fOut.close();
                            } catch (Exception ex) {

                            }

                        }
                    }
                };
                clientUserHandler.post(clientUserResultRunnable);

                // The MK role is kept in mkuser.log, which onCreate and the open-door handler read.
                if (IsMKUser().equals("True")) {
                    // Unlike the other results, this file is written directly on the worker
                    // thread, since no view is touched.
                    FileOutputStream fOut = openFileOutput("mkuser.log", MODE_PRIVATE);
                    fOut.write("MKUSER".getBytes());
                    fOut.close();
                }
            } catch (Exception ex) {
            }

            return null;

        }

    }

    /**
     * Looks up the shed for strWarehouseID and strClientID, then on the main thread either shows
     * the server's status message or opens MenuActivity.
     */
    private class ValidateConnection extends AsyncTask {

        @Override
        protected Object doInBackground(Object... params) {
            try {
                final JSONObject jObject = ValidateShedNo(strWarehouseID, strClientID);

                android.os.Handler mainHandler = new android.os.Handler(getApplicationContext().getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // After a failed lookup jObject is empty, so getString throws and the
                            // catch below shows that exception's message as a toast.
                            String Status = jObject.getString("Status");
                            String ShedID = jObject.getString("ShedID");

                            // Any status other than SUCCESS is shown word for word as the dialog
                            // message, together with a beep.
                            if (!Status.equals("SUCCESS")) {
                                AlertDialog.Builder builder1 = new AlertDialog.Builder(HomeActivity.this);
                                builder1.setMessage(Status)

                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                final EditText txtWarehouseID = (EditText) findViewById(R.id.txtWarehouseID);
                                                txtWarehouseID.setText("");
                                                // requestFocus is posted so that it runs after the
                                                // current click handling has finished.
                                                txtWarehouseID.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        txtWarehouseID.requestFocus();
                                                    }
                                                });
                                            }
                                        });

                                mDialog = builder1.create();
                                mDialog.show();

                                mDialog.setCanceledOnTouchOutside(false);

                                clsWarehouse.Beep(getApplicationContext());
                            } else {

                                final Intent intent = new Intent(HomeActivity.this, MenuActivity.class);
                                intent.putExtra("ScannedWarehouseID", strWarehouseID);
                                // Only for the NCR client prefix does MenuActivity also receive
                                // DBShedID.
                                if (strClientID.equals("NCR"))
                                    intent.putExtra("DBShedID", ShedID);

                                startActivity(intent);
                            }
                        } catch (Exception ex) {
                            Toast.makeText(HomeActivity.this, ex.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                };
                mainHandler.post(myRunnable);
            } catch (Exception ex) {
            }

            return null;

        }
    }

    /**
     * Uploads systemdata.log and deletes it on the main thread only when the server answers
     * SUCCESS. Any other answer, including FAIL or '', keeps the file for the next 20 s tick.
     */
    private class OfflineDataConnection extends AsyncTask {

        @Override
        protected Object doInBackground(Object... params) {
            try {
                final String result = SaveOfflineLockOpeningData();

                android.os.Handler mainHandler = new android.os.Handler(getApplicationContext().getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (result.equals("SUCCESS")) {
                            File file = new File(getFilesDir(), "systemdata.log");
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                    }
                };
                mainHandler.post(myRunnable);
            } catch (Exception ex) {
            }

            return null;

        }

    }

    /**
     * Same rule as OfflineDataConnection, for unauthorised openings: systemUnauthdata.log is kept
     * until the server returns "SUCCESS".
     */
    private class UnAuthDataConnection extends AsyncTask {

        @Override
        protected Object doInBackground(Object... params) {
            try {
                final String result = SaveUnAuthLockOpeningData();

                android.os.Handler mainHandler = new android.os.Handler(getApplicationContext().getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Any result other than SUCCESS keeps the file, so the same data is sent
                        // again on the next tick.
                        if (result.equals("SUCCESS")) {
                            File file = new File(getFilesDir(), "systemUnauthdata.log");
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                    }
                };
                mainHandler.post(myRunnable);
            } catch (Exception ex) {
            }

            return null;
        }

    }

    /**
     * Starts an upload task for each queue file whose first line is not blank, and only when the
     * service root answers. Both files are checked on every call, one after the other.
     */
    private void SendOfflineData() {
        try {
            if (!readFromFile("systemdata.log").trim().equals("")) {

                // Reachability is probed separately for each file, so one slow probe delays the
                // second upload.
                if (this.isURLReachable(getApplicationContext())) {
                    OfflineDataConnection c = new OfflineDataConnection();
                    c.execute();
                }
            }

            if (!readFromFile("systemUnauthdata.log").trim().equals("")) {

                if (this.isURLReachable(getApplicationContext())) {
                    UnAuthDataConnection c = new UnAuthDataConnection();
                    c.execute();
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Wraps the first line of systemdata.log as {"OfflineData":{"offlineData":<line>}} and POSTs
     * it. Returns the server's result on HTTP 200, '' for any other status, and 'FAIL' when an
     * exception is thrown.
     */
    private String SaveOfflineLockOpeningData() {
        String result = "";

        try {

            String strData = readFromFile("systemdata.log");

            String json = new JSONStringer()
                    .object().key("OfflineData")
                    .object().key("offlineData").value(strData)
                    .endObject()
                    .endObject().toString();

            String URL = getResources().getString(R.string.url_andriod_service);

            URL url = new URL(URL + "/SaveOfflineLockOpeningData");

            HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setDoOutput(true);
            httpConn.setRequestMethod("POST");
            httpConn.setRequestProperty("Content-Type", "application/json");
            httpConn.setRequestProperty("Accept", "application/json");
            // Content-Length counts the same default-charset bytes that the OutputStreamWriter
            // below writes, so the header and the body agree.
            httpConn.setRequestProperty("Content-Length", Integer.toString(json.getBytes().length));
            httpConn.setUseCaches(false);
            httpConn.setConnectTimeout(10000); //set the timeout to 10 seconds
            httpConn.setReadTimeout(10000);
            httpConn.connect();
            OutputStreamWriter wr = new OutputStreamWriter(httpConn.getOutputStream());

            wr.write(json);
            wr.close();

            // Reading the response code waits for the server's answer after the body has been
            // written and the writer closed.
            int status = httpConn.getResponseCode();
            Log.d("TRAFFIC", "StatusCode: " + status);

            if (status == 200) {

                BufferedReader br = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), "UTF-8"));
                json = br.readLine();

                JSONObject jObject = new JSONObject(json);
                result = jObject.getString("SaveOfflineLockOpeningDataResult");
            }

            httpConn.disconnect();
        } catch (Exception ex) {
            return "FAIL";
        }
        return result;
    }

    /**
     * Same request as SaveOfflineLockOpeningData, but with systemUnauthdata.log and the
     * SaveUnauthorizedLockData endpoint; it returns '' or FAIL in the same cases.
     */
    private String SaveUnAuthLockOpeningData() {
        String result = "";

        try {

            String strData = readFromFile("systemUnauthdata.log");

            String json = new JSONStringer()
                    .object().key("OfflineData")
                    .object().key("offlineData").value(strData)
                    .endObject()
                    .endObject().toString();

            String URL = getResources().getString(R.string.url_andriod_service);

            URL url = new URL(URL + "/SaveUnauthorizedLockData");

            HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setDoOutput(true);
            httpConn.setRequestMethod("POST");
            httpConn.setRequestProperty("Content-Type", "application/json");
            httpConn.setRequestProperty("Accept", "application/json");
            httpConn.setRequestProperty("Content-Length", Integer.toString(json.getBytes().length));
            httpConn.setUseCaches(false);
            httpConn.setConnectTimeout(10000); //set the timeout to 10 seconds
            httpConn.setReadTimeout(10000);
            httpConn.connect();
            OutputStreamWriter wr = new OutputStreamWriter(httpConn.getOutputStream());

            wr.write(json);
            wr.close();

            int status = httpConn.getResponseCode();
            Log.d("TRAFFIC", "StatusCode: " + status);

            if (status == 200) {

                BufferedReader br = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), "UTF-8"));
                json = br.readLine();

                JSONObject jObject = new JSONObject(json);
                result = jObject.getString("SaveUnauthorizedLockDataResult");
            }

            httpConn.disconnect();
        } catch (Exception ex) {
            return "FAIL";
        }
        return result;
    }

    /**
     * Returns true only when a network is connected and a GET to the service root returns 200
     * within the 10 s connect timeout. Any exception counts as unreachable.
     */
    public boolean isURLReachable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null && ni.isConnected()) {
            boolean status = false;

            try {

                // The probe is handed to clsWarehouse.OffMainThread as a Callable, and its Boolean
                // result becomes the returned status.
                status = clsWarehouse.OffMainThread(new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        HttpURLConnection urlc = (HttpURLConnection) (new URL(getResources().getString(R.string.url_andriod_service)).openConnection());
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
                status = false;
            } catch (IOException e) {
                status = false;
            } catch (Exception e) {
                status = false;
            }
            return status;

        } else {
            return false;
        }

    }

    private void showMessage(String strMessage) {
        Toast.makeText(this, strMessage, Toast.LENGTH_SHORT).show();
    }
}
