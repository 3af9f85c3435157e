package com.android.billingclient.api;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for the Play Billing library, which no registry here serves: only what GooglePlayHelper calls. */
public class Purchase {

    private final JSONObject parsed;

    /**
     * Made from its JSON: orderId, productId, purchaseToken, purchaseState, acknowledged,
     * obfuscatedAccountId and obfuscatedProfileId.
     */
    public Purchase(String json) throws JSONException {
        this.parsed = new JSONObject(json);
    }

    /**
     * Re-serializes the parsed object, so formatting may differ from the input and acknowledge()
     * shows; the library returns the given string.
     */
    public String getOriginalJson() {
        return parsed.toString();
    }

    public String getSku() {
        return parsed.optString("productId");
    }

    public String getPurchaseToken() {
        return parsed.optString("purchaseToken");
    }

    public int getPurchaseState() {
        return parsed.optInt("purchaseState");
    }

    public boolean isAcknowledged() {
        return parsed.optBoolean("acknowledged");
    }

    void acknowledge() {
        try {
            parsed.put("acknowledged", true);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public AccountIdentifiers getAccountIdentifiers() {
        return new AccountIdentifiers(parsed.optString("obfuscatedProfileId", null));
    }

    /** The order id. */
    public String e() {
        return parsed.optString("orderId");
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + getOriginalJson();
    }

    public static class AccountIdentifiers {
        private final String profileId;

        AccountIdentifiers(String profileId) {
            this.profileId = profileId;
        }

        /** The obfuscated profile id, which the SDK uses as its order number. */
        public String a() {
            return profileId;
        }
    }

    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return billingResult.getResponseCode();
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
