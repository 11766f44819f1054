package com.ironsource.adqualitysdk.sdk.init;

import android.app.Activity;

final class ActivityLifecycleTracker$2 extends BaseTask {
    final ActivityLifecycleTracker tracker;
    final Activity activity;

    ActivityLifecycleTracker$2(ActivityLifecycleTracker activityLifecycleTracker, Activity activity) {
        this.tracker = activityLifecycleTracker;
        this.activity = activity;
    }

    @Override
    public final void execute() {
        if (ActivityLifecycleTracker.shouldHandle(this.tracker, this.activity)) {
            EventBus.post(new ActivityLifecycleTracker$2$2(this));
            if (ActivityLifecycleTracker.isEnabled(this.tracker) && ActivityLifecycleTracker.isRunning(this.tracker) && this.activity.isFinishing()) {
                this.tracker.onActivityFinishing(this.activity);
            }
        }
    }
}
