/*
 * Holds the SDK's shared constants, such as preference keys, skin directory names, a broadcast
 * action and plugin class names, plus one method that works out the skin directory path. The path
 * is built once from a base directory, which defaults to the app's internal files directory, and a
 * subdirectory chosen by whether a scene server host setting is present. The result is cached in a
 * static field, so every later call returns the first path whatever arguments it gets.
 */
package co.midalor.sdk.internal;

import android.content.Context;
import android.net.Uri;

import co.midalor.sdk.RaveSettings;

public class Constants {

	private static final String TAG = Constants.class.getSimpleName();

	public static final String VERSION = "3.9.14";
	public static final String CORE_PROTOCOL_VERSION = "v5";
	public static final String SHARED_DATA_DIRECTORY = ".midalor";
	public static final boolean VERBOSE_LOGGING = false;
	
	public static final String SKIN_DEFAULT_DIRECTORY = "gg_skin_default";
	public static final String SKIN_SCENE_SERVER = "scene_server_skin";
	public static final String SKIN_PREFERENCES_FILE_NAME = "skin_preferences";
	public static final String SKIN_DOWNLOAD_MIME_TYPE = "gg/skin/mime/type";
	public static final String SKIN_DOWNLOAD_OVER_WIFI_PREFERENCES_KEY = "download_skin_over_wifi_preferences_key";
	/**
	 * Network-type defaults for skin downloads: allowed over Wi-Fi, not over mobile data or
	 * roaming, until a preference says otherwise.
	 */
	public static final boolean SKIN_DOWNLOAD_OVER_WIFI_DEFAULT_VALUE = true;
	public static final String SKIN_DOWNLOAD_OVER_MOBILE_PREFERENCES_KEY = "download_skin_over_mobile_preferences_key";
	public static final boolean SKIN_DOWNLOAD_OVER_MOBILE_DEFAULT_VALUE = false;
	public static final String SKIN_DOWNLOAD_OVER_ROAMING_PREFERENCES_KEY = "download_skin_over_roaming_preferences_key";
	public static final boolean SKIN_DOWNLOAD_OVER_ROAMING_DEFAULT_VALUE = false;
	public static final String SKIN_DOWNLOAD_COMPLETE_BROADCAST_ACTION = "co.midalor.sdk.net.action.DOWNLOAD_COMPLETE";
	public static final String SKIN_FILE_PATH_BUNDLE_KEY = "gg_skin_file_path_bundle_key";
	public static final String SKIN_DOWNLOAD_DEFAULT_CACHE_DIRECTORY_PATH = "gg_skin";

	/**
	 * Process-wide cache of the resolved skin path; once set, neither a different base directory
	 * nor a later change to the scene server setting changes it.
	 */
	private static String skinPath;
	
	public static String getSkinDefaultDirectoryPath(Context context){
		// A null base makes the overload fall back to the context's files directory.
		return getSkinDefaultDirectoryPath(context, null);
	}
	
	public static String getSkinDefaultDirectoryPath(Context context, String baseDirectory){
		
		// Returning here before reading baseDirectory means a base passed on a later call is
		// ignored.
		if(skinPath != null){
			return skinPath;
		}
		
		// Example: files directory "/x/files" with no scene server host gives
		// "/x/files/gg_skin_default"; with a host it gives "/x/files/scene_server_skin".
		if (baseDirectory == null){
			baseDirectory = context.getFilesDir().getAbsolutePath();
		}
		
		Uri skinUri = null;
		
		// A configured scene server uses its own skin directory
		if(RaveSettings.get(RaveSettings.General.SceneServerHost) != null){
			// appendPath adds one path segment to the parsed base, and getPath below turns the Uri
			// back into a plain file path.
			skinUri = Uri.parse(baseDirectory).buildUpon()
			.appendPath(Constants.SKIN_SCENE_SERVER)
			.build();
		} else {
			skinUri = Uri.parse(baseDirectory).buildUpon()
			.appendPath(Constants.SKIN_DEFAULT_DIRECTORY)
			.build();
		}
		
		if(skinUri != null){
			skinPath = skinUri.getPath();
		}
		
		return skinPath;
	}

	public static final String CONFIG_RAW_FILE_NAME = "config";
	public static final String CONFIG_RAW_FILE_TYPE = "raw";
	
	public static final String LAST_USED_EMAIL_PREFERENCES_KEY = "LastUsedEmail";
	public static final String IS_CONTACTS_CONNECTED_PREFERENCES_KEY = "IsContactsConnected";
	public static final String SETTINGS_CACHE_PREFERENCES_KEY = "settings_cache";
	
	/** TODO remove this legacy way of keeping providers.
	 * 
	 */
	@Deprecated
	public static final String SOCIAL_PROVIDER_FACEBOOK = "Facebook";
	@Deprecated
	public static final String SOCIAL_PROVIDER_GPLUS = "Google+";
	@Deprecated
	public static final String SOCIAL_PROVIDER_PHONEBOOK = "Phonebook";
	@Deprecated
	public static final String SOCIAL_PROVIDER_TWITTER = "Twitter";
    

	/**
	 * Fully qualified plugin class names are kept as strings rather than class literals, so these
	 * classes are named here without a compile-time reference.
	 */
	public static final String INTERNAL_DEFAULT_PLUGIN_GOOGLEPLUS_CLASS = "co.midalor.sdk.internal.plugin.RaveGplusConnectPlugin";
	public static final String INTERNAL_DEFAULT_PLUGIN_GOOGLE_CLASS = "co.midalor.sdk.internal.plugin.RaveGoogleConnectPlugin";
	public static final String INTERNAL_DEFAULT_PLUGIN_FACEBOOK_CLASS = "co.midalor.sdk.internal.plugin.RaveFacebookConnectPlugin";
	public static final String INTERNAL_DEFAULT_PLUGIN_TWITTER_CLASS = "co.midalor.sdk.internal.plugin.RaveTwitterConnectPlugin";
	public static final String INTERNAL_DEFAULT_PLUGIN_PHONEBOOK_CLASS = "co.midalor.sdk.internal.plugin.RavePhonebookConnectPlugin";

}
