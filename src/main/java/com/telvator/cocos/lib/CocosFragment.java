/*
 * Fragment hosting the cocos2d-x view that drives a set of named native plugins through its
 * lifecycle. Subclasses override createPlugins to call registerPlugin; onCreate runs it after
 * setting SANativeUtil.handler and before SANativeUtil.NativeInit. Plugins hear start and resume
 * after the superclass, and pause, stop and destroy before it. performAction runs an action on the
 * GL thread and then asks for a redraw from the UI thread.
 */
package com.telvator.cocos.lib;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.telvator.cocos.lib.plugin.NativePlugin;

import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxFragment;

public class CocosFragment extends Cocos2dxFragment {
	/**
	 * Keyed by name; HashMap iteration order is unspecified, and registering a name twice replaces
	 * the earlier plugin.
	 */
	private HashMap<String, NativePlugin> mPlugins = new HashMap<String, NativePlugin>();
	/**
	 * Static, so shared by all instances; null until setLoadData is called.
	 */
	protected static String sLoadData = null;

	public static void setLoadData(String loadData) {
		sLoadData = loadData;
	}

	public static String getLoadData() {
		return sLoadData;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SANativeUtil.handler = this;
		createPlugins();
		SANativeUtil.NativeInit();
		// The last argument is true only when the manufacturer string is exactly "Amazon".
		SAKeyboardDelegate.registerForLayoutUpdates(this, mFrameLayout, Build.MANUFACTURER.equals("Amazon"));
	}
	
	@Override
	public void onStart() {
		super.onStart();
		for (NativePlugin p : mPlugins.values()) {
			p.onStart(this.getActivity());
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		for (NativePlugin p : mPlugins.values()) {
			p.onResume(this.getActivity());
		}
	}

	@Override
	public void onPause() {
		for (NativePlugin p : mPlugins.values()) {
			p.onPause(this.getActivity());
		}
		super.onPause();
	}

	@Override
	public void onStop() {
		for (NativePlugin p : mPlugins.values()) {
			p.onStop(this.getActivity());
		}
		super.onStop();
	}

	@Override
	public void onDestroy() {
		for (NativePlugin p : mPlugins.values()) {
			p.onDestroy(this.getActivity());
		}
		// Keyboard layout updates are unregistered after every plugin has had onDestroy.
		SAKeyboardDelegate.unregisterForLayoutUpdates();
		super.onDestroy();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		for (NativePlugin p : mPlugins.values()) {
			p.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	protected void createPlugins() {
	}

	/**
	 * Needs a no-argument constructor; any exception is logged and the plugin is left
	 * unregistered. cocos is set before onCreate so the plugin can reach this fragment during
	 * creation.
	 */
	protected final void registerPlugin(String name, Class<? extends NativePlugin> plugin) {
		try {
			NativePlugin p = plugin.newInstance();
			p.cocos = this;
			p.onCreate(this.getActivity());
			mPlugins.put(name, p);
		} catch (Exception ex) {
			DbgUtils.loge(ex);
		}
	}
	
	protected String getStoredValue(String key) {
		return SANativeUtil.getStoredValue_Internal(key);
	}

	public NativePlugin getPlugin(String name) {
		return mPlugins.get(name);
	}
	
	/**
	 * With no data, the string "null" is passed.
	 */
	public void performAction(final String action) {
		performAction(action, "null");
	}
	
	public void performAction(final String action, boolean data) {
		performAction(action, String.valueOf(data));
	}
	
	/**
	 * data must be non-null since its toString is called.
	 */
	public void performAction(final String action, Object data) {
		performAction(action, data.toString());
	}
	
	public void performAction(final String action, final String data) {
		runOnGLThread(new Runnable() {
			@Override
			public void run() {
				SANativeUtil.performAction(action, data);
			}
		});
		
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Requested after the GL-thread action is queued, so the frame can reflect it.
				getGLSurfaceView().requestRender();
			}
		});
	}
	
	public boolean forGoogleMarket() {
		return false;
	}
	
	public boolean forAmazonMarket() {
		return false;
	}
	
	public boolean isCocosPaused() {
		return false;  
	}
}
