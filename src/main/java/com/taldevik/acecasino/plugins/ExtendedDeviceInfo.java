/*
 * Answers calls from the web layer through execute: getDeviceInfo gathers device, locale,
 * telephony, network and ad-ID facts into one JSON object, and setCharacterID stores an ID and
 * passes it to Main. Collection walks every RiskyKeyType constant in declaration order. For each
 * one, addIfSucceeds fills in that key, so a failing lookup drops only that key. Gathering runs on
 * the UI thread after an empty, kept-alive result is sent; the finished object, with OS version
 * fields and an optional user ID added, then goes back through the same callback. Static helpers
 * also report which store the build targets.
 */
package com.taldevik.acecasino.plugins;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.util.Log;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveUser;

import com.telvator.cocos.lib.SANativeUtil;
import com.taldevik.acecasino.DbgUtils;
import com.taldevik.acecasino.Main;
import com.taldevik.acecasino.Storage;

import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import junit.framework.Assert;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.apache.cordova.device.Device;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExtendedDeviceInfo extends Device {

	/**
	 * Last character ID received through setCharacterID. It is static, so it is shared by every
	 * plugin instance, and it stays null until the first call.
	 */
	static private String sCharacterID = null;
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		// Returning false tells the Cordova bridge the action is unknown. leaveBreadcrumb still
		// returns true even though it only logs.
		boolean validAction = true;

		if (action.equals("getDeviceInfo")) {
			getDeviceInfo(callbackContext);
		} else if (action.equals("setCharacterID")) {
			// getString throws JSONException when args has no element 0, and that exception
			// propagates out of execute.
			String newCharacterID = args.getString(0);
			if (sCharacterID != null && sCharacterID.equals(newCharacterID)) {
				// we already set it
			} else {
				sCharacterID = newCharacterID;
			}
			// Main is notified on every call, even when the ID has not changed.
			Main.characterIDSet(newCharacterID);
		} else if (action.equals("leaveBreadcrumb")) {
			DbgUtils.logf("ExtendedDeviceInfo.execute(): leaveBreadcrumb not supported");
		}
		else {
			validAction = false;
		}

		return validAction;
	}

	// Order matters: carrierCode reads the already collected country value
	private enum RiskyKeyType {
		/**
		 * Each constant's name is used verbatim as its JSON key, so renaming a constant changes
		 * what the web layer receives.
		 */
		model,
		carrier,
		deviceID,
		locale,
		country,
		currency,
		androidID,
		referrer,
		imei,
		marketSource,
		availMemory,
		hasCamera,
		supportsNativeSlots,
		supportsNativeRoulette,
		userAgent,
		UIApplicationLaunchOptionsURLKey,
		notifyBFG,
		carrierCode,
		wifi,
		aid,
		limitAdTrackingOn,
		product,
		manufacturer,
		rawTimeZoneOffset,
		timeZoneOffset,
		timeZoneName,
	}
	
	/**
	 * Fetches one value for key and stores it under the key's name only when it is non-null. A
	 * string wins over a boolean, and a boolean over an int, though each case sets just one of
	 * them. A non-JSON exception from a lookup is logged and recorded natively, and the key is
	 * left out. A JSONException from put escapes to getDeviceInfo.
	 */
	private void addIfSucceeds(Activity activity, JSONObject o, RiskyKeyType key) throws JSONException {
		try {
			String strVal = null;
			Integer intVal = null;
			Boolean boolVal = null;
			// A case that sets none of the three values leaves the key out of the object. Examples
			// are wifi with no active network, or an invalid ad-ID record.
			switch (key) {
			case carrier: strVal = getCarrier(activity); break;
			case deviceID: strVal = getDeviceId(activity); break;
			case locale: strVal = Locale.getDefault().toString(); break;
			case country: strVal = getCountryCode(activity); break;
			case currency: strVal = getCurrencyCode(); break;
			case androidID: strVal = getAndroidId(activity); break;
			case referrer: strVal = getReferrer(activity); break;
			case imei: strVal = getIMEI(activity); break;
			case marketSource: strVal = getMarketSource(); break;
			case availMemory: intVal = getAvailableMemory(activity); break;
			case hasCamera: boolVal = checkForCamera(activity); break;
			case supportsNativeSlots: boolVal = SLUtils.supportsFunction(SLUtils.OptionalFunction.NATIVE_SLOTS); break;
			case supportsNativeRoulette: boolVal = SLUtils.supportsFunction(SLUtils.OptionalFunction.NATIVE_ROULETTE); break;
			case UIApplicationLaunchOptionsURLKey: strVal = Main.getLaunchURL(); break;
			case userAgent: strVal = Main.getUserAgent(); break;
			case notifyBFG: strVal = Main.getNotifyBFG(); break;
			case model: strVal = getModel(); break;
				case manufacturer: strVal = getManufacturer(); break;
				case product: strVal = getProduct(); break;
				
			case rawTimeZoneOffset: intVal = getRawTimeZoneOffset(); break;
			case timeZoneOffset: intVal = getTimeZoneOffset(); break;
			case timeZoneName: strVal = getTimeZoneName(); break;
						
			case carrierCode:
			{
				String countryCode = null;
				// Country is missing when its own lookup threw. countryCode then stays null, and
				// the "00" fallback below cannot apply.
				if (o.has("country")) {
					countryCode = o.optString("country");
				}

				strVal = getCarrierCode(activity, countryCode);
				// getCarrierCode returns "" on failure, and getSimOperator "" with no SIM, so an
				// empty code takes this fallback too, e.g. country "us" gives "us00".
				if ((strVal == null || strVal.isEmpty()) && countryCode != null) {
					strVal = countryCode+"00";
				}
			}
			break;
			case wifi:
			{
				Boolean viaWiFi = connectedViaWifi(activity);
				if (viaWiFi != null) {
					boolVal = viaWiFi; // yes| no
				}
			}
			break;
				case aid:
				{
					// Only a valid ad-ID record contributes. limitAdTrackingOn reads the same
					// record again on its own.
					Storage.AIDInfo aidInfo = Storage.getAIDInfo(activity);
					if (aidInfo.isValid()) {
						strVal = aidInfo.aid;
					}
				}
				break;
				case limitAdTrackingOn:
				{
					Storage.AIDInfo aidInfo = Storage.getAIDInfo(activity);
					if (aidInfo.isValid()) {
						boolVal = aidInfo.optedOut; // yes| no
					}
				}
				break;
			// Every current constant has its own case, so this is reached only if a constant is
			// added without one. Assert.fail throws an Error, which the Exception handler below
			// does not catch.
			default:
				DbgUtils.logf("case %s not handled", key.toString());
				Assert.fail();
				break;
			}		
			
			String key_s = key.toString();
			if (strVal != null) {
				o.put(key_s, strVal);
			} else if (boolVal != null) {
				// booleanValue and intValue unbox the value, so put stores a primitive JSON value.
				o.put(key_s, boolVal.booleanValue());
			} else if (intVal != null) {
				o.put(key_s, intVal.intValue());
			}
		}
		catch (JSONException jse) {
			throw jse; // caller gets JSON exception; outer layer handles
		}		
		catch (Exception ex) {
			// caller is unaffected by this unexpected exception
			String msg = String.format("addIfSucceeds(): unable to get for key \"%s\"; ex: %s; trace: [%s]", 
					key.toString(), ex.toString(), DbgUtils.stackToString(ex.getStackTrace()));
			DbgUtils.logf(msg);
			
			SANativeUtil.recordLogMessage(msg);
		}
	}
	
    private void getDeviceInfo(CallbackContext callbackContext) {
        // An empty result with keep-callback set holds the JS callback open. That way the later
        // success or error, sent from the UI thread, still reaches it.
        PluginResult noResult = new PluginResult(PluginResult.Status.NO_RESULT);
        noResult.setKeepCallback(true);
        callbackContext.sendPluginResult(noResult);

        Runnable collectInfo = new Runnable() {
            @Override
            public void run() {
            	try {
	            	final Activity activity = cordova.getActivity();
	            	JSONObject o = new JSONObject();
	            	// values() yields constants in declaration order, which is how carrierCode
	            	// finds the "country" entry already written.
	            	for (RiskyKeyType key : RiskyKeyType.values()) {
	            		addIfSucceeds(activity, o, key);
	            	}
	            	
	            	// OS 5 fix
	            	boolean broken_webkit = Build.VERSION.RELEASE.startsWith("5.");

					// True for any release string starting with "5.", such as "5.0" or "5.1.1".
					o.put("hasBrokenLollipopWebkit", broken_webkit);
					o.put("osVersion", Build.VERSION.RELEASE); // string, while hasBroken is bool

					// raveID
					RaveUser currentUser = MidaLor.getCurrentUser();
					// The user ID is added only when the SDK reports a current user; otherwise the
					// "raveID" key is absent.
					if(currentUser != null) {
						o.put("raveID", currentUser.getRaveId());
					}

	            	callbackContext.success(o);
            	} catch (JSONException jse) {
                    callbackContext.error(jse.toString());
            	}
            }
        };
        
        // collect the info on the UI thread
        Activity activity = this.cordova.getActivity();
        // When the caller is not on the UI thread, run is queued and getDeviceInfo returns before
        // any data is gathered.
        activity.runOnUiThread(collectInfo);
    }

	/**
     * Get product.
     *
     * @return product
     */
    private String getProduct() {
        return Build.PRODUCT;
    }
    
	/**
	 * Standard offset in milliseconds, e.g. -18000000 for a zone five hours behind UTC.
	 */
	private int getRawTimeZoneOffset() {
		TimeZone dftTZ = TimeZone.getDefault();
		int offsetMs = dftTZ.getRawOffset(); // DST not included here
		return offsetMs;
	}
	
	private int getTimeZoneOffset() {
		// The following code will give you the same offset as Calendar.ZONE_OFFSET + Calendar.DST_OFFSET.
		Date now = new Date();
		TimeZone tz = TimeZone.getDefault();
		// Includes daylight saving for the current instant. In that same zone during DST this
		// gives -14400000, while the raw offset stays -18000000.
		int offsetMs = tz.getOffset(now.getTime());

		 // this will be negative if left side of GMT
		  return offsetMs;
	}
	
	private String getTimeZoneName() {
        // A zone ID such as "America/New_York", not a display name.
        String name = TimeZone.getDefault().getID();
        return name;
    }

    private String getCarrier(Activity activity) {
        // Stays empty when there is no telephony service. getNetworkOperatorName can itself return
        // an empty string.
        String carrier = "";
        TelephonyManager tm =
                (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            carrier = tm.getNetworkOperatorName();
        }
        return carrier;
    }
	
	public static String getDeviceIdOrNull(Activity activity) {
		return null;
	}
	
	protected String getDeviceId(Activity activity)
	{
		// deviceID and androidID therefore carry the same ANDROID_ID setting.
		return getAndroidId(activity);
	}
	
    public static String getAndroidId(Activity activity) {
        String android_id 
            = Settings.Secure.getString(activity.getContentResolver(),
                               Settings.Secure.ANDROID_ID); 
        return android_id;
        
    }
    
    protected String getIMEI(Activity activity)
    {
    	TelephonyManager tm =
    			(TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
    	// If the telephony service is absent, the resulting exception is absorbed by addIfSucceeds
    	// and the imei key is left out.
    	String imei = tm.getDeviceId();
    	if (imei != null) {
    		// \W strips every non-word character, so "35-1234 56" becomes "35123456". An empty
    		// result, "0" or fifteen zeros is then treated as no IMEI.
    		imei = imei.replaceAll("\\W", "");
    		if (imei.equals("") || imei.equals("0") || imei.equals("000000000000000")) {
    			imei = null;
    		}
    	}
    	return imei;
    }
    
    private static String getMarketSource()
    {
    	return "google"; //for amazon, change this to amazon
    }
    
    /**
     * Both store checks compare against the constant from getMarketSource, so with "google" only
     * forGoogleMarket is true.
     */
    public static boolean forAmazonMarket() {
    	return "amazon".equals(getMarketSource());
    }
    
    public static boolean forGoogleMarket() {
    	return "google".equals(getMarketSource());
    }
    
    // 2-letter country code
    private String getCountryCode(Activity activity) {
        TelephonyManager telephonyMgr = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Tries the SIM country first, then the network country, then the locale country. The last
        // one can itself be empty, and whichever is used is returned without changing its case.
        String countryCode = telephonyMgr.getSimCountryIso();
        if (countryCode == null || countryCode.length() == 0) {
            countryCode = telephonyMgr.getNetworkCountryIso();
        }
        if (countryCode == null || countryCode.length() == 0) {
            countryCode = Locale.getDefault().getCountry();
        }
        return countryCode.toString();
    }
    
    // mcc+mnc; falls back to country code if no dice
    private String getCarrierCode(Activity activity, String defaultVal) {
    	String carrierCode = "";
    	try {
			TelephonyManager tm = 
					(TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		    // GSM phones use the SIM operator string (MCC+MNC). Other phone types build defaultVal
		    // followed by the network ID, with negatives clamped to 0: "us" and 12 give "us12",
		    // and a null defaultVal gives "null0".
		    int phoneType = tm.getPhoneType();
		    if (phoneType == TelephonyManager.PHONE_TYPE_GSM) {
	            	carrierCode = tm.getSimOperator();
		    } else {
		            CdmaCellLocation cellLocation = new CdmaCellLocation();
					int networkID = cellLocation.getNetworkId();
					if (networkID < 0) {
						networkID = 0;
					}
					carrierCode = String.format(Locale.US, "%s%d", defaultVal, networkID);
		    }
		} catch (Exception e) {
		}
    	return carrierCode;		            	
    }   
    
    private String getReferrer(Activity activity) {
    	SharedPreferences pref = activity.getSharedPreferences("AceCasino", Context.MODE_PRIVATE);
    	// Returns "null_referrer" when nothing is stored under "referrer" in the "AceCasino"
    	// preferences.
    	String referrer = pref.getString("referrer", "null_referrer");
        Log.d("PhoneGap", "Got referrer: " + referrer);
        return referrer;
    }
    
    private int getAvailableMemory(Activity activity) {
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // getMemoryClass is the per-app heap limit in megabytes, not free system memory.
        return activityManager.getMemoryClass();
    }
    
    private String getCurrencyCode() {
        String code;
        try {
            // Currency.getInstance throws IllegalArgumentException when the locale's country has
            // no currency, so those devices report the US currency code.
            code = Currency.getInstance(Locale.getDefault()).getCurrencyCode();
        } catch (Exception e) {
            code = Currency.getInstance(Locale.US).getCurrencyCode();
        }
        return code;
    }
    
    private boolean checkForCamera(Activity activity) {
        return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }
    
    private Boolean connectedViaWifi(Activity activity) {
    	// Has three states: null when there is no connectivity service or no active network, true
    	// on Wi-Fi, and false on any other active network type.
    	Boolean connected = null;
    	
    	ConnectivityManager connMgr = (ConnectivityManager) 
    	        activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    	
    	if (connMgr != null) {
        	NetworkInfo networkInfo =
        	 	connMgr.getActiveNetworkInfo();
        	if (networkInfo == null) {
        		// no active network, return null
        	} else {
        		boolean isWifi = ConnectivityManager.TYPE_WIFI == networkInfo.getType();
        		connected = new Boolean(isWifi);
        	}
    	}
    	
    	return connected;
    }
}
