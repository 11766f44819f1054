/*
 * Tracks the outcome of each purchase or restore request per product and maps Google and Amazon
 * store response codes onto one shared set of string error codes. Statuses live in a static map
 * keyed by trimmed, lower-cased product ID. getPurchaseStatus creates an entry on first lookup,
 * and its starting code depends on the shared serviceIsStarted flag. The translate methods then
 * overwrite errorCode from lookup tables built lazily on first use. toDictionary and toJson report
 * the result under the Key names.
 */
package com.telvator.bfglib.bfgpurchase;

import com.amazon.device.iap.model.PurchaseResponse;
import com.telvator.bfglib.bfgutils.bfgTextUtils;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Locale;

public class PurchaseStatus
{
	/**
	 * This flag is shared by all statuses: while it is false, new statuses start as
	 * BILLING_UNAVAILABLE, and once it is true, getPurchaseStatus resets that code to UNDEFINED.
	 */
	static boolean serviceIsStarted = false;
	Boolean isRestored = false;
	String errorCode;

	PurchaseStatus(String productId, String errorCode)
	{
		this.productId = productId;
		this.errorCode = errorCode;
	}

	public String toJson()
	{
		// Gson serializes the map directly, so the two derived flags and IsRestored come out as
		// JSON true or false.
		Gson gson = new Gson();
		HashMap<String, Object> purchaseStatus = this.toDictionary();

		return gson.toJson(purchaseStatus);
	}

	/**
	 * Get the status of a product that has been requested to be purchased or restored.
	 *
	 * @param productId The SKU of the product to get the status from
	 * @return A purchase status associated with the product
	 */
	static PurchaseStatus getPurchaseStatus(String productId)
	{
		// Null or empty IDs skip normalization; " Gem_Pack " becomes "gem_pack", so differently
		// cased or padded IDs share one entry.
		if (!bfgTextUtils.isEmpty(productId)) {
			// All lookups on the purchase status hash use trimmed, lower-case strings
			productId = productId.trim().toLowerCase(Locale.getDefault());
		}

		PurchaseStatus purchaseStatus = purchaseStatusForProduct.get(productId);
		if (purchaseStatus == null) {
			String initialErrorCode = (!serviceIsStarted) ? ErrorCode.BILLING_UNAVAILABLE : ErrorCode.UNDEFINED;
			purchaseStatus = new PurchaseStatus(productId, initialErrorCode);

			// Only non-empty IDs are cached, so a null or empty ID gets a new, unstored status on
			// every call.
			if (!bfgTextUtils.isEmpty(productId)) {
				purchaseStatusForProduct.put(productId, purchaseStatus);
			}
		}

		// A status cached before the service started keeps BILLING_UNAVAILABLE until the next
		// lookup after start, which changes it to UNDEFINED; for example, an early lookup reports
		// BILLING_UNAVAILABLE and the same lookup after start reports UNDEFINED.
		if (purchaseStatus.errorCode == ErrorCode.BILLING_UNAVAILABLE && serviceIsStarted) {
			purchaseStatus.errorCode = ErrorCode.UNDEFINED;
		}

		return purchaseStatus;
	}

	void translateGoogleResponseCodeToErrorCode(int responseGoogleReponseCode)
	{
		this.errorCode = getErrorCodeForGoogleResponseCode(responseGoogleReponseCode);
	}

	void translateAmazonResponseCodeToErrorCode(Integer responseAmazonReponseCode)
	{
		this.errorCode = this.getErrorCodeForAmazonRequestStatus(responseAmazonReponseCode);
	}

	HashMap<String, Object> toDictionary()
	{
		HashMap<String, Object> purchaseStatus = new HashMap<String, Object>();

		purchaseStatus.put(Key.PRODUCT_ID, productId);
		// errorCode must be non-null here; IsSuccessful and IsCanceled are derived from it instead
		// of being stored separately.
		purchaseStatus.put(Key.IS_SUCCESSFUL, errorCode.equals(ErrorCode.SUCCESS));
		purchaseStatus.put(Key.IS_CANCELED, errorCode.equals(ErrorCode.USER_CANCELED));
		purchaseStatus.put(Key.IS_RESTORED, isRestored);
		purchaseStatus.put(Key.ERROR_CODE, errorCode);

		return purchaseStatus;
	}

	/**
	 * Starts from FAILURE and replaces it only when the code has a table entry: 7 gives
	 * ITEM_ALREADY_OWNED, while an unlisted code such as 99 stays FAILURE.
	 */
	private String getErrorCodeForGoogleResponseCode(int googleCode)
	{
		String errorCode;

		errorCode = ErrorCode.FAILURE;

		if (googleResponseCodeToErrorCode == null) {
			googleResponseCodeToErrorCode = new HashMap<Integer, String>();
			googleResponseCodeToErrorCode.put(3, ErrorCode.BILLING_UNAVAILABLE);
			googleResponseCodeToErrorCode.put(5, ErrorCode.DEVELOPER_ERROR);
			googleResponseCodeToErrorCode.put(6, ErrorCode.FAILURE);
			googleResponseCodeToErrorCode.put(-2, ErrorCode.FEATURE_NOT_SUPPORTED);
			googleResponseCodeToErrorCode.put(7, ErrorCode.ITEM_ALREADY_OWNED);
			googleResponseCodeToErrorCode.put(8, ErrorCode.ITEM_NOT_OWNED);
			googleResponseCodeToErrorCode.put(4, ErrorCode.ITEM_UNAVAILABLE);
			googleResponseCodeToErrorCode.put(0, ErrorCode.SUCCESS);
			googleResponseCodeToErrorCode.put(-1, ErrorCode.SERVICE_DISCONNECTED);
			googleResponseCodeToErrorCode.put(-3, ErrorCode.SERVICE_TIMEOUT);
			googleResponseCodeToErrorCode.put(2, ErrorCode.SERVICE_UNAVAILABLE);
			googleResponseCodeToErrorCode.put(1, ErrorCode.USER_CANCELED);
			googleResponseCodeToErrorCode.put(VALIDATION_FAILED, ErrorCode.VALIDATION_FAILED);
		}

		{
			String translation = googleResponseCodeToErrorCode.get(googleCode);
			if (translation != null) {
				errorCode = translation;
			}
		}

		return errorCode;
	}

	/**
	 * Keys are RequestStatus ordinals, so the table follows the enum's declaration order; an
	 * unknown ordinal falls back to FAILURE.
	 */
	private String getErrorCodeForAmazonRequestStatus(int amazonCode)
	{
		String errorCode;

		errorCode = ErrorCode.FAILURE;

		if (amazonRequestStatusToErrorCode == null) {
			amazonRequestStatusToErrorCode = new HashMap<Integer, String>();
			amazonRequestStatusToErrorCode.put(PurchaseResponse.RequestStatus.ALREADY_PURCHASED.ordinal(), ErrorCode.ITEM_ALREADY_OWNED);
			amazonRequestStatusToErrorCode.put(PurchaseResponse.RequestStatus.FAILED.ordinal(), ErrorCode.FAILURE);
			amazonRequestStatusToErrorCode.put(PurchaseResponse.RequestStatus.INVALID_SKU.ordinal(), ErrorCode.ITEM_UNAVAILABLE);
			amazonRequestStatusToErrorCode.put(PurchaseResponse.RequestStatus.NOT_SUPPORTED.ordinal(), ErrorCode.FEATURE_NOT_SUPPORTED);
			amazonRequestStatusToErrorCode.put(PurchaseResponse.RequestStatus.SUCCESSFUL.ordinal(), ErrorCode.SUCCESS);
			amazonRequestStatusToErrorCode.put(VALIDATION_FAILED, ErrorCode.VALIDATION_FAILED);
		}

		{
			String translation = amazonRequestStatusToErrorCode.get(amazonCode);
			if (translation != null) {
				errorCode = translation;
			}
		}

		return errorCode;
	}

	private String productId;

	/**
	 * These negative codes are passed where store codes go. -100 has an entry in both tables,
	 * while -101 has none in either, so translating it yields FAILURE.
	 */
	static final int VALIDATION_FAILED = -100;
	static final int AMAZON_USER_CANCELLED = -101;

	/**
	 * These tables are static and filled on the first translation call, then reused by every
	 * instance.
	 */
	private static HashMap<Integer, String> googleResponseCodeToErrorCode;
	private static HashMap<Integer, String> amazonRequestStatusToErrorCode;

	/**
	 * The cache is keyed by normalized product ID and persists across calls; nothing here removes
	 * its entries.
	 */
	private static HashMap<String, PurchaseStatus> purchaseStatusForProduct = new HashMap<String, PurchaseStatus>();

	/**
	 * These strings become the map keys in toDictionary and so the field names in the JSON from
	 * toJson.
	 */
	public static class Key
	{
		public final static String PRODUCT_ID = "ProductId";
		public final static String IS_SUCCESSFUL = "IsSuccessful";
		public final static String IS_CANCELED = "IsCanceled";
		public final static String IS_RESTORED = "IsRestored";
		public final static String ERROR_CODE = "ErrorCode";
	}

	public static class ErrorCode
	{
		public static final String UNDEFINED = "UNDEFINED";
		public static final String SUCCESS = "SUCCESS";
		public static final String IN_PROGRESS = "IN_PROGRESS";
		public static final String USER_CANCELED = "USER_CANCELED";
		public static final String ITEM_ALREADY_OWNED = "ITEM_ALREADY_OWNED";
		public static final String ITEM_NOT_OWNED = "ITEM_NOT_OWNED";
		public static final String SERVICE_DISCONNECTED = "SERVICE_DISCONNECTED";
		public static final String SERVICE_UNAVAILABLE = "SERVICE_UNAVAILABLE";
		public static final String BILLING_UNAVAILABLE = "BILLING_UNAVAILABLE";
		public static final String ITEM_UNAVAILABLE = "ITEM_UNAVAILABLE";
		public static final String FEATURE_NOT_SUPPORTED = "FEATURE_NOT_SUPPORTED";
		public static final String VALIDATION_FAILED = "VALIDATION_FAILED";
		public static final String DEVELOPER_ERROR = "DEVELOPER_ERROR";
		public static final String SERVICE_TIMEOUT = "SERVICE_TIMEOUT";
		public static final String FAILURE = "FAILURE";
	}
}
