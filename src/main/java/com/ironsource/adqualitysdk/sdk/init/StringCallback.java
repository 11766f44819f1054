/*
 * Declares a callback that receives a single String through onValue.
 */
package com.ironsource.adqualitysdk.sdk.init;

public interface StringCallback {
    void onValue(String value);
}
