package com.torrora.android.sdk;

/** Tells the game that a Google Play subscription was acknowledged. */
public interface GooglePlaySubCallback {

    void onGooglePlaySub(String sku, String orderNum, String orderId, boolean acknowledged);
}
