/*
 * Lets a logged-in user choose a client from a spinner and passes the chosen client ID to
 * NokeActivity. The client list comes from the service's GetAllClients call, run in an AsyncTask
 * when a probe request reaches the service. Otherwise it comes from a "~"-separated line cached in
 * CLIENT.log. Both paths append entries to the shared providers list behind dataAdapter, which
 * always starts with a "-- Select --" placeholder at position 0, and both preselect the NCR entry
 * when one is found. SetSpinner must run before either path, because both paths use providers and
 * dataAdapter.
 */
package com.wa.amalgam;

import android.app.AlertDialog;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClientActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {
    private Spinner ddlClient;
    private AlertDialog mDialog;
    private String UserID;
    private String UserName;
    private String strClient = "";
    private ArrayAdapter<String> dataAdapter;
    /**
     * Written on the AsyncTask thread in GetClients and read by the Runnable posted to the main
     * thread. The post happens after the assignment, so the Runnable sees the filled array.
     */
    private JSONArray jsonArray;
    /**
     * Index 0 is the placeholder, so source entry i appears at spinner position i + 1.
     */
    private List<String> providers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setTitle("Amalgam - Select Client");

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        try {
            ddlClient = findViewById(R.id.ddlClient);
            // This must come first. Any exception in this block, including one from using
            // providers before it exists, is caught below and shown as a toast.
            SetSpinner();

            clsWarehouse cls = new clsWarehouse();
            // Both fields start out null on a new instance, so these lookups run on every
            // creation.
            if (UserID == null) {
                UserID = cls.GetUserID(ClientActivity.this);
            }

            if (UserName == null) {
                UserName = cls.GetUserName(ClientActivity.this);
            }

            TextView lblLoginName = (TextView) this.findViewById(R.id.lblLoginName);
            lblLoginName.setText( (getResources().getString(R.string.UserDispName) + " " + UserName).toUpperCase() );

            Button btnContinue = (Button) findViewById(R.id.btnContinue);
            btnContinue.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // Position 0 is the placeholder, so this branch means no client has been
                    // chosen yet. It shows an alert and beeps instead of moving on.
                    if (ddlClient.getSelectedItemPosition() == 0) {
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(ClientActivity.this);
                        builder1.setMessage("Please select the client.")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                });
                        mDialog = builder1.create();
                        mDialog.show();
                        // After this, tapping outside the dialog does not dismiss it. The user
                        // closes it with OK.
                        mDialog.setCanceledOnTouchOutside(false);
                        clsWarehouse.Beep(getApplicationContext());
                        return;
                    } else {
                        String strClientDetails = ddlClient.getSelectedItem().toString();
                        // Keeps the text before the first hyphen, trimmed. For example, "NCR -
                        // Some Name" becomes "NCR".
                        strClient = strClientDetails.split("-")[0].trim();

                        Intent intent = new Intent(ClientActivity.this, NokeActivity.class);
                        intent.putExtra("CLIENT", strClient);
                        startActivity(intent);
                        finish();
                    }
                }
            });

            boolean nIsNetwork = false;

            // The probe blocks until OffMainThread returns. A true result means the service
            // answered with HTTP 200.
            nIsNetwork = isURLReachable(getApplicationContext());
            if (nIsNetwork == true) {
                // GetClients runs on the task's background thread, and it posts its spinner
                // updates back to the main thread.
                new Connection().execute();
            } else {
                // Offline: fall back to the cached client list
                String strClients = readFromFile("CLIENT.log");
                // readFromFile returns "" when CLIENT.log does not exist, which leaves only the
                // placeholder in the spinner.
                if (strClients.length() > 0) {
                    int nPos = 0;
                    String[] names = strClients.split("~");
                    int nNCRPos = 0;


                    for (final String name : names) {
                        providers.add(name);
                        // Offline, a prefix match on "NCR" is used, while online the client ID
                        // must equal "NCR". The + 1 skips the placeholder, and the last match
                        // wins. For example, the names ["ABC - x", "NCR - y"] put NCR at nPos 1,
                        // so the selection is position 2.
                        if (name.startsWith("NCR"))
                            nNCRPos = nPos + 1;
                        nPos++;
                    }

                    ddlClient.setSelection(nNCRPos);
                    dataAdapter.notifyDataSetChanged();                }
            }
        }catch (Exception ex){
            ShowMessage(ex.getMessage());
        }
    }

    private void SetSpinner() {
        ddlClient.setOnItemSelectedListener(this);
        providers = new ArrayList<>();
        providers.add("-- Select --");
        dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, providers);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ddlClient.setAdapter(dataAdapter);
    }

    /**
     * Any exception escaping GetClients is swallowed here, because GetClients reports its own
     * errors.
     */
    private class Connection extends AsyncTask {

        @Override
        protected Object doInBackground(Object... params) {
            try {
                GetClients();
            } catch (Exception ex) {

            }
            return null;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        String item = adapterView.getItemAtPosition(position).toString();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    private void ShowMessage(String strMessage) {
        Toast toast = Toast.makeText(this, strMessage, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Requests the full client list with 10-second connect and read timeouts and parses the first
     * line as JSON. Only element 0's "Status" field is checked. When it equals "SUCCESS", every
     * element, element 0 included, is read for its "ClientName" and "ClientID". Any other status
     * adds nothing and shows no message.
     */
    protected void GetClients() {
        try {
            String strURL = getResources().getString(R.string.url_andriod_service) + "/GetAllClients";
            URL objURL = new URL(strURL);
            URLConnection objconnection = objURL.openConnection();
            objconnection.setRequestProperty("User-Agent", "Test");
            objconnection.setRequestProperty("Connection", "close");
            objconnection.setConnectTimeout(10000);
            objconnection.setReadTimeout(10000);

            BufferedReader in = new BufferedReader(new InputStreamReader(objconnection.getInputStream()));

            String result = in.readLine();
            JSONObject jsonObject = new JSONObject(result);
            jsonArray = jsonObject.getJSONArray("GetAllClientsResult");

            JSONObject elementJson = (JSONObject) jsonArray.get(0);
            String status = elementJson.getString("Status");

            if (status.equals("SUCCESS")) {
                // providers, dataAdapter and the spinner are touched only on the main looper,
                // because this method runs on the AsyncTask thread.
                Handler handler = new Handler(getApplicationContext().getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        int nNCRPos = 0;

                        try {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                String strClientName;
                                String strClientID;

                                JSONObject jsonObject = (JSONObject) jsonArray.get(i);

                                strClientName = jsonObject.getString("ClientName");
                                strClientID = jsonObject.getString("ClientID");

                                providers.add(strClientID + " - " + strClientName);
                                if (strClientID.equals("NCR")) {
                                    // The + 1 skips the placeholder, and the last "NCR" entry
                                    // wins. If there is no "NCR" entry, selection stays at 0 and
                                    // shows the placeholder.
                                    nNCRPos = i + 1;
                                }
                            }

                            ddlClient.setSelection(nNCRPos);
                            dataAdapter.notifyDataSetChanged();


                        } catch (Exception ex) {
                            ShowMessage(ex.getMessage());
                        }
                    }
                });
            }
        } catch (Exception ex) {
            // Reached on network, timeout or JSON failures. The toast is posted to the UI thread
            // because this code runs on the background thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ShowMessage("Error occured. Please try again...");
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Returns only the first line of the named internal file, or "" when the file is missing or
     * reading it throws an IOException.
     */
    private String readFromFile(String strFileName) {
        String strLogData = "";
        try {
            File dir = getFilesDir();
            File file = new File(dir, strFileName);
            if (!file.exists()) {
                return "";
            }

            InputStreamReader inputStreamReader =
                    new InputStreamReader(ClientActivity.this.openFileInput(strFileName));
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

            strLogData = bufferedReader.readLine();

            return strLogData;
        } catch (IOException e) {
            return "";

        }
    }

    /**
     * First requires an active, connected network. It then opens the service base URL on a
     * background thread with a 10-second connect timeout and returns true only for a 200 response.
     * Any other status code or any exception returns false.
     */
    public boolean isURLReachable(Context context) {

        try {
            final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected()) {
                try {
                    return clsWarehouse.OffMainThread(new Callable<Boolean>() {
                        @Override
                        public Boolean call() throws Exception {
                            URL url = new URL(getResources().getString(R.string.url_andriod_service));
                            HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                            urlc.setConnectTimeout(10000); // Timeout is in milliseconds
                            urlc.connect();
                            if (urlc.getResponseCode() == 200) {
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
                }
            }
        } catch (Exception e) {
        }
        return false;
    }
}
