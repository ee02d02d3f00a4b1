/*
 * Shows a no-connection screen with a retry button. A tap checks connectivity through
 * Utility.isInternetConnected and, only when that reports a connection, restarts the app through
 * Utility.doRestart.
 */
package com.galridex.reader.activity;

import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

public class NoConnectionActivity extends AppCompatActivity {

    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_connection);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        Button mRetryLabelButton = (Button) findViewById(R.id.retry_label_button);
        // Taps made while still offline do nothing, so the user stays on this screen.
        mRetryLabelButton.setOnClickListener(view -> {
            if (Utility.isInternetConnected(NoConnectionActivity.this)) {
                Utility.doRestart(NoConnectionActivity.this);
            }
        });
    }
}
