package com.newrelic.agent.android.instrumentation;

import java.net.URLConnection;

/**
 * Stand-in for New Relic's URLConnection wrapper (the vendor SDK can't be had here): records the
 * URL and hands back the caller's own connection, which does the real work.
 */
public class URLConnectionInstrumentation
{
    public static URLConnection openConnection(URLConnection connection) {
        standin.Calls.record("URLConnectionInstrumentation.openConnection " + connection.getURL());
        // This stub returns the connection unwrapped, while the New Relic agent wraps HTTP
        // connections.
        return connection;
    }
}
