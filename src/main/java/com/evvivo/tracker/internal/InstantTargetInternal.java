/*
 * Wraps the native core's InstantTarget behind a pointer that only native methods create and
 * destroy.
 */
package com.evvivo.tracker.internal;

import com.evvivo.common.jni.internal.NativeBinding;
import com.evvivo.tracker.InstantTarget;

/**
 * The native core's InstantTarget.
 */
class InstantTargetInternal implements InstantTarget, NativeBinding {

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
