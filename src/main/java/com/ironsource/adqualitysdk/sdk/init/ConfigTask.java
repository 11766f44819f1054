/*
 * Turns config-loading failures into init failures on the hub's manager, each with an error code
 * and a message string built by the local decodeInts routine. The static guard counters are
 * updated around each report; in onNoNetwork the parity of a sum picks which of two length
 * arguments the message is built with.
 */
package com.ironsource.adqualitysdk.sdk.init;

import android.view.KeyEvent;
import android.view.View;

import com.ironsource.adqualitysdk.sdk.ISAdQualityInitError;

final class ConfigTask implements ConfigLoader.ConfigCallback {

    private static int guardCount;
    private static int guardMark = 1;
    /**
     * Shared round-key array; decodeInts works only on a clone of it, reading indices 0 to 17 for
     * each block.
     */
    private static int[] keys = {};

    private CallbackHub owner;

    ConfigTask(CallbackHub owner) {
        this.owner = owner;
    }

    @Override
    public final void onTimeout() {
        guardCount = (guardMark + 57) % 128;
        // Reports CONFIG_LOAD_TIMEOUT; the message length is a platform mask cast to byte plus 36.
        AdQualityManager.notifyInitFailed(owner.manager, ISAdQualityInitError.CONFIG_LOAD_TIMEOUT, decodeInts(new int[]{}, (byte) KeyEvent.getModifierMetaStateMask() + 36).intern());
        guardCount = (guardMark + 101) % 128;
    }

    @Override
    public final void onNoNetwork() {
        // With guardMark at its starting 1, turn is 118, which is even, so the second call runs
        // with length 21 - 0 = 21, as makeMeasureSpec(0, 0) packs size 0 and mode 0 into 0. Both
        // branches report NO_NETWORK_CONNECTION.
        int turn = guardMark + 117;
        guardCount = turn % 128;
        if (turn % 2 != 0) {
            AdQualityManager.notifyInitFailed(owner.manager, ISAdQualityInitError.NO_NETWORK_CONNECTION, decodeInts(new int[]{}, 105 - View.MeasureSpec.makeMeasureSpec(0, 1)).intern());
        } else {
            AdQualityManager.notifyInitFailed(owner.manager, ISAdQualityInitError.NO_NETWORK_CONNECTION, decodeInts(new int[]{}, 21 - View.MeasureSpec.makeMeasureSpec(0, 0)).intern());
        }
        // With guardMark at 1, nextTurn is 124, so guardCount becomes 124 and the odd-parity
        // branch is not taken.
        int nextTurn = guardMark + 123;
        guardCount = nextTurn % 128;
        if (nextTurn % 2 != 0) {
            throw null;
        }
    }

    // Decodes an obfuscated string constant with a 16-round Feistel cipher.
    private static String decodeInts(int[] data, int length) {
        String result;
        // The index and the left and right halves live in shared static fields of
        // BlockCipherState, so this lock keeps two decoders from overwriting each other's working
        // state.
        synchronized (BlockCipherState.lock) {
            char[] block = new char[4];
            // Each int yields two chars, so output is twice data's length; the loop takes two ints
            // per pass, so data is expected to have an even length.
            char[] output = new char[data.length << 1];
            // The clone goes through reverseKeys before and after each block, so no reordering
            // ever reaches the shared keys array.
            int[] roundKeys = keys.clone();
            BlockCipherState.index = 0;
            while (BlockCipherState.index < data.length) {
                block[0] = (char) (data[BlockCipherState.index] >> 16);
                block[1] = (char) data[BlockCipherState.index];
                block[2] = (char) (data[BlockCipherState.index + 1] >> 16);
                block[3] = (char) data[BlockCipherState.index + 1];
                // Rejoining the high and low chars gives back the original int, e.g. data[i] =
                // 0x00010002 splits into 1 and 2 and rejoins as 0x00010002.
                BlockCipherState.left = (block[0] << 16) + block[1];
                BlockCipherState.right = (block[2] << 16) + block[3];
                BlockCipherState.reverseKeys(roundKeys);
                for (int round = 0; round < 16; round++) {
                    // left is XORed with round key i in place before the round function sees it,
                    // the result is folded into right, and the swap makes that new right the next
                    // left.
                    BlockCipherState.right = BlockCipherState.roundFunction(BlockCipherState.left ^= roundKeys[round]) ^ BlockCipherState.right;
                    int swap = BlockCipherState.left;
                    BlockCipherState.left = BlockCipherState.right;
                    BlockCipherState.right = swap;
                }
                // The last round's swap is undone, then keys 16 and 17 are XORed into right and
                // left.
                int held = BlockCipherState.left;
                BlockCipherState.left = BlockCipherState.right;
                BlockCipherState.right = held;
                BlockCipherState.right = held ^ roundKeys[16];
                BlockCipherState.left ^= roundKeys[17];
                // Unsigned shifts split each half into two chars, written at output positions
                // index*2 to index*2+3.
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
            // Only the first length chars are kept, so length must not exceed twice data's length.
            result = new String(output, 0, length);
        }
        return result;
    }
}
