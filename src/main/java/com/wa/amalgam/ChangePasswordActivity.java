/*
 * Shows a change-password form, checks the three fields locally, and sends the user ID with the
 * old and new passwords as path segments to the service through clsWarehouse.OffMainThread. On an
 * "OK" reply it deletes the cached login files and sends the user back to MainActivity to log in
 * again. Connectivity is checked on creation and again before each network action, and
 * CheckInternetConnection is started instead when there is none. UserID is read once in onCreate
 * and then used by the submit handler. Pressing back returns to HomeActivity rather than popping
 * this screen.
 */
package com.wa.amalgam;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ChangePasswordActivity extends AppCompatActivity {
    /**
     * Set in onCreate only when a network is available, and read later by the submit handler.
     */
    private String UserID;
    /**
     * Holds the result of the most recent ChangePasswordResult call, which is either the service's
     * result text or "ERROR".
     */
    String strData;

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final TextView lblDate = findViewById(R.id.lblDate);
        Calendar cal = Calendar.getInstance();
        final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d yyyy");

        lblDate.setText(dateFormat.format(cal.getTime()));

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // When offline, none of the listeners below are attached, and this activity stays on the
        // back stack beneath CheckInternetConnection.
        if(!NetworkAvailable()){
            Intent i = new Intent(this, CheckInternetConnection.class);
            startActivity(i);
        }
        else{
        clsWarehouse cls = new clsWarehouse();

        UserID = cls.GetUserID(this);
        String strUserName = cls.GetUserName(this);

        final TextView lblMessage = (TextView) findViewById(R.id.lblMessage);
        final EditText txtOldPassword = findViewById(R.id.txtOldPassword);
        final EditText txtNewPassword = findViewById(R.id.txtNewPassword);
        final EditText txtConfirmPassword = findViewById(R.id.txtConfirmPassword);

        lblMessage.setText(" ");

        TextView lblLoginName;
        lblLoginName = (TextView) findViewById(R.id.lblLoginName);
        lblLoginName.setText(getResources().getString(R.string.UserDispName) + " " + strUserName);

        Button btnSubmit = (Button) findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Connectivity is checked again on each click because the network can drop after
                // the screen has opened.
                if(!NetworkAvailable()){
                    Intent i = new Intent(ChangePasswordActivity.this, CheckInternetConnection.class);
                    startActivity(i);
                }
                else{
                // Values are trimmed, so a field holding "  abc  " is checked and sent as "abc".
                String strOldPass = txtOldPassword.getText().toString().trim();
                String strNewPass = txtNewPassword.getText().toString().trim();
                String strConfirmPass = txtConfirmPassword.getText().toString().trim();

                // The rules run in order: old password, new password length, confirm password,
                // then match. The first rule that fails sets the message, moves focus and stops
                // the submit.
                if (strOldPass.length() == 0) {
                    lblMessage.setText("Please Enter Old Password");
                    txtOldPassword.requestFocus();
                    return;
                }

                // This counts characters of any kind, so "abcdef" passes and "abc12" (5
                // characters) fails.
                if (strNewPass.length() < 6) {
                    lblMessage.setText("Please Enter atleast 6 digit New Password");
                    txtNewPassword.requestFocus();
                    return;
                }


                if (strConfirmPass.length() == 0) {
                    lblMessage.setText("Please Enter Confirm Password");
                    txtConfirmPassword.requestFocus();
                    return;
                }

                if (!strNewPass.equals(strConfirmPass)) {
                    lblMessage.setText("New password and confirm new password should match");
                    txtConfirmPassword.requestFocus();
                    return;
                }

                // Slashes would break the password segments of the service URL
                Pattern p = Pattern.compile("[/\\\\]");
                // One search over the joined old and new passwords covers both fields. For
                // example, an old password of "a/b" is rejected even when the new one has no
                // slash, and focus still goes to the new-password field.
                Matcher m = p.matcher(strOldPass + strNewPass);
                boolean found = m.find();

                if (found == true) {
                    lblMessage.setText("Slash is not acceptable");
                    txtNewPassword.requestFocus();
                    return;
                }


                // The dialog is shown before the blocking call below. It is dismissed only on the
                // failure path, because on success the activity finishes.
                final ProgressDialog pd = new ProgressDialog(ChangePasswordActivity.this);
                pd.setMessage("Wait...");
                pd.setIndeterminate(true);
                pd.setCancelable(true);
                pd.show();

                // ChangePasswordResult returns only after the background request has completed, so
                // this click handler waits for the reply.
                String strResult = ChangePasswordResult(UserID,strOldPass,strNewPass);

                // Only the exact text "OK" counts as success. Any other reply, including "ERROR"
                // from the exception path, is shown to the user as the message.
                if (strResult.equals("OK")) {
                    File dir = getFilesDir();
                    // As at Home's logout, the cached login, the roles and the NOKE list go, so
                    // the next user starts fresh.
                    for (String name : new String[] {"UserName.txt", "system.log", "mkuser.log", "clientuser.log", "NOKEMK.log"}) {
                        File file = new File(dir, name);
                        if (file.exists())
                        {
                            file.delete();
                        }
                    }
                    Toast toast = Toast.makeText(ChangePasswordActivity.this, "Please login again with new password", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 150);
                    toast.show();
                    // CLEAR_TOP removes any activities above an existing MainActivity in the task,
                    // so pressing back from the login screen cannot return to screens that need a
                    // login.
                    ChangePasswordActivity.this.startActivity(new Intent(ChangePasswordActivity.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    ChangePasswordActivity.this.finish();
                    return;
                } else {
                    pd.dismiss();
                    lblMessage.setText(strResult);
                }
            }
            }
        });

        Button btnClear = (Button) findViewById(R.id.btnClear);
        btnClear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                    // Setting null text empties each field and the message, and focus goes back to
                    // the first field.
                    txtOldPassword.setText(null);
                    txtNewPassword.setText(null);
                    txtConfirmPassword.setText(null);
                    lblMessage.setText(null);
                    txtOldPassword.requestFocus();
            }
        });

        ImageView imglogout = (ImageView) findViewById(R.id.imgLogout);
        imglogout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(!NetworkAvailable()){
                    Intent i = new Intent(ChangePasswordActivity.this, CheckInternetConnection.class);
                    startActivity(i);
                }
                else{
                clsWarehouse clslogout = new clsWarehouse();
                // The clsWarehouse logout runs first, and then the same five local files are
                // removed as after a successful password change.
                clslogout.Logout(v.getContext());

                File dir = getFilesDir();
                File file = new File(dir, "UserName.txt");
                if (file.exists()) {
                    file.delete();
                }

                File file1 = new File(getFilesDir(), "system.log");
                if (file1.exists()) {
                    file1.delete();
                }

                File file2 = new File(getFilesDir(), "mkuser.log");
                if (file2.exists()) {
                    file2.delete();
                }

                File file3 = new File(getFilesDir(), "clientuser.log");
                if (file3.exists()) {
                    file3.delete();
                }

                File file4 = new File(getFilesDir(), "NOKEMK.log");
                if (file4.exists()) {
                    file4.delete();
                }

                Intent i = new Intent(ChangePasswordActivity.this, MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
            }
            }
        });

        // Setting listeners for phone support
        TextView txtPhoneSupport = (TextView) findViewById(R.id.lblPhoneSupport);
        txtPhoneSupport.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // ACTION_DIAL opens the dialer with the support number filled in but does not
                // place the call.
                Intent callIntent = new Intent(Intent.ACTION_DIAL);

                callIntent.setData(Uri.parse("tel:" + getResources().getString(R.string.CallPhone)));
                try {
                    startActivity(callIntent);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getApplicationContext(), "yourActivity is not founded", Toast.LENGTH_SHORT).show();
                }
            }
        });
        }
    }

    /**
     * Returns true only when an active network reports itself as connected. It does not check
     * whether the service itself responds.
     */
    private boolean NetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Builds the service URL, runs the request on a background thread through OffMainThread,
     * parses the first response line as a JSON object and returns its "ChangePasswordJsonResult"
     * string. Any exception, whether from the network, the JSON parsing or the background call,
     * becomes "ERROR".
     */
    private String ChangePasswordResult(String strUserID, String strOldPassword, String strNewPassword) {
        try {
            strData = clsWarehouse.OffMainThread(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    // Uri.encode percent-encodes each value so that spaces and other reserved
                    // characters stay inside their own path segment.
                    String strURL = getResources().getString(R.string.url_andriod_service) + "/ChangePasswordJson/" + Uri.encode(strUserID) + "/" + Uri.encode(strOldPassword) + "/" + Uri.encode(strNewPassword);

                    URL objURL = new URL(strURL);
                    URLConnection objconnection = objURL.openConnection();
                    BufferedReader in = new BufferedReader(new InputStreamReader(objconnection.getInputStream()));

                    // Only the first line is read, so the reply must be a single-line JSON object.
                    // A missing or empty line makes the JSONObject constructor throw, which ends
                    // in "ERROR".
                    String result = in.readLine();
                    JSONObject jsonObject = new JSONObject(result);
                    return jsonObject.getString("ChangePasswordJsonResult");
                }
            });
        } catch (Exception ex) {
            strData = "ERROR";
        }
        return strData;
    }

    @Override
    public void onBackPressed() {
        // Back always goes to HomeActivity with CLEAR_TOP, which also removes anything stacked
        // above HomeActivity.
        Intent i = new Intent(this, HomeActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }
}
