/*
 * Static helpers around the Google Play Billing library. Two of them build the same JSON shape for
 * a purchase, one from the newer ProductDetails and one from the older SkuDetails. Two others
 * build a query for a single one-time product in either API, and the last decides which API to
 * use. The JSON builders catch every exception, so the object they return holds only the fields
 * added before the failure.
 */
package com.taldevik.acecasino.purchasing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.telvator.cobra.PluginUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import timber.log.Timber;

public class GoogleBillingUtils
{

    /**
     * getOneTimePurchaseOfferDetails is read first, so if it fails the exception is caught and an
     * empty object is returned.
     */
    public static JSONObject jsonDataForProductDetails(Purchase purchase, ProductDetails productDetails) {
        JSONObject purchaseData = new JSONObject();
        try {
            purchaseData.put("price_currency_code",productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
            purchaseData.put("title", productDetails.getTitle());
            purchaseData.put("description", productDetails.getDescription());
            purchaseData.put("price", productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice());
            // Micros are the price times 1,000,000, so a price of 1.99 is 1990000.
            purchaseData.put("priceMicros", productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros());
            // The raw purchase JSON is stored under purchaseData and its signature under data.
            purchaseData.put("purchaseData", purchase.getOriginalJson());
            purchaseData.put("data", purchase.getSignature());

        } catch (Exception e) {
            PluginUtil.recordException(e);
            Timber.e(e,"jsonData()");
        }
        return purchaseData;
    }


    /**
     * Uses the same keys as jsonDataForProductDetails, so consumers can read either result in the
     * same way.
     */
    public static JSONObject jsonDataForSkuDetails(Purchase purchase, SkuDetails skuDetails) {
        JSONObject purchaseData = new JSONObject();
        try {
            purchaseData.put("price_currency_code",skuDetails.getPriceCurrencyCode());
            purchaseData.put("title", skuDetails.getTitle());
            purchaseData.put("description", skuDetails.getDescription());
            purchaseData.put("price", skuDetails.getPrice());
            purchaseData.put("priceMicros", skuDetails.getPriceAmountMicros());
            purchaseData.put("purchaseData", purchase.getOriginalJson());
            purchaseData.put("data", purchase.getSignature());

        } catch (Exception e) {
            PluginUtil.recordException(e);
            Timber.e(e,"jsonData()");
        }
        return purchaseData;
    }

    /**
     * Builds a query for exactly one product, typed as a one-time in-app item.
     */
    public static QueryProductDetailsParams createQueryProductDetailsParams(String skuId) {
        List<QueryProductDetailsParams.Product> productList = Collections.singletonList(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(skuId)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();
        return  params;
    }

    /**
     * Gives the same single one-time product query in the older SkuDetails API.
     */
    public static SkuDetailsParams createSkuDetailsParams(String skuId){
    SkuDetailsParams params = SkuDetailsParams.newBuilder()
            .setSkusList(Arrays.asList(skuId))
            .setType(BillingClient.SkuType.INAPP)
            .build();
        return  params;
    }

    /**
     * Returns true only when the admin flag is off and the billing client answers OK to the
     * feature check. The check runs even when the flag is set.
     */
    public static boolean isFeatureProductDetailsSupported(BillingClient billingClient, boolean isLegacyGoogleBillingEnabled) {

        BillingResult billingResult = billingClient.isFeatureSupported("fff");
        if(isLegacyGoogleBillingEnabled)
        {
            PluginUtil.log("Legacy Google Billing enabled from Admin option");
            return false;
        }
        else
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }
}
