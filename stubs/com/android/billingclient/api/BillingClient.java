// Stand-in for Play Billing: sells what catalogue.json lists; keeps the owned purchases in the app's data.
package com.android.billingclient.api;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;

public class BillingClient {
    /** The purchase sheet, started for result with the extras productId, productType and offerToken. */
    public static final String ACTION_PURCHASE_SHEET = "com.android.billingclient.PURCHASE_SHEET";

    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private static int nextPayment = Purchase.PurchaseState.UNSPECIFIED_STATE;

    /**
     * The test's (or host's) hook: the next purchase sheet answered with RESULT_OK is paid and the
     * purchase ends in this state (Purchase.PurchaseState.PURCHASED or PENDING). Otherwise a sheet
     * answers unpaid (USER_CANCELED).
     */
    public static void payNextPurchase(int purchaseState) {
        nextPayment = purchaseState;
    }

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(Context context) {
        this.context = context;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(new BillingClient(context.getApplicationContext()));
    }

    public static final class Builder {
        private final BillingClient client;

        private Builder(BillingClient client) {
            this.client = client;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder enableAutoServiceReconnection() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            client.listener = listener;
            return this;
        }

        /**
         * Checks nothing here; Play Billing's build throws when no listener is set or pending
         * purchases were not enabled.
         */
        public BillingClient build() {
            return client;
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Always connects and never calls onBillingServiceDisconnected, unlike Play Billing, whose
        // service connection can fail or drop.
        main.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener answer) {
        main.post(() -> {
            List<ProductDetails> found = new ArrayList<>();
            List<UnfetchedProduct> unfetched = new ArrayList<>();
            BillingResult result = ready ? result(BillingResponseCode.OK, "") : disconnected();
            try (InputStream in = BillingClient.class.getResourceAsStream("catalogue.json")) {
                JSONArray catalogue = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                // Sold only as the type the catalogue gives.
                for (QueryProductDetailsParams.Product product : params.products) {
                    JSONObject entry = find(catalogue, "productId", product.productId);
                    if (ready && entry != null && entry.optString("productType").equals(product.productType)) {
                        found.add(new ProductDetails(entry));
                    } else {
                        unfetched.add(new UnfetchedProduct(product.productId, product.productType));
                    }
                }
            } catch (Exception e) {
                result = result(BillingResponseCode.ERROR, e.toString());
            }
            answer.onProductDetailsResponse(result, new QueryProductDetailsResult(found, unfetched));
        });
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener answer) {
        main.post(() -> {
            List<Purchase> purchases = new ArrayList<>();
            JSONArray owned = owned(params.productType);
            for (int i = 0; ready && i < owned.length(); i++) purchases.add(new Purchase(owned.optJSONObject(i)));
            answer.onQueryPurchasesResponse(ready ? result(BillingResponseCode.OK, "") : disconnected(), purchases);
        });
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener answer) {
        main.post(() -> answer.onConsumeResponse(change(params.purchaseToken, true), params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener answer) {
        main.post(() -> answer.onAcknowledgePurchaseResponse(change(params.purchaseToken, false)));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return disconnected();
        BillingFlowParams.ProductDetailsParams product = params.products.get(0);
        ProductDetails details = product.productDetails;
        String type = details.getProductType();

        List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
        if (ProductType.SUBS.equals(type)
                && (offers == null || offers.stream().noneMatch(o -> o.getOfferToken().equals(product.offerToken)))) {
            return result(BillingResponseCode.DEVELOPER_ERROR, "unknown offer token");
        }
        if (find(owned(type), "productId", details.getProductId()) != null) {
            return result(BillingResponseCode.ITEM_ALREADY_OWNED, "already owned");
        }

        Intent intent = new Intent(ACTION_PURCHASE_SHEET)
                .putExtra("productId", details.getProductId())
                .putExtra("productType", type)
                .putExtra("offerToken", product.offerToken);
        activity.runOnUiThread(() -> {
            Sheet sheet = new Sheet();
            sheet.client = this;
            sheet.details = details;
            activity.getFragmentManager().beginTransaction().add(sheet, null).commitNow();
            sheet.startActivityForResult(intent, 1);
        });
        return result(BillingResponseCode.OK, "");
    }

    /** The sheet's answer: paid only if the person confirmed (RESULT_OK) and payNextPurchase said so. */
    private void sheetClosed(int resultCode, ProductDetails details) {
        int state = nextPayment;
        nextPayment = Purchase.PurchaseState.UNSPECIFIED_STATE;
        if (resultCode != Activity.RESULT_OK || state == Purchase.PurchaseState.UNSPECIFIED_STATE) {
            listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "not paid"), null);
            return;
        }
        try {
            // Stays unacknowledged, and if PENDING stays pending, for good here; Play refunds an
            // unacknowledged purchase after three days and completes or cancels a pending one.
            JSONObject purchase = new JSONObject()
                    .put("orderId", "GPA." + UUID.randomUUID())
                    .put("packageName", context.getPackageName())
                    .put("productId", details.getProductId())
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", state)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("acknowledged", false);
            save(details.getProductType(), owned(details.getProductType()).put(purchase));
            listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), Collections.singletonList(new Purchase(purchase)));
        } catch (JSONException e) {
            listener.onPurchasesUpdated(result(BillingResponseCode.ERROR, e.toString()), null);
        }
    }

    /** Consumes (removes) an owned in-app purchase, or acknowledges an owned purchase of either type. */
    private BillingResult change(String token, boolean consume) {
        if (!ready) return disconnected();
        for (String type : consume ? new String[] {ProductType.INAPP} : new String[] {ProductType.INAPP, ProductType.SUBS}) {
            JSONArray owned = owned(type);
            for (int i = 0; i < owned.length(); i++) {
                JSONObject purchase = owned.optJSONObject(i);
                if (!purchase.optString("purchaseToken").equals(token)) continue;
                try {
                    if (consume) owned.remove(i); else purchase.put("acknowledged", true);
                } catch (JSONException e) {
                    return result(BillingResponseCode.ERROR, e.toString());
                }
                save(type, owned);
                return result(BillingResponseCode.OK, "");
            }
        }
        return result(BillingResponseCode.ITEM_NOT_OWNED, "not owned");
    }

    private SharedPreferences store() {
        return context.getSharedPreferences("com.android.billingclient.owned", Context.MODE_PRIVATE);
    }

    private JSONArray owned(String type) {
        try {
            return new JSONArray(store().getString(type, "[]"));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private void save(String type, JSONArray purchases) {
        store().edit().putString(type, purchases.toString()).apply();
    }

    private static JSONObject find(JSONArray array, String key, String value) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.optJSONObject(i);
            if (entry != null && entry.optString(key).equals(value)) return entry;
        }
        return null;
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "");
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    /** A headless fragment that starts the purchase sheet for result and gets its answer. */
    public static class Sheet extends Fragment {
        private BillingClient client;
        private ProductDetails details;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (client != null) client.sheetClosed(resultCode, details);
        }
    }
}
