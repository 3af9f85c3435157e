package com.android.billingclient.api;

/** Stand-in for the Play Billing library, which no registry here serves: only what GooglePlayHelper calls. */
public interface ConsumeResponseListener {

    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
