/*
 * Holds the start options with the manager and context; run posts a VolumeCheckTask, and the later
 * tasks in the chain read these final fields back through it.
 */
package com.ironsource.adqualitysdk.sdk.init;

import android.content.Context;

final class StartTask implements Job {

    final AdQualityManager outer;
    final boolean forceStart;
    final Context context;
    final boolean playSound;
    final String message;
    final boolean autoStart;

    StartTask(AdQualityManager adQualityManager, boolean forceStart, Context context, boolean playSound, String message, boolean autoStart) {
        this.outer = adQualityManager;
        this.forceStart = forceStart;
        this.context = context;
        this.playSound = playSound;
        this.message = message;
        this.autoStart = autoStart;
    }

    @Override
    public final void run() {
        // The work runs later on EventBus, not on the caller's thread.
        EventBus.execute(new VolumeCheckTask(this));
    }
}
