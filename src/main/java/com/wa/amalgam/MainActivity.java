/*
 * Runs the sign-in screen: on start it opens the end-user agreement when EndUserAgree.txt is
 * missing, or goes straight to HomeActivity when UserName.txt from an earlier sign-in exists.
 * Otherwise the sign-in button checks the network and both fields, shows a progress dialog and
 * starts the Connection task. Connection calls ValidateUser off the main thread and then posts the
 * outcome back to the main looper. There a successful reply is saved to the private files
 * UserName.txt, UserNameDisp.txt and ec.txt before HomeActivity opens. The progress dialog and
 * mDialog are shared between the click handler and that posted runnable.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class MainActivity extends AppCompatActivity {

    /**
     * Created only in the sign-in branch of onCreate; the posted result handler in Connection
     * dismisses it on every outcome.
     */
    ProgressDialog dialog;
    /**
     * Holds the most recently built alert, so each validation or result message replaces the
     * previous reference.
     */
    private AlertDialog mDialog;
    private static final String TAG = "MainActivity";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setTitle("Amalgam - Sign in");
        // Lifts StrictMode thread limits on API levels above 9, so disk and network calls on the
        // calling thread are not reported or blocked by the thread policy.
        if (android.os.Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView lblMesg = findViewById(R.id.lblMessage);
        lblMesg.setText("");
        // The agreement check runs first. When the file is missing, the agreement screen opens and
        // this activity returns without finishing, so no listeners are attached and this screen
        // stays beneath it.
        File file = new File(getFilesDir(), "EndUserAgree.txt");
        if (file.exists() == false) {
            Intent intent = new Intent(this, EndUserAgreementActivity.class);
            startActivity(intent);
            return;
        }
        // A saved user name means an earlier sign-in succeeded, so this screen is skipped and
        // finished to keep it off the back stack.
        file = new File(getFilesDir(), "UserName.txt");
        if (file.exists()) {
            Intent intent = new Intent(this, HomeActivity.class);
            startActivity(intent);
            finish();
        } else {
            Button btn = (Button) findViewById(R.id.btnSingin);
            dialog = new ProgressDialog(this);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a connected network the click opens CheckInternetConnection and
                    // stops before any field is read.
                    if (!NetworkAvailable()) {
                        Intent iInternet = new Intent(MainActivity.this, CheckInternetConnection.class);
                        startActivity(iInternet);
                        return;
                    }
                    final TextView txtUserName = (TextView) findViewById(R.id.txtUserName);
                    TextView txtPassWord = (TextView) findViewById(R.id.txtPassword);

                    String UserName, Password;
                    UserName = txtUserName.getText().toString().trim();
                    Password = txtPassWord.getText().toString().trim();
                    // The empty checks run after trim, so a name of only spaces counts as empty.
                    // The dialog cannot be closed by touching outside it, and focus moves to the
                    // empty field.
                    if (UserName.length() == 0) {
                        AlertDialog.Builder bld = new AlertDialog.Builder(MainActivity.this);
                        bld.setMessage("Enter username.")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                        mDialog = bld.create();
                        mDialog.show();
                        mDialog.setCanceledOnTouchOutside(false);
                        clsWarehouse.Beep(getApplicationContext());
                        txtUserName.requestFocus();
                        return;
                    }
                    if (Password.length() == 0) {
                        AlertDialog.Builder bld = new AlertDialog.Builder(MainActivity.this);
                        bld.setMessage("Enter Password.")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                        mDialog = bld.create();
                        mDialog.show();
                        mDialog.setCanceledOnTouchOutside(false);
                        clsWarehouse.Beep(getApplicationContext());
                        txtPassWord.requestFocus();
                        return;
                    }
                    // Joining both fields lets one search cover them. The pattern matches either a
                    // forward slash or a backslash, so user "ab/c" with any password is refused
                    // with a toast.
                    String injectstr = UserName + Password;
                    Pattern pattern = Pattern.compile("[/\\\\]");
                    Matcher matcher = pattern.matcher(injectstr);
                    boolean found = matcher.find();
                    if (found) {
                        Toast.makeText(MainActivity.this, "Slash is not acceptable.", Toast.LENGTH_SHORT).show();
                        txtUserName.requestFocus();
                        return;
                    }
                    // The progress dialog is cancelable, so the back key can close it while the
                    // task still runs.
                    dialog.setMessage("Wait...");
                    dialog.setIndeterminate(true);
                    dialog.setCancelable(true);
                    dialog.show();
                    // Each click creates a new task instance because an AsyncTask can be executed
                    // only once.
                    Connection conn = new Connection();
                    conn.execute();
                }//onclick
            });

            TextView lblPhoneSupport = findViewById(R.id.lblPhoneSupport);
            lblPhoneSupport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    // The dial intent only fills the dialer with the number from the CallPhone
                    // resource; the catch covers devices with no app that accepts ACTION_DIAL.
                    callIntent.setData(Uri.parse("tel:" + getResources().getString(R.string.CallPhone)));

                    try {
                        startActivity(callIntent);
                    } catch (android.content.ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), "Activity not found.", Toast.LENGTH_SHORT).show();
                    }

                }
            });
        }
    }//oncreate

    /**
     * Reads both fields again, calls the validation service and returns the first object of its
     * ValidateUserJsonResult array. It returns null on any exception, including network errors,
     * JSON parse errors or an empty array.
     */
    private JSONObject ValidateUser() {
        try {
            final TextView txtUserName = (TextView) findViewById(R.id.txtUserName);
            final TextView txtPassWord = (TextView) findViewById(R.id.txtPassword);
            String UserName = null;
            String Password = null;
            UserName = txtUserName.getText().toString().trim();
            Password = txtPassWord.getText().toString().trim();
            String URL = getResources().getString(R.string.url_andriod_service);
            // Each field is percent-encoded as its own path segment. For example, user "ab c" and
            // password "x1" give .../ValidateuserJson/ab%20c/x1/LOGIN after the base URL from the
            // url_andriod_service resource.
            URL = URL + "/ValidateuserJson/" + Uri.encode(UserName) + "/" + Uri.encode(Password) + "/LOGIN";
            URL url = new URL(URL);
            URLConnection connection = url.openConnection();
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            // Only the first line of the response is parsed, so the reply must be a single-line
            // JSON object.
            String inputLine = in.readLine();
            in.close();
            JSONObject Jresult = new JSONObject(inputLine);
            JSONArray jarray = Jresult.getJSONArray("ValidateUserJsonResult");
            Jresult = (JSONObject) jarray.get(0);
            return Jresult;
        } catch (Exception ex) {
            return null;
        }
    }

    private String readFromFile() {
        String ret = "";
        try {
            InputStreamReader inputStreamReader = new InputStreamReader(openFileInput("ec.txt"));
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            ret = bufferedReader.readLine();
            byte[] data = Base64.decode(ret, Base64.DEFAULT);
            ret = new String(data);
        } catch (IOException e) {
            e.printStackTrace();
            ret = "";
        }
        return ret;
    }

    @Override
    public void onBackPressed() {
        // Leaves the app: the home screen is started and then the process is killed, so back on
        // this screen closes the app rather than returning to an earlier screen.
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
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu resource.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * getActiveNetworkInfo returns null when there is no default network, so both a null result
     * and a network that is not yet connected count as unavailable.
     */
    private boolean NetworkAvailable() {
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }
    //inner class
    private class Connection extends AsyncTask {
        @Override
        protected Object doInBackground(Object... params) {
            try {
                final JSONObject userJson = ValidateUser();
                // Dialogs, views and file writes in the result handling run on the main looper, so
                // the JSON result is handed over by posting a Runnable to it.
                Handler refresh = new Handler(getApplicationContext().getMainLooper());
                refresh.post(new Runnable() {
                    public void run() {
                        try {
                            // A null result means ValidateUser caught an exception; only a generic
                            // error message is shown.
                            if (userJson == null) {
                                dialog.dismiss();
                                AlertDialog.Builder bld = new AlertDialog.Builder(MainActivity.this);
                                bld.setMessage("Application Error")
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        });
                                mDialog = bld.create();
                                mDialog.show();
                                mDialog.setCanceledOnTouchOutside(true);
                                clsWarehouse.Beep(getApplicationContext());
                            } else {

                                String status = userJson.getString("Status");
                                // Any Status other than "OK" is shown to the user word for word as
                                // the alert text.
                                if (status.equals("OK")) {
                                    TextView txtUserName = findViewById(R.id.txtUserName);
                                    // The saved user ID is the trimmed text still in the name
                                    // field, not a value from the reply.
                                    final String UserID = txtUserName.getText().toString().trim();
                                    final String ECCd = userJson.getString("AccessId");
                                    final String FirstName = userJson.getString("FirstName");
                                    final String LastName = userJson.getString("LastName");

                                    //Save values
                                    FileOutputStream outputStreamWriter = openFileOutput("UserName.txt", Context.MODE_PRIVATE);
                                    outputStreamWriter.write(UserID.getBytes());
                                    outputStreamWriter.close();

                                    outputStreamWriter = openFileOutput("UserNameDisp.txt", Context.MODE_PRIVATE);
                                    // The display name is stored last name first; for example,
                                    // FirstName "Ann" and LastName "Lee" give "Lee Ann".
                                    outputStreamWriter.write((LastName + " " + FirstName).getBytes());
                                    outputStreamWriter.close();

                                    outputStreamWriter = openFileOutput("ec.txt", Context.MODE_PRIVATE);
                                    String tmp = "";
                                    // Flag 0 is Base64.DEFAULT, so the encoded AccessId ends with
                                    // a line break.
                                    tmp = Base64.encodeToString(ECCd.getBytes(), 0);
                                    outputStreamWriter.write(tmp.getBytes());
                                    outputStreamWriter.close();
                                    //Save Ends
                                    dialog.dismiss();
                                    Intent intent = new Intent(MainActivity.this, HomeActivity.class);
                                    startActivity(intent);
                                    // Finishing removes the sign-in screen, so back from
                                    // HomeActivity does not return here.
                                    finish();
                                } else {
                                    dialog.dismiss();
                                    AlertDialog.Builder bld = new AlertDialog.Builder(MainActivity.this);
                                    bld.setMessage(status)
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                }
                                            });
                                    mDialog = bld.create();
                                    mDialog.show();
                                    mDialog.setCanceledOnTouchOutside(true);
                                    clsWarehouse.Beep(getApplicationContext());
                                }
                            }
                        } catch (Exception ex) {
                            // A missing key such as AccessId makes getString throw a
                            // JSONException. This catch only dismisses the progress dialog, so no
                            // message appears and files already written stay in place.
                            dialog.dismiss();
                        }
                    }//run
                });
            } catch (Exception ex) {

            }
            return null;
        }

    }//inneclass

}
