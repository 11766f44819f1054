package com.ironsource.adqualitysdk.sdk.init;

final class ActivityLifecycleTracker$8$1 extends BaseTask {
    private ActivityLifecycleTracker$8 parent;

    ActivityLifecycleTracker$8$1(ActivityLifecycleTracker$8 parentTask) {
        this.parent = parentTask;
    }

    @Override
    public final void execute() {
        ActivityLifecycleTracker.getDelegate(this.parent.tracker).onActivityResumed(this.parent.activity);
    }
}
