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
        String[] names = {"amount", "productOrderId", "sku", "orderSubject", "suggestCurrency", "roleId",
                "roleName", "roleLevel", "serverId", "serverName", "payType", "couponId"};
        String[] values = {amount, productOrderId, sku, orderSubject, suggestCurrency, roleId,
                roleName, roleLevel, serverId, serverName, payType, couponId};
        Map<String, Object> params = new HashMap<>();
        params.put("event", "paySuccess");
        for (int i = 0; i < names.length; i++) {
            params.put(names[i], values[i]);
        }
        ResponseParser.post(ResponseParser.REPORT_EVENT,
                RequestBuilder.buildParams(GameSdk.getInstance().getContext(), params));
    }
}
