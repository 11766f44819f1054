/*
 * Launches a Cocos2d-x casino game. The activity shows a scaled splash and loading screen, builds
 * a map of native plugins, and forwards each lifecycle, result, permission and intent callback to
 * every plugin. Startup runs in a fixed order: an optional admin screen, plugin creation, then a
 * background chain that fetches the remote config, unzips the script bundle into the files
 * directory, waits for every plugin to release login, posts device details to the login endpoint
 * and runs main.js on the GL thread. A failure anywhere in that chain opens a modal dialog whose
 * Retry restarts the engine and repeats the chain.
 */
package com.taldevik.acecasino;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.graphics.Insets;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.appsflyer.AppsFlyerLib;
import com.taldevik.acecasino.cocos.SharePlugin;
import com.telvator.cobra.NativePlugin;
import com.telvator.cobra.PluginUtil;
import com.telvator.cobra.StoredValue;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.security.ProviderInstaller;
import com.newrelic.agent.android.instrumentation.URLConnectionInstrumentation;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class Main extends Cocos2dxActivity
{
    private static final String TAG = "Main";
    private static final String DEFAULT_BACK_BUTTON_MESSAGE = "Press 'Back' again to exit...";
    private static final String DEFAULT_NO_INTERNET_MESSAGE = "Please check your internet connection and then tap 'Retry'!";
    private static final String DEFAULT_LAUNCH_ACTION = "launchLobby";
    /**
     * Used both as the fallback host and as a marker: getServerAddress only swaps in the remote
     * host while mServerURL still equals this value.
     */
    private static final String DEFAULT_SERVER_URL = "game-server.example";
    /**
     * Fetched before every login. The object under the lowercased app key supplies the host and is
     * kept in mServerData.
     */
    private static final String SERVER_JSON_URL = "https://config-host.example/casino.json";
    private static final String SERVER_ADMIN_JSON_URL = "https://config-host.example/casinoadmin.json";
    /**
     * Path segments appended to mAppBaseURL. The bundle path is followed by the installed bundle
     * version and mComboID, and the login path by "new." and the private ID.
     */
    private static final String URL_SAKIT_CORE_BUNDLE = "/assets/getLatestSAKitCoreBundle/";
    private static final String URL_CHARACTERS_LOGIN = "/characters/tryLogin/";

    /**
     * Static so getServerData can hand it out without an instance. Each successful fetch assigns a
     * new object, so a reader holding an earlier reference keeps the old data.
     */
    protected static JSONObject mServerData = new JSONObject();
    /**
     * Both flags are set only by processAdminScreenOptions and are read when two plugins are
     * constructed, which is why createPlugins runs after the admin screen returns.
     */
    private boolean isLegacyBillingEnabled;
    private boolean showIronSourceTestSuite ;
    /**
     * Plugins keyed by name and filled once in createPlugins, so lifecycle forwards before that
     * loop over an empty map. waitForPlugins compares its counter against this map's size.
     */
    private final HashMap< String, NativePlugin > mPlugins = new HashMap<String, NativePlugin>();

    class BackgroundImageView extends AppCompatImageView { public BackgroundImageView( Context context ) { super( context ); } }
    class LoadingScreenLayout extends FrameLayout   { public LoadingScreenLayout( Context context )   { super( context ); } }
    private LoadingScreenLayout mLoadingScreen = null;
    private ProgressBar mProgressBar = null;
    /**
     * Filled on the server thread in runGame before login is called. If the lookup throws, they
     * keep null and false, and login sends those values.
     */
    private String mAdvertisingID = null;
    private boolean mLimitAdTracking = false;

    /**
     * Set before the dialog is posted to the UI thread, so a second failure arriving meanwhile is
     * dropped. Only Retry clears it.
     */
    private boolean mDialogIsShowing = false;
    /**
     * Set once runGame has started the server thread. From then on, onDestroy terminates the
     * process.
     */
    private boolean mGameIsRunning = false;
    /**
     * Time in milliseconds of the press that showed the exit toast. Starting at 0 means the first
     * press always shows it.
     */
    private long mLastOnBackPress = 0;
    private PluginUtil mPluginUtil = null;

    private BackgroundImageView mBackground = null;
    /**
     * True from onSaveInstanceState until the next onResume. Back presses are ignored in that
     * window.
     */
    private boolean onSaveInstanceStateCalled = false;

    /**
     * Options from the admin screen. In other builds it stays empty, so every optString or
     * optBoolean read falls back to its default.
     */
    protected JSONObject mAdminParams = new JSONObject();
    /**
     * characterID.privateID.sessionID from the last successful login. It ends the bundle download
     * URL.
     */
    protected String mComboID = null;
    /**
     * mServerURL is the bare host. mAppBaseURL is https plus that host plus the app path, and
     * getServerAddress may repoint it.
     */
    protected String mServerURL = null;
    protected String mAppBaseURL = null;
    /**
     * What main.js should open after login, chosen in login from the caller's values or from the
     * server reply.
     */
    protected String mLaunchAction = null;
    protected JSONObject mLaunchData = null;
    /**
     * Cleared at the start of each login. The catch block there uses it to tell a non-JSON reply
     * apart from a JSON reply that lacked a field.
     */
    protected JSONObject mLoginResponse = null;

    /**
     * Plugin hooks are initialised before super.onCreate. Deep links from the launching intent are
     * handed on before startup, and plugins are only created once the admin screen, if any, has
     * returned.
     */
    @Override protected void onCreate( Bundle savedInstanceState )
    {
        PluginUtil.init( this, mPlugins );
        Timber.d( "onCreate() slotsGoogleArm64v8a release 20.1.4" );
        SplashScreen.installSplashScreen( this );
        super.onCreate( savedInstanceState );

        // If the activity is already finishing after super.onCreate, deep links, the loading
        // screen and startup are all skipped.
        if ( isFinishing() ) return;
        onDeepLinkReceived();
        initLoadingScreen();
        // Plugins must exist before runGame, because its login step waits on each plugin and calls
        // each one after login.
        launchGame( new Runnable() { public void run() { createPlugins(); runGame(); } } );
    }

    /**
     * An admin build first shows the admin screen; its options are taken in before the game runs.
     */
    private void launchGame( final Runnable runnable )
    {
        if ( !isAdminBuild() ) { runnable.run(); return; }
        // The callback runs startup whatever the admin screen returns. Options are applied only
        // for an OK result that carries data.
        registerForActivityResult( new ActivityResultContracts.StartActivityForResult(), result -> {
            if ( result.getResultCode() == RESULT_OK && result.getData() != null ) processAdminScreenOptions( result.getData() );
            runnable.run();
        } ).launch( new Intent( this, AdminScreenActivity.class ) );
    }

    // The build's own settings (the pom's acecasino.debug and acecasino.admin properties).
    public static boolean isDebugBuild() { return Boolean.getBoolean( "acecasino.debug" ); }
    /**
     * Boolean.getBoolean is true only when the named system property equals "true", ignoring case.
     * An unset property gives false.
     */
    public static boolean isAdminBuild() { return Boolean.getBoolean( "acecasino.admin" ); }

    /**
     * Shows the loading screen, then moves the blocking setup to a worker thread: security
     * provider update, advertising ID lookup, host choice and login. Failures of the first two are
     * logged and recorded, and startup goes on.
     */
    private void runGame()
    {
        showLoadingScreen();
        new StoredValue(
                new StoredValue.ActivityInterface() { public Activity get() { return Main.this; } } );

        Thread serverThread = new Thread( new Runnable()
        {
            public void run()
            {
                try
                {
                    // Updates the platform security provider before any HTTPS request is made. An
                    // exception is recorded and the thread continues to the next step.
                    ProviderInstaller.installIfNeeded( Cocos2dxActivity.getContext() );
                }
                catch ( Exception e )
                {
                    Timber.e( "onCreate() " + e);
                    PluginUtil.recordException( e );
                }

                try
                {
                    // A blocking call, so it stays off the UI thread. Its results are read later
                    // when login builds its request.
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo( Cocos2dxActivity.getContext() );
                    mAdvertisingID = adInfo.getId();
                    mLimitAdTracking = adInfo.isLimitAdTrackingEnabled();
                }
                catch ( Exception e )
                {
                    Timber.e( e, "onCreate()" );
                    PluginUtil.recordException( e );
                }
                // Admin builds may name another host. Otherwise the default is used, which
                // getServerAddress may replace with the remote config's host.
                mServerURL = mAdminParams.optString( "serverAddr", DEFAULT_SERVER_URL );
                mAppBaseURL = "https://" + mServerURL + "/slotzilla";

                // Outside admin builds both values are null, so login takes the launch action and
                // data from the server reply.
                login( mAdminParams.optString( "launchAction", null ),
                       mAdminParams.optJSONObject( "launchData" ) );
            }
        } );
        serverThread.start();
        // Set on the UI thread right after the worker starts, not when login succeeds.
        mGameIsRunning = true;

        try
        {
            PluginUtil.log( "Main.onCreate" );
        }
        catch ( Exception e )
        {
            PluginUtil.notify( e.toString() );
        }
    }

    @Override protected void onStart()
    {
        Timber.d( "onStart()" );
        super.onStart();
        PluginUtil.log( "Main.onStart" );
        // Each lifecycle forward loops over whatever plugins exist at that moment. In admin builds
        // the map stays empty until the admin screen returns.
        for ( NativePlugin plugin : mPlugins.values() ) plugin.onStart();
    }

    @Override protected void onResume()
    {
        // Cleared first so back presses work again once the activity is in front.
        onSaveInstanceStateCalled = false;
        Timber.d( "onResume()" );
        super.onResume();
        PluginUtil.log( "Main.onResume" );
        // The messaging service learns about foreground state before the plugins do.
        SAFirebaseMessagingService.onResume();
        for ( NativePlugin plugin : mPlugins.values() ) plugin.onResume();
    }

    @Override protected void onPause()
    {
        Timber.d( "onPause()" );
        super.onPause();
        PluginUtil.log( "Main.onPause" );
        SAFirebaseMessagingService.onPause();
        for ( NativePlugin plugin : mPlugins.values() ) plugin.onPause();
    }

    @Override protected void onStop()
    {
        Timber.d( "onStop()" );
        super.onStop();
        PluginUtil.log( "Main.onStop" );
        for ( NativePlugin plugin : mPlugins.values() ) plugin.onStop();
    }

    @Override protected void onDestroy()
    {
        Timber.d( "onDestroy()" );
        super.onDestroy();
        PluginUtil.log( "Main.onDestroy" );
        for ( NativePlugin plugin : mPlugins.values() ) plugin.onDestroy();

        // Runs only after runGame has started. The whole process, native engine included, is then
        // terminated.
        if ( mGameIsRunning )
        {
            PluginUtil.log( "Main.onDestroy() terminateProcess" );
            Cocos2dxHelper.terminateProcess();
        }
    }

    @Override protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        Timber.d( "onActivityResult() requestCode: " + requestCode + " resultCode: " + resultCode +
                  " intent: " + (data==null?"null":data.toString()) );
        super.onActivityResult( requestCode, resultCode, data );
        // Every plugin sees every result, so each plugin must filter on requestCode itself.
        for ( NativePlugin plugin : mPlugins.values() ) plugin.onActivityResult( requestCode, resultCode, data );
    }

    @Override public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
    {
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        for ( NativePlugin plugin : mPlugins.values() ) plugin.onRequestPermissionsResult( requestCode, permissions, grantResults );
    }

    @Override public void onNewIntent( Intent intent )
    {
        super.onNewIntent( intent );
        for ( NativePlugin plugin : mPlugins.values() ) plugin.onNewIntent( intent );
    }

    // A second press of 'Back' within 3.5 seconds exits the game
    @Override public void onBackPressed()
    {
        if ( onSaveInstanceStateCalled || isFinishing() || isDestroyed() ) return; // Ignore BackPressed event

        long time = System.currentTimeMillis();
        // A press at 10,000 ms shows the toast. A second press at 12,000 is 2,000 apart and exits.
        // A second press at 14,000 is 4,000 apart, so it shows the toast again and becomes the new
        // reference.
        if ( time - mLastOnBackPress > 3500 )
        {
            Toast.makeText( getBaseContext(), DEFAULT_BACK_BUTTON_MESSAGE, Toast.LENGTH_LONG ).show();
            mLastOnBackPress = time;
        }
        else
        {
            PluginUtil.log( "onBackPressed()" );
            super.onBackPressed();
        }
    }

    @Override public void onSaveInstanceState( Bundle outState )
    {
        onSaveInstanceStateCalled = true;
        super.onSaveInstanceState( outState );
    }

    /**
     * Reads only the intent that started the activity; later intents reach plugins through
     * onNewIntent. The URL is wrapped twice, as deepLink and as conversionData.link, before it
     * goes to the deep-link plugin. A missing or empty data URL sends nothing.
     */
    public void onDeepLinkReceived()
    {
        JSONObject payload = new JSONObject();
        try
        {
            String url = getIntent().getDataString();
            if ( url == null || url.isEmpty() ) return;
            payload.put( "deepLink", url );
            JSONObject conversionData = new JSONObject();
            conversionData.put( "link", url );
            payload.put( "conversionData", conversionData );
            BigFishSDKPlugin.handleDeepLink( payload, this );
        }
        catch ( JSONException e )
        {
            Timber.tag( "onDeepLinkReceived()" ).e( e );
            PluginUtil.recordException( e );
        }
    }

    private void initLoadingScreen()
    {
        Display display = ( ( WindowManager )getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics( metrics );

        // Sizes scale with screen height against 1136. For example, a 2272-pixel-high screen gives
        // scale 2: a 1800x2272 background, a 1280-pixel animation and a 544x48 progress bar placed
        // 40 pixels above the bottom.
        final float scale = metrics.heightPixels / 1136F;
        final int  bg_width = Math.round(  900 * scale );
        final int bg_height = Math.round( 1136 * scale );
        final int loading_size = Math.round( 640 * scale );
        // Negative, so the bottom-aligned animation is pushed partly past the lower edge (by 256
        // pixels at scale 2).
        final int loading_bottomMargin = Math.round( -128 * scale );
        final int progressbar_width = Math.round( 272 * scale );
        final int progressbar_height = Math.round(  24 * scale );
        final int progressbar_bottomMargin = Math.round(  20 * scale );

        mBackground = new BackgroundImageView( this );
        mBackground.setLayoutParams( new FrameLayout.LayoutParams( bg_width, bg_height ) );

        // Android 12 and later show the splash as the image content, scaled to fit. Older versions
        // use a drawable as the view background, and updateLoadingScreen must replace it the same
        // way.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) // Android 12+
        {
            mBackground.setScaleType( ImageView.ScaleType.FIT_CENTER );
            mBackground.setImageResource( R.mipmap.splash );
        }
        else
        {
            mBackground.setBackgroundResource( R.drawable.splashscreen );
        }

        ImageView loading = new ImageView( this );
        loading.setLayoutParams( new FrameLayout.LayoutParams( loading_size, loading_size, Gravity.RIGHT | Gravity.BOTTOM ) );
        (( FrameLayout.LayoutParams )loading.getLayoutParams() ).setMargins( 0, 0, 0, loading_bottomMargin );
        loading.setImageResource( R.drawable.loading );
        ( ( AnimationDrawable )loading.getDrawable() ).start();

        mLoadingScreen = new LoadingScreenLayout( this );
        mLoadingScreen.setLayoutParams( new FrameLayout.LayoutParams( bg_width, bg_height, Gravity.CENTER ) );
        // Inset padding is applied to both the container and the background image.
        setWindowInsetListener( mLoadingScreen );
        mLoadingScreen.addView( mBackground );
        setWindowInsetListener( mBackground );
        mLoadingScreen.addView( loading );

        // The bar is built here but is only added to the screen on the first progress update.
        mProgressBar = new ProgressBar( this, null, android.R.attr.progressBarStyleHorizontal );
        mProgressBar.setLayoutParams( new FrameLayout.LayoutParams( progressbar_width, progressbar_height, Gravity.CENTER | Gravity.BOTTOM ) );
        ( ( FrameLayout.LayoutParams )mProgressBar.getLayoutParams() ).setMargins( 0, 0, 0, progressbar_bottomMargin );
        mProgressBar.setBackgroundResource( R.drawable.loadingbarbg );
        // Clipping the fill horizontally from the left makes the filled width follow the progress
        // level.
        mProgressBar.setProgressDrawable( new ClipDrawable( getResources().getDrawable( R.drawable.loadingbarfill ), Gravity.LEFT, ClipDrawable.HORIZONTAL ) );
    }

    private void setWindowInsetListener( View view ) {
        // Below API 30 no listener is set, so the views get no system bar padding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { //Android 11+ (API 30)
            ViewCompat.setOnApplyWindowInsetsListener( view, (v, windowInsets) -> {
                    Insets insets = windowInsets.getInsets( WindowInsetsCompat.Type.systemBars());
                    // Padding equals the system bar insets. The insets are returned unconsumed, so
                    // child views still receive them.
                    v.setPadding( insets.left, insets.top, insets.right, insets.bottom);
                    return windowInsets;
            });
        }
    }

    protected void updateLoadingScreen()
    {
        // Decoded on the calling thread, which in login is a worker thread. A missing or
        // undecodable file gives null, and the splash stays.
        final Drawable background = Drawable.createFromPath( getFilesDir().getPath() + "/SAResources/Art/LoadingScreens/loadingbg-slots.jpg" );
        runOnUiThread( new Runnable()
        {
            public void run()
            {
                if ( background != null )
                {
                    // Must match initLoadingScreen: the image on Android 12 and later, the
                    // background elsewhere.
                    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) // Android 12+
                    {
                        mBackground.setImageDrawable( background );
                    }
                    else
                    {
                        mBackground.setBackground( background );
                    }
                }
            }
        } );
    }

    protected void showLoadingScreen()
    {
        runOnUiThread( new Runnable()
        {
            public void run()
            {
                // Guards repeated calls, such as from Retry. Adding a view that already has a
                // parent would throw.
                if ( mLoadingScreen.getParent() == null )
                {
                    mFrameLayout.addView( mLoadingScreen );
                    AlphaAnimation fadeIn = new AlphaAnimation( 0, 1 );
                    fadeIn.setDuration( 1000 );
                    fadeIn.setAnimationListener( new Animation.AnimationListener()
                    {
                        public void onAnimationEnd( Animation animation )
                        {
                            // Once the loading screen has fully faded in, the window background is
                            // dropped and no longer drawn underneath.
                            getWindow().setBackgroundDrawable( null );
                        }
                        public void onAnimationStart( Animation animation ) { }
                        public void onAnimationRepeat( Animation animation ) { }
                    } );
                    mLoadingScreen.startAnimation( fadeIn );
                }
            }
        } );
    }

    protected void hideLoadingScreen()
    {
        runOnUiThread( new Runnable()
        {
            public void run()
            {
                // Fades out over one second. The progress bar is removed as the fade starts, and
                // the loading screen is detached when it ends, which lets showLoadingScreen attach
                // it again later.
                AlphaAnimation fadeOut = new AlphaAnimation( 1, 0 );
                fadeOut.setDuration( 1000 );
                fadeOut.setAnimationListener( new Animation.AnimationListener()
                {
                    public void onAnimationStart( Animation animation )
                    {
                        mLoadingScreen.removeView( mProgressBar );
                    }
                    public void onAnimationEnd( Animation animation )
                    {
                        mFrameLayout.removeView( mLoadingScreen );
                    }
                    public void onAnimationRepeat( Animation animation ) { }
                } );
                mLoadingScreen.startAnimation( fadeOut );
            }
        } );
    }

    protected void updateLoadingProgress( final int progress )
    {
        runOnUiThread( new Runnable()
        {
            public void run()
            {
                // Re-adds the bar if it was never shown or hideLoadingScreen removed it. The bar
                // keeps its default maximum of 100.
                if ( mProgressBar.getParent() == null ) mLoadingScreen.addView( mProgressBar );
                mProgressBar.setProgress( progress );
            }
        } );
    }

    /**
     * PluginUtil gets this activity and a lookup into the plugin map. Every plugin is in the map
     * before any onCreate runs, so a plugin can look up another during its own onCreate.
     */
    private void createPlugins()
    {
        mPluginUtil = new PluginUtil( new PluginUtil.PluginProtocol()
        {
            public Cocos2dxActivity getActivity()
            {
                return Main.this;
            }

            public NativePlugin getPlugin( String key )
            {
                return mPlugins.get( key );
            }
        } );
        mPlugins.put( "Leanplum"   , new LeanplumPlugin( this ) );
        mPlugins.put( "Firebase"   , new FirebasePlugin( this ) );
        mPlugins.put( "BigFishSDK" , new BigFishSDKPlugin( this ) );
        mPlugins.put( "Loader"     , new CocosLoaderPlugin( this ) );
        mPlugins.put( "Crashlytics", new CrashlyticsPlugin( this ) );
        mPlugins.put( "Facebook"   , new FacebookPlugin( this ) );
        mPlugins.put( "General"    , new GeneralUtilsPlugin( this ) );
        // These two constructors receive the flags set by processAdminScreenOptions, which are
        // false outside admin builds.
        mPlugins.put( "Purchasing" , new InAppPurchasePlugin( this, isLegacyBillingEnabled ) );
        mPlugins.put( "LocalNotif" , new LocalNotifPlugin( this ) );
        mPlugins.put( "PushNotification" , new PushNotificationPlugin( this ) );
        mPlugins.put( "Share"      , new SharePlugin( this ) );
        mPlugins.put( "Supersonic" , new SupersonicPlugin( this, showIronSourceTestSuite ) );
        mPlugins.put( "Appsflyer"  , new AppsflyerPlugin( this ) );
        mPlugins.put( "GooglePlayServices" , new CasinoGooglePlayServicesPlugin( this ) );

        // HashMap order, not insertion order, decides which plugin's onCreate runs first.
        for ( NativePlugin plugin : mPlugins.values() ) plugin.onCreate();
    }

    /**
     * Each plugin gets a release callback. The shared counter runs the callback when the count
     * reaches the number of plugins, on the thread of the last plugin to release.
     */
    private void waitForPlugins( final Runnable callback )
    {
        final AtomicInteger pluginsComplete = new AtomicInteger();
        for ( NativePlugin plugin : mPlugins.values() )
        {
            plugin.blockLogin(
                new Runnable() { public void run() {
                    // incrementAndGet keeps the count correct when plugins call back from
                    // different threads.
                    if ( pluginsComplete.incrementAndGet() == mPlugins.size() ) callback.run();
                } } );
        }
    }

    /**
     * Runs on its own thread, and so do the success and failure callbacks. The body is read whole
     * and the lowercased app-key object is stored in mServerData. Its host replaces mAppBaseURL
     * only when no admin host was given. Any exception, including a missing key or host, takes the
     * fail path.
     */
    private void getServerAddress( final Runnable success, final Runnable fail )
    {
        Thread connection = new Thread( new Runnable()
        {
            public void run()
            {
                HttpsURLConnection urlConnection = null;
                try
                {
                    URL url = new URL( SERVER_JSON_URL );
                    urlConnection = ( HttpsURLConnection )URLConnectionInstrumentation.openConnection( url.openConnection() );

                    // A 2-second connect limit and a 10-second read limit. A timeout throws and
                    // ends in fail.
                    urlConnection.setConnectTimeout( 2000 );
                    urlConnection.setReadTimeout( 10000 );

                    BufferedReader reader;
                    StringBuilder sb = new StringBuilder();

                    reader = new BufferedReader( new InputStreamReader( urlConnection.getInputStream(), "UTF-8" ) );
                    String line = reader.readLine();
                    while ( line != null )
                    {
                        sb.append( line );
                        line = reader.readLine();
                    }
                    reader.close();

                    mServerData = new JSONObject( sb.toString() ).getJSONObject( "Slotzilla".toLowerCase() );
                    // mServerURL is set in runGame before login is first called, so it is set by
                    // the time this runs.
                    if ( mServerURL.equals( DEFAULT_SERVER_URL ) ) mAppBaseURL = "https://" + mServerData.getString( "host" ) + "/slotzilla";
                    Timber.d( "getServerAddress() New URL is " + mAppBaseURL );
                    success.run();
                }
                catch ( Exception e )
                {
                    Timber.e( "getServerAddress() in json exception:" + e.toString() );
                    PluginUtil.recordException( e );
                    fail.run();
                }
                finally
                {
                    if ( urlConnection != null ) urlConnection.disconnect();
                }
            }
        } );
        connection.start();
    }

    public static JSONObject getServerData()
    {
        return mServerData;
    }

    /**
     * Chains getServerAddress, then loadCoreBundle, then loginTask, each on a worker thread; a
     * failure in either of the first two shows the dialog. loginTask swaps the loading background,
     * waits for every plugin to release login, then posts the request on a new thread.
     */
    protected void login(
        final String launchAction,
        final JSONObject launchData )
    {
        Timber.d( "login() launchAction: " + launchAction + " launchData: " + (launchData==null?"null":launchData.toString()) );
        // Reset so an older reply cannot mislead the catch block of this attempt.
        mLoginResponse = null;
        final Runnable loginTask = new Runnable()
        {
            public void run()
            {
                updateLoadingScreen();
                waitForPlugins( new Runnable()
                {
                    public void run()
                    {
                        Thread thread = new Thread( new Runnable() {
                            public void run()
                            {
                                HttpsURLConnection urlConnection = null;
                                String error = null;
                                String data = null;
                                try
                                {
                                    String androidId = Settings.Secure.getString( getContentResolver(), Settings.Secure.ANDROID_ID );
                                    // The private ID comes from an MD5 hash of a string built from
                                    // ANDROID_ID. Its first 8 hex digits are read as an unsigned
                                    // number: digits 00000A1F give 2591, and the range is 0 to
                                    // 4294967295.
                                    byte[] pid_binary = MessageDigest.getInstance( "MD5" ).digest( ( androidId + " " + androidId + "2222" ).getBytes( "UTF-8" ) );
                                    final BigInteger privateID = new BigInteger( bytesToHex( pid_binary ).substring( 0, 8 ), 16 );
                                    String fid = FirebasePlugin.requestAppInstanceId( Main.this );

                                    // For example, the base URL plus the login path plus new.2591.
                                    URL url = new URL( mAppBaseURL + URL_CHARACTERS_LOGIN + "new." + privateID );
                                    Timber.d( "login() url: " + url.toString() );
                                    urlConnection = ( HttpsURLConnection )URLConnectionInstrumentation.openConnection( url.openConnection() );
                                    urlConnection.setConnectTimeout( 2000 );
                                    urlConnection.setReadTimeout( 10000 );
                                    // Enables a request body, which makes the request a POST.
                                    urlConnection.setDoOutput( true );

                                    JSONObject params = new JSONObject();
                                    params.put( "SAKit" , true );
                                    params.put( "characterID" , "new" );
                                    params.put( "privateID" , privateID );
                                    params.put( "udid" , androidId );
                                    params.put( "handle" , "NewPlayer" );
                                    params.put( "device" , "Android" );
                                    params.put( "appVersion" , "20.1.4" );
                                    params.put( "appName" , "Slotzilla" );
                                    params.put( "model" , android.os.Build.MODEL );
                                    params.put( "osVersion" , "Android " + Build.VERSION.RELEASE );
                                    params.put( "deviceWidth" , getResources().getDisplayMetrics().widthPixels );
                                    params.put( "deviceHeight" , getResources().getDisplayMetrics().heightPixels );
                                    params.put( "locale" , Locale.getDefault().toString() );
                                    params.put( "language" , Resources.getSystem().getConfiguration().getLocales().get( 0 ).getLanguage() );
                                    // Currency, country and purchase type are sent Base64 encoded.
                                    // Base64.DEFAULT ends each encoded value with a newline.
                                    params.put( "currency" , Base64.encodeToString( Currency.getInstance( Locale.getDefault() ).getCurrencyCode().getBytes( "UTF-8" ), Base64.DEFAULT ) );
                                    params.put( "countryCode" , Base64.encodeToString( Locale.getDefault().getCountry().getBytes( "UTF-8" ), Base64.DEFAULT ) );
                                    params.put( "IAPType" , Base64.encodeToString( "google".getBytes( "UTF-8" ), Base64.DEFAULT ) );
                                    // Both offsets are in milliseconds. The first includes
                                    // daylight saving at this moment; the raw offset does not.
                                    params.put( "timeZoneOffset" , TimeZone.getDefault().getOffset( System.currentTimeMillis() ) );
                                    params.put( "rawTimeZoneOffset" , TimeZone.getDefault().getRawOffset() );
                                    params.put( "timeZoneName" , TimeZone.getDefault().getID() );
                                    params.put( "google_aid", mAdvertisingID );
                                    params.put( "google_limitAdTrackingOn", mLimitAdTracking );
                                    params.put( "identifierInfo" , new JSONObject().put( "userAgent", System.getProperty( "http.agent" ) ) );
                                    params.put( "AppsFlyerUID" , AppsFlyerLib.getInstance().getAppsFlyerUID( Cocos2dxActivity.getContext() ) );
                                    params.put( "AppUserId" , AppsflyerPlugin.getAppUserId() );

                                    // A plugin call through PluginUtil. Its string result is sent
                                    // unchanged under config.
                                    String firebaseConfig = mPluginUtil.executeFunction( "Firebase", "getConfig", "{}" );
                                    params.put( "config" , firebaseConfig );
                                    params.put( "applicationId" , getPackageName() );
                                    params.put( "firebaseAppInstanceId" , fid );

                                    // The body is data= followed by the URL-encoded JSON, as built
                                    // by writePOST.
                                    writePOST( urlConnection.getOutputStream(), params.toString() );
                                    data = readGET( urlConnection.getInputStream() );
                                    Timber.d( "login() response: " + data );

                                    mLoginResponse = new JSONObject( data );
                                    // characterID and sessionID are required, and get throws if
                                    // either is absent. privateID falls back to the locally
                                    // computed value, giving for example 123.2591.abc.
                                    mComboID = mLoginResponse.get( "characterID" ) + "." + mLoginResponse.optString( "privateID" , privateID.toString() ) + "." + mLoginResponse.get( "sessionID" );
                                    // A caller's action wins. With no action, caller data is kept
                                    // if given; otherwise the reply's launchData is used. So
                                    // login(null, null) takes both from the reply, and login("x",
                                    // null) keeps null data.
                                    mLaunchAction = launchAction == null ? mLoginResponse.optString( "launchAction", DEFAULT_LAUNCH_ACTION ) : launchAction;
                                    mLaunchData = launchAction == null && launchData == null ? mLoginResponse.optJSONObject( "launchData" ) : launchData;
                                    // Plugins see the full reply before main.js is queued.
                                    for ( NativePlugin plugin : mPlugins.values() ) { plugin.onLogin( mLoginResponse ); }
                                    NewRelicPlugin.setUserId( mLoginResponse.optString( "characterID" ) );
                                    IntercomPlugin.loginUserCid( mLoginResponse.optString( "characterID" ) );

                                    Timber.d( "login() run main.js" );
                                    // Queued on the GL thread, after which the pending deep link
                                    // is sent on.
                                    runScript( getFilesDir().getPath() + "/SAResources/main.js" );
                                    BigFishSDKPlugin.sendDeepLink( Main.this );
                                }
                                catch ( Exception e )
                                {
                                    Timber.e( "login()" + e );
                                    PluginUtil.recordException( e );
                                    // a non-JSON server response is shown to the user as the error message
                                    if ( data != null && !data.isEmpty() && mLoginResponse == null ) error = data;
                                    // A reply that parsed but lacked a field leaves mLoginResponse
                                    // set, so the default text is shown. Retry repeats login with
                                    // this call's action and data.
                                    showNoInternetDialog( error == null ? DEFAULT_NO_INTERNET_MESSAGE : error, launchAction, launchData );
                                }
                                finally
                                {
                                    if ( urlConnection != null ) urlConnection.disconnect();
                                }
                            }
                        } );
                        thread.start();
                    }
                } );
            }
        };
        Runnable loginFailed = new Runnable()
        {
            public void run()
            {
                // Passes the fields from the last successful login, not this call's arguments. On
                // a first launch both are null, so Retry logs in with the server's defaults.
                showNoInternetDialog( DEFAULT_NO_INTERNET_MESSAGE, mLaunchAction, mLaunchData );
            }
        };

        getServerAddress(
                new Runnable()
                {
                    public void run()
                    {
                        // The bundle download runs on its own thread and, on success, runs
                        // loginTask on that same thread.
                        loadCoreBundle( loginTask, loginFailed );
                    }
                }, loginFailed
        );
    }

    /**
     * A failure leads to the same dialog. Its Retry goes through the full login, not back here.
     */
    protected void launchSAKit()
    {
        // Shortcut to load core bundle and then launch SAKit without login
        loadCoreBundle(
            new Runnable()
            {
                public void run()
                {
                    Timber.d( "launchSAKit() run main.js" );
                    runScript( getFilesDir().getPath() + "/SAResources/main.js" );
                }
            },
            new Runnable()
            {
                public void run()
                {
                    showNoInternetDialog( DEFAULT_NO_INTERNET_MESSAGE, mLaunchAction, mLaunchData );
                }
            }
        );
    }

    /**
     * Downloads the bundle unless lockBundle is set, in which case the files already on disk are
     * used. The URL names the installed version from SAKitCore.manifest and mComboID from the
     * previous login.
     */
    protected void loadCoreBundle(
        final Runnable success,
        final Runnable fail )
    {
        Timber.d( "loadCoreBundle() launchAction: " + mLaunchAction + " launchData: " + (mLaunchData==null?"null":mLaunchData.toString()) );
        Thread thread = new Thread( new Runnable()
        {
            public void run()
            {
                HttpsURLConnection urlConnection = null;
                try
                {
                    if ( !mAdminParams.optBoolean( "lockBundle" ) )
                    {
                        URL url = new URL( mAppBaseURL + URL_SAKIT_CORE_BUNDLE + getSAKitVersion( getFilesDir() ) + "/" + mComboID );
                        Timber.d( "loadCoreBundle() url: " + url.toString() );
                        urlConnection = ( HttpsURLConnection )URLConnectionInstrumentation.openConnection( url.openConnection() );

                        urlConnection.setConnectTimeout( 2000 );
                        urlConnection.setReadTimeout( 10000 );

                        // Unzips straight from the response stream into the files directory. Each
                        // value is halved, so the bar reaches at most 50 during the download.
                        readZIP( urlConnection.getInputStream(), getFilesDir(), new ZipProgressHandler( urlConnection.getContentLength() )
                        {
                            public void update( int progress ) { updateLoadingProgress( progress / 2 ); }
                        } );
                    }
                    // Runs on this worker thread, including when lockBundle skipped the download.
                    success.run();
                }
                catch ( IOException | SecurityException e )
                {
                    Timber.tag( "loadCoreBundle()" ).e( e );
                    PluginUtil.recordException( e );
                    fail.run();
                }
                finally
                {
                    if ( urlConnection != null ) urlConnection.disconnect();
                }
            }
        } );
        thread.start();
    }

    /**
     * Returns the manifest's bundle string. With no manifest, or one that cannot be parsed, it
     * returns null and only logs the error.
     */
    private String getSAKitVersion( File path )
    {
        String version = null;
        try
        {
            File manifest = new File( path, "SAKitCore.manifest" );
            if ( manifest.exists() )
            {
                String manifestString = readGET( new FileInputStream( manifest ) );
                JSONObject json = new JSONObject( manifestString );
                version = json.getString( "bundle" );
            }
        }
        catch ( Exception e )
        {
            Timber.e( "getSAKitVersion() " + e );
        }
        return version;
    }

    /**
     * Writes two uppercase hex digits per byte, high nibble first. Masking with 0xFF turns a
     * negative byte such as -1 into 255, giving FF.
     */
    private String bytesToHex( byte[] bytes )
    {
        char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ )
        {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String( hexChars );
    }

    protected void writePOST( OutputStream stream, String data ) throws Exception
    {
        // The JSON becomes one form field: {"a":1} is written as data=%7B%22a%22%3A1%7D.
        Uri.Builder builder = new Uri.Builder().appendQueryParameter( "data", data );
        String query = builder.build().getEncodedQuery();
        BufferedWriter writer = new BufferedWriter( new OutputStreamWriter( stream, "UTF-8" ) );
        writer.write( query );
        writer.flush();
        // Closing the writer also closes the connection's output stream.
        writer.close();
    }

    /**
     * Line breaks are dropped, so lines a and b read back as ab. Used for HTTP replies and for the
     * manifest file; the stream is closed afterwards.
     */
    protected String readGET( InputStream stream ) throws Exception
    {
        BufferedReader reader;
        StringBuilder sb = new StringBuilder();

        reader = new BufferedReader( new InputStreamReader( stream, "UTF-8" ) );
        String line = reader.readLine();
        while ( line != null )
        {
            sb.append( line );
            line = reader.readLine();
        }
        reader.close();
        return sb.toString();
    }

    /**
     * Reports cumulative compressed bytes as a percentage of the total. With a total of 4,000,000
     * and two entries of 1,000,000 each, it reports 25 and then 50.
     */
    private abstract class ZipProgressHandler { abstract public void update( int progress ); private float mTotal, mCurrent = 0;
        private ZipProgressHandler( float total ) { mTotal = total; }
        private void increment( float progress ) { update( ( int )( ( mCurrent += progress ) / mTotal * 100 ) ); }
    }

    /**
     * Writes each file entry under path and creates its parent folders. Directory entries only
     * advance progress.
     */
    private void readZIP( InputStream stream, File path, ZipProgressHandler progress ) throws IOException, SecurityException
    {
        ZipEntry ze;
        int  count;
        byte[] buffer = new byte[2048];
        ZipInputStream zis = new ZipInputStream( stream );

        while ( ( ze = zis.getNextEntry() ) != null )
        {
            if ( !ze.isDirectory() )
            {
                File file = new File( path, ze.getName() );
                file.getParentFile().mkdirs();

                // this is necessary to avoid a path traversal vulnerability
                String destCanonicalPath = file.getCanonicalPath();
                // An entry such as ../x resolves outside path and throws, which aborts the unzip.
                // Appending the separator also rejects a sibling folder whose name merely starts
                // with the same text.
                if ( !destCanonicalPath.startsWith( path.getCanonicalPath() + File.separator ) )
                {
                    throw new SecurityException( String.format( "Zip Path Traversal Vulnerability with \"%s\"", destCanonicalPath ) );
                }
                FileOutputStream fout = new FileOutputStream( file );
                // Copies in 2048-byte chunks. The file is closed even when reading fails.
                try { while ( ( count = zis.read( buffer ) ) != -1 ) fout.write( buffer, 0, count ); }
                finally { fout.close(); }
            }
            // Progress counts compressed size, to match the response's content length.
            if ( progress != null ) progress.increment( ze.getCompressedSize() );
            zis.closeEntry();
        }
        zis.close();
    }

    /**
     * Shows at most one dialog at a time, because the flag is set before the dialog is posted to
     * the UI thread. A null or empty message falls back to the default text.
     */
    protected void showNoInternetDialog( final String message, final String action, final JSONObject data )
    {
        if ( isFinishing() || mDialogIsShowing ) return;
        mDialogIsShowing = true;
        runOnUiThread( new Runnable()
        {
            public void run()
            {
                String dialogMessage = message == null || message.isEmpty() ? DEFAULT_NO_INTERNET_MESSAGE : message;
                // The no_internet layout must contain a TextView with the id message.
                View dialogLayout = LayoutInflater.from( Cocos2dxActivity.getContext() ).inflate( R.layout.no_internet, null );
                ( ( TextView )dialogLayout.findViewById( R.id.message ) ).setText( dialogMessage );

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( Main.this );
                // Retry brings back the loading screen, runs the script cleanup action, restarts
                // the engine on the GL thread and starts a fresh login with the same action and
                // data. The flag is cleared last so a later failure can show the dialog again.
                alertDialogBuilder.setNeutralButton( "Retry", new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int id ) {
                        showLoadingScreen();
                        performAction( "cleanupToHide" );
                        runOnGLThread( new Runnable() { public void run() { Cocos2dxHelper.nativeRestartCocos(); } } );
                        login( action, data );
                        mDialogIsShowing = false;
                    }
                } );
                alertDialogBuilder.setTitle( "Lost Connection" );
                // Not cancelable, so Retry is the only way to close it.
                alertDialogBuilder.setCancelable( false );
                alertDialogBuilder.setView( dialogLayout ).show();
            }
        } );
    }

    /**
     * Deletes the files and cache directories themselves, including the bundle and manifest. The
     * next bundle request then names no version.
     */
    protected void clearDeviceCache()
    {
        deleteDir( getFilesDir() );
        deleteDir( getCacheDir() );
    }

    /**
     * Copies the admin screen's extras into mAdminParams and the two plugin flags. Switches are
     * indexed by the enum's ordinals, so the array order must match that enum. Cache clearing
     * comes first, before any download.
     */
    private void processAdminScreenOptions( Intent data ) {
        boolean[] options = data.getBooleanArrayExtra("SA_BOOLEAN_OPTIONS_ARRAY");

        //clear cache if flag is enabled
        if (options[AdminScreenActivity.AdminScreenData.CACHE_SWITCH.ordinal()]) clearDeviceCache();

        try {
            mAdminParams.put("serverName", data.getStringExtra("SA_SERVER_NAME"));
            mAdminParams.put("serverAddr", data.getStringExtra("SA_SERVER_ADDR"));
            mAdminParams.put("devSite", data.getBooleanExtra("SA_DEV_SITE", false));
            mAdminParams.put("debugInfo", options[AdminScreenActivity.AdminScreenData.DEBUG_SWITCH.ordinal()]);
            mAdminParams.put("lockBundle", options[AdminScreenActivity.AdminScreenData.LOCK_BUNDLE_SWITCH.ordinal()]);
            mAdminParams.put("use1xAssets", options[AdminScreenActivity.AdminScreenData.USE_1X_ASSETS_SWITCH.ordinal()]);

            isLegacyBillingEnabled = data.getBooleanExtra( "GOOGLE_BILLING_LEGACY", false );
            showIronSourceTestSuite = data.getBooleanExtra( "SHOW_IRONSOURCE_TESTSUITE", false );

            try
            {
                // A bad or missing options string is logged and skipped, and the other settings
                // still apply.
                mAdminParams.put( "options", new JSONObject( data.getStringExtra( "SA_JSON_OPTIONS" ) ) );
            }
            catch ( Exception e ) { Timber.e( "processAdminScreenOptions(): " + e ); }

            String scratchPad = data.getStringExtra( "SA_SCRATCH_PAD" );
            // A non-empty scratch pad overrides the launch, so main.js opens the test view it
            // names.
            if ( !scratchPad.isEmpty() )
            {
                mAdminParams.put( "launchAction", "runTestView" );
                mAdminParams.put( "launchData", new JSONObject().put( "testBedName", scratchPad ) );
            }
        } catch (JSONException e) { Timber.e( "processAdminScreenOptions() " + e ); }
    }

    /**
     * Works depth-first, because a directory must be empty before it can be deleted. A failed
     * delete is ignored.
     */
    private void deleteDir( File dir )
    {
        if ( dir.isDirectory() )
        {
            String[] children = dir.list();
            for ( String child : children ) deleteDir( new File( dir, child ) );
        }
        dir.delete();
    }

    /**
     * Queued to the GL thread. A false result from the native call is reported through
     * PluginUtil.notify and not retried.
     */
    private void runScript( final String path )
    {
        runOnGLThread( new Runnable()
        {
            public void run()
            {
                if ( !runScriptNative( path ) ) PluginUtil.notify("Main: Failure in runScript");
            }
        } );
    }

    /**
     * With no arguments, the text null is sent. The boolean overload sends true or false, and the
     * Object overload sends its toString.
     */
    protected void performAction( String method ) { performAction( method, "null" ); }

    protected void performAction( String method, boolean args ) { performAction( method, String.valueOf( args ) ); }

    protected void performAction( String method, Object args ) { performAction( method, args.toString() ); }

    /**
     * Hands the call to the GL thread, so it returns before the native action has run.
     */
    protected void performAction( final String method, final String args )
    {
        runOnGLThread( new Runnable()
        {
            public void run()
            {
                if ( !performActionNative( method, args ) ) PluginUtil.notify( "Main: Failure in performAction" );
            }
        } );
    }

    /**
     * Written by the server thread in runGame. Callers before that lookup ends get false and null.
     */
    public boolean getLimitAdTracking() { return mLimitAdTracking; }
    public String getAdvertisingId() { return mAdvertisingID; }

    // runScriptNative and performActionNative are implemented in native code
    private static native boolean runScriptNative( String path );
    private static native boolean performActionNative( String method, String args );
}
