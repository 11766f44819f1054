package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

/**
 * Stand-in for Google Play services' AdvertisingIdClient (the vendor library can't be had here):
 * the advertising id of this install is made on the first request and kept in the app's
 * preferences. Ad tracking is limited only when the device's "limit_ad_tracking" secure setting
 * is 1; then, as on a device where the user opted out, the id reads as all zeros.
 */
public class AdvertisingIdClient
{
    private static final String PREFS_FILE = "standin.gms.adid";
    private static final String PREFS_ID = "advertisingId";
    private static final String SETTING_LIMIT_AD_TRACKING = "limit_ad_tracking";
    private static final String ZERO_ID = "00000000-0000-0000-0000-000000000000";

    /**
     * Never blocks or throws in this stub. The library blocks, throws IllegalStateException on the
     * main thread and gets the id from Play services.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        standin.Calls.record("AdvertisingIdClient.getAdvertisingIdInfo");
        boolean limited = Settings.Secure.getInt(context.getContentResolver(), SETTING_LIMIT_AD_TRACKING, 0) == 1;
        if (limited) {
            return new Info(ZERO_ID, true);
        }
        return new Info(standin.Install.id(context, PREFS_FILE, PREFS_ID, () -> UUID.randomUUID().toString()), false);
    }

    public static final class Info
    {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
