/*
 * Defines the contract for a store-specific purchase backend driven from a Cocos2d-x activity.
 * Purchase, consume and restore requests each report back through a callback with a JSON string, a
 * numeric code and one extra string.
 */
package com.taldevik.acecasino.purchasing;

import android.content.Intent;

import org.cocos2dx.lib.Cocos2dxActivity;

public interface InAppPurchaseManager
{
    //-----------------INTERFACES----------------//
    public interface MultiPurchaseCallback
    {
        void onMultiPurchaseResult(String json, int type, String status);
    }
    public interface PurchaseCallback
    {
        void onPurchaseResult(String purchaseJson, int resultCode, String purchaseSku);
    }
    public void init(Cocos2dxActivity cocos2dxActivity);
    public boolean requestPurchase(String sku, String developerPayload, PurchaseCallback callback);
    public boolean consumePurchase(String sku, PurchaseCallback callback);
    public void checkPurchases(MultiPurchaseCallback callback);
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data);
    public void restart();
    public void destroy();
}
