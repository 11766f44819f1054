/*
 * Chooses how a scene class is shown and shows it. create() maps each SceneType to a strategy:
 * ACTIVITY starts the class itself as an activity, FRAGMENT and CONTENTVIEW start the given
 * universal activity class with the scene class in an intent extra, and OVERLAYVIEW builds the
 * class by reflection as a RaveSceneContext and displays it in a SceneContextView. The
 * intent-based strategies nest the caller's extras under EXTRA_BUNDLE_KEY and share one launch
 * rule: a resultCode of 0 or more asks for a result, from the Activity context or else the calling
 * Fragment, and non-Activity contexts get FLAG_ACTIVITY_NEW_TASK.
 */
package co.midalor.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import co.midalor.sdk.RaveSceneContext;
import co.midalor.sdk.RaveUniversalActivity;
import co.midalor.util.logger.RaveLog;

import java.lang.reflect.Constructor;

public abstract class RaveSceneConfiguration {
	private static final String TAG = RaveSceneConfiguration.class.getSimpleName();
	public static final String EXTRA_BUNDLE_KEY = "co.midalor.sdk.RaveSceneConfiguration.Extra";

	public enum SceneType {
		ACTIVITY, FRAGMENT, CONTENTVIEW, OVERLAYVIEW
	}

	/**
	 * Each of the four types has a case; universalSceneClass is ignored for ACTIVITY, and a null
	 * type throws from the switch rather than reaching default.
	 */
	public static RaveSceneConfiguration create(SceneType type, Class<? extends RaveUniversalActivity> universalSceneClass, Class<?> sceneClass) {
		switch (type) {
			case ACTIVITY:
				return new ActivityScene(sceneClass);
			case FRAGMENT:
				return new FragmentScene(universalSceneClass, sceneClass);
			case CONTENTVIEW:
				return new ContentViewScene(universalSceneClass, sceneClass);
			case OVERLAYVIEW:
				return new OverlayViewScene(universalSceneClass, sceneClass);
			default:
				return null;
		}
	}

	/**
	 * For ACTIVITY, the activity to start; for the other types, the fragment, view or scene
	 * context class that the host activity or overlay builds.
	 */
	private Class<?> clazz;

	public RaveSceneConfiguration(Class<?> clazz) {
		this.clazz = clazz;
	}

	public Class<?> getClazz() {
		return clazz;
	}

	public void setClazz(Class<?> clazz) {
		this.clazz = clazz;
	}

	/**
	 * A resultCode below 0 means no result is expected; caller is consulted only when a result is
	 * wanted and the context is not an Activity.
	 */
	public abstract void showScene(Context context, Object caller, int resultCode, Bundle extras);

	private static class ActivityScene extends RaveSceneConfiguration {
		public ActivityScene(Class<?> clazz) {
			super(clazz);
		}

		@Override
		public void showScene(Context context, Object caller, int resultCode, Bundle extras) {
			Intent intent = new Intent(context, getClazz());
			if (extras != null) {
				intent.putExtra(EXTRA_BUNDLE_KEY, extras);
			}
			// Example: resultCode 3 from an Activity context calls its startActivityForResult with
			// 3; from another context with a Fragment caller the Fragment starts it; with neither,
			// it falls back to a plain start in a new task and resultCode goes unused.
			if (resultCode > -1) {
				if (context instanceof Activity) {
					((Activity) context).startActivityForResult(intent, resultCode);
				} else if (caller instanceof Fragment) {
					((Fragment) caller).startActivityForResult(intent, resultCode);
				} else {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
			} else {
				// Starting an activity from a context that is not an Activity requires
				// FLAG_ACTIVITY_NEW_TASK.
				if (!(context instanceof Activity)) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				context.startActivity(intent);
			}
		}
	}

	private static class FragmentScene extends RaveSceneConfiguration {
		private Class<? extends RaveUniversalActivity> activityClass;

		public FragmentScene(Class<? extends RaveUniversalActivity> activityClass, Class<?> clazz) {
			super(clazz);
			this.activityClass = activityClass;
		}

		@Override
		public void showScene(Context context, Object caller, int resultCode, Bundle extras) {
			Intent intent = new Intent(context, activityClass);
			// The scene class travels as a Serializable Class extra for the host activity to read.
			intent.putExtra("co.midalor.sdk.RaveUniversalActivity.FragmentClass", getClazz());
			if (extras != null) {
				intent.putExtra(EXTRA_BUNDLE_KEY, extras);
			}
			if (resultCode > -1) {
				if (context instanceof Activity) {
					((Activity) context).startActivityForResult(intent, resultCode);
				} else if (caller instanceof Fragment) {
					((Fragment) caller).startActivityForResult(intent, resultCode);
				} else {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
			} else {
				if (!(context instanceof Activity)) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				context.startActivity(intent);
			}
		}
	}

	private static class ContentViewScene extends RaveSceneConfiguration {
		private Class<? extends RaveUniversalActivity> activityClass;

		public ContentViewScene(Class<? extends RaveUniversalActivity> activityClass, Class<?> clazz) {
			super(clazz);
			this.activityClass = activityClass;
		}

		@Override
		public void showScene(Context context, Object caller, int resultCode, Bundle extras) {
			Intent intent = new Intent(context, activityClass);
			// Same launch as the fragment case, but the class is placed under the view-class key.
			intent.putExtra("co.midalor.sdk.RaveUniversalActivity.ViewClass", getClazz());
			if (extras != null) {
				intent.putExtra(EXTRA_BUNDLE_KEY, extras);
			}
			if (resultCode > -1) {
				if (context instanceof Activity) {
					((Activity) context).startActivityForResult(intent, resultCode);
				} else if (caller instanceof Fragment) {
					((Fragment) caller).startActivityForResult(intent, resultCode);
				} else {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
			} else {
				if (!(context instanceof Activity)) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				context.startActivity(intent);
			}
		}
	}

	private static class OverlayViewScene extends RaveSceneConfiguration {
		private Class<? extends RaveUniversalActivity> activityClass;

		public OverlayViewScene(Class<? extends RaveUniversalActivity> activityClass, Class<?> clazz) {
			super(clazz);
			this.activityClass = activityClass;
		}

		@Override
		public void showScene(Context context, Object caller, int resultCode, Bundle extras) {
			// The view is created before the scene context exists and is simply dropped if
			// construction fails.
			SceneContextView contextView = new SceneContextView(context);

			RaveSceneContext sceneContext = null;

			// Prefer a constructor taking an Activity, fall back to the no-arg constructor
			try {
				// Only public constructors are found; one taking an Activity is preferred, and the
				// no-argument one is tried only when no such constructor exists.
				Constructor<?> constructor = getClazz().getConstructor(Activity.class);

				if (context instanceof Activity) {
					try {
						// A class that is not a RaveSceneContext fails the cast, which is caught
						// and logged like any other construction error.
						sceneContext = (RaveSceneContext) constructor.newInstance(context);
					} catch (Throwable t) {
						RaveLog.e(TAG, "Error instantiating " + getClazz());
					}
				} else {
					// With an Activity constructor present but a non-Activity context, nothing is
					// built and the no-argument constructor is not tried.
					RaveLog.e(TAG, "Constructor for " + getClazz() + " requires an activity but an activity is not available as context!");
				}
			} catch (NoSuchMethodException e) {
				try {
					Constructor<?> constructor = getClazz().getConstructor();

					try {
						sceneContext = (RaveSceneContext) constructor.newInstance();
					} catch (Throwable t) {
						RaveLog.e(TAG, "Error instantiating " + getClazz());
					}
				} catch (NoSuchMethodException e1) {
					RaveLog.e(TAG, "No suitable constructor found for " + getClazz());
				}
			}

			if (sceneContext == null) {
				return;
			}

			// The view and the scene context are linked to each other before the view is shown.
			contextView.setSceneContext(sceneContext);
			sceneContext.setSceneContextView(contextView);
			contextView.show();
		}
	}

}
