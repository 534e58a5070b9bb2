/*
 * Stand-in for Google Play's in-app billing service, which cannot be had here. It answers every
 * purchase request as unpaid.
 */
package com.android.vending.billing;

import android.content.Context;

public class BillingService {

    /**
     * Asks for the purchase of sku; returns whether it was paid for. The stand-in always answers
     * unpaid.
     */
    public static boolean purchase(Context context, String sku, String publicKey) {
        return false;
    }
}
