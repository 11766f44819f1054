/*
 * Checks the stored key against the ConfigLoader singleton and reloads the manager when the check
 * fails. The name passed to checkKey comes from decodeString, which XORs each char past a
 * four-char header with the header char at index % 4 and with its offset times cipherKey.
 */
package com.ironsource.adqualitysdk.sdk.init;

import android.widget.ExpandableListView;

final class ReportTask implements Job {

    private static int guardMark = 1;
    private static long cipherKey = -2005215972666296035L;
    private static int guardCount;

    private CallbackHub owner;
    private String key;

    ReportTask(CallbackHub owner, String key) {
        this.owner = owner;
        this.key = key;
    }

    @Override
    public final void run() {

        // Reload runs only when checkKey returns false; a match leaves everything as it is.
        if (!ConfigLoader.getInstance().checkKey(decodeString((""), 1 - ExpandableListView.getPackedPositionGroup(0L)).intern(), key)) {
            guardCount = (guardMark + 119) % 128;
            AdQualityManager.reload(owner.manager);
        }
        guardMark = (guardCount + 47) % 128;
    }

    // Decodes an obfuscated string constant with a position-keyed XOR.
    private static String decodeString(String data, int length) {
        char[] input = data != null ? data.toCharArray() : null;
        String result;
        synchronized (XorCipherState.lock) {
            char[] buffer = XorCipherState.initBuffer(cipherKey, input, length);
            XorCipherState.index = 4;
            while (XorCipherState.index < buffer.length) {
                XorCipherState.offset = XorCipherState.index - 4;
                // At index 5 the offset is 1, so that char is XORed with buffer[1] and with
                // cipherKey, whose low 16 bits are all the char cast keeps.
                buffer[XorCipherState.index] = (char) (buffer[XorCipherState.index] ^ buffer[XorCipherState.index % 4] ^ XorCipherState.offset * cipherKey);
                XorCipherState.index++;
            }
            // The four header chars are dropped, so the result is buffer.length - 4 chars long.
            result = new String(buffer, 4, buffer.length - 4);
        }
        return result;
    }
}
