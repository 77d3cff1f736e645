package com.evvivo.common.debug.internal;

/**
 * Switch of the native core's own log; the stand-in core keeps no log.
 */
public final class DebugLogger {

    private DebugLogger() {}

    public static void setEnabled(boolean enable) {
    }
}
