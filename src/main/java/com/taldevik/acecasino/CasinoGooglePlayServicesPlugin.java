/*
 * Keeps the app signed in to Google Play Games and gives the scripts its sign-in state, player ID,
 * display name and achievements through execute and executeFunction. onCreate loads the activity's
 * private preferences on a background thread and sets up the sign-in client, and onResume, signIn,
 * signOut and the sign-in result handler join that thread before using the preferences. A silent
 * check on resume and a deliberate sign-in both lead to getPlayer. getPlayer saves the player's ID
 * and name and restarts Purchasing. Failures clear the saved values through signOut and may send
 * the player to the system account settings. The shared showingPopup flag stops onResume from
 * starting another check while a dialog, sign-in or settings screen is open.
 */
package com.taldevik.acecasino;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.telvator.cobra.CallbackContext;
import com.telvator.cobra.NativePlugin;
import com.telvator.cobra.PluginResult;
import com.telvator.cobra.PluginUtil;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class CasinoGooglePlayServicesPlugin extends NativePlugin {

    /**
     * These are the request codes passed to startActivityForResult. onActivityResult acts only on
     * RC_SIGN_IN and RC_SIGN_OUT, so results for RC_ACHIEVEMENTS pass through untouched.
     */
    private static final int RC_ACHIEVEMENTS = 9002;
    private static final int RC_SIGN_IN = 9001;
    private static final int RC_SIGN_OUT = 9010;
    /**
     * These preference keys hold the last fetched player's ID and display name.
     * executeFunction("signedOut") reports signed out when the ID is null.
     */
    private static final String GOOGLE_PLAYERID = "GOOGLE_PLAYERID";
    private static final String GOOGLE_DISPLAYNAME = "GOOGLE_DISPLAYNAME";
    public static final String TAG = "GooglePlayServices";
    /**
     * This flag is set when the player cancels sign-in or signs out from a dialog, and it is
     * removed once getPlayer succeeds. Nothing in this class reads it.
     */
    private static final String SIGN_IN_CANCELED_KEY = "GOOGLE_PLAY_SIGN_IN_CANCELED_1";
    
    /**
     * Holds the callback while the account settings screen is open, so that onActivityResult can
     * answer it. onActivityResult clears it before answering.
     */
    private CallbackContext mCallbackContext = null;
	private GamesSignInClient mGamesSignInClient = null;
    private Player mCurrentPlayer = null;
    private SharedPreferences mSharedPrefs = null;
    /**
     * This thread fills mSharedPrefs, and readers join it so they never see the field before it is
     * assigned.
     */
    private Thread mPrefsThread = null;
    /**
     * Maps award names sent by the scripts to Google achievement keys. Access is guarded by
     * locking the map itself.
     */
    private HashMap<String, String> mAwardNameMap = new HashMap<>();
    /**
     * True while a login dialog, a sign-in request or the settings screen is in progress. While it
     * is set, onResume skips its silent sign-in.
     */
    private boolean showingPopup = false;
    
    CasinoGooglePlayServicesPlugin(Main activity) {
        super(activity);
    }

	@Override
	public void onCreate() {
        showingPopup = false;
        // Preferences are loaded off the UI thread, and the join in onResume makes sure they are
        // ready before the first silent sign-in.
        mPrefsThread = new Thread(new Runnable(){
            public void run() {
                mSharedPrefs = activity.getPreferences(Context.MODE_PRIVATE);
            }
        });
        mPrefsThread.start();
        // The SDK is initialized before the sign-in client is taken from it.
        PlayGamesSdk.initialize(activity);
        mGamesSignInClient = PlayGames.getGamesSignInClient(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // An interrupt here is ignored. If the preferences are still missing afterwards, the
            // null check below skips the sign-in.
            mPrefsThread.join();
        }
        catch(InterruptedException e) {}
        if( mSharedPrefs != null && !showingPopup ) {
            // deliberate=false uses the silent isAuthenticated check, which shows no UI. The null
            // callback means the result only updates the saved preferences.
            signIn(false, null);
        }
    }
    
    /**
     * Looks up the plugin registered as Purchasing and restarts it. The cast expects that name to
     * be an InAppPurchasePlugin.
     */
    private void restartPurchasing() {
        // Sign-in is now active, so we can restart Purchasing to use Play
        InAppPurchasePlugin pluginRef = (InAppPurchasePlugin) PluginUtil.getPluginByName("Purchasing");
        pluginRef.restart();        
    }
    
    /**
     * Asks the player to log in. Retry opens the sync settings filtered to Google accounts under
     * RC_SIGN_IN and parks the callback for onActivityResult. Cancel clears the saved player,
     * records the cancellation and fails the callback.
     */
    public void retryLogin( final CallbackContext callbackContext_ ) {
        // Dialogs are built and shown on the UI thread.
        activity.runOnUiThread(new Runnable()
        {
            public void run() 
            {
                showingPopup = true;
                new AlertDialog.Builder(activity)
                .setTitle("Login")
                .setMessage("Please log into Google Play")
                .setPositiveButton("Retry", new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_SYNC_SETTINGS);
                        intent.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[]{"com.google"});
                        activity.startActivityForResult(intent, RC_SIGN_IN);
                        mCallbackContext = callbackContext_;
                    }
                })
                .setNegativeButton("Cancel", new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        signOut( null, true);
                        if( callbackContext_ != null ) {
                            callbackContext_.error("Player cancelled Google Play Sign-In");
                        }
                        showingPopup = false;
                    }
                })
                .create()
                .show();
            }
        });
    }
    
    @Override
    public void onActivityResult(int pRequest, int pResult, Intent pIntent)
    {
        super.onActivityResult(pRequest, pResult, pIntent);
        // was this our activity?
        if (pRequest == RC_SIGN_IN)
        {
            // clear the popup variable
            showingPopup = false;
            // grab the callback context
            CallbackContext callbackContext = mCallbackContext;
            // clear the member variable:
            mCallbackContext = null;
            
            // was the login successful?
            if(pResult == Activity.RESULT_CANCELED)
            {
                if( callbackContext != null ) {
                    callbackContext.error("Player cancelled Google Play Sign-In");
                }
            }
            else {
                try {
                    // Any result other than RESULT_CANCELED is treated as a possible sign-in.
                    // getPlayer runs with deliberate=false, so a failed fetch answers the callback
                    // with an error instead of reopening the settings screen.
                    mPrefsThread.join();
                }
                catch(InterruptedException e) {}
                // login was successful -- set the state and save it
                getPlayer( false, callbackContext );
            }
        }
        // Coming back from the settings screen opened by signOutMenu restarts Purchasing, whatever
        // the result code is.
        if (pRequest == RC_SIGN_OUT) {
            restartPurchasing();
        }
    }
    
    /**
     * Signing out means sending the player to the account settings to remove the Google account.
     * The saved player is cleared first, and Accounts answers the callback with success even if
     * the settings screen fails to start.
     */
    private void signOutMenu( final CallbackContext callbackContext_ ) {
        activity.runOnUiThread(new Runnable()
        {
            public void run() 
            {
                showingPopup = true;
                new AlertDialog.Builder(activity)
                .setTitle("Google Play")
                .setMessage("To sign-out remove Google account")
                .setPositiveButton("Accounts", new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // clear the popup variable
                        showingPopup = false;
                        signOut( null, true );
                        try {
                            Intent intent = new Intent(Settings.ACTION_SYNC_SETTINGS);
                            intent.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[]{"com.google"});
                            activity.startActivityForResult(intent, RC_SIGN_OUT);
                        }
                        catch( Exception e_ ) {
                            // Ignore error
                        }
                        if( callbackContext_ != null ) {
                            callbackContext_.success();
                        }
                    }
                })
                .setNegativeButton("Cancel", new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // clear the popup variable
                        showingPopup = false;
                        if( callbackContext_ != null ) {
                            callbackContext_.error("Player cancelled");
                        }
                    }
                })
                .create()
                .show();
            }
        });
    }

    
	@Override
	public void execute(String action, Object data, CallbackContext callbackContext) throws JSONException {
		// data is parsed as a JSON array for every action, even actions that ignore it, so data
		// that is not an array throws JSONException before any action is matched.
		JSONArray args = new JSONArray(data.toString());
        if( action.equals("initalize")) {
            // args is expected to be an array of objects, each with award_name and google_key.
            populateAchievementMap( args, callbackContext );
        }
        else if( action.equals("isSignedIn")) {
            // This answers from the saved preferences without asking Play Games. A null display
            // name means no player is saved.
            String displayName = mSharedPrefs.getString(GOOGLE_DISPLAYNAME, null);
			callbackContext.success(displayName);
        }
		else if( action.equals("signIn")) {
            // deliberate=true may show the Play Games sign-in UI and, if that fails, the retry
            // dialog.
            signIn( true, callbackContext );
        }
        else if ( action.equals("signOut")) {
            signOutMenu(callbackContext);
        }
        else if( action.equals("viewAchievements")) {
			// Neither viewAchievements nor unlockAchievement answers the callback.
			viewAchievements();
        }
        else if( action.equals("unlockAchievement")) {
			// args[0] is an award name, which is then looked up in the achievement map. It is not
			// a Google key.
			unlockAchievement( args.getString(0) );
        }
		else {
			callbackContext.sendPluginResult(PluginResult.Status.ERROR_INVALID_COMMAND, action);
		}
	}
	
	@Override
	public String executeFunction(String action, Object data) throws JSONException
    {
        // Each query reads the saved preferences and passes the value through stringToValidJson,
        // so the caller gets JSON text.
        if( action.equals("playerId") ) {
            String playerId = mSharedPrefs.getString(GOOGLE_PLAYERID, null);
            return PluginUtil.stringToValidJson(playerId);
        }
        else if( action.equals("displayName") ) {
            String displayName = mSharedPrefs.getString(GOOGLE_DISPLAYNAME, null);
            return PluginUtil.stringToValidJson(displayName);
        }
        else if( action.equals("signedOut") ) {
            // signOut writes null to the player ID, so after it this returns "true".
            String playerId = mSharedPrefs.getString(GOOGLE_PLAYERID, null);
            if( playerId == null )
            {
                return "true";
            }
            else
            {
                return "false";
            }
        }
        else
        {
            Timber.d("CasinoGooglePlayerServicesPlugin.executeFunction() unknown command: " + action);
            // Unknown actions are logged and return null.
            return null;
        }
	}
	
	/**
	 * deliberate chooses between signIn, which may show UI, and isAuthenticated, which checks
	 * silently. Both go to getPlayer on success. On failure a deliberate call shows the retry
	 * dialog, and a silent one clears the saved player and fails the callback.
	 */
	private void signIn(boolean deliberate, final CallbackContext callbackContext) 
	{
        // goal is to just prompt if needed, otherwise grab the guid
        // this will sign us in if android has been setup with our Google account and the player 
        // has tapped to continue
        // if this fails -- prompt the player to place the device in position to present the dialog to 
        // proceed with sign in
        // if this is already signed in -- it won't present UI

        try
        {
            mPrefsThread.join();
        }
        catch(InterruptedException e) {}
        
        // The flag is set before the async call so that an onResume during the sign-in UI does not
        // start a second check. Each completion listener clears it.
        showingPopup = true;

        if( deliberate ) {
        // perform the sign in
        mGamesSignInClient.signIn()
            // fire a sequence of completions
            .addOnCompleteListener(new OnCompleteListener<AuthenticationResult>() {
                @Override
                public void onComplete(Task<AuthenticationResult> task) {
                    showingPopup = false;
                    // A task can succeed and still report that the player is not authenticated, so
                    // both conditions must hold.
                    if (task.isSuccessful() && task.getResult().isAuthenticated()) {
                        getPlayer(deliberate, callbackContext);
                    } else {
                        retryLogin( callbackContext );
                    }
                }
            });
        }
        else {
            mGamesSignInClient.isAuthenticated()
                .addOnCompleteListener(new OnCompleteListener<AuthenticationResult>() {
                    @Override
                    public void onComplete(Task<AuthenticationResult> task) {
                        showingPopup = false;
                        if (task.isSuccessful() && task.getResult().isAuthenticated()) {
                            getPlayer(deliberate, callbackContext);
                        } else {
                            // canceled_=false means a silent failure clears the saved player
                            // without recording a cancellation.
                            signOut( null, false );
                            if( callbackContext != null ) {
                                callbackContext.error("Not signed into Google Play");
                            }
                        }
                    }
                });
        }

	}
	
	private void signOut( CallbackContext callbackContext, boolean canceled_ ) 
	{
        try
        {
            mPrefsThread.join();
        }
        catch(InterruptedException e) {}
        
        // Writing null removes the key, so later getString calls return their default of null.
        mSharedPrefs.edit().putString(GOOGLE_PLAYERID,null).apply();
        mSharedPrefs.edit().putString(GOOGLE_DISPLAYNAME,null).apply();
        
        if( canceled_ ) {
            // remember that the player cancelled sign-in
            mSharedPrefs.edit().putBoolean(SIGN_IN_CANCELED_KEY,true).apply();
        }

        // With mCurrentPlayer null, viewAchievements and unlockAchievement do nothing until
        // getPlayer succeeds again.
        mCurrentPlayer = null;  
        // The scripts are told the player is signed out.
        ((Main) activity).performAction("onGooglePlayDisconnect");

        if( callbackContext != null ) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK,"success"));
        }
    }
        
    /**
     * On success, saves the player's ID and name, clears the cancellation flag, answers the
     * callback and restarts Purchasing. On failure, clears the saved player. A deliberate call
     * then opens the account settings under RC_SIGN_IN and parks the callback so onActivityResult
     * can finish the flow.
     */
    private void getPlayer(boolean deliberate, final CallbackContext callbackContext) 
    {
		PlayGames.getPlayersClient(activity).getCurrentPlayer()
            .addOnCompleteListener(new OnCompleteListener<Player>() {
                @Override
                public void onComplete(Task<Player> task) {
                    if (task.isSuccessful()) {
                        mCurrentPlayer = task.getResult();
                        Timber.d("playerID is "+ String.valueOf(mCurrentPlayer.getPlayerId()));
                        mSharedPrefs.edit().putString(GOOGLE_PLAYERID,mCurrentPlayer.getPlayerId()).apply();
                        mSharedPrefs.edit().putString(GOOGLE_DISPLAYNAME,mCurrentPlayer.getDisplayName()).apply();
                        // clear any earlier sign-in cancellation
                        mSharedPrefs.edit().remove(SIGN_IN_CANCELED_KEY).apply();
                        if( callbackContext != null ) {
                            callbackContext.success();
                        }
                        // Sign-in is now active, so we can restart Purchasing to use Play
                        restartPurchasing();
                    } else {
                        signOut( null, false );
                        if( deliberate ) {
                            // This stops onResume from starting a silent check while the settings
                            // screen is up. onActivityResult clears it.
                            showingPopup = true;
                            Intent intent = new Intent(Settings.ACTION_SYNC_SETTINGS);
                            intent.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[]{"com.google"});
                            activity.startActivityForResult(intent, RC_SIGN_IN);
                            mCallbackContext = callbackContext;
                        }
                        else {
                            if( callbackContext != null ) {
                                callbackContext.error("Authenticated but Google Play not logged in");
                            }
                        }
                    }
                }
            });
	}

    private void populateAchievementMap( JSONArray data, CallbackContext callbackContext ) {
        // Locking the map keeps a lookup from running while it is being updated.
        synchronized( mAwardNameMap ) {
            try {
                // Entries are added and never cleared, so a repeated award name overwrites its
                // key. If item 2 of 5 fails, item 1 stays in the map and the callback gets an
                // error.
                for( int i = 0; i < data.length(); ++i ) {
                    JSONObject nextItem = data.getJSONObject(i);
                    mAwardNameMap.put(nextItem.getString("award_name"),nextItem.getString("google_key"));
                }
                callbackContext.success();
            }
            catch( Exception e_ ) {
                callbackContext.error("Failed to popuplate achievement map: " + e_.getMessage());
            }
        }
    }
    
    private String getAchievementKey( String displayName_ ) {
        synchronized( mAwardNameMap ) {
            // Returns null for an unknown name, and unlockAchievement then unlocks nothing.
            return mAwardNameMap.get(displayName_);
        }
    }
    
    private void viewAchievements() {
        // mCurrentPlayer lives only in memory, so this shows nothing until a player has been
        // fetched in the current process.
        if (mCurrentPlayer == null) {
            return;
        }

        // Only the success listener launches the screen. If the intent lookup fails, nothing
        // happens.
        PlayGames.getAchievementsClient(activity).getAchievementsIntent()
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        activity.startActivityForResult(intent, RC_ACHIEVEMENTS);
                    }
                });
        
    }

    private void unlockAchievement(String displayName) {
        if (mCurrentPlayer == null) {
            return;
        }
        
        String googleKey = getAchievementKey( displayName );
        if( googleKey != null ) {
            // The unlock task's result is not observed.
            PlayGames.getAchievementsClient(activity).unlock(googleKey);
        }
    }
    
}
