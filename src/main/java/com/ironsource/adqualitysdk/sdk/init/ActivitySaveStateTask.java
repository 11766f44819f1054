/*
 * Handles the save-instance-state callback. The delegate writes to the bundle first, then the
 * tracker's running flag is stored under getSavedStateKey, where ActivityCreatedTask reads it back
 * as the restored flag.
 */
package com.ironsource.adqualitysdk.sdk.init;

import android.app.Activity;
import android.os.Bundle;

final class ActivitySaveStateTask extends BaseTask {
    private ActivityLifecycleTracker tracker;
    private Activity activity;
    private Bundle outState;

    ActivitySaveStateTask(ActivityLifecycleTracker activityLifecycleTracker, Activity activity, Bundle bundle) {
        this.tracker = activityLifecycleTracker;
        this.activity = activity;
        this.outState = bundle;
    }

    @Override
    public final void execute() {
        if (ActivityLifecycleTracker.shouldHandle(this.tracker, this.activity)) {
            ActivityLifecycleTracker.getDelegate(this.tracker).onActivitySaveInstanceState(this.activity, this.outState);
            if (this.outState != null) {
                this.outState.putBoolean(ActivityLifecycleTracker.getSavedStateKey(), ActivityLifecycleTracker.isRunning(this.tracker));
            }
            // Running is set only after it was saved, so the bundle holds the value from before
            // this callback.
            ActivityLifecycleTracker.setRunning(this.tracker, true);
        }
    }
}
