/*
 * Forwards error, warning and info messages to android.util.Log with a "[M2M] " prefix, each after
 * a per-tag level check; the verbose and debug methods have empty bodies and print nothing.
 */
package com.nortafen.m2m.internal;

import java.util.HashMap;

/**
 * Logging wrapper around android.util.Log that prefixes messages and honours
 * a minimum level per tag. Verbose and debug output is disabled.
 */
public final class Log {
    public static final int VERBOSE = android.util.Log.VERBOSE;
    public static final int DEBUG = android.util.Log.DEBUG;
    public static final int INFO = android.util.Log.INFO;
    public static final int WARN = android.util.Log.WARN;
    public static final int ERROR = android.util.Log.ERROR;
    /**
     * Empty unless callers fill it; a tag maps to the lowest level printed for it, so putting WARN
     * for a tag suppresses its info messages.
     */
    public static final HashMap<String, Integer> tagLogLevel = new HashMap<String, Integer>();

    private Log() {
    }

    /**
     * Empty, so verbose output is dropped even when isLoggable(tag, VERBOSE) is true, which it is
     * by default.
     */
    public static void v(String tag, String mesg, Throwable thrown) {
    }

    public static void v(String tag, String mesg) {
    }

    public static void d(String tag, String mesg, Throwable thrown) {
    }

    public static void d(String tag, String mesg) {
    }

    public static void e(String tag, String mesg, Throwable thrown) {
        if (isLoggable(tag, ERROR)) android.util.Log.e(tag, _mod(mesg), thrown);
    }

    public static void e(String tag, String mesg) {
        if (isLoggable(tag, ERROR)) android.util.Log.e(tag, _mod(mesg));
    }

    public static void i(String tag, String mesg, Throwable thrown) {
        if (isLoggable(tag, INFO)) android.util.Log.i(tag, _mod(mesg), thrown);
    }

    public static void i(String tag, String mesg) {
        if (isLoggable(tag, INFO)) android.util.Log.i(tag, _mod(mesg));
    }

    public static void w(String tag, String mesg, Throwable thrown) {
        if (isLoggable(tag, WARN)) android.util.Log.w(tag, _mod(mesg), thrown);
    }

    public static void w(String tag, String mesg) {
        if (isLoggable(tag, WARN)) android.util.Log.w(tag, _mod(mesg));
    }

    /**
     * Levels follow android.util.Log ordering (VERBOSE 2 up to ERROR 6), and
     * android.util.Log.isLoggable is not consulted. With WARN (5) set for a tag, isLoggable(tag,
     * INFO) compares 4 >= 5 and returns false.
     */
    public static boolean isLoggable(String tag, int desiredLevel) {
        // per-tag minimum level, defaulting to VERBOSE
        Integer level = tagLogLevel.get(tag);
        return desiredLevel >= (level == null ? VERBOSE : level.intValue());
    }

    private static String _mod(String mesg) {
        return "[M2M] " + mesg;
    }
}
