package com.bugsnag.android;

/**
 * Stand-in for Bugsnag's cocos2d-x plugin (the vendor SDK can't be had here): the engine side it
 * hooks is not in this build, so it only marks, in a Configuration, that the plugin was asked for.
 */
public class BugsnagCocos2dxPlugin
{
    @Override
    public String toString() {
        return "BugsnagCocos2dxPlugin";
    }
}
