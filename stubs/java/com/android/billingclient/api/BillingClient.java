/*
 * Answers every call from static in-memory maps, where the library talks to the Play Store's
 * billing service. launchBillingFlow shows no purchase screen, and its outcome is decided by
 * purchaseAnswer alone.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Play Billing library, which no registry here serves: only what GooglePlayHelper
 * calls. Behind it stands a plain store in static state that only tests and the example set. It
 * takes no payment unless a test sets purchaseAnswer to 0. Listeners are called at once.
 */
public class BillingClient {

    /** 0 connects, -1 disconnects, any other code fails setup. */
    public static int connectionAnswer;
    /** 0 pays; any other code, 1 (user cancelled) at first, is reported with no purchase. */
    public static int purchaseAnswer;
    private static final Map<String, SkuDetails> sold = new HashMap<>();
    private static final Map<String, List<Purchase>> held = new HashMap<>();
    private static int orders;

    static {
        reset();
    }

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Nothing sold or held, connections succeed, purchases are cancelled. */
    public static synchronized void reset() {
        connectionAnswer = 0;
        purchaseAnswer = 1;
        sold.clear();
        held.put("inapp", new ArrayList<>());
        held.put("subs", new ArrayList<>());
    }

    public static synchronized void sell(SkuDetails product) {
        sold.put(product.getSku(), product);
    }

    /** Places a purchase of the given type, "inapp" or "subs", in the store. */
    public static synchronized void hold(String type, Purchase purchase) {
        held.get(type).add(purchase);
    }

    /** The held purchase with this token, or null. */
    public static synchronized Purchase held(String purchaseToken) {
        for (List<Purchase> purchases : held.values()) {
            for (Purchase p : purchases) {
                if (p.getPurchaseToken().equals(purchaseToken)) {
                    return p;
                }
            }
        }
        return null;
    }

    /**
     * The context is ignored in this stub; the library uses it to bind to the Play Store's billing
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = connectionAnswer == 0;
        if (connectionAnswer == -1) {
            stateListener.onBillingServiceDisconnected();
        } else {
            stateListener.onBillingSetupFinished(new BillingResult(connectionAnswer, ready ? "" : "Billing unavailable"));
        }
    }

    public boolean isReady() {
        return ready;
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return new BillingResult(-1, "Service disconnected");
        }
        if (params.skuDetails == null) {
            return new BillingResult(5, "SKU details are missing");
        }
        if (purchaseAnswer != 0) {
            listener.onPurchasesUpdated(new BillingResult(purchaseAnswer, "No purchase made"), null);
            return new BillingResult(0, "");
        }
        Purchase purchase;
        try {
            purchase = new Purchase(new JSONObject().put("orderId", "GPA." + ++orders)
                    .put("productId", params.skuDetails.getSku()).put("purchaseToken", UUID.randomUUID().toString())
                    .put("purchaseState", 1).put("acknowledged", false).put("obfuscatedAccountId", params.accountId)
                    .put("obfuscatedProfileId", params.profileId).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        hold(params.skuDetails.getType(), purchase);
        listener.onPurchasesUpdated(new BillingResult(0, ""), Collections.singletonList(purchase));
        return new BillingResult(0, "");
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        Purchase purchase;
        synchronized (BillingClient.class) {
            purchase = held(params.purchaseToken);
            for (List<Purchase> purchases : held.values()) {
                purchases.remove(purchase);
            }
        }
        consumeListener.onConsumeResponse(ownedResult(purchase != null), params.purchaseToken);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        Purchase purchase = held(params.purchaseToken);
        if (purchase != null) {
            purchase.acknowledge();
        }
        ackListener.onAcknowledgePurchaseResponse(ownedResult(purchase != null));
    }

    private static BillingResult ownedResult(boolean owned) {
        return owned ? new BillingResult(0, "") : new BillingResult(8, "Item not owned");
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        synchronized (BillingClient.class) {
            return new Purchase.PurchasesResult(new BillingResult(0, ""), new ArrayList<>(held.get(skuType)));
        }
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (String sku : params.skus) {
                SkuDetails product = sold.get(sku);
                if (product != null && product.getType().equals(params.type)) {
                    found.add(product);
                }
            }
        }
        detailsListener.onSkuDetailsResponse(new BillingResult(0, ""), found);
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * This changes nothing in this stub, while in the library it turns on support for pending
         * purchases.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
