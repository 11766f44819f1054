/*
 * Drives the Facebook plugin on a logged-in Main through engine-style actions and functions. Each
 * test checks both the strings answered to the script side and the calls recorded by the SDK
 * classes. Action answers read "status data", where 1 is success, 2 is failure and 4 is an unknown
 * command. AccessToken and the deferred app link are static and shared by all tests, so the hooks
 * below reset them to keep one test's token or link out of the next.
 */
package com.taldevik.acecasino;

import android.net.Uri;
import android.provider.Settings;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.applinks.AppLinkData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.Calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class FacebookPluginTest extends MainTestBase
{
    @Before public void noToken() {
        AccessToken.setCurrentAccessToken(null);
        AppLinkData.setDeferredAppLinkForTest(null);
    }

    @After public void noLink() {
        AppLinkData.setDeferredAppLinkForTest(null);
    }

    @Test
    public void loginInitialisesSdkAndForwardsDeferredLink() throws Exception {
        // These login extras make the server's login answer carry a withdrawn-consent flag; the
        // setLimitEventAndDataUsage true assertion below checks its effect on the SDK.
        server.setLoginExtras(new JSONObject().put("gdprWithdrawn", true));
        // The link has to be set before startLoggedIn, because it is read and forwarded while Main
        // starts.
        AppLinkData.setDeferredAppLinkForTest(Uri.parse("acecasino://promo?id=7"));
        startLoggedIn();
        assertTrue(engineGot("performAction FBDeferredDeepLink acecasino://promo?id=7"));
        // contains checks presence only, so the order of these SDK calls is not pinned.
        assertTrue(Calls.all().contains("FacebookSdk.setApplicationId 0"));
        assertTrue(Calls.all().contains("FacebookSdk.setLimitEventAndDataUsage true"));
        assertTrue(Calls.all().contains("FacebookSdk.sdkInitialize"));
    }

    @Test
    public void loginMakesTokenThatFunctionsReportAndLogoutClears() throws Exception {
        startLoggedIn();
        // noToken left no deferred link, so no FBDeferredDeepLink action may reach the engine.
        for (String call : engineCalls()) assertFalse("no deferred link: " + call, call.startsWith("performAction FBDeferredDeepLink"));
        assertEquals("null token before login", null, function("Facebook", "getCurrentAccessToken", "{}"));

        assertEquals("1 {\"resultCode\":\"success\"}", action("Facebook", "login", "[\"email\",\"public_profile\"]"));
        assertTrue(sdkGot("LoginManager.logInWithReadPermissions [email, public_profile]"));
        JSONObject token = new JSONObject(function("Facebook", "getCurrentAccessToken", "{}"));
        AccessToken current = AccessToken.getCurrentAccessToken();
        assertEquals(current.getToken(), token.getString("tokenString"));
        assertEquals(current.getUserId(), token.getString("userID"));
        assertEquals("0", token.getString("appID"));
        assertEquals("[\"email\",\"public_profile\"]", token.getJSONArray("permissions").toString());
        assertEquals(0, token.getJSONArray("declinedPermissions").length());
        // Both dates are whole seconds taken from the token's millisecond Date by integer
        // division, e.g. 5999 ms becomes "5".
        assertEquals(Long.toString(current.getExpires().getTime() / 1000), token.getString("expirationDate"));
        assertEquals(Long.toString(current.getLastRefresh().getTime() / 1000), token.getString("refreshDate"));

        // logout is a function with no return value, so it answers null, and the token it clears
        // makes the next getCurrentAccessToken null too.
        assertNull(function("Facebook", "logout", "{}"));
        assertTrue(sdkGot("LoginManager.logOut"));
        assertNull(function("Facebook", "getCurrentAccessToken", "{}"));
    }

    @Test
    public void cancelledAndFailedLoginsAndUnknownCommands() throws Exception {
        startLoggedIn();
        // The cancel applies only to the next result, so the failure set up after it is handled
        // separately.
        CallbackManager.cancelNextResultForTest();
        assertEquals("1 {\"resultCode\":\"cancelled\"}", action("Facebook", "login", "[\"email\"]"));
        CallbackManager.failNextResultForTest("login broke");
        String failed = action("Facebook", "login", "[\"email\"]");
        // A failed login answers status 2; substring(2) drops "2 " to leave a JSON object whose
        // error text carries the SDK's message.
        assertTrue(failed, failed.startsWith("2 "));
        assertTrue(failed, new JSONObject(failed.substring(2)).getString("error").contains("login broke"));
        assertNull(function("Facebook", "getCurrentAccessToken", "{}"));

        // An unknown action answers status 4 with its own name as a JSON string, while an unknown
        // function answers null.
        assertEquals("4 \"nope\"", action("Facebook", "nope", "[]"));
        assertNull(function("Facebook", "nope", "{}"));
    }

    @Test
    public void gameInviteRequestAnswersItsRequestAndCancel() throws Exception {
        startLoggedIn();
        String sent = action("Facebook", "showGameInviteRequest",
                "[{\"message\":\"Come play\",\"title\":\"Invite\",\"recipients\":[\"11\",\"12\"]}]");
        // The recorded show call lists every dialog field, with absent ones as empty strings or
        // null, as the cancelled case below shows.
        assertTrue(sdkGot("GameRequestDialog.show title=Invite message=Come play recipients=[11, 12] suggestions=null"));
        assertTrue(sent, sent.startsWith("1 "));
        JSONObject answer = new JSONObject(sent.substring(2));
        assertEquals("success", answer.getString("resultCode"));
        JSONObject results = answer.getJSONObject("results");
        // The request id comes from the SDK, so only its presence is checked.
        assertFalse(results.getString("requestID").isEmpty());
        assertEquals(new JSONArray("[\"11\",\"12\"]").toString(), results.getJSONArray("requestRecipients").toString());

        CallbackManager.cancelNextResultForTest();
        // An empty options object still opens the dialog, with empty title and message and no
        // recipients.
        assertEquals("1 {\"resultCode\":\"cancelled\"}", action("Facebook", "showGameInviteRequest", "[{}]"));
        assertTrue(sdkGot("GameRequestDialog.show title= message= recipients=null suggestions=null"));
    }

    @Test
    public void getLinksAnswersTheAndroidId() throws Exception {
        startLoggedIn();
        // getLinks reads ANDROID_ID at call time, so writing it after login is enough.
        Settings.Secure.putString(main.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("{\"androidID\":\"a1b2c3\"}", function("Facebook", "getLinks", "{}"));
    }
}
