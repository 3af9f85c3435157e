package com.torrora.android.sdk;

/** Tells the game that an order was paid. */
public interface PayCallback {

    void onPaySuccess(String productOrderId, String quickNum, String sku, String extrasParams);
}
