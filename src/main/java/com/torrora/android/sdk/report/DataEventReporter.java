/*
 * Builds the paySuccess event as a map of its twelve order and role fields, adds packageName
 * through RequestBuilder, and posts it with ResponseParser on the caller's thread. The caller
 * blocks on the network and sees any failure as a thrown IOException or JSONException.
 */
package com.torrora.android.sdk.report;

import com.torrora.android.sdk.GameSdk;
import com.torrora.android.sdk.http.RequestBuilder;
import com.torrora.android.sdk.http.ResponseParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/** Reports the SDK's events to its server. */
public class DataEventReporter {

    /** Posts a paySuccess event; the post leaves out the fields that are null. */
    public static void reportPaySuccess(String amount, String productOrderId, String sku, String orderSubject,
                                        String suggestCurrency, String roleId, String roleName, String roleLevel,
                                        String serverId, String serverName, String payType, String couponId)
            throws IOException, JSONException {
        // A HashMap accepts null values, so unset fields stay in the map until post skips them.
        Map<String, Object> params = new HashMap<>();
        params.put("event", "paySuccess");
        params.put("amount", amount);
        params.put("productOrderId", productOrderId);
        params.put("sku", sku);
        params.put("orderSubject", orderSubject);
        params.put("suggestCurrency", suggestCurrency);
        params.put("roleId", roleId);
        params.put("roleName", roleName);
        params.put("roleLevel", roleLevel);
        params.put("serverId", serverId);
        params.put("serverName", serverName);
        params.put("payType", payType);
        params.put("couponId", couponId);
        // The server's reply is parsed but discarded, and only a failure reaches the caller.
        // GameSdk.init must have run, or getContext is null when packageName is read.
        ResponseParser.post(ResponseParser.REPORT_EVENT,
                RequestBuilder.buildParams(GameSdk.getInstance().getContext(), params));
    }
}
