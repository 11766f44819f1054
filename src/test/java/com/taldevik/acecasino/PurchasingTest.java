/*
 * Drives the Purchasing plugin through script actions and checks its answers, which are shaped as
 * a number, a space and a JSON payload. The tests show three codes: 1 for success, 2 for a
 * failure, and 4 with the action name for an action the plugin does not know. setPurchaseForTest
 * primes the BillingClient so that the next billing flow completes with a purchase. Calls.take()
 * empties the SDK call record, so later Calls.all() checks only see calls made after that point. A
 * purchase is followed from the request, through checkPurchases, to consumePurchase. Legacy
 * billing, the not-ready dialog, debug-info posting and the Amazon manager are also covered.
 */
package com.taldevik.acecasino;

import android.app.Activity;
import android.app.AlertDialog;
import android.provider.Settings;
import android.util.Base64;
import android.widget.CheckBox;

import com.android.billingclient.api.BillingClient;
import com.taldevik.acecasino.purchasing.AmazonInAppPurchaseManager;
import com.telvator.cobra.PluginUtil;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxEngine;
import org.cocos2dx.lib.Cocos2dxScripts;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PurchasingTest extends MainTestBase
{
    /**
     * Plugin name passed to every action in this file.
     */
    private static final String PURCHASING = "Purchasing";

    @Test
    public void purchaseIsCreditedFoundByCheckAndConsumed() throws Exception {
        startLoggedIn();
        Calls.take();
        // Without this priming the flow reports a cancelled purchase, as
        // unpaidFlowAnswersCancelledAndOtherActionsAreInvalid shows.
        BillingClient.setPurchaseForTest("chips_499");
        JSONObject bought = ok(action(PURCHASING, "requestPurchase", "[\"chips_499\",\"payload-1\"]"));
        assertTrue(Calls.all().contains("BillingClient.queryProductDetailsAsync [chips_499 inapp]"));
        assertEquals(0, bought.getInt("purchaseStatus"));
        assertEquals("$4.99", bought.getString("price"));
        // priceMicros is the price times one million, so $4.99 becomes 4990000.
        assertEquals(4990000, bought.getLong("priceMicros"));
        assertFalse(bought.getString("data").isEmpty());
        // purchaseData is JSON text nested as a string inside the answer, so it has to be parsed a
        // second time.
        String token = new JSONObject(bought.getString("purchaseData")).getString("purchaseToken");
        assertEquals("chips_499", new JSONObject(bought.getString("purchaseData")).getString("productId"));

        // checkPurchases lists purchases that have not been consumed yet, and this one must be
        // among them.
        assertTrue(tokens(action(PURCHASING, "checkPurchases", "[]")).contains(token));
        assertEquals("1 {\"purchaseStatus\":0}", action(PURCHASING, "consumePurchase", "[\"" + token + "\"]"));
        assertTrue(Calls.all().contains("BillingClient.consumeAsync " + token));
        // Once consumed, the token is gone from checkPurchases.
        assertFalse(tokens(action(PURCHASING, "checkPurchases", "[]")).contains(token));
        // Consumed, the token is unknown.
        assertEquals("2 {\"purchaseStatus\":1,\"error\":\"consumePurchase(): token not found " + token + "\"}",
                action(PURCHASING, "consumePurchase", "[\"" + token + "\"]"));
    }

    @Test
    public void unpaidFlowAnswersCancelledAndOtherActionsAreInvalid() {
        startLoggedIn();
        Calls.take();
        // With no primed purchase, the launched flow ends with purchaseStatus 2 and an error that
        // names code 1 and a null purchase list.
        assertEquals("2 {\"purchaseStatus\":2,\"error\":\"onPurchaseUpdated error=purchase not made code=1 purchaseList is null\"}",
                action(PURCHASING, "requestPurchase", "[\"chips_99\",\"p\"]"));
        assertTrue(Calls.all().contains("BillingClient.launchBillingFlow chips_99"));
        // An unknown action answers code 4 with its own name quoted.
        assertEquals("4 \"refund\"", action(PURCHASING, "refund", "[]"));
    }

    @Test
    public void billingNotReadyAsksForGooglePlayLogin() {
        startLoggedIn();
        action("GooglePlayServices", "signIn", "[]");
        // Fetched by name so restart() can be called on it; after a restart the client is not
        // connected, so the next request fails as not ready.
        InAppPurchasePlugin purchasing = (InAppPurchasePlugin) PluginUtil.getPluginByName(PURCHASING);

        purchasing.restart();
        assertEquals("2 {\"purchaseStatus\":1,\"error\":\"BillingClient not ready:\"}", action(PURCHASING, "requestPurchase", "[\"chips_99\",\"p\"]"));
        // Empties the engine call record, so the engineGot check below matches only what answering
        // the dialog caused.
        Cocos2dxEngine.take();
        // Declining the "log into Google Play" prompt tells the scripts Google Play disconnected
        // and marks the player signed out.
        assertEquals("Please log into Google Play", answerLatestDialog(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(engineGot("performAction onGooglePlayDisconnect"));
        assertEquals("true", function("GooglePlayServices", "signedOut", "{}"));

        purchasing.restart();
        // While not ready, checkPurchases answers code 2 with the bare error string rather than a
        // purchase-status object.
        assertEquals("2 \"BillingClient not ready:\"", action(PURCHASING, "checkPurchases", "[]"));
        action(PURCHASING, "requestPurchase", "[\"chips_99\",\"p\"]");
        // Accepting the prompt opens the system sync settings for a result.
        answerLatestDialog(AlertDialog.BUTTON_POSITIVE);
        IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_SYNC_SETTINGS, settings.intent.getAction());
        Calls.take();
        // A RESULT_OK return from settings reconnects billing and clears the signed-out flag.
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertTrue("purchasing restarted", sdkGot("BillingClient.startConnection"));
        assertEquals("false", function("GooglePlayServices", "signedOut", "{}"));
    }

    @Test
    public void purchaseErrorPostsDebugInfo() throws Exception {
        startLoggedIn();
        // Order id "1042" ends up in the POST path, and the message ends up Base64-encoded in the
        // body.
        Cocos2dxScripts.action(PURCHASING, "onPurchaseError", "[\"1042\",\"order failed: code 6\"]", "none");
        String prefix = "POST casino.example /android_market/collectDebugInfo/1042 data=";
        String post = null;
        // Polls up to 100 rounds of settle(50) and keeps the last matching request.
        for (int i = 0; i < 100 && post == null; i++) {
            Cocos2dxScripts.settle(50);
            for (String request : server.requests()) if (request.startsWith(prefix)) post = request;
        }
        assertNotNull(server.requests().toString(), post);
        // URL-decoding first and then Base64-decoding reverses the encoding the post applied.
        String data = URLDecoder.decode(post.substring(prefix.length()), StandardCharsets.UTF_8.name());
        assertEquals("order failed: code 6", new String(Base64.decode(data, Base64.DEFAULT), StandardCharsets.UTF_8));
    }

    @Test
    public void legacyBillingFromAdminScreenTakesSkuPath() throws Exception {
        AdminScreenActivity admin = openAdminScreen();
        ((CheckBox) labelled(admin, "Legacy billing")).setChecked(true);
        startFrom(admin);
        assertTrue("main.js run", Cocos2dxScripts.until("runScript ", 30000));

        Calls.take();
        BillingClient.setPurchaseForTest("chips_250");
        JSONObject bought = ok(action(PURCHASING, "requestPurchase", "[\"chips_250\",\"p\"]"));
        assertEquals("$2.50", bought.getString("price"));
        String token = new JSONObject(bought.getString("purchaseData")).getString("purchaseToken");
        assertTrue(tokens(action(PURCHASING, "checkPurchases", "[]")).contains(token));
        assertEquals("1 {\"purchaseStatus\":0}", action(PURCHASING, "consumePurchase", "[\"" + token + "\"]"));
        // The legacy path asks for SKU details, and the loop below proves the product-details call
        // never happened.
        assertTrue(Calls.all().contains("BillingClient.querySkuDetailsAsync [chips_250] inapp"));
        for (String call : Calls.all()) assertFalse(call, call.startsWith("BillingClient.queryProductDetailsAsync"));
    }

    @Test
    public void amazonPurchaseAnswersUnpaid() throws Exception {
        startLoggedIn();
        // Exercised directly rather than through the plugin, and initialised with the running
        // Main.
        AmazonInAppPurchaseManager amazon = new AmazonInAppPurchaseManager();
        amazon.init(main);
        final List<String> answers = new ArrayList<>();
        amazon.requestPurchase("chips_99", "p", (json, code, status) -> answers.add(code + " " + status + " " + json));
        Cocos2dxScripts.settle(50);
        assertEquals(1, answers.size());
        // The callback fires exactly once, with code 1, status "failed" and purchaseData that
        // carries a requestId.
        assertTrue(answers.get(0), answers.get(0).startsWith("1 failed {\"purchaseData\":{\"requestId\":"));
    }

    /**
     * Fails the test unless the answer has code 1, then parses the JSON after the "1 " prefix.
     */
    private static JSONObject ok(String answer) throws Exception {
        assertTrue(answer, answer.startsWith("1 "));
        return new JSONObject(answer.substring(2));
    }

    /**
     * Takes each entry's nested purchaseData string and returns its purchaseToken, in list order.
     */
    private static List<String> tokens(String answer) throws Exception {
        assertTrue(answer, answer.startsWith("1 "));
        JSONArray found = new JSONArray(answer.substring(2));
        List<String> tokens = new ArrayList<>();
        for (int i = 0; i < found.length(); i++)
            tokens.add(new JSONObject(found.getJSONObject(i).getString("purchaseData")).getString("purchaseToken"));
        return tokens;
    }

    /** Clicks a button of the dialog shown last; answers its message. */
    private static String answerLatestDialog(int button) {
        // Settling first lets the dialog appear; settling after the click lets its handlers run
        // before the message is read.
        Cocos2dxScripts.settle(20);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        Cocos2dxScripts.settle(50);
        return shadowOf(dialog).getMessage().toString();
    }

}
