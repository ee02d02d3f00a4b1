/*
 * Stand-in for the Razorpay library's resource class: library and app share one resource table,
 * so its ids are the app's ids of the same name.
 */
package com.razorpay;

public final class R {

    public static final class id {
        public static final int title = com.ziaias.courses.R.id.title;

        private id() {
        }
    }

    private R() {
    }
}
