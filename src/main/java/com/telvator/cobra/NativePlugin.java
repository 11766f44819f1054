/*
 * Base class for plugins bound to one activity. Every hook is a no-op here, so subclasses override
 * only the calls they handle.
 */
package com.telvator.cobra;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class NativePlugin
{
    public AppCompatActivity activity;

    public NativePlugin(AppCompatActivity activity) {
        this.activity = activity;
    }

    public void execute(String action, Object options, CallbackContext callbackContext) throws JSONException {

    }

    /**
     * The default null matches what PluginUtil.executeFunction returns on its own failures, so
     * callers cannot tell the two apart.
     */
    public String executeFunction(String functionName, Object options) throws JSONException {
        return null;
    }

    public void onStart() {

    }


    public void onResume() {

    }

    public void onPause() {

    }

    public void onStop() {

    }

    public void onCreate() {
    }

    public void onDestroy() {

    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

    }

    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

    }

    public void onNewIntent(Intent intent) {

    }

    public void onLogin(JSONObject data) {

    }

    /**
     * The default runs the runnable at once on the calling thread; an override can delay or skip
     * it.
     */
    public void blockLogin(Runnable runnable) {
        //Default, do not block
        runnable.run();
    }
}
