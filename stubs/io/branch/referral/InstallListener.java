/*
 * Stand-in for Branch's install-referrer receiver: there is no attribution service to pass the
 * referrer to, so it is only written to the device log.
 */
package io.branch.referral;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class InstallListener extends BroadcastReceiver {
    private static final String TAG = "InstallListener";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "install referrer " + intent.getStringExtra("referrer"));
    }
}
