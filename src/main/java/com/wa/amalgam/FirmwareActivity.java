package com.wa.amalgam;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class FirmwareActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
