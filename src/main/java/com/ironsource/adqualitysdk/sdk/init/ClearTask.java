/*
 * Cancels every pending message of the report, then empties its listener list and sets its pending
 * list to null.
 */
package com.ironsource.adqualitysdk.sdk.init;

import java.util.List;

final class ClearTask extends BaseTask {

    private ReportData outer;

    ClearTask(ReportData outer) {
        this.outer = outer;
    }

    @Override
    public void execute() {
        for (Message message : (List<Message>) ReportData.getPending(outer)) {
            message.cancel();
        }

        ReportData.getListeners(outer).clear();
        ReportData.setPending(outer, null);
    }

}
