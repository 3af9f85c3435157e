/*
 * Wraps the Play Billing client in a shared singleton that connects, looks up SKU details,
 * launches purchases and settles them, reporting each outcome through a single BillingCallback. A
 * typical flow is startSetup or initBilling, then queryPurchases to cache SkuDetails, then
 * startPurchase. The purchase result comes back through onPurchasesUpdated, and consumePurchase or
 * acknowledgePurchase then settles it. initBilling also replays purchases the store still holds:
 * each is verified by the game server on a background thread and, if accepted, consumed or
 * acknowledged. Order data kept in the quickOrder SharedPreferences is reported when a replayed
 * purchase is consumed, and cleared after each successful consume.
 */
package com.torrora.android.sdk.billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.torrora.android.sdk.GameSdk;
import com.torrora.android.sdk.bean.QGUserData;
import com.torrora.android.sdk.http.RequestBuilder;
import com.torrora.android.sdk.http.ResponseParser;
import com.torrora.android.sdk.model.SdkConfig;
import com.torrora.android.sdk.report.DataEventReporter;
import com.torrora.android.sdk.service.ServiceRegistry;
import com.torrora.android.sdk.utils.log.QGLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Both initBilling and startSetup register this object as the client's listener, so purchase flow
 * results reach onPurchasesUpdated.
 */
public class GooglePlayHelper implements PurchasesUpdatedListener {

    /**
     * Receives every notification and may be null; each notification site checks it, so nothing is
     * reported until setListener is called.
     */
    private BillingCallback callback = null;
    private BillingClient billingClient = null;
    /**
     * SkuDetails cache keyed by SKU. The querySkuDetailsAsync response in queryPurchases fills it
     * and startPurchase reads it; entries are never removed.
     */
    private Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
    /**
     * Set from the game config in initBilling and left false when there is no SdkConfig;
     * resumeQuery uses it to pick the signature label for one-time purchases.
     */
    private boolean sandboxEnabled;
    /**
     * These are fetched again from the context on each use rather than loaded once, so they hold
     * whatever the most recent call fetched.
     */
    private SharedPreferences orderPrefs;
    private SharedPreferences.Editor orderPrefsEditor;

    /**
     * The holder class gives lazy, thread-safe creation: the JVM builds the instance when Holder
     * is first initialized, on the first getInstance call.
     */
    private static class Holder {
        private static final GooglePlayHelper instance = new GooglePlayHelper();
    }

    public static GooglePlayHelper getInstance() {
        return Holder.instance;
    }

    /**
     * Requires that queryPurchases has already cached SkuDetails for skuID, and that user data
     * exists because getUid is called on it. A non-zero launch result is only shown as a toast; a
     * launched flow reports back through onPurchasesUpdated, not here.
     */
    public void startPurchase(Activity activity, String skuID, String orderNum) {
        QGUserData userData = ServiceRegistry.getInstance().getUserManager().getUserData();
        BillingFlowParams param = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsMap.get(skuID))
                .a(userData.getUid()).b(orderNum).build();
        BillingResult billingResult = billingClient.launchBillingFlow(activity, param);
        if (billingResult.getResponseCode() != 0) {
            Toast.makeText(activity, "Payment failed:" + billingResult.getResponseCode() + " messge:" + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Entry point for settling a current purchase; handlePurchase does the consuming and the
     * clearing of quickOrder.
     */
    public void consumePurchase(Purchase purchase) {
        QGLog.d("Overseas.GPHelper", "consumeCurrentAsync");
        handlePurchase(purchase);
    }

    /**
     * Consumes a purchase that resumeQuery replayed and the server verified; verifyPurchase calls
     * it from its background thread.
     */
    public void consumeHistoryPurchase(final Purchase purchase) {
        QGLog.d("Overseas.GPHelper", "consumeHistoryAsync");
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        billingClient.consumeAsync(consumeParams,
                new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        if (billingResult.getResponseCode() == 0) {

                            QGLog.d("Overseas.GPHelper", "consume history success");
                            //历史订单消耗成功后上报支付成功事件
                            reportSavedPaySuccess();
                            // Clearing has to come after reportSavedPaySuccess, because that
                            // method reads these same values and would otherwise report empty
                            // strings. apply writes to disk asynchronously.
                            orderPrefs = GameSdk.getInstance().getContext().getSharedPreferences("quickOrder", Context.MODE_PRIVATE);
                            orderPrefsEditor = orderPrefs.edit();
                            orderPrefsEditor.clear();
                            orderPrefsEditor.apply();
                        } else {
                            QGLog.e("Overseas.GPHelper", "consume history fail && msg: "
                                    + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                            if (callback != null) {
                                // The code and message are joined with no separator, so code 6
                                // with message "x" gives "6x".
                                callback.onHistoryConsumeFailed(billingResult.getResponseCode() + billingResult.getDebugMessage());
                            }
                        }
                    }
                });
    }

    /**
     * Consuming lets a one-time product be bought again. On success the stored quickOrder data is
     * cleared and onPurchaseCompleted fires; on failure onConsumeFailed gets only the debug
     * message, without the response code.
     */
    private void handlePurchase(final Purchase purchase) {
        Log.d("Overseas.GPHelper", "handlePurchase");
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        billingClient.consumeAsync(consumeParams,
                new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        if (billingResult.getResponseCode() == 0) {
                            QGLog.d("Overseas.GPHelper", "consume success");
                            orderPrefs = GameSdk.getInstance().getContext().getSharedPreferences("quickOrder", Context.MODE_PRIVATE);
                            orderPrefsEditor = orderPrefs.edit();
                            orderPrefsEditor.clear();
                            // commit writes synchronously, so the prefs are already cleared when
                            // onPurchaseCompleted runs, unlike the apply used for replayed
                            // purchases.
                            orderPrefsEditor.commit();
                            if (callback != null) {
                                callback.onPurchaseCompleted(purchase);
                            }
                        } else {
                            QGLog.e("Overseas.GPHelper", "consume fail && msg: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                            if (callback != null) {
                                callback.onConsumeFailed(billingResult.getDebugMessage());
                            }
                        }
                    }
                });
    }

    /**
     * Settles a subscription. An unacknowledged purchase goes through the client first, while an
     * already acknowledged one reports completion at once. Both paths notify the callback and, if
     * it is set, the SDK's subscription callback.
     */
    public void acknowledgePurchase(final Purchase purchase) {
        Log.d("Overseas.GPHelper", "ackPurchase PurchaseState=" + purchase.getPurchaseState() + ", isAcknowledged=" + purchase.isAcknowledged());
        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();

        if (!purchase.isAcknowledged()) {
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == 0) {
                        Log.d("Overseas.GPHelper", "ackPurchase success");
                        if (callback != null) {
                            callback.onPurchaseCompleted(purchase);
                        }
                        if (GameSdk.getInstance().getGooglePlaySubCallback() != null) {
                            // The final argument is true here because this branch runs only after
                            // a successful acknowledgement.
                            GameSdk.getInstance().getGooglePlaySubCallback().onGooglePlaySub(purchase.getSku(),
                                    purchase.getAccountIdentifiers().a(), purchase.e(), true);
                        }

                    } else {
                        Log.d("Overseas.GPHelper", "ackPurchase failed");
                        if (callback != null) {
                            // This failure uses onConsumeFailed, the same notification as consume
                            // failures, with the code and message joined without a separator.
                            callback.onConsumeFailed(billingResult.getResponseCode() + billingResult.getDebugMessage());
                        }
                    }
                }
            });
        } else {
            Log.d("Overseas.GPHelper", "ackPurchase isAcknowledged");
            if (callback != null) {
                callback.onPurchaseCompleted(purchase);
            }
            if (GameSdk.getInstance().getGooglePlaySubCallback() != null) {
                // isAcknowledged() is always true in this branch, so the flag matches the one sent
                // on the acknowledge path above.
                GameSdk.getInstance().getGooglePlaySubCallback().onGooglePlaySub(purchase.getSku(),
                        purchase.getAccountIdentifiers().a(), purchase.e(), purchase.isAcknowledged());
            }
        }
    }

    /**
     * 历史订单消耗后，上报之前存储的支付成功事件
     */
    private void reportSavedPaySuccess() {
        // Missing keys read as empty strings, so with nothing stored the report and the pay
        // callback still run, with blank values.
        try {
            orderPrefs = GameSdk.getInstance().getContext().getSharedPreferences("quickOrder", Context.MODE_PRIVATE);

            String quickNum = orderPrefs.getString("quickNum", "");
            String amount = orderPrefs.getString("amount", "");
            String productOrderId = orderPrefs.getString("productOrderId", "");
            String sku = orderPrefs.getString("sku", "");
            String orderSubject = orderPrefs.getString("orderSubject", "");
            String suggestCurrency = orderPrefs.getString("suggestCurrency", "");
            String extrasParams = orderPrefs.getString("extrasParams", "");
            String roleId = orderPrefs.getString("roleId", "");
            String roleName = orderPrefs.getString("roleName", "");
            String roleLevel = orderPrefs.getString("roleLevel", "");
            String serverId = orderPrefs.getString("serverId", "");
            String serverName = orderPrefs.getString("serverName", "");
            // A reporting failure is caught on its own so that the pay callback below still runs.
            // quickNum and extrasParams go only to the pay callback, not to the report.
            try {
                DataEventReporter.reportPaySuccess(amount, productOrderId, sku, orderSubject, suggestCurrency, roleId, roleName,
                        roleLevel, serverId, serverName, null, null);
            } catch (Exception e) {
                Log.e("Overseas.GPHelper", "DataEventReport paySuccess Exception: " + e.getMessage());
                e.printStackTrace();
            }
            if (GameSdk.getInstance().getPayCallback() != null) {
                GameSdk.getInstance().getPayCallback().onPaySuccess(productOrderId, quickNum, sku, extrasParams);
            }
        } catch (Exception e) {
            // Any other exception is printed and swallowed, so it never reaches the consume
            // listener that called this method.
            e.printStackTrace();
        }
    }

    /**
     * Replaces any earlier listener; passing null silences all notifications.
     */
    public void setListener(BillingCallback callback) {
        this.callback = callback;
    }


    /**
     * Connects and, once the client is ready, replays the purchases the store still holds through
     * resumeQuery. Unlike startSetup it sends no setup notification, and it builds the client on
     * the application context.
     */
    public void initBilling(Activity activity) {
        Log.i("Overseas.GPHelper", "initBilling");
        SdkConfig sdkConfig = GameSdk.getInstance().getSdkConfig();
        if (sdkConfig != null) {
            sandboxEnabled = sdkConfig.getGameConfig().isSandboxEnabled();
        }

        // The client is built once and shared with startSetup, so whichever of the two runs first
        // decides which context it is created with.
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(activity.getApplicationContext())
                    .setListener(this)
                    .enablePendingPurchases()
                    .build();
        }
        // startConnection runs on every call, whether or not an earlier call already connected.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == 0) {
                    QGLog.d("Overseas.GPHelper", "The BillingClient is ready");
                    resumeQuery();
                } else {
                    QGLog.e("Overseas.GPHelper", "The BillingClient Setup failed " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnection is only logged; nothing in this listener reconnects.
                QGLog.e("Overseas.GPHelper", "onBillingServiceDisconnected");
            }
        });
    }

    /**
     * Connects and reports the outcome to the callback: onSetupFinished on success, or
     * onSetupFailed with "code" followed by the response code and debug message.
     */
    public void startSetup(Activity activity) {
        QGLog.i("Overseas.GPHelper", "startSetup");
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(activity)
                    .setListener(this)
                    .enablePendingPurchases()
                    .build();
        }

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == 0) {
                    QGLog.d("Overseas.GPHelper", "SetupFinished The BillingClient is ready");
                    if (callback != null) {
                        callback.onSetupFinished();
                    }
                } else {
                    QGLog.e("Overseas.GPHelper", "The BillingClient Setup failed " + billingResult.getDebugMessage());
                    if (callback != null) {
                        callback.onSetupFailed("code" + billingResult.getResponseCode() + billingResult.getDebugMessage());
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                if (callback != null) {
                    // A dropped connection is reported as a setup failure with an empty message.
                    callback.onSetupFailed("");
                }
            }
        });
    }

    /**
     * type must be non-null: "subs" selects subscriptions and any other value means one-time
     * products. For one-time products, a purchase the store still holds comes first, and it is
     * handed to onHistoryPurchase instead of looking up details.
     */
    public void queryPurchases(final String productId, String type) {
        boolean inApp = !type.equals("subs");
        Log.d("Overseas.GPHelper", "queryPurchases & productId:" + productId + " & inApp:" + inApp);

        Purchase.PurchasesResult result = billingClient.queryPurchases(inApp ? "inapp" : "subs");
        if (inApp && result.getPurchasesList() != null && !result.getPurchasesList().isEmpty()) {
            Log.d("Overseas.GPHelper", "history purchasesList is not null");

            for (Purchase p : result.getPurchasesList()) {
                if (p != null) {
                    if (callback != null) {
                        callback.onHistoryPurchase(p);
                    }
                    QGLog.d("Overseas.GPHelper", "history purchase originalJson: " + p.getOriginalJson()
                            + " & sku: " + p.getSku());
                    // Returning here means only the first non-null owned purchase is reported per
                    // call, and no SKU lookup follows.
                    return;
                }
            }
        }
        // Cache hit: details for this SKU were stored earlier, so onSkuQueried fires without a
        // network query.
        if (skuDetailsMap.get(productId) != null && productId.equals(skuDetailsMap.get(productId).getSku())) {
            QGLog.d("Overseas.GPHelper", "querySku already exist");
            if (callback != null) callback.onSkuQueried();
            return;
        }

        List<String> skuList = new ArrayList<>();
        skuList.add(productId);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(inApp ? "inapp" : "subs");

        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                Log.d("Overseas.GPHelper", "querySku result code: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                // onSkuQueried fires once per returned detail, which with the single-SKU request
                // built above is normally once.
                if (billingResult.getResponseCode() == 0 && skuDetailsList != null && !skuDetailsList.isEmpty()) {
                    for (SkuDetails skuDetail : skuDetailsList) {
                        skuDetailsMap.put(skuDetail.getSku(), skuDetail);
                        if (callback != null) callback.onSkuQueried();
                        QGLog.d("Overseas.GPHelper", skuDetail.toString());
                    }
                } else {
                    // Response 0 with no details means the store returned nothing for this SKU,
                    // and 2 gets a network hint. Every failure path ends in onQueryFailed, for
                    // example "query failed 2 " followed by the debug message.
                    if (billingResult.getResponseCode() == 0) {
                        Log.e("Overseas.GPHelper", "query failed, check the goodsId["
                                + productId + "] in google play");
                    } else if (2 == billingResult.getResponseCode()) {
                        Log.e("Overseas.GPHelper", "query failed, check your network");
                    }
                    if (callback != null) callback.onQueryFailed("query failed " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                }
            }
        });
    }

    //支付回调
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        QGLog.d("Overseas.GPHelper", "onPurchasesUpdated responseCode:" + result.getResponseCode());
        // With no listener set, purchase results are dropped after logging.
        if (callback == null) {
            return;
        }

        // Response 0 with a null list does not count as success: it falls through to
        // onPurchaseFailed with "code:0".
        if (result.getResponseCode() == 0 && purchases != null) {
            QGLog.d("Overseas.GPHelper", "purchases success");

            for (Purchase p : purchases) {
                QGLog.d("Overseas.GPHelper", "purchase: " + p.toString());
                QGLog.d("Overseas.GPHelper", "orderNum: " + p.getAccountIdentifiers().a());
                if (callback != null) {
                    // Each purchase is reported on its own, with the a() value of its account
                    // identifiers filling the orderNum parameter.
                    callback.onPurchaseSuccess(p, p.getAccountIdentifiers().a());
                }
            }

        } else if (result.getResponseCode() == 1) {
            // Response 1 is the Billing library's user-cancelled code.
            QGLog.d("Overseas.GPHelper", "user pay cancel");
            if (callback != null) {
                callback.onPurchaseCancelled();
            }
        } else {
            String errMsg = "code:" + result.getResponseCode();
            QGLog.d("Overseas.GPHelper", "user pay failed:" + errMsg);
            if (callback != null) {
                callback.onPurchaseFailed(errMsg);
            }
        }
    }

    /**
     * Replays the purchases the store still holds. Each one-time purchase is sent to
     * verifyPurchase, and so is each subscription when the subs query returns 0. The signature
     * label picks both the server check and the settling step.
     */
    private void resumeQuery() {
        Log.d("Overseas.GPHelper", "resumeQuery");
        // The only caller is initBilling's ready callback; this guard makes the method do nothing
        // if the client is missing or not ready.
        if (billingClient == null || !billingClient.isReady()) return;
        Log.d("Overseas.GPHelper", "The BillingClient is ready");
        Purchase.PurchasesResult result = billingClient.queryPurchases("inapp");

        if (result.getPurchasesList() != null) {
            for (Purchase p : result.getPurchasesList()) {
                QGLog.d("Overseas.GPHelper", "history sdkOrderId: " + p.getAccountIdentifiers().a() + " & goods id: " + p.getSku());
                // Sandbox mode changes the label only for one-time purchases; subscriptions below
                // always use the same label.
                if (sandboxEnabled) {
                    verifyPurchase(p,"SINGLEPLAYERGAME-V3");
                } else {
                    verifyPurchase(p,"SIGNATURE-V3");
                }
            }
        }

        Purchase.PurchasesResult result_sub = billingClient.queryPurchases("subs");
        if (result_sub.getResponseCode() == 0 && result_sub.getPurchasesList() != null) {
            for (Purchase p : result_sub.getPurchasesList()) {
                QGLog.d("Overseas.GPHelper", "history subs purchase: " + p.toString());
                verifyPurchase(p,"SUBSCRIPTIONS-V3");
            }
        }
    }

    /**
     * Sends one purchase to the game server on a new thread. With no logged-in user it returns
     * before starting the thread, leaving the purchase unsettled.
     */
    private void verifyPurchase(final Purchase purchase, final String signature) {
        Log.d("Overseas.GPHelper", "resumeQuery verifyGooglePlay");
        if (ServiceRegistry.getInstance().getUserManager() == null
                || ServiceRegistry.getInstance().getUserManager().getUserData() == null) {
            Log.d("Overseas.GPHelper", "resumeQuery verifyGooglePlay user no login");
            return;
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, Object> param = new HashMap<>();
                    param.put("signature", signature);
                    param.put("purchaseData", addDeveloperPayload(purchase.getOriginalJson()));
                    // The server receives the label, the purchase JSON with developerPayload
                    // added, and the a() value of the account identifiers as orderNum.
                    param.put("orderNum", purchase.getAccountIdentifiers().a());

                    JSONObject resultJsObj = ResponseParser.verifyGooglePlay(
                            RequestBuilder.buildParams(
                                    GameSdk.getInstance().getContext().getApplicationContext(), param));
                    // Settling happens only when result is true and data.message contains
                    // AsyRequestSuccess; any other answer is just logged and the purchase stays
                    // unconsumed or unacknowledged.
                    if (resultJsObj.has("result") && resultJsObj.getBoolean("result")) {
                        try {
                            JSONObject dataJsObj = resultJsObj.getJSONObject("data");
                            String message = dataJsObj.getString("message");
                            if (message.contains("AsyRequestSuccess")) {
                                // Subscriptions are acknowledged, because they are kept rather
                                // than consumed; one-time purchases are consumed, which also
                                // triggers the saved pay-success report.
                                if ("SUBSCRIPTIONS-V3".equals(signature)) {
                                    QGLog.d("Overseas.GPHelper", "verify history subs");
                                    acknowledgePurchase(purchase);
                                } else {
                                    consumeHistoryPurchase(purchase);
                                }
                            } else {
                                QGLog.e("Overseas.GPHelper", "verify history order fail, msg:"
                                        + resultJsObj.toString());
                            }
                        } catch (Exception e) {
                            QGLog.e("Overseas.GPHelper", "verify history google play order Exception."
                                    + e.getMessage());
                        }
                    } else {
                        QGLog.e("Overseas.GPHelper", "verify history google play order Exception."
                                + resultJsObj.toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // Each call starts its own thread, so several replayed purchases verify in parallel and
        // their settling calls run off the calling thread.
        new Thread(runnable).start();
    }

    /**
     * Adds a developerPayload field copied from another field of the purchase JSON; for example, a
     * value "p1" in that field yields developerPayload "p1". If the input is not JSON or lacks
     * that field, the exception is logged and the input comes back unchanged.
     */
    public static String addDeveloperPayload(String purchaseData) {
        String data = purchaseData;
        try {
            JSONObject jsonObject = new JSONObject(purchaseData);
            jsonObject.put("developerPayload", jsonObject.getString("obfuscatedProfileId"));
            data = jsonObject.toString();
        } catch (Exception ex) {
            Log.e("Overseas.GPHelper", "addDeveloperPayload exception " + ex.getMessage());
        }
        return data;
    }
}
