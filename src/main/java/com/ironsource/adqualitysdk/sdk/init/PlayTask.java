/*
 * Registers a PlayCallback on the manager's listener hub under a name built by decodeString,
 * reaching the manager through the VolumeCheckTask and StartTask chain. decodeString runs a
 * keystream over state and carry char arrays and XORs it with the input and the static key fields.
 */
package com.ironsource.adqualitysdk.sdk.init;

import android.graphics.ImageFormat;
import android.view.ViewConfiguration;

final class PlayTask extends BaseTask {

    private static int guardMark = 1;
    private static long cipherKey = -5575413867052838946L;
    private static int keyMask;
    private static int guardCount;
    private static char keyChar;

    final VolumeCheckTask owner;

    PlayTask(VolumeCheckTask volumeCheckTask) {
        this.owner = volumeCheckTask;
    }

    @Override
    public final void run() {

        // PlayCallback receives this task, so the callback can walk back to the start options.
        AdQualityManager.getListenerHub(owner.owner.outer).addListener(decodeString(((char) ((ViewConfiguration.getScrollDefaultDelay() >> 16) + 57148)), (""), (""), (""), ImageFormat.getBitsPerPixel(0) + 1).intern(), new PlayCallback(this));
        guardCount = (guardMark + 111) % 128;
    }

    // Decodes an obfuscated string constant with a linear congruential keystream.
    private static String decodeString(char seed, String state, String carry, String data, int shift) {
        char[] input = data != null ? data.toCharArray() : null;
        char[] carryInput = carry != null ? carry.toCharArray() : null;
        char[] stateInput = state != null ? state.toCharArray() : null;
        String result;
        // The index and current value are shared static fields of LcgCipherState, so the lock
        // keeps concurrent decodes apart.
        synchronized (LcgCipherState.lock) {
            // The state and carry arrays are cloned because the loop rewrites them; both need at
            // least four chars.
            char[] stateChars = stateInput.clone();
            char[] carryChars = carryInput.clone();
            // The seed is mixed only into the first state char and the shift only into carry[2].
            stateChars[0] = (char) (seed ^ stateChars[0]);
            carryChars[2] += (char) shift;
            int length = input.length;
            char[] output = new char[length];
            LcgCipherState.index = 0;
            while (LcgCipherState.index < length) {
                // At step i, state[i % 4] times 32718 plus carry[(i + 2) % 4], mod 65535, becomes
                // the new value; the new carry for slot (i + 3) % 4 is the quotient computed from
                // that slot's own state char. At i = 0 it reads state[0] and carry[2] and writes
                // slot 3.
                int carrySlot = (LcgCipherState.index + 2) % 4;
                int stateSlot = (LcgCipherState.index + 3) % 4;
                LcgCipherState.value = (char) ((stateChars[LcgCipherState.index % 4] * 32718 + carryChars[carrySlot]) % 65535);
                carryChars[stateSlot] = (char) ((stateChars[stateSlot] * 32718 + carryChars[carrySlot]) / 65535);
                stateChars[stateSlot] = LcgCipherState.value;
                int position = LcgCipherState.index;
                char encoded = input[LcgCipherState.index];
                // The longs and ints are XORed in full, but the cast to char keeps only their low
                // 16 bits.
                output[position] = (char) (stateChars[stateSlot] ^ encoded ^ cipherKey ^ keyMask ^ keyChar);
                LcgCipherState.index++;
            }
            result = new String(output);
        }
        return result;
    }
}
