/*
 * Shows a full-screen guide whose pages sit in a ViewFlipper. One button advances to the next page
 * and the other closes the activity.
 */
package com.galridex.reader.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;

import com.ziaias.courses.R;

public class ReaderScreenOverlayActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.reader_screen_overlay);
        final ViewFlipper viewFlipper = (ViewFlipper)findViewById(R.id.readerGuidelineFlipper);
        Button nextPageButton = (Button)findViewById(R.id.guideLineGotItButton);
        Button closeButton = (Button)findViewById(R.id.guideLineGotItButton2);
        nextPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // showNext wraps from the last page back to the first, so repeated taps cycle
                // through the guide.
                viewFlipper.showNext();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReaderScreenOverlayActivity.this.finish();
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // No menu items are created here, so any selection falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything gives an options menu with no items.
        return true;
    }
}
