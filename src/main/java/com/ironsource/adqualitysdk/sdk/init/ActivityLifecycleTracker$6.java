package com.ironsource.adqualitysdk.sdk.init;

import android.app.Activity;

final class ActivityLifecycleTracker$6 extends BaseTask {
    final ActivityLifecycleTracker tracker;
    final Activity activity;

    ActivityLifecycleTracker$6(ActivityLifecycleTracker activityLifecycleTracker, Activity activity) {
        this.tracker = activityLifecycleTracker;
        this.activity = activity;
    }

    @Override
    public final void execute() {
        if (ActivityLifecycleTracker.shouldHandle(this.tracker, this.activity)) {
            EventBus.post(new ActivityLifecycleTracker$6$2(this));
            if (ActivityLifecycleTracker.isEnabled(this.tracker) && !ActivityLifecycleTracker.isInBackground(this.tracker) && this.activity.isFinishing()) {
                this.tracker.onActivityFinishing(this.activity);
            }
        }
    }
}
