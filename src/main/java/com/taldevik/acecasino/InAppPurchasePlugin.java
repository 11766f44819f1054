/*
 * Connects in-app purchase requests from the Cobra layer to an InAppPurchaseManager, here the
 * Google implementation. The manager is created in onCreate with the legacy billing flag from the
 * constructor, receives activity results and is destroyed with the plugin. Each execute call wraps
 * its CallbackContext in a PurchaseCallbackHandler, which turns the manager's status codes into OK
 * or ERROR plugin results. Purchase error details are posted to a server on a background thread.
 */
package com.taldevik.acecasino;

import android.content.Intent;
import android.util.Base64;

import com.telvator.cobra.CallbackContext;
import com.telvator.cobra.NativePlugin;
import com.telvator.cobra.PluginResult;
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
import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class InAppPurchasePlugin extends NativePlugin {

  public static final String TAG = "Purchasing";

  /**
   * Status codes compared against the manager's results. Only PURCHASE_SUCCESS maps to an OK
   * result; failed and canceled both map to ERROR.
   */
  public static final int PURCHASE_SUCCESS = 0;
  public static final int PURCHASE_FAILED = 1;
  public static final int PURCHASE_CANCELED = 2;

  private InAppPurchaseManager mPurchaseManager;
  private boolean isLegacyBillingEnabled;

  /**
   * Serves both single and multiple purchase callbacks, and reports each of them on the one
   * CallbackContext it was built with.
   */
  private static class PurchaseCallbackHandler implements InAppPurchaseManager.PurchaseCallback, InAppPurchaseManager.MultiPurchaseCallback {
    private CallbackContext mCallbackContext;

    public PurchaseCallbackHandler(CallbackContext ctx) {
      mCallbackContext = ctx;
    }

    @Override
    public void onPurchaseResult(String productId, int result, String message) {
      PluginResult pluginResult;

      // productId carries JSON object text, which gets "purchaseStatus" added, plus "data" on
      // success or "error" otherwise when a message is present. If the text can't be parsed or a
      // put fails, ERROR is sent with the exception's message.
      try {
        JSONObject resultObj = new JSONObject(productId);
        resultObj.put("purchaseStatus", result);

        Timber.d("onPurchaseResult " + productId);

        if (result == PURCHASE_SUCCESS) {
          if (message != null) {
            resultObj.put("data", message);
          }

          pluginResult = new PluginResult(PluginResult.Status.OK, resultObj);
        } else {
          if (message != null) {
            resultObj.put("error", message);
          }

          pluginResult = new PluginResult(PluginResult.Status.ERROR, resultObj);
        }
      } catch (Exception x) {
        Timber.e(x, "onPurchaseResult() " + x);
        pluginResult = new PluginResult(PluginResult.Status.ERROR, x.getMessage());
      }

      mCallbackContext.sendPluginResult(pluginResult);
    }

    @Override
    public void onMultiPurchaseResult(String allProductIds, int allUnlockStatus, String errString) {
      PluginResult pluginResult;
      // Any non-success status sends errString. On success, allProductIds must be JSON array text,
      // or the parse error is sent instead.
      if (allUnlockStatus != PURCHASE_SUCCESS) {
        pluginResult = new PluginResult(PluginResult.Status.ERROR, errString);
      } else {
        try {
          JSONArray resultObj = new JSONArray(allProductIds);
          pluginResult = new PluginResult(PluginResult.Status.OK, resultObj);
        } catch (JSONException e) {
          pluginResult = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
        }
      }

      mCallbackContext.sendPluginResult(pluginResult);
    }
  }

  public void restart() {
    if (mPurchaseManager != null) {
      mPurchaseManager.restart();
    }
  }

  InAppPurchasePlugin(Main context, boolean bLegacyEnabled) {
    super(context);
    isLegacyBillingEnabled = bLegacyEnabled;
  }

  @Override
  public void onCreate() {
    // The legacy flag stored by the constructor selects the billing mode; restart, destroy and
    // activity results all act on this same instance.
    mPurchaseManager = new GoogleInAppPurchaseManager(isLegacyBillingEnabled);
    mPurchaseManager.init((Cocos2dxActivity) activity);
  }

  @Override
  public void onDestroy() {
    if (mPurchaseManager != null) {
      mPurchaseManager.destroy();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (mPurchaseManager != null) {
      mPurchaseManager.handleActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * Main entry point for customized plugin commands.
   *
   * @param action The action string.
   * @param data Cobra data object.
   * @param callbackContext The callback context provided by Cobra.
   * @throws JSONException expected on serialization issues.
   */
  @Override
  public void execute(String action, Object data, final CallbackContext callbackContext) throws JSONException {
    // data must be a JSONArray. execute also relies on onCreate having created the manager, since
    // it calls it without a null check.
    JSONArray args = (JSONArray) data;

    if (action.equals("requestPurchase")) {
      // Arguments 0 and 1 go to the manager as strings. A false return sends error at once;
      // otherwise the handler reports later.
      boolean bResult = mPurchaseManager.requestPurchase(
        args.getString(0),
        args.getString(1),
        new PurchaseCallbackHandler(callbackContext)
      );

      if (!bResult) {
        callbackContext.error();
      }
    } else if (action.equals("consumePurchase")) {
      mPurchaseManager.consumePurchase(
        args.getString(0),
        new PurchaseCallbackHandler(callbackContext)
      );
    } else if (action.equals("checkPurchases")) {
      mPurchaseManager.checkPurchases(new PurchaseCallbackHandler(callbackContext));
    } else if (action.equals("onPurchaseError")) {
      // The first argument is appended to the URL and the second is the text to send.
      sendDebugInfo(args.getString(0), args.getString(1));
    } else {
      callbackContext.sendPluginResult(PluginResult.Status.ERROR_INVALID_COMMAND, action);
    }
  }

  private void sendDebugInfo(String comboID, final String info) {
    final String baseUrl = "https://casino.example/android_market/collectDebugInfo/";
    final String url = baseUrl + comboID;

    // Runs on its own thread and posts the text as form field "data", Base64 encoded from the
    // platform default charset; for example "ab" becomes "YWI=" plus a newline, since DEFAULT adds
    // line breaks. The response is ignored and any failure is only printed.
    new Thread(new Runnable() {
      @Override
      public void run() {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(url);
        try {
          List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
          nameValuePairs.add(new BasicNameValuePair("data", Base64.encodeToString(info.getBytes(), Base64.DEFAULT)));
          httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
          httpclient.execute(httppost);
        } catch (Exception e) {
          e.printStackTrace(); // don't do anything
        }
      }
    }).start();
  }
}
