package com.ironsource.adqualitysdk.sdk.init;

final class ActivityLifecycleTracker$5$4 extends BaseTask {
    private ActivityLifecycleTracker$5 parent;

    ActivityLifecycleTracker$5$4(ActivityLifecycleTracker$5 parentTask) {
        this.parent = parentTask;
    }

    @Override
    public final void execute() {
        this.parent.tracker.reportTracking();
    }
}
