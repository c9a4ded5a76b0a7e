/*
 * Displays a fixed message that the network or the web service is unreachable, locked to portrait.
 * Its only action is OK, which finishes this activity so that the activity beneath it in the back
 * stack comes back.
 */
package com.wa.amalgam;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shown when the network or the web service is not there. OK closes it and leaves the user on the
 * screen that opened it.
 */
public class CheckInternetConnection extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_internet_connection);
        setTitle("Amalgam - No Connection");
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ((TextView) findViewById(R.id.lblMessage)).setText("No internet connection, or the server cannot be reached. Turn on Wi-Fi or mobile data and try again.");
        Button btn = (Button) findViewById(R.id.btnOk);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is returned to the caller; the screen that opened this one simply
                // resumes.
                finish();
            }
        });
    }
}
