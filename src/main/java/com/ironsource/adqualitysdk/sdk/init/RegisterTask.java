/*
 * Registers a lower-cased name with the report's registry, then posts a RegisterStepTask carrying
 * this task and that name to the serial event bus queue.
 */
package com.ironsource.adqualitysdk.sdk.init;

import android.content.Context;

final class RegisterTask extends BaseTask {

    final ReportData outer;
    final String name;
    final Context context;
    final ConfigListener listener;
    final BaseTask callback;

    RegisterTask(ReportData outer, String name, Context context, ConfigListener listener, BaseTask callback) {
        this.outer = outer;
        this.name = name;
        this.context = context;
        this.listener = listener;
        this.callback = callback;
    }

    @Override
    public void execute() {
        // toLowerCase uses the default locale, and the same lowered name is both registered and
        // passed on.
        final String name = this.name.toLowerCase();

        ReportData.getRegistry(outer).register(name);

        EventBus.postSerial(new RegisterStepTask(this, name));
    }
}
