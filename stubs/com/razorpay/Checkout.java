/*
 * Stand-in for Razorpay Checkout. No payment can be taken here: opening checkout answers the
 * activity's PaymentResultListener with the "payment cancelled" error (code 0), never with success.
 * Only a test may make it answer with a payment, by setting the private sPaidPaymentId through
 * reflection; it is null (unpaid) otherwise.
 */
package com.razorpay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class Checkout {
    private static final int PAYMENT_CANCELED = 0;
    private static String sPaidPaymentId;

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
            final String paymentId = sPaidPaymentId;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (paymentId != null) {
                    ((PaymentResultListener) activity).onPaymentSuccess(paymentId);
                } else {
                    ((PaymentResultListener) activity).onPaymentError(PAYMENT_CANCELED, "Payment cancelled");
                }
            });
        }
    }
}
