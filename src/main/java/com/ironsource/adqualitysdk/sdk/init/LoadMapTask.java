/*
 * Sets a ReportData's config from the config loader, then loads its map with a callback that
 * refreshes the report once it is ready. It also schedules a job on the loader that sets the
 * config again, logs two decoded strings and calls finish on the report. The private decode helper
 * builds each string from a slice of a static char table under a shared lock. It applies bit
 * unpacking, rotation, reversal and a subtractive shift, in that order.
 */
package com.ironsource.adqualitysdk.sdk.init;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.util.Map;

final class LoadMapTask extends BaseTask {

    private static int branchState = 1;
    private static int branchSeed;
    private static char[] encoded = {};

    final ReportData outer;
    private Context context;
    private Map map;

    LoadMapTask(ReportData outer, Context context, Map map) {
        this.outer = outer;
        this.context = context;
        this.map = map;
    }

    @Override
    public void execute() {
        // The config is set before loadMap is called, so the load sees the loader's current
        // config.
        ReportData.setConfig(outer, ConfigLoader.getInstance().getConfig());

        ReportData.loadMap(outer, context, map, new BaseTask() {
            @Override
            public void execute() {
                if (ReportData.isReady(outer)) {
                    ReportData.refresh(outer);
                }
            }
        });

        // The job reads the config again when it runs, so a config that changed after execute
        // returned is still applied before finish.
        ConfigLoader.getInstance().schedule(new Job() {
            @Override
            public void run() throws UnsupportedEncodingException {
                int next = branchSeed + 15;
                branchState = next % 128;
                ReportData.setConfig(outer, ConfigLoader.getInstance().getConfig());

                Logger.log(decode(new int[]{}, false, "").intern(), decode(new int[]{}, false, "").intern());

                ReportData.finish(outer);
                int after = branchState + 31;
                branchSeed = after % 128;
            }
        });
    }

    // Decodes a string from the encoded table: optional bit unpacking, rotation, reversal and shift.
    private static String decode(int[] spec, boolean reverse, String input) throws UnsupportedEncodingException {
        byte[] bits = input != null ? input.getBytes("") : null;
        String decoded;
        // ByteDecoderState.index is a shared static counter, so every decode on it has to run
        // under this lock.
        synchronized (ByteDecoderState.lock) {
            // spec holds four ints: the start offset into the table, the output length, the shift
            // and the rotation count.
            int offset = spec[0];
            int length = spec[1];
            int shift = spec[2];
            int rotation = spec[3];
            char[] source = encoded;
            char[] result = new char[length];
            System.arraycopy(source, offset, result, 0, length);
            if (bits != null) {
                char[] buffer = new char[length];
                ByteDecoderState.index = 0;
                char previous = '\0';
                while (ByteDecoderState.index < length) {
                    // Each output char is the doubled input char plus its bit, minus the previous
                    // output char. For example, input 5 with bit 1 and previous 3 gives 10 + 1 - 3
                    // = 8.
                    if (bits[ByteDecoderState.index] == 1) {
                        buffer[ByteDecoderState.index] = (char) ((result[ByteDecoderState.index] << 1) + 1 - previous);
                    } else {
                        buffer[ByteDecoderState.index] = (char) ((result[ByteDecoderState.index] << 1) - previous);
                    }
                    previous = buffer[ByteDecoderState.index];
                    ByteDecoderState.index++;
                }
                result = buffer;
            }
            if (rotation > 0) {
                char[] buffer = new char[length];
                System.arraycopy(result, 0, buffer, 0, length);
                // This is a left rotation: with length 5 and rotation 2, split is 3 and abcde
                // becomes cdeab.
                int split = length - rotation;
                System.arraycopy(buffer, 0, result, split, rotation);
                System.arraycopy(buffer, rotation, result, 0, split);
            }
            if (reverse) {
                char[] buffer = new char[length];
                ByteDecoderState.index = 0;
                while (ByteDecoderState.index < length) {
                    buffer[ByteDecoderState.index] = result[length - ByteDecoderState.index - 1];
                    ByteDecoderState.index++;
                }
                result = buffer;
            }
            if (shift > 0) {
                ByteDecoderState.index = 0;
                while (ByteDecoderState.index < length) {
                    // The shift is subtracted from every char last, after rotation and reversal.
                    result[ByteDecoderState.index] = (char) (result[ByteDecoderState.index] - spec[2]);
                    ByteDecoderState.index++;
                }
            }
            decoded = new String(result);
        }
        return decoded;
    }

}
