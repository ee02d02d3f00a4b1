/*
 * Stand-in for the Branch attribution SDK: there is no attribution service, so the instance only
 * exists and reports nothing.
 */
package io.branch.referral;

import android.content.Context;

public class Branch {
    private static Branch sInstance;

    private Branch() {
    }

    public static synchronized Branch getAutoInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Branch();
        }
        return sInstance;
    }
}
