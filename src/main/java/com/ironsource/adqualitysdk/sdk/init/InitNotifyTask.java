/*
 * Tells each registered init listener about success, skipping null entries, then empties the list
 * so no listener hears it twice.
 */
package com.ironsource.adqualitysdk.sdk.init;

import com.ironsource.adqualitysdk.sdk.ISAdQualityInitListener;

final class InitNotifyTask extends BaseTask {

    private AdQualityManager owner;

    InitNotifyTask(AdQualityManager adQualityManager) {
        this.owner = adQualityManager;
    }

    @Override
    public final void run() {
        for (ISAdQualityInitListener listener : AdQualityManager.getInitListeners(owner)) {
            if (listener != null) {
                listener.adQualitySdkInitSuccess();
            }
        }
        // Clearing after the loop avoids changing the list while it is being iterated.
        AdQualityManager.getInitListeners(owner).clear();
    }
}
