package com.ironsource.mediationsdk.logger;

/** Stand-in for the ironSource SDK's IronSourceError (the vendor SDK can't be had here): a code and a message. */
public class IronSourceError
{
    private final int errorCode;
    private final String errorMessage;

    public IronSourceError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
