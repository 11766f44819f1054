/*
 * Posts a second task to the event bus, which calls refresh on the report later rather than inside
 * execute.
 */
package com.ironsource.adqualitysdk.sdk.init;

final class RefreshTask extends BaseTask {

    final ReportData outer;

    RefreshTask(ReportData outer) {
        this.outer = outer;
    }

    @Override
    public void execute() {
        EventBus.post(new BaseTask() {
            @Override
            public void execute() {
                ReportData.refresh(outer);
            }
        });
    }

}
