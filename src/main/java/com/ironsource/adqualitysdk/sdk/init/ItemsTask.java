/*
 * Defers loading of two item lists. execute only posts a task to the config loader's executor, and
 * that task later calls runLoadLists with the stored context, both lists and the callback.
 */
package com.ironsource.adqualitysdk.sdk.init;

import android.content.Context;

import java.util.List;

final class ItemsTask extends BaseTask {

    final ReportData outer;
    final Context context;
    final List items;
    final List otherItems;
    final BaseTask callback;

    ItemsTask(ReportData outer, Context context, List items, List otherItems, BaseTask callback) {
        this.outer = outer;
        this.context = context;
        this.items = items;
        this.otherItems = otherItems;
        this.callback = callback;
    }

    @Override
    public void execute() {
        // The load runs afterwards on the executor, not on the thread that calls execute.
        EventBus.postOn(new BaseTask() {
            @Override
            public void execute() {
                ReportData.runLoadLists(outer, context, items, otherItems, callback);
            }
        }, ConfigLoader.getInstance().getExecutor());
    }

}
