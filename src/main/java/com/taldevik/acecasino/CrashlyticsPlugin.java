/*
 * Connects the app to Firebase Crashlytics. It initializes Firebase on create, tags reports with
 * the character ID on login and turns collection off when consent has been withdrawn.
 * executeFunction routes script commands to custom keys, log lines, error notices and deliberate
 * crash and hang tests. The static helpers post their Crashlytics calls to the main thread through
 * a Handler, so they can be called from any thread.
 */
package com.taldevik.acecasino;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.telvator.cobra.NativePlugin;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class CrashlyticsPlugin extends NativePlugin {
    public static final String TAG = "Crashlytics";

    CrashlyticsPlugin(Main main_) {
        super(main_);
    }

    @Override
    public void onCreate() {
        // Firebase is initialized here before the other methods call
        // FirebaseCrashlytics.getInstance.
        FirebaseApp.initializeApp(activity);
    }

    @Override
    public void onLogin(JSONObject params_) {
        try {
            FirebaseCrashlytics.getInstance().setUserId(params_.optString("characterID"));
            // A missing gdprWithdrawn gives optBoolean's default of false, which leaves collection
            // enabled.
            stopTracking(params_.optBoolean("gdprWithdrawn"));
        } catch (IllegalStateException e) {
            // The failure is reported through the helper that posts to the main thread.
            recordException(e);
        }
    }

    @Override
    public String executeFunction(String action, Object data) throws JSONException {
        // data is parsed as a JSON object for every action, including log and nslog, which then
        // log the raw text instead of a field.
        JSONObject params = new JSONObject(data.toString());
        if (action.equals("nativeCrash")) {
            nativeCrash();
        } else if (action.equals("anrTest")) {
            // Loops forever on the UI thread, which blocks it and stops the app from responding.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(activity, "Starting ANR Test", Toast.LENGTH_LONG).show();
                    Timber.d("ANR Test");
                    //soft lock thread
                    //noinspection InfiniteLoopStatement
                    while (true) {
                    }
                }
            });
        } else if (action.equals("set")) {
            FirebaseCrashlytics.getInstance().setCustomKey(params.optString("key"), params.optString("value"));
        } else if (action.equals("log")) {
            // log and nslog both send the whole payload text as a log line.
            FirebaseCrashlytics.getInstance().log(data.toString());
        } else if (action.equals("nslog")) {
            FirebaseCrashlytics.getInstance().log(data.toString());
        } else if (action.equals("crash")) {
            // The exception goes back to the caller of executeFunction.
            throw new RuntimeException("Test Crash");
        } else if (action.equals("softLock")) {
            // Unlike anrTest, this loops on whichever thread called executeFunction.
            Timber.d("Soft Lock Test");
            //soft lock thread
            //noinspection InfiniteLoopStatement
            while (true) {
            }
        } else if (action.equals("notify")) {
            try {
                // The script stack is split on line breaks and joined by Arrays.toString, so
                // "a\nb" becomes "[a, b]" on one line.
                String[] stacktrace = params.optString("stack").split("\\r?\\n");
                String fullstack = Arrays.toString(stacktrace);
                String message = params.optString("context") + " : " + params.optString("message") + " : " + fullstack;
                notify(message);
            } catch (Exception e) {
                Timber.e(e, "Failure with notify");
                recordException(e);
            }
        } else {
            Timber.e("CrashlyticsPlugin trying to execute unknown command: " + action);
        }
        // Every action that returns gives back null.
        return null;

    }

    /**
     * This is implemented in native code, and its library must be loaded before the call or an
     * UnsatisfiedLinkError is thrown.
     */
    public native static void nativeCrash();

    /**
     * notify sends the message as a log line, not as a non-fatal exception.
     */
    static public void notify(final String msg_) {
        log(msg_);
    }

    static public void setCustomKey(final String key_, final String data_) {
        // A new Handler on the main looper is made for each call, so the work runs on the main
        // thread in the order it was posted.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                FirebaseCrashlytics.getInstance().setCustomKey(key_, data_);
            }
        });
    }

    static public void log(final String message) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                FirebaseCrashlytics.getInstance().log(message);
            }
        });
    }

    static public void recordException(final Exception exception) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                FirebaseCrashlytics.getInstance().recordException(exception);
            }
        });
    }

    static public void stopTracking(boolean gdprWithdrawn_) {
        // true disables collection and false enables it again.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(!gdprWithdrawn_);
    }
}
