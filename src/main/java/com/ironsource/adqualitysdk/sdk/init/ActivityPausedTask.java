/*
 * Passes an activity's pause callback to the tracker's delegate when
 * ActivityLifecycleTracker.shouldHandle accepts this tracker and activity; otherwise it does
 * nothing and keeps no state of its own.
 */
package com.ironsource.adqualitysdk.sdk.init;

import android.app.Activity;

final class ActivityPausedTask extends BaseTask {
    private ActivityLifecycleTracker tracker;
    private Activity activity;

    ActivityPausedTask(ActivityLifecycleTracker activityLifecycleTracker, Activity activity) {
        this.tracker = activityLifecycleTracker;
        this.activity = activity;
    }

    @Override
    public final void execute() {
        if (ActivityLifecycleTracker.shouldHandle(this.tracker, this.activity)) {
            ActivityLifecycleTracker.getDelegate(this.tracker).onActivityPaused(this.activity);
        }
    }
}
