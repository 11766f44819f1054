package com.mbridge.msdk.out;

/** Stand-in for Mintegral's init listener (the vendor SDK can't be had here): told on the main thread. */
public interface SDKInitStatusListener
{
    void onInitSuccess();

    void onInitFail(String msg);
}
