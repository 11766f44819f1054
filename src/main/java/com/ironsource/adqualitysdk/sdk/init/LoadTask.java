/*
 * Loads one named item of a ReportData by calling runLoad with its context, key, items and
 * callback, after first logging a decoded message followed by the name. Any throwable from runLoad
 * is caught. When the report has a registry, a REMOVE request for the name is posted. The error
 * description is then stored in the error map under key, and the error is reported with a decoded
 * message plus the name. The private decode helper XORs a slice of a static char table with a
 * position-dependent mask.
 */
package com.ironsource.adqualitysdk.sdk.init;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.AndroidCharacter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.List;

final class LoadTask extends BaseTask {

    private static int branchSeed;
    private static int branchState = 1;
    private static char[] encoded = {};
    /**
     * Only the low 16 bits of index times this key reach each char, because the XOR result is cast
     * to char.
     */
    private static long xorKey = 6626512743470422482L;

    private ReportData outer;
    private String name;
    private Context context;
    private String key;
    private List items;
    private BaseTask callback;

    LoadTask(ReportData outer, String name, Context context, String key, List items, BaseTask callback) {
        this.outer = outer;
        this.name = name;
        this.context = context;
        this.key = key;
        this.items = items;
        this.callback = callback;
    }

    @Override
    public void execute() {
        // Thread priorities range from -20 to 19, so adding 20 and shifting right by 6 yields 0 as
        // the table offset.
        int logOffset = android.os.Process.getThreadPriority(0) + 20 >> 6;
        int logLength = 16 - TextUtils.getCapsMode("", 0, 0);
        long threadTime = SystemClock.currentThreadTimeMillis();
        Logger.log(decode(logOffset, logLength, (char) (1 - (threadTime < -1L ? -1 : threadTime == -1L ? 0 : 1))).intern(),
                decode((android.os.Process.myTid() >> 22) + 16, 23 - (ViewConfiguration.getKeyRepeatDelay() >> 16),
                        (char) View.resolveSizeAndState(0, 0, 0)).intern() + name);
        try {
            ReportData.runLoad(outer, context, key, name, items, callback);
        } catch (Throwable throwable) {
            // The registry may be null here, and in that case no REMOVE request is posted.
            if (ReportData.getRegistry(outer) != null) {
                EventBus.post(new RegistryTask(ReportData.getRegistry(outer), name, Request.RequestType.REMOVE));
            }
            // The error is stored under key, not under name.
            ReportData.getErrorMap(outer).put(key, ErrorReporter.describe(throwable).toString());
            int errorOffset = KeyEvent.keyCodeFromString("");
            int errorLength = 64 - AndroidCharacter.getMirror('0');
            long actionTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
            ErrorReporter.report(decode(errorOffset, errorLength,
                            (char) ((actionTimeout < 0L ? -1 : actionTimeout == 0L ? 0 : 1) - 1)).intern(),
                    decode(Drawable.resolveOpacity(0, 0) + 39, TextUtils.indexOf("", '0', 0) + 26,
                            (char) ((ViewConfiguration.getPressedStateDuration() >> 16) + 47944)).intern() + name,
                    throwable, true, true, true);
            return;
        }
        int next = branchSeed + 41;
        branchState = next % 128;
    }

    // Decodes a string from the encoded table by XOR-ing each char with a position-dependent mask.
    private static String decode(int offset, int length, char mask) {
        String decoded;
        // CharDecoderState.index is shared and static, so decoding must run under this lock.
        synchronized (CharDecoderState.lock) {
            char[] chars = new char[length];
            CharDecoderState.index = 0;
            while (CharDecoderState.index < length) {
                // At index 0 the key contributes nothing, so the first char is XOR-ed only with
                // mask.
                chars[CharDecoderState.index] = (char) (encoded[CharDecoderState.index + offset] ^ CharDecoderState.index * xorKey ^ mask);
                CharDecoderState.index++;
            }
            decoded = new String(chars);
        }
        return decoded;
    }

}
