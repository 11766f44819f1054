/*
 * Clears the report's callback by setting it to null when the task executes.
 */
package com.ironsource.adqualitysdk.sdk.init;

final class ResetCallbackTask extends BaseTask {
    private ReportData outer;

    ResetCallbackTask(ReportData outer) {
        this.outer = outer;
    }

    @Override
    public void execute() throws Exception {
        ReportData.setCallback(outer, null);
    }
}
