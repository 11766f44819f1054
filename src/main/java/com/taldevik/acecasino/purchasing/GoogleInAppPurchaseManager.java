/*
 * Wraps the Play Billing client for a Cocos2d-x game and reports each outcome to a
 * PurchaseCallback as a JSON string plus a code (0 success, 1 error, 2 user cancel). init connects
 * the client and publishes it to a static field only once setup succeeds. requestPurchase looks up
 * the product, parks its callback in sCallbacks by product id and launches the billing flow; the
 * purchases-updated listener caches each Purchase by token, matches it back to that callback and
 * re-queries details to build the payload. consumePurchase consumes a cached token, and
 * checkPurchases reports owned in-app purchases as a JSON array. Each path picks ProductDetails or
 * the older SkuDetails API through GoogleBillingUtils.isFeatureProductDetailsSupported, and most
 * listener work is moved onto the GL thread.
 */
package com.taldevik.acecasino.purchasing;

import android.content.Intent;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.telvator.cobra.PluginUtil;
import com.taldevik.acecasino.CasinoGooglePlayServicesPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class GoogleInAppPurchaseManager implements InAppPurchaseManager {
	/**
	 * Used only by the Log calls in skuDetailsListenerForOnPurchasesUpdated; every other method
	 * logs through Timber.
	 */
	private final static String TAG = "GoogleInAppPurchaseManager";

	private Cocos2dxActivity mActivity;

	/**
	 * Matched by hasRequestCode and handleActivityResult; an activity result carrying this code
	 * rebuilds the billing client through restart.
	 */
	private static int sLoginRequestCode = 19999;
	/**
	 * Set only after onBillingSetupFinished reports OK, and cleared on disconnect and in destroy.
	 * Every public method reads null as "billing not ready".
	 */
	private static BillingClient sBillingClient;
	/**
	 * Pending purchase callbacks keyed by product id, one per product. A second requestPurchase
	 * for the same product replaces the earlier callback, which then never fires.
	 */
	private static HashMap<String, InAppPurchaseManager.PurchaseCallback> sCallbacks = new HashMap<>();
	/**
	 * Purchases keyed by purchase token, filled by purchase updates and checkPurchases and drained
	 * only by a successful consume, so a token must pass through here before consumePurchase
	 * accepts it.
	 */
	private static HashMap<String, Purchase> sPurchases = new HashMap<>();

	/**
	 * Last setup or disconnect error, appended to the "not ready" messages; reset to empty when
	 * setup succeeds.
	 */
	private static String sBillingError = "";
	/**
	 * Passed to isFeatureProductDetailsSupported on every request to choose between the
	 * ProductDetails and SkuDetails paths.
	 */
	private boolean isLegacyBillingEnabled;

	public GoogleInAppPurchaseManager(boolean isLegacyBillingEnabled) {
		super();
		this.isLegacyBillingEnabled = isLegacyBillingEnabled;
	}

	public static boolean hasRequestCode(int requestCode) {
		return (requestCode == sLoginRequestCode);
	}

	/**
	 * The activity is kept for GL-thread hops and for launching billing flows. restart calls this
	 * again with the same activity, building a new client each time.
	 */
	public void init(Cocos2dxActivity activity) {
		mActivity = activity;

		// The client stays local until setup succeeds, so any request made while the connection is
		// still starting fails with "BillingClient not ready".
		final BillingClient billingClient = BillingClient
				.newBuilder(activity)
				.enablePendingPurchases()
				.setListener(new PurchasesUpdatedListener() {
					public void onPurchasesUpdated(BillingResult billingResult, final List<Purchase> purchaseList) {
						mActivity.runOnGLThread(new Runnable() {
							@Override
							public void run() {
								// The failed result carries no product id, so it cannot be matched
								// to a single request and fails every pending callback instead.
								if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK ||
										purchaseList == null ||
										sBillingClient == null)
								{
									String errorMsg = "onPurchaseUpdated error=" + billingResult.getDebugMessage() + " code=" + billingResult.getResponseCode();
									if (sBillingClient == null) {
										errorMsg += " sBillingClient is null";
									}
									if (purchaseList == null) {
										errorMsg += " purchaseList is null";
									}
									Timber.e(errorMsg);
									PluginUtil.notify("GoogleInAppPurchaseManager: " + errorMsg);
									// For example, USER_CANCELED maps to code 2, while any other
									// failing response, or an OK response with a null list or no
									// client, maps to code 1.
									for (Map.Entry<String, InAppPurchaseManager.PurchaseCallback> entry : sCallbacks.entrySet()) {
										InAppPurchaseManager.PurchaseCallback cb = entry.getValue();
										// 2 = user canceled, 1 = error
										cb.onPurchaseResult("{}",
												(billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) ? 2 : 1,
												errorMsg);
									}
									// Replaced rather than cleared, so no callback answered above
									// can fire again on a later update.
									sCallbacks = new HashMap<>();
									return;
								}

								for (Purchase purchase : purchaseList) {
									// Despite the variable name, this is the purchase token, the
									// same key consumePurchase looks up.
									String orderId = purchase.getPurchaseToken();
									sPurchases.put(orderId, purchase);

									// A purchase can list several products; each one with a
									// pending callback gets its own details query and answer.
									for (String sku : purchase.getProducts()) {
										InAppPurchaseManager.PurchaseCallback callback = sCallbacks.get(sku);
										// With no pending request for the product, only a warning
										// is logged; the purchase stays cached in sPurchases and
										// can still be consumed.
										if (callback == null) {
											Timber.w("onPurchaseUpdated no callback for sku=" + sku);
										} else {
											// Removed before the async query so a repeated update
											// for the same product cannot answer this callback
											// twice.
											sCallbacks.remove(sku);
											// The purchase alone is not enough for the payload;
											// product details are fetched and merged by
											// GoogleBillingUtils.
											if (GoogleBillingUtils.isFeatureProductDetailsSupported(sBillingClient, isLegacyBillingEnabled)) {
												final QueryProductDetailsParams params = GoogleBillingUtils.createQueryProductDetailsParams(sku);
												final ProductDetailsResponseListener listener = productDetailsListenerForOnPurchasesUpdated(callback, purchase, sku);
												sBillingClient.queryProductDetailsAsync(params, listener);
											} else {
												final SkuDetailsParams params = GoogleBillingUtils.createSkuDetailsParams(sku);
												final SkuDetailsResponseListener listener = skuDetailsListenerForOnPurchasesUpdated(callback, purchase, sku);
												sBillingClient.querySkuDetailsAsync(params, listener);
											}
										}
									}
								}
							}
						});
					}
				})
				.build();

		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(final BillingResult billingResult) {
				mActivity.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						// On failure the static client is left as it was, and the error text is
						// kept for the "not ready" messages.
						if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
							sBillingError = "onBillingSetupFinished: billing result error= " + billingResult.getDebugMessage() + " " + billingResult.getResponseCode();
							Timber.e(sBillingError);
						} else {
							Timber.d( "onBillingSetupFinished: Billing ready");
							sBillingClient = billingClient;
							sBillingError = "";
						}
					}
				});
			}

			@Override
			public void onBillingServiceDisconnected() {
				mActivity.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						Timber.w( "onBillingServiceDisconnected");
						// Nothing here reconnects. The next requestPurchase or consumePurchase
						// asks the plugin to retry login, and restart builds a fresh client.
						sBillingClient = null;
						sBillingError = "Billing disconnected";
					}
				});
			}
		});
	}

	/**
	 * Finishes a completed purchase: finds the detail entry whose id equals productId and answers
	 * with code 0 and the merged JSON. A non-OK response or no match answers code 1, though the
	 * purchase itself stays cached in sPurchases.
	 */
	private ProductDetailsResponseListener productDetailsListenerForOnPurchasesUpdated(final InAppPurchaseManager.PurchaseCallback callback, final Purchase purchase, final String productId) {
		return new ProductDetailsResponseListener() {
			@Override
			public void onProductDetailsResponse(final BillingResult billingSkuResult, final List<ProductDetails> productDetailsList) {
				mActivity.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						ProductDetails productDetails = null;

						// The list is scanned only on OK, so a failed response always falls
						// through to the not-found branch.
						if (billingSkuResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
							for (ProductDetails item : productDetailsList) {
								if (productId.equals(item.getProductId())) {
									productDetails = item;
									break;
								}
							}
						}

						if (productDetails == null) {
							final String errorMsg = "onPurchaseUpdated skuNotFound error=" + billingSkuResult.getDebugMessage() + " code=" + billingSkuResult.getResponseCode();
							Timber.e(errorMsg);
							callback.onPurchaseResult("{}", 1, errorMsg);
						} else {
							JSONObject purchaseData = GoogleBillingUtils.jsonDataForProductDetails(purchase, productDetails);

							Timber.d("onPurchaseUpdated doing callback " + purchaseData);
							callback.onPurchaseResult(purchaseData.toString(), 0, null);
						}
					}
				});
			}
		};
	}

	/**
	 * Same as the ProductDetails variant, but for clients on the legacy SkuDetails API, matching
	 * on getSku.
	 */
	private SkuDetailsResponseListener skuDetailsListenerForOnPurchasesUpdated(final InAppPurchaseManager.PurchaseCallback callback, final Purchase purchase, final String sku) {
		return new SkuDetailsResponseListener() {
			@Override
			public void onSkuDetailsResponse(final BillingResult billingSkuResult, final List<SkuDetails> skuDetailsList) {
				mActivity.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						SkuDetails skuDetails = null;

						if (billingSkuResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
							for (SkuDetails item : skuDetailsList) {
								if (sku.equals(item.getSku())) {
									skuDetails = item;
									break;
								}
							}
						}

						if (skuDetails == null) {
							final String errorMsg = "onPurchaseUpdated skuNotFound error=" + billingSkuResult.getDebugMessage() + " code=" + billingSkuResult.getResponseCode();
							Log.e(TAG, errorMsg);
							callback.onPurchaseResult("{}", 1, errorMsg);
						} else {
							JSONObject purchaseData = GoogleBillingUtils.jsonDataForSkuDetails(purchase, skuDetails);

							Log.d(TAG, "onPurchaseUpdated doing callback " + purchaseData);
							callback.onPurchaseResult(purchaseData.toString(), 0, null);
						}
					}
				});
			}
		};
	}

	/**
	 * Only drops the static reference; pending callbacks and cached purchases are kept, and public
	 * calls report "not ready" until init runs again.
	 */
	public void destroy() {
		sBillingClient = null;
	}

	/**
	 * Looked up by name and cast on each call; requestPurchase and consumePurchase call retryLogin
	 * on the result.
	 */
	private CasinoGooglePlayServicesPlugin googlePlayPlugin() {
		return (CasinoGooglePlayServicesPlugin)PluginUtil.getPluginByName("GooglePlayServices");
	};

	/**
	 * Always returns true; the real outcome reaches the callback later. With no client it asks the
	 * plugin to retry login and fails the callback at once with code 1 and the stored setup error.
	 */
	public boolean requestPurchase(final String purchaseId,
								   final String payload,
								   final InAppPurchaseManager.PurchaseCallback callback) {

		if (sBillingClient == null) {
			googlePlayPlugin().retryLogin(null);

			if (callback != null) {
				String errorMsg = "BillingClient not ready:" + sBillingError;
				callback.onPurchaseResult("{}", 1, errorMsg);
			}
			return true;
		}

		// Only the lookup is started here; the billing flow itself launches from the details
		// listener.
		if (GoogleBillingUtils.isFeatureProductDetailsSupported(sBillingClient, isLegacyBillingEnabled)) {
			final QueryProductDetailsParams params = GoogleBillingUtils.createQueryProductDetailsParams(purchaseId);
			ProductDetailsResponseListener listener = productDetailsListenerForRequestPurchase(callback, purchaseId);
			sBillingClient.queryProductDetailsAsync(params, listener);
		} else {
			final SkuDetailsParams params = GoogleBillingUtils.createSkuDetailsParams(purchaseId);
			final SkuDetailsResponseListener listener = skuDetailsListenerForRequestPurchase(callback, purchaseId);
			sBillingClient.querySkuDetailsAsync(params, listener);
		}

		return true;
	}

	/**
	 * Checks run in order: first a matching product, then the response code, and only then is the
	 * flow launched. So a missing product is reported even when the response code is also bad, and
	 * only that case also goes through PluginUtil.notify.
	 */
	private ProductDetailsResponseListener productDetailsListenerForRequestPurchase(final InAppPurchaseManager.PurchaseCallback callback, final String purchaseId) {
		return new ProductDetailsResponseListener() {
			@Override
			public void onProductDetailsResponse(final BillingResult billingResult, final List<ProductDetails> productDetailsList) {
				mActivity.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						ProductDetails productDetails = null;

						// A null list is tolerated and reported as "sku not found" with a note
						// appended.
						if (productDetailsList != null) {
							for (ProductDetails item : productDetailsList) {
								Timber.d("requestPurchase: getsku = " + item.getProductId());
								if (purchaseId.equals(item.getProductId())) {
									productDetails = item;
									break;
								}
							}
						}

						if (productDetails == null) {
							String errorMsg = "requestPurchase: sku not found " + purchaseId;
							if (productDetailsList == null) {
								errorMsg += " skuDetailsList is null";
							}
							Timber.e(errorMsg);
							PluginUtil.notify("GoogleInAppPurchaseManager: " + errorMsg);
							callback.onPurchaseResult("{}", 1, errorMsg);
						} else if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
							String errorMsg = "requestPurchase: billing result error=" + billingResult.getDebugMessage() + " code=" + billingResult.getResponseCode();
							Timber.e(errorMsg);
							callback.onPurchaseResult("{}", 1, errorMsg);
						} else {
							Timber.d("requestPurchase: Requesting Purchase " + purchaseId);
							// Registered before launchBillingFlow so onPurchasesUpdated can find
							// it by product id when the result arrives.
							sCallbacks.put(purchaseId, callback);

							// Builds a single-product flow from the details just found.
							BillingFlowParams flowParams = BillingFlowParams.newBuilder()
									.setProductDetailsParamsList(Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build()))
									.build();
							sBillingClient.launchBillingFlow(mActivity, flowParams);
						}
					}
				});
			}
		};
	}

	/**
	 * Legacy counterpart of productDetailsListenerForRequestPurchase, launching the flow with
	 * setSkuDetails.
	 */
	private SkuDetailsResponseListener skuDetailsListenerForRequestPurchase(final InAppPurchaseManager.PurchaseCallback callback, final String purchaseId) {
		return new SkuDetailsResponseListener() {
			@Override
			public void onSkuDetailsResponse(final BillingResult billingResult, final List<SkuDetails> skuDetailsList) {
				mActivity.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						SkuDetails skuDetails = null;

						if (skuDetailsList != null) {
							for (SkuDetails item : skuDetailsList) {
								Timber.d("requestPurchase: getsku = " + item.getSku());
								if (purchaseId.equals(item.getSku())) {
									skuDetails = item;
									break;
								}
							}
						}

						if (skuDetails == null) {
							String errorMsg = "requestPurchase: sku not found " + purchaseId;
							if (skuDetailsList == null) {
								errorMsg += " skuDetailsList is null";
							}
							Timber.e(errorMsg);
							PluginUtil.notify("GoogleInAppPurchaseManager: " + errorMsg);
							callback.onPurchaseResult("{}", 1, errorMsg);
						} else if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
							String errorMsg = "requestPurchase: billing result error=" + billingResult.getDebugMessage() + " code=" + billingResult.getResponseCode();
							Timber.e(errorMsg);
							callback.onPurchaseResult("{}", 1, errorMsg);
						} else {
							Timber.d("requestPurchase: Requesting Purchase " + purchaseId);
							sCallbacks.put(purchaseId, callback);

							BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
							sBillingClient.launchBillingFlow(mActivity, flowParams);
						}
					}
				});
			}
		};
	}

	/**
	 * The token must already be in sPurchases, put there by a purchase update or checkPurchases.
	 * An unknown token fails with code 1 and returns false before the client is even checked.
	 * Returns true once the consume request is sent.
	 */
	public boolean consumePurchase(final String purchaseToken,
								   final InAppPurchaseManager.PurchaseCallback callback) {

		Timber.d( "consumePurchase(): " + purchaseToken);
		final Purchase purchase = sPurchases.get(purchaseToken);
		if (purchase == null) {
			String errorMsg = "consumePurchase(): token not found " + purchaseToken;
			Timber.e(errorMsg);
			callback.onPurchaseResult("{}", 1, errorMsg);
			return false;
		}
		// A client that is not ready also triggers a login retry, as in requestPurchase.
		if (sBillingClient == null) {
			googlePlayPlugin().retryLogin(null);
			if (callback != null) {
				String errorMsg = "BillingClient not ready:" + sBillingError;
				callback.onPurchaseResult("{}", 1, errorMsg);
			}
			return false;
		}

		final ConsumeParams consumeParams = ConsumeParams.newBuilder()
				.setPurchaseToken(purchase.getPurchaseToken())
				.build();

		sBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
			@Override
			public void onConsumeResponse(final BillingResult billingResult, final String token) {
				mActivity.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
							Timber.d("consumePurchase(): success " + purchaseToken);
							// The token is removed only on success. After a failure it stays
							// cached, so the same token can be consumed again later.
							callback.onPurchaseResult("{}", 0, null);
							sPurchases.remove(purchaseToken);
						} else {
							String errorMsg = "consumePurchase(): error " + billingResult.getDebugMessage() + " " + billingResult.getResponseCode();
							Timber.e(errorMsg);
							callback.onPurchaseResult("{}", 1, errorMsg);
						}
					}
				});
			}
		});

		return true;
	}

	/**
	 * Destroy comes first so public calls see "not ready" until the new client finishes setup.
	 */
	public void restart() {
		destroy();
		init(mActivity);
	}

	/**
	 * Returns true only for sLoginRequestCode, telling the caller the result was handled here; any
	 * other code is left to other handlers.
	 */
	public boolean handleActivityResult(int requestCode,
										int resultCode,
										Intent data) {
		if (requestCode == sLoginRequestCode) {
			restart();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Lists owned in-app purchases, then fetches details for all their products in a single query,
	 * and answers with a JSON array. Failures answer "[]" with code 1.
	 */
	public void checkPurchases(final InAppPurchaseManager.MultiPurchaseCallback callback) {

		if (sBillingClient == null) {
			String errorMsg = "BillingClient not ready:" + sBillingError;
			callback.onMultiPurchaseResult("[]", 1, errorMsg);
			return;
		}

		final QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
				.setProductType(BillingClient.ProductType.INAPP)
				.build();

		sBillingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
			@Override
			public void onQueryPurchasesResponse(final BillingResult billingResult, final List<Purchase> list) {
				// Only the error branch hops to the GL thread; the success branch builds the
				// detail query on the listener's own thread.
				if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
					mActivity.runOnGLThread(new Runnable() {
						@Override
						public void run() {
							String errorMsg = "checkPurchases: billing result error=" + billingResult.getDebugMessage() + " code=" + billingResult.getResponseCode();
							Timber.e(errorMsg);
							callback.onMultiPurchaseResult("[]", 1, errorMsg);
						}
					});
				} else {
					// Both lists are filled in the same loop, and the supported path decides which
					// one is used. If two purchases share a product id, that id appears twice.
					List<QueryProductDetailsParams.Product> productList = new ArrayList<>(list.size());
					List<String> skuList = new ArrayList<>(list.size());

					for (Purchase purchase : list) {
						for (String productId : purchase.getProducts()) {
							productList.add(QueryProductDetailsParams.Product.newBuilder()
									.setProductType(BillingClient.ProductType.INAPP)
									.setProductId(productId)
									.build());

							skuList.add(productId);
						}
					}

					if (GoogleBillingUtils.isFeatureProductDetailsSupported(sBillingClient, isLegacyBillingEnabled)) {
						QueryProductDetailsParams.Builder params = QueryProductDetailsParams.newBuilder().setProductList(productList);
						final ProductDetailsResponseListener listener = productDetailsListenerForCheckPurchases(callback, list);
						sBillingClient.queryProductDetailsAsync(params.build(), listener);
					} else {
						SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
						final SkuDetailsResponseListener listener = skuDetailsListenerForCheckPurchases(callback, list);
						sBillingClient.querySkuDetailsAsync(params.build(), listener);
					}
				}
			}
		});
	}

	/**
	 * For each purchase, caches its token, then adds one JSON entry for each of its products that
	 * has a detail entry. For example, a purchase of products A and B with details only for A adds
	 * one entry. A purchase with no match is still cached but not reported.
	 */
	private ProductDetailsResponseListener productDetailsListenerForCheckPurchases(final InAppPurchaseManager.MultiPurchaseCallback callback, final List<Purchase> purchaseList) {
		return new ProductDetailsResponseListener() {
			@Override
			public void onProductDetailsResponse(final BillingResult billingSkuResult, final List<ProductDetails> productDetailsList) {
				mActivity.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						if (billingSkuResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
							String errorMsg = "checkPurchases: billing result error=" + billingSkuResult.getDebugMessage() + " code=" + billingSkuResult.getResponseCode();
							Timber.e(errorMsg);
							callback.onMultiPurchaseResult("[]", 1, errorMsg);
						} else {
							final JSONArray purchaseResponses = new JSONArray();

							for (Purchase purchase : purchaseList) {
								String orderId = purchase.getPurchaseToken();
								sPurchases.put(orderId, purchase);

								for (String sku : purchase.getProducts()) {
									for (ProductDetails productDetails : productDetailsList) {
										if (sku.equals(productDetails.getProductId())) {
											JSONObject purchaseData = GoogleBillingUtils.jsonDataForProductDetails(purchase, productDetails);

											Timber.d("checkPurchases: found a purchase " + purchaseData);
											purchaseResponses.put(purchaseData);
											break;
										}
									}
								}
							}

							Timber.d("checkPurchases: found pending purchases" + purchaseResponses);
							// Reports code 0 even when no purchases matched, in which case the
							// payload is "[]".
							callback.onMultiPurchaseResult(purchaseResponses.toString(), 0, null);
						}
					}
				});
			}
		};
	}

	/**
	 * Legacy counterpart of productDetailsListenerForCheckPurchases; products come from getSkus
	 * and are matched on getSku.
	 */
	private SkuDetailsResponseListener skuDetailsListenerForCheckPurchases(final InAppPurchaseManager.MultiPurchaseCallback callback, final List<Purchase> purchaseList) {
		return new SkuDetailsResponseListener() {
			@Override
			public void onSkuDetailsResponse(final BillingResult billingSkuResult, final List<SkuDetails> skuDetailsList) {
				mActivity.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						if (billingSkuResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
							String errorMsg = "checkPurchases: billing result error=" + billingSkuResult.getDebugMessage() + " code=" + billingSkuResult.getResponseCode();
							Timber.d(errorMsg);
							callback.onMultiPurchaseResult("[]", 1, errorMsg);
						} else {
							final JSONArray purchaseResponses = new JSONArray();

							for (Purchase purchase : purchaseList) {
								String orderId = purchase.getPurchaseToken();
								sPurchases.put(orderId, purchase);

								for (String sku : purchase.getSkus()) {
									for (SkuDetails skuDetails : skuDetailsList) {
										if (sku.equals(skuDetails.getSku())) {
											JSONObject purchaseData = GoogleBillingUtils.jsonDataForSkuDetails(purchase, skuDetails);

											Timber.d("checkPurchases: found a purchase " + purchaseData);
											purchaseResponses.put(purchaseData);
											break;
										}
									}
								}
							}

							Timber.d("checkPurchases: found pending purchases" + purchaseResponses);
							callback.onMultiPurchaseResult(purchaseResponses.toString(), 0, null);
						}
					}
				});
			}
		};
	}
}
