package com.evvivo.common.debug.internal;

/**
 * Switch of the native core's own log.
 */
public final class DebugLogger {

    private static boolean enabled = false;

    private DebugLogger() {}

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
