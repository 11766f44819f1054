package org.cocos2dx.lib;

import com.taldevik.acecasino.Main;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for the engine's side of Main's natives: records each script run and action. An action
 * is taken only once a script has run, as the scripts answer the engine's actions.
 */
@Implements(Main.class)
public class ShadowMain extends ShadowActivity
{
    /** The engine runs a script it can read. */
    @Implementation
    protected static boolean runScriptNative(String path) {
        Cocos2dxEngine.record("runScript " + path);
        boolean run = new File(path).canRead();
        if (run) Cocos2dxEngine.scriptsRun(true);
        return run;
    }

    @Implementation
    protected static boolean performActionNative(String method, String args) {
        Cocos2dxEngine.record("performAction " + method + " " + args);
        return Cocos2dxEngine.scriptsRun();
    }
}
