/*
 * Records acceptance of the agreement in a private file, then rebuilds the task as the sign-in
 * screen with the video screen on top. Declining or pressing Back instead closes every activity of
 * the app's task.
 */
package com.wa.amalgam;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.FileOutputStream;

/**
 * Shown by MainActivity until the agreement is accepted. Accept writes EndUserAgree.txt, brings
 * the sign-in screen back and plays the how-to-login video over it; Decline leaves the app.
 */
public class EndUserAgreementActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_end_user_agreement);
        setTitle("Amalgam - End User Agreement");
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Button btn = (Button) findViewById(R.id.btnAccept);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // MODE_PRIVATE replaces any earlier content, so after a successful write the
                    // file holds just the ACCEPTED marker.
                    FileOutputStream fos = openFileOutput("EndUserAgree.txt", MODE_PRIVATE);
                    fos.write("ACCEPTED".getBytes());
                    fos.close();
                } catch (Exception e) {
                    Toast.makeText(EndUserAgreementActivity.this, "Error occured. " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    // On a write failure the user stays on this screen, so nothing moves on unless
                    // the acceptance was saved.
                    return;
                }
                Intent signIn = new Intent(EndUserAgreementActivity.this, MainActivity.class);
                // CLEAR_TOP reuses a MainActivity already in the task and drops everything above
                // it, this screen included.
                signIn.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // startActivities stacks StreamActivity above the sign-in screen, so leaving the
                // video lands on sign-in.
                startActivities(new Intent[]{signIn, new Intent(EndUserAgreementActivity.this, StreamActivity.class)});
                finish();
            }
        });
        btn = (Button) findViewById(R.id.btnDecline);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishAffinity();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back is treated as Decline, so the agreement cannot be skipped by backing out to an
        // earlier screen.
        finishAffinity();
    }
}
