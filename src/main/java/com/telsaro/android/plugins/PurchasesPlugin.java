/*
 * Connects the Google Play Billing Library to JavaScript running in a WebView, answering calls
 * through JsCallContext callbacks and native events. Calls are expected in order. connect creates
 * the shared client. loadProducts or loadSubscriptions then cache ProductDetails by id. purchase
 * launches the billing flow, and its outcome arrives in onPurchasesUpdated, which answers the
 * stored purchase callback. restore and consumePurchase query owned in-app purchases. The private
 * consumePurchase either consumes a purchase or acknowledges it, and records each order id in two
 * maps. Those maps, together with purchaseProductId, stop restore, purchase and consume work from
 * overlapping.
 */
package com.telsaro.android.plugins;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.UnfetchedProduct;
import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.Utils;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.telsaro.base.plugins.JsCallContext;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The plugin registers itself as the client's PurchasesUpdatedListener, so every update from a
 * billing flow launched by purchase ends up in onPurchasesUpdated.
 */
public class PurchasesPlugin extends AndroidWebViewPlugin implements PurchasesUpdatedListener {

    private static final String TAG = "PurchasesPlugin";
    /**
     * JS callback for the single purchase in flight. purchase sets it and
     * callPurchaseResultCallback clears it, so each purchase is answered at most once through this
     * field.
     */
    private JsCallContext onPurchaseResultContext;

    /**
     * Stays null until connect first runs. purchase, restore and loadSubscriptionsTokens treat
     * null like not ready. _loadProducts, consumeSubscriptions and consumePurchase call it without
     * that check.
     */
    private BillingClient client = null;
    /**
     * Product id of the purchase in flight, or empty when there is none. restore refuses to run
     * while it is non-empty, and onPurchasesUpdated matches returned purchases against it.
     */
    private String purchaseProductId = "";
    /**
     * Filled by _loadProducts with the product id as key, and not cleared in this class. purchase
     * needs an entry, isSubscription reads the product type from it, and convertPurchaseToJson
     * copies the title and price from it.
     */
    private final Map<String, ProductDetails> productDetailsMap = new ConcurrentHashMap<>();

    /**
     * Maps an order id to true while a consume or acknowledge is outstanding. A consume removes
     * its key when the response arrives, but an acknowledge sets the value to false. Any key
     * blocks a new consumePurchase for that order, and restore only waits while some value is
     * true.
     */
    private final Map<String, Boolean> consumePurchaseProcessing = new ConcurrentHashMap<>();
    /**
     * Order ids whose consume returned OK. restore skips them even if a later query still lists
     * them.
     */
    private final Map<String, Boolean> consumedPurchases = new ConcurrentHashMap<>();

    /**
     * Replaced as a whole by each load call that passes a non-empty nonConsumableProductIds.
     * Products in this set are acknowledged rather than consumed.
     */
    private Set<String> nonConsumableProductIds = new HashSet<>();

    public PurchasesPlugin(WebView webView, BaseAppActivity activity) {
        super(webView, activity);
    }

    /**
     * Reports the connection state only through the "WebViewPayments.updateConnected" event, never
     * through context. If the client is already ready, the event fires at once with connected
     * true.
     */
    public void connect(JsCallContext context, JSONObject json) throws JSONException {
        Log.d(TAG, "Connect method...");

        // The client is built and connected inside a UI-thread task, so connect returns before the
        // outcome is known. The null check builds a single client that later calls reuse.
        activity.runOnUiThread(() -> {
            if (client == null) {
                // Enabling pending purchases for one-time products allows purchases to arrive in a
                // non-PURCHASED state. onPurchasesUpdated answers those with CODE_PENDING.
                client = BillingClient
                        .newBuilder(activity)
                        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                        .setListener(this)
                        .enableAutoServiceReconnection()
                        .build();
            }

            if (client.isReady()) {
                onNativeEvent("WebViewPayments.updateConnected", Utils.jsonOf("connected", true));
                return;
            }

            Log.d(TAG, "BillingClient: Start connection...");
            // Any response code other than OK reports connected false. A later service disconnect
            // also sends false, so JS learns about a lost connection through the same event.
            client.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    int responseCode = billingResult.getResponseCode();
                    String debugMessage = billingResult.getDebugMessage();
                    Log.d(TAG, "onBillingSetupFinished: code=" + responseCode +
                            "; message=" + debugMessage);

                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        onNativeEvent("WebViewPayments.updateConnected",  Utils.jsonOf("connected", true));
                    } else {
                        onNativeEvent("WebViewPayments.updateConnected",  Utils.jsonOf("connected", false));
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    Log.d(TAG, "onBillingServiceDisconected");
                    onNativeEvent("WebViewPayments.updateConnected",  Utils.jsonOf("connected", false));
                }
            });
        });
    }

    /**
     * Loads in-app products; the only thing it chooses is the product type passed to
     * _loadProducts.
     */
    public void loadProducts(final JsCallContext context, JSONObject json) {
        _loadProducts(context, BillingClient.ProductType.INAPP, json);
    }

    /**
     * Loads subscriptions through the same path, which also acknowledges owned subscriptions (see
     * consumeSubscriptions).
     */
    public void loadSubscriptions(final JsCallContext context, JSONObject json) {
        _loadProducts(context, BillingClient.ProductType.SUBS, json);
    }

    /**
     * Reads comma-separated ids from json and queries their details. It caches each product the
     * store returns and answers JS with a "products" array. For example, productIds "a,b" with
     * nonConsumableProductIds "c" queries a, b and c, all with this call's productType.
     */
    private void _loadProducts(final JsCallContext context, @BillingClient.ProductType final String productType, JSONObject json) {
        Log.d(TAG, "_loadProducts - " + productType);
        try {
            // The ids are split on commas without trimming, so "a, b" asks for " b". A missing
            // productIds key throws JSONException, which the catch below records.
            List<String> productIds = new ArrayList<>(Arrays.asList(json.getString("productIds").split(",")));

            // The non-consumable ids replace the stored set and are also added to this query. An
            // id given in both lists is therefore queried twice.
            if (!TextUtils.isEmpty(json.optString("nonConsumableProductIds"))) {
                nonConsumableProductIds = new HashSet<>(Arrays.asList(json.getString("nonConsumableProductIds").split(",")));
                productIds.addAll(nonConsumableProductIds);
            }

            if (productIds.isEmpty()) {
                callJSCallback(context, CODE_FAILED);
                return;
            }

            List<QueryProductDetailsParams.Product> products = new ArrayList<>();
            for (String productId : productIds) {
                products.add(QueryProductDetailsParams.Product
                        .newBuilder()
                        .setProductId(productId)
                        .setProductType(productType)
                        .build()
                );
            }

            QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(products)
                    .build();

            // The query runs asynchronously and the listener answers JS. Only products the store
            // returns are cached and sent; unfetched ids are only logged.
            client.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
                    Log.d(TAG, "queryProductDetailsAsync " + productType + "response code = " + billingResult.getResponseCode() + "; message = " + billingResult.getDebugMessage());
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        String error = getDescriptionOfError(billingResult);
                        String message = billingResult.getDebugMessage();
                        Log.d(TAG, "loadProducts failure - " + error + " - " + message);
                        callJSCallback(context, CODE_FAILED);
                        return;
                    }

                    List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();
                    for (ProductDetails productDetails: productDetailsList) {
                        // Details are cached before the JSON is built, so later purchase,
                        // isSubscription and convertPurchaseToJson calls can find them.
                        productDetailsMap.put(productDetails.getProductId(), productDetails);
                    }

                    for (UnfetchedProduct unfetchedProduct : queryProductDetailsResult.getUnfetchedProductList()) {
                        Log.d(TAG, "unfetched = " + unfetchedProduct);
                    }

                    JSONArray details = new JSONArray();
                    for (ProductDetails productDetails: productDetailsList) {
                        details.put(convertProductDetailsToJson(productDetails));
                        Log.d(TAG, "details = " + productDetails);
                    }

                    Log.d(TAG, "loadProductsSuccess - " + billingResult.getResponseCode() + " - " + productType);
                    callJSCallback(context, CODE_SUCCEED, Utils.jsonOf("products", details));
                }
            });

            // A subscription load also acknowledges any owned, unacknowledged subscriptions. This
            // starts right after the details query is scheduled, without waiting for its answer.
            if (TextUtils.equals(BillingClient.ProductType.SUBS, productType)) {
                consumeSubscriptions();
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Answers JS with the token, first product id and package name of each owned subscription. It
     * fails immediately when the client is missing or not ready.
     */
    public void loadSubscriptionsTokens(final JsCallContext context) throws JSONException {
        Log.d(TAG, "loadSubscriptionsTokens start");
        if(client == null || !client.isReady()) {
            Log.e(TAG, "loadSubscriptionsTokens - client is null or not read");
            callJSCallback(context, CODE_FAILED);
            return;
        }

        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build();

        client.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                // A null purchase list is handled the same way as an error code and answered with
                // CODE_FAILED.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                        purchases != null) {

                    Log.d(TAG, "loadSubscriptionsTokens length " + purchases.size());

                    try {
                        JSONArray array = new JSONArray();

                        for (Purchase purchase : purchases) {
                            Log.d(TAG, "loadSubscriptionsTokens purchase " + purchase.getOriginalJson());

                            String productId = getProductId(purchase);

                            // Purchases with an empty product list have no id and are left out of
                            // the array.
                            if (TextUtils.isEmpty(productId)) continue;

                            JSONObject json = new JSONObject();
                            json.put("purchaseToken", purchase.getPurchaseToken());
                            json.put("productId", productId);
                            json.put("packageName", purchase.getPackageName());
                            array.put(json);
                        }

                        callJSCallback(context, CODE_SUCCEED, Utils.jsonOf("purchases", array));
                    } catch (JSONException e) {
                        // A JSONException while building the array is recorded, and no JS callback
                        // is made for this call.
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                } else {
                    Log.d(TAG, "onQueryPurchasesResponse error - " + getDescriptionOfError(billingResult));
                    callJSCallback(context, CODE_FAILED);
                }
            }
        });
    }

    /**
     * Returns the first product id of the purchase, or null when the list is empty. Only that
     * first id represents a multi-product purchase, and callers test the result with
     * TextUtils.isEmpty to skip purchases with no product.
     */
    private String getProductId(Purchase purchase) {
        String productId = null;

        List<String> products = purchase.getProducts();
        Log.d(TAG, "getProductId - " + products.toString());
        if (!products.isEmpty()) {
            productId = products.get(0);
        }

        return productId;
    }

    /**
     * Answers the in-flight purchase and does nothing when none is pending. The context and
     * purchaseProductId are cleared before the callback runs, so code reached from the callback
     * sees no purchase in flight, and restore can run again.
     */
    private void callPurchaseResultCallback(int code, Object params) {
        if (onPurchaseResultContext != null) {
            JsCallContext ctx = onPurchaseResultContext;

            onPurchaseResultContext = null;
            purchaseProductId = "";

            callJSCallback(ctx, code, params);
        }
    }

    /**
     * Needs a ready client and cached details for productId. When the billing flow launches
     * successfully, the result arrives later through onPurchasesUpdated; otherwise the call fails
     * at once.
     */
    public void purchase(JsCallContext context, JSONObject json) throws JSONException {
        if (client == null || !client.isReady()) {
            Log.e(TAG, "client is null or not ready");
            callJSCallback(context, CODE_FAILED);
            return;
        }

        String productId = json.getString("productId");
        ProductDetails productDetails = productDetailsMap.get(productId);
        if (productDetails == null) {
            Log.e(TAG, "cant find product details:" + productId);
            callJSCallback(context, CODE_FAILED);
            return;
        }

        // These must be set before launchBillingFlow, because onPurchasesUpdated reads them. A
        // second purchase call before the first resolves overwrites both values.
        purchaseProductId = productId;
        onPurchaseResultContext = context;

        BillingFlowParams.ProductDetailsParams.Builder params = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails);

        // A subscription needs an offer token, and the first offer of the cached details is used.
        // In-app products set none.
        if (isSubscription(productId)) {
            params.setOfferToken(getFirstOfferToken(productDetails));
        }

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(
                        new ArrayList<>(Arrays.asList(
                                params.build()
                        ))
                )
                .build();

        BillingResult result = client.launchBillingFlow(activity, billingFlowParams);
        Log.d(TAG, "launchBillingFlow result code:" + result.getResponseCode() + "; message=" + result.getDebugMessage());
        // When the item is already owned, subscriptions go through the acknowledge pass and in-app
        // products make JS request a restore. Because the code is not OK, the check below then
        // also answers CODE_FAILED.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            if(isSubscription(productId)) {
                consumeSubscriptions();
            } else {
                onNativeEvent("WebViewPayments.requestRestore");
            }
        }

        // Any launch result other than OK ends the in-flight purchase with CODE_FAILED.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.d(TAG, "purchase error - " + getDescriptionOfError(result));
            callPurchaseResultCallback(CODE_FAILED, null);
        }
    }

    /**
     * Returns to JS the first owned, PURCHASED, non-subscription in-app purchase that is neither
     * being processed nor already consumed, so at most one purchase is reported per call. The
     * guard cases return without calling context.
     */
    public synchronized void restore(final JsCallContext context) throws JSONException {
        Log.d(TAG, "restore start");
        if (client == null || !client.isReady()) {
            Log.d(TAG, "restore error - client is null or not ready");
            return;
        }

        // Restore is skipped while a purchase is in flight, so a restored purchase is not reported
        // alongside that purchase's own result.
        if (!TextUtils.isEmpty(purchaseProductId)) {
            Log.d(TAG, "restore error - purchasing now");
            return;
        }

        // Restore waits while a consume or acknowledge is outstanding (value true). Finished
        // acknowledges hold false and do not block it.
        if (consumePurchaseProcessing.containsValue(true)) {
            Log.d(TAG, "restore error - consume now");
            return;
        }

        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        client.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "restore error - get purchases list error " + getDescriptionOfError(billingResult));
                    return;
                }

                Log.d(TAG, "restore purchases list length - " + purchases.size());

                for (Purchase purchase : purchases) {
                    if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                        Log.d(TAG, "restore " + purchase.getOrderId() + " purchaseState - " + purchase.getPurchaseState());
                        continue;
                    }

                    String productId = getProductId(purchase);

                    if (TextUtils.isEmpty(productId)) continue;

                    // Both maps are tested by key. An order acknowledged earlier in this session
                    // holds false, still counts as processing and is skipped. For example, a
                    // non-consumable order X after acknowledgement has X=false and is not restored
                    // again.
                    boolean processing = consumePurchaseProcessing.containsKey(purchase.getOrderId());
                    boolean consumed = consumedPurchases.containsKey(purchase.getOrderId());
                    if(!isSubscription(productId) && !processing && !consumed && !TextUtils.isEmpty(purchase.getPurchaseToken())) {
                        JSONObject purchaseJson = convertPurchaseToJson(purchase);

                        Log.d(TAG, "restore result - '" + purchaseJson + "'");
                        callJSCallback(context, CODE_SUCCEED, Utils.jsonOf("purchase", purchaseJson));
                        // Only the first eligible purchase is sent. Once it is consumed,
                        // consumedPurchases hides it, so a later call reaches the next one.
                        break;
                    }
                }
            }
        });
    }


    /**
     * Returns true only when cached details exist with type SUBS. A product not loaded yet is
     * treated as in-app; for example, a subscription id before loadSubscriptions gives false.
     */
    private boolean isSubscription(String productId) {
        ProductDetails productDetails = productDetailsMap.get(productId);
        return productDetails != null &&
                BillingClient.ProductType.SUBS.equals(productDetails.getProductType());
    }

    /**
     * Builds text used only in logs. OK maps to an empty string, and an unlisted code such as 12
     * gives "error code 12".
     */
    private String getDescriptionOfError(BillingResult result) {
        switch (result.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                return "";
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                return "service disconnected";
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                return "service timeout";
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                return "service unavailable";
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return "billing unavailable";
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return "feature not support";
            case BillingClient.BillingResponseCode.USER_CANCELED:
                return "user canceled";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return "item already owned";
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                return "developer error";
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                return "item not owned";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return "item unavailable";
            default:
                return "error code " + result.getResponseCode();
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        Log.d(TAG, "onPurchasesUpdated:" + responseCode +
                "; message=" + billingResult.getDebugMessage());

        if (purchases != null) {
            for (Purchase purchase : purchases) {
                Log.d(TAG, "onPurchasesUpdated purchase - " + purchase.getOrderId() + " purchaseState - " + purchase.getPurchaseState());
            }
        }

        if(BillingClient.BillingResponseCode.USER_CANCELED == responseCode) {
            Log.d(TAG, "User canceled the purchase");
            callPurchaseResultCallback(CODE_CANCELLED, null);
        } else if (responseCode != BillingClient.BillingResponseCode.OK) {
            Log.d(TAG, "onPurchasesUpdated error - " + getDescriptionOfError(billingResult));
            callPurchaseResultCallback(CODE_FAILED, null);
        } else if (purchases == null) {
            Log.d(TAG, "onPurchasesUpdated null purchases");
            callPurchaseResultCallback(CODE_FAILED, null);
        } else {
            for (Purchase purchase: purchases) {
                Log.d(TAG, "onPurchasesUpdated - " + purchase.getOrderId() + " purchaseState - " + purchase.getPurchaseState());

                // A match needs PURCHASED state and a product list that contains
                // purchaseProductId. For example, purchaseProductId "coins_100" and a purchase
                // with products ["coins_100"] in PURCHASED state gives CODE_SUCCEED.
                if (Purchase.PurchaseState.PURCHASED == purchase.getPurchaseState() &&
                        purchase.getProducts().contains(purchaseProductId)) {
                    JSONObject purchaseJson = convertPurchaseToJson(purchase);
                    callPurchaseResultCallback(CODE_SUCCEED, Utils.jsonOf("purchase", purchaseJson));
                    Log.d(TAG, "onPurchasesUpdated Success " + purchaseJson);
                    return;
                }
            }

            // This second pass runs only when no PURCHASED match exists. Any other state for the
            // same product, such as a pending payment, is answered with CODE_PENDING.
            for (Purchase purchase: purchases) {
                if ((Purchase.PurchaseState.PURCHASED != purchase.getPurchaseState()) && purchase.getProducts().contains(purchaseProductId)) {
                    Log.d(TAG, "onPurchasesUpdated pending - " + purchase.getOrderId() + " purchaseState - " + purchase.getPurchaseState());
                    JSONObject purchaseJson = convertPurchaseToJson(purchase);
                    callPurchaseResultCallback(CODE_PENDING, Utils.jsonOf("purchase", purchaseJson));
                    return;
                }
            }

            // This covers updates that arrive with no purchase in flight, for example a pending
            // purchase completing later. JS is asked to restore instead of being answered
            // directly, and subscriptions are excluded.
            if (TextUtils.isEmpty(purchaseProductId)) {
                for (Purchase purchase: purchases) {
                    if ((Purchase.PurchaseState.PURCHASED == purchase.getPurchaseState()) && !isSubscription(getProductId(purchase))) {
                        Log.d(TAG, "found purchased - " + purchase.getOrderId() + ", start restore");
                        onNativeEvent("WebViewPayments.requestRestore");
                        return;
                    }
                }
            }
        }
    }

    /**
     * Starts from the product JSON when details are cached, so the title and price are included.
     * It then adds orderId, purchaseState and the receipt parsed from the purchase's original
     * JSON. If a JSONException occurs, the fields added so far are returned.
     */
    private JSONObject convertPurchaseToJson(Purchase purchase) {
        String productId = getProductId(purchase);
        ProductDetails productDetails = productDetailsMap.get(productId);

        JSONObject json;
        if (productDetails != null) {
            json = convertProductDetailsToJson(productDetails);
        } else {
            json = new JSONObject();
        }

        try {
            json.put("orderId", purchase.getOrderId());
            json.put("purchaseState", purchase.getPurchaseState());
            json.put("receipt", new JSONObject(purchase.getOriginalJson()));

        } catch (JSONException e) {
            Log.e(TAG, "convertPurchaseToJson " + purchase.getOrderId() + " error", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return json;
    }

    /**
     * Price fields come first from the one-time offer. When a subscription pricing phase exists,
     * the same keys are overwritten, so a subscription reports its last phase's price.
     */
    private JSONObject convertProductDetailsToJson(ProductDetails details) {
        JSONObject json = new JSONObject();

        try {
            json.put("title", details.getTitle());
            json.put("description", details.getDescription());
            json.put("productId", details.getProductId());

            ProductDetails.OneTimePurchaseOfferDetails oneTimeOffer = details.getOneTimePurchaseOfferDetails();
            if (oneTimeOffer != null) {
                json.put("price", oneTimeOffer.getFormattedPrice());
                json.put("price_amount_micros", oneTimeOffer.getPriceAmountMicros());
                json.put("price_currency_code", oneTimeOffer.getPriceCurrencyCode());
            }

            // getLastPricingPhase returns null for in-app products, which keeps their one-time
            // offer price.
            ProductDetails.PricingPhase pricingPhase = getLastPricingPhase(details);
            if (pricingPhase != null) {
                json.put("price", pricingPhase.getFormattedPrice());
                json.put("price_amount_micros", pricingPhase.getPriceAmountMicros());
                json.put("price_currency_code", pricingPhase.getPriceCurrencyCode());
            }
        } catch (JSONException e) {
            Log.e(TAG, "convertProductDetailsToJson " + details.getName() + " error", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return json;
    }

    /**
     * Uses the last subscription offer and its last pricing phase. For example, phases [P1, P2]
     * give P2. It returns null when there are no offers or the phase list is empty.
     */
    private ProductDetails.PricingPhase getLastPricingPhase(ProductDetails details) {
        List<ProductDetails.SubscriptionOfferDetails> offers = details == null ? null : details.getSubscriptionOfferDetails();

        if (offers == null || offers.isEmpty()) return null;

        ProductDetails.SubscriptionOfferDetails offerDetails = offers.get(offers.size() - 1);

        List<ProductDetails.PricingPhase> phases = offerDetails.getPricingPhases().getPricingPhaseList();
        return phases.isEmpty() ? null : phases.get(phases.size() - 1);
    }

    /**
     * Returns the first offer's token, or an empty string when details are null or have no
     * subscription offers.
     */
    private String getFirstOfferToken(ProductDetails details) {
        List<ProductDetails.SubscriptionOfferDetails> offerDetailsList = details == null ? null : details.getSubscriptionOfferDetails();
        if (offerDetailsList == null || offerDetailsList.isEmpty()) return "";
        return offerDetailsList.get(0).getOfferToken();
    }

    /**
     * Queries owned subscriptions and passes each PURCHASED, unacknowledged one to
     * consumePurchase, which routes it by isSubscription. The synchronized lock covers only
     * scheduling the query, not the async response.
     */
    private synchronized void consumeSubscriptions() {
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build();

        client.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
            public void onQueryPurchasesResponse(
                    BillingResult billingResult, List<Purchase> purchases) {

                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK ||
                        purchases == null) {
                    Log.d(TAG, "consumeSubscriptions error - " + getDescriptionOfError(billingResult));
                    return;
                }
                Log.d(TAG, "consumeSubscriptions " + purchases.size());

                for (Purchase purchase : purchases) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                            && !purchase.isAcknowledged()) {
                        consumePurchase(purchase);
                    }
                }
            }
        });
    }

    /**
     * Subscriptions trigger the acknowledge pass over all owned subscriptions. Otherwise it finds
     * the in-app purchase with the given orderId and consumes it. No path calls back to context. A
     * missing productId reads as "", which isSubscription treats as in-app.
     */
    public void consumePurchase(JsCallContext context, JSONObject json) throws JSONException {
        String orderId = json.getString("orderId");
        String productId = json.optString("productId");

        Log.d(TAG, "consumePurchase - " + orderId + " - " + productId);

        if (isSubscription(productId)) {
            consumeSubscriptions();
            return;
        }

        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        client.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "consumePurchase - get purchases list error " + getDescriptionOfError(billingResult));
                    return;
                }

                Log.d(TAG, "consumePurchase purchases list length - " + purchases.size());

                for (Purchase purchase : purchases) {

                    // Every purchase whose order id matches is passed on. The guard in
                    // consumePurchase rejects repeats for an order already in progress.
                    if (!TextUtils.equals(purchase.getOrderId(), orderId)) continue;

                    consumePurchase(purchase);
                }
            }
        });
    }

    /**
     * Skips purchases with no product or token, orders already tracked, and purchases not in
     * PURCHASED state. Consumables are consumed; subscriptions and ids in nonConsumableProductIds
     * are acknowledged when not yet acknowledged. The order is marked as processing before the
     * async call, so a concurrent call for the same order is rejected.
     */
    private synchronized void consumePurchase(Purchase purchase) {
        String productId = getProductId(purchase);
        String purchaseToken = purchase.getPurchaseToken();
        String orderId = purchase.getOrderId();

        // The check tests for the key, so an order still in progress (true) or already
        // acknowledged (false) is never processed twice.
        if (TextUtils.isEmpty(productId) ||
            TextUtils.isEmpty(purchaseToken) ||
            consumePurchaseProcessing.containsKey(orderId) ||
            purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) return;

        if (!isSubscription(productId) && !nonConsumableProductIds.contains(productId)) {
            consumePurchaseProcessing.put(orderId, true);

            Log.d(TAG, "consumePurchase to consume product " + orderId);

            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchaseToken)
                    .build();

            client.consumeAsync(consumeParams, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String outToken) {

                    // The key is removed whatever the result, so a failed consume can be tried
                    // again. Only an OK result is recorded in consumedPurchases.
                    consumePurchaseProcessing.remove(orderId);

                    Log.d(TAG, "consume product " + orderId + " response code:" + billingResult.getResponseCode() + ";message=" + billingResult.getDebugMessage());

                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        consumedPurchases.put(orderId, true);
                    }
                }
            });
        } else { // subscriptions and non-consumable products are acknowledged instead of consumed
            Log.d(TAG, "consumePurchase state - " + purchase.getPurchaseState() + " isAcknowledged - " + purchase.isAcknowledged());

            // An already acknowledged purchase needs nothing, and no map entry is added for it.
            if (!purchase.isAcknowledged()) {
                consumePurchaseProcessing.put(orderId, true);

                Log.d(TAG, "to consume subscription " + orderId);

                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult result)
                    {
                        // Setting false rather than removing keeps the order id as a key, so a
                        // second acknowledge for it is skipped; restore() waits only for true.
                        consumePurchaseProcessing.put(orderId, false);

                        Log.d(TAG, "acknowledge response code:" + result.getResponseCode() + ";message=" + result.getDebugMessage());
                    }
                };

                // The key is set when the response arrives, whatever its code, and it stays set
                // for the life of the plugin.
                client.acknowledgePurchase(acknowledgePurchaseParams, listener);
            }
        }
    }
}
