/*
 * Finds nearby unit Wi-Fi networks, joins the one chosen and sends an access request through it.
 * onCreate turns Wi-Fi on, registers WifiReceiver and starts a scan. The receiver keeps SSIDs
 * shaped like "ABC-…-…" and either picks a single match itself or shows the list.
 * ProcessAccessCode adds and joins a network whose passphrase is the SSID's first three characters
 * plus the passkey resource, then starts Connection. Connection waits for the link and the
 * local_ip URL, calls CallWeb, removes the added network and shows the reply before finishing.
 * netID ties the joined network to its later removal.
 */
package com.wa.amalgam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ScanResults extends AppCompatActivity {

    ListView lstScanResults ;
    TextView mainText;
    WifiManager mainWifi;
    WifiReceiver receiverWifi;
    /**
     * Latest scan results, replaced on each broadcast handled by WifiReceiver.
     */
    List<ScanResult> wifiList;
    StringBuilder sb = new StringBuilder();
    String UserID;

    /**
     * Id that addNetwork returned for the unit network. Connection and the error path in
     * ProcessAccessCode remove this id, so it has to be set before Connection starts.
     */
    int netID = 0;

    private final Handler handler = new Handler();
    /**
     * Value of the NOKEREDIRECT extra, or "0" when the extra or the whole bundle is missing.
     */
    String NOKERedirect = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_results);

        setTitle("Amalgam - Connect Shed");

        mainText = (TextView) findViewById(R.id.mainText);
        mainText.setTextIsSelectable(true);

        // Initiate wifi service manager
        mainWifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // Check for wifi is disabled
        if (mainWifi.getWifiState() != WifiManager.WIFI_STATE_ENABLED){
            // If wifi disabled then enable it
            mainWifi.setWifiEnabled(true);
        }

        // The receiver is registered before startScan so the first SCAN_RESULTS_AVAILABLE
        // broadcast is not missed. onReceive unregisters it once at least one unit is found.
        this.receiverWifi = new WifiReceiver();
        registerReceiver(this.receiverWifi, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        // The list view is looked up and wired here, before any scan result can arrive, because
        // onReceive sets its adapter and may click its first item.
        SetListView();

        // Scan for visible wifi networks
        mainWifi.startScan();
        mainText.setText("\nGetting nearby units...\n");

        // GetUserName returns "" when UserName.txt cannot be opened or is empty.
        UserID = GetUserName().toUpperCase();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            NOKERedirect = extras.getString("NOKEREDIRECT");
            if (NOKERedirect == null) {
                NOKERedirect = "0";
            }
        }
    }

    /**
     * Looks up the list, keeps it hidden until onReceive finds more than one unit, and hands the
     * tapped SSID to ProcessAccessCode.
     */
    protected void SetListView(){
        lstScanResults = (ListView) findViewById(R.id.lstScanResults);
        lstScanResults.setVisibility(View.INVISIBLE);
        lstScanResults.setBackgroundColor(Color.rgb(188, 188, 188));
		
		lstScanResults.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                // Items are the SSID strings from the ArrayAdapter<String> built in onReceive, so
                // the cast matches them.
                String accessCode = (String)lstScanResults.getItemAtPosition(position);
                ProcessAccessCode(accessCode);
            }
        });
    }

    /**
     * Reads the first line of UserName.txt from the app's private storage. A missing file is
     * caught and logged, leaving the empty default.
     */
    private String GetUserName(){
        String strUserName = "";
        try {
            InputStream inputStream = openFileInput("UserName.txt");
            BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
            strUserName = r.readLine();	// Read and get user id
            if (strUserName == null) strUserName = "";
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return strUserName;
    }

    /**
     * Builds a WPA configuration for the chosen unit and switches Wi-Fi to it. For accessCode
     * "ABC-12-X" the SSID is "ABC-12-X" and the passphrase is "ABC" followed by the passkey string
     * resource. Both values are wrapped in double quotes because WifiConfiguration reads unquoted
     * values as hex.
     */
    protected void ProcessAccessCode(String accessCode){
        String Passkey = getResources().getString(R.string.passkey);
        String[] results = accessCode.split("-");
        String BaseStationName = accessCode.substring(0, 3);
        String strPasskey = "";

        WifiConfiguration wifiConfig = new WifiConfiguration();

        wifiConfig.SSID = "\"" + accessCode + "\"";
        strPasskey = BaseStationName + Passkey;
        wifiConfig.preSharedKey ="\"" + strPasskey + "\"";
        // Kept in netID so the same network can be removed after the request or on failure.
        netID = mainWifi.addNetwork(wifiConfig);

        try {
            if (mainWifi.isWifiEnabled()){
                mainWifi.disconnect();
                // Passing true disables the other saved networks, so the device joins only the
                // unit network. saveConfiguration then persists the change, and reconnect starts
                // the association.
                mainWifi.enableNetwork(netID, true);
                mainWifi.saveConfiguration();
                mainWifi.reconnect();

                // Call to check connection and url
                Connection con =  new Connection();
                // The waiting and the HTTP call run on a background thread, so this method returns
                // at once while the progress bar is shown.
                con.execute();

                lstScanResults.setVisibility(View.INVISIBLE);
                mainText.setText("Connecting to " + accessCode + " ...");

                ProgressBar progressBar = (ProgressBar)findViewById(R.id.progress);
                progressBar.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception e) {
            // A failure while switching rolls back: the added network is removed and the
            // configuration saved again before the error toast.
            mainWifi.disconnect();
            mainWifi.removeNetwork(netID);
            mainWifi.saveConfiguration();
            Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
        }
    }

    /** Check if wifi is connected */
    public boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Any active network counts, whichever transport it uses; only the CONNECTED state returns
        // true.
        if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
            return true;
        }
        return false;
    }

    /**
     * Returns true only when a request to the local_ip resource answers with HTTP 200. No active
     * network, a bad URL or any I/O failure yields false. Each attempt can block for up to the 10
     * s connect timeout.
     */
    public boolean isURLReachable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            try {
                URL url = new URL(getResources().getString(R.string.local_ip));
                HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                urlc.setConnectTimeout(10000);          // 10 s.
                urlc.connect();
                if (urlc.getResponseCode() == 200) {   // Successful response.
                    return true;
                } else {
                    return false;
                }
            } catch (MalformedURLException e1) {
                return false;
            } catch (IOException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Returns the first line of ec.txt, or the exception text when the file cannot be read.
     * CallWeb calls it only after checking that ec.txt exists.
     */
    private String readFromFile() {
        try {
            InputStream inputStream = openFileInput("ec.txt");
            BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
            return (r.readLine());
        }
        catch (IOException e) {
            return e.toString();
        }
    }

    /**
     * Sends the ec.txt line as the ACCESSCODE header and returns the first response line. Without
     * ec.txt it returns the login prompt, and any exception or an empty answer returns the generic
     * error text. Both prompts go to the UI like a server reply.
     */
    protected String CallWeb(){

        try{
            String wifiurl = getResources().getString(R.string.url_wifi);

            File file = new File(getFilesDir(), "ec.txt");
            if (file.exists()) {

                String accessid = readFromFile();

                URL url = new URL(wifiurl);
                HttpURLConnection urlc = (HttpURLConnection) url.openConnection();

                // Sets no user interaction and a fixed User-Agent, closes the connection after one
                // exchange, and allows 10 s each for connecting and reading.
                urlc.setAllowUserInteraction(false);
                urlc.setDoOutput(true);
                urlc.setRequestProperty("User-Agent", "Test");
                urlc.setRequestProperty("Connection", "close");
                urlc.setConnectTimeout(10000);
                urlc.setReadTimeout(10000);
                // The access code from ec.txt travels as a request header, together with a fixed
                // Auth header.
                urlc.addRequestProperty("ACCESSCODE", accessid);
                urlc.addRequestProperty("Auth", "{AUTH-TOKEN-PLACEHOLDER}");
                // getInputStream sends the request. An error status or a timeout throws, and the
                // outer catch turns that into the generic error text.
                BufferedReader rd = new BufferedReader(new InputStreamReader(urlc.getInputStream()));

                // Only the first response line is used as the status.
                String status = rd.readLine();
                rd.close();
                if (status == null) return "Error occured. Please try again...";
                return status;
            } else {
                return "Please logout and login again";
            }
        }catch (Exception e) {
            return "Error occured. Please try again...";
        }
    }

    /**
     * Background task that waits for the unit link, performs CallWeb, restores the device's normal
     * Wi-Fi and posts the outcome to the UI thread.
     */
    private class Connection extends AsyncTask {

        @Override
        protected Object doInBackground(Object... params) {
            try{
                // Check for wifi connection. A unit network that cannot be joined (wrong passkey,
                // out of range) is given up after about 21 s, like the URL check below; the call
                // then fails and the network is removed.
                int joinCnt = 0;
                while(isConnected() == false && joinCnt <= 20){
                    Thread.sleep(1000);
                    joinCnt+=1;
                }

                // Each failed check may itself wait up to the 10 s connect timeout before the 1 s
                // sleep. With 21 attempts, this wait can run far longer than 21 s.
                int cnt = 0;
                // Check for URL connection
                while(isURLReachable(getApplicationContext()) == false && cnt <= 20){
                    Thread.sleep(1000);
                    cnt+=1;
                }

                // Runs whether or not the URL check succeeded; a failed request yields the generic
                // error text.
                final String result = CallWeb();

                // Disconnect Base station network n connect to internet network
                mainWifi.disconnect();
                // Removing netID and reconnecting lets the device go back to its other saved
                // networks.
                mainWifi.removeNetwork(netID);
                mainWifi.saveConfiguration();
                mainWifi.reconnect();

                // Toasts and the TextView must be touched on the main thread, so the result is
                // posted to a Handler on the main looper.
                Handler handler = new Handler(getApplicationContext().getMainLooper());
                handler.post(new Runnable(){
                    public void run(){
                        // A reply ending in "OPENED" (in any case) shows only the text after the
                        // first dash. For example, "U01-Door OPENED" shows "Door OPENED". Without
                        // a dash the whole reply is shown.
                        if (result.toUpperCase().endsWith("OPENED") == true){
                            String[] strings = result.split("-");

                            if(strings.length > 1)
                                Toast.makeText(getApplicationContext(), strings[1], Toast.LENGTH_LONG).show();
                            else
                                Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
                        }
                        else {
                            // Other replies, including CallWeb's login and error prompts, are
                            // toasted and also written to mainText.
                            Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
                            mainText.setText(result);
                        }
                        // The activity closes after showing the reply, whatever the reply was.
                        finish();
                    }
                });


            }catch(InterruptedException e){
                // On interruption or any other exception the same cleanup runs, but nothing is
                // posted, so the activity stays open with the progress bar.
                mainWifi.disconnect();
                mainWifi.removeNetwork(netID);
                mainWifi.saveConfiguration();
                mainWifi.reconnect();
            }
            catch(Exception e){
                mainWifi.disconnect();
                mainWifi.removeNetwork(netID);
                mainWifi.saveConfiguration();
                mainWifi.reconnect();
            }
            return null;
        }
    }

    /**
     * Handles scan broadcasts. It keeps unit SSIDs, fills the list, and then picks the single unit
     * itself, shows the list, or reports that none were found.
     */
    class WifiReceiver extends BroadcastReceiver {

        // This method call when number of wifi connections changed
        public void onReceive(Context c, Intent intent) {


            wifiList = mainWifi.getScanResults();

            mainText.setText("");

            String[] Allunits = new String[wifiList.size()];
            int intSavedCount = 0, index = 0, indexof, lastIndexof;

            int k;
            for( k = 0; k < wifiList.size(); k++){

                // An SSID counts as a unit when its first dash sits at index 3 and another dash
                // follows. "ABC-12-X" passes (dashes at 3 and 6), "ABC-12" fails (both at 3), and
                // "AB-CD-E" fails (first at 2).
                indexof = wifiList.get(k).SSID.toUpperCase().indexOf('-');
                lastIndexof = wifiList.get(k).SSID.toUpperCase().lastIndexOf('-');

                if (indexof == 3 && lastIndexof > indexof) {
                    // Matches are packed from index 0, so the tail of the array stays null and is
                    // stripped below before building the adapter.
                    index = intSavedCount;
                    Allunits[index] = wifiList.get(k).SSID;
                    intSavedCount += 1;
                }
            }

            List<String> list = new ArrayList<String>(Arrays.asList(Allunits));
            list.removeAll(Collections.singleton(null));
            String[] units = list.toArray(new String[list.size()]);

            lstScanResults.setAdapter(new ArrayAdapter<String>(getApplicationContext(),android.R.layout.simple_dropdown_item_1line, units));

            // With exactly one unit the receiver is unregistered and item 0 is clicked in code,
            // which goes straight to ProcessAccessCode without user input.
            if(intSavedCount == 1){
                unregisterReceiver(receiverWifi);
                lstScanResults.performItemClick(lstScanResults.getAdapter().getView(0, null, null), 0, lstScanResults.getAdapter().getItemId(0));
            }

            if(intSavedCount > 1){
                lstScanResults.setVisibility(View.VISIBLE);
                mainText.setText("Select an unit from the list.");
                unregisterReceiver(receiverWifi);
            }

            // With no match the receiver stays registered, so a later scan broadcast can still
            // fill the list.
            if(intSavedCount == 0) {
                mainText.setText("No units found.");
                mainText.setTextSize(20);
            }

        }

    }
}
