/*
 * Handles an activity's destroy callback when shouldHandle accepts it. The delegate notification
 * is posted to EventBus as a nested task, not called inline. The tracker's onActivityFinishing
 * runs directly when the tracker is enabled and running and the activity is finishing.
 */
package com.ironsource.adqualitysdk.sdk.init;

import android.app.Activity;

final class ActivityDestroyedTask extends BaseTask {
    final ActivityLifecycleTracker tracker;
    final Activity activity;

    ActivityDestroyedTask(ActivityLifecycleTracker activityLifecycleTracker, Activity activity) {
        this.tracker = activityLifecycleTracker;
        this.activity = activity;
    }

    @Override
    public final void execute() {
        if (ActivityLifecycleTracker.shouldHandle(this.tracker, this.activity)) {
            EventBus.post(new NotifyDelegateTask(this));
            if (ActivityLifecycleTracker.isEnabled(this.tracker) && ActivityLifecycleTracker.isRunning(this.tracker) && this.activity.isFinishing()) {
                this.tracker.onActivityFinishing(this.activity);
            }
        }
    }

    /**
     * Keeps a reference to the outer task so it can read that task's tracker and activity, which
     * is why those fields are package-visible.
     */
    static final class NotifyDelegateTask extends BaseTask {
        private ActivityDestroyedTask parent;

        NotifyDelegateTask(ActivityDestroyedTask parentTask) {
            this.parent = parentTask;
        }

        @Override
        public final void execute() {
            ActivityLifecycleTracker.getDelegate(this.parent.tracker).onActivityDestroyed(this.parent.activity);
        }
    }
}
