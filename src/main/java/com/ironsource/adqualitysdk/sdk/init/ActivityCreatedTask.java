/*
 * Forwards an activity's create callback to the tracker's delegate, then rebuilds the tracker's
 * flags from the saved-state bundle, but only when ActivityLifecycleTracker.shouldHandle accepts
 * this tracker and activity.
 */
package com.ironsource.adqualitysdk.sdk.init;

import android.app.Activity;
import android.os.Bundle;

final class ActivityCreatedTask extends BaseTask {
    private ActivityLifecycleTracker tracker;
    private Activity activity;
    private Bundle savedState;

    ActivityCreatedTask(ActivityLifecycleTracker activityLifecycleTracker, Activity activity, Bundle bundle) {
        this.tracker = activityLifecycleTracker;
        this.activity = activity;
        this.savedState = bundle;
    }

    @Override
    public final void execute() {
        if (ActivityLifecycleTracker.shouldHandle(this.tracker, this.activity)) {
            ActivityLifecycleTracker.getDelegate(this.tracker).onActivityCreated(this.activity, this.savedState);
            ActivityLifecycleTracker.clearPending();
            // Active is cleared first; with a bundle it is set again only if the tracker is
            // running, and without one it stays cleared.
            ActivityLifecycleTracker.setActive(this.tracker, false);
            if (this.savedState != null) {
                // Bundle.getBoolean gives false when the key is absent, so a bundle without the
                // mark from ActivitySaveStateTask counts as not restored.
                ActivityLifecycleTracker.setRestored(this.tracker, this.savedState.getBoolean(ActivityLifecycleTracker.getSavedStateKey()));
                if (ActivityLifecycleTracker.isRunning(this.tracker)) {
                    ActivityLifecycleTracker.setActive(this.tracker, true);
                }
                ActivityLifecycleTracker.setHandling(this.tracker, true);
                return;
            }
            ActivityLifecycleTracker.setRestored(this.tracker, false);
        }
    }
}
