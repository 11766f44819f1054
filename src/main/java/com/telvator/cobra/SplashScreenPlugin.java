/*
 * Shows or hides one splash view on request from the plugin bridge.
 */
package com.telvator.cobra;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;

public class SplashScreenPlugin extends NativePlugin
{
    private View splashView;

    public SplashScreenPlugin(AppCompatActivity activity) {
        super(activity);
    }

    /**
     * Must be called before show or hide runs. The view is read when the UI-thread task runs, so a
     * null view throws there.
     */
    public void setSplashView(View splashView)
    {
        this.splashView = splashView;
    }

    @Override
    public String executeFunction(String actionName, Object options) throws JSONException
    {
        if ("show".equals(actionName))
        {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    splashView.setVisibility(View.VISIBLE);
                }
            });
        }
        else if ("hide".equals(actionName))
        {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    splashView.setVisibility(View.GONE);
                }
            });
        }

        // Unknown action names do nothing, and every call returns null.
        return null;
    }
}
