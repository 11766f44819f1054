package com.ironsource.adqualitysdk.sdk.init;

final class ActivityLifecycleTracker$2$2 extends BaseTask {
    private ActivityLifecycleTracker$2 parent;

    ActivityLifecycleTracker$2$2(ActivityLifecycleTracker$2 parentTask) {
        this.parent = parentTask;
    }

    @Override
    public final void execute() {
        ActivityLifecycleTracker.getDelegate(this.parent.tracker).onActivityDestroyed(this.parent.activity);
    }
}
