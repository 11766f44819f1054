/*
 * Runs one queued event report: it reaches the manager's report data through the forwarder's hub
 * and reports a one-element list holding the event name under a key built by decodeInts. The
 * decoder is the same 16-round block routine as in ConfigTask, sharing BlockCipherState and its
 * lock but using this class's own keys array.
 */
package com.ironsource.adqualitysdk.sdk.init;

import android.widget.ExpandableListView;

import java.util.Collections;

final class EventTask extends BaseTask {

    private static int guardMark = 1;
    private static int guardCount;
    /**
     * Round keys for this class's decoder; only clones of it are changed.
     */
    private static int[] keys = {};

    private EventForwarder owner;
    private String eventName;

    EventTask(EventForwarder eventForwarder, String eventName) {
        this.owner = eventForwarder;
        this.eventName = eventName;
    }

    @Override
    public final void run() {
        // guardCount is never written in this class, so it stays 0 and guardMark becomes 47 here.
        guardMark = (guardCount + 47) % 128;
        // singletonList wraps the event name as the only element; the key length is 24 plus the
        // platform value of getPackedPositionChild(0L).
        AdQualityManager.getReportData(owner.owner.manager).report(decodeInts(new int[]{}, ExpandableListView.getPackedPositionChild(0L) + 24).intern(), Collections.singletonList(eventName));
        // With guardCount at 0, turn is 33, which is odd, so the branch below is skipped.
        int turn = guardCount + 33;
        guardMark = turn % 128;
        if (turn % 2 == 0) {
            // always throws ArithmeticException
            int crash = 60 / 0;
        }
    }

    // Decodes an obfuscated string constant with a 16-round Feistel cipher.
    private static String decodeInts(int[] data, int length) {
        String result;
        // The lock guards the shared index and half fields, which every user of BlockCipherState
        // writes.
        synchronized (BlockCipherState.lock) {
            char[] block = new char[4];
            char[] output = new char[data.length << 1];
            // reverseKeys is applied to this clone twice per block, leaving the shared keys
            // untouched.
            int[] roundKeys = keys.clone();
            BlockCipherState.index = 0;
            while (BlockCipherState.index < data.length) {
                block[0] = (char) (data[BlockCipherState.index] >> 16);
                block[1] = (char) data[BlockCipherState.index];
                block[2] = (char) (data[BlockCipherState.index + 1] >> 16);
                block[3] = (char) data[BlockCipherState.index + 1];
                // Each pair of ints forms one 64-bit block split into two 32-bit halves.
                BlockCipherState.left = (block[0] << 16) + block[1];
                BlockCipherState.right = (block[2] << 16) + block[3];
                BlockCipherState.reverseKeys(roundKeys);
                for (int round = 0; round < 16; round++) {
                    BlockCipherState.right = BlockCipherState.roundFunction(BlockCipherState.left ^= roundKeys[round]) ^ BlockCipherState.right;
                    int swap = BlockCipherState.left;
                    BlockCipherState.left = BlockCipherState.right;
                    BlockCipherState.right = swap;
                }
                // Undoes the final swap before keys 16 and 17 are mixed into the halves.
                int held = BlockCipherState.left;
                BlockCipherState.left = BlockCipherState.right;
                BlockCipherState.right = held;
                BlockCipherState.right = held ^ roundKeys[16];
                BlockCipherState.left ^= roundKeys[17];
                block[0] = (char) (BlockCipherState.left >>> 16);
                block[1] = (char) BlockCipherState.left;
                block[2] = (char) (BlockCipherState.right >>> 16);
                block[3] = (char) BlockCipherState.right;
                BlockCipherState.reverseKeys(roundKeys);
                output[BlockCipherState.index << 1] = block[0];
                output[(BlockCipherState.index << 1) + 1] = block[1];
                output[(BlockCipherState.index << 1) + 2] = block[2];
                output[(BlockCipherState.index << 1) + 3] = block[3];
                BlockCipherState.index += 2;
            }
            // The first length chars form the result; any later chars are dropped.
            result = new String(output, 0, length);
        }
        return result;
    }
}
