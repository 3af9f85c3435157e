package com.android.billingclient.api;

import java.util.List;

/** Stand-in for the Play Billing library, which no registry here serves: only what GooglePlayHelper calls. */
public interface SkuDetailsResponseListener {

    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
