/*
 * Wraps the native core's InitializationPose behind a pointer that only native methods create and
 * destroy.
 */
package com.evvivo.tracker.internal;

import com.evvivo.common.jni.internal.NativeBinding;
import com.evvivo.tracker.InitializationPose;

/**
 * The native core's InitializationPose.
 */
class InitializePoseInternal implements InitializationPose, NativeBinding {

    /**
     * No Java code writes this field, so it reads 0 unless native code sets it.
     */
    private long nativePtr;

    @Override
    public native void createNative();

    @Override
    public native void destroyNative();

    @Override
    public long getNativePtr() {
        return nativePtr;
    }
}
