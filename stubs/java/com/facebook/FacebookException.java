package com.facebook;

/** Stand-in for the Facebook SDK's FacebookException (the vendor SDK can't be had here). */
public class FacebookException extends RuntimeException
{
    public FacebookException(String message) {
        super(message);
    }
}
