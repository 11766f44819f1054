package org.cocos2dx.lib;

import com.taldevik.acecasino.BugsnagPlugin;
import com.taldevik.acecasino.CrashlyticsPlugin;
import com.taldevik.acecasino.GeneralUtilsPlugin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-ins for the engine's side of the plugins' natives: each call is recorded. */
public class ShadowPluginNatives
{
    @Implements(CrashlyticsPlugin.class)
    public static class ShadowCrashlyticsPlugin
    {
        /** The engine would crash natively here; the stand-in records the request. */
        @Implementation
        protected static void nativeCrash() {
            Cocos2dxEngine.record("Crashlytics.nativeCrash");
        }
    }

    @Implements(GeneralUtilsPlugin.class)
    public static class ShadowGeneralUtilsPlugin
    {
        @Implementation
        protected static int getRestartCount() {
            return Cocos2dxHelper.getRestartCount();
        }
    }

    @Implements(BugsnagPlugin.class)
    public static class ShadowBugsnagPlugin
    {
        @Implementation protected static void notify(String context, String message) { Cocos2dxEngine.record("Bugsnag.notify " + context + " " + message); }
        @Implementation protected static void startSession() { Cocos2dxEngine.record("Bugsnag.startSession"); }
        @Implementation protected static void pauseSession() { Cocos2dxEngine.record("Bugsnag.pauseSession"); }
        @Implementation protected static void resumeSession() { Cocos2dxEngine.record("Bugsnag.resumeSession"); }
        @Implementation protected static void enableNdkCrashReporting() { Cocos2dxEngine.record("Bugsnag.enableNdkCrashReporting"); }
        @Implementation protected static void disableNdkCrashReporting() { Cocos2dxEngine.record("Bugsnag.disableNdkCrashReporting"); }
        @Implementation protected static void nativeCrash() { Cocos2dxEngine.record("Bugsnag.nativeCrash"); }
    }
}
