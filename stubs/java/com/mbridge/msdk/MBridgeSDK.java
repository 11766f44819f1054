package com.mbridge.msdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mbridge.msdk.out.SDKInitStatusListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Mintegral SDK (the vendor SDK can't be had here): init succeeds when the
 * configuration holds a non-empty app id and app key and fails with a message otherwise; the
 * listener is told on the main thread. Nothing is sent anywhere.
 */
public class MBridgeSDK
{
    private static final String KEY_APP_ID = "appId";
    private static final String KEY_APP_KEY = "appKey";

    public Map<String, String> getMBConfigurationMap(String appId, String appKey) {
        Map<String, String> map = new HashMap<>();
        map.put(KEY_APP_ID, appId);
        map.put(KEY_APP_KEY, appKey);
        return map;
    }

    public void init(Map<String, String> configuration, Context context, final SDKInitStatusListener listener) {
        final String appId = configuration.get(KEY_APP_ID);
        String appKey = configuration.get(KEY_APP_KEY);
        standin.Calls.record("MBridgeSDK.init " + appId);
        final String failure;
        if (appId == null || appId.isEmpty()) {
            failure = "app id is empty";
        } else if (appKey == null || appKey.isEmpty()) {
            failure = "app key is empty";
        } else {
            failure = null;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (failure == null) {
                    listener.onInitSuccess();
                } else {
                    listener.onInitFail(failure);
                }
            }
        });
    }
}
