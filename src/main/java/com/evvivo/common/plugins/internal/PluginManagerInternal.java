package com.evvivo.common.plugins.internal;

import com.evvivo.common.plugins.PluginManager;

/**
 * The Java side of the native core's plugin manager.
 */
public class PluginManagerInternal implements PluginManager {

    private final long nativePluginManagerPtr;

    public PluginManagerInternal(long nativePluginManagerPtr) {
        this.nativePluginManagerPtr = nativePluginManagerPtr;
    }

    public long getNativePtr() {
        return nativePluginManagerPtr;
    }
}
