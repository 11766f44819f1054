package com.bugsnag.android;

/** Stand-in for Bugsnag's breadcrumb types (the vendor SDK can't be had here): the one the program uses. */
public enum BreadcrumbType
{
    LOG
}
