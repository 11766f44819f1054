/*
 * Pairs a status with a payload that is always JSON text: strings are quoted, and objects and
 * arrays are serialized. The status is exposed as its integer code.
 */
package com.telvator.cobra;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginResult {
    /**
     * Each status carries a fixed integer code, from NO_RESULT 0 through ERROR_INVALID_JSON 6, and
     * a default message.
     */
    public enum Status {
        NO_RESULT(0, "No result"),
        OK(1, "Ok"),
        ERROR(2, "Error"),
        ERROR_INVALID_PLUGIN(3, "Invalid plugin"),
        ERROR_INVALID_COMMAND(4, "Invalid command"),
        ERROR_INVALID_ARGUMENTS(5, "Invalid arguments"),
        ERROR_INVALID_JSON(6, "Invalid JSON");

        private int mNativeInt;
        private String mMessage;
        
        private Status(int nativeInt, String message) {
            mNativeInt = nativeInt;
            mMessage = message;
        }

        int getNativeInt() {
            return mNativeInt;
        }

        String getMessage() {
            return mMessage;
        }
    }

    private Status mStatus;
    private String mData;

    /**
     * The status message becomes the payload, so Status.ERROR gives the JSON string "Error" with
     * its quotes.
     */
    public PluginResult(Status status) {
        this(status, status.getMessage());
    }

    public PluginResult(Status status, String data) {
        mStatus = status;
        // Quoted so that mData is always JSON text, like the object and array forms; null stays
        // the JSON literal null.
        mData = data == null ? "null" : JSONObject.quote(data);
    }

    public PluginResult(Status status, JSONObject data) {
        mStatus = status;
        // A null data argument throws NullPointerException on toString().
        mData = data.toString();
    }

    public PluginResult(Status status, JSONArray data) {
        mStatus = status;
        // A null array throws NullPointerException here as well.
        mData = data.toString();
    }

    /**
     * For example, OK yields 1.
     */
    public int getStatus() {
        return mStatus.getNativeInt();
    }

    public String getData() {
        return mData;
    }
}
