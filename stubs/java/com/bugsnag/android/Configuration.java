package com.bugsnag.android;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import android.content.Context;

/**
 * Stand-in for Bugsnag's Configuration (the vendor SDK can't be had here): holds the persistence
 * directory and the plugins that Bugsnag.start is given (and records).
 */
public class Configuration
{
    File persistenceDirectory;
    final List<BugsnagCocos2dxPlugin> plugins = new ArrayList<>();

    private Configuration() {}

    /**
     * The context is ignored; Bugsnag's load reads its API key and settings from the manifest.
     */
    public static Configuration load(Context context) {
        return new Configuration();
    }

    public void setPersistenceDirectory(File directory) {
        persistenceDirectory = directory;
    }

    public void addPlugin(BugsnagCocos2dxPlugin plugin) {
        plugins.add(plugin);
    }
}
