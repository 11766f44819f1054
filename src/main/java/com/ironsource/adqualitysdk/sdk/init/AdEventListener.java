/*
 * Relays ad display and close events to whatever ad listener the hub's manager holds at that
 * moment, looking it up on every event, so a listener set or cleared later takes effect at once.
 */
package com.ironsource.adqualitysdk.sdk.init;

import com.ironsource.adqualitysdk.sdk.ISAdQualityAdListener;
import com.ironsource.adqualitysdk.sdk.ISAdQualityAdType;

final class AdEventListener implements ISAdQualityAdListener {

    private CallbackHub owner;

    AdEventListener(CallbackHub owner) {
        this.owner = owner;
    }

    @Override
    public final void adDisplayed(String s, ISAdQualityAdType type) {
        // With no listener registered, the event is dropped, not queued for later.
        if (AdQualityManager.getAdListener(owner.manager) != null) {
            AdQualityManager.getAdListener(owner.manager).adDisplayed(s, type);
        }
    }

    @Override
    public final void adClosed(String s, ISAdQualityAdType type) {
        if (AdQualityManager.getAdListener(owner.manager) != null) {
            AdQualityManager.getAdListener(owner.manager).adClosed(s, type);
        }
    }
}
