/*
 * Shows a setup menu whose buttons each open another screen and then call finish(), so the new
 * screen replaces this one instead of stacking above it. Both firmware buttons open
 * FirmwareActivity and differ only in the FIRMWAREREQUEST extra, LOCK or FOB. The FOB button first
 * asks in a dialog how to pair: through the lock, or by a MAC address typed into a second dialog
 * and passed on as extras. The hardware back key is ignored, so the Back button is the way to
 * leave without choosing.
 */
package com.wa.amalgam;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class NokesetupActivity extends AppCompatActivity {

    private String UserID, UserName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nokesetup);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setTitle("Amalgam" + " - " + "Setup NOKE");

        Button btnGetNokeMac = findViewById(R.id.btnGetNokeMac);
        btnGetNokeMac.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // finish() right after startActivity removes this menu, so it is not left waiting
                // beneath the screen opened here; every launching button below follows the same
                // pattern.
                Intent intent = new Intent(NokesetupActivity.this, NokeMacActivity.class);
                startActivity(intent);
                finish();
            }
        });
        Button btnFirmwareUpdate = findViewById(R.id.btnFirmwareUpdate);
        btnFirmwareUpdate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent intent = new Intent(NokesetupActivity.this, FirmwareActivity.class);
                // This extra is the only difference from the FOB firmware button below, which
                // sends FOB to the same activity.
                intent.putExtra("FIRMWAREREQUEST", "LOCK");
                startActivity(intent);
                finish();
            }
        });

        Button btnFirmwareUpdateFob = findViewById(R.id.btnFirmwareUpdateFob);
        btnFirmwareUpdateFob.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent intent = new Intent(NokesetupActivity.this, FirmwareActivity.class);
                intent.putExtra("FIRMWAREREQUEST", "FOB");
                startActivity(intent);
                finish();
            }
        });
        Button btnNewKey = findViewById(R.id.btnSetupKey);
        btnNewKey.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(NokesetupActivity.this, NokeNewKeyActivity.class);
                startActivity(intent);
                finish();
            }
        });

        Button btnSetLimitedKey = findViewById(R.id.btnSetLimitedKey);
        btnSetLimitedKey.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(NokesetupActivity.this, NokeLimitedkey.class);
                startActivity(intent);
                finish();
            }
        });

        Button btnSetupFob = findViewById(R.id.btnSetupFob);
        btnSetupFob.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Pairing a FOB needs a choice first: the positive button goes straight to
                // NokeFOBActivity, while the negative one opens a second dialog for entering a MAC
                // address.
                AlertDialog.Builder builder = new AlertDialog.Builder(NokesetupActivity.this);
                builder.setMessage("Please choose the pairing option")
                        .setPositiveButton("Pair FOB using LOCK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(NokesetupActivity.this, NokeFOBActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        })
                        .setNegativeButton("Pair FOB using MAC Address", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                // A separate builder for the MAC entry dialog, shadowing the outer
                                // one; the choice dialog has already been dismissed by its button
                                // press when this runs.
                                AlertDialog.Builder builder = new AlertDialog.Builder(
                                        NokesetupActivity.this);


                                builder.setTitle("Enter NOKE MAC");

                                // Get the layout inflater
                                LayoutInflater inflater = LayoutInflater
                                        .from(NokesetupActivity.this);

                                // Inflate and set the layout for the dialog
                                // Pass null as the parent view because its going in the dialog layout
                                View view = inflater.inflate(
                                        R.layout.fragment_mac, null);
                                // Declared final so the OK listener below can read the typed text
                                // when it fires, after this method has returned.
                                final EditText input = view.findViewById(R.id.input);
                                builder.setView(view);

                                builder.setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                // The text is sent as typed, with no trimming or
                                                // format check, and PAIROPTION MACADDRESS goes with
                                                // it so FOBActivity gets both the address and how it
                                                // was obtained.
                                                String mac = input.getText().toString();
                                                Intent intent = new Intent(
                                                        NokesetupActivity.this,
                                                        FOBActivity.class);
                                                intent.putExtra("NOKEMAC", mac);
                                                intent.putExtra("PAIROPTION", "MACADDRESS");
                                                startActivity(intent);
                                                finish();
                                            }
                                        });

                                builder.setNegativeButton(android.R.string.cancel,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // Cancel only closes the MAC dialog; finish is not
                                                // called, so this menu stays open for another
                                                // choice.
                                                dialog.cancel();
                                            }
                                        });

                                // Create the alert dialog
                                final AlertDialog dialogMac = builder.create();
                                dialogMac.show();
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
                dialog.setCanceledOnTouchOutside(false); // to get outside touch
                // disable
                clsWarehouse.Beep(getApplicationContext());
            }
        });
        Button btnQuickClick = findViewById(R.id.btnQuickClick);
        btnQuickClick.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(NokesetupActivity.this, NokeSetNewActivity.class);
                startActivity(intent);
                finish();
            }
        });
        Button btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Unlike the other buttons this starts nothing, so whatever activity lies beneath
                // shows again.
                finish();
            }
        });

    }

    /**
     * Left empty so the hardware back key does nothing here; the Back button or a menu choice are
     * the only ways off this screen.
     */
    @Override
    public void onBackPressed() {
    }
}
