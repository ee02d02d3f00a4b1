/*
 * Stand-in for the Paytm PG SDK's payment service. No payment can be taken here: starting a
 * transaction answers the callback's onTransactionCancel with "payment cancelled", never with a
 * successful response.
 */
package com.paytm.pgsdk;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class PaytmPGService {
    private PaytmOrder mOrder;

    private PaytmPGService() {
    }

    public static PaytmPGService getStagingService() {
        return new PaytmPGService();
    }

    public static PaytmPGService getProductionService() {
        return new PaytmPGService();
    }

    /** The certificate argument is not used; the app passes null. */
    public void initialize(PaytmOrder order, Object certificate) {
        mOrder = order;
    }

    public void startPaymentTransaction(Context context, boolean hideHeader, boolean sendAllChecksumResponseParamsToPG,
                                        final PaytmPaymentTransactionCallback callback) {
        new Handler(Looper.getMainLooper()).post(() ->
                callback.onTransactionCancel("Payment cancelled", new Bundle()));
    }
}
