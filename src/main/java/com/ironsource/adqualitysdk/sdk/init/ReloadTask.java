/*
 * Asks the hub's manager to reload whenever the watched value changes.
 */
package com.ironsource.adqualitysdk.sdk.init;

final class ReloadTask implements ChangeWatcher.Listener {

    private CallbackHub owner;

    ReloadTask(CallbackHub owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        AdQualityManager.reload(owner.manager);
    }
}
