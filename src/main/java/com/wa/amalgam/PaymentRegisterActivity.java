/*
 * Lets a signed-in user pick a payment service and enter their username for it, then registers
 * that pair with a web service. onCreate fills a spinner whose position 0 is a placeholder and,
 * when a network is up, starts the Connection task, which fetches the service list and appends it
 * to that spinner on the main thread. Pressing Register checks the network, the spinner and the
 * username, then runs SaveConnection, which calls SaveUserPaymentInfo off the main thread and
 * posts the reply back as a dialog or toast. Errors in the network code are caught and mostly
 * dropped, so failures appear as an empty list or the default error text.
 */
package com.wa.amalgam;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaymentRegisterActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {
    private EditText txtPaymentUserName;
    /**
     * Holds the most recent alert; each new alert replaces the reference.
     */
    private AlertDialog mDialog;
    private Spinner ddlPayment;
    /**
     * Backing list of the spinner adapter: index 0 is always the placeholder, and fetched provider
     * names are appended after it on the main thread.
     */
    private List<String> providers;
    private ArrayAdapter<String> dataAdapter;
    /**
     * Written by the background fetch and read afterwards by the runnable that fetch posts to the
     * main thread.
     */
    private JSONArray jsonArray;
    /**
     * Loaded in onCreate from clsWarehouse; UserID later becomes the first path segment of the
     * save request.
     */
    private String UserID, UserName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_register);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setTitle("Amalgam - Register to Receive Tips");

        // Keep the soft keyboard hidden
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Any exception thrown while wiring the screen is caught below and shown as a toast of its
        // message.
        try {
            txtPaymentUserName = findViewById(R.id.txtPaymentUsername);
            ddlPayment = findViewById(R.id.ddlPayment);
            // Done before the network check so the spinner has its placeholder adapter in both
            // branches.
            SetSpinner();

            // When offline nothing here is wired, so the user goes back to Home, as Cancel does, with
            // CheckInternetConnection shown over it.
            if (!NetworkAvailable()) {
                startActivity(new Intent(PaymentRegisterActivity.this, HomeActivity.class));
                Intent intent = new Intent(PaymentRegisterActivity.this, CheckInternetConnection.class);
                startActivity(intent);
                finish();
            } else {
                clsWarehouse clswh = new clsWarehouse();

                // Both fields are null on a fresh instance, so these checks load them from
                // clsWarehouse on each onCreate.
                if (UserID == null) {
                    UserID = clswh.GetUserID(PaymentRegisterActivity.this);
                }

                if (UserName == null) {
                    UserName = clswh.GetUserName(PaymentRegisterActivity.this);
                }

                TextView lblUserDet = findViewById(R.id.lblLoginName);
                lblUserDet.setText((getResources().getString(R.string.UserDispName) + " " + UserName).toUpperCase());

                Button btnCancel = findViewById(R.id.btnCancel);
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(PaymentRegisterActivity.this, HomeActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });

                Button btnRegister = findViewById(R.id.btnRegister);
                btnRegister.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Checked again on each press because the connection may have dropped
                        // since the screen opened; here the activity stays open beneath
                        // CheckInternetConnection.
                        if (!NetworkAvailable()) {
                            Intent intent = new Intent(PaymentRegisterActivity.this, CheckInternetConnection.class);
                            startActivity(intent);
                        } else {
                            String strPaymentUserName = "";
                            // Trimmed so a name of only spaces counts as empty and fails the check
                            // below.
                            strPaymentUserName = txtPaymentUserName.getText().toString().trim();

                            // Position 0 is the placeholder, so this also fires while the service
                            // list has not loaded or failed to load.
                            if (ddlPayment.getSelectedItemPosition() == 0) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(PaymentRegisterActivity.this);
                                builder.setMessage("Please select payment service.")
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                txtPaymentUserName.requestFocus();
                                            }
                                        });

                                mDialog = builder.create();
                                mDialog.show();
                                mDialog.setCanceledOnTouchOutside(false); // to get
                                // outside
                                // touch
                                // disable
                                clsWarehouse.Beep(getApplicationContext());
                                // Returning leaves the click handler without saving; the username
                                // is checked only once a provider is picked.
                                return;
                            }
                            if (strPaymentUserName.length() == 0) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(PaymentRegisterActivity.this);
                                builder.setMessage("Please enter Payment username.")
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                txtPaymentUserName.requestFocus();
                                            }
                                        });

                                mDialog = builder.create();
                                mDialog.show();
                                mDialog.setCanceledOnTouchOutside(false); // to get
                                // outside
                                // touch
                                // disable
                                clsWarehouse.Beep(getApplicationContext());
                                return;
                            }

                            // An AsyncTask instance can run only once, so each press builds a new
                            // one.
                            SaveConnection SaveConn = new SaveConnection();
                            SaveConn.execute();
                        }
                    }
                });

                // Started only on the online branch; the spinner fills in later, once the request
                // returns.
                Connection conn = new Connection();
                conn.execute();
            }
        } catch (Exception ex) {
            ShowMessage(ex.getMessage());
        }
    }

    /**
     * Puts the placeholder at position 0 and hooks the activity up as the selection listener
     * before any providers arrive.
     */
    private void SetSpinner() {
        ddlPayment.setOnItemSelectedListener(PaymentRegisterActivity.this);
        providers = new ArrayList<String>();
        providers.add("-- Select --");
        dataAdapter = new ArrayAdapter<String>(PaymentRegisterActivity.this, android.R.layout.simple_spinner_item, providers);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ddlPayment.setAdapter(dataAdapter);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        parent.getItemAtPosition(position).toString();

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Async Task for operating in background.
     *
     **/
    private class Connection extends AsyncTask {

        /**
         * Runs the fetch off the main thread, where network calls are not allowed; any exception
         * is ignored and null is returned as there is no result to hand back.
         */
        @Override
        protected Object doInBackground(Object... params) {
            try {
                GetPaymentServices();
            } catch (Exception ex) {

            }
            return null;
        }

    }

    /**
     * Fetches the service list with a GET to the url_andriod_service base plus /GetPaymentServices
     * and reads it as JSON. The Status of the first array element decides whether the list is
     * used; a failure at any step leaves the spinner with only its placeholder.
     */
    protected void GetPaymentServices() {

        try {
            String url = getResources().getString(R.string.url_andriod_service);

            URL serviceUrl = new URL(url + "/GetPaymentServices");

            URLConnection connection = serviceUrl.openConnection();
            connection.setRequestProperty("User-Agent", "Test");
            connection.setRequestProperty("Connection", "close");
            // Ten seconds each for connecting and reading; a timeout throws and lands in the
            // silent catch below.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);

            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            // Only the first line is read, so the whole JSON reply must arrive on one line.
            String line = in.readLine();
            in.close();
            JSONObject jObj = new JSONObject(line);
            jsonArray = jObj.getJSONArray("GetPaymentServicesResult");
            // Element 0 carries the Status and is also walked by the loop below, so it must hold a
            // provider name and ID as well.
            String status = ((JSONObject) jsonArray.get(0)).getString("Status");
            if (status.equals("SUCCESS")) {

                // The list and adapter belong to the UI, so the update is posted to the main
                // looper instead of being done on this background thread.
                Handler refresh = new Handler(getApplicationContext().getMainLooper());
                refresh.post(new Runnable() {
                    public void run() {
                        try {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject service = (JSONObject) jsonArray.get(i);
                                // A PaymentServiceID that does not parse as an integer, or a
                                // missing key, throws and stops the loop with a toast; providers
                                // added before it stay in the list.
                                Integer ID = Integer.parseInt(service.getString("PaymentServiceID"));
                                String Provider = service.getString("PaymentServiceProvider");
                                providers.add(Provider);
                            }
                            // Tells the spinner to redraw once, after the whole batch has been
                            // appended.
                            dataAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            ShowMessage(e.getMessage());
                        }
                    }
                });
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Async Task for operating in background.
     *
     **/
    private class SaveConnection extends AsyncTask {
        /**
         * Assigned on the background thread before the runnable that reads it is posted, so the
         * runnable always sees the returned value.
         */
        String result;

        /**
         * Calls the save off the main thread, then posts the outcome to the main looper because
         * dialogs and toasts must be shown there.
         */
        @Override
        protected Object doInBackground(Object... params) {
            try {
                result = SaveUserPaymentInfo();
                Handler refresh = new Handler(getApplicationContext()
                        .getMainLooper());
                refresh.post(new Runnable() {
                    public void run() {
                        try {
                            // result is not null here, since SaveUserPaymentInfo starts from a
                            // default message and returns it on any failure.
                            if (result.equals("SUCCESS")) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(PaymentRegisterActivity.this);
                                builder.setMessage("Registration Successful.")
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                // Only after the user acknowledges success does the
                                                // screen go to Home and close.
                                                Intent intent = new Intent(PaymentRegisterActivity.this, HomeActivity.class);
                                                startActivity(intent);
                                                finish();
                                            }
                                        });

                                mDialog = builder.create();
                                mDialog.show();
                                mDialog.setCanceledOnTouchOutside(false); // to get
                                // outside
                                // touch
                                // disable
                                clsWarehouse.Beep(getApplicationContext());
                            } else {
                                // Any other reply, whether server text or the default error
                                // message, is shown as a toast and the form stays open for another
                                // try.
                                ShowMessage(result);
                            }
                        } catch (Exception e) {
                            ShowMessage(e.getMessage());
                        }
                    }
                });
            } catch (Exception ex) {
            }
            return null;
        }

    }

    /**
     * Returns the server's SaveUserPaymentInfoResult string, or the default error text when
     * building the request, the read or the JSON parse fails.
     */
    protected String SaveUserPaymentInfo() {
        String result = "Error occured. Please try again...";
        try {
            String url = getResources().getString(R.string.url_andriod_service);
            // The spinner's current item; the Register handler has already rejected position 0.
            String PaymentProvider = ddlPayment.getSelectedItem().toString();

            String PaymentProviderUserName = "";
            PaymentProviderUserName = txtPaymentUserName.getText().toString().trim();

            // Values travel as path segments, so each is percent-encoded: "My Service" becomes
            // "My%20Service" and "a/b" becomes "a%2Fb".
            PaymentProvider = Uri.encode(PaymentProvider);
            PaymentProviderUserName = Uri.encode(PaymentProviderUserName);

            // The request is a GET whose path carries user, provider and username in that order,
            // with UserID encoded the same way as the other two segments.
            URL serviceUrl = new URL(url + "/SaveUserPaymentInfo/" + Uri.encode(UserID) + "/" + PaymentProvider + "/" + PaymentProviderUserName);

            URLConnection connection = serviceUrl.openConnection();
            connection.setRequestProperty("User-Agent", "Test");
            connection.setRequestProperty("Connection", "close");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);

            BufferedReader in = new BufferedReader(new InputStreamReader(
                    connection.getInputStream()));
            // As with the list fetch, the reply must be a single line of JSON.
            String line = in.readLine();
            in.close();
            JSONObject jObj = new JSONObject(line);
            result = jObj.getString("SaveUserPaymentInfoResult");
        } catch (Exception ex) {
        }
        return result;
    }

    private void ShowMessage(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    private boolean NetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline, as does a network that is present but not connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Empty, so the back key is ignored; Cancel and the success dialog are the ways off this
     * screen, and both lead to Home.
     */
    @Override
    public void onBackPressed() {
    }

}
