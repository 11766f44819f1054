package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

import standin.Calls;

/**
 * Stand-in for Google Play Billing's client (the store can't be reached here). It answers every
 * listener on the main thread, as the library does. Nothing is paid: a billing flow ends
 * USER_CANCELED unless a test has called setPurchaseForTest for that product. Purchases made and
 * not yet consumed are kept per process.
 */
public class BillingClient
{
    public static final class BillingResponseCode
    {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {}
    }

    public static final class ProductType
    {
        public static final String INAPP = "inapp";

        private ProductType() {}
    }

    public static final class SkuType
    {
        public static final String INAPP = "inapp";

        private SkuType() {}
    }

    /** The feature string the product-details API is asked by. */
    private static final String PRODUCT_DETAILS = "fff";

    private static final Set<String> sPurchasesForTest = new HashSet<>();
    /**
     * Ownership is kept only in this process, so a restart forgets unconsumed purchases, whereas
     * Play keeps them for the account and returns them from queryPurchasesAsync.
     */
    private static final List<Purchase> sOwned = new ArrayList<>();
    private static boolean sProductDetailsSupported = true;

    private final Context mContext;
    private final PurchasesUpdatedListener mListener;
    private final Handler mMain = new Handler(Looper.getMainLooper());

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        mContext = context;
        mListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /** For tests only: the next billing flow for this product ends with a purchase. */
    public static synchronized void setPurchaseForTest(String productId) {
        sPurchasesForTest.add(productId);
    }

    /** For tests only: whether the product-details feature is reported as supported (default true). */
    public static synchronized void setProductDetailsSupportedForTest(boolean supported) {
        sProductDetailsSupported = supported;
    }

    public void startConnection(final BillingClientStateListener listener) {
        Calls.record("BillingClient.startConnection");
        // Setup always succeeds here, whereas Play can answer with codes such as
        // BILLING_UNAVAILABLE when its service can't be reached.
        mMain.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    public BillingResult isFeatureSupported(String feature) {
        Calls.record("BillingClient.isFeatureSupported " + feature);
        boolean supported;
        synchronized (BillingClient.class) {
            // Every feature other than product details is reported unsupported here, whereas Play
            // answers each feature by what the device's Play Store offers.
            supported = PRODUCT_DETAILS.equals(feature) && sProductDetailsSupported;
        }
        return supported ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.FEATURE_NOT_SUPPORTED, "feature not supported: " + feature);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        final List<ProductDetails> details = new ArrayList<>();
        final List<String> asked = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.getProductList()) {
            // A details object is made for every id asked, known or not, whereas Play returns
            // details only for products set up for the app.
            details.add(new ProductDetails(product.getProductId()));
            asked.add(product.getProductId() + " " + product.getProductType());
        }
        Calls.record("BillingClient.queryProductDetailsAsync " + asked);
        mMain.post(() -> listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            details.add(new SkuDetails(sku));
        }
        Calls.record("BillingClient.querySkuDetailsAsync " + params.getSkusList() + " " + params.getType());
        mMain.post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details));
    }

    /**
     * No purchase screen is shown, whereas Play opens its own purchase dialog for the user.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final String productId = params.getProductId();
        Calls.record("BillingClient.launchBillingFlow " + productId);
        boolean paid;
        synchronized (BillingClient.class) {
            paid = sPurchasesForTest.remove(productId);
        }
        if (!paid) {
            mMain.post(() -> mListener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.USER_CANCELED, "purchase not made"), null));
        } else {
            final Purchase purchase = makePurchase(productId);
            synchronized (BillingClient.class) {
                sOwned.add(purchase);
            }
            final List<Purchase> purchases = new ArrayList<>();
            purchases.add(purchase);
            mMain.post(() -> mListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), purchases));
        }
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        // The product type is ignored: every owned purchase is returned whatever type is asked.
        Calls.record("BillingClient.queryPurchasesAsync " + params.getProductType());
        final List<Purchase> owned;
        synchronized (BillingClient.class) {
            owned = new ArrayList<>(sOwned);
        }
        mMain.post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), owned));
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener) {
        final String token = params.getPurchaseToken();
        Calls.record("BillingClient.consumeAsync " + token);
        boolean removed = false;
        synchronized (BillingClient.class) {
            for (int i = 0; i < sOwned.size(); i++) {
                if (sOwned.get(i).getPurchaseToken().equals(token)) {
                    sOwned.remove(i);
                    removed = true;
                    break;
                }
            }
        }
        final BillingResult result = removed ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "no purchase with token " + token);
        mMain.post(() -> listener.onConsumeResponse(result, token));
    }

    /** A purchase of one unit with a fresh token and order id; its signature is the SHA-256 of its JSON. */
    private Purchase makePurchase(String productId) {
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA." + UUID.randomUUID())
                    .put("packageName", mContext.getPackageName())
                    .put("productId", productId)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", UUID.randomUUID().toString());
            String text = json.toString();
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            // This signature is not an RSA signature by the app's Play key, so checking it against
            // that public key fails.
            return new Purchase(text, Base64.encodeToString(digest, Base64.NO_WRAP));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static final class Builder
    {
        private final Context mContext;
        private PurchasesUpdatedListener mListener;

        private Builder(Context context) {
            mContext = context;
        }

        /**
         * The body is empty: no purchase here is ever pending.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(mContext, mListener);
        }
    }
}
