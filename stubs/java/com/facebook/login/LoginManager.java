package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the Facebook SDK's LoginManager (the vendor SDK can't be had here): a login grants
 * the permissions asked for and makes a new token for this install's user (its id made once and
 * kept in preferences). The outcome comes back as an activity result that the activity routes
 * through its CallbackManager to the registered callback; the token then becomes current.
 */
public class LoginManager
{
    private static final String PREFS_FILE = "standin.facebook";
    private static final String PREFS_USER_ID = "userId";
    private static final String EXTRA_TOKEN = "standin.facebook.token";
    private static final String EXTRA_USER_ID = "standin.facebook.userId";
    private static final String EXTRA_PERMISSIONS = "standin.facebook.permissions";
    private static final long TOKEN_LIFETIME_MS = TimeUnit.DAYS.toMillis(60);

    private static LoginManager instance;

    private LoginManager() {}

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /** Replaces the callback registered earlier on this manager; null removes it. */
    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        if (callback == null) {
            callbackManager.register(CallbackManager.LOGIN_REQUEST_CODE, null);
            return;
        }
        callbackManager.register(CallbackManager.LOGIN_REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                answer(resultCode, data, callback);
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // No login screen is shown and no server is asked: every permission asked for is granted
        // with a new random token and none is ever declined, where the SDK shows Facebook's dialog
        // and the user may decline some.
        standin.Calls.record("LoginManager.logInWithReadPermissions " + permissions);
        Intent data = new Intent();
        data.putExtra(EXTRA_TOKEN, UUID.randomUUID().toString().replace("-", ""));
        data.putExtra(EXTRA_USER_ID, userId(activity));
        data.putStringArrayListExtra(EXTRA_PERMISSIONS,
                permissions == null ? new ArrayList<String>() : new ArrayList<>(permissions));
        CallbackManager.postActivityResult(activity, CallbackManager.LOGIN_REQUEST_CODE, Activity.RESULT_OK, data);
    }

    public void logOut() {
        // Clears only the access token; the SDK's logOut also clears the current Profile and
        // authentication token.
        standin.Calls.record("LoginManager.logOut");
        AccessToken.setCurrentAccessToken(null);
    }

    private static void answer(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode != Activity.RESULT_OK) {
            callback.onCancel();
            return;
        }
        String error = data.getStringExtra(CallbackManager.EXTRA_ERROR);
        if (error != null) {
            callback.onError(new FacebookException(error));
            return;
        }
        Date now = new Date();
        AccessToken token = new AccessToken(data.getStringExtra(EXTRA_TOKEN), FacebookSdk.getApplicationId(),
                data.getStringExtra(EXTRA_USER_ID), data.getStringArrayListExtra(EXTRA_PERMISSIONS),
                Collections.<String>emptySet(), new Date(now.getTime() + TOKEN_LIFETIME_MS), now);
        AccessToken.setCurrentAccessToken(token);
        callback.onSuccess(new LoginResult(token));
    }

    /** The Facebook user of this install: a numeric id made on the first login and kept. */
    private static String userId(Context context) {
        return standin.Install.id(context, PREFS_FILE, PREFS_USER_ID,
                () -> Long.toString(100000000000000L + (new SecureRandom().nextLong() & Long.MAX_VALUE) % 900000000000000L));
    }
}
