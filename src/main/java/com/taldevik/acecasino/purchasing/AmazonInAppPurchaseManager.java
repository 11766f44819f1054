/*
 * Adapts the Amazon in-app purchasing service to InAppPurchaseManager for a Cocos2d-x activity.
 * init must run first: it creates the listener and registers it with PurchasingService.
 * requestPurchase and checkPurchases then send a request and store the caller's callback under the
 * returned RequestId. The listener's response methods look the callback up by that id, build JSON
 * from the receipts and invoke it. Consumption is reported to the service as fulfillment and
 * answered at once, activity results are not handled, and restart and destroy do nothing.
 */
package com.taldevik.acecasino.purchasing;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;
import com.telvator.cobra.PluginUtil;

import java.util.HashMap;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AmazonInAppPurchaseManager implements InAppPurchaseManager
{
    /**
     * Set only in init, so every other method here depends on init having been called first.
     */
    private AmazonPurchaseListener mPurchaseListener;
    @Override
    public void init(Cocos2dxActivity cocos2dxActivity) {
        mPurchaseListener = new AmazonPurchaseListener(cocos2dxActivity);
        PurchasingService.registerListener(cocos2dxActivity, mPurchaseListener);
    }

    @Override
    public boolean requestPurchase(String sku, String developerPayload, PurchaseCallback callback)
    {
        // The purchase completes asynchronously; its result comes later through onPurchaseResponse
        // with this same RequestId, so true here only means the request was sent.
        RequestId purchaseRequest = PurchasingService.purchase(sku);
        mPurchaseListener.putCallback(purchaseRequest, callback);
        return true;
    }

    @Override
    public boolean consumePurchase(String sku, PurchaseCallback callback)
    {
        //Amazon auto-consume
        PurchasingService.notifyFulfillment(sku, FulfillmentResult.FULFILLED);
        // The callback runs synchronously with an empty JSON object and resultCode 0, and the sku
        // is passed as the third argument.
        callback.onPurchaseResult("{}", 0, sku);
        return true;
    }

    @Override
    public void checkPurchases(MultiPurchaseCallback callback)
    {
        // Passing true asks for the full purchase history rather than only the changes since the
        // previous request; the answer arrives in onPurchaseUpdatesResponse.
        RequestId purshaseRequest = PurchasingService.getPurchaseUpdates(true);
        mPurchaseListener.putCallback(purshaseRequest, callback);
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // False tells the caller that this manager did not handle the activity result.
        return false;
    }

    @Override
    public void restart() {

    }

    @Override
    public void destroy() {

    }

    private class AmazonPurchaseListener implements PurchasingListener
    {
        private String mPackageName;
        private String mVersionName;

        /**
         * Both maps are created lazily by putCallback, and each entry is removed once its response
         * has been delivered.
         */
        private HashMap<RequestId, PurchaseCallback> mPCallbacks;
        private HashMap<RequestId, MultiPurchaseCallback> mMPCallbacks;

        /**
         * The package version is read once here and falls back to "unknown" when the package
         * lookup fails.
         */
        public AmazonPurchaseListener(Activity context)
        {
            super();
            mPackageName = context.getPackageName();
            try {
                PackageManager packageManager = context.getPackageManager();

                PackageInfo info = packageManager.getPackageInfo(mPackageName, 0);
                mVersionName = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                PluginUtil.recordException(e);
                mVersionName = "unknown";
            }
        }

        @Override
        public void onProductDataResponse(ProductDataResponse productDataResponse) {}

        @Override
        public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse)
        {
            // Each receipt becomes an item whose purchaseData is the receipt JSON serialized to a
            // string, with purchaseStatus 0.
            RequestId requestId = purchaseUpdatesResponse.getRequestId();
            List<Receipt> allPurchases = purchaseUpdatesResponse.getReceipts();
            JSONArray allPurchaseDatas = new JSONArray();
            purchaseUpdatesResponse.getUserData().getUserId();
            for(Receipt purchase : allPurchases)
            {
                try
                {
                    JSONObject purchaseData = new JSONObject()
                            .put("requestId", requestId)
                            .put("userId", purchaseUpdatesResponse.getUserData().getUserId());
                    loadFromReceipt(purchaseData, purchase);
                    JSONObject purchaseItem = new JSONObject();
                    purchaseItem.put("purchaseData", purchaseData.toString());
                    purchaseItem.put("purchaseStatus", 0);
                    allPurchaseDatas.put(purchaseItem);

                } catch (JSONException e)
                {
                    // One JSON failure discards the whole list, so the callback receives "[]"
                    // instead of a partial list.
                    allPurchaseDatas = null;
                    PluginUtil.recordException(e);
                    break;
                }
            }
            // The type argument is 0 whether or not the list was discarded, and the status
            // argument is null.
            mMPCallbacks.get(requestId).onMultiPurchaseResult(((allPurchaseDatas == null)?"[]":allPurchaseDatas.toString()), 0, null);
            mMPCallbacks.remove(requestId);
        }

        @Override
        public void onPurchaseResponse(PurchaseResponse purchaseResponse)
        {
            PurchaseCallback callback = null;
            PurchaseResponse.RequestStatus status = null;
            try {
                RequestId requestId = purchaseResponse.getRequestId();
                // Removing the callback before processing means each request is delivered to it at
                // most once.
                callback = mPCallbacks.remove(requestId);
                status = purchaseResponse.getRequestStatus();
                // On success the result code is 0, purchaseData is a string holding the receipt
                // fields and the third argument is null. For any other status the code is 1 and
                // the third argument is the status text, for example INVALID_SKU gives "invalid
                // sku".
                if(status == PurchaseResponse.RequestStatus.SUCCESSFUL)
                {
                    JSONObject purchaseData = new JSONObject()
                            .put("requestId", purchaseResponse.getRequestId())
                            .put("userId", purchaseResponse.getUserData().getUserId());
                    loadFromReceipt(purchaseData, purchaseResponse.getReceipt());

                    JSONObject purchaseItem = new JSONObject();
                    purchaseItem.put("purchaseData", purchaseData.toString());

                    callback.onPurchaseResult(purchaseItem.toString(), 0, null);
                } else
                {
                    JSONObject purchaseData = new JSONObject()
                            .put("requestId", purchaseResponse.getRequestId());
                    JSONObject purchaseItem = new JSONObject();
                    // Unlike the success path, purchaseData here is a nested object holding only
                    // the requestId, not a string.
                    purchaseItem.put("purchaseData", purchaseData);
                    callback.onPurchaseResult(purchaseItem.toString(), 1, getStatusString(status));
                }
            } catch(Exception e)
            {
                // Any exception in the block ends up here; the caller gets result code 1 with an
                // empty purchaseData object and the status text for whatever status had been read
                // by then.
                PluginUtil.recordException(e);
                if(callback != null) {
                    JSONObject empty = new JSONObject();
                    JSONObject purchaseItem = new JSONObject();
                    try {
                        purchaseItem.put("purchaseData", empty);
                    } catch (JSONException e1) {
                        PluginUtil.recordException(e1);
                    }
                    callback.onPurchaseResult(purchaseItem.toString(), 1, getStatusString(status));
                }
            }
        }

        @Override
        public void onUserDataResponse(UserDataResponse userDataResponse) { }

        private void putCallback(RequestId request, PurchaseCallback callback)
        {
            if(mPCallbacks == null)
            {
                mPCallbacks = new HashMap<>();
            }
            mPCallbacks.put(request, callback);
        }

        private void putCallback(RequestId request, MultiPurchaseCallback callback)
        {
            if(mMPCallbacks == null)
            {
                mMPCallbacks = new HashMap<>();
            }
            mMPCallbacks.put(request, callback);
        }

        /**
         * Adds the receipt fields plus package name, version and a constant apiLevel of 3. The
         * purchase date is turned from milliseconds into whole seconds, so 1,500,999 ms becomes
         * 1500. A missing product type or date passes null, which makes JSONObject drop that key.
         */
        private void loadFromReceipt(JSONObject ind, Receipt purchase) throws JSONException
        {
            ind.put("sku", purchase.getSku());
            ind.put("token", purchase.getReceiptId());
            ind.put("itemType", (purchase.getProductType() != null)?purchase.getProductType().toString(): null);
            ind.put("purchaseTime", (purchase.getPurchaseDate() != null)?purchase.getPurchaseDate().getTime()/1000: null);

            ind.put("packageName", mPackageName);
            ind.put("packageVersion", mVersionName);
            ind.put("apiLevel", 3);
        }
    }
    /**
     * Turns the purchase status into the text given to callbacks; statuses not listed become
     * "unknown".
     */
    private String getStatusString(PurchaseResponse.RequestStatus status)
    {
        switch(status)
        {
            case SUCCESSFUL:
                return "success";
            case FAILED:
                return "failed";
            case INVALID_SKU:
                return "invalid sku";
            case ALREADY_PURCHASED:
                return "already purchased";
            case NOT_SUPPORTED:
                return "not supported";
            default:
                return "unknown";
        }
    }
}
