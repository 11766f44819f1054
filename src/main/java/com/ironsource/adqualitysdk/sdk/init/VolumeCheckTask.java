/*
 * Schedules a PlayTask on the manager's report data with the start context when forceStart is set;
 * otherwise run does nothing.
 */
package com.ironsource.adqualitysdk.sdk.init;

final class VolumeCheckTask extends BaseTask {

    final StartTask owner;

    VolumeCheckTask(StartTask startTask) {
        this.owner = startTask;
    }

    @Override
    public final void run() {
        if (owner.forceStart) {
            AdQualityManager.getReportData(owner.outer).schedule(owner.context, new PlayTask(this));
        }
    }
}
