package com.fyber.fairbid.internal;

/**
 * Set by a plugin that wraps the SDK; null for a plain Android app.
 */
public final class Framework {
    /**
     * Plain statics with no locking; each stays null until assigned.
     */
    public static String framework;
    public static String frameworkVersion;
    public static String pluginVersion;
}
