/*
 * Runs the purchase flow once as a game's pay screen would, printing each step and callback
 * instead of asserting. It sets up a Robolectric activity, a stub SDK server, GameSdk with
 * printing callbacks, a logged-in user and two products. It then installs a listener whose cases
 * chain setup into the query, the query into startPurchase, and a success or history purchase into
 * consuming it. The last step buys a product that was never queried, to show the failure toast.
 */
package com.torrora.android.sdk.example;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.torrora.android.sdk.GameSdk;
import com.torrora.android.sdk.bean.QGUserData;
import com.torrora.android.sdk.billing.BillingCallback;
import com.torrora.android.sdk.billing.GooglePlayHelper;
import com.torrora.android.sdk.model.GameConfig;
import com.torrora.android.sdk.model.SdkConfig;
import com.torrora.android.sdk.service.ServiceRegistry;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import sdkserver.SdkServerStub;

/** The library's start: plays the pay screen's part. Run it with mvn -B test -Dtest=BillingExample. */
@RunWith(RobolectricTestRunner.class)
public class BillingExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        System.out.println("1. activity built");

        SdkServerStub server = SdkServerStub.start();
        GameSdk.getInstance().init(activity, new SdkConfig(server.url(), new GameConfig(false)));
        // Lambdas fit because both callbacks are single-method interfaces; here they print instead
        // of granting items.
        GameSdk.getInstance().setPayCallback((productOrderId, quickNum, sku, extras) ->
                System.out.println("PayCallback.onPaySuccess " + productOrderId + " " + quickNum + " " + sku));
        GameSdk.getInstance().setGooglePlaySubCallback((sku, orderNum, orderId, acknowledged) ->
                System.out.println("GooglePlaySubCallback.onGooglePlaySub " + sku + " " + orderNum));
        System.out.println("2. SDK initialised against the server stand-in at " + server.url());

        // The helper uses this uid as the purchase's account id and needs a logged-in user before
        // it verifies anything.
        ServiceRegistry.getInstance().getUserManager().setUserData(new QGUserData("user-42"));
        System.out.println("3. user-42 logged in");

        // A query finds a sold product only when its type matches, so vip_month is never returned
        // for an inapp query.
        BillingClient.sell(new SkuDetails("{\"productId\":\"gems_100\",\"type\":\"inapp\"}"));
        BillingClient.sell(new SkuDetails("{\"productId\":\"vip_month\",\"type\":\"subs\"}"));
        System.out.println("4. store lists gems_100 (inapp) and vip_month (subs)");

        // Every BillingCallback call is printed; four of them carry the flow on.
        GooglePlayHelper helper = GooglePlayHelper.getInstance();
        helper.setListener((BillingCallback) Proxy.newProxyInstance(BillingCallback.class.getClassLoader(),
                new Class<?>[] {BillingCallback.class}, (proxy, method, args) -> {
                    System.out.println("BillingCallback." + method.getName() + (args == null ? "()" : Arrays.toString(args)));
                    switch (method.getName()) {
                        case "onSetupFinished": helper.queryPurchases("gems_100", "inapp"); break;
                        // purchaseAnswer is left at the stub's default of 1, so this purchase ends
                        // in onPurchaseCancelled and the consume cases below are not reached.
                        case "onSkuQueried": helper.startPurchase(activity, "gems_100", "order-1001"); break;
                        case "onPurchaseSuccess": helper.consumePurchase((Purchase) args[0]); break;
                        case "onHistoryPurchase": helper.consumeHistoryPurchase((Purchase) args[0]); break;
                        default: break;
                    }
                    return null;
                }));
        System.out.println("5. listener set");

        System.out.println("6. initBilling, then startSetup");
        // No purchases are held yet, so initBilling has nothing to verify. The stub calls
        // listeners at once, so startSetup's onSetupFinished runs the whole chain on this thread
        // before the next step.
        helper.initBilling(activity);
        helper.startSetup(activity);

        System.out.println("7. buying vip_month, never queried");
        // vip_month was never queried, so the helper has no details for it and reports the failure
        // as a toast, which ShadowToast reads back.
        helper.startPurchase(activity, "vip_month", "order-1002");
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        server.stop();
    }
}
