package com.telvator.bfglib.bfgpurchase;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.device.iap.model.PurchaseResponse.RequestStatus;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PurchaseStoreTest
{
    private static Set<String> columns(SQLiteDatabase db, String table) {
        Set<String> names = new HashSet<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) names.add(c.getString(1));
        }
        return names;
    }

    private static long rows(SQLiteDatabase db, String table) {
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table, null)) { c.moveToFirst(); return c.getLong(0); }
    }

    /** Opens the store's database after setting its file to version, so the helper upgrades or downgrades it. */
    private static SQLiteDatabase reopenAt(String store, String name, int version) {
        SQLiteDatabase db = new DataStoreOpenHelper(RuntimeEnvironment.getApplication(), store, name).getWritableDatabase();
        db.insert(store.equalsIgnoreCase("google") ? "google_purchases" : "amazon_purchases", null, row("txTime", "1"));
        db.setVersion(version);
        db.close();
        return new DataStoreOpenHelper(RuntimeEnvironment.getApplication(), store, name).getWritableDatabase();
    }

    private static ContentValues row(String key, String value) {
        ContentValues values = new ContentValues();
        values.put(key, value);
        return values;
    }

    @Test
    public void eachStoreMakesItsTableAndAVersionChangeEmptiesIt() {
        SQLiteDatabase google = new DataStoreOpenHelper(RuntimeEnvironment.getApplication(), "Google", "g.db").getWritableDatabase();
        assertTrue(columns(google, "google_purchases").containsAll(Set.of("originalJSON", "signature", "receipt", "priceMicros", "playSessionId")));
        assertEquals(5, google.getVersion());
        google.close();
        SQLiteDatabase amazon = new DataStoreOpenHelper(RuntimeEnvironment.getApplication(), "AMAZON", "a.db").getWritableDatabase();
        assertTrue(columns(amazon, "amazon_purchases").containsAll(Set.of("itemString", "receiptId", "userId", "testTransaction", "currency")));
        assertFalse(columns(amazon, "google_purchases").contains("_id"));
        amazon.close();

        SQLiteDatabase upgraded = reopenAt("google", "g.db", 4);
        assertEquals(0, rows(upgraded, "google_purchases"));
        assertEquals(5, upgraded.getVersion());
        upgraded.close();
        SQLiteDatabase downgraded = reopenAt("amazon", "a.db", 6);
        assertEquals(0, rows(downgraded, "amazon_purchases"));
        assertTrue(columns(downgraded, "amazon_purchases").contains("receipt"));
        downgraded.close();
    }

    @Test
    public void storeCodesBecomeErrorCodesAndJson() throws Exception {
        PurchaseStatus status = new PurchaseStatus("gold_pack", PurchaseStatus.ErrorCode.UNDEFINED);
        int[] google = { 0, 1, 2, 3, 4, 5, 6, 7, 8, -1, -2, -3, -100, 12 };
        String[] errors = { "SUCCESS", "USER_CANCELED", "SERVICE_UNAVAILABLE", "BILLING_UNAVAILABLE", "ITEM_UNAVAILABLE", "DEVELOPER_ERROR",
                "FAILURE", "ITEM_ALREADY_OWNED", "ITEM_NOT_OWNED", "SERVICE_DISCONNECTED", "FEATURE_NOT_SUPPORTED", "SERVICE_TIMEOUT",
                "VALIDATION_FAILED", "FAILURE" };
        for (int i = 0; i < google.length; i++) {
            status.translateGoogleResponseCodeToErrorCode(google[i]);
            assertEquals("google " + google[i], errors[i], status.errorCode);
        }
        RequestStatus[] amazon = { RequestStatus.SUCCESSFUL, RequestStatus.FAILED, RequestStatus.INVALID_SKU, RequestStatus.ALREADY_PURCHASED, RequestStatus.NOT_SUPPORTED };
        String[] amazonErrors = { "SUCCESS", "FAILURE", "ITEM_UNAVAILABLE", "ITEM_ALREADY_OWNED", "FEATURE_NOT_SUPPORTED" };
        for (int i = 0; i < amazon.length; i++) {
            status.translateAmazonResponseCodeToErrorCode(amazon[i].ordinal());
            assertEquals("amazon " + amazon[i], amazonErrors[i], status.errorCode);
        }
        status.translateAmazonResponseCodeToErrorCode(PurchaseStatus.VALIDATION_FAILED);
        assertEquals("VALIDATION_FAILED", status.errorCode);
        status.translateAmazonResponseCodeToErrorCode(99);
        assertEquals("FAILURE", status.errorCode);

        status.translateGoogleResponseCodeToErrorCode(1);
        JSONObject json = new JSONObject(status.toJson());
        assertEquals("gold_pack", json.getString("ProductId"));
        assertTrue(json.getBoolean("IsCanceled"));
        assertFalse(json.getBoolean("IsSuccessful"));
        assertFalse(json.getBoolean("IsRestored"));
        assertEquals("USER_CANCELED", json.getString("ErrorCode"));
        status.translateGoogleResponseCodeToErrorCode(0);
        assertTrue(new JSONObject(status.toJson()).getBoolean("IsSuccessful"));
    }

    @Test
    public void statusesAreKeptPerNormalisedProductAndWaitForTheService() {
        try {
            PurchaseStatus.serviceIsStarted = false;
            PurchaseStatus early = PurchaseStatus.getPurchaseStatus(" Coin_Pack ");
            assertEquals("BILLING_UNAVAILABLE", early.errorCode);
            PurchaseStatus.serviceIsStarted = true;
            assertSame(early, PurchaseStatus.getPurchaseStatus("coin_pack"));
            assertEquals("UNDEFINED", early.errorCode);
            assertFalse(PurchaseStatus.getPurchaseStatus("") == PurchaseStatus.getPurchaseStatus(""));
        } finally {
            PurchaseStatus.serviceIsStarted = false;
        }
    }
}
