package com.facebook;

/** Stand-in for the Facebook SDK's LoggingBehavior (the vendor SDK can't be had here). */
public enum LoggingBehavior
{
    /**
     * Only some of the SDK's behaviors; REQUESTS, for one, is absent here.
     */
    DEVELOPER_ERRORS,
    APP_EVENTS,
    CACHE,
    GRAPH_API_DEBUG_INFO,
    GRAPH_API_DEBUG_WARNING
}
