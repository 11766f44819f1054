package com.google.android.gms.games;

import android.content.Context;

/** Stand-in for Play Games' PlayGamesSdk (the vendor SDK can't be had here): records the initialization. */
public final class PlayGamesSdk
{
    private PlayGamesSdk() {}

    /**
     * Only records the call; the SDK sets itself up here.
     */
    public static void initialize(Context context) {
        standin.Calls.record("PlayGamesSdk.initialize");
    }
}
