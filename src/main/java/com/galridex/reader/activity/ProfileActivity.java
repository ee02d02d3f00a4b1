/*
 * Hosts one of two profile fragments in a content frame, chosen by the IS_ZOOM boolean extra. That
 * is either the zoom variant with an edit-profile title, or the regular profile added under a tag.
 * Back handling is shared with the zoom fragment through the static flag. While the zoom fragment
 * is showing, back presses alternate between asking it to zoom out and leaving normally.
 */
package com.galridex.reader.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.fragments.ProfileFragment;
import com.galridex.reader.fragments.ProfileZoomFragment;
import com.ziaias.courses.R;

public class ProfileActivity extends AppCompatActivity {
    ApplicationLevel mApp ;

    public FrameLayout mContentFrame ;

    public ProgressDialog progressDialog ;
    public static final String TAG = "ProfileActivity";
    /**
     * Static, so its value is shared by every instance of this activity and outlives each one;
     * only onBackPressed changes it.
     */
    public static boolean flag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = ApplicationLevel.getInstance();
        setContentView(R.layout.activity_profile);

         Toolbar toolbar = findViewById(R.id.toolbar) ;
         setSupportActionBar(toolbar);
        mApp = ApplicationLevel.getInstance();
        // The action bar is null if no toolbar was installed, so the up-button setup is guarded.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        Intent intent = getIntent() ;

        // Defaults to false when the extra is missing, which selects the regular profile.
        boolean bZoomProfile = false ;
        if (intent.hasExtra("IS_ZOOM")) {
            bZoomProfile = intent.getBooleanExtra("IS_ZOOM", false);
        }

        mContentFrame = findViewById(R.id.content_frame) ;


        if (bZoomProfile) {
            if (savedInstanceState == null) {
                ProfileZoomFragment profileZoomFragment = new ProfileZoomFragment() ;
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction() ;
                fragmentTransaction.add(R.id.content_frame, profileZoomFragment);
                fragmentTransaction.commit();
            }
            // Only the zoom variant changes the title; the regular profile keeps the default one.
            getSupportActionBar().setTitle(getString(R.string.edit_profile)) ;
        } else {
            if (savedInstanceState == null) {
                ProfileFragment profileFragment = new ProfileFragment() ;
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction() ;
                // The tag lets other code find this fragment by name instead of by container id.
                fragmentTransaction.add(R.id.content_frame, profileFragment, "Profile_Fragment");
                fragmentTransaction.commit();
            }
        }


        // Records the screen as a LEVEL_START event, with the screen name as ITEM_NAME.
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Profile Screen");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, bundle);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onBackPressed(){

        FragmentManager fm = getSupportFragmentManager() ;
        // Whatever fragment currently occupies the content frame decides which back behaviour
        // applies.
        Fragment mCurrentFragment = fm.findFragmentById(R.id.content_frame) ;

        // First back press on the zoomed profile zooms out instead of leaving
        if(flag==false && (mCurrentFragment instanceof ProfileZoomFragment)){
            flag = true ;
            ((ProfileZoomFragment)mCurrentFragment).zoomOut();
        }else{
            // Example: on the zoom fragment, press one sets flag true and zooms out, and press two
            // resets it and leaves. Resetting here gives the next zoom fragment one zoom-out press
            // again.
            flag = false ;
            super.onBackPressed();
        }
    }
}
