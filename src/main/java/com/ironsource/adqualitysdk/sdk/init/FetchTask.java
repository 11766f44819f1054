/*
 * Runs one fetch step for a named item of a ReportData. If the config loader reports the name as
 * cached under the report's key, the item is loaded if needed, and the follow-up schedules loadMap
 * on the loader's executor only if the report is then ready. Otherwise an empty JSON object is
 * stored for the name, both through putItem and in the items map, and loadMap is scheduled
 * directly. In both paths the done runnable is handed to loadMap.
 */
package com.ironsource.adqualitysdk.sdk.init;

import android.content.Context;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class FetchTask extends BaseTask {

    final ReportData outer;
    final Context context;
    final Map map;
    final Runnable done;
    private String name;
    private String url;
    private List items;

    FetchTask(ReportData outer, String name, Context context, String url, List items, Map map, Runnable done) {
        this.outer = outer;
        this.name = name;
        this.context = context;
        this.url = url;
        this.items = items;
        this.map = map;
        this.done = done;
    }

    @Override
    public void execute() {
        ConfigLoader loader = ConfigLoader.getInstance();

        if (loader.isCached(name, ReportData.getKey(outer))) {
            ReportData.loadIfNeeded(outer, context, url, name, items, new BaseTask() {
                @Override
                public void execute() {
                    // If the report is not ready after loading, loadMap is not scheduled and done
                    // is never passed on from this branch.
                    if (ReportData.isReady(outer)) {
                        EventBus.postDelayed(new BaseTask() {
                            @Override
                            public void execute() {
                                ReportData.loadMap(outer, context, map, done);
                            }
                        }, ConfigLoader.getInstance().getExecutor());
                    }
                }
            });
        } else {
            JSONObject json = new JSONObject();
            ReportData.putItem(outer, name, json);
            ReportData.getItems(outer).put(name, json);

            EventBus.postDelayed(new BaseTask() {
                @Override
                public void execute() {
                    ReportData.loadMap(outer, context, map, done);
                }
            }, ConfigLoader.getInstance().getExecutor());
        }
    }

}
