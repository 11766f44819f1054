package com.ironsource.mediationsdk.sdk;

/** Stand-in for the ironSource SDK's InitializationListener (the vendor SDK can't be had here); called on the main thread. */
public interface InitializationListener
{
    void onInitializationComplete();
}
