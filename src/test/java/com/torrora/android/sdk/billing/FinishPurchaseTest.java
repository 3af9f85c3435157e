/*
 * Covers the steps after a purchase is found or made: consuming a purchase that a query reported
 * as history, acknowledging subscriptions, and copying the order number into developerPayload.
 * Each test connects with startSetup first, so calls.get(0) is onSetupFinished and the assertions
 * read from index 1.
 */
package com.torrora.android.sdk.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.List;

import org.junit.Test;

/** Consume a purchase found by a query, acknowledge a subscription, add developerPayload. */
public class FinishPurchaseTest extends BillingTestBase {

    @Test
    public void consumingAHistoryPurchaseReplaysItsSavedOrder() throws Exception {
        hold("inapp", purchase("c.history", false, true));
        saveOrder();
        helper.startSetup(activity);
        helper.queryPurchases("c.history", "inapp");
        // Drops the setup and query callbacks so that only the consume's calls remain; lastArgs
        // still holds the purchase from onHistoryPurchase.
        calls.clear();
        helper.consumeHistoryPurchase((Purchase) lastArgs[0]);
        // The replay uses the order that saveOrder stored, not the purchase's own fields, and then
        // clears the preferences.
        assertEquals(List.of("onPaySuccess[po1, q1, gem, ex]"), calls);
        assertTrue(quickOrder.getAll().isEmpty());
    }

    @Test
    public void consumingAHistoryPurchaseNotHeldFails() throws Exception {
        helper.startSetup(activity);
        helper.consumeHistoryPurchase(purchase("c.gone", false, true));
        // Code 8 is the store's item-not-owned answer. This failure joins code and message, while
        // onConsumeFailed in PurchaseFlowTest gets the message alone.
        assertEquals("onHistoryConsumeFailed[8Item not owned]", calls.get(1));
    }

    private static final String SUB_CALL = "onGooglePlaySub[c.sub, order-c.sub, GPA.c.sub, true]";

    @Test
    public void acknowledgingCompletesTheSubscription() throws Exception {
        Purchase held = hold("subs", purchase("c.sub", false, true));
        helper.startSetup(activity);
        helper.acknowledgePurchase(held);
        assertTrue(BillingClient.held(held.getPurchaseToken()).isAcknowledged());
        assertTrue(calls.get(1).startsWith("onPurchaseCompleted"));
        assertEquals(SUB_CALL, calls.get(2));
    }

    @Test
    public void alreadyAcknowledgedSubscriptionCompletesWithoutTheStore() throws Exception {
        // The store does not hold it: a store call would answer 8 and fail.
        helper.startSetup(activity);
        helper.acknowledgePurchase(purchase("c.sub", true, true));
        assertTrue(calls.get(1).startsWith("onPurchaseCompleted"));
        assertEquals(SUB_CALL, calls.get(2));
    }

    @Test
    public void acknowledgingAPurchaseNotHeldFails() throws Exception {
        helper.startSetup(activity);
        helper.acknowledgePurchase(purchase("c.gone", false, true));
        // Exactly setup plus one failure, so neither onPurchaseCompleted nor onGooglePlaySub
        // follows.
        assertEquals(2, calls.size());
        assertTrue(calls.get(1).startsWith("onConsumeFailed[8"));
    }

    @Test
    public void developerPayloadTakesTheOrderNumber() throws Exception {
        String json = "{\"orderId\":\"GPA.1\",\"obfuscatedProfileId\":\"order-9\"}";
        assertTrue(GooglePlayHelper.addDeveloperPayload(json).contains("\"developerPayload\":\"order-9\""));
        assertEquals("not json", GooglePlayHelper.addDeveloperPayload("not json"));
        assertEquals("{\"orderId\":\"GPA.1\"}", GooglePlayHelper.addDeveloperPayload("{\"orderId\":\"GPA.1\"}"));
    }
}
