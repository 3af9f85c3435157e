package com.torrora.android.sdk.http;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/** Builds the parameters of a request to the SDK server. */
public class RequestBuilder {

    /** The given params plus the app's packageName. */
    public static Map<String, Object> buildParams(Context context, Map<String, Object> params) {
        Map<String, Object> all = new HashMap<>(params);
        all.put("packageName", context.getPackageName());
        return all;
    }
}
