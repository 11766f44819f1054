/*
 * Keeps a static reference to the running Application, registers activity-lifecycle and memory
 * callbacks, and initializes two plugins at startup. Lifecycle events of every activity except
 * Main go to the plugin log. Memory-trim levels are recorded as custom keys, and most levels also
 * record a snapshot of Java and native heap sizes in megabytes.
 */
package com.taldevik.acecasino;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Debug;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.multidex.MultiDexApplication;

import com.telvator.cobra.PluginUtil;

import timber.log.Timber;

public class CasinoApplication extends MultiDexApplication {
    private static final String TAG = "CasinoApplication";

    /**
     * Set in onCreate and null before it runs.
     */
    private static CasinoApplication casinoApplication;

    private final ActivityLifecycleCallbacks lifecycleCallbacks = new ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
            // getLocalClassName is relative to the app package, so this skips only the activity
            // named Main at the package root.
            if (!activity.getLocalClassName().equals("Main")) {
                PluginUtil.log("onActivityCreated:" + activity.getLocalClassName());
            }
        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {
            if (!activity.getLocalClassName().equals("Main")) {
                PluginUtil.log("onActivityStarted:" + activity.getLocalClassName());
            }
        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {
            if (!activity.getLocalClassName().equals("Main")) {
                PluginUtil.log("onActivityStopped:" + activity.getLocalClassName());
            }
        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {
            if (!activity.getLocalClassName().equals("Main")) {
                PluginUtil.log("onActivityDestroyed:" + activity.getLocalClassName());
            }
        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {
        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        }
    };

    private final ComponentCallbacks2 componentCallbacks = new ComponentCallbacks2() {
        @Override
        public void onConfigurationChanged(@NonNull Configuration newConfig) {
        }

        @Override
        public void onLowMemory() {
        }

        @Override
        public void onTrimMemory(int level) {
            // BACKGROUND records only its level name, and UI_HIDDEN records nothing; the other
            // five levels also record a memory snapshot through logTrimMemory.
            switch (level) {
                case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
                    PluginUtil.setCustomKey("onTrimMemory", "TRIM_MEMORY_BACKGROUND");
                    break;

                case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
                    logTrimMemory("TRIM_MEMORY_COMPLETE");
                    break;

                case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
                    logTrimMemory("TRIM_MEMORY_MODERATE");
                    break;

                case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                    logTrimMemory("TRIM_MEMORY_RUNNING_CRITICAL");
                    break;

                case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
                    logTrimMemory("TRIM_MEMORY_RUNNING_LOW");
                    break;

                case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
                    logTrimMemory("TRIM_MEMORY_RUNNING_MODERATE");
                    break;

                case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
                    break;
            }
        }
    };

    @Override
    public void onCreate() {
        // Assigned before super.onCreate so that getApplication returns this instance for the rest
        // of startup.
        casinoApplication = this;
        super.onCreate();

        registerComponentCallbacks(componentCallbacks);
        registerActivityLifecycleCallbacks(lifecycleCallbacks);

        // Plugin initialization runs after the callbacks are registered, so activities those
        // plugins start are already logged.
        AppsflyerPlugin.init(this);
        IntercomPlugin.init(this);
    }

    public static CasinoApplication getApplication() {
        return casinoApplication;
    }

    private void logTrimMemory(String trimLevel) {
        Timber.d("Memory trim: " + trimLevel);

        final Long oneMegabyte = 1048576L;
        // Integer division truncates to whole megabytes: 268435456 bytes gives 256, and 1.9 MB
        // gives 1.
        final Long totalMem = Runtime.getRuntime().totalMemory() / oneMegabyte;
        final Long freeMem = Runtime.getRuntime().freeMemory() / oneMegabyte;
        final Long maxMem = Runtime.getRuntime().maxMemory() / oneMegabyte;
        final Long nativeHeapAllocatedSize = Debug.getNativeHeapAllocatedSize() / oneMegabyte;
        final Long nativeHeapSize = Debug.getNativeHeapSize() / oneMegabyte;

        PluginUtil.setCustomKey("memory_trim_level", trimLevel);
        PluginUtil.setCustomKey("total_memory", totalMem.toString() + "MB");
        PluginUtil.setCustomKey("free_memory", freeMem.toString() + "MB");
        // Usage is the heap currently claimed by the runtime minus its free part, both already in
        // whole megabytes.
        PluginUtil.setCustomKey("memory_usage", Long.valueOf(totalMem - freeMem).toString() + "MB");
        PluginUtil.setCustomKey("max_memory", maxMem.toString() + "MB");
        PluginUtil.setCustomKey("native_heap_allocated", nativeHeapAllocatedSize.toString() + "MB");
        PluginUtil.setCustomKey("native_heap_size", nativeHeapSize.toString() + "MB");
    }
}
