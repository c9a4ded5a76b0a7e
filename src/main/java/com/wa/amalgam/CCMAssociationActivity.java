/*
 * Checks a part number against the service for the client taken from the scanned warehouse ID.
 * onCreate first confirms that the service answers, then wires the part field, its scan icon and
 * the Continue and Cancel buttons. Leaving a non-blank part field, or pressing Continue, runs
 * ValidatePartNumberConnection. That task POSTs the number through ValidatePartNumber on a worker
 * thread and posts the result to the main looper. Status A locks the part field and its scan icon,
 * status NA shows an alert, and any other result, including FAIL or an empty string, leaves the
 * screen unchanged.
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
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.json.JSONStringer;

public class CCMAssociationActivity extends AppCompatActivity {
    /**
     * Intent extras, read in onCreate as on the association screen. DBShedID is not read anywhere
     * in this class.
     */
    public String ScannedWarehouseID, DBShedID;
    /**
     * ClientID is the uppercased first three characters of ScannedWarehouseID. It is put in front
     * of the part number, joined by "|", in the validation request.
     */
    private String UserID, ClientID, UserName;
    Button btnCancel, btnContinue;
    /**
     * An instance field here. The part-number icon sets it to 1, and that is the only field this
     * screen fills from a scan.
     */
    int flag = 0;
    private AlertDialog mDialog;
    EditText txtPartNumber, txtEPCID, txtBinLocation, txtSerialNumber;
    ImageView imgPartNumber, imgEPCID, imgBinLocation, imgSerialNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ccmassociation);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.setTitle("Amalgam - Association");
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        try {
            if (!isURLReachable(getApplicationContext())) {
                Intent intent = new Intent(this, CheckInternetConnection.class);
                startActivity(intent);
                finish();
            } else {

                clsWarehouse objWarehouse = new clsWarehouse();
                if (UserID == null) {
                    UserID = objWarehouse.GetUserID(this);
                }

                if (UserName == null) {
                    UserName = objWarehouse.GetUserName(this);
                }

                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    ScannedWarehouseID = extras.getString("ScannedWarehouseID");
                    DBShedID = extras.getString("DBShedID");
                }

                // Throws when ScannedWarehouseID is null or shorter than three characters. The
                // catch then shows the exception text as a toast, and nothing below is wired.
                ClientID = ScannedWarehouseID.substring(0, 3).toUpperCase();
                txtPartNumber = (EditText) findViewById(R.id.txtPartNumber);

                // Validation runs when the part field loses focus while holding non-blank text; a
                // blank field is skipped. Each run first repeats the reachability request, so one
                // focus change sends two requests to the service.
                txtPartNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            if (!txtPartNumber.getText().toString().trim().equals("")) {
                                if (!isURLReachable(getApplicationContext())) {
                                    Intent intent = new Intent(CCMAssociationActivity.this, CheckInternetConnection.class);
                                    startActivity(intent);
                                } else {
                                    ValidatePartNumberConnection vn = new ValidatePartNumberConnection();
                                    vn.execute();
                                }
                            }
                        }
                    }
                });

                imgPartNumber = (ImageView) findViewById(R.id.imgScanPartNumber);
                imgPartNumber.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        flag = 1;
                        IntentIntegrator scanIntegrator = new IntentIntegrator(CCMAssociationActivity.this);
                        scanIntegrator.initiateScan();
                    }
                });

                btnContinue = (Button) findViewById(R.id.btnContinue);
                // Fires on ACTION_DOWN and validates whatever the part field holds. Unlike the
                // focus listener, it does not skip a blank value.
                btnContinue.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if (!isURLReachable(getApplicationContext())) {
                                Intent intent = new Intent(CCMAssociationActivity.this, CheckInternetConnection.class);
                                startActivity(intent);
                            } else {
                                ValidatePartNumberConnection vn = new ValidatePartNumberConnection();
                                vn.execute();
                            }
                            return true;
                        }
                        return false;
                    }
                });

                btnCancel = (Button) findViewById(R.id.btnCancel);
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
            }
        } catch (Exception ex) {
            showMessage(ex.toString());
        }
    }

    private void showMessage(String message) {
        int duration = Toast.LENGTH_SHORT;
        Toast toast = Toast.makeText(this, message, duration);
        toast.show();
    }

    /**
     * Returns the service's ValidatePartNumberResult. It returns an empty string when the HTTP
     * status is not 200, and FAIL on any exception. The finally block disconnects the connection
     * whenever one was opened.
     */
    private String ValidatePartNumber() {
        String status = "";
        HttpURLConnection httpCon = null;
        try {
            EditText txtPartNumber = (EditText) findViewById(R.id.txtPartNumber);
            String PartNumber = txtPartNumber.getText().toString().trim();
            // For example, ClientID "ABC" and part "12-34" give "ABC|12-34", sent as
            // {"PartNumberInfo":{"PartNumberJson":"ABC|12-34"}}.
            String PNumber = ClientID + "|" + PartNumber;
            String jsonBuild = new JSONStringer()
                    .object().key("PartNumberInfo")
                    .object().key("PartNumberJson").value(PNumber)
                    .endObject()
                    .endObject().toString();

            String strURL = getResources().getString(R.string.url_andriod_service) + "/ValidatePartNumber";
            httpCon = (HttpURLConnection) ((new URL("" + strURL).openConnection()));
            httpCon.setDoOutput(true);
            httpCon.setRequestMethod("POST");
            httpCon.setRequestProperty("Content-Type", "application/json");
            httpCon.setRequestProperty("Accept", "application/json");
            // getBytes() and the OutputStreamWriter below both use the platform default charset,
            // so the declared length matches the bytes written.
            httpCon.setRequestProperty("Content-Length", "" + Integer.toString(jsonBuild.getBytes().length));
            httpCon.setUseCaches(false);
            // A connect or read that takes longer than 10 seconds throws, and the catch turns that
            // into FAIL.
            httpCon.setConnectTimeout(10000);
            httpCon.setReadTimeout(10000);
            httpCon.connect();

            OutputStreamWriter osw = new OutputStreamWriter(httpCon.getOutputStream());
            osw.write(jsonBuild);
            osw.close();

            int statusCode = httpCon.getResponseCode();
            Log.d("TRAFFIC", "StatusCode: " + statusCode);
            if (statusCode == 200) {
                BufferedReader br = new BufferedReader(new InputStreamReader(httpCon.getInputStream(), "UTF-8"));
                // Only the first response line is parsed as the JSON object.
                String strResponse = br.readLine();
                JSONObject jsonResponse = new JSONObject(strResponse);
                status = jsonResponse.getString("ValidatePartNumberResult");
            }
        } catch (Exception ex) {
            status = "FAIL";
        } finally {
            if (httpCon != null) {
                httpCon.disconnect();
            }
        }
        return status;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only flag 1 is handled. The scanned number is placed in the field but is not validated
        // here; validation waits for a focus change or Continue.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanningResult != null) {
            if (scanningResult.getContents() != null) {

                if (flag == 1) {
                    String ScannedValue = scanningResult.getContents();
                    txtPartNumber.setText(ScannedValue);
                }

                flag = 0;
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * The same test as the association screen's isURLReachable, except that this one disconnects
     * in finally after reading the status code.
     */
    public boolean isURLReachable(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                try {
                    return clsWarehouse.OffMainThread(new Callable<Boolean>() {
                        @Override
                        public Boolean call() throws Exception {
                            String baseUrl = getResources().getString(R.string.url_andriod_service);
                            HttpURLConnection urlc = (HttpURLConnection) (new URL(baseUrl).openConnection());
                            try {
                                urlc.setConnectTimeout(10 * 1000);
                                urlc.connect();
                                if (urlc.getResponseCode() == 200) {
                                    return true;
                                } else {
                                    return false;
                                }
                            } finally {
                                urlc.disconnect();
                            }
                        }
                    });
                } catch (MalformedURLException e1) {
                    return false;
                } catch (IOException e) {
                    return false;
                }
            }
            return false;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Runs ValidatePartNumber off the main thread and posts the resulting UI change to the main
     * looper, because views can only be touched there.
     */
    private class ValidatePartNumberConnection extends AsyncTask {
        @Override
        protected Object doInBackground(Object... objects) {
            try {
                final String status = ValidatePartNumber();
                Handler handler = new Handler(getApplicationContext().getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        final EditText txtPartNumber = (EditText) findViewById(R.id.txtPartNumber);
                        ImageView imgScanPartNumber = (ImageView) findViewById(R.id.imgScanPartNumber);
                        // On A, the field and scan icon are disabled and the field background is
                        // swapped, so the validated number cannot be changed.
                        if (status.equals("A")) {
                            txtPartNumber.setEnabled(false);
                            txtPartNumber.setBackgroundResource(R.drawable.edittextstyle2css);
                            imgScanPartNumber.setEnabled(false);
                        } else if (status.equals("NA")) {
                            // The alert uses the light device-default theme. OK returns focus to
                            // the part field, so the number is validated again the next time the
                            // field loses focus.
                            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(CCMAssociationActivity.this, android.R.style.Theme_DeviceDefault_Light));
                            builder.setMessage("Invalid Part number. Please call Stockroom Support.")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            txtPartNumber.requestFocus();
                                        }
                                    });
                            mDialog = builder.create();
                            mDialog.show();
                            mDialog.setCanceledOnTouchOutside(false);
                            clsWarehouse.Beep(getApplicationContext());
                        }
                    }
                });
            } catch (final Exception ex) {

            }
            return null;
        }
    }

    /**
     * Builds an alert with the given positive label, and adds a negative button only when negative
     * is non-empty. Both buttons just dismiss the dialog. Like the other alerts, it replaces
     * mDialog, ignores touches outside the dialog and beeps.
     */
    private void ShowAlertDialog(String message, String positive, String negative) {
        AlertDialog.Builder builder = new AlertDialog.Builder(CCMAssociationActivity.this);
        if (negative.equals("")) {
            builder.setMessage(message)
                    .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
        } else {
            builder.setMessage(message)
                    .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
        }

        mDialog = builder.create();
        mDialog.show();
        mDialog.setCanceledOnTouchOutside(false);
        clsWarehouse.Beep(getApplicationContext());
    }
}
