/*
 * Runnable that opens the ironSource test suite on the owning plugin's activity; SupersonicPlugin
 * posts it to the UI thread.
 */
package com.taldevik.acecasino;

import com.ironsource.mediationsdk.IronSource;

class TestSuiteLauncher implements Runnable {
    final SupersonicPlugin owner;
    
    TestSuiteLauncher (SupersonicPlugin owner){
        this.owner = owner;
    }
    @Override
    public void run() {
        IronSource.launchTestSuite(owner.activity);
    }
}
