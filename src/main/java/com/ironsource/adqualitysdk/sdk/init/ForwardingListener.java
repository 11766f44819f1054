/*
 * Rebroadcasts each received JSON event as EVENT_RECEIVED, using the context held by the hub's
 * manager.
 */
package com.ironsource.adqualitysdk.sdk.init;

import org.json.JSONObject;

class ForwardingListener implements DataListener {

    private CallbackHub owner;

    ForwardingListener(CallbackHub owner) {
        this.owner = owner;
    }

    @Override
    public void onEventReceived(JSONObject jsonEvent) {
        Broadcaster.sendBroadcast(AdQualityManager.getContext(owner.manager), EventType.EVENT_RECEIVED, jsonEvent);
    }
}
