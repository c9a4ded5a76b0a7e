/*
 * Plays the bundled howtologin video full-screen in portrait. Any failure while setting up
 * playback shows a short toast instead. Back restores portrait and closes the screen.
 */
package com.wa.amalgam;

import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.Toast;
import android.widget.VideoView;

public class StreamActivity extends AppCompatActivity {

    VideoView video = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stream);

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        try {

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            video = (VideoView) findViewById(R.id.video);

            Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.howtologin);

            video.setVideoURI(uri);

            video.start(); // Start the video

        } catch (Exception e) {

            Toast.makeText(this, "Error occured. Cannot play video.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        finish();
    }
}
