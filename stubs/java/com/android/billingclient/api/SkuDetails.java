package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for the Play Billing library, which no registry here serves: only what GooglePlayHelper calls. */
public class SkuDetails {

    private final JSONObject parsed;

    /** Made from its JSON: productId and type ("inapp" or "subs"). */
    public SkuDetails(String json) throws JSONException {
        this.parsed = new JSONObject(json);
    }

    public String getSku() {
        return parsed.optString("productId");
    }

    String getType() {
        return parsed.optString("type");
    }

    @Override
    public String toString() {
        return "SkuDetails: " + parsed;
    }
}
