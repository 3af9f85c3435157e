/*
 * Checks what initBilling does with purchases already in the store. Each purchase is posted to the
 * stub server for verification. Once accepted, an inapp purchase is consumed and its saved order
 * replayed, and a subscription is acknowledged. initBillingAndWait joins the verify threads, so
 * the server's recorded requests and the callbacks can be read afterwards.
 */
package com.torrora.android.sdk.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.torrora.android.sdk.service.ServiceRegistry;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

/** initBilling verifies each held purchase with the server, then consumes or acknowledges it. */
public class ReplayPendingPurchasesTest extends BillingTestBase {

    @Test
    public void heldInAppPurchaseIsVerifiedConsumedAndItsSavedOrderReplayed() throws Exception {
        Purchase held = hold("inapp", purchase("r.gem", false, true));
        saveOrder();
        initBillingAndWait();

        // The first request is the verify call, with its form fields recorded as a map of strings.
        Map<String, String> verify = server.requests().get(0);
        // The signature tag depends on purchase type and sandbox mode, as this test and the next
        // two show.
        assertEquals("SIGNATURE-V3", verify.get("signature"));
        assertEquals("order-r.gem", verify.get("orderNum"));
        assertEquals("order-r.gem", new JSONObject(verify.get("purchaseData")).getString("developerPayload"));
        assertNull(BillingClient.held(held.getPurchaseToken()));
        // The second request is the paySuccess report, and it carries the amount from the saved
        // order.
        assertEquals("9.99", server.requests().get(1).get("amount"));
        assertEquals(List.of("onPaySuccess[po1, q1, gem, ex]"), calls);
        assertTrue(quickOrder.getAll().isEmpty());
    }

    @Test
    public void sandboxSendsItsOwnSignatureTag() throws Exception {
        initSdk(true);
        hold("inapp", purchase("r.sandbox", false, true));
        initBillingAndWait();
        assertEquals("SINGLEPLAYERGAME-V3", server.requests().get(0).get("signature"));
    }

    @Test
    public void heldSubscriptionIsAcknowledged() throws Exception {
        Purchase held = hold("subs", purchase("r.sub", false, true));
        initBillingAndWait();

        assertEquals("SUBSCRIPTIONS-V3", server.requests().get(0).get("signature"));
        assertTrue(BillingClient.held(held.getPurchaseToken()).isAcknowledged());
        assertTrue(calls.get(0).startsWith("onPurchaseCompleted"));
        assertEquals("onGooglePlaySub[r.sub, order-r.sub, GPA.r.sub, true]", calls.get(1));
    }

    @Test
    public void withoutLoginNothingIsSent() throws Exception {
        // With no user, the helper sends no verify request and the purchase stays held in the
        // store.
        ServiceRegistry.getInstance().getUserManager().setUserData(null);
        Purchase held = hold("inapp", purchase("r.nologin", false, true));
        initBillingAndWait();
        assertTrue(server.requests().isEmpty());
        assertNotNull(BillingClient.held(held.getPurchaseToken()));
    }

    @Test
    public void purchaseTheServerRejectsStaysHeldWithItsSavedOrder() throws Exception {
        Purchase held = hold("inapp", purchase("r.rejected", false, false));
        saveOrder();
        initBillingAndWait();
        assertEquals(1, server.requests().size());
        assertNotNull(BillingClient.held(held.getPurchaseToken()));
        assertFalse(quickOrder.getAll().isEmpty());
    }
}
