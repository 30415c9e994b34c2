// Stand-in for Google Play's billing service, which only the Play Store app provides: an in-memory
// Play billing client, handed out by ShadowBillingClientBuilder. It serves catalogue.json, keeps the
// owned purchases and posts each callback to the main looper. It answers unpaid: a purchase flow ends
// USER_CANCELED unless a test's own call to payNextFlow says otherwise.
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public class InMemoryBillingClient extends BillingClient {

    /** Play's purchaseState values in a purchase's JSON. */
    private static final int PURCHASED = 0;
    private static final int PENDING = 4;

    private static final JSONArray CATALOGUE = JSON.parseArray(new Scanner(
            InMemoryBillingClient.class.getResourceAsStream("catalogue.json"), StandardCharsets.UTF_8.name())
            .useDelimiter("\\A").next());

    /** Owned purchases by token, as Play's purchase JSON plus their product "type"; kept across clients. */
    private static final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private static Integer nextFlowState;
    private static int orderCount;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    InMemoryBillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** For a test's own call only: the next purchase flow ends PURCHASED, or PENDING when pending. */
    public static void payNextFlow(boolean pending) {
        nextFlowState = pending ? PENDING : PURCHASED;
    }

    /** For a test's own call only: the owned PENDING purchases turn PURCHASED, as their payment arrives. */
    public static void completePendingPayments() {
        owned.values().forEach(purchase -> purchase.put("purchaseState", PURCHASED));
    }

    public static List<Purchase> ownedPurchases(String productType) {
        List<Purchase> purchases = new ArrayList<>();
        for (JSONObject purchase : owned.values()) {
            if (productType.equals(purchase.getString("type"))) {
                purchases.add(toPurchase(purchase));
            }
        }
        return purchases;
    }

    public static void reset() {
        owned.clear();
        nextFlowState = null;
    }

    @Override
    public void startConnection(BillingClientStateListener stateListener) {
        // Setup always succeeds here with OK; the real client can instead report an error code,
        // for example when the Play Store app is missing.
        mainHandler.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    @Override
    public void endConnection() {
        ready = false;
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener) {
        List<ProductDetails> found = new ArrayList<>();
        List<UnfetchedProduct> unfetched = new ArrayList<>();
        // The library's params keep their fields behind obfuscated accessors: zza() is the product
        // list, and a product's zza() is its id, zzb() its type.
        for (Object item : params.zza()) {
            QueryProductDetailsParams.Product product = (QueryProductDetailsParams.Product) item;
            JSONObject details = catalogueEntry(product.zza(), product.zzb());
            if (details != null) {
                found.add(parse(ProductDetails::new, details));
            } else {
                JSONObject missing = new JSONObject();
                missing.put("productId", product.zza());
                missing.put("type", product.zzb());
                missing.put("statusCode", UnfetchedProduct.StatusCode.PRODUCT_NOT_FOUND);
                unfetched.add(parse(UnfetchedProduct::fromJson, missing));
            }
        }
        mainHandler.post(() -> detailsListener.onProductDetailsResponse(result(BillingResponseCode.OK, ""),
                QueryProductDetailsResult.create(found, unfetched)));
    }

    /**
     * The activity is never read and no purchase screen appears; the real client shows Play's
     * purchase UI on it and the user decides the outcome, which here payNextFlow sets instead.
     */
    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // zzk() is the flow's list of ProductDetailsParams; zza() of each is its ProductDetails.
        List<String> productIds = new ArrayList<>();
        String productType = null;
        for (Object item : params.zzk()) {
            ProductDetails product = ((BillingFlowParams.ProductDetailsParams) item).zza();
            if (ProductType.INAPP.equals(product.getProductType()) && ownsProduct(product.getProductId())) {
                return result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.");
            }
            productIds.add(product.getProductId());
            productType = product.getProductType();
        }

        Integer state = nextFlowState;
        nextFlowState = null;
        String type = productType;
        mainHandler.post(() -> {
            if (state == null) {
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled."), null);
                return;
            }
            orderCount++;
            JSONObject purchase = new JSONObject();
            purchase.put("orderId", "GPA.0000-" + orderCount);
            purchase.put("purchaseToken", "token-" + orderCount);
            purchase.put("productIds", productIds);
            purchase.put("purchaseState", state);
            purchase.put("purchaseTime", System.currentTimeMillis());
            purchase.put("acknowledged", false);
            purchase.put("type", type);
            owned.put(purchase.getString("purchaseToken"), purchase);
            listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""),
                    List.of(toPurchase(purchase)));
        });
        return result(BillingResponseCode.OK, "");
    }

    @Override
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchasesListener) {
        // zza() is the asked product type.
        mainHandler.post(() -> purchasesListener.onQueryPurchasesResponse(
                result(BillingResponseCode.OK, ""), ownedPurchases(params.zza())));
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        mainHandler.post(() -> consumeListener.onConsumeResponse(
                ownedResult(owned.remove(params.getPurchaseToken())), params.getPurchaseToken()));
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        mainHandler.post(() -> {
            JSONObject purchase = owned.get(params.getPurchaseToken());
            if (purchase != null) {
                purchase.put("acknowledged", true);
            }
            ackListener.onAcknowledgePurchaseResponse(ownedResult(purchase));
        });
    }

    private static JSONObject catalogueEntry(String productId, String productType) {
        for (int i = 0; i < CATALOGUE.size(); i++) {
            JSONObject entry = CATALOGUE.getJSONObject(i);
            if (entry.getString("productId").equals(productId) && entry.getString("type").equals(productType)) {
                return entry;
            }
        }
        return null;
    }

    private static boolean ownsProduct(String productId) {
        return owned.values().stream().anyMatch(purchase ->
                ProductType.INAPP.equals(purchase.getString("type"))
                        && purchase.getJSONArray("productIds").contains(productId));
    }

    private static BillingResult ownedResult(JSONObject purchase) {
        return purchase != null
                ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user.");
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
    }

    private static Purchase toPurchase(JSONObject purchase) {
        return parse(json -> new Purchase(json, ""), purchase);
    }

    private interface JsonParser<T> {
        T parse(String json) throws JSONException;
    }

    private static <T> T parse(JsonParser<T> parser, JSONObject json) {
        try {
            return parser.parse(json.toJSONString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // The members below are never called by the module.

    @Override
    public int getConnectionState() {
        // The real client answers this and the members below; this stub throws
        // UnsupportedOperationException from each of them.
        throw new UnsupportedOperationException();
    }

    @Override
    public BillingResult isFeatureSupported(String feature) {
        throw new UnsupportedOperationException();
    }

    @Override
    public BillingResult showAlternativeBillingOnlyInformationDialog(Activity activity,
            AlternativeBillingOnlyInformationDialogListener dialogListener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public BillingResult showExternalOfferInformationDialog(Activity activity,
            ExternalOfferInformationDialogListener dialogListener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public BillingResult showInAppMessages(Activity activity, InAppMessageParams params,
            InAppMessageResponseListener messageListener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void createAlternativeBillingOnlyReportingDetailsAsync(
            AlternativeBillingOnlyReportingDetailsListener detailsListener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void createExternalOfferReportingDetailsAsync(ExternalOfferReportingDetailsListener detailsListener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener configListener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void isAlternativeBillingOnlyAvailableAsync(AlternativeBillingOnlyAvailabilityListener availabilityListener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void isExternalOfferAvailableAsync(ExternalOfferAvailabilityListener availabilityListener) {
        throw new UnsupportedOperationException();
    }
}
