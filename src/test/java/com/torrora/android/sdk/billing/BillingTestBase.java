/*
 * Gives each billing test the wiring a game would do. Before every test it resets the stub store,
 * starts a stub SDK server, builds a Robolectric activity, initialises GameSdk against that
 * server, logs in uid-1, and installs one dynamic proxy as BillingCallback, PayCallback and
 * GooglePlaySubCallback. The proxy writes every callback into calls as its method name plus
 * arguments and keeps the last arguments, so tests can assert on both order and content. Helpers
 * put products and purchases in the store and save the order that the SDK replays.
 */
package com.torrora.android.sdk.billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.torrora.android.sdk.GameSdk;
import com.torrora.android.sdk.GooglePlaySubCallback;
import com.torrora.android.sdk.PayCallback;
import com.torrora.android.sdk.bean.QGUserData;
import com.torrora.android.sdk.model.GameConfig;
import com.torrora.android.sdk.model.SdkConfig;
import com.torrora.android.sdk.service.ServiceRegistry;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sdkserver.SdkServerStub;

/** Joins GooglePlayHelper to the SDK as a game does, and records every callback in one list. */
@RunWith(RobolectricTestRunner.class)
public abstract class BillingTestBase {

    protected final GooglePlayHelper helper = GooglePlayHelper.getInstance();
    /**
     * CopyOnWriteArrayList, because callbacks can arrive on the verify threads that initBilling
     * starts while the test thread reads the list.
     */
    protected final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * volatile, so a value written on a worker thread is seen by the test thread; it holds only
     * the most recent call's arguments.
     */
    protected volatile Object[] lastArgs;
    protected Activity activity;
    protected SdkServerStub server;
    protected SharedPreferences quickOrder;

    @Before
    public void joinSdk() throws Exception {
        // The store is static state, so without this reset products and purchases from the
        // previous test would remain.
        BillingClient.reset();
        server = SdkServerStub.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // onPaySuccess("po1","q1","gem","ex") is recorded as onPaySuccess[po1, q1, gem, ex], and a
        // call with null args is recorded as the bare name, such as onSetupFinished.
        Object recorder = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {BillingCallback.class, PayCallback.class, GooglePlaySubCallback.class},
                (proxy, method, args) -> {
                    lastArgs = args;
                    calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                    return null;
                });
        // Non-sandbox by default; the sandbox test calls initSdk(true) again to switch.
        initSdk(false);
        GameSdk.getInstance().setPayCallback((PayCallback) recorder);
        GameSdk.getInstance().setGooglePlaySubCallback((GooglePlaySubCallback) recorder);
        // Verification sends nothing without a logged-in user, as ReplayPendingPurchasesTest shows
        // by clearing it.
        ServiceRegistry.getInstance().getUserManager().setUserData(new QGUserData("uid-1"));
        helper.setListener((BillingCallback) recorder);
        // This is the preferences file that saveOrder writes; tests check that it is emptied once
        // an order is replayed.
        quickOrder = activity.getApplicationContext().getSharedPreferences("quickOrder", Context.MODE_PRIVATE);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected void initSdk(boolean sandbox) {
        GameSdk.getInstance().init(activity, new SdkConfig(server.url(), new GameConfig(sandbox)));
    }

    /** Saves an order as the pay screen does before startPurchase. */
    protected void saveOrder() {
        // commit writes before it returns, so the order is stored before the code under test reads
        // it.
        quickOrder.edit().putString("quickNum", "q1").putString("amount", "9.99").putString("productOrderId", "po1")
                .putString("sku", "gem").putString("extrasParams", "ex").commit();
    }

    protected static void sell(String sku, String type) throws Exception {
        BillingClient.sell(new SkuDetails(new JSONObject().put("productId", sku).put("type", type).toString()));
    }

    /** A purchase of sku, with order number "order-" + sku unless withOrder is false. */
    protected static Purchase purchase(String sku, boolean acknowledged, boolean withOrder) throws Exception {
        return new Purchase(new JSONObject().put("orderId", "GPA." + sku).put("productId", sku)
                .put("purchaseToken", "token-" + sku).put("purchaseState", 1).put("acknowledged", acknowledged)
                .put("obfuscatedAccountId", "uid-1").put("obfuscatedProfileId", withOrder ? "order-" + sku : null)
                .toString());
    }

    protected static Purchase hold(String type, Purchase purchase) {
        BillingClient.hold(type, purchase);
        return purchase;
    }

    /** Runs initBilling and waits, with a timeout, for the verify threads it starts. */
    protected void initBillingAndWait() throws InterruptedException {
        // Threads alive before the call are recorded so that only threads initBilling starts are
        // joined. The name filter keeps to default-named Thread-N threads, and each join gives up
        // after 10 seconds.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        helper.initBilling(activity);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                thread.join(10000);
            }
        }
    }
}
