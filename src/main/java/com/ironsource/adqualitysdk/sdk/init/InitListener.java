/*
 * Maps the public init callbacks onto the manager: success goes to onInitSuccess, and failure
 * passes its error and message unchanged to notifyInitFailed, the same path ConfigTask uses.
 */
package com.ironsource.adqualitysdk.sdk.init;

import com.ironsource.adqualitysdk.sdk.ISAdQualityInitError;
import com.ironsource.adqualitysdk.sdk.ISAdQualityInitListener;

final class InitListener implements ISAdQualityInitListener {

    private CallbackHub owner;

    InitListener(CallbackHub owner) {
        this.owner = owner;
    }

    @Override
    public final void adQualitySdkInitSuccess() {
        AdQualityManager.onInitSuccess(owner.manager);
    }

    @Override
    public final void adQualitySdkInitFailed(ISAdQualityInitError error, String message) {
        AdQualityManager.notifyInitFailed(owner.manager, error, message);
    }
}
