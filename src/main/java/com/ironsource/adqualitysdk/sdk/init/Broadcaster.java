/*
 * Serializes a JSON payload into a string extra on an Intent with the given action and passes it
 * to the BroadcastManager for the given context. The static initializer sets the key that
 * decodeChars subtracts and creates three empty maps. decodeChars builds its result by offsetting
 * each character, rotating the array and optionally reversing it, working in shared DecodeState
 * fields under one lock.
 */
package com.ironsource.adqualitysdk.sdk.init;

import android.content.Context;
import android.content.Intent;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class Broadcaster {
    private static int stepA = 1;
    private static int key;
    private static Map<String, Object> values;
    private static Map<String, Integer> intValues;
    private static Map<String, Integer> intKeys;
    private static int stepB;

    /**
     * decodeChars subtracts this value from every character it produces.
     */
    private static void initKey() {
        key = 180;
    }

    static {
        initKey();
        values = new HashMap<>();
        intValues = new HashMap<>();
        intKeys = new HashMap<>();
        int i = stepA + 17;
        stepB = i % 128;
        if ((i % 2 != 0)) {
            throw null;
        }
    }

    public static void sendBroadcast(Context context, String action, JSONObject data, Object... args) {
        Intent intent = new Intent(action);
        String json = !(data instanceof JSONObject) ? data.toString() : JSONObjectInstrumentation.toString(data);
        BroadcastManager.getInstance(context).sendBroadcast(intent.putExtra(EventType.EXTRA_DATA, json));
        int i = stepA + 7;
        stepB = i % 128;
        if (i % 2 != 0) {
            throw null;
        }
    }

    /**
     * Each output char is source char + offset - key, so 'a' (97) with offset 200 and key 180
     * gives 117. The array is then rotated left by rotation places ("abcd" with rotation 1 becomes
     * "bcda") and reversed if requested. length must not exceed the source length and rotation
     * must not exceed length. A null source fails at the first read unless length is 0, which
     * returns an empty string.
     */
    private static String decodeChars(String source, int rotation, int offset, boolean reverse, int length) {
        char[] sourceChars = source != null ? source.toCharArray() : null;
        String result;
        // The lock is held for the whole decode because index, current and shift are shared static
        // DecodeState fields.
        synchronized (DecodeState.lock) {
            char[] chars = new char[length];
            DecodeState.index = 0;
            while (DecodeState.index < length) {
                DecodeState.current = sourceChars[DecodeState.index];
                chars[DecodeState.index] = (char) (DecodeState.current + offset);
                chars[DecodeState.index] -= key;
                DecodeState.index++;
            }
            if (rotation > 0) {
                DecodeState.shift = rotation;
                char[] copy = new char[length];
                System.arraycopy(chars, 0, copy, 0, length);
                System.arraycopy(copy, 0, chars, length - DecodeState.shift, DecodeState.shift);
                System.arraycopy(copy, DecodeState.shift, chars, 0, length - DecodeState.shift);
            }
            if (reverse) {
                char[] reversed = new char[length];
                DecodeState.index = 0;
                while (DecodeState.index < length) {
                    reversed[DecodeState.index] = chars[length - DecodeState.index - 1];
                    DecodeState.index++;
                }
                chars = reversed;
            }
            result = new String(chars);
        }
        return result;
    }
}
