/*
 * Drives GooglePlayHelper through the pay screen's sequence against the stub store: startSetup,
 * queryPurchases, startPurchase, then consumePurchase, checking the callbacks each step records.
 * The stub's static answers steer each outcome: connectionAnswer decides setup, purchaseAnswer
 * decides the purchase, and what sell and hold put in the store decides the queries.
 */
package com.torrora.android.sdk.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Connect, query a product, buy it and consume it, as the pay screen drives them. */
public class PurchaseFlowTest extends BillingTestBase {

    @Test
    public void startSetupReportsFinished() {
        helper.startSetup(activity);
        assertEquals(List.of("onSetupFinished"), calls);
    }

    @Test
    public void startSetupReportsAFailedConnection() {
        // Any code other than 0 and -1 fails setup, and the callback gets code and message joined,
        // as code3Billing unavailable.
        BillingClient.connectionAnswer = 3;
        helper.startSetup(activity);
        assertEquals(List.of("onSetupFailed[code3Billing unavailable]"), calls);
    }

    @Test
    public void startSetupReportsADisconnect() {
        // -1 makes the stub call onBillingServiceDisconnected, which reaches onSetupFailed with an
        // empty argument array, hence the empty brackets.
        BillingClient.connectionAnswer = -1;
        helper.startSetup(activity);
        assertEquals(List.of("onSetupFailed[]"), calls);
    }

    @Test
    public void queriedProductIsCachedForTheNextQuery() throws Exception {
        sell("f.cached", "inapp");
        helper.startSetup(activity);
        helper.queryPurchases("f.cached", "inapp");
        // Empties the stub store, so the second onSkuQueried can only come from details the helper
        // kept from the first query.
        BillingClient.reset();
        helper.queryPurchases("f.cached", "inapp");
        assertEquals(List.of("onSetupFinished", "onSkuQueried", "onSkuQueried"), calls);
    }

    @Test
    public void unknownProductFailsTheQuery() {
        helper.startSetup(activity);
        helper.queryPurchases("f.unknown", "inapp");
        // For a product that is not sold, the stub answers code 0 with an empty list, and the
        // helper reports that as a failed query carrying code 0.
        assertTrue(calls.get(1).startsWith("onQueryFailed[query failed 0"));
    }

    @Test
    public void heldInAppPurchaseIsReportedInsteadOfTheProduct() throws Exception {
        sell("f.new", "inapp");
        hold("inapp", purchase("f.old", false, true));
        helper.startSetup(activity);
        helper.queryPurchases("f.new", "inapp");
        // A held inapp purchase, here of another product, is reported as history, and the query
        // for f.new ends there.
        assertEquals(2, calls.size());
        assertTrue(calls.get(1).startsWith("onHistoryPurchase"));
    }

    /** Sets up, queries sku and buys it with the given purchase answer, keeping only the purchase's calls. */
    private void buy(String sku, int purchaseAnswer) throws Exception {
        sell(sku, "inapp");
        BillingClient.purchaseAnswer = purchaseAnswer;
        helper.startSetup(activity);
        helper.queryPurchases(sku, "inapp");
        // Clears the setup and query callbacks so that tests index the purchase's own calls from
        // 0.
        calls.clear();
        helper.startPurchase(activity, sku, "order-7");
    }

    @Test
    public void paidPurchaseSucceedsAndIsConsumed() throws Exception {
        saveOrder();
        buy("f.paid", 0);
        assertTrue(calls.get(0).startsWith("onPurchaseSuccess"));
        // The order number given to startPurchase comes back as the second argument of
        // onPurchaseSuccess.
        assertEquals("order-7", lastArgs[1]);
        Purchase purchase = (Purchase) lastArgs[0];
        assertEquals("uid-1", new JSONObject(purchase.getOriginalJson()).getString("obfuscatedAccountId"));

        helper.consumePurchase(purchase);
        assertTrue(quickOrder.getAll().isEmpty());
        assertTrue(calls.get(1).startsWith("onPurchaseCompleted"));
        // Consuming removes the purchase from the stub store, so held finds nothing.
        assertNull(BillingClient.held(purchase.getPurchaseToken()));
    }

    @Test
    public void defaultStoreCancelsThePurchase() throws Exception {
        // 1 is also the purchaseAnswer that reset leaves, so this is the store's default outcome.
        buy("f.cancelled", 1);
        assertEquals(List.of("onPurchaseCancelled"), calls);
    }

    @Test
    public void failedPurchaseReportsItsCode() throws Exception {
        buy("f.failed", 7);
        assertEquals(List.of("onPurchaseFailed[code:7]"), calls);
    }

    @Test
    public void productNeverQueriedShowsAToastOnly() {
        helper.startSetup(activity);
        calls.clear();
        helper.startPurchase(activity, "f.never", "order-8");
        // With no queried details the stub answers 5, and the helper shows that code in a toast
        // rather than through any callback.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Payment failed:5"));
        assertTrue(calls.isEmpty());
    }

    @Test
    public void consumingAPurchaseNotHeldFailsWithTheMessageOnly() throws Exception {
        helper.startSetup(activity);
        helper.consumePurchase(purchase("f.gone", false, true));
        // Unlike the history path, this failure carries only the store's message.
        assertEquals("onConsumeFailed[Item not owned]", calls.get(1));
    }
}
