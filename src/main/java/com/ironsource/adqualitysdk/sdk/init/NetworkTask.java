/*
 * Starts a config load on the ConfigLoader singleton with the config parameters the hub's manager
 * holds.
 */
package com.ironsource.adqualitysdk.sdk.init;

final class NetworkTask implements Job {

    private CallbackHub owner;

    NetworkTask(CallbackHub owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        ConfigLoader.getInstance().load(AdQualityManager.getConfigParams(owner.manager));
    }
}
