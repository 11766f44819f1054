/*
 * Handles an activity's stop callback when shouldHandle accepts it. The delegate's
 * onActivityStopped is posted to EventBus as a nested task. onActivityFinishing runs inline when
 * the tracker is enabled and not in the background, and the activity is finishing.
 */
package com.ironsource.adqualitysdk.sdk.init;

import android.app.Activity;

final class ActivityStoppedTask extends BaseTask {
    final ActivityLifecycleTracker tracker;
    final Activity activity;

    ActivityStoppedTask(ActivityLifecycleTracker activityLifecycleTracker, Activity activity) {
        this.tracker = activityLifecycleTracker;
        this.activity = activity;
    }

    @Override
    public final void execute() {
        if (ActivityLifecycleTracker.shouldHandle(this.tracker, this.activity)) {
            EventBus.post(new NotifyDelegateTask(this));
            // Unlike the destroy task, this tests isInBackground rather than isRunning, so each
            // task reports finishing under its own condition.
            if (ActivityLifecycleTracker.isEnabled(this.tracker) && !ActivityLifecycleTracker.isInBackground(this.tracker) && this.activity.isFinishing()) {
                this.tracker.onActivityFinishing(this.activity);
            }
        }
    }

    static final class NotifyDelegateTask extends BaseTask {
        private ActivityStoppedTask parent;

        NotifyDelegateTask(ActivityStoppedTask parentTask) {
            this.parent = parentTask;
        }

        @Override
        public final void execute() {
            ActivityLifecycleTracker.getDelegate(this.parent.tracker).onActivityStopped(this.parent.activity);
        }
    }
}
