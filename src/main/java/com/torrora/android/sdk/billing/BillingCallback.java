/*
 * Declares the notifications sent back for billing setup, SKU lookup, purchase results and
 * consuming current or replayed purchases; the String arguments carry failure details.
 */
package com.torrora.android.sdk.billing;

import com.android.billingclient.api.Purchase;

public interface BillingCallback {

    void onPurchaseCompleted(Purchase purchase);

    void onSetupFinished();

    void onSetupFailed(String msg);

    void onQueryFailed(String msg);

    void onSkuQueried();

    void onPurchaseCancelled();

    void onPurchaseFailed(String msg);

    void onPurchaseSuccess(Purchase purchase, String orderNum);

    void onHistoryPurchase(Purchase purchase);

    void onConsumeFailed(String msg);

    void onHistoryConsumeFailed(String msg);
}
