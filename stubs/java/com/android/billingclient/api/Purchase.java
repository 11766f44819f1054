package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for Google Play Billing's purchase: read from its original JSON, with its signature. */
public final class Purchase
{
    private final String mOriginalJson;
    private final String mSignature;
    private final JSONObject mJson;

    public Purchase(String originalJson, String signature) throws JSONException {
        mOriginalJson = originalJson;
        mSignature = signature;
        mJson = new JSONObject(originalJson);
    }

    public String getPurchaseToken() {
        return mJson.optString("purchaseToken");
    }

    /**
     * Only productId is read; Play Billing also reads a productIds array that can hold several
     * products.
     */
    public List<String> getProducts() {
        return Collections.singletonList(mJson.optString("productId"));
    }

    public List<String> getSkus() {
        return getProducts();
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
