/*
 * Bridges the Facebook SDK to the Cobra plugin layer for the Main activity. onLogin configures and
 * initializes the SDK, creates the shared CallbackManager and forwards any deferred app link to
 * Main as an action. execute starts the asynchronous login and game request flows. Their outcomes
 * come back through that CallbackManager once onActivityResult forwards the activity result, and
 * are reported on the caller's CallbackContext. executeFunction answers synchronously with JSON
 * text or null, and the static helpers build single-key result objects and turn JSON arrays into
 * string lists.
 */
package com.taldevik.acecasino;

import android.content.Intent;
import android.provider.Settings;

import com.telvator.cobra.CallbackContext;
import com.telvator.cobra.NativePlugin;
import com.telvator.cobra.PluginResult;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookPlugin extends NativePlugin {
  public static final String TAG = "Facebook";

  /**
   * Created in onLogin. The login and game request callbacks are registered on it and it receives
   * activity results, so those flows report back only after onLogin has run.
   */
  private CallbackManager mCallbackManager = null;

  FacebookPlugin(Main activity) {
    super(activity);
  }

  @Override
  public void onLogin(JSONObject data) {
    // The app id and the data-usage limit are set before sdkInitialize is called. A gdprWithdrawn
    // of true limits event and data usage, and a missing key reads as false.
    FacebookSdk.setApplicationId(activity.getResources().getString(R.string.facebook_app_id));
    FacebookSdk.setLimitEventAndDataUsage(activity, data.optBoolean("gdprWithdrawn"));
    FacebookSdk.sdkInitialize(activity.getApplicationContext());
    AppEventsLogger.activateApp(CasinoApplication.getApplication());

    mCallbackManager = CallbackManager.Factory.create();

    // The handler runs once the fetch completes. With no deferred link it gets null and nothing is
    // dispatched; otherwise Main receives the target URI under the "FBDeferredDeepLink" action.
    AppLinkData.fetchDeferredAppLinkData(activity,
            new AppLinkData.CompletionHandler() {
              @Override
              public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                if (appLinkData != null) {
                  ((Main) activity).performAction("FBDeferredDeepLink", appLinkData.getTargetUri());
                }
              }
            }
    );
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Results that arrive before onLogin has created the manager are dropped.
    if (mCallbackManager != null) {
      mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void execute(String action, Object data, final CallbackContext callbackContext) throws JSONException {
    switch (action) {
      case "login":
        // The data text is a JSON array of read permission names, for example ["email"], which is
        // converted to a list and passed to logInWithReadPermissions.
        JSONArray arr = new JSONArray(data.toString());

        // Register callback for login events
        LoginManager.getInstance().registerCallback(mCallbackManager,
            new FacebookCallback<LoginResult>() {
              @Override
              public void onSuccess(LoginResult loginResult) {
                // Success and cancel both use OK status and differ only by resultCode. Only an SDK
                // error uses ERROR, with the exception text under "error".
                JSONObject results = createBasicResultObject("resultCode", "success");
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, results));
              }

              @Override
              public void onCancel() {
                JSONObject results = createBasicResultObject("resultCode", "cancelled");
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, results));
              }

              @Override
              public void onError(FacebookException e) {
                JSONObject results = createBasicResultObject("error", e.toString());
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, results));
              }
            });

        // Build permissions list & login
        LoginManager.getInstance().logInWithReadPermissions(activity, jsonArrayToList(arr));
        break;
      case "showGameInviteRequest":
        // Options sit in the first element of the data array. Message and title default to empty
        // strings, and an absent recipients or recipientSuggestions array becomes a null list.
        JSONObject opts = new JSONArray(data.toString()).getJSONObject(0);
        GameRequestDialog requestDialog = new GameRequestDialog(activity);
        requestDialog.registerCallback(mCallbackManager, new FacebookCallback<GameRequestDialog.Result>() {
          @Override
          public void onSuccess(GameRequestDialog.Result result) {
            JSONObject results = createBasicResultObject("resultCode", "success");
            // If building the nested results fails, the exception is printed and the caller still
            // gets OK with only resultCode "success".
            try {
              JSONObject subResults = new JSONObject();
              subResults.put("requestID", result.getRequestId())
                      .put("requestRecipients", new JSONArray(result.getRequestRecipients()));

              results.put("results", subResults);
            } catch (JSONException e) {
              e.printStackTrace();
            }

            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, results));
          }

          @Override
          public void onCancel() {
            JSONObject results = createBasicResultObject("resultCode", "cancelled");
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, results));
          }

          @Override
          public void onError(FacebookException e) {
            JSONObject results = createBasicResultObject("error", e.toString());
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, results));
          }
        });

        GameRequestContent content = new GameRequestContent.Builder()
                .setMessage(opts.optString("message"))
                .setTitle(opts.optString("title"))
                .setRecipients(jsonArrayToList(opts.optJSONArray("recipients")))
                .setSuggestions(jsonArrayToList(opts.optJSONArray("recipientSuggestions")))
                .build();

        // When the dialog can't show this content, the error is sent at once and no dialog
        // callback will fire.
        if (requestDialog.canShow(content)) {
          requestDialog.show(content);
        } else {
          JSONObject results = createBasicResultObject("error", "cannot show app dialog");
          callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, results));
        }

        break;
      default:
        // Unknown actions answer with ERROR_INVALID_COMMAND carrying the action name.
        callbackContext.sendPluginResult(PluginResult.Status.ERROR_INVALID_COMMAND, action);
        break;
    }
  }

  @Override
  public String executeFunction(String action, Object data) throws JSONException {
    switch (action) {
      case "getLinks":
        JSONObject results = new JSONObject();

        // Only the device's ANDROID_ID is returned, as an object with the single key "androidID".
        String androidID = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);

        results.put("androidID", androidID);

        return results.toString();
      case "getCurrentAccessToken":
        // With no current token the function returns null rather than an empty object.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        // FB access token as a JSON string
        String token = null;

        if (accessToken != null) {
          JSONObject json = new JSONObject();

          JSONArray permissions = new JSONArray(accessToken.getPermissions());
          JSONArray declinedPermissions = new JSONArray(accessToken.getDeclinedPermissions());

          // Both dates are whole seconds since the epoch, sent as strings; integer division drops
          // the milliseconds, so 5999 ms becomes "5". Permission sets become JSON arrays.
          json
                  .put("userID", accessToken.getUserId())
                  .put("tokenString", accessToken.getToken())
                  .put("refreshDate", Long.toString(accessToken.getLastRefresh().getTime() / 1000))
                  .put("expirationDate", Long.toString(accessToken.getExpires().getTime() / 1000))
                  .put("permissions", permissions)
                  .put("declinedPermissions", declinedPermissions)
                  .put("appID", accessToken.getApplicationId());

          token = json.toString();
        }

        return token;
      case "logout":
        // Logs out the shared LoginManager and returns null, the same as unknown actions.
        LoginManager.getInstance().logOut();
        return null;
      default:
        return null;
    }
  }

  /************************************
   * Static Helpers
   ************************************/

  private static JSONObject createBasicResultObject(String key, String value) {
    // If put fails, the exception is printed and the empty object is returned, so callers always
    // get a non-null object.
    JSONObject ret = new JSONObject();
    try {
      ret.put(key, value);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return ret;
  }

  private static List<String> jsonArrayToList(JSONArray array) {
    // A null array maps to null, which the game request builder receives for absent recipient
    // lists.
    if (array == null) {
      return null;
    }

    List<String> ret = new ArrayList<>();

    // If an element can't be read as a string, the exception is printed and the elements gathered
    // before it are returned.
    try {
      for (int i = 0; i < array.length(); i++) {
        ret.add(array.getString(i));
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return ret;
  }
}
