/*
 * Carries JavaScript purchase requests from Cordova's execute dispatch to Amazon in-app
 * purchasing. makePurchase creates and initializes the purchase manager the first time it is
 * needed. The manager's callback later sends the receipt to the page as an unconsumed purchase,
 * not through the Cordova callback. The page then hands receipts back through the consume actions,
 * which report each purchase to Amazon as fulfilled using the receipt's token.
 */
package com.taldevik.acecasino.plugins;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.RequestId;
import com.taldevik.acecasino.DbgUtils;
import com.taldevik.acecasino.Main;
import com.taldevik.acecasino.purchasing.AmazonInAppPurchaseManager;
import com.taldevik.acecasino.purchasing.InAppPurchaseManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AmazonPurchasePlugin extends CordovaPlugin {

    /**
     * Created by the first makePurchase and reused after that.
     */
    private AmazonInAppPurchaseManager mPurchaseManager;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean isActionValid = true;
        PluginResult.Status status = PluginResult.Status.OK;

        DbgUtils.logf("AmazonPurchasePlugin.execute(action=%s, args=%s)", action, args.toString());

        // "setup" needs no work but is still answered with OK below.
        if (action.equals("setup")) {
        }
        else if (action.equals("makePurchase")) {
            if (mPurchaseManager == null) {
                mPurchaseManager = new AmazonInAppPurchaseManager();
                mPurchaseManager.init(cordova.getActivity());
            }

            String productId = args.getString(0);

            // On success the call is answered with NO_RESULT; the receipt reaches JavaScript later
            // through PurchaseCallbackImpl.
            if ( mPurchaseManager.requestPurchase(productId, null, new PurchaseCallbackImpl()) ) {
                status = PluginResult.Status.NO_RESULT;
            }
            else {
                callbackContext.error("There was a problem connecting to the Amazon SDK.");
            }
        }
        else if (action.equals("consumePurchase")) {
            // The argument arrives as JSON text, not an object, so it is parsed here.
            String arg0 = args.getString(0);
            JSONObject obj = new JSONObject(arg0);
            consumePurchase(obj);
        }
        else if (action.equals("consumePurchases")) {
            String arg0 = args.getString(0);
            JSONArray arr = new JSONArray(arg0);

            int len = arr.length();
            for (int ii = 0; ii < len; ++ii) {
                JSONObject obj = arr.getJSONObject(ii);
                // Only receipts marked both successful and credited are fulfilled. An entry with
                // success true but no purchaseCredited is skipped, because optBoolean defaults to
                // false.
                if (obj.optBoolean("success", false) &&
                    obj.optBoolean("purchaseCredited", false) ) {
                    consumePurchase(obj);
                }
            }
        }
        else {
            // Returning false lets Cordova report the action as unknown; no result is sent.
            isActionValid = false;
        }

        if(isActionValid) {
            PluginResult pr = new PluginResult(status);
            callbackContext.sendPluginResult(pr);
        }

        return isActionValid;
    }

    private void trySendPending() {
        // Asks Amazon for purchase updates with the reset flag set; only the returned request id
        // is used, for logging.
        RequestId requestId = PurchasingService.getPurchaseUpdates(true);
        DbgUtils.logf("<eeh>trySendPending(): PurchasingService.getPurchaseUpdates=>%s", requestId.toString());
    }

    private void consumePurchase(JSONObject obj) {
        DbgUtils.logf("consumePurchase(): obj: %s", obj.toString());
        // optString returns an empty string when "token" is absent, and the length check catches
        // that.
        String receiptId = obj.optString("token");
        if (receiptId != null && receiptId.length() > 0) {
            PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED);
        }
        else {
            DbgUtils.logf("consumePurchase(): empty receiptId");
        }
    }

    private class PurchaseCallbackImpl implements InAppPurchaseManager.PurchaseCallback {

        @Override
        public void onPurchaseResult(String jsonReceipt, int billingResult, String signature) {
            DbgUtils.logf("%s.onPurchaseResult(%s)", this.getClass().getName(), jsonReceipt);

            try {
                JSONObject receipt = new JSONObject(jsonReceipt);
                JSONArray jsonReceipts = new JSONArray();
                jsonReceipts.put(receipt);

                // The receipt is placed in a one-element array and written into the script text,
                // so the call reads reportUnconsumed([{...receipt...}]).
                Main.callJS(String.format("AmazonInAppPurchase.reportUnconsumed(%s)", jsonReceipts.toString()));
            }
            catch(JSONException jse) {
                // If the receipt is not valid JSON it is only logged, and JavaScript is not
                // called.
                DbgUtils.loge(jse);
            }
        }
    }

}
