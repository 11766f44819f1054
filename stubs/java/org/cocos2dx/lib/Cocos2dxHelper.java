package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the engine's helper (the engine is not rebuilt here): one thread plays the GL
 * thread, and the engine calls are recorded in Cocos2dxEngine.
 */
public class Cocos2dxHelper
{
    /**
     * This stub runs GL work on one executor thread, while cocos2d-x queues it on the surface
     * view's render thread.
     */
    private static final ExecutorService sGLThread = Executors.newSingleThreadExecutor(r -> new Thread(r, "GLThread"));
    private static Context sAppContext;
    private static int sRestartCount;

    static void init(Activity activity) {
        sAppContext = activity.getApplicationContext();
    }

    public static Context getAppContext() {
        return sAppContext;
    }

    public static void runOnGLThread(Runnable runnable) {
        sGLThread.execute(runnable);
    }

    /** How often the engine was restarted in this process. */
    public static synchronized int getRestartCount() {
        return sRestartCount;
    }

    public static synchronized void nativeRestartCocos() {
        sRestartCount++;
        Cocos2dxEngine.record("restartCocos");
        Cocos2dxEngine.scriptsRun(false);
    }

    public static void nativeRender() {
        Cocos2dxEngine.record("render");
    }

    public static void terminateProcess() {
        Cocos2dxEngine.record("terminateProcess");
        Process.killProcess(Process.myPid());
    }

    public static boolean openURL(Activity activity, String url) {
        Cocos2dxEngine.record("openURL " + url);
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
