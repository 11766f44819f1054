package com.ironsource.adqualitysdk.sdk.init;

final class ActivityLifecycleTracker$6$2 extends BaseTask {
    private ActivityLifecycleTracker$6 parent;

    ActivityLifecycleTracker$6$2(ActivityLifecycleTracker$6 parentTask) {
        this.parent = parentTask;
    }

    @Override
    public final void execute() {
        ActivityLifecycleTracker.getDelegate(this.parent.tracker).onActivityStopped(this.parent.activity);
    }
}
