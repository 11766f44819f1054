/*
 * Connects store purchases from the script layer to a purchase manager chosen at creation.
 * onCreate picks the Google or Amazon manager from the cocos store flags and initializes it, and
 * the lifecycle hooks forward to it when one exists. execute maps four commands onto the manager
 * or a debug upload. Callbacks are wrapped in PurchaseCallbackHandler so asynchronous outcomes
 * return as OK or ERROR plugin results.
 */
package com.taldevik.acecasino.plugins;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.telvator.cocos.lib.DbgUtils;
import com.telvator.cocos.lib.plugin.CallbackContext;
import com.telvator.cocos.lib.plugin.NativePlugin;
import com.telvator.cocos.lib.plugin.PluginResult;
import com.taldevik.acecasino.purchasing.AmazonInAppPurchaseManager;
import com.taldevik.acecasino.purchasing.GoogleInAppPurchaseManager;
import com.taldevik.acecasino.purchasing.InAppPurchaseManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InAppPurchasePlugin extends NativePlugin {

    public static final String TAG = "Purchasing";
    /**
     * Status codes shared with the purchase managers. Only PURCHASE_SUCCESS is tested here; any
     * other value is sent as an error.
     */
    public static final int PURCHASE_SUCCESS = 0;
    public static final int PURCHASE_FAILED = 1;
    public static final int PURCHASE_CANCELED = 2;

    /**
     * Stays null when neither store flag holds. onDestroy and onActivityResult check for this, but
     * execute calls the manager directly.
     */
    private InAppPurchaseManager mPurchaseManager;

    @Override
    public void onCreate(Activity activity) {
        // Google is checked first, so it wins if both flags are true.
        if (cocos.forGoogleMarket()) {
            mPurchaseManager = new GoogleInAppPurchaseManager();
        } else if (cocos.forAmazonMarket()) {
            mPurchaseManager = new AmazonInAppPurchaseManager();
        }

        if (mPurchaseManager != null) {
            mPurchaseManager.init(activity);
        } else {
            DbgUtils.logf("Failed to initialize purchasing manager!");
        }
    }

    @Override
    public void onDestroy(Activity activity) {
        if (mPurchaseManager != null) {
            mPurchaseManager.destroy();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(mPurchaseManager != null) {
            mPurchaseManager.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void execute(final String command, final Object argsJSON, final CallbackContext callbackContext) throws JSONException {
        // The bridge passes arguments as Object. The cast throws ClassCastException if they are
        // not a JSONArray.
        final JSONArray args = (JSONArray)argsJSON;
    	DbgUtils.logf("InAppPurchasePlugin.execute(command=%s, args=%s)", command, args.toString());

        if (command.equals("requestPurchase")) {
            // A false return means the request did not start, so the callback gets an immediate
            // error. Otherwise PurchaseCallbackHandler answers later.
            if (!mPurchaseManager.requestPurchase(
                    args.getString(0), args.getString(1),
                    new PurchaseCallbackHandler(callbackContext))) {
                callbackContext.error();
            }
        } else if (command.equals("consumePurchase")) {
            // No callback result is sent for this command.
            mPurchaseManager.consumePurchase(args.getString(0));
        } else if (command.equals("checkPurchases")) {
            mPurchaseManager.checkPurchases(new PurchaseCallbackHandler(callbackContext));
        } else if (command.equals("onPurchaseError")) {
            // The first argument is appended to the upload URL, and the second becomes the
            // payload.
            sendDebugInfo(args.getString(0), args.getString(1));
        } else {
            // Unknown commands get ERROR_INVALID_COMMAND, carrying the command name.
            callbackContext.sendPluginResult(PluginResult.Status.ERROR_INVALID_COMMAND, command);
        }
    }

    private void sendDebugInfo(String comboID, final String info) {
        final String baseUrl = "https://casino.example/android_market/collectDebugInfo/";
        final String url = baseUrl + comboID;

        // Each call starts a new thread for the POST, so execute does not block; the response is
        // never read.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(url);
                try {
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                    // DEFAULT Base64 wraps lines every 76 characters. The encoded text is then
                    // form-URL-encoded as the single field "data".
                    nameValuePairs.add(new BasicNameValuePair("data", Base64.encodeToString(info.getBytes(), Base64.DEFAULT)));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    httpclient.execute(httppost);
                } catch (Exception e) {
                    e.printStackTrace(); // don't do anything
                }
            }
        }).start();
    }

    /**
     * One wrapper serves both single purchases and the purchase check. Each instance reports only
     * to the callback context it was built with.
     */
    private static class PurchaseCallbackHandler implements InAppPurchaseManager.PurchaseCallback,
            InAppPurchaseManager.MultiPurchaseCallback {
        private CallbackContext mCallbackContext;

        public PurchaseCallbackHandler(CallbackContext callbackContext) {
            mCallbackContext = callbackContext;
        }

        @Override
        public void onPurchaseResult(String purchase, int status, String message) {
            DbgUtils.logf("InAppPurchasePlugin.onPurchaseResult(%s, %d, %s)", purchase, status, message);
            JSONObject jsObj = new JSONObject();
            PluginResult pluginResult = null;
            try {
                jsObj.put("purchaseData", purchase);
                jsObj.put("purchaseStatus", status);

                // On success the message goes under "data"; on failure it goes under "error". A
                // null message leaves the key out, so status 2 with message "x" yields an ERROR
                // result carrying purchaseData, purchaseStatus 2 and error "x".
                if (status == PURCHASE_SUCCESS) {
                    if (message != null) {
                        jsObj.put("data", message);
                    }
                    DbgUtils.logf("InAppPurchasePlugin.onPurchaseResult(): returning %s to js world", jsObj.toString());
                    pluginResult = new PluginResult(PluginResult.Status.OK, jsObj);
                } else {
                    if (message != null) {
                        jsObj.put("error", message);
                    }
                    pluginResult = new PluginResult(PluginResult.Status.ERROR, jsObj);
                }
            } catch (JSONException e) {
                DbgUtils.loge(e);
                // A JSON failure replaces the object with an error that carries only the exception
                // message.
                pluginResult = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
            } catch (Exception e) {
                DbgUtils.loge(e);
                pluginResult = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
            }
            DbgUtils.logf("calling %s.sendPluginResult(%s)", mCallbackContext.getClass().getName(), pluginResult.toString());
            mCallbackContext.sendPluginResult(pluginResult);
        }

        @Override
        public void onMultiPurchaseResult(String purchases, int status, String message) {
            PluginResult pluginResult = null;
            // On failure the message is passed through as is, even when null. On success purchases
            // must be a JSON array string: "[]" gives an empty OK array, and unparsable text
            // becomes an error.
            if (status != PURCHASE_SUCCESS) {
                pluginResult = new PluginResult(PluginResult.Status.ERROR, message);
            } else {
                try {
                    JSONArray jsArray = new JSONArray(purchases);
                    pluginResult = new PluginResult(PluginResult.Status.OK, jsArray);
                } catch (JSONException e) {
                    pluginResult = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
                }
            }
            mCallbackContext.sendPluginResult(pluginResult);
        }
    }
}
