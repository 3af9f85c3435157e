/*
 * Holds one shared instance, created on the first getInstance call, with the app Context and
 * SdkConfig given to init and the two game callbacks. Other SDK classes such as ResponseParser and
 * DataEventReporter reach these through getInstance. init must run before anything reads
 * getContext or getSdkConfig, because both are null until then; the callbacks stay null until they
 * are set.
 */
package com.torrora.android.sdk;

import android.content.Context;

import com.torrora.android.sdk.model.SdkConfig;

/** The SDK's entry point: the game initialises it and hands in its callbacks. */
public class GameSdk {

    private Context context;
    private SdkConfig sdkConfig;
    private PayCallback payCallback;
    private GooglePlaySubCallback googlePlaySubCallback;

    private static class Holder {
        private static final GameSdk instance = new GameSdk();
    }

    public static GameSdk getInstance() {
        return Holder.instance;
    }

    public void init(Context context, SdkConfig sdkConfig) {
        // Only the application context is kept, so an Activity passed in, as the tests do, is not
        // held by this singleton.
        this.context = context.getApplicationContext();
        this.sdkConfig = sdkConfig;
    }

    public Context getContext() {
        return context;
    }

    public SdkConfig getSdkConfig() {
        return sdkConfig;
    }

    public PayCallback getPayCallback() {
        return payCallback;
    }

    public void setPayCallback(PayCallback payCallback) {
        this.payCallback = payCallback;
    }

    public GooglePlaySubCallback getGooglePlaySubCallback() {
        return googlePlaySubCallback;
    }

    public void setGooglePlaySubCallback(GooglePlaySubCallback googlePlaySubCallback) {
        this.googlePlaySubCallback = googlePlaySubCallback;
    }
}
