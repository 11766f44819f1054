/*
 * Hands each event name to EventBus inside an EventTask, which later reports it through the
 * owner's manager.
 */
package com.ironsource.adqualitysdk.sdk.init;

class EventForwarder implements EventListener {

    final CallbackHub owner;

    EventForwarder(CallbackHub owner) {
        this.owner = owner;
    }

    @Override
    public void onEvent(String eventName) {
        EventBus.post(new EventTask(this, eventName));
    }
}
