package com.amazon.device.iap;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import standin.Calls;

/**
 * Stand-in for the Amazon IAP service (the Appstore can't be reached here). Answers the registered
 * listener on the main thread, each answer carrying the fresh RequestId its request returned.
 * Nothing is paid: a purchase answers FAILED unless a test has called setPurchaseForTest for that
 * SKU. The user id is made once per install and kept in SharedPreferences.
 */
public final class PurchasingService
{
    private static final Set<String> sPurchasesForTest = new HashSet<>();
    /** Receipts of purchases made and not yet fulfilled, in this process. */
    private static final List<Receipt> sUnfulfilled = new ArrayList<>();
    private static PurchasingListener sListener;
    private static Context sContext;

    private PurchasingService() {}

    /** For tests only: the next purchase of this SKU succeeds. */
    public static synchronized void setPurchaseForTest(String sku) {
        sPurchasesForTest.add(sku);
    }

    public static synchronized void registerListener(Context context, PurchasingListener listener) {
        Calls.record("PurchasingService.registerListener");
        sContext = context.getApplicationContext();
        sListener = listener;
    }

    /**
     * No purchase dialog is shown and the answer is posted at once, whereas the Amazon service
     * asks the user through the Appstore's own purchase screen.
     */
    public static RequestId purchase(String sku) {
        final RequestId requestId = new RequestId();
        Calls.record("PurchasingService.purchase " + sku + " " + requestId);
        final PurchaseResponse response;
        final PurchasingListener listener;
        synchronized (PurchasingService.class) {
            listener = sListener;
            if (sPurchasesForTest.remove(sku)) {
                Receipt receipt = new Receipt(UUID.randomUUID().toString(), sku, ProductType.CONSUMABLE, new Date());
                sUnfulfilled.add(receipt);
                response = new PurchaseResponse(requestId, PurchaseResponse.RequestStatus.SUCCESSFUL, userData(), receipt);
            } else {
                response = new PurchaseResponse(requestId, PurchaseResponse.RequestStatus.FAILED, userData(), null);
            }
        }
        answer(() -> listener.onPurchaseResponse(response));
        return requestId;
    }

    /** The program always asks with reset true; every receipt not yet fulfilled is answered either way. */
    public static RequestId getPurchaseUpdates(boolean reset) {
        final RequestId requestId = new RequestId();
        Calls.record("PurchasingService.getPurchaseUpdates " + reset + " " + requestId);
        final PurchaseUpdatesResponse response;
        final PurchasingListener listener;
        synchronized (PurchasingService.class) {
            listener = sListener;
            response = new PurchaseUpdatesResponse(requestId, userData(), new ArrayList<>(sUnfulfilled));
        }
        answer(() -> listener.onPurchaseUpdatesResponse(response));
        return requestId;
    }

    /** A FULFILLED receipt is no longer among the purchase updates. */
    public static synchronized void notifyFulfillment(String receiptId, FulfillmentResult fulfillmentResult) {
        Calls.record("PurchasingService.notifyFulfillment " + receiptId + " " + fulfillmentResult);
        if (fulfillmentResult == FulfillmentResult.FULFILLED) {
            for (Iterator<Receipt> it = sUnfulfilled.iterator(); it.hasNext(); ) {
                if (it.next().getReceiptId().equals(receiptId)) {
                    it.remove();
                }
            }
        }
    }

    private static void answer(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** The user of this install: an id made on first use and kept in SharedPreferences. */
    private static UserData userData() {
        return new UserData(standin.Install.id(sContext, "standin_amazon_iap", "userId", () -> UUID.randomUUID().toString()));
    }
}
