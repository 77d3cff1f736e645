/*
 * Gates every SDK log call on one static flag shared by the whole process. Each method writes to
 * android.util.Log at its own level after setEnabled(true) and does nothing otherwise.
 */
package com.evvivo.common.debug.internal;

import android.util.Log;

/**
 * The SDK's log, silent unless enabled.
 */
public final class DebugConfig {

    /**
     * Starts false, so calls made before setEnabled(true) are dropped rather than buffered.
     */
    private static boolean enabled = false;

    private DebugConfig() {}

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void error(String tag, String message) {
        if (enabled) Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable throwable) {
        if (enabled) Log.e(tag, message, throwable);
    }

    public static void warning(String tag, String message) {
        if (enabled) Log.w(tag, message);
    }

    public static void warning(String tag, String message, Throwable throwable) {
        if (enabled) Log.w(tag, message, throwable);
    }

    public static void info(String tag, String message) {
        if (enabled) Log.i(tag, message);
    }

    public static void debug(String tag, String message) {
        if (enabled) Log.d(tag, message);
    }
}
