package com.ironsource.adqualitysdk.sdk.init;

import android.app.Activity;

final class ActivityLifecycleTracker$8 extends BaseTask {
    final ActivityLifecycleTracker tracker;
    final Activity activity;

    ActivityLifecycleTracker$8(ActivityLifecycleTracker activityLifecycleTracker, Activity activity) {
        this.tracker = activityLifecycleTracker;
        this.activity = activity;
    }

    @Override
    public final void execute() {
        if (ActivityLifecycleTracker.shouldHandle(this.tracker, this.activity)) {
            EventBus.post(new ActivityLifecycleTracker$8$1(this));
            ActivityLifecycleTracker.setRunning(this.tracker, false);
            ActivityLifecycleTracker.setActive(this.tracker, true);
            if ((!ActivityLifecycleTracker.isRunning(this.tracker) || ActivityLifecycleTracker.isStarted(this.tracker)) && !this.activity.isFinishing()) {
                this.tracker.restoreActivity(this.activity, ActivityLifecycleTracker.getActivityState(this.activity));
            }
            ActivityLifecycleTracker.setHandling(this.tracker, false);
        }
    }
}
