package com.evvivo.common.jni.internal;

/**
 * A Java object with a peer in the native core.
 */
public interface NativeBinding {

    void createNative();

    void destroyNative();

    long getNativePtr();
}
