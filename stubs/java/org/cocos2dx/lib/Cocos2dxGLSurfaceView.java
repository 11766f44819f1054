package org.cocos2dx.lib;

import android.content.Context;
import android.view.View;

/** Stand-in for the engine's GL surface (nothing is rendered here): a focusable view. */
public class Cocos2dxGLSurfaceView extends View
{
    private static Cocos2dxGLSurfaceView sInstance;

    /**
     * A plain View in this stub, while cocos2d-x's class extends GLSurfaceView.
     */
    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
        sInstance = this;
    }

    public static Cocos2dxGLSurfaceView getInstance() {
        return sInstance;
    }
}
