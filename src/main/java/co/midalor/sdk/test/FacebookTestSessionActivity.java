/*
 * Activity for testing Facebook login sessions: a status label and buttons to log in normally, log
 * in "specially", clear sessions, or just refresh the status. A special login copies the resulting
 * access token into private SharedPreferences and clears the SDK's current token. updateUI reads
 * both the SDK's current token and the stored token to show which sessions exist. Login results
 * reach the callback registered in createSession only because onActivityResult forwards them to
 * the shared CallbackManager.
 */
package co.midalor.sdk.test;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import co.midalor.sdk.RaveCanceledException;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveSettings;
import co.midalor.util.logger.RaveLog;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class FacebookTestSessionActivity extends Activity
{
	private static final String TAG = "FacebookTestSessionActivity";
	
	/**
	 * SharedPreferences file name and the key under which the special token is stored.
	 */
	private static final String SHARED_PREF_KEY = "co.midalor.fbtest";
	private static final String SHARED_PREF_KEY_SPECIAL_TOKEN = "SpecialToken";
	
	private TextView statusLabel;
	private Button createNormalSession;
	private Button createSpecialSession;
	private Button clearSession;
	private Button requestPermissionButton;
	
	/**
	 * Created in onCreate; createSession registers login callbacks on it and onActivityResult
	 * feeds it results, so both need onCreate to have run.
	 */
	private CallbackManager callbackManager;
	
	public interface SessionKeyListener
	{
		void onSessionKey( String sessionKey );
	}
	
	/**
	 * Static, so it is shared by all instances; createSession writes it, but its callback reads
	 * the method parameter captured at call time.
	 */
	private static boolean specialStorage = false;
	
    @Override
    protected void onCreate( final Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        
        // The application id comes from RaveSettings and is set before the SDK is initialized
        // below.
        FacebookSdk.setApplicationId(RaveSettings.get(RaveSettings.Facebook.ApplicationId));

		// Extra SDK logging categories for debugging output.
		FacebookSdk.addLoggingBehavior( LoggingBehavior.DEVELOPER_ERRORS );
		FacebookSdk.addLoggingBehavior( LoggingBehavior.APP_EVENTS );
		FacebookSdk.addLoggingBehavior( LoggingBehavior.CACHE );
		FacebookSdk.addLoggingBehavior( LoggingBehavior.GRAPH_API_DEBUG_INFO );
		FacebookSdk.addLoggingBehavior( LoggingBehavior.GRAPH_API_DEBUG_WARNING );

        FacebookSdk.sdkInitialize( getApplicationContext(), new FacebookSdk.InitializeCallback()
		{
			@Override
			public void onInitialized()
			{
				RaveLog.d(TAG,"Facebook SDK initialized");
			}
		} );

		// Created before createUI so any button click already has a manager to register with.
		callbackManager = CallbackManager.Factory.create();
        
        createUI();
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        // Refreshes the status on every return to the foreground, including after the login screen
        // closes.
        updateUI();
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// Without this forwarding the FacebookCallback registered in createSession would never be
		// called.
		callbackManager.onActivityResult( requestCode, resultCode, data );
	}
    
    private void createUI()
    {
		LayoutParams generalParams;
		int botMargin = 20;

		// One LayoutParams object is shared by all five views; 20 dp of bottom margin is converted
		// to pixels.
		generalParams = new LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
		generalParams.bottomMargin = toPx( botMargin );
		
		
		LinearLayout linearLayout = new LinearLayout( this );
		linearLayout.setOrientation( LinearLayout.VERTICAL );		
		linearLayout.setLayoutParams( new ViewGroup.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT ) );
		linearLayout.setBackgroundColor( Color.BLACK );
		linearLayout.setPadding( toPx( 50 ), toPx( 50 ), toPx( 50 ), toPx( 50 ) );

		statusLabel = new TextView( this );
		statusLabel.setText( "Status" );
		statusLabel.setGravity( Gravity.CENTER_HORIZONTAL );
		statusLabel.setLayoutParams( generalParams );
		statusLabel.setTextColor( Color.WHITE );
		
		createNormalSession = new Button( this );
		createNormalSession.setText( "Create Normal Session" );
		createNormalSession.setGravity( Gravity.CENTER_HORIZONTAL );
		createNormalSession.setLayoutParams( generalParams );
		createNormalSession.setTextColor( Color.WHITE );
		createNormalSession.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				createSession( false );
			}
		} );
		
		createSpecialSession = new Button( this );
		createSpecialSession.setText( "Create Special Session" );
		createSpecialSession.setGravity( Gravity.CENTER_HORIZONTAL );
		createSpecialSession.setLayoutParams( generalParams );
		createSpecialSession.setTextColor( Color.WHITE );
		createSpecialSession.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				createSession( true );
			}
		} );
		
		clearSession = new Button( this );
		clearSession.setText( "Clear Session" );
		clearSession.setGravity( Gravity.CENTER_HORIZONTAL );
		clearSession.setLayoutParams( generalParams );
		clearSession.setTextColor( Color.WHITE );
		clearSession.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
                // Logging out clears the SDK's current token; storing null then removes the
                // special token, so updateUI reports no session.
                LoginManager.getInstance().logOut();
				Toast.makeText( FacebookTestSessionActivity.this, "Session Cleared", Toast.LENGTH_SHORT ).show();
				FacebookTestSessionActivity.setSpecialFacebookToken( FacebookTestSessionActivity.this, null );
				updateUI();
			}
		} );
		
		requestPermissionButton = new Button( this );
		requestPermissionButton.setText( "Request extended permission" );
		requestPermissionButton.setGravity( Gravity.CENTER_HORIZONTAL );
		requestPermissionButton.setLayoutParams( generalParams );
		requestPermissionButton.setTextColor( Color.WHITE );
		requestPermissionButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				
				updateUI();
			}
		} );
		
		/*
		 * Assemble the UI
		 */
		linearLayout.addView( statusLabel );

		linearLayout.addView( createNormalSession );

		linearLayout.addView( createSpecialSession );
		
		linearLayout.addView( clearSession );
		
		linearLayout.addView( requestPermissionButton );
		
		setContentView( linearLayout );	
    }
	
	/**
	 * Scales by densityDpi / 160 and truncates; for example, at 480 dpi, 50 dp becomes 150 px.
	 */
	protected int toPx( float dps )
	{
		Resources r = getResources();
		DisplayMetrics metrics = r.getDisplayMetrics();
		float px = ( dps * (metrics.densityDpi / 160f ) );
		return (int)px;
	}
    
    private void updateUI()
    {
    	// Status label shows one of four texts, covering each combination of default and special
    	// session.
    	boolean hasDefaultSession = checkForDefaultSession();
    	boolean hasSpecialSession = FacebookTestSessionActivity.getSpecialFacebookToken( this ) != null;
    	
    	if ( hasDefaultSession && hasSpecialSession )
    	{
			statusLabel.setText( "Special and Default Session Exists" );
		}
		else if ( hasDefaultSession )
		{
			statusLabel.setText( "Default Session Exists" );
		}
		else if ( hasSpecialSession )
		{
			statusLabel.setText( "Special Session Exists" );
		}
		else
		{
			statusLabel.setText( "No Session Found" );
		}
    }

	/**
	 * Adapts the SDK callback to a RaveCompletionListener: success passes null, cancel passes
	 * RaveCanceledException, error wraps the FacebookException in RaveException. Each path first
	 * registers a null callback on the manager in place of this one, then notifies the listener.
	 */
	private FacebookCallback<LoginResult> createLoginCallback( final RaveCompletionListener listener )
    {
        return new FacebookCallback<LoginResult>()
        {
            @Override
            public void onSuccess( LoginResult loginResult )
            {
                RaveLog.d( TAG, "Success" );
                LoginManager.getInstance().registerCallback(callbackManager, null);
                listener.onComplete( null );
            }

            @Override
            public void onCancel()
            {
            	RaveLog.d( TAG, "Cancel" );
                LoginManager.getInstance().registerCallback(callbackManager, null);
                listener.onComplete( new RaveCanceledException( "canceled" ) );
            }

            @Override
            public void onError( FacebookException error )
            {
                RaveLog.d( TAG, "Error - " + error );
                LoginManager.getInstance().registerCallback(callbackManager, null);
                listener.onComplete( new RaveException( error ) );

            }
        };
    }
    
	/**
	 * Permissions come from a comma-separated setting, each token trimmed; for example
	 * "public_profile, email" gives two entries, and StringTokenizer skips empty tokens so ",,"
	 * gives none. The callback is registered before login starts so the result has a receiver.
	 */
	public void createSession(boolean specialStorage)
	{
        FacebookTestSessionActivity.specialStorage = specialStorage;

		List<String> permissions = new ArrayList<String>();

		StringTokenizer st = new StringTokenizer(RaveSettings.get( RaveSettings.Facebook.ReadPermissions ), ",");
		while (st.hasMoreTokens()) {
			permissions.add(st.nextToken().trim());
		}

		RaveLog.d(TAG,"logging into Facebook with Read Permissions");
        LoginManager.getInstance().registerCallback(callbackManager, createLoginCallback(new RaveCompletionListener() {
            @Override
            public void onComplete(RaveException e) {

                // Runs for every outcome and does not check e; for a special login the token is
                // saved whenever a current token exists.
                if ( specialStorage && AccessToken.getCurrentAccessToken() != null )
                {
                    String token = AccessToken.getCurrentAccessToken().getToken();
                    // Null or empty tokens are not stored, leaving the current token in place.
                    if ( token != null && !"".equals( token ) )
                    {
                        Log.i(TAG, "Saving token for special case");
                        FacebookTestSessionActivity.setSpecialFacebookToken( FacebookTestSessionActivity.this, token );

                        // The token now lives in special storage only, so clear the current one
                        AccessToken.setCurrentAccessToken( null );
                    }
                }

                // Status is refreshed after any outcome, with or without a saved token.
                updateUI();
            }
        }) );
		

		LoginManager.getInstance().logInWithReadPermissions(this, permissions);
	}
    
    /**
     * A default session means the SDK currently holds an access token, whatever its expiry.
     */
    private boolean checkForDefaultSession()
    {
    	AccessToken accessToken = AccessToken.getCurrentAccessToken();
    	return (accessToken != null );
    }
	
	public static void setSpecialFacebookToken( Context context, String newToken )
	{
		SharedPreferences prefs = context.getSharedPreferences( SHARED_PREF_KEY, Context.MODE_PRIVATE );
		// commit writes synchronously; a null value removes the key.
		prefs.edit().putString( SHARED_PREF_KEY_SPECIAL_TOKEN, newToken ).commit();
	}
	
	public static String getSpecialFacebookToken( Context context )
	{
		SharedPreferences prefs = context.getSharedPreferences( SHARED_PREF_KEY, Context.MODE_PRIVATE );
		// Returns null when no special token is stored.
		return prefs.getString( SHARED_PREF_KEY_SPECIAL_TOKEN, null );
	}
}
