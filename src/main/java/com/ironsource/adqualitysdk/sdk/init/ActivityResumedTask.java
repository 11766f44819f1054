/*
 * Handles an activity's resume callback when shouldHandle accepts it. It posts the delegate
 * notification through EventBus, clears the running flag and sets active. It may restore the
 * activity, and it ends by clearing the handling flag that the create task sets.
 */
package com.ironsource.adqualitysdk.sdk.init;

import android.app.Activity;

final class ActivityResumedTask extends BaseTask {
    final ActivityLifecycleTracker tracker;
    final Activity activity;

    ActivityResumedTask(ActivityLifecycleTracker activityLifecycleTracker, Activity activity) {
        this.tracker = activityLifecycleTracker;
        this.activity = activity;
    }

    @Override
    public final void execute() {
        if (ActivityLifecycleTracker.shouldHandle(this.tracker, this.activity)) {
            EventBus.post(new NotifyDelegateTask(this));
            ActivityLifecycleTracker.setRunning(this.tracker, false);
            ActivityLifecycleTracker.setActive(this.tracker, true);
            // restoreActivity receives the state read by getActivityState for this activity, and
            // it is skipped while the activity is finishing.
            if ((!ActivityLifecycleTracker.isRunning(this.tracker) || ActivityLifecycleTracker.isStarted(this.tracker)) && !this.activity.isFinishing()) {
                this.tracker.restoreActivity(this.activity, ActivityLifecycleTracker.getActivityState(this.activity));
            }
            ActivityLifecycleTracker.setHandling(this.tracker, false);
        }
    }

    /**
     * Calls the delegate's onActivityResumed once EventBus runs it, reading the outer task's
     * tracker and activity.
     */
    static final class NotifyDelegateTask extends BaseTask {
        private ActivityResumedTask parent;

        NotifyDelegateTask(ActivityResumedTask parentTask) {
            this.parent = parentTask;
        }

        @Override
        public final void execute() {
            ActivityLifecycleTracker.getDelegate(this.parent.tracker).onActivityResumed(this.parent.activity);
        }
    }
}
