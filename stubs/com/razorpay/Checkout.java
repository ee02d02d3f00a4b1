/*
 * Stand-in for Razorpay Checkout. No payment can be taken here: opening checkout answers the
 * activity's PaymentResultListener with the "payment cancelled" error (code 0), never with success.
 */
package com.razorpay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class Checkout {
    private static final int PAYMENT_CANCELED = 0;

    private int mImage;
    private String mKeyId;

    public static void preload(Context context) {
    }

    public void setImage(int image) {
        mImage = image;
    }

    public void setKeyID(String keyId) {
        mKeyId = keyId;
    }

    public void open(final Activity activity, JSONObject options) {
        if (activity instanceof PaymentResultListener) {
            new Handler(Looper.getMainLooper()).post(() ->
                    ((PaymentResultListener) activity).onPaymentError(PAYMENT_CANCELED, "Payment cancelled"));
        }
    }
}
