/*
 * Stand-in for the Paytm PG SDK's order: the request parameters of one transaction.
 */
package com.paytm.pgsdk;

import java.util.HashMap;

public class PaytmOrder {
    private final HashMap<String, String> mRequestParamMap;

    public PaytmOrder(HashMap<String, String> requestParamMap) {
        mRequestParamMap = new HashMap<>(requestParamMap);
    }
}
