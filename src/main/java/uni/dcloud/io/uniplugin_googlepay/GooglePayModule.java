/*
 * Connects a uni-app JavaScript page to Google Play Billing and the Play in-app review flow, and
 * reports results back as global events instead of return values. init must run first: it saves
 * the hosting Activity, builds and connects a BillingClient, and settles purchases already owned
 * once the connection is up. pay looks up product details, picks an offer token and opens the
 * purchase screen. The user's result arrives later through the purchases-updated listener, which
 * emits payCallBackEvent and then consumes one-time products or acknowledges subscriptions after
 * re-reading owned purchases. The billingClient and activity fields are shared by these async
 * callbacks, and close ends the connection, drops queued retries and makes later pay calls report
 * that billing is not ready.
 */
package uni.dcloud.io.uniplugin_googlepay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Methods marked UniJSMethod can be called from the page, and uiThread = true asks the host to run
 * them on the UI thread.
 */
public class GooglePayModule extends UniModule {

    private static final String TAG = "GooglePayModule";
    /**
     * Delay before a retry pass after a consume fails with a transient code, so a failed consume
     * is tried again about five seconds later.
     */
    private static final long RETRY_DELAY_MS = 5000L;

    /**
     * Bound to the main looper, so delayed retries run on the main thread; close clears everything
     * queued on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Null until init and again after close; each init replaces it through
     * createAndConnectBillingClient.
     */
    private BillingClient billingClient;
    /**
     * Set by init and kept after close. It is used to launch the purchase screen, while the client
     * itself is built on the application context.
     */
    private Activity activity;

    @UniJSMethod(uiThread = true)
    public void init(JSONObject options) {
        Context context = mUniSDKInstance.getContext();
        // The billing and review flows both need an Activity. With any other context, init stops
        // here, reports on initEvent and leaves billingClient untouched.
        if (!(context instanceof Activity)) {
            fireEvent("initEvent", "context is not an Activity");
            return;
        }

        activity = (Activity) context;
        createAndConnectBillingClient();
    }

    @UniJSMethod(uiThread = true)
    public void showReview(JSONObject options) {
        Context context = mUniSDKInstance.getContext();
        if (!(context instanceof Activity)) {
            fireEvent("showReview", "context is not an Activity");
            return;
        }

        ReviewManager manager = ReviewManagerFactory.create(context);
        // Two async steps: request a ReviewInfo, then launch the flow with it. A failed request
        // reports the exception message on showReview, or a fixed text when there is no exception.
        manager.requestReviewFlow().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                Exception exception = task.getException();
                String message = exception == null ? "requestReviewFlow failed" : exception.getMessage();
                fireEvent("showReview", message);
                Log.e(TAG, "Review error: " + message, exception);
                return;
            }

            ReviewInfo reviewInfo = task.getResult();
            // Completion sends code 0 whether or not the launch task succeeded, since the listener
            // does not inspect its result.
            manager.launchReviewFlow((Activity) context, reviewInfo)
                    .addOnCompleteListener(result -> fireEvent("showReview", 0));
        });
    }

    @UniJSMethod(uiThread = true)
    public void pay(JSONObject options) {
        // Input errors are reported on payEvent rather than thrown, so the page must listen for
        // that event.
        if (options == null) {
            fireEvent("payEvent", "options is null");
            return;
        }

        String skuId = options.getString("skuId");
        String skuType = options.getString("skuType");
        // Optional; when it is absent, selectOfferToken takes the first offer.
        String offerToken = options.getString("offerToken");

        // A blank skuId such as "  " is rejected along with a missing one.
        if (skuId == null || skuId.trim().isEmpty()) {
            fireEvent("payEvent", "skuId is empty");
            return;
        }

        String productType = BillingClient.ProductType.INAPP;
        // Only "inapp", in any letter case, selects a one-time product; anything else, including a
        // missing skuType, means a subscription. For example "INAPP" gives INAPP, while null or
        // "consumable" gives SUBS.
        if (!"inapp".equalsIgnoreCase(skuType)) {
            productType = BillingClient.ProductType.SUBS;
        }

        queryProductAndLaunch(skuId, productType, offerToken);
    }

    @UniJSMethod(uiThread = true)
    public void close(JSONObject options) {
        // Dropping queued callbacks first keeps pending consume retries from calling into a client
        // that is about to be ended.
        handler.removeCallbacksAndMessages(null);
        if (billingClient != null) {
            billingClient.endConnection();
            // With the field cleared, isBillingReady fails, so pay reports not ready until init
            // runs again.
            billingClient = null;
        }
    }

    private void createAndConnectBillingClient() {
        // A repeated init ends the earlier connection before building a new client, so it does not
        // stay open.
        if (billingClient != null) {
            billingClient.endConnection();
        }

        // Pending-purchase support for one-time products lets onPurchasesUpdated receive PENDING
        // purchases, which processPurchase reports without settling.
        PendingPurchasesParams pendingPurchasesParams = PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .build();

        // With automatic service reconnection enabled, onBillingServiceDisconnected below only
        // logs and starts no reconnect itself.
        billingClient = BillingClient.newBuilder(activity.getApplicationContext())
                .setListener(this::onPurchasesUpdated)
                .enablePendingPurchases(pendingPurchasesParams)
                .enableAutoServiceReconnection()
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.i(TAG, "Billing client connected");
                    // Settles purchases left from earlier sessions: owned one-time products are
                    // consumed and unacknowledged subscriptions acknowledged. These queries are
                    // async, so initEvent success can arrive before they finish.
                    queryOwnedPurchases(BillingClient.ProductType.INAPP);
                    queryOwnedPurchases(BillingClient.ProductType.SUBS);
                    fireEvent("initEvent", "success");
                } else {
                    // The code sent is the debug message; the numeric response code only goes to
                    // the log.
                    fireEvent("initEvent", billingResult.getDebugMessage());
                    Log.e(TAG, "Billing setup failed: " + billingResult.getResponseCode() + ", "
                            + billingResult.getDebugMessage());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.w(TAG, "Billing service disconnected");
            }
        });
    }

    private void queryProductAndLaunch(String productId, String productType, String offerToken) {
        // Sends "BillingClient is not ready; call init first" on payEvent when init has not
        // connected or close has run.
        if (!isBillingReady("payEvent")) {
            return;
        }

        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(productType)
                .build();

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(product))
                .build();

        billingClient.queryProductDetailsAsync(params, (billingResult, queryProductDetailsResult) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                fireEvent("payEvent", billingResult.getDebugMessage());
                return;
            }

            List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();
            // Tells an empty answer apart from products the store did not return; in the second
            // case the message lists the unfetched products.
            if (productDetailsList == null || productDetailsList.isEmpty()) {
                String message = queryProductDetailsResult.getUnfetchedProductList().isEmpty()
                        ? "productDetailsList is empty"
                        : "product not fetched: " + queryProductDetailsResult.getUnfetchedProductList();
                fireEvent("payEvent", message);
                return;
            }

            // Only one product was requested, so the first entry is the one asked for.
            launchBillingFlow(productDetailsList.get(0), offerToken);
        });
    }

    private void launchBillingFlow(ProductDetails productDetails, String preferredOfferToken) {
        String offerToken = selectOfferToken(productDetails, preferredOfferToken);
        // Covers a subscription with no offers, a preferred token that matches no offer, and a
        // one-time product whose offer has no token.
        if (offerToken == null || offerToken.isEmpty()) {
            fireEvent("payEvent", "no eligible offerToken for product " + productDetails.getProductId());
            return;
        }

        BillingFlowParams.ProductDetailsParams productDetailsParams =
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .setOfferToken(offerToken)
                        .build();

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(productDetailsParams))
                .build();

        // Uses the Activity saved by init; the result only says whether the purchase screen
        // opened.
        BillingResult result = billingClient.launchBillingFlow(activity, billingFlowParams);
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            fireEvent("payEvent", responseCodeName(result.getResponseCode()));
            Log.e(TAG, "launchBillingFlow failed: " + result.getResponseCode() + ", " + result.getDebugMessage());
            return;
        }

        // Here success means the screen was shown. Whether the user paid arrives separately as
        // payCallBackEvent from onPurchasesUpdated.
        fireEvent("payEvent", "success");
    }

    /**
     * A preferred token is returned only when it exactly equals an offered token; otherwise the
     * result is null with no fallback. Without a preference, the first offer wins. Example: offers
     * [A, B] with preference B give B, with C give null, and with none give A.
     */
    private String selectOfferToken(ProductDetails productDetails, String preferredOfferToken) {
        if (BillingClient.ProductType.SUBS.equals(productDetails.getProductType())) {
            List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
            if (offers == null || offers.isEmpty()) {
                return null;
            }

            if (preferredOfferToken == null || preferredOfferToken.isEmpty()) {
                return offers.get(0).getOfferToken();
            }

            for (ProductDetails.SubscriptionOfferDetails offer : offers) {
                if (preferredOfferToken.equals(offer.getOfferToken())) {
                    return preferredOfferToken;
                }
            }
            return null;
        }

        // When this list is null or empty, the single offer from getOneTimePurchaseOfferDetails is
        // used and the preferred token is ignored.
        List<ProductDetails.OneTimePurchaseOfferDetails> offers =
                productDetails.getOneTimePurchaseOfferDetailsList();
        if (offers == null || offers.isEmpty()) {
            ProductDetails.OneTimePurchaseOfferDetails offer =
                    productDetails.getOneTimePurchaseOfferDetails();
            return offer == null ? null : offer.getOfferToken();
        }

        if (preferredOfferToken == null || preferredOfferToken.isEmpty()) {
            return offers.get(0).getOfferToken();
        }

        for (ProductDetails.OneTimePurchaseOfferDetails offer : offers) {
            if (preferredOfferToken.equals(offer.getOfferToken())) {
                return preferredOfferToken;
            }
        }
        return null;
    }

    /**
     * Listener set on the client in createAndConnectBillingClient; it receives the outcome of
     * flows opened by launchBillingFlow.
     */
    private void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        // An OK result with a null list skips this loop and falls through to the debug-message
        // event below.
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                processPurchase(purchase, true);
            }
            return;
        }

        if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            purchasesUpdatedEvent("cancel", "", "");
            return;
        }

        // Other failures send the debug message as the code, with empty orderId and purchaseToken.
        purchasesUpdatedEvent(billingResult.getDebugMessage(), "", "");
    }

    /**
     * Unlike isBillingReady, this returns silently with no event, so a delayed retry that runs
     * after close stops here.
     */
    private void queryOwnedPurchases(String productType) {
        if (billingClient == null || !billingClient.isReady()) {
            return;
        }

        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(productType)
                .build();

        billingClient.queryPurchasesAsync(params, (billingResult, purchases) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Log.w(TAG, "queryPurchasesAsync failed: " + billingResult.getDebugMessage());
                return;
            }

            for (Purchase purchase : purchases) {
                // Pending purchases are left alone here.
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    continue;
                }

                // Every owned one-time product in the PURCHASED state is consumed, which makes it
                // purchasable again; for subscriptions, only unacknowledged ones are acknowledged.
                if (BillingClient.ProductType.INAPP.equals(productType)) {
                    consumePurchase(purchase);
                } else if (!purchase.isAcknowledged()) {
                    acknowledgePurchase(purchase);
                }
            }
        });
    }

    /**
     * The only caller passes emitEvent true. PENDING gives a "pending" event and no settling;
     * states other than PENDING and PURCHASED give neither an event nor settling.
     */
    private void processPurchase(Purchase purchase, boolean emitEvent) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            if (emitEvent) {
                purchasesUpdatedEvent("pending", safeOrderId(purchase), purchase.getPurchaseToken());
            }
            return;
        }

        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return;
        }

        if (emitEvent) {
            // The success event goes out before consuming or acknowledging, so it does not mean
            // settlement succeeded.
            purchasesUpdatedEvent("success", safeOrderId(purchase), purchase.getPurchaseToken());
        }

        // Re-read owned purchases before consuming/acknowledging.
        settlePurchaseFromOwnedQueries(purchase);
    }

    /**
     * Both product types are queried because only the token is matched; the query for the other
     * type finds no match and does nothing.
     */
    private void settlePurchaseFromOwnedQueries(Purchase update) {
        settleIfOwned(update, BillingClient.ProductType.INAPP);
        settleIfOwned(update, BillingClient.ProductType.SUBS);
    }

    private void settleIfOwned(Purchase update, String productType) {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(productType)
                .build();

        billingClient.queryPurchasesAsync(params, (billingResult, ownedPurchases) -> {
            // A failed query is dropped with no log or retry; the purchase stays owned until the
            // owned-purchase pass after the next successful connection settles it.
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                return;
            }

            for (Purchase owned : ownedPurchases) {
                if (!update.getPurchaseToken().equals(owned.getPurchaseToken())
                        || owned.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    continue;
                }

                if (BillingClient.ProductType.INAPP.equals(productType)) {
                    consumePurchase(owned);
                } else if (!owned.isAcknowledged()) {
                    acknowledgePurchase(owned);
                }
                // Stops at the first matching token, so a token listed twice is settled once.
                return;
            }
        });
    }

    private void consumePurchase(Purchase purchase) {
        ConsumeParams params = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        billingClient.consumeAsync(params, (billingResult, purchaseToken) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                Log.i(TAG, "Purchase consumed: " + purchaseToken);
                return;
            }

            Log.w(TAG, "consumeAsync failed: " + billingResult.getDebugMessage());
            // Only these four codes schedule a retry; any other code, such as ITEM_NOT_OWNED, ends
            // with the log line.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE
                    || billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED
                    || billingResult.getResponseCode() == BillingClient.BillingResponseCode.NETWORK_ERROR
                    || billingResult.getResponseCode() == BillingClient.BillingResponseCode.ERROR) {
                // The retry re-runs the INAPP owned-purchase pass, which consumes every owned
                // one-time product, not just this token. If a consume fails again with one of
                // these codes, another pass is queued. Passes therefore repeat every 5 s until a
                // consume succeeds, another code comes back, the query fails or close clears the
                // handler.
                handler.postDelayed(() -> queryOwnedPurchases(BillingClient.ProductType.INAPP), RETRY_DELAY_MS);
            }
        });
    }

    private void acknowledgePurchase(Purchase purchase) {
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        billingClient.acknowledgePurchase(params, billingResult -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                Log.i(TAG, "Purchase acknowledged");
                return;
            }

            // No retry is made here; an unacknowledged subscription is picked up again by the
            // owned-purchase pass after the next successful connection.
            Log.w(TAG, "acknowledgePurchase failed: " + billingResult.getDebugMessage());
        });
    }

    private boolean isBillingReady(String eventName) {
        // The activity is checked as well because launchBillingFlow needs it.
        if (activity == null || billingClient == null || !billingClient.isReady()) {
            fireEvent(eventName, "BillingClient is not ready; call init first");
            return false;
        }
        return true;
    }

    private String safeOrderId(Purchase purchase) {
        // Maps a null order id to "" so the event map always holds a string.
        return purchase.getOrderId() == null ? "" : purchase.getOrderId();
    }

    private void purchasesUpdatedEvent(String code, String orderId, String purchaseToken) {
        Map<String, Object> data = new HashMap<>();
        data.put("code", code);
        data.put("orderId", orderId);
        data.put("purchaseToken", purchaseToken);
        // All purchase results share the payCallBackEvent name and are told apart by code:
        // "success", "pending", "cancel" or a debug message.
        mUniSDKInstance.fireGlobalEventCallback("payCallBackEvent", data);
    }

    /**
     * The code is an Object so it can carry either a message string or the number 0 sent by
     * showReview.
     */
    private void fireEvent(String eventName, Object code) {
        Map<String, Object> data = new HashMap<>();
        data.put("code", code);
        mUniSDKInstance.fireGlobalEventCallback(eventName, data);
    }

    /**
     * Turns a launch failure code into a fixed name for payEvent; for example, ITEM_ALREADY_OWNED
     * gives "BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED".
     */
    private String responseCodeName(int responseCode) {
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                return "BILLING_RESPONSE_RESULT_OK";
            case BillingClient.BillingResponseCode.USER_CANCELED:
                return "BILLING_RESPONSE_RESULT_USER_CANCELED";
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                return "BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE";
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return "BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return "BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE";
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                return "BILLING_RESPONSE_RESULT_DEVELOPER_ERROR";
            case BillingClient.BillingResponseCode.ERROR:
                return "BILLING_RESPONSE_RESULT_ERROR";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return "BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED";
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                return "BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED";
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return "BILLING_RESPONSE_RESULT_FEATURE_NOT_SUPPORTED";
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                return "BILLING_RESPONSE_RESULT_SERVICE_DISCONNECTED";
            case BillingClient.BillingResponseCode.NETWORK_ERROR:
                return "BILLING_RESPONSE_RESULT_NETWORK_ERROR";
            default:
                // Codes not listed keep their number, for example SERVICE_TIMEOUT (-3) gives
                // "BILLING_RESPONSE_RESULT_UNKNOWN_-3".
                return "BILLING_RESPONSE_RESULT_UNKNOWN_" + responseCode;
        }
    }
}
