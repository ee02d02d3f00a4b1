/*
 * Shows a fixed maintenance screen from its layout and has no further logic.
 */
package com.galridex.reader.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.ziaias.courses.R;

public class AppMaintenanceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_maintenance);
    }
}
