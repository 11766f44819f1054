package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the cocos2d-x engine (not rebuilt here): the record of every call the program made
 * to the engine, in order. The other side of the program's natives (stubs/host) writes to it too.
 */
public final class Cocos2dxEngine
{
    private static final List<String> calls = new ArrayList<>();
    private static boolean scriptsRun;

    private Cocos2dxEngine() {}

    public static synchronized void record(String call) {
        calls.add(call);
    }

    /** Every call recorded since the last take, oldest first; the record is emptied. */
    public static synchronized List<String> take() {
        List<String> taken = new ArrayList<>(calls);
        calls.clear();
        return taken;
    }

    /** Whether a script has run since the engine (re)started: only its scripts take actions. */
    public static synchronized boolean scriptsRun() {
        return scriptsRun;
    }

    public static synchronized void scriptsRun(boolean run) {
        scriptsRun = run;
    }

    public static synchronized List<String> calls() {
        return new ArrayList<>(calls);
    }
}
