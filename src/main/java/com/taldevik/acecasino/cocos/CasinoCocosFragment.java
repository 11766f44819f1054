/*
 * Hosts the Cocos2d-x game view inside the activity and switches between it and the app's native
 * layout. Static configuration (combo ID, server URL, feature flags) must be set before start.
 * start prepares a downloaded kit bundle, then either restarts the engine of an existing fragment
 * or adds a new fragment under TAG. A static stack of view types, driven by pushView and popView,
 * decides which layer is in front. toggleView pauses or resumes the engine to match and records
 * that in a static flag that onResume reapplies.
 */
package com.taldevik.acecasino.cocos;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.telvator.cocos.lib.CocosFragment;
import com.taldevik.acecasino.DbgUtils;
import com.taldevik.acecasino.GCMIntentService;
import com.taldevik.acecasino.Main;
import com.taldevik.acecasino.plugins.ExtendedDeviceInfo;
import com.taldevik.acecasino.plugins.InAppPurchasePlugin;

import java.util.Stack;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;

public class CasinoCocosFragment extends CocosFragment {

	public static final String TAG = "COCOS";

	/**
	 * Strings used at initialization time to setup our connection to the server
	 */
	private static String sComboID = null;
	/**
	 * Static, so it is shared by every fragment instance and by the plugins that read it.
	 */
	private static String sServerUrl = null;
	private static JSONObject sEnabledFeaturesList = null;

	/**
	 * Accessors for the startup configuration
	 */
	public static void setComboID(String comboID) {
		sComboID = comboID;
	}
	public static void setServerURL(String serverUrl) {
		sServerUrl = serverUrl;
	}
	public static void setEnabledFeatures(JSONObject jsonObject) {
		sEnabledFeaturesList = jsonObject;
	}
	public static String getComboID() {
		return sComboID;
	}
	public static String getServerUrl() {
		return sServerUrl;
	}
	public static boolean isFeatureEnabled(String featureName) {
		// optBoolean returns false for a missing or non-boolean entry; setEnabledFeatures must
		// have been called first, since a null list throws NullPointerException.
		return sEnabledFeaturesList.optBoolean(featureName);
	}

	/**
	 * Wrapper to start up Cocos library
	 */
	public static void start(final Activity activity) {
		final String fullServerURL = "https://" + sServerUrl + "slotzilla";
		String baseFileDirectory = activity.getFilesDir().getAbsolutePath();

		SAKitBundleDownloader.instance().prepareSAKit(sComboID, fullServerURL, baseFileDirectory, new OnSAKitReadyListener() {
			@Override
			public void onSAKitReady(boolean success, boolean didUpdate) {
				/* Notify the JS layer of the download result. */
				Main.callJS("SAKitUtil.getInstance().setSAKitDownloadSuccess(%s);", success);

				// On failure the script layer is only told the result; no fragment is created or
				// restarted.
				if (success) {
					FragmentManager manager = activity.getFragmentManager();
					CasinoCocosFragment cocos = (CasinoCocosFragment) manager.findFragmentByTag(TAG);
					if (cocos != null) {
						// The restart must run on the GL thread, so it is queued there; the view
						// stack is then reset so the Cocos layer comes to the front.
						cocos.runOnGLThread(new Runnable() {
							@Override
							public void run() {
								DbgUtils.logf("RESTARTING COCOS...");
								Cocos2dxHelper.nativeRestartCocos();
							}
						});
						resetViewStack(activity);
					} else {
						DbgUtils.logf("CREATING COCOS...");
						FragmentTransaction transaction = manager.beginTransaction();
						transaction.replace(android.R.id.content, new CasinoCocosFragment(), TAG);
						// Allows the commit after the activity has saved its state, where a plain
						// commit would throw.
						transaction.commitAllowingStateLoss();
					}
				}
			}
		});
	}

	/**
	 * Forwards an action and its data to the running Cocos fragment, if there is one.
	 */
	public static void performAction(final Activity activity, final String type, final String data) {
		CasinoCocosFragment cocos = (CasinoCocosFragment) activity.getFragmentManager().findFragmentByTag(TAG);
		if (cocos != null) {
			cocos.performAction(type, data);
		}
	}

	/**
	 * View management
	 */
	enum ViewType {
		NATIVE,
		COCOS
	}
	/**
	 * The top entry names the layer that should be in front; it outlives fragment instances.
	 */
	private static Stack<ViewType> sViewStack = new Stack<ViewType>();
	private static boolean sCocosPaused = false;

    public static void pushView(Activity activity, String viewType) {
		// valueOf needs the exact name NATIVE or COCOS and throws IllegalArgumentException
		// otherwise.
		ViewType type = ViewType.valueOf(viewType);
		sViewStack.push(type);
		toggleView(activity, type);
    }

    public static void popView(Activity activity, String viewType) {
		ViewType type = ViewType.valueOf(viewType);
		Stack<ViewType> temp = new Stack<ViewType>();
		// Removes only the topmost entry of this type and puts the entries above it back in order;
		// e.g. [COCOS, NATIVE, COCOS] popping NATIVE leaves [COCOS, COCOS]. If the type is absent,
		// the stack is unchanged.
		while (!sViewStack.empty()) {
			if (sViewStack.peek() == type) {
				sViewStack.pop();
				break;
			}
			temp.push(sViewStack.pop());
		}
		while (!temp.empty()) {
			sViewStack.push(temp.pop());
		}
		// An empty stack falls back to showing Cocos.
		if (sViewStack.empty()) {
			toggleView(activity, ViewType.COCOS);
		}
		else {
			toggleView(activity, sViewStack.peek());
		}
    }

    public static void resetViewStack(Activity activity) {
    	sViewStack.clear();
		toggleView(activity, ViewType.COCOS);
    }

    private static void toggleView(final Activity activity, final ViewType view) {
    	final CasinoCocosFragment cocos = (CasinoCocosFragment) activity.getFragmentManager().findFragmentByTag(TAG);
    	// With no fragment under TAG nothing happens, so view switches requested before the
    	// fragment exists have no effect.
    	if (cocos != null) {
	    	activity.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	            	FrameLayout nativeLayout = Main.getRootLayout();
	            	FrameLayout cocosLayout = cocos.mFrameLayout;
	            	Cocos2dxGLSurfaceView cocosView = cocos.getGLSurfaceView();

	            	// Showing the native layer pauses both the engine helper and the GL view;
	            	// showing Cocos resumes them, so only the front layer keeps running.
	            	switch (view) {
						case NATIVE:
							nativeLayout.bringToFront();
							nativeLayout.requestFocus();
							nativeLayout.requestLayout();
							Cocos2dxHelper.onPause();
							cocosView.onPause();
							sCocosPaused = true;
							break;
						case COCOS:
							cocosLayout.bringToFront();
							cocosLayout.requestFocus();
							cocosLayout.requestLayout();
							Cocos2dxHelper.onResume();
							cocosView.onResume();
							sCocosPaused = false;
							break;
	            	}
	            }
	        });
	    }
    }

    /**
	 * View attachments
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Returns the base class's frame layout instead of inflating a layout.
		return mFrameLayout;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reapplies the last toggled state, because sCocosPaused outlives fragment instances.
		toggleView(getActivity(), sCocosPaused ? ViewType.NATIVE : ViewType.COCOS);
	}

	@Override
	public void onDestroy() {
		// Set before super.onDestroy runs.
		Main.killProcessOnDestroy = true;
		super.onDestroy();
	}

	/**
	 * Management of cocos pause/resume/backbutton
	 */
	public void dispatchNative(final String type, final String data) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// type is wrapped in quotes but data is inserted raw, so data must already be a
				// valid script expression such as JSON text.
				Main.callJS("DispatchObject.performAction('%s', %s);", type, data);
			}
		});
	}

	public void onBackPressed() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getActivity().onBackPressed();
			}
		});
	}

	@Override
	public boolean isCocosPaused() {
		return sCocosPaused;
	}

	@Override
	protected void createPlugins() {
		super.createPlugins();
		registerPlugin(CocosLoaderPlugin.TAG, CocosLoaderPlugin.class);
		registerPlugin("General",GeneralUtilsPlugin.class);
		registerPlugin("Purchasing", InAppPurchasePlugin.class);
		registerPlugin(CasinoGooglePlayServicesPlugin.TAG, CasinoGooglePlayServicesPlugin.class);
		registerPlugin("PushNotification", PushNotificationPlugin.class);
		registerPlugin("Share", SharePlugin.class);

		// The last plugin is registered only when the feature of the same name is true in the
		// feature list.
		if (isFeatureEnabled("Supersonic")) {
			registerPlugin("Supersonic", SupersonicPlugin.class);
		}
	}

	@Override
	protected String getStoredValue(String keyString) {
		String result = "";
		String override = null;
		// Locally handled keys are JSON-quoted, e.g. appName yields "\"Casino\""; other keys defer
		// to the base class.
		if (keyString.equals("appName")) {
			result =  "Casino";
		} else if (keyString.equals("gcmID")) {
			// Blocks the calling thread until the ID lookup returns.
			result = GCMIntentService.getDevIDBlocking();
		} else if (keyString.equals("marketSource")) {
			if (forAmazonMarket()) {
				result = "amazon";
			} else if (forGoogleMarket()) {
				result = "google";
			}
		} else {
			override = super.getStoredValue(keyString);
		}
		// A null from the base class, or a marketSource matching neither store, ends up as a
		// quoted empty string.
		if (null == override) {
			override = JSONObject.quote(result);
		}
		return override;
	}

	@Override
	public boolean forAmazonMarket() {
		return ExtendedDeviceInfo.forAmazonMarket();
	}

	@Override
	public boolean forGoogleMarket() {
		return ExtendedDeviceInfo.forGoogleMarket();
	}

}
