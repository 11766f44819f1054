package com.ironsource.adqualitysdk.sdk;

import android.content.Context;

import standin.Calls;

/** Stand-in for the ironSource ad quality SDK's IronSourceAdQuality (the vendor SDK can't be had here): initialize is recorded in standin.Calls. */
public class IronSourceAdQuality
{
    private static final IronSourceAdQuality instance = new IronSourceAdQuality();

    private IronSourceAdQuality() {}

    public static IronSourceAdQuality getInstance() {
        return instance;
    }

    /**
     * Only records the call; the SDK starts ad quality tracking here.
     */
    public void initialize(Context context, String appKey, ISAdQualityConfig config) {
        Calls.record("IronSourceAdQuality.initialize " + appKey + " " + config.userId);
    }
}
