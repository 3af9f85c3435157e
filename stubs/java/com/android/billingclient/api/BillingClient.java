package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Play Billing library, which no registry here serves: only what GooglePlayHelper
 * calls. No Google Play stands behind it, only a plain store kept in static state that tests (and
 * the example) set: the products it sells, the purchases it holds for each type, its answer to a
 * connection and its answer to a purchase. It takes no payment unless a test sets
 * {@link #purchaseAnswer} to 0. Listeners are called at once on the calling thread.
 */
public class BillingClient {

    /** Answer to startConnection: 0 connects, -1 disconnects, any other code fails setup. */
    public static int connectionAnswer;
    /** Answer to a purchase flow: 0 pays, 1 (user cancelled) at first. */
    public static int purchaseAnswer;
    private static final Map<String, SkuDetails> sold = new LinkedHashMap<>();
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

    /** Empties the store: nothing sold or held, connections succeed, purchases are cancelled. */
    public static synchronized void reset() {
        connectionAnswer = 0;
        purchaseAnswer = 1;
        sold.clear();
        held.clear();
        held.put("inapp", new ArrayList<Purchase>());
        held.put("subs", new ArrayList<Purchase>());
    }

    /** Lists a product in the store. */
    public static synchronized void sell(SkuDetails product) {
        sold.put(product.getSku(), product);
    }

    /** Takes a product off the store. */
    public static synchronized void unlist(String productId) {
        sold.remove(productId);
    }

    /** Places a purchase of the given type ("inapp" or "subs") in the store. */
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

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        int answer = connectionAnswer;
        if (answer == -1) {
            ready = false;
            stateListener.onBillingServiceDisconnected();
            return;
        }
        ready = answer == 0;
        stateListener.onBillingSetupFinished(new BillingResult(answer, ready ? "" : "Billing unavailable"));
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
        int answer = purchaseAnswer;
        if (answer != 0) {
            listener.onPurchasesUpdated(new BillingResult(answer, "Purchase not made"), null);
            return new BillingResult(0, "");
        }
        Purchase purchase;
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA." + nextOrder())
                    .put("productId", params.skuDetails.getSku())
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("purchaseState", 1)
                    .put("acknowledged", false)
                    .put("obfuscatedAccountId", params.accountId)
                    .put("obfuscatedProfileId", params.profileId);
            purchase = new Purchase(json.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        hold(params.skuDetails.getType(), purchase);
        listener.onPurchasesUpdated(new BillingResult(0, ""), Collections.singletonList(purchase));
        return new BillingResult(0, "");
    }

    private static synchronized int nextOrder() {
        return ++orders;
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

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    AcknowledgePurchaseResponseListener ackListener) {
        Purchase purchase = held(params.purchaseToken);
        if (purchase != null) {
            try {
                purchase.acknowledge();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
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

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
