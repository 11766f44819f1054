package com.newrelic.agent.android.instrumentation;

import org.json.JSONObject;

/**
 * Stand-in for New Relic's JSONObject wrapper (the vendor SDK can't be had here): the text is the
 * object's own toString(), and the call is recorded.
 */
public class JSONObjectInstrumentation
{
    public static String toString(JSONObject json) {
        String text = json.toString();
        standin.Calls.record("JSONObjectInstrumentation.toString " + text);
        return text;
    }
}
