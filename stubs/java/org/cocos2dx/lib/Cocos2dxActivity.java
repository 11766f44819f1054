package org.cocos2dx.lib;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Stand-in for the cocos2d-x engine's activity (the engine is not rebuilt here): shows the
 * engine's frame layout with its surface view, and runs GL work on the engine thread.
 */
public class Cocos2dxActivity extends AppCompatActivity
{
    private static Cocos2dxActivity sContext;
    protected FrameLayout mFrameLayout;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        Cocos2dxHelper.init(this);
        // Unlike cocos2d-x's onCreate, this stub loads no native libraries and sets no renderer.
        mFrameLayout = new FrameLayout(this);
        mFrameLayout.addView(new Cocos2dxGLSurfaceView(this));
        setContentView(mFrameLayout);
    }

    public static Context getContext() {
        return sContext;
    }

    public void runOnGLThread(Runnable runnable) {
        Cocos2dxHelper.runOnGLThread(runnable);
    }
}
