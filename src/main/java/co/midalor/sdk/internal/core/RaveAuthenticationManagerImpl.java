/*
 * Drives account sign-in, sign-up, guest login, logout, merging and third-party connect and
 * disconnect by chaining asynchronous calls across three collaborators built in the constructor: a
 * REST auth client, a login system that owns the session and current-user state, and a
 * connect-plugin host. A typical flow acquires a plugin token, calls the REST client, passes any
 * new session id to the login system, and ends in a post-login or post-connect action. That action
 * shows a welcome toast, refreshes data and starts a friends sync. Per-plugin conflict, disconnect
 * and token-import policies fall back to defaults built here. The default conflict policy can
 * raise dialogs on the current activity.
 */
package co.midalor.sdk.internal.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

import co.midalor.sdk.RaveAlreadyAuthenticatedException;
import co.midalor.sdk.RaveAssetsContext;
import co.midalor.sdk.RaveCanceledException;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveNoNetworkException;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.core.RaveAuthenticationManager;
import co.midalor.sdk.core.RaveMergePolicy;
import co.midalor.sdk.core.RaveMergeUser;
import co.midalor.sdk.core.RaveToast;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.internal.Constants;
import co.midalor.sdk.internal.core.auth.RaveAuthRESTAPI;
import co.midalor.sdk.internal.core.auth.RaveConnectPluginHost;
import co.midalor.sdk.internal.core.auth.RaveLoginSystem;
import co.midalor.sdk.internal.core.auth.RaveMetaUser;
import co.midalor.sdk.internal.core.auth.RavePluginPersistenceManager;
import co.midalor.sdk.internal.dao.User;
import co.midalor.sdk.internal.net.RaveServerGateway;
import co.midalor.sdk.login.RaveLoginStatusListener;
import co.midalor.sdk.ui.RaveProgressDisplay;
import co.midalor.util.logger.RaveLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both the public authentication interface and the internal core-authentication hooks.
 * Every listener is reached through a callSafely helper or a null check, except inside
 * acquireToken, the conflict-user lookup and the force-disconnect-not-allowed dialog, where the
 * listener is called directly.
 */
public class RaveAuthenticationManagerImpl extends RaveCoreSupport implements RaveAuthenticationManager,
        RaveCoreAuthentication {

    private static final String TAG = "RaveAuthenticationManager";

    /**
     * Per-plugin conflict policies keyed by plugin key. A missing entry falls back to
     * defaultConflictResolutionPolicy at lookup time, so changing the default also affects every
     * plugin without its own entry.
     */
    private HashMap<String, RaveConflictResolutionPolicy> conflictResolutionPolicies;
    private RaveConflictResolutionPolicy defaultConflictResolutionPolicy;

    /**
     * Disconnect policies follow the same key-then-default lookup as the conflict policies. A null
     * result makes disconnectFromInternal skip the policy and disconnect at once.
     */
    private HashMap<String, RaveDisconnectPolicy> disconnectPolicies;
    private RaveDisconnectPolicy defaultDisconnectPolicy;

    /**
     * Token-import policies keyed by plugin key. They are read only through
     * getTokenImportPolicyFor, which falls back to the default import policy.
     */
    private HashMap<String, RaveTokenImportPolicy> tokenImportPolicies;
    private RaveTokenImportPolicy defaultTokenImportPolicy;

    /**
     * Single listener slot. Setting a new listener replaces the old one, and
     * fireLoginStatusUpdated does nothing while the slot is null.
     */
    private RaveLoginStatusListener loginStatusListener;

    private RavePluginPersistenceManager pluginTokenManager;

    private RaveAuthRESTAPI restAPI;
    private RaveLoginSystem loginSystem;

    /**
     * Consulted only by the default conflict policy. When it is null, an already-associated
     * conflict skips the merge prompt and goes to the force-disconnect dialogs instead.
     */
    private RaveMergePolicy mergePolicy;

    /**
     * Extra listener notified after the login system finishes init, a network change or onStart,
     * each time after the caller's own listener.
     */
    private RaveCompletionListener loginSystemRunListener;

    /**
     * Becomes true only in the completion of onRaveInit, even when that completion carries an
     * exception. Until then didNetworkChange and onStart return without calling their listeners.
     */
    private boolean isInitialized;

    private RaveConnectPluginHost pluginHost = new RaveConnectPluginHost();

    /**
     * restAPI must be built before loginSystem, because the login system is handed the REST
     * client. All three default policies are created eagerly, so the policy lookups have a default
     * from the start.
     */
    public RaveAuthenticationManagerImpl(Context context) {
        super(context);

        restAPI = new RaveAuthRESTAPI(context, this);

        loginSystem = new RaveLoginSystem(context, this, restAPI);
        pluginTokenManager = new RavePluginPersistenceManager(context);

        conflictResolutionPolicies = new HashMap<String, RaveConflictResolutionPolicy>();
        defaultConflictResolutionPolicy = createDefaultConflictResolutionPolicy();

        disconnectPolicies = new HashMap<String, RaveDisconnectPolicy>();
        defaultDisconnectPolicy = createDefaultDisconnectPolicy();

        tokenImportPolicies = new HashMap<String, RaveTokenImportPolicy>();
        defaultTokenImportPolicy = createDefaultTokenImportPolicy();

        isInitialized = false;
    }

    @Override
    public void setContext(Context mContext) {
        super.setContext(mContext);
        loginSystem.setContext(mContext);
        restAPI.setContext(mContext);
        pluginTokenManager.setContext(mContext);
    }

    @Override
    public void onRaveInit(final RaveCompletionListener listener) {

        pluginHost.initPlugins(getContext());

        loginSystem.didInitialize(new RaveCompletionListener() {

            @Override
            public void onComplete(RaveException exception) {
                isInitialized = true;
                pluginHost.updateReadiness();

                pluginHost.syncFriends(true);

                if (getMetaUser().getSid() != null) {
                    MidaLor.getManager().getCachePolicy().onLogin();
                }

                if (listener != null) {
                    listener.onComplete(exception);
                }

                if (loginSystemRunListener != null) {
                    loginSystemRunListener.onComplete(exception);
                }
            }
        });
    }

    @Override
    public void didNetworkChange(final RaveCompletionListener listener) {
        if (!this.isInitialized) {
            return;
        }

        loginSystem.didNetworkChange(new RaveCompletionListener() {

            @Override
            public void onComplete(RaveException exception) {
                pluginHost.syncFriends(false);

                if (listener != null) {
                    listener.onComplete(exception);
                }

                if (loginSystemRunListener != null) {
                    loginSystemRunListener.onComplete(exception);
                }
            }
        });
    }

    @Override
    public void setLoginSystemRunListener(RaveCompletionListener listener) {
        this.loginSystemRunListener = listener;
    }

    @Override
    public void invalidSID(RaveCompletionListener listener) {
        loginSystem.invalidSID(listener);

    }

    @Override
    public void onStart(final RaveCompletionListener listener) {
        if (!this.isInitialized) {
            return;
        }

        loginSystem.onStart(new RaveCompletionListener() {

            @Override
            public void onComplete(RaveException exception) {
                if (listener != null) {
                    listener.onComplete(exception);
                }

                if (loginSystemRunListener != null) {
                    loginSystemRunListener.onComplete(exception);
                }
            }
        });
        pluginHost.syncFriends(false);
    }

    @Override
    public String getSessionID() {
        return getMetaUser().getSid();
    }

    @Override
    public boolean isLoggedIn() {
        return getMetaUser().getRaveId() != null;
    }

    @Override
    public boolean isAnonymous() {
        RaveMetaUser user = getMetaUser();
        return user.getRaveId() == null
                || user.getState() == RaveUser.RaveUserState.ANONYMOUS;
    }

    @Override
    public RaveMetaUser getMetaUser() {
        return loginSystem.getMetaUser();
    }

    @Override
    public RavePluginPersistenceManager getPluginPersistenceManager() {
        return this.pluginTokenManager;
    }

    @Override
    public void initVolatileRaveId() {
        loginSystem.initVolatileRaveId();
    }

    @Override
    public String getVolatileRaveId() {
        return loginSystem.getVolatileRaveId();
    }

    @Override
    public void onUserUpdated(User user, RaveCompletionListener listener) {
        loginSystem.onUserUpdated(user, listener);
    }

    @Override
    public void registerDeviceId(final String deviceId,
                                 final RaveCompletionListener listener) {
        restAPI.registerDeviceId(deviceId, listener);
    }


    @Override
    public Collection<?> getConnectPlugins() {
        return pluginHost.getPlugins();
    }

    @Override
    public Object getConnectPlugin(String pluginKey) {
        return pluginHost.getPlugin(pluginKey);
    }

    @Override
    public void registerConnectPlugin(String pluginKey) {
        if (pluginKey != null && pluginHost.getPlugin(pluginKey) == null) {
            if (pluginKey.equals("Facebook")) {
                RaveConnectPlugin plugin = createPrivatePlugin(Constants.INTERNAL_DEFAULT_PLUGIN_FACEBOOK_CLASS);
                if (plugin != null) {
                    this.registerConnectPlugin(plugin);
                }
            } else if (pluginKey.equals("Google+")) {
                RaveConnectPlugin plugin = createPrivatePlugin(Constants.INTERNAL_DEFAULT_PLUGIN_GOOGLEPLUS_CLASS);
                if (plugin != null) {
                    this.registerConnectPlugin(plugin);
                }
            } else if (pluginKey.equals("Twitter")) {
                RaveConnectPlugin plugin = createPrivatePlugin(Constants.INTERNAL_DEFAULT_PLUGIN_TWITTER_CLASS);
                if (plugin != null) {
                    this.registerConnectPlugin(plugin);
                }
            } else if (pluginKey.equals("Phonebook")) {
                RaveConnectPlugin plugin = createPrivatePlugin(Constants.INTERNAL_DEFAULT_PLUGIN_PHONEBOOK_CLASS);
                if (plugin != null) {
                    this.registerConnectPlugin(plugin);
                }
            } else if (pluginKey.equals("Google")) {
                RaveConnectPlugin plugin = createPrivatePlugin(Constants.INTERNAL_DEFAULT_PLUGIN_GOOGLE_CLASS);
                if (plugin != null) {
                    this.registerConnectPlugin(plugin);
                }
            }
        }
    }

    private RaveConnectPlugin createPrivatePlugin(String clsName) {

        ClassLoader cl = getClass().getClassLoader();
        try {
            Class<?> pluginImpl = cl.loadClass(clsName);
            Constructor<?> ctor = pluginImpl.getConstructor();
            return (RaveConnectPlugin) ctor.newInstance();
        } catch (ClassNotFoundException e) {
            RaveLog.e(TAG, "Class not found - " + clsName, e);
        } catch (NoSuchMethodException e) {
            RaveLog.e(TAG, "No suitable constructor found - " + clsName, e);
        } catch (InvocationTargetException e) {
            RaveLog.e(TAG, "Error creating instance of " + clsName, e);
        } catch (InstantiationException e) {
            RaveLog.e(TAG, "Error creating instance of " + clsName, e);
        } catch (IllegalAccessException e) {
            RaveLog.e(TAG, "Error creating instance of " + clsName, e);
        }

        return null;
    }


    @Override
    public void registerConnectPlugin(RaveConnectPlugin plugin) {
        pluginHost.addPlugin(plugin);
    }

    @Override
    public void loginAsGuest(final String deviceId,
                             final RaveCompletionListener listener) {
        assertSystemStarted();

        // register an anonymous user
        restAPI.registerAnonymous(deviceId, new RaveAuthRESTAPI.AuthUserListener() {

            @Override
            public void onComplete(User user, RaveException exception) {
                if (exception != null) {
                    callSafely(TAG, listener, exception);
                    return;
                }

                // The user is saved before the session exists so that the local rave id is already
                // set when onNewSID runs.
                saveToCurrentUser(user, null, true);

                // create session with the newly created anonymous user.
                restAPI.createSession(null, user.getUuid(),
                        new RaveAuthRESTAPI.AuthSidListener() {

                            @Override
                            public void onComplete(String sid,
                                                   RaveException exception) {
                                if (exception != null) {
                                    callSafely(TAG, listener, exception);
                                    return;
                                }

                                loginSystem.onNewSID(sid, null, false,
                                        new RaveCompletionListener() {

                                            @Override
                                            public void onComplete(
                                                    RaveException exception) {
                                                callSafely(TAG,
                                                        listener,
                                                        exception);

                                            }
                                        });
                            }
                        });
            }
        });
    }

    @Override
    public void loginWith(final String thirdPartyAuthSource,
                          final RaveCompletionListener listener) {
        assertSystemStarted();

        if (MidaLor.isAuthenticated()) {
            throw new RaveAlreadyAuthenticatedException();
        }

        final RaveConnectPlugin plugin = pluginHost.getPlugin(thirdPartyAuthSource);
        if (plugin == null) {
            callSafely(TAG, listener, new RaveException(
                    "No connect plugin registered by name "
                            + thirdPartyAuthSource));
            return;
        }

        // A one-element array gives the anonymous classes a mutable flag. Once the user cancels,
        // the listener has already received RaveCanceledException, and any late token result is
        // dropped so the listener is not called a second time.
        final boolean[] userCanceled = new boolean[]{false};

        MidaLor.getProgress().show(
                "Signing in with " + plugin.getDisplayName() + "...", new RaveProgressDisplay.CancelHandler() {

                    @Override
                    public void onCancel() {
                        userCanceled[0] = true;
                        MidaLor.getProgress().dismiss();
                        callSafely(TAG, listener, new RaveCanceledException(
                                "User canceled"));
                    }
                }
        );

        acquireToken(plugin, new RaveCompletionListener() {

            @Override
            public void onComplete(RaveException exception) {
                // Both branches are skipped after a cancel. The progress display was already
                // dismissed by the cancel handler.
                if (!userCanceled[0]) {
                    if (exception != null) {
                        MidaLor.getProgress().dismiss();
                        callSafely(TAG, listener, exception);
                    } else {

                        RaveLog.d(TAG,
                                "Token acquired for plugin ["
                                        + thirdPartyAuthSource + "]");

                        // The state is read before the connect request so that isNewUser reflects
                        // whether the account was anonymous before connecting changed it.
                        final RaveUser.RaveUserState initialState = getMetaUser().getState();

                        RaveAuthRESTAPI.AuthConnectStateListener connectStateListener = new RaveAuthRESTAPI.AuthConnectStateListener() {

                            @Override
                            public void onComplete(User user,
                                                   Collection<String> connectIds,
                                                   RaveConnectPlugin.ConnectState connectState, RaveException exception) {
                                // exception is tested first because the "No session" path below
                                // passes a null connectState. With any exception the null is never
                                // dereferenced, and control falls through to the login fallback.
                                if (exception == null
                                        && connectState.isConnected) {
                                    boolean isNewUser = initialState == RaveUser.RaveUserState.ANONYMOUS;

                                    RaveMetaUser self = getMetaUser();
                                    // The returned user is saved only when it is the same account
                                    // as the local rave id. Otherwise the current user stays
                                    // untouched.
                                    if (user.getUuid() != null
                                            && user.getUuid().equals(
                                            self.getRaveId())) {
                                        saveToCurrentUser(user, connectIds, false);
                                    }

                                    MidaLor.getProgress().dismiss();
                                    callSafely(
                                            TAG,
                                            createPostConnectAction(
                                                    thirdPartyAuthSource, isNewUser, listener),
                                            null);
                                    return;
                                }

                                RaveLog.d(TAG, "Falling back to login");

                                // The fallback passes true as isNewUser, which only takes effect
                                // if the session attempt fails and registration succeeds.
                                attemptCreateSessionWithRegisterFallback(
                                        plugin, true,
                                        new RaveCompletionListener() {

                                            @Override
                                            public void onComplete(RaveException exception) {
                                                MidaLor.getProgress().dismiss();
                                                if (listener != null) {
                                                    listener.onComplete(exception);
                                                }
                                            }
                                        });

                            }
                        };

                        // Without a session id the connect step is skipped entirely. The listener
                        // is fed an error so that the flow always takes the create-session and
                        // register fallback.
                        if (getMetaUser().getSid() != null) {
                            restAPI.connectViaPlugin(plugin, false, connectStateListener);
                        } else {
                            connectStateListener.onComplete(null, null, null,
                                    new RaveException("No session"));
                        }

                    }
                }
            }
        });

    }

    /**
     * Tries a session for the plugin first and reports it with newUser false. Any session error is
     * discarded in favour of registering. Only a registration error reaches the listener; a
     * successful registration runs the post-login action with the caller's isNewUser flag.
     */
    public void attemptCreateSessionWithRegisterFallback(
            final RaveConnectPlugin plugin, final boolean isNewUser,
            final RaveCompletionListener listener) {
        final String thirdPartyAuthSource = plugin.getKeyName();

        attemptCreateSession(plugin, new RaveCompletionListener() {

            @Override
            public void onComplete(RaveException exception) {
                if (exception == null) {
                    callSafely(
                            TAG,
                            createPostLoginAction(thirdPartyAuthSource,
                                    false, listener),
                            null);
                    return;
                }

                RaveLog.d(TAG, "Falling back to register");

                attemptRegisterNewUser(plugin,
                        new RaveCompletionListener() {

                            @Override
                            public void onComplete(RaveException exception) {
                                if (exception == null) {
                                    callSafely(
                                            TAG,
                                            createPostLoginAction(
                                                    thirdPartyAuthSource,
                                                    isNewUser, listener),
                                            null);
                                } else {
                                    callSafely(TAG, listener, exception);
                                }
                            }
                        });
            }
        });
    }

    @Override
    public void signInWithEmail(String email, String password,
                                RaveCompletionListener listener) {
        // Same path as the plugin-free attemptCreateSession, including the optional merge of a
        // local anonymous account before the password session is created.
        attemptCreateSession(email, password, listener);
    }

    @Override
    public void signUpWithEmail(String email, String password,
                                final RaveCompletionListener listener) {
        try {
            RaveServerGateway.RaveJsonObjectRequest request = getServerGateway().createJSONPOSTRequest(
                    "auth/register",
                    buildAuthPayload(email, password, true),
                    new RaveServerGateway.RaveServerJSONResponseHandler() {

                        @Override
                        public void onResponse(JSONObject response,
                                               RaveException exception) {
                            callSafely(TAG, listener, exception);
                        }
                    });

            getServerGateway().queueRequest(request);
        } catch (JSONException ex) {
            callSafely(TAG, listener, new RaveException(ex));
        }

    }

    @Override
    public void sendResetPasswordToEmail(String email,
                                         final RaveCompletionListener listener) {

        try {
            JSONObject emailJSON = new JSONObject();
            emailJSON.put("email", email);

            JSONObject rootJSON = new JSONObject();
            rootJSON.put("user", emailJSON);

            RaveServerGateway.RaveJsonObjectRequest request = getServerGateway().createJSONPOSTRequest(
                    "auth/sessions/password/forgot", rootJSON,
                    new RaveServerGateway.RaveServerJSONResponseHandler() {

                        @Override
                        public void onResponse(JSONObject response,
                                               RaveException exception) {
                            callSafely(TAG,
                                    listener, exception);
                        }
                    });

            getServerGateway().queueRequest(request);
        } catch (JSONException ex) {
            callSafely(TAG, listener, new RaveException(ex));
        }
    }

    private JSONObject buildAuthPayload(String email, String password,
                                        boolean forRegister) throws JSONException {
        JSONObject userJSON = new JSONObject();
        userJSON.put("email", email);
        userJSON.put("password", password);

        if (forRegister) {
            int at = email.indexOf("@");
            if (at != -1) {
                String prefix = email.substring(0, at);
                userJSON.put("display_name", prefix);
            }
        }

        JSONObject appJSON = new JSONObject();
        appJSON.put("uuid", RaveSettings.get(RaveSettings.General.ApplicationID));

        JSONObject deviceJSON = new JSONObject();
        deviceJSON.put("identifier", MidaLor.getDeviceId());

        if (forRegister) {
            deviceJSON.put("name", "Android " + (Build.MODEL == null ? "" : Build.MODEL));
        }

        JSONObject result = new JSONObject();
        result.put("user", userJSON);
        result.put("app", appJSON);
        result.put("device", deviceJSON);

        return result;
    }

    @Override
    public void connectTo(String pluginKey,
                          RaveCompletionListener listener) {
        RaveLog.d(TAG, "connectTo");
        connectToInternal(pluginKey, false, getConflictResolutionPolicyFor(pluginKey), listener);
    }

    @Override
    public void connectTo(String pluginKey,
                          RaveConflictResolutionPolicy conflictResolutionPolicy,
                          RaveCompletionListener listener) {
        RaveLog.d(TAG, "connectTo");
        connectToInternal(pluginKey, false, conflictResolutionPolicy, listener);
    }

    @Override
    public void forceConnectTo(String pluginKey,
                               RaveCompletionListener listener) {
        RaveLog.d(TAG, "forceConnectTo");
        connectToInternal(pluginKey, true, getConflictResolutionPolicyFor(pluginKey), listener);
    }

    private void connectToInternal(final String pluginKey,
                                   final boolean disconnectOtherAssociations,
                                   final RaveConflictResolutionPolicy conflictResolutionPolicy,
                                   final RaveCompletionListener listener) {
        assertInitialized();

        if (getMetaUser().getSid() == null) {
            callSafely(TAG, listener,
                    new RaveException("No session"));
            return;
        }

        final RaveConnectPlugin plugin = pluginHost.getPlugin(pluginKey);
        if (plugin == null) {
            callSafely(TAG, listener, new RaveException(
                    "No connect plugin registered by name " + pluginKey));
            return;
        }

        // Mutable cancel flag shared with the cancel handler, as in loginWith. After a cancel,
        // token results are ignored so the listener fires only once.
        final boolean[] userCanceled = new boolean[]{false};

        MidaLor.getProgress().show(
                "Connecting with " + plugin.getDisplayName() + "...", new RaveProgressDisplay.CancelHandler() {

                    @Override
                    public void onCancel() {
                        userCanceled[0] = true;
                        MidaLor.getProgress().dismiss();
                        callSafely(TAG, listener, new RaveCanceledException(
                                "User canceled"));
                    }
                }
        );

        acquireToken(plugin, new RaveCompletionListener() {

            @Override
            public void onComplete(RaveException exception) {
                if (!userCanceled[0]) {
                    if (exception != null) {
                        MidaLor.getProgress().dismiss();
                        callSafely(TAG, listener, exception);
                    } else {

                        // Captured before attemptConnect so that a user who was ANONYMOUS before
                        // connecting counts as new for the post-connect toast and the cache login.
                        final RaveUser.RaveUserState initialState = getMetaUser().getState();

                        attemptConnect(plugin, disconnectOtherAssociations, conflictResolutionPolicy,
                                new RaveCompletionListener() {

                                    @Override
                                    public void onComplete(
                                            RaveException exception) {
                                        if (exception == null) {
                                            boolean isNewUser = initialState == RaveUser.RaveUserState.ANONYMOUS;

                                            RaveCompletionListener postConnectAction =
                                                    createPostConnectAction(pluginKey, isNewUser,
                                                            new RaveCompletionListener() {

                                                                @Override
                                                                public void onComplete(RaveException exception) {
                                                                    MidaLor.getProgress().dismiss();
                                                                    if (listener != null) {
                                                                        listener.onComplete(exception);
                                                                    }
                                                                }
                                                            });

                                            // The exception is null here, and
                                            // createPostConnectAction ignores its argument anyway.
                                            postConnectAction.onComplete(exception);
                                        } else {
                                            MidaLor.getProgress().dismiss();
                                            callSafely(TAG, listener, exception);
                                        }
                                    }
                                });
                    }
                }
            }
        });
    }

    @Override
    public void disconnectFrom(final String pluginKey,
                               final RaveCompletionListener listener) {
        assertInitialized();

        disconnectFromInternal(pluginKey, true, listener);
    }

    @Override
    public boolean lastKnownReadinessOf(String thirdPartyAuthSource) {
        assertSystemStarted();

        RaveConnectPlugin plugin = pluginHost.getPlugin(thirdPartyAuthSource);
        if (plugin == null) {
            return false;
        } else {
            return plugin.getLastKnownReadiness();
        }
    }

    @Override
    public void checkReadinessOf(String thirdPartyAuthSource,
                                 RaveReadinessListener listener) {
        assertSystemStarted();

        RaveConnectPlugin plugin = pluginHost.getPlugin(thirdPartyAuthSource);
        if (plugin == null) {
            callSafely(TAG, false, listener, new RaveException(
                    "No connect plugin registered by name "
                            + thirdPartyAuthSource));
            return;
        }

        plugin.checkReadiness(listener);
    }

    @Override
    public String getCurrentTokenFrom(String pluginKey, RaveConnectPlugin.RaveTokenType type) {
        assertInitialized();

        RaveConnectPlugin plugin = pluginHost.getPlugin(pluginKey);
        if (plugin == null) {
            return null;
        }

        return plugin.getCurrentToken(type);
    }

    @Override
    public String getCurrentTokenFrom(String pluginKey) {
        assertInitialized();

        RaveConnectPlugin plugin = pluginHost.getPlugin(pluginKey);
        if (plugin == null) {
            return null;
        }

        return plugin.getCurrentToken();
    }

    @Override
    public void useTokenForRaveUpgradeWith(String pluginKey, String token) {
        pluginHost.putUpgradeToken(pluginKey, token);
    }

    @Override
    public void logOut(final RaveCompletionListener listener) {
        assertSystemStarted();

        if (!MidaLor.isLoggedIn()) {
            callSafely(TAG, listener,
                    new RaveException("Not logged in"));
            return;
        }

        boolean networkAvailable = MidaLor.isNetworkAvailable();

        if (networkAvailable) {
            restAPI.deleteSession(new RaveCompletionListener() {

                @Override
                public void onComplete(RaveException exception) {
                    if (listener != null) {
                        pluginHost.logOut();
                        loginSystem.logOutAndClearCache(listener);
                    }
                }
            });
        }

        if (listener != null) {
            if (!networkAvailable) {
                pluginHost.logOut();
                loginSystem.logOutAndClearCache(listener);
            }
        } else {
            pluginHost.logOut();
            loginSystem.logOutAndClearCache(listener);
        }
    }

    @Override
    public void fetchConnectStateOf(final String pluginKey,
                                    final RaveConnectStateListener listener) {
        assertInitialized();

        final RaveConnectPlugin plugin = pluginHost.getPlugin(pluginKey);
        if (plugin == null) {
            callSafely(TAG, false, null, listener, new RaveException(
                    "No connect plugin registered by name " + pluginKey));
            return;
        }

        restAPI.fetchConnectStateOf(plugin, new RaveAuthRESTAPI.AuthConnectStateListener() {

            @Override
            public void onComplete(User user, Collection<String> connectIds,
                                   RaveConnectPlugin.ConnectState connectState, RaveException exception) {
                if (exception != null) {
                    callSafely(TAG, false, null, listener,
                            exception);
                } else {
                    saveToCurrentUser(user, connectIds, plugin.getThirdPartySource() != null);
                    callSafely(TAG, connectState.isConnected,
                            connectState.userId, listener, exception);
                }

            }
        });
    }

    @Override
    public void fetchThirdPartyInfo(String thirdPartySource,
                                    RaveConnectStateListener listener) {
        assertInitialized();

        RaveConnectPlugin matchPlugin = null;
        for (RaveConnectPlugin plugin : pluginHost.getPlugins()) {
            if (thirdPartySource.equals(plugin.getThirdPartySource())) {
                matchPlugin = plugin;
                break;
            }
        }

        if (matchPlugin != null) {
            fetchConnectStateOf(matchPlugin.getKeyName(), listener);
        } else {
            callSafely(TAG, false, null, listener, new RaveException(
                    "No connect plugin found for third party key " + thirdPartySource));
        }

    }

    @Override
    public void mergeAccountWith(String pluginKey, RaveCompletionListener listener) {
        assertInitialized();

        if (!MidaLor.isNetworkAvailable()) {
            RaveNoNetworkException e = new RaveNoNetworkException("RSNoInternetConnectionErrorStr");
            callSafely(TAG, listener, e);
            return;
        }

        final RaveConnectPlugin loginProvider = pluginHost.getPlugin(pluginKey);
        if (loginProvider == null) {
            callSafely(TAG, listener, new RaveException("Login provider [" + pluginKey + "] not registered"));
            return;
        }

        if (loginProvider.getRaveAuthKey() == null
                || loginProvider.getRaveAuthDictionary() == null) {
            callSafely(TAG, listener, new RaveException("Login provider [" + pluginKey + "] does not support merge"));
            return;
        }

        restAPI.mergeAccountWith(loginProvider, new RaveAuthRESTAPI.AuthMergeListener() {

            @Override
            public void onComplete(String raveId, RaveException exception) {
                if (exception != null) {
                    callSafely(TAG, listener, exception);
                } else {
                    RaveLog.d(TAG, "Successfully merged into user " + raveId);

                    loginSystem.onSIDDeleted(null);

                    loginSystem.clearCache(true);

                    // Token groups are snapshotted before the fresh login and written back when it
                    // completes, whatever its result, so the stored plugin tokens from before the
                    // merge survive the re-login.
                    final Map backup = getPluginPersistenceManager().getTokenGroupsBackup();

                    loginWith(loginProvider.getKeyName(), new RaveCompletionListener() {

                        @Override
                        public void onComplete(RaveException exception) {
                            getPluginPersistenceManager().restoreTokenGroupsFromBackup(backup);
                            callSafely(TAG, listener, exception);

                            ((RaveCoreAppDataKeys) MidaLor.appDataKeysManager).updateStatus(null);
                        }
                    });
                }
            }
        });
    }

    protected void callSafely(String logTag, boolean connected,
                              String userId, final RaveConnectStateListener listener,
                              RaveException exception) {
        if (listener != null) {
            try {
                listener.onComplete(connected, userId, exception);
            } catch (Throwable t) {
                RaveLog.e(logTag,
                        "Error calling onComplete for listener " + listener.getClass().getName(), t);
            }
        }
    }

    protected void callSafely(String logTag, boolean ready,
                              final RaveReadinessListener listener, RaveException exception) {
        if (listener != null) {
            try {
                listener.onComplete(ready, exception);
            } catch (Throwable t) {
                RaveLog.e(logTag,
                        "Error calling onComplete for listener " + listener.getClass().getName(), t);
            }
        }
    }

    /**
     * The incoming exception is ignored. The action shows a welcome toast, fires LOGGED_IN on the
     * registered authentication manager, and then checks plugin readiness. Whatever readiness
     * returns, the listener gets null, and only afterwards do the cache-policy login and a friends
     * sync for the plugin run.
     */
    public RaveCompletionListener createPostLoginAction(final String pluginKeyName, final boolean newUser, final RaveCompletionListener listener) {
        return new RaveCompletionListener() {

            @Override
            public void onComplete(RaveException exception) {

                RaveToast.showWelcomeToast(getContext(), newUser);

                ((RaveCoreAuthentication) MidaLor.authenticationManager)
                        .fireLoginStatusUpdated(
                                RaveLoginStatusListener.RaveLoginStatus.LOGGED_IN, null);

                checkReadinessOf(pluginKeyName,
                        new RaveReadinessListener() {

                            @Override
                            public void onComplete(boolean pass,
                                                   RaveException exception) {
                                callSafely(TAG, listener, null);

                                MidaLor.getManager().getCachePolicy().onLogin();
                                ((RaveCoreContacts) MidaLor.contactsManager).tryFriendsSync(pluginKeyName, true, null);
                            }
                        });
            }
        };
    }

    /**
     * Refreshes the current user and records through setHasCurrentUserData whether that refresh
     * worked. A refresh error is only logged and never reaches the listener. Only a user who was
     * new gets the toast and the cache-policy login. After the readiness check the listener always
     * gets null, followed by a friends sync.
     */
    public RaveCompletionListener createPostConnectAction(final String thirdPartyAuthSource, final boolean newUser, final RaveCompletionListener listener) {
        return new RaveCompletionListener() {

            @Override
            public void onComplete(RaveException exception) {

                MidaLor.usersManager.updateCurrent(new RaveCompletionListener() {

                    @Override
                    public void onComplete(RaveException exception) {

                        if (exception != null) {
                            loginSystem.setHasCurrentUserData(false);
                            RaveLog.w(TAG, exception.getLocalizedMessage(), exception);
                        } else {
                            loginSystem.setHasCurrentUserData(true);
                        }

                        if (newUser) {
                            RaveToast.showWelcomeToast(getContext(), true);

                            MidaLor.getManager().getCachePolicy().onLogin();
                        }

                        checkReadinessOf(thirdPartyAuthSource,
                                new RaveReadinessListener() {

                                    @Override
                                    public void onComplete(
                                            boolean pass,
                                            RaveException exception) {

                                        callSafely(TAG, listener,
                                                null);

                                        ((RaveCoreContacts) MidaLor.contactsManager)
                                                .tryFriendsSync(
                                                        thirdPartyAuthSource,
                                                        true, null);
                                    }
                                });
                    }
                });
            }
        };
    }

    /*
     * Conflict Resolution Policy
     */
    @Override
    public void setDefaultConflictResolutionPolicy(
            RaveConflictResolutionPolicy policy) {
        this.defaultConflictResolutionPolicy = policy;
    }

    /**
     * Recreates the default if it was set to null, but only here. getConflictResolutionPolicyFor
     * reads the field directly, so a null default there means connectTo runs without a policy.
     */
    @Override
    public RaveConflictResolutionPolicy getDefaultConflictResolutionPolicy() {
        if (defaultConflictResolutionPolicy == null) {
            defaultConflictResolutionPolicy = createDefaultConflictResolutionPolicy();
        }

        return defaultConflictResolutionPolicy;
    }

    @Override
    public void setConflictResolutionPolicyFor(String pluginKey,
                                               RaveConflictResolutionPolicy policy) {
        // A null policy stored for a key falls through to the default at lookup, because a null
        // map value looks the same as a missing entry.
        this.conflictResolutionPolicies.put(pluginKey, policy);
    }

    @Override
    public void setDisconnectPolicyFor(String pluginKey,
                                       RaveDisconnectPolicy policy) {
        this.disconnectPolicies.put(pluginKey, policy);
    }

    @Override
    public void setDefaultDisconnectPolicy(RaveDisconnectPolicy policy) {
        this.defaultDisconnectPolicy = policy;
    }


    /*
     * RaveLoginStatusListener
     */

    @Override
    public void setLoginStatusListener(RaveLoginStatusListener listener) {
        this.loginStatusListener = listener;
    }

    @Override
    public void fireLoginStatusUpdated(RaveLoginStatusListener.RaveLoginStatus status, RaveException exception) {
        RaveLog.d(TAG, "Firing login status " + status);
        if (loginStatusListener != null) {
            loginStatusListener.onLoginStatusChanged(status, exception);
        }
    }

    @Override
    public void setDefaultInvalidTokenPolicy(RaveInvalidTokenPolicy policy) {
    }

    @Override
    public void setInvalidTokenPolicyFor(String pluginKey,
                                         RaveInvalidTokenPolicy policy) {
    }

    /*
     * Token Import Policy
     */

    @Override
    public void setDefaultTokenImportPolicy(RaveTokenImportPolicy policy) {
        this.defaultTokenImportPolicy = policy;
    }

    @Override
    public void setTokenImportPolicyFor(String pluginKey,
                                        RaveTokenImportPolicy policy) {
        tokenImportPolicies.put(pluginKey, policy);
    }

    @Override
    public void setMergePolicy(RaveMergePolicy policy) {
        // The default conflict policy reads this field when a conflict happens, not when the
        // policy is built, so setting it later still takes effect.
        this.mergePolicy = policy;
    }

    @Override
    public RaveMergePolicy getMergePolicy() {
        return this.mergePolicy;
    }

    /*
     * CAL
     */

    @Override
    public void checkCrossAppLogin(RaveCompletionListener listener) {
        assertInitialized();
        // Requires initialisation. The cross-app login check itself is delegated entirely to the
        // login system.
        loginSystem.checkCAL(listener);
    }

    @Override
    public RaveCALState getCALState() {
        // Requires initialisation and returns the login system's CAL state unchanged.
        assertInitialized();
        return loginSystem.getCALState();
    }

    @Override
    public void setCALOptOut(boolean optOut) {
        // Requires initialisation and passes the opt-out flag straight to the login system.
        assertInitialized();
        loginSystem.setCALOptOut(optOut);
    }

    public static String createUUID() {
        // The 36-character random UUID string with its four dashes removed, giving 32 hex
        // characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    @Override
    public void acquireToken(final RaveConnectPlugin plugin, final RaveCompletionListener listener) {

        if (plugin.getCurrentToken() != null) {
            listener.onComplete(null);
            return;
        }

        try {
            plugin.getNewToken(listener);
        } catch (Exception ex) {
            listener.onComplete(new RaveException(ex));
        }
    }

    private void attemptConnect(final RaveConnectPlugin plugin,
                                final boolean disconnectOtherAssociations,
                                final RaveConflictResolutionPolicy conflictResolutionPolicy,
                                final RaveCompletionListener listener) {

        RaveLog.d(TAG, "Attempting connect");

        if (plugin.getRaveAuthKey() == null
                && plugin.getThirdPartySource() == null) {
            RaveLog.d(TAG, "Plugin does not have Rave Auth Key or Third Party Source");
            callSafely(TAG, listener, null);
        } else {
            RaveLog.d(TAG, "Connecting via plugin");
            restAPI.connectViaPlugin(plugin, disconnectOtherAssociations,
                    new RaveAuthRESTAPI.AuthConnectStateListener() {

                        @Override
                        public void onComplete(User user,
                                               Collection<String> connectIds, RaveConnectPlugin.ConnectState connectState,
                                               RaveException exception) {
                            if (exception != null) {
                                if (exception.getErrorCode() == 442
                                        || exception.getErrorCode() == 443
                                        || exception.getErrorCode() == 445) {

                                    // A conflict while not logged in is returned unchanged, with
                                    // no merge and no policy.
                                    if (!MidaLor.isLoggedIn()) {
                                        callSafely(TAG, listener,
                                                exception);
                                        return;
                                    }

                                    RaveConflictResolutionPolicy.ConflictType type;
                                    // Code 445 maps to PluginAccountAlreadyInUse, while 442 and
                                    // 443 map to PluginAccountAlreadyAssociatedWithRaveAccount.
                                    // The type decides the auto-merge below and the default
                                    // policy's branch.
                                    if (exception.getErrorCode() == 445)  {
                                        type = RaveConflictResolutionPolicy.ConflictType.PluginAccountAlreadyInUse;
                                    } else {
                                        type = RaveConflictResolutionPolicy.ConflictType.PluginAccountAlreadyAssociatedWithRaveAccount;
                                    }

                                    // a 459 from the merge counts as success
                                    final RaveCompletionListener finalMergeListener = new RaveCompletionListener() {

                                        @Override
                                        public void onComplete(RaveException exception) {
                                            if (exception != null && exception.getErrorCode() == 459) {
                                                callSafely(TAG, listener, null);
                                            } else {
                                                callSafely(TAG, listener, exception);
                                            }
                                        }
                                    };

                                    // A guest or personalized user whose plugin account belongs to
                                    // another rave account is merged straight away, bypassing any
                                    // conflict policy.
                                    if (type == RaveConflictResolutionPolicy.ConflictType.PluginAccountAlreadyAssociatedWithRaveAccount &&
                                            (MidaLor.isLoggedInAsGuest() || MidaLor.isPersonalized())) {
                                        mergeAccountWith(plugin.getKeyName(), finalMergeListener);
                                        return;
                                    }

                                    if (conflictResolutionPolicy == null) {
                                        callSafely(TAG,
                                                listener, exception);
                                        return;
                                    }

                                    try {

                                        conflictResolutionPolicy
                                                .onConnectConflict(
                                                        plugin.getKeyName(),
                                                        type,
                                                        exception,
                                                        new RaveConflictResolutionCallback() {

                                                            @Override
                                                            public void conflictHandlingComplete(
                                                                    Exception exception) {
                                                                // When the policy finishes with an error, the plugin
                                                                // is logged out so a token from the conflicting
                                                                // account does not stay active. A plain Exception is
                                                                // wrapped into a RaveException for the listener.
                                                                if (exception != null) {
                                                                    plugin.logOut();
                                                                }

                                                                callSafely(TAG, listener,
                                                                        (exception == null ? null
                                                                                : new RaveException(exception)));
                                                            }
                                                        });
                                    } catch (Throwable t) {
                                        RaveLog.e(TAG, t.getLocalizedMessage(), t);
                                        callSafely(
                                                TAG,
                                                listener,
                                                new RaveException(
                                                        "There was an error handling the account conflict: " + t.getLocalizedMessage()));
                                    }
                                    return;
                                }

                            } else {
                                // On success the returned user is saved only when it matches the
                                // local rave id, as in loginWith.
                                RaveMetaUser self = getMetaUser();
                                if (user.getUuid() != null
                                        && user.getUuid().equals(self.getRaveId())) {
                                    saveToCurrentUser(user, connectIds, plugin.getThirdPartySource() != null);
                                }
                            }

                            callSafely(TAG, listener, exception);
                        }

                    });
        }
    }

    public void attemptCreateSession(String userName, String password,
                                     final RaveCompletionListener listener) {
        // Written by the merge callback and read later by the session callback, which runs after
        // it because createPasswordSession is started only inside the merge callback.
        final boolean[] foundMatchingRaveId = {false};
        RaveAuthRESTAPI.AuthSidListener sidListener = new RaveAuthRESTAPI.AuthSidListener() {

            @Override
            public void onComplete(String sid, RaveException exception) {

                if (exception != null) {
                    callSafely(TAG, listener, exception);
                    return;
                }

                loginSystem.onNewSID(sid, null, foundMatchingRaveId[0], new RaveCompletionListener() {

                    @Override
                    public void onComplete(RaveException exception) {

                        RaveToast.showWelcomeToast(getContext(), false);

                        callSafely(TAG, listener,
                                exception);
                    }
                });
            }


        };

        if (shouldMergeBeforeCreatingSession()) {
            restAPI.mergePasswordAccountWith(userName, password, new RaveAuthRESTAPI.AuthMergeListener() {

                @Override
                public void onComplete(String raveId, RaveException exception) {
                    if (exception != null) {
                        RaveLog.d(TAG, "Got an exception while trying to merge " + exception.getMessage(), exception);
                    } else {
                        RaveLog.d(TAG, "Merged into uuid " + raveId);
                        foundMatchingRaveId[0] = true;
                    }

                    restAPI.createPasswordSession(userName, password, sidListener);
                }
            });

        } else {
            restAPI.createPasswordSession(userName, password, sidListener);
        }
    }

    public void attemptCreateSession(final RaveConnectPlugin plugin,
                                     final RaveCompletionListener listener) {
        RaveLog.d(TAG, "Attempting create session");

        if (plugin.getRaveAuthKey() == null
                && plugin.getThirdPartySource() == null) {
            callSafely(TAG, listener,
                    new RaveException(
                            "Can not create a session using plugin ["
                                    + plugin.getDisplayName() + "]"));
            return;
        }

        final boolean[] foundMatchingRaveId = new boolean[]{false};

        RaveAuthRESTAPI.AuthSidListener sidListener = new RaveAuthRESTAPI.AuthSidListener() {

            @Override
            public void onComplete(String sid, RaveException exception) {
                if (exception != null) {
                    callSafely(TAG, listener, exception);
                    return;
                }

                loginSystem.onNewSID(sid, plugin.getKeyName(), foundMatchingRaveId[0], new RaveCompletionListener() {

                    @Override
                    public void onComplete(RaveException exception) {
                        callSafely(TAG, listener, exception);
                    }
                });
            }
        };

        if (shouldMergeBeforeCreatingSession()) {

            restAPI.mergeAccountWith(plugin, new RaveAuthRESTAPI.AuthMergeListener() {

                @Override
                public void onComplete(String raveId, RaveException exception) {

                    if (exception != null) {
                        RaveLog.d(TAG, "Got an exception while trying to merge " + exception.getMessage(), exception);
                    } else {
                        RaveLog.d(TAG, "Merged into uuid " + raveId);
                        foundMatchingRaveId[0] = true;
                    }

                    restAPI.createSessionUsingConnectPlugin(plugin, sidListener);
                }
            });
        } else {
            restAPI.createSessionUsingConnectPlugin(plugin, sidListener);
        }
    }

    private boolean shouldMergeBeforeCreatingSession() {
        // Merging is attempted only with a session id, a local rave id, and a state other than
        // AUTHENTICATED. For example, a guest with a session merges, while a user without a
        // session or an authenticated user does not.
        RaveMetaUser metaUser = getMetaUser();

        String localRaveId = metaUser.getRaveId();
        boolean isAnon = metaUser.getState() != RaveUser.RaveUserState.AUTHENTICATED;
        boolean validSid = metaUser.getSid() != null;

        return validSid && localRaveId != null && isAnon;
    }

    public void attemptRegisterNewUser(final RaveConnectPlugin plugin,
                                       final RaveCompletionListener listener) {
        if (plugin.getRaveAuthKey() == null
                && plugin.getThirdPartySource() == null) {
            callSafely(TAG,
                    listener, new RaveException(
                            "Can not register a user using plugin ["
                                    + plugin.getDisplayName() + "]"));
            return;
        }

        restAPI.registerUsingConnectPlugin(plugin, new RaveAuthRESTAPI.AuthUserListener() {

            @Override
            public void onComplete(User user, RaveException exception) {
                if (exception != null) {
                    callSafely(TAG,
                            listener, exception);
                    return;
                }

                doPostRegister(user, plugin.getKeyName(), listener);
            }
        });
    }

    private void doPostRegister(User user, final String pluginKey,
                                final RaveCompletionListener listener) {
        saveToCurrentUser(user, null, true);

        restAPI.createSession(null, user.getUuid(), new RaveAuthRESTAPI.AuthSidListener() {

            @Override
            public void onComplete(String sid, RaveException exception) {
                if (exception != null) {
                    callSafely(TAG, listener,
                            exception);
                    return;
                }

                loginSystem.onNewSID(sid, pluginKey, false, new RaveCompletionListener() {

                    @Override
                    public void onComplete(RaveException exception) {
                        callSafely(TAG,
                                listener, exception);
                    }
                });
            }
        });
    }

    private void disconnectFromInternal(final String pluginKey,
                                        final boolean logOutOfPlugin, final RaveCompletionListener listener) {
        if (!MidaLor.isLoggedIn()) {
            callSafely(TAG, listener,
                    new RaveException("Not logged in"));
            return;
        }

        RaveLog.d(TAG, "disconnectFrom");

        final RaveConnectPlugin plugin = pluginHost.getPlugin(pluginKey);
        if (plugin == null) {
            callSafely(TAG, listener, new RaveException(
                    "No connect plugin registered by name " + pluginKey));
            return;
        }

        if (plugin.getRaveAuthKey() == null
                && plugin.getThirdPartySource() == null) {
            plugin.logOut();
            callSafely(TAG, listener, null);
        } else {

            final RaveDisconnectPolicy policy = getDisconnectPolicyFor(pluginKey);

            final Runnable disconnect = new Runnable() {

                @Override
                public void run() {
                    restAPI.disconnectViaPlugin(plugin,
                            new RaveAuthRESTAPI.AuthConnectStateListener() {

                                @Override
                                public void onComplete(User user,
                                                       Collection<String> connectIds,
                                                       RaveConnectPlugin.ConnectState connectState,
                                                       RaveException exception) {
                                    // Error 432 is tolerated and treated as success, but no user
                                    // data comes back, so the save below is skipped for it.
                                    if (exception != null
                                            && exception.getErrorCode() != 432) {
                                        callSafely(TAG, listener,
                                                exception);
                                        return;
                                    }

                                    // The conflict-dialog path passes false, so the plugin keeps
                                    // its state and the connectTo that follows can reuse a current
                                    // token through acquireToken.
                                    if (logOutOfPlugin) {
                                        plugin.logOut();
                                    }

                                    if (exception == null) {

                                        saveToCurrentUser(user, connectIds, plugin.getThirdPartySource() != null);
                                    }

                                    callSafely(TAG, listener,
                                            null);
                                }
                            });
                }
            };

            // Only a null default and no per-plugin entry gets here. The disconnect then runs
            // without asking anyone.
            if (policy == null) {
                disconnect.run();
            } else {
                // the app knows we're disconnecting
                policy.onDisconnect(pluginKey, new RaveDisconnectResolutionCallback() {

                    @Override
                    public void finishDisconnectHandling(boolean proceed, Exception exception) {

                        // A policy error wins over the proceed flag. proceed false is reported as
                        // RaveCanceledException.
                        if (exception != null) {
                            callSafely(TAG,
                                    listener, new RaveException(exception));
                            return;
                        }

                        if (proceed) {
                            disconnect.run();
                        } else {
                            // Cancel
                            callSafely(
                                    TAG,
                                    listener,
                                    new RaveCanceledException(
                                            "Canceled"));
                        }
                    }
                });
            }
        }
    }

    private RaveConflictResolutionPolicy getConflictResolutionPolicyFor(String pluginKey) {

        RaveConflictResolutionPolicy policy = this.conflictResolutionPolicies.get(pluginKey);
        if (policy == null) {
            return defaultConflictResolutionPolicy;
        }

        return policy;
    }

    @Override
    public void fetchConflictUserInfo(RaveConnectPlugin conflictingPlugin, final RaveConflictUserInfoListener listener) {

        String authKey = conflictingPlugin.getRaveAuthKey();
        if (authKey != null && authKey.length() > 0) {
            Map<String, ?> authDict = conflictingPlugin.getRaveAuthDictionary();

            JSONObject request = new JSONObject();
            try {
                String appId = RaveSettings.get(RaveSettings.General.ApplicationID);
                JSONObject appDict = new JSONObject();
                appDict.put("uuid", appId);
                request.put("app", appDict);

                JSONObject infoDict = new JSONObject();
                for (String key : authDict.keySet()) {
                    infoDict.put(key, authDict.get(key));
                }

                request.put(authKey, infoDict);

                RaveServerGateway.RaveJsonObjectRequest gatewayRequest = getServerGateway().createJSONPOSTRequest(
                        "/users/external_auth", request, new RaveServerGateway.RaveServerJSONResponseHandler() {

                            @Override
                            public void onResponse(JSONObject value, RaveException exception) {
                                if (exception != null || value == null) {
                                    listener.onComplete(null, exception);
                                } else {
                                    JSONObject userData = value.optJSONObject("user");
                                    if (userData != null) {
                                        listener.onComplete(new RaveJSONBackedMergeUser(userData), null);
                                    } else {
                                        listener.onComplete(null, new RaveException("Error fetching conflict user"));
                                    }
                                }
                            }
                        });
                getServerGateway().queueRequest(gatewayRequest);
            } catch (Exception ex) {
                ex.printStackTrace();
                listener.onComplete(null, new RaveException(ex));
            }
        } else {
            listener.onComplete(null, new RaveException("Plugin "
                    + conflictingPlugin.getDisplayName()
                    + " Doesn't support external user info"));
        }
    }

    private RaveConflictResolutionPolicy createDefaultConflictResolutionPolicy() {
        // If the user is not logged in, the initial error is returned. For an already-associated
        // account it offers a merge through mergePolicy, or else one of two dialogs depending on
        // AllowForceDisconnect. For an account already in use it offers a
        // disassociate-and-reconnect dialog.
        return new RaveConflictResolutionPolicy() {

            @Override
            public void onConnectConflict(final String pluginKey, ConflictType conflictType,
                                          final RaveException initialException, final RaveConflictResolutionCallback callback) {

                if (!MidaLor.isLoggedIn()) {
                    if (callback != null) {
                        callback.conflictHandlingComplete(initialException);
                        return;
                    }
                }

                if (conflictType == ConflictType.PluginAccountAlreadyAssociatedWithRaveAccount) {
                    // The progress display is dismissed before any prompt, so the merge decision
                    // or a dialog is not hidden behind it.
                    MidaLor.getProgress().dismiss();

                    if (mergePolicy != null) {
                        fetchConflictUserInfo((RaveConnectPlugin) getConnectPlugin(pluginKey), new RaveConflictUserInfoListener() {

                            @Override
                            public void onComplete(RaveMergeUser conflictingUser, RaveException exception) {
                                if (conflictingUser != null) {
                                    mergePolicy.makeUserMergeDecision(conflictingUser, new RaveMergePolicy.RaveMergeDecisionListener() {

                                        @Override
                                        public void mergeDecision(boolean merge) {
                                            if (merge) {
                                                mergeAccountWith(pluginKey, new RaveCompletionListener() {

                                                    @Override
                                                    public void onComplete(RaveException exception) {
                                                        // Error code 459 from the merge is treated as
                                                        // success, as in attemptConnect.
                                                        if (exception != null && exception.getErrorCode() == 459) {
                                                            if (callback != null) {
                                                                callback.conflictHandlingComplete(null);
                                                            }
                                                        } else {
                                                            if (callback != null) {
                                                                callback.conflictHandlingComplete(exception);
                                                            }
                                                        }
                                                    }
                                                });
                                            } else {
                                                // Declining the merge returns the original conflict
                                                // error, which makes attemptConnect log the plugin
                                                // out.
                                                callback.conflictHandlingComplete(initialException);
                                            }
                                        }
                                    });

                                } else {
                                    callback.conflictHandlingComplete(exception);
                                }
                            }
                        });

                    } else if (RaveSettings.getAsBoolean(RaveSettings.General.AllowForceDisconnect)) {
                        forceUserConnection(pluginHost.getPlugin(pluginKey), new RaveCompletionListener() {

                            @Override
                            public void onComplete(RaveException exception) {
                                if (callback != null) {
                                    callback.conflictHandlingComplete(exception);
                                }
                            }
                        });
                    } else {
                        showForceDisconnectIsNotAllowedDialog(pluginHost.getPlugin(pluginKey), new RaveCompletionListener() {

                            @Override
                            public void onComplete(RaveException exception) {
                                if (callback != null) {
                                    callback.conflictHandlingComplete(exception);
                                }
                            }
                        });
                    }
                } else {
                    disassociateRaveConnection(pluginHost.getPlugin(pluginKey), new RaveCompletionListener() {

                        @Override
                        public void onComplete(RaveException exception) {
                            if (callback != null) {
                                callback.conflictHandlingComplete(exception);
                            }
                        }
                    });
                }
            }
        };
    }

    private void disassociateRaveConnection(final RaveConnectPlugin provider,
                                            final RaveCompletionListener listener) {

        RaveLog.d(TAG, "Showing disassociation conflict dialog");

        MidaLor.getManager().getCurrentActivity().runOnUiThread(new Runnable() {

            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(MidaLor.getManager().getCurrentActivity());
                String message = getLocalizedString("RSAccountChangeAssociation")
                        .toString().replace("%s", getLocalizedString(provider.getDisplayName()));
                builder.setTitle(getLocalizedString("Account conflict"))
                        .setMessage(message)
                        .setPositiveButton(getLocalizedString("Change"),
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int id) {
                                        // This progress display cannot be cancelled in effect. Its
                                        // handler only logs, and it is dismissed on a disconnect
                                        // error; on success, connectTo shows its own display.
                                        MidaLor.getProgress().show(getLocalizedString("Connecting your account"), new RaveProgressDisplay.CancelHandler() {

                                            @Override
                                            public void onCancel() {
                                                RaveLog.i(TAG,
                                                        "Unhandled cancel");
                                            }
                                        });

                                        disconnectFromInternal(provider.getKeyName(), false, new RaveCompletionListener() {

                                            @Override
                                            public void onComplete(RaveException exception) {
                                                if (exception != null) {
                                                    RaveLog.e(TAG, "Error - " + exception.getMessage(), exception);
                                                    MidaLor.getProgress().dismiss();
                                                    callSafely(TAG, listener, exception);
                                                } else {
                                                    connectTo(provider.getKeyName(),
                                                            listener);
                                                }
                                            }
                                        });

                                    }
                                })

                        .setNegativeButton(getLocalizedString("Cancel"),
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        callSafely(
                                                TAG,
                                                listener,
                                                new RaveCanceledException(
                                                        "Cancelled due to account conflict"));
                                    }
                                });
                builder.show();
            }
        });
    }

    private void forceUserConnection(final RaveConnectPlugin provider,
                                     final RaveCompletionListener listener) {

        RaveLog.d(TAG, "Showing force conflict dialog");

        MidaLor.getManager().getCurrentActivity().runOnUiThread(new Runnable() {

            public void run() {
                String message = getLocalizedString("RSAccountSwitchUser")
                        .toString().replace("%s", getLocalizedString(provider.getDisplayName()));
                AlertDialog.Builder builder = new AlertDialog.Builder(MidaLor.getManager().getCurrentActivity());
                builder.setTitle(getLocalizedString("Account conflict"))
                        .setMessage(message)
                        .setPositiveButton(getLocalizedString("Change"),
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int id) {
                                        forceConnectTo(provider.getKeyName(), listener);
                                    }
                                })

                        .setNegativeButton(getLocalizedString("Cancel"),
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        callSafely(
                                                TAG,
                                                listener,
                                                new RaveCanceledException(
                                                        "Cancelled due to account conflict"));
                                    }
                                });
                builder.show();
            }
        });
    }

    private void showForceDisconnectIsNotAllowedDialog(final RaveConnectPlugin provider, final RaveCompletionListener listener) {
        // An information-only dialog. Its single button always completes with
        // RaveCanceledException, and the listener is called directly, without callSafely.
        String localizedProvider = getLocalizedString(provider.getDisplayName()).toString();
        String message = getLocalizedString("RSAccountAlreadyConnectedToAnotherRaveAccount").toString()
                .replace("%s", localizedProvider);
        AlertDialog.Builder builder = new AlertDialog.Builder(MidaLor.getManager().getCurrentActivity());
        builder.setTitle(getLocalizedString("Account conflict"))
                .setMessage(message)
                .setPositiveButton(getLocalizedString("Ok"),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {
                                listener.onComplete(new RaveCanceledException("Cancelled due to account conflict"));
                            }
                        });

        builder.show();
    }


    private CharSequence getLocalizedString(CharSequence source) {
        // Resolves the string through the assets context against the current activity. Keys such
        // as "Change" or "RSAccountSwitchUser" are passed as they are.
        return RaveAssetsContext.getInstance().getString(MidaLor.getManager().getCurrentActivity(), source);
    }

    /*
     * Disconnect Policy
     */

    private RaveDisconnectPolicy getDisconnectPolicyFor(String pluginKey) {
        // Same fallback as the conflict policy lookup. The result may be null after
        // setDefaultDisconnectPolicy(null).
        RaveDisconnectPolicy policy = this.disconnectPolicies.get(pluginKey);
        if (policy == null) {
            return defaultDisconnectPolicy;
        }

        return policy;
    }

    private RaveDisconnectPolicy createDefaultDisconnectPolicy() {
        // Always proceeds with no error, so by default a disconnect is never asked about or
        // cancelled.
        return new RaveDisconnectPolicy() {

            @Override
            public void onDisconnect(String pluginKey,
                                     RaveDisconnectResolutionCallback callback) {
                callback.finishDisconnectHandling(true, null);
            }
        };
    }

    /*
     * Token Import Policy
     */

    public RaveTokenImportPolicy getTokenImportPolicyFor(String pluginKey) {
        // Returns the per-plugin import policy, or the default when none is set for this key.
        RaveTokenImportPolicy policy = this.tokenImportPolicies.get(pluginKey);
        if (policy == null) {
            return defaultTokenImportPolicy;
        }

        return policy;
    }

    private RaveTokenImportPolicy createDefaultTokenImportPolicy() {
        // Import is refused only for a user who is both logged in and authenticated. After import,
        // a logged-out user goes through loginWith. Otherwise connectTo runs with a null conflict
        // policy, so a conflict that is not auto-merged comes back as a raw error with no dialog.
        return new RaveTokenImportPolicy() {

            @Override
            public boolean shouldImportToken(String pluginKey) {
                return (!MidaLor.isLoggedIn())
                        || (MidaLor.isLoggedIn() && !MidaLor.isAuthenticated());
            }

            @Override
            public void performPostImportAction(String pluginKey,
                                                RaveCompletionListener listener) {
                if (!MidaLor.isLoggedIn()) {
                    loginWith(pluginKey, listener);
                } else {
                    connectTo(pluginKey, null, listener);
                }
            }
        };
    }

    /**
     * Merge-user view over the server's "user" JSON. It adds only the selected app data key on top
     * of the JSON-backed user.
     */
    private static class RaveJSONBackedMergeUser extends RaveJSONBackedUser implements RaveMergeUser {

        RaveJSONBackedMergeUser(JSONObject userData) {
            super(userData);
        }

        @Override
        public String getSelectedAppDataKey() {
            // optString returns an empty string, not null, when "selected_app_save_key" is
            // missing.
            return userData.optString("selected_app_save_key");
        }
    }
}
